import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameApp{

	static MIDlet		midlet			= null;
	static Display		display			= null;
	static Object		lock			= new Object();
	static ServerConnection	activeView;
	static NetworkClient	sessionHandler;
	static boolean		isActive;
	static int			playerSlot		= 0;
	static Timer		timer;
	static String		text			= ""; 
	static String		serverName;												 
	static char			versionCode		= '\u03e8';
	static int			protocolMode	= 0;
	static boolean		flagM;										 
	static int			threshold;
	static int			scalePercent;										 
	static int			statA;											 
	static int			statB;
	static int			statC;
	static int			statD;
	static int			statE;													 
	static int			statF;
	final static String	emptyList[]		= new String[] { "" };
	static Image		loadingImage	= null;
	static int			headpicVersion	= 0;
	static int			gameiconVersion	= 0;										   
	static String		account;
	static String		password;
	static String		nickname		= "";
	static String		extraInfo;											 
	static String		ownerName;
	static String		clanName;		
	static int			currentLevel;
	static int			gameType;
	static int			roomSlot;													 
	static int			roomCapacity;
	static int			sessionWins; // 本次登录胜局数 (roomCapacity 为负局数)
	static String		userToken;										 
	static String		statusCode;
	static int			valueL;
	static int			valueM;
	static int			valueN;
	static int			valueO;													   
	static boolean		isHidden;
	static int			valueQ;
	static int			valueR;						 
	static int			credits;										   
	static String		extraData			= "";
	static int			noticeText;
	static boolean		isSoundMuted;
	static boolean		isLoading;
	static byte			currentScreenId	= -1;										  
	static String		savedAccount;
	static String		savedPassword;
	static String		rememberFlag;

	static void switchScreen(int whichPage) {
		synchronized (lock) {
			switch (whichPage) {
				case 0:
					display.setCurrent(GameCanvas.enterScreen((byte) 0));
					break;
				case 1:
					display.setCurrent(GameCanvas.enterScreen((byte) 1));
					break;
				case 2:
					display.setCurrent(GameCanvas.enterScreen((byte) 2));
					break;
				case 3:
					display.setCurrent(GameCanvas.enterScreen((byte) 3));
					break;
				case 4:
					display.setCurrent(GameCanvas.enterScreen((byte) 4));
					break;
				case 5:
					display.setCurrent(GameCanvas.enterScreen((byte) 5));
					break;
				case 6:
					display.setCurrent(GameCanvas.enterScreen((byte) 6));
					break;
				case 7:
					display.setCurrent(LoginForm.getInstance());
					break;
				case 8:
					display.setCurrent(RegisterForm.getInstance());
					break;
				case 9:
					display.setCurrent(GameCanvas.enterScreen((byte) 9));
					break;
				case 10:
					display.setCurrent(GameCanvas.enterScreen((byte) 10));
					break;
				case 11:
					display.setCurrent(GameCanvas.enterScreen((byte) 11));
					break;
				case 12:
					display.setCurrent(InviteSmsForm.getInstance(12));
					break;
				case 13:
					display.setCurrent(InviteSmsForm.getInstance(13));
					break;
				case 14:
					display.setCurrent(GameCanvas.enterScreen((byte) 14));
					break;
				case 15:
					display.setCurrent(ChatSendForm.getInstance());
					break;
				case 16:
					display.setCurrent(GameCanvas.enterScreen((byte) 16));
					break;
				case 17:
					display.setCurrent(GameCanvas.enterScreen((byte) 17));
					break;
				default:
					break;
			}
			currentScreenId = (byte) whichPage;
		}
	}

	static void showRoomTitle() {

		if (timer != null)
			timer.cancel();
		GameCanvas.newsBody = new StringBuffer().append("").append(nickname).append(
			"").append(sessionWins + roomCapacity).append(
			"").append(sessionWins).append("").toString(); 
		GameCanvas.newsTitle = "";
		GameCanvas.newsKind = 1;
		switchScreen(4);
	}

	// 读取 JAD 属性, 没有时使用默认值
	static String appProperty(String key, String value) {
		String s = midlet.getAppProperty(key);
		return s == null ? value : s;
	}

	static void exitApp() {
		midlet.notifyDestroyed();
		midlet = null;
		return;
	}

	static String decryptString(String s, int nKey) {
		char ac[] = new char[s.length()];
		for (int i = ac.length - 1; i >= 0; i--)
			ac[i] = (char) (s.charAt(i) ^ nKey);
		return new String(ac);
	}

	// Combines two chars into one number: first * 10000 + second.
	static int packCharPair(char first, char second) {
		return new Integer(first * 10000 + second);
	}

	static String unpackChars(int raw) {
		String rt = "";
		if (raw <= 650009999) {
			if (raw < 10000) {
				rt = new StringBuffer().append("").append((char) raw).toString();
			} else {
				rt = new StringBuffer().append("").append((char) (raw / 10000)).append((char) (raw % 10000)).toString();
			}
		}
		return rt;
	}

	static boolean isValidName(String p, boolean isNormal, boolean isRoom) {
		p = p.toLowerCase();
		if ((isNormal) || (p.indexOf("admin") == -1 && p.indexOf("test") == -1))
			{
			int i = 0;
			if (isRoom) {
				for (i = 0; i < p.length(); i++) {
					char c;
					if (((c = p.charAt(i)) >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c >= '\u4e00' && c <= '\u9fa5'))
						continue;
					break;
				}
			} else {
				for (i = 0; i < p.length(); i++) {
					char c;
					if (((c = p.charAt(i)) >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
						continue;
					break;
				}
			}
			if (i == p.length())
				return true;
			else
				return false;
		} else
			return false;
	}

	static int decodeLevel(int level) {
		return Integer.parseInt(tierCode(level, 1));
	}

	static String encodeLevel(int level) {
		return tierCode(level, 0);
	}

	private static String tierCode(int level, int convert) {
		String itemLevel = (String) "";
		int orderLevel = 0;
		if (level >= 0 && level <= 299) {
			itemLevel = (String) "";
			orderLevel = 0;
		} else if (level >= 300 && level <= 599) {
			itemLevel = (String) "";
			orderLevel = 1;
		} else if (level >= 600 && level <= 999) {
			itemLevel = (String) "";
			orderLevel = 2;
		} else if (level >= 1000 && level <= 1019) {
			itemLevel = (String) "";
			orderLevel = 3;
		} else if (level >= 1020 && level <= 1049) {
			itemLevel = (String) "";
			orderLevel = 4;
		} else if (level >= 1050 && level <= 1099) {
			itemLevel = (String) "";
			orderLevel = 5;
		} else if (level >= 1100 && level <= 1179) {
			itemLevel = (String) "";
			orderLevel = 6;
		} else if (level >= 1180 && level <= 1299) {
			itemLevel = (String) "";
			orderLevel = 7;
		} else if (level >= 1300 && level <= 1499) {
			itemLevel = (String) "";
			orderLevel = 8;
		} else if (level >= 1500 && level <= 1699) {
			itemLevel = (String) "";
			orderLevel = 9;
		} else if (level >= 1700 && level <= 1999) {
			itemLevel = (String) "";
			orderLevel = 10;
		} else if (level >= 2000 && level <= 2499) {
			itemLevel = (String) "";
			orderLevel = 11;
		} else if (level >= 2500 && level <= 2999) {
			itemLevel = (String) "";
			orderLevel = 12;
		} else if (level >= 3000 && level <= 3799) {
			itemLevel = (String) "";
			orderLevel = 13;
		} else if (level >= 3800 && level <= 4799) {
			itemLevel = (String) "";
			orderLevel = 14;
		} else if (level >= 4800 && level <= 5999) {
			itemLevel = (String) "";
			orderLevel = 15;
		} else if (level >= 6000 && level <= 7499) {
			itemLevel = (String) "";
			orderLevel = 16;
		} else if (level >= 7500 && level <= 9499) {
			itemLevel = (String) "";
			orderLevel = 17;
		} else if (level >= 9500 && level <= 11999) {
			itemLevel = (String) "";
			orderLevel = 18;
		} else if (level >= 12000 && level <= 14999) {
			itemLevel = (String) "";
			orderLevel = 19;
		} else if (level >= 15000 && level <= 19999) {
			itemLevel = (String) "";
			orderLevel = 20;
		} else if (level >= 20000 && level <= 25999) {
			itemLevel = (String) "";
			orderLevel = 21;
		} else if (level >= 26000 && level <= 32999) {
			itemLevel = (String) "";
			orderLevel = 22;
		} else if (level >= 33000 && level <= 40999) {
			itemLevel = (String) "";
			orderLevel = 23;
		} else if (level >= 41000 && level <= 49999) {
			itemLevel = (String) "";
			orderLevel = 24;
		} else if (level >= 50000 && level <= 59999) {
			itemLevel = (String) "";
			orderLevel = 25;
		} else if (level >= 60000 && level <= 69999) {
			itemLevel = (String) "";
			orderLevel = 26;
		} else if (level >= 70000 && level <= 79999) {
			itemLevel = (String) "";
			orderLevel = 27;
		} else if (level >= 80000 && level <= 89999) {
			itemLevel = (String) "";
			orderLevel = 28;
		} else if (level >= 90000 && level <= 99999) {
			itemLevel = (String) "";
			orderLevel = 29;
		} else if (level >= 100000) {
			itemLevel = (String) "";
			orderLevel = 30;
		}
		if (convert == 0) {
			return itemLevel;
		} else {
			return new StringBuffer().append("").append(orderLevel).toString();
		}
	}

	static void applyScaling() {
		if (currentLevel >= threshold) {
			statA = statA * scalePercent / 100;
			statB = statB * scalePercent / 100;
			statC = statC * scalePercent / 100;
			statD = statD * scalePercent / 100;
			statE = statE * scalePercent / 100;
			statF = statF * scalePercent / 100;
		}
	}

	private static String compactName(String s) {
		return new StringBuffer().append(s.substring(0, 1)).append(
				s.substring(10)).toString();
	}

	static int loadNetValue() {
		int netValue = 0;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("net", true);
			if (rs.getNumRecords() > 0) {
				String s = new String(rs.getRecord(1));
				netValue = Integer.parseInt(s);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return netValue;
	}

	static void saveNetValue(int p) {
		String s = new StringBuffer().append("").append(p).toString();
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("net", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, s.getBytes(), 0, s.getBytes().length);
			} else {
				rs.addRecord(s.getBytes(), 0, s.getBytes().length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static int loadSoundSet() {
		int soundSet = 0;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("soundset", true);
			if (rs.getNumRecords() > 0) {
				String s = new String(rs.getRecord(1));
				soundSet = Integer.parseInt(s);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return soundSet;
	}

	static void saveSoundSet(int p) {
		String s = new StringBuffer().append("").append(p).toString();
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("soundset", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, s.getBytes(), 0, s.getBytes().length);
			} else {
				rs.addRecord(s.getBytes(), 0, s.getBytes().length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static int loadAutomagic() {
		int automagic = 0;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("automagic", true);
			if (rs.getNumRecords() > 0) {
				String s = new String(rs.getRecord(1));
				automagic = Integer.parseInt(s);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return automagic;
	}

	static void saveAutomagic(int p) {
		String s = new StringBuffer().append("").append(p).toString();
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("automagic", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, s.getBytes(), 0, s.getBytes().length);
			} else {
				rs.addRecord(s.getBytes(), 0, s.getBytes().length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static boolean loadRememberMe() {
		boolean bStatus = false;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("rememberMe", true);
			if (rs.getNumRecords() > 0) {
				bStatus = true;
				rememberFlag = new String(rs.getRecord(1));
				savedAccount = new String(rs.getRecord(2));
				if (rs.getRecord(3) != null) {
					savedPassword = new String(rs.getRecord(3));
				} else {
					savedPassword = "";
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bStatus;
	}

	static void saveRememberMeOn() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("rememberMe", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, "0".getBytes(), 0, "0".getBytes().length);
				rs.setRecord(2, account.getBytes(), 0, account.getBytes().length);
				rs.setRecord(3, password.getBytes(), 0, password.getBytes().length);
			} else {
				rs.addRecord("0".getBytes(), 0, "0".getBytes().length);
				rs.addRecord(account.getBytes(), 0, account.getBytes().length);
				rs.addRecord(password.getBytes(), 0, password.getBytes().length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void saveRememberMeOff() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("rememberMe", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, "1".getBytes(), 0, "1".getBytes().length);
				rs.setRecord(2, account.getBytes(), 0, account.getBytes().length);
				rs.setRecord(3, "".getBytes(), 0, "".getBytes().length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String loadRecordText() {
		String s = "";                                                                                     
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("tips", true);
			if (rs.getNumRecords() > 0) {
				s = readUtf(rs.getRecord(1));
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	// Stores the two-char header in record 1, then each '\uffff'-terminated chunk as its own record,
	// keeping at most 11 records.
	private static void saveRecordsChunked(String str) {
		String strInfo = str.substring(0, 2);
		String strTips = str.substring(2);
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("tips", true);
			byte arrByte[] = writeUtf(strInfo);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, arrByte, 0, arrByte.length);
			} else {
				rs.addRecord(arrByte, 0, arrByte.length);
			}
			int start = 0;
			int end = 0;
			String tip = null;
			while ((end = strTips.indexOf(65535, start)) != -1) {
				tip = strTips.substring(start, end);
				arrByte = writeUtf(tip);
				rs.addRecord(arrByte, 0, arrByte.length);
				start = end + 1;
			}
			int globalTotal = rs.getNumRecords();
			if (globalTotal > 11) {
				int nCount = globalTotal - 11;
				int structID = rs.getNextRecordID();
				for (int i = 0; i < nCount; i++) {
					rs.deleteRecord(structID - 11 - i);
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		GameCanvas.loadTips();
	}

	static String[] loadRecordList() {
		String arr[] = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("tips", true);
			if (rs.getNumRecords() > 0) {
				int structID = rs.getNextRecordID();
				structID--;
				int nCount = rs.getNumRecords() - 1;
				int i = structID - nCount;
				arr = new String[nCount];
				int index = 0;
				while (structID > i) {
					arr[index] = readUtf(rs.getRecord(structID));
					structID--;
					index++;
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arr;
	}

	private static String readUtf(byte arrByte[]) {
		String str = "";
		ByteArrayInputStream bais = new ByteArrayInputStream(arrByte);
		DataInputStream dis = new DataInputStream(bais);
		try {
			str = dis.readUTF();
			dis.close();
			bais.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

	private static byte[] writeUtf(String str) {
		byte arrByte[] = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeUTF(str);
			dos.flush();
			arrByte = baos.toByteArray();
			dos.close();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrByte;
	}

	static int loadHeadpicVersion() {
		int version = 0;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("headpic", true);
			if (rs.getNumRecords() > 0) {
				String s = new String(rs.getRecord(1));
				version = Integer.parseInt(s);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	static Image loadHeadpicImage() {
		Image headpicImage = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("headpic", true);
			if (rs.getNumRecords() > 0) {
				byte arrByte[] = rs.getRecord(2);
				headpicImage = Image.createImage(arrByte, 0, arrByte.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return headpicImage;
	}

	private static void saveHeadpic(String version, byte arrByte[]) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("headpic", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, version.getBytes(), 0, version.getBytes().length);
				rs.setRecord(2, arrByte, 0, arrByte.length);
			} else {
				rs.addRecord(version.getBytes(), 0, version.getBytes().length);
				rs.addRecord(arrByte, 0, arrByte.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static int loadGameiconVersion() {
		int version = 0;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("gameicon", true);
			if (rs.getNumRecords() > 0) {
				String s = new String(rs.getRecord(1));
				version = Integer.parseInt(s);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	static Image loadGameiconImage() {
		Image gameiconImage = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("gameicon", true);
			if (rs.getNumRecords() > 0) {
				byte arrByte[] = rs.getRecord(2);
				gameiconImage = Image.createImage(arrByte, 0, arrByte.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gameiconImage;
	}

	private static void saveGameicon(String version, byte arrByte[]) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("gameicon", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, version.getBytes(), 0, version.getBytes().length);
				rs.setRecord(2, arrByte, 0, arrByte.length);
			} else {
				rs.addRecord(version.getBytes(), 0, version.getBytes().length);
				rs.addRecord(arrByte, 0, arrByte.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The first five characters hold the command number, which is sent packed into two chars.
	synchronized static void dispatchChat(String str) {
		StringBuffer buffer = null;
		IdleCheckTask.resetPing();
		buffer = new StringBuffer();
		int structID = Integer.parseInt(str.substring(0, 5));
		String message3 = str.substring(5);
		buffer.append(unpackChars(structID));
		buffer.append(message3);
		if (activeView != null) {
			activeView.send(buffer.toString());
		} else {
			if (sessionHandler != null) {
				NetworkClient.enqueue(buffer.toString(), structID);
			}
		}
	}

	static void closeViews() {
		if (activeView != null) {
			activeView.close();
			activeView = null;
		}
		if (sessionHandler != null) {
			sessionHandler.stop();
			sessionHandler = null;
		}
	}

	static void dispatchPacket(String str) {
		IdleCheckTask.resetActivity();
		int type = packCharPair(str.charAt(0), str.charAt(1));
		String data = str.substring(2);
		if ((type >= 19000 && type <= 99999) || type == 980 || type == 981) {
			routeServerCommand(type, data);
		} else if (type >= 110000 && type <= 119999) {
			routeLoginCommand(type, data);
		} else if (type >= 120000 && type <= 129999) {
			routeRoomEvent(type, data);
		} else if (type >= 130000 && type <= 139999) {
			routePeerCommand(type, data);
		} else if (type >= 141000 && type <= 141999) {
			routeGameCommand(type, data);
		} else if (type >= 143000 && type <= 143999) {
			routeSocialCommand(type, data);
		} else if (type >= 142000 && type <= 142999) {
			routeLobbyCommand(type, data);
		} else if (type >= 140000 && type <= 140999) {
			routeRoomListCommand(type, data);
		} else if (type >= 144000 && type <= 144999) {
			routeFriendCommand(type, data);
		} else if (type >= 145000 && type <= 145999) {
			routeMenuCommand(type, data);
		}
		System.gc();
		Thread.yield();
	}

	private static void routeMenuCommand(int structID, String message3) {
		if (GameCanvas.screen == null) {
			GameCanvas.screen = new BattleScreen();
		}
		BattleScreen battleScreen = (BattleScreen) GameCanvas.screen;
		switch (structID) {
			case 145000: {
				GameCanvas.infoShown = false;
				GameCanvas.statusText = "...\u6b63\u5728\u8fdb\u5165\u6e38\u620f..."; //Game
				switchScreen(2);
				battleScreen.startBattle(message3);
			}
			return;
			case 145020: {
				battleScreen.addEvent(message3.charAt(0));
			}
			return;
			case 145010: {
				battleScreen.applyResult(message3, true);
			}
			return;
			case 145011: {
				battleScreen.applyResult(message3, false);
			}
			return;
			case 145040: {
				battleScreen.setEnemyHealth(message3);
			}
			return;
			case 145100: {
				battleScreen.addTopMessage(message3);
			}
			return;
			case 145500: {
				battleScreen.begin(message3);
			}
			return;
			case 145501: {
				battleScreen.setReadyState(message3, false);
			}
			return;
			case 145502: {
				battleScreen.setReadyState(message3, true);
			}
			return;
			case 145510: {
				battleScreen.clearReadyState(message3, true);
			}
			return;
			case 145511: {
				battleScreen.clearReadyState(message3, false);
			}
		}
	}

	private static void routeFriendCommand(int structID, String message3) {
		if (GameCanvas.screen == null) {
			GameCanvas.screen = new BubbleBattleScreen();
		}
		BubbleBattleScreen battleScreen = (BubbleBattleScreen) GameCanvas.screen;
		switch (structID) {
			case 144000: {
				GameCanvas.infoShown = false;
				GameCanvas.statusText = "...\u6b63\u5728\u8fdb\u5165\u6e38\u620f..."; //Game
				switchScreen(2);
				battleScreen.startMatch(message3);
			}
			return;
			case 144010: {
				battleScreen.applyScoreUpdate(message3, true);
			}
			return;
			case 144011: {
				battleScreen.applyScoreUpdate(message3, false);
			}
			return;
			case 144020: {
				battleScreen.receiveGarbage((short) message3.charAt(0));
			}
			return;
			case 144030: {
				BubbleBattleScreen.pendingBoardText = message3;
			}
			return;
			case 144200:
				battleScreen.queueMagic(message3.charAt(0));
				return;
			case 144100: {
				battleScreen.queueText(message3);
			}
			return;
			case 144500: {
				battleScreen.resetSeed(message3);
			}
			return;
			case 144510: {
				battleScreen.clearReadyState(message3, true);
			}
			return;
			case 144511: {
				battleScreen.clearReadyState(message3, false);
			}
			return;
			case 144501: {
				battleScreen.setReadyState(message3, false);
			}
			return;
			case 144502: {
				battleScreen.setReadyState(message3, true);
			}
		}
	}

	private static void routeRoomListCommand(int structID, String message3) {
		if (GameCanvas.screen == null) {
			GameCanvas.screen = new BattleScreen2();
		}
		BattleScreen2 battle2Screen = (BattleScreen2) GameCanvas.screen;
		switch (structID) {
			case 140000: {
				GameCanvas.infoShown = false;
				GameCanvas.statusText = "...\u6b63\u5728\u8fdb\u5165\u6e38\u620f..."; //Game
				switchScreen(2);
				battle2Screen.startMatch(message3);
			}
			return;
			case 140010: {
				battle2Screen.applyScoreUpdate(message3, true);
			}
			return;
			case 140011: {
				battle2Screen.applyScoreUpdate(message3, false);
			}
			return;
			case 140020: {
				battle2Screen.addGarbageLines(message3.charAt(0));
			}
			return;
			case 140030: {
				battle2Screen.incomingBoard = message3;
			}
			return;
			case 140200: {
				battle2Screen.addIncomingMagic(message3.charAt(0));
			}
			return;
			case 140100: {
				battle2Screen.addNotice(message3);
			}
			return;
			case 140500: {
				battle2Screen.restartWithSeed(message3);
			}
			return;
			case 140510: {
				battle2Screen.clearReadyState(message3, true);
			}
			return;
			case 140511: {
				battle2Screen.clearReadyState(message3, false);
			}
			return;
			case 140501: {
				battle2Screen.setReadyState(message3, false);
			}
			return;
			case 140502: {
				battle2Screen.setReadyState(message3, true);
			}
		}
	}

	private static void routeLobbyCommand(int structID, String message3) {
		if (GameCanvas.screen == null) {
			GameCanvas.screen = new GameScreen();
		}
		GameScreen gameScreen = (GameScreen) GameCanvas.screen;
		switch (structID) {
			case 142000: {
				GameCanvas.infoShown = false;
				GameCanvas.statusText = "...\u6b63\u5728\u8fdb\u5165\u6e38\u620f..."; //Game
				switchScreen(2);
				gameScreen.startRound(message3);
			}
			return;
			case 142010: {
				gameScreen.applyResult(message3, true);
			}
			return;
			case 142011: {
				gameScreen.applyResult(message3, false);
			}
			return;
			case 142030: {
				gameScreen.setOpponentEnergy((short) message3.charAt(0));
			}
			return;
			case 142040: {
				gameScreen.addMagic(message3.charAt(0));
			}
			return;
			case 142100: {
				gameScreen.addTopMessage(message3);
			}
			return;
			case 142500: {
				gameScreen.resetSeed(message3);
			}
			return;
			case 142510: {
				gameScreen.clearReadyState(message3, true);
			}
			return;
			case 142511:
				gameScreen.clearReadyState(message3, false);
				return;
			case 142501: {
				gameScreen.setReadyState(message3, false);
			}
			return;
			case 142502: {
				gameScreen.setReadyState(message3, true);
			}
		}
	}

	private static void routeSocialCommand(int structID, String message3) {
		if (GameCanvas.screen == null) {
			GameCanvas.screen = new CardGameScreen();
		}
		CardGameScreen cardGameScreen = (CardGameScreen) GameCanvas.screen;
		switch (structID) {
			case 143030: {
				cardGameScreen.onPlay(message3);
			}
			return;
			case 143031: {
				cardGameScreen.onAutoMessage(message3);
			}
			return;
			case 143010: {
				cardGameScreen.onBidResult(message3);
			}
			return;
			case 143011: {

			}
			return;
			case 143100: {
				cardGameScreen.onGameStart(message3);
			}
			return;
			case 143090: {
				cardGameScreen.onDeal(message3);
			}
			return;
			case 143075: {
				cardGameScreen.addChat(message3);
			}
			return;
			case 143080: {
				cardGameScreen.onDealResult(message3);
			}
			return;
			case 143020: {
				cardGameScreen.onBidTurn(message3);
			}
			return;
			case 143050: {
				cardGameScreen.onGameStart(message3);
			}
			return;
			case 143060: {
				cardGameScreen.onRoundEnd(message3);
			}
			return;
			case 143000: {
				GameCanvas.infoShown = false;
				GameCanvas.statusText = "...\u6b63\u5728\u8fdb\u5165\u6e38\u620f..."; //Game
				switchScreen(2);
				cardGameScreen.startRound(message3);
			}
			return;
			case 143105:
			case 143110: {
				cardGameScreen.onTrustee(message3, structID == 143105 ? true : false);
			}
			break;
			case 143106: {
				cardGameScreen.onPassNotice(message3);
			}
		}
	}

	private static void routeGameCommand(int structID, String message3) {
		if (GameCanvas.screen == null) {
			GameCanvas.screen = new DuelScreen();
		}
		DuelScreen duelScreen = (DuelScreen) GameCanvas.screen;
		switch (structID) {
			case 141000: {
				GameCanvas.infoShown = false;
				GameCanvas.statusText = "...\u6b63\u5728\u8fdb\u5165\u6e38\u620f..."; //Game
				switchScreen(2);
				duelScreen.startMatch(message3);
			}
			return;
			case 141010: {
				duelScreen.applyResult(message3, true);
			}
			return;
			case 141011: {
				duelScreen.applyResult(message3, false);
			}
			return;
			case 141030: {
				duelScreen.setEnemyScore((short) message3.charAt(0));
			}
			return;
			case 141040: {
				duelScreen.queueMagic(message3.charAt(0));
			}
			return;
			case 141100: {
				duelScreen.addTopMessage(message3);
			}
			return;
			case 141500: {
				duelScreen.startWithSeed(message3);
			}
			return;
			case 141510:
				duelScreen.clearReadyState(message3, true);
				return;
			case 141511:
				duelScreen.clearReadyState(message3, false);
				return;
			case 141502:
				duelScreen.setReadyState(message3, true);
				return;
			case 141501:
				duelScreen.setReadyState(message3, false);
		}
	}

	private static void routePeerCommand(int structID, String message3) {
		switch (structID) {
			case 130100: {
				if (message3.equals("1")) {
				} else {
					if (GameCanvas.screen != null && GameCanvas.screen instanceof CardGameScreen) {
						CardGameScreen cardGameScreen = (CardGameScreen) GameCanvas.screen;
						cardGameScreen.dispose();
					}
					GameCanvas.roomData = message3;
					GameCanvas.pendingInit = true;
					GameCanvas.pendingLeave = true;
					switchScreen(10);
				}
			}
			return;
			case 130101: {
				if (GameCanvas.screen != null && GameCanvas.screen instanceof CardGameScreen) {
					CardGameScreen cardGameScreen = (CardGameScreen) GameCanvas.screen;
					cardGameScreen.dispose();
				}
				GameCanvas.showPopup("\u63d0\u793a\u4fe1\u606f:\u60a8\u7684\u5bf9\u624b\u5df2\u7ecf\u9000\u51fa\u6e38\u620f!", (byte) 1);
				GameCanvas.roomData = message3;
				GameCanvas.pendingRestart = true;
				switchScreen(10);
			}
			return;
			case 130103: {
				GameCanvas.instance.updateSeat(message3, 0);
			}
			return;
			case 130102: {
				GameCanvas.instance.updateSeat(message3, 5);
			}
			return;
			case 130202: {
				GameCanvas.instance.updateSeat(message3, 0);
			}
			return;
			case 130201: {
				GameCanvas.instance.updateSeat(message3, 5);
			}
			return;
			case 130200: {
				if (GameCanvas.screen != null && GameCanvas.screen instanceof CardGameScreen) {
					CardGameScreen cardGameScreen = (CardGameScreen) GameCanvas.screen;
					cardGameScreen.dispose();
				}
				GameCanvas.showPopup("\u63d0\u793a\u4fe1\u606f:\u60a8\u7684\u5bf9\u624b\u5df2\u7ecf\u65ad\u7ebf!", (byte) 1);
				GameCanvas.roomData = message3;
				GameCanvas.pendingRestart = true;
				switchScreen(10);
			}
		}
	}

	private static void routeRoomEvent(int structID, String message3) {
		switch (structID) {
			case 120000: {
				parseRoomInfo(message3);
			}
			return;
			case 120010: {
				GameCanvas.newsBody = message3;
				GameCanvas.newsTitle = "";
				GameCanvas.newsKind = 4;
				switchScreen(4);
			}
			return;
			case 120060: {
				GameCanvas.serverInfo = message3;
				switchScreen(9);
			}
			return;
			case 120070: {
				GameCanvas.instance.updateSeat(message3, 2);
			}
			return;
			case 120080: {
				GameCanvas.roomData = message3;
				GameCanvas.pendingInit = true;
				switchScreen(10);
			}
			return;
			case 120090: {
				GameCanvas.serverInfo = message3;
				switchScreen(9);
				GameCanvas.showPopup("\u8be5\u623f\u95f4\u4eba\u6570\u5df2\u6ee1,\u6216\u60a8\u6ca1\u6709\u6743\u9650\u8fdb\u5165!", (byte) 1);
			}
			return;
			case 120100: {
				GameCanvas.instance.updateSeat(message3, 0);
			}
			return;
			case 120110: {
				GameCanvas.instance.updateSeat(message3, 1);
			}
			return;
			case 120200: {
				GameCanvas.instance.updateSeat(message3, 2);
			}
			return;
			case 120300: {
				GameCanvas.instance.updateSeat(message3, 3);
			}
			return;
			case 120400: {
				GameCanvas.instance.updateSeat(message3, 4);
			}
			return;
			case 120450: {
				GameCanvas.instance.updateSeat(message3, 5);
			}
			return;
			case 120203: {
				GameCanvas.instance.updateSeat(message3, 6);
			}
			return;
			case 120205: {
				GameCanvas.instance.updateSeat(message3, 5);
			}
			return;
			case 120120: {
				GameCanvas.showPopup("\u5bf9\u4e0d\u8d77,\u60a8\u5f53\u524d\u7684\u6e38\u620f\u548c\u8be5\u684c\u7684\u6e38\u620f\u4e0d\u4e00\u81f4!\u4e0d\u80fd\u5750\u4e0b!", (byte) 1);
				GameCanvas.instance.pendingSeat = -1;
				GameCanvas.instance.busy = false;
			}
			return;
			case 120210: {
				GameCanvas.instance.busy = false;
			}
			return;
			case 120310: {
				GameCanvas.instance.busy = false;
			}
			return;
			case 120410: {
				GameCanvas.instance.busy = false;
			}
			return;
			case 120530: {
				if (GameCanvas.screenId != 1) {
					GameCanvas.listData = message3;
					GameCanvas.listTitle = "\u5728\u7ebf\u73a9\u5bb6\u5217\u8868"; //LoginUserList
					GameCanvas.listKind = 0;
					switchScreen(11);
				}
			}
			return;
			case 120540: {
				GameCanvas.instance.addChatLine(message3);
				if (GameCanvas.screenId == 10) {
					GameCanvas.instance.addNotice(compactName(message3));
				} else if (GameCanvas.screenId == 1) {
					BaseScreen.addMessage(compactName(message3));
				}
			}
			return;
			case 120550: {
				GameCanvas.instance.addChatLine(message3);
				if (GameCanvas.screenId == 10) {
					GameCanvas.instance.addBubble(compactName(message3));
				} else if (GameCanvas.screenId == 1) {
					BaseScreen.addMessage(compactName(message3));
				}
			}
			return;
			case 120560: {
				GameCanvas.instance.addChatLine(message3);
				if (GameCanvas.screenId == 10) {
					GameCanvas.instance.addNotice(compactName(message3));
				} else if (GameCanvas.screenId == 1) {
					BaseScreen.addMessage(compactName(message3));
				}
			}
			return;
			case 120570: {
				GameCanvas.instance.addChatLine(message3);
				if (GameCanvas.screenId == 10) {
					GameCanvas.instance.addNotice(compactName(message3));
				} else if (GameCanvas.screenId == 1) {
					BaseScreen.addMessage(compactName(message3));
				}
			}
			return;
			case 120580: {
				if (GameCanvas.screenId != 1) {
					GameCanvas.listData = message3;
					GameCanvas.listTitle = "";
					GameCanvas.listKind = 1;
					switchScreen(11);
				}
			}
			return;
			case 120590: {
				if (GameCanvas.screenId != 1) {
					GameCanvas.listData = message3;
					GameCanvas.listTitle = "";
					GameCanvas.listKind = 3;
					switchScreen(11);
				}
			}
			return;
			case 120600: {
				if (GameCanvas.screenId != 1) {
					GameCanvas.newsBody = message3;
					GameCanvas.newsTitle = "";
					GameCanvas.newsKind = 4;
					switchScreen(4);
				}
			}
			return;
			case 120610: { //RecommendGameSms
				if (GameCanvas.screenId != 1) {
					if (message3.equals("0")) { //Success
						credits -= statF;
						InviteSmsForm.reset();
						switchScreen(10);
						GameCanvas.showPopup("\u606d\u559c\u60a8!\u63a8\u8350\u77ed\u4fe1\u53d1\u9001\u6210\u529f!", (byte) 3);
					} else {
						GameCanvas.newsBody = message3;
						GameCanvas.newsTitle = "\u53d1\u9001[\u63a8\u8350]\u77ed\u4fe1\u51fa\u9519"; //RecommendGameSms,Error
						switchScreen(4);
					}
				}
			}
			return;
			case 120620: { //InviteGameSms
				if (GameCanvas.screenId != 1) {
					if (message3.equals("0")) { //Success
						credits -= statE;
						InviteSmsForm.reset();
						switchScreen(10);
						GameCanvas.showPopup("\u606d\u559c\u60a8!\u9080\u8bf7\u77ed\u4fe1\u53d1\u9001\u6210\u529f!", (byte) 3);
					} else {
						GameCanvas.newsBody = message3;
						GameCanvas.newsTitle = "\u53d1\u9001[\u9080\u8bf7]\u77ed\u4fe1\u51fa\u9519"; //InviteGameSms,Error
						switchScreen(4);
					}
				}
			}
		}
	}

	private static void routeServerCommand(int structID, String message3) {
		switch (structID) {
			case 19200: {
				credits = packCharPair(message3.charAt(0), message3.charAt(1));
			}
			return;
			case 19210: {
				char cMode = message3.charAt(0);
				byte nPopupID = (byte) message3.charAt(1);
				message3 = message3.substring(2);
				if (cMode == 0) {
					GameCanvas.showPopup(message3, nPopupID);
				} else if (cMode == 1) {
					if (GameCanvas.screenId != 1) {
						GameCanvas.showPopup(message3, nPopupID);
					}
				} else if (cMode == 2) {
					if (GameCanvas.screenId == 10) {
						GameCanvas.showPopup(message3, nPopupID);
					}
				}
			}
			return;
			case 19300: {
				int nIndex = message3.indexOf(65534);
				serverName = message3.substring(0, nIndex);
				versionCode = message3.charAt(nIndex + 1);
				protocolMode = message3.charAt(nIndex + 2);
				valueL = packCharPair(message3.charAt(nIndex + 3), message3.charAt(nIndex + 4));
				valueM = packCharPair(message3.charAt(nIndex + 5), message3.charAt(nIndex + 6));
				valueN = packCharPair(message3.charAt(nIndex + 7), message3.charAt(nIndex + 8));
				valueO = packCharPair(message3.charAt(nIndex + 9), message3.charAt(nIndex + 10));
				valueQ = packCharPair(message3.charAt(nIndex + 11), message3.charAt(nIndex + 12));
			}
			return;
			case 19400:
				GameCanvas.loadSeats(message3.substring(2), message3.charAt(1),
					message3.charAt(0));
				return;
			case 19000: {
				GameCanvas.newsBody = message3;
				GameCanvas.newsTitle = "";
				GameCanvas.newsKind = 8;
				switchScreen(4);
			}
			return;
			case 19001: {
				GameCanvas.newsBody = message3;
				GameCanvas.newsTitle = "";
				GameCanvas.newsKind = 8;
				switchScreen(4);
			}
			return;
			case 19002: {
				GameCanvas.newsBody = message3;
				GameCanvas.newsTitle = "";
				GameCanvas.newsKind = 8;
				switchScreen(4);
			}
			return;
			case 19004: {
				GameCanvas.newsBody = message3;
				GameCanvas.newsTitle = "";
				GameCanvas.newsKind = 8;
				switchScreen(4);
			}
			return;
			case 980: {
				playerSlot = message3.charAt(0);
				int nIndex = message3.indexOf(65534);
				String content = message3.substring(1, nIndex);
				// this pair is read but its value is not kept
				packCharPair(message3.charAt(nIndex + 1), message3.charAt(nIndex + 2));
				headpicVersion = message3.charAt(nIndex + 3);
				gameiconVersion = message3.charAt(nIndex + 4);
				GameCanvas.serverList = message3.substring(nIndex + 6);
				if (content.length() > 0) {
					GameCanvas.newsBody = content;
					GameCanvas.newsTitle = "";
					GameCanvas.newsKind = 5;
					switchScreen(4);
				} else {
					if (GameCanvas.instance.menuSel == 0) { //Login
						switchScreen(7);
					} else if (GameCanvas.instance.menuSel == 1) { //Register
						switchScreen(8);
					}
				}
			}
			return;
			case 981: {
				playerSlot = message3.charAt(0);
				int nIndex = message3.indexOf(65534);
				String content = message3.substring(1, nIndex);
				GameCanvas.serverInfo = message3.substring(nIndex + 1);
				int bHidden = 0;
				if (!isHidden) {
					bHidden = 1;
				}
				dispatchChat(new StringBuffer().append("20000").append(versionCode)
					.append((char) bHidden).append(account).append('\ufffe').append(ownerName)
					.toString());
				if (content.length() > 0) {
					GameCanvas.newsBody = content;
					GameCanvas.newsTitle = "";
					GameCanvas.newsKind = 6;
					switchScreen(4);
				} else {
					switchScreen(9);
				}
			}
			return;
			case 19150: {
				if (message3.length() > 0) {
					saveRecordsChunked(message3);
				}
			}
			return;
			case 19160: {
				char head_picid = message3.charAt(0);
				char game_picid = message3.charAt(1); //headpicid gameiconid                    
				int head_piclen = message3.charAt(2);
				try {
					if (head_piclen > 0) {
						String version = new StringBuffer().append("").append((int) head_picid).toString();
						byte arrByte[] = message3.substring(3, 3 + head_piclen).getBytes("iso-8859-1");
						saveHeadpic(version, arrByte);
					}
					if (head_piclen < message3.length() - 3) {
						String version = new StringBuffer().append("").append((int) game_picid).toString();
						byte arrByte[] = message3.substring(3 + head_piclen).getBytes("iso-8859-1");
						saveGameicon(version, arrByte);
					}
				} catch (Exception ex) {
				}
				Image headpicImage = GameApp.loadHeadpicImage();
				Image gameiconImage = GameApp.loadGameiconImage();
				if (headpicImage != null && gameiconImage != null) {
					enterMainScreen();
				} else {
					dispatchChat(new StringBuffer().append("19160").append(versionCode)
						.append('\u03f2').append((char) 0).append((char) 0).toString());
				}
			}
			return;
		}

	}

	private static void routeLoginCommand(int structID, String message3) {
		switch (structID) {
			case 111000: {
				RegisterForm.getInstance().reset();
				handleLoginPacket(message3);
			}
			return;
			case 110000: {
				LoginForm.getInstance().releaseResources();
				handleLoginPacket(message3);
			}
			return;
			case 110010:
				GameCanvas.newsBody = message3;
				GameCanvas.newsTitle = "";
				GameCanvas.newsKind = 2;
				switchScreen(4);
				return;
			case 111010:
				GameCanvas.newsBody = message3;
				GameCanvas.newsTitle = "";
				GameCanvas.newsKind = 3;
				switchScreen(4);
		}
	}

	private static void handleLoginPacket(String message3) {
		if (LoginForm.savePassword) {
			saveRememberMeOn();
		} else {
			saveRememberMeOff();
		}
		protocolMode = message3.charAt(0);
		message3.charAt(1);
		int nIndex = message3.indexOf(65534);
		ownerName = message3.substring(2, nIndex);
		int nLen = message3.charAt(nIndex + 1);
		try {
			byte arrByte[] = message3.substring(nIndex + 2, nIndex + 2 + nLen).getBytes("ISO8859_1");
			loadingImage = Image.createImage(arrByte, 0, arrByte.length);
		} catch (UnsupportedEncodingException ex) {
		}
		String message3Data = message3.substring(nIndex + 2 + nLen + 1);
		if (message3Data.length() > 0) {
			saveRecordsChunked(message3Data);
		}
		if (GameApp.headpicVersion <= loadHeadpicVersion() && GameApp.gameiconVersion <= loadGameiconVersion()) {
			enterMainScreen();
			return;
		}
		dispatchChat(new StringBuffer().append("19160").append(versionCode).append('\u03f2')
			.append((char) loadHeadpicVersion()).append((char) loadGameiconVersion()).toString());
		GameCanvas.statusText = "...\u6b63\u5728\u81ea\u52a8\u66f4\u65b0..."; //Autoupdate
		switchScreen(2);
	}

	private static void enterMainScreen() {
		if (GameCanvas.instance.menuSel == 0) {
			switchScreen(6);
		} else {
			GameCanvas.newsBody = new StringBuffer().append("").append(GameApp.account)
				.append("").append(GameApp.password).append("").append(GameApp.nickname)       
				.append("").append(GameApp.extraInfo).toString();
			GameCanvas.newsTitle = "";
			GameCanvas.newsKind = 7;
			switchScreen(4);
		}
		closeViews();
	}

	static void enterGameHall() {
		int bHidden = 0;
		if (!GameApp.isHidden) {
			bHidden = 1;
		}
		GameApp.dispatchChat(new StringBuffer().append("20000").append(GameApp.versionCode)
			.append((char) bHidden).append(GameApp.account).append('\ufffe').append(GameApp.ownerName).toString());
		GameCanvas.statusText = "...\u6b63\u5728\u8fdb\u5165\u6e38\u620f\u5927\u5385..."; //Hall
		switchScreen(2);
	}

	private static void parseRoomInfo(String message3) {
		int nA = message3.indexOf(65534);
		int nB = message3.indexOf(65534, nA + 1);                                  
		int nC = message3.indexOf(65534, nB + 1);
		int nD = message3.indexOf(65534, nC + 1);
		int nE = message3.indexOf(65534, nD + 1);
		GameApp.userToken = message3.substring(0, nA);
		GameApp.nickname = message3.substring(nA + 1, nB);
		GameApp.clanName = message3.substring(nB + 1, nC);
		GameApp.extraInfo = message3.substring(nC + 1, nD);
		GameApp.currentLevel = message3.charAt(nD + 1);
		GameApp.statusCode = message3.substring(nD + 2, nD + 8);
		GameApp.gameType = message3.charAt(nD + 8);
		GameApp.valueL = packCharPair(message3.charAt(nD + 9), message3.charAt(nD + 10));
		GameApp.valueM = packCharPair(message3.charAt(nD + 11), message3.charAt(nD + 12));
		GameApp.valueN = packCharPair(message3.charAt(nD + 13), message3.charAt(nD + 14));
		GameApp.valueO = packCharPair(message3.charAt(nD + 15), message3.charAt(nD + 16));
		GameApp.valueQ = packCharPair(message3.charAt(nD + 17), message3.charAt(nD + 18));
		GameApp.valueR = message3.charAt(nD + 19);
		GameApp.credits = packCharPair(message3.charAt(nD + 20), message3.charAt(nD + 21));
		GameApp.extraData = message3.substring(nE + 1);
	}
}
