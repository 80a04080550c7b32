import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

// 泡泡龙一局 (issue 9): Bob 送来的泡泡压到底下输掉, 结果页, 再来一局, 赢后离开回到桌位
public class BubblesRoundTest {
	static Field f(Object o, String name) throws Exception {
		Field fl = o.getClass().getDeclaredField(name);
		fl.setAccessible(true);
		return fl;
	}

	@Test
	public void roundVerdictNextRoundAndLeave() throws Exception {
		WireClient bob = Emulator.startGame(4);
		final BubbleBattleScreen s = (BubbleBattleScreen) GameCanvas.screen;
		Emulator.until("playing", () -> f(s, "drawMode").getByte(s) == 1);
		int points = GameApp.valueO;
		bob.send(44020, "\u0007"); // Bob 一次打掉七个
		Emulator.until("garbage counted", () -> f(s, "attacksReceived").getShort(s) == 7);
		for (int i = 0; i < 20 && f(s, "drawMode").getByte(s) == 1; i++) {
			bob.send(44020, "\u0007");
			Thread.sleep(400);
		}
		bob.await(144010, 5000);
		Emulator.until("lost", () -> f(s, "drawMode").getByte(s) == 4);
		assertEquals(points - StubTwoPlayerGames.LOSS, GameApp.valueO);
		for (int i = 0; i < 3; i++) {
			Emulator.press(Emulator.FIRE); // 两页结果, 准备
		}
		bob.await(144501, 3000);
		bob.send(44500, "");
		bob.await(144500, 3000);
		Emulator.until("next round", () -> f(s, "drawMode").getByte(s) == 1);
		bob.send(44010, "0"); // Bob 输了
		Emulator.until("won", () -> f(s, "drawMode").getByte(s) == 3);
		assertEquals(points - StubTwoPlayerGames.LOSS + StubTwoPlayerGames.GAIN, GameApp.valueO);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE); // 离开
		assertTrue(Emulator.waitApp(10, 5000));
		assertEquals(10, GameCanvas.screenId);
		bob.await(130101, 3000);
		bob.close();
	}
}
