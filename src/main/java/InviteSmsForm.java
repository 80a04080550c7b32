/*
 * Form for sending an invite text (mode 12) or a recommendation text (mode 13) to a phone number.
 * It is a singleton built on the first getInstance call. On OK it checks the phone field, then
 * checks GameApp.credits against the mode's price, and only then hands a command string to
 * GameApp.sendCommand. Errors go to screen 4 through GameCanvas.newsBody and newsTitle. Back
 * returns to screen 10 and drops the instance through reset.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class InviteSmsForm extends Form implements CommandListener {
    // 单例引用
    private static InviteSmsForm instance;

    // 表单字段
    private TextField phoneField;     // 手机号
    private TextField messageField;   // 消息内容
    private StringItem priceItem;     // 价格信息

    // 表单模式
    private int mode;

    /**
     * 构造表单，根据模式显示不同标题和价格
     * 模式 12=邀请短信, 13=推荐短信
     */
    private InviteSmsForm(int mode) {
        super("");
        this.mode = mode;

        if (this.mode == 12) {
            this.setTitle("发送[邀请]短信");
            this.priceItem = new StringItem("以短信方式邀请您的好友来玩[移动玩家]!价格:" + GameApp.invitePrice + "", "");
        } else if (this.mode == 13) {
            this.setTitle("发送[推荐]短信");
            this.priceItem = new StringItem("以短信方式推荐您的好友来玩[移动玩家]!价格:" + GameApp.recommendPrice + "", "");
        }

        this.phoneField = new TextField("", "", 11, TextField.PHONENUMBER); // NUMERIC 只收 int, 装不下 11 位手机号
        this.messageField = new TextField("", "", 10, TextField.ANY);

        this.append(this.phoneField);
        this.append(this.messageField);
        this.append(this.priceItem);
        this.addCommand(new Command("", Command.OK, 0));
        this.addCommand(new Command("", Command.BACK, 0));
        this.setCommandListener(this);
    }

    /**
     * The mode only matters when no instance exists; later calls return the existing form with its
     * first mode and any typed text until reset() clears it.
     */
    static InviteSmsForm getInstance(int mode) {
        if (instance == null) {
            instance = new InviteSmsForm(mode);
        }
        return instance;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.BACK) {
            GameApp.switchScreen(10);
            // Runs after the screen switch, so the next open builds a new form with empty fields.
            reset();
            return;
        }

        String phone = this.phoneField.getString();
        String msg = this.messageField.getString();
        if (msg.equals("")) {
            msg = "";
        }

        if (this.mode == 12) {
            // 邀请短信
            if (phone.equals("")) {
                GameCanvas.newsBody = "您忘了输入手机号! :)";
                GameCanvas.newsTitle = "发送[邀请]短信出错";
                GameApp.switchScreen(4);
                return;
            }

            // Equal credit and price pass: with 5 credits and a price of 5 the difference is 0, so
            // the send goes ahead.
            if (GameApp.credits - GameApp.invitePrice >= 0) {
                // 足够水晶
                GameCanvas.statusText = "...正在发送邀请短信...";
                // The status text is set before the switch so screen 2 shows it while the command
                // is sent.
                GameApp.switchScreen(2);
                GameApp.sendCommand("20620" + phone + '\ufffe' + msg);
            } else {
                GameCanvas.newsBody = "您的水晶不够用来发送邀请短信!";
                GameCanvas.newsTitle = "发送[邀请]短信出错";
                GameApp.switchScreen(4);
            }
        } else if (this.mode == 13) {
            // 推荐短信
            if (phone.equals("")) {
                GameCanvas.newsBody = "您忘了输入手机号! :)";
                GameCanvas.newsTitle = "发送[推荐]短信出错";
                GameApp.switchScreen(4);
                return;
            }

            if (GameApp.credits - GameApp.recommendPrice >= 0) {
                // 足够水晶
                GameCanvas.statusText = "...正在发送推荐短信...";
                GameApp.switchScreen(2);
                GameApp.sendCommand("20610" + phone + '\ufffe' + msg);
            } else {
                GameCanvas.newsBody = "您的水晶不够用来发送推荐短信!";
                GameCanvas.newsTitle = "发送[推荐]短信出错";
                GameApp.switchScreen(4);
            }
        }
    }

    /** 释放表单资源 (没有表单时也不新建) */
    static void reset() {
        // Only the static reference is dropped; a form already on screen stays alive while
        // anything else still holds it.
        instance = null;
        System.gc();
        Thread.yield();
    }
}
