import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// 贪吃蛇一局: 对手的生命数, 魔法菜单, 聊天短语, 撞死输掉一局, 结果页, 再来一局, 赢后离开回到桌位
public class SnakeRoundTest {
	@Test
	public void roundVerdictNextRoundAndLeave() throws Exception {
		WireClient bob = Emulator.startGame(5);
		final BattleScreen s = (BattleScreen) GameCanvas.screen;
		Emulator.until("playing", () -> (Byte) Emulator.get("state") == 1);
		bob.send(45040, "\u0002"); // Bob 撞了一次
		Emulator.until("Bob's lives shown", () -> (Byte) Emulator.get("enemyLives") == 2);
		Emulator.cast("magicSlots", "mode", 1); // 拾到的魔法: 对手长两节
		assertEquals(301, bob.await(145020, 3000).charAt(0));
		Emulator.key(Emulator.RIGHT_SOFT, "phrase menu", () -> (Byte) Emulator.get("mode") == 2); // 聊天短语
		Emulator.key(Emulator.FIRE, "phrase sent", () -> (Byte) Emulator.get("mode") == 0);
		final String phrase = bob.await(145100, 3000);
		Emulator.until("phrase shown", () -> phrase.equals(Emulator.get("topMessage")));
		int points = GameApp.points;
		Emulator.field(s, "playerLives").setByte(s, (byte) 1);
		Emulator.key(Emulator.RIGHT, "off", () -> (Short) Emulator.get("startDelay") == 0); // 出发, 撞到右边
		bob.await(145010, 8000);
		Emulator.until("lost", () -> (Byte) Emulator.get("state") == 4);
		assertEquals(points - StubTwoPlayerGames.LOSS, GameApp.points);
		Emulator.nextRoundAndLeave(bob, 5);
		bob.send(45040, "\u0001"); // 离开后不再转发
		Thread.sleep(500);
		assertNull(GameCanvas.screen);
	}
}
