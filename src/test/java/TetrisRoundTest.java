import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

// 俄罗斯方块一局: Bob 的垃圾行顶到上面输掉, 结果页, 再来一局, 赢后离开回到桌位
public class TetrisRoundTest {
	@Test
	public void roundVerdictNextRoundAndLeave() throws Exception {
		WireClient bob = Emulator.startGame(0);
		assertTrue(GameCanvas.screen instanceof BattleScreen2);
		Emulator.until("playing", () -> (Byte) Emulator.get("state") == 1);
		byte[][] grid = (byte[][]) Emulator.get("grid"), magic = (byte[][]) Emulator.get("cellMagic");
		boolean[] occupied = (boolean[]) Emulator.get("rowOccupied");
		grid[19][1] = grid[18][5] = 1; // 底行带魔法 3, 上一行带魔法 1
		magic[19][1] = 3;
		magic[18][5] = 1;
		occupied[18] = occupied[19] = true;
		Emulator.cast("queueSlots", "menuMode", 1); // 自己施放消去底行
		Emulator.until("bottom row removed", () -> !occupied[18]);
		assertEquals(3, ((byte[]) Emulator.get("queueSlots"))[0]); // 底行的魔法进队列
		assertEquals(1, magic[19][5]); // 上一行的魔法随方块下移
		int points = GameApp.points;
		bob.send(40020, "\u0004"); // Bob 一次消了四行
		Emulator.until("garbage counted", () -> ((Number) Emulator.get("garbageReceived")).intValue() == 4);
		for (int i = 0; i < 10 && (Byte) Emulator.get("state") == 1; i++) {
			bob.send(40020, "\u0004");
			Thread.sleep(400);
		}
		bob.await(140010, 5000);
		Emulator.until("lost", () -> (Byte) Emulator.get("state") == 4);
		assertEquals(points - StubTwoPlayerGames.LOSS, GameApp.points);
		Field w = Emulator.field(GameApp.socketConnection, "writeOutput"); // 发送较慢: 回复在发送返回之前到达
		w.set(GameApp.socketConnection, new DataOutputStream(new FilterOutputStream((OutputStream) w.get(GameApp.socketConnection)) {
			public void flush() throws IOException {
				super.flush();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
			}
		}));
		Emulator.nextRoundAndLeave(bob, 0);
	}
}
