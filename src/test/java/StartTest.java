import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashNewsThenMainMenu() throws Exception {
		Emulator.start();
		assertTrue("splash", Emulator.waitScreen(17, 5000));
		assertTrue("news box", Emulator.waitScreen(4, 8000));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue("main menu, now " + GameCanvas.screenId, Emulator.waitScreen(0, 3000));
	}
}
