import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;

// 游戏大厅与桌位: 选房间进入, 坐下/离座/准备/取消, 别人坐下, 座位被占, 菜单各项, 返回大厅
public class HallTest {
	// 桌位菜单: 打开, 翻到第 page 页, 选第 item 项并确定, 直到 done
	private static void command(int page, int item, Callable<Boolean> done) throws Exception {
		Emulator.key(Emulator.LEFT_SOFT, "menu", () -> (Boolean) Emulator.f("cmdOpen"));
		Emulator.move(Emulator.RIGHT, () -> Emulator.n("cmdMode"), page);
		Emulator.move(Emulator.DOWN, () -> Emulator.n("cmdSel"), item);
		Emulator.key(Emulator.FIRE, "menu item " + item, done);
	}

	// 座位命令: 选第 item 项并确定, 直到请求已发出 (等待回复) 或 done
	private static void seatCommand(int item, final Callable<Boolean> done) throws Exception {
		Emulator.move(Emulator.DOWN, () -> Emulator.n("seatCmdSel"), item);
		Emulator.key(Emulator.FIRE, "seat command " + item, () -> (Boolean) Emulator.f("busy") || done.call());
	}

	@Test
	public void entersTheChosenRoomMenuItemsAndBackToTheHall() throws Exception {
		Emulator.toRooms();
		StubServer.Player alice = StubServer.find("Alice");
		StubServer.Room r = Emulator.enter(2);
		command(1, 0, () -> GameApp.currentScreenId == 14); // 第 2 页第 1 项: 聊天
		Emulator.tap(Emulator.RIGHT_SOFT, 10);
		command(2, 0, () -> GameApp.currentScreenId == 3); // 第 3 页: 设置, 返回桌位
		Emulator.tap(Emulator.RIGHT_SOFT, 10);
		command(2, 3, () -> (Boolean) Emulator.f("showClock")); // 时钟
		command(0, 1, () -> GameCanvas.infoShown && Emulator.n("infoKind") == 2); // 第 1 页: 退出确认, 返回大厅
		Emulator.key(Emulator.RIGHT_SOFT, "info closed", () -> !GameCanvas.infoShown);
		command(0, 2, () -> GameApp.currentScreenId != 10);
		assertTrue(Emulator.waitApp(9, 8000));
		assertTrue(!r.inRoom.contains(alice) && alice.room == null);
		StubServer.Room full = StubServer.ROOMS.get(51);
		full.inRoom.addAll(Collections.nCopies(full.seats.length, alice));
		Emulator.pick(5);
		Emulator.until("room full", () -> (Boolean) Emulator.f("popupShown") && GameApp.currentScreenId == 9);
		full.inRoom.clear();
		Emulator.key(Emulator.FIRE, "popup closed", () -> !(Boolean) Emulator.f("popupShown"));
		Emulator.enter(3);
		assertEquals(3, ((Byte) Emulator.f("tableCols")).intValue());
		Emulator.key(Emulator.RIGHT_SOFT, "leave the room?", () -> GameCanvas.infoShown); // 离开房间的确认
		Emulator.key(Emulator.FIRE, "leaving", () -> GameApp.currentScreenId != 10);
		assertTrue(Emulator.waitApp(9, 8000));
		assertTrue(alice.room == null);
	}

	@Test
	public void sitStandReadyCancelAndTakenSeat() throws Exception {
		Emulator.toRooms();
		final StubServer.Room r = Emulator.enter(0);
		final StubServer.Player alice = StubServer.find("Alice");
		WireClient bob = new WireClient("bob");
		bob.send(20080, "" + (char) r.id);
		bob.await(120080, 5000);
		String d = r.data(); // 房间数据里 0 号座位无数据 ("1"): 空座
		GameApp.switchScreen(2);
		GameApp.dispatchPacket(StubServer.cmd(120080) + d.substring(0, 10) + "1" + d.substring(11));
		assertTrue(Emulator.waitApp(10, 8000));
		Emulator.sit(r, alice); // 第一张桌, 坐下
		bob.send(20100, "\u0001");
		Emulator.until("Bob seen at the table", () -> GameCanvas.seatData[1].indexOf("Bob") > 0);
		seatCommand(0, () -> GameCanvas.mySeat == -1); // 离座
		Emulator.until("stood up", () -> GameCanvas.mySeat == -1 && r.seats[0] == null);
		seatCommand(0, () -> GameCanvas.mySeat == 0); // 再坐下
		Emulator.until("seated again", () -> GameCanvas.mySeat == 0 && r.seats[0] == alice);
		GameApp.dispatchPacket(StubServer.cmd(130103) + (char) 0 + alice.record()); // 不是我请求的坐下消息
		assertEquals(0, GameCanvas.mySeat);
		seatCommand(1, () -> alice.ready); // 准备
		Emulator.until("ready", () -> alice.ready && Emulator.n("roomState") == 4);
		seatCommand(1, () -> !alice.ready); // 取消准备
		Emulator.until("not ready", () -> !alice.ready && Emulator.n("roomState") == 3);
		Emulator.move(Emulator.RIGHT, () -> Emulator.n("seatIndex"), 1); // Bob 的详尽信息
		seatCommand(1, () -> GameApp.currentScreenId == 11);
		Emulator.tap(Emulator.RIGHT_SOFT, 10);
		r.seats[2] = StubServer.find("Bob"); // Bob 抢先坐了第二张桌, Alice 还不知道
		Emulator.key(Emulator.RIGHT_SOFT, "table mode", () -> Emulator.n("viewMode") == 1);
		Emulator.move(Emulator.RIGHT, () -> Emulator.n("seatCol"), 1); // 第二张桌
		Emulator.key(Emulator.FIRE, "seat mode", () -> Emulator.n("viewMode") == 2);
		Emulator.key(Emulator.FIRE, "sitting down", () -> (Boolean) Emulator.f("busy") || (Boolean) Emulator.f("popupShown"));
		Emulator.until("seat taken", () -> (Boolean) Emulator.f("popupShown") && GameCanvas.seatData[2].indexOf("Bob") > 0);
		assertEquals(0, GameCanvas.mySeat);
		r.seats[2] = null;
		Emulator.key(Emulator.FIRE, "popup closed", () -> !(Boolean) Emulator.f("popupShown")); // 关闭提示
		bob.close();
	}
}
