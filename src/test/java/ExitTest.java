/*
 * Drives the main menu to its exit item and confirms through the summary box. It then checks that
 * the MIDlet, the app's display and the game loop thread all end.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
	@Test
	public void menuExitEndsMidlet() throws Exception {
		Emulator.menu();
		Emulator.move(Emulator.UP, () -> (int) GameCanvas.instance.menuSel, 4); // 菜单第4项: 退出
		Emulator.tap(Emulator.FIRE, 4); // 摘要框
		// The thread is fetched before exiting so that its death can still be awaited after the
		// app lets go of it.
		final Thread loop = (Thread) Emulator.f("gameThread");
		Emulator.key(Emulator.RIGHT_SOFT, "midlet ended", () -> GameApp.midlet == null);
		assertTrue("display left", org.microemu.MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
		Emulator.until("game loop ended", () -> !loop.isAlive());
	}
}
