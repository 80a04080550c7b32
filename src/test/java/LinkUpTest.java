/*
 * Plays a two-player link-up round against a wire client named Bob. His 42030 message sets the
 * opponent energy shown on screen. Then energy forced to 62 plus a cast magic wins, and the test
 * checks the report to Bob, the point gain and the next round.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// 连连看: 对手的能量, 魔法菜单, 能量到 64 赢, 判定与积分, 结果页, 下一局, 离开回到桌位
public class LinkUpTest {
	@Test
	public void linkUp() throws Exception {
		WireClient bob = Emulator.startGame(2);
		Emulator.until("playing", () -> (Byte) Emulator.get("state") == 1
				&& (Boolean) Emulator.get("cursorEnabled"));
		Emulator.call("findPath", 1, 1, 8, 8, false); // 不相邻的两格: 按方向表找路
		bob.send(42030, "\u0014");
		Emulator.until("Bob's energy shown", () -> (Short) Emulator.get("opponentEnergy") == 20);
		int points = GameApp.points;
		Emulator.field(GameCanvas.screen, "energy").set(GameCanvas.screen, (short) 62);
		Emulator.cast("slots", "subState", 0); // 自动消除一对, 能量到 64 赢
		// The cast reaches Bob as a 142040 message whose first char must be 400.
		assertEquals(400, bob.await(142040, 5000).charAt(0));
		Emulator.until("won", () -> (Byte) Emulator.get("state") == 3);
		bob.await(142011, 5000);
		assertEquals(points + StubTwoPlayerGames.GAIN, GameApp.points);
		Emulator.nextRoundAndLeave(bob, 2);
	}
}
