import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏界面主类，负责画面的显示和逻辑控制
 */
public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Singleton, created lazily by enterScreen; static code such as loadTips and the menu update
	 * reaches instance state through it.
	 */
	static GameCanvas instance;
	/**
	 * The loop in run() keeps going only while this field still refers to the running thread, so
	 * setting it to null (hideNotify, exiting from the news box) ends the loop after the current
	 * frame.
	 */
	private Thread gameThread; // 游戏主线程
	/**
	 * Held by enterScreen while it frees the old screen and changes screenId, and by paint for a
	 * whole frame, so a paint cannot use images that were just released.
	 */
	private static final Object lock = new Object(); // 切换屏幕的同步锁

	/**
	 * -1 until the first enterScreen. Ids with branches here: 0 menu, 1 card game, 2 loading, 3
	 * settings, 4 news box, 5 registration, 6 server select, 9 room select, 10 tables, 11 list, 14
	 * chat, 16 super emoticons, 17 extra splash; other requested ids such as 7, 8, 12, 13 and 15
	 * fall to the default branches of this class.
	 */
	static byte screenId = -1; // 当前屏幕编号
	/**
	 * Full-screen backdrop that several screens draw first; enterScreen reloads it whenever it is
	 * null and drops it before entering the card game to save memory.
	 */
	private Image background;
	static Image borderImage; // 普通的窗口边框
	static Image arrowImage; // 箭头
	static Image infoIcon; // 说明图标

	/**
	 * Small plain system font set once in the constructor; every layout in this class measures
	 * text with it.
	 */
	static Font font;
	/**
	 * Cached font height; popup, list, menu and tab sizes are all derived from it.
	 */
	static int fontHeight;

	// 按键事件变量
	static boolean keyLeft;
	/**
	 * Like keyLeft, each pressed flag is latched true by keyPressed and stays true across frames
	 * until resetKeys clears it, so an update routine sees a press even if the key went up before
	 * the frame ran.
	 */
	static boolean keyRight;
	static boolean keyUp;
	static boolean keyDown;
	static boolean keyFire;
	static boolean keyLeftSoft;
	static boolean keyRightSoft;
	/**
	 * Raw code of the latest press, read by updateTable for the 7, 9 and * shortcuts; resetKeys
	 * sets it to 99999, which matches none of those key constants.
	 */
	static int lastKeyCode;
	/**
	 * Release flags are set by keyReleased; resetKeys(true) clears a pressed flag only when its
	 * release flag is set, which lets a held arrow key stay pressed across frames for auto-repeat.
	 */
	static boolean releaseLeft;
	static boolean releaseRight;
	static boolean releaseUp;
	static boolean releaseDown;
	static boolean releaseFire;
	static boolean releaseLeftSoft;
	static boolean releaseRightSoft;
	/**
	 * Time the current frame took; run() sleeps for whatever is left of 50 ms.
	 */
	private long frameMillis; // 游戏当前帧花费的时间

	// 各种提示小窗口
	private static short popupX;
	/**
	 * Popup geometry is computed by showPopup and centred in the 128x111 area above the status
	 * bar.
	 */
	private static short popupY;
	private static short popupW;
	private static short popupH;
	private static boolean popupShown; // true表示显示提示窗
	private static Vector popupLines = new Vector(3, 1); // 提示文字分行
	/**
	 * Chooses the popup's header icon: kind 1 uses frame 1 of infoIcon, kind 2 frame 2, kind 3 and
	 * others frame 0.
	 */
	private static byte popupKind; // 提示窗类型
	private static short infoX;
	private static short infoY;
	private static short infoW;
	private static short infoH;
	/**
	 * Set by showInfo; while true, run() only lets fire and the soft keys through to close or
	 * confirm the window.
	 */
	static boolean infoShown; // true表示显示说明窗口
	private static Vector infoLines = new Vector(2, 1); // 说明文字分行
	/**
	 * Kind 1 confirms going back to the game hall, kind 2 runs GameApp.showExitSummary when
	 * confirmed with fire or the left soft key.
	 */
	private static byte infoKind; // 说明窗口类型

	// 超级表情界面的变量
	private Image emotionSheet; // 超级表情图片
	/**
	 * 20 when GameApp.currentLevel is at least 20, otherwise 10; the grid always shows 20 cells
	 * and greys out the locked ones.
	 */
	private byte emotionCount; // 当前等级所能使用的超级表情数量
	/**
	 * Cursor cell in the 5-column grid, kept in 0..emotionCount-1 by updateEmotion.
	 */
	private byte emotionIndex; // 光标所在的超级表情位置
	/**
	 * paintEmotion draws nothing until loadEmotion has set this.
	 */
	private boolean emotionLoaded; // 标志界面图片是否已经加载
	private boolean emotionDirtyTop; // 标志是否需要重绘标题栏
	private boolean emotionDirtyGrid; // 标志是否需要重绘超级表情选择区域

	// 聊天窗的变量
	private Vector groupChat = new Vector(5, 5);
	private Vector clubChat = new Vector(5, 5);
	private Vector privateChat = new Vector(5, 5);
	/**
	 * Scroll positions are the index of the line drawn at the top of the chat view; paintChatList
	 * draws downwards from it towards older lines.
	 */
	private int groupScroll;
	private int clubScroll;
	private int privateScroll;
	/**
	 * Unread flags make updateTabScreen redraw the tabs every frame so the tab can blink red;
	 * cleared by clearNewFlag when the tab is viewed or scrolled.
	 */
	private boolean groupNew; // 是否收到新的聊天记录
	private boolean clubNew;
	private boolean privateNew;
	/**
	 * Blink clock for unread tabs; a tab is painted red while the value is below 5.
	 */
	private byte blinkTick; // 用于闪烁的帧记时 range:[0,10]
	private Image chatEmoteSheet; // 聊天窗口的超级表情图片
	/**
	 * Width of the two-item submenu panel, measured from its label when the chat screen loads.
	 */
	private int subMenuWidth; // 子菜单宽度
	private int middleTabWidth; // 中间tab标签宽度
	private int sideTabWidth; // 等宽的另外两个tab标签宽度
	private int tabHeight; // 三个tab的高
	/**
	 * Tab x positions: the middle tab is centred on x=64 and the side tabs sit directly left and
	 * right of it; tabY puts the row at the bottom of the screen.
	 */
	private int tabX0;
	private int tabX1;
	private int tabX2;
	private int tabY;
	/**
	 * 0 group chat, 1 club chat, 2 private chat and online players; the club tab is skipped when
	 * GameApp.clubTag is empty, and the value is forced to 0 during a card game.
	 */
	static byte tabIndex; // 当前聊天窗口tab序号 E {0,1,2}
	/**
	 * Selected submenu row: 0 opens the current tab's function, 1 runs the leave action through
	 * handleTabAction(false).
	 */
	private byte menuCursor; // 菜单选择项 range:[0,1]
	/**
	 * 2 is normal tab browsing, 1 means the submenu panel is open and takes the arrow keys.
	 */
	private byte menuMode; // 聊天窗口控制模式 E {1,2}
	/**
	 * Counts frames an up/down key has been held so chat scrolling acts on the first frame and
	 * then, from the fourth frame, on every frame.
	 */
	private byte menuHold; // 方向键持续帧数 range:[0,3]
	private boolean redrawTab;
	private boolean redrawSub;
	private boolean redrawTabs;
	/**
	 * paintTabScreen does nothing unless the chat screen is loaded.
	 */
	private boolean tabActive; // true表示聊天窗口可用

	// 列表的变量
	static String listTitle; // 列表标题
	static int listKind; // 列表种类 (标题已清空, 随标题一起设置): 0 在线玩家, 1 排行结果, 2 排行菜单, 3 群组, 4 个人信息, 5 玩家详尽信息
	static String listData; // 列表数据
	/**
	 * Rows shown by the list screen, rebuilt from listKind and listData by loadList.
	 */
	private Vector listItems = new Vector(10, 2); // 列表项目
	/**
	 * Online player names with a refresh entry at index 0; it survives leaving the list so it can
	 * be shown again without a server request, and loadTable clears it.
	 */
	static Vector onlineList = new Vector();
	/**
	 * Player count read from the first char of the online-list data; kept when the list is rebuilt
	 * from the cached names.
	 */
	private int onlineCount;
	/**
	 * Selected row within the visible window (0..6); the item index is listTop + listSel.
	 */
	private int listSel;
	private int listTop; // 显示的第一项的序号
	private int listEnd; // 显示的最后一项之后的序号
	/**
	 * Horizontal offset of the selected row's text, moved left by updateList when the row is wider
	 * than the screen.
	 */
	private int textX;
	/**
	 * Frames of buttonIcon for the status bar's soft keys; -1 leaves that side empty.
	 */
	private int leftSoftIcon;
	private int rightSoftIcon;
	/**
	 * Frames an up/down key has been held, capped at 3; the list moves on frame 0 and then on
	 * every frame once the count reaches 3.
	 */
	private byte holdFrames; // 按键持续帧数
	private boolean listShown;
	private boolean listDirty;

	// 桌位界面的变量
	private static final String[] tabLabels = { "", "", "" };
	private static final String[] cmdsIdle = { "", "", "" };
	private static final String[] cmdsWaiting = { "", "", "", "" };
	private static final String[] cmdsReady = { "", "", "", "" };
	private static final String[] cmdsPlay = { "", "", "", "" };
	private static final String[] cmdsSocialMenu = { "", "", "", "", "" };
	private static final String[] cmdsSystemMenu = { "", "", "", "" };
	private static final String[] cmdsEmpty = { "" };
	private static final String[] cmdsOccupied = { "", "" };
	private static final String[] cmdsSelfWait = { "", "" };
	private static final String[] cmdsSelfPlay = { "", "" };
	// 各菜单项和座位命令按位置对应的功能编号 (依次对应上面的数组, 编号为 updateTable 中处理分支的顺序)
	private static final String[][] cmdLists = { cmdsIdle, cmdsWaiting, cmdsReady, cmdsPlay, cmdsSocialMenu, cmdsSystemMenu, cmdsEmpty, cmdsOccupied, cmdsSelfWait, cmdsSelfPlay };
	/**
	 * Example: selecting position 1 of cmdsWaiting yields job 2, which updateTable handles by
	 * trySitDown; position 0 of cmdsOccupied yields 17, the private-message branch.
	 */
	private static final byte[][] cmdJobs = { { 0, 6, 7 }, { 1, 2, 6, 7 }, { 3, 4, 6, 7 }, { 3, 5, 6, 7 }, { 8, 9, 10, 11, 12 }, { 13, 14, 15, 16 }, { 2 }, { 17, 18 }, { 3, 4 }, { 3, 5 } };
	/**
	 * Name of the entered room, set in updateRoomSelect and drawn in the table screen's bottom
	 * bar.
	 */
	private String roomName;
	/**
	 * Game id of the entered room; trySitDown only allows a table whose game matches both this and
	 * GameApp.currentGameId.
	 */
	private int roomGameId;
	/**
	 * Seat banner text: its first char is a colour index that paintTable maps to the banner
	 * background, and the rest is the text shown.
	 */
	private String hintText = "";
	private int hintWidth;
	/**
	 * Static because drawBannerText reads it for banner kind 0.
	 */
	static int hintX;
	/**
	 * Frames since the hint appeared; scrolling starts only after 20 frames so the start of the
	 * text can be read.
	 */
	private int hintAge;
	private String noticeText = "";
	private int noticeWidth;
	static int noticeX;
	/**
	 * Announcements waiting to scroll; the head element stays in the queue while it is on screen
	 * and is removed once it has scrolled off.
	 */
	private Vector noticeQueue = new Vector(3, 1);
	/**
	 * Text scrolling in the bottom bar; its first char is a style flag (0 plain white, 1 and 2
	 * outlined) and the rest is drawn.
	 */
	private String bubbleText = "";
	private int bubbleTextWidth;
	private int bubbleX;
	/**
	 * Bottom-bar messages waiting their turn, queued by addBubble.
	 */
	private Vector bubbleQueue = new Vector(3, 1);
	/**
	 * Table-screen data: chars 0-7 are prices passed to GameApp, char 8 the seats per table, char
	 * 9 the table count, then one seat record per seat; loadTable parses it and unloadTable nulls
	 * it.
	 */
	static String roomData;
	private byte tableCols;
	private byte tableRows;
	/**
	 * One record per seat at index table * tableCols + seat; "0" marks an empty seat and other
	 * records are read with fieldOf.
	 */
	static String[] seatData;
	/**
	 * Per-table value from refreshTableStatus: -1 empty, the game id, or game id + 10000 when the
	 * table is full and every player has state 2.
	 */
	private short[] tableStatus;
	static Image symbolSheet;
	private Image seatImage;
	private Image digitImage;
	private Image buttonIcon;
	private Image readyIcon;
	private Image arrowIcon;
	static Image scrollIcon;
	private Image tableIcon;
	private Image waitingIcon;
	/**
	 * First and end (exclusive) table index on screen; a page shows four tables as a 2x2 grid.
	 */
	private byte tableFirstRow;
	private byte tableEndRow;
	/**
	 * Cursor cell in the 2x2 grid; with tableFirstRow it selects a table as seatRow * 2 + seatCol
	 * + tableFirstRow.
	 */
	private byte seatCol;
	private byte seatRow;
	/**
	 * Seat position at the selected table, 0..tableCols-1, used in seat mode.
	 */
	private byte seatIndex;
	/**
	 * Page of the pop-up menu, 0..2, chosen with left/right while the menu is open.
	 */
	private byte cmdMode;
	private byte cmdSel;
	private byte seatCmdSel;
	private boolean cmdOpen;
	private int cursorX;
	private int cursorY;
	/**
	 * 1 browsing, 2 seat mode, 3 seated, 4 ready; changed by enterSeatMode, leaveSeatMode,
	 * markSeated, cancelSeat and markReady, and used by refreshCmdList to pick page 0 of the menu.
	 */
	private byte roomState;
	private String[] cmdItems;
	private String[] seatCmds;
	/**
	 * 1 is table selection with the red frame, 2 is seat mode with the seat arrow and per-seat
	 * commands.
	 */
	private byte viewMode;
	/**
	 * Seat index of this player or -1 when not seated; set when a sit-down update names our
	 * nickname.
	 */
	static int mySeat;
	/**
	 * Seat requested by trySitDown and waiting for the server; paintTable draws the waiting icon
	 * there while busy.
	 */
	int pendingSeat;
	/**
	 * Width of the menu panels and seat-command boxes.
	 */
	private byte seatCellW;
	/**
	 * Set when a seat request is sent; updateTable ignores input until an answer clears it.
	 */
	boolean busy;
	/**
	 * Flags set outside this screen before it is entered; loadTable handles each once (reset
	 * cursor, leave seat, back to seated) and clears it.
	 */
	static boolean pendingInit;
	static boolean pendingLeave;
	static boolean pendingRestart;
	/**
	 * Counts frames since the clock was shown; after 36 frames it is hidden again.
	 */
	private byte idleTicks;
	private boolean showClock;
	/**
	 * Marquee clock cycling 0..8; the banners move 24 pixels on the frame where it is 8, so once
	 * every nine frames.
	 */
	private byte tickerTick;
	private boolean screenActive;
	private boolean repaintTable;
	private boolean repaintTitle;
	private boolean repaintCmd;
	private boolean repaintCmds;

	// 房间选择的变量
	static String serverInfo;
	private boolean repaintRooms;
	private boolean repaintGameWheel;
	private boolean roomSelActive;
	private boolean scrolling;
	/**
	 * Frame of the 8-frame wheel scroll animation.
	 */
	private byte scrollFrame;
	private boolean scrollUp;
	private boolean scrollDown;
	/**
	 * Pixel shift applied to the game icons while the wheel scrolls.
	 */
	private byte scrollOffset;
	private String[] gameList;
	private String[][] gameRooms;
	/**
	 * Game drawn in the top wheel slot; the selected game is the next one, topGame + 1 wrapped.
	 */
	private byte topGame;
	/**
	 * First visible room and cursor within the four visible rooms; the chosen room is roomTop +
	 * roomCursor.
	 */
	private byte roomTop;
	private byte roomCursor;
	private Image gameIcons;
	private Image serverInfoIcon;
	private Image roomIconImg;
	private Image buttonIconImg;

	// 服务器选择的变量
	static String serverList;
	/**
	 * Connection address built from the chosen server record, passed to the connection and then
	 * cleared.
	 */
	static String serverUrl;
	private Image serverInfoImg;
	private Image serverButtonIcon;
	private boolean repaintServersBoth;
	private boolean repaintServerItems;
	private String[] servers;
	/**
	 * Window of at most three servers shown; pages move in steps of three.
	 */
	private byte serverListStart;
	private byte serverListEnd;
	/**
	 * Selected row within the visible page (0..2).
	 */
	private byte serverSel;
	/**
	 * Blink clock 0..10; at 5 it triggers a full redraw that wipes the scroll arrows.
	 */
	private byte serverTick;

	// 用户注册的变量
	static String regAccount;
	static String regNickname;
	static String regSex;
	static int regSexSel; // 性别选项序号 (0 或 1)
	static String regPassword;
	private boolean repaintRegister;
	private boolean repaintRegisterRows;
	/**
	 * Row labels for the three avatar rows, shown in the tag next to the head.
	 */
	private String[] regFields;
	private byte regRow;
	/**
	 * Image frames offered on each of the three avatar rows.
	 */
	private byte[][] regOptions;
	/**
	 * Avatar state: [0] face frame, [1..3] chosen option index per row, [4] and [5] -1 for unused
	 * slots.
	 */
	private byte[] regValues;
	/**
	 * Frames the highlighted arrow has been shown; input waits until it passes 2.
	 */
	private byte regAnim;
	/**
	 * Arrow being highlighted: -1 none, 0 up, 1 down, 2 right, 3 left, matching the arrow order in
	 * paintRegister.
	 */
	private byte regDir;
	private Image regHead;

	// 消息框的变量
	static String newsTitle;
	static String newsBody;
	// 消息框种类(标题为空时据此分支): RSK 0 返回主菜单(帮助/启动), 1 退出程序(本次战绩), 2 返回登录, 3 返回注册, 4 返回桌位;
	// FIRE 5 按menuSel进入登录/注册, 6 服务器选择, 7 记住密码并进入服务器选择(注册成功), 8 退出(战绩), 9 返回主菜单(连接断开)
	static int newsKind = -1;
	/**
	 * Colour index taken from a leading <c=N> in the body and used through setLevelColor.
	 */
	private int newsColor;
	private Vector newsLines = new Vector(5, 1);
	/**
	 * Y of the first text line; 33 is the top of the text area and lower values scroll the text
	 * up.
	 */
	private short newsY;
	/**
	 * Blink clock 0..10; the scroll arrows show while it is below 5.
	 */
	private byte newsTick;
	private boolean repaintNews;
	/**
	 * Also serves as the news screen's loaded flag: updateNews and paintNews do nothing while it
	 * is false.
	 */
	private boolean repaintNewsBody;

	// 设置界面的变量
	private int returnScreen; // 设置完成后返回的屏幕编号
	private String[] settingLabels = { "", "" };
	/**
	 * [0] sound, [1] auto-magic, [2] network mode 0..2; the third row is only offered when
	 * settings were opened from the main menu.
	 */
	private byte[] settingValues = new byte[3];
	private byte settingSel;
	private boolean repaintOptions;
	private boolean repaintOptionRows;

	// 载入界面的变量
	static String statusText;
	/**
	 * Width of the progress fill, 0..104 pixels.
	 */
	private short progress;
	private Vector loadingLines = new Vector(5, 1);
	private String loadingTip;
	/**
	 * Tip texts shown on the loading screen, filled by loadTips from GameApp or its defaults.
	 */
	static String[] tips;
	/**
	 * Next tip to show; loadLoading moves it on and wraps it.
	 */
	private byte tipIndex;
	private boolean loadingActive;
	private boolean repaintLoadingText;

	// 主菜单
	private static final String[] menuLabels = { "", "", "", "", "" };
	private Image titleImage; // 标题图片
	private Image menuImage; // 文字图片
	/**
	 * Frames the pressed arrow stays highlighted; input waits until the animation ends after three
	 * frames.
	 */
	private byte menuTick; // 菜单翻转帧记时
	private boolean menuUpHeld; // true表示正在播放“上”翻动画
	private boolean menuDownHeld; // true表示正在播放“下”翻动画
	/**
	 * Main-menu choice 0..4; updateNews reads it for news kind 5 to choose login or registration.
	 */
	byte menuSel;
	private boolean repaintMenuTitle;
	private boolean repaintMenuItems;

	// 卡牌游戏屏幕
	static BaseScreen screen;

	// 附加界面
	private int extraTick;
	/**
	 * Frame counter of the splash shown as screen 17.
	 */
	private Image extraImage;

	/**
	 * Private so only enterScreen creates the instance; loads the shared border, arrow and
	 * info-icon images and caches the font metrics every layout uses.
	 */
	private GameCanvas() {
		borderImage = loadImage("border");
		arrowImage = loadImage("arrow");
		infoIcon = loadImage("info_icon");
		new Random();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = font.getHeight();
	}

	// 切换屏幕：释放旧屏幕资源，初始化新屏幕
	static GameCanvas enterScreen(byte screenKind) {
		// Creates the singleton on first use; callers get it back at the end.
		if (instance == null) {
			instance = new GameCanvas();
		}
		if (instance.background == null) {
			instance.background = loadImage("");
		}
		// The old screen is freed only when the id really changes; asking for the current screen
		// skips the release step but may still reload below.
		if (screenId != screenKind) {
			// Holding the lock keeps paint from running between freeing images and updating
			// screenId.
			synchronized (lock) {
				switch (screenId) {
				case 1: // 卡牌游戏
					leaveCurrent();
					break;
				case 2: // 载入
					instance.unloadLoading();
					break;
				case 4: // 消息框
					instance.unloadNews();
					break;
				case 5: // 用户注册
					instance.unloadRegister();
					break;
				case 6: // 服务器选择
					instance.unloadServerSelect();
					break;
				case 9: // 房间选择
					instance.unloadRoomSelect();
					break;
				case 10: // 桌位
					instance.unloadTable();
					break;
				case 11: // 列表
					instance.unloadList();
					break;
				case 14: // 聊天
					instance.unloadTabScreen();
					break;
				case 16: // 超级表情
					instance.unloadEmotion();
					break;
				case 17:
					instance.unloadExtra();
					break;
				default:
					break;
				}
				// After the references are dropped, gc and yield give the collector a chance to
				// free the old images before the new screen loads its own.
				System.gc();
				Thread.yield();
				screenId = screenKind;
			}
		}

		// The load step runs when GameApp.currentScreenId differs from the request, and always for
		// news (4), loading (2) and list (11), so they are rebuilt from the current statusText,
		// newsBody or listKind even when asked for again; screenId equals screenKind by this
		// point.
		if (GameApp.currentScreenId != screenKind || screenKind == 4 || screenKind == 2 || screenKind == 11) {
			switch (screenId) {
			case 0:
				instance.loadMenu();
				break;
			case 1:
				// The backdrop is dropped and collected before the card screen starts; enterScreen
				// reloads it on the next switch.
				instance.background = null;
				System.gc();
				Thread.yield();
				enterCurrent();
				break;
			case 2:
				instance.loadLoading();
				break;
			case 3:
				instance.loadSettings();
				break;
			case 4:
				instance.loadNews();
				break;
			case 5:
				instance.loadRegister();
				break;
			case 6:
				instance.unloadMenu(); // 释放不需要的图片
				instance.loadServerSelect();
				break;
			case 9:
				instance.loadRoomSelect();
				break;
			case 10:
				instance.loadTable();
				break;
			case 11:
				instance.loadList();
				break;
			case 14:
				instance.loadTabScreen();
				break;
			case 16:
				instance.loadEmotion();
				break;
			case 17:
				instance.loadExtra();
				break;
			default:
				break;
			}
		}
		// 清空键盘输入信息
		resetKeys(false);
		// Keys are cleared first so the press that caused the switch does not act on the new
		// screen.
		return instance;
	}

	/**
	 * Game loop body: one pass per frame, about 20 per second when frames are fast.
	 */
	public final void run() {
		// The loop compares this thread with gameThread on each pass; a newer thread started by
		// showNotify, or a null set by hideNotify, stops this one.
		Thread thread = Thread.currentThread();
		while (thread == gameThread) {
			try {
				long curTime = System.currentTimeMillis();
				// While a popup is open, fire or either soft key closes it and showNotify redraws
				// everything underneath; keys are cleared each frame, so the screen update below
				// still runs but receives no input.
				if (popupShown) { // 关闭提示小窗口
					if (keyFire || keyLeftSoft || keyRightSoft) {
						popupShown = false;
						showNotify(); // 重绘界面
					}
					resetKeys(false);
				} else if (infoShown) { // 关闭说明窗口
					if (keyFire || keyLeftSoft || keyRightSoft) {
						// Fire or the left soft key confirms the info window's action; the right
						// soft key only closes it.
						if (keyFire || keyLeftSoft) {
							switch (infoKind) {
							case 1:
								statusText = "...正在返回游戏大厅...";
								GameApp.switchScreen(2);
								GameApp.sendCommand("20060");
								break;
							case 2:
								GameApp.showExitSummary();
								break;
							default:
								break;
							}
						}
						infoShown = false;
						showNotify(); // 重绘界面
					}
					resetKeys(false);
				}
				// The card screen's turn timer is advanced every frame in phase 1 while turnState
				// is 2 or 3, independently of which screen is showing.
				if (screen instanceof CardGameScreen && screen != null) {
					CardGameScreen cardScreen = (CardGameScreen) screen;
					if (cardScreen.phase == 1 && cardScreen.turnState != 0 && (cardScreen.turnState == 2 || cardScreen.turnState == 3)) {
						cardScreen.tickTimer();
					}
				}
				switch (screenId) {
				case 0:
					updateMenu();
					break;
				case 1:
					tickCurrent();
					break;
				case 2:
					tickLoading();
					break;
				case 3:
					updateSettings();
					break;
				case 4:
					updateNews();
					break;
				case 5:
					updateRegister();
					break;
				case 6:
					updateServerSelect();
					break;
				case 9:
					updateRoomSelect();
					break;
				case 10:
					updateTable();
					break;
				case 11:
					updateList();
					break;
				case 14:
					updateTabScreen();
					break;
				case 16:
					updateEmotion();
					break;
				case 17:
					tickExtra();
					break;
				default:
					break;
				}
				if (thread != gameThread) { // 已退出: 显示已关闭, 不再重绘
					break;
				}
				// 强制重绘界面
				repaint();
				// serviceRepaints blocks until paint has finished, so the frame time measured
				// below includes drawing.
				serviceRepaints();
				frameMillis = System.currentTimeMillis() - curTime;
				// Example: a 18 ms frame sleeps 32 ms, keeping the 50 ms pace; a frame over 50 ms
				// starts the next one at once.
				if (frameMillis < 50L) {
					Thread.sleep(50L - frameMillis);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	// 唤醒函数
	protected final void showNotify() {
		// Called when the canvas becomes visible and by run() when an overlay closes: every
		// screen's dirty flag is raised so the next paint redraws the whole screen; redrawTab also
		// leads paintTabScreen to redraw its submenu and tabs.
		emotionDirtyTop = true;
		emotionDirtyGrid = true;
		redrawTab = true;
		listDirty = true;
		repaintTable = true;
		repaintTitle = true;
		repaintCmd = true;
		repaintCmds = true;
		repaintRooms = true;
		repaintGameWheel = true;
		repaintServersBoth = true;
		repaintServerItems = true;
		repaintRegister = true;
		repaintRegisterRows = true;
		repaintNews = true;
		repaintOptions = true;
		repaintOptionRows = true;
		repaintLoadingText = true;
		repaintMenuItems = true;
		repaintMenuTitle = true;
		// The card screen, if any, is told as well through its unload method.
		if (screen != null) {
			screen.unload();
		}
		// A loop thread is started only if none is running, so repeated calls do not start extra
		// loops.
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	// 休眠函数(卡牌游戏中无效)
	protected final void hideNotify() {
		// The loop is stopped when the canvas is hidden, except during the card game or when the
		// display still shows this canvas.
		if (gameThread != null && screenId != 1 && GameApp.display.getCurrent() != this) { // 切换到同一画布时不休眠
			gameThread = null;
		}
	}

	// 绘制界面
	protected final void paint(Graphics graphics) {
		// The lock keeps a screen switch from freeing images mid-frame; font and full clip are
		// reset because screen painters change both.
		synchronized (lock) {
			try {
				graphics.setFont(font);
				resetClip(graphics);
				switch (screenId) {
				case 0:
					paintMenu(graphics);
					break;
				case 1:
					paintCurrent(graphics);
					break;
				case 2:
					paintLoading(graphics);
					break;
				case 3:
					paintSettings(graphics);
					break;
				case 4:
					paintNews(graphics);
					break;
				case 5:
					paintRegister(graphics);
					break;
				case 6:
					paintServerSelect(graphics);
					break;
				case 9:
					paintRoomSelect(graphics);
					break;
				case 10:
					paintTable(graphics);
					break;
				case 11:
					paintList(graphics);
					break;
				case 14:
					paintTabScreen(graphics);
					break;
				case 16:
					paintEmotion(graphics);
					break;
				case 17:
					paintExtra(graphics);
					break;
				default:
					break;
				}
				// Overlays are drawn after the screen on each paint; because screens redraw only
				// dirty areas, the area under a popup stays covered until closing it calls
				// showNotify.
				if (popupShown) { // 绘制消息提示
					drawPanel(graphics, popupX, popupY, popupW, popupH, 16777215, -1, -1);
					graphics.setColor(8048635);
					graphics.fillRect(popupX + 3, popupY + 3, popupW - 6, 12);
					graphics.fillRect(popupX + 3, popupY + popupH - 12 - 3, popupW - 6, 12);
					graphics.setColor(7842550);
					graphics.fillRect(popupX + popupW - 5 - 12, popupY + popupH - 12 - 2, 13, 1);
					graphics.fillRect(popupX + popupW - 5 - 12, popupY + popupH - 12 - 2, 1, 10);
					graphics.setColor(1925570);
					graphics.fillRect(popupX + popupW - 5 - 12, popupY + popupH - 5, 13, 1);
					graphics.fillRect(popupX + popupW - 5, popupY + popupH - 12 - 2, 1, 10);
					// Header icon frame follows popupKind; the bottom-right icon is frame 4 of the
					// same strip.
					int iconType = 0;
					switch (popupKind) {
					case 1:
						iconType = 1;
						break;
					case 2:
						iconType = 2;
						break;
					case 3:
						iconType = 0;
						break;
					default:
						break;
					}
					drawImageClipped(graphics, infoIcon, popupX + 4, popupY + 3, 12, 12, iconType);
					drawImageClipped(graphics, infoIcon, popupX + popupW - 12 - 5, popupY + popupH - 12 - 3, 12, 12, 4);
					int lineCount = popupLines.size();
					int drawX = popupX + 6;
					int drawY = popupY + 16;
					graphics.setColor(0);
					// Text starts 16 pixels below the window top, one font height per line.
					for (int lineIdx = 0; lineIdx < lineCount; lineIdx++) {
						graphics.drawString((String) popupLines.elementAt(lineIdx), drawX, drawY, 0);
						drawY += fontHeight;
					}
				} else if (infoShown) { // 绘制说明信息
					// The info window has two buttons at the bottom, frame 4 on the right and
					// frame 3 on the left, where the popup has one.
					drawPanel(graphics, infoX, infoY, infoW, infoH, 16777215, -1, -1);
					graphics.setColor(8048635);
					graphics.fillRect(infoX + 3, infoY + 3, infoW - 6, 12);
					graphics.fillRect(infoX + 3, infoY + infoH - 12 - 3, infoW - 6, 12);
					graphics.setColor(7842550);
					graphics.fillRect(infoX + infoW - 6 - 12, infoY + infoH - 12 - 2, 14, 1);
					graphics.fillRect(infoX + infoW - 6 - 12, infoY + infoH - 12 - 2, 1, 10);
					graphics.setColor(1925570);
					graphics.fillRect(infoX + infoW - 6 - 12, infoY + infoH - 5, 14, 1);
					graphics.fillRect(infoX + infoW - 5, infoY + infoH - 12 - 2, 1, 10);
					graphics.setColor(7842550);
					graphics.fillRect(infoX + 5, infoY + infoH - 12 - 2, 13, 1);
					graphics.fillRect(infoX + 5, infoY + infoH - 12 - 2, 1, 10);
					graphics.setColor(1925570);
					graphics.fillRect(infoX + 5, infoY + infoH - 5, 13, 1);
					graphics.fillRect(infoX + 18, infoY + infoH - 12 - 2, 1, 10);
					drawImageClipped(graphics, infoIcon, infoX + 4, infoY + 3, 12, 12, 0);
					drawImageClipped(graphics, infoIcon, infoX + infoW - 5 - 12, infoY + infoH - 15, 12, 12, 4);
					drawImageClipped(graphics, infoIcon, infoX + 5, infoY + infoH - 15, 12, 12, 3);
					int lineCount = infoLines.size();
					int drawX = infoX + 6;
					int drawY = infoY + 16;
					graphics.setColor(0);
					for (int lineIdx = 0; lineIdx < lineCount; lineIdx++) {
						graphics.drawString((String) infoLines.elementAt(lineIdx), drawX, drawY, 0);
						drawY += fontHeight;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Maps the press to at most one flag through the else-if chain; -5 counts as fire whatever
	 * getGameAction returns, and soft keys are tested only when no game action matched.
	 */
	protected final void keyPressed(int keyCode) {
		int gameCode;
		lastKeyCode = keyCode;
		gameCode = this.getGameAction(keyCode);
		if (gameCode == Canvas.UP) {
			keyUp = true;
		} else if (gameCode == Canvas.DOWN) {
			keyDown = true;
		} else if (gameCode == Canvas.LEFT) {
			keyLeft = true;
		} else if (gameCode == Canvas.RIGHT) {
			keyRight = true;
		} else if (gameCode == Canvas.FIRE || keyCode == -5) {
			keyFire = true;
		} else if (isSoftLeft(keyCode)) {
			keyLeftSoft = true;
		} else if (isSoftRight(keyCode)) {
			keyRightSoft = true;
		}
		// 传递按键事件
		if (screen != null) {
			// Every press is forwarded to the card screen, even while a popup or info window is
			// open.
			screen.handleKey(keyCode);
		}
	}

	/**
	 * Release flags are not recorded while an overlay is open, since run() clears pressed flags
	 * every frame then; the release is forwarded to the card screen through its load method.
	 */
	protected final void keyReleased(int keyCode) {
		int gameCode;
		gameCode = this.getGameAction(keyCode);
		if (!popupShown && !infoShown) { // 无提示窗和说明窗口时记录按键释放
			if (gameCode == Canvas.UP) {
				releaseUp = true;
			} else if (gameCode == Canvas.DOWN) {
				releaseDown = true;
			} else if (gameCode == Canvas.LEFT) {
				releaseLeft = true;
			} else if (gameCode == Canvas.RIGHT) {
				releaseRight = true;
			} else if (gameCode == Canvas.FIRE || keyCode == -5) {
				releaseFire = true;
			} else if (isSoftLeft(keyCode)) {
				releaseLeftSoft = true;
			} else if (isSoftRight(keyCode)) {
				releaseRightSoft = true;
			}
		}
		// 传递按键事件
		if (screen != null) {
			screen.load();
		}
	}

	// 清除按键状态，keepKey为true时只清除已释放的按键
	static void resetKeys(boolean keepKey) {
		// Example of the held-key case: with down held, keyDown is true and releaseDown false, so
		// resetKeys(true) keeps keyDown and the next frame sees it again; after release both are
		// cleared. lastKeyCode is reset in both modes.
		if (!keepKey || releaseLeft) {
			keyLeft = false;
			releaseLeft = false;
		}
		if (!keepKey || releaseRight) {
			keyRight = false;
			releaseRight = false;
		}
		if (!keepKey || releaseUp) {
			keyUp = false;
			releaseUp = false;
		}
		if (!keepKey || releaseDown) {
			keyDown = false;
			releaseDown = false;
		}
		if (!keepKey || releaseFire) {
			keyFire = false;
			releaseFire = false;
		}
		if (!keepKey || releaseLeftSoft) {
			keyLeftSoft = false;
			releaseLeftSoft = false;
		}
		if (!keepKey || releaseRightSoft) {
			keyRightSoft = false;
			releaseRightSoft = false;
		}
		lastKeyCode = 99999;
	}

	/**
	 * Accepts the digit '1' and a fixed set of raw codes as the left soft key.
	 */
	private static boolean isSoftLeft(int keyCode) {
		if (keyCode == '1' || keyCode == -6 || keyCode == 6 || keyCode == -21 || keyCode == 21 || keyCode == -20) {
			return true;
		}
		return false;
	}

	/**
	 * Accepts the digit '3' and a fixed set of raw codes as the right soft key.
	 */
	private static boolean isSoftRight(int keyCode) {
		if (keyCode == '3' || keyCode == -7 || keyCode == 7 || keyCode == -22 || keyCode == 22 || keyCode == -21) {
			return true;
		}
		return false;
	}

	// 段落分隔符 (4个字符)
	static final String PARAGRAPH = "<br>";

	// 分解文字，显示在指定宽度的矩形框内
	private static void wrapText(String rawText, Vector linesVec, int width) {
		// Splits text at "<br>" into paragraphs, then breaks each paragraph greedily by character
		// width. A char is appended before the width test, so a line is cut just after it passes
		// the limit: with 7-pixel chars and width 100, lines hold 15 chars (105 pixels). The
		// result is never empty.
		char[] chars;
		int textLen, lineWidth;
		// The caller's vector is emptied and refilled; the temporary paragraph list is cleared at
		// the end.
		linesVec.removeAllElements();
		String stringLine;
		Vector rawLinesVec = new Vector(5, 1);

		// 按分隔符拆分段落
		if (rawText.indexOf(PARAGRAPH) != -1) {
			int oldOffset = 0;
			int offset;
			while ((offset = rawText.indexOf(PARAGRAPH, oldOffset)) != -1) {
				rawLinesVec.addElement(rawText.substring(oldOffset, offset));
				// offset + 4 skips the four-character separator.
				oldOffset = offset + 4;
			}
			rawLinesVec.addElement(rawText.substring(oldOffset));
		} else {
			rawLinesVec.addElement(rawText);
		}

		StringBuffer sb = new StringBuffer();
		int rawLineCount = rawLinesVec.size();
		for (int rawLineIdx = 0; rawLineIdx < rawLineCount; rawLineIdx++) {
			stringLine = (String) rawLinesVec.elementAt(rawLineIdx);
			textLen = (chars = stringLine.toCharArray()).length;
			lineWidth = 0;
			// An empty paragraph still produces one empty line, so "a<br><br>b" gives three lines.
			if (textLen == 0) { // 空段落也占一行
				linesVec.addElement("");
			}
			for (int charIdx = 0; charIdx < textLen; charIdx++) {
				lineWidth += font.charWidth(chars[charIdx]);
				sb.append(chars[charIdx]);
				if (lineWidth > width) {
					linesVec.addElement(sb.toString());
					sb.delete(0, sb.length());
					lineWidth = 0;
				}
				// The rest is flushed at the last char unless the char that passed the limit just
				// emitted it and reset the width, which avoids an empty trailing line.
				if (charIdx == textLen - 1 && lineWidth != 0) { // 保存最后一行
					linesVec.addElement(sb.toString());
					sb.delete(0, sb.length());
				}
			}
		}
		rawLinesVec.removeAllElements();
	}

	// 显示提示窗口
	static void showPopup(String text, byte type) {
		// Wraps the text to 100 pixels and sizes the window: height is lines times font height
		// plus 36 for the 16-pixel top and the button bar, width is the first line plus 12. With a
		// 12-pixel font and 2 lines the window is 60 high and placed at y = (111 - 60) / 2 = 25.
		popupShown = true;
		popupKind = type;
		wrapText(text, popupLines, 100);
		int lineCount = popupLines.size();
		popupH = (short) (fontHeight * lineCount + 30 + 6);
		popupW = (short) (font.stringWidth((String) popupLines.elementAt(0)) + 6 + 6);
		popupX = (short) ((128 - popupW) / 2);
		popupY = (short) ((111 - popupH) / 2);
		// Keys are cleared so the press that opened the popup does not also close it on the next
		// frame.
		resetKeys(false);
	}

	// 显示说明信息
	private static void showInfo(byte type) {
		// Same layout as showPopup, but the text comes from infoKind and run() carries out kind 1
		// or 2 when it is confirmed.
		infoShown = true;
		infoKind = type;
		String text = null;
		switch (infoKind) {
		case 1:
			text = "";
			break;
		case 2:
			text = "";
			break;
		default:
			break;
		}
		wrapText(text, infoLines, 100);
		int lineCount = infoLines.size();
		infoH = (short) (fontHeight * lineCount + 30 + 6);
		infoW = (short) (font.stringWidth((String) infoLines.elementAt(0)) + 6 + 6);
		infoX = (short) ((128 - infoW) / 2);
		infoY = (short) ((111 - infoH) / 2);
		resetKeys(false);
	}

	// 加载png图片
	static Image loadImage(String name) {
		// Reads /png/<name>.png from the application resources; any failure returns null, so
		// callers continue with a null image.
		try {
			return Image.createImage("/png/" + name + ".png");
		} catch (Exception ex) {
			return null;
		}
	}

	// 绘制横向排列的图片帧中的一帧，并恢复原剪裁区
	static void drawImageClipped(Graphics graphics, Image image, int x, int y, int width, int height, int idx) {
		// Draws one frame of a strip of equal frames laid side by side: the clip is set to the
		// target cell, trimmed to the 128x128 screen, and the whole strip is drawn shifted left by
		// idx * width. Example: frame 3 of 12-pixel frames at x=20 draws the strip at x=-16,
		// showing its pixels 36..47. The cell clip replaces the caller's clip rather than
		// intersecting it, and the old clip is restored afterwards.
		int clipx, clipy, clipw, cliph;
		clipx = graphics.getClipX();
		clipy = graphics.getClipY();
		clipw = graphics.getClipWidth();
		cliph = graphics.getClipHeight();
		int spritex = x;
		int spritey = y;
		int spritew = width;
		int spriteh = height;
		if (x < 0) {
			spritex = 0;
			spritew = width - (0 - x);
		} else if (x + width > 128) {
			spritew = width - (x + width - 128);
		}
		if (y < 0) {
			spritey = 0;
			spriteh = height - (0 - y);
		} else if (y + height > 128) {
			spriteh = height - (y + height - 128);
		}
		graphics.setClip(spritex, spritey, spritew, spriteh);
		graphics.drawImage(image, x - idx * width, y, 0);
		graphics.setClip(clipx, clipy, clipw, cliph);
	}

	// 恢复全屏剪裁区
	static void resetClip(Graphics graphics) {
		// Whole 128x128 screen; all layouts here are in those fixed coordinates.
		graphics.setClip(0, 0, 128, 128);
	}

	// 绘制以y为竖直中线的文字，centered为true时水平居中
	static void drawCenteredText(Graphics graphics, String text, int x, int y, boolean centered) {
		// y is the text's vertical centre: it is moved up by half the font height and drawn
		// top-anchored, either centred on x or left-aligned (anchor 0).
		int anchor = 0;
		y -= fontHeight / 2;
		if (centered) {
			anchor = Graphics.HCENTER | Graphics.TOP;
			graphics.drawString(text, x, y, anchor);
		} else {
			graphics.drawString(text, x, y, anchor);
		}
	}

	// 绘制文字的描边或阴影
	static void drawOutlinedLabel(Graphics graphics, int color1, int color2, int color3, String text, int x, int y, int align) {
		// Same as drawOutlinedText, but y is the text's vertical centre.
		drawOutlinedText(graphics, color1, color2, color3, text, x, y - fontHeight / 2, align);
	}

	/**
	 * Draws color2 copies offset up and left, color3 copies offset down and right, then the text
	 * itself in color1 on top; a negative colour skips that side.
	 */
	private static void drawOutlinedText(Graphics graphics, int color1, int color2, int color3, String text, int x, int y, int align) {
		if (color2 >= 0) {
			graphics.setColor(color2);
			graphics.drawString(text, x - 1, y, align);
			graphics.drawString(text, x, y - 1, align);
			graphics.drawString(text, x - 1, y - 1, align);
		}
		if (color3 >= 0) {
			graphics.setColor(color3);
			graphics.drawString(text, x + 1, y, align);
			graphics.drawString(text, x, y + 1, align);
			graphics.drawString(text, x + 1, y + 1, align);
		}
		graphics.setColor(color1);
		graphics.drawString(text, x, y, align);
	}

	// 绘制矩形窗口，四角为4 * 4的边框图
	static void drawPanel(Graphics graphics, int panX, int panY, int panW, int panH, int panColor, int borderColor1, int borderColor2) {
		// 填充背景
		graphics.setColor(panColor);
		// Fills the interior inset by 3 pixels, draws optional inner lines (top-left in
		// borderColor1, bottom-right in borderColor2), then the 3-pixel frame with a light inner
		// stripe and corners taken from frames 0-3 of borderImage. Only positive colours are
		// drawn, so -1 turns a line off and black cannot be used.
		graphics.fillRect(panX + 4 - 1, panY + 4 - 1, panW - 8 + 2, panH - 8 + 2);
		// 内边线
		if (borderColor1 > 0 || borderColor2 > 0) {
			int edgeLeft = panX + 3;
			int edgeTop = panY + 3;
			int edgeRight = panX + panW - 1 - 3;
			int edgeBottom = panY + panH - 1 - 3;
			if (borderColor1 > 0) {
				graphics.setColor(borderColor1);
				graphics.drawLine(edgeLeft, edgeTop, edgeRight, edgeTop);
				graphics.drawLine(edgeLeft, edgeTop, edgeLeft, edgeBottom);
			}
			if (borderColor2 > 0) {
				graphics.setColor(borderColor2);
				graphics.drawLine(edgeLeft, edgeBottom, edgeRight, edgeBottom);
				graphics.drawLine(edgeRight, edgeTop, edgeRight, edgeBottom);
			}
		}
		graphics.setColor(4480971);
		graphics.fillRect(panX + 4, panY + 0, panW - 8, 3);
		graphics.fillRect(panX + 4, panY + panH - 1 - 3 + 1, panW - 8, 3);
		graphics.fillRect(panX + 0, panY + 4, 3, panH - 8);
		graphics.fillRect(panX + panW - 1 - 3 + 1, panY + 4, 3, panH - 8);
		graphics.setColor(12438006);
		graphics.fillRect(panX + 4, panY + 1, panW - 8, 1);
		graphics.fillRect(panX + 4, panY + panH - 1 - 3 + 2, panW - 8, 1);
		graphics.fillRect(panX + 1, panY + 4, 1, panH - 8);
		graphics.fillRect(panX + panW - 1 - 3 + 2, panY + 4, 1, panH - 8);
		drawImageClipped(graphics, borderImage, panX, panY, 4, 4, 0);
		drawImageClipped(graphics, borderImage, panX + panW - 4, panY, 4, 4, 1);
		drawImageClipped(graphics, borderImage, panX, panY + panH - 4, 4, 4, 2);
		drawImageClipped(graphics, borderImage, panX + panW - 4, panY + panH - 4, 4, 4, 3);
	}

	// 绘制标签
	static void drawTag(Graphics graphics, String text, int x, int y, int textColor, int edgeColor1, int bgColor, int edgeColorA, int edgeColorB, int style) {
		// Tag size is text width + 15 by font height + 8. style picks which corner (x, y) names: 2
		// top-right, 3 bottom-left, 4 bottom-right, 5 top centre, anything else top-left.
		int tagWidth = font.stringWidth(text) + 8 + 7;
		int tagHeight = fontHeight + 6 + 2;

		// 位置调整
		int tagX = x;
		int tagY = y;
		switch (style) {
		case 2:
			tagX -= tagWidth;
			break;
		case 3:
			tagY -= tagHeight;
			break;
		case 4:
			tagX -= tagWidth;
			tagY -= tagHeight;
			break;
		case 5:
			tagX -= tagWidth / 2;
			break;
		default:
			break;
		}
		// 绘制底板
		drawPanel(graphics, tagX, tagY, tagWidth, tagHeight, bgColor, edgeColorA, edgeColorB);
		// 绘制文字，添加描边
		drawOutlinedText(graphics, textColor, edgeColor1, edgeColor1, text, tagX + tagWidth / 2 + 1, tagY + 4, Graphics.HCENTER | Graphics.TOP);
	}

	// 绘制底部状态栏
	private void drawStatusFrame(Graphics graphics, int leftIcon, int rightIcon) {
		// Bottom bar from y=111 to the screen edge with frames of buttonIcon at both ends; a
		// screen calling this must have buttonIcon loaded, and -1 skips a button.
		graphics.setColor(4480971);
		graphics.fillRect(0, 111, 128, 3);
		graphics.setColor(12438006);
		graphics.fillRect(0, 112, 128, 1);
		graphics.setColor(4293601);
		graphics.fillRect(0, 114, 128, 19);
		graphics.setColor(7842550);
		graphics.fillRect(0, 114, 127, 1);
		graphics.fillRect(0, 114, 1, 18);
		graphics.setColor(1925570);
		graphics.fillRect(127, 114, 1, 18);
		graphics.fillRect(0, 127, 127, 1);
		if (leftIcon != -1) {
			drawImageClipped(graphics, buttonIcon, 2, 114, 13, 12, leftIcon);
		}
		if (rightIcon != -1) {
			drawImageClipped(graphics, buttonIcon, 128 - 2 - 13, 114, 13, 12, rightIcon);
		}
	}

	/**
	 * The button strip is loaded only if absent because other screens share the field.
	 */
	private void loadEmotion() {
		emotionSheet = loadImage("emotion");
		if (buttonIcon == null) {
			buttonIcon = loadImage("button_icon");
		}
		if (GameApp.currentLevel >= 20) {
			emotionCount = 20;
		} else {
			emotionCount = 10;
		}
		emotionIndex = 0;
		// 记录需要重绘界面
		emotionDirtyTop = true;
		emotionDirtyGrid = true;
		emotionLoaded = true;
	}

	private void unloadEmotion() {
		emotionSheet = null;
		buttonIcon = null;
		emotionLoaded = false;
	}

	/**
	 * Arrows wrap within emotionCount; up and down move a row of five. Example with 10 items:
	 * index 2 up gives -3 + 10 = 7; with 20 items, index 17 down gives 22 - 20 = 2.
	 */
	private void updateEmotion() {
		if (keyLeft) {
			emotionIndex--;
			if (emotionIndex < 0) {
				emotionIndex = (byte) (emotionCount - 1);
			}
			emotionDirtyGrid = true;
		} else if (keyRight) {
			emotionIndex++;
			if (emotionIndex > emotionCount - 1) {
				emotionIndex = 0;
			}
			emotionDirtyGrid = true;
		} else if (keyUp) {
			emotionIndex -= 5;
			if (emotionIndex < 0) {
				emotionIndex += emotionCount;
			}
			emotionDirtyGrid = true;
		} else if (keyDown) {
			emotionIndex += 5;
			if (emotionIndex >= emotionCount) {
				emotionIndex -= emotionCount;
			}
			emotionDirtyGrid = true;
		} else if (keyRightSoft) {
			// 取消插入超级表情
			GameApp.switchScreen(15);
		} else if (keyFire || keyLeftSoft) {
			// 选择插入超级表情
			GameApp.switchScreen(15);
			// Both soft keys switch to screen 15 first; only fire or the left soft key then
			// inserts the selected emoticon.
			ChatSendForm.insertEmoticon(emotionIndex);
		}
		resetKeys(false);
	}

	/**
	 * Draws the title and status bar only when emotionDirtyTop is set and the grid only when
	 * emotionDirtyGrid is set.
	 */
	private void paintEmotion(Graphics graphics) {
		if (!emotionLoaded) {
			return;
		}
		if (emotionDirtyTop) {
			emotionDirtyTop = false;

			// 绘制标题栏
			graphics.setColor(8048635);
			graphics.fillRect(0, 0, 128, 17);
			graphics.setColor(12511743);
			graphics.fillRect(0, 0, 127, 1);
			graphics.fillRect(0, 0, 1, 17);
			graphics.setColor(4293601);
			graphics.fillRect(127, 0, 1, 17);
			graphics.fillRect(0, 16, 127, 1);
			graphics.setClip(0, 0, 128, 17);
			drawOutlinedLabel(graphics, 6291882, 16777215, 16777215, "", 2, 8, 0);
			resetClip(graphics);

			// 绘制信息框和按钮
			drawStatusFrame(graphics, 1, 2);
		}
		if (emotionDirtyGrid) {
			emotionDirtyGrid = false;

			// 绘制超级表情网格
			graphics.setColor(15005951);
			graphics.fillRect(0, 17, 128, 94);
			int cellX = 7;
			int cellY = 22;
			// The grid is 4 rows of 5 cells, 24 pixels apart horizontally and 22 vertically; the
			// selected cell gets a larger white panel 2 pixels up and left, cells past
			// emotionCount are grey.
			for (int index = 0; index < 20; index++) {
				if (index % 5 == 0 && index != 0) {
					cellX = 7;
					cellY += 22;
				}
				if (index == emotionIndex) {
					drawPanel(graphics, cellX - 2, cellY - 2, 23, 23, 16777215, 16777215, 16777215);
				} else if (index < emotionCount) {
					drawPanel(graphics, cellX, cellY, 19, 19, 8048635, 11592444, 6867193);
				} else {
					drawPanel(graphics, cellX, cellY, 19, 19, 10066329, 13421772, 13421772);
				}
				drawImageClipped(graphics, emotionSheet, cellX + 3, cellY + 3, 13, 13, index);
				cellX += 24;
			}
		}
	}

	// 初始化聊天窗口
	private void loadTabScreen() {
		// Shared images are loaded only when missing; the three tab widths come from their labels
		// and are laid out around the screen centre, x = 64.
		if (buttonIcon == null) {
			buttonIcon = loadImage("button_icon");
		}
		if (symbolSheet == null) {
			symbolSheet = GameApp.loadHeadpicImage();
		}
		chatEmoteSheet = loadImage("emotion");
		subMenuWidth = font.stringWidth("") + 10;
		middleTabWidth = font.stringWidth("") + 4;
		sideTabWidth = font.stringWidth("") + 4;
		tabHeight = fontHeight + 4;
		tabX0 = 64 - middleTabWidth / 2 - 0 - sideTabWidth;
		tabX1 = 64 - middleTabWidth / 2;
		tabX2 = 64 + middleTabWidth / 2 + 0;
		tabY = 128 - tabHeight;
		menuCursor = 0;
		menuMode = 2;
		menuHold = 0;

		// 设置重绘标志
		redrawTab = true;
		redrawSub = true;
		redrawTabs = true;

		tabActive = true;
		// In a card game only the first tab is drawn and left/right are disabled, so the tab is
		// reset to 0.
		if (screen != null) {
			tabIndex = 0;
		}
	}

	// 清理聊天窗
	private void unloadTabScreen() {
		// symbolSheet is static and shared with the table screen; nulling it makes loadTable load
		// it again.
		tabActive = false;
		chatEmoteSheet = null;
		buttonIcon = null;
		symbolSheet = null;
	}

	// 聊天窗口按键处理
	private void updateTabScreen() {
		// blinkTick counts up and wraps after 10; the tabs are redrawn when it reaches 5 and every
		// frame while a tab has unread lines, so the red phase below 5 blinks.
		blinkTick++;
		if (blinkTick == 0 || blinkTick == 5 || groupNew || clubNew || privateNew) {
			redrawTabs = true;
		}
		if (blinkTick > 10) {
			blinkTick = 0;
		}
		// Main mode: up/down scroll the current history with auto-repeat through menuHold, which
		// acts on the first frame, waits two frames, then acts every frame while the key is held.
		if (menuMode == 2) {
			if (keyUp || keyDown) {
				if (keyUp) {
					if (menuHold == 0 || menuHold == 3) {
						scrollTabDown();
					}
				} else {
					if (keyDown) {
						if (menuHold == 0 || menuHold == 3) {
							scrollTabUp();
						}
					}
				}
				menuHold++;
				if (menuHold > 3) {
					menuHold = 3;
				}
			} else if (keyLeft && screen == null) {
				tabIndex--;
				if (tabIndex < 0) {
					tabIndex = 2;
				}
				// Without a club tag the club tab is skipped: moving left from 2 lands on 0,
				// moving right from 0 lands on 2.
				if (tabIndex == 1 && GameApp.clubTag.equals("")) {
					tabIndex = 0;
				}
				clearNewFlag();
				redrawTab = true;
			} else if (keyRight && screen == null) {
				tabIndex++;
				if (tabIndex > 2) {
					tabIndex = 0;
				}
				if (tabIndex == 1 && GameApp.clubTag.equals("")) {
					tabIndex = 2;
				}
				clearNewFlag();
				redrawTab = true;
			} else if (keyLeftSoft) {
				menuMode = 1; // 打开子菜单
				redrawTab = true;
			} else if (keyRightSoft) {
				handleTabAction(true);
			} else if (keyFire) {
				openMenuEntry(tabIndex);
			}
			// A released arrow resets the repeat counter and clears all keys.
			if (releaseUp || releaseDown) {
				menuHold = 0;
				resetKeys(false);
			}
			// A held arrow is kept for the next frame's repeat; all other keys are cleared.
			if (keyUp || keyDown) {
				resetKeys(true); // 保留未释放的方向键
			} else {
				resetKeys(false);
			}
		} else if (menuMode == 1) { // 子菜单模式
			if (keyUp) {
				menuCursor--;
				if (menuCursor < 0) {
					menuCursor = 1;
				}
				redrawTab = true;
			} else if (keyDown) {
				menuCursor++;
				if (menuCursor > 1) {
					menuCursor = 0;
				}
				redrawTab = true;
			} else if (keyRightSoft) {
				menuMode = 2; // 关闭子菜单
				redrawTab = true;
			} else if (keyLeftSoft || keyFire) {
				if (menuCursor == 1) {
					handleTabAction(false);
				} else {
					openMenuEntry(tabIndex);
				}
			}
			resetKeys(false);
		}
	}

	// 处理离开聊天窗口的操作
	private static void handleTabAction(boolean fromSoftKey) {
		// In a card game any leave action returns to the card screen. Otherwise room type 0 goes
		// back to the table screen; in room type 10 the right soft key asks for confirmation with
		// info kind 1, while the submenu row returns to the hall directly.
		if (screen != null) {
			GameApp.switchScreen(1);
			return;
		}
		if (fromSoftKey) {
			if (GameApp.roomType == 0) {
				GameApp.switchScreen(10);
				return;
			}
			if (GameApp.roomType == 10) {
				showInfo((byte) 1);
				return;
			}
		} else {
			if (GameApp.roomType == 0) {
				GameApp.switchScreen(10);
				return;
			}
			if (GameApp.roomType == 10) {
				statusText = "...正在返回游戏大厅...";
				GameApp.switchScreen(2);
				GameApp.sendCommand("20060");
			}
		}
	}

	// 打开当前标签对应的功能
	private static void openMenuEntry(int menuIndex) {
		// Sets the send form's back code to 14 so it returns to this screen. Tab 0 opens it in
		// mode 0, tab 1 in mode 1, and tab 2 opens the online-player list, first requesting it
		// through the loading screen if none has arrived yet.
		ChatSendForm.backCode = 14;
		if (menuIndex == 0) {
			ChatSendForm.chatMode = 0;
			GameApp.switchScreen(15);
			return;
		}
		if (menuIndex == 1) {
			ChatSendForm.chatMode = 1;
			GameApp.switchScreen(15);
			return;
		}
		if (menuIndex == 2) {
			if (onlineList.size() == 0) {
				// 尚未接收在线玩家列表
				statusText = "...正在接收在线玩家列表...";
				GameApp.switchScreen(2);
				GameApp.sendCommand("20530");
				return;
			}
			listTitle = "在线玩家列表";
			listKind = 0;
			GameApp.switchScreen(11);
		}
	}

	// 根据等级设置画笔颜色
	private static void setLevelColor(Graphics graphics, int level) {
		// Maps level indices 0..6 to colours; any other value leaves the current colour unchanged.
		switch (level) {
		case 0:
			graphics.setColor(5000268);
			break;
		case 1:
			graphics.setColor(15073794);
			break;
		case 2:
			graphics.setColor(16281344);
			break;
		case 3:
			graphics.setColor(100173);
			break;
		case 4:
			graphics.setColor(170205);
			break;
		case 5:
			graphics.setColor(9568706);
			break;
		case 6:
			graphics.setColor(8947848);
			break;
		default:
			break;
		}
	}

	// 转换聊天文本<xx>为单独的一个字符
	private static String encodeEmotes(String text) {
		// Replaces each <n> for n = 0..19 with the single char 65000 + n, so wrapping and drawing
		// can treat an emoticon as one 15-pixel glyph. One-digit codes take 3 chars and two-digit
		// codes 4: "hi<12>" becomes "hi" followed by char 65012.
		String prefix = null;
		int skipIdx = 0;
		for (int idx = 0; idx < 20; idx++) {
			prefix = "<" + idx + ">";
			while ((skipIdx = text.indexOf(prefix)) != -1) {
				if (idx < 10) {
					text = text.substring(0, skipIdx) + (char) (65000 + idx) + text.substring(skipIdx + 3);
				} else {
					text = text.substring(0, skipIdx) + (char) (65000 + idx) + text.substring(skipIdx + 4);
				}
			}
		}
		return text;
	}

	// 清除对应标签的新信息标志
	private void clearNewFlag() {
		// Clears only the unread flag of the tab being viewed.
		switch (tabIndex) {
		case 0:
			groupNew = false;
			break;
		case 1:
			clubNew = false;
			break;
		case 2:
			privateNew = false;
			break;
		default:
			break;
		}
	}

	// 滚动聊天记录
	private void scrollTabDown() {
		// Moves the top line towards newer lines and clamps at the newest; on an empty history
		// this sets -1, which paintChatList never uses because it returns early.
		switch (tabIndex) {
		case 0:
			groupScroll++;
			if (groupScroll > groupChat.size() - 1) {
				groupScroll = groupChat.size() - 1;
			}
			break;
		case 1:
			clubScroll++;
			if (clubScroll > clubChat.size() - 1) {
				clubScroll = clubChat.size() - 1;
			}
			break;
		case 2:
			privateScroll++;
			if (privateScroll > privateChat.size() - 1) {
				privateScroll = privateChat.size() - 1;
			}
			break;
		default:
			break;
		}
		clearNewFlag();
		redrawTab = true;
	}

	// 滚动聊天记录
	private void scrollTabUp() {
		// Moves towards older lines but undoes a step that would drop below index 5, so a history
		// of six or more lines keeps the view full: from 5 the step to 4 is reverted.
		switch (tabIndex) {
		case 0:
			groupScroll--;
			if (groupScroll + 1 - 6 < 0) {
				groupScroll++;
			}
			break;
		case 1:
			clubScroll--;
			if (clubScroll + 1 - 6 < 0) {
				clubScroll++;
			}
			break;
		case 2:
			privateScroll--;
			if (privateScroll + 1 - 6 < 0) {
				privateScroll++;
			}
			break;
		default:
			break;
		}
		clearNewFlag();
		redrawTab = true;
	}

	// 增加一条聊天记录，首字符为标签编号
	final void addChatLine(String text) {
		// Adds one received message. All three histories share groupChat as their lock.
		synchronized (groupChat) {
			Calendar calendar = Calendar.getInstance();
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			char tabFlag = text.charAt(0);

			// 在名字后边添加当前小时和分钟
			text = text.substring(1, 9) + '\uffff' + "-" + hour + ":" + minute + "- " + text.substring(10);

			Vector chatList = null;
			// Flag 3 also goes to the group history.
			switch (tabFlag) {
			case 0:
				chatList = groupChat;
				groupNew = true;
				break;
			case 1:
				chatList = clubChat;
				clubNew = true;
				break;
			case 2:
				chatList = privateChat;
				privateNew = true;
				break;
			case 3:
				chatList = groupChat;
				groupNew = true;
				break;
			default:
				break;
			}

			Vector chatLines = new Vector(5); // 将聊天文字截断成好几行文字
			// Lines are 125 pixels wide, but the first loses 21 pixels to the avatar; emoticon
			// chars count as 15 pixels.
			int remainWidth = 125;
			String message = encodeEmotes(text); // 表情文字<xx>转换为单独的字符
			int messageLength = message.length();
			remainWidth -= 21; // 头像占用的宽度
			int lineStart = 0;
			// Measuring starts at index 9, after the prefix and marker, yet the first segment
			// starts at 0, so only the first line carries the prefix and the marker that
			// paintChatList uses for the avatar.
			for (int idx = 9; idx < messageLength; idx++) {
				char ch = message.charAt(idx);
				if (ch >= 65000 && ch <= 65020) { // 表情字符
					if (remainWidth - 15 < 0) {
						chatLines.addElement(message.substring(lineStart, idx));
						lineStart = idx;
						remainWidth = 125;
					}
					remainWidth -= 15;
				} else {
					int letterWidth = font.charWidth(ch);
					if (remainWidth - letterWidth < 0) {
						chatLines.addElement(message.substring(lineStart, idx));
						lineStart = idx;
						remainWidth = 125;
					}
					remainWidth -= letterWidth;
				}
			}
			chatLines.addElement(message.substring(lineStart));
			int lineCount = chatLines.size();

			// 倒序插入聊天列表
			for (int lineIdx = lineCount - 1; lineIdx >= 0; lineIdx--) {
				chatList.addElement(chatLines.elementAt(lineIdx));
			}
			chatLines.removeAllElements();

			// 超过了，就移除最早收到的聊天记录
			int chatCount = chatList.size();
			// Only the 50 most recent lines are kept; the oldest sit at index 0.
			if (chatCount > 50) {
				for (int idx = 0; idx < chatCount - 50; idx++) {
					chatList.removeElementAt(0);
				}
			}

			// 原先停在最新记录时跟随到最新记录
			switch (tabFlag) {
			case 0:
			case 3:
				// The view follows new text when it was at the previous newest line or at 0.
				// Example: 20 lines with the view at 19, a 2-line message makes 22 lines; 22 - 2 -
				// 1 = 19, so the view moves to 21.
				if (groupScroll == chatList.size() - lineCount - 1 || groupScroll == 0) {
					groupScroll = chatList.size() - 1;
				}
				break;
			case 1:
				if (clubScroll == chatList.size() - lineCount - 1 || clubScroll == 0) {
					clubScroll = chatList.size() - 1;
				}
				break;
			case 2:
				if (privateScroll == chatList.size() - lineCount - 1 || privateScroll == 0) {
					privateScroll = chatList.size() - 1;
				}
				break;
			default:
				break;
			}

			redrawTab = true;
			System.gc();
			Thread.yield();
		}
	}

	// 绘制聊天窗口
	private void paintTabScreen(Graphics graphics) {
		// Drawing is layered: a full redraw paints the backdrop and history, then forces the
		// submenu and tab row to be painted over it.
		if (!tabActive) {
			return;
		}
		if (redrawTab) {
			redrawTab = false;
			graphics.drawImage(this.background, 0, 0, 0);
			paintChatList(graphics);
			redrawSub = true;
			redrawTabs = true;
		}
		if (menuMode == 1 && redrawSub) {
			redrawSub = false;
			redrawTabs = true;

			// 绘制子菜单
			int panelHeight = 2 * (fontHeight + 2) + 10;
			// The submenu sits at the left, its bottom 6 pixels below the top of the status bar.
			int panY = 111 - panelHeight + 6;
			int textX = 0 + subMenuWidth / 2;
			int textY = panY;
			drawPanel(graphics, 0, panY, subMenuWidth, panelHeight, 16777215, -1, -1);
			for (int idx = 0; idx < 2; idx++) {
				if (idx == menuCursor) {
					graphics.setColor(5353471);
					graphics.fillRect(3, textY + 3, subMenuWidth - 6, fontHeight + 2);
					graphics.setColor(16777215);
				} else {
					graphics.setColor(4480971);
				}
				String menuItem = "";
				if (idx == 0) {
					switch (tabIndex) {
					case 0:
						menuItem = "";
						break;
					case 1:
						menuItem = "";
						break;
					case 2:
						menuItem = "";
						break;
					default:
						break;
					}
				} else if (idx == 1 && GameApp.roomType == 10) {
					menuItem = "";
				}
				// During a card game the second row has its own label.
				if (idx == 1 && screen != null) {
					menuItem = "";
				}
				graphics.drawString(menuItem, textX, textY + 4, Graphics.HCENTER | Graphics.TOP);
				textY += fontHeight + 2;
			}
		}
		// 绘制按钮和标签
		if (redrawTabs) {
			redrawTabs = false;
			drawStatusFrame(graphics, 0, 2);

			int bgClr = 0; // 背景颜色
			int topLeftClr = 0; // 左上边线颜色
			String text = null;
			int tabW = 0;
			int tabX = 0;
			// Tabs use the active colours when selected, turn red during the blink phase when
			// unread, and are greyed when disabled.
			for (int idx = 0; idx < 3; idx++) {
				switch (idx) {
				case 0:
					tabW = sideTabWidth;
					tabX = tabX0;
					text = "";
					break;
				case 1:
					tabW = middleTabWidth;
					tabX = tabX1;
					text = "";
					break;
				case 2:
					tabW = sideTabWidth;
					tabX = tabX2;
					text = "";
					break;
				default:
					break;
				}
				int bottomRightClr; // 右下边线颜色
				int textClr; // 文字颜色
				int edgeClr; // 文字描边颜色
				if (idx == tabIndex) {
					switch (idx) {
					case 0:
						bgClr = 16761250;
						topLeftClr = 16754038;
						break;
					case 1:
						bgClr = 16771936;
						topLeftClr = 16775776;
						break;
					case 2:
						bgClr = 16741850;
						topLeftClr = 16741836;
						break;
					default:
						break;
					}
					bottomRightClr = 16777215;
					textClr = 16777215;
					edgeClr = 8398718;
				} else {
					bgClr = 16777215;
					topLeftClr = 16777215;
					bottomRightClr = 8048635;
					textClr = 4293601;
					edgeClr = 12247550;
				}
				// 有新信息时闪烁
				if (idx == 0 && groupNew) {
					if (blinkTick < 5) {
						bgClr = 16711680;
						topLeftClr = 16711680;
					}
				} else if (idx == 1 && clubNew) {
					if (blinkTick < 5) {
						bgClr = 16711680;
						topLeftClr = 16711680;
					}
				} else if (idx == 2 && privateNew && blinkTick < 5) {
					bgClr = 16711680;
					topLeftClr = 16711680;
				}
				// A disabled club tab overrides selection and blinking; edge colour -1 turns its
				// outline off.
				if (idx == 1 && GameApp.clubTag.equals("")) { // 不可用
					bgClr = 10066329;
					topLeftClr = 6710886;
					bottomRightClr = 6710886;
					textClr = 6710886;
					edgeClr = -1;
				}
				graphics.setColor(bgClr);
				graphics.fillRect(tabX, tabY, tabW, tabHeight);
				graphics.setColor(topLeftClr);
				graphics.fillRect(tabX, tabY, tabW, 1);
				graphics.fillRect(tabX, tabY, 1, tabHeight);
				graphics.setColor(bottomRightClr);
				graphics.fillRect(tabX, tabY + tabHeight - 1, tabW, 1);
				graphics.fillRect(tabX + tabW - 1, tabY, 1, tabHeight);
				drawOutlinedLabel(graphics, textClr, edgeClr, edgeClr, text, tabX + tabW / 2, tabY + tabHeight / 2, Graphics.HCENTER | Graphics.TOP);
				if (screen != null) {
					return; // 卡牌游戏中只显示第一个标签
				}
			}
		}
	}

	// 绘制聊天列表
	private void paintChatList(Graphics graphics) {
		Vector chatlist = null;
		switch (tabIndex) {
		case 0:
			chatlist = groupChat;
			break;
		case 1:
			chatlist = clubChat;
			break;
		case 2:
			chatlist = privateChat;
			break;
		default:
			break;
		}
		int chatCount = chatlist.size();
		if (chatCount > 0) {
			int chatOff = 0;
			switch (tabIndex) {
			case 0:
				chatOff = groupScroll;
				break;
			case 1:
				chatOff = clubScroll;
				break;
			case 2:
				chatOff = privateScroll;
				break;
			default:
				break;
			}
			int minIndex;
			if (chatOff >= 6) {
				minIndex = chatOff - 6 + 1;
			} else {
				minIndex = 0;
			}
			String text;
			int offsetX = 0;
			int offsetY = 0;
			graphics.setColor(0);
			for (int chatIndex = chatOff; chatIndex >= minIndex; chatIndex--) {
				text = (String) chatlist.elementAt(chatIndex);
				int prefixIndex;
				int textStart = 0;
				// A line holding the marker is a message's first line: its avatar glyphs go in an
				// 18x18 box and the char before the marker sets the text colour. Continuation
				// lines are drawn right after it and keep that colour.
				if ((prefixIndex = text.indexOf('\uffff')) != -1) { // 行首带头像和等级
					graphics.setColor(16777215);
					graphics.fillRect(0, offsetY, 18, 18);
					graphics.setColor(8947848);
					graphics.drawRect(0, offsetY, 18, 18);
					drawEmoteText(graphics, 0, offsetY, text.substring(0, prefixIndex - 1));
					setLevelColor(graphics, text.charAt(prefixIndex - 1)); // 设置文字颜色
					offsetX += 21;
					textStart = prefixIndex + 1;
				}
				int lineEnd = text.length();
				// Text is drawn char by char so emoticon chars become 13x13 images advancing 15
				// pixels.
				for (int idx = textStart; idx < lineEnd; idx++) {
					char msgCh = text.charAt(idx);
					if (msgCh >= 65000 && msgCh <= 65020) {
						drawImageClipped(graphics, this.chatEmoteSheet, offsetX + 1, offsetY + 2, 13, 13, msgCh - 65000);
						offsetX += 15;
					} else {
						int chWidth = font.charWidth(msgCh);
						drawCenteredText(graphics, "" + msgCh, offsetX, offsetY + 9, false);
						offsetX += chWidth;
					}
				}
				offsetX = 0;
				offsetY += 19;
			}
			// Frame 1 at the bottom shows that older lines lie below the view; frame 0 above it
			// shows that newer lines exist above the top.
			if (chatOff + 1 > 6) {
				drawImageClipped(graphics, arrowImage, 115, 100, 11, 11, 1);
			}
			if (chatCount - 1 > chatOff) {
				drawImageClipped(graphics, arrowImage, 115, 90, 11, 11, 0);
			}
		}
	}

	// 初始化列表
	private void loadList() {
		// Fills listItems according to listKind, sets the soft-key icons and opens a window of up
		// to seven rows at the top.
		String text;
		int itemCount;
		if (buttonIcon == null) {
			buttonIcon = loadImage("button_icon");
		}
		listItems.removeAllElements();
		listSel = 0;
		textX = 0;
		holdFrames = 0;
		if (listKind == 0) {
			leftSoftIcon = 1;
			rightSoftIcon = 2;
			listSel = 1;
			if (listData != null) {
				// 提取在线玩家列表
				onlineList.removeAllElements();
				onlineCount = listData.charAt(0);
				onlineList.addElement("---刷新在线玩家列表---");
				String lineData = listData.substring(1);
				int oldIdx = 0;
				int newIdx;
				while ((newIdx = lineData.indexOf('\ufffe', oldIdx)) != -1) {
					onlineList.addElement(lineData.substring(oldIdx, newIdx));
					oldIdx = newIdx + 1;
				}
			}
			listTitle = "在线玩家列表(" + onlineCount + "";
			itemCount = onlineList.size();
			for (int idx = 0; idx < itemCount; idx++) {
				listItems.addElement(onlineList.elementAt(idx));
			}
		} else if (listKind == 1) {
			leftSoftIcon = -1;
			rightSoftIcon = 2;
			if (listData.equals("1")) {
				listItems.addElement("");
			} else {
				char rankType = listData.charAt(0);
				String itemSuffix = null;
				switch (rankType) {
				case 0:
					listTitle = "[" + GameApp.serverName + "";
					itemSuffix = "";
					break;
				case 1:
					listTitle = "[" + GameApp.serverName + "]在线时长排行";
					itemSuffix = "";
					break;
				case 2:
					listTitle = "[" + GameApp.serverName + "]游戏局数排行";
					itemSuffix = "";
					break;
				default:
					break;
				}
				String lineData = listData.substring(1);
				int oldIdx = 0;
				int newIdx = 0;
				int itemIndex = 0;
				while ((newIdx = lineData.indexOf('\ufffe', oldIdx)) != -1) {
					String itemInfo = lineData.substring(oldIdx, newIdx);
					if (itemIndex == 0) {
						listItems.addElement(itemInfo.substring(3) + ",您当前处于排行榜:");
						listItems.addElement("" + (int) itemInfo.charAt(2) + "" + GameApp.packCharPair(itemInfo.charAt(0), itemInfo.charAt(1)) + itemSuffix);
					} else {
						listItems.addElement("" + (int) itemInfo.charAt(2) + "." + itemInfo.substring(3) + "     " + GameApp.packCharPair(itemInfo.charAt(0), itemInfo.charAt(1)) + itemSuffix);
					}
					oldIdx = newIdx + 1;
					itemIndex++;
				}
			}
		} else if (listKind == 2) {
			// Ranking menu: updateList sends the selected row as the ranking type.
			leftSoftIcon = 1;
			rightSoftIcon = 2;
			listItems.addElement("");
			listItems.addElement("在线时长排行榜");
			listItems.addElement("游戏局数排行榜");
		} else if (listKind == 3) {
			// Groups: data "1" means none; a header row with the count comes first.
			leftSoftIcon = -1;
			rightSoftIcon = 2;
			Vector groups = new Vector(10, 2);
			if (!listData.equals("1")) {
				int oldIdx = 0;
				int newIdx;
				while ((newIdx = listData.indexOf('\ufffe', oldIdx)) != -1) {
					groups.addElement(listData.substring(oldIdx, newIdx));
					oldIdx = newIdx + 1;
				}
			}
			itemCount = groups.size();
			listItems.addElement("[ " + GameApp.nickname + "" + itemCount + "");
			for (int idx = 0; idx < itemCount; idx++) {
				listItems.addElement(groups.elementAt(idx));
			}
			groups.removeAllElements();
		} else if (listKind == 4) { // 个人信息
			leftSoftIcon = -1;
			rightSoftIcon = 2;
			listItems.addElement("" + GameApp.account);
			listItems.addElement("" + GameApp.nickname);
			listItems.addElement("" + GameApp.sexText);
			if (GameApp.clubTag.equals("")) {
				listItems.addElement("");
			} else {
				listItems.addElement("" + GameApp.clubTag);
			}
			listItems.addElement("" + GameApp.loginTicket);
			listItems.addElement("[" + GameApp.serverName + "" + GameApp.points + "");
			listItems.addElement("" + GameApp.levelTitle(GameApp.points));
			text = "";
			if (GameApp.colorTitle.length() > 1) {
				text = GameApp.colorTitle.substring(1);
			}
			listItems.addElement("" + text);
			listItems.addElement("" + GameApp.valueQ + "");
			listItems.addElement("" + GameApp.credits);
			listItems.addElement("上次在线奖励: " + GameApp.lastOnlineReward + "");
			String connectionText;
			if (GameApp.useSocket) {
				connectionText = "";
			} else {
				connectionText = "";
			}
			listItems.addElement("" + connectionText);
			listItems.addElement("" + GameApp.gamesPlayed);
			listItems.addElement("" + GameApp.gamesWon);
			String winRate, lossRate;
			if (GameApp.gamesPlayed == 0) {
				winRate = "0";
				lossRate = "0";
			} else {
				winRate = "" + GameApp.gamesWon * 100 / GameApp.gamesPlayed;
				lossRate = "" + GameApp.gamesLost * 100 / GameApp.gamesPlayed;
			}
			listItems.addElement("" + winRate + "%");
			listItems.addElement("" + lossRate + "%");
		} else if (listKind == 5) {
			leftSoftIcon = -1;
			rightSoftIcon = 2;
			listItems.addElement("" + fieldOf(listData, 13));
			text = fieldOf(listData, 14);
			if (text.equals("")) {
				text = "";
			}
			listItems.addElement("" + text);
			listItems.addElement("" + fieldOf(listData, 16));
			listItems.addElement("" + fieldOf(listData, 15));
			listItems.addElement("" + fieldOf(listData, 9) + "");
			listItems.addElement("" + GameApp.levelTitle(Integer.parseInt(fieldOf(listData, 9))));
			text = fieldOf(listData, 17);
			String userInfo;
			if (text.length() > 1) {
				userInfo = text.substring(1);
			} else {
				userInfo = "";
			}
			listItems.addElement("" + userInfo);
			listItems.addElement("" + fieldOf(listData, 10) + "");
			listItems.addElement("" + fieldOf(listData, 11));
			listItems.addElement("" + fieldOf(listData, 12));
			listItems.addElement("" + fieldOf(listData, 5));
			listItems.addElement("" + fieldOf(listData, 6));
			listItems.addElement("" + fieldOf(listData, 7));
			listItems.addElement("" + fieldOf(listData, 8));
		}
		// 复位各项列表数据
		listTop = 0;
		// At most seven rows are visible; listEnd is the exclusive end of the window.
		itemCount = listItems.size();
		if (itemCount > 7) {
			listEnd = 7;
		} else {
			listEnd = itemCount;
		}
		listDirty = true;
		listShown = true;
	}

	// 清理列表
	private void unloadList() {
		// Title and data are nulled, so whoever opens the list next must set them.
		listShown = false;
		buttonIcon = null;
		listTitle = null;
		listData = null;
		listItems.removeAllElements();
	}

	// 列表刷新
	private void updateList() {
		// Handles scrolling, the marquee of the selected row and the soft-key actions of each list
		// kind.
		if (!listShown) {
			return;
		}
		int textW = font.stringWidth((String) listItems.elementAt(listSel + listTop));
		// A row wider than 128 pixels slides left 2 pixels per frame and stops near its end: for a
		// 200-pixel row the offset settles at -74, since -76 would pass 200 - 128 + 3.
		if (textW > 128) { // 当前项超过屏幕宽度时滚动显示
			textX -= 2;
			if (-textX > textW - 128 + 3) {
				textX += 2;
			}
		}
		// Up moves within the window and, at its top, shifts the window back by one while listTop
		// is above 0.
		if (keyUp) {
			if (holdFrames == 0 || holdFrames == 3) {
				listSel--;
				if (listSel < 0) {
					listTop--;
					if (listTop < 0) {
						listTop = 0;
					}
					if (listItems.size() > 7) {
						listEnd = listTop + 7;
					}
					listSel = 0;
				}
				textX = 0;
				listDirty = true;
			}
		} else if (keyDown) {
			// Down clamps at the last item, and past row 6 shifts the window forward. Example with
			// 10 items: at row 6, down moves listTop to 1; at listTop 3 the shift would pass the
			// end, so the window stays and the selection stays on the last row.
			if (holdFrames == 0 || holdFrames == 3) {
				listSel++;
				if (listSel >= listItems.size() - 1) {
					listSel = listItems.size() - 1;
				} else if (listSel > 6) {
					listTop++;
					if ((listTop + 7) > listItems.size()) {
						listTop--;
					}
					listEnd = listTop + 7;
					listSel = 6;
				}
				textX = 0;
				listDirty = true;
			}
		}
		if (keyUp || keyDown) {
			holdFrames++; // 持续帧数记时
			if (holdFrames > 3) {
				holdFrames = 3;
			}
		}
		if (releaseUp || releaseDown) {
			holdFrames = 0;
		}
		// Kinds 0-2 have their own actions; kind 1 goes back to the ranking menu with the right
		// soft key, and every other kind goes back to the table screen.
		if (listKind < 3) {
			if (listKind == 2) {
				if (keyRightSoft) {
					GameApp.switchScreen(10);
				} else if (keyLeftSoft || keyFire) {
					statusText = "...正在接收排行榜信息...";
					GameApp.switchScreen(2);
					GameApp.sendCommand("20580" + (char) listSel);
				}
			} else if (listKind == 0) {
				if (keyRightSoft) {
					GameApp.switchScreen(14);
				} else if (keyLeftSoft || keyFire) {
					// Row 0 is the refresh entry and asks the server for a new list.
					if (listTop + listSel == 0) { // 刷新列表
						statusText = "...正在刷新在线玩家列表...";
						GameApp.switchScreen(2);
						GameApp.sendCommand("20530");
					} else {
						String playerName = (String) onlineList.elementAt(listTop + listSel);
						if (!playerName.equals(GameApp.nickname)) {
							// The chosen player is moved to row 1, just below refresh, before the
							// private message form opens.
							if (onlineList.size() > 2) {
								onlineList.removeElement(playerName);
								onlineList.insertElementAt(playerName, 1);
							}
							ChatSendForm.recipientName = playerName;
							ChatSendForm.chatMode = 2;
							GameApp.switchScreen(15);
						} else {
							showPopup("不能给您自己发送私聊信息!", (byte) 1);
						}
					}
				}
			} else if (keyRightSoft) {
				listTitle = "";
				listKind = 2;
				GameApp.switchScreen(11);
			}
		} else if (keyRightSoft) {
			GameApp.switchScreen(10);
		}

		// Held arrows are kept so auto-repeat continues; other keys are cleared.
		if (keyUp || keyDown) {
			resetKeys(true);
			return;
		}
		resetKeys(false);
	}

	// 绘制列表界面
	private void paintList(Graphics graphics) {
		// A full redraw paints the title, nine alternating 13-pixel stripes and every visible row
		// except the selected one; the selected row is painted every frame so its marquee can move
		// without a full redraw.
		if (!listShown) {
			return;
		}
		if (listDirty) {
			listDirty = false;

			// 绘制标题
			graphics.setColor(8048635);
			graphics.fillRect(0, 0, 128, 20);
			graphics.setColor(12511743);
			graphics.fillRect(0, 0, 127, 1);
			graphics.fillRect(0, 0, 1, 20);
			graphics.setColor(4293601);
			graphics.fillRect(127, 0, 1, 20);
			graphics.fillRect(0, 19, 127, 1);
			graphics.setClip(0, 0, 128, 20);
			drawOutlinedLabel(graphics, 6291882, 16777215, 16777215, listTitle, 2, 10, 0);
			resetClip(graphics);

			// 绘制条目背景色
			int itemY = 20;
			for (int idx = 0; idx < 9; idx++) {
				if (idx % 2 == 0) {
					graphics.setColor(13497086);
				} else {
					graphics.setColor(15005951);
				}
				graphics.fillRect(0, itemY, 128, 13);
				itemY += 13;
			}
			int drawY = 26;
			int selOff = 0; // 可见项偏移值
			graphics.setColor(1925570);
			for (int idx = listTop; idx < listEnd; idx++) {
				if (selOff != listSel) { // 选中项单独绘制
					drawCenteredText(graphics, (String) listItems.elementAt(idx), 2, drawY, false);
				}
				drawY += 13;
				selOff++;
			}

			drawStatusFrame(graphics, leftSoftIcon, rightSoftIcon);

			// 绘制导航箭头
			if (listTop > 0) {
				drawImageClipped(graphics, arrowImage, 59, 112, 11, 11, 0);
			}
			if (listTop + 7 < listItems.size()) {
				drawImageClipped(graphics, arrowImage, 59, 119, 11, 11, 1);
			}
		}

		// 绘制当前选择项
		int selectY = 20 + listSel * 13 - 2;
		graphics.setColor(8398718);
		graphics.fillRect(0, selectY, 128, 17);
		graphics.setColor(12991936);
		graphics.fillRect(0, selectY + 1, 128, 15);
		graphics.setColor(16250614);
		graphics.fillRect(0, selectY + 2, 128, 13);
		graphics.setColor(16698620);
		graphics.fillRect(0, selectY + 3, 128, 11);
		graphics.setClip(0, selectY, 128, 17);
		graphics.setColor(8398718);
		drawCenteredText(graphics, (String) listItems.elementAt(listSel + listTop), textX, selectY + 8, false);
		resetClip(graphics);
	}

	// 初始化桌位界面
	private void loadTable() {
		// Loads the table images, clears the banner queues and, when new room data is present,
		// parses it and applies pending actions.
		if (symbolSheet == null) {
			symbolSheet = GameApp.loadHeadpicImage();
		}
		tableIcon = GameApp.loadGameiconImage();
		seatImage = loadImage("room_table_chair");
		digitImage = loadImage("number");
		buttonIcon = loadImage("button_icon");
		readyIcon = loadImage("ready");
		arrowIcon = loadImage("room_arrow");
		scrollIcon = loadImage("scroll_icon");
		waitingIcon = loadImage("waiting");
		bubbleText = "";
		bubbleQueue.removeAllElements();
		noticeText = "";
		noticeQueue.removeAllElements();
		if (roomData != null) {
			// Chars 0-7 are price settings handed to GameApp before applyScaling.
			GameApp.priceScaleLevel = roomData.charAt(0);
			GameApp.scalePercent = roomData.charAt(1);
			GameApp.chatPriceA = roomData.charAt(2);
			GameApp.chatPriceB = roomData.charAt(3);
			GameApp.chatPriceC = roomData.charAt(4);
			GameApp.stylePrice = roomData.charAt(5);
			GameApp.recommendPrice = roomData.charAt(6);
			GameApp.invitePrice = roomData.charAt(7);
			GameApp.applyScaling();
			this.tableCols = (byte) roomData.charAt(8);
			this.tableRows = (byte) roomData.charAt(9);
			// Both arrays are allocated again, so every "1" record from loadSeats becomes an empty
			// seat here.
			this.tableStatus = new short[this.tableRows];
			seatData = new String[this.tableRows * this.tableCols];
			loadSeats(roomData.substring(10), this.tableRows, this.tableCols);
			this.cmdMode = 0;
			this.cmdSel = 0;
			this.seatCmdSel = 0;
			this.cmdOpen = false;
			seatCellW = (byte) (font.stringWidth("") + 10);
			busy = false;
			idleTicks = 0;
			showClock = false;
			// First entry to a room: cursor on the first page, table-selection mode, not seated.
			if (pendingInit) { // 初始配置
				pendingInit = false;
				tableFirstRow = 0;
				tableEndRow = 4;
				seatCol = 0;
				seatRow = 0;
				seatIndex = 0;
				this.viewMode = 1;
				mySeat = -1;
				pendingSeat = -1;
				this.roomState = 1;
				refreshCmdList();
			}
			// Pending leave or return-to-seated changes are applied only after the seats are
			// parsed, since they refresh commands and table status.
			if (pendingLeave) {
				pendingLeave = false;
				cancelSeat();
			}
			if (pendingRestart) {
				pendingRestart = false;
				markSeated();
			}
			// The online list is cleared so the chat screen requests it again.
			onlineList.removeAllElements();
		}
		// Rooms of type 10 have no table view; the data is still parsed before going to chat.
		if (GameApp.roomType == 10) {
			GameApp.switchScreen(14);
			return;
		}
		refreshTableStatus();
		repaintTable = true;
		repaintTitle = true;
		repaintCmd = true;
		screenActive = true;
	}

	// 装载座位数据，每个座位以\uffff结束，"1"表示无数据
	static void loadSeats(String seatText, int rows, int cols) {
		String seats = null;
		int startIdx = 0;
		int itemIdx = 0;
		int totalCount = rows * cols;
		for (int idx = 0; idx < totalCount; idx++) {
			itemIdx = seatText.indexOf('\uffff', startIdx);
			seats = seatText.substring(startIdx, itemIdx);
			if (!seats.equals("1")) {
				seatData[idx] = seats;
			} else if (seatData[idx] == null) { // 新的座位表里无数据的座位是空座
				seatData[idx] = "0";
			}
			startIdx = itemIdx + 1;
			System.gc();
			Thread.yield();
		}
	}

	// 清理界面
	private void unloadTable() {
		// roomData is nulled, so entering again without new data skips parsing and keeps seatData
		// and tableStatus.
		screenActive = false;
		tableIcon = null;
		seatImage = null;
		digitImage = null;
		buttonIcon = null;
		readyIcon = null;
		arrowIcon = null;
		scrollIcon = null;
		waitingIcon = null;
		hintText = "";
		noticeText = "";
		roomData = null;
	}

	// 桌位管理刷新
	private void updateTable() {
		// Per-frame table logic: clock timeout, banner scrolling, input (only while not busy),
		// then table status recomputed before a redraw.
		if (!screenActive) {
			return;
		}

		// 时钟显示计时
		if (showClock) {
			idleTicks++;
			if (idleTicks > 35) {
				idleTicks = 0;
				showClock = false;
				repaintTable = true;
			}
		}
		// The marquee clock only advances while some banner has text.
		if (!bubbleText.equals("") || !noticeText.equals("") || !hintText.equals("")) {
			tickerTick++;
			if (tickerTick > 8) {
				tickerTick = 0;
			}
		}

		// 控制底部信息跑动
		if (!bubbleText.equals("")) {
			if (tickerTick >= 8) {
				bubbleX -= 24;
			}
			if (bubbleX - 16 <= -bubbleTextWidth) {
				bubbleText = "";
				bubbleQueue.removeElementAt(0);
				repaintTable = true;
				repaintTitle = true;
			}
		} else if (bubbleText.equals("") && !bubbleQueue.isEmpty()) {
			bubbleText = (String) bubbleQueue.elementAt(0);
			bubbleTextWidth = font.stringWidth(bubbleText.substring(1));
			bubbleX = 112;
		}

		// 控制公告信息框跑动
		if (!noticeText.equals("")) {
			if (tickerTick >= 8) {
				noticeX -= 24;
			}
			if (noticeX <= -noticeWidth) {
				noticeText = "";
				noticeQueue.removeElementAt(0);
				repaintTable = true;
			}
		} else if (noticeText.equals("") && !noticeQueue.isEmpty()) {
			noticeText = (String) noticeQueue.elementAt(0);
			noticeWidth = font.stringWidth(noticeText.substring(1));
			noticeX = 128;
		}

		// 控制座位提示信息框跑动
		if (!hintText.equals("")) {
			hintAge++;
			if (hintAge > 20 && tickerTick >= 8) {
				hintX -= 24;
			}
			if (hintX <= -hintWidth) {
				hintText = "";
				if (viewMode == 2) {
					updateHint(currentSeatIndex());
				}
				this.repaintTable = true;
			}
		}

		if (!busy) { // 非等待状态可控制
			if (!cmdOpen) {
				switch (viewMode) {
				// Left/right choose the grid column. Up/down page four tables at a time; near the
				// end the last page overlaps: with 10 tables, down from row 1 of page 0-3 shows
				// 4-7, again shows 6-9, and going up returns via 2-5 to 0-3.
				case 1: // 选桌模式
					if (keyLeft) {
						seatCol = 0;
						this.repaintTable = true;
						break;
					}
					if (keyRight) {
						seatCol = 1;
						this.repaintTable = true;
						break;
					}
					if (keyUp) {
						seatRow--;
						if (seatRow < 0) {
							if (tableFirstRow >= 4) {
								tableFirstRow -= 4;
								tableEndRow -= 4;
								seatRow = 1;
							} else if (tableFirstRow < 4 || tableRows - tableFirstRow <= 4) {
								tableFirstRow = 0;
								tableEndRow = 4;
								seatRow = 0;
							}
						}
						this.repaintTable = true;
						break;
					}
					if (keyDown) {
						seatRow++;
						if (seatRow > 1) {
							if (tableRows - tableEndRow >= 4) {
								tableFirstRow += 4;
								tableEndRow += 4;
								seatRow = 0;
							} else {
								tableFirstRow = (byte) (tableRows - 4);
								tableEndRow = tableRows;
								seatRow = 1;
							}
						}
						this.repaintTable = true;
						break;
					}
					if (keyFire) {
						enterSeatMode();
						break;
					}
					if (keyRightSoft) {
						showInfo((byte) 1);
					}
					break;
				// Up/down choose among the seat commands, left/right move between seats at the
				// selected table and rebuild the hint and command list.
				case 2: // 座位模式
					if (keyUp) {
						seatCmdSel--;
						if (seatCmdSel < 0) {
							seatCmdSel = (byte) (seatCmds.length - 1);
						}
						this.repaintCmds = true;
						break;
					}
					if (keyDown) {
						seatCmdSel++;
						if (seatCmdSel > seatCmds.length - 1) {
							seatCmdSel = 0;
						}
						this.repaintCmds = true;
						break;
					}
					if (keyLeft) {
						seatIndex--;
						if (seatIndex < 0) {
							seatIndex = (byte) (tableCols - 1);
						}
						updateHint(currentSeatIndex());
						refreshCommands();
						this.repaintTable = true;
						break;
					}
					if (keyRight) {
						seatIndex++;
						if (seatIndex > tableCols - 1) {
							seatIndex = 0;
						}
						updateHint(currentSeatIndex());
						refreshCommands();
						this.repaintTable = true;
						break;
					}
					// Fire runs the selected seat command through jobOf.
					if (keyFire) {
						int job = jobOf(seatCmds, seatCmdSel);
						if (job == 2) {
							trySitDown();
						} else if (job == 3) {
							sendLeaveSeat();
						} else if (job == 4) {
							sendReady();
						} else if (job == 5) {
							sendCancelReady();
						} else if (job == 17) { // 发送私聊信息
							int targetSeat = currentSeatIndex();
							if (seatData[targetSeat].equals("0")) {
								showPopup("当前座位没有玩家!不能发送私聊信息!", (byte) 1);
								break;
							}
							ChatSendForm.recipientName = fieldOf(seatData[targetSeat], 13);
							ChatSendForm.backCode = 10;
							ChatSendForm.chatMode = 2;
							GameApp.switchScreen(15);
							unloadTable();
						} else if (job == 18) { // 查看详尽信息
							int sourceSeat = currentSeatIndex();
							if (seatData[sourceSeat].equals("0")) {
								showPopup("当前座位没有玩家!不能查看详尽信息!", (byte) 1);
								break;
							}
							listTitle = "玩家详尽信息";
							listKind = 5;
							listData = seatData[sourceSeat];
							GameApp.switchScreen(11);
						}
						break;
					}
					if (keyRightSoft) { // 返回选桌模式
						leaveSeatMode();
					}
					break;
				default:
					break;
				}
				// The left soft key opens the menu on its first row and clears the hint so it does
				// not scroll over the menu.
				if (keyLeftSoft) { // 打开菜单
					cmdSel = 0;
					cmdOpen = true;
					this.repaintTable = true;
					hintText = "";
				}
			} else { // 处理菜单键盘事件
				if (keyUp) {
					cmdSel--;
					if (cmdSel < 0) {
						cmdSel = (byte) (cmdItems.length - 1);
					}
					this.repaintCmd = true;
				} else if (keyDown) {
					cmdSel++;
					if (cmdSel > cmdItems.length - 1) {
						cmdSel = 0;
					}
					this.repaintCmd = true;
				} else if (keyLeft) {
					cmdMode--;
					if (cmdMode < 0) {
						cmdMode = 2;
					}
					refreshCmdList();
					cmdSel = 0;
					this.repaintTable = true;
				} else if (keyRight) {
					cmdMode++;
					if (cmdMode > 2) {
						cmdMode = 0;
					}
					refreshCmdList();
					cmdSel = 0;
					this.repaintTable = true;
				} else if (!keyFire && !keyLeftSoft) {
					if (keyRightSoft) { // 关闭菜单
						cmdOpen = false;
						this.repaintTable = true;
					}
				} else {
					int job = jobOf(cmdItems, cmdSel);
					if (job == 0) {
						enterSeatMode();
					} else if (job == 1) {
						leaveSeatMode();
					} else if (job == 2) {
						trySitDown();
					} else if (job == 3) {
						sendLeaveSeat();
					} else if (job == 4) {
						sendReady();
					} else if (job == 5) {
						sendCancelReady();
					} else if (job == 6) {
						showInfo((byte) 2);
					} else if (job == 7) {
						statusText = "...正在进入游戏大厅...";
						GameApp.switchScreen(2);
						GameApp.sendCommand("20060");
					} else if (job == 8) {
						cmdOpen = false;
						GameApp.switchScreen(14);
					} else if (job == 9) {
						cmdOpen = false;
						listTitle = "";
						listKind = 2;
						GameApp.switchScreen(11);
					} else if (job == 10) {
						cmdOpen = false;
						GameApp.switchScreen(13);
					} else if (job == 11) {
						cmdOpen = false;
						GameApp.switchScreen(12);
					} else if (job == 12) {
						cmdOpen = false;
						listTitle = "";
						listKind = 4;
						GameApp.switchScreen(11);
					} else if (job == 13) { // 设置，完成后返回桌位界面
						cmdOpen = false;
						returnScreen = 10;
						GameApp.switchScreen(3);
					} else if (job == 14) {
						cmdOpen = false;
						statusText = "";
						GameApp.switchScreen(2);
						GameApp.sendCommand("20590");
					} else if (job == 15) {
						cmdOpen = false;
						statusText = "...接收最新活动信息...";
						GameApp.switchScreen(2);
						GameApp.sendCommand("20600");
					} else if (job == 16) {
						showClock = true;
					}
				}
			}
			// 数字快捷键
			if (lastKeyCode == Canvas.KEY_NUM7) {
				GameApp.switchScreen(14);
			} else if (lastKeyCode == Canvas.KEY_NUM9) {
				listTitle = "";
				listKind = 2;
				GameApp.switchScreen(11);
			} else if (lastKeyCode == Canvas.KEY_STAR) {
				showClock = true;
			}
		}
		if (repaintTable) {
			refreshTableStatus();
		}
		resetKeys(false);
	}

	/**
	 * Queued notices are shown one by one by updateTable; the first char of each is a flag that
	 * the banner code reads.
	 */
	final void addNotice(String text) {
		noticeQueue.addElement(text);
	}

	/**
	 * Queued bubbles scroll one by one in the bottom bar; the first char chooses their style.
	 */
	final void addBubble(String text) {
		bubbleQueue.addElement(text);
	}

	// 准备 (回应 120300)
	private void sendReady() {
		// Like the other seat requests, sets busy until a seat update for this player clears it,
		// and closes the menu.
		busy = true;
		GameApp.sendCommand("20300" + GameApp.versionCode);
		cmdOpen = false;
		repaintTable = true;
	}

	// 取消准备 (回应 120400)
	private void sendCancelReady() {
		busy = true;
		GameApp.sendCommand("20400");
		cmdOpen = false;
		repaintTable = true;
	}

	// 离开座位 (回应 120200)
	private void sendLeaveSeat() {
		busy = true;
		GameApp.sendCommand("20200");
		cmdOpen = false;
		repaintTable = true;
	}

	// 按位置取得菜单项或座位命令的功能编号
	private static int jobOf(String[] items, int sel) {
		// Finds the command array by reference, not content, and returns the job at the same
		// position; an array missing from cmdLists runs past its end and throws.
		int i = 0;
		while (cmdLists[i] != items) {
			i++;
		}
		return cmdJobs[i][sel];
	}

	// 请求坐到当前座位
	private void trySitDown() {
		// The table's status has the +10000 marker removed; sitting is allowed at an empty table
		// (-1) or one running the room's game when that is also the current game, and only on an
		// empty seat.
		int targetSeat = currentSeatIndex();
		int tableStatusVal = tableStatus[targetSeat / tableCols];
		if (tableStatusVal >= 10000) {
			tableStatusVal -= 10000;
		}
		if (tableStatusVal == GameApp.currentGameId && tableStatusVal == roomGameId || tableStatusVal == -1) {
			if (!seatData[targetSeat].equals("0")) {
				showPopup("对不起,这个座位已经有人,不能坐下!", (byte) 1);
				return;
			}
			pendingSeat = targetSeat;
			busy = true;
			// The seat index is sent as one char; pendingSeat marks it for the waiting icon until
			// the server answers.
			GameApp.sendCommand("20100" + (char) targetSeat);
			cmdOpen = false;
			repaintTable = true;
			return;
		}
		showPopup("对不起,您当前的游戏和该桌的游戏不一致!不能坐下!", (byte) 1);
	}

	// 进入座位模式，光标停在第一个空座位
	private void enterSeatMode() {
		// Enters seat mode on the grid's selected table with the cursor on its first empty seat;
		// when the table is full the cursor keeps its previous seat.
		int tableIdx = seatRow * 2 + seatCol + tableFirstRow;
		for (int idx = 0; idx < tableCols; idx++) {
			if (seatData[tableIdx * tableCols + idx].equals("0")) {
				seatIndex = (byte) idx;
				break;
			}
		}
		viewMode = 2;
		updateHint(currentSeatIndex());
		// Page 0 of the menu follows roomState, so leaving the browsing state rebuilds it.
		if (roomState == 1) {
			roomState = 2;
			refreshCmdList();
		}
		refreshCommands();
		cmdOpen = false;
		busy = false;
		repaintTable = true;
	}

	// 返回选桌模式
	private void leaveSeatMode() {
		// Returns to table selection and clears the hint; busy is cleared as well.
		viewMode = 1;
		hintText = "";
		if (roomState == 2) {
			roomState = 1;
			refreshCmdList();
		}
		cmdOpen = false;
		busy = false;
		repaintTable = true;
	}

	/**
	 * Seated, not ready: state 3, with menu, seat commands and table status rebuilt.
	 */
	private void markSeated() {
		roomState = 3;
		refreshCmdList();
		refreshCommands();
		refreshTableStatus();
		busy = false;
		cmdOpen = false;
		repaintTable = true;
	}

	/**
	 * Not seated: mySeat -1 and state 1.
	 */
	private void cancelSeat() {
		mySeat = -1;
		roomState = 1;
		refreshCmdList();
		refreshCommands();
		refreshTableStatus();
		busy = false;
		cmdOpen = false;
		repaintTable = true;
	}

	/**
	 * Ready: state 4.
	 */
	private void markReady() {
		roomState = 4;
		refreshCmdList();
		refreshCommands();
		refreshTableStatus();
		busy = false;
		cmdOpen = false;
		repaintTable = true;
	}

	// 更新座位数据，首字符为座位序号
	final void updateSeat(String seatText, int actionCode) {
		// Applies a seat update whose first char is the seat index. Action codes: 0 sat down, 1
		// seat taken, 2 left, 3 ready, 4 ready cancelled, 6 removed for waiting too long; whether
		// it concerns this player is decided by comparing field 13 with our nickname or the seat
		// with mySeat.
		if (seatText != null && seatText.length() > 1) {
			char seatPos = seatText.charAt(0);
			String info = seatText.substring(1);
			seatData[seatPos] = info;
			if (actionCode == 0) { // 坐下
				if (fieldOf(info, 13).equals(GameApp.nickname)) {
					mySeat = seatPos;
					pendingSeat = -1;
					markSeated();
				}
			} else if (actionCode == 1) { // 座位被占用
				showPopup("对不起,该座位已经被其他玩家占用!", (byte) 1);
				pendingSeat = -1;
				busy = false;
			} else if (actionCode == 2) { // 离开座位
				if (seatPos == mySeat) {
					cancelSeat();
				}
			} else if (actionCode == 3) {
				if (fieldOf(info, 13).equals(GameApp.nickname)) {
					markReady();
				}
			} else if (actionCode == 4) {
				if (fieldOf(info, 13).equals(GameApp.nickname)) {
					markSeated();
				}
			} else if (actionCode != 5 && actionCode == 6 && seatPos == mySeat) { // 超时自动离座
				cancelSeat();
				showPopup("系统提示:由于您坐下后长时间没有开始游戏,自动离开座位!", (byte) 3);
			}
		}
		// Table status and, in seat mode, the hint are refreshed for every update, even one too
		// short to apply.
		refreshTableStatus();
		if (viewMode != 1) {
			updateHint(currentSeatIndex());
		}
		repaintTable = true;
	}

	// 返回当前光标所在座位的编号
	private int currentSeatIndex() {
		// Example: seatRow 1, seatCol 0, tableFirstRow 4, three seats per table, seatIndex 2 gives
		// (2 + 0 + 4) * 3 + 2 = 20.
		return (seatRow * 2 + seatCol + tableFirstRow) * tableCols + seatIndex;
	}

	// 根据当前座位选择座位命令列表
	private void refreshCommands() {
		// Empty seat, another player's seat, or own seat in state 3 or 4 each get their own
		// command list; any other case keeps the previous list. The selection is reset to its
		// first row.
		if (seatData[currentSeatIndex()].equals("0")) {
			seatCmds = cmdsEmpty;
		} else if (mySeat != currentSeatIndex() && !seatData[currentSeatIndex()].equals("0")) {
			seatCmds = cmdsOccupied;
		} else if (mySeat == currentSeatIndex() && this.roomState == 3) {
			seatCmds = cmdsSelfWait;
		} else if (mySeat == currentSeatIndex() && this.roomState == 4) {
			seatCmds = cmdsSelfPlay;
		}
		seatCmdSel = 0;
		this.repaintCmds = true;
	}

	// 根据菜单页和房间状态选择菜单项
	private void refreshCmdList() {
		// Page 0 depends on roomState; pages 1 and 2 are fixed.
		switch (cmdMode) {
		case 0:
			switch (this.roomState) {
			case 1:
				cmdItems = cmdsIdle;
				break;
			case 2:
				cmdItems = cmdsWaiting;
				break;
			case 3:
				cmdItems = cmdsReady;
				break;
			case 4:
				cmdItems = cmdsPlay;
				break;
			default:
				break;
			}
			break;
		case 1:
			cmdItems = cmdsSocialMenu;
			break;
		case 2:
			cmdItems = cmdsSystemMenu;
			break;
		default:
			break;
		}
	}

	// 刷新桌子状态：满员且全部准备时为游戏编号+10000，否则为游戏编号，空桌为-1
	private void refreshTableStatus() {
		// For each table the id is taken from the occupied seats (field 4) and the lowest seat
		// state (field 3) is tracked. Full with every state 2 gives id + 10000; otherwise the id,
		// or -1 with nobody seated. Example: three players of game 5 all in state 2 give 10005;
		// with one seat empty, 5.
		int tableCount = tableStatus.length;
		for (int i = 0; i < tableCount; ++i) {
			int minState = 2;
			int id = -1;
			int allowSitdownFlag = 0;
			for (int idx = 0; idx < tableCols; ++idx) {
				int seatPos = i * tableCols + idx;
				if (seatData[seatPos].equals("0")) {
					allowSitdownFlag = 1;
				} else {
					int seatState = Integer.parseInt(fieldOf(seatData[seatPos], 3));
					id = Integer.parseInt(fieldOf(seatData[seatPos], 4));
					if (seatState < minState) {
						minState = seatState;
					}
				}
			}
			if (allowSitdownFlag == 0 && minState == 2) {
				tableStatus[i] = (short) (id + 10000);
			} else {
				tableStatus[i] = (short) id;
			}
		}
	}

	// 生成座位玩家的提示信息
	private void updateHint(int index) {
		// Builds the hint for an occupied seat: colour index char, tag, name, field 16, points,
		// then the colour title's text when it is longer than one char. Our own seat uses
		// GameApp's values. The text is replaced and restarted only when it changed; an empty seat
		// leaves the hint untouched.
		if (!seatData[index].equals("0")) {
			String seatInfo = seatData[index];
			String statusInfo;
			String colorTitle;
			char colorIndex;
			String extraSuffix;
			if (fieldOf(seatInfo, 13).equals(GameApp.nickname)) { // 是自己
				colorTitle = GameApp.colorTitle;
				colorIndex = 0;
				if (colorTitle.length() > 1) {
					colorIndex = colorTitle.charAt(0);
					extraSuffix = ", " + colorTitle.substring(1);
				} else {
					extraSuffix = "";
				}
				statusInfo = "" + colorIndex + fieldOf(seatInfo, 14) + GameApp.nickname + ", " + fieldOf(seatInfo, 16) + ", " + GameApp.points + "" + extraSuffix;
			} else {
				colorTitle = fieldOf(seatInfo, 17);
				colorIndex = 0;
				if (colorTitle.length() > 1) {
					colorIndex = colorTitle.charAt(0);
					extraSuffix = ", " + colorTitle.substring(1);
				} else {
					extraSuffix = "";
				}
				statusInfo = "" + colorIndex + fieldOf(seatInfo, 14) + fieldOf(seatInfo, 13) + ", " + fieldOf(seatInfo, 16) + ", " + fieldOf(seatInfo, 9) + "" + extraSuffix;
			}
			if (!statusInfo.equals(hintText)) {
				hintText = statusInfo;
				hintWidth = font.stringWidth(hintText);
				hintX = 20;
				hintAge = 0;
			}
		}
	}

	// 读取座位数据中的字段
	static String fieldOf(String str, int columnIdx) {
		switch (columnIdx) {
		case 1:
			return "" + (int) str.charAt(0);
		case 2:
			return str.substring(1, 8);
		case 3:
			return "" + (int) str.charAt(8);
		case 4:
			return "" + (int) str.charAt(9);
		case 5:
			return "" + GameApp.packCharPair(str.charAt(10), str.charAt(11));
		case 6:
			return "" + GameApp.packCharPair(str.charAt(12), str.charAt(13));
		case 7:
			return "" + (int) str.charAt(14) + "%";
		case 8:
			return "" + (int) str.charAt(15) + "%";
		case 9:
			return "" + GameApp.packCharPair(str.charAt(16), str.charAt(17));
		case 10:
			return "" + GameApp.packCharPair(str.charAt(18), str.charAt(19));
		case 11:
			return "" + GameApp.packCharPair(str.charAt(20), str.charAt(21));
		case 12: {
			char ch = str.charAt(22);
			String state;
			if (ch == '\0') {
				state = "";
			} else {
				state = "";
			}
			return state;
		}
		case 13: {
			int nameIdx = str.indexOf('\ufffe');
			return str.substring(nameIdx + 1, str.indexOf('\ufffe', nameIdx + 1));
		}
		case 14: {
			int tagIdx = str.indexOf('\ufffe', str.indexOf('\ufffe') + 1);
			String tag = str.substring(tagIdx + 1, str.indexOf('\ufffe', tagIdx + 1));
			if (!tag.equals("")) {
				tag = "=" + tag + "=";
			}
			return tag;
		}
		case 15: {
			int endIdx = str.lastIndexOf('\ufffe', str.lastIndexOf('\ufffe') - 1);
			return str.substring(str.lastIndexOf('\ufffe', endIdx - 1) + 1, endIdx);
		}
		case 16: {
			int endIdx = str.lastIndexOf('\ufffe');
			return str.substring(str.lastIndexOf('\ufffe', endIdx - 1) + 1, endIdx);
		}
		case 17:
			return str.substring(str.lastIndexOf('\ufffe') + 1);
		default:
			return "error";
		}
	}

	// 绘制桌位界面
	private void paintTable(Graphics graphics) {
		// Full redraw: the four tables of the page in a 2x2 grid of 64x56 cells, each with number,
		// game icon, seats, ready and waiting marks, and the cursor. Banners, menu, bottom bar and
		// clock are then drawn on top as their flags or scrolling require.
		if (!screenActive) {
			return;
		}
		if (repaintTable) {
			repaintTable = false;
			repaintCmd = true;
			repaintCmds = true;
			repaintTitle = true;

			// 绘制游戏桌
			graphics.setClip(0, 0, 128, 111);
			graphics.drawImage(background, 0, 0, 0);
			int offx = 20;
			int offy = 9;
			for (int tableIndex = tableFirstRow; tableIndex < tableEndRow; tableIndex++) {
				drawImageClipped(graphics, seatImage, offx, offy, 25, 25, 0);

				// 绘制桌子编号
				drawTableNumber(graphics, offx, offy, tableIndex);

				// 绘制桌子图标
				if (tableStatus[tableIndex] != -1) {
					// Icon frame 2 * id for a full table where everyone is ready, 2 * id + 1
					// otherwise.
					int iconID;
					if (tableStatus[tableIndex] >= 10000) {
						iconID = (tableStatus[tableIndex] - 10000) * 2;
					} else {
						iconID = tableStatus[tableIndex] * 2 + 1;
					}
					drawImageClipped(graphics, tableIcon, offx + 4, offy + 4, 16, 16, iconID);
				}

				// 绘制座位
				int seatPos = 0;
				int endx = 0;
				int endy = 0;
				// Seat 0 is left of the table, seat 2 right; seat 1 is on the right at two-seat
				// tables and below at three-seat tables.
				for (int colIndex = 0; colIndex < tableCols; colIndex++) {
					switch (colIndex) {
					case 0:
						seatPos = tableIndex * tableCols;
						endx = -22;
						endy = 0;
						break;
					case 1:
						seatPos = tableIndex * tableCols + 1;
						if (tableCols == 2) { // 两人桌
							endx = 22;
							endy = 0;
							break;
						}
						if (tableCols == 3) { // 三人桌
							endx = 0;
							endy = 27;
						}
						break;
					case 2:
						seatPos = tableIndex * tableCols + 2;
						endx = 22;
						endy = 0;
						break;
					default:
						break;
					}
					if (mySeat == tableIndex * tableCols + colIndex) {
						// 自己的座位画边框
						graphics.setColor(13243060);
						graphics.drawRect(offx + endx + 3, offy + endy + 1, 18, 18);
					}
					if (seatData[seatPos].equals("0")) {
						drawImageClipped(graphics, seatImage, offx + endx, offy + endy, 25, 25, 1);
					} else {
						int headX = endx + 3;
						int headY = endy + 1;
						drawEmoteText(graphics, offx + headX, offy + headY, fieldOf(seatData[seatPos], 2));
						drawLevelBars(graphics, offx + headX - 1, offy + headY, Integer.parseInt(fieldOf(seatData[seatPos], 9)));
						// The ready mark is drawn only while the table is not in the
						// full-and-ready state.
						if (tableStatus[tableIndex] < 10000 && Integer.parseInt(fieldOf(seatData[seatPos], 3)) == 2) {
							graphics.drawImage(readyIcon, offx + headX + 9, offy + headY - 5, 0);
						}
					}
					// 绘制座位光标
					if (tableIndex == seatRow * 2 + seatCol + tableFirstRow && colIndex == seatIndex && viewMode == 2) {
						if (!busy) {
							graphics.drawImage(arrowIcon, offx + endx + 4, offy + endy - 9, 0);
						}
						cursorX = offx + endx + 18 + 6;
						cursorY = offy + endy - 9;
						if (seatCol == 1) {
							cursorX = offx + endx - seatCellW - 6;
						}
					}

					// 绘制等待符号
					if ((tableIndex * tableCols + colIndex == mySeat || tableIndex * tableCols + colIndex == pendingSeat) && busy) {
						graphics.drawImage(waitingIcon, offx + endx + 6, offy + endy + 2, 0);
					}
				}

				// The red selection frame is drawn on the page's last table so no later table
				// covers it.
				if (tableIndex == tableEndRow - 1 && viewMode == 1) {
					graphics.setColor(0xff0000);
					graphics.drawRect(seatCol * 64 + 0, seatRow * 56 + 0, 63, 54);
				}
				// Tables alternate: an even index moves one cell right, an odd index wraps to the
				// next row.
				if (tableIndex % 2 != 0) {
					offy += 56;
					offx = 20;
				} else {
					offx += 64;
				}
			}
			resetClip(graphics);
		}

		// 绘制座位横幅信息
		int bannerY = 58;
		int bgClr = 0;
		// The banners go below the top row, at y=58, or at y=2 when the cursor is on the lower
		// row, so they do not cover the selected table.
		if (seatRow == 1) {
			bannerY -= 56;
		}
		if (!hintText.equals("")) {
			char idChar = hintText.charAt(0);
			switch (idChar) {
			case 0:
				bgClr = 2894892;
				break;
			case 1:
				bgClr = 16711680;
				break;
			case 2:
				bgClr = 16711935;
				break;
			case 3:
				bgClr = 16737792;
				break;
			case 4:
				bgClr = 10027263;
				break;
			case 5:
				bgClr = 255;
				break;
			case 6:
				bgClr = 3373149;
				break;
			case 7:
				bgClr = 6924587;
				break;
			default:
				bgClr = 2894892;
				break;
			}
			// The hint banner is drawn every frame because it scrolls, and the menu is marked for
			// redraw so it stays on top.
			drawBannerText(graphics, 0, bannerY, 128, 22, 16777096, bgClr, 0, hintText.substring(1));
			repaintCmd = true;
		}
		if (!noticeText.equals("")) {
			if (noticeText.substring(0, Math.min(5, noticeText.length())).indexOf("") != -1) {
				drawBannerText(graphics, 0, bannerY + 27, 128, 22, 16744132, 2694789, 1, noticeText);
			} else {
				drawBannerText(graphics, 0, bannerY + 27, 128, 22, 4011130, 16772919, 2, noticeText);
			}
			repaintCmd = true;
		}

		// 绘制菜单
		if (cmdOpen && repaintCmd) {
			repaintCmd = false;

			int titleH = fontHeight + 10;
			int cmdCount = cmdItems.length;
			int cmdH = cmdCount * (fontHeight + 2) + 10;
			int cmdX = 0 + 43 * cmdMode;
			int cmdY = 108 - titleH + 3 - (cmdCount * (fontHeight + 2) + 3);
			int textX = cmdX;
			textX += seatCellW / 2;
			if (cmdMode == 2) {
				textX -= seatCellW - 43;
				cmdX -= seatCellW - 43;
			}
			int cmdStart = cmdY;
			drawPanel(graphics, cmdX, cmdY, seatCellW, cmdH, 16777215, -1, -1);
			for (int i = 0; i < cmdCount; ++i) {
				if (i == cmdSel) {
					graphics.setColor(5353471);
					graphics.fillRect(cmdX + 3, cmdStart + 3, seatCellW - 6, fontHeight + 2);
					graphics.setColor(16777215);
				} else {
					graphics.setColor(4480971);
				}
				graphics.drawString(cmdItems[i], textX, cmdStart + 4, Graphics.HCENTER | Graphics.TOP);
				cmdStart += fontHeight + 2;
			}
			// 菜单页标签
			int menuStart = 0;
			int menuY = 108 - titleH + 3;
			for (int idx = 0; idx < 3; ++idx) {
				int panClr, textClr, strokeClr;
				if (idx == cmdMode) {
					panClr = 8048635;
					textClr = 16777215;
					strokeClr = 8398718;
				} else {
					panClr = 16777215;
					textClr = 4293601;
					strokeClr = 12247550;
				}
				drawPanel(graphics, menuStart, menuY, 43, titleH, panClr, -1, -1);
				drawOutlinedLabel(graphics, textClr, strokeClr, strokeClr, tabLabels[idx], menuStart + 21, menuY + 5 + fontHeight / 2, Graphics.HCENTER | Graphics.TOP);
				menuStart += 43;
			}
		} else if (!cmdOpen && repaintCmds && viewMode == 2) { // 绘制座位命令
			repaintCmds = false;
			if (seatCmds != null) {
				int seatCmdCount = seatCmds.length;
				int panClr = 5941987;
				int edgeClr = 1925570;
				int textClr = 16777215;
				int cmdY = cursorY;
				for (int idx = 0; idx < seatCmdCount; ++idx) {
					if (idx == seatCmdSel) {
						bgClr = 8048635;
					} else {
						bgClr = 16777215;
					}
					graphics.setColor(bgClr);
					graphics.fillRect(cursorX, cmdY, seatCellW, fontHeight + 6);
					graphics.setColor(panClr);
					graphics.drawRect(cursorX, cmdY, seatCellW, fontHeight + 5);
					drawOutlinedLabel(graphics, edgeClr, textClr, textClr, seatCmds[idx], cursorX + seatCellW / 2 + 1, cmdY + fontHeight / 2 + 3, Graphics.HCENTER | Graphics.TOP);
					cmdY += fontHeight + 5;
				}
			}
		}

		// 绘制底栏
		if (repaintTitle) {
			repaintTitle = false;
			drawStatusFrame(graphics, 0, 2);
			if (bubbleText.equals("")) {
				drawOutlinedLabel(graphics, 16056481, 16777215, 16777215, roomName, 64, 111 + 10, Graphics.HCENTER | Graphics.TOP);
			}
		}

		// 绘制底栏滚动信息
		if (!bubbleText.equals("")) {
			graphics.setClip(16, 111 + 4, 96, 13);
			graphics.setColor(4293601);
			graphics.fillRect(16, 111 + 4, 96, 13);
			char typeFlag = bubbleText.charAt(0);
			if (typeFlag == 0) {
				graphics.setColor(16777215);
				drawCenteredText(graphics, bubbleText.substring(1), bubbleX, 121, false);
			} else if (typeFlag == 1) {
				drawOutlinedLabel(graphics, 26316, 16777215, 16777215, bubbleText.substring(1), bubbleX, 121, 0);
			} else if (typeFlag == 2) {
				drawOutlinedLabel(graphics, 16711680, 16777215, 16777215, bubbleText.substring(1), bubbleX, 121, 0);
			}
			resetClip(graphics);
		}
		// 绘制时间
		if (showClock) {
			Calendar cClock = Calendar.getInstance();
			int hour = cClock.get(Calendar.HOUR_OF_DAY);
			int minute = cClock.get(Calendar.MINUTE);
			drawTag(graphics, "" + hour + " : " + minute, 64, 0, 6291882, 16777215, 4293601, 7842550, 1925570, 5);
		}
	}

	// 绘制滚动横幅
	static void drawBannerText(Graphics graphics, int panX, int panY, int panW, int panH, int bgColor, int textColor, int bannerKind, String text) {
		// Draws a banner and its scrolling text. A banner taller than 18 pixels gets a two-line
		// frame. The text x comes from static fields by bannerKind: 0 hintX, 1 and 2 noticeX, 10
		// BaseScreen.topTickerX, 11 and 12 BaseScreen.bottomTickerX.
		graphics.setClip(panX, panY, panW, panH);
		if (panH > 18) {
			graphics.setColor(4480971);
			graphics.drawRect(panX, panY, panW - 1, panH - 1);
			graphics.setColor(12438006);
			graphics.drawRect(panX, panY + 1, panW - 1, panH - 3);
			graphics.setColor(bgColor);
			graphics.fillRect(panX, panY + 2, panW, panH - 4);
		} else {
			graphics.setColor(bgColor);
			graphics.fillRect(panX, panY, panW, panH);
		}
		// 绘制文字
		graphics.setColor(textColor);
		int txtx = 0;
		if (bannerKind == 0) {
			txtx = hintX;
		} else if (bannerKind == 1 || bannerKind == 2) {
			txtx = noticeX;
		} else if (bannerKind == 10) {
			txtx = BaseScreen.topTickerX;
		} else if (bannerKind == 11 || bannerKind == 12) {
			txtx = BaseScreen.bottomTickerX;
		}
		// The first char is a style flag: for kinds other than 0 and 10, flag 1 or 2 draws the
		// rest outlined in a colour; flag 0 or 3 draws the rest plain; kinds 0 and 10 with any
		// other flag draw the whole text plain.
		char levelChar = text.charAt(0);
		if (levelChar != 0 && levelChar != 3 && bannerKind != 0 && bannerKind != 10) {
			if (levelChar == 1) {
				drawOutlinedLabel(graphics, 26316, 16777215, 16777215, text.substring(1), txtx, panY + panH / 2, 0);
			} else if (levelChar == 2) {
				drawOutlinedLabel(graphics, 16711680, 16777215, 16777215, text.substring(1), txtx, panY + panH / 2, 0);
			}
		} else if (levelChar != 0 && levelChar != 3) {
			drawCenteredText(graphics, text, txtx, panY + panH / 2, false);
		} else {
			drawCenteredText(graphics, text.substring(1), txtx, panY + panH / 2, false);
		}
		// 绘制图标
		graphics.setColor(bgColor);
		if (panH > 18) {
			graphics.fillRect(panX, panY + 2, 19, panH - 4);
		} else {
			graphics.fillRect(panX, panY, 19, panH);
		}
		int iconIdx = bannerKind;
		if (bannerKind >= 10) {
			iconIdx -= 10;
		}
		if (panH > 18) {
			drawImageClipped(graphics, scrollIcon, panX + 2, panY + 4, 15, 15, iconIdx);
		} else {
			drawImageClipped(graphics, scrollIcon, panX + 2, panY, 15, 15, iconIdx);
		}
		resetClip(graphics);
	}

	// 绘制头像字符
	static void drawEmoteText(Graphics graphics, int x, int y, String text) {
		int textLen = text.length();
		char ch;
		for (int idx = 0; idx < textLen; idx++) {
			ch = text.charAt(idx);
			if (ch < 64000) {
				drawImageClipped(graphics, symbolSheet, x, y, 18, 18, ch);
			} else if (ch > 64000) {
				drawImageClipped(graphics, GameApp.extraHeadpicImage, x, y, 18, 18, ch - 64001);
			}
		}
	}

	// 绘制玩家等级条
	static void drawLevelBars(Graphics graphics, int sx, int sy, int level) {
		// Colour is tier / 3 and the bar count tier % 3 + 1, capped at 3 from tier 30. Example:
		// tier 7 gives colour 2 with 2 bars. The 18x7 box sits 8 pixels above the given y.
		int tier = GameApp.levelTier(level);
		int colorIdx = tier / 3;
		int barCount = tier % 3 + 1;
		if (tier >= 30) {
			barCount = 3;
		}
		// 绘制边框，长18像素，宽7像素
		sx += 1;
		sy -= 8;
		graphics.setColor(16777215);
		graphics.fillRect(sx + 1, sy + 1, 16, 5);
		graphics.setColor(7960953);
		graphics.fillRect(sx + 1, sy, 16, 1);
		graphics.fillRect(sx, sy + 1, 1, 5);
		graphics.fillRect(sx + 1, sy + 6, 16, 1);
		graphics.fillRect(sx + 17, sy + 1, 1, 5);
		switch (colorIdx) {
		case 0:
			graphics.setColor(9803157);
			break;
		case 1:
			graphics.setColor(11075328);
			break;
		case 2:
			graphics.setColor(2935298);
			break;
		case 3:
			graphics.setColor(170334);
			break;
		case 4:
			graphics.setColor(49663);
			break;
		case 5:
			graphics.setColor(26367);
			break;
		case 6:
			graphics.setColor(6357188);
			break;
		case 7:
			graphics.setColor(14811594);
			break;
		case 8:
			graphics.setColor(13631745);
			break;
		case 9:
			graphics.setColor(16734720);
			break;
		case 10:
			graphics.setColor(0);
			break;
		default:
			graphics.setColor(0);
			break;
		}
		sx += 2;
		sy += 2; // 绘制等级格
		for (int idx = 0; idx < barCount; idx++) {
			graphics.fillRect(sx, sy, 4, 3);
			sx += 5;
		}
	}

	// 显示桌子编号
	private void drawTableNumber(Graphics graphics, int sx, int sy, int id) {
		// Shows the 1-based number with 5x7 digit frames, starting 10 pixels in for one digit and
		// 7 for two.
		id += 1;
		if (id < 10) {
			sx += 10;
		} else {
			sx += 7;
		}
		sy -= 7;
		String strID = "" + id;
		int idLen = strID.length();
		for (int idx = 0; idx < idLen; idx++) {
			drawImageClipped(graphics, digitImage, sx, sy, 5, 7, Integer.parseInt(strID.substring(idx, idx + 1)));
			sx += 5;
		}
	}

	// 初始化房间选择
	private void loadRoomSelect() {
		// Parses serverInfo into gameList (game headers) and gameRooms (room records per game).
		// Header chars: 0 a code where 99 is special, 1 the game id, 2 a value shown on screen, 3
		// the room count, then the name.
		gameIcons = GameApp.loadGameiconImage();
		serverInfoIcon = loadImage("server_info");
		roomIconImg = loadImage("room_icon");
		buttonIconImg = loadImage("button_icon");
		scrolling = false;
		scrollFrame = 0;
		scrollOffset = 0;
		scrollUp = false;
		scrollDown = false;
		roomTop = 0;
		roomCursor = 0;
		char gameCount = serverInfo.charAt(0);
		gameList = new String[gameCount];
		gameRooms = new String[gameCount][];
		int gameStart = 1;
		for (int i = 0; i < gameCount; ++i) {
			// 读取游戏信息
			int gameEnd = serverInfo.indexOf('\uffff', gameStart);
			String gameStr = serverInfo.substring(gameStart, gameEnd);
			int sepIdx = gameStr.indexOf('\ufffe');
			gameList[i] = gameStr.substring(0, sepIdx);
			// topGame is set one before the current game so that game lands in the selected second
			// slot.
			if (gameList[i].charAt(1) == GameApp.currentGameId) { // 当前游戏显示在第二个位置
				topGame = (byte) (i - 1);
				if (topGame < 0) {
					topGame += gameCount;
				}
			}
			// 读取该游戏的房间列表
			char roomCount = gameStr.charAt(3);
			String[] roomList = new String[roomCount];
			String roomText = gameStr.substring(sepIdx + 1);
			int roomStart = 0;
			for (int idx = 0; idx < roomCount; ++idx) {
				int roomEnd = roomText.indexOf('\ufffe', roomStart);
				roomList[idx] = roomText.substring(roomStart, roomEnd);
				roomStart = roomEnd + 1;
			}
			gameRooms[i] = roomList;
			gameStart = gameEnd + 1;
		}

		// 把编号为99的项移到当前游戏之后
		int ownIdx = 0;
		int lastIdx = 0;
		for (int i = 0; i < gameList.length; ++i) {
			if (Integer.parseInt(gameField(gameList[i], 2)) == GameApp.currentGameId) {
				ownIdx = i;
			} else if (Integer.parseInt(gameField(gameList[i], 1)) == 99) {
				lastIdx = i;
			}
		}
		// The entry with code 99 is swapped into the slot right after the current game, together
		// with its room list so both arrays stay aligned.
		int swapIdx = ownIdx + 1;
		if (swapIdx >= gameList.length) {
			swapIdx = 0;
		}
		String gameStr = gameList[swapIdx];
		gameList[swapIdx] = gameList[lastIdx];
		gameList[lastIdx] = gameStr;

		String[] roomList = gameRooms[swapIdx];
		gameRooms[swapIdx] = gameRooms[lastIdx];
		gameRooms[lastIdx] = roomList;
		// 记录需要重绘界面
		repaintGameWheel = true;
		repaintRooms = true;
		roomSelActive = true;
	}

	// 清理界面
	private void unloadRoomSelect() {
		gameIcons = null;
		serverInfoIcon = null;
		roomIconImg = null;
		buttonIconImg = null;
		gameList = null;
		gameRooms = null;
		roomSelActive = false;
	}

	// 房间选择刷新
	private void updateRoomSelect() {
		// While scrolling, input is ignored and the 8-frame animation runs; otherwise keys move
		// the game wheel, move among rooms, or enter the selected room.
		if (!roomSelActive) {
			return;
		}
		if (scrolling) { // 滚动游戏列表
			// keyUp sets scrollDown: topGame moves back at once and the icons start 18 pixels up,
			// then slide down 3 pixels per frame to 0. scrollUp slides them up 3 pixels per frame
			// for six frames, and topGame moves forward on frame 7. Frame 8 ends the scroll and
			// redraws the room area.
			if (scrollDown && scrollFrame == 0) {
				topGame--;
				if (topGame < 0) {
					topGame = (byte) (gameList.length - 1);
				}
				scrollOffset -= 18;
			}
			scrollFrame++;
			if (scrollFrame > 7) { // 滚动完成
				scrollFrame = 0;
				scrolling = false;
				repaintRooms = true;
			} else if (scrollFrame > 6) {
				scrollOffset = 0;
				if (scrollUp) {
					topGame++;
					if (topGame > gameList.length - 1) {
						topGame = 0;
					}
				}
				scrollUp = false;
				scrollDown = false;
				roomTop = 0;
				roomCursor = 0;
			} else if (scrollUp) {
				scrollOffset -= 3;
			} else if (scrollDown) {
				scrollOffset += 3;
			}
			repaintGameWheel = true;
		} else {
			// The selected game is the one after topGame, wrapped.
			int gameIndex = topGame;
			for (int idx = 0; idx < 1; idx++) {
				gameIndex++;
				if (gameIndex > gameList.length - 1) {
					gameIndex = 0;
				}
			}
			if (keyUp) {
				scrollDown = true;
				scrolling = true;
			} else if (keyDown) {
				scrollUp = true;
				scrolling = true;
			} else if (keyLeft) {
				roomCursor--;
				if (roomCursor < 0) {
					roomCursor = 0;
					if (roomTop > 0) {
						roomTop--;
						if (roomTop < 0) {
							roomTop = 0;
						}
					}
				}
				this.repaintRooms = true;
				keyLeft = false;
			} else if (keyRight) {
				roomCursor++;
				int maxRooms = gameRooms[gameIndex].length;
				if (maxRooms > 4) {
					maxRooms = 4;
				}
				if (roomCursor > maxRooms - 1) {
					roomCursor = (byte) (maxRooms - 1);
					if (roomTop + 4 <= gameRooms[gameIndex].length - 1) {
						roomTop++;
					}
				}
				this.repaintRooms = true;
				keyRight = false;
			} else if (!keyFire && !keyLeftSoft) {
				if (keyRightSoft) {
					showInfo((byte) 2);
				}
			} else {
				// A room with status 100 cannot be entered; otherwise entry needs the room's
				// minimum level or, failing that, its minimum score.
				boolean allowEnter = false;
				int roomStateVal = Integer.parseInt(roomField(gameRooms[gameIndex][roomTop + roomCursor], 6));
				int minScore = Integer.parseInt(roomField(gameRooms[gameIndex][roomTop + roomCursor], 2));
				int minLevel = Integer.parseInt(roomField(gameRooms[gameIndex][roomTop + roomCursor], 7));
				if (roomStateVal == 100) {
					showPopup("该房间维护中,暂时不能进入,请选择其他的房间!", (byte) 1);
				} else if (GameApp.currentLevel >= minLevel) {
					allowEnter = true;
				} else if (GameApp.points >= minScore) {
					allowEnter = true;
				} else {
					showPopup("您的分数没有达到进入该房间的要求,请选择其他的房间!", (byte) 1);
				}
				if (allowEnter) {
					// Room name, game id, room type and the magic flag (field 5 equal to "0") are
					// stored before the enter request is sent with the room id as one char.
					roomName = roomField(gameRooms[gameIndex][roomTop + roomCursor], 9);
					roomGameId = Integer.parseInt(gameField(gameList[gameIndex], 2));
					GameApp.roomType = Integer.parseInt(roomField(gameRooms[gameIndex][roomTop + roomCursor], 8));
					if (roomField(gameRooms[gameIndex][roomTop + roomCursor], 5).equals("0")) {
						GameApp.magicEnabled = true;
					} else {
						GameApp.magicEnabled = false;
					}
					int enterId = Integer.parseInt(roomField(gameRooms[gameIndex][roomTop + roomCursor], 1));
					statusText = "..." + roomName + "...";
					GameApp.switchScreen(2); // 先显示载入界面, 以免回应先到
					GameApp.sendCommand("20080" + (char) enterId);
				}
				resetKeys(false);
			}
		}
		// Held keys are kept so a held arrow scrolls again on the next frame.
		resetKeys(true);
	}

	/**
	 * Game header fields: 1-3 are char codes as decimal strings, 4 is the name from index 4;
	 * column 2 is the game id compared with GameApp.currentGameId.
	 */
	private static String gameField(String str, int column) {
		switch (column) {
		case 1:
			return "" + (int) str.charAt(0);
		case 2:
			return "" + (int) str.charAt(1);
		case 3:
			return "" + (int) str.charAt(2);
		case 4:
			return str.substring(4);
		default:
			return "error";
		}
	}

	/**
	 * Room record fields: 1-8 are char codes as decimal strings, 9 the name from index 8. Used
	 * here: 1 id, 2 minimum score, 3 and 4 shown as a pair, 5 flag, 6 status (10, 20, 100), 7
	 * minimum level, 8 room type.
	 */
	private static String roomField(String str, int column) {
		switch (column) {
		case 1:
			return "" + (int) str.charAt(0);
		case 2:
			return "" + (int) str.charAt(1);
		case 3:
			return "" + (int) str.charAt(2);
		case 4:
			return "" + (int) str.charAt(3);
		case 5:
			return "" + (int) str.charAt(4);
		case 6:
			return "" + (int) str.charAt(5);
		case 7:
			return "" + (int) str.charAt(6);
		case 8:
			return "" + (int) str.charAt(7);
		case 9:
			return str.substring(8);
		default:
			return "error";
		}
	}

	// 绘制房间选择
	private void paintRoomSelect(Graphics graphics) {
		// The room area redraws only on its flag, the game wheel on its own flag while it scrolls;
		// the two buttons are drawn every frame.
		if (!roomSelActive) {
			return;
		}
		if (this.repaintRooms) {
			repaintRooms = false;
			graphics.setClip(22, 0, 106, 128);
			graphics.drawImage(background, 0, 0, 0);
			resetClip(graphics);
			graphics.setColor(3880874);
			graphics.fillRect(22, 24, 106, 18);
			graphics.setColor(16777215);
			graphics.drawLine(22, 25, 128, 25);
			graphics.drawLine(22, 40, 128, 40);
			graphics.setColor(16760398);
			graphics.fillRect(22, 27, 106, 12);
			// During a down scroll topGame has already moved back, so one is added to keep the old
			// game's details until the scroll ends; past the end the index wraps.
			int selIndex = topGame + 1;
			if (scrolling && scrollDown) {
				selIndex++;
			}
			if (selIndex > gameList.length - 1) {
				selIndex = topGame + 1 - gameList.length;
				if (scrolling && scrollDown) {
					selIndex++;
				}
			}
			if (Integer.parseInt(gameField(gameList[selIndex], 2)) == GameApp.currentGameId) {
				drawOutlinedText(graphics, 13238794, 16777215, 16777215, gameField(gameList[selIndex], 4), 24, 1, 0);
			} else {
				drawOutlinedText(graphics, 16777215, 3880874, 3880874, gameField(gameList[selIndex], 4), 24, 1, 0);
			}
			drawPanel(graphics, 88, 2, 39, 20, 16777215, -1, 11842740);
			drawImageClipped(graphics, serverInfoIcon, 111, 6, 12, 11, 3);
			drawOutlinedLabel(graphics, 16777215, 3880874, 3880874, gameField(gameList[selIndex], 3), 101, 12, Graphics.HCENTER | Graphics.TOP);

			// 绘制房间图标
			int roomX = 34;
			int iconType = 0;
			int roomIdx = this.roomTop;
			int maxRooms = gameRooms[selIndex].length;
			if (maxRooms > 4) {
				maxRooms = 4;
			}
			// Room icon frames: status 10 gives 1, 20 gives 0, 100 gives 2, plus 3 when field 5 is
			// 1; visible rooms wrap to the start of the list.
			for (int idx = 0; idx < maxRooms; idx++) {
				if (idx == roomCursor) {
					graphics.setColor(16777215);
					graphics.drawRect(roomX - 1, 25, 17, 15);
					graphics.setColor(5929723);
					graphics.fillRect(roomX, 26, 16, 14);
				}
				int gameStarted = Integer.parseInt(roomField(gameRooms[selIndex][roomIdx], 5));
				int roomStatus = Integer.parseInt(roomField(gameRooms[selIndex][roomIdx], 6));
				switch (roomStatus) {
				case 10:
					iconType = 1;
					break;
				case 20:
					iconType = 0;
					break;
				case 100:
					iconType = 2;
					break;
				default:
					break;
				}
				if (gameStarted == 1) {
					iconType += 3;
				}
				drawImageClipped(graphics, roomIconImg, roomX, 26, 16, 16, iconType);
				roomIdx++;
				if (roomIdx > gameRooms[selIndex].length - 1) {
					roomIdx = 0;
				}
				roomX += 21;
			}
			// 绘制滚动箭头
			if (roomTop > 0) {
				drawImageClipped(graphics, arrowImage, 22, 28, 11, 11, 3);
			}
			if (roomTop + 4 <= gameRooms[selIndex].length - 1 && gameRooms[selIndex].length - 1 >= 4) {
				drawImageClipped(graphics, arrowImage, 118, 28, 11, 11, 2);
			}
			// 绘制房间名称
			int roomSel = roomCursor + roomTop;
			drawOutlinedText(graphics, 16777215, 3880874, 3880874, roomField(gameRooms[selIndex][roomSel], 9), 75, 44, Graphics.HCENTER | Graphics.TOP);
			// 绘制房间信息
			drawPanel(graphics, 24, 58, 102, 68, 16777215, -1, 11842740);
			int detailY = 64;
			int statusIcon = Integer.parseInt(roomField(gameRooms[selIndex][roomSel], 6));
			String statusLabel = null;
			switch (statusIcon) {
			case 10:
				statusIcon = 0;
				statusLabel = "";
				break;
			case 20:
				statusIcon = 1;
				statusLabel = "";
				break;
			case 100:
				statusIcon = 2;
				statusLabel = "";
				break;
			default:
				break;
			}
			drawImageClipped(graphics, serverInfoIcon, 30, detailY, 12, 11, statusIcon);
			graphics.setColor(3880874);
			graphics.drawString(statusLabel, 44, detailY, 0);
			detailY += fontHeight;
			graphics.drawString("" + roomField(gameRooms[selIndex][roomSel], 3) + "/" + roomField(gameRooms[selIndex][roomSel], 4), 30, detailY, 0);
			detailY += fontHeight;
			graphics.drawString("" + roomField(gameRooms[selIndex][roomSel], 2) + "", 30, detailY, 0);
			detailY += fontHeight;
			String locked;
			if (roomField(gameRooms[selIndex][roomSel], 5).equals("0")) {
				locked = "";
			} else {
				locked = "";
			}
			graphics.drawString("" + locked, 30, detailY, 0);
		}
		if (repaintGameWheel) { // 绘制左侧游戏列表
			repaintGameWheel = false;
			graphics.setColor(3880874);
			graphics.fillRect(0, 0, 22, 128);
			graphics.setColor(16777215);
			graphics.drawLine(1, 0, 1, 128);
			graphics.drawLine(20, 0, 20, 128);
			graphics.setColor(4480971);
			graphics.fillRect(3, 0, 16, 128);
			graphics.setColor(5929723);
			for (int idx = 0; idx + 2 < 128; idx += 3) {
				graphics.fillRect(4, idx, 14, 2);
			}
			// Up to six icons 20 pixels apart, shifted by scrollOffset; the second slot shows the
			// selected frame 2 * id and the rest 2 * id + 1, and while scrolling all are drawn
			// unselected.
			int gameIconY = 5;
			int gameIndex = topGame;
			int gameCount = gameList.length;
			if (gameCount > 6) {
				gameCount = 6;
			}
			for (int idx = 0; idx < gameCount; idx++) {
				int frame = Integer.parseInt(gameField(gameList[gameIndex], 2));
				if (idx == 1 && !scrolling) { // 当前选中项
					frame *= 2;
				} else {
					frame = frame * 2 + 1;
				}
				drawImageClipped(graphics, gameIcons, 3, gameIconY + scrollOffset, 16, 16, frame);
				gameIndex++;
				if (gameIndex > gameList.length - 1) {
					gameIndex = 0;
				}
				gameIconY += 20;
			}
		}
		// 绘制底部按钮
		drawImageClipped(graphics, buttonIconImg, 2, 114, 13, 12, 1);
		drawImageClipped(graphics, buttonIconImg, 113, 114, 13, 12, 2);
	}

	// 初始化服务器选择
	private void loadServerSelect() {
		// Splits the server list into records and shows the first page of up to three; serverList
		// loses its count char here and unloadServerSelect nulls it, so each visit needs a freshly
		// received list.
		serverInfoImg = loadImage("server_info");
		serverButtonIcon = loadImage("button_icon");
		byte serverCount = (byte) serverList.charAt(0);
		serverList = serverList.substring(1);
		servers = new String[serverCount];
		int oldIdx = 0;
		int newIdx = 0;
		for (int idx = 0; idx < serverCount; ++idx) {
			newIdx = serverList.indexOf('\uffff', oldIdx);
			servers[idx] = serverList.substring(oldIdx, newIdx);
			oldIdx = newIdx + 1;
		}
		serverListStart = 0;
		if (serverCount < 3) {
			serverListEnd = serverCount;
		} else {
			serverListEnd = 3;
		}
		serverSel = 0;
		serverTick = 0;
		repaintServersBoth = true;
		repaintServerItems = true;
	}

	// 清理
	private void unloadServerSelect() {
		serverInfoImg = null;
		serverButtonIcon = null;
		serverList = null;
		servers = null;
	}

	// 选择服务器
	private void updateServerSelect() {
		// Up/down move within a page of three and page at its edges; fire or the left soft key
		// connects to the selected server unless its status is 100.
		serverTick++;
		if (serverTick == 5) {
			repaintServersBoth = true;
			repaintServerItems = true;
		} else if (serverTick > 10) {
			serverTick = 0;
		}
		if (keyUp) {
			serverSel--;
			if (serverSel < 0) {
				if (serverListStart > 0) {
					serverListStart -= 3;
					serverListEnd = (byte) (serverListStart + 3);
					serverSel = 2;
					repaintServersBoth = true;
				} else {
					serverSel = 0;
				}
			}
			repaintServerItems = true;
		} else if (keyDown) {
			serverSel++;
			// At the last page the cursor stops on its last row; otherwise moving past row 2 opens
			// the next page, whose end is clamped. With 7 servers the pages are 0-2, 3-5 and 6.
			if (serverSel >= serverListEnd - serverListStart && serverListEnd == servers.length) {
				serverSel--;
			} else if (serverSel > 2 && serverListEnd < servers.length) {
				serverListStart += 3;
				serverListEnd += 3;
				if (serverListEnd > servers.length) {
					serverListEnd = (byte) servers.length;
				}
				serverSel = 0;
				repaintServersBoth = true;
			}
			repaintServerItems = true;
		} else if (keyRightSoft) {
			showInfo((byte) 2);
		} else if (keyFire || keyLeftSoft) {
			// 连接服务器
			if (!serverField(servers[serverSel + serverListStart], 3).equals("100")) {
				// Network mode 0 builds a socket address from field 4 and port field 6; other
				// modes build an HTTP address from field 4, port field 7 and path field 0.
				int netOption = GameApp.loadNetValue();
				if (netOption == 0) {
					serverUrl = "socket://" + serverField(servers[serverSel + serverListStart], 4) + ":" + serverField(servers[serverSel + serverListStart], 6);
				} else {
					serverUrl = "http://" + serverField(servers[serverSel + serverListStart], 4) + ":" + serverField(servers[serverSel + serverListStart], 7) + "/" + serverField(servers[serverSel + serverListStart], 0) + "/httpservletmain";
				}
				statusText = "" + serverField(servers[serverSel + serverListStart], 1) + "]...";
				GameApp.switchScreen(2);
				netOption = GameApp.loadNetValue();
				if (netOption == 0) {
					GameApp.socketConnection = ServerConnection.getInstance(serverUrl);
				} else {
					GameApp.sessionHandler = NetworkClient.getInstance(serverUrl);
					GameApp.sessionHandler.start();
				}
				serverUrl = null;
			} else {
				showPopup("该服务器维护中,暂时不能进入,请选择其他的服务器!", (byte) 1);
			}
		}
		resetKeys(false);
	}

	// 读取服务器数据中的字段
	private static String serverField(String str, int column) {
		int p1 = str.indexOf('\ufffe');
		int p2 = str.indexOf('\ufffe', p1 + 1);
		int p3 = str.indexOf('\ufffe', p2 + 1);
		switch (column) {
		case 0:
			return str.substring(0, p1);
		case 1:
			return str.substring(p1 + 1, p2 - 2);
		case 2:
			return "" + (int) str.charAt(p2 - 2);
		case 3:
			return "" + (int) str.charAt(p2 - 1);
		case 4:
			return str.substring(p2 + 1, p3);
		case 5:
			return "" + (int) str.charAt(p3 + 1);
		case 6:
			return "" + (int) str.charAt(p3 + 2);
		case 7:
			return "" + (int) str.charAt(p3 + 3);
		default:
			return "error";
		}
	}

	// 绘制服务器选择
	private void paintServerSelect(Graphics graphics) {
		// Rows are 28 pixels high at a 30-pixel pitch from y=31, with a status icon (frames 0-2
		// for status 10, 20, 100) and field 2 beside icon frame 3.
		if (this.repaintServersBoth) {
			this.repaintServersBoth = false;
			graphics.drawImage(this.background, 0, 0, 0);
			drawTag(graphics, "", 0, 0, 6291882, 16777215, 4293601, 7842550, 1925570, 1);
		}

		if (repaintServerItems) {
			repaintServerItems = false;

			// 绘制服务器目录
			String text = null;
			int fillColor, textColor;
			int itemY = 31;
			int j = 0;
			for (int i = serverListStart; i < serverListEnd; ++i) {
				if (serverSel == j) {
					fillColor = 8048635;
					textColor = 1925570;
				} else {
					fillColor = 16777215;
					textColor = 3880874;
				}
				graphics.setColor(fillColor);
				graphics.fillRect(2, itemY, 124, 28);
				graphics.setColor(5941987);
				graphics.drawRect(2, itemY, 123, 27);
				graphics.setColor(12438006);
				graphics.fillRect(3, itemY + 14, 122, 1);

				// 绘制服务器名称
				graphics.setColor(textColor);
				graphics.drawString(serverField(servers[i], 1), 64, itemY + 2, Graphics.HCENTER | Graphics.TOP);

				// 绘制服务器状态
				int levelIndex = Integer.parseInt(serverField(servers[i], 3));
				switch (levelIndex) {
				case 10:
					levelIndex = 0;
					text = "";
					break;
				case 20:
					levelIndex = 1;
					text = "";
					break;
				case 100:
					levelIndex = 2;
					text = "";
					break;
				default:
					break;
				}
				drawImageClipped(graphics, serverInfoImg, 5, itemY + 16, 12, 11, levelIndex);
				graphics.drawString(text, 20, itemY + 16, 0);
				drawImageClipped(graphics, serverInfoImg, 70, itemY + 16, 12, 11, 3);
				graphics.drawString(serverField(servers[i], 2), 85, itemY + 16, 0);
				itemY += 30;
				++j;
			}
			// 绘制底部按钮
			drawImageClipped(graphics, serverButtonIcon, 2, 114, 13, 12, 1);
			drawImageClipped(graphics, serverButtonIcon, 113, 114, 13, 12, 2);
		}
		// 绘制闪烁的滚动箭头
		if (this.serverListStart > 0 && this.serverTick < 5) {
			drawImageClipped(graphics, arrowImage, 59, 20, 11, 11, 0);
		}
		if (this.serverListEnd < servers.length && serverTick < 5) {
			drawImageClipped(graphics, arrowImage, 59, 118, 11, 11, 1);
		}
	}

	// 初始化用户注册
	private void loadRegister() {
		// The face frame and option frames depend on the chosen sex; each row starts on its first
		// option and the two extra slots are unused.
		regHead = loadImage("head_show");
		regFields = new String[3];
		regFields[0] = "";
		regFields[1] = "";
		regFields[2] = "";
		regValues = new byte[6];
		regRow = 0;
		regAnim = 0;
		regDir = -1;
		if (regSexSel == 0) { // 每种性别 10 帧: 脸 + 三行部件各 3 帧
			regValues[0] = 0;
			regOptions = new byte[][] { { 1, 2, 3 }, { 4, 5, 6 }, { 7, 8, 9 } };
		} else {
			regValues[0] = 10;
			regOptions = new byte[][] { { 11, 12, 13 }, { 14, 15, 16 }, { 17, 18, 19 } };
		}
		regValues[4] = -1;
		regValues[5] = -1;

		repaintRegister = true;
		repaintRegisterRows = true;
	}

	// 清理
	private void unloadRegister() {
		regHead = null;
		regValues = null;
		regOptions = null;
		regFields = null;
		regAccount = null;
		regNickname = null;
		regSex = null;
		regPassword = null;
	}

	// 用户注册刷新
	private void updateRegister() {
		// While an arrow is highlighted (three frames) input waits. Up/down choose the avatar row,
		// left/right cycle its option with wrap-around.
		if (regDir != -1) { // 播放箭头动画
			regAnim++;
			if (regAnim > 2) {
				regAnim = 0;
				regDir = -1;
			}
		} else if (keyUp) {
			regRow--;
			if (regRow < 0) {
				regRow = 2;
			}
			regDir = 0;
			repaintRegisterRows = true;
		} else if (keyDown) {
			regRow++;
			if (regRow > 2) {
				regRow = 0;
			}
			regDir = 1;
			repaintRegisterRows = true;
		} else if (keyLeft) {
			byte num = regValues[regRow + 1];
			if (num > 0) {
				regValues[regRow + 1]--;
			} else {
				regValues[regRow + 1] = (byte) (regOptions[regRow].length - 1);
			}
			regDir = 3;
			repaintRegisterRows = true;
		} else if (keyRight) {
			byte num = regValues[regRow + 1];
			if (num < regOptions[regRow].length - 1) {
				regValues[regRow + 1]++;
			} else {
				regValues[regRow + 1] = 0;
			}
			regDir = 2;
			repaintRegisterRows = true;
		} else if (keyRightSoft) {
			GameApp.switchScreen(8);
		} else if (keyFire || keyLeftSoft) {
			// 注册用户
			GameApp.account = this.regAccount;
			GameApp.password = this.regPassword;
			GameApp.nickname = this.regNickname;
			GameApp.sexText = this.regSex;
			int sex = 0;
			if (regSexSel == 0) {
				sex = 1;
			} else if (regSexSel == 1) {
				sex = 2;
			}
			String avatar = "";
			for (int idx = 0; idx < 6; idx++) {
				if (idx > 0 && idx < 4) {
					avatar += (char) regOptions[idx - 1][regValues[idx]];
				} else if (regValues[idx] >= 0) {
					avatar += (char) regValues[idx];
				} else {
					avatar += '\ufa00';
				}
			}
			String message = "11000" + GameApp.versionCode + '\u03f2' + GameApp.loadTipsHeader() + (char) GameApp.loadHeadpicVersion()
					+ (char) GameApp.loadGameiconVersion() + '\ufffe' + regAccount + '\ufffe' + regNickname + '\ufffe' + regPassword
					+ '\ufffe' + RegisterForm.referrer + '\ufffe' + (char) sex + avatar;
			statusText = "...新玩家注册中...";
			GameApp.switchScreen(2); // 先显示载入界面, 以免回应先到
			GameApp.sendCommand(message);
		}
		resetKeys(false);
	}

	// 绘制用户注册
	private void paintRegister(Graphics graphics) {
		// Avatar frames are layered at the same spot in the head panel; the tags show the row
		// label and the option as "n / total".
		if (this.repaintRegister) {
			this.repaintRegister = false;
			graphics.drawImage(background, 0, 0, 0);
			drawTag(graphics, "", 0, 0, 6291882, 16777215, 4293601, 7842550, 1925570, 1);

			// 绘制注册信息框
			drawPanel(graphics, 1, 22, 126, 43, 16777215, -1, 11842740);
			graphics.setColor(4293601);
			graphics.fillRect(4, 36, 119, 1);
			graphics.fillRect(4, 50, 119, 1);
			graphics.setColor(3880874);
			graphics.drawString("" + regAccount, 8, 25, 0);
			graphics.drawString("" + regNickname, 8, 38, 0);
			graphics.drawString("" + regSex, 8, 51, 0);

			// 绘制底部按钮
			drawTag(graphics, "", 0, 128, 6291882, 16777215, 4293601, 7842550, 1925570, 3);
			drawTag(graphics, "", 128, 128, 6291882, 16777215, 4293601, 7842550, 1925570, 4);
		}
		if (repaintRegisterRows) { // 绘制头像
			repaintRegisterRows = false;
			drawPanel(graphics, 27, 75, 33, 33, 4293601, 7842550, 1925570);
			drawImageClipped(graphics, regHead, 31, 79, 25, 25, regValues[0]);
			for (int rowIndex = 0; rowIndex < 3; rowIndex++) {
				byte frame = regOptions[rowIndex][regValues[rowIndex + 1]];
				if (frame >= 0) {
					drawImageClipped(graphics, regHead, 31, 79, 25, 25, frame);
				}
			}

			// 绘制当前项名称和序号
			drawTag(graphics, regFields[regRow], 74, 68, 6291882, 16777215, 4293601, 7842550, 1925570, 1);
			drawTag(graphics, "" + (regValues[regRow + 1] + 1) + " / " + regOptions[regRow].length, 74, 90, 6291882, 16777215, 4293601, 7842550, 1925570, 1);
		}

		// 绘制方向箭头
		for (int idx = 0; idx < 4; idx++) {
			int iconType;
			if (idx == regDir) {
				iconType = idx + 4;
			} else {
				iconType = idx;
			}
			switch (idx) {
			case 0:
				drawImageClipped(graphics, arrowImage, 38, 64, 11, 11, iconType);
				break;
			case 1:
				drawImageClipped(graphics, arrowImage, 38, 107, 11, 11, iconType);
				break;
			case 2:
				drawImageClipped(graphics, arrowImage, 59, 86, 11, 11, iconType);
				break;
			case 3:
				drawImageClipped(graphics, arrowImage, 17, 86, 11, 11, iconType);
				break;
			default:
				break;
			}
		}
	}

	// 初始化消息框
	private void loadNews() {
		// Kind 0 shows fixed text; other kinds use newsBody, after removing a leading five-char
		// <c=N> colour prefix with a single digit N.
		newsY = 33;
		if (newsKind == 0) {
			wrapText("", newsLines, 100);
		} else {
			newsColor = 0; // 读取颜色数据, 前缀形如 <c=N>
			if (newsBody.indexOf("<c=") == 0) {
				newsColor = Integer.parseInt(newsBody.substring(3, 4));
				newsBody = newsBody.substring(5);
			}
			wrapText(newsBody, newsLines, 100);
		}
		newsTick = 0;

		repaintNews = true;
		repaintNewsBody = true;
	}

	// 清理
	private void unloadNews() {
		// Clearing repaintNewsBody marks the screen unloaded; newsKind goes back to -1.
		repaintNewsBody = false;
		newsTitle = null;
		newsBody = null;
		newsKind = -1;
	}

	// 消息框刷新
	private void updateNews() {
		// Up/down scroll 6 pixels while hidden text remains; 61 is the visible height. Example: 8
		// lines of 12 pixels leave 96 - 61 = 35 hidden, so scrolling stops at offset 36 (newsY
		// -3).
		if (!repaintNewsBody) {
			return;
		}
		newsTick++;
		if (newsTick > 10) {
			newsTick = 0;
		}
		if (keyUp) {
			if (33 - newsY > 0) {
				newsY += 6;
			}
		} else if (keyDown) {
			if (33 - newsY < newsLines.size() * fontHeight - 61) {
				newsY -= 6;
			}
		} else if (!keyLeftSoft && !keyFire) {
			// The right soft key acts by kind 0-3, then by exact title text, with kind 4 tested
			// between the title checks; kind 1 stops the loop before the application exits.
			if (keyRightSoft) {
				if (newsKind == 0) {
					GameApp.switchScreen(0);
				} else if (newsKind == 1) {
					gameThread = null; // 退出时结束主循环
					GameApp.exitApp();
				} else if (newsKind == 2) {
					GameApp.switchScreen(7);
				} else if (newsKind == 3) {
					GameApp.switchScreen(8);
				} else if (newsTitle.equals("服务器验证出错")) {
					GameApp.switchScreen(6);
				} else if (newsKind == 4) {
					GameApp.switchScreen(10);
				} else if (newsTitle.equals("发送[邀请]短信出错")) {
					GameApp.switchScreen(12);
				} else if (newsTitle.equals("发送[推荐]短信出错")) {
					GameApp.switchScreen(13);
				} else if (newsTitle.equals("发送[聊天]信息出错")) {
					GameApp.switchScreen(15);
				}
			}
		} else if (newsKind == 5) {
			if (menuSel == 0) {
				GameApp.switchScreen(7);
			} else if (menuSel == 1) {
				GameApp.switchScreen(8);
			}
		} else if (newsKind == 6) {
			GameApp.switchScreen(6);
		} else if (newsKind == 7) {
			GameApp.saveRememberMeOn();
			GameApp.switchScreen(6);
		} else if (newsKind == 8) {
			GameApp.showExitSummary();
		} else if (newsKind == 9) {
			GameApp.switchScreen(0);
		}
		// Held arrows are kept so scrolling repeats.
		resetKeys(true);
	}

	// 绘制消息框
	private void paintNews(Graphics graphics) {
		// The text area, 118x61 at (6, 33), is cleared and redrawn every frame so scrolling needs
		// no full redraw; the arrows blink with newsTick.
		if (!this.repaintNewsBody) {
			return;
		}
		if (this.repaintNews) {
			this.repaintNews = false;
			graphics.drawImage(background, 0, 0, 0);
			drawTag(graphics, newsTitle, 0, 0, 6291882, 16777215, 4293601, 7842550, 1925570, 1);
			drawPanel(graphics, 1, 21, 126, 86, 16777215, -1, -1);

			// 绘制底部按钮: RSK 种类及有标题的消息框在右, FIRE 种类在左
			if (newsKind < 5) {
				drawTag(graphics, "", 128, 128, 6291882, 16777215, 4293601, 7842550, 1925570, 4);
			} else {
				drawTag(graphics, "", 0, 128, 6291882, 16777215, 4293601, 7842550, 1925570, 3);
			}
		}

		// 绘制信息框内容
		graphics.setClip(6, 33, 118, 61);
		graphics.setColor(16777215);
		graphics.fillRect(6, 33, 118, 61);
		setLevelColor(graphics, newsColor);
		int printY = newsY;
		int lineCount = newsLines.size();
		for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
			graphics.drawString((String) newsLines.elementAt(lineIndex), 9, printY, 0);
			printY += fontHeight;
		}
		resetClip(graphics);

		// 绘制闪烁的滚动箭头
		int isFlash = 0;
		if (newsTick >= 0 && newsTick < 5) {
			isFlash = 1;
		}
		if (newsY < 33 && isFlash != 0) {
			drawImageClipped(graphics, arrowImage, 60, 22, 11, 11, 0);
		} else {
			graphics.setColor(16777215);
			graphics.fillRect(60, 24, 11, 9);
		}
		if (33 - newsY < newsLines.size() * fontHeight - 61 && isFlash != 0) {
			drawImageClipped(graphics, arrowImage, 60, 93, 11, 11, 1);
			return;
		}
		graphics.setColor(16777215);
		graphics.fillRect(60, 95, 11, 9);
	}

	// 初始化设置界面
	private void loadSettings() {
		// Values come from GameApp's stored settings.
		settingValues[0] = (byte) GameApp.loadSoundSet();
		settingValues[1] = (byte) GameApp.loadAutomagic();
		settingValues[2] = (byte) GameApp.loadNetValue();
		settingSel = 0;
		repaintOptions = true;
		repaintOptionRows = true;
	}

	// 设置界面刷新，returnScreen为0时显示联网方式
	private void updateSettings() {
		// Rows 0 and 1 take two values and row 2 three; the third row is reachable only when
		// returnScreen is 0, since settingLabels has two entries.
		if (keyUp) {
			settingSel--;
			if (settingSel < 0) {
				if (returnScreen == 0) {
					settingSel = 2;
				} else {
					settingSel = (byte) (settingLabels.length - 1);
				}
			}
			repaintOptionRows = true;
		} else if (keyDown) {
			settingSel++;
			if (returnScreen == 0 && settingSel > 2) {
				settingSel = 0;
			} else if (returnScreen != 0 && settingSel > settingLabels.length - 1) {
				settingSel = 0;
			}
			repaintOptionRows = true;
		} else if (keyLeft) {
			if (settingSel < 2) {
				settingValues[settingSel] = 0;
			} else {
				settingValues[settingSel]--;
				if (settingValues[settingSel] < 0) {
					settingValues[settingSel] = 0;
				}
			}
			repaintOptionRows = true;
		} else if (keyRight) {
			if (settingSel < 2) {
				settingValues[settingSel] = 1;
			} else {
				settingValues[settingSel]++;
				if (settingValues[settingSel] > 2) {
					settingValues[settingSel] = 2;
				}
			}
			repaintOptionRows = true;
		} else if (!keyFire && !keyLeftSoft) {
			if (keyRightSoft) {
				GameApp.switchScreen(returnScreen);
			}
		} else {
			// 保存设置
			if (settingValues[0] == 0) {
				GameApp.saveSoundSet(0);
				GameApp.isSoundMuted = true;
			} else {
				GameApp.saveSoundSet(1);
				GameApp.isSoundMuted = false;
			}
			if (settingValues[1] == 0) {
				GameApp.saveAutomagic(0);
				GameApp.autoMagic = true;
			} else {
				GameApp.saveAutomagic(1);
				GameApp.autoMagic = false;
			}
			if (settingValues[2] == 0) {
				GameApp.saveNetValue(0);
			} else {
				GameApp.saveNetValue(settingValues[2]);
			}
			GameApp.switchScreen(returnScreen);
		}
		resetKeys(false);
	}

	// 绘制设置界面
	private void paintSettings(Graphics graphics) {
		// Each of the two rows has two radio boxes; the network-mode panel and its three boxes
		// appear only when opened from the main menu.
		if (repaintOptions) {
			repaintOptions = false;
			graphics.drawImage(background, 0, 0, 0);
			drawTag(graphics, "", 0, 0, 6291882, 16777215, 4293601, 7842550, 1925570, 1);
			drawTag(graphics, "", 0, 128, 6291882, 16777215, 4293601, 7842550, 1925570, 3);
			drawTag(graphics, "", 128, 128, 6291882, 16777215, 4293601, 7842550, 1925570, 4);
		}
		if (repaintOptionRows) {
			repaintOptionRows = false;
			drawPanel(graphics, 3, 23, 122, 40, 16777215, -1, -1);
			if (returnScreen == 0) {
				drawPanel(graphics, 3, 66, 122, 40, 16777215, -1, -1);
			}
			graphics.setColor(16777215);
			graphics.fillRect(6, 26, 115, 33);
			int rowY = 29;
			for (int row = 0; row < settingLabels.length; row++) {
				if (settingSel == row) {
					graphics.setColor(14540253);
					graphics.fillRect(8, rowY - 2, 112, 16);
				}
				graphics.setColor(4480971);
				graphics.drawString(settingLabels[row], 10, rowY, 0);
				int boxX = 60;
				for (int choice = 0; choice < 2; choice++) {
					graphics.setColor(4480971);
					graphics.drawRect(boxX, rowY, 11, 11);
					graphics.drawRect(boxX + 2, rowY + 2, 7, 7);
					graphics.setColor(12438006);
					graphics.drawRect(boxX + 1, rowY + 1, 9, 9);
					if (settingValues[row] == 0 && choice == 0 || settingValues[row] == 1 && choice == 1) {
						graphics.setColor(16738336);
						graphics.fillRect(boxX + 3, rowY + 3, 6, 6);
						graphics.setColor(16777215);
						graphics.fillRect(boxX + 4, rowY + 4, 2, 2);
					}
					graphics.setColor(4480971);
					if (choice == 0) {
						graphics.drawString("", boxX + 16, rowY, 0);
					} else {
						graphics.drawString("", boxX + 16, rowY, 0);
					}
					boxX += 30;
				}
				rowY += 16;
			}
			if (returnScreen == 0) { // 联网方式
				graphics.setColor(16777215);
				graphics.fillRect(8, 70, 112, 32);
				if (settingSel == 2) {
					graphics.setColor(14540253);
					graphics.fillRect(8, 70, 112, 32);
				}
				graphics.setColor(4480971);
				String netText = null;
				switch (settingValues[2]) {
				case 0:
					netText = "";
					break;
				case 1:
					netText = "";
					break;
				case 2:
					netText = "";
					break;
				default:
					break;
				}
				graphics.drawString("" + netText, 10, 72, 0);
				int boxX = 30;
				for (int choice = 0; choice < 3; choice++) {
					graphics.setColor(4480971);
					graphics.drawRect(boxX, 88, 11, 11);
					graphics.drawRect(boxX + 2, 90, 7, 7);
					graphics.setColor(12438006);
					graphics.drawRect(boxX + 1, 89, 9, 9);
					if (settingValues[2] == choice) {
						graphics.setColor(16738336);
						graphics.fillRect(boxX + 3, 91, 6, 6);
						graphics.setColor(16777215);
						graphics.fillRect(boxX + 4, 92, 2, 2);
					}
					graphics.setColor(4480971);
					if (choice == 0) {
						graphics.drawString("", boxX + 16, 88, 0);
					} else if (choice == 1) {
						graphics.drawString("", boxX + 16, 88, 0);
					} else {
						graphics.drawString("", boxX + 16, 88, 0);
					}
					boxX += 30;
				}
			}
		}
	}

	// 初始化载入界面，轮流显示提示信息
	private void loadLoading() {
		// Tips rotate: each visit shows the next one, wrapped to 110 pixels.
		if (tips == null) {
			loadTips();
		}
		progress = 0;
		loadingTip = tips[tipIndex];
		tipIndex++;
		if (tipIndex > tips.length - 1) {
			tipIndex = 0;
		}
		wrapText(loadingTip, loadingLines, 110);
		repaintLoadingText = true;
		loadingActive = true;
	}

	private void unloadLoading() {
		loadingActive = false;
		statusText = null;
		loadingTip = null;
	}

	/**
	 * The fill grows 2 pixels per frame and starts again after 104.
	 */
	private void tickLoading() {
		progress += 2;
		if (progress > 104) {
			progress = 0;
		}
		resetKeys(false);
	}

	// 读取提示信息列表
	static void loadTips() {
		// Needs the singleton to exist, since it resets its tip index.
		String[] list;
		if ((list = GameApp.loadTipList()) == null) {
			tips = GameApp.defaultTips;
		} else {
			tips = list;
		}
		instance.tipIndex = 0;
	}

	// 绘制载入界面
	private void paintLoading(Graphics graphics) {
		// Status and tip text redraw only on their flag; the progress bar is drawn every frame.
		if (loadingActive) {
			if (repaintLoadingText) {
				repaintLoadingText = false;
				graphics.drawImage(background, 0, 0, 0);
				drawOutlinedText(graphics, 1925570, 16777215, 16777215, statusText, 64, 20, Graphics.HCENTER | Graphics.BOTTOM);
				graphics.setColor(0);
				if (loadingLines.size() == 1) {
					graphics.drawString((String) loadingLines.elementAt(0), 64, 47, Graphics.HCENTER | Graphics.TOP);
				} else {
					int lineCount = loadingLines.size();
					int lineY = 47;
					for (int idx = 0; idx < lineCount; idx++) {
						graphics.drawString((String) loadingLines.elementAt(idx), 64, lineY, Graphics.HCENTER | Graphics.TOP);
						lineY += fontHeight;
					}
				}
			}
			paintProgressBar(graphics);
		}
	}

	// 绘制进度条
	private void paintProgressBar(Graphics graphics) {
		// The backdrop is restored under the bar each frame before the layered fill is drawn.
		graphics.setClip(12, 29, 110, 10);
		graphics.drawImage(background, 0, 0, 0);
		resetClip(graphics);
		graphics.setColor(4480971);
		graphics.drawRect(9, 26, 109, 15);
		graphics.drawRect(11, 28, 105, 11);
		graphics.setColor(6914786);
		graphics.drawRect(10, 27, 107, 13);
		graphics.setColor(5941987);
		graphics.fillRect(12, 29, progress, 10);
		graphics.setColor(8048635);
		graphics.fillRect(12, 30, progress, 8);
		graphics.setColor(11592444);
		graphics.fillRect(12, 32, progress, 4);
		graphics.setColor(16777215);
		graphics.fillRect(12, 33, progress, 2);
	}

	// 初始化主菜单
	private void loadMenu() {
		// Images are loaded once and kept until unloadMenu runs on entering server select.
		if (titleImage == null) {
			titleImage = loadImage("main_title");
			menuImage = loadImage("main_menu");
		}
		menuTick = 0;
		menuUpHeld = false;
		menuDownHeld = false;
		repaintMenuTitle = true;
		repaintMenuItems = true;
	}

	// 清理
	private void unloadMenu() {
		titleImage = null;
		menuImage = null;
	}

	// 主菜单刷新
	private void updateMenu() {
		// Up/down wrap over five entries and start a three-frame arrow highlight that blocks
		// input; fire or the left soft key runs the entry.
		if (menuUpHeld || menuDownHeld) {
			menuTick++;
			if (menuTick > 2) {
				menuTick = 0;
				menuUpHeld = false;
				menuDownHeld = false;
			}
		}
		if (!menuUpHeld && !menuDownHeld) {
			if (keyUp) {
				menuSel--;
				if (menuSel < 0) {
					menuSel = 4;
				}
				menuUpHeld = true;
				repaintMenuItems = true;
			} else if (keyDown) {
				menuSel++;
				if (menuSel > 4) {
					menuSel = 0;
				}
				menuDownHeld = true;
				repaintMenuItems = true;
			} else if (keyFire || keyLeftSoft) {
				if (menuSel != 0 && menuSel != 1) {
					if (menuSel == 2) { // 设置界面
						returnScreen = 0;
						GameApp.switchScreen(3);
					} else if (menuSel == 3) {
						newsTitle = "";
						newsKind = 0;
						GameApp.switchScreen(4);
					} else if (menuSel == 4) {
						GameApp.showExitSummary();
					}
				} else {
					// Entries 0 and 1 first apply the stored sound and auto-magic settings, then
					// connect if no connection exists, otherwise open screen 7 or 8.
					if (GameApp.loadSoundSet() == 0) {
						GameApp.isSoundMuted = true;
					} else {
						GameApp.isSoundMuted = false;
					}
					if (GameApp.loadAutomagic() == 0) {
						GameApp.autoMagic = true;
					} else {
						GameApp.autoMagic = false;
					}
					if (GameApp.socketConnection == null && GameApp.sessionHandler == null) {
						// 定时器维持网络连接状态
						GameApp.timer = new Timer();
						// A repeating IdleCheckTask runs every 50 s from 50 s on. Network mode 0
						// opens a socket connection, 1 an HTTP session through a proxy, 2 a direct
						// HTTP session, each with an address from the application properties or a
						// default.
						GameApp.timer.schedule(new IdleCheckTask(), 50000L, 50000L);
						statusText = "...正在连接网络...";
						GameApp.switchScreen(2);
						int netOption = GameApp.loadNetValue();
						if (netOption == 0) {
							GameApp.useSocket = true;
							GameApp.socketConnection = ServerConnection.getInstance(GameApp.appProperty("Login-Socket-Url", "socket://203.0.113.1:11200"));
						} else if (netOption == 1) {
							GameApp.useSocket = false;
							GameApp.useProxy = true;
							GameApp.sessionHandler = NetworkClient.getInstance(GameApp.appProperty("Login-Http-Url", "http://203.0.113.1/xiimain/httpservletmain"));
							GameApp.sessionHandler.start();
						} else if (netOption == 2) {
							GameApp.useSocket = false;
							GameApp.useProxy = false;
							GameApp.sessionHandler = NetworkClient.getInstance(GameApp.appProperty("Login-Http-Url", "http://203.0.113.1/xiimain/httpservletmain"));
							GameApp.sessionHandler.start();
						}
					} else if (instance.menuSel == 0) { // 已经连接
						GameApp.switchScreen(7);
					} else if (instance.menuSel == 1) {
						GameApp.switchScreen(8);
					}
				}
			}
		}
		resetKeys(false);
	}

	// 绘制主菜单
	private void paintMenu(Graphics graphics) {
		// The title area redraws only on its flag and the menu label on its own; both arrows are
		// drawn every frame, using frame 4 higher while their animation runs.
		if (this.repaintMenuTitle) {
			this.repaintMenuTitle = false;
			graphics.drawImage(this.background, 0, 0, 0);
			drawOutlinedText(graphics, 16711680, 16777215, 16777215, "", 2, 127, Graphics.BOTTOM | Graphics.LEFT);
			drawOutlinedText(graphics, 16711680, 16777215, 16777215, "", 127, 127, Graphics.BOTTOM | Graphics.RIGHT);
			graphics.drawImage(this.titleImage, 7, 2, 0);
			int labelWidth = font.stringWidth(GameApp.menuLabel) + 6;
			int labelHeight = fontHeight + 7;
			graphics.setColor(27082);
			graphics.fillRect(61, 39, labelWidth, labelHeight);
			graphics.setColor(6797055);
			graphics.fillRect(62, 40, labelWidth - 2, labelHeight - 3);
			drawOutlinedLabel(graphics, 16777215, 27082, 27082, GameApp.menuLabel, 61 + labelWidth / 2, 39 + labelHeight / 2, Graphics.HCENTER | Graphics.TOP);
		}

		// 绘制主菜单选项
		if (this.repaintMenuItems) {
			this.repaintMenuItems = false;
			graphics.drawImage(this.menuImage, 36, 72, 0);
			graphics.setColor(16777215);
			drawCenteredText(graphics, menuLabels[menuSel], 64, 85, true);
		}

		// 绘制上下箭头
		int iconType = 0;
		if (menuTick > 0 && menuUpHeld) {
			iconType = 4;
		}
		drawImageClipped(graphics, arrowImage, 59, 59, 11, 11, iconType);
		iconType = 0;
		if (menuTick > 0 && menuDownHeld) {
			iconType = 4;
		}
		drawImageClipped(graphics, arrowImage, 59, 99, 11, 11, 1 + iconType);
	}

	// 进入卡牌游戏
	private static void enterCurrent() {
		// Entering screen 1 calls the card screen's update method.
		screen.update();
	}

	// 离开卡牌游戏
	private static void leaveCurrent() {
		// Leaving screen 1 calls the card screen's start method and drops the card screen unless
		// it is a CardGameScreen whose phase is not -1.
		screen.start();
		if (screen instanceof CardGameScreen) {
			CardGameScreen cardScreen = (CardGameScreen) screen;
			if (cardScreen.phase != -1) {
				return;
			}
		}
		screen = null;
	}

	// 刷新
	private static void tickCurrent() {
		// Each frame on screen 1 calls the card screen's stop method.
		if (screen != null) {
			screen.stop();
		}
	}

	private static void paintCurrent(Graphics graphics) {
		if (screen != null) {
			screen.paint(graphics);
		}
	}

	private void loadExtra() {
		extraImage = loadImage("");
	}

	private void unloadExtra() {
		extraImage = null;
	}

	// 显示约3秒后转到消息框
	private void tickExtra() {
		// Counts frames and leaves after the 61st for the news box with kind 0; the counter is
		// reset only then, not on entry.
		extraTick++;
		if (extraTick > 60) {
			extraTick = 0;
			newsTitle = "";
			newsBody = "";
			newsKind = 0;
			GameApp.switchScreen(4);
		}
	}

	/**
	 * White screen with the splash image at (14, 22), drawn every frame.
	 */
	private void paintExtra(Graphics graphics) {
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 128, 128);
		graphics.drawImage(extraImage, 14, 22, 0);
	}
}
