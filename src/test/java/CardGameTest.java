import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

// 卡牌游戏一局: Alice (模拟器) 托管, Bob 和 Carol (协议层) 叫 3 分并出真实的牌; 聊天往返, 短语, 结算, 继续, 离开
public class CardGameTest {
	// 协议层玩家: 轮到时叫 3 分; 出牌阶段第一次首出最小的单张或不出, 之后出完全部手牌
	static class Bot {
		final WireClient w;
		final int me;
		StringBuilder hand = new StringBuilder();
		int last, moves;
		final Set<Integer> seen = new HashSet<Integer>();

		Bot(WireClient w, int me) {
			this.w = w;
			this.me = me;
		}

		void step() throws Exception {
			String m;
			while ((m = w.next(20)) != null) {
				int c = m.charAt(0) * 10000 + m.charAt(1), next = -1;
				String d = m.substring(2);
				seen.add(c);
				if (c == 143090) {
					hand = new StringBuilder(d);
					moves = 0;
				} else if (c == 143020 && d.charAt(0) == me) {
					w.send(43010, "\u0003");
				} else if (c == 143080) {
					if (d.charAt(0) == me)
						hand.append(d.substring(2));
					next = last = d.charAt(0);
				} else if (c == 143030 || c == 143106) {
					if (c == 143030)
						last = d.charAt(0);
					next = (d.charAt(0) + 1) % 3;
				}
				if (next == me && hand.length() > 0) {
					int n = moves++ > 0 ? hand.length() : last == me ? 1 : 0;
					w.send(n > 0 ? 43030 : 43106, hand.substring(0, n));
					hand.delete(0, n);
				}
			}
		}
	}

	private static CardGameScreen screen() {
		return (CardGameScreen) GameCanvas.screen;
	}

	@Test
	public void roundThroughBidsPlaysPassesTrusteeChatScoresContinueLeave() throws Exception {
		StubCardGame.secs = 2;
		WireClient[] w = Emulator.startGame(3, 2);
		Bot bob = new Bot(w[0], 1), carol = new Bot(w[1], 2);
		Emulator.press(Emulator.RIGHT_SOFT); // 菜单第 1 项: 托管
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.RIGHT_SOFT); // 第 2 项: 聊天, 返回键回到游戏
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		assertTrue(Emulator.waitApp(14, 8000));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue(Emulator.waitScreen(1, 3000));
		assertEquals(1, screen().phase);
		Emulator.press(Emulator.RIGHT_SOFT); // 第 3 项: 第一个短语
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		long end = System.currentTimeMillis() + 20000;
		while (screen().phase != 2 && System.currentTimeMillis() < end) {
			bob.step();
			carol.step();
		}
		assertEquals("the scores", 2, screen().phase);
		bob.step();
		carol.step();
		for (int c : new int[] { 143105, 143075, 143010, 143080, 143030, 143106, 143060 })
			assertTrue("Bob saw " + c, bob.seen.contains(c));
		assertEquals("the client's score is the stand-in's", StubServer.find("Alice").points, GameApp.valueO);
		w[0].send(43500, "");
		w[1].send(43500, "");
		Emulator.press(Emulator.FIRE); // 结算第 1 页 -> 继续
		Emulator.press(Emulator.FIRE);
		Emulator.until("the next hand", () -> screen().phase == 1);
		w[0].send(30100, ""); // Bob 离开, 大家回到桌位
		assertTrue(Emulator.waitApp(10, 8000));
		w[1].await(130101, 3000);
		assertTrue(GameCanvas.screen == null || screen().phase == -1);
	}
}
