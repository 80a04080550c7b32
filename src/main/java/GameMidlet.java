/*
 * Entry point: the constructor stores itself and its Display in GameApp, then startApp reopens
 * GameCanvas.screenId, or screen 17 when that id is -1.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    public GameMidlet() {
        GameApp.midlet = this;
        GameApp.display = Display.getDisplay(this);
    }

    public final void startApp() {
        if (GameCanvas.screenId != -1) {
            GameApp.switchScreen(GameCanvas.screenId);
        } else {
            GameApp.switchScreen(17);
        }
    }

    public final void pauseApp() {}

    public final void destroyApp(boolean unconditional) {}
}
