/*
 * Launches the MIDlet, expects the splash and then the news box, and dismisses the box to the main
 * menu.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashNewsThenMainMenu() throws Exception {
		Emulator.start();
		assertTrue("splash", Emulator.waitScreen(17, 5000));
		assertTrue("news box", Emulator.waitScreen(4, 8000));
		Emulator.tap(Emulator.RIGHT_SOFT, 0);
	}
}
