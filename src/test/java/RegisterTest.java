/*
 * Drives the registration form directly: fill() writes the four text fields, picks the sex choice
 * and calls the form's own listener, skipping key input. A successful registration passes through
 * avatar screen 5 and a summary box, saves the password and then logs into the hall. Client-side
 * refusals and a taken account each show a message on screen 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class RegisterTest {
	// 填写注册表单 (用户名, 昵称, 密码, 确认密码; 性别序号) 并确定
	private static void fill(int sex, String... v) {
		Form f = (Form) GameApp.display.getCurrent();
		// Items 0 and 1 are the name and nickname and item 2 is the sex ChoiceGroup, so the two
		// password fields sit at items 3 and 4.
		for (int i = 0; i < 4; i++) {
			((TextField) f.get(i < 2 ? i : i + 1)).setString(v[i]);
		}
		((ChoiceGroup) f.get(2)).setSelectedIndex(sex, true);
		((CommandListener) f).commandAction(new Command("", Command.SCREEN, 0), f);
	}

	// 注册成功: 头像选择, 摘要, 记住密码, 新帐号能登录进大厅
	@Test
	public void registerThenLogin() throws Exception {
		Emulator.form(0, (byte) 1);
		fill(1, "dave", "davy", "dave1", "dave1");
		assertTrue("avatar screen, now " + GameApp.currentScreenId, Emulator.waitApp(5, 8000));
		// RIGHT moves the avatar choice, which is kept as the second byte of regValues.
		Emulator.key(Emulator.RIGHT, "second avatar", () -> ((byte[]) Emulator.f("regValues"))[1] == 1);
		Emulator.key(Emulator.FIRE, "registering", () -> GameApp.currentScreenId != 5);
		assertTrue(Emulator.waitApp(4, 8000));
		assertEquals(7, GameCanvas.newsKind);
		// The summary text begins with name, password and nickname joined without separators.
		assertTrue(GameCanvas.newsBody, GameCanvas.newsBody.startsWith("davedave1davy"));
		// Sex index 1 must reach the stub account as "f".
		assertEquals("f", StubServer.ACCOUNTS.get("dave")[2]);
		assertEquals("" + (char) 10 + (char) 12 + (char) 14, StubServer.ACCOUNTS.get("dave")[4].substring(0, 3));
		Emulator.tap(Emulator.FIRE, 6);
		// FIRE on the summary box stored the remember-me record, which is read back here.
		assertTrue(GameApp.loadRememberMe());
		assertEquals("dave1", GameApp.savedPassword);
		Emulator.hall(0, "dave", "dave1");
		assertEquals("davy", GameApp.nickname);
	}

	// 客户端拒绝的输入 (昵称太短, 密码不一致, 昵称含保留词) 和服务器拒绝的已有帐号; RSK 回到表单
	@Test
	public void refusedRegistrations() throws Exception {
		Emulator.form(0, (byte) 1);
		String[][] cases = { { "erin", "e", "erin1", "erin1" }, { "erin", "erin", "erin1", "erin2" },
				{ "erin", "testy", "erin1", "erin1" } };
		String last = null;
		for (String[] c : cases) {
			fill(0, c);
			assertTrue(Emulator.waitApp(4, 8000));
			// Each refusal must show a text different from the previous one, so the three cases
			// hit distinct checks.
			assertTrue(GameCanvas.newsBody != null && !GameCanvas.newsBody.equals(last));
			last = GameCanvas.newsBody;
			// RSK from the error box leads back to the form on screen 8, ready for the next fill.
			Emulator.tap(Emulator.RIGHT_SOFT, 8);
		}
		// This input passes every client check and reaches the avatar screen, so only the server
		// can refuse the existing name.
		fill(0, "alice", "erin", "erin1", "erin1");
		assertTrue(Emulator.waitApp(5, 8000));
		Emulator.key(Emulator.FIRE, "registering", () -> GameApp.currentScreenId != 5);
		assertTrue(Emulator.waitApp(4, 8000));
		assertEquals("Account name taken.", GameCanvas.newsBody);
	}
}
