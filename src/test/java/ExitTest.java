import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
	@Test
	public void menuExitEndsMidlet() throws Exception {
		Emulator.menu();
		Emulator.press(Emulator.UP); // 菜单第4项: 退出
		Emulator.press(Emulator.FIRE);
		assertTrue("summary box", Emulator.waitScreen(4, 8000));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertNull("midlet ended", GameApp.midlet);
		assertTrue("display left", org.microemu.MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
	}
}
