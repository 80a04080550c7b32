/*
 * Checks the list screen inside one room, which the whole class joins once, with Bob created first
 * so that the ranking holds two players. items() waits until the requested list kind is on screen
 * 11 and filled, then returns its text. Lists are reached either by keys through the ranking menu
 * or by setting the static list fields and switching screen directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ListTest {
	@BeforeClass
	public static void enterRoom() throws Exception {
		Emulator.hall(0, "alice", "alice1");
		new WireClient("bob");
		Emulator.room(1);
	}

	// 等待列表种类, 返回列表各项
	private static String items(final int kind) throws Exception {
		// The Vector is read once by reflection, and the wait then watches that same object fill.
		final java.util.Vector<?> list = (java.util.Vector<?>) Emulator.field(GameCanvas.instance, "listItems").get(GameCanvas.instance);
		Emulator.until("list " + kind, () -> GameCanvas.listKind == kind && GameApp.currentScreenId == 11 && !list.isEmpty());
		// A short pause lets items after the first one land before the snapshot is taken.
		Thread.sleep(300);
		return list.toString();
	}

	@Test
	public void rankingMenuAndRankingList() throws Exception {
		Emulator.tap('9', 11);
		items(2); // 排行榜菜单
		Emulator.move(Emulator.DOWN, () -> Emulator.n("listSel"), 1);
		// The wait also ends if the app falls back to screen 2, and the items() wait below then
		// rejects that case.
		Emulator.key(Emulator.FIRE, "ranking", () -> GameApp.currentScreenId == 2 || GameCanvas.listKind == 1); // 20580 [1] -> 120580
		String ranking = items(1);
		assertTrue(ranking, ranking.contains("Alice,") && ranking.contains("Bob"));
		Emulator.key(Emulator.RIGHT_SOFT, "ranking menu", () -> GameCanvas.listKind == 2);
		items(2);
		Emulator.tap(Emulator.RIGHT_SOFT, 10);
	}

	@Test
	public void personalInfoAndAnotherPlayersDetails() throws Exception {
		GameCanvas.listTitle = ""; // 桌位菜单的"个人信息"命令
		GameCanvas.listKind = 4;
		GameApp.switchScreen(11);
		String info = items(4);
		assertTrue(info, info.contains("alice") && info.contains("Alice") && info.contains("" + GameApp.credits));
		Emulator.tap(Emulator.RIGHT_SOFT, 10);
		GameCanvas.listTitle = "玩家详尽信息"; // 座位命令"详尽信息", 座位上是 Bob
		GameCanvas.listKind = 5;
		// Kind 5 builds its rows from listData, here Bob's stub record, whose text must contain
		// his name and 1000.
		GameCanvas.listData = StubServer.find("Bob").record();
		GameApp.switchScreen(11);
		String details = items(5);
		assertTrue(details, details.contains("Bob") && details.contains("1000"));
		Emulator.tap(Emulator.RIGHT_SOFT, 10);
	}
}
