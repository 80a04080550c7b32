import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

// 游戏大厅与桌位: 选房间进入, 坐下/离座/准备/取消, 别人坐下, 座位被占, 菜单各项, 返回大厅
public class HallTest {
	@Test
	public void entersTheChosenRoomMenuItemsAndBackToTheHall() throws Exception {
		Emulator.toRooms();
		StubServer.Player alice = StubServer.find("Alice");
		StubServer.Room r = Emulator.enter(2);
		Emulator.press(Emulator.LEFT_SOFT); // 第 2 页第 1 项: 聊天
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		assertTrue(Emulator.waitApp(14, 8000));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue(Emulator.waitApp(10, 8000));
		Emulator.press(Emulator.LEFT_SOFT); // 第 3 页: 设置, 返回桌位
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		assertTrue(Emulator.waitApp(3, 8000));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue(Emulator.waitApp(10, 8000));
		Emulator.press(Emulator.LEFT_SOFT); // 时钟
		for (int i = 0; i < 3; i++) {
			Emulator.press(Emulator.DOWN);
		}
		Emulator.press(Emulator.FIRE);
		assertTrue((Boolean) Emulator.f("showClock"));
		Emulator.press(Emulator.RIGHT); // 第 1 页: 退出确认, 返回大厅
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertTrue(GameCanvas.infoShown && (Byte) Emulator.f("infoKind") == 2);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertTrue(Emulator.waitApp(9, 8000));
		assertTrue(!r.inRoom.contains(alice) && alice.room == null);
		StubServer.Room full = StubServer.ROOMS.get(51);
		full.inRoom.addAll(Collections.nCopies(full.seats.length, alice));
		Emulator.pick(5);
		Emulator.until("room full", () -> (Boolean) Emulator.f("popupShown") && GameApp.currentScreenId == 9);
		full.inRoom.clear();
		Emulator.press(Emulator.FIRE);
		Emulator.enter(3);
		assertEquals(3, ((Byte) Emulator.f("tableCols")).intValue());
		Emulator.press(Emulator.RIGHT_SOFT); // 离开房间的确认
		Emulator.press(Emulator.FIRE);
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
		Emulator.press(Emulator.FIRE); // 第一张桌
		Emulator.press(Emulator.FIRE); // 坐下
		Emulator.until("seated", () -> GameCanvas.mySeat == 0 && r.seats[0] == alice);
		bob.send(20100, "\u0001");
		Emulator.until("Bob seen at the table", () -> GameCanvas.seatData[1].indexOf("Bob") > 0);
		Emulator.press(Emulator.FIRE); // 离座
		Emulator.until("stood up", () -> GameCanvas.mySeat == -1 && r.seats[0] == null);
		Emulator.press(Emulator.FIRE); // 再坐下
		Emulator.until("seated again", () -> GameCanvas.mySeat == 0 && r.seats[0] == alice);
		GameApp.dispatchPacket(StubServer.cmd(130103) + (char) 0 + alice.record()); // 不是我请求的坐下消息
		assertEquals(0, GameCanvas.mySeat);
		Emulator.press(Emulator.DOWN); // 准备
		Emulator.press(Emulator.FIRE);
		Emulator.until("ready", () -> alice.ready && (Byte) Emulator.f("roomState") == 4);
		Emulator.press(Emulator.DOWN); // 取消准备
		Emulator.press(Emulator.FIRE);
		Emulator.until("not ready", () -> !alice.ready && (Byte) Emulator.f("roomState") == 3);
		Emulator.press(Emulator.RIGHT); // Bob 的详尽信息
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertTrue(Emulator.waitApp(11, 8000));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue(Emulator.waitApp(10, 8000));
		r.seats[2] = StubServer.find("Bob"); // Bob 抢先坐了第二张桌, Alice 还不知道
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		Emulator.until("seat taken", () -> (Boolean) Emulator.f("popupShown") && GameCanvas.seatData[2].indexOf("Bob") > 0);
		assertEquals(0, GameCanvas.mySeat);
		r.seats[2] = null;
		Emulator.press(Emulator.FIRE); // 关闭提示
		bob.close();
	}
}
