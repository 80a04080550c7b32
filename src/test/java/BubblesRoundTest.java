import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

// 泡泡龙一局 (issue 9): Bob 送来的泡泡压到底下输掉, 结果页, 再来一局, 赢后离开回到桌位
public class BubblesRoundTest {
	@Test
	public void roundVerdictNextRoundAndLeave() throws Exception {
		WireClient bob = Emulator.startGame(4);
		assertTrue(GameCanvas.screen instanceof BubbleBattleScreen);
		Emulator.until("playing", () -> (Byte) Emulator.get("drawMode") == 1);
		int points = GameApp.valueO;
		bob.send(44020, "\u0007"); // Bob 一次打掉七个
		Emulator.until("garbage counted", () -> (Short) Emulator.get("attacksReceived") == 7);
		for (int i = 0; i < 20 && (Byte) Emulator.get("drawMode") == 1; i++) {
			bob.send(44020, "\u0007");
			Thread.sleep(400);
		}
		bob.await(144010, 5000);
		Emulator.until("lost", () -> (Byte) Emulator.get("drawMode") == 4);
		assertEquals(points - StubTwoPlayerGames.LOSS, GameApp.valueO);
		Emulator.nextRoundAndLeave(bob, 4);
	}
}
