/*
 * Drives the client in a headless MicroEmulator against StubServer. start() boots once per JVM,
 * press() feeds key codes to GameCanvas, and key(), until(), waitApp() and waitScreen() poll
 * program state with timeouts. Higher helpers chain these into whole paths (login, server select,
 * room, seat, ready, result pages) so a test can reach a game screen in one call. Private fields
 * and methods are read and called by reflection through field(), get() and call().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.microemu.app.Headless;

// 测试辅助: 在 MicroEmulator (headless) 中启动 GameMidlet, 模拟按键
final class Emulator {
	/**
	 * Negative key codes passed to keyPressed; pending() maps each to its GameCanvas flag.
	 */
	static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	private static boolean started;

	/**
	 * Boots only once; later calls return at once, so every test can call it.
	 */
	static synchronized void start() throws Exception {
		if (!started) {
			started = true;
			System.setProperty("java.awt.headless", "true");
			// 端口可由 -Dstub.base 指定 (登录 socket, 游戏 socket, http 依次), JAD 指向同样的端口
			int base = Integer.getInteger("stub.base", 11200);
			// Three consecutive ports from stub.base (default 11200): login, game, then http.
			StubServer.loginSocketPort = base;
			StubServer.gameSocketPort = base + 1;
			StubServer.httpPort = base + 2;
			StubServer.start();
			String jad = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/jad/gamehall.jad")), "UTF-8");
			java.io.File f = java.io.File.createTempFile("gamehall", ".jad");
			f.deleteOnExit();
			// The JAD is copied with its default ports replaced by the chosen ones, so the client
			// connects to this StubServer.
			java.nio.file.Files.write(f.toPath(), jad.replace("11200", "" + base).replace("11202", "" + (base + 2)).getBytes("UTF-8"));
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet", "--propertiesjad",
					f.getPath() });
		}
	}

	static void press(int keyCode) throws Exception {
		GameCanvas.instance.keyPressed(keyCode);
		GameCanvas.instance.keyReleased(keyCode); // 立即松开: 按住的方向键在列表等界面会重复
		Thread.sleep(150);
	}

	// 启动后从消息框到主菜单
	static void menu() throws Exception {
		start();
		assertTrue(waitScreen(4, 8000));
		tap(RIGHT_SOFT, 0);
	}

	// 按键的状态位还在, 游戏线程还没有处理它
	static boolean pending(int keyCode) {
		// Named keys stay set in their flag until the game thread handles them; other codes are
		// compared with lastKeyCode.
		switch (keyCode) {
		case FIRE:
			return GameCanvas.keyFire;
		case LEFT_SOFT:
			return GameCanvas.keyLeftSoft;
		case RIGHT_SOFT:
			return GameCanvas.keyRightSoft;
		case UP:
			return GameCanvas.keyUp;
		case DOWN:
			return GameCanvas.keyDown;
		case LEFT:
			return GameCanvas.keyLeft;
		case RIGHT:
			return GameCanvas.keyRight;
		default:
			return GameCanvas.lastKeyCode == keyCode;
		}
	}

	// 按键直到程序的状态 done 成立: 按键被清除 (界面切换, 提示窗, 两次按键落在同一帧) 后 done 仍不成立时再按一次
	static void key(int keyCode, String what, Callable<Boolean> done) throws Exception {
		// Fails after 20 s; it presses again at most every 3 s, and only when the previous press
		// is no longer pending.
		long end = System.currentTimeMillis() + 20000, again = 0;
		while (!done.call()) {
			assertTrue(what, System.currentTimeMillis() < end);
			if (System.currentTimeMillis() >= again && !pending(keyCode)) {
				press(keyCode);
				again = System.currentTimeMillis() + 3000;
			} else {
				Thread.sleep(50);
			}
		}
	}

	// 等待 GameApp 切换到指定界面 (含表单)
	static boolean waitApp(int id, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (GameApp.currentScreenId != id && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// Waits 300 ms more even after a timeout, so a screen that has just switched can settle.
		Thread.sleep(300);
		return GameApp.currentScreenId == id;
	}

	// 从主菜单以指定网络方式连接登录服务器, 填写登录表单并确定
	static void login(int net, String name, String pwd) throws Exception {
		form(net, (byte) 0);
		submit(name, pwd);
	}

	// 从主菜单以指定网络方式连接登录服务器, 打开菜单项 item 的表单 (0 登录 = 7, 1 注册 = 8)
	static void form(int net, byte item) throws Exception {
		start();
		waitScreen(4, 10000);
		java.util.List<Thread> old = new java.util.ArrayList<Thread>(); // 旧连接的线程: 关闭后等它们结束
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement e : t.getValue()) {
				if (e.getClassName().equals("ServerConnection") || e.getClassName().equals("NetworkClient")) {
					old.add(t.getKey());
					break;
				}
			}
		}
		// Disconnects first, then waits up to 10 s for each old thread, so no old connection
		// thread is still running when the new connection starts.
		GameApp.disconnect();
		for (Thread t : old) {
			t.join(10000);
		}
		GameApp.saveNetValue(net);
		GameApp.switchScreen(0);
		waitScreen(0, 3000);
		GameCanvas.instance.menuSel = item;
		key(FIRE, "connecting", () -> GameApp.currentScreenId != 0);
		if (!waitApp(7 + item, 8000)) {
			throw new AssertionError("no form " + (7 + item) + ", screen " + GameApp.currentScreenId);
		}
	}

	// 填写当前表单的前两个文本框并执行确定命令
	static void submit(String a, String b) {
		// Expects the current display to be a Form whose first two items are TextFields and which
		// handles its own commands.
		javax.microedition.lcdui.Form f = (javax.microedition.lcdui.Form) GameApp.display.getCurrent();
		((javax.microedition.lcdui.TextField) f.get(0)).setString(a);
		((javax.microedition.lcdui.TextField) f.get(1)).setString(b);
		((javax.microedition.lcdui.CommandListener) f).commandAction(
				new javax.microedition.lcdui.Command("", javax.microedition.lcdui.Command.SCREEN, 0), f);
	}

	// 等待进入指定屏幕
	static boolean waitScreen(int id, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (GameCanvas.screenId == id) {
				Thread.sleep(300); // 让屏幕完成初始化
				return true;
			}
			Thread.sleep(50);
		}
		return GameCanvas.screenId == id;
	}

	/**
	 * Private field of the GameCanvas instance.
	 */
	static Object f(String name) throws Exception {
		return field(GameCanvas.instance, name).get(GameCanvas.instance);
	}

	static void until(String what, Callable<Boolean> c) throws Exception {
		// Fails after 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (!c.call()) {
			assertTrue(what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	static void toRooms() throws Exception {
		hall(0, "alice", "alice1");
	}

	// 转动游戏列表直到突出显示的是指定游戏, 然后确定
	static void pick(int game) throws Exception {
		// Tries at most seven wheel positions; the entry after topGame is the highlighted one, and
		// its second character is the game number.
		for (int i = 0; i < 7; i++) {
			until("wheel", () -> !(Boolean) f("scrolling"));
			String[] games = (String[]) f("gameList");
			final byte top = (Byte) f("topGame");
			if (games[(top + 1) % games.length].charAt(1) == game) {
				key(FIRE, "entering", () -> GameApp.currentScreenId != 9 || (Boolean) f("popupShown"));
				return;
			}
			// A press counts as taken once the wheel starts scrolling or topGame changes.
			key(DOWN, "wheel turns", () -> (Boolean) f("scrolling") || n("topGame") != top);
		}
	}

	static StubServer.Room enter(int game) throws Exception {
		pick(game);
		assertTrue(Emulator.waitApp(10, 8000));
		// Alice's room is read from StubServer and must belong to the game chosen.
		until("Alice in a room on the stand-in", () -> StubServer.find("Alice") != null && StubServer.find("Alice").room != null);
		StubServer.Room r = StubServer.find("Alice").room;
		assertEquals("the room of the game chosen", game, r.game);
		return r;
	}

	// 进入指定游戏的房间, 坐在第一张桌的 0 号座位并准备; Bob (协议层) 坐在 1 号座位并准备, 游戏开始
	static WireClient startGame(int game) throws Exception {
		return startGame(game, 1)[0];
	}

	// 同上, n 个协议层玩家 (Bob, Carol) 坐在 1..n 号座位
	static WireClient[] startGame(int game, int n) throws Exception {
		toRooms();
		final StubServer.Room r = enter(game);
		final StubServer.Player alice = StubServer.find("Alice");
		WireClient[] w = new WireClient[n];
		// Each peer enters the room (20080, reply 120080) and takes seat i+1 (20100) before Alice
		// sits at seat 0.
		for (int i = 0; i < n; i++) {
			w[i] = new WireClient(new String[] { "bob", "carol" }[i]);
			w[i].send(20080, "" + (char) r.id);
			w[i].await(120080, 5000);
			w[i].send(20100, "" + (char) (i + 1));
		}
		sit(r, alice);
		// Each peer then sends 20300 before Alice moves the seat menu and confirms.
		for (WireClient c : w)
			c.send(20300, "\u03e8");
		move(DOWN, () -> n("seatCmdSel"), 1); // 准备
		// Stops as soon as StubServer marks Alice ready or game screen 1 is up.
		key(FIRE, "ready", () -> alice.ready || GameCanvas.screenId == 1);
		if (!waitScreen(1, 8000)) {
			throw new AssertionError("the game did not start, screen " + GameCanvas.screenId);
		}
		return w;
	}

	// 登录并选择服务器, 进入游戏大厅 (房间选择界面 9)
	static void hall(int net, String name, String pwd) throws Exception {
		login(net, name, pwd);
		if (!waitApp(6, 10000)) {
			throw new AssertionError("no server select, screen " + GameApp.currentScreenId);
		}
		key(FIRE, "connecting to the game server", () -> GameApp.currentScreenId != 6);
		if (!waitApp(9, 10000)) {
			throw new AssertionError("no room select, screen " + GameApp.currentScreenId);
		}
	}

	// 按键直到 GameApp 切换到指定界面
	static void tap(int keyCode, int id) throws Exception {
		key(keyCode, "screen " + id, () -> GameApp.currentScreenId == id);
	}

	// 一次一步按键移动光标 at 直到它为 value
	static void move(int keyCode, Callable<Integer> at, int value) throws Exception {
		// One press per step: the next press waits until the value differs from where the step
		// began.
		while (at.call() != value) {
			final int from = at.call();
			key(keyCode, "cursor to " + value, () -> at.call() != from);
		}
	}

	// GameCanvas 的数字字段
	static int n(String name) throws Exception {
		return ((Number) f(name)).intValue();
	}

	// 选桌模式下进入第一张桌并坐在 0 号座位
	static void sit(final StubServer.Room r, final StubServer.Player alice) throws Exception {
		// viewMode 2 is the seat mode; sitting counts only when both mySeat and StubServer's seat
		// 0 agree.
		key(FIRE, "seat mode", () -> n("viewMode") == 2);
		key(FIRE, "sitting down", () -> (Boolean) f("busy") || GameCanvas.mySeat == 0);
		until("seated", () -> GameCanvas.mySeat == 0 && r.seats[0] == alice);
	}

	// 私有字段 (o 为对象, 静态字段时为类)
	static java.lang.reflect.Field field(Object o, String name) throws Exception {
		// A Class argument looks up a static field on that class; any other object uses its own
		// class's declared fields, not inherited ones.
		java.lang.reflect.Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	// 进入房间的桌位界面 (10)
	static void room(int roomId) throws Exception {
		// Sending 20080 directly skips the room select screen, so roomName is given a value here.
		field(GameCanvas.instance, "roomName").set(GameCanvas.instance, ""); // 房间选择界面进房时设置
		GameApp.sendCommand("20080" + (char) roomId);
		if (!waitApp(10, 8000)) {
			throw new AssertionError("no table view, screen " + GameApp.currentScreenId);
		}
	}

	// 当前游戏界面的字段值 (私有字段也可)
	static Object get(String name) throws Exception {
		return field(GameCanvas.screen, name).get(GameCanvas.screen);
	}

	// 调用当前游戏界面的方法 (私有方法也可, 按名字)
	static Object call(String name, Object... args) throws Exception {
		// Takes the first declared method with that name, so overloads are not told apart and the
		// args must fit that method.
		for (java.lang.reflect.Method m : GameCanvas.screen.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(GameCanvas.screen, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	// 当前游戏界面的数字字段
	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	// 魔法菜单 (设置为手动发送魔法): 第一个槽放入 kind, 左软键打开 (菜单字段 menu 为 1), 确定施放
	static void cast(final String slots, String menu, int kind) throws Exception {
		// With autoMagic off the cast waits for the key press; a slot value of -1 shows that it
		// was cast.
		GameApp.autoMagic = false;
		((byte[]) get(slots))[0] = (byte) kind;
		key(LEFT_SOFT, "magic menu", () -> num(menu) == 1);
		key(FIRE, "magic cast", () -> ((byte[]) get(slots))[0] == -1);
	}

	// 各游戏 (x) 结果页的字段: 状态, 页, 按钮, 菜单锁
	static final String[][] RESULT = { { "state", "screenStage", "menuChoice", "waitingForReply" },
			{ "state", "uiPage", "menuIndex", "actionLocked" }, { "state", "phase", "menuIndex", "waitingReply" }, null,
			{ "drawMode", "phaseIndex", "menuSelection", "menuLocked" }, { "state", "phase", "selectedChoice", "choiceMade" } };

	// 游戏 x 的结果页翻到第 3 页并按下按钮 (0 准备: 替身服务器上已准备; 1 离开: 已离座)
	static void pages(int x, final int button) throws Exception {
		// Assumes the result screen is on page 1. FIRE moves to page 2, then page 3, RIGHT moves
		// to the button, and FIRE repeats until StubServer shows the effect or the screen's lock
		// field is set.
		final String[] r = RESULT[x];
		final StubServer.Player alice = StubServer.find("Alice");
		key(FIRE, "result page 2", () -> num(r[1]) == 2);
		key(FIRE, "result page 3", () -> num(r[1]) == 3);
		key(RIGHT, "button " + button, () -> num(r[2]) == button);
		key(FIRE, "button " + button + " pressed", () -> (button == 0 ? alice.ready : alice.seat < 0) || (Boolean) get(r[3]));
	}

	// 游戏 x 的一局结束后: 准备 (回复到达后菜单不再锁住), Bob 准备, 下一局; Bob 报告这一局结束 (报告者输的游戏里我赢,
	// 否则我输), 判定与积分; 结果页选离开, 两人回到桌位
	static void nextRoundAndLeave(WireClient bob, int x) throws Exception {
		// For x = 4, base is 144000: the helper awaits 144501, and Bob sends 44500 to get ready
		// and 44010 to report the round end.
		int base = 140000 + x * 1000;
		final String state = RESULT[x][0], lock = RESULT[x][3];
		pages(x, 0);
		bob.await(base + 501, 5000);
		until("menu unlocked by my ready's reply", () -> !(Boolean) get(lock));
		bob.send(base - 100000 + 500, "");
		until("next round", () -> ((Byte) get(state)) == 1);
		int points = GameApp.points;
		final boolean win = StubTwoPlayerGames.REPORTER_LOST[x];
		bob.send(base - 100000 + 10, "0");
		// State 3 shows a win and 4 a loss, chosen by whether the reporter loses in game x.
		until("verdict", () -> ((Byte) get(state)) == (win ? 3 : 4));
		assertEquals(win ? points + StubTwoPlayerGames.GAIN : points - StubTwoPlayerGames.LOSS, GameApp.points);
		pages(x, 1);
		bob.await(130101, 5000);
		assertTrue(waitApp(10, 8000));
	}
}
