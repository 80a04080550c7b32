/*
 * Runs a three-seat card hand. Handlers called from GameApp's routing update the per-seat arrays,
 * the hand and the turn state. stop() turns each frame's key flags into outgoing commands, and
 * paint() redraws the table or the two-page result. Turns pass through arm() and advance(), which
 * set turnSeat and a countdown deadline; once my deadline passes, tickTimer() sends a bid of 0 or
 * autoPlay()'s move. startRound() must come first, since it reads GameCanvas.seatData and sets
 * phase 0; after dispose() sets phase -1, every packet handler returns early through stale(). The
 * hand stays sorted by card code, so index 0 holds the lowest card and equal ranks are adjacent.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 卡牌游戏 (143xxx), 三人一桌: 叫分, 出牌/不出, 托管, 快捷短语, 结算后继续或离开.
//
// 座位 s = 桌内座位 0..2 = 绝对座位 % 3, 我 = GameCanvas.mySeat % 3. 轮次 0 -> 1 -> 2 -> 0.
// 屏幕上: 我在下, (我+1)%3 在右, (我+2)%3 在左. 数值为单个字符 (char), 文字以 \ufffe 结束.
// 牌 = 一个字符 0..53: c < 52 时点数 c/4 (0='3' .. 7='10', 8=J, 9=Q, 10=K, 11=A, 12='2'), 花色 c%4;
// 52 小王, 53 大王. 按编码排序即按点数排序; 发出的牌按升序.
//
// 收到 (GameApp.routeCardGameCommand):
// 143000 startRound   [底分][每步秒数, 0=20][短语数 n] n 个短语 (各以 \ufffe 结束).
//                     三个座位的名字/积分/头像取自 GameCanvas.seatData[mySeat-我 .. +2], 我的取自 GameApp.
// 143050 / 143100     onGameStart: 新的一局开始 (143050 第一局, 143100 三人都继续后), 内容可为空.
// 143090 onDeal       我的牌 (每张一个字符, 各家张数 = 长度). 都不叫时服务器重新发牌.
// 143020 onBidTurn    [叫分的座位][当前最高分 0..2]
// 143010 onBidResult  [座位][分数 0=不叫, 1..3]    (143011: 不处理)
// 143080 onDealResult [地主座位][最终分数][三张底牌]; 地主先出.
// 143030 onPlay       [座位][出的牌...]  (也发给出牌者本人; 我的牌在此时从手中移除)
// 143106 onPassNotice [座位]             (不出)
//                     下一个出牌的座位 = (座位+1)%3; 轮到最后出牌者时为新的一轮 (必须出牌).
// 143060 onRoundEnd   [赢家座位][座位0分数][座位1分数][座位2分数] 详细文字.
//                     赢家与地主同方的座位得分, 另一方失分.
// 143105 / 143110     onTrustee [座位]: 托管开 / 关.
// 143075 addChat      [座位] 短语文字.   143031 onAutoMessage 文字 (显示在横幅).
// 130100 / 130101 / 130200 -> dispose().
//
// 发出 (GameApp.sendCommand):
// 43010 [分数 0..3] 叫分;  43030 [牌...] 出牌;  43106 不出;  43105 托管;  43110 取消托管;
// 43075 [短语序号] 短语;  43500 结算后继续 (三人都继续后服务器发 143100);
// 30100 离开游戏 (回复 130100 + 桌子数据给离开者, 130101 + 桌子数据给另两人).
// 倒计时到期或托管 (1 秒) 时自动: 叫分轮次叫 0; 出牌轮次首出最小的单张, 否则出能压过上一手的
// 最小同点数组 (张数相同, 点数更大), 没有就不出.
final class CardGameScreen extends BaseScreen {
	byte phase = -1; // -1 未开始或已结束, 0 等待第一局, 1 进行中, 2 结算
	byte turnState; // 0 无, 1 等待别人, 2 我叫分, 3 我出牌

	/**
	 * The per-seat arrays below are indexed by table seat 0..2, not by screen position; paint maps
	 * them through me, (me+1)%3 and (me+2)%3.
	 */
	private String[] names = new String[3];
	private String[] heads = new String[3];
	/**
	 * Cards each seat showed in the current trick; a pass or a new trick empties the entry.
	 */
	private String[] played = new String[3];
	private int[] points = new int[3];
	/**
	 * Cards left per seat: the deal length for all three, plus 3 for the landlord, minus each
	 * play; reaching 0 ends turn handling in onPlay.
	 */
	private int[] count = new int[3];
	/**
	 * Signed score change of the last round, positive for seats on the winner's side.
	 */
	private int[] delta = new int[3];
	/**
	 * -1 until the seat's bid arrives, then 0..3.
	 */
	private byte[] bids = new byte[3];
	private boolean[] passed = new boolean[3];
	private boolean[] trustee = new boolean[3];
	private int me;
	/**
	 * -1 until onDealResult names the landlord; drawSeat shows bids only while it is -1.
	 */
	private int landlord;
	private int highBid;
	private int baseScore;
	private int turnSecs;
	private int turnSeat;
	/**
	 * Seat whose cards must be beaten; when the turn comes back to it, advance starts a new trick.
	 */
	private int lastPlaySeat;
	private boolean mustLead;
	/**
	 * Clock time in ms when the current seat's countdown ends; drawSeat counts down to it and
	 * tickTimer acts on it for my turns.
	 */
	private long deadline;
	private StringBuffer hand = new StringBuffer();
	/**
	 * Selection flags by position in the hand, not by card, so they are cleared whenever my cards
	 * leave the hand.
	 */
	private boolean[] selected = new boolean[20];
	private int cursor;
	private String bottom = "";
	/**
	 * Cards of the latest play in the current trick, the ones autoPlay must beat; empty at the
	 * start of a trick.
	 */
	private String lastPlay = "";
	private String[] choices; // 0 托管, 1 聊天, 2.. 短语
	private boolean menuOpen;
	private int menuIndex;
	private int bidIndex;
	/**
	 * Result page: 1 lists the scores, 2 shows the continue and leave buttons.
	 */
	private byte page;
	/**
	 * Set once continue or leave is sent, so the result buttons stop reacting; resetHand and
	 * onRoundEnd clear it.
	 */
	private boolean locked;
	private int wins;
	private int losses;
	private String detailText = "";
	private String statusText = "";
	/**
	 * Start x of the status ticker; 101 is also where the notice and chat tickers restart.
	 */
	private int scrollX = 101;
	private int scrollTick;
	private String topMessage;
	/**
	 * Chat and automatic messages waiting for the top ticker, shown one at a time in arrival
	 * order.
	 */
	private Vector topMessages = new Vector(3, 1);
	private String notice;
	private Image headImage;
	private Image waitingImage;

	/**
	 * Draws all three avatars once into a 60x20 image, one 20-pixel cell per seat starting at x =
	 * s*20+1; drawHead and drawResult later cut out a cell by seat index.
	 */
	public final void update() {
		if (GameCanvas.scrollIcon == null)
			GameCanvas.scrollIcon = GameCanvas.loadImage("scroll_icon");
		waitingImage = GameCanvas.loadImage("waiting");
		headImage = Image.createImage(60, 20);
		if (GameCanvas.symbolSheet == null)
			GameCanvas.symbolSheet = GameApp.loadHeadpicImage();
		if (GameCanvas.symbolSheet != null) {
			for (int s = 0; s < 3; s++)
				GameCanvas.drawEmoteText(headImage.getGraphics(), s * 20 + 1, 1, heads[s]);
		}
		// The symbol sheet is dropped after drawing; the null check above loads it again the next
		// time update() runs.
		GameCanvas.symbolSheet = null;
	}

	// 离开屏幕 1 (例如去聊天): 只释放图片, 游戏继续
	public final void start() {
		// Queued notices are dropped too, so the banner starts empty when the screen is shown
		// again.
		GameCanvas.scrollIcon = null;
		headImage = null;
		waitingImage = null;
		notice = null;
		messages.removeAllElements();
	}

	/**
	 * Handles the key flags set since the last frame and clears them at the end. The result
	 * screen, the open menu, bidding and the hand are tried in that order, so only one of them
	 * reacts per frame.
	 */
	public final void stop() {
		// Nothing to handle before startRound or after dispose.
		if (phase == -1)
			return;
		if (phase == 2) {
			// Page 1 only waits for any confirm key before showing the buttons.
			if (page == 1) {
				if (GameCanvas.keyFire || GameCanvas.keyLeftSoft || GameCanvas.keyRightSoft)
					page = 2;
			} else if (!locked) {
				if (GameCanvas.keyLeft || GameCanvas.keyRight) {
					// There are two buttons, 0 continue and 1 leave, so left and right both flip
					// the choice.
					menuIndex = 1 - menuIndex;
				} else if (GameCanvas.keyFire || GameCanvas.keyLeftSoft) {
					GameApp.sendCommand(menuIndex == 0 ? "43500" : "30100");
					// The lock ends when a new hand runs resetHand or when onRoundEnd runs;
					// leaving disposes the screen.
					locked = true;
				}
			}
		} else if (menuOpen) {
			if (GameCanvas.keyLeft && menuIndex > 0) {
				menuIndex--;
			} else if (GameCanvas.keyRight && menuIndex < choices.length - 1) {
				menuIndex++;
			} else if (GameCanvas.keyFire || GameCanvas.keyLeftSoft) {
				menuOpen = false;
				// Item 0 asks the server to flip trustee; the local flag changes only when
				// onTrustee arrives.
				if (menuIndex == 0) {
					GameApp.sendCommand(trustee[me] ? "43110" : "43105");
				} else if (menuIndex == 1) {
					// The return below skips the reset at the end of this method, so the keys are
					// cleared here before the chat screen can read them.
					GameCanvas.resetKeys(false);
					GameApp.switchScreen(14); // 返回键回到游戏 (GameCanvas.handleTabAction)
					return;
				} else {
					// Phrases start at item 2, so menuIndex 2 sends phrase number 0.
					GameApp.sendCommand("43075" + (char) (menuIndex - 2));
				}
			} else if (GameCanvas.keyRightSoft) {
				menuOpen = false;
			}
		} else if (GameCanvas.keyRightSoft) {
			// The right soft key opens the menu whenever nothing above took it, even during my
			// turn.
			menuOpen = true;
			menuIndex = 0;
		} else if (turnState == 2) {
			// The bid choices are 0 (no bid) and highBid+1..3, so bidIndex runs from 0 to
			// 3-highBid.
			if (GameCanvas.keyLeft && bidIndex > 0)
				bidIndex--;
			else if (GameCanvas.keyRight && bidIndex < 3 - highBid)
				bidIndex++;
			else if (GameCanvas.keyFire || GameCanvas.keyLeftSoft) {
				// An index i above 0 means the bid highBid+i: with highBid 1 and bidIndex 2 the
				// bid sent is 3. Setting turnState to 0 stops repeat sends and the timer.
				GameApp.sendCommand("43010" + (char) (bidIndex == 0 ? 0 : highBid + bidIndex));
				turnState = 0;
			}
		} else if (hand.length() > 0) {
			if (GameCanvas.keyLeft && cursor > 0) {
				cursor--;
			} else if (GameCanvas.keyRight && cursor < hand.length() - 1) {
				cursor++;
			} else if (GameCanvas.keyFire) {
				// paint draws selected cards raised by 4 pixels.
				selected[cursor] = !selected[cursor];
			} else if (turnState == 3 && GameCanvas.keyLeftSoft) {
				// Selected cards are gathered in hand order after the five-character command
				// number.
				StringBuffer cards = new StringBuffer("43030");
				for (int i = 0; i < hand.length(); i++) {
					if (selected[i])
						cards.append(hand.charAt(i));
				}
				// With nothing selected only the command number remains, so nothing is sent and it
				// stays my turn.
				if (cards.length() > 5) {
					GameApp.sendCommand(cards.toString());
					turnState = 0;
				}
			} else if (turnState == 3 && GameCanvas.keyDown && !mustLead) {
				GameApp.sendCommand("43106");
				turnState = 0;
			}
		}
		// The tickers move on every frame that reaches here, whatever the keys did.
		scroll();
		GameCanvas.resetKeys(false);
	}

	// 底部横幅: 通知 (BaseScreen.messages) > 自己的消息 > 状态文字, 每 7 帧左移 13
	private void scroll() {
		// Moves only on every seventh call.
		if (++scrollTick < 7)
			return;
		scrollTick = 0;
		// Each text scrolls left and is removed once x-29 falls to minus its width; for a notice
		// only the text after its first character is measured.
		if (notice == null && !messages.isEmpty()) {
			notice = (String) messages.elementAt(0);
			bottomTickerX = 101;
		} else if (notice != null) {
			bottomTickerX -= 13;
			if (bottomTickerX - 29 <= -GameCanvas.font.stringWidth(notice.substring(1))) {
				notice = null;
				messages.removeElementAt(0);
			}
		} else if (topMessage == null && !topMessages.isEmpty()) {
			topMessage = (String) topMessages.elementAt(0);
			topTickerX = 101;
		} else if (topMessage != null) {
			topTickerX -= 13;
			if (topTickerX - 29 <= -GameCanvas.font.stringWidth(topMessage)) {
				topMessage = null;
				topMessages.removeElementAt(0);
			}
		} else {
			// With nothing queued, the status text loops: a 40-pixel text goes 101, 88, ..., -3,
			// -16, and at -16 (≤ -11) it restarts at 101.
			scrollX -= 13;
			if (scrollX - 29 <= -GameCanvas.font.stringWidth(statusText))
				scrollX = 101;
		}
	}

	// 每帧整屏重绘
	public final void paint(Graphics g) {
		// Nothing is drawn before startRound or after dispose.
		if (phase == -1)
			return;
		GameCanvas.resetClip(g);
		if (phase == 2) {
			drawResult(g);
			return;
		}
		g.setColor(3381555);
		g.fillRect(0, 0, 128, 111);
		// Seat (me+2)%3 is drawn on the left and (me+1)%3 on the right; my own seat info sits
		// lower on the left.
		drawHead(g, (me + 2) % 3, 2);
		drawHead(g, (me + 1) % 3, 106);
		drawSeat(g, (me + 2) % 3, 2, 24);
		drawSeat(g, (me + 1) % 3, 106, 24);
		drawSeat(g, me, 2, 58);
		// Once onDealResult sets them, the three bottom cards show along the top, 15 pixels apart.
		for (int i = 0; i < bottom.length(); i++)
			drawCard(g, bottom.charAt(i), 43 + i * 15, 2);
		drawCards(g, played[(me + 2) % 3], 24, 24);
		// The right seat's cards are right-aligned so that the last card ends at x 104; mine are
		// centred on x 64.
		drawCards(g, played[(me + 1) % 3], 104 - width(played[(me + 1) % 3].length(), 6), 24);
		drawCards(g, played[me], 64 - width(played[me].length(), 6) / 2, 58);
		if (turnState == 2) {
			// The tags are spaced 24 pixels apart: with highBid 1 there are three tags, at x 34,
			// 58 and 82, showing 0, 2 and 3.
			for (int i = 0; i <= 3 - highBid; i++) {
				if (i == bidIndex)
					GameCanvas.drawTag(g, "" + (i == 0 ? 0 : highBid + i), 70 - (4 - highBid) * 12 + i * 24, 56, 6291882, 16777215, 4293601, 11630, 2584275, 1);
				else
					GameCanvas.drawTag(g, "" + (i == 0 ? 0 : highBid + i), 70 - (4 - highBid) * 12 + i * 24, 56, 6291882, -1, 4293601, 7842550, 1925570, 1);
			}
		}
		int n = hand.length();
		// Card spacing shrinks so the hand fits in 128 pixels: 20 cards give 114/19 = 6, a width
		// of 19*6+14 = 128 and x 0; up to 15 cards keep a spacing of 8.
		int step = n > 1 ? Math.min(8, 114 / (n - 1)) : 0;
		int x = (128 - width(n, step)) / 2;
		for (int i = 0; i < n; i++)
			drawCard(g, hand.charAt(i), x + i * step, selected[i] ? 82 : 86);
		if (n > 0) {
			g.setColor(16711680);
			g.fillRect(x + cursor * step, 107, 6, 3);
		}
		if (phase == 0 && waitingImage != null)
			g.drawImage(waitingImage, 59, 50, 0);
		// 底部横幅
		g.setColor(4480971);
		g.fillRect(0, 111, 128, 3);
		g.setColor(4293601);
		g.fillRect(0, 114, 128, 14);
		// Banner priority is the open menu, then a notice, then chat, then the status text, the
		// same order scroll() follows.
		if (menuOpen) {
			g.setClip(25, 113, 78, 15);
			GameCanvas.drawOutlinedLabel(g, 26316, 16777215, 16777215, choices[menuIndex], 64, 121, Graphics.HCENTER | Graphics.TOP);
			if (menuIndex > 0)
				GameCanvas.drawImageClipped(g, GameCanvas.arrowImage, 27, 115, 11, 11, 3);
			if (menuIndex < choices.length - 1)
				GameCanvas.drawImageClipped(g, GameCanvas.arrowImage, 90, 115, 11, 11, 2);
		} else if (notice != null) {
			GameCanvas.drawBannerText(g, 25, 113, 78, 15, 16744132, 2694789, 11, notice);
		} else if (topMessage != null) {
			GameCanvas.drawBannerText(g, 25, 113, 78, 15, 16777096, 2894892, 10, topMessage);
		} else {
			g.setClip(27, 113, 74, 15);
			g.setColor(3355443);
			GameCanvas.drawCenteredText(g, statusText, scrollX, 121, false);
		}
		GameCanvas.resetClip(g);
	}

	/**
	 * Cuts seat s's cell from the avatar image; nothing is drawn while start() has the image
	 * released.
	 */
	private void drawHead(Graphics g, int s, int x) {
		if (headImage != null)
			GameCanvas.drawImageClipped(g, headImage, x, 2, 20, 20, s);
	}

	// 张数, 地主 (红), 托管 (蓝), 叫分, 不出 (叉), 倒计时 (黄)
	private void drawSeat(Graphics g, int s, int x, int y) {
		g.setColor(16777215);
		g.drawString("" + count[s], x, y, 0);
		if (landlord == s) {
			g.setColor(16711680);
			g.fillRect(x + 14, y + 1, 5, 5);
		}
		if (trustee[s]) {
			g.setColor(255);
			g.fillRect(x + 14, y + 7, 5, 5);
		}
		y += GameCanvas.fontHeight;
		// Bids show only during bidding, and only once a seat has bid (bids[s] ≥ 0).
		if (landlord == -1 && bids[s] >= 0) {
			g.setColor(16776960);
			g.drawString("" + bids[s], x, y, 0);
		}
		if (passed[s]) {
			g.setColor(13421772);
			g.drawLine(x, y, x + 8, y + 8);
			g.drawLine(x + 8, y, x, y + 8);
		}
		if (turnSeat == s && turnState != 0) {
			// Seconds left are rounded up: 1500 ms gives (1500+999)/1000 = 2, 1 ms gives 1, and an
			// expired deadline shows 0.
			long left = (deadline - System.currentTimeMillis() + 999) / 1000;
			g.setColor(16776960);
			g.drawString("" + (left > 0 ? left : 0), x + 10, y, 0);
		}
	}

	/**
	 * Pixel span of n overlapping 14-wide cards placed step apart; 0 cards span 0.
	 */
	private static int width(int n, int step) {
		return n > 0 ? (n - 1) * step + 14 : 0;
	}

	private static void drawCards(Graphics g, String cards, int x, int y) {
		for (int i = 0; i < cards.length(); i++)
			drawCard(g, cards.charAt(i), x + i * 6, y);
	}

	// 3x5 点阵数字 (每行 3 位, 自上而下)
	private static final short[] DIGITS = { 31599, 11415, 29671, 29647, 23497, 31183, 31215, 29257, 31727, 31695 };

	// 牌面: 点数用点阵数字竖排 (J Q K A = 11 12 13 1), 花色用图形, 王为色条 (大王红)
	private static void drawCard(Graphics g, char c, int x, int y) {
		g.setColor(16777215);
		g.fillRect(x, y, 14, 20);
		g.setColor(3355443);
		g.drawRect(x, y, 13, 19);
		// Suits 1 and 3 and the big joker are red; the rest are black.
		g.setColor(c == 53 || c < 52 && c % 2 == 1 ? 16711680 : 0);
		// Jokers get only a vertical bar of colour.
		if (c >= 52) {
			g.fillRect(x + 2, y + 2, 4, 16);
			return;
		}
		// The label comes from rank c/4: ranks below 11 add 3, so 8 gives 11 (J); rank 11 gives 1
		// (A) and 12 gives 2. A two-digit label such as 10 is drawn one digit below the other.
		String r = "" + (c / 4 < 11 ? c / 4 + 3 : c / 4 - 10);
		for (int i = 0; i < r.length(); i++) {
			for (int b = 0; b < 15; b++) {
				// Bit 14-b of the digit pattern lights the pixel in row b/3, column b%3, so the
				// highest bit is the top-left pixel.
				if ((DIGITS[r.charAt(i) - '0'] >> (14 - b) & 1) != 0)
					g.fillRect(x + 2 + b % 3, y + 2 + i * 6 + b / 3, 1, 1);
			}
		}
		// Suit 2 is a circle, 0 an upward triangle, 1 a downward one, and 3 both triangles
		// together.
		int s = c % 4;
		if (s == 2)
			g.fillArc(x + 1, y + 13, 6, 6, 0, 360);
		if (s == 0 || s == 3)
			g.fillTriangle(x + 4, y + 13, x + 1, y + 16, x + 7, y + 16);
		if (s == 1 || s == 3)
			g.fillTriangle(x + 1, y + 16, x + 7, y + 16, x + 4, y + 19);
	}

	/**
	 * The header shows my signed change, with + for zero or a gain. Page 1 lists each seat's
	 * avatar, name (red for the landlord), change and new total, then the detail text. Page 2
	 * shows the two buttons and, after a choice, the waiting image.
	 */
	private void drawResult(Graphics g) {
		GameCanvas.drawPanel(g, 0, 0, 128, 128, 16777215, -1, -1);
		g.setColor(8048635);
		g.fillRect(3, 3, 122, 22);
		g.fillRect(3, 115, 122, 10);
		GameCanvas.drawOutlinedLabel(g, delta[me] >= 0 ? 16711680 : 39219, 16777215, 16777215, (delta[me] >= 0 ? "+" : "") + delta[me], 64, 14, Graphics.HCENTER | Graphics.TOP);
		if (page == 1) {
			for (int s = 0; s < 3; s++) {
				int y = 27 + s * 24;
				if (headImage != null)
					GameCanvas.drawImageClipped(g, headImage, 6, y, 20, 20, s);
				g.setColor(landlord == s ? 16711680 : 3355443);
				g.drawString(names[s], 29, y, 0);
				g.setColor(3355443);
				g.drawString((delta[s] >= 0 ? "+" : "") + delta[s] + "  " + points[s], 29, y + GameCanvas.fontHeight, 0);
			}
			g.setColor(16711680);
			g.drawString(detailText, 6, 100, 0);
		} else {
			for (int i = 0; i < 2; i++) {
				if (i == menuIndex)
					GameCanvas.drawTag(g, "", i == 0 ? 63 : 65, 50, 6291882, 16777215, 4293601, 11630, 2584275, i == 0 ? 2 : 1);
				else
					GameCanvas.drawTag(g, "", i == 0 ? 63 : 65, 50, 6291882, -1, 4293601, 7842550, 1925570, i == 0 ? 2 : 1);
			}
			if (locked && waitingImage != null)
				g.drawImage(waitingImage, 59, 80, 0);
		}
	}

	public final void handleKey(int keyCode) {
	}

	public final void load() {
	}

	public final void unload() {
	}

	// GameCanvas.run() 每帧调用 (任何屏幕上), 轮到我 (turnState 2/3) 时
	final void tickTimer() {
		// Does nothing until my deadline. Then it sends a bid of 0 while bidding, or autoPlay's
		// move, and clears turnState, so it fires once per turn until the next notice calls arm
		// again.
		if (System.currentTimeMillis() < deadline)
			return;
		GameApp.sendCommand(turnState == 2 ? "43010" + (char) 0 : autoPlay());
		turnState = 0;
	}

	// 自动出牌: 首出最小的单张; 否则出能压过上一手的最小同点数组 (单张, 对子, 三张, 四张), 没有就不出
	private String autoPlay() {
		// The hand is sorted, so charAt(0) is the lowest card.
		if (mustLead)
			return "43030" + hand.charAt(0);
		int n = lastPlay.length();
		int r = rank(lastPlay.charAt(0));
		// Only a last play whose first and last cards share a rank (single, pair, triple, four) is
		// answered; anything else is passed.
		if (rank(lastPlay.charAt(n - 1)) == r) {
			// A window of n cards wins when its first card outranks r and its last card matches
			// the first, which in a sorted hand means all n share one rank. Hand 0,8,9,12,13
			// (ranks 0,2,2,3,3) against pair 4,5 (rank 1): i=0 fails, i=1 returns 8,9.
			for (int i = 0; i + n <= hand.length(); i++) {
				if (rank(hand.charAt(i)) > r && rank(hand.charAt(i + n - 1)) == rank(hand.charAt(i)))
					return "43030" + hand.toString().substring(i, i + n);
			}
		}
		return "43106";
	}

	private static int rank(char c) {
		// Rank is c/4, plus 1 for the big joker only: a '2' (48..51) is 12, the small joker 52 is
		// 13 and the big joker 53 is 13+1 = 14, so the two jokers differ.
		return c / 4 + c / 53;
	}

	// 轮到 turnSeat; 是我时 turnState = mine 并开始倒计时 (托管时 1 秒)
	private void arm(int mine) {
		// Other seats get state 1, so their countdown is still drawn.
		turnState = (byte) (turnSeat == me ? mine : 1);
		deadline = System.currentTimeMillis() + (turnSeat == me && trustee[me] ? 1 : turnSecs) * 1000L;
	}

	private void advance(int seat) {
		// If the next seat is the one that played last, both others have passed: seat 0 plays, 1
		// and 2 pass, and advance(2) gives seat 0 a new trick with the table cleared.
		turnSeat = (seat + 1) % 3;
		mustLead = turnSeat == lastPlaySeat;
		if (mustLead) {
			for (int s = 0; s < 3; s++) {
				played[s] = "";
				passed[s] = false;
			}
			lastPlay = "";
		}
		arm(3);
	}

	// 已结束的游戏收到迟到的消息: 路由为它新建的对象不能留在 GameCanvas.screen 中
	private boolean stale() {
		// On screen 1 the reference is left alone; once disposed, every handler gets true here and
		// returns without touching any state.
		if (phase == -1 && GameCanvas.screenId != 1)
			GameCanvas.screen = null;
		return phase == -1;
	}

	/**
	 * Clears everything that belongs to one hand but keeps names, points, choices and the win/loss
	 * tally; it runs at round start, game start and every deal, a redeal included.
	 */
	private void resetHand() {
		hand.setLength(0);
		for (int s = 0; s < 3; s++) {
			count[s] = 0;
			bids[s] = -1;
			played[s] = "";
			passed[s] = false;
		}
		for (int i = 0; i < 20; i++)
			selected[i] = false;
		landlord = -1;
		highBid = 0;
		bottom = "";
		lastPlay = "";
		mustLead = false;
		cursor = 0;
		page = 0;
		locked = false;
		menuOpen = false;
		turnState = 0;
	}

	private void updateStatus() {
		// The status ticker reads base score, current high bid, then this screen's wins and
		// losses, for example "1  3  2 : 0".
		statusText = "" + baseScore + "  " + highBid + "  " + wins + " : " + losses;
	}

	/**
	 * Marks the game over; turnState 0 also stops the automatic timer.
	 */
	final void dispose() {
		phase = -1;
		turnState = 0;
		if (GameCanvas.screenId != 1) { // 在屏幕 1 时由 leaveCurrent 清除
			start();
			GameCanvas.screen = null;
		}
	}

	final void startRound(String d) {
		// The table seat is the absolute seat mod 3, and base is the table's first absolute seat:
		// mySeat 7 gives me 1 and reads seatData[6..8].
		me = GameCanvas.mySeat % 3;
		int base = GameCanvas.mySeat - me;
		for (int s = 0; s < 3; s++) {
			String x = GameCanvas.seatData[base + s];
			if (s == me) {
				// My own entry comes from GameApp rather than seatData; a non-empty club tag is
				// wrapped in "=" before the nickname.
				names[s] = (GameApp.clubTag.equals("") ? "" : "=" + GameApp.clubTag + "=") + GameApp.nickname;
				points[s] = GameApp.points;
				heads[s] = GameApp.avatarChars + (char) GameApp.avatarLastChar;
			} else {
				names[s] = GameCanvas.fieldOf(x, 14) + GameCanvas.fieldOf(x, 13);
				points[s] = Integer.parseInt(GameCanvas.fieldOf(x, 9));
				heads[s] = GameCanvas.fieldOf(x, 2);
			}
			trustee[s] = false;
		}
		// seatData is released after reading, so it must be filled again before the next
		// startRound.
		for (int i = 0; i < GameCanvas.seatData.length; i++)
			GameCanvas.seatData[i] = null;
		GameCanvas.seatData = null;
		baseScore = d.charAt(0);
		// A turn length of 0 means the default of 20 seconds.
		turnSecs = d.charAt(1) == 0 ? 20 : d.charAt(1);
		choices = new String[2 + d.charAt(2)];
		choices[0] = "";
		choices[1] = "";
		int p = 3;
		for (int i = 0; i < choices.length - 2; i++) {
			int eol = d.indexOf('\ufffe', p);
			choices[2 + i] = i + "." + d.substring(p, eol);
			p = eol + 1;
		}
		resetHand();
		wins = 0;
		losses = 0;
		topMessages.removeAllElements();
		topMessage = null;
		updateStatus();
		phase = 0;
		GameApp.switchScreen(1);
	}

	final void onGameStart(String d) {
		if (stale())
			return;
		resetHand();
		phase = 1;
		updateStatus();
	}

	final void onDeal(String d) {
		if (stale())
			return;
		resetHand();
		phase = 1;
		hand.append(d);
		sortHand();
		for (int s = 0; s < 3; s++)
			count[s] = d.length();
	}

	private void sortHand() {
		for (int i = 1; i < hand.length(); i++) {
			for (int j = i; j > 0 && hand.charAt(j - 1) > hand.charAt(j); j--) {
				char t = hand.charAt(j);
				hand.setCharAt(j, hand.charAt(j - 1));
				hand.setCharAt(j - 1, t);
			}
		}
	}

	final void onBidTurn(String d) {
		if (stale())
			return;
		turnSeat = d.charAt(0);
		highBid = d.charAt(1);
		// The cursor starts on the lowest real bid, or on 0 when 3 is already bid and nothing
		// higher remains.
		bidIndex = highBid < 3 ? 1 : 0;
		arm(2);
	}

	final void onBidResult(String d) {
		if (stale())
			return;
		bids[d.charAt(0)] = (byte) d.charAt(1);
		if (d.charAt(1) > highBid)
			highBid = d.charAt(1);
		// Input then waits for the next onBidTurn, which calls arm again.
		turnState = 0;
	}

	final void onDealResult(String d) {
		if (stale())
			return;
		landlord = d.charAt(0);
		highBid = d.charAt(1);
		bottom = d.substring(2, 5);
		count[landlord] += 3;
		if (landlord == me) {
			hand.append(bottom);
			sortHand();
		}
		// The landlord is both the last player and the current turn, so they must lead, and a full
		// round of passes returns the lead to them.
		lastPlaySeat = landlord;
		turnSeat = landlord;
		mustLead = true;
		updateStatus();
		arm(3);
	}

	final void onPlay(String d) {
		if (stale())
			return;
		int seat = d.charAt(0);
		String cards = d.substring(1);
		played[seat] = cards;
		passed[seat] = false;
		lastPlay = cards;
		lastPlaySeat = seat;
		count[seat] -= cards.length();
		if (seat == me) {
			for (int i = 0; i < cards.length(); i++)
				hand.deleteCharAt(hand.toString().indexOf(cards.charAt(i)));
			for (int i = 0; i < 20; i++)
				selected[i] = false;
			cursor = 0;
		}
		// A seat with no cards left ends the hand, so no next turn is armed.
		if (count[seat] == 0)
			turnState = 0;
		else
			advance(seat);
	}

	final void onPassNotice(String d) {
		if (stale())
			return;
		int seat = d.charAt(0);
		passed[seat] = true;
		// A pass clears the seat's shown cards, and drawSeat marks the seat with a cross.
		played[seat] = "";
		advance(seat);
	}

	final void onAutoMessage(String d) {
		if (stale())
			return;
		topMessages.addElement(d);
	}

	final void addChat(String d) {
		if (stale())
			return;
		topMessages.addElement(names[d.charAt(0)] + ": " + d.substring(1));
	}

	final void onTrustee(String d, boolean on) {
		if (stale())
			return;
		trustee[d.charAt(0)] = on;
		// Turning my own trustee on during my turn cuts the current countdown to one second.
		if (on && d.charAt(0) == me && turnSeat == me)
			deadline = System.currentTimeMillis() + 1000L;
	}

	final void onRoundEnd(String d) {
		if (stale())
			return;
		int winner = d.charAt(0);
		for (int s = 0; s < 3; s++) {
			// Seats on the winner's side get plus their value and the other side minus theirs:
			// with landlord 0 and winner 1, seat 0 loses its value and seats 1 and 2 gain theirs.
			delta[s] = (s == landlord) == (winner == landlord) ? d.charAt(1 + s) : -d.charAt(1 + s);
			// Totals never go below 0, so a player with 5 points who loses 8 ends at 0.
			points[s] = Math.max(0, points[s] + delta[s]);
		}
		GameApp.points = points[me];
		GameApp.gamesPlayed++;
		if ((me == landlord) == (winner == landlord)) {
			GameApp.gamesWon++;
			GameApp.sessionWins++;
			wins++;
		} else {
			GameApp.gamesLost++;
			GameApp.sessionLosses++;
			losses++;
		}
		// The detail text is everything after the four header characters.
		detailText = d.substring(4);
		updateStatus();
		turnState = 0;
		menuOpen = false;
		menuIndex = 0;
		locked = false;
		// Results open on page 1 with the continue button chosen and unlocked.
		page = 1;
		phase = 2;
	}
}
