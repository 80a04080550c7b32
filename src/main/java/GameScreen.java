/*
 * Runs one head-to-head tile-matching round and the result screens that follow it. The board is a
 * 10x10 byte grid whose outer ring is -1, and play happens on the inner 8x8. stop() is the
 * per-tick driver: state 0 builds a board, state 1 runs animations, input, timers and magic
 * events, and states 3 and 4 step through the result pages. paint() draws by the same state and by
 * the dirty flags that stop() and its helpers set. The package methods take server data in,
 * GameApp.sendCommand sends data out, and update() must allocate the arrays before stop() or
 * paint() touch them.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 该屏幕为游戏功能处理屏幕
 */
public final class GameScreen extends BaseScreen
{
    /**
     * Screen state: -1 inactive (set by start), 0 build a new board on the next tick, 1 playing, 2
     * waiting after own energy reached 64, 3 won result, 4 lost result.
     */
    private byte state = -1;
    /**
     * Input mode during play: 0 moves the board cursor, 1 picks a magic slot, 2 browses the choice
     * list that paint() shows in the banner strip.
     */
    private byte subState;
    // 随机数构造器
    private Random random;

    private Image numberImage;
    private Image headImage;
    private Image boardBackground,magicImage,magicSmallImage,buttonImage,waitingImage,readyImage,
    	selectorImage,tileImage,selectImage;
    
    /**
     * Each paint helper redraws its screen area only while its flag is set and then clears it, so
     * anything that changes an area must set the flag. hasPendingEvents stays true while
     * pendingEvents has entries.
     */
    private boolean backgroundDirty,scoreDirty,slotsDirty,buttonsDirty,
    	headsDirty,hasPendingEvents;
    /**
     * Code of the magic banner shown over the energy bars, or -1 for none. Values 0 to 4 come from
     * type 1 and type 3 events, and kind+10 from type 2 events. drawScore draws the bars only at
     * -1.
     */
    private byte pendingMagic;
    /**
     * Five magic slots, each -1 when empty or a magic kind 0 to 4 picked up from covered cells.
     * addSlot fills the lowest empty slot.
     */
    private byte[] slots;
    /**
     * Built by startRound, each entry prefixed with its index and a dot, for example "0.text".
     */
    private String[] choices;
    
    /**
     * Index into choices. handleInput clamps it to the list and does not wrap.
     */
    private byte choiceIndex;
    
    /**
     * The top ticker shows the head of messageQueue. The text stays in the queue while it scrolls
     * and is removed only once it has scrolled off.
     */
    private String messageText = "";
    private int messageWidth;
    private Vector messageQueue = new Vector(3, 1);
    private boolean messageVisible;
    /**
     * The bottom ticker uses BaseScreen.messages in the same way. noticeWidth is measured without
     * the first character of the text.
     */
    private String noticeText = "";
    private int noticeWidth;
    private boolean noticeVisible;
    
    /**
     * magicLimit comes from round data and caps how many magic markers onPairRemoved may place in
     * one game. magicUsed counts the markers placed so far.
     */
    private byte magicLimit,
    				magicUsed;
    /**
     * Own energy rises by 2 per removed pair and ends the game at 64. opponentEnergy is whatever
     * setOpponentEnergy last received. Both are drawn as bars scaled to 76 px.
     */
    private short energy,opponentEnergy;
    /**
     * tickCounter paces the periodic energy report. selectedSlot is the highlighted slot in mode
     * 1.
     */
    private byte tickCounter,selectedSlot;
    /**
     * FIFO of magic events as decimal strings equal to type*100+kind, fed by useSlot and addMagic
     * and drained by updateMagic.
     */
    private Vector pendingEvents;
    /**
     * Type and kind decoded from the head of pendingEvents. A value of -1 for both means the head
     * has not been decoded yet.
     */
    private byte pendingKind,pendingType;
    
    /**
     * Cursor, selection and move coordinates are 0 to 7 play-area indices, so the board cell is
     * index+1. selectX and selectY are -1 when nothing is selected, and lastX and lastY keep the
     * previous selection so it can be repainted without its marker.
     */
    private byte  pulseStep,frameCounter,frameParity,
    				magicDelay,blinkTimer,autoFireTimer,
    				cursorX,cursorY,prevX,prevY,
					selectX,selectY,lastX,lastY,
					moveFromX,moveFromY,moveToX,
					moveToY;
    /**
     * Flattened x,y pairs in play-area coordinates forming the connector polyline drawn by
     * drawLinks. canConnect and the walk methods rebuild it.
     */
    private Vector pathPoints;
    /**
     * pendingLink is set when fire is pressed while a cell is selected, and updateAnim resolves it
     * on the same tick. animating covers the removal animation of a pair the player matched.
     */
    private boolean pendingLink,
    				boardDirty,
    				animating;
    /**
     * Runs from 1 to 13 during a player removal. Steps 1 to 3 show the connector, step 4 clears
     * the cells, and 4 to 13 play the vanish frames.
     */
    private byte    animStep;
    /**
     * cursorEnabled is false during the 18-tick shuffle reveal, so handleInput ignores keys then.
     */
    private boolean cursorEnabled,shuffling;
    private byte    shuffleStep;
    
    /**
     * Cell values: -1 empty or border ring, 0 to 31 tile type, 32 a cell filled by an attack. The
     * ring lets paths route around the outside of the play area.
     */
    private byte[][] board;
    /**
     * Magic markers over the 8x8 play cells, indexed without the border (board row minus 1). -1
     * means none, otherwise a kind 0 to 4 that moves to a slot when the cell's tile is removed.
     */
    private byte[][] covered;
    
    /**
     * Animation of a pair removed by magic. The coordinates are board indices, not play-area
     * indices.
     */
    private boolean linkAnim;
    private byte    linkStep,linkX,linkY,linkX2,linkY2;
    /**
     * Animation of two empty cells that an attack fills with value 32. The coordinates are board
     * indices.
     */
    private boolean attackAnim;
    private byte    attackStep,attackX,
    				attackY,attackX2,
    				attackY2;
    
    /**
     * While set, drawHiddenRow blanks play row hiddenRow (0 to 7) and drawCursor skips the cursor
     * cell's tile.
     */
    private boolean spellAnim;
    private byte    spellStep,hiddenRow;
    
    /**
     * While set, any two equal tiles match through isPair with no path needed.
     */
    private boolean flashing;
    private byte    flashStep;
    
    /**
     * Set by a type 3 kind 3 event. stop() turns it into a shuffle on the next tick that has no
     * player animation running.
     */
    private boolean bombAnim;
    /**
     * roundTitle scrolls in the banner strip when no other text is showing. titleX is its current
     * left position and titleWidth its pixel width.
     */
    private String roundTitle,opponentName,levelText;
    private int opponentPoints;
    private int titleX,titleWidth;
    private boolean titleScrolling;
    
    /**
     * One tick counter shared by all three tickers. Each of them moves text only on every seventh
     * tick.
     */
    private int scrollTick,
    			winCount,
    		  lossCount,myPointDelta,opponentPointDelta;
    /**
     * Ready flags for both players on the result menu. waitingReply blocks menu input until
     * setReadyState or clearReadyState answers.
     */
    private boolean readyLocal,readyRemote,waitingReply;
    private byte   menuIndex;
    private String statusText;
    /**
     * phase is the result page: 1 points summary, 2 game statistics, 3 ready menu. The magic
     * counters feed page 2.
     */
    private byte phase,magicSentCount,magicReceivedCount;
    /**
     * Holds the start time in milliseconds while playing. endGame or applyResult overwrites it
     * with the elapsed whole seconds, which drawResult splits into minutes and seconds.
     */
    private long startTime;

    /**
     * Loads the images and allocates the board, cover, slot and path buffers, then sets state 0 so
     * that the next stop() builds a board. It must run before stop() or paint() use the arrays.
     */
    public final void update()
    {
        // The scroll icon lives on GameCanvas, so it is loaded only if no earlier call has set it.
        if (GameCanvas.scrollIcon == null) {
            GameCanvas.scrollIcon = GameCanvas.loadImage("scroll_icon");
        }
        numberImage = GameCanvas.loadImage("number");
        boardBackground = GameCanvas.loadImage("");
        selectorImage = GameCanvas.loadImage("llk/game_selector");
        magicImage = GameCanvas.loadImage("llk/magic");
        magicSmallImage = GameCanvas.loadImage("llk/magic_small");
        buttonImage = GameCanvas.loadImage("llk/game_button");
        waitingImage = GameCanvas.loadImage("waiting");
        readyImage = GameCanvas.loadImage("ready");
        tileImage = GameCanvas.loadImage("");
        selectImage = GameCanvas.loadImage("");
        // The board keeps the 10x10 size with its border ring, while covered holds only the 8x8
        // play cells.
        board = new byte[10][10];
        covered = new byte[8][8];
        pathPoints = new Vector(8);
        slots = new byte[5];
        pendingEvents = new Vector(2, 1);
        
        state = 0;
        subState = 0;
    }

    /**
     * Drops images and buffers and clears both message queues. It dereferences pathPoints and
     * pendingEvents, so update() must have run since the last call.
     */
    public final void start()
    {
        // Setting state -1 first makes stop() and paint() do nothing until update() sets state 0
        // again.
        state = -1;
        GameCanvas.scrollIcon = null;
        numberImage = null;
        headImage = null;
        boardBackground = null;
        selectorImage = null;
        magicImage = null;
        magicSmallImage = null;
        buttonImage = null;
        waitingImage = null;
        readyImage = null;
        tileImage = null;
        selectImage = null;
        pathPoints.removeAllElements();
        pathPoints = null;
        board = null;
        covered = null;
        slots = null;
        pendingEvents.removeAllElements();
        pendingEvents = null;
        choices = null;
        messageQueue.removeAllElements();
        BaseScreen.messages.removeAllElements();
    }

    /**
     * Per-tick logic, dispatched on state. In every state except -1 it ends by moving the tickers
     * through updateMessages.
     */
    public final void stop()
    {
        // Builds the board once, then switches to play on the same tick.
        if (state == 0)
        {
            startNewGame();
            state = 1;
        }
        else if (state == 1)
        {
            // Spell and flash effects each last 101 ticks. When one ends, the board is redrawn to
            // remove its overlay.
            if (spellAnim)
            {
                spellStep++;
                if (spellStep > 100)
                {
                    spellStep = 0;
                    spellAnim = false;
                    boardDirty = true;
                }
            }
            if (flashing)
            {
                flashStep++;
                if (flashStep > 100)
                {
                    flashStep = 0;
                    flashing = false;
                    boardDirty = true;
                }
            }
            // Only one of link, attack and bomb runs at a time, in that priority. Keyboard input
            // and the player's own pair animation are processed only when none of them is active.
            if (linkAnim && !animating)
            {
                linkStep++;
                if (linkStep > 8)
                {
                    linkStep = 0;
                    linkAnim = false;
                    onPairRemoved();
                    boardDirty = true;
                }
            }
            else if (attackAnim && !animating)
            {
                attackStep++;
                if (attackStep > 16)
                {
                    attackStep = 0;
                    attackAnim = false;
                    // The two attacked cells are filled with 32, a value that drawTile shows as a
                    // magic icon and that pairs only with another 32.
                    board[attackY][attackX] = 32;
                    board[attackY2][attackX2] = 32;
                    // The attack may leave no removable pair, so the board is shuffled in that
                    // case.
                    if (findHint() == null)
                        shuffleBoard();
                    else
                        boardDirty = true;
                }
            }
            else if (bombAnim && !animating)
            {
                shuffleBoard();
                bombAnim = false;
            }
            else
            {
                handleInput();
                updateAnim();
            }
            // Timers and magic events advance even while an animation blocks input.
            updateTimers();
            updateMagic();
            // Key flags are cleared every tick, so each press is handled at most once.
            GameCanvas.resetKeys(false);
        }
        else if (state == 2)
        {
            GameCanvas.resetKeys(false);
        }
        else if (state == 3 || state == 4)
        {
        	// Any of fire or the two soft keys advances the result pages 1 to 2 to 3.
        	if(phase == 1)//第一阶段
        	{
        		if(GameCanvas.keyFire
        				||GameCanvas.keyLeftSoft
        				||GameCanvas.keyRightSoft){phase = 2;}
        	}
        	else if(phase == 2)//第二阶段
        	{
        		if(GameCanvas.keyFire
        				||GameCanvas.keyLeftSoft
        				||GameCanvas.keyRightSoft){phase = 3;}
        	}
        	else if(phase == 3)//第三阶段
        	{
        		// The two menu entries wrap in both directions, for example 0 minus 1 gives 1.
        		if(GameCanvas.keyLeft && !waitingReply)
        		{
        			menuIndex--;
                    if (menuIndex < 0) {menuIndex = 1;}
        		}
        		else if(GameCanvas.keyRight && !waitingReply)
        		{
        			menuIndex++;
                    if (menuIndex > 1) {menuIndex = 0;}
        		}else if((GameCanvas.keyFire || GameCanvas.keyLeftSoft) && !waitingReply)
        		{
        			// Entry 0 sends one of two commands depending on readyLocal, entry 1 sends
        			// another. Either way input is locked until a reply arrives.
        			if(menuIndex == 0)
        			{
        				waitingReply = true;
        				if(readyLocal)GameApp.sendCommand("42510");
        				else GameApp.sendCommand("42500");
        			}
        			else
        			{
        				GameApp.sendCommand("30100");
        				waitingReply = true;
        			}
        		}
        	}
        	GameCanvas.resetKeys(false);
        }
        if (state != -1)
        {
            updateMessages();
        }
    }

    /**
     * Draws the current state. During play, each helper repaints only its own dirty area on top of
     * what stays on screen from earlier frames.
     */
    public final void paint(Graphics g)
    {
        if (state == 1)
        {
        	// The full background is drawn only when flagged. Other areas rely on it staying on
        	// screen and restore pieces of it through clipping.
        	if(backgroundDirty)//处理背景
        	{
        		g.drawImage(boardBackground,0,0,0);
        		backgroundDirty = false;
        	}
        	drawGrid(g);
        	if(shuffling)drawShuffle(g);
        	else if(linkAnim && !animating)drawLinkEffect(g);
        	else if(attackAnim && !animating)drawHighlight(g);
        	
        	// During the shuffle reveal the cursor, selection, markers and connector are not
        	// drawn, so only drawShuffle's rows appear.
        	if(!shuffling || animating)
        	{
        		drawSelect(g);
        		drawPrevCursorTile(g);
        		drawCovered(g);
        		if(spellAnim)drawHiddenRow(g);
        		drawCursor(g);/*绘制光标*/
        		drawLinks(g);
        	}
        	
        	drawScore(g);/*绘制分数*/
            drawSlots(g);/*绘制槽*/
            drawButtons(g);/*绘制按钮*/
            drawEffect(g);
            drawHeads(g);
            drawSentMagicBar(g);
        }
        else if (state == 2)
        {
            drawMessageBox(g);
            drawScore(g);
        }
        else if (state == 3){drawResult(g, true);}
        else if (state == 4){drawResult(g, false);}
        
        // The 78x15 banner strip at (25,113) shows one item per frame, in priority order: choice
        // picker, bottom notice, top message, scrolling title.
        if (state == 1 || state == 2)
        {
            // The picker shows the current choice with left and right arrows only where there is
            // an entry further in that direction.
            if (subState == 2)
            {
                g.setClip(25, 113, 78, 15);
                g.drawImage(boardBackground, 0, 0, 0);
                GameCanvas.drawOutlinedLabel(g, 26316,
                    16777215, 16777215, choices[choiceIndex],
                    64, 121, 17);
                if (choiceIndex > 0)
                {
                    GameCanvas.drawImageClipped(g,
                        GameCanvas.arrowImage, 27, 115, 11, 11,
                        3);
                }
                if (choiceIndex < choices.length - 1)
                {
                    GameCanvas.drawImageClipped(g,
                        GameCanvas.arrowImage, 90, 115, 11, 11,
                        2);
                }
            }
            else if (noticeVisible && !noticeText.equals(""))
            {
            	if(noticeText.substring(0, Math.min(5, noticeText.length())).indexOf("") != -1)
            	{
            		GameCanvas.drawBannerText(g,25,
                            113, 78, 15, 16744132,
                            2694789, 11, noticeText);
            	}
            	else
            	{
            		GameCanvas.drawBannerText(g,25,
                            113, 78, 15, 4011130,
                            16772919, 12, noticeText);
            	}
            }
            else if (messageVisible && !messageText.equals(""))
            {
                GameCanvas.drawBannerText(g,25,
                    113, 78, 15, 16777096,
                    2894892, 10, messageText);
            }
            else if (titleScrolling)
            {
            	g.setClip(25,113,78,15);
            	g.drawImage(boardBackground,0,0,0);
            	g.setClip(27, 113, 74, 15);
            	g.setColor(0x333333);
            	GameCanvas.drawCenteredText(g, roundTitle, titleX, 121, false);
            }
            
            // The visibility flags are cleared after every paint. updateMessages sets them again
            // only on ticks when its text moves, so the strip is repainted only then.
            noticeVisible = false;
            messageVisible = false;
            titleScrolling = false;
            GameCanvas.resetClip(g);
        }
    }

    public final void handleKey(int keyCode) {}

    public final void load() {}

    // 标记所有区域需要重绘
    public final void unload()
    {
        // Marks every area for a full repaint and clears the magic banner. startNewGame calls it,
        // and so does updateAnim after each removed pair.
        backgroundDirty = true;
        boardDirty = true;
        scoreDirty = true;
        pendingMagic = -1;
        slotsDirty = true;
        buttonsDirty = true;
        headsDirty = true;
        noticeVisible = true;
        messageVisible = true;
        titleScrolling = true;
    }

    /**
     * Reads the opponent from the seat table, builds a two-face head image, reads the seed, magic
     * limit and choice list from data, then switches to screen 1. The data layout is char 0 seed,
     * char 1 magic limit, char 2 choice count, and choices from index 4, each ending in char
     * 65534.
     */
    final void startRound(String data)
    {
        String opponentSeat;
        // Seats are paired: an even seat plays the next seat and an odd seat the previous one. For
        // example, seat 4 faces 5 and seat 3 faces 2.
        if (GameCanvas.mySeat % 2 == 0){ opponentSeat = GameCanvas.seatData[GameCanvas.mySeat + 1];}
        else {opponentSeat = GameCanvas.seatData[GameCanvas.mySeat - 1];}
        
        // The seat table is cleared and dropped once the opponent's record has been read.
        for (int k = 0; k < GameCanvas.seatData.length;k++){ GameCanvas.seatData[k] = null;}
        
        GameCanvas.seatData = null;
        
        // drawResult later splits this name after the second "=" to print it on two lines.
        opponentName = (new StringBuffer()).append(GameCanvas.fieldOf(opponentSeat, 14)).append(
            GameCanvas.fieldOf(opponentSeat, 13)).toString();
        opponentPoints = Integer.parseInt(GameCanvas.fieldOf(opponentSeat, 9));
        
        String opponentHead = GameCanvas.fieldOf(opponentSeat, 2);
        headImage = GameCanvas.loadImage("llk/game_head");
        // 把双方头像合成到一张图上
        Image headMergeImage;
        // A 40x20 image holds the local head at x 0 and the opponent's at x 20. Later calls pick
        // them as 20x20 frames 0 and 1.
        Graphics g = 
        (headMergeImage = 
        	Image.createImage(40, 20)).getGraphics();
        if (GameCanvas.symbolSheet == null) GameCanvas.symbolSheet = GameApp.loadHeadpicImage();
        
        // x moves 20 px per face, so each face's text starts at x 1 inside its half.
        int x = 1;
        
        for (int j = 0; j < 2; j++)
        {
            if (j == 0)
            {
                g.drawImage(headImage, 0, 0, 0);
                GameCanvas.drawEmoteText(g, x, 1, (new StringBuffer()).append(GameApp.avatarChars).append(
                    "").append((char)GameApp.avatarLastChar).toString());
            }
            else
            {
                g.drawImage(headImage, 20, 0, 0);
                GameCanvas.drawEmoteText(g, x, 1, opponentHead);
            }
            x += 20;
        }

        // The symbol sheet is only needed while composing, so it is released and the composite
        // replaces the head image.
        GameCanvas.symbolSheet = null;
        headImage = null;
        headImage = headMergeImage;
        winCount = 0;
        lossCount = 0;
        random = null;
        // Both the board layout and random events draw from this generator, so the same seed gives
        // the same sequence.
        random = new Random(data.charAt(0));
        magicLimit = (byte)data.charAt(1);
        char count = data.charAt(2);
        choices = new String[count];
        int pos = 4;
        // Each choice must end with char 65534. Without it, indexOf returns -1 and substring
        // throws. For example, two choices "A" and "B" become "0.A" and "1.B".
        for (int k = 0; k < count; k++)
        {
            int delim = data.indexOf(65534, pos);
            choices[k] = (new StringBuffer()).append(
                "").append(k).append(".").append(data.substring(pos, delim)).toString();
            pos = delim + 1;
        }
        updateTitle();
        System.gc();
        Thread.yield();
        GameApp.switchScreen(1);
    }
    
    /**
     * Rebuilds the scrolling title from the opponent's name, level and the win and loss tally,
     * then restarts the scroll.
     */
    private void updateTitle()
    {
        levelText = (new StringBuffer()).append("").append(
            GameApp.levelTitle(opponentPoints)).toString();
        
        roundTitle = (new StringBuffer()).append(
            "").append(opponentName).append("  ").append(levelText).append(
            "").append(winCount).append(" : ").append(lossCount).toString();
        
        titleWidth = GameCanvas.font.stringWidth(roundTitle);
        
        // The scroll restarts at x 101, just inside the right end of the banner strip, which ends
        // at x 103.
        titleX = 101;
        
        titleScrolling = false;
    }
    
    /**
     * Reseeds the generator and sets state 0, so the next stop() builds a new board from the new
     * seed.
     */
    final void resetSeed(String data)
    {
        random = null;
        random = new Random(data.charAt(0));
        state = 0;
    }
    
    /**
     * Queued for the top ticker, which shows the entries one at a time in arrival order.
     */
    final void addTopMessage(String data)
    {
    	messageQueue.addElement(data);
    }

    /**
     * For the local player, reply "0" sets ready and "2" shows a popup. Any reply ends the wait.
     * For the opponent, only "0" is acted on.
     */
    final void setReadyState(String data, boolean mine)
    {
        if (mine)
        {
            if (data.equals("0"))
            {
                readyLocal = true;
            }
            else if (!data.equals("1") && data.equals("2"))
            {
                GameCanvas.showPopup("注意:由于对手与您差距太大!推荐您返回房间,挑战更强的对手!", (byte)1);
            }
            waitingReply = false;
            return;
        }
        if (data.equals("0"))
        {
            readyRemote = true;
        }
    }
    
    /**
     * Mirrors setReadyState: reply "0" clears the ready flag, and a local reply of any kind ends
     * the wait.
     */
    final void clearReadyState(String data, boolean mine)
    {
        if (mine)
        {
            if (data.equals("0"))
            {
                readyLocal = false;
            }
            waitingReply = false;
            return;
        }
        if (data.equals("0"))
        {
            readyRemote = false;
        }
    }
    
    /**
     * Char 0 of data is the gain, char 1 the loss, and the rest is status text. Both players'
     * points and the round tally are updated, and state moves to 3 or 4.
     */
    final void applyResult(String data, boolean won)
    {
        GameCanvas.resetKeys(false);
        char gain = data.charAt(0);
        char loss = data.charAt(1);
        statusText = data.substring(2);
        // The elapsed time is converted only if play is still running. After endGame, startTime
        // already holds seconds and must not be converted again.
        if (state == 1)
            startTime = (System.currentTimeMillis() - startTime) / 1000L;
        
        // Winning adds gain to own points and takes loss from the opponent, clamped at 0. For
        // example, gain 12 and loss 8 give +12 and -8. Losing does the reverse, with own points
        // clamped at 0.
        if (won)
        {
            GameApp.points += gain;
            GameApp.gamesWon++;
            GameApp.sessionWins++;
            GameApp.gamesPlayed++;
            winCount++;
            opponentPoints -= loss;
            if (opponentPoints < 0) opponentPoints = 0;
            myPointDelta = gain;
            opponentPointDelta = loss;
            state = 3;
        }
        else
        {
            GameApp.points -= loss;
            if (GameApp.points < 0) GameApp.points = 0;
            GameApp.sessionLosses++;
            GameApp.gamesPlayed++;
            lossCount++;
            opponentPoints += gain;
            myPointDelta = loss;
            opponentPointDelta = gain;
            state = 4;
        }
        updateTitle();
        GameCanvas.resetKeys(false);
    }
    
    /**
     * Received events are queued in the same type*100+kind form as own ones and only during play,
     * so the wait screen and results ignore them.
     */
    final void addMagic(int code)
    {
        if (state == 1)
        {
        	pendingEvents.addElement((new StringBuffer()).append(
                    "").append(code).toString());
            hasPendingEvents = true;
            magicReceivedCount++;
        }
    }
    
    /**
     * Ignored outside play, so a late report cannot mark the score area dirty on another screen.
     */
    final void setOpponentEnergy(short value)
    {
        if (state == 1)
        {
            opponentEnergy = value;
            scoreDirty = true;
        }
    }
    
    // 用于处理新游戏的开始 
    private void startNewGame() {
        // Resets every per-game field, fills the board in one of three layouts, and starts the
        // shuffle reveal. It assumes update() has allocated the arrays and startRound or resetSeed
        // has set random.
        readyLocal = false; 
        readyRemote = false;
        waitingReply = false;
        menuIndex = 0;
        statusText = "";
        phase = 1;
        unload();

        // 重置魔法发送和接收次数 
        magicSentCount = 0;
        magicReceivedCount = 0;
        startTime = System.currentTimeMillis();
        hasPendingEvents = false;
        
        GameCanvas.resetKeys(false);
        linkAnim = false;
        linkStep = 0;
        attackAnim = false;
        attackStep = 0;
        spellAnim = false;
        spellStep = 0;
        flashing = false;
        flashStep = 0;
        bombAnim = false;
        pendingMagic = -1;
        autoFireTimer = 0;
        tickCounter = 0;
        scrollTick = 0;
        selectedSlot = 0;
        pendingKind = -1;
        pendingType = -1;
        magicDelay = 0;
        cursorX = 3;
        cursorY = 3;
        prevX = 0;
        prevY = 0;
        selectX = -1;
        selectY = -1;
        lastX = -1;
        lastY = -1;
        choiceIndex = 0;
        magicUsed = 0;
        energy = 0;
        opponentEnergy = 0;
        pendingEvents.removeAllElements();
        
        // 5个槽位初始化
        for (int k = 0; k < 5; k++){slots[k] = -1;}
        
        pathPoints.removeAllElements();
        
        boardDirty = true;
        pendingLink = false;
        animating = false;
        animStep = 0;
        // The reveal runs even on a fresh board, so the new layout appears row by row.
        shuffling = true;
        
        // 生成随机数
    	int rand = (random.nextInt() >>> 1) % 100;
        // The unsigned shift keeps the roll at 0 or above, so 0 to 24 gives mode 0 (25%), 25 to 74
        // mode 1 (50%) and 75 to 99 mode 2 (25%).
        int typeCount = 0; 
        int pairCount = 0;
        boolean fullMode = false;
        int diffMode;
        // 初始化生成难度模式
        if (rand >= 0 && rand < 25){diffMode = 0;}
        else if (rand >= 25 && rand < 75){diffMode = 1;}
        else {diffMode = 2;}

        // 初始化难度模式参数 
        switch (diffMode){
        // 16 types fill 64 cells at 4 each, and fullMode from the start means every type ends with
        // exactly 4 tiles.
        case 0:
            typeCount = 16;
            pairCount = 0;
            fullMode = true;
            break;
        // The first 10 types to get two tiles are retired. The other 11 can then take up to 4
        // each, and 20 + 44 = 64 fills the board exactly.
        case 1:
            typeCount = 21;
            pairCount = 10;
            break;
        // 32 types of two tiles each, 64 cells, with fullMode reached only on the last cell.
        case 2:
            typeCount = 32;
            pairCount = 32;
            break;
        default:
            break;
        }
        
        byte[] tileTypes = new byte[typeCount];
        // Rerolling until an unused type comes up keeps the chosen types distinct among the 32
        // available.
        boolean[] usedFlags = new boolean[32];

        // 随机选择图案类型
        for (int k = 0; k < typeCount; k++) {
            tileTypes[k] = (byte)((random.nextInt() >>> 1) % 32);

            // 确保不会有重复的图案类型
            while (usedFlags[tileTypes[k]]) {
 	           tileTypes[k] = (byte) ((random.nextInt() >>> 1) % 32);
            }
            usedFlags[tileTypes[k]] = true;
        }

        byte[] tileUsage = new byte[typeCount];
        byte matchCount = 0;

        // 游戏棋盘的初始化：先放成对的图案，之后每种图案最多放4个
        for (int row = 9; row >= 0; row--) {
            cells:
            for (int col = 9; col >= 0; col--) {
                // Only inner cells get tiles. The ring cells stay -1 so path search can route
                // along the outside.
                if (row != 0 && row != 9 && col != 0 && col != 9) {
                    byte tileIndex;
                    do {
                        tileIndex = (byte)((random.nextInt() >>> 1) % typeCount);

                        // Before fullMode every placement goes here. The do-while condition
                        // rejects retired types, so a type never exceeds 2 in this phase.
                        if (tileUsage[tileIndex] < 2 && !fullMode) {
                            tileUsage[tileIndex]++;
                            board[row][col] = tileTypes[tileIndex];

                            if (tileUsage[tileIndex] == 2) {
                                // 标记该图案类型，使其不会再被选择
                                matchCount++;
                                // A retired type is marked -1 after its second tile is written, so
                                // the do-while skips it from then on.
                                tileTypes[tileIndex] = -1;

                                if (matchCount >= pairCount) {
                                    fullMode = true;
                                }
                            }
                            continue cells;
                        }
                    } while (tileUsage[tileIndex] >= 4 || tileTypes[tileIndex] == -1);
                    tileUsage[tileIndex]++;
                    board[row][col] = tileTypes[tileIndex];
                } else {
                    // 设置边界位置 
                    board[row][col] = -1; 
                }
            }
        }
        
        clearCovered();
        // A fresh layout may have no removable pair, so it is shuffled until one exists or no swap
        // changes anything.
        if (findHint() == null){shuffleBoard();}
        
        subState = 0;
    }
    
    /**
     * Moves the title, top and bottom tickers 13 px left on every seventh tick and loads the next
     * queued text when a ticker is empty. None of them moves while the choice picker is open.
     */
    private void updateMessages()
    {
        // The title scrolls only when neither ticker has text.
        if (subState != 2 && messageText.equals("") && noticeText.equals(""))
        {
            scrollTick++;
            if (scrollTick > 6)
            {
                scrollTick = 0;
                titleX -= 13;
                // The text wraps once its right end passes x 29. For width 100, titleX goes 101,
                // 88, … and after 14 moves (-81 ≤ -71) it restarts at 101.
                if (titleX - 29 <= -titleWidth)
                titleX = 101;
                titleScrolling = true;
            }
        }

        if (subState != 2 && !messageText.equals("") && noticeText.equals(""))
        {
            scrollTick++;
            if (scrollTick > 6)
            {
                scrollTick = 0;
                BaseScreen.topTickerX -= 13;
                if (BaseScreen.topTickerX - 29 <= -messageWidth)
                {
                    messageText = "";
                    // The shown entry leaves the queue only after it has scrolled off, which is
                    // why the next load reads index 0 again.
                    messageQueue.removeElementAt(0);
                }
                messageVisible = true;
            }
        }
        else if (messageText.equals("") && !messageQueue.isEmpty())
        {
            messageText = (String)messageQueue.elementAt(0);
            messageWidth = GameCanvas.font.stringWidth(messageText);
            BaseScreen.topTickerX = 101;
        }

        // The bottom notice is checked independently of the message, and paint() gives it priority
        // when both are visible.
        if (subState != 2 && !noticeText.equals(""))
        {
            scrollTick++;
            if (scrollTick > 6)
            {
                scrollTick = 0;
                BaseScreen.bottomTickerX -= 13;
                if (BaseScreen.bottomTickerX - 29 <= -noticeWidth)
                {
                    noticeText = "";
                    BaseScreen.messages.removeElementAt(0);
                }
                noticeVisible = true;
                return;
            }
        }
        else if (noticeText.equals("") && !BaseScreen.messages.isEmpty())
        {
            noticeText = (String)BaseScreen.messages.elementAt(0);
            noticeWidth = GameCanvas.font.stringWidth(noticeText.substring(1));
            BaseScreen.bottomTickerX = 101;
        }
    }

    //结束游戏
    private void endGame() {
        // Freezes the player's side once own energy reaches 64. Elapsed time becomes seconds,
        // state becomes 2, and the count of magic sent is reported.
        scoreDirty = true;
        pendingMagic = -1;
        startTime = (System.currentTimeMillis() - startTime) / 1000L;
        state = 2;
        // The count is appended as decimal digits, for example 3 makes the command end in "3".
        GameApp.sendCommand((new StringBuffer()).append("42010").append(magicSentCount).toString());
    }

    // 处理待执行的魔法事件
    private void updateMagic() {
        // Events wait while the player's own pair animation runs, because some effects rewrite
        // board cells.
        if (hasPendingEvents && !animating) {
            if (pendingKind == -1 && pendingType == -1) {
                // For example, 102 decodes to type 1, kind 2 and 303 to type 3, kind 3.
                int eventData = Integer.parseInt((String) pendingEvents.elementAt(0));
                pendingKind = (byte) (eventData % 100);
                pendingType = (byte) (eventData / 100);
                switch (pendingType) {
                    case 1:
                        // Type 1 kind 0 removes a pair at once: the hint tile plus the first other
                        // tile of the same value found scanning from the bottom-right.
                        if (pendingKind == 0) {
                            pendingMagic = 0;
                            // 自动消除一对可连接的图案
                            String hint = findHint();
                            if (hint == null) break;

                            // findHint returns the row as char 0 and the column as char 1, both in
                            // board coordinates.
                            linkY = (byte) hint.charAt(0);
                            linkX = (byte) hint.charAt(1);

                            byte tileValue = board[linkY][linkX];
                            outerLoop:
                            for (int row = 9; row >= 0; row--) {
                                for (int col = 9; col >= 0; col--) {
                                    if (row != 0 && row != 9 && col != 0 && col != 9 && board[row][col] == tileValue
                                            && (row != linkY || col != linkX)) {
                                        linkY2 = (byte) row;
                                        linkX2 = (byte) col;
                                        break outerLoop;
                                    }
                                }
                            }
                            // Both cells are emptied before the animation starts, and any markers
                            // under them move into slots.
                            board[linkY][linkX] = -1;
                            board[linkY2][linkX2] = -1;

                            // covered has no border ring, so board indices are shifted down by 1.
                            if (covered[linkY - 1][linkX - 1] != -1) {
                                addSlot(covered[linkY - 1][linkX - 1]);
                                covered[linkY - 1][linkX - 1] = -1;
                            }
                            if (covered[linkY2 - 1][linkX2 - 1] != -1) {
                                addSlot(covered[linkY2 - 1][linkX2 - 1]);
                                covered[linkY2 - 1][linkX2 - 1] = -1;
                            }
                            pendingMagic = 0;
                            linkAnim = true;
                            break;
                        }
                        // Type 1 kind 4 starts the 101-tick flash, in which any two equal tiles
                        // match.
                        if (pendingKind == 4) {
                            pendingMagic = 4;
                            flashStep = 0;
                            flashing = true;
                        }
                        break;
                    // Type 2 only shows a banner, with codes 10 to 14 telling drawMagicBar to use
                    // its other colour.
                    case 2:
                        pendingMagic = (byte) (pendingKind + 10);
                        break;
                    case 3:
                        if (pendingKind == 3) pendingMagic = 3;
                        break;
                    default:
                        break;
                }
            }

            // The head event stays in the queue for 37 ticks. Type 1 effects have already happened
            // at decode, while type 3 effects happen when the delay ends.
            magicDelay++;

            if (magicDelay > 36) {
                magicDelay = 0;

                switch (pendingKind) {
                    case 1:
                        // An attack needs positive energy and lowers it by 2. It fills the first
                        // empty cell scanning from the top-left and the first scanning from the
                        // bottom-right, which are the same cell when only one is empty.
                        if (pendingType == 3 && energy > 0) {
                            energy -= 2;
                            scoreDirty = true;

                            // 从左上角找第一个空格
                            outerLoop:
                            for (int row = 1; row < 9; row++) {
                                for (int col = 1; col < 9; col++) {
                                    if (board[row][col] == -1) {
                                        attackX = (byte) col;
                                        attackY = (byte) row;
                                        break outerLoop;
                                    }
                                }
                            }
                            // 从右下角找第一个空格
                            outerLoop:
                            for (int row = 8; row >= 1; row--) {
                                for (int col = 8; col >= 1; col--) {
                                    if (board[row][col] == -1) {
                                        attackX2 = (byte) col;
                                        attackY2 = (byte) row;
                                        break outerLoop;
                                    }
                                }
                            }
                            pendingMagic = 1;
                            attackAnim = true;
                        }
                        break;
                    case 2:
                        if (pendingType == 3) {
                            // Picks the play row (0 to 7) that drawHiddenRow blanks for the
                            // spell's 101 ticks.
                            hiddenRow = (byte) ((random.nextInt() >>> 1) % 8);
                            pendingMagic = 2;
                            spellStep = 0;
                            spellAnim = true;
                            boardDirty = true;
                        }
                        break;
                    case 3:
                        if (pendingType == 3) {
                            bombAnim = true;
                        }
                        break;
                    default:
                        break;
                }
                // Clearing the decoded pair lets the next tick decode the new head of the queue.
                pendingKind = -1;
                pendingType = -1;
                pendingEvents.removeElementAt(0);
                if (pendingEvents.size() == 0) {
                    hasPendingEvents = false;
                }
                headsDirty = true;
                scoreDirty = true;
            }
        }
    }

    //添加槽位
    private void addSlot(int kind) {
        // The kind goes into the lowest empty slot. When all five are full, it is dropped.
        for (int slot = 0; slot < 5; slot++) {
            // 发现空的槽位
            if (slots[slot] != -1) continue;
            // 将魔法放入槽位
            slots[slot] = (byte) kind;
            slotsDirty = true;
            return;
        }
    }

    //更新计时器的状态
    private void updateTimers() {
        // With auto-magic on, the lowest non-empty slot is used every 16 ticks.
        if (GameApp.autoMagic) {
            autoFireTimer++;
            if (autoFireTimer > 15) {
                autoFireTimer = 0;
                for (int k = 0; k < 5; k++) {
                    if (slots[k] != -1) {
                        useSlot(k);
                        break;
                    }
                }
            }
        }
        tickCounter++;
        // 定时发送当前能量值
        if (tickCounter > 100) {
            tickCounter = 0;
            // Energy is sent as a single char every 101 ticks, so the opponent's bar lags by up to
            // that long.
            GameApp.sendCommand((new StringBuffer()).append("42030").append((char) energy).toString());
        }
        // pulseStep cycles 0 to 6 and drives the cursor frame: 0 for 0 to 2, 1 for 3 to 6.
        pulseStep++;
        if (pulseStep > 6) pulseStep = 0;
        // frameCounter cycles 0 to 12, and frameParity is 0 for 0 to 5 and 1 for 6 to 12. The
        // marker icons use it to alternate between frame kind*2 and kind*2+1.
        frameCounter++;
        if (frameCounter > 12) frameCounter = 0;
        if (frameCounter >= 0 && frameCounter < 6) {
            frameParity = 0;
        } else {
            frameParity = 1;
        }
        // blinkTimer cycles 0 to 10. The slot highlight shows while it is below 5.
        blinkTimer++;
        if (blinkTimer > 10) blinkTimer = 0;
    }

    //处理游戏中的玩家输入事件
    private void handleInput() {
        // Keys are ignored while cursorEnabled is false, that is, during a shuffle reveal.
        if (cursorEnabled) {
            if (subState == 0)
            {
                if (GameCanvas.keyUp || GameCanvas.keyDown || GameCanvas.keyLeft || GameCanvas.keyRight)
                {
                    // The old cursor cell is saved so drawPrevCursorTile can repaint it without
                    // the cursor frame.
                    prevX = cursorX;
                    prevY = cursorY;
                }
                if (GameCanvas.keyLeft)
                {
                    // 向左移动光标，越界则移到另一边
                    cursorX--;
                    // The cursor wraps within 0 to 7 on both axes, for example left from 0 goes to
                    // 7.
                    if (cursorX < 0) 
                    cursorX = 7;
                }
                else if (GameCanvas.keyRight)
                {
                    cursorX++;
                    if (cursorX > 7) cursorX = 0;
                }
                else if (GameCanvas.keyUp)
                {
                    cursorY--;
                    if (cursorY < 0)
                        cursorY = 7;
                }
                else if (GameCanvas.keyDown)
                {
                    cursorY++;
                    if (cursorY > 7)
                        cursorY = 0;
                }
                else if (GameCanvas.keyFire)
                {
                    // With a selection, fire on a non-empty cell only raises pendingLink, and
                    // updateAnim decides whether the two cells connect. Without a selection, fire
                    // selects a non-empty cell. Fire on an empty cell does nothing.
                    if (selectX != -1 && selectY != -1)
                    {
                        if (board[cursorY + 1][cursorX + 1] != -1)
                            pendingLink = true;
                    }
                    else
                    if (board[cursorY + 1][cursorX + 1] != -1)
                    {
                        lastX = selectX;
                        lastY = selectY;
                        selectX = cursorX;
                        selectY = cursorY;
                    }
                }
                // Opening the slot picker preselects the lowest non-empty slot. selectedSlot keeps
                // its old value when every slot is empty.
                if (GameCanvas.keyLeftSoft)
                {
                    if (GameApp.autoMagic) //判断是否可以发送魔法
                    {
                        GameCanvas.showPopup("当前设置为自动发送魔法!不能手动发送!", (byte)1);
                        return;
                    }
                    subState = 1;

                    // The scan keeps the first non-empty slot, so selectedSlot points at the
                    // lowest filled one.
                    for (int k = 0; k < slots.length; k++)
                    {
                        if (slots[k] != -1)
                        {
                            selectedSlot = (byte)k;
                            break;
                        }
                    }

                    buttonsDirty = true;
                    slotsDirty = true;
                    return;
                }
                if (GameCanvas.keyRightSoft)
                {
                    subState = 2;
                    buttonsDirty = true;
                    return;
                }
            }
            else if (subState == 2)
            {
                // choiceIndex is clamped rather than wrapped, so left at 0 stays 0 and right at
                // the end stays at the last entry.
                if (GameCanvas.keyLeft)
                {
                    choiceIndex--;
                    if (choiceIndex < 0)
                    {
                        choiceIndex = 0;
                        return;
                    }
                }
                else
                if (GameCanvas.keyRight)
                {
                    choiceIndex++;
                    if (choiceIndex > choices.length - 1)
                    {
                        choiceIndex = (byte)(choices.length - 1);
                        return;
                    }
                } else {
                    if (GameCanvas.keyFire || GameCanvas.keyLeftSoft) { 
                        // The chosen index is sent as one char, and the picker closes.
                        GameApp.sendCommand((new StringBuffer()).append("42100").append((char)choiceIndex).toString());
                        subState = 0;
                        buttonsDirty = true;
                        return;
                    }
                    if (GameCanvas.keyRightSoft) {
                        subState = 0;
                        buttonsDirty = true;
                        return;
                    }
                }
            }
            else if (subState == 1)
            {
                // 数字键1-5直接使用对应槽位
                if (GameCanvas.lastKeyCode == 49)
                {
                    // Number keys are checked first and use that slot directly, whatever slot is
                    // highlighted.
                    useSlot(0);
                    return;
                }
                if (GameCanvas.lastKeyCode == 50)
                {
                    useSlot(1);
                    return;
                }
                if (GameCanvas.lastKeyCode == 51)
                {
                    useSlot(2);
                    return;
                }
                if (GameCanvas.lastKeyCode == 52)
                {
                    useSlot(3);
                    return;
                }
                if (GameCanvas.lastKeyCode == 53)
                {
                    useSlot(4);
                    return;
                }
                // Up and down wrap the highlight through 0 to 4 and restart the blink so the frame
                // shows at once.
                if (GameCanvas.keyUp)
                {
                    selectedSlot--;
                    if (selectedSlot < 0)
                        selectedSlot = 4;
                    blinkTimer = 0;
                    return;
                }
                if (GameCanvas.keyDown)
                {
                    selectedSlot++;
                    if (selectedSlot > 4)
                        selectedSlot = 0;
                    blinkTimer = 0;
                    return;
                }
                // Fire and the left soft key both use the highlighted slot. useSlot also closes
                // the picker.
                if (GameCanvas.keyFire)
                {
                    useSlot(selectedSlot);
                    return;
                }
                if (GameCanvas.keyLeftSoft)
                {
                    useSlot(selectedSlot);
                    return;
                }
                if (GameCanvas.keyRightSoft)
                {
                    subState = 0;
                    buttonsDirty = true;
                    slotsDirty = true;
                }
            }
        }
    }

    /**
     * Turns a filled slot into a local event and a message to the server, empties the slot, and
     * always returns to board mode, even for an empty slot.
     */
    private void useSlot(int slot)
    {
        if (slots[slot] != -1)
        {
            int value;

            // Kinds 0 and 4 act on the player's own board, so they are queued as type 1 (100+kind)
            // and sent as 400+kind. Other kinds are queued as type 2 (banner only) and sent as
            // 300+kind. For example, kind 2 queues "202" and sends char 302.
            if (slots[slot] != 0 && slots[slot] != 4)
            {
                value = 200 + slots[slot];
                GameApp.sendCommand((new StringBuffer()).append("42040").append((char)(300 + slots[slot])).toString());
            }
            else
            {
                value = 100 + slots[slot];
                GameApp.sendCommand((new StringBuffer()).append("42040").append((char)(400 + slots[slot])).toString());
            }

            pendingEvents.addElement((new StringBuffer()).append("").append(value).toString());

            slots[slot] = -1;
            hasPendingEvents = true;
            magicSentCount++;
        }

        subState = 0;
        buttonsDirty = true;
        slotsDirty = true;
    }

    //绘制消息框
    private static void drawMessageBox(Graphics g)
    {
        // Draws the framed box shown while state is 2, the wait after own energy reached 64.
        g.setColor(16777215);
        g.fillRect(5, 18, 96, 20);
        g.setColor(3355443);
        g.drawRect(5, 18, 95, 19);
        GameCanvas.drawOutlinedLabel(g, 16777215, 26316,26316, "", 53, 28, Graphics.HCENTER | Graphics.TOP);
    }

    //显示游戏胜利或失败的结果
    private void drawResult(Graphics g, boolean won)
    {
        // Draws one of the three result pages over the full 128x128 screen. The won flag chooses
        // the panel and the signs of the point changes.
        g.setClip(0, 0, 128, 128);

        // Page 3 shows both faces, ready marks, names and the two menu buttons. Pages 1 and 2 show
        // the summary.
        if (phase == 3)
        {
            drawPanel(g, 3);
            int nameY = 28;

            // Frame 0 of the composite head image is the local face and frame 1 the opponent's.
            GameCanvas.drawImageClipped(g, headImage, 6, 28, 20, 20, 0);

            if (readyLocal) g.drawImage(readyImage, 17, 26, 0);

            //绘制对手的准备情况
            GameCanvas.drawImageClipped(g, headImage, 6, 55, 20, 20, 1);

            if (readyRemote) g.drawImage(readyImage, 17, 53, 0);

            g.setColor(3355443);

            // With a club tag the local name moves down one text line to make room for the tag
            // above it.
            if (!GameApp.clubTag.equals(""))
            {
                g.drawString((new StringBuffer()).append("=").append(GameApp.clubTag).append("=").toString(), 29, 28, 0);
                nameY = 28 + GameCanvas.fontHeight;
            }

            g.drawString(GameApp.nickname, 29, nameY, 0);

            int i;

            // The search starts at index 1, so it finds the "=" that closes a leading "=tag=". For
            // example, "=X=Bob" prints as "=X=" and "Bob" on two lines.
            if ((i = opponentName.indexOf("=", 1)) != -1)
            {
                g.drawString(opponentName.substring(0, i + 1), 29, 55, 0);
                int lineY = 55 + GameCanvas.fontHeight;
                g.drawString(opponentName.substring(i + 1), 29, lineY, 0);
            }
            else
            {
                g.drawString(opponentName, 29, 55, 0);
            }

            String label = "";
            if (readyLocal) label = "";

            for (i = 0; i < 2; i++)
            {
                int active;
                int shade;
                int text;

                // The entry whose index equals menuIndex is drawn in the highlighted colours.
                if (i == menuIndex)
                {
                    active = 11630;
                    shade = 2584275;
                    text = 16777215;
                }
                else
                {
                    active = 7842550;
                    shade = 1925570;
                    text = -1;
                }

                if (i == 0)
                {
                    GameCanvas.drawTag(g, label, 63, 83, 6291882, text, 4293601, active, shade, 2);
                }
                else
                {
                    GameCanvas.drawTag(g, "", 65, 83, 6291882, text, 4293601, active, shade, 1);
                }
            }

            // The waiting image shows until the server answers the ready or leave request.
            if (waitingReply)
            {
                g.drawImage(waitingImage, 59, 88, 0);
            }
        }
        else
        {
            String winText;
            String loseText;

            // A win shows +own and -opponent deltas. A loss shows -own and +opponent.
            if (won)
            {
                drawPanel(g, 1);
                winText = (new StringBuffer()).append("+").append(myPointDelta).toString();
                loseText = (new StringBuffer()).append("-").append(opponentPointDelta).toString();
            }
            else
            {
                drawPanel(g, 2);
                winText = (new StringBuffer()).append("-").append(myPointDelta).toString();
                loseText = (new StringBuffer()).append("+").append(opponentPointDelta).toString();
            }

            // Page 1 lists the point changes, totals, round tally and any status text. Page 2
            // lists time and magic counts.
            if (phase == 1)
            {
                GameCanvas.drawImageClipped(g, headImage, 45, 28, 20, 20, 0);
                GameCanvas.drawImageClipped(g, headImage, 88, 28, 20, 20, 1);

                g.setColor(3355443);

                int y = 52;

                g.drawString("", 6, y, 0);
                g.drawString(winText, 45, y, 0);
                g.drawString(loseText, 88, y, 0);
                y += GameCanvas.fontHeight;

                g.drawString("", 6, y, 0);
                g.drawString((new StringBuffer()).append("").append(GameApp.points).toString(), 45, y, 0);
                g.drawString((new StringBuffer()).append("").append(opponentPoints).toString(), 88, y, 0);
                y += GameCanvas.fontHeight;

                g.drawString("", 6, y, 0);
                g.drawString((new StringBuffer()).append("").append(winCount).toString(), 45, y, 0);
                g.drawString((new StringBuffer()).append("").append(lossCount).toString(), 88, y, 0);
                y += GameCanvas.fontHeight;

                if (!statusText.equals(""))
                {
                    g.setColor(16711680);
                    g.drawString(statusText, 6, y, 0);
                }
            }
            else
            {
                int y = 27;
                g.setColor(26316);
                g.drawString("", 64, y, Graphics.HCENTER | Graphics.TOP);
                y += GameCanvas.fontHeight;
                g.setColor(3355443);

                // startTime holds seconds by now, for example 135 gives 2 minutes and 15 seconds.
                int min = (int)(startTime / 60L);
                int sec = (int)(startTime % 60L);

                g.drawString((new StringBuffer()).append("").append(min).append("").append(sec).append("").toString(),
                 6, y, 0);
                y += GameCanvas.fontHeight;
                g.drawString((new StringBuffer()).append("").append(magicSentCount).append("").toString(),
                 6, y, 0);
                y += GameCanvas.fontHeight;
                g.drawString((new StringBuffer()).append("对手使用魔法: ").append(magicReceivedCount).append("").toString(), 6,
                 y, 0);
            }
        }

        GameCanvas.resetClip(g);
    }

    /**
     * Draws the shared result frame with top and bottom bars. Kind 1 is a win, 2 a loss and 3 the
     * ready menu. Only kinds 1 and 2 get the small framed icon at the bottom right.
     */
    private static void drawPanel(Graphics g, int kind)
    {
        String title = null;
        int titleColor = 0;

        switch (kind)
        {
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

        if (kind != 3)
        {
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

    /**
     * Keeps the magic banner on screen while its effect is live, then clears pendingMagic and
     * marks the score area dirty so the energy bars return.
     */
    private void drawEffect(Graphics g)
    {
        if (pendingMagic != -1)
        {
            // Codes other than 0 and 4 stay until no events are queued and no attack, spell or
            // shuffle is running. Between the first step and the end of an animation nothing is
            // redrawn, so the last banner frame stays on screen.
            if (pendingMagic != 0 && pendingMagic != 4)
            {
                if (hasPendingEvents || attackAnim && attackStep == 1 || spellAnim && spellStep == 1 || shuffling)
                {
                    drawMagicBar(g, pendingMagic);
                    return;
                }

                if (!attackAnim && !spellAnim && !shuffling)
                {
                    pendingMagic = -1;
                    scoreDirty = true;
                }
            }
            else
            {
                // Codes 0 and 4 are redrawn on the first delay tick and on the first flash step,
                // and cleared once the delay counter has reset and the flash has ended.
                if (magicDelay == 1 || hasPendingEvents || flashing && flashStep == 1)
                {
                    drawMagicBar(g, pendingMagic);
                    return;
                }

                if (magicDelay == 0 && !flashing)
                {
                    pendingMagic = -1;
                    scoreDirty = true;
                }
            }
        }
    }

    /**
     * Fills the banner at (25,99), which overlaps the energy bars. Codes of 10 and above get their
     * own colour and are reduced by 10 to pick the same label as kinds 0 to 4.
     */
    private void drawMagicBar(Graphics g, int code)
    {
        if (code >= 10)
        {
            g.setColor(39372);
            code -= 10;
        }
        else if (pendingMagic == 0 || pendingMagic == 4)
        {
            g.setColor(5363200);
        }
        else
        {
            g.setColor(14032128);
        }

        g.fillRect(25, 99, 78, 14);
        g.setColor(3355443);
        g.drawRect(25, 99, 77, 13);
        String label = null;

        switch (code)
        {
            default:
                break;

            case 0:
                label = "";
                break;

            case 4:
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
        }

        g.setColor(16777215);
        g.setClip(25, 99, 78, 14);
        g.drawString(label, 64, 100, Graphics.HCENTER | Graphics.TOP);
        GameCanvas.resetClip(g);
    }

    /**
     * Handles banners for sent magic (codes 10 and above): drawn on the first delay tick and
     * cleared once the delay counter is back at 0.
     */
    private void drawSentMagicBar(Graphics g)
    {
        if (hasPendingEvents && pendingMagic >= 10)
        {
            if (magicDelay == 1)
            {
                drawMagicBar(g, pendingMagic);
                return;
            }

            if (magicDelay == 0)
            {
                pendingMagic = -1;
                scoreDirty = true;
            }
        }
    }

    /**
     * Both faces are drawn together, left at x 3 and right at x 105, whenever headsDirty is set,
     * which updateMagic does after each event.
     */
    private void drawHeads(Graphics g)
    {
        if (headsDirty)
        {
            headsDirty = false;
            drawHeadIcon(g, 0, 0, true);
            drawHeadIcon(g, 0, 0, false);
        }
    }

    /**
     * Clears a 24x22 box behind the face before drawing. The right face uses frame 1 of the
     * composite image.
     */
    private void drawHeadIcon(Graphics g, int x, int y, boolean left)
    {
        int baseX;
        int flip = 0;

        if (left)
        {
            baseX = 3;
        }
        else
        {
            baseX = 105;
            flip = 1;
        }

        g.setClip(baseX - 2, 99, 24, 22);
        g.setColor(14941901);
        g.fillRect(baseX - 2, 99, 24, 22);
        GameCanvas.drawImageClipped(g, headImage, baseX + x, 100 + y, 20, 20, flip);
    }

    /**
     * Board mode uses soft-key frames 0 and 1. The slot and choice menus use frames 2 and 3.
     */
    private void drawButtons(Graphics g)
    {
        if (buttonsDirty)
        {
            buttonsDirty = false;

            if (subState == 0)
            {
                GameCanvas.drawImageClipped(g, buttonImage, 0, 121, 24, 7, 0);
                GameCanvas.drawImageClipped(g, buttonImage, 104, 121, 24, 7, 1);
                return;
            }

            if (subState == 1 || subState == 2)
            {
                GameCanvas.drawImageClipped(g, buttonImage, 0, 121, 24, 7, 2);
                GameCanvas.drawImageClipped(g, buttonImage, 104, 121, 24, 7, 3);
            }
        }
    }

    /**
     * Redraws the five 12-px slot rows from y 4 over a background patch, with each filled slot
     * showing its kind's icon.
     */
    private void drawSlots(Graphics g)
    {
        if (slotsDirty)
        {
            slotsDirty = false;
            g.setClip(110, 3, 12, 60);
            g.drawImage(boardBackground, 0, 0, 0);
            int y = 4;

            for (int k = 0; k < 5; k++)
            {
                if (slots[k] != -1)
                {
                    GameCanvas.drawImageClipped(g, magicImage, 111, y, 10, 8, slots[k]);
                }

                y += 12;
            }

            GameCanvas.resetClip(g);

            // In the slot picker the flag stays set, so the highlight redraws every frame and
            // blinks by blinkTimer.
            if (subState == 1)
            {
                if (blinkTimer >= 0 && blinkTimer < 5)
                {
                    g.setColor(16711680);
                    g.drawRect(110, 3 + selectedSlot * 12, 11, 9);
                }

                slotsDirty = true;
            }
        }
    }

    /**
     * Draws both energy bars (only when no banner covers them) and then own energy as digits.
     */
    private void drawScore(Graphics g)
    {
        if (scoreDirty)
        {
            scoreDirty = false;

            if (pendingMagic == -1)
            {
                g.setClip(23, 99, 82, 14);
                g.drawImage(boardBackground, 0, 0, 0);
                GameCanvas.resetClip(g);
                g.setColor(16711382);
                g.fillRect(26, 102, 76, 2);
                g.setColor(6542842);

                int width;

                // Bars scale 64 energy to 76 px, for example 32 energy gives 38 px, capped at 76.
                if ((width = energy * 76 / 64) > 76)
                {
                    width = 76;
                }

                g.fillRect(26, 102, width, 2);
                g.setColor(16711382);
                g.fillRect(26, 108, 76, 2);
                g.setColor(16686750);

                if ((width = opponentEnergy * 76 / 64) > 76)
                {
                    width = 76;
                }

                g.fillRect(26, 108, width, 2);
            }

            g.setColor(14941901);
            g.fillRect(107, 75, 15, 7);

            // Energy is clamped to 64 here, so the number never shows more than two digits.
            if (energy > 64)
            {
                energy = 64;
            }

            String score = (new StringBuffer()).append("").append(energy).toString();
            int len = score.length();
            int x = 107;

            // Each decimal digit selects a 5x7 frame of the number strip.
            for (int i = 0; i < len; i++)
            {
                GameCanvas.drawImageClipped(g, numberImage, x, 75, 5, 7, Integer.parseInt(score.substring(i, i + 1)));
                x += 5;
            }
        }
    }

    // 在随机一个有图案且未被覆盖的格子上放置魔法
    private void placeRandomMagic()
    {
        // Tries up to 1000 random cells for one that holds a tile and no marker. If none is found,
        // nothing is placed. On success it stores a random kind 0 to 4.
        if (GameApp.magicEnabled)
        {
            int newRow = (random.nextInt() >>> 1) % 8;
            int newCol = (random.nextInt() >>> 1) % 8;
            int tries = 0;

            // covered is indexed without the border, so the tile check adds 1 to both indices.
            for (; (covered[newRow][newCol] != -1 || board[newRow + 1][newCol + 1] == -1) && ++tries < 1000;
                    newRow = (random.nextInt() >>> 1) % 8, newCol = (random.nextInt() >>> 1) % 8)
            {
            }
            if (tries >= 1000) return;

            int kind = (random.nextInt() >>> 1) % 5;
            covered[newRow][newCol] = (byte)kind;
        }
    }

    /**
     * Removes every magic marker. Shuffles call it because markers would otherwise stay on cells
     * whose tiles moved.
     */
    private void clearCovered()
    {
        for (int row = 7; row >= 0; row--)
            for (int col = 7; col >= 0; col--)
            {
                covered[row][col] = -1;
            }
    }

    /**
     * Swaps every play cell with a random play cell, pass after pass, until a removable pair
     * exists or a whole pass swapped only empty cells. It then drops all markers and starts the
     * reveal.
     */
    private void shuffleBoard()
    {
        boolean swapped;

        do
        {
            swapped = false;

            for (int row = 8; row >= 1; row--)
                for (int col = 8; col >= 1; col--)
                    if (trySwap(row, col))
                    {
                        swapped = true;
                    }
        }
        while (findHint() == null && swapped);

        clearCovered();
        shuffling = true;
    }

    /**
     * Swaps two play cells, the second chosen at random from rows and columns 1 to 8. It reports
     * no change only when both were empty, even if the cell was swapped with itself or with an
     * equal tile.
     */
    private boolean trySwap(int row, int col)
    {
        boolean changed = true;
        int row2 = (random.nextInt() >>> 1) % 8 + 1;
        int col2 = (random.nextInt() >>> 1) % 8 + 1;
        byte nFirst = board[row][col];
        byte nSecond = board[row2][col2];
        board[row][col] = nSecond;
        board[row2][col2] = nFirst;

        if (nFirst == -1 && nSecond == -1)
            changed = false;

        return changed;
    }

    // 查找一个可消除的图案，返回其行列组成的字符串
    private String findHint()
    {
        // Returns a removable tile as a two-char string (row, then column, in board coordinates),
        // or null if none exists. Adjacent equal tiles are tried first because that check is
        // cheap, then a full path search.
        String hint = null;

        outerLoop:
        for (int row = 8; row >= 1; row--)
        {
            for (int col = 8; col >= 1; col--)
            {
                // Empty cells are skipped, so a -1 neighbour in the border ring never counts as a
                // match.
                if (board[row][col] != -1)
                {
                    byte toCheck = board[row][col];
                    if (board[row - 1][col] == toCheck || board[row + 1][col] == toCheck || board[row][col - 1] == toCheck || board[row][col + 1] == toCheck)
                    {
                        hint =
                            (new StringBuffer()).append("").append((char)row).append("").append((char)col).toString();

                        break outerLoop;
                    }
                }

                if (row != 1 || col != 1) continue;
                break outerLoop;
            }
        }

        // The path search is only needed when no two equal tiles touch.
        if (hint == null)
        {
            outerLoop:
            for (int row = 8; row >= 1; row--)
            {
                for (int col = 8; col >= 1; col--)
                {
                    if (board[row][col] != -1 && hasPairFor(row, col, board[row][col]))
                    {
                        hint =
                            (new StringBuffer()).append("").append((char)row).append("").append((char)col).toString();

                        break outerLoop;
                    }
                }
            }

            // The path search allocates many direction arrays, so memory is collected after it.
            System.gc();
            Thread.yield();
        }

        return hint;
    }

    /**
     * Checks every other cell holding tileKind for a path to the given cell, without recording the
     * path.
     */
    private boolean hasPairFor(int startRow, int startCol, int tileKind)
    {
        boolean result = false;

        outerLoop:
        for (int row = 8; row >= 1; row--)
        {
            for (int col = 8; col >= 1; col--)
            {
                if (board[row][col] != tileKind || row == startRow && col == startCol || !findPath(startRow, startCol, row, col, false))
                    continue;
                result = true;
                break outerLoop;
            }
        }

        return result;
    }

    /**
     * Used during the flash: two different cells match when they hold the same non-empty value,
     * wherever they are.
     */
    private boolean isPair(int y1, int x1, int y2, int x2)
    {
        boolean result = false;
        byte kind1 = board[y1][x1];
        byte kind2 = board[y2][x2];

        if (kind1 == kind2 && (kind1 != -1 || kind2 != -1) && (y1 != y2 || x1 != x2))
            result = true;

        return result;
    }

    //判断两个图案是否可以连接
    private boolean canConnect(int y1, int x1, int y2, int x2)
    {
        // Adjacent equal tiles connect directly with a two-point path. Other equal tiles need
        // findPath, which records the polyline in pathPoints for drawLinks.
        boolean result = false;
        byte tile1 = board[y1][x1];
        byte tile2 = board[y2][x2];

        if (tile1 == tile2 && (tile1 != -1 || tile2 != -1))
            if (x1 == x2 && y1 - y2 == 1 || x1 == x2 && y2 - y1 == 1 || y1 == y2 && x1 - x2 == 1 || y1 == y2 && x2 - x1 == 1)
            {
                result = true;
                // The two points are stored in play-area coordinates, first the selected cell and
                // then the cursor cell.
                pathPoints.removeAllElements();
                pathPoints.addElement(new Integer(x2 - 1));
                pathPoints.addElement(new Integer(y2 - 1));
                pathPoints.addElement(new Integer(x1 - 1));
                pathPoints.addElement(new Integer(y1 - 1));
            }
            else
            {
                pathPoints.removeAllElements();
                result = findPath(y1, x1, y2, x2, true);
            }

        return result;
    }

    /**
     * Tries each of the four first-leg directions in turn from the end cell toward the start cell
     * (0 row up, 1 row down, 2 column left, 3 column right). A path has at most three straight
     * legs.
     */
    private boolean findPath(int startRow, int startCol, int endRow, int endCol, boolean recordPath)
    {
        boolean result = false;
        byte nDirections[];

        // The subtraction runs before the unsigned shift, so a negative difference becomes a very
        // large value. For example, a row difference of 2 gives 1 while a column difference of -4
        // gives 2147483646. The choice only sets the order of the four tries.
        if (startRow - endRow >>> 1 > startCol - endCol >>> 1)
        {
            if (startRow > endRow)
                nDirections = new byte[] {1, 3, 2, 0};
            else
                nDirections = new byte[] {0, 3, 2, 1};
        }
        else
        if (startCol > endCol)
            nDirections = new byte[] {3, 1, 0, 2};
        else
            nDirections = new byte[] {2, 1, 0, 3};

        for (int k = 0; k < 4; k++)
        {
            result = walkPath(startRow, startCol, endRow, endCol, nDirections[k], recordPath);

            if (result)
                break;
        }

        return result;
    }

    /**
     * First leg: steps from (row,col) in one direction over empty cells. At each empty cell it
     * tries a perpendicular second leg toward the start's side through walkLine.
     */
    private boolean walkPath(int startRow, int startCol, int row, int col, int nDirection, boolean recordPath)
    {
        boolean found = false;
        int nextRow = row;

        // A first step that reaches the start itself means the two cells lie on one straight empty
        // line.
        for (int nextCol = col; !found; )
        {
            switch (nDirection)
            {
                case 0:
                    nextRow--;
                    break;

                case 1:
                    nextRow++;
                    break;

                case 2:
                    nextCol--;
                    break;

                case 3:
                    nextCol++;
                    break;

                default:
                    break;
            }

            if (startRow == nextRow && startCol == nextCol)
            {
                found = true;
                break;
            }

            // An occupied cell blocks this leg.
            if (board[nextRow][nextCol] != -1)
            {
                break;
            }

            if (nDirection < 2)
            {
                if (startCol > nextCol)
                    found = walkLine(startRow, startCol, nextRow, nextCol, 3, recordPath);
                else
                    found = walkLine(startRow, startCol, nextRow, nextCol, 2, recordPath);
            }
            else if (startRow > nextRow)
                found = walkLine(startRow, startCol, nextRow, nextCol, 1, recordPath);
            else
                found = walkLine(startRow, startCol, nextRow, nextCol, 0, recordPath);

            // The leg may turn on a ring cell (row or column 0 or 9) but does not go past it.
            if (found || board[nextRow][nextCol] != -1 || nextRow <= 0 || nextRow >= 9 || nextCol <= 0 || nextCol >= 9)
            {
                break;
            }
        }

        // Inner legs have already added their points, so only this leg's starting cell is
        // appended. The list then reads start, later turns, and the end cell last.
        if (found && recordPath)
        {
            if (pathPoints.size() > 0)
            {
                pathPoints.addElement(new Integer(col - 1));
                pathPoints.addElement(new Integer(row - 1));
            }
            else
            {
                pathPoints.addElement(new Integer(startCol - 1));
                pathPoints.addElement(new Integer(startRow - 1));
                pathPoints.addElement(new Integer(col - 1));
                pathPoints.addElement(new Integer(row - 1));
            }
        }

        return found;
    }

    /**
     * Second leg: moves perpendicular to the first without passing the start's row or column.
     * Where it lines up with the start, walkSimple tries the third straight leg.
     */
    private boolean walkLine(int startRow, int startCol, int row, int col, int nDirection, boolean recordPath)
    {
        boolean found = false;
        int nextRow = row;

        for (int nextCol = col; !found; )
        {
            switch (nDirection)
            {
                case 0:
                    nextRow--;
                    break;

                case 1:
                    nextRow++;
                    break;

                case 2:
                    nextCol--;
                    break;

                case 3:
                    nextCol++;
                    break;

                default:
                    break;
            }

            if (startRow == nextRow && startCol == nextCol)
            {
                found = true;
                break;
            }

            // Going past the start's row or column would make the third leg point away from the
            // start, so the walk stops there.
            if (board[nextRow][nextCol] != -1 || nDirection == 0 && nextRow < startRow || nDirection == 1 && nextRow > startRow || nDirection == 2 && nextCol < startCol || nDirection == 3 && nextCol > startCol)
            {
                break;
            }

            if (startRow == nextRow)
            {
                if (startCol > nextCol)
                    found = walkSimple(startRow, startCol, nextRow, nextCol, 3, recordPath);
                else
                    found = walkSimple(startRow, startCol, nextRow, nextCol, 2, recordPath);
            }
            else if (startCol == nextCol)
                if (startRow > nextRow)
                    found = walkSimple(startRow, startCol, nextRow, nextCol, 1, recordPath);
                else
                    found = walkSimple(startRow, startCol, nextRow, nextCol, 0, recordPath);

            // The bounds here are the whole 10x10 grid, so this leg may run along the border ring.
            if (found || board[nextRow][nextCol] != -1 || nextRow < 0 || nextRow >= 10 || nextCol < 0 || nextCol >= 10)
            {
                break;
            }
        }

        if (found && recordPath)
        {
            if (pathPoints.size() > 0)
            {
                pathPoints.addElement(new Integer(col - 1));
                pathPoints.addElement(new Integer(row - 1));
            }
            else
            {
                pathPoints.addElement(new Integer(startCol - 1));
                pathPoints.addElement(new Integer(startRow - 1));
                pathPoints.addElement(new Integer(col - 1));
                pathPoints.addElement(new Integer(row - 1));
            }
        }

        return found;
    }

    /**
     * Last leg: succeeds only if a straight run of empty cells reaches the start. It records the
     * start and this leg's beginning as the first two path points.
     */
    private boolean walkSimple(int startRow, int startCol, int row, int col, int nDirection, boolean recordPath)
    {
        boolean found = false;
        int nextRow = row;

        for (int nextCol = col; !found; )
        {
            switch (nDirection)
            {
                case 0:
                    nextRow--;
                    break;

                case 1:
                    nextRow++;
                    break;

                case 2:
                    nextCol--;
                    break;

                case 3:
                    nextCol++;
                    break;

                default:
                    break;
            }

            // Ring cells stop this leg, although the start itself may be reached from them.
            if (startRow == nextRow && startCol == nextCol)
                found = true;
            else if (board[nextRow][nextCol] != -1 || nextRow <= 0 || nextRow >= 9 || nextCol <= 0 || nextCol >= 9)
                break;
        }

        if (found && recordPath)
        {
            pathPoints.addElement(new Integer(startCol - 1));
            pathPoints.addElement(new Integer(startRow - 1));
            pathPoints.addElement(new Integer(col - 1));
            pathPoints.addElement(new Integer(row - 1));
        }

        return found;
    }

    /**
     * Resolves a pending link, advances the shuffle reveal, and runs the 13-step removal of a
     * matched pair.
     */
    private void updateAnim()
    {
        if (pendingLink && !animating)
        {
            // During a flash any equal pair matches without a path. Otherwise canConnect also
            // fills pathPoints for the connector drawing.
            if (flashing && isPair(cursorY + 1, cursorX + 1, selectY + 1, selectX + 1) ||
                    !flashing && canConnect(cursorY + 1, cursorX + 1, selectY + 1, selectX + 1))
            {
                moveFromX = cursorX;
                moveFromY = cursorY;
                moveToX = selectX;
                moveToY = selectY;
                animating = true;
            }
            else
            {
                // A failed match turns the cursor cell into the new selection, and the old one
                // goes to lastX and lastY so it is repainted plainly.
                lastX = selectX;
                lastY = selectY;
                selectX = cursorX;
                selectY = cursorY;
            }

            pendingLink = false;
        }

        // The reveal lasts 18 ticks and keeps input off until it ends.
        if (shuffling && !animating)
        {
            cursorEnabled = false;
            shuffleStep++;

            if (shuffleStep >= 18)
            {
                cursorEnabled = true;
                shuffling = false;
                shuffleStep = 0;
            }
        }

        if (animating)
        {
            animStep++;

            // A flash skips the connector steps by jumping from 1 to 3.
            if (flashing && animStep == 1)
            {
                animStep = 3;
            }

            // After step 13 the animation ends and onPairRemoved adds energy and may place magic.
            if (animStep > 13)
            {
                animStep = 0;
                animating = false;

                onPairRemoved();
                return;
            }

            if (animStep == 0)
            {
                boardDirty = true;
                return;
            }

            // At step 4 the tiles are removed and any markers under them go to the slots.
            if (animStep == 4)
            {
                board[moveFromY + 1][moveFromX + 1] = -1;
                board[moveToY + 1][moveToX + 1] = -1;

                if (covered[moveFromY][moveFromX] != -1)
                {
                    addSlot(covered[moveFromY][moveFromX]);
                    covered[moveFromY][moveFromX] = -1;
                }

                if (covered[moveToY][moveToX] != -1)
                {
                    addSlot(covered[moveToY][moveToX]);
                    covered[moveToY][moveToX] = -1;
                }

                selectX = -1;
                selectY = -1;
                // A full repaint is needed because the cleared cells and selection marks sit under
                // several overlays.
                unload();
            }
        }
    }

    // 消除一对图案后：增加能量，并按概率放置魔法
    private void onPairRemoved()
    {
        // Shuffles first if no pair remains, then adds 2 energy and ends the game at 64.
        if (findHint() == null)
        {
            shuffleBoard();
        }

        energy += 2;
        scoreDirty = true;

        if (energy >= 64)
        {
            endGame();
            return;
        }

        if (magicUsed < magicLimit)
        {
            // Placement chance uses a new unseeded generator, not the seeded round generator.
            Random chance = new Random();
            int roll = (chance.nextInt() >>> 1) % 100;
            int interval;

            // Energy is always even, so the interval is made even so that multiples can occur. For
            // example, magicLimit 7 gives 64/7 = 9, reduced to 8.
            if ((interval = 64 / magicLimit) % 2 != 0)
                interval--;

            // A marker is placed on a roll of 0 to 30, 31 chances in 100, or whenever energy hits
            // a multiple of the interval, until magicUsed reaches magicLimit.
            if (roll <= 30 || energy % interval == 0)
            {
                placeRandomMagic();
                magicUsed++;
            }
        }
    }

    // 洗牌时逐行显示棋盘
    private void drawShuffle(Graphics g)
    {
        // Step 0 blanks all eight rows. Each later step draws row shuffleStep/2 with its new
        // tiles, so rows 1 to 8 appear over steps 1 to 17.
        if (shuffling && !animating)
        {
            int firstRow;
            int endRow;

            if (shuffleStep == 0)
            {
                firstRow = 1;
                endRow = 9;
            }
            else
            {
                if ((firstRow = shuffleStep / 2) == 0)
                {
                    firstRow = 1;
                }

                endRow = firstRow + 1;
            }

            int x = 5;
            int y = 2 + (firstRow - 1) * 12;

            for (int row = firstRow; row < endRow; row++)
            {
                for (int col = 1; col < 9; col++)
                {
                    if (shuffleStep == 0)
                        drawTile(g, x, y, -1);
                    else
                        drawTile(g, x, y, board[row][col]);

                    x += 12;
                }

                x = 5;
                y += 12;
            }

            GameCanvas.resetClip(g);
        }
    }

    /**
     * Repaints the previous selection as a plain tile. It is skipped during a removal, which
     * redraws those cells itself.
     */
    private void drawSelect(Graphics graphics)
    {
        if (!animating && lastX != -1 && lastY != -1)
        {
            drawTile(graphics, lastX * 12 + 5, lastY * 12 + 2, board[lastY + 1][lastX + 1]);
            GameCanvas.resetClip(graphics);
        }
    }

    /**
     * Clears the cursor frame from the cell the cursor just left.
     */
    private void drawPrevCursorTile(Graphics graphics)
    {
        drawTile(graphics, prevX * 12 + 5, prevY * 12 + 2, board[prevY + 1][prevX + 1]);
        GameCanvas.resetClip(graphics);
    }

    /**
     * During a player removal it draws the connector on steps 0 to 3 (not during a flash) and
     * after that the vanish frames on both cells.
     */
    private void drawLinks(Graphics g)
    {
        if (animating)
        {
            if (!flashing && animStep >= 0 && animStep <= 3)
            {
                switch (animStep)
                {
                    case 0:
                        g.setColor(16111);
                        break;

                    case 1:
                        g.setColor(16777215);
                        break;

                    case 2:
                        g.setColor(16777215);
                        break;

                    case 3:
                        g.setColor(16111);
                        break;

                    default:
                        break;
                }

                // n stored points give n-1 segments, each 3 px wide and drawn between cell centres
                // (origin plus 6).
                int segmentCount = pathPoints.size() / 2 - 1;

                for (int pathIdx = 0; pathIdx < segmentCount; pathIdx++)
                {
                    int px1 = ((Integer)pathPoints.elementAt(pathIdx * 2)).intValue();
                    int py1 = ((Integer)pathPoints.elementAt(pathIdx * 2 + 1)).intValue();
                    int px2 = ((Integer)pathPoints.elementAt(pathIdx * 2 + 2)).intValue();
                    int py2 = ((Integer)pathPoints.elementAt(pathIdx * 2 + 3)).intValue();

                    int x1 = px1 * 12 + 5 + 6;
                    int y1 = py1 * 12 + 2 + 6;
                    int x2 = px2 * 12 + 5 + 6;
                    int y2 = py2 * 12 + 2 + 6;

                    if (x1 > x2)
                    {
                        // Segments after the first get 3 extra px so that corners join without a
                        // gap.
                        if (pathIdx > 0)
                            g.fillRect(x2, y2, x1 - x2 + 3, 3);
                        else
                            g.fillRect(x2, y2, x1 - x2, 3);
                    }
                    else if (x1 < x2)
                    {
                        if (pathIdx > 0)
                            g.fillRect(x1, y1, x2 - x1 + 3, 3);
                        else
                            g.fillRect(x1, y1, x2 - x1, 3);
                    }
                    else if (y1 > y2)
                    {
                        if (pathIdx > 0)
                            g.fillRect(x2, y2, 3, y1 - y2 + 3);
                        else
                            g.fillRect(x2, y2, 3, y1 - y2);
                    }
                    else if (y1 < y2)
                        if (pathIdx > 0)
                            g.fillRect(x1, y1, 3, y2 - y1 + 3);
                        else
                            g.fillRect(x1, y1, 3, y2 - y1);
                }
                return;
            }

            int posX1 = moveFromX * 12 + 5;
            int posY1 = moveFromY * 12 + 2;
            int posX2 = moveToX * 12 + 5;
            int posY2 = moveToY * 12 + 2;

            drawCell(g, posX1, posY1);
            // Steps 4 to 13 give frames 0 to 5, for example step 9 gives (9-3)/2 = 3.
            GameCanvas.drawImageClipped(g, selectImage, posX1, posY1, 12, 12, (animStep - 3) / 2);

            drawCell(g, posX2, posY2);
            GameCanvas.drawImageClipped(g, selectImage, posX2, posY2, 12, 12, (animStep - 3) / 2);
        }
    }

    /**
     * Draws the cursor cell and its marker, then the cursor frame (a red double box during a
     * flash), then the selection frame 2.
     */
    private void drawCursor(Graphics g)
    {
        if (!spellAnim)
        {
            drawTile(g, cursorX * 12 + 5, cursorY * 12 + 2, board[cursorY + 1][cursorX + 1]);
            GameCanvas.resetClip(g);

            // The marker icon sits 4 px inside the cell and alternates frames by frameParity.
            if (covered[cursorY][cursorX] != -1)
            {
                GameCanvas.drawImageClipped(g, magicSmallImage, cursorX * 12 + 5 + 4, cursorY * 12 + 2 + 4, 8, 8, covered[cursorY][cursorX] * 2 + frameParity);
            }
        }

        // The cursor frame pulses between frames 0 and 1 with pulseStep.
        int sframe = 1;

        if (pulseStep >= 0 && pulseStep < 3)
        {
            sframe = 0;
        }

        if (flashing)
        {
            g.setColor(16711680);
            g.drawRect(cursorX * 12 + 5, cursorY * 12 + 2, 11, 11);
            g.drawRect(cursorX * 12 + 5 + 1, cursorY * 12 + 2 + 1, 9, 9);
        }
        else
        {
            GameCanvas.drawImageClipped(g, selectorImage, cursorX * 12 + 5, cursorY * 12 + 2, 12, 12, sframe);
        }

        if (selectX != -1 || selectY != -1)
        {
            GameCanvas.drawImageClipped(g, selectorImage, selectX * 12 + 5, selectY * 12 + 2, 12, 12, 2);
        }
    }

    /**
     * Draws all 64 play cells as 12-px squares from (5,2) when boardDirty is set.
     */
    private void drawGrid(Graphics g)
    {
        if (boardDirty)
        {
            int posX = 5;
            int posY = 2;

            for (int row = 1; row < 9; row++)
            {
                for (int col = 1; col < 9; col++)
                {
                    drawTile(g, posX, posY, board[row][col]);
                    posX += 12;
                }

                posX = 5;
                posY += 12;
            }

            GameCanvas.resetClip(g);
            boardDirty = false;
        }
    }

    /**
     * Draws the cell base, then either tile type 0 to 31 taken from the tile strip at offset
     * tile*12, or the magic icon for attacked cells (32). Negative values draw an empty cell.
     */
    private void drawTile(Graphics g, int x, int y, int tile)
    {
        if (tile >= 0)
        {
            drawCell(g, x, y);
            g.setClip(x, y, 12, 12);

            if (tile < 32)
                g.drawImage(tileImage, x - tile * 12, y, 0);
            else
                GameCanvas.drawImageClipped(g, magicImage, x + 1, y + 1, 10, 8, 1);

            GameCanvas.resetClip(g);
            return;
        }

        drawCell(g, x, y);
    }

    /**
     * Empty cell: a 12-px square with a 1-px frame in a second colour.
     */
    private static void drawCell(Graphics g, int x, int y)
    {
        g.setColor(10066329);
        g.fillRect(x, y, 12, 12);
        g.setColor(14606046);
        g.fillRect(x + 1, y + 1, 10, 10);
    }

    /**
     * Draws each marker 4 px inside its cell, starting at (9,6) for play cell 0,0.
     */
    private void drawCovered(Graphics g)
    {
        int iconX = 9;
        int iconY = 6;

        for (int row = 0; row < 8; row++)
        {
            for (int col = 0; col < 8; col++)
            {
                if (covered[row][col] != -1)
                    GameCanvas.drawImageClipped(g, magicSmallImage, iconX, iconY, 8, 8,
                        covered[row][col] * 2 + frameParity);

                iconX += 12;
            }

            iconX = 9;
            iconY += 12;
        }
    }

    /**
     * Draws the vanish frames for a pair removed by magic. Its coordinates are board indices,
     * hence the minus 1.
     */
    private void drawLinkEffect(Graphics g)
    {
        int posX1 = (linkX - 1) * 12 + 5;
        int posY1 = (linkY - 1) * 12 + 2;
        int posX2 = (linkX2 - 1) * 12 + 5;
        int posY2 = (linkY2 - 1) * 12 + 2;

        drawCell(g, posX1, posY1);
        GameCanvas.drawImageClipped(g, selectImage, posX1, posY1, 12, 12, linkStep / 2);

        drawCell(g, posX2, posY2);
        GameCanvas.drawImageClipped(g, selectImage, posX2, posY2, 12, 12, linkStep / 2);
    }

    /**
     * Flashes the two attacked cells in one colour on steps 0, 6 and 12 and in the cell colour on
     * all other steps.
     */
    private void drawHighlight(Graphics g)
    {
        int posX1 = (attackX - 1) * 12 + 5;
        int posY1 = (attackY - 1) * 12 + 2;
        int posX2 = (attackX2 - 1) * 12 + 5;
        int posY2 = (attackY2 - 1) * 12 + 2;

        if (attackStep % 6 == 0)
            g.setColor(16711680);
        else
            g.setColor(14606046);

        g.fillRect(posX1, posY1, 12, 12);
        g.fillRect(posX2, posY2, 12, 12);
    }

    /**
     * Blanks one 96-px play row, the width of eight cells, for the spell effect.
     */
    private void drawHiddenRow(Graphics g)
    {
        g.setColor(16777215);
        g.fillRect(5, hiddenRow * 12 + 2, 96, 12);
    }
}
