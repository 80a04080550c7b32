/*
 * Sends the invite and recommend SMS forms from a room and checks that each price comes off both
 * the client's credits and the stub server's. A player left with 1 credit must get the refusal
 * text. send() switches to the form, fills in number and text, and fires OK straight on the form's
 * listener.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class SmsTest {
	@BeforeClass
	public static void enterRoom() throws Exception {
		Emulator.hall(0, "alice", "alice1");
		Emulator.room(1);
	}

	// 桌位菜单打开短信表单 (12 邀请, 13 推荐), 填写并发送
	private static void send(int form) throws Exception {
		GameApp.switchScreen(form);
		Thread.sleep(300); // 等表单显示出来
		// The screen id passed to getInstance picks the invite or the recommend form.
		InviteSmsForm f = InviteSmsForm.getInstance(form);
		((TextField) f.get(0)).setString("13800000000");
		((TextField) f.get(1)).setString("hi");
		f.commandAction(new Command("", Command.OK, 0), f);
	}

	@Test
	public void inviteAndRecommendSmsTakeCredits() throws Exception {
		int credits = GameApp.credits;
		send(12);
		assertTrue(Emulator.waitApp(10, 8000));
		// The credits have dropped by the price once the reply has brought the app back to the
		// room screen.
		assertEquals(credits - GameApp.invitePrice, GameApp.credits);
		send(13);
		assertTrue(Emulator.waitApp(10, 8000));
		assertEquals(credits - GameApp.invitePrice - GameApp.recommendPrice, GameApp.credits);
		assertEquals(GameApp.credits, StubServer.find("Alice").credits);
		assertTrue((Boolean) Emulator.field(GameCanvas.class, "popupShown").get(null)); // 成功提示
		Emulator.key(Emulator.FIRE, "popup closed", () -> !(Boolean) Emulator.field(GameCanvas.class, "popupShown").get(null));
	}

	@Test
	public void smsRefusedForWantOfCredits() throws Exception {
		StubServer.Player alice = StubServer.find("Alice");
		int credits = alice.credits;
		// Lowering the server-side credits makes the stub refuse the request, and the finally
		// block restores them for the other tests.
		alice.credits = 1;
		try {
			send(12);
			assertTrue(Emulator.waitApp(4, 8000));
			assertTrue(GameCanvas.newsBody.startsWith("Not enough credits"));
			Emulator.tap(Emulator.RIGHT_SOFT, 12); // 出错框返回邀请表单
		} finally {
			alice.credits = credits;
		}
	}
}
