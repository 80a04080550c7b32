/*
 * A singleton login form. Its constructor fills in saved credentials when loadRememberMe succeeds.
 * commandAction checks the name and password, then sends the login command. releaseResources drops
 * the singleton, so the next getInstance builds a fresh form and reloads the saved settings.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class LoginForm extends Form implements CommandListener {
    private TextField nameField;
    private TextField passwordField;
    private ChoiceGroup rememberGroup;
    private static LoginForm instance = null;
    static boolean savePassword;
    private LoginForm(){
        super("");
        // Both fields accept 9 characters, but commandAction keeps only the first 8.
        nameField=new TextField("","",9,TextField.ANY);
        passwordField=new TextField("","",9,TextField.PASSWORD);
        rememberGroup=new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        rememberGroup.append("",null);
        // Checked by default; when saved settings load, a rememberFlag of "0" keeps the box
        // checked and any other value clears it.
        rememberGroup.setSelectedIndex(0,true);
        if (GameApp.loadRememberMe()) {
            nameField.setString(GameApp.savedAccount);
            passwordField.setString(GameApp.savedPassword);
            if (GameApp.rememberFlag.equals("0")) {
                rememberGroup.setSelectedIndex(0, true);
            } else {
                rememberGroup.setSelectedIndex(0, false);
            }
        }
        this.append(nameField);
        this.append(passwordField);
        this.append(rememberGroup);
        this.addCommand(new Command("", Command.SCREEN, 0));
        this.addCommand(new Command("", Command.BACK, 0));
        this.setCommandListener(this);
    }
    static LoginForm getInstance() {
        if (instance == null)
          instance = new LoginForm();
        return instance;
    }
    public final void commandAction(Command command, Displayable d) {
        if (command.getCommandType() == Command.BACK) {
            GameApp.switchScreen(0);
        } else {
            // savePassword is set before any validation, so it follows the checkbox even when the
            // login is then rejected.
            if (rememberGroup.isSelected(0))
                savePassword = true;
            else
                savePassword = false;
            // Both values are lowercased and then cut to 8 characters, so "AbCdEfGhI" becomes
            // "abcdefgh".
            String name = nameField.getString().toLowerCase();
            String pwd = passwordField.getString().toLowerCase();
            if (name.length() > 8)
                name = name.substring(0, 8);
            if (pwd.length() > 8)
                pwd = pwd.substring(0, 8);
            // Lengths are checked after truncation, so accepted lengths run from 2 to 8.
            if ((name.length() < 2) || (pwd.length() < 2)) {
                GameCanvas.newsBody = "用户名和密码不能少于2个字符!";
                GameCanvas.newsTitle = "";
                GameCanvas.newsKind = 2;
                GameApp.switchScreen(4);
            } else {
                if (GameApp.isValidName(name, true, false) && GameApp.isValidName(pwd, true, false)) {
                    GameApp.account = name;
                    GameApp.password = pwd;
                    GameCanvas.statusText = "...玩家身份验证中...";
                    // The waiting screen and its status text are set before the login request goes
                    // out.
                    GameApp.switchScreen(2);
                    GameApp.sendCommand("10000"+GameApp.versionCode+"\u03f2"+GameApp.loadTipsHeader()+
                        (char)GameApp.loadHeadpicVersion()+(char)GameApp.loadGameiconVersion()
                        +"\uFFFE"+name+"\uFFFE"+pwd);
                } else {
                    GameCanvas.newsBody = "";
                    GameCanvas.newsTitle = "";
                    GameCanvas.newsKind = 2;
                    GameApp.switchScreen(4);
                }
            }
        }
    }
    /**
     * Clears the field references and the singleton so getInstance builds a new form next time.
     */
    final void releaseResources() {
        nameField=null;
        passwordField=null;
        rememberGroup=null;
        instance = null;
        System.gc();
        Thread.yield();
    }
}
