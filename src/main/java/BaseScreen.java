/*
 * Base for screens with lifecycle, paint and key hooks; ticker offsets and the message list are
 * static, so every screen shares them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

abstract class BaseScreen {
    static int topTickerX;
    static int bottomTickerX;
    static Vector messages = new Vector(3, 1);

    abstract void update();
    abstract void start();
    abstract void stop();
    abstract void paint(Graphics g);
    abstract void handleKey(int keyCode);
    abstract void load();
    abstract void unload();

    static void addMessage(String msg) {
        messages.addElement(msg);
    }
}
