/*
 * A timer task that checks three shared static timestamps on each run. After 120 seconds with no
 * activity it disconnects, cancels itself and shows screen 4. It sends a heartbeat every 50
 * seconds and closes the session handler's connections every 60 seconds. The reset methods let
 * callers restart each interval.
 */
import java.util.TimerTask;

public final class IdleCheckTask extends TimerTask {
    private static long lastActivity = System.currentTimeMillis();
    private static long lastPing = System.currentTimeMillis();
    private static long lastFlush = System.currentTimeMillis();
    private long now;

    public final void run() {
        now = System.currentTimeMillis();
        if (now - lastActivity >= 120000) {
            GameApp.disconnect();
            // cancel does not stop the run already in progress, so the ping and flush checks below
            // still run this one last time.
            this.cancel();
            try {
                Thread.sleep(2000);
            } catch (Exception ex) {
            }
            if ("".equals(GameCanvas.statusText)) // statusText 可能为 null
                GameCanvas.newsBody = "";
            else
                GameCanvas.newsBody = "";
            GameCanvas.newsTitle = "";
            GameCanvas.newsKind = 9;
            GameApp.switchScreen(4);
        }
        if (now - lastPing >= 50000) {
            GameApp.sendCommand("20010"); // 心跳, 无回复
            lastPing = now;
        }
        if (now - lastFlush >= 60000) {
            if (GameApp.sessionHandler != null)
                GameApp.sessionHandler.closeConnections();
            lastFlush = now;
        }
    }

    static void resetActivity() {
        lastActivity = System.currentTimeMillis();
    }
    static void resetPing() {
        lastPing = System.currentTimeMillis();
    }

    static void resetFlush() {
        lastFlush = System.currentTimeMillis();
    }
}
