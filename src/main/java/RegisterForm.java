/*
 * Sign-up form whose OK command lowercases every field and cuts each one to 8 characters. It then
 * checks lengths, the password match and GameApp.isValidName before storing the values in
 * GameCanvas and opening screen 5. Any failed check puts a message in GameCanvas.newsBody with
 * newsKind 3 and opens screen 4. It is a singleton: Back opens screen 0 without clearing it, so
 * typed values survive, while reset() drops the form and its fields.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class RegisterForm extends Form implements CommandListener {
    // 单例引用
    private static RegisterForm instance;

    // 表单字段
    private TextField usernameField;      // 用户名
    private TextField nicknameField;      // 昵称
    private ChoiceGroup sexGroup;         // 性别
    private TextField passwordField;      // 密码
    private TextField confirmField;       // 确认密码
    private TextField referrerField;      // 推荐人
    private StringItem noticeItem;        // 声明文字

    // 注册数据
    static String referrer;

    /**
     * 构造注册表单
     */
    private RegisterForm() {
        super("");

        this.usernameField = new TextField("用户名(字母,数字)", "", 9, TextField.ANY);
        this.nicknameField = new TextField("昵称(中文,字母,数字)", "", 9, TextField.ANY);
        // Two exclusive choices with empty labels; besides regSex, only the selected index is
        // kept, in GameCanvas.regSexSel.
        this.sexGroup = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
        this.sexGroup.append("", null);
        this.sexGroup.append("", null);
        this.passwordField = new TextField("", "", 9, TextField.ANY);
        this.confirmField = new TextField("请再输入一次密码", "", 9, TextField.ANY);
        this.referrerField = new TextField("推荐人昵称(选填)", "", 9, TextField.ANY);
        this.noticeItem = new StringItem("用户名及昵称最长不超过8个字符，请勿请使用敏感字符作为昵称!", "");

        this.append(this.usernameField);
        this.append(this.nicknameField);
        this.append(this.sexGroup);
        this.append(this.passwordField);
        this.append(this.confirmField);
        this.append(this.referrerField);
        this.append(this.noticeItem);
        this.addCommand(new Command("", Command.OK, 0));
        this.addCommand(new Command("", Command.BACK, 0));
        this.setCommandListener(this);
    }

    /** 获取单例 */
    static RegisterForm getInstance() {
        if (instance == null) {
            instance = new RegisterForm();
        }
        return instance;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.BACK) {
            GameApp.switchScreen(0);
            return;
        }

        // 提交表单
        String username = this.usernameField.getString().toLowerCase();
        String nickname = this.nicknameField.getString().toLowerCase();
        String password = this.passwordField.getString().toLowerCase();
        String confirm = this.confirmField.getString().toLowerCase();
        String ref = this.referrerField.getString().toLowerCase();

        // 限制各字段最长8个字符
        if (username.length() > 8) username = username.substring(0, 8);
        if (nickname.length() > 8) nickname = nickname.substring(0, 8);
        if (password.length() > 8) password = password.substring(0, 8);
        if (confirm.length() > 8) confirm = confirm.substring(0, 8);
        if (ref.length() > 8) ref = ref.substring(0, 8);

        // 验证必填字段：用户名、密码、昵称均不少于2个字符
        if ((username.length() < 2) || (password.length() < 2) || (nickname.length() < 2)) {
            // The referrer is not length-checked, so it may be empty, and the confirm field only
            // has to equal the password.
            GameCanvas.newsBody = "用户名,密码或昵称不能少于2个字符!";
            GameCanvas.newsTitle = "";
            GameCanvas.newsKind = 3;
            GameApp.switchScreen(4);
            return;
        }

        // 验证密码一致性
        if (!password.equals(confirm)) {
            // The comparison uses the lowercased, truncated values, so "Abcdefghij" and
            // "abcdefghXY" both become "abcdefgh" and match; passwords are therefore
            // case-insensitive.
            GameCanvas.newsBody = "两次输入的密码不一致!请确认后再次输入!";
            GameCanvas.newsTitle = "";
            GameCanvas.newsKind = 3;
            GameApp.switchScreen(4);
            return;
        }

        // 验证各字段有效性
        if (!GameApp.isValidName(username, true, false)
                || !GameApp.isValidName(password, true, false)
                || !GameApp.isValidName(nickname, false, true)
                || !GameApp.isValidName(ref, true, true)) {

            // Username and password are checked with the same flags, while nickname and referrer
            // each use their own pair.
            String errors = "";
            if (!GameApp.isValidName(username, true, false)) {
                errors += "";
            }
            if (!GameApp.isValidName(password, true, false)) {
                errors += "";
            }
            if (!GameApp.isValidName(nickname, false, true)) {
                errors += "";
            }
            if (!GameApp.isValidName(ref, true, true)) {
                errors += "";
            }

            GameCanvas.newsBody = errors + "";
            GameCanvas.newsTitle = "";
            GameCanvas.newsKind = 3;
            GameApp.switchScreen(4);
            return;
        }

        // 全部验证通过，存储注册数据并提交
        GameCanvas.regAccount = username;
        GameCanvas.regNickname = nickname;
        GameCanvas.regPassword = password;
        // An empty referrer is stored as "%" so the field is never empty once the form has been
        // submitted; reset sets it back to null.
        referrer = ref;
        if (referrer.equals("")) {
            referrer = "%";
        }
        if (this.sexGroup.getSelectedIndex() == 0) {
            GameCanvas.regSex = "";
        } else {
            GameCanvas.regSex = "";
        }
        // With two exclusive choices the stored index is 0 or 1.
        GameCanvas.regSexSel = this.sexGroup.getSelectedIndex();

        GameApp.switchScreen(5);
    }

    /** 释放所有字段和状态 */
    final void reset() {
        // After this call the object's fields are null, so callers must get a new form through
        // getInstance rather than reuse an old reference.
        this.usernameField = null;
        this.nicknameField = null;
        this.passwordField = null;
        this.confirmField = null;
        this.sexGroup = null;
        this.referrerField = null;
        this.noticeItem = null;
        referrer = null;
        instance = null;
        System.gc();
        Thread.yield();
    }
}
