import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BubbleBattleScreen extends BaseScreen {
    private byte drawMode = -1;
    private byte menuState;
    private Random random;
    private Image numberImage;
    private Image headImage;
    private Image background;
    private Image magicImage;
    private Image buttonImage;
    private Image waitingImage;
    private Image readyImage;
    private boolean needBackground;
    private boolean needStats;
    private boolean needSlotRedraw;
    private boolean needButtonRedraw;
    private boolean needHeadsRedraw;
    private boolean hasPendingMagic;
    private byte pendingType;
    private byte[] magicSlots;
    private String[] choices;
    private byte choiceIndex;
    private String floatingText;
    private int floatingTextWidth;
    private Vector textQueue;
    private boolean showFloatingText;
    private String noticeText;
    private int noticeWidth;
    private boolean showNotice;
    private byte summonChance;
    private byte summonLimit;
    private byte summonCount;
    private short attacksSent;
    private short attacksReceived;
    private byte selectedSlot;
    private Vector pendingAttacks;
    private byte pendingArg;
    private byte pendingCode;
    private byte animFrame;
    private byte halfPhaseTick;
    private byte halfPhase;
    private byte bannerTimer;
    private byte pulseTimer;
    private byte magicTimer;
    private boolean fireRequested;
    private boolean moveLeftHeld;
    private boolean moveRightHeld;
    private byte holdTicks;
    private byte[][] grid;
    private boolean[][] visitMark;
    private boolean[][] fallMark;
    private boolean[][] dropMark;
    private Vector scanPath;
    private int clusterSize;
    private byte nextBubble;
    private byte curBubble;
    private byte launchBubble;
    private int shotX;
    private int shotY;
    private int shotDx;
    private int shotDy;
    private boolean shooting;
    private int landingRow;
    private int landingCol;
    private byte aimOffset;
    private boolean dropping;
    private byte dropTick;
    private byte dropLength;
    private short syncTimer;
    static String pendingBoardText;
    private String boardText;
    private boolean boardDirty;
    private boolean snapshotReady;
    private short autoFireTimer;
    private byte pendingGarbage;
    private boolean garbageFlip;
    private byte garbageThreshold;
    private Image bubblesImage;
    private Image boardImage;
    private Graphics boardGraphics;
    private boolean stoneRowActive;
    private byte stoneRowTick;
    private byte stoneRow;
    private boolean freezeActive;
    private byte freezeTick;
    private boolean hideAimActive;
    private byte hideAimTick;
    private byte[][] magicMap;
    private String statusLine;
    private String opponentInfo;
    private String scoreText;
    private int opponentPoints;
    private int statusX;
    private int statusWidth;
    private boolean statusDirty;
    private int scrollTick;
    private int wins;
    private int losses;
    private int myPointDelta;
    private int lastLost;
    private boolean myReady;
    private boolean opponentReady;
    private boolean menuLocked;
    private byte menuSelection;
    private String lastMessage;
    private byte phaseIndex;
    private byte sentMagic;
    private byte receivedMagic;
    private long startTime;

    public BubbleBattleScreen() {
        this.floatingText = "";
        this.textQueue = new Vector(3, 1);
        this.noticeText = "";
    }

    public final void update() {
        if (GameCanvas.scrollIcon == null) {
            GameCanvas.scrollIcon = GameCanvas.loadImage("scroll_icon");
        }
        this.numberImage = GameCanvas.loadImage("number");
        this.background = GameCanvas.loadImage("");
        this.magicImage = GameCanvas.loadImage("ppt/magic");
        this.buttonImage = GameCanvas.loadImage("ppt/game_button");
        this.waitingImage = GameCanvas.loadImage("waiting");
        this.readyImage = GameCanvas.loadImage("ready");
        this.bubblesImage = GameCanvas.loadImage("ppt/paopao");
        this.boardImage = Image.createImage(49, 94);
        this.boardGraphics = this.boardImage.getGraphics();
        this.grid = new byte[11][7];
        this.visitMark = new boolean[11][7];
        this.fallMark = new boolean[11][7];
        this.dropMark = new boolean[11][7];
        this.scanPath = new Vector(5, 1);
        this.magicMap = new byte[11][7];
        this.magicSlots = new byte[5];
        this.pendingAttacks = new Vector(2, 1);
        this.drawMode = 0;
        this.menuState = 0;
    }

    public final void start() {
        this.drawMode = -1;
        GameCanvas.scrollIcon = null;
        this.numberImage = null;
        this.headImage = null;
        this.background = null;
        this.magicImage = null;
        this.buttonImage = null;
        this.waitingImage = null;
        this.readyImage = null;
        this.bubblesImage = null;
        this.boardImage = null;
        this.boardGraphics = null;
        this.fallMark = null;
        this.visitMark = null;
        this.grid = null;
        this.dropMark = null;
        this.scanPath.removeAllElements();
        this.scanPath = null;
        this.magicMap = null;
        this.magicSlots = null;
        this.pendingAttacks.removeAllElements();
        this.pendingAttacks = null;
        this.choices = null;
        this.textQueue.removeAllElements();
        messages.removeAllElements();
    }

    public final void stop() {
        if (this.drawMode == 0) {
            resetMatch();
            this.drawMode = 1;
        } else if (this.drawMode != 1 && !this.dropping) {
            if (this.drawMode == 2 && !this.dropping) {
                GameCanvas.resetKeys(false);
            } else if (this.drawMode == 3 || this.drawMode == 4) {
                if (this.phaseIndex == 1) {
                    if (GameCanvas.keyFire || GameCanvas.keyLeftSoft || GameCanvas.keyRightSoft) {
                        this.phaseIndex = 2;
                    }
                } else if (this.phaseIndex == 2) {
                    if (GameCanvas.keyFire || GameCanvas.keyLeftSoft || GameCanvas.keyRightSoft) {
                        this.phaseIndex = 3;
                    }
                } else if (this.phaseIndex == 3) {
                    if (GameCanvas.keyLeft && !this.menuLocked) {
                        this.menuSelection--;
                        if (this.menuSelection < 0) {
                            this.menuSelection = 1;
                        }
                    } else if (GameCanvas.keyRight && !this.menuLocked) {
                        this.menuSelection++;
                        if (this.menuSelection > 1) {
                            this.menuSelection = 0;
                        }
                    } else if ((GameCanvas.keyFire || GameCanvas.keyLeftSoft) && !this.menuLocked) {
                        if (this.menuSelection == 0) {
                            this.menuLocked = true;
                            if (this.myReady) {
                                GameApp.sendCommand("44510");
                            } else {
                                GameApp.sendCommand("44500");
                            }
                        } else {
                            GameApp.sendCommand("30100");
                            this.menuLocked = true;
                        }
                    }
                }
                GameCanvas.resetKeys(false);
            }
        } else {
            if (this.freezeActive) {
                this.freezeTick++;
                if (this.freezeTick > 100) {
                    this.freezeTick = 0;
                    this.freezeActive = false;
                    this.boardDirty = true;
                }
            }
            if (this.hideAimActive) {
                this.hideAimTick++;
                if (this.hideAimTick > 100) {
                    this.hideAimTick = 0;
                    this.hideAimActive = false;
                }
            }
            if (this.stoneRowActive) {
                this.stoneRowTick++;
                if (this.stoneRowTick > 20) {
                    this.stoneRowTick = 0;
                    this.stoneRowActive = false;
                    int rowLength = 7;
                    if (this.stoneRow % 2 != 0) {
                        rowLength = 6;
                    }
                    for (int i = 0; i < rowLength; i++) {
                        this.grid[this.stoneRow][i] = 12;
                        this.magicMap[this.stoneRow][i] = -1;
                    }
                    this.boardDirty = true;
                }
            } else {
                handleInput();
                updateHoldMove();
                insertGarbageRow();
                updateAutoFire();
                launchShot();
                updateShot();
                finishDrop();
            }
            syncTick();
            loadPendingBoard();
            advanceTimers();
            processPendingMagic();
            GameCanvas.resetKeys(false);
        }
        if (this.drawMode != -1) {
            updateFloatingTexts();
        }
    }

    public final void paint(Graphics graphics) {
        if (this.drawMode != 1 && !this.dropping) {
            if (this.drawMode == 2 && !this.dropping) {
                drawMessageBox(graphics);
                drawScoreDigits(graphics);
            } else if (this.drawMode == 3) {
                drawStatusPanel(graphics, true);
            } else if (this.drawMode == 4) {
                drawStatusPanel(graphics, false);
            }
        } else {
            if (this.needBackground) {
                graphics.drawImage(this.background, 0, 0, 0);
                this.needBackground = false;
            }
            drawGridBoard(graphics);
            drawAimLine(graphics);
            drawShot(graphics);
            drawPendingBoard(graphics);
            drawMagicMarks(graphics);
            drawStoneRowFlash(graphics);
            drawScoreDigits(graphics);
            drawSlots(graphics);
            drawButtons(graphics);
            drawAttackBanner(graphics);
            drawHeads(graphics);
            drawLateBanner(graphics);
        }
        if (this.drawMode == 1 || this.drawMode == 2) {
            if (this.menuState == 2) {
                graphics.setClip(25, 113, 78, 15);
                graphics.drawImage(this.background, 0, 0, 0);
                GameCanvas.drawOutlinedLabel(graphics, 26316, 16777215, 16777215, this.choices[this.choiceIndex], 64, 121, Graphics.HCENTER | Graphics.TOP);
                if (this.choiceIndex > 0) {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.arrowImage, 27, 115, 11, 11, 3);
                }
                if (this.choiceIndex < this.choices.length - 1) {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.arrowImage, 90, 115, 11, 11, 2);
                }
            } else if (this.showNotice && !this.noticeText.equals("")) {
                if (this.noticeText.substring(0, Math.min(5, this.noticeText.length())).indexOf("") != -1) {
                    GameCanvas.drawBannerText(graphics, 25, 113, 78, 15, 16744132, 2694789, 11, this.noticeText);
                } else {
                    GameCanvas.drawBannerText(graphics, 25, 113, 78, 15, 4011130, 16772919, 12, this.noticeText);
                }
            } else if (this.showFloatingText && !this.floatingText.equals("")) {
                GameCanvas.drawBannerText(graphics, 25, 113, 78, 15, 16777096, 2894892, 10, this.floatingText);
            } else if (this.statusDirty) {
                graphics.setClip(25, 113, 78, 15);
                graphics.drawImage(this.background, 0, 0, 0);
                graphics.setClip(27, 113, 74, 15);
                graphics.setColor(3355443);
                GameCanvas.drawCenteredText(graphics, this.statusLine, this.statusX, 121, false);
            }
            this.showNotice = false;
            this.showFloatingText = false;
            this.statusDirty = false;
            GameCanvas.resetClip(graphics);
        }
    }

    public final void handleKey(int keyCode) {
        int gameAction = GameCanvas.instance.getGameAction(keyCode);
        if (gameAction == Canvas.LEFT) {
            if (this.drawMode == 1 && this.menuState == 0) {
                this.moveLeftHeld = true;
                this.aimOffset = (byte) (this.aimOffset - 1);
                if (this.aimOffset < -11) {
                    this.aimOffset = 11;
                }
            }
        } else if (gameAction == Canvas.RIGHT) {
            if (this.drawMode == 1 && this.menuState == 0) {
                this.moveRightHeld = true;
                this.aimOffset = (byte) (this.aimOffset + 1);
                if (this.aimOffset > 11) {
                    this.aimOffset = -11;
                }
            }
        } else if (gameAction == Canvas.FIRE) {
            if (this.drawMode == 1 && this.menuState == 0 && !this.fireRequested) {
                this.fireRequested = true;
            }
        }
    }

    public final void load() {
        if (this.drawMode == 1) {
            this.moveLeftHeld = false;
            this.moveRightHeld = false;
            this.holdTicks = 0;
        }
    }

    public final void unload() {
        this.needBackground = true;
        this.boardDirty = true;
        this.snapshotReady = true;
        this.needStats = true;
        this.pendingType = -1;
        this.needSlotRedraw = true;
        this.needButtonRedraw = true;
        this.needHeadsRedraw = true;
        this.showNotice = true;
        this.showFloatingText = true;
        this.statusDirty = true;
    }

    final void startMatch(String packet) {
        String opponentSeat;
        if (GameCanvas.mySeat % 2 == 0) {
            opponentSeat = GameCanvas.seatData[GameCanvas.mySeat + 1];
        } else {
            opponentSeat = GameCanvas.seatData[GameCanvas.mySeat - 1];
        }
        int i = 0;
        while (i < GameCanvas.seatData.length) {
            GameCanvas.seatData[i] = null;
            i++;
        }
        GameCanvas.seatData = null;
        this.opponentInfo = GameCanvas.fieldOf(opponentSeat, 14) + GameCanvas.fieldOf(opponentSeat, 13);
        this.opponentPoints = Integer.parseInt(GameCanvas.fieldOf(opponentSeat, 9));
        String opponentIcon = GameCanvas.fieldOf(opponentSeat, 2);
        this.headImage = GameCanvas.loadImage("ppt/game_head");
        Image headCombo = Image.createImage(40, 20);
        Graphics combo = headCombo.getGraphics();
        if (GameCanvas.symbolSheet == null) {
            GameCanvas.symbolSheet = GameApp.loadHeadpicImage();
        }
        int drawX = 1;
        int j = 0;
        while (j < 2) {
            if (j == 0) {
                combo.drawImage(this.headImage, 0, 0, 0);
                GameCanvas.drawEmoteText(combo, drawX, 1, GameApp.avatarChars + "" + (char) GameApp.avatarLastChar);
            } else {
                combo.drawImage(this.headImage, 20, 0, 0);
                GameCanvas.drawEmoteText(combo, drawX, 1, opponentIcon);
            }
            drawX = drawX + 20;
            j++;
        }
        GameCanvas.symbolSheet = null;
        this.headImage = null;
        this.headImage = headCombo;
        this.wins = 0;
        this.losses = 0;
        this.random = null;
        this.random = new Random(packet.charAt(0));
        this.garbageThreshold = (byte) packet.charAt(1);
        this.summonLimit = (byte) packet.charAt(2);
        this.summonChance = (byte) packet.charAt(3);
        char magicCount = packet.charAt(4);
        this.choices = new String[magicCount];
        int i2 = 0;
        i = 6;
        while (i2 < magicCount) {
            int mark = packet.indexOf(65534, i);
            this.choices[i2] = new StringBuffer().append("").append(i2).append(".").append(packet.substring(i, mark)).toString();
            i = mark + 1;
            i2++;
        }
        updateStatusText();
        System.gc();
        Thread.yield();
        GameApp.switchScreen(1);
    }

    private void updateStatusText() {
        this.scoreText = new StringBuffer().append("").append(GameApp.levelTitle(this.opponentPoints)).toString();
        this.statusLine = new StringBuffer().append("").append(this.opponentInfo).append("  ").append(this.scoreText).append("").append(this.wins).append(" : ").append(this.losses).toString();
        this.statusWidth = GameCanvas.font.stringWidth(this.statusLine);
        this.statusX = 101;
        this.statusDirty = false;
    }

    final void resetSeed(String packet) {
        this.random = null;
        this.random = new Random(packet.charAt(0));
        this.drawMode = 0;
    }

    final void addTopMessage(String text) {
        this.textQueue.addElement(text);
    }

    final void setReadyState(String cmd, boolean mine) {
        if (mine) {
            if (cmd.equals("0")) {
                this.myReady = true;
            } else if (cmd.equals("2")) {
                GameCanvas.showPopup("\u6ce8\u610f:\u7531\u4e8e\u5bf9\u624b\u4e0e\u60a8\u5dee\u8ddd\u592a\u5927!\u63a8\u8350\u60a8\u8fd4\u56de\u623f\u95f4,\u6311\u6218\u66f4\u5f3a\u7684\u5bf9\u624b!", (byte) 1);
            }
            this.menuLocked = false;
            return;
        }
        if (cmd.equals("0")) {
            this.opponentReady = true;
        }
    }

    final void clearReadyState(String cmd, boolean mine) {
        if (mine) {
            if (cmd.equals("0")) {
                this.myReady = false;
            }
            this.menuLocked = false;
            return;
        }
        if (cmd.equals("0")) {
            this.opponentReady = false;
        }
    }

    final void applyResult(String packet, boolean isWinner) {
        GameCanvas.resetKeys(false);
        char winDelta = packet.charAt(0);
        char loseDelta = packet.charAt(1);
        this.lastMessage = packet.substring(2);
        if (isWinner) {
            GameApp.points += winDelta;
            GameApp.gamesWon++;
            GameApp.sessionWins++;
            GameApp.gamesPlayed++;
            this.wins++;
            this.opponentPoints -= loseDelta;
            if (this.opponentPoints < 0) {
                this.opponentPoints = 0;
            }
            this.myPointDelta = winDelta;
            this.lastLost = loseDelta;
            if (this.drawMode == 1) {
                this.startTime = (System.currentTimeMillis() - this.startTime) / 1000;
            }
            this.drawMode = 3;
        } else {
            GameApp.points -= loseDelta;
            if (GameApp.points < 0) {
                GameApp.points = 0;
            }
            GameApp.sessionLosses++;
            GameApp.gamesPlayed++;
            this.losses++;
            this.opponentPoints += winDelta;
            this.myPointDelta = loseDelta;
            this.lastLost = winDelta;
            this.drawMode = 4;
        }
        updateStatusText();
        GameCanvas.resetKeys(false);
    }

    final void queueMagic(int code) {
        if (this.drawMode == 1) {
            this.pendingAttacks.addElement(new StringBuffer().append("").append(code).toString());
            this.hasPendingMagic = true;
            this.receivedMagic++;
        }
    }

    final void receiveGarbage(int damage) {
        if (this.drawMode == 1) {
            this.attacksReceived = (short) (this.attacksReceived + damage);
            if (damage >= this.garbageThreshold) {
                this.pendingGarbage = (byte) (this.pendingGarbage + damage);
            }
            this.needStats = true;
        }
    }

    private void resetMatch() {
        int j;
        this.myReady = false;
        this.opponentReady = false;
        this.menuLocked = false;
        this.menuSelection = 0;
        this.lastMessage = "";
        this.phaseIndex = 1;
        unload();
        this.sentMagic = 0;
        this.receivedMagic = 0;
        this.startTime = System.currentTimeMillis();
        this.hasPendingMagic = false;
        GameCanvas.resetKeys(false);
        this.stoneRowActive = false;
        this.stoneRowTick = 0;
        this.freezeActive = false;
        this.freezeTick = 0;
        this.hideAimActive = false;
        this.hideAimTick = 0;
        this.pendingType = -1;
        this.magicTimer = 0;
        this.scrollTick = 0;
        this.selectedSlot = 0;
        this.pendingArg = -1;
        this.pendingCode = -1;
        this.bannerTimer = 0;
        this.choiceIndex = 0;
        this.summonCount = 0;
        this.attacksSent = 0;
        this.attacksReceived = 0;
        this.pendingAttacks.removeAllElements();
        int i = 0;
        while (i < 5) {
            this.magicSlots[i] = -1;
            i++;
        }
        i = 0;
        while (i < this.grid.length) {
            j = 0;
            while (j < this.grid[i].length) {
                if (i >= 2 || (j == this.grid[i].length - 1 && i % 2 != 0)) {
                    this.grid[i][j] = 0;
                } else {
                    this.grid[i][j] = (byte) (((this.random.nextInt() >>> 1) % 7) + 1);
                }
                j++;
            }
            i++;
        }
        this.curBubble = (byte) (((this.random.nextInt() >>> 1) % 7) + 1);
        this.nextBubble = (byte) (((this.random.nextInt() >>> 1) % 7) + 1);
        this.aimOffset = 0;
        this.shooting = false;
        this.clusterSize = 0;
        this.dropping = false;
        this.dropTick = 0;
        this.scanPath.removeAllElements();
        this.syncTimer = 100;
        pendingBoardText = serializeBoard();
        this.boardDirty = true;
        this.autoFireTimer = 150;
        this.pendingGarbage = 0;
        this.fireRequested = false;
        this.moveLeftHeld = false;
        this.moveRightHeld = false;
        this.garbageFlip = false;
        clearMagicMap();
        this.menuState = 0;
    }

    private void updateFloatingTexts() {
        if (this.menuState != 2 && this.floatingText.equals("") && this.noticeText.equals("")) {
            this.scrollTick++;
            if (this.scrollTick > 6) {
                this.scrollTick = 0;
                this.statusX -= 13;
                if (this.statusX - 29 <= (-this.statusWidth)) {
                    this.statusX = 101;
                }
                this.statusDirty = true;
            }
        }
        if (this.menuState != 2 && !this.floatingText.equals("") && this.noticeText.equals("")) {
            this.scrollTick++;
            if (this.scrollTick > 6) {
                this.scrollTick = 0;
                topTickerX -= 13;
                if (topTickerX - 29 <= (-this.floatingTextWidth)) {
                    this.floatingText = "";
                    this.textQueue.removeElementAt(0);
                }
                this.showFloatingText = true;
            }
        } else if (this.floatingText.equals("") && !this.textQueue.isEmpty()) {
            this.floatingText = (String) this.textQueue.elementAt(0);
            this.floatingTextWidth = GameCanvas.font.stringWidth(this.floatingText);
            topTickerX = 101;
        }
        if (this.menuState != 2 && !this.noticeText.equals("")) {
            this.scrollTick++;
            if (this.scrollTick > 6) {
                this.scrollTick = 0;
                bottomTickerX -= 13;
                if (bottomTickerX - 29 <= (-this.noticeWidth)) {
                    this.noticeText = "";
                    messages.removeElementAt(0);
                }
                this.showNotice = true;
            }
        } else if (this.noticeText.equals("") && !messages.isEmpty()) {
            this.noticeText = (String) messages.elementAt(0);
            this.noticeWidth = GameCanvas.font.stringWidth(this.noticeText.substring(1));
            bottomTickerX = 101;
        }
    }

    private void sendGameOver() {
        this.needStats = true;
        this.pendingType = -1;
        this.startTime = (System.currentTimeMillis() - this.startTime) / 1000;
        this.drawMode = 2;
        GameApp.sendCommand(new StringBuffer().append("44010").append(this.attacksSent).toString());
    }

    private void processPendingMagic() {
        if (this.hasPendingMagic) {
            if (this.pendingArg == -1 && this.pendingCode == -1) {
                int code = Integer.parseInt((String) this.pendingAttacks.elementAt(0));
                this.pendingArg = (byte) (code % 100);
                this.pendingCode = (byte) (code / 100);
                switch (this.pendingCode) {
                    case 1:
                        if (this.pendingArg == 0) {
                            this.pendingType = 0;
                            this.curBubble = 10;
                            break;
                        }
                        if (this.pendingArg == 1) {
                            this.pendingType = 1;
                            this.curBubble = 11;
                        }
                        break;
                    case 2:
                        this.pendingType = (byte) (this.pendingArg + 10);
                        break;
                    default:
                        break;
                }
            }
            this.bannerTimer++;
            if (this.bannerTimer > 36) {
                this.bannerTimer = 0;
                switch (this.pendingArg) {
                    case 2:
                        if (this.pendingCode == 3) {
                            // Flash the row just below the lowest row that holds a blocked cell
                            search:
                            for (int i = 10; i >= 0; i--) {
                                for (int j = 0; j < 7; j++) {
                                    if (this.grid[i][j] == 12) {
                                        this.stoneRow = (byte) (i + 1);
                                        break search;
                                    }
                                    if (i == 0 && j == 6) {
                                        this.stoneRow = 0;
                                    }
                                }
                            }
                            if (this.stoneRow > 9) {
                                this.stoneRow = 9;
                            }
                            this.pendingType = 2;
                            this.stoneRowActive = true;
                        }
                        break;
                    case 3:
                        if (this.pendingCode == 3) {
                            this.pendingType = 3;
                            this.freezeActive = true;
                            this.boardDirty = true;
                        }
                        break;
                    case 4:
                        if (this.pendingCode == 3) {
                            this.pendingType = 4;
                            this.hideAimActive = true;
                        }
                        break;
                    default:
                        break;
                }
                this.pendingArg = -1;
                this.pendingCode = -1;
                this.pendingAttacks.removeElementAt(0);
                if (this.pendingAttacks.size() == 0) {
                    this.hasPendingMagic = false;
                }
                this.needHeadsRedraw = true;
                this.needStats = true;
            }
        }
    }

    private void addMagicSlot(int magic) {
        for (int i = 0; i < 5; i++) {
            if (this.magicSlots[i] == -1) {
                this.magicSlots[i] = (byte) magic;
                this.needSlotRedraw = true;
                return;
            }
        }
    }

    private void advanceTimers() {
        if (GameApp.autoMagic) {
            this.magicTimer++;
            if (this.magicTimer > 15) {
                this.magicTimer = 0;
                for (int i = 0; i < 5; i++) {
                    if (this.magicSlots[i] != -1) {
                        castMagicSlot(i);
                        break;
                    }
                }
            }
        }
        this.animFrame++;
        if (this.animFrame > 6) {
            this.animFrame = 0;
        }
        this.halfPhaseTick++;
        if (this.halfPhaseTick > 12) {
            this.halfPhaseTick = 0;
        }
        if (this.halfPhaseTick >= 0 && this.halfPhaseTick < 6) {
            this.halfPhase = 0;
        } else {
            this.halfPhase = 1;
        }
        this.pulseTimer++;
        if (this.pulseTimer > 10) {
            this.pulseTimer = 0;
        }
    }

    private void handleInput() {
        if (this.menuState == 0) {
            if (GameCanvas.keyLeftSoft) {
                if (GameApp.autoMagic) {
                    GameCanvas.showPopup("\u5f53\u524d\u8bbe\u7f6e\u4e3a\u81ea\u52a8\u53d1\u9001\u9b54\u6cd5!\u4e0d\u80fd\u624b\u52a8\u53d1\u9001!", (byte) 1);
                    return;
                }
                this.menuState = 1;
                for (int i = 0; i < this.magicSlots.length; i++) {
                    if (this.magicSlots[i] != -1) {
                        this.selectedSlot = (byte) i;
                        break;
                    }
                }
                this.needButtonRedraw = true;
                this.needSlotRedraw = true;
                return;
            }
            if (GameCanvas.keyRightSoft) {
                this.menuState = 2;
                this.needButtonRedraw = true;
            }
        } else if (this.menuState == 2) {
            if (GameCanvas.keyLeft) {
                this.choiceIndex--;
                if (this.choiceIndex < 0) {
                    this.choiceIndex = 0;
                }
            } else if (GameCanvas.keyRight) {
                this.choiceIndex++;
                if (this.choiceIndex > this.choices.length - 1) {
                    this.choiceIndex = (byte) (this.choices.length - 1);
                }
            } else if (GameCanvas.keyFire || GameCanvas.keyLeftSoft) {
                GameApp.sendCommand(new StringBuffer().append("44100").append((char) this.choiceIndex).toString());
                this.menuState = 0;
                this.needButtonRedraw = true;
            } else if (GameCanvas.keyRightSoft) {
                this.menuState = 0;
                this.needButtonRedraw = true;
            }
        } else if (this.menuState == 1) {
            if (GameCanvas.lastKeyCode == 49) {
                castMagicSlot(0);
            } else if (GameCanvas.lastKeyCode == 50) {
                castMagicSlot(1);
            } else if (GameCanvas.lastKeyCode == 51) {
                castMagicSlot(2);
            } else if (GameCanvas.lastKeyCode == 52) {
                castMagicSlot(3);
            } else if (GameCanvas.lastKeyCode == 53) {
                castMagicSlot(4);
            } else if (GameCanvas.keyUp) {
                this.selectedSlot--;
                if (this.selectedSlot < 0) {
                    this.selectedSlot = 4;
                }
                this.pulseTimer = 0;
            } else if (GameCanvas.keyDown) {
                this.selectedSlot++;
                if (this.selectedSlot > 4) {
                    this.selectedSlot = 0;
                }
                this.pulseTimer = 0;
            } else if (GameCanvas.keyFire) {
                castMagicSlot(this.selectedSlot);
            } else if (GameCanvas.keyLeftSoft) {
                castMagicSlot(this.selectedSlot);
            } else if (GameCanvas.keyRightSoft) {
                this.menuState = 0;
                this.needButtonRedraw = true;
                this.needSlotRedraw = true;
            }
        }
    }

    private void castMagicSlot(int slot) {
        if (this.magicSlots[slot] != -1) {
            int code = 0;
            if (this.magicSlots[slot] == 0 || this.magicSlots[slot] == 1) {
                code = 100 + this.magicSlots[slot];
                GameApp.sendCommand(new StringBuffer().append("44200").append((char) (400 + this.magicSlots[slot])).toString());
            } else {
                code = 200 + this.magicSlots[slot];
                GameApp.sendCommand(new StringBuffer().append("44200").append((char) (300 + this.magicSlots[slot])).toString());
            }
            this.pendingAttacks.addElement(new StringBuffer().append("").append(code).toString());
            this.magicSlots[slot] = -1;
            this.hasPendingMagic = true;
            this.sentMagic++;
        }
        this.menuState = 0;
        this.needButtonRedraw = true;
        this.needSlotRedraw = true;
    }

    private static void drawMessageBox(Graphics g) {
        g.setColor(16777215);
        g.fillRect(16, 18, 96, 20);
        g.setColor(3355443);
        g.drawRect(16, 18, 95, 19);
        GameCanvas.drawOutlinedLabel(g, 16777215, 26316, 26316, "", 64, 28, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawStatusPanel(Graphics g, boolean isWinner) {
        String deltaLose;
        String deltaWin;
        int drawY;
        g.setClip(0, 0, 128, 128);
        if (this.phaseIndex == 3) {
            drawHeader(g, 3);
            drawY = 28;
            GameCanvas.drawImageClipped(g, this.headImage, 6, 28, 20, 20, 0);
            if (this.myReady) {
                g.drawImage(this.readyImage, 17, 26, 0);
            }
            GameCanvas.drawImageClipped(g, this.headImage, 6, 55, 20, 20, 1);
            if (this.opponentReady) {
                g.drawImage(this.readyImage, 17, 53, 0);
            }
            g.setColor(3355443);
            if (!GameApp.clubTag.equals("")) {
                g.drawString("=" + GameApp.clubTag + "=", 29, 28, 0);
                drawY = 28 + GameCanvas.fontHeight;
            }
            g.drawString(GameApp.nickname, 29, drawY, 0);
            int nameSplit = this.opponentInfo.indexOf("=", 1);
            if (nameSplit != -1) {
                g.drawString(this.opponentInfo.substring(0, nameSplit + 1), 29, 55, 0);
                int opponentDrawY = 55 + GameCanvas.fontHeight;
                g.drawString(this.opponentInfo.substring(nameSplit + 1), 29, opponentDrawY, 0);
            } else {
                g.drawString(this.opponentInfo, 29, 55, 0);
            }
            String readyLabel = "";
            if (this.myReady) {
                readyLabel = "";
            }
            for (int j = 0; j < 2; j++) {
                int fillColor;
                int shadeColor;
                int borderColor;
                if (j == this.menuSelection) {
                    fillColor = 11630;
                    shadeColor = 2584275;
                    borderColor = 16777215;
                } else {
                    fillColor = 7842550;
                    shadeColor = 1925570;
                    borderColor = -1;
                }
                if (j == 0) {
                    GameCanvas.drawTag(g, readyLabel, 63, 83, 6291882, borderColor, 4293601, fillColor, shadeColor, 2);
                } else {
                    GameCanvas.drawTag(g, "", 65, 83, 6291882, borderColor, 4293601, fillColor, shadeColor, 1);
                }
            }
            if (this.menuLocked) {
                g.drawImage(this.waitingImage, 59, 88, 0);
            }
        } else {
            if (isWinner) {
                drawHeader(g, 1);
                deltaWin = "+" + this.myPointDelta;
                deltaLose = "-" + this.lastLost;
            } else {
                drawHeader(g, 2);
                deltaWin = "-" + this.myPointDelta;
                deltaLose = "+" + this.lastLost;
            }
            if (this.phaseIndex == 1) {
                GameCanvas.drawImageClipped(g, this.headImage, 45, 28, 20, 20, 0);
                GameCanvas.drawImageClipped(g, this.headImage, 88, 28, 20, 20, 1);
                g.setColor(3355443);
                g.drawString("", 6, 52, 0);
                g.drawString(deltaWin, 45, 52, 0);
                g.drawString(deltaLose, 88, 52, 0);
                drawY = 52 + GameCanvas.fontHeight;
                g.drawString("", 6, drawY, 0);
                g.drawString("" + GameApp.points, 45, drawY, 0);
                g.drawString("" + this.opponentPoints, 88, drawY, 0);
                drawY += GameCanvas.fontHeight;
                g.drawString("", 6, drawY, 0);
                g.drawString("" + this.wins, 45, drawY, 0);
                g.drawString("" + this.losses, 88, drawY, 0);
                drawY += GameCanvas.fontHeight;
                if (!this.lastMessage.equals("")) {
                    g.setColor(16711680);
                    g.drawString(this.lastMessage, 6, drawY, 0);
                }
            } else {
                g.setColor(26316);
                g.drawString("", 64, 27, Graphics.HCENTER | Graphics.TOP);
                drawY = 27 + GameCanvas.fontHeight;
                g.setColor(3355443);
                int minutes = (int) (this.startTime / 60);
                int seconds = (int) (this.startTime % 60);
                g.drawString("" + minutes + "" + seconds + "", 6, drawY, 0);
                drawY += GameCanvas.fontHeight;
                g.drawString("" + this.attacksSent + "", 6, drawY, 0);
                drawY += GameCanvas.fontHeight;
                g.drawString("\u5bf9\u624b\u6d88\u9664\u6ce1\u6ce1: " + this.attacksReceived + "", 6, drawY, 0);
                drawY += GameCanvas.fontHeight;
                g.drawString("" + this.sentMagic + "", 6, drawY, 0);
                drawY += GameCanvas.fontHeight;
                g.drawString("\u5bf9\u624b\u4f7f\u7528\u9b54\u6cd5: " + this.receivedMagic + "", 6, drawY, 0);
            }
        }
        GameCanvas.resetClip(g);
    }

    private static void drawHeader(Graphics g, int kind) {
        String title = null;
        int titleColor = 0;
        switch (kind) {
            case 1:
                title = "";
                titleColor = 16711680;
                break;
            case 2:
                title = "";
                titleColor = 39219;
                break;
            case 3:
                title = "";
                titleColor = 26316;
                break;
            default:
                break;
        }
        GameCanvas.drawPanel(g, 0, 0, 128, 128, 16777215, -1, -1);
        g.setColor(8048635);
        g.fillRect(3, 3, 122, 22);
        g.fillRect(3, 115, 122, 10);
        if (kind != 3) {
            g.setColor(7842550);
            g.fillRect(111, 116, 11, 1);
            g.fillRect(111, 116, 1, 7);
            g.setColor(1925570);
            g.fillRect(111, 123, 11, 1);
            g.fillRect(121, 116, 1, 7);
            GameCanvas.drawImageClipped(g, GameCanvas.infoIcon, 110, 114, 12, 12, 3);
        }
        GameCanvas.drawOutlinedLabel(g, titleColor, 16777215, 16777215, title, 64, 14, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawAttackBanner(Graphics g) {
        if (this.pendingType == -1) {
            return;
        }
        if (this.pendingType == 0 || this.pendingType == 1) {
            if (this.bannerTimer == 1 || this.hasPendingMagic) {
                drawBannerFor(g, this.pendingType);
                return;
            } else if (this.bannerTimer == 0) {
                this.pendingType = -1;
                this.needStats = true;
                return;
            } else {
                return;
            }
        } else if (this.hasPendingMagic || (this.stoneRowActive && this.stoneRowTick == 1) || ((this.freezeActive && this.freezeTick == 1) || (this.hideAimActive && this.hideAimTick == 1))) {
            drawBannerFor(g, this.pendingType);
            return;
        } else if (this.stoneRowActive || this.freezeActive || this.hideAimActive) {
            return;
        } else {
            this.pendingType = -1;
            this.needStats = true;
        }
    }

    private void drawBannerFor(Graphics g, int kind) {
        String label = null;
        if (kind >= 10) {
            g.setColor(39372);
            kind -= 10;
        } else if (this.pendingType == 0 || this.pendingType == 1) {
            g.setColor(5363200);
        } else {
            g.setColor(14032128);
        }
        g.fillRect(25, 99, 78, 14);
        g.setColor(3355443);
        g.drawRect(25, 99, 77, 13);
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
            default:
                break;
        }
        g.setColor(16777215);
        g.setClip(25, 99, 78, 14);
        g.drawString(label, 64, 100, Graphics.HCENTER | Graphics.TOP);
        GameCanvas.resetClip(g);
    }

    private void drawLateBanner(Graphics g) {
        if (this.hasPendingMagic && this.pendingType >= 10) {
            if (this.bannerTimer == 1) {
                drawBannerFor(g, this.pendingType);
            } else if (this.bannerTimer == 0) {
                this.pendingType = -1;
                this.needStats = true;
            }
        }
    }

    private void drawHeads(Graphics g) {
        if (this.needHeadsRedraw) {
            this.needHeadsRedraw = false;
            drawHead(g, 0, 0, true);
            drawHead(g, 0, 0, false);
        }
    }

    private void drawHead(Graphics g, int xOffset, int yOffset, boolean isLeft) {
        int left = 0;
        int frameIndex = 0;
        if (isLeft) {
            left = 3;
        } else {
            left = 105;
            frameIndex = 1;
        }
        g.setClip(left - 2, 99, 24, 22);
        g.setColor(14271997);
        g.fillRect(left - 2, 99, 24, 22);
        GameCanvas.drawImageClipped(g, this.headImage, left + xOffset, 100 + yOffset, 20, 20, frameIndex);
    }

    private void drawButtons(Graphics g) {
        if (this.needButtonRedraw) {
            this.needButtonRedraw = false;
            if (this.menuState == 0) {
                GameCanvas.drawImageClipped(g, this.buttonImage, 0, 121, 24, 7, 0);
                GameCanvas.drawImageClipped(g, this.buttonImage, 104, 121, 24, 7, 1);
            } else if (this.menuState == 1 || this.menuState == 2) {
                GameCanvas.drawImageClipped(g, this.buttonImage, 0, 121, 24, 7, 2);
                GameCanvas.drawImageClipped(g, this.buttonImage, 104, 121, 24, 7, 3);
            }
        }
    }

    private void drawSlots(Graphics g) {
        if (this.needSlotRedraw) {
            this.needSlotRedraw = false;
            g.setClip(57, 32, 14, 64);
            g.drawImage(this.background, 0, 0, 0);
            int offsetY = 37;
            for (int i = 0; i < 5; i++) {
                if (this.magicSlots[i] != -1) {
                    GameCanvas.drawImageClipped(g, this.magicImage, 61, offsetY, 7, 7, this.magicSlots[i]);
                }
                offsetY += 12;
            }
            GameCanvas.resetClip(g);
            if (this.menuState == 1) {
                if (this.pulseTimer >= 0 && this.pulseTimer < 5) {
                    g.setColor(16711680);
                    g.drawRect(58, 34 + (this.selectedSlot * 12), 11, 11);
                }
                this.needSlotRedraw = true;
            }
        }
    }

    private void drawScoreDigits(Graphics g) {
        if (this.needStats) {
            this.needStats = false;
            if (this.pendingType == -1) {
                g.setClip(23, 99, 82, 14);
                g.drawImage(this.background, 0, 0, 0);
                GameCanvas.resetClip(g);
                String sentText = new StringBuffer().append("").append(this.attacksSent).toString();
                int sentLength = sentText.length();
                int digitX = 37;
                if (sentLength == 1) {
                    digitX += 6;
                } else if (sentLength == 2) {
                    digitX += 3;
                }
                for (int i = 0; i < sentLength; i++) {
                    GameCanvas.drawImageClipped(g, this.numberImage, digitX, 103, 5, 7, Integer.parseInt(sentText.substring(i, i + 1)));
                    digitX += 5;
                }
                String recvText = new StringBuffer().append("").append(this.attacksReceived).toString();
                int recvLength = recvText.length();
                digitX = 76;
                if (recvLength == 1) {
                    digitX += 6;
                } else if (recvLength == 2) {
                    digitX += 3;
                }
                for (int i = 0; i < recvLength; i++) {
                    GameCanvas.drawImageClipped(g, this.numberImage, digitX, 103, 5, 7, Integer.parseInt(recvText.substring(i, i + 1)));
                    digitX += 5;
                }
            }
        }
    }

    private void drawPendingBoard(Graphics g) {
        if (this.snapshotReady && this.boardText != null) {
            this.snapshotReady = false;
            g.setClip(76, 2, 49, 71);
            g.drawImage(this.background, 0, 0, 0);
            GameCanvas.resetClip(g);
            int startY = 2;
            int charPos = 0;
            for (int row = 0; row < 10; row++) {
                int cellX;
                if (row % 2 == 0) {
                    cellX = 76;
                } else {
                    cellX = 79;
                }
                for (int col = 0; col < 7; col++) {
                    char cellChar = this.boardText.charAt(charPos);
                    if (cellChar != '\u0000') {
                        drawBubble(g, cellX, startY, cellChar);
                    }
                    charPos = charPos + 1;
                    cellX += 7;
                }
                startY += 7;
            }
        }
    }

    private void drawShot(Graphics g) {
        if (this.shooting) {
            drawBubble(g, this.shotX, this.shotY, this.launchBubble);
        }
    }

    private void drawAimLine(Graphics g) {
        g.setClip(3, 2, 49, 94);
        int aimEndX = 24 + (4 * this.aimOffset);
        int aimEndY = 43 + (4 * Math.abs(this.aimOffset));
        int launchX = 24 + (1 * this.aimOffset);
        int launchY = 77 + (1 * Math.abs(this.aimOffset));
        if (!this.hideAimActive) {
            g.setColor(16773888);
            g.drawLine(27, 91, aimEndX + 3, aimEndY + 3);
        }
        if (this.autoFireTimer >= 30 || this.autoFireTimer % 5 != 0) {
            drawBubble(g, launchX, launchY, this.curBubble);
        }
        drawBubble(g, 24, 88, this.nextBubble);
        g.setClip(0, 0, 128, 128);
    }

    private void drawGridBoard(Graphics g) {
        if (this.boardDirty) {
            this.boardDirty = false;
            this.boardGraphics.drawImage(this.background, -3, -2, 0);
            int cellX = 0;
            int cellY = 0;
            for (int row = 0; row < this.grid.length; row++) {
                if (row % 2 == 0) {
                    cellX = 0;
                } else {
                    cellX = 3;
                }
                for (int col = 0; col < this.grid[row].length; col++) {
                    if (this.grid[row][col] != -1) {
                        if (this.fallMark[row][col]) {
                            drawBubble(this.boardGraphics, cellX, cellY + (this.dropTick * 5), this.grid[row][col]);
                        } else if (this.dropMark[row][col]) {
                            drawBubble(this.boardGraphics, cellX, (cellY + 28) - (col * 5) - (this.dropTick * (7 - this.dropTick)), this.grid[row][col]);
                        } else {
                            drawBubble(this.boardGraphics, cellX, cellY, this.grid[row][col]);
                        }
                    }
                    cellX += 7;
                }
                cellY += 7;
            }
        }
        g.drawImage(this.boardImage, 3, 2, 0);
    }

    private void drawStoneRowFlash(Graphics g) {
        if (this.stoneRowActive && this.stoneRowTick % 5 == 0) {
            g.setColor(16777215);
            g.fillRect(3, 2 + (7 * this.stoneRow), 49, 7);
        }
    }

    private void clearMagicMap() {
        for (int y = 10; y >= 0; y--) {
            for (int x = 6; x >= 0; x--) {
                this.magicMap[y][x] = -1;
            }
        }
    }

    private void placeMagicTarget() {
        if (GameApp.magicEnabled) {
            int tries = 0;
            int cellRow = (this.random.nextInt() >>> 1) % 11;
            int cellCol = (this.random.nextInt() >>> 1) % 7;
            while (this.magicMap[cellRow][cellCol] != -1 || this.grid[cellRow][cellCol] == 0 || this.grid[cellRow][cellCol] == 3 || this.grid[cellRow][cellCol] == 5 || this.grid[cellRow][cellCol] >= 10) {
                cellRow = (this.random.nextInt() >>> 1) % 11;
                cellCol = (this.random.nextInt() >>> 1) % 7;
                if (++tries > 100) {
                    break;
                }
            }
            if (tries <= 100) {
                int magicType = 0;
                switch (this.grid[cellRow][cellCol]) {
                    case 1:
                        magicType = 1;
                        break;
                    case 2:
                        magicType = 4;
                        break;
                    case 4:
                        magicType = 3;
                        break;
                    case 6:
                        magicType = 0;
                        break;
                    case 7:
                        magicType = 2;
                        break;
                    default:
                        break;
                }
                this.magicMap[cellRow][cellCol] = (byte) magicType;
            }
        }
    }

    private void drawMagicMarks(Graphics g) {
        if (this.halfPhase == 0) {
            int markX = 0;
            int markY = 2;
            for (int row = 0; row < this.magicMap.length; row++) {
                if (row % 2 == 0) {
                    markX = 3;
                } else {
                    markX = 6;
                }
                for (int col = 0; col < this.magicMap[row].length; col++) {
                    if (this.magicMap[row][col] != -1) {
                        g.setClip(markX, markY, 7, 7);
                        g.drawImage(this.bubblesImage, markX - 56, markY, 0);
                    }
                    markX += 7;
                }
                markY += 7;
            }
            GameCanvas.resetClip(g);
        }
    }

    private boolean isDetached(int row, int col) {
        if (row == 0) {
            return false;
        }
        for (int dir = 0; dir < 6; dir++) {
            int currentRow = row;
            int neighborCol = col;
            switch (dir) {
                case 0:
                    if (currentRow - 1 >= 0) {
                        currentRow--;
                    }
                    break;
                case 1:
                    if (currentRow % 2 == 0) {
                        if (neighborCol - 1 >= 0 && currentRow - 1 >= 0) {
                            neighborCol--;
                            currentRow--;
                        }
                        break;
                    }
                    if (neighborCol + 1 < 7 && currentRow - 1 >= 0) {
                        neighborCol++;
                        currentRow--;
                    }
                    break;
                case 2:
                    if (neighborCol - 1 >= 0) {
                        neighborCol--;
                    }
                    break;
                case 3:
                    if (neighborCol + 1 < 7) {
                        neighborCol++;
                    }
                    break;
                case 4:
                    if (currentRow % 2 == 0) {
                        if (neighborCol - 1 >= 0 && currentRow + 1 < 11) {
                            neighborCol--;
                            currentRow++;
                        }
                        break;
                    }
                    if (neighborCol + 1 < 7 && currentRow + 1 < 11) {
                        neighborCol++;
                        currentRow++;
                    }
                    break;
                case 5:
                    if (currentRow + 1 < 11) {
                        currentRow++;
                    }
                    break;
                default:
                    break;
            }
            if (!this.fallMark[currentRow][neighborCol] && !this.scanPath.contains(new StringBuffer().append("").append(currentRow).append("^").append(neighborCol).toString())
                    && this.grid[currentRow][neighborCol] != 0 && this.grid[currentRow][neighborCol] != 8 && (currentRow != row || neighborCol != col)) {
                this.scanPath.addElement(new StringBuffer().append("").append(currentRow).append("^").append(neighborCol).toString());
                if (!isDetached(currentRow, neighborCol)) {
                    return false;
                }
            }
            if (this.fallMark[currentRow][neighborCol]) {
                return true;
            }
        }
        return true;
    }

    private boolean popMatchingGroup() {
        byte color = this.grid[this.landingRow][this.landingCol];
        if (color != 0) {
            this.clusterSize = 1;
            this.visitMark[this.landingRow][this.landingCol] = true;
            floodGroup(this.landingRow, this.landingCol, 0, color, true);
            floodGroup(this.landingRow, this.landingCol, 1, color, true);
            floodGroup(this.landingRow, this.landingCol, 2, color, true);
            floodGroup(this.landingRow, this.landingCol, 3, color, true);
            if (this.landingRow % 2 == 0) {
                floodGroup(this.landingRow, this.landingCol - 1, 0, color, true);
                floodGroup(this.landingRow, this.landingCol - 1, 1, color, true);
            } else {
                floodGroup(this.landingRow, this.landingCol + 1, 0, color, true);
                floodGroup(this.landingRow, this.landingCol + 1, 1, color, true);
            }
            for (int i = 10; i >= 0; i += -1) {
                for (int j = 6; j >= 0; j += -1) {
                    if (this.visitMark[i][j] && this.clusterSize >= 3) {
                        this.grid[i][j] = 8;
                        this.visitMark[i][j] = false;
                    } else if (this.visitMark[i][j]) {
                        this.visitMark[i][j] = false;
                    }
                }
            }
            if (this.clusterSize >= 3) {
                return true;
            }
        }
        return false;
    }

    private void popDisconnected() {
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 10; i >= 0; i += -1) {
                for (int j = 6; j >= 0; j += -1) {
                    if (!(this.grid[i][j] == 0 || this.grid[i][j] == 8 || this.fallMark[i][j])) {
                        this.scanPath.removeAllElements();
                        this.scanPath.addElement(new StringBuffer().append("").append(i).append("^").append(j).toString());
                        if (isDetached(i, j)) {
                            this.fallMark[i][j] = true;
                            this.clusterSize++;
                        }
                    }
                }
            }
        }
    }

    private void floodGroup(int row, int col, int dir, int color, boolean branch) {
        while (row >= 0 && row < 11 && col >= 0 && col < 7) {
            switch (dir) {
                case 0:
                    if (row - 1 >= 0) {
                        row--;
                        if (this.grid[row][col] == color) {
                            if (!this.visitMark[row][col]) {
                                this.visitMark[row][col] = true;
                                this.clusterSize++;
                                if (branch) {
                                    floodGroup(row, col, 2, color, true);
                                    floodGroup(row, col, 3, color, true);
                                    if (row % 2 == 0) {
                                        floodGroup(row, col - 1, 0, color, true);
                                        continue;
                                    }
                                    floodGroup(row, col + 1, 0, color, true);
                                }
                            }
                            continue;
                        }
                    }
                    break;
                case 1:
                    if (row + 1 < 11) {
                        row++;
                        if (this.grid[row][col] == color) {
                            if (!this.visitMark[row][col]) {
                                this.visitMark[row][col] = true;
                                this.clusterSize++;
                                if (branch) {
                                    floodGroup(row, col, 2, color, true);
                                    floodGroup(row, col, 3, color, true);
                                    if (row % 2 == 0) {
                                        floodGroup(row, col - 1, 1, color, true);
                                        continue;
                                    }
                                    floodGroup(row, col + 1, 1, color, true);
                                }
                            }
                            continue;
                        }
                    }
                    break;
                case 2:
                    if (col - 1 >= 0) {
                        col--;
                        if (this.grid[row][col] == color) {
                            if (!this.visitMark[row][col]) {
                                this.visitMark[row][col] = true;
                                this.clusterSize++;
                                if (branch) {
                                    floodGroup(row, col, 0, color, true);
                                    floodGroup(row, col, 1, color, true);
                                    if (row % 2 == 0) {
                                        floodGroup(row, col - 1, 0, color, true);
                                        floodGroup(row, col - 1, 1, color, true);
                                    }
                                }
                            }
                            continue;
                        }
                    }
                    break;
                case 3:
                    if (col + 1 < 7) {
                        col++;
                        if (this.grid[row][col] == color) {
                            if (!this.visitMark[row][col]) {
                                this.visitMark[row][col] = true;
                                this.clusterSize++;
                                if (branch) {
                                    floodGroup(row, col, 0, color, true);
                                    floodGroup(row, col, 1, color, true);
                                    if (row % 2 != 0) {
                                        floodGroup(row, col + 1, 0, color, true);
                                        floodGroup(row, col + 1, 1, color, true);
                                    }
                                }
                            }
                            continue;
                        }
                    }
                    break;
                default:
                    continue;
            }
            break;
        }
    }

    private String placeInRow(int x, int y, byte color, int lastOffsetX) {
        String landPos = "";
        int offsetX = x - 3;
        int offsetY = y - 2;
        int cellRow = offsetY / 7;
        int cellCol = offsetX / 7;
        if (cellRow % 2 != 0) {
            offsetX -= 3;
            cellCol = offsetX / 7;
        }
        if (cellRow < 11 && cellRow >= 0 && cellCol >= 0 && cellCol < 7) {
            if (cellRow == 0 && offsetY == 0) {
                if (this.grid[cellRow][cellCol] == 0) {
                    this.grid[cellRow][cellCol] = color;
                    this.landingRow = cellRow;
                    this.landingCol = cellCol;
                } else if (cellCol + 1 < 7 && this.grid[cellRow][cellCol + 1] == 0) {
                    this.grid[cellRow][cellCol + 1] = color;
                    this.landingRow = cellRow;
                    this.landingCol = cellCol + 1;
                } else if (cellCol - 1 >= 0 && this.grid[cellRow][cellCol - 1] == 0) {
                    this.grid[cellRow][cellCol - 1] = color;
                    this.landingRow = cellRow;
                    this.landingCol = cellCol - 1;
                }
                landPos = new StringBuffer().append((char) this.landingRow).append("").append((char) this.landingCol).toString();
            } else if (cellRow == 0 && this.grid[cellRow][cellCol] == 0) {
                this.grid[cellRow][cellCol] = color;
                this.landingRow = cellRow;
                this.landingCol = cellCol;
                landPos = new StringBuffer().append((char) this.landingRow).append("").append((char) this.landingCol).toString();
            } else if (this.grid[cellRow][cellCol] != 0 && (offsetX % 7 <= 4 || lastOffsetX < 0)) {
                if ((cellCol + 1 == 5 && cellRow % 2 != 0 || cellCol + 1 == 6 && cellRow % 2 == 0) && this.grid[cellRow][cellCol + 1] == 0) {
                    this.grid[cellRow][cellCol + 1] = color;
                    this.landingRow = cellRow;
                    this.landingCol = cellCol + 1;
                    landPos = new StringBuffer().append((char) this.landingRow).append("").append((char) this.landingCol).toString();
                }
                if (landPos.equals("") && isRowClear(cellRow, cellCol) && offsetX % 7 >= 3 && cellCol + 1 < 7 && (cellRow % 2 == 0 || cellCol < 5)
                        && this.grid[cellRow][cellCol + 1] == 0) {
                    this.grid[cellRow][cellCol + 1] = color;
                    this.landingRow = cellRow;
                    this.landingCol = cellCol + 1;
                    landPos = new StringBuffer().append((char) this.landingRow).append("").append((char) this.landingCol).toString();
                }
                if (landPos.equals("")) {
                    landPos = placeBelowRight(cellRow, cellCol, color);
                }
            } else if (cellCol + 1 < 7 && this.grid[cellRow][cellCol + 1] != 0 && (offsetX % 7 > 2 || lastOffsetX > 0)) {
                if (cellCol == 0 && this.grid[cellRow][cellCol] == 0) {
                    this.grid[cellRow][cellCol] = color;
                    this.landingRow = cellRow;
                    this.landingCol = cellCol;
                    landPos = new StringBuffer().append((char) this.landingRow).append("").append((char) this.landingCol).toString();
                }
                if (landPos.equals("") && isRowClear(cellRow, cellCol + 1) && offsetX % 7 <= 4 && cellCol >= 0 && this.grid[cellRow][cellCol] == 0) {
                    this.grid[cellRow][cellCol] = color;
                    this.landingRow = cellRow;
                    this.landingCol = cellCol;
                    landPos = new StringBuffer().append((char) this.landingRow).append("").append((char) this.landingCol).toString();
                }
                if (landPos.equals("")) {
                    landPos = placeBelowLeft(cellRow, cellCol + 1, color);
                }
            }
        }
        return landPos;
    }

    private boolean isRowClear(int row, int col) {
        int nextRow = row + 1;
        if (nextRow < 11) {
            if (this.grid[nextRow][col] != 0) {
                return false;
            }
            if (row % 2 == 0) {
                if (col - 1 >= 0 && this.grid[nextRow][col - 1] != 0) {
                    return false;
                }
            } else if (col + 1 < 7 && this.grid[nextRow][col + 1] != 0) {
                return false;
            }
        }
        return true;
    }

    private String placeBelowRight(int row, int col, byte color) {
        String landPos;
        if (row + 1 < 11 && (row + 1) % 2 == 0 && col < 6 && this.grid[row + 1][col + 1] == 0) {
            this.grid[row + 1][col + 1] = color;
            this.landingRow = row + 1;
            this.landingCol = col + 1;
            landPos = new StringBuffer().append((char) this.landingRow).append("").append((char) this.landingCol).toString();
        } else if (row + 1 < 11 && ((row + 1) % 2 == 0 || col < 6) && this.grid[row + 1][col] == 0) {
            this.grid[row + 1][col] = color;
            this.landingRow = row + 1;
            this.landingCol = col;
            landPos = new StringBuffer().append((char) this.landingRow).append("").append((char) this.landingCol).toString();
        } else if (col == 6 && row + 1 < 11 && col - 1 >= 0 && row % 2 == 0 && this.grid[row + 1][col - 1] == 0) {
            this.grid[row + 1][col - 1] = color;
            this.landingRow = row + 1;
            this.landingCol = col - 1;
            landPos = new StringBuffer().append((char) this.landingRow).append("").append((char) this.landingCol).toString();
        } else if (row + 1 < 11 && col + 1 < 7 && ((row + 1) % 2 == 0 || col < 5) && this.grid[row + 1][col + 1] == 0) {
            this.grid[row + 1][col + 1] = color;
            this.landingRow = row + 1;
            this.landingCol = col + 1;
            landPos = new StringBuffer().append((char) this.landingRow).append("").append((char) this.landingCol).toString();
        } else if (col + 1 < 7 && (row % 2 == 0 || col < 5) && this.grid[row][col + 1] == 0) {
            this.grid[row][col + 1] = color;
            this.landingRow = row;
            this.landingCol = col + 1;
            landPos = new StringBuffer().append((char) this.landingRow).append("").append((char) this.landingCol).toString();
        } else if (row + 2 < 11 && ((row + 1) % 2 == 0 || col < 6) && this.grid[row + 2][col] == 0) {
            this.grid[row + 2][col] = color;
            this.landingRow = row + 2;
            this.landingCol = col;
            landPos = new StringBuffer().append((char) this.landingRow).append("").append((char) this.landingCol).toString();
        } else {
            landPos = placeBelowRight(row + 1, col, color);
        }
        return landPos;
    }

    private String placeBelowLeft(int row, int col, byte color) {
        String landPos;
        if (row + 1 < 11 && col - 1 >= 0 && row % 2 == 0 && this.grid[row + 1][col - 1] == 0) {
            this.grid[row + 1][col - 1] = color;
            this.landingRow = row + 1;
            this.landingCol = col - 1;
            landPos = new StringBuffer().append((char) this.landingRow).append("").append((char) this.landingCol).toString();
        } else if (row + 1 < 11 && (row % 2 != 0 || col < 6) && this.grid[row + 1][col] == 0) {
            this.grid[row + 1][col] = color;
            this.landingRow = row + 1;
            this.landingCol = col;
            landPos = new StringBuffer().append((char) this.landingRow).append("").append((char) this.landingCol).toString();
        } else if (row + 1 < 11 && col - 1 >= 0 && this.grid[row + 1][col - 1] == 0) {
            this.grid[row + 1][col - 1] = color;
            this.landingRow = row + 1;
            this.landingCol = col - 1;
            landPos = new StringBuffer().append((char) this.landingRow).append("").append((char) this.landingCol).toString();
        } else if (col - 1 >= 0 && this.grid[row][col - 1] == 0) {
            this.grid[row][col - 1] = color;
            this.landingRow = row;
            this.landingCol = col - 1;
            landPos = new StringBuffer().append((char) this.landingRow).append("").append((char) this.landingCol).toString();
        } else if (row + 2 < 11 && ((row + 2) % 2 != 0 || col < 6) && this.grid[row + 2][col] == 0) {
            this.grid[row + 2][col] = color;
            this.landingRow = row + 2;
            this.landingCol = col;
            landPos = new StringBuffer().append((char) this.landingRow).append("").append((char) this.landingCol).toString();
        } else {
            landPos = placeBelowLeft(row + 1, col, color);
        }
        return landPos;
    }

    private void rotateBubbles() {
        this.launchBubble = this.curBubble;
        this.curBubble = this.nextBubble;
        this.nextBubble = (byte) (((this.random.nextInt() >>> 1) % 7) + 1);
    }

    private void drawBubble(Graphics g, int x, int y, int color) {
        if (this.freezeActive && color > 0) {
            g.setClip(x, y, 7, 7);
            g.drawImage(this.magicImage, x - 21, y, 0);
        } else if (color < 10) {
            g.setClip(x, y, 7, 7);
            g.drawImage(this.bubblesImage, x - ((color - 1) * 7), y, 0);
        } else {
            color -= 10;
            g.setClip(x, y, 7, 7);
            g.drawImage(this.magicImage, x - (color * 7), y, 0);
        }
        g.setClip(0, 0, 128, 128);
    }

    private void updateHoldMove() {
        if (this.moveLeftHeld || this.moveRightHeld) {
            this.holdTicks = (byte) (this.holdTicks + 1);
            if (this.holdTicks > 3) {
                this.holdTicks = (byte) (this.holdTicks - 1);
                if (this.moveLeftHeld) {
                    this.aimOffset = (byte) (this.aimOffset - 1);
                    if (this.aimOffset < -11) {
                        this.aimOffset = 11;
                    }
                } else if (this.moveRightHeld) {
                    this.aimOffset = (byte) (this.aimOffset + 1);
                    if (this.aimOffset > 11) {
                        this.aimOffset = -11;
                    }
                }
            }
        }
    }

    private void insertGarbageRow() {
        if (this.pendingGarbage > 0 && !this.shooting && !this.dropping) {
            // Lowest empty row directly below the last occupied one
            int row = 0;
            scan:
            for (int i = 10; i >= 0; i--) {
                for (int j = 6; j >= 0; j--) {
                    if (this.grid[i][j] != 0 && this.grid[i][j] != 8) {
                        break scan;
                    }
                }
                row = i;
            }
            if (row >= 10) {
                sendGameOver();
                return;
            }
            byte count = this.pendingGarbage;
            this.pendingGarbage = 0;
            if (count > 7) {
                count = 7;
            }
            if (count == 7 && row % 2 != 0) {
                count = 6;
            }
            int start;
            int stop;
            if (this.garbageFlip) {
                start = 0;
                stop = count;
                this.garbageFlip = false;
            } else {
                if (row % 2 != 0) {
                    start = 6 - count;
                    stop = 6;
                } else {
                    start = 7 - count;
                    stop = 7;
                }
                this.garbageFlip = true;
            }
            for (int col = start; col < stop; col++) {
                byte nextColor = (byte) (((this.random.nextInt() >>> 1) % 7) + 1);
                for (int r = row; r >= 0; r--) {
                    String landPos = placeInRow(col * 7, r * 7, nextColor, 0);
                    if (!landPos.equals("")) {
                        this.dropMark[landPos.charAt(0)][landPos.charAt(1)] = true;
                        break;
                    }
                }
            }
            this.dropLength = 6;
            this.dropping = true;
        }
    }

    private void updateAutoFire() {
        if (!this.dropping && !this.shooting) {
            this.autoFireTimer = (short) (this.autoFireTimer - 1);
            if (this.autoFireTimer <= 0) {
                this.autoFireTimer = 150;
                this.fireRequested = true;
            }
        }
    }

    private void loadPendingBoard() {
        if (!pendingBoardText.equals("")) {
            this.boardText = pendingBoardText;
            this.snapshotReady = true;
            pendingBoardText = "";
        }
    }

    private void finishDrop() {
        if (this.dropping) {
            this.boardDirty = true;
            this.dropTick = (byte) (this.dropTick + 1);
            if (this.dropTick > this.dropLength) {
                this.dropTick = 0;
                this.dropping = false;
                for (int i = 10; i >= 0; i += -1) {
                    for (int j = 6; j >= 0; j += -1) {
                        if (this.grid[i][j] == 8) {
                            this.grid[i][j] = 0;
                            if (this.magicMap[i][j] != -1) {
                                addMagicSlot(this.magicMap[i][j]);
                                this.magicMap[i][j] = -1;
                            }
                        }
                        if (this.fallMark[i][j]) {
                            this.fallMark[i][j] = false;
                            this.grid[i][j] = 0;
                            this.magicMap[i][j] = -1;
                        }
                        if (this.dropMark[i][j]) {
                            this.dropMark[i][j] = false;
                        }
                    }
                }
                if (this.summonCount < this.summonLimit) {
                    Random random = new Random();
                    int rand = (random.nextInt() >>> 1) % 100;
                    if (rand <= this.summonChance) {
                        placeMagicTarget();
                        this.summonCount++;
                    }
                }
            }
        }
    }

    private void syncTick() {
        this.syncTimer = (short) (this.syncTimer + 1);
        if (this.syncTimer > 200) {
            this.syncTimer = 0;
            GameApp.sendCommand(new StringBuffer().append("44030").append(serializeBoard()).toString());
        }
    }

    private String serializeBoard() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 7; j++) {
                sb.append((char) this.grid[i][j]);
            }
        }
        return sb.toString();
    }

    private void launchShot() {
        if (this.fireRequested && !this.dropping) {
            this.fireRequested = false;
            if (!this.shooting) {
                this.shooting = true;
                this.autoFireTimer = 150;
                this.shotDx = (this.aimOffset / 2) + (this.aimOffset % 2);
                if (this.shotDx > 6) {
                    this.shotDx = 6;
                }
                this.shotDy = -(6 - Math.abs(this.aimOffset / 2));
                if (this.shotDy < -6) {
                    this.shotDy = -6;
                } else if (this.shotDy > -3) {
                    this.shotDy = -3;
                }
                this.shotX = 24 + (1 * this.aimOffset);
                this.shotY = 77 + (1 * Math.abs(this.aimOffset));
                rotateBubbles();
            }
        }
    }

    private void updateShot() {
        if (this.shooting && !this.dropping) {
            int step = 0;
            while (step < 3) {
                this.shotX += this.shotDx;
                this.shotY += this.shotDy;
                if (this.shotX <= 3 || this.shotX >= 45) {
                    if (this.shotX <= 3) {
                        this.shotY += 3 - this.shotX;
                        this.shotX = 3;
                    } else if (this.shotX >= 45) {
                        this.shotY += this.shotX - 45;
                        this.shotX = 45;
                    }
                    this.shotDx = -this.shotDx;
                }
                if (this.shotY <= 2) {
                    this.shotY = 2;
                }
                String landPos = placeInRow(this.shotX, this.shotY, this.launchBubble, this.shotDx);
                if (landPos.equals("")) {
                    step++;
                } else {
                    this.shooting = false;
                    this.boardDirty = true;
                    if (this.launchBubble == 10) {
                        this.grid[this.landingRow][this.landingCol] = 8;
                        this.clusterSize = 1;
                        this.dropLength = 4;
                        this.dropping = true;
                        if (this.landingRow > 0) {
                            byte checkColor = 0;
                            if (this.landingRow % 2 == 0) {
                                if (this.landingCol > 0) {
                                    checkColor = this.grid[this.landingRow - 1][this.landingCol - 1];
                                }
                                if (checkColor == 0) {
                                    checkColor = this.grid[this.landingRow - 1][this.landingCol];
                                }
                            } else {
                                checkColor = this.grid[this.landingRow - 1][this.landingCol];
                                if (checkColor == 0) {
                                    checkColor = this.grid[this.landingRow - 1][this.landingCol + 1];
                                }
                            }
                            if (checkColor != 12 && checkColor != 0) {
                                for (int y = 0; y < this.grid.length; y++) {
                                    for (int x = 0; x < this.grid[y].length; x++) {
                                        if (this.grid[y][x] == checkColor) {
                                            this.grid[y][x] = 8;
                                            this.clusterSize++;
                                            this.magicMap[y][x] = -1;
                                        }
                                    }
                                }
                                popDisconnected();
                            }
                        }
                        this.attacksSent = (short) (this.attacksSent + this.clusterSize);
                        this.needStats = true;
                        GameApp.sendCommand(new StringBuffer().append("44020").append((char) this.clusterSize).toString());
                        return;
                    } else if (this.launchBubble == 11) {
                        this.grid[this.landingRow][this.landingCol] = 8;
                        this.clusterSize = 1;
                        this.dropLength = 4;
                        this.dropping = true;
                        if (this.landingRow > 0) {
                            if (this.landingRow % 2 == 0) {
                                if (this.landingCol == 0 || this.grid[this.landingRow - 1][this.landingCol - 1] == 0 || this.grid[this.landingRow - 1][this.landingCol - 1] == 12) {
                                    if (this.grid[this.landingRow - 1][this.landingCol] != 0 && this.grid[this.landingRow - 1][this.landingCol] != 12) {
                                        this.grid[this.landingRow - 1][this.landingCol] = 8;
                                        this.magicMap[this.landingRow - 1][this.landingCol] = -1;
                                        this.clusterSize++;
                                    }
                                } else {
                                    this.grid[this.landingRow - 1][this.landingCol - 1] = 8;
                                    this.magicMap[this.landingRow - 1][this.landingCol - 1] = -1;
                                    this.clusterSize++;
                                }
                            } else if (this.grid[this.landingRow - 1][this.landingCol] == 0 || this.grid[this.landingRow - 1][this.landingCol] == 12) {
                                if (this.grid[this.landingRow - 1][this.landingCol + 1] != 0 && this.grid[this.landingRow - 1][this.landingCol + 1] != 12) {
                                    this.grid[this.landingRow - 1][this.landingCol + 1] = 8;
                                    this.magicMap[this.landingRow - 1][this.landingCol + 1] = -1;
                                    this.clusterSize++;
                                }
                            } else {
                                this.grid[this.landingRow - 1][this.landingCol] = 8;
                                this.magicMap[this.landingRow - 1][this.landingCol] = -1;
                                this.clusterSize++;
                            }
                            if (this.clusterSize > 1) {
                                popDisconnected();
                            }
                        }
                        this.attacksSent = (short) (this.attacksSent + this.clusterSize);
                        this.needStats = true;
                        GameApp.sendCommand(new StringBuffer().append("44020").append((char) this.clusterSize).toString());
                        return;
                    } else if (this.landingRow >= 10) {
                        sendGameOver();
                        return;
                    } else {
                        if (popMatchingGroup()) {
                            this.dropLength = 4;
                            this.dropping = true;
                            popDisconnected();
                            this.attacksSent = (short) (this.attacksSent + this.clusterSize);
                            this.needStats = true;
                            GameApp.sendCommand(new StringBuffer().append("44020").append((char) this.clusterSize).toString());
                            return;
                        }
                        return;
                    }
                }
            }
        }
    }
}
