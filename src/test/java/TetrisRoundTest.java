import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

// 俄罗斯方块一局 (issue 8): Bob 的垃圾行顶到上面输掉, 结果页, 再来一局, 赢后离开回到桌位
public class TetrisRoundTest {
	static Field f(Object o, String name) throws Exception {
		Field fl = o.getClass().getDeclaredField(name);
		fl.setAccessible(true);
		return fl;
	}

	@Test
	public void roundVerdictNextRoundAndLeave() throws Exception {
		WireClient bob = Emulator.startGame(0);
		final BattleScreen2 s = (BattleScreen2) GameCanvas.screen;
		Emulator.until("playing", () -> f(s, "state").getByte(s) == 1);
		int points = GameApp.valueO;
		bob.send(40020, "\u0004"); // Bob 一次消了四行
		Emulator.until("garbage counted", () -> f(s, "garbageReceived").getInt(s) == 4);
		for (int i = 0; i < 10 && f(s, "state").getByte(s) == 1; i++) {
			bob.send(40020, "\u0004");
			Thread.sleep(400);
		}
		bob.await(140010, 5000);
		Emulator.until("lost", () -> f(s, "state").getByte(s) == 4);
		assertEquals(points - StubTwoPlayerGames.LOSS, GameApp.valueO);
		Field w = f(GameApp.activeView, "writeOutput"); // 发送较慢: 回复在发送返回之前到达
		w.set(GameApp.activeView, new DataOutputStream(new FilterOutputStream((OutputStream) w.get(GameApp.activeView)) {
			public void flush() throws IOException {
				super.flush();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
			}
		}));
		for (int i = 0; i < 3; i++) {
			Emulator.press(Emulator.FIRE); // 两页结果, 准备
		}
		bob.await(140501, 3000);
		Thread.sleep(500);
		assertFalse("menu unlocked", f(s, "waitingForReply").getBoolean(s));
		bob.send(40500, "");
		bob.await(140500, 3000);
		Emulator.until("next round", () -> f(s, "state").getByte(s) == 1);
		bob.send(40010, "0"); // Bob 输了
		Emulator.until("won", () -> f(s, "state").getByte(s) == 3);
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
