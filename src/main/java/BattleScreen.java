import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends BaseScreen {
    private byte state;
    private byte mode;
    private Random random;
    private Image numberImages;
    private Image headImage;
    private Image backgroundImage;
    private Image magicImage;
    private Image buttonImage;
    private Image waitingImage;
    private Image readyImage;
    private boolean needsBackground;
    private boolean itemsDirty;
    private boolean buttonsDirty;
    private boolean headsDirty;
    private boolean eventsPending;
    private byte effectState;
    private byte[] magicSlots;
    private String[] options;
    private byte optionIndex;
    private String topMessage;
    private int topMessageWidth;
    private Vector topMessages;
    private boolean topMessageDirty;
    private String bottomMessage;
    private int bottomMessageWidth;
    private boolean bottomMessageDirty;
    private byte selectedSlot;
    private Vector eventLog;
    private byte pendingCode;
    private byte pendingType;
    private byte actionTimer;
    private byte pulseTimer;
    private byte magicTimer;
    private byte[][] board;
    private Vector specialCells;
    private byte[] specialCoords;
    private Vector pickupEffects;
    private byte blinkTimer;
    private Vector snakeCells;
    private byte headDir;
    private byte queuedDir;
    private byte moveCounter;
    private Vector spawns;
    private short[] spawnThresholds;
    private short[] spawnLifetimes;
    private byte spawnChance;
    private byte maxSpawn;
    private byte pendingGrowth;
    private byte headRow;
    private byte headCol;
    private byte startDir;
    private byte stepTicks;
    private short speedDuration;
    private short speedTimer;
    private short pickupCount;
    private short deathTimer;
    private boolean canTurn;
    private String hintMessage;
    private short hintTimer;
    private byte playerLives;
    private byte enemyLives;
    private byte playerLength;
    private byte enemyLength;
    private short startDelay;
    private boolean moving;
    private boolean boardDirty;
    private boolean statusDirty;
    private boolean livesDirty;
    private Image snakeImage;
    private Image tileImage;
    private Image effectImage;
    private Image boardBuffer;
    private Graphics boardGraphics;
    private String statusText;
    private String opponentName;
    private String scoreText;
    private int opponentPoints;
    private int statusX;
    private int statusWidth;
    private boolean statusScrollDirty;
    private int scrollTick;
    private int wins;
    private int losses;
    private int myPointDelta;
    private int opponentPointDelta;
    private boolean myReady;
    private boolean opponentReady;
    private boolean choiceMade;
    private byte selectedChoice;
    private String resultText;
    private byte phase;
    private byte magicSentCount;
    private byte opponentMagicCount;
    private long startTime;

    public BattleScreen() {
        this.state = -1;
        this.topMessage = "";
        this.topMessages = new Vector(3, 1);
        this.bottomMessage = "";
        this.stepTicks = 4;
    }

    @Override // BaseScreen
    public final void update() {
        if (GameCanvas.scrollIcon == null) {
            GameCanvas.scrollIcon = GameCanvas.loadImage("scroll_icon");
        }
        this.numberImages = GameCanvas.loadImage("number");
        this.backgroundImage = GameCanvas.loadImage("");
        this.magicImage = GameCanvas.loadImage("tcc/magic");
        this.buttonImage = GameCanvas.loadImage("tcc/game_button");
        this.waitingImage = GameCanvas.loadImage("waiting");
        this.readyImage = GameCanvas.loadImage("ready");
        this.snakeImage = GameCanvas.loadImage("tcc/snake");
        this.tileImage = GameCanvas.loadImage("");
        this.effectImage = GameCanvas.loadImage("");
        this.boardBuffer = Image.createImage(90, 90);
        this.boardGraphics = this.boardBuffer.getGraphics();
        this.magicSlots = new byte[5];
        this.eventLog = new Vector(2, 1);
        this.state = 0;
        this.mode = 0;
    }

    @Override // BaseScreen
    public final void start() {
        this.state = -1;
        GameCanvas.scrollIcon = null;
        this.numberImages = null;
        this.headImage = null;
        this.backgroundImage = null;
        this.magicImage = null;
        this.buttonImage = null;
        this.waitingImage = null;
        this.readyImage = null;
        this.snakeImage = null;
        this.tileImage = null;
        this.effectImage = null;
        this.boardBuffer = null;
        this.boardGraphics = null;
        this.board = null;
        this.specialCells.removeAllElements();
        this.specialCells = null;
        this.pickupEffects.removeAllElements();
        this.pickupEffects = null;
        this.snakeCells.removeAllElements();
        this.snakeCells = null;
        this.spawns.removeAllElements();
        this.spawns = null;
        this.spawnThresholds = null;
        this.spawnLifetimes = null;
        this.magicSlots = null;
        this.eventLog.removeAllElements();
        this.eventLog = null;
        this.options = null;
        this.topMessages.removeAllElements();
        BaseScreen.messages.removeAllElements();
    }

    @Override // BaseScreen
    public final void stop() {
        if (this.state == 0) {
            resetRound();
            this.state = 1;
        } else if (this.state == 1) {
            handleInput();
            updateSpeed();
            updatePickupEffects();
            updateSpawns();
            updateRespawn();
            updateMovement();
            checkPickup();
            updateAutoMagic();
            processEvents();
            GameCanvas.resetKeys(false);
        } else if (this.state == 2) {
            GameCanvas.resetKeys(false);
        } else if (this.state == 3 || this.state == 4) {
            if (this.phase == 1) {
                if (GameCanvas.keyFire || GameCanvas.keyLeftSoft || GameCanvas.keyRightSoft) {
                    this.phase = 2;
                }
            } else if (this.phase == 2) {
                if (GameCanvas.keyFire || GameCanvas.keyLeftSoft || GameCanvas.keyRightSoft) {
                    this.phase = 3;
                }
            } else if (this.phase == 3) {
                if (GameCanvas.keyLeft && !this.choiceMade) {
                    this.selectedChoice = (byte) (this.selectedChoice - 1);
                    if (this.selectedChoice < 0) {
                        this.selectedChoice = 1;
                    }
                } else if (GameCanvas.keyRight && !this.choiceMade) {
                    this.selectedChoice = (byte) (this.selectedChoice + 1);
                    if (this.selectedChoice > 1) {
                        this.selectedChoice = 0;
                    }
                } else if ((GameCanvas.keyFire || GameCanvas.keyLeftSoft) && !this.choiceMade) {
                    if (this.selectedChoice == 0) {
                        this.choiceMade = true;
                        if (this.myReady) {
                            GameApp.sendCommand("45510");
                        } else {
                            GameApp.sendCommand("45500");
                        }
                    } else {
                        GameApp.sendCommand("30100");
                        this.choiceMade = true;
                    }
                }
            }
            GameCanvas.resetKeys(false);
        }
        if (this.state != -1) {
            updateScrollers();
        }
    }

    @Override // BaseScreen
    public final void paint(Graphics graphics) {
        if (this.state == 1) {
            if (this.needsBackground) {
                graphics.drawImage(this.backgroundImage, 0, 0, 0);
                this.needsBackground = false;
                this.statusDirty = true;
                this.livesDirty = true;
            }
            drawBoard(graphics);
            drawSpawns(graphics);
            drawSnake(graphics);
            drawPickupEffects(graphics);
            drawLengthBars(graphics);
            drawLives(graphics);
            drawHint(graphics);
            drawMagicSlots(graphics);
            drawButtons(graphics);
            drawEffect(graphics);
            drawHeads(graphics);
        } else if (this.state == 2) {
            drawWaiting(graphics);
            drawLengthBars(graphics);
        } else if (this.state == 3) {
            drawResult(graphics, true);
        } else if (this.state == 4) {
            drawResult(graphics, false);
        }
        if (this.state == 1 || this.state == 2) {
            if (this.mode == 2) {
                graphics.setClip(25, 113, 78, 15);
                graphics.drawImage(this.backgroundImage, 0, 0, 0);
                GameCanvas.drawOutlinedLabel(graphics, 26316, 16777215, 16777215, this.options[this.optionIndex], 64, 121, Graphics.HCENTER | Graphics.TOP);
                if (this.optionIndex > 0) {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.arrowImage, 27, 115, 11, 11, 3);
                }
                if (this.optionIndex < this.options.length - 1) {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.arrowImage, 90, 115, 11, 11, 2);
                }
            } else if (this.bottomMessageDirty && !this.bottomMessage.equals("")) {
                if (this.bottomMessage.substring(0, Math.min(5, this.bottomMessage.length())).indexOf("") != -1) {
                    GameCanvas.drawBannerText(graphics, 25, 113, 78, 15, 16744132, 2694789, 11, this.bottomMessage);
                } else {
                    GameCanvas.drawBannerText(graphics, 25, 113, 78, 15, 4011130, 16772919, 12, this.bottomMessage);
                }
            } else if (this.topMessageDirty && !this.topMessage.equals("")) {
                GameCanvas.drawBannerText(graphics, 25, 113, 78, 15, 16777096, 2894892, 10, this.topMessage);
            } else if (this.statusScrollDirty) {
                graphics.setClip(25, 113, 78, 15);
                graphics.drawImage(this.backgroundImage, 0, 0, 0);
                graphics.setClip(27, 113, 74, 15);
                graphics.setColor(3355443);
                GameCanvas.drawCenteredText(graphics, this.statusText, this.statusX, 121, false);
            }
            this.bottomMessageDirty = false;
            this.topMessageDirty = false;
            this.statusScrollDirty = false;
            GameCanvas.resetClip(graphics);
        }
    }

    @Override // BaseScreen
    public final void handleKey(int keyCode) {
    }

    @Override // BaseScreen
    public final void load() {
    }

    @Override // BaseScreen
    public final void unload() {
        this.needsBackground = true;
        this.boardDirty = true;
        this.statusDirty = true;
        this.livesDirty = true;
        this.effectState = -1;
        this.itemsDirty = true;
        this.buttonsDirty = true;
        this.headsDirty = true;
        this.bottomMessageDirty = true;
        this.topMessageDirty = true;
        this.statusScrollDirty = true;
    }

    final void startBattle(String data) {
        String opponent;
        if (GameCanvas.mySeat % 2 == 0) {
            opponent = GameCanvas.seatData[GameCanvas.mySeat + 1];
        } else {
            opponent = GameCanvas.seatData[GameCanvas.mySeat - 1];
        }
        for (int i = 0; i < GameCanvas.seatData.length; i++) {
            GameCanvas.seatData[i] = null;
        }
        GameCanvas.seatData = null;
        this.opponentName = new StringBuffer().append(GameCanvas.fieldOf(opponent, 14)).append(GameCanvas.fieldOf(opponent, 13)).toString();
        this.opponentPoints = Integer.parseInt(GameCanvas.fieldOf(opponent, 9));
        String opponentHead = GameCanvas.fieldOf(opponent, 2);
        this.headImage = GameCanvas.loadImage("tcc/game_head");
        Image heads = Image.createImage(40, 20);
        Graphics graphics = heads.getGraphics();
        if (GameCanvas.symbolSheet == null) {
            GameCanvas.symbolSheet = GameApp.loadHeadpicImage();
        }
        int x = 1;
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                graphics.drawImage(this.headImage, 0, 0, 0);
                GameCanvas.drawEmoteText(graphics, x, 1, new StringBuffer().append(GameApp.avatarChars).append("").append((char) GameApp.avatarLastChar).toString());
            } else {
                graphics.drawImage(this.headImage, 20, 0, 0);
                GameCanvas.drawEmoteText(graphics, x, 1, opponentHead);
            }
            x += 20;
        }
        GameCanvas.symbolSheet = null;
        this.headImage = null;
        this.headImage = heads;
        this.wins = 0;
        this.losses = 0;
        this.board = new byte[10][10];
        this.specialCells = new Vector(2, 1);
        this.pickupEffects = new Vector(2, 1);
        this.snakeCells = new Vector();
        this.spawns = new Vector(2, 1);
        this.spawnThresholds = new short[5];
        this.spawnLifetimes = new short[5];
        int levelEnd = data.indexOf(65535);
        parseLevel(data.substring(0, levelEnd));
        char optionCount = data.charAt(levelEnd + 1);
        this.options = new String[optionCount];
        int start = levelEnd + 3;
        for (int i = 0; i < optionCount; i++) {
            int end = data.indexOf(65534, start);
            this.options[i] = new StringBuffer().append("").append(i).append(".").append(data.substring(start, end)).toString();
            start = end + 1;
        }
        updateStatusText();
        System.gc();
        Thread.yield();
        GameApp.switchScreen(1);
    }

    private void updateStatusText() {
        this.scoreText = new StringBuffer().append("").append(GameApp.levelTitle(this.opponentPoints)).toString();
        this.statusText = new StringBuffer().append("").append(this.opponentName).append("  ").append(this.scoreText).append("").append(this.wins).append(" : ").append(this.losses).toString();
        this.statusWidth = GameCanvas.font.stringWidth(this.statusText);
        this.statusX = 101;
        this.statusScrollDirty = false;
    }

    final void begin(String level) {
        parseLevel(level);
        this.state = 0;
    }

    final void addTopMessage(String message) {
        this.topMessages.addElement(message);
    }

    final void setReadyState(String code, boolean mine) {
        if (mine) {
            if (code.equals("0")) {
                this.myReady = true;
            } else if (!code.equals("1") && code.equals("2")) {
                GameCanvas.showPopup("\u6ce8\u610f:\u7531\u4e8e\u5bf9\u624b\u4e0e\u60a8\u5dee\u8ddd\u592a\u5927!\u63a8\u8350\u60a8\u8fd4\u56de\u623f\u95f4,\u6311\u6218\u66f4\u5f3a\u7684\u5bf9\u624b!", (byte) 1);
            }
            this.choiceMade = false;
            return;
        }
        if (code.equals("0")) {
            this.opponentReady = true;
        }
    }

    final void clearReadyState(String code, boolean mine) {
        if (mine) {
            if (code.equals("0")) {
                this.myReady = false;
            }
            this.choiceMade = false;
            return;
        }
        if (code.equals("0")) {
            this.opponentReady = false;
        }
    }

    final void applyResult(String result, boolean won) {
        GameCanvas.resetKeys(false);
        char winnerPoints = result.charAt(0);
        char loserPoints = result.charAt(1);
        this.resultText = result.substring(2);
        if (won) {
            GameApp.points += winnerPoints;
            GameApp.gamesWon++;
            GameApp.sessionWins++;
            GameApp.gamesPlayed++;
            this.wins++;
            this.opponentPoints -= loserPoints;
            if (this.opponentPoints < 0) {
                this.opponentPoints = 0;
            }
            this.myPointDelta = winnerPoints;
            this.opponentPointDelta = loserPoints;
            if (this.state == 1) {
                this.startTime = (System.currentTimeMillis() - this.startTime) / 1000;
            }
            this.state = 3;
        } else {
            GameApp.points -= loserPoints;
            if (GameApp.points < 0) {
                GameApp.points = 0;
            }
            GameApp.sessionLosses++;
            GameApp.gamesPlayed++;
            this.losses++;
            this.opponentPoints += winnerPoints;
            this.myPointDelta = loserPoints;
            this.opponentPointDelta = winnerPoints;
            this.state = 4;
        }
        updateStatusText();
        GameCanvas.resetKeys(false);
    }

    final void addEvent(int code) {
        if (this.state == 1) {
            this.eventLog.addElement(new StringBuffer().append("").append(code).toString());
            this.eventsPending = true;
            this.opponentMagicCount = (byte) (this.opponentMagicCount + 1);
        }
    }

    private void resetRound() {
        this.myReady = false;
        this.opponentReady = false;
        this.choiceMade = false;
        this.selectedChoice = 0;
        this.resultText = "";
        this.phase = 1;
        unload();
        this.magicSentCount = 0;
        this.opponentMagicCount = 0;
        this.startTime = System.currentTimeMillis();
        this.eventsPending = false;
        GameCanvas.resetKeys(false);
        this.effectState = -1;
        this.magicTimer = 0;
        this.scrollTick = 0;
        this.selectedSlot = 0;
        this.pendingCode = -1;
        this.pendingType = -1;
        this.actionTimer = 0;
        this.optionIndex = 0;
        this.eventLog.removeAllElements();
        for (int i = 0; i < 5; i++) {
            this.magicSlots[i] = -1;
        }
        this.spawns.removeAllElements();
        this.pickupEffects.removeAllElements();
        this.stepTicks = 4;
        this.moveCounter = 0;
        this.pendingGrowth = 0;
        this.pickupCount = 0;
        this.blinkTimer = 0;
        this.hintTimer = 0;
        this.deathTimer = 0;
        this.playerLives = 3;
        this.enemyLives = 3;
        this.playerLength = 0;
        this.enemyLength = 0;
        this.startDelay = 150;
        this.moving = false;
        this.canTurn = true;
        this.mode = 0;
    }

    private void updateScrollers() {
        if (this.mode != 2 && this.topMessage.equals("") && this.bottomMessage.equals("")) {
            this.scrollTick++;
            if (this.scrollTick > 6) {
                this.scrollTick = 0;
                this.statusX -= 13;
                if (this.statusX - 29 <= (-this.statusWidth)) {
                    this.statusX = 101;
                }
                this.statusScrollDirty = true;
            }
        }
        if (this.mode != 2 && !this.topMessage.equals("") && this.bottomMessage.equals("")) {
            this.scrollTick++;
            if (this.scrollTick > 6) {
                this.scrollTick = 0;
                BaseScreen.topTickerX -= 13;
                if (BaseScreen.topTickerX - 29 <= (-this.topMessageWidth)) {
                    this.topMessage = "";
                    this.topMessages.removeElementAt(0);
                }
                this.topMessageDirty = true;
            }
        } else if (this.topMessage.equals("") && !this.topMessages.isEmpty()) {
            this.topMessage = (String) this.topMessages.elementAt(0);
            this.topMessageWidth = GameCanvas.font.stringWidth(this.topMessage);
            BaseScreen.topTickerX = 101;
        }
        if (this.mode != 2 && !this.bottomMessage.equals("")) {
            this.scrollTick++;
            if (this.scrollTick > 6) {
                this.scrollTick = 0;
                BaseScreen.bottomTickerX -= 13;
                if (BaseScreen.bottomTickerX - 29 <= (-this.bottomMessageWidth)) {
                    this.bottomMessage = "";
                    BaseScreen.messages.removeElementAt(0);
                }
                this.bottomMessageDirty = true;
                return;
            }
            return;
        }
        if (this.bottomMessage.equals("") && !BaseScreen.messages.isEmpty()) {
            this.bottomMessage = (String) BaseScreen.messages.elementAt(0);
            this.bottomMessageWidth = GameCanvas.font.stringWidth(this.bottomMessage.substring(1));
            BaseScreen.bottomTickerX = 101;
        }
    }

    private void endRound() {
        this.statusDirty = true;
        this.effectState = -1;
        this.startTime = (System.currentTimeMillis() - this.startTime) / 1000;
        this.state = 2;
        GameApp.sendCommand(new StringBuffer().append("45010").append(this.pickupCount).toString());
    }

    private void processEvents() {
        if (this.eventsPending) {
            if (this.pendingCode == -1 && this.pendingType == -1) {
                int event = Integer.parseInt((String) this.eventLog.elementAt(0));
                this.pendingCode = (byte) (event % 100);
                this.pendingType = (byte) (event / 100);
                switch (this.pendingType) {
                    case 1:
                        if (this.pendingCode == 2) {
                            if (this.snakeCells.size() > 2) {
                                this.snakeCells.removeElementAt(this.snakeCells.size() - 1);
                            }
                            this.effectState = 2;
                        }
                        break;
                    case 3:
                        this.effectState = this.pendingCode;
                        break;
                }
            }
            this.actionTimer = (byte) (this.actionTimer + 1);
            if (this.actionTimer > 36) {
                this.actionTimer = 0;
                switch (this.pendingCode) {
                    case 0:
                        if (this.pendingType == 3) {
                            this.pendingGrowth = (byte) (this.pendingGrowth + 1);
                            this.playerLength = (byte) (this.playerLength + 1);
                            this.statusDirty = true;
                        }
                        break;
                    case 1:
                        if (this.pendingType == 3) {
                            this.pendingGrowth = (byte) (this.pendingGrowth + 2);
                            this.playerLength = (byte) (this.playerLength + 2);
                            this.statusDirty = true;
                        }
                        break;
                    case 3:
                        if (this.pendingType == 3) {
                            if (this.stepTicks == 2) {
                                this.speedTimer = (short) (this.speedTimer + this.speedDuration);
                            } else {
                                this.speedTimer = this.speedDuration;
                            }
                            this.stepTicks = 2;
                        }
                        break;
                    case 4:
                        if (this.pendingType == 3) {
                            if (this.stepTicks == 6) {
                                this.speedTimer = (short) (this.speedTimer + this.speedDuration);
                            } else {
                                this.speedTimer = this.speedDuration;
                            }
                            this.stepTicks = 6;
                        }
                        break;
                }
                this.pendingCode = -1;
                this.pendingType = -1;
                this.eventLog.removeElementAt(0);
                if (this.eventLog.size() == 0) {
                    this.eventsPending = false;
                }
                this.statusDirty = true;
            }
        }
    }

    private void addMagic(int kind) {
        for (int i = 0; i < 5; i++) {
            if (this.magicSlots[i] == -1) {
                this.magicSlots[i] = (byte) kind;
                this.itemsDirty = true;
                return;
            }
        }
    }

    private void updateAutoMagic() {
        if (GameApp.autoMagic) {
            this.magicTimer = (byte) (this.magicTimer + 1);
            if (this.magicTimer > 15) {
                this.magicTimer = 0;
                for (int i = 0; i < 5; i++) {
                    if (this.magicSlots[i] != -1) {
                        useMagic(i);
                        break;
                    }
                }
            }
        }
        this.pulseTimer = (byte) (this.pulseTimer + 1);
        if (this.pulseTimer > 10) {
            this.pulseTimer = 0;
        }
    }

    private void handleInput() {
        if (this.mode == 0) {
            if (GameCanvas.keyUp || GameCanvas.keyDown || GameCanvas.keyLeft || GameCanvas.keyRight) {
                if (this.startDelay != 0) {
                    this.startDelay = 0;
                }
                if (!this.hintMessage.equals("")) {
                    this.hintMessage = "";
                    this.statusDirty = true;
                }
            }
            if (GameCanvas.keyLeft && this.canTurn) {
                if (this.headDir != 4 || this.queuedDir == 0) {
                    this.queuedDir = 3;
                    this.canTurn = false;
                }
            } else if (GameCanvas.keyRight && this.canTurn) {
                if (this.headDir != 3 || this.queuedDir == 0) {
                    this.queuedDir = 4;
                    this.canTurn = false;
                }
            } else if (GameCanvas.keyUp && this.canTurn) {
                if (this.headDir != 2 || this.queuedDir == 0) {
                    this.queuedDir = 1;
                    this.canTurn = false;
                }
            } else if (GameCanvas.keyDown && this.canTurn && (this.headDir != 1 || this.queuedDir == 0)) {
                this.queuedDir = 2;
                this.canTurn = false;
            }
            if (GameCanvas.keyLeftSoft) {
                if (GameApp.autoMagic) {
                    GameCanvas.showPopup("\u5f53\u524d\u8bbe\u7f6e\u4e3a\u81ea\u52a8\u53d1\u9001\u9b54\u6cd5!\u4e0d\u80fd\u624b\u52a8\u53d1\u9001!", (byte) 1);
                    return;
                }
                this.mode = 1;
                for (int i = 0; i < this.magicSlots.length; i++) {
                    if (this.magicSlots[i] != -1) {
                        this.selectedSlot = (byte) i;
                        break;
                    }
                }
                this.buttonsDirty = true;
                this.itemsDirty = true;
                return;
            }
            if (GameCanvas.keyRightSoft) {
                this.mode = 2;
                this.buttonsDirty = true;
                return;
            }
            return;
        }
        if (this.mode == 2) {
            if (GameCanvas.keyLeft) {
                this.optionIndex = (byte) (this.optionIndex - 1);
                if (this.optionIndex < 0) {
                    this.optionIndex = 0;
                    return;
                }
                return;
            }
            if (GameCanvas.keyRight) {
                this.optionIndex = (byte) (this.optionIndex + 1);
                if (this.optionIndex > this.options.length - 1) {
                    this.optionIndex = (byte) (this.options.length - 1);
                    return;
                }
                return;
            }
            if (GameCanvas.keyFire || GameCanvas.keyLeftSoft) {
                GameApp.sendCommand(new StringBuffer().append("45100").append((char) this.optionIndex).toString());
                this.mode = 0;
                this.buttonsDirty = true;
                return;
            } else {
                if (GameCanvas.keyRightSoft) {
                    this.mode = 0;
                    this.buttonsDirty = true;
                    return;
                }
                return;
            }
        }
        if (this.mode == 1) {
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
            if (GameCanvas.keyUp) {
                this.selectedSlot = (byte) (this.selectedSlot - 1);
                if (this.selectedSlot < 0) {
                    this.selectedSlot = 4;
                }
                this.pulseTimer = 0;
                return;
            }
            if (GameCanvas.keyDown) {
                this.selectedSlot = (byte) (this.selectedSlot + 1);
                if (this.selectedSlot > 4) {
                    this.selectedSlot = 0;
                }
                this.pulseTimer = 0;
                return;
            }
            if (GameCanvas.keyFire) {
                useMagic(this.selectedSlot);
                return;
            }
            if (GameCanvas.keyLeftSoft) {
                useMagic(this.selectedSlot);
            } else if (GameCanvas.keyRightSoft) {
                this.mode = 0;
                this.buttonsDirty = true;
                this.itemsDirty = true;
            }
        }
    }

    private void useMagic(int slot) {
        if (this.magicSlots[slot] != -1) {
            int event;
            if (this.magicSlots[slot] == 2) {
                event = 100 + this.magicSlots[slot];
                GameApp.sendCommand(new StringBuffer().append("45020").append((char) (400 + this.magicSlots[slot])).toString());
            } else {
                if (this.magicSlots[slot] == 0) {
                    this.enemyLength = (byte) (this.enemyLength + 1);
                    this.statusDirty = true;
                } else if (this.magicSlots[slot] == 1) {
                    this.enemyLength = (byte) (this.enemyLength + 2);
                    this.statusDirty = true;
                }
                event = 200 + this.magicSlots[slot];
                GameApp.sendCommand(new StringBuffer().append("45020").append((char) (300 + this.magicSlots[slot])).toString());
            }
            this.eventLog.addElement(new StringBuffer().append("").append(event).toString());
            this.magicSlots[slot] = -1;
            this.eventsPending = true;
            this.magicSentCount = (byte) (this.magicSentCount + 1);
        }
        this.mode = 0;
        this.buttonsDirty = true;
        this.itemsDirty = true;
    }

    private static void drawWaiting(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(5, 18, 90, 20);
        graphics.setColor(3355443);
        graphics.drawRect(5, 18, 89, 19);
        GameCanvas.drawOutlinedLabel(graphics, 16777215, 26316, 26316, "", 50, 28, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawResult(Graphics graphics, boolean won) {
        graphics.setClip(0, 0, 128, 128);
        if (this.phase == 3) {
            drawResultFrame(graphics, 3);
            int nameY = 28;
            GameCanvas.drawImageClipped(graphics, this.headImage, 6, 28, 20, 20, 0);
            if (this.myReady) {
                graphics.drawImage(this.readyImage, 17, 26, 0);
            }
            GameCanvas.drawImageClipped(graphics, this.headImage, 6, 55, 20, 20, 1);
            if (this.opponentReady) {
                graphics.drawImage(this.readyImage, 17, 53, 0);
            }
            graphics.setColor(3355443);
            if (!GameApp.clubTag.equals("")) {
                graphics.drawString(new StringBuffer().append("=").append(GameApp.clubTag).append("=").toString(), 29, 28, 0);
                nameY = 28 + GameCanvas.fontHeight;
            }
            graphics.drawString(GameApp.nickname, 29, nameY, 0);
            int split = this.opponentName.indexOf("=", 1);
            if (split != -1) {
                graphics.drawString(this.opponentName.substring(0, split + 1), 29, 55, 0);
                int lineY = 55 + GameCanvas.fontHeight;
                graphics.drawString(this.opponentName.substring(split + 1), 29, lineY, 0);
            } else {
                graphics.drawString(this.opponentName, 29, 55, 0);
            }
            String label = "";
            if (this.myReady) {
                label = "";
            }
            for (int i = 0; i < 2; i++) {
                int lightColor;
                int darkColor;
                int textColor;
                if (i == this.selectedChoice) {
                    lightColor = 11630;
                    darkColor = 2584275;
                    textColor = 16777215;
                } else {
                    lightColor = 7842550;
                    darkColor = 1925570;
                    textColor = -1;
                }
                if (i == 0) {
                    GameCanvas.drawTag(graphics, label, 63, 83, 6291882, textColor, 4293601, lightColor, darkColor, 2);
                } else {
                    GameCanvas.drawTag(graphics, "", 65, 83, 6291882, textColor, 4293601, lightColor, darkColor, 1);
                }
            }
            if (this.choiceMade) {
                graphics.drawImage(this.waitingImage, 59, 88, 0);
            }
        } else {
            String ownChange;
            String opponentChange;
            if (won) {
                drawResultFrame(graphics, 1);
                ownChange = new StringBuffer().append("+").append(this.myPointDelta).toString();
                opponentChange = new StringBuffer().append("-").append(this.opponentPointDelta).toString();
            } else {
                drawResultFrame(graphics, 2);
                ownChange = new StringBuffer().append("-").append(this.myPointDelta).toString();
                opponentChange = new StringBuffer().append("+").append(this.opponentPointDelta).toString();
            }
            if (this.phase == 1) {
                GameCanvas.drawImageClipped(graphics, this.headImage, 45, 28, 20, 20, 0);
                GameCanvas.drawImageClipped(graphics, this.headImage, 88, 28, 20, 20, 1);
                graphics.setColor(3355443);
                graphics.drawString("", 6, 52, 0);
                graphics.drawString(ownChange, 45, 52, 0);
                graphics.drawString(opponentChange, 88, 52, 0);
                int y = 52 + GameCanvas.fontHeight;
                graphics.drawString("", 6, y, 0);
                graphics.drawString(new StringBuffer().append("").append(GameApp.points).toString(), 45, y, 0);
                graphics.drawString(new StringBuffer().append("").append(this.opponentPoints).toString(), 88, y, 0);
                y += GameCanvas.fontHeight;
                graphics.drawString("", 6, y, 0);
                graphics.drawString(new StringBuffer().append("").append(this.wins).toString(), 45, y, 0);
                graphics.drawString(new StringBuffer().append("").append(this.losses).toString(), 88, y, 0);
                y += GameCanvas.fontHeight;
                if (!this.resultText.equals("")) {
                    graphics.setColor(16711680);
                    graphics.drawString(this.resultText, 6, y, 0);
                }
            } else {
                graphics.setColor(26316);
                graphics.drawString("", 64, 27, Graphics.HCENTER | Graphics.TOP);
                int y = 27 + GameCanvas.fontHeight;
                graphics.setColor(3355443);
                int minutes = (int) (this.startTime / 60);
                int seconds = (int) (this.startTime % 60);
                graphics.drawString(new StringBuffer().append("").append(minutes).append("").append(seconds).append("").toString(), 6, y, 0);
                y += GameCanvas.fontHeight;
                graphics.drawString(new StringBuffer().append("").append(this.playerLength).toString(), 6, y, 0);
                y += GameCanvas.fontHeight;
                graphics.drawString(new StringBuffer().append("\u5bf9\u624b\u86c7\u7684\u957f\u5ea6: ").append(this.enemyLength).toString(), 6, y, 0);
                y += GameCanvas.fontHeight;
                graphics.drawString(new StringBuffer().append("").append(this.magicSentCount).append("").toString(), 6, y, 0);
                y += GameCanvas.fontHeight;
                graphics.drawString(new StringBuffer().append("\u5bf9\u624b\u4f7f\u7528\u9b54\u6cd5: ").append(this.opponentMagicCount).append("").toString(), 6, y, 0);
            }
        }
        GameCanvas.resetClip(graphics);
    }

    private static void drawResultFrame(Graphics graphics, int kind) {
        String title = null;
        int color = 0;
        switch (kind) {
            case 1:
                title = "";
                color = 16711680;
                break;
            case 2:
                title = "";
                color = 39219;
                break;
            case 3:
                title = "";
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
        GameCanvas.drawOutlinedLabel(graphics, color, 16777215, 16777215, title, 64, 14, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawEffect(Graphics graphics) {
        if (this.effectState != -1) {
            if (this.effectState == 2) {
                if (this.actionTimer == 1 || this.eventsPending) {
                    drawEffectBanner(graphics, this.effectState);
                    return;
                } else if (this.actionTimer == 0) {
                    this.effectState = -1;
                    this.statusDirty = true;
                    return;
                } else {
                    return;
                }
            }
            if (this.eventsPending) {
                drawEffectBanner(graphics, this.effectState);
            } else {
                this.effectState = -1;
                this.statusDirty = true;
            }
        }
    }

    private void drawEffectBanner(Graphics graphics, int effect) {
        if (this.effectState == 2) {
            graphics.setColor(5363200);
            graphics.fillRect(25, 96, 78, 16);
        } else {
            graphics.setColor(14032128);
            graphics.fillRect(25, 96, 78, 16);
        }
        graphics.setColor(3355443);
        graphics.drawRect(25, 96, 77, 15);
        String text = null;
        switch (effect) {
            case 0:
                text = "";
                break;
            case 1:
                text = "";
                break;
            case 2:
                text = "";
                break;
            case 3:
                text = "";
                break;
            case 4:
                text = "";
                break;
        }
        graphics.setColor(16777215);
        graphics.setClip(25, 96, 78, 16);
        graphics.drawString(text, 64, 98, Graphics.HCENTER | Graphics.TOP);
        GameCanvas.resetClip(graphics);
    }

    private void drawHeads(Graphics graphics) {
        if (this.headsDirty) {
            this.headsDirty = false;
            drawHead(graphics, 0, 0, true);
            drawHead(graphics, 0, 0, false);
        }
    }

    private void drawHead(Graphics graphics, int dx, int dy, boolean own) {
        int x;
        int frame = 0;
        if (own) {
            x = 3;
        } else {
            x = 105;
            frame = 1;
        }
        graphics.setClip(x - 2, 99, 24, 22);
        graphics.setColor(16767991);
        graphics.fillRect(x - 2, 99, 24, 22);
        GameCanvas.drawImageClipped(graphics, this.headImage, x + dx, 100 + dy, 20, 20, frame);
    }

    private void drawButtons(Graphics graphics) {
        if (this.buttonsDirty) {
            this.buttonsDirty = false;
            if (this.mode == 0) {
                GameCanvas.drawImageClipped(graphics, this.buttonImage, 0, 121, 24, 7, 0);
                GameCanvas.drawImageClipped(graphics, this.buttonImage, 104, 121, 24, 7, 1);
            } else if (this.mode == 1 || this.mode == 2) {
                GameCanvas.drawImageClipped(graphics, this.buttonImage, 0, 121, 24, 7, 2);
                GameCanvas.drawImageClipped(graphics, this.buttonImage, 104, 121, 24, 7, 3);
            }
        }
    }

    private void drawMagicSlots(Graphics graphics) {
        if (this.itemsDirty) {
            this.itemsDirty = false;
            graphics.setClip(104, 3, 17, 61);
            graphics.drawImage(this.backgroundImage, 0, 0, 0);
            int y = 5;
            for (int i = 0; i < 5; i++) {
                if (this.magicSlots[i] != -1) {
                    GameCanvas.drawImageClipped(graphics, this.magicImage, 108, y, 9, 9, this.magicSlots[i] * 2);
                }
                y += 12;
            }
            GameCanvas.resetClip(graphics);
            if (this.mode == 1) {
                // blinking frame around the selected slot
                if (this.pulseTimer >= 0 && this.pulseTimer < 5) {
                    graphics.setColor(16711680);
                    graphics.drawRect(105, 3 + (this.selectedSlot * 12), 13, 11);
                }
                this.itemsDirty = true;
            }
        }
    }

    private void updatePickupEffects() {
        if (this.pickupEffects.size() > 0) {
            int size = this.pickupEffects.size();
            for (int i = 0; i < size; i++) {
                this.pickupEffects.removeElement("");
            }
            int count = this.pickupEffects.size();
            for (int i = 0; i < count; i++) {
                String entry = (String) this.pickupEffects.elementAt(i);
                String cell = entry.substring(0, 2);
                int ticks = entry.charAt(2) - 1;
                if (ticks >= 0) {
                    this.pickupEffects.setElementAt(new StringBuffer().append(cell).append("").append((char) ticks).toString(), i);
                } else {
                    this.pickupEffects.setElementAt("", i);
                }
            }
        }
    }

    private void updateRespawn() {
        if (this.deathTimer > 0) {
            this.deathTimer = (short) (this.deathTimer + 1);
            if (this.deathTimer > this.snakeCells.size() * 2) {
                if (this.playerLives <= 0) {
                    endRound();
                    return;
                }
                this.deathTimer = 0;
                this.startDelay = 75;
                this.moveCounter = 0;
                this.headDir = this.startDir;
                this.queuedDir = this.startDir;
                this.canTurn = true;
                resetSnake(this.snakeCells.size());
            }
        }
    }

    // All segments start stacked on the start cell.
    private void resetSnake(int length) {
        this.snakeCells.removeAllElements();
        for (int i = 0; i < length; i++) {
            this.snakeCells.addElement(new StringBuffer().append("").append((char) this.headRow).append("").append((char) this.headCol).toString());
        }
    }

    private void updateSpeed() {
        if (this.stepTicks != 4) {
            this.speedTimer = (short) (this.speedTimer - 1);
            if (this.speedTimer <= 0) {
                this.stepTicks = 4;
            }
        }
    }

    private void checkPickup() {
        String head = (String) this.snakeCells.elementAt(0);
        char row = head.charAt(0);
        char col = head.charAt(1);
        int size = this.spawns.size();
        for (int i = 0; i < size; i++) {
            String spawn = (String) this.spawns.elementAt(i);
            if (spawn.length() > 0) {
                char spawnRow = spawn.charAt(0);
                char spawnCol = spawn.charAt(1);
                char kind = spawn.charAt(2);
                if (row == spawnRow && col == spawnCol) {
                    this.pickupEffects.addElement(new StringBuffer().append("").append(row).append("").append(col).append('\u0006').toString());
                    this.spawns.setElementAt("", i);
                    this.pickupCount = (short) (this.pickupCount + 1);
                    addMagic(kind);
                }
            }
        }
    }

    private void updateSpawns() {
        if (this.spawns.size() == 0 || this.spawns.contains("")) {
            int size = this.spawns.size();
            for (int i = 0; i < size; i++) {
                this.spawns.removeElement("");
            }
            int roll = (this.random.nextInt() >>> 1) % 100;
            int count = 0;
            if (this.spawns.size() < 2) {
                count = 1;
                if (roll < this.spawnChance) {
                    count = 2;
                }
            }
            for (int n = 0; n < count; n++) {
                if (this.spawns.size() < this.maxSpawn) {
                    int kindRoll = (this.random.nextInt() >>> 1) % 100;
                    int kind = 0;
                    short lifetime = 0;
                    if (kindRoll >= 0 && kindRoll < this.spawnThresholds[0]) {
                        kind = 0;
                        lifetime = this.spawnLifetimes[0];
                    } else if (kindRoll >= this.spawnThresholds[0] && kindRoll < this.spawnThresholds[1]) {
                        kind = 1;
                        lifetime = this.spawnLifetimes[1];
                    } else if (kindRoll >= this.spawnThresholds[1] && kindRoll < this.spawnThresholds[2]) {
                        kind = 2;
                        lifetime = this.spawnLifetimes[2];
                    } else if (kindRoll >= this.spawnThresholds[2] && kindRoll < this.spawnThresholds[3]) {
                        kind = 3;
                        lifetime = this.spawnLifetimes[3];
                    } else if (kindRoll >= this.spawnThresholds[3] && kindRoll < this.spawnThresholds[4]) {
                        kind = 4;
                        lifetime = this.spawnLifetimes[4];
                    }
                    boolean[] usedRows = new boolean[10];
                    int row = 0;
                    int col = 0;
                    outer:
                    for (int i = 0; i < 10; i++) {
                        row = (this.random.nextInt() >>> 1) % 10;
                        while (usedRows[row]) {
                            row = (this.random.nextInt() >>> 1) % 10;
                        }
                        usedRows[row] = true;
                        boolean[] usedCols = new boolean[10];
                        for (int j = 0; j < 10; j++) {
                            col = (this.random.nextInt() >>> 1) % 10;
                            while (usedCols[col]) {
                                col = (this.random.nextInt() >>> 1) % 10;
                            }
                            usedCols[col] = true;
                            if (this.board[row][col] == 1) {
                                boolean taken = false;
                                int snakeSize = this.snakeCells.size();
                                for (int k = 0; k < snakeSize; k++) {
                                    String cell = (String) this.snakeCells.elementAt(k);
                                    char cellRow = cell.charAt(0);
                                    char cellCol = cell.charAt(1);
                                    if (row == cellRow && col == cellCol) {
                                        taken = true;
                                        break;
                                    }
                                }
                                if (!taken) {
                                    int spawnSize = this.spawns.size();
                                    for (int k = 0; k < spawnSize; k++) {
                                        String spawn = (String) this.spawns.elementAt(k);
                                        char spawnRow = spawn.charAt(0);
                                        char spawnCol = spawn.charAt(1);
                                        if (row == spawnRow && col == spawnCol) {
                                            taken = true;
                                            break;
                                        }
                                    }
                                }
                                if (!taken) {
                                    break outer;
                                }
                            }
                        }
                    }
                    this.spawns.addElement(new StringBuffer().append("").append((char) row).append("").append((char) col).append("").append((char) kind).append("").append((char) lifetime).toString());
                }
            }
        }
        if (this.spawns.size() > 0) {
            int size = this.spawns.size();
            for (int i = 0; i < size; i++) {
                String spawn = (String) this.spawns.elementAt(i);
                String cell = spawn.substring(0, 3);
                int ticks = spawn.charAt(3) - 1;
                if (ticks >= 0) {
                    this.spawns.setElementAt(new StringBuffer().append(cell).append("").append((char) ticks).toString(), i);
                } else {
                    this.spawns.setElementAt("", i);
                }
            }
        }
    }

    private void updateMovement() {
        if (this.deathTimer == 0) {
            if (this.startDelay > 0) {
                this.startDelay = (short) (this.startDelay - 1);
                if (this.startDelay == 0) {
                    this.headDir = this.startDir;
                }
            }
            if (this.startDelay == 0) {
                this.moveCounter = (byte) (this.moveCounter + 1);
            }
            if (!this.moving && this.moveCounter == this.stepTicks / 2) {
                boolean blocked = false;
                String head = (String) this.snakeCells.elementAt(0);
                int row = head.charAt(0);
                int col = head.charAt(1);
                switch (this.queuedDir) {
                    case 1:
                        row--;
                        break;
                    case 2:
                        row++;
                        break;
                    case 3:
                        col--;
                        break;
                    case 4:
                        col++;
                        break;
                }
                if (row < 0 || row >= 10 || col < 0 || col >= 10) {
                    blocked = true;
                } else {
                    boolean wall = false;
                    if (this.board[row][col] >= 2 && this.board[row][col] <= 4) {
                        wall = true;
                        blocked = true;
                    } else if (this.board[row][col] >= 7) {
                        // portal: leave from the other cell carrying the same number
                        byte portal = this.board[row][col];
                        int exitRow = 0;
                        int exitCol = 0;
                        for (int r = 9; r >= 0; r--) {
                            for (int c = 9; c >= 0; c--) {
                                if ((r != row || c != col) && this.board[r][c] == portal) {
                                    exitRow = r;
                                    exitCol = c;
                                    break;
                                }
                            }
                        }
                        switch (this.queuedDir) {
                            case 1:
                                row = exitRow - 1;
                                col = exitCol;
                                break;
                            case 2:
                                row = exitRow + 1;
                                col = exitCol;
                                break;
                            case 3:
                                col = exitCol - 1;
                                row = exitRow;
                                break;
                            case 4:
                                col = exitCol + 1;
                                row = exitRow;
                                break;
                        }
                        if (row < 0 || row >= 10 || col < 0 || col >= 10 || this.board[row][col] >= 2 && this.board[row][col] <= 4) {
                            wall = true;
                            blocked = true;
                        }
                    }
                    if (!wall) {
                        if (this.pendingGrowth <= 0) {
                            this.snakeCells.removeElementAt(this.snakeCells.size() - 1);
                        } else {
                            this.pendingGrowth = (byte) (this.pendingGrowth - 1);
                        }
                        String cell = new StringBuffer().append("").append((char) row).append("").append((char) col).toString();
                        if (this.snakeCells.contains(cell)) {
                            blocked = true;
                        }
                        this.snakeCells.insertElementAt(cell, 0);
                    }
                }
                if (!blocked) {
                    this.headDir = this.queuedDir;
                    this.moving = true;
                } else if (this.queuedDir != 0) {
                    loseLife();
                }
            }
            if (this.moveCounter >= this.stepTicks && this.queuedDir != 0) {
                this.canTurn = true;
                this.moveCounter = 0;
                this.moving = false;
            }
        }
    }

    private void loseLife() {
        this.deathTimer = 1;
        this.speedTimer = 0;
        this.stepTicks = 4;
        this.playerLives = (byte) (this.playerLives - 1);
        if (this.playerLives > 0) {
            GameApp.sendCommand(new StringBuffer().append("45040").append((char) this.playerLives).toString());
        }
        this.livesDirty = true;
    }

    final void setEnemyHealth(String data) {
        this.enemyLives = (byte) data.charAt(0);
        this.livesDirty = true;
    }

    private static String toDigits(String text) {
        StringBuffer buffer = new StringBuffer();
        int length = text.length();
        for (int i = 0; i < length; i++) {
            buffer.append(Integer.toString(text.charAt(i)));
        }
        return buffer.toString();
    }

    private void parseLevel(String level) {
        this.random = null;
        this.random = new Random(level.charAt(0));
        this.spawnChance = (byte) level.charAt(1);
        this.maxSpawn = (byte) level.charAt(2);
        this.speedDuration = (short) (level.charAt(3) * 20);
        for (int i = 0; i < 5; i++) {
            this.spawnThresholds[i] = (short) level.charAt(4 + i);
            this.spawnLifetimes[i] = (short) (level.charAt(9 + i) * 20);
        }
        this.headRow = (byte) level.charAt(14);
        this.headCol = (byte) level.charAt(15);
        char snakeLength = level.charAt(16);
        this.startDir = (byte) level.charAt(17);
        this.headDir = this.startDir;
        resetSnake(snakeLength);
        this.headDir = this.startDir;
        this.queuedDir = this.startDir;
        String layout = toDigits(level.substring(18, 43));
        this.hintMessage = level.substring(43);
        int length = layout.length();
        int row = 0;
        int col = 0;
        for (int i = 0; i < length; i++) {
            this.board[row][col] = Byte.parseByte(layout.substring(i, i + 1));
            col++;
            if (col == 10) {
                row++;
                col = 0;
            }
        }
        this.specialCells.removeAllElements();
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 10; c++) {
                if (this.board[r][c] >= 7) {
                    this.specialCells.addElement(new StringBuffer().append("").append((char) r).append("").append((char) c).append("").append((char) this.board[r][c]).toString());
                }
            }
        }
        int size = this.specialCells.size();
        if (size > 0) {
            this.specialCoords = new byte[size * 2];
            for (int i = 0; i < size; i++) {
                String entry = (String) this.specialCells.elementAt(i);
                char entryRow = entry.charAt(0);
                char entryCol = entry.charAt(1);
                this.specialCoords[2 * i] = (byte) entryRow;
                this.specialCoords[(2 * i) + 1] = (byte) entryCol;
            }
        }
    }

    private void drawHint(Graphics graphics) {
        if (!this.hintMessage.equals("")) {
            graphics.setColor(11141507);
            graphics.fillRect(25, 96, 78, 16);
            graphics.setColor(3355443);
            graphics.drawRect(25, 96, 77, 15);
            GameCanvas.drawOutlinedLabel(graphics, 5376883, 16777215, 16777215, this.hintMessage, 64, 104, Graphics.HCENTER | Graphics.TOP);
            this.hintTimer = (short) (this.hintTimer + 1);
            if (this.hintTimer > 40) {
                this.hintTimer = 0;
                this.hintMessage = "";
                this.statusDirty = true;
            }
        }
    }

    private void drawPickupEffects(Graphics graphics) {
        int size = this.pickupEffects.size();
        for (int i = 0; i < size; i++) {
            String entry = (String) this.pickupEffects.elementAt(i);
            if (!entry.equals("")) {
                int row = entry.charAt(0);
                int col = entry.charAt(1);
                int ticks = entry.charAt(2);
                if (ticks > 3) {
                    drawEffectFrame(graphics, (col * 9) + 5, (row * 9) + 3, 0);
                } else {
                    drawEffectFrame(graphics, (col * 9) + 5, (row * 9) + 3, 1);
                }
            }
        }
    }

    private void drawLives(Graphics graphics) {
        if (this.livesDirty) {
            graphics.setColor(6739193);
            graphics.fillRect(118, 71, 5, 7);
            GameCanvas.drawImageClipped(graphics, this.numberImages, 118, 71, 5, 7, this.playerLives);
            graphics.setColor(16682124);
            graphics.fillRect(118, 85, 5, 7);
            GameCanvas.drawImageClipped(graphics, this.numberImages, 118, 85, 5, 7, this.enemyLives);
            GameCanvas.resetClip(graphics);
            this.livesDirty = false;
        }
    }

    private void drawLengthBars(Graphics graphics) {
        if (this.statusDirty) {
            if (this.effectState == -1) {
                graphics.setClip(23, 96, 82, 16);
                graphics.drawImage(this.backgroundImage, 0, 0, 0);
                GameCanvas.resetClip(graphics);
                int ownBar = this.playerLength + 2;
                if (ownBar > 18) {
                    ownBar = 18;
                }
                int ownWidth = 4 * ownBar;
                graphics.setColor(4770035);
                graphics.fillRect(28, 100, ownWidth, 4);
                graphics.setColor(3355443);
                graphics.drawRect(28, 100, ownWidth - 1, 3);
                int enemyBar = this.enemyLength + 2;
                if (enemyBar > 18) {
                    enemyBar = 18;
                }
                int enemyWidth = 4 * enemyBar;
                graphics.setColor(16682124);
                graphics.fillRect(28, 106, enemyWidth, 4);
                graphics.setColor(3355443);
                graphics.drawRect(28, 106, enemyWidth - 1, 3);
            }
            this.statusDirty = false;
        }
    }

    private void drawSpawns(Graphics graphics) {
        int size = this.spawns.size();
        for (int i = 0; i < size; i++) {
            String spawn = (String) this.spawns.elementAt(i);
            if (spawn.length() > 0) {
                drawSpawn(graphics, spawn.charAt(0), spawn.charAt(1), spawn.charAt(2), spawn.charAt(3));
            }
        }
    }

    private void drawSpawn(Graphics graphics, int row, int col, int kind, int ticks) {
        int x = col * 9 + 5;
        int y = row * 9 + 3;
        int frame = kind * 2;
        if (ticks % 12 >= 0 && ticks % 12 < 6) {
            frame++;
        }
        // blinks while about to expire
        if (ticks > 12 || ticks % 6 == 0) {
            graphics.setClip(x, y, 9, 9);
            graphics.drawImage(this.magicImage, x - (9 * frame), y, 0);
            GameCanvas.resetClip(graphics);
        }
    }

    private void drawSnake(Graphics graphics) {
        if (this.startDelay == 0) {
            int size = this.snakeCells.size();
            int prevCol = -1;
            int prevRow = -1;
            int nextCol = 0;
            int nextRow = 0;
            for (int i = 0; i < size; i++) {
                String cell = (String) this.snakeCells.elementAt(i);
                int row = cell.charAt(0);
                int col = cell.charAt(1);
                int x = (col * 9) + 5;
                int y = (row * 9) + 3;
                if (this.deathTimer != 0 && this.deathTimer / 2 > i) {
                    if (this.deathTimer / 2 <= i + 1) {
                        drawEffectFrame(graphics, x, y, 1);
                    }
                } else {
                    if (i != size - 1) {
                        String next = (String) this.snakeCells.elementAt(i + 1);
                        nextRow = next.charAt(0);
                        nextCol = next.charAt(1);
                    }
                    if (prevCol != col || prevRow != row) {
                        if (i == 0) {
                            switch (this.headDir) {
                                case 1:
                                    if (this.moving) {
                                        y += 4;
                                    }
                                    drawSnakePart(graphics, x, y, 6, 9, 9);
                                    break;
                                case 2:
                                    if (this.moving) {
                                        y -= 4;
                                    }
                                    drawSnakePart(graphics, x, y, 7, 9, 9);
                                    break;
                                case 3:
                                    if (this.moving) {
                                        x += 4;
                                    }
                                    drawSnakePart(graphics, x, y, 8, 9, 9);
                                    break;
                                case 4:
                                    if (this.moving) {
                                        x -= 4;
                                    }
                                    drawSnakePart(graphics, x, y, 9, 9, 9);
                                    break;
                            }
                        } else if (i == size - 1) {
                            if (prevRow == row - 1 && prevCol == col) {
                                if (this.moving && !isPortal(prevRow - 1, prevCol) && !isPortal(prevRow, prevCol + 1) && !isPortal(prevRow, prevCol - 1)) {
                                    y += 4;
                                }
                                drawSnakePart(graphics, x, y, 10, 9, 9);
                            } else if (prevRow == row + 1 && prevCol == col) {
                                if (this.moving && !isPortal(prevRow + 1, prevCol) && !isPortal(prevRow, prevCol + 1) && !isPortal(prevRow, prevCol - 1)) {
                                    y -= 4;
                                }
                                drawSnakePart(graphics, x, y, 11, 9, 9);
                            } else if (prevRow == row && prevCol == col - 1) {
                                if (this.moving && !isPortal(prevRow, prevCol - 1) && !isPortal(prevRow + 1, prevCol) && !isPortal(prevRow - 1, prevCol)) {
                                    x += 4;
                                }
                                drawSnakePart(graphics, x, y, 12, 9, 9);
                            } else if (prevRow == row && prevCol == col + 1) {
                                if (this.moving && !isPortal(prevRow, prevCol + 1) && !isPortal(prevRow + 1, prevCol) && !isPortal(prevRow - 1, prevCol)) {
                                    x -= 4;
                                }
                                drawSnakePart(graphics, x, y, 13, 9, 9);
                            }
                        } else if (prevCol == col && nextCol == col
                                || isPortal(prevRow - 1, prevCol) && isPortal(row + 1, col) && nextCol == col
                                || isPortal(prevRow + 1, prevCol) && isPortal(row - 1, col) && nextCol == col
                                || isPortal(nextRow - 1, nextCol) && isPortal(row + 1, col) && prevCol == col
                                || isPortal(nextRow + 1, nextCol) && isPortal(row - 1, col) && prevCol == col) {
                            if (this.moving && i == 1 && prevCol == col && nextCol == col) {
                                if (prevRow < row) {
                                    y += 4;
                                }
                                drawSnakePart(graphics, x, y, 0, 9, 4);
                            } else {
                                drawSnakePart(graphics, x, y, 0, 9, 9);
                            }
                            if (this.moving && i == size - 2 && prevCol == col && nextCol == col) {
                                if (i != 1 || prevRow < row) {
                                    drawSnakePart(graphics, x, y, 0, 9, 9);
                                }
                                if (prevRow < row) {
                                    y += 9;
                                } else {
                                    y -= 4;
                                }
                                drawSnakePart(graphics, x, y, 0, 9, 4);
                            }
                        } else if (prevRow == row && nextRow == row
                                || isPortal(prevRow, prevCol - 1) && isPortal(row, col + 1) && nextRow == row
                                || isPortal(prevRow, prevCol + 1) && isPortal(row, col - 1) && nextRow == row
                                || isPortal(nextRow, nextCol - 1) && isPortal(row, col + 1) && prevRow == row
                                || isPortal(nextRow, nextCol + 1) && isPortal(row, col - 1) && prevRow == row) {
                            if (this.moving && i == 1 && prevRow == row && nextRow == row) {
                                if (prevCol < col) {
                                    x += 4;
                                }
                                drawSnakePart(graphics, x, y, 1, 4, 9);
                            } else {
                                drawSnakePart(graphics, x, y, 1, 9, 9);
                            }
                            if (this.moving && i == size - 2 && prevRow == row && nextRow == row) {
                                if (i != 1 || prevCol < col) {
                                    drawSnakePart(graphics, x, y, 1, 9, 9);
                                }
                                if (prevCol < col) {
                                    x += 9;
                                } else {
                                    x -= 4;
                                }
                                drawSnakePart(graphics, x, y, 1, 4, 9);
                            }
                        } else if (prevCol == col && prevRow == row + 1 && row == nextRow && nextCol == col + 1
                                || nextCol == col && nextRow == row + 1 && row == prevRow && prevCol == col + 1
                                || isPortal(prevRow, prevCol - 1) && isPortal(row, col + 1) && nextRow == row + 1
                                || isPortal(nextRow, nextCol - 1) && isPortal(row, col + 1) && prevRow == row + 1
                                || isPortal(prevRow - 1, prevCol) && isPortal(row + 1, col) && nextCol == col + 1
                                || isPortal(nextRow - 1, nextCol) && isPortal(row + 1, col) && prevCol == col + 1) {
                            drawSnakePart(graphics, x, y, 2, 9, 9);
                            if (this.moving && i == size - 2 && (prevCol == col && prevRow == row + 1 && row == nextRow
                                    && nextCol == col + 1
                                    || nextCol == col && nextRow == row + 1 && row == prevRow && prevCol == col + 1)) {
                                if (prevRow == row) {
                                    y += 9;
                                    drawSnakePart(graphics, x, y, 0, 9, 4);
                                } else if (prevCol == col) {
                                    x += 9;
                                    drawSnakePart(graphics, x, y, 1, 4, 9);
                                }
                            }
                        } else if (prevCol == col && prevRow == row + 1 && row == nextRow && nextCol == col - 1
                                || nextCol == col && nextRow == row + 1 && row == prevRow && prevCol == col - 1
                                || isPortal(prevRow, prevCol + 1) && isPortal(row, col - 1) && nextRow == row + 1
                                || isPortal(nextRow, nextCol + 1) && isPortal(row, col - 1) && prevRow == row + 1
                                || isPortal(prevRow - 1, prevCol) && isPortal(row + 1, col) && nextCol == col - 1
                                || isPortal(nextRow - 1, nextCol) && isPortal(row + 1, col) && prevCol == col - 1) {
                            drawSnakePart(graphics, x, y, 3, 9, 9);
                            if (this.moving && i == size - 2 && (prevCol == col && prevRow == row + 1 && row == nextRow
                                    && nextCol == col - 1
                                    || nextCol == col && nextRow == row + 1 && row == prevRow && prevCol == col - 1)) {
                                if (prevRow == row) {
                                    y += 9;
                                    drawSnakePart(graphics, x, y, 0, 9, 4);
                                } else if (prevCol == col) {
                                    x -= 4;
                                    drawSnakePart(graphics, x, y, 1, 4, 9);
                                }
                            }
                        } else if (prevCol == col && prevRow == row - 1 && row == nextRow && nextCol == col - 1
                                || nextCol == col && nextRow == row - 1 && row == prevRow && prevCol == col - 1
                                || isPortal(prevRow, prevCol + 1) && isPortal(row, col - 1) && nextRow == row - 1
                                || isPortal(nextRow, nextCol + 1) && isPortal(row, col - 1) && prevRow == row - 1
                                || isPortal(prevRow + 1, prevCol) && isPortal(row - 1, col) && nextCol == col - 1
                                || isPortal(nextRow + 1, nextCol) && isPortal(row - 1, col) && prevCol == col - 1) {
                            drawSnakePart(graphics, x, y, 4, 9, 9);
                            if (this.moving && i == size - 2 && (prevCol == col && prevRow == row - 1 && row == nextRow
                                    && nextCol == col - 1
                                    || nextCol == col && nextRow == row - 1 && row == prevRow && prevCol == col - 1)) {
                                if (prevRow == row) {
                                    y -= 4;
                                    drawSnakePart(graphics, x, y, 0, 9, 4);
                                } else if (prevCol == col) {
                                    x -= 4;
                                    drawSnakePart(graphics, x, y, 1, 4, 9);
                                }
                            }
                        } else if (prevCol == col && prevRow == row - 1 && row == nextRow && nextCol == col + 1
                                || nextCol == col && nextRow == row - 1 && row == prevRow && prevCol == col + 1
                                || isPortal(prevRow, prevCol - 1) && isPortal(row, col + 1) && nextRow == row - 1
                                || isPortal(nextRow, nextCol - 1) && isPortal(row, col + 1) && prevRow == row - 1
                                || isPortal(prevRow + 1, prevCol) && isPortal(row - 1, col) && nextCol == col + 1
                                || isPortal(nextRow + 1, nextCol) && isPortal(row - 1, col) && prevCol == col + 1) {
                            drawSnakePart(graphics, x, y, 5, 9, 9);
                            if (this.moving && i == size - 2 && (prevCol == col && prevRow == row - 1 && row == nextRow
                                    && nextCol == col + 1
                                    || nextCol == col && nextRow == row - 1 && row == prevRow && prevCol == col + 1)) {
                                if (prevRow == row) {
                                    y -= 4;
                                    drawSnakePart(graphics, x, y, 0, 9, 4);
                                } else if (prevCol == col) {
                                    x += 9;
                                    drawSnakePart(graphics, x, y, 1, 4, 9);
                                }
                            }
                        }
                        prevCol = col;
                        prevRow = row;
                    }
                    if (this.deathTimer != 0 && this.deathTimer / 2 == i) {
                        drawEffectFrame(graphics, x, y, 0);
                    }
                }
            }
        }
    }

    private void drawEffectFrame(Graphics graphics, int x, int y, int frame) {
        graphics.setClip(x, y, 9, 9);
        graphics.drawImage(this.effectImage, x - (frame * 9), y, 0);
        GameCanvas.resetClip(graphics);
    }

    // Draws one snake sprite, clipped to the board area.
    private void drawSnakePart(Graphics graphics, int x, int y, int frame, int partWidth, int partHeight) {
        int clipX = x;
        int clipY = y;
        int clipWidth;
        int clipHeight;
        if (x + 9 > 95) {
            clipWidth = 95 - x;
        } else {
            clipWidth = partWidth;
            if (x < 5) {
                clipX = 5;
            }
        }
        if (y + 9 > 93) {
            clipHeight = 93 - y;
        } else {
            clipHeight = partHeight;
            if (y < 3) {
                clipY = 3;
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.drawImage(this.snakeImage, x - (frame * 9), y, 0);
        GameCanvas.resetClip(graphics);
    }

    private boolean isPortal(int row, int col) {
        if (this.specialCells.size() > 0) {
            int count = this.specialCoords.length / 2;
            for (int i = 0; i < count; i++) {
                byte portalRow = this.specialCoords[2 * i];
                byte portalCol = this.specialCoords[(2 * i) + 1];
                if (portalRow == row && portalCol == col) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private void drawBoard(Graphics graphics) {
        if (this.boardDirty) {
            this.boardGraphics.drawImage(this.backgroundImage, -5, -3, 0);
            int x = 0;
            int y = 0;
            for (int row = 0; row < 10; row++) {
                for (int col = 0; col < 10; col++) {
                    if (this.board[row][col] >= 2 && this.board[row][col] < 7) {
                        drawTile(this.boardGraphics, x, y, this.board[row][col]);
                    }
                    x += 9;
                }
                x = 0;
                y += 9;
            }
            this.boardDirty = false;
        }
        graphics.drawImage(this.boardBuffer, 5, 3, 0);
        this.blinkTimer = (byte) (this.blinkTimer + 1);
        if (this.blinkTimer > 10) {
            this.blinkTimer = 0;
        }
        if (this.startDelay != 0 && (this.startDelay > 30 || this.startDelay % 6 == 0)) {
            int arrow = 0;
            switch (this.startDir) {
                case 1:
                    arrow = 10;
                    break;
                case 2:
                    arrow = 12;
                    break;
                case 3:
                    arrow = 14;
                    break;
                case 4:
                    arrow = 16;
                    break;
            }
            if (this.blinkTimer >= 0 && this.blinkTimer < 5) {
                drawTile(graphics, (this.headCol * 9) + 5, (this.headRow * 9) + 3, arrow);
            } else {
                drawTile(graphics, (this.headCol * 9) + 5, (this.headRow * 9) + 3, arrow + 1);
            }
        }
        int size = this.specialCells.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                String entry = (String) this.specialCells.elementAt(i);
                char row = entry.charAt(0);
                char col = entry.charAt(1);
                char tile = entry.charAt(2);
                if (this.blinkTimer >= 0 && this.blinkTimer < 5) {
                    drawTile(graphics, (col * 9) + 5, (row * 9) + 3, tile);
                } else {
                    drawTile(graphics, (col * 9) + 5, (row * 9) + 3, tile * 10);
                }
            }
        }
    }

    private void drawTile(Graphics graphics, int x, int y, int tile) {
        int frame = 0;
        switch (tile) {
            case 2:
                frame = 0;
                break;
            case 3:
                frame = 11;
                break;
            case 4:
                frame = 12;
                break;
            case 7:
                frame = 1;
                break;
            case 8:
                frame = 13;
                break;
            case 10:
                frame = 3;
                break;
            case 11:
                frame = 4;
                break;
            case 12:
                frame = 5;
                break;
            case 13:
                frame = 6;
                break;
            case 14:
                frame = 7;
                break;
            case 15:
                frame = 8;
                break;
            case 16:
                frame = 9;
                break;
            case 17:
                frame = 10;
                break;
            case 70:
                frame = 2;
                break;
            case 80:
                frame = 14;
                break;
        }
        graphics.setClip(x, y, 9, 9);
        graphics.drawImage(this.tileImage, x - (frame * 9), y, 0);
        GameCanvas.resetClip(graphics);
    }
}
