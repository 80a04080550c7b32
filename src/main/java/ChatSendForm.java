/*
 * Builds one reusable chat-compose form and turns a command press into a single outgoing chat
 * message. The text field's length and the set of send commands depend on the player's level.
 * getInstance rebuilds the singleton when the level crosses 20, then sets the title and target
 * type from chatMode, so chatMode must be set before it is called. Inserting an emoticon takes two
 * steps: commandAction saves the caret position and switches screens, and insertEmoticon later
 * splices a tag in at that saved position. Sending checks for empty text, then a rate limit, then
 * the credit balance, and only then deducts credits and sends.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ChatSendForm extends Form implements CommandListener {
    private static ChatSendForm instance = null;
    private final static String[] choiceLabels = {
         "", "", "", "",
         "","","",
    };
    /**
     * Static so the static insertEmoticon can reach it; each rebuild of the form replaces it with
     * a new field.
     */
    private static TextField inputField = null;
    /**
     * Caret offset saved when the emoticon command fires; insertEmoticon splits the current text
     * at this index, so the text must not have shrunk below it in between.
     */
    private static int caretPos;
    static String recipientName = "";
    static int backCode;
    static int chatMode;
    private ChoiceGroup styleChoice;
    private int targetType;
    private long lastSendTime;
    Command priceC, priceB, priceA, emoticonCmd; // 收费发送及插入表情命令 (标签为空, 按对象区分)
    private ChatSendForm(){
        super("");
        // The same limit is shown in the field's label: 35 characters, or 60 from level 20 up.
        int nchars = 35;
        if (GameApp.currentLevel >= 20)
            nchars = 60;
        inputField = new TextField("请输入聊天信息<"+nchars+"","", nchars, TextField.ANY);
        styleChoice = new ChoiceGroup(""+GameApp.stylePrice+"", ChoiceGroup.EXCLUSIVE, choiceLabels, null);
        this.append(inputField);
        this.append(styleChoice);
        this.addCommand(new Command("", Command.SCREEN, 0));
        this.addCommand(new Command("", Command.SCREEN, 0));
        this.addCommand(priceC = new Command(""+GameApp.chatPriceC+"", Command.SCREEN, 0));
        this.addCommand(priceB = new Command(""+GameApp.chatPriceB+"", Command.SCREEN, 0));
        // priceA stays null below level 20, and getInstance compares that null check with the
        // current level to decide whether to rebuild.
        if (GameApp.currentLevel >= 20)
            this.addCommand(priceA = new Command(""+GameApp.chatPriceA+"", Command.SCREEN, 0));
        this.addCommand(emoticonCmd = new Command("", Command.SCREEN, 0));
        this.addCommand(new Command("", Command.BACK, 1));
        this.setCommandListener(this);
    }
    static ChatSendForm getInstance() {
        if (instance == null || (GameApp.currentLevel >= 20) != (instance.priceA != null)) { // 等级跨过 20 时重建
              instance = new ChatSendForm();
        }
        switch (chatMode) {
        case 0:
              instance.setTitle("发送[群聊]信息");
              instance.targetType = 0;
              break;
        case 1:
              instance.setTitle("发送[俱乐部]信息");
              instance.targetType = 1;
              break;
        case 2:
              instance.setTitle("发送[私聊]信息");
              instance.targetType = 2;
              break;
        }
        // A non-null GameCanvas.screen overrides whatever target type chatMode chose.
        if (GameCanvas.screen != null)
              instance.targetType = 3;
        return instance;
    }
    static void insertEmoticon(int index) {
        final String text = inputField.getString();
        // For example, text "abc" with caretPos 1 and index 5 becomes "a<5>bc".
        final String newText =
               text.substring(0, caretPos)
               + "<" + index + ">"
               + text.substring(caretPos);
        try {
            inputField.setString(newText);
        } catch (Exception ex) {
            // the text field rejects text beyond its maximum size
            GameCanvas.newsBody = "已经达到信息长度的上限,不能添加表情图标!";
            GameCanvas.newsTitle = "发送[聊天]信息出错";
            GameApp.switchScreen(4);
        }
    }
    public final void commandAction(Command command, Displayable d) {
        if (command.getCommandType() == Command.BACK) {
              GameApp.switchScreen(backCode);
        } else if (command == emoticonCmd) {
              caretPos = inputField.getCaretPosition();
              GameApp.switchScreen(16);
        } else if (inputField.getString().equals("")) {
              GameCanvas.newsBody = "聊天信息不能为空!";
              GameCanvas.newsTitle = "发送[聊天]信息出错";
              GameApp.switchScreen(4);
        } else if (System.currentTimeMillis() - lastSendTime < 20000
                    && GameApp.currentLevel < 20) {
              GameCanvas.newsBody = "防灌水机制已经打开!请20秒后再发信息!";
              GameCanvas.newsTitle = "发送[聊天]信息出错";
              GameApp.switchScreen(4);
        } else {
              final int index = styleChoice.getSelectedIndex();
              int styleCharge = 0;
              int commandCharge = 0;
              // type 0 covers any other screen command and is free; types 1 to 3 map to priceC,
              // priceB and priceA.
              int type = 0;
              // Only style index 0 is free; any other selected style adds stylePrice.
              if (index > 0)
                          styleCharge = GameApp.stylePrice;
              if (command == priceC) {
                          commandCharge = GameApp.chatPriceC;
                          type = 1;
              } else if (command == priceB) {
                          commandCharge = GameApp.chatPriceB;
                          type = 2;
              } else if (command == priceA) {
                          commandCharge = GameApp.chatPriceA;
                          type = 3;
              }
              // For example, with credits 10, stylePrice 3 and chatPriceB 5, choosing a style and
              // priceB leaves 2 and goes through; with credits 7 the message is refused and
              // nothing is deducted.
              if (GameApp.credits - styleCharge - commandCharge >= 0) {
                          GameApp.credits = GameApp.credits - styleCharge - commandCharge;
                          switch (type) {
                          case 0:
                            GameApp.sendCommand("20550" + (char)targetType + "" + (char)index + "" + recipientName + "\uFFFF" + inputField.getString());
                            break;
                          case 1:
                            GameApp.sendCommand("20560" + (char)targetType + "" + (char)index + "" + recipientName + "\uFFFF" + inputField.getString());
                            break;
                          case 2:
                            GameApp.sendCommand("20570" + (char)targetType + "" + (char)index + "" + recipientName + "\uFFFF" + inputField.getString());
                            break;
                          case 3:
                            // Type 3 sends only the text, with no target, style or recipient.
                            GameApp.sendCommand("20540" + inputField.getString());
                            break;
                          }
                          // These steps run only after a successful send: the rate-limit clock
                          // restarts and the form is cleared for the next message.
                          lastSendTime = System.currentTimeMillis();
                          styleChoice.setSelectedIndex(0, true);
                          inputField.setString("");
                          recipientName = "";
                          GameApp.switchScreen(14);
              } else {
                          GameCanvas.newsBody = "您的水晶不够用来发送此条聊天信息!";
                          GameCanvas.newsTitle = "发送[聊天]信息出错";
                          GameApp.switchScreen(4);
              }
        }
    }
}
