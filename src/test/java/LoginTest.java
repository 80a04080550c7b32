/*
 * Logs in through each network mode, socket 0, gateway 1 and direct HTTP 2, and checks the
 * nickname sent by the stub server. Socket login must also leave head pictures, game icons and two
 * tips stored. Failed logins end on screen 4 with a message in newsBody.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest {
	// 登录后选择服务器, 进入游戏服务器的房间选择界面
	private void loginToRooms(int net) throws Exception {
		Emulator.hall(net, "alice", "alice1");
		assertEquals("Alice", GameApp.nickname);
	}

	@Test
	public void socketLoginUpdatesPicturesAndTips() throws Exception {
		loginToRooms(0);
		assertNotNull("head pictures from the record store", GameApp.loadHeadpicImage());
		assertNotNull(GameApp.loadGameiconImage());
		assertTrue("tips stored", GameCanvas.tips.length == 2 && GameCanvas.tips[0].length() > 0);
	}

	@Test
	public void gatewayLogin() throws Exception {
		loginToRooms(1);
	}

	@Test
	public void directHttpLogin() throws Exception {
		loginToRooms(2);
	}

	@Test
	public void wrongPasswordShowsServerReason() throws Exception {
		Emulator.login(0, "alice", "nope");
		assertTrue(Emulator.waitApp(4, 8000));
		assertEquals("Wrong name or password.", GameCanvas.newsBody);
	}

	@Test
	public void shortNameRefusedByClient() throws Exception {
		// A one-letter name is refused before anything is sent, so the test asserts only a
		// non-empty message, not the server's reason.
		Emulator.login(0, "a", "alice1");
		assertTrue(Emulator.waitApp(4, 8000));
		assertTrue(GameCanvas.newsBody.length() > 0);
	}
}
