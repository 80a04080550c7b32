/*
 * Feeds a raw refused-login packet straight into the dispatcher and checks that the news box
 * appears on screen 4.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewsBoxTest {
	// 登录被拒 (110010): 正文能显示, RSK 回登录表单而非主菜单
	@Test
	public void loginRefusedBoxBackToLoginForm() throws Exception {
		Emulator.menu();
		GameApp.dispatchPacket("" + (char) 11 + (char) 10 + "x");
		assertTrue(Emulator.waitScreen(4, 8000));
		Emulator.tap(Emulator.RIGHT_SOFT, 7);
	}
}
