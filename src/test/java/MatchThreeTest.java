import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

// 消消乐 (连连看的测试也用这里的辅助方法): 对手的分数, 魔法菜单, 聊天短语, 赢的一方报告结束, 判定与积分, 结果页, 下一局, 离开回到桌位
public class MatchThreeTest {
	static Field field(String name) throws Exception {
		Field f = GameCanvas.screen.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception {
		return field(name).get(GameCanvas.screen);
	}

	// 魔法菜单 (设置为手动发送魔法): 第一个槽放入 kind, 左软键打开, 确定施放
	static void cast(String slots, int kind) throws Exception {
		GameApp.isLoading = false;
		((byte[]) get(slots))[0] = (byte) kind;
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.press(Emulator.FIRE);
	}

	// 结果页翻到第 3 页并按下按钮 (0 准备, 1 离开)
	static void pages(int button) throws Exception {
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		if (button == 1) {
			Emulator.press(Emulator.RIGHT);
		}
		Emulator.press(Emulator.FIRE);
	}

	// 我赢了第一局后: 准备, Bob 准备, 下一局; Bob 报告赢了, 我输, 离开, 两人回到桌位
	static void nextRoundAndLeave(WireClient bob, int x, String myReady) throws Exception {
		final int base = 140000 + x * 1000;
		final int points = GameApp.valueO;
		pages(0);
		bob.await(base + 501, 5000);
		Emulator.until("my ready shown", () -> (Boolean) get(myReady));
		bob.send(base - 100000 + 500, "");
		Emulator.until("next round", () -> (Byte) get("state") == 1);
		bob.send(base - 100000 + 10, "\u0000");
		Emulator.until("lost", () -> (Byte) get("state") == 4);
		bob.await(base + 10, 5000);
		assertEquals(points - StubTwoPlayerGames.LOSS, GameApp.valueO);
		pages(1);
		bob.await(130101, 5000);
		assertTrue(Emulator.waitApp(10, 5000));
	}

	@Test
	public void matchThree() throws Exception {
		WireClient bob = Emulator.startGame(1);
		Emulator.until("playing", () -> (Byte) get("state") == 1 && !(Boolean) get("entering"));
		bob.send(41030, "\u0032");
		Emulator.until("Bob's score shown", () -> (Short) get("enemyScore") == 50);
		Emulator.press(Emulator.RIGHT_SOFT); // 聊天短语
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		assertTrue(bob.await(141100, 5000).endsWith("Alice:Good luck!"));
		Emulator.until("phrase shown", () -> ((String) get("topMessage")).endsWith("Good luck!"));
		int points = GameApp.valueO;
		field("score").set(GameCanvas.screen, (short) 195);
		cast("magicSlots", 1); // +10 分, 到 200 赢
		assertEquals(401, bob.await(141040, 5000).charAt(0));
		Emulator.until("won", () -> (Byte) get("state") == 3);
		bob.await(141011, 5000);
		assertEquals(points + StubTwoPlayerGames.GAIN, GameApp.valueO);
		nextRoundAndLeave(bob, 1, "myReady");
	}
}
