/*
 * Checks chat against a peer on the wire: Alice sends through ChatSendForm and Bob receives the
 * line, and Bob's messages land in GameCanvas's groupChat. Each case opens the form from screen 14
 * and resets lastSendTime first, so one case's send does not block the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChatTest {
	private static Command SEND; // 免费发送 (模拟器启动后才能建立命令)
	private static WireClient bob;

	@BeforeClass
	public static void enterHall() throws Exception {
		Emulator.hall(0, "alice", "alice1");
		bob = new WireClient("bob");
		// An unnamed SCREEN command is handed to commandAction as the free send.
		SEND = new Command("", Command.SCREEN, 0);
	}

	// 大厅中打开聊天窗口的群聊标签, FIRE 打开发送表单并填入文字
	private static ChatSendForm form(String text) throws Exception {
		// Tab 0 is the group chat; FIRE on screen 14 opens the send form, screen 15.
		GameCanvas.tabIndex = 0;
		GameApp.switchScreen(14);
		assertTrue(Emulator.waitScreen(14, 3000));
		Emulator.tap(Emulator.FIRE, 15);
		ChatSendForm f = (ChatSendForm) GameApp.display.getCurrent();
		Emulator.field(f, "lastSendTime").setLong(f, 0); // 前一个测试的发送不触发防灌水
		((TextField) f.get(0)).setString(text);
		return f;
	}

	// 等待 Alice 的群聊记录中出现文字 (一条信息的各行倒序存放)
	private static boolean heard(String text) throws Exception {
		// Polls for up to about 3 s (60 × 50 ms).
		for (int i = 0; i < 60; i++, Thread.sleep(50)) {
			Vector v = (Vector) Emulator.field(GameCanvas.instance, "groupChat").get(GameCanvas.instance);
			String all = "";
			for (int k = v.size() - 1; k >= 0; k--) {
				all += v.elementAt(k);
			}
			if (all.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void groupChatBothWays() throws Exception {
		ChatSendForm f = form("hello");
		f.commandAction(SEND, f);
		assertEquals(14, GameApp.currentScreenId);
		String line = bob.await(120550, 3000);
		// The first character is the chat kind: 0 for the group message here, 2 for the private
		// one below.
		assertEquals(0, line.charAt(0));
		assertTrue(line, line.endsWith("Alice: hello"));
		bob.send(20550, "\0\0\uffffhi");
		assertTrue(heard("Bob: hi"));
	}

	@Test
	public void priceCommandSendsItsOwnType() throws Exception {
		// The expected cost is the room data character that the priceB command charges.
		int credits = GameApp.credits, price = StubServer.ROOMS.get(1).data().charAt(3); // chatPriceB
		ChatSendForm f = form("paid");
		f.commandAction(f.priceB, f);
		assertTrue(bob.await(120570, 3000).endsWith("Alice: paid"));
		// Polls up to 2 s for the credits to drop by that price.
		for (int i = 0; i < 40 && GameApp.credits != credits - price; i++) {
			Thread.sleep(50);
		}
		assertEquals(credits - price, GameApp.credits);
	}

	@Test
	public void privateMessageToPlayerFromOnlineList() throws Exception {
		GameCanvas.tabIndex = 0;
		GameApp.switchScreen(14);
		assertTrue(Emulator.waitScreen(14, 3000));
		Emulator.key(Emulator.RIGHT, "private tab", () -> GameCanvas.tabIndex != 0);
		assertEquals("no club: straight to the private tab", 2, GameCanvas.tabIndex);
		Emulator.key(Emulator.FIRE, "online list", () -> GameApp.currentScreenId != 14); // 20530 -> 120530
		assertTrue(Emulator.waitApp(11, 8000));
		// The online list position is listTop + listSel; DOWN moves it one row at a time until it
		// reaches Bob's index.
		Emulator.move(Emulator.DOWN, () -> Emulator.n("listTop") + Emulator.n("listSel"), GameCanvas.onlineList.indexOf("Bob"));
		Emulator.tap(Emulator.FIRE, 15);
		assertEquals("Bob", ChatSendForm.recipientName);
		ChatSendForm f = (ChatSendForm) GameApp.display.getCurrent();
		Emulator.field(f, "lastSendTime").setLong(f, 0);
		((TextField) f.get(0)).setString("psst");
		f.commandAction(SEND, f);
		String line = bob.await(120550, 3000);
		assertEquals(2, line.charAt(0));
		assertTrue(line, line.endsWith("Alice > Bob: psst"));
	}

	@Test
	public void emoticonFromPicker() throws Exception {
		ChatSendForm f = form("ab");
		f.commandAction(f.emoticonCmd, f);
		assertTrue(Emulator.waitApp(16, 8000));
		Emulator.move(Emulator.RIGHT, () -> Emulator.n("emotionIndex"), 2);
		Emulator.tap(Emulator.FIRE, 15);
		assertTrue(((TextField) f.get(0)).getString().contains("<2>"));
		f.commandAction(SEND, f);
		assertTrue(bob.await(120550, 3000).contains("<2>"));
	}

	@Test
	public void emptyMessageRefused() throws Exception {
		ChatSendForm f = form("");
		f.commandAction(SEND, f);
		// An empty text opens screen 4, the error box, instead of sending.
		assertEquals(4, GameApp.currentScreenId);
		Emulator.tap(Emulator.RIGHT_SOFT, 15); // 出错框返回发送表单
	}

	@Test
	public void secondMessageWithin20sRefused() throws Exception {
		ChatSendForm f = form("one");
		f.commandAction(SEND, f);
		bob.await(120550, 3000);
		// FIRE returns to the send form (screen 15) before the second attempt.
		Emulator.tap(Emulator.FIRE, 15);
		((TextField) f.get(0)).setString("two");
		f.commandAction(SEND, f);
		// A second send right after the first is refused with error screen 4.
		assertEquals(4, GameApp.currentScreenId);
	}
}
