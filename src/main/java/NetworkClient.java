/*
 * HTTP polling client that batches queued strings into one POST and feeds the reply back into
 * GameApp. enqueue adds strings to the static pending queue. On the background thread from
 * start(), each round has buildPayload frame the queue and run post it over a fresh connection.
 * handleResponse then drops acknowledged entries, dispatches each returned message and counts it
 * for the next frame. The first frame is a handshake that yields the session key, and stop()
 * resets that state and clears the singleton.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetworkClient implements Runnable {
    // 单例引用
    private static NetworkClient instance;

    // 后台线程
    private Thread thread;

    // HTTP 连接
    private HttpConnection connection;

    // 输入流
    private DataInputStream input;

    // 输出流
    private OutputStream output;

    // 待发送消息队列
    private static Vector pending;

    // 服务器分配的会话ID
    private int sessionKey;

    // 连接URL
    private String url;

    // URL路径
    private String path;

    // URL主机
    private String host;

    // 请求发出后是否需要清除紧急标志
    private boolean resetFlag;

    // 已收到的消息计数
    private static int messageCount;

    // 本批次写入的消息数
    private int batchCount;

    // 首次请求标志
    static boolean firstRequest = true;

    // 紧急标志
    static boolean urgent;

    static {
        pending = new Vector(5, 1);
    }

    private NetworkClient(String serverUrl) {
        this.connection = null;
        this.input = null;
        this.output = null;
        this.resetFlag = false;
        this.batchCount = 0;
        this.url = serverUrl;

        // 分解URL路径: 跳过 "http://" 共7个字符，从index 7开始查找下一个 "/"
        int slashIndex = serverUrl.indexOf("/", 7);
        this.host = serverUrl.substring(7, slashIndex);
        this.path = serverUrl.substring(slashIndex);
    }

    static NetworkClient getInstance(String url) {
        if (instance == null) {
            instance = new NetworkClient(url);
        }
        return instance;
    }

    /**
     * 入队一条待发送的消息
     */
    static synchronized void enqueue(String message, int type) {
        // These two type codes mark the next frame as urgent; every other type is only queued.
        if (type == 20450 || type == 12000) {
            urgent = true;
        }
        pending.addElement(message);
    }

    /**
     * 后台线程消息发送循环
     */
    public final void run() {
        byte[] bytes;

        // stop() sets this.thread to null, so the loop exits once the current round finishes.
        while (Thread.currentThread() == this.thread) {
            // 构造批量消息帧
            String batch = this.buildPayload();

            // 编码为 iso-8859-1
            bytes = null;
            try {
                // iso-8859-1 maps each char from 0 to 255 to exactly one byte, so the bytes built
                // in buildPayload come back unchanged and len equals the frame length.
                bytes = batch.getBytes("iso-8859-1");
            } catch (Exception e) {
                // 静默忽略
            }

            int len = bytes.length;
            IdleCheckTask.resetFlush();

            try {
                // 建立HTTP连接
                if (GameApp.useProxy) {
                    // 通过网关代理
                    this.connection = (HttpConnection) Connector.open(
                            GameApp.appProperty("Gateway-Url", "http://10.0.0.172:80") + this.path,
                            Connector.WRITE | Connector.READ,
                            true);
                    // Through the gateway, the request goes to the gateway URL plus this.path, and
                    // the real host travels in the X-Online-Host header.
                    this.connection.setRequestProperty("X-Online-Host", this.host);
                } else {
                    this.connection = (HttpConnection) Connector.open(this.url, Connector.WRITE | Connector.READ, true);
                }

                // 配置HTTP请求
                this.connection.setRequestMethod("POST");
                this.connection.setRequestProperty("Connection", "close");
                this.connection.setRequestProperty("Pragma", "no-cache");
                this.connection.setRequestProperty("Content-Type", "application/octet-stream");
                this.connection.setRequestProperty("Content-Length", "" + len);

                this.output = this.connection.openOutputStream();

                // 写入 iso-8859-1 编码的消息体
                for (int i = 0; i < len; i++) {
                    this.output.write(bytes[i]);
                }

                try {
                    this.output.close();
                    this.output = null;
                } catch (Exception e) {
                    // 静默忽略
                }

                // Urgent is cleared only after the body has been written, so a failed connect
                // leaves it set and the next frame is marked urgent again.
                if (this.resetFlag) {
                    urgent = false;
                    this.resetFlag = false;
                }

                // 读取响应
                String response = "";
                int responseCode = this.connection.getResponseCode();
                if (responseCode == HttpConnection.HTTP_OK) {
                    this.input = this.connection.openDataInputStream();
                    // The whole body is read as one readUTF string, a two-byte length followed by
                    // modified UTF-8. A non-200 reply leaves response empty, so nothing is
                    // handled.
                    response = this.input.readUTF();

                    try {
                        this.input.close();
                        this.input = null;
                    } catch (Exception e) {
                        // 静默忽略
                    }
                }

                // 处理响应
                if (response.length() > 0) {
                    this.handleResponse(response);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.closeConnections();
            }

            // 等待队列有内容，最多等待 40*100ms
            for (int i = 0; pending.isEmpty() && i < 40; i++) {
                try {
                    // The loop waits up to 40 × 100 ms = 4 s while the queue is empty, and starts
                    // the next round as soon as something is queued.
                    Thread.sleep(100L);
                } catch (Exception e) {
                    // 静默忽略
                }
            }
        }
    }

    /**
     * 构造批量消息帧
     */
    private synchronized String buildPayload() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        String result = null;

        try {
            // The handshake frame writes none of the queued messages; they stay queued for the
            // frames that follow.
            if (firstRequest) {
                // 首次握手: 写入 {0xFFFF, 9999, 1, 消息数, 0}
                dos.writeChar(65535);
                dos.writeChar(9999);
                dos.writeChar(1);
                dos.writeChar((char) messageCount);
                dos.writeChar(0);
                dos.flush();
            } else {
                // 后续请求: 写入 {会话ID两字符, 紧急标志, 消息数, 待发条数, [UTF数据]...}
                String keyChars = GameApp.unpackChars(this.sessionKey);
                // The stored session key is split into two chars by GameApp.unpackChars; replies
                // are later matched by packCharPair of their own first two chars.
                dos.writeChar(keyChars.charAt(0));
                dos.writeChar(keyChars.charAt(1));

                // While urgent is on, the third slot carries 0 instead of 1, and resetFlag lets
                // run clear urgent once this frame is sent.
                if (!urgent) {
                    dos.writeChar(1);
                } else {
                    dos.writeChar(0);
                    this.resetFlag = true;
                }

                // This reports how many messages were received since the last frame, then starts
                // the count again from 0.
                dos.writeChar((char) messageCount);
                messageCount = 0;

                // Every queued message goes out in each frame, and entries leave the queue only
                // when a reply acknowledges them, so unacknowledged ones are sent again.
                int count = pending.size();
                dos.writeChar((char) count);

                // 写入待发消息，每条以 UTF 格式写入
                for (int i = 0; i < count; i++) {
                    dos.writeUTF(GameApp.decryptString((String) pending.elementAt(i), GameApp.cipherKey));
                    this.batchCount++;
                }
                this.batchCount = 0;
                dos.flush();
            }

            result = new String(bos.toByteArray(), "iso-8859-1");
            dos.close();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 处理服务器响应
     */
    private void handleResponse(String response) {
        // In the reply header, chars 0 and 1 hold the session key, char 3 the number of queued
        // messages acknowledged, and char 4 the number of messages that follow. Char 2 ends the
        // session when it is 0.
        char c0 = response.charAt(0);
        char c1 = response.charAt(1);
        char c2 = response.charAt(2);
        char c3 = response.charAt(3);
        char c4 = response.charAt(4);

        // 移除前c3条已确认的消息
        for (int i = 0; i < c3; i++) {
            // Entries are removed from the front: with c3 = 2 the two oldest entries go.
            pending.removeElementAt(0);
        }

        // 处理消息
        if (firstRequest) {
            // 首次请求: 解析服务器分配的会话ID
            this.sessionKey = GameApp.packCharPair(c0, c1);
            GameApp.dispatchPacket(response.substring(6));
            messageCount++;
            firstRequest = false;
        } else {
            // 这里有回包了。。。
            if (this.sessionKey == GameApp.packCharPair(c0, c1)) {
                // When the first two chars do not match the stored key, the messages are skipped,
                // but the acknowledgement removal and the char 2 check still apply.
                int pos = 5;

                boolean failed;

                for (int idx = 0; idx < c4; idx++) {
                    failed = false;
                    try {
                        // Each message is a length char followed by that many chars. If char 5 is
                        // 3, len is 4, pos moves to 9, and substring(6, 9) takes the three chars.
                        int len = response.charAt(pos) + 1;
                        pos += len;
                        String rawMsg = response.substring(pos - len + 1, pos);
                        GameApp.dispatchPacket(GameApp.decryptString(rawMsg, GameApp.cipherKey));
                    } catch (Exception e) {
                        e.printStackTrace();
                        failed = true;
                    }
                    if (!failed) {
                        // Only messages that dispatched without an exception count toward the
                        // acknowledgement sent in the next frame.
                        messageCount++;
                    }
                }
            }
        }

        // 连接关闭标志
        if (c2 == 0) {
            // The messages above are dispatched before the disconnect, which then opens screen 4
            // with newsKind 9.
            GameApp.disconnect();
            GameCanvas.newsBody = "";
            GameCanvas.newsTitle = "";
            GameCanvas.newsKind = 9;
            GameApp.switchScreen(4);
        }
    }

    /**
     * 启动后台线程
     */
    final void start() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.setPriority(10);
            this.thread.start();
        }
    }

    /**
     * 停止线程并重置状态
     */
    final void stop() {
        if (this.thread != null) {
            this.thread = null;
        }

        // Resetting firstRequest makes the next client handshake again, and clearing instance lets
        // getInstance build one with a new URL.
        this.closeConnections();
        urgent = false;
        firstRequest = true;
        instance = null;
    }

    /**
     * 关闭所有连接
     */
    final void closeConnections() {
        if (this.input != null) {
            try {
                this.input.close();
            } catch (IOException e) {
                // 静默忽略
            }
            this.input = null;
        }

        if (this.output != null) {
            try {
                this.output.close();
            } catch (IOException e) {
                // 静默忽略
            }
            this.output = null;
        }

        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (IOException e) {
                // 静默忽略
            }
            this.connection = null;
        }

        System.gc();
        Thread.yield();
    }
}
