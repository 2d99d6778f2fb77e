/*
 * Runs a keep-it-up mini-game in which the player character walks along the floor and jumps to
 * bounce up to three balls. Each ball's fixed-point position and velocity live in parallel slot
 * arrays indexed 0 to 2. startNewGame builds the sprites and enters state 0, which launches a
 * ball. Each update then reads held keys, may start or retire a bonus hook sprite with one of four
 * motions, and calls updateSlots to move the balls and the player together. Losing ball 0 leads to
 * state 1, which costs a life and then moves to the pause state 3 or the game-over state 2.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Relies on GameScene for engine, display, lives, addSprite, addScore, setLives and the per-frame
 * super.update; the static sound fields hold -1 until loadSounds runs.
 */
public class KeepItUpScreen extends GameScene {

    /**
     * Sound handles are static, so every instance shares the values stored by the most recent
     * loadSounds call.
     */
    private static int thwumpSound = -1;
    private static int rExSound = -1;
    private static int winSound = -1;
    private static int foulSound = -1;
    /**
     * Frames left in the retry pause; setState(3) sets it to 24 and update counts it down.
     */
    private int pauseTicks = 0;

    public final void loadSounds() {
        winSound = engine.loadSound("win");
        rExSound = engine.loadSound("r_ex");
        foulSound = engine.loadSound("foul");
        thwumpSound = engine.loadSound("thwump");
        // At sound level 1 or below, the hook-contact sound index becomes -1, and attachHook then
        // passes that value to playSound.
        if (MainCanvas.settings.getSoundLevel() <= 1) rExSound = -1;
    }
    
    public final void loadState() throws Exception {
    }

    /**
     * Converts grid units to pixels at 18 per unit, e.g. toPixels(3) = 54 and toPixels(16) = 288;
     * every layout constant below is a multiple of 18.
     */
    private final static int toPixels(int i) {
        return i * 18;
    }
    /**
     * These sizes cut frames out of keepitup.png in buildLayout, and several also serve as hook
     * start points and exit limits, so changing one moves both the art and the motion.
     */
    private final static int frameWidth = toPixels(3);
    private final static int frameHeight = toPixels(8);
    private final static int arenaWidth = toPixels(16);
    private final static int arenaHeight = toPixels(20);
    private final static int rowHeight = toPixels(8);
    private final static int laneWidth = toPixels(2);
    private final static int pegSize = toPixels(2);
    private final static int platformX = toPixels(7);
    private final static int platformY = toPixels(11);
    private final static int ballSize = toPixels(2);
    private final static int ballMargin = toPixels(1);
    private final static int cannonX = toPixels(4);
    private final static int cannonY = toPixels(11);
    private final static int paddleOffset = toPixels(1);
    private final static int hookHeight = toPixels(2);
    private final static int wallY = toPixels(10);
    private final static int wallSize = toPixels(2);
    private final static int targetSize = toPixels(3);
    private final static int shotX = toPixels(4);
    private final static int shotY = toPixels(10);
    private final static int dotSize = GameEngine.scalePixels(5);
    private final static int dotOffset = GameEngine.scalePixels(7);
    /**
     * Combined with the screen centre, these give leftEdge and rightEdge; e.g. a 240-pixel-wide
     * screen gives 120 - 144 = -24 and 120 + 144 = 264.
     */
    private final static int halfArenaWidth = arenaWidth / 2;
    private final static int halfArenaHeight = arenaHeight / 2;
    private final static int gateX = toPixels(6);
    private final static int gateY = toPixels(8);
    private final static int flagSize = toPixels(2);
    private final static int flagOffset = toPixels(2);
    private final static int hookX = toPixels(5);
    private final static int hookY = toPixels(11);
    private final static int pinSize = toPixels(2);
    private final static int pinOffset = toPixels(2);
    private final static int screenHalfWidth = MainCanvas.WIDTH / 2;
    private final static int usableHalfHeight = (MainCanvas.HEIGHT - 18) / 2;
    private final static int leftEdge = screenHalfWidth - halfArenaWidth;
    private final static int rightEdge = screenHalfWidth + halfArenaWidth;
    private final static int halfFrameWidth = frameWidth / 2;
    private final static int halfFrameHeight = frameHeight / 2;
    private final static int halfLaneWidth = laneWidth / 2;
    private final static int halfPegSize = pegSize / 2;
    private final static int startOffsetX = GameEngine.scalePixels(2);
    private final static int negOffset = GameEngine.scalePixels(-2);
    private final static int leftBound = GameEngine.scalePixels(2);
    private final static int bottomY = MainCanvas.HEIGHT - GameEngine.scalePixels(0);
    private final static int unitStep = GameEngine.scalePixels(1);
    private final static int cursorStep = GameEngine.scalePixels(4);
    /**
     * From here on, values are fixed-point, built with MainCanvas.toFixed or parseFixed, and are
     * compared directly with prevX, prevY and the slot arrays, which use the same format.
     */
    private final static int swingMax = MainCanvas.toFixed(GameEngine.scalePixels(8));
    /**
     * minX and maxX keep the player's centre 27 pixels from each screen edge, so the whole
     * 54-pixel frame stays visible.
     */
    private final static int minX = MainCanvas.toFixed(halfFrameWidth);
    private final static int maxX = MainCanvas.toFixed(MainCanvas.WIDTH - halfFrameWidth);
    /**
     * Floor level for the player's y; onKeyPressed and the bounce code treat prevY equal to floorY
     * as standing on the ground.
     */
    private final static int floorY = MainCanvas.toFixed(bottomY);
    /**
     * Fifteen pixels above the floor; updateSlots switches the player's animation frame when the
     * player crosses this height in either direction.
     */
    private final static int ceilingLimit = MainCanvas.sub(floorY, MainCanvas.toFixed(15));
    /**
     * When a ball's next x leaves this band, the sign of its horizontal velocity is flipped, so it
     * rebounds off the side walls.
     */
    private final static int minLaneX = MainCanvas.toFixed(halfLaneWidth);
    private final static int maxLaneX = MainCanvas.toFixed(MainCanvas.WIDTH - halfLaneWidth);
    private final static int nudgeX = MainCanvas.toFixed(GameEngine.scalePixels(2));
    private final static int halfFactor = MainCanvas.parseFixed("0.5");
    private final static int minSwing = MainCanvas.toFixed(halfFrameWidth);
    private final static int minDrop = MainCanvas.toFixed(halfFrameHeight);
    private final static int minSpawnX = MainCanvas.toFixed(halfLaneWidth);
    /**
     * Half a ball's height; adding it to a ball's y gives the ball's lower edge for the catch
     * test.
     */
    private final static int snapDist = MainCanvas.toFixed(halfPegSize);
    /**
     * Added to scrollSpeed on each frame the player is off the floor, which pulls a jump back
     * down.
     */
    private final static int maxSpeedScaled = GameEngine.scaleFixed(MainCanvas.ONE);
    /**
     * Fourteen scaled pixels above the player's y; the bounce reflection angle is aimed from this
     * point.
     */
    private final static int negLimit = MainCanvas.toFixed(-GameEngine.scalePixels(14));
    private final static int halfPegLimit = MainCanvas.toFixed(pegSize / 2);
    private final static int maxVelX = MainCanvas.toFixed(6);
    /**
     * A ball is caught only when its next x lies strictly within this distance on either side of
     * the player's x.
     */
    private final static int catchRange = MainCanvas.toFixed(GameEngine.scalePixels(16));
    private final static int damping = MainCanvas.toFixed(3);
    private final static int dampingSlow = MainCanvas.parseFixed("0.1");
    private final static int dampingFine = MainCanvas.parseFixed("0.01");
    private final static int recoilX = MainCanvas.toFixed(2);
    /**
     * recoilX is toFixed(2), so maxAngle is half of 12867; the bounce math in updateSlots uses
     * 12867, its half and its twelfth as bounds.
     */
    private final static int maxAngle = MainCanvas.div(12867, recoilX);
    private final static int screenWidthScaled = MainCanvas.toFixed(MainCanvas.WIDTH);
    private final static int screenHeightScaled = MainCanvas.toFixed(MainCanvas.HEIGHT);
    private final static int minusMaxAngle = -maxAngle;
    /**
     * angleLow and angleHigh sit 12867/12 below and above -maxAngle; a bounce direction strictly
     * inside this band is pushed to whichever edge is nearer.
     */
    private final static int angleLow = MainCanvas.sub(minusMaxAngle, MainCanvas.div(12867, MainCanvas.toFixed(12)));
    private final static int angleHigh = MainCanvas.add(minusMaxAngle, MainCanvas.div(12867, MainCanvas.toFixed(12)));
    /**
     * Upward jump speed; kickScroll stores it negated, because y grows downward on this screen.
     */
    private final static int gravityStep = MainCanvas.toFixed(GameEngine.scalePixels(6));
    /**
     * A ball whose next y goes beyond the floor plus half a frame height (72 pixels) counts as
     * lost.
     */
    private final static int deflectLimit = MainCanvas.add(floorY, MainCanvas.div(MainCanvas.toFixed(frameHeight), recoilX));
    /**
     * A ball whose next y is above this value gets its vertical velocity reset to one unit
     * downward, so it cannot leave through the top.
     */
    private final static int minDeflect = MainCanvas.toFixed(GameEngine.scalePixels(5));
    private final static int bounceFactor = MainCanvas.parseFixed("1.5");
    private final static int frictionFactor = MainCanvas.parseFixed("0.5");

    /**
     * Vertical ball velocity is multiplied by HEIGHT/128 before it is applied, e.g. by 2 on a
     * 256-pixel-high screen, so fall speed scales with screen height.
     */
    private final static int speedCap = MainCanvas.div(screenHeightScaled, MainCanvas.toFixed(128));
    /**
     * The fixed downward speed that a ball dropped by the chase hook (state 2) keeps until it next
     * bounces.
     */
    private final static int stepSize = MainCanvas.toFixed(8);
    /**
     * Clamp for vertical ball speed outside state 2; maxVelX does the same job horizontally.
     */
    private final static int maxSpin = MainCanvas.toFixed(6);
    /**
     * Gravity for each slot, added every frame, so ball 0 falls fastest and ball 2 slowest.
     */
    private final static int[] ballGravity = {MainCanvas.parseFixed("0.4"), MainCanvas.parseFixed("0.05"),
        MainCanvas.parseFixed("0.025")};
    /**
     * Indexes 0 and 1 hold the points for a swing-hook and a drop-hook contact.
     */
    private final static int[] scoreTable = {50, 100, 150};

    /**
     * Static tables filled once by initTables and read by lookupAngle, which pairs each
     * sineThresholds entry with the sineTable entry at the same index.
     */
    private static int[] sineTable;
    private static int[] sineThresholds;

    /**
     * 0 is play, 1 is foul (ball 0 lost), 2 is game over and 3 is the retry pause; the value
     * changes only through setState.
     */
    private int state;
    /**
     * 0 is swing, 1 is drop, 2 is chase and 3 is fall; chooseHookType picks the value at random
     * and it also indexes hookFrames.
     */
    private int hookType;
    /**
     * Number of balls in play; launchSlot raises it and it drops whenever any ball is lost.
     */
    private int activeCount = 0;
    /**
     * True while the extra-life drop sprite is flying; emitBurst does nothing until updateDrop
     * clears it.
     */
    private boolean busy;
    /**
     * Frame counter for the chase hook: setupChaseBehavior and lockTarget reset it, and update
     * compares it with 25 and 50.
     */
    private int timer;
    /**
     * Slot whose ball the chase hook is holding, or -1 when it holds none.
     */
    private int targetSlot;
    private boolean hookActive;
    /**
     * Set once a hook scores or gives up, so further contacts during the same pass are ignored;
     * chooseHookType clears it for each new hook.
     */
    private boolean grappleLocked;
    /**
     * -1 after a left move and 1 after a right move; setAnimFrame uses it to pick the mirrored
     * frame.
     */
    private int aimDirection;
    private int throwSpeed;
    /**
     * Player position in fixed point, which updatePlayer copies to playerSprite; updateSlots
     * computes the next position and stores it here only at its end.
     */
    private int prevX;
    private int prevY;
    /**
     * Player velocity: moveSpeed is zero when no direction is held, and scrollSpeed turns negative
     * on a jump.
     */
    private int moveSpeed;
    private int scrollSpeed;
    /**
     * True while flyingSprite is rising; updateDrop moves it on each frame.
     */
    private boolean dropPending = false;
    /**
     * Per-ball arrays indexed by slot 0 to 2; a slot is live while its slotFree entry is false.
     */
    private boolean[] slotFree = new boolean[3];
    private int[] hitCounts = new int[3];
    /**
     * 0 means moving freely, 1 means held by the chase hook with its position frozen, and 2 means
     * dropped by the hook and falling at stepSize.
     */
    private int[] slotStates = new int[3];
    private int[] slotX = new int[3];
    private int[] slotY = new int[3];
    private int[] slotVelX = new int[3];
    private int[] slotVelY = new int[3];
    private Sprite playerSprite;
    private Sprite hookSprite;
    /**
     * Whichever of spawner or dropSprite placeSprite launched last.
     */
    private Sprite flyingSprite;
    private Sprite dropSprite;
    private Sprite[] slotSprites = new Sprite[3];
    private Spawner spawner;
    private Animation blankFrame = new Animation();
    private Animation playerFrames;
    private Animation grappleFrame;
    private Animation[] slotFrames = new Animation[3];
    /**
     * One look per hook type, indexed like hookType.
     */
    private Animation[] hookFrames;
    /**
     * The chase hook's FollowBehavior, kept so that applyPenalty can retarget it after a catch or
     * a timeout.
     */
    private Behavior behavior;

    /**
     * The tables are static, so only the first instance fills them.
     */
    public KeepItUpScreen(GameEngine e) {
        super(e);
        if (sineTable == null) {
            initTables();
        }
        MainCanvas.resetInput();
        setColor(new int[] {52, 161, 30});
    }

    /**
     * lookupAngle relies on sineThresholds rising, so that its top-down scan finds the largest
     * entry below a ratio.
     */
    private final void initTables() {
        sineTable = new int[]{0, 71, 143, 214, 286, 357, 429, 500, 572, 643,
                715, 786, 858, 929, 1001, 1072, 1144, 1215, 1286, 1358, 1429,
                1501, 1572, 1644, 1715, 1787, 1858, 1930, 2001, 2073, 2144,
                2216, 2288, 2359, 2430, 2502, 2573, 2645, 2716, 2788, 2859,
                2931, 3002, 3074, 3145, 3216, 3288, 3360, 3431, 3503, 3574,
                3646, 3717, 3789, 3860, 3932, 4003, 4075, 4146, 4218, 4289,
                4361, 4432, 4503, 4575, 4646, 4718, 4789, 4861, 4932, 5004,
                5075, 5147, 5218, 5290, 5361, 5433, 5505, 5576, 5647, 5719,
                5790, 5862, 5933, 6005, 6076, 6148, 6219, 6291, 6362};
        sineThresholds = new int[]{0, 71, 143, 215, 286, 358, 430, 502, 575,
                648, 722, 796, 870, 945, 1021, 1097, 1174, 1252, 1331, 1410,
                1490, 1572, 1655, 1738, 1823, 1910, 1998, 2087, 2178, 2270,
                2365, 2461, 2559, 2660, 2763, 2868, 2976, 3086, 3200, 3316,
                3436, 3560, 3688, 3819, 3955, 4096, 4241, 4392, 4549, 4712,
                4881, 5058, 5242, 5435, 5637, 5849, 6072, 6307, 6555, 6816,
                7094, 7389, 7703, 8039, 8398, 8784, 9200, 9649, 10138, 10670,
                11253, 11896, 12606, 13397, 14284, 15286, 16428, 17741, 19270,
                21072, 23229, 25861, 29144, 33359, 38970, 46817, 58575, 78156,
                117294, 234659};
    }

    /**
     * Releases sprite and animation references: slotStates, slotFree, slotSprites and slotFrames
     * become null, while the position and velocity arrays are replaced with zeroed ones.
     */
    public final void onHidden() {
        slotStates = null;
        slotX = new int[3];
        slotY = new int[3];
        slotVelX = new int[3];
        slotVelY = new int[3];
        playerSprite = null;
        hookSprite = null;
        for (int s = 3; --s >= 0; ) {
            slotSprites[s] = null;
            slotFrames[s] = null;
        }
        slotFree = null;
        slotSprites = null;
        slotFrames = null;
        flyingSprite = null;
        spawner = null;
        playerFrames = null;
        // Requires hookFrames to exist, which holds only after buildLayout has run.
        for (int s = 4; --s >= 0; ) hookFrames[s] = null;
        grappleFrame = null;
        behavior = null;
    }

    /**
     * Order matters here: buildLayout must create the slot sprites before setState(0) launches a
     * ball into slot 0.
     */
    public final void startNewGame() {
        ((MainCanvas) engine).setFrameRate(22);
        buildLayout();
        // A new game starts with no ball held by the chase hook and with emitBurst unblocked.
        targetSlot = -1;
        busy = false;
        resetHitCounts();
        setState(0);
    }

    private final void resetHitCounts() {
        for (int s = 3; --s >= 0; )
            hitCounts[s] = 0;
    }

    /**
     * Runs the entry action before storing the new state: 0 plays the thwump and launches a ball,
     * 2 ends the game, and 3 starts a 24-frame pause; state 1 has no entry action.
     */
    private final void setState(int next) {
        switch (next) {
            case 0:
                engine.playSound(thwumpSound, 1);
                launchSlot();
                break;
            case 2:
                gameOver();
                break;
            case 3:
                pauseTicks = 24;
                break;
        }
        state = next;
    }

    /**
     * A sprite that reports id -3 returns play to state 0, which launches a ball, before GameScene
     * handles the event.
     */
    public void onSpriteEvent(Sprite sprite) {
        if (sprite.getId() == -3) setState(0);
        super.onSpriteEvent(sprite);
    }

    /**
     * Slot 0 is preferred; otherwise the choice is slot 2 when slot 1 is taken, slot 1 when slot 2
     * is taken, or 1 + MainCanvas.random(2) when both are free.
     */
    private final void launchSlot() {
        int idx;
        if (slotFree[0])
            idx = 0;
        else if (!slotFree[1])
            idx = 2;
        else if (!slotFree[2])
            idx = 1;
        else
            idx = 1 + MainCanvas.random(2);
        slotFree[idx] = false;
        slotX[idx] = MainCanvas.toFixed(screenHalfWidth);
        // y = -18 pixels (half of pegSize, which is 36), just above the visible screen.
        slotY[idx] = MainCanvas.toFixed(-pegSize / 2);
        // The sprite is placed at once, so it is drawn in the right spot before the next
        // updateSlots.
        slotSprites[idx].pos[0] = MainCanvas.toInt(slotX[idx]);
        slotSprites[idx].pos[1] = MainCanvas.toInt(slotY[idx]);
        slotVelX[idx] = 0;
        slotVelY[idx] = 0;
        // A lost ball that the chase hook had let fall keeps state 2, which would drop it at once.
        slotStates[idx] = 0;
        slotSprites[idx].show();
        activeCount++;
    }

    /**
     * Loads both images and builds every sprite; if either image fails to load, it prints a
     * message and returns, so the sprites after that point are not created.
     */
    private final void buildLayout() {
        display.setStripColor(LevelData.keepItUpColor);
        Image bgImg = null, img = null;
        try {
            bgImg = MainCanvas.loadImage("keepitupbg.png");
        } catch (Exception e) {
            System.err.println("Could not load background");
            return;
        }
        Sprite bg = new Sprite(new Animation(bgImg));
        bg.pos[0] = screenHalfWidth;
        bg.setAnchor(0);
        addSprite(bg);
        try {
            img = MainCanvas.loadImage("keepitup.png");
        } catch (Exception e) {
            System.err.println("Could not load graphics");
            return;
        }
        playerFrames = new Animation(img, 0, 0, frameWidth, frameHeight, 4);
        playerFrames.stop();
        // The player starts centred horizontally and standing on the floor.
        prevX = MainCanvas.toFixed(screenHalfWidth);
        prevY = MainCanvas.toFixed(bottomY);
        playerSprite = new Sprite(playerFrames);
        updatePlayer();
        addSprite(playerSprite);
        // Ball frames are cut side by side at x = i * 36 on the row at y = 144, and each ball
        // starts hidden and free.
        for (int i = 0; i < 3; i++) {
            Animation laneAnim = new Animation(img, 0 + (i * laneWidth),
                    rowHeight, laneWidth, pegSize, 1);
            slotFrames[i] = laneAnim;
            Sprite s = new Sprite(laneAnim);
            addSprite(s);
            s.hide();
            slotSprites[i] = s;
            slotFree[i] = true;
        }
        hookFrames = new Animation[4];
        // Entries 0 to 3 match hookType; entry 3 reuses ball 0's look for the fall hook.
        Animation swingAnim = new Animation(img, platformX, platformY,
                ballSize, ballMargin, 2);
        swingAnim.setDelay(8);
        hookFrames[0] = swingAnim;
        Animation dropAnim = new Animation(img, cannonX, cannonY, paddleOffset,
                hookHeight, 1);
        hookFrames[1] = dropAnim;
        Animation chaseAnim = new Animation(img, 0, wallY, wallSize,
                targetSize, 2);
        // The chase look is stopped, so its frame is set only by lockTarget (frame 1) and
        // releaseHook (frame 0).
        chaseAnim.stop();
        hookFrames[2] = chaseAnim;
        hookFrames[3] = slotFrames[0];
        hookSprite = new Sprite();
        hookSprite.hide();
        addSprite(hookSprite);
        Animation dotAnim = new Animation(img, shotX, shotY, dotSize, dotOffset, 10);
        // Values reach the spawner through setValue in emitBurst.
        spawner = new Spawner(0, 0, 5, dotAnim);
        spawner.setAnchor(1);
        spawner.hide();
        addSprite(spawner);
        Animation pinAnim = new Animation(img, hookX, hookY, pinSize, pinOffset, 1);
        dropSprite = new Sprite(pinAnim);
        dropSprite.hide();
        addSprite(dropSprite);
        // Shown after a swing or drop hook connects; update removes the hook once this animation
        // reaches frame 2.
        grappleFrame = new Animation(img, gateX, gateY, flagSize, flagOffset, 3);
    }

    /**
     * Rounds the fixed-point player position to whole pixels for the sprite.
     */
    private final void updatePlayer() {
        playerSprite.pos[0] = MainCanvas.toInt(prevX);
        playerSprite.pos[1] = MainCanvas.toInt(prevY);
    }

    /**
     * Dispatches on state; GameScene.update then runs in every state, including game over, and its
     * result is returned.
     */
    public final boolean update() {
        switch (state) {
            case 3: // Retry pause
                pauseTicks--;
                if (pauseTicks == 0) {
                    slotFree[0] = true;
                    slotStates[0] = 0;
                    setState(0);
                }
                // the round keeps running while paused
            case 0: // Normal gameplay
                // Left wins when both directions are held; when neither is held, horizontal
                // movement stops at once.
                if (((MainCanvas) engine).isActionHeld(Canvas.LEFT)) {
                    swingLeft();
                } else if (((MainCanvas) engine).isActionHeld(Canvas.RIGHT)) {
                    swingRight();
                } else {
                    moveSpeed = 0;
                }
                // Only one hook exists at a time; while none is active, each frame has a
                // one-in-100 chance (MainCanvas.random(100) == 0) of starting one.
                if (hookActive) {
                    Animation anim = hookSprite.getAnimation();
                    if (anim == grappleFrame) {
                        int frame = anim.getFrame();
                        if (frame == 2) resetHook();
                    }
                } else if (MainCanvas.random(100) == 0) {
                    chooseHookType();
                }
                // timer advances on every play frame, so a held ball is released exactly 25 frames
                // after lockTarget.
                timer++;
                if (targetSlot != -1) {
                    if (timer == 25) releaseHook();
                }
                // updateSlots moves both the balls and the player, and updatePlayer then pushes
                // the new player position to its sprite.
                updateSlots();
                updatePlayer();
                if (dropPending) updateDrop();
                // Hook contact is tested against each live ball, from slot 2 down to slot 0.
                for (int s = 3; --s >= 0; ) {
                    if (hookActive && !slotFree[s]) {
                        Sprite slot = slotSprites[s];
                        boolean hit;
                        switch (hookType) {
                            case 0: // swing
                                // A swing hit scores once because attachHook locks the hook; a
                                // hook that drifts past the right edge without scoring is removed.
                                if (grappleLocked
                                        || !slot.collidesWith(hookSprite)) {
                                    if (hookSprite.pos[0] > MainCanvas.WIDTH) {
                                        resetHook();
                                    }
                                    break;
                                }
                                attachHook();
                                int value = scoreTable[0];
                                emitBurst(value, hookSprite.pos[0],
                                        hookSprite.pos[1], unitStep);
                                addScore(value);
                                break;
                            case 1: // drop
                                if (grappleLocked
                                        || !slot.collidesWith(hookSprite)) {
                                    // The drop hook moves from right to left, so it is removed
                                    // once it is half its width (9 pixels) past the left edge.
                                    if (hookSprite.pos[0] <= -paddleOffset / 2)
                                        resetHook();
                                    break;
                                }
                                attachHook();
                                value = scoreTable[1];
                                emitBurst(value, hookSprite.pos[0],
                                        hookSprite.pos[1], unitStep);
                                addScore(value);
                                break;
                            case 2: // chase
                                // A ball is taken only when the hook is unlocked, holds no ball
                                // and touches it, the ball is lower than pegSize, and the hook is
                                // at exactly its resting y of targetSize/2.
                                hit = !grappleLocked
                                        && targetSlot == -1
                                        && slot.collidesWith(hookSprite)
                                        && slot.pos[1] > pegSize
                                        && hookSprite.pos[1] == (targetSize / 2);
                                if (hit)
                                    lockTarget(s);
                                else if (timer == 50) applyPenalty();
                                // After applyPenalty sends the hook upward, it is removed once it
                                // rises above -targetSize/2.
                                if (hookSprite.pos[1] < -targetSize / 2)
                                    resetHook();
                                break;
                            case 3: // fall
                                // The exit check runs before the contact check, so a hook past the
                                // right edge is removed without scoring.
                                if (hookSprite.pos[0] > MainCanvas.WIDTH) {
                                    resetHook();
                                    break;
                                }
                                if (grappleLocked
                                        || !slot.collidesWith(hookSprite))
                                    break;
                                // Contact makes the ball's vertical velocity non-negative, so the
                                // ball heads down the screen; grappleLocked stays unset, so each
                                // frame of contact scores another 10.
                                slotVelY[s] = Math.abs(slotVelY[s]);
                                emitBurst(10, hookSprite.pos[0], hookSprite.pos[1],
                                        unitStep);
                                addScore(10);
                                break;
                        }
                    }
                }
                break;
            // Runs for one frame: a life and an active ball are removed, then negative lives end
            // the game and any other count starts the pause; e.g. going from 1 life to 0 still
            // pauses and relaunches.
            case 1: // Foul (lost a ball)
                engine.playSound(foulSound, 1);
                setLives(getLives() - 1);
                activeCount--;
                if (lives < 0)
                    setState(2);
                else {
                    setState(3);
                }
                break;
            case 2: // Do nothing
                break;
        }
        return super.update();
    }

    /**
     * Hides the ball and sets its state to 1, so updateSlots stops moving it; also shows the
     * hook's holding frame and restarts timer for the 25-frame hold.
     */
    private final void lockTarget(int slotIndex) {
        targetSlot = slotIndex;
        slotSprites[slotIndex].hide();
        slotStates[slotIndex] = 1;
        hookFrames[2].setFrame(1);
        timer = 0;
    }

    /**
     * Drops the held ball from the hook's current position in state 2, then sends the hook away
     * and awards 20 points.
     */
    private final void releaseHook() {
        slotX[targetSlot] = MainCanvas.toFixed(hookSprite.pos[0]);
        slotY[targetSlot] = MainCanvas.toFixed(hookSprite.pos[1]);
        // Vertical velocity needs no reset here, because state 2 overwrites it with stepSize on
        // every frame.
        slotVelX[targetSlot] = 0;
        slotSprites[targetSlot].show();
        slotStates[targetSlot] = 2;
        targetSlot = -1;
        hookFrames[2].setFrame(0);
        applyPenalty();
        addScore(20);
        emitBurst(20, hookSprite.pos[0], hookSprite.pos[1], unitStep);
    }

    /**
     * Locks the hook and gives -targetSize to the key that setupChaseBehavior set to targetSize/2,
     * which sends the hook up past the top edge where update removes it; it uses the behavior
     * field, which only setupChaseBehavior assigns.
     */
    private final void applyPenalty() {
        grappleLocked = true;
        behavior.set(2, 90803);
        behavior.set(10220213, MainCanvas.toFixed(-targetSize));
    }

    /**
     * Clears both behaviors so the hidden sprite stops moving, and lets update pick a new hook on
     * a later frame.
     */
    private final void resetHook() {
        hookSprite.hide();
        hookSprite.setBehavior(null);
        hookSprite.setSecondaryBehavior(null);
        hookActive = false;
    }

    /**
     * Locking here makes the swing and drop cases in update score only once per hook.
     */
    private final void attachHook() {
        engine.playSound(rExSound, 1);
        grappleLocked = true;
        hookSprite.setAnimation(grappleFrame);
    }

    /**
     * Each hookType value from 0 to 3 has its own setup method, and every setup places the sprite
     * before it is shown.
     */
    private final void chooseHookType() {
        hookType = MainCanvas.random(4);
        hookSprite.setAnimation(hookFrames[hookType]);
        grappleLocked = false;
        switch (hookType) {
            case 0:
                setupSwingBehavior();
                break;
            case 1:
                setupDropBehavior();
                break;
            case 2:
                setupChaseBehavior();
                break;
            case 3:
                setupFallBehavior();
                break;
        }
        hookSprite.show();
        hookActive = true;
    }

    /**
     * Two DelayedEffect behaviors drive the hook: the primary one gets x endpoints -18 and WIDTH +
     * 18, and the secondary one gets y values 9 and 27 (ballMargin/2 and 1.5 * ballMargin); the
     * sprite starts at x = -18, y = 9.
     */
    private final void setupSwingBehavior() {
        Behavior linear = new DelayedEffect(hookSprite, 15);
        linear.set(3, startOffsetX);
        linear.set(1, -pegSize / 2);
        linear.set(0, MainCanvas.WIDTH + pegSize / 2);
        linear.set(10220222, 1);
        linear.set(4, 9);
        Behavior gravity = new DelayedEffect(hookSprite, 16);
        gravity.set(3, startOffsetX);
        gravity.set(1, ballMargin / 2);
        gravity.set(0, ballMargin + (ballMargin / 2));
        gravity.set(4, 10);
        hookSprite.pos[0] = -pegSize / 2;
        hookSprite.pos[1] = ballMargin / 2;
        hookSprite.setBehavior(linear);
        hookSprite.setSecondaryBehavior(gravity);
    }

    /**
     * Same two-behavior layout as the swing hook, but with the fixed-point values nudgeX and
     * halfFactor under key 10220220 in place of an integer under key 3; the sprite starts 18
     * pixels off the left edge at y = 72.
     */
    private final void setupFallBehavior() {
        Behavior linear = new DelayedEffect(hookSprite, 15);
        linear.set(10220220, nudgeX);
        linear.set(1, -laneWidth / 2);
        linear.set(0, MainCanvas.WIDTH + laneWidth / 2);
        Behavior gravity = new DelayedEffect(hookSprite, 16);
        gravity.set(10220220, halfFactor);
        gravity.set(1, pegSize / 2);
        gravity.set(0, pegSize * 2);
        hookSprite.pos[0] = -laneWidth / 2;
        hookSprite.pos[1] = pegSize * 2;
        hookSprite.setBehavior(linear);
        hookSprite.setSecondaryBehavior(gravity);
    }

    /**
     * A single behavior with the negative step negOffset; the hook starts 9 pixels past the right
     * edge at y = hookHeight (36).
     */
    private final void setupDropBehavior() {
        Behavior gravity = new DelayedEffect(hookSprite, 15);
        gravity.set(3, negOffset);
        gravity.set(1, -paddleOffset / 2);
        gravity.set(0, MainCanvas.WIDTH + paddleOffset / 2);
        hookSprite.pos[0] = MainCanvas.WIDTH + paddleOffset / 2;
        hookSprite.pos[1] = hookHeight;
        hookSprite.setBehavior(gravity);
    }

    /**
     * The behavior is stored in the field so that applyPenalty can retarget it later.
     */
    private final void setupChaseBehavior() {
        behavior = new FollowBehavior(hookSprite);
        behavior.set(3, leftBound);
        // Target x is wallSize/2 + MainCanvas.random(WIDTH - wallSize), i.e. 18 pixels plus a
        // random offset, which keeps the hook's 36-pixel width within the screen.
        behavior.set(10220212, MainCanvas.toFixed(wallSize / 2 + MainCanvas.random(MainCanvas.WIDTH - wallSize)));
        // Target y is targetSize/2 (27 pixels), the exact y that the hit test in update requires.
        behavior.set(10220213, MainCanvas.toFixed(targetSize / 2));
        behavior.set(4, 9);
        hookSprite.pos[0] = screenHalfWidth;
        hookSprite.pos[1] = -targetSize / 2;
        hookSprite.setBehavior(behavior);
        // Resetting timer makes the 50-frame give-up count from this setup.
        timer = 0;
    }

    /**
     * Moves the flying sprite up by throwSpeed pixels per frame; once it is above the top it is
     * hidden, and if it was the drop sprite, emitBurst is unblocked again.
     */
    private final void updateDrop() {
        flyingSprite.pos[1] -= throwSpeed;
        if (flyingSprite.pos[1] < 0) {
            flyingSprite.hide();
            dropPending = false;
            if (dropSprite == flyingSprite) busy = false;
        }
    }

    /**
     * Computes the player's next position (bgVx, bgVy) first but keeps the old one in prevX and
     * prevY for the ball checks, storing the new one only at the end, so a catch compares the
     * ball's move against the player's move over the same frame.
     */
    private final void updateSlots() {
        int bgVx = MainCanvas.add(prevX, moveSpeed);
        bgVx = Math.min(maxX, Math.max(minX, bgVx));
        int bgVy = MainCanvas.add(prevY, scrollSpeed);
        bgVy = Math.min(floorY, bgVy);
        // Gravity on the player: each frame the player is not on the floor, scrollSpeed grows by
        // maxSpeedScaled.
        if (bgVy != floorY) scrollSpeed = MainCanvas.add(scrollSpeed, maxSpeedScaled);
        for (int s = 3; --s >= 0; ) {
            if (slotFree[s]) continue;
            // Velocities are clamped before they are used; a ball in state 2 gets stepSize instead
            // of the vertical clamp.
            slotVelX[s] = Math.max(-maxVelX, Math.min(maxVelX, slotVelX[s]));
            if (slotStates[s] == 2)
                slotVelY[s] = stepSize;
            else slotVelY[s] = Math.max(-maxSpin, Math.min(maxSpin,
                    slotVelY[s]));
            // Horizontal velocity passes through GameEngine.scaleFixed, while vertical velocity is
            // multiplied by speedCap.
            int vx = MainCanvas.add(slotX[s], GameEngine.scaleFixed(slotVelX[s]));
            int vy = MainCanvas.add(slotY[s], MainCanvas.mul(slotVelY[s], speedCap));
            // Only the velocity is flipped; the ball still moves to vx this frame and turns back
            // on the next one.
            if (vx < minLaneX) {
                slotVelX[s] = Math.abs(slotVelX[s]);
            } else if (vx > maxLaneX)
                slotVelX[s] = -Math.abs(slotVelX[s]);
            int offsetY = MainCanvas.add(prevY, negLimit);
            int paddleX = prevX;
            // Slot 0 triggers the foul only in state 0, so a ball that stays below the floor
            // during the pause is not counted again; other slots are freed at once and cost no
            // life.
            if (vy > deflectLimit) {
                hitCounts[s] = 0;
                if (s == 0) {
                    if (state == 0) setState(1);
                } else {
                    slotFree[s] = true;
                    activeCount--;
                }
            } else if (vy < minDeflect) {
                slotVelY[s] = MainCanvas.ONE;
            }
            // The ball's lower edge must be at or above the player's top before this frame and
            // below the player's new top after it, meaning it crossed that line during the frame.
            int delta = MainCanvas.add(slotY[s], snapDist);
            int checkTop = MainCanvas.add(vy, snapDist);
            int lowBound = MainCanvas.sub(prevY, minDrop);
            int highBound = MainCanvas.sub(bgVy, minDrop);
            if (delta <= lowBound && checkTop > highBound) {
                int loBound = MainCanvas.sub(paddleX, catchRange);
                int hiBound = MainCanvas.add(paddleX, catchRange);
                if (vx > loBound && vx < hiBound) {
                        engine.playSound(thwumpSound, 1);
                        // Caps the new y so that the ball's lower edge rests on the player's top
                        // rather than passing through it.
                        vy = Math.min(vy, MainCanvas.sub(lowBound, snapDist));
                    int incidence;
                    // A purely vertical move has no slope to look up, so maxAngle is used
                    // directly.
                    if (slotVelX[s] == 0)
                        incidence = maxAngle;
                    else
                        incidence = lookupAngle(MainCanvas.div(slotVelY[s],
                            slotVelX[s]));
                    // Results from 0 to maxAngle are shifted by -12867; the reflection angle below
                    // gets the same treatment.
                    if (incidence >= 0 && incidence <= maxAngle)
                        incidence = MainCanvas.add(-12867, incidence);
                    // Speed before the bounce, which the new velocity keeps; e.g. velocity (3, 4)
                    // gives 5.
                    int magnitude = MainCanvas.sqrt(MainCanvas.add(MainCanvas.mul(slotVelX[s],
                        slotVelX[s]), MainCanvas.mul(slotVelY[s], slotVelY[s])));
                    // The reflection angle comes from the slope between the ball and the aim point
                    // 14 scaled pixels above the player, so where the ball lands on the player
                    // steers the bounce.
                    int deltaX = MainCanvas.sub(paddleX, vx);
                    int reflection;
                    if (deltaX == 0)
                        reflection = maxAngle;
                    else
                        reflection = lookupAngle(MainCanvas.div(MainCanvas.sub
                            (offsetY, slotY[s]), deltaX));
                    if (reflection >= 0 && reflection <= maxAngle)
                        reflection = MainCanvas.add(-12867, reflection);
                    // offset = ((reflection + maxAngle) * 3 - maxAngle + (-12867 - incidence)) /
                    // 2, which mixes the contact position with the incoming direction.
                    int offset = MainCanvas.mul(MainCanvas.add(reflection, maxAngle),
                        MainCanvas.toFixed(3));
                    offset = MainCanvas.sub(offset, maxAngle);
                    offset = MainCanvas.add(MainCanvas.sub(-12867
                        , incidence), offset);
                    offset = MainCanvas.div(offset, recoilX);
                    if (offset > angleLow && offset < angleHigh) {
                        if (offset < minusMaxAngle)
                            offset = angleLow;
                        else
                            offset = angleHigh;
                    }
                    // The velocity is rebuilt from the new direction at the old speed.
                    slotVelX[s] = MainCanvas.mul(MainCanvas.cos(offset), magnitude);
                    slotVelY[s] = MainCanvas.mul(MainCanvas.sin(offset), magnitude);
                    hitCounts[s]++;
                    // Hit-count milestones: slot 0 launches another ball on every 15th hit while
                    // fewer than three balls are active, and slot 1 throws the drop sprite and
                    // grants a life on every 5th hit.
                    if (s == 0 && hitCounts[0] % 15 == 0 && activeCount != 3) {
                        launchSlot();
                        emitBurst(hitCounts[s], MainCanvas.toInt(slotX[s]),
                            MainCanvas.toInt(slotY[s]), cursorStep);
                        addScore(10 * activeCount);
                    } else if (s == 1 && hitCounts[1] % 5 == 0) {
                        emitDrop(MainCanvas.toInt(slotX[s]), MainCanvas.toInt(slotY[s]),
                            cursorStep);
                        addScore(10 * activeCount);
                        setLives(getLives() + 1);
                    } else if (s == 2 && hitCounts[2] % 10 == 0) {
                        engine.playSound(winSound, 1);
                        // Slot 2 pays 10000 on its 10th hit and 5000 more for each further ten,
                        // e.g. 30 hits gives 10000 + (3 - 1) * 5000 = 20000.
                        int value = 10000 + (hitCounts[2] / 10 - 1) * 5000;
                        emitBurst(value, MainCanvas.toInt(slotX[s]),
                            MainCanvas.toInt(slotY[s]), cursorStep);
                        addScore(value);
                    } else {
                        emitBurst(hitCounts[s], MainCanvas.toInt(slotX[s]),
                            MainCanvas.toInt(slotY[s]), cursorStep);
                        addScore(10 * activeCount);
                    }
                    // After the bounce the ball gets an extra upward push: dampingSlow when the
                    // player stands on the floor, and the larger damping when the player is
                    // airborne.
                    if (prevY == floorY)
                        slotVelY[s] = MainCanvas.add(slotVelY[s],
                            Math.min(0, -dampingSlow));
                    else
                        slotVelY[s] = MainCanvas.add(slotVelY[s],
                            Math.min(0, -damping));
                    // Any bounce returns a dropped ball to normal movement.
                    slotStates[s] = 0;
                }
            }
            // Per-slot gravity is applied every frame, whether or not the ball bounced.
            slotVelY[s] = MainCanvas.add(slotVelY[s], ballGravity[s]);
            // Horizontal speed decays toward zero by dampingFine per frame and never changes sign
            // this way.
            if (slotVelX[s] > 0)
                slotVelX[s] = Math
                        .max(0, MainCanvas.sub(slotVelX[s], dampingFine));
            else if (slotVelX[s] < 0)
                slotVelX[s] = Math.min(0, MainCanvas.add(slotVelX[s], dampingFine));
            // A held ball keeps its frozen position, although its velocities are still updated.
            if (slotStates[s] != 1) {
                slotX[s] = vx;
                slotY[s] = vy;
            }
            slotSprites[s].pos[0] = MainCanvas.toInt(slotX[s]);
            slotSprites[s].pos[1] = MainCanvas.toInt(slotY[s]);
        }
        // The player's frame changes only when the player crosses ceilingLimit: frame 2 going up
        // and frame 0 coming down, each mirrored by setAnimFrame.
        if (prevY < ceilingLimit && bgVy >= ceilingLimit)
            setAnimFrame(0);
        else if (prevY >= ceilingLimit && bgVy < ceilingLimit)
            setAnimFrame(2);
        // The new player position is stored only after every ball has been tested against the old
        // one.
        prevX = bgVx;
        prevY = bgVy;
    }

    private final void swingLeft() {
        // Sets horizontal speed to the full swingMax at once, with no acceleration.
        moveSpeed = -swingMax;
        aimDirection = -1;
        setAnimFrame(0);
    }

    private final void swingRight() {
        moveSpeed = swingMax;
        aimDirection = 1;
        setAnimFrame(0);
    }

    /**
     * Left-facing frames are the right-facing index plus one, e.g. frame 2 becomes 3.
     */
    private final void setAnimFrame(int frame) {
        if (aimDirection == -1)
            playerFrames.setFrame(frame + 1);
        else
            playerFrames.setFrame(frame);
    }

    /**
     * Fire or up starts a jump only when the player is on the floor, so a jump cannot be restarted
     * in mid-air.
     */
    public void onKeyPressed(int keyCode) {
        int action = ((MainCanvas) engine).getGameAction(keyCode);
        if ((action == Canvas.FIRE || action == Canvas.UP) && prevY == floorY)
            kickScroll();
    }

    /**
     * The jump speed is replaced rather than added to; updateSlots then brings it back up by
     * maxSpeedScaled on each frame.
     */
    private void kickScroll() {
        scrollSpeed = -gravityStep;
    }

    /**
     * Scans sineThresholds from the top for the first entry strictly below |ratio| and returns the
     * sineTable entry at that index with the ratio's sign; e.g. 100 stops at threshold 71 (index
     * 1) and returns 71, -100 returns -71, and 0 returns 0 because no entry is below it.
     */
    public static int lookupAngle(int ratio) {
        int mag = Math.abs(ratio);
        for (int i = sineThresholds.length; --i >= 0; ) {
            if (mag > sineThresholds[i]) {
                if (ratio >= 0)
                    return sineTable[i];
                else
                    return -sineTable[i];
            }
        }
        return 0;
    }

    /**
     * Ignored while busy, so the drop sprite's flight is not replaced by a score burst.
     */
    private final void emitBurst(int value, int x, int y, int speed) {
        if (busy) return;
        spawner.setValue(value);
        placeSprite(spawner, x, y, speed);
    }

    /**
     * Sets busy first, so emitBurst calls are ignored until the drop sprite reaches the top.
     */
    private final void emitDrop(int x, int y, int speed) {
        busy = true;
        placeSprite(dropSprite, x, y, speed);
    }

    /**
     * Only one sprite flies at a time: launching another replaces flyingSprite, and updateDrop
     * stops moving the one before it.
     */
    private final void placeSprite(Sprite s, int x, int y, int speed) {
        flyingSprite = s;
        flyingSprite.pos[0] = x;
        flyingSprite.pos[1] = y;
        flyingSprite.show();
        dropPending = true;
        throwSpeed = speed;
    }

    /**
     * Sets the clip to the whole screen and the display's background colour.
     */
    public void configureView() {
        ((MainCanvas) engine).clip = new int[] {0, 0, MainCanvas.WIDTH, MainCanvas.HEIGHT};
        display.backgroundColor = 0x0C44A3;
    }
}
