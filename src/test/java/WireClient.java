import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// 测试辅助: 协议层的另一个玩家, 直接以 socket 方式连接替身游戏服务器并进入大厅
final class WireClient {
	private final Socket reader, writer;
	private final DataOutputStream out;
	private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private volatile char slot;

	WireClient(String account) throws Exception {
		String id = "" + System.nanoTime();
		reader = new Socket("127.0.0.1", StubServer.gameSocketPort);
		new DataOutputStream(reader.getOutputStream()).writeUTF(id);
		writer = new Socket("127.0.0.1", StubServer.gameSocketPort);
		out = new DataOutputStream(writer.getOutputStream());
		out.writeUTF(id);
		final DataInputStream in = new DataInputStream(reader.getInputStream());
		String first = in.readUTF(); // 981, 不加密
		slot = first.charAt(2);
		Thread t = new Thread(() -> {
			try {
				while (true) {
					received.add(StubServer.xor(in.readUTF(), slot));
				}
			} catch (Exception e) {
				// 连接结束
			}
		});
		t.setDaemon(true);
		t.start();
		send(20000, "\u03e8\u0000" + account + "\ufffe");
		await(120000, 5000);
	}

	void send(int cmd, String payload) throws Exception {
		out.writeUTF(StubServer.xor(StubServer.cmd(cmd) + payload, slot));
		out.flush();
	}

	// 等待指定命令的消息, 返回其数据部分 (跳过其它消息)
	String await(int cmd, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		String m;
		while ((m = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (m.charAt(0) * 10000 + m.charAt(1) == cmd) {
				return m.substring(2);
			}
		}
		throw new AssertionError("no message " + cmd);
	}

	// 下一条消息 (命令两字符 + 数据), 等待 ms 毫秒仍没有时为 null
	String next(long ms) throws Exception {
		return received.poll(ms, TimeUnit.MILLISECONDS);
	}

	void close() throws Exception {
		reader.close();
		writer.close();
	}
}
