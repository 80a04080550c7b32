/*
 * Runs one player's side of a two-player falling-block battle: it loads images and buffers, steps
 * the game once per tick, paints the board and reacts to server messages. The tick method (stop)
 * drives everything by state, from round reset through play to the result and ready screens. The
 * local grid, the opponent's mirrored board, the magic queue and the incoming command queue are
 * shared by the tick logic, the network callbacks such as addGarbageLines and addIncomingMagic,
 * and paint. Paint redraws only the regions whose dirty flags the tick logic has set. Ticks and
 * paints do nothing until update has allocated the arrays, and start releases them again.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen2 extends BaseScreen {
	/**
	 * Game phase: -1 idle with nothing loaded, 0 reset pending, 1 playing, 2 own board topped out,
	 * 3 win screen, 4 loss screen; stop branches on it each tick and paint picks its layout from
	 * it.
	 */
	private byte state = -1;
	/**
	 * 0 while playing, 1 while picking a magic from the queue, 2 while browsing the options list;
	 * handleKey ignores movement keys in modes 1 and 2.
	 */
	private byte menuMode;
	private Random random;
	private Image numberImage;
	private Image headImage;
	private Image boardBackground;
	private Image magicIcons;
	private Image smallMagicIcons;
	private Image buttonImage;
	private Image waitingImage;
	private Image readyImage;
	private boolean needsBackgroundDraw;
	private boolean needsInfoDraw;
	private boolean needsQueueDraw;
	private boolean needsButtonDraw;
	private boolean needsHeadDraw;
	/**
	 * True while incomingCommands holds entries; processCommands clears it when the last one is
	 * removed, and board upload and snapshot loading wait while it is set.
	 */
	private boolean hasPendingCommand;
	/**
	 * Caption shown over the score: -1 none, 0 to 4 an effect hitting this board, 10 and up an own
	 * magic sent out (kind plus 10); drawScore skips its redraw while this is not -1.
	 */
	private byte pendingAttack;
	/**
	 * Five magic slots, each -1 when empty or a magic kind 0 to 4 collected from cleared rows.
	 */
	private byte[] queueSlots;
	private String[] options;
	private byte optionIndex;
	private String noticeText = "";
	private int noticeTextWidth;
	/**
	 * Messages for the top ticker; the head stays in the queue while it scrolls and is removed
	 * once it has scrolled off.
	 */
	private Vector noticeQueue = new Vector(3, 1);
	private boolean showNotice;
	private String sideNoticeText = "";
	private int sideNoticeWidth;
	private boolean showSideNotice;
	/**
	 * Percent threshold from the match payload: after a line clear a magic is placed when a 0..99
	 * roll is at most this value.
	 */
	private byte magicChance;
	/**
	 * Cap on magics placed per round, counted by magicUsed.
	 */
	private byte magicLimit;
	private byte magicUsed;
	private short linesCleared;
	/**
	 * Sum of the line counts passed to addGarbageLines, shown as the opponent's cleared rows.
	 */
	private short garbageReceived;
	/**
	 * Counts ticks toward the periodic board upload, raised every 201 ticks.
	 */
	private short tickCounter;
	private byte queueCursor;
	/**
	 * Queue of decimal strings type*100+arg: types 1 and 2 come from own magics, type 3 from the
	 * opponent; processCommands handles only the head.
	 */
	private Vector incomingCommands;
	private byte commandArg;
	private byte commandType;
	private byte animFrame;
	private byte blinkTick;
	private byte blinkPhase;
	/**
	 * Ticks the head command has waited; its delayed effect applies on the 19th.
	 */
	private byte commandDelay;
	private byte cursorBlink;
	private byte autoSendTimer;

	/**
	 * Each shape table holds four rotations of a 4x4 mask indexed [rotation][row][col], with 1
	 * marking a block; piece ids 1 to 7 select shapes1 to shapes7 and also pick the block sprite.
	 */
	private byte[][][] shapes1 = new byte[][][]{
			{{0,1,1,0},{0,1,1,0},{0,0,0,0},{0,0,0,0}},
			{{0,1,1,0},{0,1,1,0},{0,0,0,0},{0,0,0,0}},
			{{0,1,1,0},{0,1,1,0},{0,0,0,0},{0,0,0,0}},
			{{0,1,1,0},{0,1,1,0},{0,0,0,0},{0,0,0,0}}}; 

	private byte[][][] shapes2 = new byte[][][]{
			{{0,1,0,0},{0,1,1,0},{0,1,0,0},{0,0,0,0}},
			{{0,0,0,0},{1,1,1,0},{0,1,0,0},{0,0,0,0}},
			{{0,1,0,0},{1,1,0,0},{0,1,0,0},{0,0,0,0}},
			{{0,1,0,0},{1,1,1,0},{0,0,0,0},{0,0,0,0}}};

	private byte[][][] shapes3 = new byte[][][]{
			{{0,1,0,0},{0,1,0,0},{0,1,1,0},{0,0,0,0}},
			{{0,0,0,0},{1,1,1,0},{1,0,0,0},{0,0,0,0}},
			{{1,1,0,0},{0,1,0,0},{0,1,0,0},{0,0,0,0}},
			{{0,0,1,0},{1,1,1,0},{0,0,0,0},{0,0,0,0}}};

	private byte[][][] shapes4 = new byte[][][]{
			{{0,0,1,0},{0,0,1,0},{0,0,1,0},{0,0,1,0}},
			{{0,0,0,0},{1,1,1,1},{0,0,0,0},{0,0,0,0}},
			{{0,0,1,0},{0,0,1,0},{0,0,1,0},{0,0,1,0}},
			{{0,0,0,0},{1,1,1,1},{0,0,0,0},{0,0,0,0}}};

	private byte[][][] shapes5 = new byte[][][]{
			{{0,0,1,0},{0,0,1,0},{0,1,1,0},{0,0,0,0}},
			{{0,1,0,0},{0,1,1,1},{0,0,0,0},{0,0,0,0}},
			{{0,0,1,1},{0,0,1,0},{0,0,1,0},{0,0,0,0}},
			{{0,0,0,0},{0,1,1,1},{0,0,0,1},{0,0,0,0}}};

	private byte[][][] shapes6 = new byte[][][]{
			{{0,1,0,0},{0,1,1,0},{0,0,1,0},{0,0,0,0}},
			{{0,0,0,0},{0,1,1,0},{1,1,0,0},{0,0,0,0}},
			{{0,1,0,0},{0,1,1,0},{0,0,1,0},{0,0,0,0}},
			{{0,0,0,0},{0,1,1,0},{1,1,0,0},{0,0,0,0}}};

	private byte[][][] shapes7 = new byte[][][]{
			{{0,0,1,0},{0,1,1,0},{0,1,0,0},{0,0,0,0}},
			{{0,0,0,0},{1,1,0,0},{0,1,1,0},{0,0,0,0}},
			{{0,0,1,0},{0,1,1,0},{0,1,0,0},{0,0,0,0}},
			{{0,0,0,0},{1,1,0,0},{0,1,1,0},{0,0,0,0}}};

	/**
	 * Set on ticks that push a garbage row in; the active piece neither moves nor falls on those
	 * ticks.
	 */
	private boolean garbageBlocked;
	private boolean leftHeld;
	private boolean rightHeld;
	private boolean dropHeld;
	/**
	 * Cycles 2, 1, 2 while a side key is held so the piece slides only on every second tick.
	 */
	private int moveRepeat;
	/**
	 * Ticks since the last gravity step; compared with 8, or 2 under effect 3.
	 */
	private int dropCounter;
	private boolean boardDirty = true;
	private boolean opponentBoardDirty = true;
	private boolean nextPieceDirty = true;
	private boolean sendBoardFlag = false;
	/**
	 * Garbage rows still to be inserted, one per tick by updateFalling.
	 */
	private int pendingGarbage;
	/**
	 * 200-character opponent board, one char per cell code in row-major order, set by the caller
	 * and consumed by loadIncomingBoard when no key is held.
	 */
	String incomingBoard;
	private byte[][] opponentBoard;
	/**
	 * Shape, position and rotation of the piece just locked, kept for the white flash drawn by
	 * drawFlash.
	 */
	private byte[][][] savedShape;
	private int savedX;
	private int savedY;
	private int savedRotation;
	private boolean showSaved = false;
	private int flashTimer = 0;
	/**
	 * Refers to one of shapes1..shapes7 rather than a copy; the array allocated in update is
	 * replaced by the first selectShape.
	 */
	private byte[][][] currentShapes;
	/**
	 * Rotation 0 of the next piece, copied cell by cell for drawNextPiece.
	 */
	private byte[][] nextShape;
	private int pieceX;
	private int pieceY;
	private int rotation;
	private int currentPiece;
	private int nextPiece;
	/**
	 * Rows 0-19 by columns 1-10 are the playfield; columns 0 and 11 and row 20 hold 8 as walls and
	 * floor, 9 is empty and 1 to 7 are locked piece ids. Movement checks test for 9, so walls and
	 * floor block like any locked cell.
	 */
	private byte[][] grid;
	/**
	 * Per row, whether it may hold blocks; row 20 stays true so top-down scans stop at the floor.
	 * Several routines read this instead of scanning cells, so every row shift must update it.
	 */
	private boolean[] rowOccupied;
	private Image blockImage;
	/**
	 * Offscreen 50x100 image of the own board, redrawn only when boardDirty is set and drawn at
	 * (3,1) each frame.
	 */
	private Image boardBuffer;
	private Graphics boardGraphics;
	/**
	 * Magic kind 0 to 4 attached to a grid cell, or -1; it moves together with grid whenever rows
	 * shift.
	 */
	private byte[][] cellMagic;
	/**
	 * Incoming effect 0: for 101 ticks soft and hard drops are ignored.
	 */
	private boolean effect0Active;
	private short effect0Timer;
	/**
	 * Own magic 1: after 11 ticks the bottom row is removed and the stack drops one row.
	 */
	private boolean rowClearActive;
	private short rowClearTimer;
	/**
	 * Incoming effect 2: after 21 ticks one block is added above the top of the stack.
	 */
	private boolean effect2Active;
	private short effect2Timer;
	private byte highlightRow;
	/**
	 * Incoming effect 3: for 101 ticks gravity steps every third tick instead of every ninth.
	 */
	private boolean effect3Active;
	private short effect3Timer;
	/**
	 * Incoming effect 4: after 21 ticks the cells listed in effect4Cells are emptied.
	 */
	private boolean effect4Active;
	private short effect4Timer;
	/**
	 * Cells as row*100+col; slots left at 0 point at the wall corner (0,0) and are skipped.
	 */
	private short[] effect4Cells;
	private String statusText;
	private String opponentName;
	private String levelText;
	private int opponentPoints;
	/**
	 * X of the status ticker text, reset to 101 and moved 13 px left every seventh tick.
	 */
	private int scrollX;
	private int statusWidth;
	private boolean statusDirty;
	private int scrollTick;
	private int winCount;
	private int loseCount;
	private int myPointDelta;
	private int opponentPointDelta;
	private boolean myReady;
	private boolean opponentReady;
	/**
	 * Set after a request from the ready menu; blocks that menu until setReadyState or
	 * clearReadyState reports a reply for this player.
	 */
	private boolean waitingForReply;
	private byte menuChoice;
	private String battleMessage;
	/**
	 * Result screen step: 1 points, 2 round statistics, 3 ready or leave choice; a fire or soft
	 * key press moves on from 1 and 2.
	 */
	private byte screenStage;
	private byte magicSentCount;
	private byte magicReceivedCount;
	/**
	 * Holds the round's start time in milliseconds until the round ends, then the duration in
	 * seconds.
	 */
	private long elapsedSeconds;

	/**
	 * Loads all images, creates the 50x100 board buffer and allocates every board and queue array,
	 * then sets state 0 so the next tick resets the round.
	 */
	public final void update() {
		// The scroll icon is a shared static and is loaded only when absent.
		if(GameCanvas.scrollIcon==null) {
			GameCanvas.scrollIcon = GameCanvas.loadImage("scroll_icon");
		}
		numberImage = GameCanvas.loadImage("number");
		boardBackground = GameCanvas.loadImage("");
		magicIcons = GameCanvas.loadImage("els/magic");
		smallMagicIcons = GameCanvas.loadImage("els/magic_small");
		buttonImage = GameCanvas.loadImage("els/game_button");
		waitingImage = GameCanvas.loadImage("waiting");
		readyImage = GameCanvas.loadImage("ready");
		blockImage = GameCanvas.loadImage("els/tetris_block");
		boardBuffer = Image.createImage(50, 100);
		boardGraphics = boardBuffer.getGraphics();
		pendingGarbage = 0;
		this.incomingBoard = "";
		this.opponentBoard = new byte[20][10];
		this.cellMagic = new byte[21][12];
		this.currentShapes = new byte[4][4][4];
		this.nextShape = new byte[4][4];
		this.grid = new byte[21][12];
		this.rowOccupied = new boolean[21];
		this.queueSlots = new byte[5];
		this.incomingCommands = new Vector(2, 1);
		state = 0;
		menuMode = 0;
	}

	/**
	 * Returns to state -1 first, so later ticks and paints do nothing, then drops every image and
	 * array and empties the queues, including the shared messages queue; update must run again
	 * before play.
	 */
	public final void start() {
		state = -1;
		GameCanvas.scrollIcon = null;
		numberImage = null;
		headImage = null;
		boardBackground = null;
		magicIcons = null;
		smallMagicIcons = null;
		buttonImage = null;
		waitingImage = null;
		readyImage = null;
		blockImage = null;
		boardBuffer = null;
		boardGraphics = null;
		this.incomingBoard = null;
		this.opponentBoard = null;
		this.savedShape = null;
		this.currentShapes = null;
		this.nextShape = null;
		this.grid = null;
		this.rowOccupied = null;
		this.cellMagic = null;
		this.queueSlots = null;
		this.incomingCommands.removeAllElements();
		this.incomingCommands = null;
		this.options = null;
		this.noticeQueue.removeAllElements();
		messages.removeAllElements();
	}

	/**
	 * One game tick. In state 1 the order is fixed: timed effects, then either input and falling
	 * or a pending effect step, then timers, the command queue and a key reset so presses are
	 * consumed once.
	 */
	public final void stop() {
		if (state == 0) {
			resetGame();
			state = 1;
		} else if (state == 1) {
			// Effects 0 and 3 count down independently of the branches below and release held keys
			// when they end.
			if (effect0Active) {
				effect0Timer++;
				if (effect0Timer > 100) {
					effect0Timer = 0;
					effect0Active = false;
					clearHeldKeys();
				}
			}
			if (effect3Active) {
				effect3Timer++;
				if (effect3Timer > 100) {
					effect3Timer = 0;
					effect3Active = false;
					clearHeldKeys();
				}
			}
			// Only one of row clear, effect 2 and effect 4 advances per tick, in that priority,
			// and none while a garbage row is being pushed in; while one advances the piece gets
			// no input and does not fall.
			if (rowClearActive && !garbageBlocked) {
				rowClearTimer++;
				if (rowClearTimer > 10) {
					rowClearTimer = 0;
					rowClearActive = false;
					// Removes row 19: its magics go to the queue, then each occupied row from 18
					// upward is copied one row down until the first unoccupied row, which blanks
					// the row below it. Example: rows 15-19 occupied and 14 empty copy 18..15 into
					// 19..16, then blank row 15.
					if (rowOccupied[19]) {
						collectRowMagic(19);
						int i = 18;
						while (i >= 0) {
							if (rowOccupied[i]) {
								for (int j = 1; j < 11; j++) {
									grid[i + 1][j] = grid[i][j];
									cellMagic[i + 1][j] = cellMagic[i][j];
								}
								i--;
							} else {
								for (int j = 1; j < 11; j++) {
									grid[i + 1][j] = 9;
									cellMagic[i + 1][j] = -1;
								}
								rowOccupied[i + 1] = false;
								break;
							}
						}
						boardDirty = true;
						clearHeldKeys();
					}
				}
			} else if (effect2Active && !garbageBlocked) {
				effect2Timer++;
				if (effect2Timer > 20) {
					effect2Timer = 0;
					effect2Active = false;
					// i ends as the topmost occupied row; row 20 is always occupied, so it is 20
					// on an empty board.
					int i = 0;
					int j = 0;
					while (j < 21) {
						if (rowOccupied[j]) {
							i = j;
							break;
						}
						j++;
					}
					// A stack already reaching row 0 leaves no room above it, which ends the
					// round.
					if (i > 0) {
						int k;
						// Draws columns 1..10 until the top row has a block there, so the new
						// block sits on the stack; on an empty board, where i is 20, any column is
						// accepted.
						for (k = ((random.nextInt() >>> 1) % 10) + 1; grid[i][k] == 9 && i < 20;
								k = ((random.nextInt() >>> 1) % 10) + 1) {
						}
						grid[i - 1][k] = 1;
						rowOccupied[i - 1] = true;
						boardDirty = true;
					} else {
						gameOver();
					}
					clearHeldKeys();
				}
			} else if (effect4Active && !garbageBlocked) {
				effect4Timer++;
				if (effect4Timer > 20) {
					effect4Timer = 0;
					effect4Active = false;
					// Decodes each entry, e.g. 1703 is row 17, column 3.
					int i = effect4Cells.length;
					int j = 0;
					while (j < i) {
						int row = effect4Cells[j] / 100;
						int col = effect4Cells[j] % 100;
						if (row != 0 || col != 0) {
							grid[row][col] = 9;
							cellMagic[row][col] = -1;
						}
						j++;
					}
					effect4Cells = null;
					boardDirty = true;
					clearHeldKeys();
				}
			} else {
				// No timed effect pending: read menu keys, then apply garbage, movement and
				// gravity.
				handleInput();
				updateFalling();
			}
			// These run every tick in play, even while an effect holds the piece.
			tickTimers();
			processCommands();
			GameCanvas.resetKeys(false);
		} else if (state == 2) {
			GameCanvas.resetKeys(false);
		} else if (state == 3 || state == 4) {
			if (screenStage == 1) {
				if (GameCanvas.keyFire || GameCanvas.keyLeftSoft || GameCanvas.keyRightSoft) {
					screenStage = 2;
				}
			} else if (screenStage == 2) {
				if (GameCanvas.keyFire || GameCanvas.keyLeftSoft || GameCanvas.keyRightSoft) {
					screenStage = 3;
				}
			} else if (screenStage == 3) {
				// menuChoice toggles between 0 (ready) and 1 (leave); keys are ignored until a
				// pending reply arrives.
				if (GameCanvas.keyLeft && !waitingForReply) {
					menuChoice--;
					if (menuChoice < 0) {
						menuChoice = 1;
					}
				} else if (GameCanvas.keyRight && !waitingForReply) {
					menuChoice++;
					if (menuChoice > 1) {
						menuChoice = 0;
					}
				} else if ((GameCanvas.keyFire || GameCanvas.keyLeftSoft) && !waitingForReply) {
					if (menuChoice == 0) {
						waitingForReply = true;
						// An already ready player sends the cancel request, otherwise the ready
						// request; the reply comes back through setReadyState or clearReadyState.
						if (myReady) {
							GameApp.sendCommand("40510");
						} else {
							GameApp.sendCommand("40500");
						}
					} else {
						GameApp.sendCommand("30100");
						waitingForReply = true;
					}
				}
			}
			GameCanvas.resetKeys(false);
		}
		// Tickers advance in every loaded state, including the result screens.
		if (state != -1) {
			updateNotices();
		}
	}

	/**
	 * Draws by state. In state 1 most helpers redraw only when their dirty flag is set, so order
	 * matters: the board buffer and magic icons come before the active piece and overlays, and the
	 * caption after the score so it can cover it.
	 */
	public final void paint(Graphics graphics) {
		if (state == 1) {
			if (needsBackgroundDraw) {
				graphics.drawImage(boardBackground, 0, 0, 0);
				needsBackgroundDraw = false;
			}
			drawNextPiece(graphics);
			drawBoardBuffer(graphics);
			drawMagicBlocks(graphics);
			drawOpponentBoard(graphics);
			drawActivePiece(graphics);
			drawFlash(graphics);
			drawRowClearBar(graphics);
			drawRowHighlight(graphics);
			drawEffect4Cells(graphics);
			drawScore(graphics);
			drawQueue(graphics);
			drawButtons(graphics);
			drawCaption(graphics);
			drawHeads(graphics);
			drawPendingCaption(graphics);
		} else if (state == 2) {
			drawNextPiece(graphics);
			drawBoardBuffer(graphics);
			drawOpponentBoard(graphics);
			drawActivePiece(graphics);
			drawScore(graphics);
			drawMessageBox(graphics);
		} else if (state == 3) {
			drawInfoPanel(graphics, true);
		} else if (state == 4) {
			drawInfoPanel(graphics, false);
		}
		// The bottom strip at (25,114) shows, by priority, the options list, the side notice, the
		// top notice or the status ticker; the show flags are cleared after each paint so a ticker
		// redraws only on the frames updateNotices marks.
		if (state == 1 || state == 2) {
			if (menuMode == 2) {
				graphics.setClip(25, 114, 78, 15);
				graphics.drawImage(boardBackground, 0, 0, 0);
				// Arrows appear only where optionIndex can still move, matching the clamping in
				// handleInput.
				GameCanvas.drawOutlinedLabel(graphics, 26316, 0xFFFFFF, 0xFFFFFF, options[optionIndex], 64, 122, Graphics.HCENTER | Graphics.TOP);
				if (optionIndex > 0) {
					GameCanvas.drawImageClipped(graphics, GameCanvas.arrowImage, 27, 116, 11, 11, 3);
				}
				if (optionIndex < options.length - 1) {
					GameCanvas.drawImageClipped(graphics, GameCanvas.arrowImage, 90, 116, 11, 11, 2);
				}
			} else if (showSideNotice && !sideNoticeText.equals("")) {
				if (sideNoticeText.substring(0, Math.min(5, sideNoticeText.length())).indexOf("") != -1) {
					GameCanvas.drawBannerText(graphics, 25, 114, 78, 15, 16744132, 2694789, 11, sideNoticeText);
				} else {
					GameCanvas.drawBannerText(graphics, 25, 114, 78, 15, 4011130, 16772919, 12, sideNoticeText);
				}
			} else if (showNotice && !noticeText.equals("")) {
				GameCanvas.drawBannerText(graphics, 25, 114, 78, 15, 16777096, 2894892, 10, noticeText);
			} else if (statusDirty) {
				graphics.setClip(25, 114, 78, 15);
				graphics.drawImage(boardBackground, 0, 0, 0);
				graphics.setClip(27, 114, 74, 15);
				graphics.setColor(3355443);
				GameCanvas.drawCenteredText(graphics, statusText, scrollX, 122, false);
			}
			showSideNotice = false;
			showNotice = false;
			statusDirty = false;
			GameCanvas.resetClip(graphics);
		}
	}

	/**
	 * Handles a key press in play with no menu open: up rotates at once when the next rotation
	 * fits, down, left and right only set held flags that updateFalling acts on, and fire
	 * hard-drops.
	 */
	public final void handleKey(int keyCode) {
		int gameAction;
		if ((gameAction = GameCanvas.instance.getGameAction(keyCode)) == Canvas.UP) {
			if (state == 1 && menuMode == 0 && canRotate()) {
				rotate();
				return;
			}
		} else if (gameAction == Canvas.DOWN) {
			if (state == 1 && menuMode == 0) {
				dropHeld = true;
				return;
			}
		} else if (gameAction == Canvas.LEFT) {
			if (state == 1 && menuMode == 0) {
				leftHeld = true;
				return;
			}
		} else if (gameAction == Canvas.RIGHT) {
			if (state == 1 && menuMode == 0) {
				rightHeld = true;
				return;
			}
		} else if (gameAction == Canvas.FIRE) {
			// Moves the piece down until blocked without locking it; the lock happens on the next
			// gravity step. Effect 0 turns this off.
			if (state == 1 && !effect0Active && menuMode == 0) {
				while (canMoveDown()) {
					moveDown();
				}
			}
		}
	}

	/**
	 * Releases all held movement keys and restarts the side-step cycle; does nothing outside play.
	 */
	public final void load() {
		if (state == 1) {
			leftHeld = false;
			rightHeld = false;
			dropHeld = false;
			moveRepeat = 2;
		}
	}

	/**
	 * Marks every screen region for redraw and drops any caption, so the next paint repaints the
	 * whole play screen; resetGame calls it at the start of each round.
	 */
	public final void unload() {
		needsBackgroundDraw = true;
		opponentBoardDirty = true;
		nextPieceDirty = true;
		needsInfoDraw = true;
		pendingAttack = -1;
		needsQueueDraw = true;
		needsButtonDraw = true;
		needsHeadDraw = true;
		showSideNotice = true;
		showNotice = true;
		statusDirty = true;
	}

	/**
	 * Sets up a match from the server payload and the seat table, then switches screens. The
	 * opponent sits in the paired seat: an even seat uses the next index and an odd seat the
	 * previous, so seats 4 and 5 face each other. The seat table is cleared and released
	 * afterwards.
	 */
	final void startMatch(String payload) {
		String peerInfo;
		if (GameCanvas.mySeat % 2 == 0) {
			peerInfo = GameCanvas.seatData[GameCanvas.mySeat + 1];
		} else {
			peerInfo = GameCanvas.seatData[GameCanvas.mySeat - 1];
		}
		for (int i = 0; i < GameCanvas.seatData.length; i++) {
			GameCanvas.seatData[i] = null;
		}
		GameCanvas.seatData = null;
		opponentName = GameCanvas.fieldOf(peerInfo, 14) + GameCanvas.fieldOf(peerInfo, 13);
		opponentPoints = Integer.parseInt(GameCanvas.fieldOf(peerInfo, 9));
		String headText = GameCanvas.fieldOf(peerInfo, 2);
		headImage = GameCanvas.loadImage("els/game_head");
		Image image;
		// Builds a 40x20 head strip, own avatar at x 0 and the opponent's at x 20, which drawHead
		// and the result screens read as frames 0 and 1 of 20x20.
		Graphics graphics = (image = Image.createImage(40, 20)).getGraphics();
		if (GameCanvas.symbolSheet == null) {
			GameCanvas.symbolSheet = GameApp.loadHeadpicImage();
		}
		int offset = 1;
		for (int part = 0; part < 2; part++) {
			if (part == 0) {
				graphics.drawImage(headImage, 0, 0, 0);
				GameCanvas.drawEmoteText(graphics, offset, 1, GameApp.avatarChars + "" + (char) GameApp.avatarLastChar);
			} else {
				graphics.drawImage(headImage, 20, 0, 0);
				GameCanvas.drawEmoteText(graphics, offset, 1, headText);
			}
			offset += 20;
		}
		GameCanvas.symbolSheet = null;
		headImage = null;
		headImage = image;
		winCount = 0;
		loseCount = 0;
		random = null;
		// Payload layout: char 0 seeds the generator, char 1 is magicLimit, char 2 magicChance,
		// char 3 the option count, and options start at index 5, each ended by U+FFFE. Example:
		// count 2 with texts ab and cd gives options 0.ab and 1.cd.
		random = new Random(payload.charAt(0));
		magicLimit = (byte) payload.charAt(1);
		magicChance = (byte) payload.charAt(2);
		char count = payload.charAt(3);
		options = new String[count];
		int pos = 5;
		for (int idx = 0; idx < count; idx++) {
			int end = payload.indexOf('\uFFFE', pos);
			options[idx] = "" + idx + "." + payload.substring(pos, end);
			pos = end + 1;
		}
		updateStatusText();
		System.gc();
		Thread.yield();
		GameApp.switchScreen(1);
	}

	/**
	 * Rebuilds the scrolling status line from the opponent's name, title and the session score,
	 * remeasures its width and restarts it at x 101.
	 */
	private void updateStatusText() {
		levelText = "" + GameApp.levelTitle(opponentPoints);
		statusText = "" + opponentName + "  " + levelText + "" + winCount + " : " + loseCount;
		statusWidth = GameCanvas.font.stringWidth(statusText);
		scrollX = 101;
		statusDirty = false;
	}

	/**
	 * Reseeds from the first char and returns to state 0, so the next tick resets the board for a
	 * new round.
	 */
	final void restartWithSeed(String seed) {
		random = null;
		random = new Random(seed.charAt(0));
		state = 0;
	}

	final void addTopMessage(String text) {
		noticeQueue.addElement(text);
	}

	/**
	 * For this player, reply 0 marks ready and 2 shows a warning popup, and any reply ends the
	 * wait; for the opponent only 0 matters.
	 */
	final void setReadyState(String reply, boolean mine) {
		if (mine) {
			if (reply.equals("0")) {
				myReady = true;
			} else if (!reply.equals("1") && reply.equals("2")) {
				GameCanvas.showPopup("注意:由于对手与您差距太大!推荐您返回房间,挑战更强的对手!", (byte) 1);
			}
			waitingForReply = false;
			return;
		}
		if (reply.equals("0")) {
			opponentReady = true;
		}
	}

	/**
	 * Mirror of setReadyState: reply 0 clears the ready mark, and for this player any reply ends
	 * the wait.
	 */
	final void clearReadyState(String reply, boolean mine) {
		if (mine) {
			if (reply.equals("0")) {
				myReady = false;
			}
			waitingForReply = false;
			return;
		}
		if (reply.equals("0")) {
			opponentReady = false;
		}
	}

	/**
	 * data holds the gain as char 0, the loss as char 1 and a message after them. A win adds the
	 * gain to own points and takes the loss from the opponent; a loss does the reverse, flooring
	 * the losing side at 0 in both cases.
	 */
	final void applyResult(String data, boolean isWin) {
		GameCanvas.resetKeys(false);
		char gain = data.charAt(0);
		char loss = data.charAt(1);
		battleMessage = data.substring(2);
		if (isWin) {
			GameApp.points += gain;
			GameApp.gamesWon++;
			GameApp.sessionWins++;
			GameApp.gamesPlayed++;
			winCount++;
			opponentPoints -= loss;
			if (opponentPoints < 0) {
				opponentPoints = 0;
			}
			myPointDelta = gain;
			opponentPointDelta = loss;
			// A win arriving during play turns the start time into seconds here; after a loss
			// gameOver has already done so.
			if (state == 1) {
				elapsedSeconds = (System.currentTimeMillis() - elapsedSeconds) / 1000L;
			}
			state = 3;
		} else {
			GameApp.points -= loss;
			if (GameApp.points < 0) {
				GameApp.points = 0;
			}
			GameApp.sessionLosses++;
			GameApp.gamesPlayed++;
			loseCount++;
			opponentPoints += gain;
			myPointDelta = loss;
			opponentPointDelta = gain;
			state = 4;
		}
		updateStatusText();
		GameCanvas.resetKeys(false);
	}

	/**
	 * Queues an opponent's magic code for processCommands; ignored outside play.
	 */
	final void addIncomingMagic(int code) {
		if (state == 1) {
			incomingCommands.addElement("" + code);
			hasPendingCommand = true;
			magicReceivedCount++;
		}
	}

	/**
	 * Converts a line count into garbage rows: 2 gives 1, 3 gives 2, 4 gives 4 and other counts
	 * none, though every count is added to garbageReceived.
	 */
	final void addGarbageLines(int lines) {
		if (state == 1) {
			garbageReceived += lines;
			if (lines == 2) {
				pendingGarbage++;
			} else if (lines == 3) {
				pendingGarbage += 2;
			} else if (lines == 4) {
				pendingGarbage += 4;
			}
			needsInfoDraw = true;
		}
	}

	/**
	 * Puts every round variable back to its start value, empties both boards and queues, then
	 * spawns the first piece; runs on the tick after update or restartWithSeed, since both set
	 * state 0.
	 */
	private void resetGame() {
		myReady = false;
		opponentReady = false;
		waitingForReply = false;
		menuChoice = 0;
		battleMessage = "";
		screenStage = 1;
		unload();
		magicSentCount = 0;
		magicReceivedCount = 0;
		elapsedSeconds = System.currentTimeMillis();
		hasPendingCommand = false;
		GameCanvas.resetKeys(false);
		effect0Active = false;
		effect0Timer = 0;
		rowClearActive = false;
		rowClearTimer = 0;
		effect2Active = false;
		effect2Timer = 0;
		effect3Active = false;
		effect3Timer = 0;
		effect4Active = false;
		effect4Timer = 0;
		pendingAttack = -1;
		autoSendTimer = 0;
		tickCounter = 0;
		scrollTick = 0;
		queueCursor = 0;
		commandArg = -1;
		commandType = -1;
		commandDelay = 0;
		optionIndex = 0;
		magicUsed = 0;
		linesCleared = 0;
		garbageReceived = 0;
		incomingCommands.removeAllElements();
		for (int i = 0; i < 5; i++) {
			queueSlots[i] = -1;
		}
		garbageBlocked = false;
		leftHeld = false;
		rightHeld = false;
		dropHeld = false;
		moveRepeat = 2;
		dropCounter = 0;
		// 9 is empty, so the opponent board shows nothing until a snapshot arrives.
		for (int i = 0; i < 20; i++) {
			for (int j = 0; j < 10; j++) {
				opponentBoard[i][j] = 9;
			}
		}
		boardDirty = true;
		opponentBoardDirty = true;
		showSaved = false;
		flashTimer = 0;
		pendingGarbage = 0;
		incomingBoard = "";
		clearMagicGrid();
		startRound();
		menuMode = 0;
	}

	/**
	 * Advances three tickers that share one tick counter and step 13 px every seventh tick, each
	 * starting at x 101. The status line wraps when scrollX is at or below 29 minus its width; for
	 * a width of 60 that is x -42, eleven steps after 101.
	 */
	private void updateNotices() {
		if (menuMode != 2 && noticeText.equals("") && sideNoticeText.equals("")) {
			scrollTick++;
			if (scrollTick > 6) {
				scrollTick = 0;
				scrollX -= 13;
				if (scrollX - 29 <= -statusWidth) {
					scrollX = 101;
				}
				statusDirty = true;
			}
		}
		if (menuMode != 2 && !noticeText.equals("") && sideNoticeText.equals("")) {
			scrollTick++;
			if (scrollTick > 6) {
				scrollTick = 0;
				topTickerX -= 13;
				if (topTickerX - 29 <= -noticeTextWidth) {
					noticeText = "";
					noticeQueue.removeElementAt(0);
				}
				showNotice = true;
			}
		} else if (noticeText.equals("") && !noticeQueue.isEmpty()) {
			noticeText = (String) noticeQueue.elementAt(0);
			noticeTextWidth = GameCanvas.font.stringWidth(noticeText);
			topTickerX = 101;
		}
		if (menuMode != 2 && !sideNoticeText.equals("")) {
			scrollTick++;
			if (scrollTick > 6) {
				scrollTick = 0;
				bottomTickerX -= 13;
				if (bottomTickerX - 29 <= -sideNoticeWidth) {
					sideNoticeText = "";
					messages.removeElementAt(0);
				}
				showSideNotice = true;
				return;
			}
		} else if (sideNoticeText.equals("") && !messages.isEmpty()) {
			sideNoticeText = (String) messages.elementAt(0);
			// The width leaves out the message's first character.
			sideNoticeWidth = GameCanvas.font.stringWidth(sideNoticeText.substring(1));
			bottomTickerX = 101;
		}
	}

	/**
	 * Ends own play: switches to state 2, turns the start time into seconds and reports the lines
	 * cleared to the server.
	 */
	private void gameOver() {
		needsInfoDraw = true;
		boardDirty = true;
		pendingAttack = -1;
		elapsedSeconds = (System.currentTimeMillis() - elapsedSeconds) / 1000L;
		state = 2;
		GameApp.sendCommand("40010" + linesCleared);
	}

	/**
	 * Works on the head of incomingCommands one at a time. On first sight the code splits into
	 * type (hundreds) and arg (rest): type 1 with arg 1 starts the row clear at once if row 19 has
	 * blocks, and type 2 only sets the outgoing caption. Type 3 effects apply once the delay
	 * passes 18, then the head is dropped. Example: 302 starts effect 2 nineteen ticks later.
	 */
	private void processCommands() {
		if (hasPendingCommand) {
			if (commandArg == -1 && commandType == -1) {
				int parsed = Integer.parseInt((String) incomingCommands.elementAt(0));
				commandArg = (byte) (parsed % 100);
				commandType = (byte) (parsed / 100);
				switch (commandType) {
					case 1:
						if (commandArg == 1 && rowOccupied[19]) {
							rowClearActive = true;
							pendingAttack = 1;
						}
						break;
					case 2:
						pendingAttack = (byte) (commandArg + 10);
						break;
				}
			}
			// The delay runs for every type, so each queued command occupies 19 ticks.
			commandDelay++;
			if (commandDelay > 18) {
				commandDelay = 0;
				switch (commandArg) {
					case 0:
						if (commandType == 3) {
							// Effects 0 and 3 exclude each other; a new one cancels the other.
							effect0Active = true;
							effect0Timer = 0;
							if (effect3Active) {
								effect3Active = false;
								effect3Timer = 0;
							}
							pendingAttack = 0;
							break;
						}
						break;
					case 2:
						if (commandType == 3) {
							effect2Active = true;
							pendingAttack = 2;
							break;
						}
						break;
					case 3:
						if (commandType == 3) {
							effect3Active = true;
							effect3Timer = 0;
							if (effect0Active) {
								effect0Active = false;
								effect0Timer = 0;
							}
							pendingAttack = 3;
							break;
						}
						break;
					case 4:
						if (commandType == 3) {
							// Chooses 3 to 5 cells; remaining counts down as slots fill from the
							// end of the array.
							int remaining = ((random.nextInt() >>> 1) % 3) + 3;
							effect4Cells = new short[remaining];
							// Scans from row 19 upward, taking at most one cell per row that holds
							// more than one block, and stops once all slots are filled.
							for (int row = 19; row >= 0; row--) {
								int filled = 0;
								int parity;
								if (row % 2 == 0) {
									parity = 0;
								} else {
									parity = 1;
								}
								if (rowOccupied[row]) {
									for (int col = 1; col < 11; col++) {
										if (grid[row][col] > 0 && grid[row][col] < 9) {
											filled++;
										}
									}
									if (filled > 1) {
										int col;
										// odd rows take the leftmost block, even rows the rightmost
										if (parity != 0) {
											for (col = 1; col < 11; col++) {
												if (grid[row][col] > 0 && grid[row][col] < 9) {
													remaining--;
													effect4Cells[remaining] = (short) (row * 100 + col);
													break;
												}
											}
										} else {
											for (col = 10; col > 0; col--) {
												if (grid[row][col] > 0 && grid[row][col] < 9) {
													remaining--;
													effect4Cells[remaining] = (short) (row * 100 + col);
													break;
												}
											}
										}
									}
								}
								if (remaining <= 0) {
									break;
								}
							}
							// The removal only starts when row 19 has blocks.
							if (rowOccupied[19]) {
								effect4Active = true;
								pendingAttack = 4;
								break;
							}
						}
						break;
				}
				commandArg = -1;
				commandType = -1;
				incomingCommands.removeElementAt(0);
				if (incomingCommands.size() == 0) {
					hasPendingCommand = false;
				}
				needsHeadDraw = true;
				needsInfoDraw = true;
			}
		}
	}

	/**
	 * Puts a magic kind into the first empty slot; with all five full it is dropped.
	 */
	private void queueMagic(int kind) {
		for (int slot = 0; slot < 5; slot++) {
			if (queueSlots[slot] == -1) {
				queueSlots[slot] = (byte) kind;
				needsQueueDraw = true;
				return;
			}
		}
	}

	/**
	 * With automatic magic on, every 16th tick spends the first filled slot. The board upload flag
	 * is raised every 201st tick, and the animation, blink and cursor counters wrap after 6, 12
	 * and 10.
	 */
	private void tickTimers() {
		if (GameApp.autoMagic) {
			autoSendTimer++;
			if (autoSendTimer > 15) {
				autoSendTimer = 0;
				for (int index = 0; index < 5; index++) {
					if (queueSlots[index] == -1) {
						continue;
					}
					useMagic(index);
					break;
				}
			}
		}
		tickCounter++;
		if (tickCounter > 200) {
			tickCounter = 0;
			sendBoardFlag = true;
		}
		animFrame++;
		if (animFrame > 6) {
			animFrame = 0;
		}
		blinkTick++;
		if (blinkTick > 12) {
			blinkTick = 0;
		}
		// blinkPhase is 0 for blink ticks 0-5 and 1 for 6-12, picking between the two frames of
		// each magic icon.
		if (blinkTick >= 0 && blinkTick < 6) {
			blinkPhase = 0;
		} else {
			blinkPhase = 1;
		}
		cursorBlink++;
		if (cursorBlink > 10) {
			cursorBlink = 0;
		}
	}

	/**
	 * Reads menu keys for one tick according to menuMode; movement keys go through handleKey
	 * instead.
	 */
	private void handleInput() {
		if (menuMode == 0) {
			// Left soft opens the magic queue with the cursor on the first filled slot; it is
			// refused while magic is sent automatically.
			if (GameCanvas.keyLeftSoft) {
				if (GameApp.autoMagic) {
					GameCanvas.showPopup("当前设置为自动发送魔法!不能手动发送!", (byte) 1);
					return;
				}
				menuMode = 1;
				for (int index = 0; index < queueSlots.length; index++) {
					if (queueSlots[index] == -1) {
						continue;
					}
					queueCursor = (byte) index;
					break;
				}
				needsButtonDraw = true;
				needsQueueDraw = true;
				return;
			}
			if (GameCanvas.keyRightSoft) {
				menuMode = 2;
				needsButtonDraw = true;
				return;
			}
		} else if (menuMode == 2) {
			// optionIndex is clamped, not wrapped, so the arrows drawn in paint stay correct.
			if (GameCanvas.keyLeft) {
				optionIndex--;
				if (optionIndex < 0) {
					optionIndex = 0;
					return;
				}
			} else if (GameCanvas.keyRight) {
				optionIndex++;
				if (optionIndex > options.length - 1) {
					optionIndex = (byte) (options.length - 1);
					return;
				}
			} else {
				if (GameCanvas.keyFire || GameCanvas.keyLeftSoft) {
					// The chosen option index goes out as a single char after the command prefix.
					GameApp.sendCommand("40100" + (char) optionIndex);
					menuMode = 0;
					needsButtonDraw = true;
					return;
				}
				if (GameCanvas.keyRightSoft) {
					menuMode = 0;
					needsButtonDraw = true;
					return;
				}
			}
		} else if (menuMode == 1) {
			// number keys 1-5 pick a magic slot directly
			if (GameCanvas.lastKeyCode == 49) {
				useMagic(0);
				return;
			}
			if (GameCanvas.lastKeyCode == 50) {
				useMagic(1);
				return;
			}
			if (GameCanvas.lastKeyCode == 51) {
				useMagic(2);
				return;
			}
			if (GameCanvas.lastKeyCode == 52) {
				useMagic(3);
				return;
			}
			if (GameCanvas.lastKeyCode == 53) {
				useMagic(4);
				return;
			}
			// The cursor wraps over all five slots, filled or not; choosing an empty one just
			// closes the menu.
			if (GameCanvas.keyUp) {
				queueCursor--;
				if (queueCursor < 0) {
					queueCursor = 4;
				}
				cursorBlink = 0;
				return;
			}
			if (GameCanvas.keyDown) {
				queueCursor++;
				if (queueCursor > 4) {
					queueCursor = 0;
				}
				cursorBlink = 0;
				return;
			}
			if (GameCanvas.keyFire) {
				useMagic(queueCursor);
				return;
			}
			if (GameCanvas.keyLeftSoft) {
				useMagic(queueCursor);
				return;
			}
			if (GameCanvas.keyRightSoft) {
				menuMode = 0;
				needsButtonDraw = true;
				needsQueueDraw = true;
			}
		}
	}

	/**
	 * Spends slot i: kind 1 is queued locally as 101 and sent as 401, other kinds are queued as
	 * 200+kind for the caption and sent as 300+kind, the range processCommands treats as an effect
	 * hit. Example: kind 3 queues 203 and sends char 303. The menu closes whether or not the slot
	 * held a magic.
	 */
	private void useMagic(int i) {
		if (queueSlots[i] != -1) {
			int value;
			if (queueSlots[i] == 1) {
				value = 100 + queueSlots[i];
				GameApp.sendCommand("40200" + (char) (400 + queueSlots[i]));
			} else {
				value = 200 + queueSlots[i];
				GameApp.sendCommand("40200" + (char) (300 + queueSlots[i]));
			}
			incomingCommands.addElement("" + value);
			queueSlots[i] = -1;
			hasPendingCommand = true;
			magicSentCount++;
		}
		menuMode = 0;
		needsButtonDraw = true;
		needsQueueDraw = true;
	}

	/**
	 * White box with a dark border over the top of the board, drawn while state is 2.
	 */
	private static void drawMessageBox(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(16, 18, 96, 20);
		graphics.setColor(3355443);
		graphics.drawRect(16, 18, 95, 19);
		GameCanvas.drawOutlinedLabel(graphics, 16777215, 26316, 26316, "", 64, 28, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Result screens: stage 3 shows both heads with ready marks, names and the two-button menu,
	 * stage 1 the point changes, totals and session score, stage 2 the round statistics.
	 */
	private void drawInfoPanel(Graphics graphics, boolean isWin) {
		graphics.setClip(0, 0, 128, 128);
		if (screenStage == 3) {
			drawStatusBanner(graphics, 3);
			int infoY = 28;
			GameCanvas.drawImageClipped(graphics, headImage, 6, 28, 20, 20, 0);
			if (myReady) {
				graphics.drawImage(readyImage, 17, 26, 0);
			}
			GameCanvas.drawImageClipped(graphics, headImage, 6, 55, 20, 20, 1);
			if (opponentReady) {
				graphics.drawImage(readyImage, 17, 53, 0);
			}
			graphics.setColor(3355443);
			if (!GameApp.clubTag.equals("")) {
				graphics.drawString("=" + GameApp.clubTag + "=", 29, 28, 0);
				infoY = 28 + GameCanvas.fontHeight;
			}
			graphics.drawString(GameApp.nickname, 29, infoY, 0);
			int splitAt;
			// An opponent name with an '=' after its first char is split onto two lines after that
			// '='.
			if ((splitAt = opponentName.indexOf("=", 1)) != -1) {
				graphics.drawString(opponentName.substring(0, splitAt + 1), 29, 55, 0);
				int nameY = 55 + GameCanvas.fontHeight;
				graphics.drawString(opponentName.substring(splitAt + 1), 29, nameY, 0);
			} else {
				graphics.drawString(opponentName, 29, 55, 0);
			}
			String label = "";
			if (myReady) {
				label = "";
			}
			for (int option = 0; option < 2; option++) {
				int topColor;
				int bottomColor;
				int textColor;
				if (option == menuChoice) {
					topColor = 11630;
					bottomColor = 2584275;
					textColor = 16777215;
				} else {
					topColor = 7842550;
					bottomColor = 1925570;
					textColor = -1;
				}
				if (option == 0) {
					GameCanvas.drawTag(graphics, label, 63, 83, 6291882, textColor, 4293601, topColor, bottomColor, 2);
					continue;
				}
				GameCanvas.drawTag(graphics, "", 65, 83, 6291882, textColor, 4293601, topColor, bottomColor, 1);
			}
			if (waitingForReply) {
				graphics.drawImage(waitingImage, 59, 88, 0);
			}
		} else {
			String left;
			String right;
			if (isWin) {
				drawStatusBanner(graphics, 1);
				left = "+" + myPointDelta;
				right = "-" + opponentPointDelta;
			} else {
				drawStatusBanner(graphics, 2);
				left = "-" + myPointDelta;
				right = "+" + opponentPointDelta;
			}
			if (screenStage == 1) {
				GameCanvas.drawImageClipped(graphics, headImage, 45, 28, 20, 20, 0);
				GameCanvas.drawImageClipped(graphics, headImage, 88, 28, 20, 20, 1);
				graphics.setColor(3355443);
				graphics.drawString("", 6, 52, 0);
				graphics.drawString(left, 45, 52, 0);
				graphics.drawString(right, 88, 52, 0);
				int row1 = 52 + GameCanvas.fontHeight;
				graphics.drawString("", 6, row1, 0);
				graphics.drawString("" + GameApp.points, 45, row1, 0);
				graphics.drawString("" + opponentPoints, 88, row1, 0);
				int row2 = row1 + GameCanvas.fontHeight;
				graphics.drawString("", 6, row2, 0);
				graphics.drawString("" + winCount, 45, row2, 0);
				graphics.drawString("" + loseCount, 88, row2, 0);
				int row3 = row2 + GameCanvas.fontHeight;
				if (!battleMessage.equals("")) {
					graphics.setColor(16711680);
					graphics.drawString(battleMessage, 6, row3, 0);
				}
			} else {
				graphics.setColor(26316);
				graphics.drawString("", 64, 27, Graphics.HCENTER | Graphics.TOP);
				int row1 = 27 + GameCanvas.fontHeight;
				graphics.setColor(3355443);
				// elapsedSeconds already holds a duration here; 125 seconds gives 2 and 5.
				int minutes = (int) (elapsedSeconds / 60L);
				int seconds = (int) (elapsedSeconds % 60L);
				graphics.drawString("" + minutes + "" + seconds + "", 6, row1, 0);
				int row2 = row1 + GameCanvas.fontHeight;
				graphics.drawString("" + linesCleared + "", 6, row2, 0);
				int row3 = row2 + GameCanvas.fontHeight;
				graphics.drawString("对手消除层数: " + garbageReceived + "", 6, row3, 0);
				int row4 = row3 + GameCanvas.fontHeight;
				graphics.drawString("" + magicSentCount + "", 6, row4, 0);
				int row5 = row4 + GameCanvas.fontHeight;
				graphics.drawString("对手使用魔法: " + magicReceivedCount + "", 6, row5, 0);
			}
		}
		GameCanvas.resetClip(graphics);
	}

	/**
	 * Clears the 128x128 panel, draws header and footer bars and adds the corner info icon for
	 * kinds 1 and 2; kind picks the title colour.
	 */
	private static void drawStatusBanner(Graphics graphics, int kind) {
		String label = null;
		int color = 0;
		switch (kind) {
			case 1:
				label = "";
				color = 16711680;
				break;
			case 2:
				label = "";
				color = 39219;
				break;
			case 3:
				label = "";
				color = 26316;
				break;
		}
		GameCanvas.drawPanel(graphics, 0, 0, 128, 128, 16777215, -1, -1);
		graphics.setColor(8048635);
		graphics.fillRect(3, 3, 122, 22);
		graphics.fillRect(3, 115, 122, 10);
		if (kind != 3) {
			graphics.setColor(7842550);
			graphics.fillRect(111, 116, 11, 1);
			graphics.fillRect(111, 116, 1, 7);
			graphics.setColor(1925570);
			graphics.fillRect(111, 123, 11, 1);
			graphics.fillRect(121, 116, 1, 7);
			GameCanvas.drawImageClipped(graphics, GameCanvas.infoIcon, 110, 114, 12, 12, 3);
		}
		GameCanvas.drawOutlinedLabel(graphics, color, 16777215, 16777215, label, 64, 14, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Keeps an incoming-effect caption up while its command waits or on an effect's first tick;
	 * once nothing is active it clears pendingAttack and flags the score and bottom strip, whose
	 * redraw paints over the caption.
	 */
	private void drawCaption(Graphics graphics) {
		if (pendingAttack != -1) {
			if (pendingAttack == 1) {
				if (commandDelay == 1 || hasPendingCommand || rowClearActive && rowClearTimer == 1) {
					drawAttackCaption(graphics, pendingAttack);
					return;
				}
				if (commandDelay == 0 && !rowClearActive) {
					pendingAttack = -1;
					needsInfoDraw = true;
					showSideNotice = true;
					showNotice = true;
					statusDirty = true;
					return;
				}
			} else {
				if (hasPendingCommand || effect0Active && effect0Timer == 1 || effect2Active && effect2Timer == 1
						|| effect3Active && effect3Timer == 1 || effect4Active && effect4Timer == 1) {
					drawAttackCaption(graphics, pendingAttack);
					return;
				}
				if (!effect0Active && !effect2Active && !effect3Active && !effect4Active) {
					pendingAttack = -1;
					needsInfoDraw = true;
					showSideNotice = true;
					showNotice = true;
					statusDirty = true;
				}
			}
		}
	}

	/**
	 * Fills the caption bar at (25,102) in a colour that tells outgoing magic, the own row clear
	 * and incoming effects apart, then draws the label for kind.
	 */
	private void drawAttackCaption(Graphics graphics, int kind) {
		// kinds from 10 up are outgoing magic
		if (kind >= 10) {
			graphics.setColor(39372);
			kind -= 10;
		} else if (pendingAttack == 1) {
			graphics.setColor(5363200);
		} else {
			graphics.setColor(14032128);
		}
		graphics.fillRect(25, 102, 78, 12);
		graphics.setColor(3355443);
		graphics.drawRect(25, 102, 77, 11);
		String label = null;
		switch (kind) {
			case 0:
				label = "";
				break;
			case 1:
				label = "";
				break;
			case 2:
				label = "";
				break;
			case 3:
				label = "";
				break;
			case 4:
				label = "";
				break;
		}
		graphics.setColor(16777215);
		graphics.setClip(25, 102, 78, 12);
		graphics.drawString(label, 64, 102, Graphics.HCENTER | Graphics.TOP);
		GameCanvas.resetClip(graphics);
	}

	/**
	 * Handles outgoing captions (10 and up) while their command is queued and clears pendingAttack
	 * once the delay counter is back at 0.
	 */
	private void drawPendingCaption(Graphics graphics) {
		if (hasPendingCommand && pendingAttack >= 10) {
			if (commandDelay == 1) {
				drawAttackCaption(graphics, pendingAttack);
				return;
			}
			if (commandDelay == 0) {
				pendingAttack = -1;
				needsInfoDraw = true;
			}
		}
	}

	private void drawHeads(Graphics graphics) {
		if (needsHeadDraw) {
			needsHeadDraw = false;
			drawHead(graphics, 0, 0, true);
			drawHead(graphics, 0, 0, false);
		}
	}

	/**
	 * Draws one 20x20 head at the bottom corners: the own head (frame 0) at x 2, the opponent's
	 * (frame 1) at x 106, over a filled background so old frames vanish.
	 */
	private void drawHead(Graphics graphics, int x, int y, boolean isLeft) {
		int frame = 0;
		int baseX;
		if (isLeft) {
			baseX = 2;
		} else {
			baseX = 106;
			frame = 1;
		}
		graphics.setClip(baseX - 1, 101, 22, 20);
		graphics.setColor(13032439);
		graphics.fillRect(baseX - 1, 101, 22, 20);
		GameCanvas.drawImageClipped(graphics, headImage, baseX + x, 101 + y, 20, 20, frame);
	}

	/**
	 * Mode 0 shows button frames 0 and 1; both menu modes show frames 2 and 3.
	 */
	private void drawButtons(Graphics graphics) {
		if (needsButtonDraw) {
			needsButtonDraw = false;
			if (menuMode == 0) {
				GameCanvas.drawImageClipped(graphics, buttonImage, 0, 121, 24, 7, 0);
				GameCanvas.drawImageClipped(graphics, buttonImage, 104, 121, 24, 7, 1);
				return;
			}
			if (menuMode == 1 || menuMode == 2) {
				GameCanvas.drawImageClipped(graphics, buttonImage, 0, 121, 24, 7, 2);
				GameCanvas.drawImageClipped(graphics, buttonImage, 104, 121, 24, 7, 3);
			}
		}
	}

	/**
	 * Redraws the five slots, 13 px apart, in the strip at x 57; while the queue menu is open it
	 * keeps its flag set so the cursor blinks, shown on cursor ticks 0-4 of 0-10.
	 */
	private void drawQueue(Graphics graphics) {
		if (needsQueueDraw) {
			needsQueueDraw = false;
			graphics.setClip(57, 35, 14, 66);
			graphics.drawImage(boardBackground, 0, 0, 0);
			int y = 37;
			for (int slot = 0; slot < 5; slot++) {
				if (queueSlots[slot] != -1) {
					GameCanvas.drawImageClipped(graphics, magicIcons, 59, y, 10, 10, queueSlots[slot]);
				}
				y += 13;
			}
			GameCanvas.resetClip(graphics);
			if (menuMode == 1) {
				if (cursorBlink >= 0 && cursorBlink < 5) {
					graphics.setColor(16711680);
					graphics.drawRect(58, 36 + queueCursor * 13, 11, 11);
				}
				needsQueueDraw = true;
			}
		}
	}

	/**
	 * Draws both counters with 5 px digit sprites centred in 15 px: one digit shifts 6 px, two
	 * digits 3 px, so 7 lands at x 47 and 12 at x 44 and 49.
	 */
	private void drawScore(Graphics graphics) {
		if (needsInfoDraw) {
			needsInfoDraw = false;
			// Skipped while a caption covers the area; the flag is still consumed, so drawCaption
			// raises it again when the caption ends.
			if (pendingAttack == -1) {
				graphics.setClip(22, 102, 84, 12);
				graphics.drawImage(boardBackground, 0, 0, 0);
				GameCanvas.resetClip(graphics);
				String linesText;
				int linesLength = (linesText = "" + linesCleared).length();
				int x = 41;
				if (linesLength == 1) {
					x += 6;
				} else if (linesLength == 2) {
					x += 3;
				}
				for (int index = 0; index < linesLength; index++) {
					GameCanvas.drawImageClipped(graphics, numberImage, x, 105, 5, 7, Integer.parseInt(linesText.substring(index, index + 1)));
					x += 5;
				}
				String garbageText;
				int garbageLength = (garbageText = "" + garbageReceived).length();
				int x2 = 71;
				if (garbageLength == 1) {
					x2 += 6;
				} else if (garbageLength == 2) {
					x2 += 3;
				}
				for (int index = 0; index < garbageLength; index++) {
					GameCanvas.drawImageClipped(graphics, numberImage, x2, 105, 5, 7, Integer.parseInt(garbageText.substring(index, index + 1)));
					x2 += 5;
				}
			}
		}
	}

	/**
	 * Empties the board and picks a first next piece so advancePiece has one to promote.
	 */
	private void startRound() {
		clearBoard();
		// The unsigned shift drops the sign bit so the remainder is never negative, giving ids 1
		// to 7.
		nextPiece = ((random.nextInt() >>> 1) % 7) + 1;
		nextPieceDirty = true;
		advancePiece();
	}

	/**
	 * Fills the grid with 9, then writes 8 into both side columns and the floor row, leaving only
	 * the floor marked occupied.
	 */
	private void clearBoard() {
		linesCleared = 0;
		garbageReceived = 0;
		needsInfoDraw = true;
		for (int row = 0; row < 21; row++) {
			for (int col = 0; col < 12; col++) {
				grid[row][col] = 9;
			}
			rowOccupied[row] = false;
		}
		// 8 marks the walls and the floor
		for (int row = 0; row < 21; row++) {
			grid[row][0] = 8;
			grid[row][11] = 8;
		}
		for (int col = 0; col < 12; col++) {
			grid[20][col] = 8;
		}
		rowOccupied[20] = true;
	}

	/**
	 * Promotes the next piece, picks a new one and spawns at column 4, row 0, rotation 0; while
	 * that overlaps locked blocks the piece is raised, stopping below -4, and updateFalling treats
	 * a negative pieceY as topping out.
	 */
	private void advancePiece() {
		currentPiece = nextPiece;
		nextPiece = ((random.nextInt() >>> 1) % 7) + 1;
		nextPieceDirty = true;
		selectShape(currentPiece);
		loadNextShape(nextPiece);
		pieceX = 4;
		pieceY = 0;
		rotation = 0;
		while (isBlocked()) {
			pieceY--;
			if (pieceY < -4) {
				break;
			}
		}
	}

	private void selectShape(int shape) {
		switch (shape) {
			case 1:
				currentShapes = shapes1;
				break;
			case 2:
				currentShapes = shapes2;
				break;
			case 3:
				currentShapes = shapes3;
				break;
			case 4:
				currentShapes = shapes4;
				break;
			case 5:
				currentShapes = shapes5;
				break;
			case 6:
				currentShapes = shapes6;
				break;
			case 7:
				currentShapes = shapes7;
				break;
		}
	}

	/**
	 * Copies rotation 0 of the chosen shape into nextShape for the preview.
	 */
	private void loadNextShape(int shape) {
		byte[][][] source = new byte[4][4][4];
		switch (shape) {
			case 1:
				source = shapes1;
				break;
			case 2:
				source = shapes2;
				break;
			case 3:
				source = shapes3;
				break;
			case 4:
				source = shapes4;
				break;
			case 5:
				source = shapes5;
				break;
			case 6:
				source = shapes6;
				break;
			case 7:
				source = shapes7;
				break;
		}
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				nextShape[row][col] = source[0][row][col];
			}
		}
	}

	/**
	 * True when a block of the current rotation lies on a locked piece (codes below 8); rows above
	 * the top are checked against row 0.
	 */
	private boolean isBlocked() {
		for (int row = 3; row >= 0; row--) {
			for (int col = 0; col < 4; col++) {
				int gridX = pieceX + col;
				int gridY;
				if ((gridY = pieceY + row) < 0) {
					gridY = 0;
				}
				if (currentShapes[rotation][row][col] == 1 && cellAt(gridX, gridY) < 8) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only negative coordinates are checked and read as 0, which every caller counts as not empty.
	 */
	private int cellAt(int x, int y) {
		byte value = 0;
		if (x >= 0 && y >= 0) {
			value = grid[y][x];
		}
		return value;
	}

	/**
	 * Tests the next rotation in place, with no shifting: any of its blocks over a non-empty cell,
	 * a wall or off the top refuses the turn.
	 */
	private boolean canRotate() {
		int next;
		if ((next = rotation + 1) == 4) {
			next = 0;
		}
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				if (currentShapes[next][row][col] == 1
						&& cellAt(pieceX + col, pieceY + row) != 9) {
					return false;
				}
			}
		}
		return true;
	}

	private void rotate() {
		rotation++;
		if (rotation == 4) {
			rotation = 0;
		}
	}

	/**
	 * For each column only the lowest block of the mask is checked against the cell below, since
	 * the column's other blocks rest on it.
	 */
	private boolean canMoveDown() {
		boolean clear = true;
		for (int col = 0; col < 4; col++) {
			int row = 3;
			while (row >= 0) {
				if (currentShapes[rotation][row][col] == 1) {
					if (cellAt(pieceX + col, pieceY + row + 1) != 9) {
						clear = false;
					}
					// Setting row to -1 ends the scan at the column's lowest block.
					row = -1;
					continue;
				}
				row--;
			}
			if (!clear) {
				break;
			}
		}
		return clear;
	}

	private void moveDown() {
		pieceY++;
	}

	/**
	 * Lifts the active piece with the rising garbage, but not above row 0.
	 */
	private void raisePiece(int amount) {
		pieceY -= amount;
		if (pieceY < 0) {
			pieceY = 0;
		}
	}

	/**
	 * Direction 1 tests the leftmost block of each row against the cell to its left, 2 the
	 * rightmost against the cell to its right.
	 */
	private boolean canSlide(int direction) {
		boolean clear = true;
		for (int row = 0; row < 4; row++) {
			if (direction == 1) {
				for (int col = 0; col <= 3; col++) {
					if (currentShapes[rotation][row][col] == 1) {
						if (cellAt(pieceX + col - 1, pieceY + row) != 9) {
							clear = false;
						}
						col = 4;
					}
				}
			} else {
				for (int col = 3; col >= 0; col--) {
					if (currentShapes[rotation][row][col] == 1) {
						if (cellAt(pieceX + col + 1, pieceY + row) != 9) {
							clear = false;
						}
						col = -1;
					}
				}
			}
			if (!clear) {
				break;
			}
		}
		return clear;
	}

	private void slide(int direction) {
		if (direction == 1) {
			pieceX--;
			return;
		}
		pieceX++;
	}

	/**
	 * Writes the piece id into every grid cell under the current rotation's mask.
	 */
	private void lockPiece() {
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				if (currentShapes[rotation][row][col] == 1) {
					setCell(pieceX + col, pieceY + row, (byte) currentPiece);
				}
			}
		}
	}

	/**
	 * Writes a cell and marks its row occupied; negative coordinates are ignored, so blocks still
	 * above row 0 are not stored on lock.
	 */
	private void setCell(int x, int y, byte value) {
		if (x >= 0 && y >= 0) {
			grid[y][x] = value;
			rowOccupied[y] = true;
		}
	}

	/**
	 * Checks only the four rows from startRow, the locked piece's top row, capped at row 19. Full
	 * rows are emptied and their magics queued, but nothing drops until collapseRows; the count
	 * goes to the server as one char.
	 */
	private boolean clearFullRows(int startRow) {
		int clearedCount = 0;
		boolean anyCleared = false;
		int end;
		if (startRow + 4 >= 20) {
			end = 20;
		} else {
			end = startRow + 4;
		}
		for (int row = startRow; row < end; row++) {
			int full = 1;
			for (int col = 1; col < 11; col++) {
				if (grid[row][col] == 9) {
					full = 0;
					break;
				}
			}
			if (full != 0) {
				rowOccupied[row] = false;
				for (int col = 1; col < 11; col++) {
					grid[row][col] = 9;
				}
				anyCleared = true;
				linesCleared++;
				needsInfoDraw = true;
				clearedCount++;
				collectRowMagic(row);
			}
		}
		if (clearedCount >= 1) {
			GameApp.sendCommand("40020" + (char) clearedCount);
		}
		return anyCleared;
	}

	/**
	 * Scanning upward, each occupied row with an empty row below drops into the lowest empty row
	 * of that run, at most four down. Example: rows 17 and 18 cleared under an occupied row 16
	 * move it to 18. Row 20 stays occupied, so the lookahead stops at the floor.
	 */
	private void collapseRows() {
		for (int row = 19; row > 0; row--) {
			if (rowOccupied[row] && !rowOccupied[row + 1]) {
				int target = row + 1;
				if (!rowOccupied[row + 2]) {
					target = row + 2;
					if (!rowOccupied[row + 3]) {
						target = row + 3;
						if (!rowOccupied[row + 4]) {
							target = row + 4;
						}
					}
				}
				for (int col = 1; col < 11; col++) {
					grid[target][col] = grid[row][col];
					grid[row][col] = 9;
					cellMagic[target][col] = cellMagic[row][col];
					cellMagic[row][col] = -1;
				}
				rowOccupied[row] = false;
				rowOccupied[target] = true;
			}
		}
	}

	/**
	 * Pushes the stack up by count rows and fills the bottom count rows with a solid line missing
	 * one column, chosen by a new unseeded Random. Returns true when a row would rise above row 0,
	 * which updateFalling treats as topping out.
	 */
	private boolean addGarbageRows(int count) {
		boolean overflow = false;
		int[] pattern;
		(pattern = new int[]{1,1,1,1,1,1,1,1,1,1})[(new Random().nextInt() >>> 1) % 10] = 9;
		int top = 0;
		for (int row = 0; row < 21; row++) {
			if (rowOccupied[row]) {
				top = row;
				break;
			}
		}
		for (int row = top; row < 20; row++) {
			int target;
			if ((target = row - count) >= 0) {
				rowOccupied[target] = true;
				for (int col = 1; col < 11; col++) {
					grid[target][col] = grid[row][col];
					cellMagic[target][col] = cellMagic[row][col];
				}
			} else {
				overflow = true;
			}
		}
		for (int row = 20 - count; row < 20; row++) {
			rowOccupied[row] = true;
			for (int col = 1; col < 11; col++) {
				grid[row][col] = (byte) pattern[col - 1];
				cellMagic[row][col] = -1;
			}
		}
		return overflow;
	}

	/**
	 * Drops all held movement and clears the canvas key state.
	 */
	private void clearHeldKeys() {
		dropHeld = false;
		leftHeld = false;
		rightHeld = false;
		GameCanvas.resetKeys(false);
	}

	/**
	 * Per tick: insert one pending garbage row, take in an opponent snapshot, then, unless garbage
	 * arrived this tick, apply held keys and gravity. On landing the piece locks, full rows clear
	 * and collapse, a magic may appear and the next piece spawns.
	 */
	private void updateFalling() {
		if (pendingGarbage == 0) {
			garbageBlocked = false;
		} else if (pendingGarbage > 0) {
			raisePiece(1);
			garbageBlocked = true;
			pendingGarbage--;
			if (addGarbageRows(1)) {
				gameOver();
			}
			boardDirty = true;
		}
		loadIncomingBoard();
		if (!garbageBlocked) {
			if (dropHeld && !effect0Active) {
				if (canMoveDown()) {
					moveDown();
				} else {
					dropHeld = false;
				}
			} else if (leftHeld) {
				if (moveRepeat == 2 && canSlide(1)) {
					slide(1);
				}
				moveRepeat--;
				if (moveRepeat == 0) {
					moveRepeat = 2;
				}
			} else if (rightHeld) {
				if (moveRepeat == 2 && canSlide(2)) {
					slide(2);
				}
				moveRepeat--;
				if (moveRepeat == 0) {
					moveRepeat = 2;
				}
			}
			// Gravity fires when dropCounter reaches 8, or 2 under effect 3, so the piece falls
			// every 9th or every 3rd tick.
			if (!effect3Active && dropCounter >= 8 || effect3Active && dropCounter >= 2) {
				if (canMoveDown()) {
					moveDown();
				} else {
					leftHeld = false;
					rightHeld = false;
					dropHeld = false;
					moveRepeat = 2;
					saveState();
					lockPiece();
					if (clearFullRows(pieceY)) {
						collapseRows();
						// The 0..99 roll comes from an unseeded Random; with magicChance 10,
						// eleven of the 100 values pass.
						if (magicUsed < magicLimit && (new Random().nextInt() >>> 1) % 100 <= magicChance) {
							placeRandomMagic();
							magicUsed++;
						}
					}
					advancePiece();
					// advancePiece leaves pieceY negative only when the spawn point stayed
					// blocked.
					if (pieceY < 0) {
						gameOver();
					}
					boardDirty = true;
				}
				dropCounter = 0;
			} else {
				dropCounter++;
			}
		}
		// periodically send the own board to the opponent
		if (sendBoardFlag && !leftHeld && !rightHeld && !dropHeld && !hasPendingCommand) {
			// Sends rows 0-19, columns 1-10 as 200 chars, each the raw cell code, in the layout
			// loadIncomingBoard reads.
			StringBuffer buffer = new StringBuffer();
			for (int row = 0; row < 20; row++) {
				for (int col = 1; col < 11; col++) {
					buffer.append((char) grid[row][col]);
				}
			}
			GameApp.sendCommand("40030" + buffer.toString());
			sendBoardFlag = false;
		}
	}

	/**
	 * Records the landing piece just before it locks and starts the flash.
	 */
	private void saveState() {
		savedX = pieceX;
		savedY = pieceY;
		savedShape = currentShapes;
		savedRotation = rotation;
		showSaved = true;
	}

	/**
	 * Copies the 200-char snapshot into a new 20x10 array, last char to the bottom-right cell,
	 * only while no key is held and no command is queued.
	 */
	private void loadIncomingBoard() {
		if (!incomingBoard.equals("") && !leftHeld && !rightHeld && !dropHeld && !hasPendingCommand) {
			String data = incomingBoard;
			byte[][] loaded = new byte[20][10];
			int pos = 199;
			for (int row = 19; row >= 0; row--) {
				for (int col = 9; col >= 0; col--) {
					loaded[row][col] = (byte) data.charAt(pos);
					pos--;
				}
			}
			opponentBoard = loaded;
			incomingBoard = "";
			opponentBoardDirty = true;
		}
	}

	/**
	 * Draws the opponent's board at x 75 with 5 px cells; codes 8 and above are left as
	 * background.
	 */
	private void drawOpponentBoard(Graphics graphics) {
		if (opponentBoardDirty) {
			graphics.setClip(75, 1, 50, 100);
			graphics.drawImage(boardBackground, 0, 0, 0);
			GameCanvas.resetClip(graphics);
			for (int row = 19; row >= 0; row--) {
				for (int col = 9; col >= 0; col--) {
					byte cell;
					if ((cell = opponentBoard[row][col]) < 8) {
						drawBlock(75 + col * 5, 1 + row * 5, graphics, cell - 1);
					}
				}
			}
			opponentBoardDirty = false;
		}
	}

	/**
	 * Walls and floor fall at buffer x -5, x 50 and y 101, outside the 50x100 buffer, so only the
	 * playfield shows.
	 */
	private void drawBoardBuffer(Graphics graphics) {
		if (boardDirty) {
			boardGraphics.drawImage(boardBackground, -3, -1, 0);
			for (int row = 20; row >= 0; row--) {
				for (int col = 11; col >= 0; col--) {
					byte cell;
					if ((cell = grid[row][col]) < 8) {
						drawBlock(col * 5 - 5, row * 5 + 1, boardGraphics, cell - 1);
					}
				}
			}
			boardDirty = false;
		}
		graphics.drawImage(boardBuffer, 3, 1, 0);
	}

	/**
	 * Flashes the just-locked piece white on flash ticks 0 and 3 and stops after six frames.
	 */
	private void drawFlash(Graphics graphics) {
		if (showSaved) {
			if (flashTimer % 3 == 0) {
				graphics.setColor(16777215);
				for (int row = 3; row >= 0; row--) {
					for (int col = 3; col >= 0; col--) {
						if (savedShape[savedRotation][row][col] == 1) {
							graphics.fillRect(-2 + (savedX + col) * 5, 1 + (savedY + row) * 5, 5, 5);
						}
					}
				}
			}
			flashTimer++;
			if (flashTimer > 5) {
				showSaved = false;
				flashTimer = 0;
				return;
			}
		}
	}

	/**
	 * Screen x is -2 + 5*gridX, so grid column 1 lands at x 3, the left edge of the board image.
	 */
	private void drawActivePiece(Graphics graphics) {
		for (int row = 3; row >= 0; row--) {
			for (int col = 3; col >= 0; col--) {
				if (currentShapes[rotation][row][col] == 1) {
					drawBlock(-2 + (pieceX + col) * 5, 1 + (pieceY + row) * 5, graphics, currentPiece - 1);
				}
			}
		}
	}

	/**
	 * Redraws the preview only when the next piece changes; piece 4 is shifted 2 px left.
	 */
	private void drawNextPiece(Graphics graphics) {
		if (nextPieceDirty) {
			int x = 54;
			if (nextPiece == 4) {
				x -= 2;
			}
			graphics.setClip(59, 8, 10, 20);
			graphics.drawImage(boardBackground, 0, 0, 0);
			GameCanvas.resetClip(graphics);
			for (int row = 3; row >= 0; row--) {
				for (int col = 3; col >= 0; col--) {
					if (nextShape[row][col] == 1) {
						drawBlock(x + col * 5, 8 + row * 5, graphics, nextPiece - 1);
					}
				}
			}
			nextPieceDirty = false;
		}
	}

	/**
	 * Block sprites sit side by side 5 px apart; index picks one by shifting the strip left under
	 * a 5x5 clip, so piece id 3 uses index 2, the sprite at offset 10.
	 */
	private void drawBlock(int x, int y, Graphics graphics, int index) {
		graphics.setClip(x, y, 5, 5);
		graphics.drawImage(blockImage, x - index * 5, y, 0);
		GameCanvas.resetClip(graphics);
	}

	/**
	 * Flashes the bottom row white on every fifth tick of the row clear countdown.
	 */
	private void drawRowClearBar(Graphics graphics) {
		if (rowClearActive && rowClearTimer % 5 == 0) {
			graphics.setColor(16777215);
			graphics.fillRect(3, 96, 50, 5);
		}
	}

	/**
	 * Flashes the row just above the top of the stack, where effect 2 will add its block.
	 */
	private void drawRowHighlight(Graphics graphics) {
		if (effect2Active && effect2Timer % 5 == 0) {
			for (int row = 0; row < 21; row++) {
				if (rowOccupied[row]) {
					highlightRow = (byte) row;
					break;
				}
			}
			graphics.setColor(16777215);
			graphics.fillRect(3, 1 + 5 * (highlightRow - 1), 50, 5);
			return;
		}
	}

	/**
	 * Flashes each chosen cell white on every fifth tick of the effect 4 countdown.
	 */
	private void drawEffect4Cells(Graphics graphics) {
		if (effect4Active && effect4Timer % 5 == 0) {
			int length = effect4Cells.length;
			for (int index = 0; index < length; index++) {
				int cellRow = effect4Cells[index] / 100;
				int cellCol = effect4Cells[index] % 100;
				graphics.setColor(16777215);
				if (cellRow != 0 || cellCol != 0) {
					graphics.fillRect(3 + 5 * (cellCol - 1), 1 + 5 * cellRow, 5, 5);
				}
			}
		}
	}

	/**
	 * Attaches a random magic kind 0 to 4 to a random filled cell that has none, retrying until
	 * one is hit; does nothing while magic is turned off.
	 */
	private void placeRandomMagic() {
		if (GameApp.magicEnabled) {
			// without an occupied cell free of magic the search below would never end
			boolean hasFreeCell = false;
			for (int row = 0; row < 20 && !hasFreeCell; row++) {
				for (int col = 1; col < 11; col++) {
					if (cellMagic[row][col] == -1 && grid[row][col] != 9) {
						hasFreeCell = true;
						break;
					}
				}
			}
			if (!hasFreeCell) {
				return;
			}
			int row = (random.nextInt() >>> 1) % 20;
			int col = ((random.nextInt() >>> 1) % 10) + 1;
			for (; cellMagic[row][col] != -1 || grid[row][col] == 9;
					row = (random.nextInt() >>> 1) % 20,
					col = ((random.nextInt() >>> 1) % 10) + 1) {
			}
			int kind = (random.nextInt() >>> 1) % 5;
			cellMagic[row][col] = (byte) kind;
			return;
		}
	}

	private void clearMagicGrid() {
		for (int row = 20; row >= 0; row--) {
			for (int col = 11; col >= 0; col--) {
				cellMagic[row][col] = -1;
			}
		}
	}

	/**
	 * Each kind has two icon frames, kind*2 and kind*2+1, alternated by blinkPhase.
	 */
	private void drawMagicBlocks(Graphics graphics) {
		int x = 3;
		int y = 1;
		for (int row = 0; row < 20; row++) {
			for (int col = 1; col < 11; col++) {
				if (cellMagic[row][col] != -1) {
					GameCanvas.drawImageClipped(graphics, smallMagicIcons, x, y, 5, 5, cellMagic[row][col] * 2 + blinkPhase);
				}
				x += 5;
			}
			x = 3;
			y += 5;
		}
	}

	/**
	 * Moves every magic in the row into the queue and clears it from the cell.
	 */
	private void collectRowMagic(int row) {
		for (int col = 1; col < 11; col++) {
			if (cellMagic[row][col] != -1) {
				queueMagic(cellMagic[row][col]);
				cellMagic[row][col] = -1;
			}
		}
	}
}
