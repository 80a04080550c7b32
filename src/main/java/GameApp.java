/*
 * Holds the client's global state as static fields and ties together screen switching, settings
 * kept in RMS record stores, and the text protocol with the game server. Outgoing commands go
 * through sendCommand, which packs a five-digit command number into chars and hands the string to
 * the socket connection or to the queued network client. Incoming strings enter dispatchPacket,
 * which unpacks the first two chars into a type number and routes it by range to a handler. Each
 * handler updates these statics, the current GameCanvas screen, or the stored tips and images.
 * Screen changes are serialized on lock, and the login and image-update replies decide when the
 * client moves on to the main screen.
 */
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

	/**
	 * Never assigned in this class; exitApp sets it back to null, after which appProperty or
	 * exitApp would throw a NullPointerException.
	 */
	static MIDlet		midlet			= null;
	static Display		display			= null;
	/**
	 * Monitor held by switchScreen so that the display change and the currentScreenId update
	 * happen as one step.
	 */
	static Object		lock			= new Object();
	/**
	 * When non-null, sendCommand writes through this connection; otherwise it falls back to the
	 * queued client. disconnect closes and clears both references.
	 */
	static ServerConnection	socketConnection;
	static NetworkClient	sessionHandler;
	static boolean		useProxy;
	/**
	 * Taken from the first data char of packets 980 and 981.
	 */
	static int			cipherKey		= 0;
	static Timer		timer;
	static String		menuLabel			= ""; 
	static String		serverName;												 
	/**
	 * Sent right after the command number in the hall-entry and image-update requests; packet
	 * 19300 overwrites it.
	 */
	static char			versionCode		= '\u03e8';
	static int			currentGameId	= 0;
	static boolean		magicEnabled;										 
	/**
	 * applyScaling changes the prices only when currentLevel is at least this level.
	 */
	static int			priceScaleLevel;
	static int			scalePercent;										 
	static int			chatPriceA;											 
	static int			chatPriceB;
	static int			chatPriceC;
	static int			stylePrice;
	static int			invitePrice;													 
	static int			recommendPrice;
	final static String	defaultTips[]		= new String[] { "" };
	static Image		extraHeadpicImage	= null;
	/**
	 * Versions announced by packet 980; handleLoginPacket compares them with the versions saved in
	 * the headpic and gameicon stores.
	 */
	static int			headpicVersion	= 0;
	static int			gameiconVersion	= 0;										   
	static String		account;
	static String		password;
	static String		nickname		= "";
	static String		sexText;											 
	/**
	 * Cut from the login reply and sent back with the account whenever the hall-entry command is
	 * built.
	 */
	static String		loginTicket;
	static String		clanName;		
	static int			currentLevel;
	static int			avatarLastChar;
	static int			roomType;													 
	static int			sessionLosses;
	static int			sessionWins; // 本次登录胜局数 (sessionLosses 为负局数)
	static String		clubTag;										 
	static String		avatarChars;
	static int			gamesPlayed;
	static int			gamesWon;
	static int			gamesLost;
	static int			points;													   
	static boolean		useSocket;
	static int			valueQ;
	static int			lastOnlineReward;						 
	/**
	 * Built from two chars through packCharPair by packet 19200 and by the profile. It is lowered
	 * by recommendPrice or invitePrice when an SMS send succeeds.
	 */
	static int			credits;										   
	static String		colorTitle			= "";
	static int			noticeText;
	static boolean		isSoundMuted;
	static boolean		autoMagic;
	/**
	 * Last value passed to switchScreen, or -1 before any switch.
	 */
	static byte			currentScreenId	= -1;										  
	/**
	 * Filled by loadRememberMe from records 2 and 3; rememberFlag holds record 1, which is "0"
	 * when the password was kept and "1" when it was not.
	 */
	static String		savedAccount;
	static String		savedPassword;
	static String		rememberFlag;

	/**
	 * Cases 7, 8, 12, 13 and 15 show forms; every other listed case shows the GameCanvas after
	 * enterScreen with the same number. An unknown number leaves the display alone but is still
	 * recorded in currentScreenId, and a value above 127 wraps when cast to byte.
	 */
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

	static void showExitSummary() {

		// A cancelled java.util.Timer accepts no new tasks, so this field must be replaced before
		// anything schedules on it again.
		if (timer != null)
			timer.cancel();
		// The body carries the nickname, then the games played this login (wins plus losses), then
		// the wins. For example, 3 wins and 2 losses put 5 and then 3 into the text.
		GameCanvas.newsBody = new StringBuffer().append("").append(nickname).append(
			"").append(sessionWins + sessionLosses).append(
			"").append(sessionWins).append("").toString(); 
		GameCanvas.newsTitle = "";
		// Kind 1 is set only here; every other caller uses kinds 2 to 8.
		GameCanvas.newsKind = 1;
		switchScreen(4);
	}

	// 读取 JAD 属性, 没有时使用默认值
	static String appProperty(String key, String value) {
		String s = midlet.getAppProperty(key);
		return s == null ? value : s;
	}

	static void exitApp() {
		// notifyDestroyed ends the MIDlet, and nulling the field makes any later use of midlet
		// throw.
		midlet.notifyDestroyed();
		midlet = null;
		return;
	}

	/**
	 * XORs every char with the low 16 bits of nKey. Running it twice with the same key returns the
	 * input, so the same method encodes and decodes; for example, 'A' (65) with key 1 becomes '@'
	 * (64).
	 */
	static String decryptString(String s, int nKey) {
		char ac[] = new char[s.length()];
		for (int i = ac.length - 1; i >= 0; i--)
			ac[i] = (char) (s.charAt(i) ^ nKey);
		return new String(ac);
	}

	// Combines two chars into one number: first * 10000 + second.
	static int packCharPair(char first, char second) {
		return first * 10000 + second;
	}

	/**
	 * Inverse of packCharPair. Values below 10000 become one char, and larger ones split into
	 * raw/10000 and raw%10000. For example, 20000 gives chars 2 and 0, and 19160 gives 1 and 9160.
	 * Values above 650009999 return the empty string.
	 */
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

	static boolean isValidName(String p, boolean allowReserved, boolean allowChinese) {
		// Lowercasing first makes the reserved-word check also catch mixed case such as "Admin".
		p = p.toLowerCase();
		// With allowReserved false, any name containing admin or test fails, e.g. "mytest1".
		if ((allowReserved) || (p.indexOf("admin") == -1 && p.indexOf("test") == -1))
			{
			int i = 0;
			// The extra range U+4E00 to U+9FA5 covers the common CJK unified ideographs.
			if (allowChinese) {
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
			// The loop breaks at the first char outside the allowed set, so the name passes only
			// when the index reached the end; an empty name passes.
			if (i == p.length())
				return true;
			else
				return false;
		} else
			return false;
	}

	/**
	 * Parses the band number that tierCode returns as text; e.g. level 1050 gives 5, and 100000 or
	 * more gives 30.
	 */
	static int levelTier(int level) {
		return Integer.parseInt(tierCode(level, 1));
	}

	static String levelTitle(int level) {
		return tierCode(level, 0);
	}

	/**
	 * Maps a level onto 31 bands numbered 0 through 30. A convert value of 0 returns the band
	 * title, and any other value returns the band number as a decimal string. Bands widen as
	 * levels rise, e.g. 1000 to 1019 is band 3 while 50000 to 59999 is band 25. Negative levels
	 * match no branch and keep band 0.
	 */
	private static String tierCode(int level, int convert) {
		String title = "";
		int orderLevel = 0;
		if (level >= 0 && level <= 299) {
			title = "";
			orderLevel = 0;
		} else if (level >= 300 && level <= 599) {
			title = "";
			orderLevel = 1;
		} else if (level >= 600 && level <= 999) {
			title = "";
			orderLevel = 2;
		} else if (level >= 1000 && level <= 1019) {
			title = "";
			orderLevel = 3;
		} else if (level >= 1020 && level <= 1049) {
			title = "";
			orderLevel = 4;
		} else if (level >= 1050 && level <= 1099) {
			title = "";
			orderLevel = 5;
		} else if (level >= 1100 && level <= 1179) {
			title = "";
			orderLevel = 6;
		} else if (level >= 1180 && level <= 1299) {
			title = "";
			orderLevel = 7;
		} else if (level >= 1300 && level <= 1499) {
			title = "";
			orderLevel = 8;
		} else if (level >= 1500 && level <= 1699) {
			title = "";
			orderLevel = 9;
		} else if (level >= 1700 && level <= 1999) {
			title = "";
			orderLevel = 10;
		} else if (level >= 2000 && level <= 2499) {
			title = "";
			orderLevel = 11;
		} else if (level >= 2500 && level <= 2999) {
			title = "";
			orderLevel = 12;
		} else if (level >= 3000 && level <= 3799) {
			title = "";
			orderLevel = 13;
		} else if (level >= 3800 && level <= 4799) {
			title = "";
			orderLevel = 14;
		} else if (level >= 4800 && level <= 5999) {
			title = "";
			orderLevel = 15;
		} else if (level >= 6000 && level <= 7499) {
			title = "";
			orderLevel = 16;
		} else if (level >= 7500 && level <= 9499) {
			title = "";
			orderLevel = 17;
		} else if (level >= 9500 && level <= 11999) {
			title = "";
			orderLevel = 18;
		} else if (level >= 12000 && level <= 14999) {
			title = "";
			orderLevel = 19;
		} else if (level >= 15000 && level <= 19999) {
			title = "";
			orderLevel = 20;
		} else if (level >= 20000 && level <= 25999) {
			title = "";
			orderLevel = 21;
		} else if (level >= 26000 && level <= 32999) {
			title = "";
			orderLevel = 22;
		} else if (level >= 33000 && level <= 40999) {
			title = "";
			orderLevel = 23;
		} else if (level >= 41000 && level <= 49999) {
			title = "";
			orderLevel = 24;
		} else if (level >= 50000 && level <= 59999) {
			title = "";
			orderLevel = 25;
		} else if (level >= 60000 && level <= 69999) {
			title = "";
			orderLevel = 26;
		} else if (level >= 70000 && level <= 79999) {
			title = "";
			orderLevel = 27;
		} else if (level >= 80000 && level <= 89999) {
			title = "";
			orderLevel = 28;
		} else if (level >= 90000 && level <= 99999) {
			title = "";
			orderLevel = 29;
		} else if (level >= 100000) {
			title = "";
			orderLevel = 30;
		}
		if (convert == 0) {
			return title;
		} else {
			return new StringBuffer().append("").append(orderLevel).toString();
		}
	}

	/**
	 * Integer math truncates, so a price of 15 at scalePercent 80 becomes 12. Each call multiplies
	 * the current values again, so two calls at 80 turn 15 into 12 and then 9.
	 */
	static void applyScaling() {
		if (currentLevel >= priceScaleLevel) {
			chatPriceA = chatPriceA * scalePercent / 100;
			chatPriceB = chatPriceB * scalePercent / 100;
			chatPriceC = chatPriceC * scalePercent / 100;
			stylePrice = stylePrice * scalePercent / 100;
			invitePrice = invitePrice * scalePercent / 100;
			recommendPrice = recommendPrice * scalePercent / 100;
		}
	}

	/**
	 * Keeps char 0 and drops chars 1 to 9, so "Xabcdefghimsg" becomes "Xmsg". Input shorter than
	 * 10 chars throws StringIndexOutOfBoundsException.
	 */
	private static String tickerText(String s) {
		return new StringBuffer().append(s.substring(0, 1)).append(
				s.substring(10)).toString();
	}

	/**
	 * Each settings store keeps one decimal number in record 1. Opening with create set to true
	 * makes an empty store on first use, which yields 0. A non-numeric record or any RMS error is
	 * printed, and 0 is returned.
	 */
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

	/**
	 * Record 1 is overwritten when present; otherwise addRecord creates it, and the first record
	 * of a fresh store gets ID 1, which the loader reads.
	 */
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

	/**
	 * Same one-record layout as the net store, kept under the soundset name.
	 */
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

	/**
	 * Same one-record layout, kept under the automagic name; the caller turns the number into a
	 * setting.
	 */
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

	/**
	 * Returns true whenever the store has any record, whatever flag record 1 holds; the flag
	 * itself is left in rememberFlag.
	 */
	static boolean loadRememberMe() {
		boolean bStatus = false;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("rememberMe", true);
			if (rs.getNumRecords() > 0) {
				bStatus = true;
				rememberFlag = new String(rs.getRecord(1));
				savedAccount = new String(rs.getRecord(2));
				// getRecord returns null for a record stored with no data, which is how
				// saveRememberMeOff writes the password; that case becomes an empty password.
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

	/**
	 * Writes the flag "0", the account and the password as records 1 to 3. In a fresh store the
	 * three addRecord calls must keep this order so the IDs match what loadRememberMe reads.
	 */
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

	/**
	 * Flag "1" marks the password as not kept, and record 3 is overwritten with zero bytes. A
	 * store with no records is left empty, so nothing is remembered.
	 */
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

	/**
	 * Record 1 holds the two-char header written by saveTips, in writeUTF form.
	 */
	static String loadTipsHeader() {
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
	private static void saveTips(String str) {
		// Input needs at least two chars, or substring throws before the store is opened.
		String header = str.substring(0, 2);
		String strTips = str.substring(2);
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("tips", true);
			byte arrByte[] = writeUtf(header);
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
			// The count includes the header in record 1, so the limit of 11 covers the header plus
			// the tips.
			int recordCount = rs.getNumRecords();
			if (recordCount > 11) {
				int nCount = recordCount - 11;
				int nextId = rs.getNextRecordID();
				for (int i = 0; i < nCount; i++) {
					rs.deleteRecord(nextId - 11 - i);
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after the store is closed, so the canvas reads the store as it was just written.
		GameCanvas.loadTips();
	}

	/**
	 * Reads the tips newest first by walking record IDs down from getNextRecordID() minus 1, one
	 * per non-header record, so it relies on tip IDs being contiguous. For example, IDs 1 to 5
	 * give a next ID of 6, and records 5, 4, 3 and 2 fill arr[0] to arr[3]. An empty store returns
	 * null.
	 */
	static String[] loadTipList() {
		String arr[] = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("tips", true);
			if (rs.getNumRecords() > 0) {
				int recordId = rs.getNextRecordID();
				recordId--;
				int nCount = rs.getNumRecords() - 1;
				int i = recordId - nCount;
				arr = new String[nCount];
				int index = 0;
				while (recordId > i) {
					arr[index] = readUtf(rs.getRecord(recordId));
					recordId--;
					index++;
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arr;
	}

	/**
	 * Expects the 2-byte length prefix that writeUtf produces; a malformed record prints the error
	 * and yields the empty string.
	 */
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

	/**
	 * writeUTF emits a 2-byte length followed by modified UTF-8. A string over 65535 encoded bytes
	 * throws, and null is returned.
	 */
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

	/**
	 * The headpic store keeps the version as decimal text in record 1 and the raw image bytes in
	 * record 2. A new store gives version 0, so any server version above 0 triggers an update in
	 * handleLoginPacket.
	 */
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

	/**
	 * Returns null when the store is empty or its bytes do not decode as an image.
	 */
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

	/**
	 * Same two-record layout as the headpic store, kept under gameicon.
	 */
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
	synchronized static void sendCommand(String str) {
		// The method is synchronized on the GameApp class, so sends from different threads run one
		// at a time.
		StringBuffer buffer = null;
		IdleCheckTask.resetPing();
		buffer = new StringBuffer();
		// For example, "19160..." gives command 19160, which is sent as chars 1 and 9160 ahead of
		// the payload. A string shorter than five chars, or with non-digits in the first five,
		// throws.
		int command = Integer.parseInt(str.substring(0, 5));
		String payload = str.substring(5);
		buffer.append(unpackChars(command));
		buffer.append(payload);
		// A socket connection takes priority. Without one, the string goes to NetworkClient's
		// static queue along with the command number, and when neither transport exists the
		// command is dropped.
		if (socketConnection != null) {
			socketConnection.send(buffer.toString());
		} else {
			if (sessionHandler != null) {
				NetworkClient.enqueue(buffer.toString(), command);
			}
		}
	}

	/**
	 * Clearing both references makes sendCommand drop later commands until a new transport is
	 * assigned.
	 */
	static void disconnect() {
		if (socketConnection != null) {
			socketConnection.close();
			socketConnection = null;
		}
		if (sessionHandler != null) {
			sessionHandler.stop();
			sessionHandler = null;
		}
	}

	/**
	 * The type comes from the first two chars; e.g. chars 14 and 5000 give 145000, which goes to
	 * routeBattleCommand. Data shorter than two chars throws. The ranges do not overlap, and a
	 * type outside all of them is ignored. A gc and yield follow every packet.
	 */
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
			routeDuelCommand(type, data);
		} else if (type >= 143000 && type <= 143999) {
			routeCardGameCommand(type, data);
		} else if (type >= 142000 && type <= 142999) {
			routeGameScreenCommand(type, data);
		} else if (type >= 140000 && type <= 140999) {
			routeBattle2Command(type, data);
		} else if (type >= 144000 && type <= 144999) {
			routeBubbleBattleCommand(type, data);
		} else if (type >= 145000 && type <= 145999) {
			routeBattleCommand(type, data);
		}
		System.gc();
		Thread.yield();
	}

	/**
	 * Creates a BattleScreen when no screen exists; a current screen of another class makes the
	 * cast throw ClassCastException. Code 145000 switches to the loading screen 2 before
	 * startBattle runs.
	 */
	private static void routeBattleCommand(int type, String data) {
		if (GameCanvas.screen == null) {
			GameCanvas.screen = new BattleScreen();
		}
		BattleScreen battleScreen = (BattleScreen) GameCanvas.screen;
		switch (type) {
			case 145000: {
				GameCanvas.infoShown = false;
				GameCanvas.statusText = "...\u6b63\u5728\u8fdb\u5165\u6e38\u620f..."; //Game
				switchScreen(2);
				battleScreen.startBattle(data);
			}
			return;
			case 145020: {
				battleScreen.addEvent(data.charAt(0));
			}
			return;
			case 145010: {
				battleScreen.applyResult(data, true);
			}
			return;
			case 145011: {
				battleScreen.applyResult(data, false);
			}
			return;
			case 145040: {
				battleScreen.setEnemyHealth(data);
			}
			return;
			case 145100: {
				battleScreen.addTopMessage(data);
			}
			return;
			case 145500: {
				battleScreen.begin(data);
			}
			return;
			case 145501: {
				battleScreen.setReadyState(data, false);
			}
			return;
			case 145502: {
				battleScreen.setReadyState(data, true);
			}
			return;
			case 145510: {
				battleScreen.clearReadyState(data, true);
			}
			return;
			case 145511: {
				battleScreen.clearReadyState(data, false);
			}
		}
	}

	/**
	 * Same lazy creation and cast as the battle router, for BubbleBattleScreen; the 1xx, 2xx and
	 * 5xx codes mirror the other game routers.
	 */
	private static void routeBubbleBattleCommand(int type, String data) {
		if (GameCanvas.screen == null) {
			GameCanvas.screen = new BubbleBattleScreen();
		}
		BubbleBattleScreen bubbleScreen = (BubbleBattleScreen) GameCanvas.screen;
		switch (type) {
			case 144000: {
				GameCanvas.infoShown = false;
				GameCanvas.statusText = "...\u6b63\u5728\u8fdb\u5165\u6e38\u620f..."; //Game
				switchScreen(2);
				bubbleScreen.startMatch(data);
			}
			return;
			case 144010: {
				bubbleScreen.applyResult(data, true);
			}
			return;
			case 144011: {
				bubbleScreen.applyResult(data, false);
			}
			return;
			case 144020: {
				// Only the first data char is read and passed as its numeric value.
				bubbleScreen.receiveGarbage((short) data.charAt(0));
			}
			return;
			case 144030: {
				// Stored on the static field rather than on the screen instance, so it survives a
				// screen being replaced.
				BubbleBattleScreen.pendingBoardText = data;
			}
			return;
			case 144200:
				bubbleScreen.queueMagic(data.charAt(0));
				return;
			case 144100: {
				bubbleScreen.addTopMessage(data);
			}
			return;
			case 144500: {
				bubbleScreen.resetSeed(data);
			}
			return;
			case 144510: {
				bubbleScreen.clearReadyState(data, true);
			}
			return;
			case 144511: {
				bubbleScreen.clearReadyState(data, false);
			}
			return;
			case 144501: {
				bubbleScreen.setReadyState(data, false);
			}
			return;
			case 144502: {
				bubbleScreen.setReadyState(data, true);
			}
		}
	}

	/**
	 * Lazily creates BattleScreen2. Codes 140010 and 140011 differ only in the boolean given to
	 * applyResult.
	 */
	private static void routeBattle2Command(int type, String data) {
		if (GameCanvas.screen == null) {
			GameCanvas.screen = new BattleScreen2();
		}
		BattleScreen2 battle2Screen = (BattleScreen2) GameCanvas.screen;
		switch (type) {
			case 140000: {
				GameCanvas.infoShown = false;
				GameCanvas.statusText = "...\u6b63\u5728\u8fdb\u5165\u6e38\u620f..."; //Game
				switchScreen(2);
				battle2Screen.startMatch(data);
			}
			return;
			case 140010: {
				battle2Screen.applyResult(data, true);
			}
			return;
			case 140011: {
				battle2Screen.applyResult(data, false);
			}
			return;
			case 140020: {
				battle2Screen.addGarbageLines(data.charAt(0));
			}
			return;
			case 140030: {
				battle2Screen.incomingBoard = data;
			}
			return;
			case 140200: {
				battle2Screen.addIncomingMagic(data.charAt(0));
			}
			return;
			case 140100: {
				battle2Screen.addTopMessage(data);
			}
			return;
			case 140500: {
				battle2Screen.restartWithSeed(data);
			}
			return;
			case 140510: {
				battle2Screen.clearReadyState(data, true);
			}
			return;
			case 140511: {
				battle2Screen.clearReadyState(data, false);
			}
			return;
			case 140501: {
				battle2Screen.setReadyState(data, false);
			}
			return;
			case 140502: {
				battle2Screen.setReadyState(data, true);
			}
		}
	}

	/**
	 * Lazily creates GameScreen; 142030 and 142040 each read only the first data char.
	 */
	private static void routeGameScreenCommand(int type, String data) {
		if (GameCanvas.screen == null) {
			GameCanvas.screen = new GameScreen();
		}
		GameScreen gameScreen = (GameScreen) GameCanvas.screen;
		switch (type) {
			case 142000: {
				GameCanvas.infoShown = false;
				GameCanvas.statusText = "...\u6b63\u5728\u8fdb\u5165\u6e38\u620f..."; //Game
				switchScreen(2);
				gameScreen.startRound(data);
			}
			return;
			case 142010: {
				gameScreen.applyResult(data, true);
			}
			return;
			case 142011: {
				gameScreen.applyResult(data, false);
			}
			return;
			case 142030: {
				gameScreen.setOpponentEnergy((short) data.charAt(0));
			}
			return;
			case 142040: {
				gameScreen.addMagic(data.charAt(0));
			}
			return;
			case 142100: {
				gameScreen.addTopMessage(data);
			}
			return;
			case 142500: {
				gameScreen.resetSeed(data);
			}
			return;
			case 142510: {
				gameScreen.clearReadyState(data, true);
			}
			return;
			case 142511:
				gameScreen.clearReadyState(data, false);
				return;
			case 142501: {
				gameScreen.setReadyState(data, false);
			}
			return;
			case 142502: {
				gameScreen.setReadyState(data, true);
			}
		}
	}

	/**
	 * Lazily creates CardGameScreen; the start code 143000 is the only one here that switches
	 * screens.
	 */
	private static void routeCardGameCommand(int type, String data) {
		if (GameCanvas.screen == null) {
			GameCanvas.screen = new CardGameScreen();
		}
		CardGameScreen cardGameScreen = (CardGameScreen) GameCanvas.screen;
		switch (type) {
			case 143030: {
				cardGameScreen.onPlay(data);
			}
			return;
			case 143031: {
				cardGameScreen.onAutoMessage(data);
			}
			return;
			case 143010: {
				cardGameScreen.onBidResult(data);
			}
			return;
			// Code 143011 is accepted but does nothing.
			case 143011: {

			}
			return;
			case 143100: {
				cardGameScreen.onGameStart(data);
			}
			return;
			case 143090: {
				cardGameScreen.onDeal(data);
			}
			return;
			case 143075: {
				cardGameScreen.addChat(data);
			}
			return;
			case 143080: {
				cardGameScreen.onDealResult(data);
			}
			return;
			case 143020: {
				cardGameScreen.onBidTurn(data);
			}
			return;
			case 143050: {
				// Code 143050 calls the same handler as 143100.
				cardGameScreen.onGameStart(data);
			}
			return;
			case 143060: {
				cardGameScreen.onRoundEnd(data);
			}
			return;
			case 143000: {
				GameCanvas.infoShown = false;
				GameCanvas.statusText = "...\u6b63\u5728\u8fdb\u5165\u6e38\u620f..."; //Game
				switchScreen(2);
				cardGameScreen.startRound(data);
			}
			return;
			// Both codes share onTrustee, with the flag true only for 143105.
			case 143105:
			case 143110: {
				cardGameScreen.onTrustee(data, type == 143105 ? true : false);
			}
			break;
			case 143106: {
				cardGameScreen.onPassNotice(data);
			}
		}
	}

	/**
	 * Lazily creates DuelScreen; 141030 passes the first data char as a short score value.
	 */
	private static void routeDuelCommand(int type, String data) {
		if (GameCanvas.screen == null) {
			GameCanvas.screen = new DuelScreen();
		}
		DuelScreen duelScreen = (DuelScreen) GameCanvas.screen;
		switch (type) {
			case 141000: {
				GameCanvas.infoShown = false;
				GameCanvas.statusText = "...\u6b63\u5728\u8fdb\u5165\u6e38\u620f..."; //Game
				switchScreen(2);
				duelScreen.startMatch(data);
			}
			return;
			case 141010: {
				duelScreen.applyResult(data, true);
			}
			return;
			case 141011: {
				duelScreen.applyResult(data, false);
			}
			return;
			case 141030: {
				duelScreen.setEnemyScore((short) data.charAt(0));
			}
			return;
			case 141040: {
				duelScreen.queueMagic(data.charAt(0));
			}
			return;
			case 141100: {
				duelScreen.addTopMessage(data);
			}
			return;
			case 141500: {
				duelScreen.startWithSeed(data);
			}
			return;
			case 141510:
				duelScreen.clearReadyState(data, true);
				return;
			case 141511:
				duelScreen.clearReadyState(data, false);
				return;
			case 141502:
				duelScreen.setReadyState(data, true);
				return;
			case 141501:
				duelScreen.setReadyState(data, false);
		}
	}

	private static void routePeerCommand(int type, String data) {
		switch (type) {
			case 130100: {
				// Data "1" is ignored; any other data disposes a card game and returns to screen
				// 10.
				if (data.equals("1")) {
				} else {
					if (GameCanvas.screen != null && GameCanvas.screen instanceof CardGameScreen) {
						CardGameScreen cardGameScreen = (CardGameScreen) GameCanvas.screen;
						cardGameScreen.dispose();
					}
					// Room data and both pending flags are set before switchScreen(10) shows the
					// canvas.
					GameCanvas.roomData = data;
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
				// Codes 130101 and 130200 differ only in the popup text; both set pendingRestart
				// instead of pendingInit.
				GameCanvas.showPopup("\u63d0\u793a\u4fe1\u606f:\u60a8\u7684\u5bf9\u624b\u5df2\u7ecf\u9000\u51fa\u6e38\u620f!", (byte) 1);
				GameCanvas.roomData = data;
				GameCanvas.pendingRestart = true;
				switchScreen(10);
			}
			return;
			case 130103: {
				// The second argument is 0 for 130103 and 130202, and 5 for 130102 and 130201.
				GameCanvas.instance.updateSeat(data, 0);
			}
			return;
			case 130102: {
				GameCanvas.instance.updateSeat(data, 5);
			}
			return;
			case 130202: {
				GameCanvas.instance.updateSeat(data, 0);
			}
			return;
			case 130201: {
				GameCanvas.instance.updateSeat(data, 5);
			}
			return;
			case 130200: {
				if (GameCanvas.screen != null && GameCanvas.screen instanceof CardGameScreen) {
					CardGameScreen cardGameScreen = (CardGameScreen) GameCanvas.screen;
					cardGameScreen.dispose();
				}
				GameCanvas.showPopup("\u63d0\u793a\u4fe1\u606f:\u60a8\u7684\u5bf9\u624b\u5df2\u7ecf\u65ad\u7ebf!", (byte) 1);
				GameCanvas.roomData = data;
				GameCanvas.pendingRestart = true;
				switchScreen(10);
			}
		}
	}

	private static void routeRoomEvent(int type, String data) {
		switch (type) {
			case 120000: {
				// Profile fields are parsed into the statics by parseProfile.
				parseProfile(data);
			}
			return;
			case 120010: {
				GameCanvas.newsBody = data;
				GameCanvas.newsTitle = "";
				GameCanvas.newsKind = 4;
				switchScreen(4);
			}
			return;
			case 120060: {
				GameCanvas.serverInfo = data;
				switchScreen(9);
			}
			return;
			case 120070: {
				GameCanvas.instance.updateSeat(data, 2);
			}
			return;
			case 120080: {
				GameCanvas.roomData = data;
				GameCanvas.pendingInit = true;
				switchScreen(10);
			}
			return;
			case 120090: {
				GameCanvas.serverInfo = data;
				switchScreen(9);
				GameCanvas.showPopup("\u8be5\u623f\u95f4\u4eba\u6570\u5df2\u6ee1,\u6216\u60a8\u6ca1\u6709\u6743\u9650\u8fdb\u5165!", (byte) 1);
			}
			return;
			case 120100: {
				GameCanvas.instance.updateSeat(data, 0);
			}
			return;
			case 120110: {
				GameCanvas.instance.updateSeat(data, 1);
			}
			return;
			case 120200: {
				GameCanvas.instance.updateSeat(data, 2);
			}
			return;
			case 120300: {
				GameCanvas.instance.updateSeat(data, 3);
			}
			return;
			case 120400: {
				GameCanvas.instance.updateSeat(data, 4);
			}
			return;
			case 120450: {
				GameCanvas.instance.updateSeat(data, 5);
			}
			return;
			case 120203: {
				GameCanvas.instance.updateSeat(data, 6);
			}
			return;
			case 120205: {
				GameCanvas.instance.updateSeat(data, 5);
			}
			return;
			case 120120: {
				GameCanvas.showPopup("\u5bf9\u4e0d\u8d77,\u60a8\u5f53\u524d\u7684\u6e38\u620f\u548c\u8be5\u684c\u7684\u6e38\u620f\u4e0d\u4e00\u81f4!\u4e0d\u80fd\u5750\u4e0b!", (byte) 1);
				// Clearing pendingSeat and busy lets the seat view accept input again after the
				// refused sit-down.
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
				// Codes 120530, 120580 and 120590 share this pattern with listKind 0, 1 and 3, and
				// all skip the list while screen 1 is showing.
				if (GameCanvas.screenId != 1) {
					GameCanvas.listData = data;
					GameCanvas.listTitle = "\u5728\u7ebf\u73a9\u5bb6\u5217\u8868"; //LoginUserList
					GameCanvas.listKind = 0;
					switchScreen(11);
				}
			}
			return;
			case 120540: {
				// Chat codes always log the full line, then show the shortened tickerText form as
				// a notice or bubble on screen 10, or as a message on screen 1.
				GameCanvas.instance.addChatLine(data);
				if (GameCanvas.screenId == 10) {
					GameCanvas.instance.addNotice(tickerText(data));
				} else if (GameCanvas.screenId == 1) {
					BaseScreen.addMessage(tickerText(data));
				}
			}
			return;
			case 120550: {
				GameCanvas.instance.addChatLine(data);
				if (GameCanvas.screenId == 10) {
					GameCanvas.instance.addBubble(tickerText(data));
				} else if (GameCanvas.screenId == 1) {
					BaseScreen.addMessage(tickerText(data));
				}
			}
			return;
			case 120560: {
				GameCanvas.instance.addChatLine(data);
				if (GameCanvas.screenId == 10) {
					GameCanvas.instance.addNotice(tickerText(data));
				} else if (GameCanvas.screenId == 1) {
					BaseScreen.addMessage(tickerText(data));
				}
			}
			return;
			case 120570: {
				GameCanvas.instance.addChatLine(data);
				if (GameCanvas.screenId == 10) {
					GameCanvas.instance.addNotice(tickerText(data));
				} else if (GameCanvas.screenId == 1) {
					BaseScreen.addMessage(tickerText(data));
				}
			}
			return;
			case 120580: {
				if (GameCanvas.screenId != 1) {
					GameCanvas.listData = data;
					GameCanvas.listTitle = "";
					GameCanvas.listKind = 1;
					switchScreen(11);
				}
			}
			return;
			case 120590: {
				if (GameCanvas.screenId != 1) {
					GameCanvas.listData = data;
					GameCanvas.listTitle = "";
					GameCanvas.listKind = 3;
					switchScreen(11);
				}
			}
			return;
			case 120600: {
				if (GameCanvas.screenId != 1) {
					GameCanvas.newsBody = data;
					GameCanvas.newsTitle = "";
					GameCanvas.newsKind = 4;
					switchScreen(4);
				}
			}
			return;
			case 120610: { //RecommendGameSms
				if (GameCanvas.screenId != 1) {
					// "0" means success, and the price is taken from credits. Any other data is
					// shown on screen 4 as an error page, keeping whatever newsKind was set
					// before.
					if (data.equals("0")) { //Success
						credits -= recommendPrice;
						InviteSmsForm.reset();
						switchScreen(10);
						GameCanvas.showPopup("\u606d\u559c\u60a8!\u63a8\u8350\u77ed\u4fe1\u53d1\u9001\u6210\u529f!", (byte) 3);
					} else {
						GameCanvas.newsBody = data;
						GameCanvas.newsTitle = "\u53d1\u9001[\u63a8\u8350]\u77ed\u4fe1\u51fa\u9519"; //RecommendGameSms,Error
						switchScreen(4);
					}
				}
			}
			return;
			case 120620: { //InviteGameSms
				if (GameCanvas.screenId != 1) {
					if (data.equals("0")) { //Success
						credits -= invitePrice;
						InviteSmsForm.reset();
						switchScreen(10);
						GameCanvas.showPopup("\u606d\u559c\u60a8!\u9080\u8bf7\u77ed\u4fe1\u53d1\u9001\u6210\u529f!", (byte) 3);
					} else {
						GameCanvas.newsBody = data;
						GameCanvas.newsTitle = "\u53d1\u9001[\u9080\u8bf7]\u77ed\u4fe1\u51fa\u9519"; //InviteGameSms,Error
						switchScreen(4);
					}
				}
			}
		}
	}

	private static void routeServerCommand(int type, String data) {
		switch (type) {
			case 19200: {
				// Credits arrive as two chars, e.g. 1 and 2345 give 12345.
				credits = packCharPair(data.charAt(0), data.charAt(1));
			}
			return;
			case 19210: {
				// Mode 0 always shows the popup, mode 1 shows it unless screen 1 is showing, and
				// mode 2 shows it only on screen 10; any other mode drops it. The popup id is the
				// second char cast to byte.
				char cMode = data.charAt(0);
				byte nPopupID = (byte) data.charAt(1);
				data = data.substring(2);
				if (cMode == 0) {
					GameCanvas.showPopup(data, nPopupID);
				} else if (cMode == 1) {
					if (GameCanvas.screenId != 1) {
						GameCanvas.showPopup(data, nPopupID);
					}
				} else if (cMode == 2) {
					if (GameCanvas.screenId == 10) {
						GameCanvas.showPopup(data, nPopupID);
					}
				}
			}
			return;
			case 19300: {
				int nIndex = data.indexOf(65534);
				serverName = data.substring(0, nIndex);
				versionCode = data.charAt(nIndex + 1);
				currentGameId = data.charAt(nIndex + 2);
				gamesPlayed = packCharPair(data.charAt(nIndex + 3), data.charAt(nIndex + 4));
				gamesWon = packCharPair(data.charAt(nIndex + 5), data.charAt(nIndex + 6));
				gamesLost = packCharPair(data.charAt(nIndex + 7), data.charAt(nIndex + 8));
				points = packCharPair(data.charAt(nIndex + 9), data.charAt(nIndex + 10));
				valueQ = packCharPair(data.charAt(nIndex + 11), data.charAt(nIndex + 12));
			}
			return;
			case 19400:
				// loadSeats receives the rest of the data, then char 1, then char 0.
				GameCanvas.loadSeats(data.substring(2), data.charAt(1),
					data.charAt(0));
				return;
			// Codes 19000, 19001, 19002 and 19004 all show the data as a kind 8 page.
			case 19000: {
				GameCanvas.newsBody = data;
				GameCanvas.newsTitle = "";
				GameCanvas.newsKind = 8;
				switchScreen(4);
			}
			return;
			case 19001: {
				GameCanvas.newsBody = data;
				GameCanvas.newsTitle = "";
				GameCanvas.newsKind = 8;
				switchScreen(4);
			}
			return;
			case 19002: {
				GameCanvas.newsBody = data;
				GameCanvas.newsTitle = "";
				GameCanvas.newsKind = 8;
				switchScreen(4);
			}
			return;
			case 19004: {
				GameCanvas.newsBody = data;
				GameCanvas.newsTitle = "";
				GameCanvas.newsKind = 8;
				switchScreen(4);
			}
			return;
			case 980: {
				cipherKey = data.charAt(0);
				int nIndex = data.indexOf(65534);
				String content = data.substring(1, nIndex);
				// this pair is read but its value is not kept
				packCharPair(data.charAt(nIndex + 1), data.charAt(nIndex + 2));
				headpicVersion = data.charAt(nIndex + 3);
				gameiconVersion = data.charAt(nIndex + 4);
				GameCanvas.serverList = data.substring(nIndex + 6);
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
				cipherKey = data.charAt(0);
				int nIndex = data.indexOf(65534);
				String content = data.substring(1, nIndex);
				GameCanvas.serverInfo = data.substring(nIndex + 1);
				int viaHttp = 0;
				if (!useSocket) {
					viaHttp = 1;
				}
				sendCommand(new StringBuffer().append("20000").append(versionCode)
					.append((char) viaHttp).append(account).append('\ufffe').append(loginTicket)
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
				if (data.length() > 0) {
					saveTips(data);
				}
			}
			return;
			case 19160: {
				// Layout: the head version, the icon version, and a head length n; then n chars of
				// head image, and any chars after them form the icon image. ISO-8859-1 turns each
				// char 0 to 255 into one byte, e.g. n of 3 takes chars 3 to 5 as the head and
				// chars from 6 on as the icon.
				char headVersion = data.charAt(0);
				char iconVersion = data.charAt(1); //headpicid gameiconid                    
				int headLength = data.charAt(2);
				try {
					if (headLength > 0) {
						String version = new StringBuffer().append("").append((int) headVersion).toString();
						byte arrByte[] = data.substring(3, 3 + headLength).getBytes("iso-8859-1");
						saveHeadpic(version, arrByte);
					}
					if (headLength < data.length() - 3) {
						String version = new StringBuffer().append("").append((int) iconVersion).toString();
						byte arrByte[] = data.substring(3 + headLength).getBytes("iso-8859-1");
						saveGameicon(version, arrByte);
					}
				} catch (Exception ex) {
				}
				// Success is judged by loading both stores back, so swallowed encoding errors show
				// up here as a null image.
				Image headpicImage = GameApp.loadHeadpicImage();
				Image gameiconImage = GameApp.loadGameiconImage();
				if (headpicImage != null && gameiconImage != null) {
					enterMainScreen();
				} else {
					// When either image is still missing, the request is repeated with versions 0
					// and 0 instead of the stored ones.
					sendCommand(new StringBuffer().append("19160").append(versionCode)
						.append('\u03f2').append((char) 0).append((char) 0).toString());
				}
			}
			return;
		}

	}

	private static void routeLoginCommand(int type, String data) {
		switch (type) {
			case 111000: {
				// Codes 111000 and 110000 reset the form they came from, then share
				// handleLoginPacket; 110010 and 111010 show the data on screen 4 with kinds 2 and
				// 3.
				RegisterForm.getInstance().reset();
				handleLoginPacket(data);
			}
			return;
			case 110000: {
				LoginForm.getInstance().releaseResources();
				handleLoginPacket(data);
			}
			return;
			case 110010:
				GameCanvas.newsBody = data;
				GameCanvas.newsTitle = "";
				GameCanvas.newsKind = 2;
				switchScreen(4);
				return;
			case 111010:
				GameCanvas.newsBody = data;
				GameCanvas.newsTitle = "";
				GameCanvas.newsKind = 3;
				switchScreen(4);
		}
	}

	private static void handleLoginPacket(String data) {
		// Remember-me is written before any parsing, so it follows the form's savePassword state
		// even if the packet turns out malformed.
		if (LoginForm.savePassword) {
			saveRememberMeOn();
		} else {
			saveRememberMeOff();
		}
		currentGameId = data.charAt(0);
		data.charAt(1);
		int nIndex = data.indexOf(65534);
		loginTicket = data.substring(2, nIndex);
		int nLen = data.charAt(nIndex + 1);
		try {
			byte arrByte[] = data.substring(nIndex + 2, nIndex + 2 + nLen).getBytes("ISO8859_1");
			extraHeadpicImage = Image.createImage(arrByte, 0, arrByte.length);
		} catch (UnsupportedEncodingException ex) {
		}
		String tipsData = data.substring(nIndex + 2 + nLen + 1);
		if (tipsData.length() > 0) {
			saveTips(tipsData);
		}
		// An update is requested only when the server's version is higher than the stored one for
		// either image; otherwise the client goes straight to the main screen.
		if (GameApp.headpicVersion <= loadHeadpicVersion() && GameApp.gameiconVersion <= loadGameiconVersion()) {
			enterMainScreen();
			return;
		}
		// Sends the stored versions and shows the update status on screen 2 until the 19160 reply
		// arrives.
		sendCommand(new StringBuffer().append("19160").append(versionCode).append('\u03f2')
			.append((char) loadHeadpicVersion()).append((char) loadGameiconVersion()).toString());
		GameCanvas.statusText = "...\u6b63\u5728\u81ea\u52a8\u66f4\u65b0..."; //Autoupdate
		switchScreen(2);
	}

	private static void enterMainScreen() {
		// menuSel 0 goes to screen 6; any other value shows a kind 7 page built from the account,
		// password, nickname and sex. The connection is closed after either switch.
		if (GameCanvas.instance.menuSel == 0) {
			switchScreen(6);
		} else {
			GameCanvas.newsBody = new StringBuffer().append("").append(GameApp.account)
				.append("").append(GameApp.password).append("").append(GameApp.nickname)       
				.append("").append(GameApp.sexText).toString();
			GameCanvas.newsTitle = "";
			GameCanvas.newsKind = 7;
			switchScreen(4);
		}
		disconnect();
	}

	static void enterGameHall() {
		int viaHttp = 0;
		if (!GameApp.useSocket) {
			viaHttp = 1;
		}
		GameApp.sendCommand(new StringBuffer().append("20000").append(GameApp.versionCode)
			.append((char) viaHttp).append(GameApp.account).append('\ufffe').append(GameApp.loginTicket).toString());
		GameCanvas.statusText = "...\u6b63\u5728\u8fdb\u5165\u6e38\u620f\u5927\u5385..."; //Hall
		switchScreen(2);
	}

	private static void parseProfile(String data) {
		int sep1 = data.indexOf(65534);
		int sep2 = data.indexOf(65534, sep1 + 1);                                  
		int sep3 = data.indexOf(65534, sep2 + 1);
		int sep4 = data.indexOf(65534, sep3 + 1);
		int sep5 = data.indexOf(65534, sep4 + 1);
		GameApp.clubTag = data.substring(0, sep1);
		GameApp.nickname = data.substring(sep1 + 1, sep2);
		GameApp.clanName = data.substring(sep2 + 1, sep3);
		GameApp.sexText = data.substring(sep3 + 1, sep4);
		GameApp.currentLevel = data.charAt(sep4 + 1);
		GameApp.avatarChars = data.substring(sep4 + 2, sep4 + 8);
		GameApp.avatarLastChar = data.charAt(sep4 + 8);
		GameApp.gamesPlayed = packCharPair(data.charAt(sep4 + 9), data.charAt(sep4 + 10));
		GameApp.gamesWon = packCharPair(data.charAt(sep4 + 11), data.charAt(sep4 + 12));
		GameApp.gamesLost = packCharPair(data.charAt(sep4 + 13), data.charAt(sep4 + 14));
		GameApp.points = packCharPair(data.charAt(sep4 + 15), data.charAt(sep4 + 16));
		GameApp.valueQ = packCharPair(data.charAt(sep4 + 17), data.charAt(sep4 + 18));
		GameApp.lastOnlineReward = data.charAt(sep4 + 19);
		GameApp.credits = packCharPair(data.charAt(sep4 + 20), data.charAt(sep4 + 21));
		GameApp.colorTitle = data.substring(sep5 + 1);
	}
}
