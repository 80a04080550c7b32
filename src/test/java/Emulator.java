import org.microemu.app.Headless;

// 测试辅助: 在 MicroEmulator (headless) 中启动 GameMidlet, 模拟按键
final class Emulator {
	static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	private static boolean started;

	static synchronized void start() throws Exception {
		if (!started) {
			started = true;
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
		}
	}

	static void press(int keyCode) throws Exception {
		GameCanvas.instance.keyPressed(keyCode);
		Thread.sleep(150);
		GameCanvas.instance.keyReleased(keyCode);
		Thread.sleep(150);
	}

	// 等待进入指定屏幕
	static boolean waitScreen(int id, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (GameCanvas.screenId == id) {
				Thread.sleep(300); // 让屏幕完成初始化
				return true;
			}
			Thread.sleep(50);
		}
		return GameCanvas.screenId == id;
	}
}
