/*
 * Runs a two-player match-three duel on an 8x8 board. Each tick, stop() advances at most one board
 * phase (swap, clear, drop, reshuffle or entry) before timers and queued spells. paint() then
 * redraws only the regions whose dirty flags are set. A run of three or more marks cells in
 * cleared and scores them, then feeds collapse, refill and cascade checks until no new run forms.
 * Spells collected from spellGrid fill five slots, and casting them shares one queue with codes
 * arriving through queueMagic. update() must run before play so the arrays and images exist;
 * start() releases them again.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DuelScreen extends BaseScreen {
    // ======== Core State ========
    private byte state = -1;
    /**
     * 0 moves the board cursor, 1 browses the five magic slots, 2 browses the phrase list;
     * drawButtons and the bottom bar follow it.
     */
    private byte menuMode;
    private Random random;
    private Image numberImage;
    private Image headImage;
    private Image backgroundImage;
    private Image animalImage;
    private Image selectorImage;
    private Image gameNumImage;
    private Image magicImage;
    private Image magicSmallImage;
    private Image buttonImage;
    private Image waitingImage;
    private Image readyImage;
    /**
     * Off-screen copy of the idle board, blitted at (3,1); cursor and selection drawing copy
     * single cells back from it to erase old highlights.
     */
    private Image boardBuffer;
    private Graphics boardGraphics;
    /**
     * Dirty flags: each paint routine redraws its region only when its flag is set and clears the
     * flag afterwards; unload() sets them all at once.
     */
    private boolean needBackground;
    private boolean needBoardRedraw;
    private boolean needScoreRedraw;
    private boolean needSlotsRedraw;
    private boolean needButtonsRedraw;
    private boolean needPortraitRedraw;
    /**
     * Board phase flags; stop() checks swapping, resolving, refilling, reshuffling and entering in
     * that order and runs only the first one set.
     */
    private boolean entering;
    private boolean swapping;
    private boolean resolving;
    private boolean refilling;
    private boolean reshuffling;
    private boolean magicQueued;
    private boolean swapReverting;
    /**
     * Effect timers count ticks in tickTimers; reverse and freeze switch off after 101 ticks,
     * while stone is released by applyStoneBurst once its timer passes 140.
     */
    private boolean reverseActive;
    private short reverseTimer;
    private boolean freezeActive;
    private short freezeTimer;
    private boolean stoneActive;
    private short stoneTimer;
    /**
     * -1 for no banner, 0 and 2..4 for effects from a group 3 spell, 1 for the score bonus, 10
     * plus the kind for a spell cast from this side; while it is not -1, drawScore leaves the bars
     * alone so the banner stays visible.
     */
    private byte pendingEffect;
    /**
     * Gem colours 0..6, plus 7 while a stone effect marks the cell; -1 appears only inside
     * collapseColumns while holes are filled. Indexed [row][column].
     */
    private byte[][] gems;
    /**
     * Spell kind 0..4 riding on the gem in each cell, or -1; it moves with its gem on swaps and
     * falls.
     */
    private byte[][] spellGrid;
    /**
     * Cells already flagged by a run in the current resolve step; scanMatch scores only unflagged
     * cells, and collapseColumns turns flagged cells into holes.
     */
    private boolean[][] cleared;
    /**
     * Per column, [0] is the lowest cleared row and [1] the number of cleared cells;
     * drawFallingGems uses both to lift the falling sprites.
     */
    private byte[][] columnDrops;
    /**
     * Five collected spell kinds, with -1 marking an empty slot.
     */
    private byte[] magicSlots;
    private String[] phrases;
    private byte phraseIndex;
    private String topMessage = "";
    private int topMessageWidth;
    /**
     * Queue of top ticker texts; the head is shown until it scrolls off and is then removed.
     */
    private Vector topMessages = new Vector(3, 1);
    private boolean needTopMessage;
    private String bottomMessage = "";
    private int bottomMessageWidth;
    private boolean needBottomMessage;
    /**
     * Score multiplier state: cells score comboCount + 1 each, a scoring swap raises it, cascades
     * raise it up to 9, and a settled board resets it to 0.
     */
    private byte comboCount;
    private byte comboStart; // combo threshold
    private byte comboChance; // base % for magic spawn
    /**
     * Own score; reaching 200 ends the round through endMatch, and drawScore clamps it to 200.
     */
    private short score;
    private short enemyScore;
    private byte scoreSyncTimer;
    private byte selectedSlot;
    /**
     * Spell codes as decimal strings, group * 100 + kind; processPendingMagic consumes them one at
     * a time from the head.
     */
    private Vector pendingMagic;
    private byte pendingSpellKind; // spell type
    private byte pendingSpellGroup; // spell code / 100
    /**
     * Cursor and selection are board cells 0..7. selCol and selRow are -1 when nothing is
     * selected. The prev pairs hold a cell to restore from boardBuffer on the next paint, or -1
     * when none is pending.
     */
    private byte cursorCol;
    private byte cursorRow;
    private byte prevCursorCol;
    private byte prevCursorRow;
    private byte selCol;
    private byte selRow;
    private byte prevSelCol;
    private byte prevSelRow;
    private byte swapGemA;
    private byte swapGemB;
    /**
     * Pixel positions of the two sprites during a swap; animDir 1..4 gives the direction the first
     * one moves.
     */
    private int animX1;
    private int animY1;
    private int animX2;
    private int animY2;
    private byte animDir;
    /**
     * entryFrame counts 0..16 for both the board slide-in and the reshuffle slide-out.
     */
    private byte entryFrame;
    private byte swapFrame;
    private byte dropFrame;
    private byte resolveFrame;
    private byte cursorBlinkFrame;
    private byte blinkFrame;
    private byte pulseFrame;
    private byte iconFrame;
    private byte magicFrame;
    private byte selectorFrame;
    private byte magicSendFrame;
    private String statusText;
    private String opponentName;
    private String levelText;
    private int opponentPoints;
    /**
     * X of the scrolling status line: reset to 101, moved left 13 pixels per step by updateScroll.
     */
    private int scrollX;
    private int scrollWidth;
    private boolean needStatusRedraw;
    private int scrollTick;
    private int myWins;
    private int enemyWins;
    private int myPointDelta;
    private int opponentPointDelta;
    /**
     * Ready marks for the rematch page, set and cleared by setReadyState and clearReadyState;
     * actionLocked blocks the page 3 menu until the reply for this side arrives.
     */
    private boolean myReady;
    private boolean peerReady;
    private boolean actionLocked;
    private byte menuIndex;
    private String detailText;
    private byte uiPage;
    private byte bestCombo;
    private byte magicsUsed;
    private byte magicsReceived;
    /**
     * Holds the round start in milliseconds during play, then is overwritten with elapsed seconds
     * by endMatch or applyResult for the statistics page.
     */
    private long turnStartTime;

    // ==================== Init ====================

    public final void update() {
        // Loads every image and allocates the board arrays, then sets state 0 so the next stop()
        // call runs resetMatch; play ticks need these objects.
        if (GameCanvas.scrollIcon == null)
            GameCanvas.scrollIcon = GameCanvas.loadImage("scroll_icon");

        numberImage = GameCanvas.loadImage("number");
        backgroundImage = GameCanvas.loadImage("");
        animalImage = GameCanvas.loadImage("ddp/game_animal");
        selectorImage = GameCanvas.loadImage("ddp/game_selector");
        gameNumImage = GameCanvas.loadImage("ddp/game_num");
        magicImage = GameCanvas.loadImage("ddp/magic");
        magicSmallImage = GameCanvas.loadImage("ddp/magic_small");
        buttonImage = GameCanvas.loadImage("ddp/game_button");
        waitingImage = GameCanvas.loadImage("waiting");
        readyImage = GameCanvas.loadImage("ready");

        // Sized for 8 rows and columns of 12-pixel cells plus a small margin; drawBoardBuffer
        // renders into it through boardGraphics.
        boardBuffer = Image.createImage(100, 98);
        boardGraphics = boardBuffer.getGraphics();
        gems = new byte[8][8];
        spellGrid = new byte[8][8];
        cleared = new boolean[8][8];
        columnDrops = new byte[8][2];
        magicSlots = new byte[5];
        pendingMagic = new Vector(2, 1);
        state = 0;
        menuMode = 0;
    }

    /**
     * Drops images, board arrays and queues and sets state -1 so stop() does nothing more;
     * update() has to run again before another round, since resetMatch uses pendingMagic and the
     * arrays.
     */
    public final void start() {
        state = -1;
        GameCanvas.scrollIcon = null;
        numberImage = null;
        headImage = null;
        backgroundImage = null;
        animalImage = null;
        selectorImage = null;
        gameNumImage = null;
        magicImage = null;
        magicSmallImage = null;
        buttonImage = null;
        waitingImage = null;
        readyImage = null;
        boardBuffer = null;
        boardGraphics = null;
        gems = null;
        spellGrid = null;
        cleared = null;
        columnDrops = null;
        magicSlots = null;
        pendingMagic.removeAllElements();
        pendingMagic = null;
        phrases = null;
        topMessages.removeAllElements();
        // Also empties messages, the queue the bottom ticker in updateScroll reads from, so old
        // texts do not carry into the next session.
        messages.removeAllElements();
    }

    // ==================== Game Loop ====================

    public final void stop() {
        // State 0 deals the board once and switches to play, so play logic starts on the following
        // tick.
        if (state == 0) {
            resetMatch();
            state = 1;
        } else if (state == 1) {
            // Only the first active phase advances; input is read only when no animation runs and
            // applyStoneBurst has not just started a resolve.
            if (swapping)
                animateSwap();
            else if (resolving)
                collapseColumns();
            else if (refilling)
                resolveCascade();
            else if (reshuffling)
                reshuffleAnimation();
            else if (entering)
                finishEntry();
            else if (!applyStoneBurst())
                handleInput();
            // Timers and the spell queue advance on every playing tick, including during
            // animations and cascades.
            tickTimers();
            processPendingMagic();
            GameCanvas.resetKeys(false);
        } else if (state == 2) {
            GameCanvas.resetKeys(false);
        } else if (state == 3 || state == 4) {
            // Result pages step from 1 to 2 to 3 on fire or either soft key; page 3 holds the
            // two-button rematch menu.
            if (uiPage == 1) {
                if (GameCanvas.keyFire || GameCanvas.keyLeftSoft || GameCanvas.keyRightSoft)
                    uiPage = 2;
            } else if (uiPage == 2) {
                if (GameCanvas.keyFire || GameCanvas.keyLeftSoft || GameCanvas.keyRightSoft)
                    uiPage = 3;
            } else if (uiPage == 3) {
                // menuIndex wraps between buttons 0 and 1, and no key is taken while actionLocked
                // waits for a reply.
                if (GameCanvas.keyLeft && !actionLocked) {
                    menuIndex--;
                    if (menuIndex < 0)
                        menuIndex = 1;
                } else if (GameCanvas.keyRight && !actionLocked) {
                    menuIndex++;
                    if (menuIndex > 1)
                        menuIndex = 0;
                } else if ((GameCanvas.keyFire || GameCanvas.keyLeftSoft) && !actionLocked) {
                    // Button 0 sends one of two commands depending on myReady, button 1 sends a
                    // third; both lock the menu, and only setReadyState or clearReadyState for
                    // this side unlocks it.
                    if (menuIndex == 0) {
                        actionLocked = true;
                        if (myReady)
                            GameApp.sendCommand("41510");
                        else
                            GameApp.sendCommand("41500");
                    } else {
                        GameApp.sendCommand("30100");
                        actionLocked = true;
                    }
                }
            }
            GameCanvas.resetKeys(false);
        }
        // Tickers keep scrolling in every loaded state, the result pages included.
        if (state != -1)
            updateScroll();
    }

    // ==================== Render ====================

    public final void paint(Graphics g) {
        // Playing screen: background once after unload(), board buffer when dirty, then the
        // overlay for the active phase, then the side panels, each gated by its own dirty flag.
        if (state == 1) {
            if (needBackground) {
                g.drawImage(backgroundImage, 0, 0, 0);
                needBackground = false;
            }
            if (needBoardRedraw) {
                drawBoardBuffer(g);
                needBoardRedraw = false;
            }
            // Entry and reshuffle draw whole-board slides without spell icons; the other phases
            // draw spell icons and then their sprites, and the idle case draws selection and
            // cursor.
            if (entering)
                drawEntryAnim(g);
            else if (swapping) {
                drawMagicMarks(g);
                drawSwapAnim(g);
            } else if (resolving) {
                drawMagicMarks(g);
                drawResolveEffect(g);
            } else if (refilling) {
                drawMagicMarks(g);
                drawFallingGems(g);
            } else if (reshuffling)
                drawExitAnim(g);
            else {
                drawMagicMarks(g);
                drawSelectedGem(g);
                drawCursor(g);
            }
            drawScore(g);
            drawSlots(g);
            drawButtons(g);
            drawMagicBanner(g);
            drawPortraits(g);
            drawMagicEffect(g);
        } else if (state == 2) {
            drawWaitingBox(g);
            drawScore(g);
        } else if (state == 3) {
            drawInfoPanel(g, true);
        } else if (state == 4) {
            drawInfoPanel(g, false);
        }

        // Bottom message area
        if (state == 1 || state == 2) {
            // The bottom bar has one owner per paint: the phrase picker while menuMode is 2,
            // otherwise a bottom message, then a top message, then the status line, each only when
            // updateScroll flagged a step.
            if (menuMode == 2) {
                g.setClip(25, 113, 78, 15);
                g.drawImage(backgroundImage, 0, 0, 0);
                GameCanvas.drawOutlinedLabel(g, 26316, 16777215, 16777215, phrases[phraseIndex], 64, 121, Graphics.HCENTER | Graphics.TOP);
                // Arrows appear only when there is a phrase before, or after, the current one.
                if (phraseIndex > 0)
                    GameCanvas.drawImageClipped(g, GameCanvas.arrowImage, 27, 115, 11, 11, 3);
                if (phraseIndex < phrases.length - 1)
                    GameCanvas.drawImageClipped(g, GameCanvas.arrowImage, 90, 115, 11, 11, 2);
            } else if (needBottomMessage && !bottomMessage.equals("")) {
                if (bottomMessage.substring(0, Math.min(5, bottomMessage.length())).indexOf("") != -1)
                    GameCanvas.drawBannerText(g, 25, 113, 78, 15, 16744132, 2694789, 11, bottomMessage);
                else
                    GameCanvas.drawBannerText(g, 25, 113, 78, 15, 4011130, 16772919, 12, bottomMessage);
            } else if (needTopMessage && !topMessage.equals("")) {
                GameCanvas.drawBannerText(g, 25, 113, 78, 15, 16777096, 2894892, 10, topMessage);
            } else if (needStatusRedraw) {
                g.setClip(25, 113, 78, 15);
                g.drawImage(backgroundImage, 0, 0, 0);
                // The status text is clipped slightly narrower than the bar so it scrolls inside
                // the frame.
                g.setClip(27, 113, 74, 15);
                g.setColor(3355443);
                GameCanvas.drawCenteredText(g, statusText, scrollX, 121, false);
            }
            // Flags are cleared even when nothing was drawn, so each ticker waits for its next
            // updateScroll step.
            needBottomMessage = false;
            needTopMessage = false;
            needStatusRedraw = false;
            GameCanvas.resetClip(g);
        }
    }

    public final void handleKey(int keyCode) {
    }

    public final void load() {
    }

    /**
     * Marks every screen region dirty and clears pendingEffect so the next paint rebuilds the
     * whole playing screen; resetMatch calls it at the start of each round.
     */
    public final void unload() {
        needBackground = true;
        needBoardRedraw = true;
        needScoreRedraw = true;
        pendingEffect = -1;
        needSlotsRedraw = true;
        needButtonsRedraw = true;
        needPortraitRedraw = true;
        needBottomMessage = true;
        needTopMessage = true;
        needStatusRedraw = true;
    }

    // ==================== Match Setup ====================

    final void startMatch(String seedData) { // player data line + board seed
        // Get opponent info from seatData
        String oppLine = null;
        // Seats are paired, so an even seat faces the next one and an odd seat the previous one:
        // seat 4 plays seat 5, seat 3 plays seat 2.
        if (GameCanvas.mySeat % 2 == 0)
            oppLine = GameCanvas.seatData[GameCanvas.mySeat + 1];
        else
            oppLine = GameCanvas.seatData[GameCanvas.mySeat - 1];
        // The seat table is emptied and dropped once the opponent line has been read from it.
        for (int i = 0; i < GameCanvas.seatData.length; i++)
            GameCanvas.seatData[i] = null;
        GameCanvas.seatData = null;
        // field14+13=name, field9=points, field2=head glyphs
        opponentName = new StringBuffer().append(GameCanvas.fieldOf(oppLine, 14))
                .append(GameCanvas.fieldOf(oppLine, 13)).toString();
        // Integer.parseInt throws NumberFormatException if this field is not a decimal number.
        opponentPoints = Integer.parseInt(GameCanvas.fieldOf(oppLine, 9)); // points
        String opponentHead = GameCanvas.fieldOf(oppLine, 2); // head glyphs
        // Build one image holding both heads side by side
        headImage = GameCanvas.loadImage("ddp/game_head");
        // Both heads go into one 40x20 image, so later code draws 20x20 frame 0 for this side and
        // frame 1 for the opponent.
        Image combined = Image.createImage(40, 20);
        Graphics headG = combined.getGraphics();
        // symbolSheet is loaded only for this composition and released again right after it.
        if (GameCanvas.symbolSheet == null)
            GameCanvas.symbolSheet = GameApp.loadHeadpicImage();
        // segX is 1, then 21, placing each text one pixel inside its 20-pixel head.
        int segX = 1;
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                headG.drawImage(headImage, 0, 0, 0);
                GameCanvas.drawEmoteText(headG, segX, 1, new StringBuffer()
                        .append(GameApp.avatarChars).append("")
                        .append((char) GameApp.avatarLastChar).toString());
            } else {
                headG.drawImage(headImage, 20, 0, 0);
                GameCanvas.drawEmoteText(headG, segX, 1, opponentHead);
            }
            segX += 20;
        }
        GameCanvas.symbolSheet = null;
        headImage = null;
        headImage = combined;
        // Win counters restart here per opponent; resetMatch leaves them alone, so the tally
        // carries across rematches.
        myWins = 0;
        enemyWins = 0;
        // Decode shared board seed
        random = null;
        // Random is seeded from one character, so every board depends only on that value and on
        // the order of random calls made afterwards.
        random = new Random(seedData.charAt(0)); // board seed
        comboStart = (byte) seedData.charAt(1); // combo threshold
        comboChance = (byte) seedData.charAt(2); // % per combo
        char phraseCount = seedData.charAt(3); // number of phrases
        phrases = new String[phraseCount];
        int p = 5;//  skip separator
        int spellIdx = 0;
        // Each phrase ends at character 65534 and is stored with its index prefixed, so the second
        // phrase becomes 1. followed by its text; without a terminator indexOf returns -1 and
        // substring throws.
        for (int si = 0; si < phraseCount; si++) {
            int eol = seedData.indexOf(65534, p);
            phrases[si] = new StringBuffer()
                    .append("").append(si).append(".")
                    .append(seedData.substring(p, eol)).toString();
            p = eol + 1;
        }
        updateStatusText();
        System.gc();
        Thread.yield();
        GameApp.switchScreen(1);
    }

    /**
     * Builds the status line from opponent name, level title and win tally, measures it so
     * updateScroll knows when it has left the bar, and restarts it at x 101.
     */
    private void updateStatusText() {
        levelText = new StringBuffer().append("")
                .append(GameApp.levelTitle(opponentPoints)).toString();
        statusText = new StringBuffer().append("").append(opponentName)
                .append("  ").append(levelText).append("")
                .append(myWins).append(" : ").append(enemyWins).toString();
        scrollWidth = GameCanvas.font.stringWidth(statusText);
        scrollX = 101;
        needStatusRedraw = false;
    }

    /**
     * Reseeds the board generator and sets state 0 so the next tick runs resetMatch; phrases,
     * heads and the win tally from startMatch stay as they are.
     */
    final void startWithSeed(String seedData) { // another game start variant
        random = null;
        random = new Random(seedData.charAt(0)); // board seed
        state = 0;
    }

    /**
     * Queued texts are picked up by updateScroll once the current top message has scrolled off.
     */
    final void addTopMessage(String msg) {
        topMessages.addElement(msg);
    }

    /**
     * For this side, flag 0 sets myReady, flag 2 shows a popup, and every flag unlocks the rematch
     * menu; for the peer only flag 0 has an effect.
     */
    final void setReadyState(String flagData, boolean mine) { // set ready/status
        if (mine) {
            if (flagData.equals("0"))
                myReady = true;
            else if (flagData.equals("1"))
                ;
            else if (flagData.equals("2"))
                GameCanvas.showPopup("\u6ce8\u610f:\u7531\u4e8e\u5bf9\u624b\u4e0e\u60a8\u5dee\u8ddd\u592a\u5927!\u63a8\u8350\u60a8\u8fd4\u56de\u623f\u95f4,\u6311\u6218\u66f4\u5f3a\u7684\u5bf9\u624b!",
                        (byte) 1);
            actionLocked = false;
        } else {
            if (flagData.equals("0"))
                peerReady = true;
        }
    }

    /**
     * Mirror of setReadyState: flag 0 removes the ready mark, and for this side any flag unlocks
     * the menu.
     */
    final void clearReadyState(String flagData, boolean mine) { // clear ready/status flags
        if (mine) {
            if (flagData.equals("0"))
                myReady = false;
            actionLocked = false;
        } else {
            if (flagData.equals("0"))
                peerReady = false;
        }
    }

    /**
     * Books a round result: the first two characters carry point gain and loss as character codes,
     * the rest is detail text. A win with gain 12 and loss 8 adds 12 to own points and takes 8
     * from the opponent, clamped at 0; a loss swaps the roles.
     */
    final void applyResult(String resultData, // payload data
            boolean isWin) {
        GameCanvas.resetKeys(false);
        char gain = resultData.charAt(0);
        char loss = resultData.charAt(1);
        detailText = resultData.substring(2); // rest = detail text
        // The stored start time becomes elapsed seconds only if endMatch has not already converted
        // it, so the value is not converted twice.
        if (state == 1)
            turnStartTime = (System.currentTimeMillis() - turnStartTime) / 1000L;
        if (isWin) {
            GameApp.points += gain;
            GameApp.gamesWon++;
            GameApp.sessionWins++;
            GameApp.gamesPlayed++;
            myWins++;
            opponentPoints -= loss;
            if (opponentPoints < 0)
                opponentPoints = 0;
            // The deltas are stored without sign; drawInfoPanel adds + or - according to the
            // result.
            myPointDelta = gain;
            opponentPointDelta = loss;
            state = 3;
        } else {
            GameApp.points -= loss;
            if (GameApp.points < 0)
                GameApp.points = 0;
            GameApp.sessionLosses++;
            GameApp.gamesPlayed++;
            enemyWins++;
            opponentPoints += gain;
            myPointDelta = loss;
            opponentPointDelta = gain;
            state = 4;
        }
        updateStatusText();
        GameCanvas.resetKeys(false);
    }

    /**
     * Spells arriving outside play are dropped; the rest join the queue used by own casts and
     * count toward magicsReceived.
     */
    final void queueMagic(int spellId) { // queue a spell code
        if (state == 1) { // only in-game
            pendingMagic.addElement(new StringBuffer().append("").append(spellId).toString());
            magicQueued = true;
            magicsReceived++;
        }
    }

    /**
     * Ignored outside play; the flag makes the next drawScore repaint the opponent bar.
     */
    final void setEnemyScore(short enemyScore) { // enemy score update
        if (state == 1) {
            this.enemyScore = enemyScore;
            needScoreRedraw = true;
        }
    }

    // ==================== Core Game Logic ====================

    private void resetMatch() { // reset all game state for new round
        myReady = false;
        peerReady = false;
        actionLocked = false;
        menuIndex = 0;
        detailText = "";
        uiPage = 1;
        // unload() sets every dirty flag so the new round repaints completely.
        unload();
        bestCombo = 0;
        magicsUsed = 0;
        magicsReceived = 0;
        turnStartTime = System.currentTimeMillis();
        entering = true;
        swapping = false;
        resolving = false;
        refilling = false;
        reshuffling = false;
        magicQueued = false;
        swapReverting = false;
        reverseActive = false;
        freezeActive = false;
        stoneActive = false;
        GameCanvas.resetKeys(false);
        entryFrame = 0;
        cursorBlinkFrame = 0;
        blinkFrame = 0;
        pulseFrame = 0;
        swapFrame = 0;
        resolveFrame = 0;
        dropFrame = 0;
        magicFrame = 0;
        selectorFrame = 0;
        reverseTimer = 0;
        freezeTimer = 0;
        stoneTimer = 0;
        pendingEffect = -1;
        magicSendFrame = 0;
        scoreSyncTimer = 0;
        scrollTick = 0;
        selectedSlot = 0;
        pendingSpellKind = -1;
        pendingSpellGroup = -1;
        magicFrame = 0;
        cursorCol = 3;
        cursorRow = 3;
        prevCursorCol = -1;
        prevCursorRow = -1;
        selCol = -1;
        selRow = -1;
        prevSelCol = -1;
        prevSelRow = -1;
        phraseIndex = 0;
        comboCount = 0;
        score = 0;
        enemyScore = 0;
        // Spells still queued from the last round are discarded and all five slots emptied.
        pendingMagic.removeAllElements();
        for (int i = 0; i < 5; i++)
            magicSlots[i] = -1;
        // The opening board must hold no ready-made run and at least one move; each retry draws
        // further numbers from the seeded generator.
        generateBoard();
        while (!hasPossibleMove())
            generateBoard();
        menuMode = 0;
    }

    /**
     * Tries moving each gem one step in each direction: checkMatch is asked whether that gem,
     * placed at the neighbour cell with its own old cell excluded, would complete a run of three.
     * The first hit returns true at once.
     */
    private boolean hasPossibleMove() { // check if any swap creates a match
        boolean found = false;
        int srcIdx = 0; // unused local
        for (int gy = 7; gy >= 0; gy--) {
            for (int gx = 7; gx >= 0; gx--) {
                byte gem = gems[gy][gx];
                for (int dir = 3; dir >= 0; dir--) {
                    switch (dir) {
                        case 0: // up
                            if (gy - 1 >= 0)
                                found = checkMatch(gem, gx, gy - 1, gx, gy, false);
                            break;
                        case 1: // down
                            if (gy + 1 < 8)
                                found = checkMatch(gem, gx, gy + 1, gx, gy, false);
                            break;
                        case 2: // left
                            if (gx - 1 >= 0)
                                found = checkMatch(gem, gx - 1, gy, gx, gy, false);
                            break;
                        case 3: // right
                            if (gx + 1 < 8)
                                found = checkMatch(gem, gx + 1, gy, gx, gy, false);
                            break;
                    }
                    if (found) return true;
                }
                if (found) return true;
            }
            if (found) return true;
        }
        return found;
    }

    /**
     * Rerolls the whole board until hasMatch finds no run, so a fresh board gives no free matches.
     */
    private void generateBoard() { // seeded random board generation
        randomizeGems();
        while (hasMatch())
            randomizeGems();
    }

    /**
     * Fills every cell with colour 0..6, the unsigned shift making nextInt non-negative before the
     * modulo, and clears spells and clear marks.
     */
    private void randomizeGems() { // deterministic gem seeding
        for (int y = 7; y >= 0; y--) {
            for (int x = 7; x >= 0; x--) {
                gems[y][x] = (byte) ((random.nextInt() >>> 1) % 7);
                spellGrid[y][x] = -1;
                cleared[y][x] = false;
            }
        }
    }

    /**
     * Tests each cell against its own colour with nothing excluded and no marking, so it only
     * reports whether any run of three exists.
     */
    private boolean hasMatch() { // scan board for existing matches
        for (int x = 7; x >= 0; x--) {
            for (int y = 7; y >= 0; y--) {
                if (checkMatch(gems[y][x], x, y, -1, -1, false))
                    return true;
            }
        }
        return false;
    }

    /**
     * Three tickers share scrollTick, and at most one of them advances per call, so the visible
     * one moves 13 pixels left every seventh call. The status line runs only when no message shows
     * and wraps to 101 once its right end passes x 29; with width 100 that happens after 14 steps,
     * at x -81.
     */
    private void updateScroll() {
        if (menuMode != 2 && topMessage.equals("") && bottomMessage.equals("")) {
            scrollTick++;
            if (scrollTick > 6) {
                scrollTick = 0;
                scrollX -= 13;
                if (scrollX - 29 <= -scrollWidth)
                    scrollX = 101;
                needStatusRedraw = true;
            }
        }
        // A top message scrolls only while no bottom message is active and is dropped from its
        // queue once past the left edge; when none is showing, the next queued one starts at x
        // 101.
        if (menuMode != 2 && !topMessage.equals("") && bottomMessage.equals("")) {
            scrollTick++;
            if (scrollTick > 6) {
                scrollTick = 0;
                topTickerX -= 13;
                if (topTickerX - 29 <= -topMessageWidth) {
                    topMessage = "";
                    topMessages.removeElementAt(0);
                }
                needTopMessage = true;
            }
        } else if (topMessage.equals("") && !topMessages.isEmpty()) {
            topMessage = (String) topMessages.elementAt(0);
            topMessageWidth = GameCanvas.font.stringWidth(topMessage);
            topTickerX = 101;
        }
        // Bottom messages are taken from messages and measured without their first character.
        if (menuMode != 2 && !bottomMessage.equals("")) {
            scrollTick++;
            if (scrollTick > 6) {
                scrollTick = 0;
                bottomTickerX -= 13;
                if (bottomTickerX - 29 <= -bottomMessageWidth) {
                    bottomMessage = "";
                    messages.removeElementAt(0);
                }
                needBottomMessage = true;
                return;
            }
        } else if (bottomMessage.equals("") && !messages.isEmpty()) {
            bottomMessage = (String) messages.elementAt(0);
            bottomMessageWidth = GameCanvas.font.stringWidth(bottomMessage
                    .substring(1));
            bottomTickerX = 101;
        }
    }

    /**
     * Called once own score reaches 200: stops play in state 2, turns the start time into elapsed
     * seconds and sends a command with bestCombo appended as decimal digits.
     */
    private void endMatch() { // player reached 200 points
        needScoreRedraw = true;
        pendingEffect = -1;
        turnStartTime = (System.currentTimeMillis() - turnStartTime) / 1000L;
        state = 2;
        GameApp.sendCommand(new StringBuffer().append("41010").append(bestCombo).toString());
    }

    /**
     * Once the stone timer passes 140, removes the 7 offset from every marked gem and marks any
     * runs that appear; if one did, resolving starts and comboCount rises. The returned resolving
     * flag makes stop() skip input for this tick.
     */
    private boolean applyStoneBurst() { // stone effect: release all marked gems
        if (stoneActive && stoneTimer > 140) {
            stoneTimer = 0;
            stoneActive = false;
            // Convert all marked gems (7+) back to color 0-6
            for (int y = 7; y >= 0; y--) {
                for (int x = 7; x >= 0; x--) {
                    if (gems[y][x] >= 7)
                        gems[y][x] -= 7;
                }
            }
            needBoardRedraw = true;
            // Check for newly formed matches
            for (int x = 7; x >= 0; x--) {
                for (int y = 7; y >= 0; y--) {
                    if (checkMatch(gems[y][x], x, y, -1, -1, true))
                        resolving = true;
                }
            }
            if (resolving)
                comboCount++;
        }
        return resolving;
    }

    /**
     * Handles the queue head in two steps: it decodes group (code / 100) and kind (code % 100)
     * once, then 37 ticks later applies the effect and drops the head. Code 302 is group 3, kind 2
     * and starts the reverse effect; code 101 shows banner 1 and adds 10 points; group 2 codes
     * only show banner 10 plus the kind.
     */
    private void processPendingMagic() {
        if (magicQueued) {
            // Both are -1 only between queue entries, so each code is decoded exactly once.
            if (pendingSpellKind == -1 && pendingSpellGroup == -1) {
                int code = Integer
                        .parseInt((String) pendingMagic.elementAt(0));
                pendingSpellKind = (byte) (code % 100);
                pendingSpellGroup = (byte) (code / 100);
                switch (pendingSpellGroup) {
                    case 1:
                        if (pendingSpellKind == 1)
                            pendingEffect = 1;
                        break;
                    case 2:
                        pendingEffect = (byte) (10 + pendingSpellKind);
                        break;
                    default:
                        break;
                }
            }
            magicFrame++;
            // The effect lands on the tick magicFrame passes 36, and the counter restarts for the
            // next entry.
            if (magicFrame > 36) {
                magicFrame = 0;
                switch (pendingSpellKind) {
                    case 0:
                        if (pendingSpellGroup == 3) {
                            stoneTimer = 0;
                            stoneActive = true;
                            pendingEffect = 0;
                        }
                        break;
                    case 1:
                        if (pendingSpellGroup == 1) {
                            // The bonus can itself finish the round.
                            score += 10;
                            if (score >= 200)
                                endMatch();
                        }
                        break;
                    case 2:
                        if (pendingSpellGroup == 3) {
                            reverseTimer = 0;
                            reverseActive = true;
                            pendingEffect = 2;
                        }
                        break;
                    case 3:
                        if (pendingSpellGroup == 3) {
                            freezeTimer = 0;
                            freezeActive = true;
                            pendingEffect = 3;
                        }
                        break;
                    case 4:
                        if (pendingSpellGroup == 3) {
                            reshuffling = true;
                            pendingEffect = 4;
                        }
                        break;
                    default:
                        break;
                }
                // Cleared so the next code is decoded on the following tick; magicQueued stays set
                // until the queue is empty.
                pendingSpellKind = -1;
                pendingSpellGroup = -1;
                pendingMagic.removeElementAt(0);
                if (pendingMagic.size() == 0)
                    magicQueued = false;
                needPortraitRedraw = true;
                needScoreRedraw = true;
            }
        }
    }

    /**
     * On its first frame, clears all running effects and deals a new playable board. It then
     * counts 17 frames of slide-out before switching to the entry slide, which repaints the buffer
     * with the new board.
     */
    private void reshuffleAnimation() {
        if (entryFrame == 0) {
            reverseActive = false;
            reverseTimer = 0;
            freezeActive = false;
            freezeTimer = 0;
            stoneActive = false;
            stoneTimer = 0;
            generateBoard();
            while (!hasPossibleMove())
                generateBoard();
        }
        entryFrame++;
        if (entryFrame > 16) {
            entryFrame = 0;
            reshuffling = false;
            entering = true;
            needBoardRedraw = true;
        }
    }

    /**
     * Counts the 17 frames of the slide-in drawn by drawEntryAnim; input stays off until it ends.
     */
    private void finishEntry() {
        entryFrame++;
        if (entryFrame > 16) {
            entryFrame = 0;
            entering = false;
        }
    }

    /**
     * The clear animation lasts 18 ticks: the first returns early, and the phase ends once
     * resolveFrame reaches 18. Then cleared cells become holes, gems above fall, and new random
     * gems fill the top before the refill phase starts. If the score has reached 200 by then, the
     * round ends instead.
     */
    private void collapseColumns() { // column fall animation after clear
        resolveFrame++;
        if (resolveFrame == 1) return; // skip first frame
        if (resolveFrame / 2 > 8) {
            resolveFrame = 0;
            resolving = false;
            if (score >= 200) {
                endMatch();
                return;
            }
            // columnDrops is rebuilt on every collapse for drawFallingGems.
            for (int x = 7; x >= 0; x--) {
                for (int y = 1; y >= 0; y--)
                    columnDrops[x][y] = 0;
            }
            // Scan each column for cleared cells
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    if (cleared[y][x]) {
                        gems[y][x] = -1;
                        cleared[y][x] = false;
                        columnDrops[x][0] = (byte) y;
                        columnDrops[x][1]++;
                    }
                }
            }
            // Gravity: shift non-cleared gems downward
            for (int y = 7; y >= 0; y--) {
                for (int x = 7; x >= 0; x--) {
                    if (gems[y][x] == -1) { // empty cell
                        int scanY = y - 1;
                        if (y == 0)
                            gems[y][x] = (byte) ((random.nextInt() >>> 1) % 7);
                        else {
                            while (scanY >= 0) {
                                if (gems[scanY][x] != -1) {
                                    gems[y][x] = gems[scanY][x];
                                    gems[scanY][x] = -1;
                                    if (spellGrid[scanY][x] != -1) {
                                        spellGrid[y][x] = spellGrid[scanY][x];
                                        spellGrid[scanY][x] = -1;
                                    }
                                    break;
                                }
                                if (scanY == 0) {
                                    gems[y][x] = (byte) ((random.nextInt() >>> 1) % 7);
                                    break;
                                }
                                scanY--;
                            }
                        }
                    }
                }
            }
            refilling = true;
            needBoardRedraw = true;
        }
    }

    /**
     * After five refill ticks, marks any runs the fall created. New runs raise comboCount (capped
     * at 9 and tracked in bestCombo) and restart resolving; otherwise the combo resets, and a
     * board with no move is replaced through the reshuffle phase.
     */
    private void resolveCascade() { // check for new matches after refill
        dropFrame++;
        if (dropFrame > 4) {
            dropFrame = 0;
            refilling = false;
            boolean foundNew = false;
            for (int x = 7; x >= 0; x--) {
                for (int y = 7; y >= 0; y--) {
                    if (checkMatch(gems[y][x], x, y, -1, -1, true))
                        foundNew = true;
                }
            }

            // Spell spawn roll: once comboCount reaches comboStart, the chance in percent is
            // (comboCount + 1 - comboStart) * comboChance; with comboStart 2, comboChance 10 and
            // comboCount 3, a roll below 20 places a spell.
            int rand;
            if (comboCount >= comboStart
                    && (rand = (random.nextInt() >>> 1) % 100) < (comboCount + 1 - comboStart)
                    * comboChance)
                placeRandomMagic();
            if (foundNew) {
                comboCount++;
                if (comboCount > 9)
                    comboCount = 9;
                if (comboCount > bestCombo)
                    bestCombo = comboCount;
                resolving = true; // chain reaction
            } else {
                comboCount = 0;
                // The loop regenerates until a move exists and sets reshuffling, whose first frame
                // deals yet another playable board.
                while (!hasPossibleMove()) { // no moves left, reshuffle
                    generateBoard();
                    reshuffling = true;
                }
            }
        }
    }

    /**
     * Does nothing while magic is off; otherwise draws random cells until one without a spell
     * turns up and stores kind 0..4 there.
     */
    private void placeRandomMagic() { // place random spell gem on board
        if (GameApp.magicEnabled) {
            int ry = (random.nextInt() >>> 1) % 8;
            int rx = (random.nextInt() >>> 1) % 8;
            while (spellGrid[ry][rx] != -1) {
                ry = (random.nextInt() >>> 1) % 8;
                rx = (random.nextInt() >>> 1) % 8;
            }
            int spell = (random.nextInt() >>> 1) % 5;
            spellGrid[ry][rx] = (byte) spell;
        }
    }

    /**
     * Moves both sprites 3 pixels per tick toward each other's cell and checks the move after 5
     * ticks. A move with no run is swapped back through a second animation with swapReverting set,
     * and only the end of that return clears the selection. A scoring move clears the selection
     * and raises comboCount.
     */
    private void animateSwap() { // gem swap animation
        if (animDir == 1) {
            animY1 -= 3;
            animY2 += 3;
        } else if (animDir == 2) {
            animY1 += 3;
            animY2 -= 3;
        } else if (animDir == 3) {
            animX1 -= 3;
            animX2 += 3;
        } else if (animDir == 4) {
            animX1 += 3;
            animX2 -= 3;
        }
        swapFrame++;
        if (swapFrame > 4) {
            swapFrame = 0;
            swapping = false;
            GameCanvas.resetKeys(false);
            if (!swapReverting) {
                // Both cells are checked with marking, since either moved gem may complete a run,
                // and they score at the comboCount from before this move.
                if (checkMatch(gems[cursorRow][cursorCol], cursorCol, cursorRow, -1, -1, true))
                    resolving = true;
                if (checkMatch(gems[selRow][selCol], selCol, selRow, -1, -1, true))
                    resolving = true;
                if (!resolving) { // no match, revert swap
                    swapReverting = true;
                    swapGems();
                } else {
                    selCol = -1;
                    selRow = -1;
                    comboCount++;
                }
            } else {
                selCol = -1;
                selRow = -1;
                swapReverting = false;
            }
        }
    }

    /**
     * Scans vertically and then horizontally from one cell. When the first scan has marked shared
     * cells, the second counts only the cells it adds, so the corner of a crossing pair of runs is
     * scored once.
     */
    private boolean checkMatch(int gemType, int startX, int startY, int excludeX, int excludeY,
                                boolean markForClear) {
        // Both scans always run: marking has side effects
        boolean found = false;
        if (scanMatch(gemType, startX, startY, excludeX, excludeY, false, markForClear))
            found = true;
        if (scanMatch(gemType, startX, startY, excludeX, excludeY, true, markForClear))
            found = true;
        return found;
    }

    /**
     * Grows a run of gemType outward from the start cell along one axis, stepping both ends
     * together until each meets another colour, the edge or the excluded cell. The start cell
     * counts whatever it holds, which lets hasPossibleMove test a gem at a cell it does not occupy
     * yet. Runs of 3 or more return true; when marking, they flag their cells, collect spells and
     * add newCount * (comboCount + 1), so three fresh cells at combo 2 add 9.
     */
    private boolean scanMatch(int gemType, int startX, int startY, int excludeX, // swap preview pos
                               int excludeY, boolean horizontal, boolean markForClear) {
        boolean found = false;
        boolean extendA = true;
        boolean extendB = true;
        // visited is local to this call, so only cells of this scan get flagged.
        boolean[][] visited = new boolean[8][8];
        int matchLen = 1; // current match length
        int newCount = 0; // cells about to be cleared
        // A cell already flagged by an earlier scan lengthens the run but adds no score.
        if (!cleared[startY][startX])
            newCount++;
        visited[startY][startX] = true;
        // Expand in both directions from start cell
        for (int step = 1; step < 8; step++) {
            if (horizontal) {
                if (extendA) {
                    int nx = startX - step;
                    if (nx >= 0 && gems[startY][nx] == gemType && (excludeX != nx || startY != excludeY)) {
                        matchLen++;
                        if (!cleared[startY][nx])
                            newCount++;
                        visited[startY][nx] = true;
                    } else {
                        extendA = false;
                    }
                }
                if (extendB) {
                    int nx = startX + step;
                    if (nx < 8 && gems[startY][nx] == gemType && (excludeX != nx || startY != excludeY)) {
                        matchLen++;
                        if (!cleared[startY][nx])
                            newCount++;
                        visited[startY][nx] = true;
                    } else {
                        extendB = false;
                    }
                }
            } else {
                if (extendA) {
                    int ny = startY - step;
                    if (ny >= 0 && gems[ny][startX] == gemType && (excludeX != startX || ny != excludeY)) {
                        matchLen++;
                        if (!cleared[ny][startX])
                            newCount++;
                        visited[ny][startX] = true;
                    } else {
                        extendA = false;
                    }
                }
                if (extendB) {
                    int ny = startY + step;
                    if (ny < 8 && gems[ny][startX] == gemType && (excludeX != startX || ny != excludeY)) {
                        matchLen++;
                        if (!cleared[ny][startX])
                            newCount++;
                        visited[ny][startX] = true;
                    } else {
                        extendB = false;
                    }
                }
            }
            if (!extendA && !extendB)
                break;
        }
        if (matchLen >= 3) {
            found = true;
            if (markForClear) {
                for (int y = 7; y >= 0; y--) {
                    for (int x = 7; x >= 0; x--) {
                        if (visited[y][x]) {
                            cleared[y][x] = true;
                            if (spellGrid[y][x] != -1) { // collect spell
                                addToMagicSlots(spellGrid[y][x]);
                                spellGrid[y][x] = -1;
                            }
                        }
                    }
                }
                score += newCount * (comboCount + 1);
                needScoreRedraw = true;
            }
        }
        return found;
    }

    /**
     * Stores the kind in the first free slot; with all five slots full the spell is discarded.
     */
    private void addToMagicSlots(int spellKind) { // add to first empty slot
        for (int i = 0; i < 5; i++) {
            if (magicSlots[i] == -1) {
                magicSlots[i] = (byte) spellKind;
                needSlotsRedraw = true;
                return;
            }
        }
    }

    /**
     * Advances the per-tick counters while playing: auto-cast of the first filled slot every 16
     * ticks, a score send every 101 ticks, the blink cycles read by the drawing code, and the
     * three effect timers.
     */
    private void tickTimers() { // animation & effect timers
        if (GameApp.autoMagic) { // auto-cast magic
            magicSendFrame++;
            if (magicSendFrame > 15) {
                magicSendFrame = 0;
                for (int i = 0; i < 5; i++) {
                    if (magicSlots[i] != -1) {
                        castMagicSlot(i);
                        break;
                    }
                }
            }
        }
        scoreSyncTimer++;
        if (scoreSyncTimer > 100) {
            scoreSyncTimer = 0;
            // The score is sent as one character whose code equals the score.
            GameApp.sendCommand(new StringBuffer().append("41030").append((char) score).toString()); // sync score
        }
        // Cycle lengths: cursor blink 11 ticks, selector blink 7, icon pulse 13 with iconFrame 0
        // for the first 6 and 1 for the rest, slot selector 11.
        cursorBlinkFrame++;
        if (cursorBlinkFrame > 10)
            cursorBlinkFrame = 0;
        blinkFrame++;
        if (blinkFrame > 6)
            blinkFrame = 0;
        pulseFrame++;
        if (pulseFrame > 12)
            pulseFrame = 0;
        if (pulseFrame >= 0 && pulseFrame < 6)
            iconFrame = 0;
        else
            iconFrame = 1;
        selectorFrame++;
        if (selectorFrame > 10)
            selectorFrame = 0;
        // Reverse and freeze each last 101 ticks from activation.
        if (reverseActive) {
            reverseTimer++;
            if (reverseTimer > 100) {
                reverseTimer = 0;
                reverseActive = false;
            }
        }
        if (freezeActive) {
            freezeTimer++;
            if (freezeTimer > 100) {
                freezeTimer = 0;
                freezeActive = false;
            }
        }
        if (stoneActive) {
            // Stone marks a plus shape only on the first tick of the effect. The centre is drawn
            // from 1..6 on each axis so all four neighbours exist. Adding 7 stops a cell matching
            // gems of its plain colour and blocks its selection until applyStoneBurst subtracts it
            // again.
            if (stoneTimer == 0) {
                int cx = (random.nextInt() >>> 1) % 6 + 1;
                int cy = (random.nextInt() >>> 1) % 6 + 1;
                while (gems[cy][cx] > 7) { // avoid duplicates
                    cx = (random.nextInt() >>> 1) % 6 + 1;
                    cy = (random.nextInt() >>> 1) % 6 + 1;
                }
                // Mark center + 4 neighbors
                if (gems[cy][cx] < 7)
                    gems[cy][cx] += 7;
                if (gems[cy + 1][cx] < 7)
                    gems[cy + 1][cx] += 7;
                if (gems[cy - 1][cx] < 7)
                    gems[cy - 1][cx] += 7;
                if (gems[cy][cx + 1] < 7)
                    gems[cy][cx + 1] += 7;
                if (gems[cy][cx - 1] < 7)
                    gems[cy][cx - 1] += 7;
                needBoardRedraw = true;
            }
            stoneTimer++;
        }
    }

    /**
     * Reads keys once per tick for the active menu. On the board, arrows move the cursor with
     * wrap-around, reversed while the reverse effect runs, and fire selects, swaps or reselects.
     * Freeze blocks all of that but not the soft keys, which open the magic slots or the phrase
     * list.
     */
    private void handleInput() {
        if (menuMode == 0) { // cursor movement & selection
            if (!freezeActive) {
                if (GameCanvas.keyUp || GameCanvas.keyDown || GameCanvas.keyLeft || GameCanvas.keyRight) {
                    // Remembers the old cursor cell so drawCursor can restore it from the board
                    // buffer, and restarts the blink so the new cell starts on its highlight
                    // frame.
                    prevCursorCol = cursorCol;
                    prevCursorRow = cursorRow;
                    cursorBlinkFrame = 0;
                }
                if (GameCanvas.keyUp) {
                    if (reverseActive) {
                        cursorRow++;
                        if (cursorRow > 7)
                            cursorRow = 0;
                    } else {
                        cursorRow--;
                        if (cursorRow < 0)
                            cursorRow = 7;
                    }
                } else if (GameCanvas.keyDown) {
                    if (reverseActive) {
                        cursorRow--;
                        if (cursorRow < 0)
                            cursorRow = 7;
                    } else {
                        cursorRow++;
                        if (cursorRow > 7)
                            cursorRow = 0;
                    }
                } else if (GameCanvas.keyLeft) {
                    if (reverseActive) {
                        cursorCol++;
                        if (cursorCol > 7)
                            cursorCol = 0;
                    } else {
                        cursorCol--;
                        if (cursorCol < 0)
                            cursorCol = 7;
                    }
                } else if (GameCanvas.keyRight) {
                    if (reverseActive) {
                        cursorCol--;
                        if (cursorCol < 0)
                            cursorCol = 7;
                    } else {
                        cursorCol++;
                        if (cursorCol > 7)
                            cursorCol = 0;
                    }
                } else if (GameCanvas.keyFire) {
                    // A first press selects the cursor gem unless it is stone-marked. A press on
                    // an adjacent unmarked gem swaps; on a distant one it moves the selection and
                    // keeps the old cell for repainting. A press on the selected cell itself does
                    // nothing.
                    if (selCol == -1 && selRow == -1) {
                        if (gems[cursorRow][cursorCol] < 7) {
                            selCol = cursorCol;
                            selRow = cursorRow;
                        }
                    } else if (selCol != cursorCol || selRow != cursorRow) {
                        if (gems[cursorRow][cursorCol] < 7) {
                            // Adjacent means one column apart in the same row or one row apart in
                            // the same column; diagonal and wrapped neighbours count as distant.
                            if ((selCol == cursorCol + 1 || selCol == cursorCol - 1) && selRow == cursorRow
                                    || (selRow == cursorRow + 1 || selRow == cursorRow - 1)
                                    && selCol == cursorCol) {
                                swapGems();
                            } else {
                                prevSelCol = selCol;
                                prevSelRow = selRow;
                                selCol = cursorCol;
                                selRow = cursorRow;
                            }
                        }
                    }
                }
            }
            if (GameCanvas.keyLeftSoft) {
                if (GameApp.autoMagic) {
                    GameCanvas.showPopup("\u5f53\u524d\u8bbe\u7f6e\u4e3a\u81ea\u52a8\u53d1\u9001\u9b54\u6cd5!\u4e0d\u80fd\u624b\u52a8\u53d1\u9001!", (byte) 1);
                    return;
                }
                menuMode = 1; // magic slot menu

                // Preselects the first filled slot; if all are empty, the previous selectedSlot
                // stays.
                for (int i = 0; i < magicSlots.length; i++) {
                    if (magicSlots[i] != -1) {
                        selectedSlot = (byte) i;
                        break;
                    }
                }

                needButtonsRedraw = true;
                needSlotsRedraw = true;
                return;
            }
            if (GameCanvas.keyRightSoft) {
                menuMode = 2;
                needButtonsRedraw = true;
                return;
            }
        } else if (menuMode == 2) { // phrase list
            // The phrase index stops at both ends instead of wrapping.
            if (GameCanvas.keyLeft) {
                phraseIndex--;
                if (phraseIndex < 0) {
                    phraseIndex = 0;
                    return;
                }
            } else if (GameCanvas.keyRight) {
                phraseIndex++;
                if (phraseIndex > phrases.length - 1) {
                    phraseIndex = (byte) (phrases.length - 1);
                    return;
                }
            } else {
                if (GameCanvas.keyFire || GameCanvas.keyLeftSoft) {
                    // Sends the chosen phrase index as a single character and closes the list.
                    GameApp.sendCommand(new StringBuffer().append("41100").append((char) phraseIndex).toString());
                    menuMode = 0;
                    needButtonsRedraw = true;
                    return;
                }

                if (GameCanvas.keyRightSoft) {
                    menuMode = 0;
                    needButtonsRedraw = true;
                    return;
                }
            }
        } else if (menuMode == 1) { // magic slot selection
            // Key codes 49..53, the standard MIDP codes for keys 1 to 5, cast slots 0..4 directly.
            if (GameCanvas.lastKeyCode == 49) {
                castMagicSlot(0);
                return;
            } else if (GameCanvas.lastKeyCode == 50) {
                castMagicSlot(1);
                return;
            } else if (GameCanvas.lastKeyCode == 51) {
                castMagicSlot(2);
                return;
            } else if (GameCanvas.lastKeyCode == 52) {
                castMagicSlot(3);
                return;
            } else if (GameCanvas.lastKeyCode == 53) {
                castMagicSlot(4);
                return;
            } else if (GameCanvas.keyUp) {
                // Up and down wrap over the five slots and restart the selector blink.
                selectedSlot--;
                if (selectedSlot < 0)
                    selectedSlot = 4;
                selectorFrame = 0;
                return;
            } else if (GameCanvas.keyDown) {
                selectedSlot++;
                if (selectedSlot > 4)
                    selectedSlot = 0;
                selectorFrame = 0;
                return;
            } else if (GameCanvas.keyFire) {
                castMagicSlot(selectedSlot);
                return;
            } else if (GameCanvas.keyLeftSoft) {
                castMagicSlot(selectedSlot);
                return;
            } else if (GameCanvas.keyRightSoft) {
                menuMode = 0;
                needButtonsRedraw = true;
                needSlotsRedraw = true;
            }
        }
    }

    /**
     * Casting a filled slot sends a command and queues a local code. Kind 1 queues 101, the
     * 10-point bonus, and sends character 401; any other kind k queues 200 + k, a banner only, and
     * sends 300 + k. An empty slot casts nothing, but the menu still closes.
     */
    private void castMagicSlot(int slotIdx) {
        if (magicSlots[slotIdx] != -1) {
            int spellCode = 0; // local spell code
            if (magicSlots[slotIdx] == 1) {
                spellCode = 100 + magicSlots[slotIdx];
                GameApp.sendCommand(new StringBuffer().append("41040").append((char) (400 + magicSlots[slotIdx])).toString());
            } else {
                spellCode = 200 + magicSlots[slotIdx];
                GameApp.sendCommand(new StringBuffer().append("41040").append((char) (300 + magicSlots[slotIdx])).toString());
            }
            pendingMagic.addElement(new StringBuffer().append("").append(spellCode).toString());
            magicSlots[slotIdx] = -1;
            magicQueued = true;
            magicsUsed++;
        }
        menuMode = 0;
        needButtonsRedraw = true;
        needSlotsRedraw = true;
    }

    /**
     * Exchanges gems and spells of the cursor and selected cells at once, then starts the
     * animation from the cursor cell toward the selected one; animateSwap checks the result after
     * 5 ticks. Calling it again on the same pair undoes the exchange.
     */
    private void swapGems() { // swap two adjacent gems with animation
        swapGemA = gems[cursorRow][cursorCol];
        swapGemB = gems[selRow][selCol];
        gems[cursorRow][cursorCol] = swapGemB;
        gems[selRow][selCol] = swapGemA;
        byte tmp = spellGrid[cursorRow][cursorCol];
        byte tmp2 = spellGrid[selRow][selCol];
        spellGrid[cursorRow][cursorCol] = tmp2;
        spellGrid[selRow][selCol] = tmp;
        // Animation: pixel positions within board coordinates
        animX1 = 3 + cursorCol * 12 + 2;
        animY1 = 1 + cursorRow * 12 + 2;
        animX2 = 3 + selCol * 12 + 2;
        animY2 = 1 + selRow * 12 + 2;
        // Determine direction for multi-frame animation
        if (animX1 == animX2 && animY1 > animY2)
            animDir = 1; // swap up
        else if (animX1 == animX2 && animY1 < animY2)
            animDir = 2; // swap down
        else if (animY1 == animY2 && animX1 > animX2)
            animDir = 3; // swap left
        else if (animY1 == animY2 && animX1 < animX2)
            animDir = 4; // swap right
        swapping = true;
        needBoardRedraw = true;
    }

    // ==================== Drawing Methods ====================

    private static void drawWaitingBox(Graphics g) {
        g.setColor(16777215);
        g.fillRect(5, 18, 96, 20);
        g.setColor(3355443);
        g.drawRect(5, 18, 95, 19);
        GameCanvas.drawOutlinedLabel(g, 16777215, 26316, 26316, "", 53, 28, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Page 3 shows both heads, ready marks, names and the two rematch buttons; pages 1 and 2 show
     * the round result and the match statistics under a header chosen by isWin.
     */
    private void drawInfoPanel(Graphics g, boolean isWin) {
        g.setClip(0, 0, 128, 128);
        if (uiPage == 3) {
            // Ready/waiting screen
            drawPanelHeader(g, 3);
            int cHeight = 0;
            int bottom = 0;
            int yPos = 28;
            int left = 0;
            GameCanvas.drawImageClipped(g, headImage, 6, 28, 20, 20, 0);
            if (myReady)
                g.drawImage(readyImage, 17, 26, 0);
            GameCanvas.drawImageClipped(g, headImage, 6, 55, 20, 20, 1);
            if (peerReady)
                g.drawImage(readyImage, 17, 53, 0);
            g.setColor(3355443);
            if (!GameApp.clubTag.equals("")) {
                g.drawString(new StringBuffer().append("=")
                        .append(GameApp.clubTag).append("=").toString(), 29, 28, 0);
                // A club tag takes the first line and pushes the nickname down one line.
                yPos += GameCanvas.fontHeight;
            }
            g.drawString(GameApp.nickname, 29, yPos, 0);
            int sep;
            // A name containing = after its first character is split after that =, so =A=B is
            // drawn as =A= above B.
            if ((sep = opponentName.indexOf("=", 1)) != -1) {
                g.drawString(opponentName.substring(0, sep + 1), 29, 55, 0);
                yPos = 55 + GameCanvas.fontHeight;
                g.drawString(opponentName.substring(sep + 1), 29, yPos, 0);
            } else {
                g.drawString(opponentName, 29, 55, 0);
            }
            String msg = "";
            if (myReady)
                msg = "";
            int fillCol = 0;
            int textCol = 0;
            int borderCol = 0;
            for (int i = 0; i < 2; i++) {
                // The button at menuIndex gets the highlight colours and a border colour; the
                // other passes -1 as its border.
                if (i == menuIndex) {
                    fillCol = 11630;
                    textCol = 2584275;
                    borderCol = 16777215;
                } else {
                    fillCol = 7842550;
                    textCol = 1925570;
                    borderCol = -1;
                }
                if (i == 0)
                    GameCanvas.drawTag(g, msg, 63, 83, 6291882, borderCol, 4293601,
                            fillCol, textCol, 2);
                else
                    GameCanvas.drawTag(g, "", 65, 83, 6291882,
                            borderCol, 4293601, fillCol, textCol, 1);
            }
            // The waiting image shows while a request is still waiting for its reply.
            if (actionLocked)
                g.drawImage(waitingImage, 59, 88, 0);
        } else {
            // Win/loss detail screen
            Object colorA = null;
            Object colorB = null;
            String gainStr;
            String lossStr;
            if (isWin) {
                drawPanelHeader(g, 1);
                gainStr = new StringBuffer().append("+").append(myPointDelta).toString();
                lossStr = new StringBuffer().append("-").append(opponentPointDelta).toString();
            } else {
                drawPanelHeader(g, 2);
                gainStr = new StringBuffer().append("-").append(myPointDelta).toString();
                lossStr = new StringBuffer().append("+").append(opponentPointDelta).toString();
            }
            if (uiPage == 1) {
                // Detailed stats
                int gainX = 0;
                int lossX = 0;
                int col1X = 0;
                int headerW = 0;
                GameCanvas.drawImageClipped(g, headImage, 45, 28, 20, 20, 0);
                GameCanvas.drawImageClipped(g, headImage, 88, 28, 20, 20, 1);
                g.setColor(3355443);
                g.drawString("", 6, 52, 0);
                g.drawString(gainStr, 45, 52, 0);
                g.drawString(lossStr, 88, 52, 0);
                int yPos = 52 + GameCanvas.fontHeight;
                g.drawString("", 6, yPos, 0);
                g.drawString(new StringBuffer().append("")
                        .append(GameApp.points).toString(), 45, yPos, 0);
                g.drawString(new StringBuffer().append("")
                        .append(opponentPoints).toString(), 88, yPos, 0);
                yPos += GameCanvas.fontHeight;
                g.drawString("", 6, yPos, 0);
                g.drawString(new StringBuffer().append("").append(myWins)
                        .toString(), 45, yPos, 0);
                g.drawString(new StringBuffer().append("").append(enemyWins)
                        .toString(), 88, yPos, 0);
                yPos = yPos + GameCanvas.fontHeight;
                if (!detailText.equals("")) {
                    g.setColor(16711680);
                    g.drawString(detailText, 6, yPos, 0);
                }
            } else {
                // Post-game stats
                int uy = 0; // unused y
                g.setColor(26316);
                g.drawString("", 64, 27, Graphics.HCENTER | Graphics.TOP);
                int yPos = 27 + GameCanvas.fontHeight;
                g.setColor(3355443);
                // turnStartTime holds seconds by now: 125 is shown as 2 and 5.
                int mins = (int) (turnStartTime / 60L);
                int secs = (int) (turnStartTime % 60L);
                g.drawString(new StringBuffer().append("")
                        .append(mins).append("").append(secs)
                        .append("").toString(), 6, yPos, 0);
                yPos += GameCanvas.fontHeight;
                g.drawString(new StringBuffer().append("")
                        .append(bestCombo).append("").toString(), 6, yPos, 0);
                yPos += GameCanvas.fontHeight;
                g.drawString(new StringBuffer().append("")
                        .append(magicsUsed).append("").toString(), 6, yPos, 0);
                yPos += GameCanvas.fontHeight;
                g.drawString(new StringBuffer().append("\u5bf9\u624b\u4f7f\u7528\u9b54\u6cd5: ")
                        .append(magicsReceived).append("").toString(), 6, yPos, 0);
            }
        }
        GameCanvas.resetClip(g);
    }

    /**
     * Paints the full-screen frame and title bars; types 1 and 2 also draw the info icon box at
     * bottom right, type 3 does not, and each type has its own title colour.
     */
    private static void drawPanelHeader(Graphics g, int type) {
        String title = null;
        int titleCol = 0;
        switch (type) {
            case 1:
                title = "";
                titleCol = 16711680;
                break;
            case 2:
                title = "";
                titleCol = 39219;
                break;
            case 3:
                title = "";
                titleCol = 26316;
                break;
            default:
                break;
        }
        GameCanvas.drawPanel(g, 0, 0, 128, 128, 16777215, -1, -1);
        g.setColor(8048635);
        g.fillRect(3, 3, 122, 22);
        g.fillRect(3, 115, 122, 10);
        if (type != 3) {
            g.setColor(7842550);
            g.fillRect(111, 116, 11, 1);
            g.fillRect(111, 116, 1, 7);
            g.setColor(1925570);
            g.fillRect(111, 123, 11, 1);
            g.fillRect(121, 116, 1, 7);
            GameCanvas.drawImageClipped(g, GameCanvas.infoIcon, 110, 114, 12, 12, 3);
        }
        GameCanvas.drawOutlinedLabel(g, titleCol, 16777215, 16777215, title, 64, 14, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Keeps the effect banner over the score area while its effect is pending, then clears it and
     * asks drawScore to repaint the covered bars. The bonus banner (1) lasts until its queue entry
     * is done; other banners show during entry or reshuffle, while spells are queued, or on the
     * first tick of a timed effect, and end once no timed effect runs.
     */
    private void drawMagicBanner(Graphics g) {
        if (pendingEffect != -1) {
            if (pendingEffect == 1) {
                if (magicFrame == 1 || magicQueued) {
                    drawMagicLabel(g, pendingEffect);
                } else if (magicFrame == 0) {
                    pendingEffect = -1;
                    needScoreRedraw = true;
                }
            } else if (entering || reshuffling
                    || magicQueued || reverseActive && reverseTimer == 1
                    || freezeActive && freezeTimer == 1 || stoneActive && stoneTimer == 1)
                drawMagicLabel(g, pendingEffect);
            else if (!reverseActive && !freezeActive && !stoneActive) {
                pendingEffect = -1;
                needScoreRedraw = true;
            }
        }
    }

    /**
     * Types 10 and above are own casts: they share one background and are mapped back to kind 0..4
     * for the text; type 1 and the rest get two other backgrounds.
     */
    private static void drawMagicLabel(Graphics g, int type) {
        if (type >= 10) {
            g.setColor(39372);
            type -= 10;
        } else if (type == 1) {
            g.setColor(5363200);
        } else {
            g.setColor(14032128);
        }
        g.fillRect(25, 99, 78, 14);
        g.setColor(3355443);
        g.drawRect(25, 99, 77, 13);
        String text = null;
        switch (type) {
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
            default:
                break;
        }
        g.setColor(16777215);
        g.setClip(25, 99, 78, 14);
        g.drawString(text, 64, 100, Graphics.HCENTER | Graphics.TOP);
        GameCanvas.resetClip(g);
    }

    /**
     * Draws one frame of a horizontal strip: the clip is the w by h box and the strip is shifted
     * left by frame * w. With doClip the box is kept between rows 2 and 97 of the board. Frames
     * above 27 become frame / 4 + 21, so marked gem 7 (frame 28) stays at 28 and marked gem 13
     * (frame 52) uses 34. The old clip is restored afterwards.
     */
    private static void drawClippedImage(Graphics g, Image img, int x, int y, int w, int h, int frame,
            boolean doClip) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        int frameOffset = frame;
        if (doClip && y < 2)
            g.setClip(x, 2, w, h);
        else if (doClip && y + h > 97)
            g.setClip(x, y, w, h - (y + h - 97));
        else
            g.setClip(x, y, w, h);
        if (frame > 27)
            frameOffset = frameOffset / 4 + 21;
        g.drawImage(img, x - frameOffset * w, y, 0);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * For own casts (banner 10 and above), shows the banner on the first frame of the queued spell
     * and clears it when magicFrame is back at 0.
     */
    private void drawMagicEffect(Graphics g) {
        if (magicQueued && pendingEffect >= 10) {
            if (magicFrame == 1) {
                drawMagicLabel(g, pendingEffect);
            } else if (magicFrame == 0) {
                pendingEffect = -1;
                needScoreRedraw = true;
            }
        }
    }

    /**
     * Redraws both heads only when flagged: this side at x 3 with frame 0, the opponent at x 105
     * with frame 1.
     */
    private void drawPortraits(Graphics g) {
        if (needPortraitRedraw) {
            needPortraitRedraw = false;
            drawPortrait(g, 0, 0, true);
            drawPortrait(g, 0, 0, false);
        }
    }

    /**
     * Clears a 24x22 box at the bottom edge and draws the chosen head frame shifted by srcX and
     * srcY.
     */
    private void drawPortrait(Graphics g, int srcX, int srcY,
            boolean isMine) {
        int ox = 0; // offset x
        int oy = 0; // offset y
        int headFrame = 0;
        int px;
        if (isMine) {
            px = 3;
        } else {
            px = 105;
            headFrame = 1;
        }
        g.setClip(px - 2, 99, 24, 22);
        g.setColor(14481151);
        g.fillRect(px - 2, 99, 24, 22);
        GameCanvas.drawImageClipped(g, headImage, px + srcX, 100 + srcY, 20, 20, headFrame);
    }

    /**
     * Soft key labels use frames 0 and 1 on the board and frames 2 and 3 while a menu is open.
     */
    private void drawButtons(Graphics g) {
        if (needButtonsRedraw) {
            needButtonsRedraw = false;
            if (menuMode == 0) {
                GameCanvas.drawImageClipped(g, buttonImage, 0, 121, 24, 7, 0);
                GameCanvas.drawImageClipped(g, buttonImage, 104, 121, 24, 7, 1);
            } else if (menuMode == 1 || menuMode == 2) {
                GameCanvas.drawImageClipped(g, buttonImage, 0, 121, 24, 7, 2);
                GameCanvas.drawImageClipped(g, buttonImage, 104, 121, 24, 7, 3);
            }
        }
    }

    /**
     * Repaints the five slot icons at 12-pixel steps down the right edge. While the slot menu is
     * open, the selected slot is outlined for selectorFrame 0..4 and the flag is set again, so the
     * panel repaints each frame and blinks.
     */
    private void drawSlots(Graphics g) {
        if (needSlotsRedraw) {
            needSlotsRedraw = false;
            g.setClip(110, 3, 12, 60);
            g.drawImage(backgroundImage, 0, 0, 0);
            int topY = 4;
            for (int i = 0; i < 5; i++) {
                if (magicSlots[i] != -1)
                    GameCanvas.drawImageClipped(g, magicImage, 111, topY, 9, 9,
                            magicSlots[i]);
                topY += 12;
            }
            GameCanvas.resetClip(g);
            if (menuMode == 1) {
                if (selectorFrame >= 0 && selectorFrame < 5) {
                    g.setColor(16711680);
                    g.drawRect(110, 3 + selectedSlot * 12, 10, 10);
                }
                needSlotsRedraw = true;
            }
        }
    }

    /**
     * Overlays each spell icon on its cell with frame kind * 2 + iconFrame, so icons alternate
     * between two frames.
     */
    private void drawMagicMarks(Graphics g) {
        int px = 9;
        int py = 5;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                if (spellGrid[y][x] != -1)
                    GameCanvas.drawImageClipped(g, magicSmallImage, px, py, 8, 8,
                            spellGrid[y][x] * 2 + iconFrame);
                px += 12;
            }
            px = 9;
            py += 12;
        }
    }

    /**
     * Reshuffle slide-out: the old board image moves down 6 pixels per frame over fresh background
     * and is clipped from its new top edge.
     */
    private void drawExitAnim(Graphics g) {
        g.setClip(3, 1, 100, 98);
        g.drawImage(backgroundImage, 0, 0, 0);
        g.setClip(3, 1 + entryFrame * 6 + 1, 100, 100 - entryFrame * 6 - 4);
        g.drawImage(boardBuffer, 3, 1 + entryFrame * 6, 0);
        GameCanvas.resetClip(g);
    }

    /**
     * Repaints both bars so that 200 points fill 76 pixels (100 points give 38), unless an effect
     * banner covers the area. Then it prints the own score digit by digit from the number strip.
     */
    private void drawScore(Graphics g) {
        if (needScoreRedraw) {
            needScoreRedraw = false;
            if (pendingEffect == -1) {
                g.setClip(23, 99, 82, 14);
                g.drawImage(backgroundImage, 0, 0, 0);
                GameCanvas.resetClip(g);
                g.setColor(16711382);
                g.fillRect(26, 102, 76, 2);
                g.setColor(6542842);
                int myBar;
                if ((myBar = score * 76 / 200) > 76)
                    myBar = 76;
                g.fillRect(26, 102, myBar, 2);
                g.setColor(16711382);
                g.fillRect(26, 108, 76, 2);
                g.setColor(16686750);
                int enBar;
                if ((enBar = enemyScore * 76 / 200) > 76)
                    enBar = 76;
                g.fillRect(26, 108, enBar, 2);
            }
            g.setColor(14481151);
            g.fillRect(107, 75, 15, 7);
            // Clamps the score field itself, not only what is shown.
            if (score > 200)
                score = 200;
            String scoreStr;
            int len = (scoreStr = new StringBuffer().append("").append(score).toString()).length();
            int sx = 107;
            for (int i = 0; i < len; i++) {
                GameCanvas.drawImageClipped(g, numberImage, sx, 75, 5, 7,
                        Integer.parseInt(scoreStr.substring(i, i + 1)));
                sx += 5;
            }
        }
    }

    /**
     * Slide-in: at entryFrame f the buffer is drawn (16 - f) * 6 pixels above its place and
     * clipped to the top f * 6 + 1 rows, so at frame 16 it sits at y 1.
     */
    private void drawEntryAnim(Graphics g) {
        g.setClip(3, 1, 100, 98);
        g.drawImage(backgroundImage, 0, 0, 0);
        g.setClip(3, 1, 100, entryFrame * 6 + 1);
        g.drawImage(boardBuffer, 3, 1 - (16 - entryFrame) * 6, 0);
        GameCanvas.resetClip(g);
    }

    /**
     * Draws each column from row 0 down to its lowest cleared row, lifted by (4 - dropFrame) *
     * count * 3 pixels so the gems settle as dropFrame reaches 4; two cleared cells at dropFrame 1
     * lift them 18 pixels. Columns without clears have count 0 and lowest row 0, so they draw
     * nothing.
     */
    private void drawFallingGems(Graphics g) {
        int px = 5;
        int py = 2;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                if (y <= columnDrops[x][0] && (y > 0 || columnDrops[x][1] >= 1)) {
                    g.setClip(px, py, 12, 12);
                    g.drawImage(backgroundImage, 0, 0, 0);
                    drawClippedImage(g, animalImage, px - 2, py - 3 - (4 - dropFrame) * columnDrops[x][1] * 3, 16,
                                     17, gems[y][x] * 4, true);
                    if (spellGrid[y][x] != -1)
                        drawClippedImage(g, magicSmallImage, px + 6 - 2,
                                         py - 1 - (4 - dropFrame) * columnDrops[x][1] * 3 + 4, 8, 8,
                                         spellGrid[y][x] * 2 + iconFrame, true);
                }
                py += 12;
            }
            py = 2;
            px += 12;
        }
        GameCanvas.resetClip(g);
    }

    /**
     * fc = resolveFrame / 2 picks the stage: 0..5 play the cleared gems' frames, capped at 3, and
     * from 6 the combo digit frames comboCount * 3 + fc - 6 replace them. Cleared cells are erased
     * to background first, and at stage 6 the board buffer is drawn again beneath them.
     */
    private void drawResolveEffect(Graphics g) {
        int fc;
        if ((fc = resolveFrame / 2) == 6)
            g.drawImage(boardBuffer, 3, 1, 0);
        int px = 5;
        int py = 2;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                if (cleared[y][x]) {
                    g.setClip(px, py, 12, 12);
                    g.drawImage(backgroundImage, 0, 0, 0);
                }
                px += 12;
            }
            px = 5;
            py += 12;
        }
        GameCanvas.resetClip(g);
        int px2 = 3;
        int py2 = -1;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                if (cleared[y][x]) {
                    if (fc >= 0 && fc <= 5) {
                        int drawFc = fc;
                        if (drawFc > 3)
                            drawFc = 3;
                        drawClippedImage(g, animalImage, px2, py2, 16, 17,
                                gems[y][x] * 4 + drawFc, true);
                    } else {
                        GameCanvas.drawImageClipped(g, gameNumImage, px2 + 2, py2 + 3,
                                12, 12, comboCount * 3 + fc - 6);
                    }
                }
                px2 += 12;
            }
            px2 = 3;
            py2 += 12;
        }
    }

    /**
     * Erases both cells and draws the two moving sprites; since spells were already exchanged, the
     * icon travelling with the cursor's old gem is read from the selected cell.
     */
    private void drawSwapAnim(Graphics g) {
        g.setClip(3 + selCol * 12 + 2, 1 + selRow * 12 + 1, 12, 12);
        g.drawImage(backgroundImage, 0, 0, 0);
        g.setClip(3 + cursorCol * 12 + 2, 1 + cursorRow * 12 + 1, 12, 12);
        g.drawImage(backgroundImage, 0, 0, 0);
        drawClippedImage(g, animalImage, animX1 - 2, animY1 - 3 - 1, 16, 17, swapGemA * 4, true);
        if (spellGrid[selRow][selCol] != -1)
            GameCanvas.drawImageClipped(g, magicSmallImage, animX1 + 6 - 2, animY1 + 4 - 2, 8, 8,
                               spellGrid[selRow][selCol] * 2 + iconFrame);
        drawClippedImage(g, animalImage, animX2 - 2, animY2 - 3 - 1, 16, 17, swapGemB * 4, true);
        if (spellGrid[cursorRow][cursorCol] != -1)
            GameCanvas.drawImageClipped(g, magicSmallImage, animX2 + 6 - 2, animY2 + 4 - 2, 8, 8,
                               spellGrid[cursorRow][cursorCol] * 2 + iconFrame);
        GameCanvas.resetClip(g);
    }

    /**
     * Highlights the selected cell, using frame gem * 4 + 1 for 5 of every 11 ticks and gem * 4
     * otherwise, after restoring a previously selected cell and its spell icon from the board
     * buffer.
     */
    private void drawSelectedGem(Graphics g) {
        if (selCol != -1 && selRow != -1) {
            int sdx = 0;
            int sdy = 0;
            if (prevSelCol != -1 && prevSelRow != -1) {
                int ox = 3 + prevSelCol * 12 + 2;
                int oy = 1 + prevSelRow * 12 + 1;
                g.setClip(ox, oy, 12, 12);
                g.drawImage(boardBuffer, 3, 1, 0);
                if (spellGrid[prevSelRow][prevSelCol] != -1)
                    GameCanvas.drawImageClipped(g, magicSmallImage, ox - 2 + 6, oy - 1 + 4, 8, 8,
                                       spellGrid[prevSelRow][prevSelCol] * 2 + iconFrame);
                GameCanvas.resetClip(g);
                prevSelCol = -1;
                prevSelRow = -1;
            }
            int px = 3 + selCol * 12 + 2;
            int py = 1 + selRow * 12 + 1;
            g.setColor(16711382);
            g.fillRect(px, py, 12, 12);
            int imgIdx = 0;
            if (cursorBlinkFrame >= 0 && cursorBlinkFrame < 5)
                imgIdx = gems[selRow][selCol] * 4 + 1;
            else
                imgIdx = gems[selRow][selCol] * 4;
            drawClippedImage(g, animalImage, px - 2, py - 3, 16, 17, imgIdx, true);
            if (spellGrid[selRow][selCol] != -1)
                GameCanvas.drawImageClipped(g, magicSmallImage, px - 2 + 6, py - 1 + 4, 8, 8,
                                   spellGrid[selRow][selCol] * 2 + iconFrame); // dx=6,dy=4 with 8x8
        }
    }

    /**
     * Restores the cell the cursor left, over a 16x20 area that covers the sprite overhang, and
     * redraws the selection if it was there. Then it repaints the current cell with its blink
     * frame and spell icon. The selector blinks over 7 ticks, holds still while frozen, becomes
     * two rectangles under the reverse effect, and is hidden while a menu is open.
     */
    private void drawCursor(Graphics g) {
        int sdx = 0;
        int sdy = 0;
        if (prevCursorCol != -1 && prevCursorRow != -1) {
            int ox = 3 + prevCursorCol * 12 + 2;
            int oy = 1 + prevCursorRow * 12 + 1;
            g.setClip(ox - 2, oy - 3, 16, 20);
            g.drawImage(boardBuffer, 3, 1, 0);
            if (spellGrid[prevCursorRow][prevCursorCol] != -1)
                GameCanvas.drawImageClipped(g, magicSmallImage, ox - 2 + 6, oy - 1 + 4, 8, 8,
                                   spellGrid[prevCursorRow][prevCursorCol] * 2 + iconFrame); // dx=6,dy=4 with 8x8
            GameCanvas.resetClip(g);
            if (prevCursorCol == selCol && prevCursorRow == selRow)
                drawSelectedGem(g);
            prevCursorCol = -1;
            prevCursorRow = -1;
        }
        g.setClip(3 + cursorCol * 12 + 2 - 2, 1 + cursorRow * 12 + 1 - 3, 16, 18);
        g.drawImage(boardBuffer, 3, 1, 0);
        GameCanvas.resetClip(g);
        int px = 3 + cursorCol * 12 + 2;
        int py = 1 + cursorRow * 12 + 1;
        if (selCol != -1 && selRow != -1) {
            g.setColor(16711382);
            g.fillRect(px, py, 12, 12);
        }
        int imgIdx = 0;
        if (cursorBlinkFrame >= 0 && cursorBlinkFrame < 5)
            imgIdx = gems[cursorRow][cursorCol] * 4 + 1;
        else
            imgIdx = gems[cursorRow][cursorCol] * 4;
        drawClippedImage(g, animalImage, px - 2, py - 3, 16, 17, imgIdx, true);
        if (spellGrid[cursorRow][cursorCol] != -1)
            GameCanvas.drawImageClipped(g, magicSmallImage, px - 2 + 6, py - 1 + 4, 8, 8,
                               spellGrid[cursorRow][cursorCol] * 2 + iconFrame); // dx=6,dy=4 with 8x8
        int selImg = 0;
        if (blinkFrame >= 0 && blinkFrame < 3)
            selImg = 0;
        else
            selImg = 1;
        if (freezeActive)
            selImg = 0;
        if (menuMode == 0) {
            if (reverseActive) {
                g.setColor(16777215);
                g.drawRect(px + 1, py + 1, 9, 9);
                g.drawRect(px, py, 11, 11);
            } else {
                GameCanvas.drawImageClipped(g, selectorImage, px - 1, py - 1, 14, 14, selImg);
            }
        }
    }

    /**
     * Rebuilds the idle board image: the background is drawn at (-3, -1) so the buffer lines up
     * with its screen position (3, 1), and every gem uses its first frame without board clipping.
     * The buffer is then copied to the screen.
     */
    private void drawBoardBuffer(Graphics g) {
        boardGraphics.drawImage(backgroundImage, -3, -1, 0);
        int px = 2;
        int py = 1;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                drawClippedImage(boardGraphics, animalImage, px - 2, py - 3, 16,
                                 17, gems[y][x] * 4, false);
                px += 12;
            }
            px = 2;
            py += 12;
        }
        g.drawImage(boardBuffer, 3, 1, 0);
    }
}
