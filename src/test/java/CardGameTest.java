import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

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

	// 打开菜单, 选第 item 项并确定, 直到 done
	private static void menu(int item, Callable<Boolean> done) throws Exception {
		Emulator.key(Emulator.RIGHT_SOFT, "menu", () -> (Boolean) Emulator.get("menuOpen"));
		Emulator.move(Emulator.RIGHT, () -> Emulator.num("menuIndex"), item);
		Emulator.key(Emulator.FIRE, "menu item " + item, done);
	}

	@Test
	public void roundThroughBidsPlaysPassesTrusteeChatScoresContinueLeave() throws Exception {
		StubCardGame.secs = 2;
		WireClient[] w = Emulator.startGame(3, 2);
		Bot bob = new Bot(w[0], 1), carol = new Bot(w[1], 2);
		Callable<Boolean> closed = () -> !(Boolean) Emulator.get("menuOpen");
		menu(0, closed); // 菜单第 1 项: 托管
		menu(1, () -> GameApp.currentScreenId == 14); // 第 2 项: 聊天, 返回键回到游戏
		Emulator.tap(Emulator.RIGHT_SOFT, 1); // 回到游戏
		assertEquals(1, screen().phase);
		menu(2, closed); // 第 3 项: 第一个短语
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
		assertEquals("the client's score is the stand-in's", StubServer.find("Alice").points, GameApp.points);
		w[0].send(43500, "");
		w[1].send(43500, "");
		Emulator.key(Emulator.FIRE, "scores page 2", () -> (Byte) Emulator.get("page") == 2); // 结算第 1 页 -> 继续
		Emulator.key(Emulator.FIRE, "continue", () -> (Boolean) Emulator.get("locked") || screen().phase == 1);
		Emulator.until("the next hand", () -> screen().phase == 1);
		w[0].send(30100, ""); // Bob 离开, 大家回到桌位
		assertTrue(Emulator.waitApp(10, 8000));
		w[1].await(130101, 3000);
		assertTrue(GameCanvas.screen == null || screen().phase == -1);
	}
}
