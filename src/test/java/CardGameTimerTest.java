/*
 * Drives a CardGameScreen directly by feeding packets to GameApp.dispatchPacket while no
 * connection is open. It then polls NetworkClient's pending queue for the commands the countdown
 * sent on its own.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

public class CardGameTimerTest {
	private static String str(int... c) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < c.length; i++)
			b.append((char) c[i]);
		return b.toString();
	}

	private static void in(int type, String data) {
		GameApp.dispatchPacket(GameApp.unpackChars(type) + data);
	}

	private static boolean waitSent(Vector sent, String msg) throws Exception {
		// Polls up to 60 times at 50 ms, about 3 s.
		for (int i = 0; i < 60 && !sent.contains(msg); i++)
			Thread.sleep(50);
		return sent.contains(msg);
	}

	// 倒计时到期: 叫分轮次自动不叫; 出牌轮次自动出能压过上一手 (对 4) 的最小对子 (对 5)
	@Test
	public void timeoutBidsZeroThenBeatsPair() throws Exception {
		Emulator.start();
		Emulator.waitScreen(4, 15000);
		Field f = NetworkClient.class.getDeclaredField("pending"); // 未连接时 sendCommand 的发送队列
		f.setAccessible(true);
		Vector sent = (Vector) f.get(null);
		GameApp.sessionHandler = NetworkClient.getInstance("http://host/path");
		String seat = new String(new char[23]) + "\ufffeb\ufffe\ufffe";
		GameCanvas.seatData = new String[] { seat, seat, seat };
		GameCanvas.mySeat = 0;
		GameApp.clubTag = "";
		in(143000, str(1, 1, 0)); // 底分 1, 每步 1 秒, 无短语
		in(143090, str(0, 8, 9, 12, 13)); // 3, 5 5, 6 6
		in(143020, str(0, 0));
		assertTrue("auto bid", waitSent(sent, GameApp.unpackChars(43010) + str(0)));
		in(143080, str(2, 1, 49, 50, 51)); // 座位 2 为地主
		in(143030, str(2, 4, 5)); // 座位 2 出对 4, 轮到我
		// The pair of 4s (rank 1) is beaten by the lowest higher pair in the sorted hand, the 5s
		// coded 8 and 9.
		assertTrue("auto play", waitSent(sent, GameApp.unpackChars(43030) + str(8, 9)));
	}
}
