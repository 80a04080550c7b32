/*
 * Socket client that opens two stream connections to the same URL, one for reading and one for
 * writing, and sends the same random session id as the first UTF string on each. The constructor
 * publishes itself in GameApp.socketConnection and starts a reader thread that dispatches incoming
 * strings to GameApp. send writes through the second connection. A read or write failure
 * disconnects and shows screen 4 with newsKind 9, and close() shuts everything and clears the
 * singleton.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ServerConnection implements Runnable {
    // 单例引用
    private static ServerConnection instance;

    // 会话ID
    private int sessionId;

    // 读取连接
    private StreamConnection connection;
    private DataInputStream input;
    /**
     * This belongs to the read connection and is used only to send the session id.
     */
    private DataOutputStream output;          // 写入初始会话ID

    // 写入连接 (第二条连接，用于发送消息)
    private StreamConnection writeConnection;
    private DataOutputStream writeOutput;

    // 运行标志
    private boolean running;
    /**
     * It starts true and is flipped after the first read, so decryptString applies from the second
     * message on.
     */
    private boolean firstMessage = true;      // 第一条消息不加密

    /**
     * 私有构造函数，建立两条连接（读写各一）
     */
    private ServerConnection(String url) {
        // The unsigned shift clears the sign bit, giving a value from 0 to 2147483647.
        this.sessionId = new Random().nextInt() >>> 1;
        try {
            // 第一条连接 (读取用)
            this.connection = (StreamConnection) Connector.open(url);
            this.input = this.connection.openDataInputStream();
            this.output = this.connection.openDataOutputStream();
            // The id is sent as a decimal string through writeUTF, for example "12345".
            this.output.writeUTF("" + this.sessionId);
            this.output.flush();

            // 第二条连接 (写入用)
            this.writeConnection = (StreamConnection) Connector.open(url);
            this.writeOutput = this.writeConnection.openDataOutputStream();
            this.writeOutput.writeUTF("" + this.sessionId);
            this.writeOutput.flush();

            GameApp.socketConnection = this; // 读取线程的第一条消息 (981 后发送 20000) 可能先于 getInstance 的返回
            this.startThread();
        } catch (Exception e) {
            // If either connection fails, the exception is printed and the reader thread never
            // starts, but getInstance still stores the object.
            e.printStackTrace();
        }
    }

    static ServerConnection getInstance(String url) {
        if (instance == null) {
            instance = new ServerConnection(url);
        }
        return instance;
    }

    /**
     * 消息读取循环
     */
    public final void run() {
        String message = null;

        while (this.running) {
            try {
                // This blocks until a complete UTF string arrives on the read connection.
                message = this.input.readUTF();

                if (this.firstMessage) {
                    // 第一条消息不加密
                    GameApp.dispatchPacket(message);
                    this.firstMessage = false;
                } else {
                    try {
                        // A string that fails to decrypt or dispatch is printed and skipped, and
                        // the connection stays up.
                        GameApp.dispatchPacket(GameApp.decryptString(message, GameApp.cipherKey));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // A failed read calls GameApp.disconnect and opens screen 4 with newsKind 9.
                e.printStackTrace();
                GameApp.disconnect();
                GameCanvas.newsBody = "";
                GameCanvas.newsTitle = "";
                GameCanvas.newsKind = 9;
                GameApp.switchScreen(4);
            }
        }
    }

    /**
     * 通过写入连接发送消息
     */
    final void send(String message) {
        try {
            this.writeOutput.writeUTF(GameApp.decryptString(message, GameApp.cipherKey));
            this.writeOutput.flush();
        } catch (Exception e) {
            e.printStackTrace();
            GameApp.disconnect();
            GameCanvas.newsBody = "";
            GameCanvas.newsTitle = "";
            GameCanvas.newsKind = 9;
            GameApp.switchScreen(4);
        }
    }

    /**
     * 启动读取线程
     */
    private void startThread() {
        this.running = true;
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * 关闭所有连接和流
     */
    final void close() {
        // The flag is cleared first so the reader loop stops at its next check.
        this.running = false;

        // Each stream and connection has its own try, so one failure does not stop the rest from
        // closing.
        try {
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (this.output != null) {
                this.output.close();
                this.output = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (this.writeOutput != null) {
                this.writeOutput.close();
                this.writeOutput = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (this.writeConnection != null) {
                this.writeConnection.close();
                this.writeConnection = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clearing instance makes the next getInstance open fresh connections with a new session
        // id.
        instance = null;
    }
}
