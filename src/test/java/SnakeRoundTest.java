import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

// 贪吃蛇一局 (issue 7): 对手的生命数, 魔法菜单, 聊天短语, 撞死输掉一局, 结果页, 再来一局, 赢后离开回到桌位
public class SnakeRoundTest {
	static Field f(Object o, String name) throws Exception {
		Field fl = o.getClass().getDeclaredField(name);
		fl.setAccessible(true);
		return fl;
	}

	@Test
	public void roundVerdictNextRoundAndLeave() throws Exception {
		WireClient bob = Emulator.startGame(5);
		final BattleScreen s = (BattleScreen) GameCanvas.screen;
		Emulator.until("playing", () -> f(s, "state").getByte(s) == 1);
		bob.send(45040, "\u0002"); // Bob 撞了一次
		Emulator.until("Bob's lives shown", () -> f(s, "enemyLives").getByte(s) == 2);
		((byte[]) f(s, "magicSlots").get(s))[0] = 1; // 拾到的魔法: 对手长两节
		GameApp.isLoading = false; // 设置为手动发送魔法
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.press(Emulator.FIRE);
		assertEquals(301, bob.await(145020, 3000).charAt(0));
		Emulator.press(Emulator.RIGHT_SOFT); // 聊天短语
		Emulator.press(Emulator.FIRE);
		final String phrase = bob.await(145100, 3000);
		Emulator.until("phrase shown", () -> phrase.equals(f(s, "topMessage").get(s)));
		int points = GameApp.valueO;
		f(s, "playerLives").setByte(s, (byte) 1);
		Emulator.press(Emulator.RIGHT); // 出发, 撞到右边
		bob.await(145010, 8000);
		Emulator.until("lost", () -> f(s, "state").getByte(s) == 4);
		assertEquals(points - StubTwoPlayerGames.LOSS, GameApp.valueO);
		for (int i = 0; i < 3; i++) {
			Emulator.press(Emulator.FIRE); // 两页结果, 准备
		}
		bob.await(145501, 3000);
		bob.send(45500, "");
		bob.await(145500, 3000);
		Emulator.until("next round", () -> f(s, "state").getByte(s) == 1);
		bob.send(45010, "0"); // Bob 输了
		Emulator.until("won", () -> f(s, "state").getByte(s) == 3);
		assertEquals(points - StubTwoPlayerGames.LOSS + StubTwoPlayerGames.GAIN, GameApp.valueO);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE); // 离开
		assertTrue(Emulator.waitApp(10, 5000));
		assertEquals(10, GameCanvas.screenId);
		bob.await(130101, 3000);
		bob.send(45040, "\u0001"); // 离开后不再转发
		Thread.sleep(500);
		assertNull(GameCanvas.screen);
		bob.close();
	}
}
