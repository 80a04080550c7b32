/*
 * Plays a match-three round against Bob. His score message sets enemyScore, and a phrase picked
 * from the chat menu is painted, sent to Bob and shown on top. Then a score of 195 plus a cast
 * magic wins, and the test checks the end report, the point gain and the next round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// 消消乐: 对手的分数, 魔法菜单, 聊天短语, 赢的一方报告结束, 判定与积分, 结果页, 下一局, 离开回到桌位
public class MatchThreeTest {
	@Test
	public void matchThree() throws Exception {
		WireClient bob = Emulator.startGame(1);
		// Waits until the entering phase is over so that keys reach the game itself.
		Emulator.until("playing", () -> (Byte) Emulator.get("state") == 1 && !(Boolean) Emulator.get("entering"));
		bob.send(41030, "\u0032");
		Emulator.until("Bob's score shown", () -> (Short) Emulator.get("enemyScore") == 50);
		Emulator.key(Emulator.RIGHT_SOFT, "phrase menu", () -> (Byte) Emulator.get("menuMode") == 2); // 聊天短语
		Emulator.move(Emulator.RIGHT, () -> Emulator.num("phraseIndex"), 1);
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(128, 128);
		GameCanvas.screen.paint(img.getGraphics()); // 短语列表画在底部, 文字色 26316
		// Reads a 78 by 15 block at (25, 113), the bottom strip of the 128 by 128 image where the
		// phrase list lies.
		int[] px = new int[78 * 15];
		img.getRGB(px, 0, 78, 25, 113, 78, 15);
		// The alpha byte is masked off so that only the RGB colour is compared.
		assertTrue("phrase list drawn", java.util.Arrays.stream(px).anyMatch(p -> (p & 0xFFFFFF) == 26316));
		Emulator.key(Emulator.FIRE, "phrase sent", () -> (Byte) Emulator.get("menuMode") == 0);
		assertTrue(bob.await(141100, 5000).endsWith("Alice:Good luck!"));
		Emulator.until("phrase shown", () -> ((String) Emulator.get("topMessage")).endsWith("Good luck!"));
		int points = GameApp.points;
		Emulator.field(GameCanvas.screen, "score").set(GameCanvas.screen, (short) 195);
		Emulator.cast("magicSlots", "menuMode", 1); // +10 分, 到 200 赢
		// Passing 200 makes the winner report the end to Bob in a 141040 message that starts with
		// char 401.
		assertEquals(401, bob.await(141040, 5000).charAt(0));
		Emulator.until("won", () -> (Byte) Emulator.get("state") == 3);
		bob.await(141011, 5000);
		assertEquals(points + StubTwoPlayerGames.GAIN, GameApp.points);
		Emulator.nextRoundAndLeave(bob, 1);
	}
}
