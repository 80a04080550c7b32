import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

// 泡泡龙一局: Bob 送来的泡泡压到底下输掉, 结果页, 再来一局, 赢后离开回到桌位
public class BubblesRoundTest {
	@Test
	public void roundVerdictNextRoundAndLeave() throws Exception {
		WireClient bob = Emulator.startGame(4);
		assertTrue(GameCanvas.screen instanceof BubbleBattleScreen);
		Emulator.until("playing", () -> (Byte) Emulator.get("drawMode") == 1);
		int points = GameApp.points;
		bob.send(44020, "\u0007"); // Bob 一次打掉七个
		Emulator.until("garbage counted", () -> (Short) Emulator.get("attacksReceived") == 7);
		for (int i = 0; i < 20 && (Byte) Emulator.get("drawMode") == 1; i++) {
			bob.send(44020, "\u0007");
			Thread.sleep(400);
		}
		bob.await(144010, 5000);
		Emulator.until("lost", () -> (Byte) Emulator.get("drawMode") == 4);
		assertEquals(points - StubTwoPlayerGames.LOSS, GameApp.points);
		// 结果页上游戏线程不动盘面: 向右连到的同色泡泡也向上下两侧再找; 先查到的邻居悬空而另一邻居挂在顶上的泡泡不掉
		Emulator.until("no drop", () -> !(Boolean) Emulator.get("dropping"));
		byte[][] grid = (byte[][]) Emulator.get("grid");
		for (byte[] row : grid)
			java.util.Arrays.fill(row, (byte) 0);
		grid[2][0] = grid[2][1] = grid[1][1] = grid[1][2] = 1; // 落在 (2,0), 右 (2,1), 其上 (1,1), 再右 (1,2)
		Emulator.field(GameCanvas.screen, "landingRow").set(GameCanvas.screen, 2);
		Emulator.field(GameCanvas.screen, "landingCol").set(GameCanvas.screen, 0);
		assertTrue((Boolean) Emulator.call("popMatchingGroup"));
		assertEquals("the group reached rightwards, up and right again pops whole", 8, grid[1][2]);
		for (byte[] row : grid)
			java.util.Arrays.fill(row, (byte) 0);
		grid[2][0] = grid[2][1] = grid[2][2] = grid[1][2] = grid[0][2] = 1; // (2,1) 左邻 (2,0) 悬空, 右邻经 (1,2) 挂在顶上
		Emulator.call("popDisconnected");
		boolean[][] fall = (boolean[][]) Emulator.get("fallMark");
		assertTrue("held to the ceiling through its right neighbour", !fall[2][1] && !fall[2][0]);
		Emulator.nextRoundAndLeave(bob, 4);
	}
}
