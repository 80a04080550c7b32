/*
 * Tests the idle checker by winding its static timestamps back and running IdleCheckTask by hand.
 * A quiet client gets exactly one heartbeat and stays connected in both socket and HTTP modes.
 * After 120 seconds of silence the socket is dropped and the disconnect box shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IdleTest {
	// 把 IdleCheckTask 的时间戳拨回 ms 毫秒
	private static void back(String field, long ms) throws Exception {
		// The timestamps are static long fields, so setLong takes a null target.
		Emulator.field(IdleCheckTask.class, field).setLong(null, System.currentTimeMillis() - ms);
	}

	// 50 秒未发送: 心跳 20010; 检查继续运行, 安静的客户端仍然连着
	private static void heartBeatKeepsQuietClient(int net) throws Exception {
		Emulator.hall(net, "alice", "alice1");
		int beats = StubChat.heartBeats;
		IdleCheckTask task = new IdleCheckTask();
		back("lastPing", 50000);
		back("lastFlush", 60000); // HTTP 看门狗关闭挂起的请求
		task.run();
		// Polls up to 100 times at 50 ms each, about five seconds, for the stub to count the
		// heartbeat.
		for (int i = 0; i < 100 && StubChat.heartBeats == beats; i++) {
			Thread.sleep(50);
		}
		assertEquals(beats + 1, StubChat.heartBeats);
		// A second run right after the beat must keep the connection, as the following 20530
		// request reaching screen 11 shows.
		task.run();
		GameApp.sendCommand("20530");
		assertTrue(Emulator.waitApp(11, 8000));
	}

	@Test
	public void heartBeatInSocketMode() throws Exception {
		heartBeatKeepsQuietClient(0);
	}

	@Test
	public void heartBeatInHttpMode() throws Exception {
		heartBeatKeepsQuietClient(2);
	}

	@Test
	public void nothingHeardFor120sShowsDisconnect() throws Exception {
		Emulator.hall(0, "alice", "alice1");
		GameCanvas.statusText = null;
		back("lastActivity", 120000);
		new IdleCheckTask().run();
		assertEquals(4, GameApp.currentScreenId);
		assertNull(GameApp.socketConnection);
		Emulator.tap(Emulator.FIRE, 0); // 断线框确认回主菜单
	}
}
