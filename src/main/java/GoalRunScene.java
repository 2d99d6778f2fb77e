/*
 * Runs a level-based scene in which the player rides one of three chained lane sprites up a
 * scrolling field toward a finish row near the top. The direction keys steer the ridden lane, FIRE
 * charges a jump, and the flight follows the last lane heading until the player lands on the next
 * lane, touches a lane that costs a life, bounces off a goal post or passes between the posts.
 * update does all per-frame work in STATE_LIMBO: it reads input, advances and tests lanes, moves
 * the player, then scrolls and places every sprite. changeState, onTimerEvent and onSpriteEvent
 * step between IDLE (level banner and save), LIMBO (play) and GOAL. Positions are world
 * fixed-point values with scrollOffset as the view top, and loadAssets must run before any state
 * change because it creates every sprite.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GoalRunScene extends GameScene
{
    /**
     * Sound handles shared by every instance; they stay -1 until loadSounds fills them from
     * engine.loadSound.
     */
    private static int thwumpSound = -1;
    private static int foulSound   = -1;
    private static int winSound    = -1;
    private static int jumpSound   = -1;

    // asset sheet coordinates

    private static final int
        otherLaneSheetY     = cells( 6 ),
        laneFrameWidth      = cells( 2 ),
        laneFrameHeight     = cells( 2 ),
        playerSheetX        = cells( 4 ),
        playerSheetY        = cells( 12 ),
        playerFrameWidth    = cells( 1 ),
        playerFrameHeight   = cells( 1 ),

        upperLabelSheetX    = cells( 0 ),
        upperLabelSheetY    = cells( 13 ),
        upperLabelWidth     = cells( 4 ),
        upperLabelHeight    = cells( 2 ),
        lowerLabelSheetX    = cells( 13 ),
        lowerLabelSheetY    = cells( 12 ),
        lowerLabelWidth     = cells( 1 ),
        lowerLabelHeight    = cells( 1 ),
        finishSheetX        = cells( 5 ),
        finishSheetY        = cells( 12 ),
        finishWidth         = cells( 8 ),
        finishHeight        = cells( 3 ),
        keeperSheetY        = cells( 15 ),
        heartSheetY         = cells( 12 ),

        heartWidth          = cells( 1 ),
        heartHeight         = cells( 1 );

    /**
     * Screen geometry in pixels and world positions in fixed point. World Y grows downward: play
     * starts near startY and climbs toward finishY near zero, while scrollOffset falls from startY
     * toward 0. startX is used as lane 0's starting world Y, 60% of laneLength below the view top.
     * leftGoalX and rightGoalX sit half the finish sprite's width either side of screen center,
     * and screenHeightInner leaves 18 pixels off the canvas bottom.
     */
    private static final int
        screenHeightInner   = GameCanvas.HEIGHT - 18,

        screenCenterX       = GameCanvas.WIDTH / 2,
        screenHalfHeight    = screenHeightInner / 2,
        bottomLimit         = GameCanvas.HEIGHT + heartHeight,

        laneLength          = GameCanvas.toFixed( screenHeightInner ),

        startY              = GameEngine.scaleFixed( GameCanvas.toFixed( 1000 ) ),
        startX              = GameCanvas.add( startY, GameCanvas.mul( laneLength, GameCanvas.parseFixed( "0.6" ) ) ),

        rightLimit          = GameCanvas.toFixed( GameCanvas.WIDTH ),
        hitTolerance        = GameCanvas.toFixed( 36 ),
        laneMargin          = GameCanvas.toFixed( 36 ),
        edgeMargin          = GameCanvas.toFixed( 18 ),

        maxLevels           = GameEngine.scaleFixed( GameCanvas.ONE ),
        speedTiny           = GameEngine.scaleFixed( GameCanvas.toFixed( 2 ) ),
        speedSlow           = GameEngine.scaleFixed( GameCanvas.parseFixed( "0.25" ) ),
        scrollSpeed         = GameEngine.scaleFixed( GameCanvas.toFixed( 2 ) ),
        spriteOffset        = GameEngine.scaleFixed( GameCanvas.toFixed( 8 ) ),
        leftBound           = GameEngine.scaleFixed( GameCanvas.toFixed( -16 ) ),
        rightBound          = GameEngine.scaleFixed( GameCanvas.toFixed( GameCanvas.WIDTH + 16 ) ),
        bounceRange         = GameEngine.scaleFixed( GameCanvas.toFixed( 32 ) ),

        goalX               = GameCanvas.add( laneLength, GameCanvas.toFixed( GameEngine.scalePixels( 32 ) ) ),

        boardWidth          = GameEngine.scalePixels( 40 ),
        stepSize            = GameEngine.scalePixels( 5 ),
        boardLeft           = ( GameCanvas.WIDTH - boardWidth ) / 2,
        boardTop            = screenHeightInner - GameEngine.scalePixels( 10 ),

        laneSpacing         = GameCanvas.toFixed( GameEngine.scalePixels( 200 ) ),
        upperLabelOffset    = GameEngine.scalePixels( 22 ),
        lowerLabelOffset    = GameEngine.scalePixels( 10 ),

        finishY             = GameEngine.scaleFixed( GameCanvas.toFixed( 16 ) ),

        leftGoalX           = GameCanvas.toFixed( ( screenCenterX - finishWidth / 2 ) ),
        rightGoalX          = GameCanvas.toFixed( ( screenCenterX + finishWidth / 2 ) );

    private static final int[]
        laneTimers          = { 50, 50, 50 };

    /**
     * Band color for the tiled rows and the display strip, taken from LevelData.
     */
    private static final int[]
        bandColor           = LevelData.goalRunColor;

    private static final int[]
        inkColor            = LevelData.goalRunTextColor;

    /**
     * minY is the world Y where the goal-post checks in updateMovement begin: finishY plus half
     * the finish height. maxScroll is a screen-pixel line at 75% of the inner height, and
     * scrolling needs the active lane above it. tileCount adds two rows beyond those that fit, so
     * rows shifted by up to tileSpacing still cover the screen. Held FIRE adds timerStep 0.2 per
     * frame and reaches timerMax 5 in about 25 frames. Once released, timerDecay 0.05 per frame
     * drains a full charge in about 100 frames.
     */
    private static final int
        minY                = GameCanvas.add( finishY, GameCanvas.toFixed( finishHeight / 2 ) ),
        maxScroll           = GameCanvas.toInt( GameCanvas.mul( GameCanvas.toFixed( screenHeightInner ), GameCanvas.parseFixed( "0.75" ) ) ),

        viewWidth           = GameCanvas.add( startY, laneLength ),
        keeperLeftX         = screenCenterX - GameEngine.scalePixels( 20 ),
        keeperRightX        = screenCenterX + GameEngine.scalePixels( 20 ),
        borderWidth         = GameEngine.scalePixels( 2 ),
        rowHeight           = GameEngine.scalePixels( 32 ),
        halfRow             = rowHeight / 2,
        rowSpan             = rowHeight + halfRow,
        tileSpacing         = rowHeight * 2,
        tileCount           = screenHeightInner / tileSpacing + 2,
        hintThreshold       = GameEngine.scalePixels( 32 ),
        timerStep           = GameCanvas.parseFixed( "0.2" ),
        timerMax            = GameCanvas.toFixed( 5 ),
        keeperSpeed         = GameEngine.scaleFixed( GameCanvas.ONE ),
        timerDecay          = GameCanvas.parseFixed( "0.05" );

    // eight directions, clockwise starting from up
    private static final int[]
        dirDeltaX           = { 0, GameCanvas.ONE, GameCanvas.ONE, GameCanvas.ONE,  0, -GameCanvas.ONE, -GameCanvas.ONE, -GameCanvas.ONE },
        dirDeltaY           = { -GameCanvas.ONE, -GameCanvas.ONE, 0, GameCanvas.ONE, GameCanvas.ONE, GameCanvas.ONE, 0, -GameCanvas.ONE };

    /**
     * STATE_* values are kept in state and set only by changeState. EVENT_NEXT_LEVEL and
     * EVENT_RETRY are handled in onTimerEvent and EVENT_LIFE_LOST in onSpriteEvent. CHAIN_LANES is
     * the count of riding lanes. Indices from it up to laneCount use the second sprite row and
     * cost a life on contact.
     */
    private static final int
        STATE_IDLE          = 0,
        STATE_LIMBO         = 1,
        STATE_GOAL          = 2,

        EVENT_LIFE_LOST     = -3,
        EVENT_NEXT_LEVEL    = -10,
        EVENT_RETRY         = -11,

        DIR_DOWN            = 4,
        CHAIN_LANES         = 3;

    /**
     * When a lane's flag is false, updateLane leaves its position alone and its frame animation
     * does not advance.
     */
    private boolean[]
        laneActive          = new boolean[ 9 ];

    /**
     * selectedLane is the lane the player stands on, or -1 while airborne. selectedDir is the
     * heading used in flight. activeLane (the one steered) and nextLane (the jump target) are
     * always riding lanes 0 to 2. timerValue is the fixed-point jump charge. keeperY is the
     * keeper's world Y, ten scaled pixels below finishY.
     */
    private int
        state,
        frameCounter,
        activeLane, nextLane,
        animPhase,
        timerValue,
        selectedLane, selectedDir, lastLane,
        laneCount, timeLimit,
        moveCooldown,
        levelNumber,
        scrollOffset,
        playerX, playerY,
        difficulty,
        scrollBase          = GameCanvas.toFixed( screenCenterX ),
        keeperY             = GameCanvas.add( finishY, GameEngine.scaleFixed( GameCanvas.toFixed( 10 ) ) );

    /**
     * heartOffsets hold world Y in whole pixels. laneX and laneY are fixed-point world positions.
     * laneDir is a heading 0 to 7 indexing dirDeltaX and dirDeltaY.
     */
    private int[]
        heartOffsets        = new int[ 4 ],
        laneX               = new int[ 9 ],
        laneY               = new int[ 9 ],
        laneDir             = new int[ 9 ];

    /**
     * strayed marks that the airborne player has gone beyond hitTolerance from the active lane,
     * which allows landing on it again. goalReached stops collision checks after a costly contact.
     * needsRedraw keeps the view scrolling after a jump. timerActive is true while the charge
     * grows.
     */
    private boolean
        strayed             = false,
        goalReached,
        needsRedraw,
        timerActive;

    private Sprite
        playerSprite,
        upperLabelSprite,
        lowerLabelSprite,
        finishSprite,
        keeperSprite;

    /**
     * All tile sprites share one Animation built from the band rectangle. Lane sprite indices
     * match the lane arrays.
     */
    private Sprite[]
        tileSprites         = new Sprite[ tileCount ],
        heartSprites        = new Sprite[ 4 ],
        laneSprites         = new Sprite[ 9 ];

    private Animation
        playerFrames;

    /**
     * Each lane has its own Animation, so each keeps its own frame index even where frames are
     * shared.
     */
    private Animation[]
        laneFrames          = new Animation[ 9 ];

    /**
     * The charge meter; updateTimerBar changes its width, and loadAssets wraps it in a sprite at
     * boardLeft, boardTop.
     */
    private Rectangle
        timerBar            = new Rectangle( 0, 0, 0, stepSize );

    //--------------------------------------------------------------------------
    
    public GoalRunScene( GameEngine engine )
    {
        super( engine );
        
        setColor( inkColor );
    }

    //--------------------------------------------------------------------------

    public final boolean update()
    {
        // Only STATE_LIMBO does per-frame work. IDLE and GOAL wait on their messages, but
        // updateScene and super.update run in every state.
        switch ( state )
        {
            default:
            case STATE_GOAL:
                break;

            case STATE_LIMBO:
            {
                int laneIdx;
                Sprite laneSprite;

                // The first matching case wins. Up or down held with left or right gives a
                // diagonal heading, and keypad 1, 3, 7 and 9 give the diagonals when no arrow is
                // held. With nothing held the active lane stops moving.
                boolean up    = ( ( GameCanvas )engine ).isActionHeld( Canvas.UP    ),
                        right = ( ( GameCanvas )engine ).isActionHeld( Canvas.RIGHT ),
                        down  = ( ( GameCanvas )engine ).isActionHeld( Canvas.DOWN  ),
                        left  = ( ( GameCanvas )engine ).isActionHeld( Canvas.LEFT  );

                if ( up )
                {
                    if ( right )
                        setLaneState( activeLane, 1 );
                    else if ( left )
                        setLaneState( activeLane, 7 );
                    else
                        setLaneState( activeLane, 0);
                }
                else if ( down )
                {
                    if ( right )
                        setLaneState( activeLane, 3 );
                    else if ( left )
                        setLaneState( activeLane, 5 );
                    else
                        setLaneState( activeLane, 4 );
                }
                else if ( right )
                    setLaneState( activeLane, 2 );
                else if ( left )
                    setLaneState( activeLane, 6 );
                else if ( ( ( GameCanvas )engine ).isActionHeld( Canvas.KEY_NUM1 ) )
                    setLaneState( activeLane, 7 );
                else if ( ( ( GameCanvas )engine ).isActionHeld( Canvas.KEY_NUM3 ) )
                    setLaneState( activeLane, 1 );
                else if ( ( ( GameCanvas )engine ).isActionHeld( Canvas.KEY_NUM7 ) )
                    setLaneState( activeLane, 5 );
                else if ( ( ( GameCanvas )engine ).isActionHeld( Canvas.KEY_NUM9 ) )
                    setLaneState( activeLane, 3 );
                else
                {
                    clearLaneState( activeLane );
                }

                // A charge starts only while the player stands on a lane. Releasing FIRE launches
                // only from riding lanes (selectedLane below CHAIN_LANES). releaseSelection copies
                // that lane's heading into selectedDir and sets selectedLane to -1.
                boolean pick = ( ( GameCanvas )engine ).isActionHeld( Canvas.FIRE );

                if ( !timerActive && pick && selectedLane != -1 )
                {
                    timerActive = true;
                    timerValue  = 0;
                }
                else if ( timerActive && !pick && selectedLane < CHAIN_LANES )
                {
                    timerActive = false;
                    lastLane = activeLane;
                    releaseSelection();
                }

                if ( timerActive )
                {
                    // Math.min caps the charge at timerMax exactly, so the equality test fires and
                    // a held jump launches by itself.
                    timerValue = Math.min( GameCanvas.add( timerValue, timerStep ), timerMax );

                    if ( timerValue == timerMax )
                    {
                        releaseSelection();
                        timerActive = false;
                        lastLane    = activeLane;
                    }
                }
                else if ( timerValue > 0 )
                {
                    // The drained charge is also the flight speed in updateMovement, so the player
                    // slows to a stop, and at zero the player animation stops.
                    timerValue = Math.max( 0, GameCanvas.sub( timerValue, timerDecay ) );

                    if ( timerValue == 0 )
                    {
                        lastLane = -1;
                        playerFrames.stop();
                    }
                }

                updateTimerBar();

                boolean tick = false;

                // animPhase cycles 0 to 3, advancing every second frame, and tick limits lane
                // animation to those frames.
                if ( ( frameCounter % 2 ) == 0 )
                {
                    animPhase = ( animPhase + 1 ) % 4;
                    tick = true;
                }

                // Starting at nextLane means the jump target is tested before the other lanes each
                // frame; a negative nextLane falls back to 0.
                laneIdx = nextLane >= 0 ? nextLane : 0;

                // The loop starts at nextLane and visits each lane 0 to laneCount once.
                for ( int i = 0; i <= laneCount; i++, laneIdx = ( laneIdx + 1 ) % ( laneCount + 1 ) )
                {
                    laneSprite = laneSprites[ laneIdx ];

                    updateLane( laneIdx );
                    positionSprite( laneIdx );

                    if ( tick && laneActive[ laneIdx ] )
                        updateSpriteFrame( laneIdx );

                    // The decrement happens per lane visited, not per frame. With laneCount 5 (six
                    // lanes), a cooldown of 10 drops to 4 after one frame and is spent early in
                    // the next. Lanes are still moved and drawn above this check.
                    if ( moveCooldown != 0 || goalReached )
                    {
                        moveCooldown--;
                        continue;
                    }

                    // Contact with the lane already stood on is ignored. Otherwise there are three
                    // outcomes: landing back on the active lane once the charge has drained or the
                    // player has strayed, reaching the next lane in flight, or touching any lane
                    // from CHAIN_LANES upward.
                    if ( laneSprite.collidesWith( playerSprite ) && laneIdx != selectedLane )
                    {
                        if ( laneIdx == activeLane && ( timerValue == 0 || strayed ) )
                        {
                            selectedLane = laneIdx;
                            strayed = false;
                            continue;
                        }

                        // After jumpToNextLane the touched lane is the new activeLane, and
                        // spawnLane places a fresh nextLane laneSpacing above it, so the player
                        // now stands on laneIdx.
                        if ( laneIdx == nextLane && selectedLane == -1 )
                        {   
                            engine.playSound( thwumpSound, 1 );
                            showEffect( 50 );

                            jumpToNextLane();
                            spawnLane();
                            
                            selectedLane = laneIdx;
                            moveCooldown = 10;
                            strayed      = false;
                        }
                        else if ( laneIdx >= CHAIN_LANES )
                        {
                            // goalReached halts these checks until resetLevel clears it. loseLife
                            // either ends the game or shows the lost-life message, whose event
                            // resets the level.
                            goalReached = true;
                            loseLife();
                            playerFrames.start();
                            selectedLane = laneIdx;
                        }
                    }
                }

                // Touching keeperSprite turns only upward headings downward, keeping the horizontal
                // part: 0 becomes 4, 1 becomes 3, 7 becomes 5. Other headings are left alone.
                if ( playerSprite.collidesWith( keeperSprite ) )
                {
                    switch ( selectedDir )
                    {
                        case 0:
                            selectedDir = DIR_DOWN;
                            break;
                        case 1:
                            selectedDir = DIR_DOWN - 1;
                            break;
                        case 7:
                            selectedDir = DIR_DOWN + 1;
                            break;
                    }
                }

                // Scrolling needs both a recent jump and the active lane above maxScroll on
                // screen. positionSprite clears needsRedraw once the next lane has come down to
                // hintThreshold.
                if ( needsRedraw )
                    if ( laneSprites[ activeLane ].pos[ 1 ] < maxScroll )
                        scrollBoard();

                // Movement uses the lane positions just updated. The player, finish, keeper and
                // hearts are then placed against the scrollOffset this frame produced.
                // randomizeLanes runs last, so new headings take effect next frame.
                updateMovement();
                updateTiles();
                updatePlayer();
                updateFinish();
                updateKeeper();
                updateHearts();

                randomizeLanes();
                ++frameCounter;

                break;
            }
        }

        updateScene();

        return super.update();
    }

    //--------------------------------------------------------------------------

    private final void updateHearts()
    {
        // Hearts use integer pixel offsets. Once one falls below the screen, it is moved to one
        // heart's height above the current view top.
        for ( int i = 4; --i >= 0; )
        {
            // Screen Y is the stored world pixel Y minus the view top in whole pixels.
            heartSprites[ i ].pos[ 1 ] = heartOffsets[ i ] - GameCanvas.toInt( scrollOffset );

            if ( heartSprites[ i ].pos[ 1 ] > bottomLimit )
            {
                // With heartHeight 18, a recycled heart sits 18 pixels above the view top and
                // comes into view from above as scrollOffset falls.
                heartOffsets[ i ] = GameCanvas.toInt( scrollOffset ) - heartHeight;
            }
        }
    }

    //--------------------------------------------------------------------------

    private final void updateKeeper()
    {
        // Depth is screen Y plus 100, the rule lanes and player also use, so sprites lower on
        // screen get larger depths.
        keeperSprite.pos[1] = GameCanvas.toInt( GameCanvas.sub( keeperY, scrollOffset ) );
        keeperSprite.depth = keeperSprite.pos[1] + 100;
    }

    //--------------------------------------------------------------------------

    private final void updateFinish()
    {
        // Without the +100, the finish takes a depth 100 below that of a lane at the same screen
        // height.
        finishSprite.pos[1] = GameCanvas.toInt( GameCanvas.sub( finishY, scrollOffset ) );
        finishSprite.depth = finishSprite.pos[1];
    }

    //--------------------------------------------------------------------------

    private final void updateSpriteFrame( int laneIdx )
    {
        // Each heading owns three consecutive frames of the 24-frame sheet. animPhase 0, 1, 2, 3
        // picks offsets 0, 1, 2, 1, so the cycle swings back and forth. Heading 4 (down) shows
        // frames 12, 13, 14, 13.
        int laneDirection, frameNumber;

        laneDirection = laneDir[ laneIdx ];

        if ( animPhase == 3)
            frameNumber = ( laneDirection * 3 ) + 1;
        else
            frameNumber = ( laneDirection * 3 ) + animPhase; 

        laneFrames[ laneIdx ].setFrame( frameNumber );
    }

    //--------------------------------------------------------------------------

    private final void jumpToNextLane()
    {
        // The lane left behind starts moving down, since DIR_DOWN is index 4. activeLane and
        // nextLane cycle through 0, 1 and 2: after 0 and 1 come 1 and 2, then 2 and 0.
        laneActive[ activeLane ] = true;
        laneDir[ activeLane ] = DIR_DOWN;

        activeLane = ( activeLane + 1 ) % CHAIN_LANES;

        nextLane = ( activeLane + 1 ) % CHAIN_LANES;

        // Lets update scroll the view toward the new lanes.
        needsRedraw = true;
    }

    //--------------------------------------------------------------------------

    private final void releaseSelection()
    {
        // Bounced off a goal post while charging (selectedLane -1): the airborne heading stays.
        if ( selectedLane != -1 )
            selectedDir = laneDir[ selectedLane ];
        selectedLane = -1;
    }

    //--------------------------------------------------------------------------

    private final void updateTimerBar()
    {
        int barWidth;

        // Width is boardWidth times timerValue over timerMax, so a charge of 2.5 fills half the
        // board and an empty charge gives width 0.
        barWidth = GameCanvas.toInt( GameCanvas.mul( GameCanvas.div( timerValue, timerMax ), GameCanvas.toFixed( boardWidth ) ) );
        timerBar.setBounds( 0, 0, barWidth, stepSize );
    }

    //--------------------------------------------------------------------------

    private final void updatePlayer()
    {
        // X needs no scroll term because the view only scrolls vertically.
        playerSprite.pos[0] = GameCanvas.toInt( playerX );
        playerSprite.pos[1] = GameCanvas.toInt( GameCanvas.sub( playerY, scrollOffset ) );
        playerSprite.depth = playerSprite.pos[1] + 100;
    }

    //--------------------------------------------------------------------------

    private final void updateMovement()
    {
        int targetX, targetY;

        // In flight, each frame's step is the heading's unit vector times the remaining charge,
        // scaled. A full charge of 5 moves about five scaled pixels on each axis that the heading
        // uses, diagonals included.
        if ( selectedLane == -1 )
        {
            targetX = GameCanvas.add( playerX, GameEngine.scaleFixed( GameCanvas.mul( dirDeltaX[ selectedDir ], timerValue ) ) );
            targetY = GameCanvas.add( playerY, GameEngine.scaleFixed( GameCanvas.mul( dirDeltaY[ selectedDir ], timerValue ) ) );

            // Leaving past one side puts the player at the opposite edge.
            if ( targetX < 0 )
                targetX = rightLimit;
            else if ( targetX > rightLimit )
                targetX = 0;

            // Once the flight takes the player more than hitTolerance (36 pixels) from the active
            // lane on either axis, update lets them land on it again even while charge remains.
            if ( Math.abs( laneX[ activeLane ] - targetX ) > hitTolerance ||
                 Math.abs( laneY[ activeLane ] - targetY ) > hitTolerance )
                strayed = true;
        }
        else
        {
            // Standing, the player is held spriteOffset along the lane's heading, with small extra
            // shifts for side and diagonal headings. For heading 2 (right) that is 8 scaled pixels
            // right and 5 down.
            int dir = laneDir[ selectedLane ];

            targetX = GameCanvas.add( laneX[ selectedLane ], GameCanvas.mul( dirDeltaX[ dir ], spriteOffset ) );
            targetY = GameCanvas.add( laneY[ selectedLane ], GameCanvas.mul( dirDeltaY[ dir ], spriteOffset ) );

            if ( dir == 6 || dir == 2 )
            {
                targetY += GameEngine.scaleFixed( GameCanvas.ONE * 5 );
            }
            else if ( dir == 7 || dir == 1 )
            {
                targetY += GameEngine.scaleFixed( GameCanvas.ONE * 4 );
                if ( dir == 7 )
                    targetX += GameEngine.scaleFixed( GameCanvas.ONE * 2 );
                else
                    targetX -= GameEngine.scaleFixed( GameCanvas.ONE * 2 );
            }
            else if ( dir == 5 || dir == 3 )
            {
                targetY -= GameEngine.scaleFixed( GameCanvas.ONE * 1 );
                if ( dir == 5 )
                    targetX += GameEngine.scaleFixed( GameCanvas.ONE * 2 );
                else
                    targetX -= GameEngine.scaleFixed( GameCanvas.ONE * 2 );
            }
        }

        // Near the finish row, crossing a post's X knocks the player off any lane and sends them
        // up and away. Crossing leftGoalX leftward gives heading 1 (up-right) and crossing it
        // rightward gives 7 (up-left); the right post works the same way.
        if ( targetY <= minY )
        {
            // bounce off the goal posts
            
            if ( targetX <= leftGoalX && playerX > leftGoalX )
            {
                selectedDir    = 1;
                moveCooldown   = 0;
                selectedLane   = -1;
            }
            else if ( targetX >= leftGoalX && playerX < leftGoalX )
            {
                selectedDir    = 7;
                moveCooldown   = 0;
                selectedLane   = -1;
            }
            else if ( targetX >= rightGoalX && playerX < rightGoalX )
            {
                selectedDir    = 7;
                moveCooldown   = 0;
                selectedLane   = -1;
            }
            else if ( targetX <= rightGoalX && playerX > rightGoalX )
            {
                selectedDir    = 1;
                moveCooldown   = 0;
                selectedLane   = -1;
            }

            // A goal needs the player airborne, strictly between the posts and above finishY.
            if ( ( targetX > leftGoalX && targetX < rightGoalX ) && targetY < finishY && selectedLane == -1 )
            {
                selectedLane = -1;
                changeState( STATE_GOAL );
            }
        }
        else
        {
            // wrap vertically within the visible lane

            if ( targetY < scrollOffset )
                targetY += laneLength;

            else if ( targetY > GameCanvas.add( scrollOffset, laneLength ) )
                targetY -= laneLength;
        }

        // Positions are committed only here, so the post checks above compare the old playerX with
        // the new target.
        playerX = targetX;
        playerY = targetY;
    }

    //--------------------------------------------------------------------------

    private final void scrollBoard()
    {
        // scrollOffset never goes below 0, the top of the world.
        scrollOffset = Math.max( 0, GameCanvas.sub( scrollOffset, scrollSpeed ) );
    }

    //--------------------------------------------------------------------------

    private final void updateTiles()
    {
        // Rows repeat every tileSpacing pixels, and taking scrollOffset modulo tileSpacing shifts
        // them by 0 to tileSpacing-1. If tileSpacing were 64 with the view top at 100, rows would
        // sit at -36, 28, 92 and onward.
        for ( int i = tileCount; --i >= 0; )
            tileSprites[ i ].pos[ 1 ] = ( i * tileSpacing ) - ( GameCanvas.toInt( scrollOffset ) % tileSpacing );
    }

    //--------------------------------------------------------------------------

    private final void updateLane( int laneIdx )
    {
        int laneDirection;

        // Lanes 0 to 2 move at scrollSpeed; lanes from CHAIN_LANES upward move at difficulty, which
        // grows with level.
        if ( laneActive[ laneIdx ] )
        {
            laneDirection = laneDir[ laneIdx ];

            if ( laneIdx < CHAIN_LANES )
            {
                laneX[ laneIdx ] = GameCanvas.add( laneX[ laneIdx ], GameCanvas.mul( dirDeltaX[ laneDirection ], scrollSpeed ) );
                laneY[ laneIdx ] = GameCanvas.add( laneY[ laneIdx ], GameCanvas.mul( dirDeltaY[ laneDirection ], scrollSpeed ) );
            }
            else
            {
                laneX[ laneIdx ] = GameCanvas.add( laneX[ laneIdx ], GameCanvas.mul( dirDeltaX[ laneDirection ], difficulty ) );
                laneY[ laneIdx ] = GameCanvas.add( laneY[ laneIdx ], GameCanvas.mul( dirDeltaY[ laneDirection ], difficulty ) );
            }
        }

        // Read after movement and before any bound is applied.
        int x = laneX[ laneIdx ];
        int y = laneY[ laneIdx ];

        // The active lane is kept within edgeMargin of the sides, no higher than finishY, and
        // within laneMargin of the view's top and bottom. Because the checks form one else-if
        // chain, at most one bound is applied per frame. Other lanes wrap between leftBound and
        // rightBound, 16 scaled pixels past each side.
        if ( laneIdx == activeLane )
        {
            // bounds

            if ( x < edgeMargin )
                laneX[ laneIdx ] = edgeMargin;

            else if ( x > rightLimit - edgeMargin )
                laneX[ laneIdx ] = rightLimit - edgeMargin;

            else if ( y < finishY )
                laneY[ laneIdx ] = finishY;

            else if ( y > scrollOffset + laneLength - laneMargin )
                laneY[ laneIdx ] = scrollOffset + laneLength - laneMargin;

            else if ( y < scrollOffset + laneMargin )
                laneY[ laneIdx ] = scrollOffset + laneMargin;
        }
        else
        {
            // wrap

            if ( x <= leftBound )
                laneX[ laneIdx ] = rightBound;

            else if ( x >= rightBound )
                laneX[ laneIdx ] = leftBound;

            // Lanes from CHAIN_LANES upward that fall more than goalX below the view top reappear
            // bounceRange above it, but only once scrollOffset has passed finishY.
            if ( y > GameCanvas.add( scrollOffset, goalX ) && laneIdx >= CHAIN_LANES && scrollOffset > finishY )
                laneY[ laneIdx ] = GameCanvas.sub( scrollOffset, bounceRange );

            else
            {
                // Lane CHAIN_LANES heads down once above laneLength; the others, once above keeperY,
                // re-aim at the active lane.
                if ( laneIdx == CHAIN_LANES )
                {
                    if ( y < laneLength )
                        laneDir[ laneIdx ] = DIR_DOWN;
                }
                else if ( y < keeperY )
                {
                    // chooseDirection aims this lane at the active lane's current position.
                    chooseDirection( laneIdx );
                }
            }
        }
    }

    //--------------------------------------------------------------------------

    private final void setLaneState( int laneIdx, int state )
    {
        // The state parameter is a heading index and shadows the field of the same name. The
        // player animation runs only when the player stands on the lane being steered.
        laneDir[ laneIdx ] = state;
        laneActive[ laneIdx ] = true;

        if ( selectedLane == laneIdx )
            playerFrames.start();
    }

    //--------------------------------------------------------------------------

    private final void clearLaneState( int laneIdx )
    {
        // The lane stops moving; its heading stays so frames and later steering continue from it.
        laneActive[ laneIdx ] = false;

        if ( selectedLane == laneIdx )
            playerFrames.stop();
    }

    //--------------------------------------------------------------------------

    private final void hideSprites()
    {
        // The finish, hearts and tiles are not hidden here. changeState moves the finish off
        // screen separately.
        keeperSprite.hide();
        upperLabelSprite.hide();
        lowerLabelSprite.hide();
        playerSprite.hide();

        for ( int i = 9; --i >= 0; )
            laneSprites[ i ].hide();
    }

    //--------------------------------------------------------------------------

    private final void showSprites()
    {
        keeperSprite.show();
        upperLabelSprite.show();
        // The lower label is set through setMode rather than show.
        lowerLabelSprite.setMode( ( byte )10 );
        playerSprite.show();

        // Only riding lanes are shown here; initInactiveLanes decides lanes 3 to 8.
        for ( int i = 3; --i >= 0; )
            laneSprites[ i ].show();
    }

    //--------------------------------------------------------------------------

    private final void changeState( int newState )
    {
        // state is assigned after the switch, so code run from the cases still sees the old state.
        switch ( newState )
        {
            // Between levels, a failed save is only logged and the banner still shows. Its
            // EVENT_NEXT_LEVEL is handled in onTimerEvent, which enters STATE_LIMBO.
            case STATE_IDLE:
                hideSprites();
                updateTiles();
                // -100 keeps the finish above the screen until updateFinish places it again.
                finishSprite.pos[ 1 ] = -100;

                try {
                    saveState();
                } catch (Exception exc) {
                    System.err.println( "Could not save game" );
                }

                showMessage( "LEVEL " + levelNumber, EVENT_NEXT_LEVEL );

                break;

            case STATE_LIMBO:
                resetLevel();
                break;

            case STATE_GOAL:
                engine.playSound( winSound, 1 );
                showEffect( 200 );
                // The EVENT_RETRY carried by this message is handled in onTimerEvent, which raises
                // the level.
                showMessage( "GOAL!", EVENT_RETRY );
                pauseTimer = 100;
                break;

            default:
                break;
        }

        state = newState;
    }

    //--------------------------------------------------------------------------

    private final void resetLevel()
    {
        // Order matters here. Lane 0's Y must be set before spawnLane puts lane 1 laneSpacing
        // above it. layoutLanes must run before randomizeLanes, because chooseDirection aims at
        // the active lane's position.
        showSprites();

        activeLane  = 0;
        nextLane    = 1;

        laneX[ activeLane ]         = GameCanvas.toFixed( screenCenterX );
        laneY[ activeLane ]         = startX;
        laneActive[ activeLane ]    = false;

        animPhase    = 0;
        scrollOffset = startY;
        // The player starts standing on lane 0. A cooldown of 10 holds off collision checks for
        // the first lane visits, and clearing goalReached turns them back on.
        selectedLane = 0;
        timerActive  = false;
        needsRedraw  = true;
        goalReached  = false;
        lastLane     = -1;
        moveCooldown = 10;

        spawnLane();
        
        layoutLanes();
        randomizeLanes();
        initInactiveLanes();
        initHeartOffsets();

        updatePlayer();
        updateHearts();
        updateFinish();
        updateKeeper();
        updateTiles();

        // All nine sprites are placed once, so the first frame draws lanes at their array
        // positions.
        for ( int i = 9; --i >= 0;  )
            positionSprite( i );
    }

    //--------------------------------------------------------------------------

    private final void initInactiveLanes()
    {
        // Lanes CHAIN_LANES through laneCount are shown and moving; the rest of the nine are hidden.
        // Since laneCount stops growing at 8, index 8 is the highest used.
        for ( int i = 3; i < 9; i++ )
        {
            Sprite laneSprite = laneSprites[ i ];

            if ( i <= laneCount )
            {
                laneSprite.show();
                laneActive[ i ] = true;
            }
            else
            {
                laneSprite.hide();
                laneActive[ i ] = false;
            }
        }
    }

    //--------------------------------------------------------------------------

    private final void randomizeLanes()
    {
        // Each lane from CHAIN_LANES upward re-aims when random( timeLimit ) returns zero, so a
        // larger timeLimit makes re-aiming rarer.
        for ( int i = 3; i <= laneCount; i++ )
            if ( GameCanvas.random( timeLimit ) == 0 )
                chooseDirection( i );
    }

    //--------------------------------------------------------------------------

    private final void chooseDirection( int idx )
    {
        // Picks the heading from lane idx toward the active lane, comparing each axis by sign
        // only. An active lane above and to the left gives 7 (up-left). On the same row it gives 6
        // if the active lane is to the left, otherwise 2, which includes identical positions.
        int prevX = laneX[ activeLane ],
            prevY = laneY[ activeLane ],
            curX  = laneX[ idx ],
            curY  = laneY[ idx ];

        if ( prevY < curY )
        {
            if ( prevX < curX )
                laneDir[ idx ] = 7;
            else if ( prevX > curX )
                laneDir[ idx ] = 1;
            else
                laneDir[ idx ] = 0;
        }
        else if ( prevY > curY )
        {
            if ( prevX < curX )
                laneDir[ idx ] = 5;
            else if ( prevX > curX )
                laneDir[ idx ] = 3;
            else
                laneDir[ idx ] = 4;
        }
        else if ( prevX < curX )
            laneDir[ idx ] = 6;
        else
            laneDir[ idx ] = 2;
    }

    //--------------------------------------------------------------------------

    private final void layoutLanes()
    {
        // Lanes from CHAIN_LANES upward are spread across the width in steps of WIDTH / laneCount;
        // laneCount must be nonzero. Heights climb in 72-pixel steps up to mid and then fall back.
        // With laneCount 5, mid is 4 and the lanes sit 72, 144 and 216 pixels above startY.
        int step    = GameCanvas.WIDTH / laneCount,
            curX    = step;
        
        int spacing = GameCanvas.toFixed( 72 );
        int posY    = startY - spacing;

        int mid     = 3 + ( laneCount - 3 ) / 2;

        for ( int i = 3; i <= laneCount; i++, curX += step )
        {
            laneX[ i ] = GameCanvas.toFixed( curX );
            laneY[ i ] = posY;

            chooseDirection( i );

            if ( i <= mid )
                posY -= spacing;
            else 
                posY += spacing;
        }
    }

    //--------------------------------------------------------------------------

    private final void spawnLane()
    {
        // X is random within the width, at least 10 scaled pixels from the left edge. Y is
        // laneSpacing (200 scaled pixels) above the active lane. The lane starts heading down but
        // does not move while laneActive is false.
        laneX[ nextLane ]      = GameCanvas.toFixed( GameEngine.scalePixels( 10 ) + GameCanvas.random( GameCanvas.WIDTH - GameEngine.scalePixels( 20 ) ) );
        laneY[ nextLane ]      = GameCanvas.sub( laneY[ activeLane ], laneSpacing );
        laneDir[ nextLane ]    = DIR_DOWN;
        laneActive[ nextLane ] = false;
    }

    //--------------------------------------------------------------------------

    private final void positionSprite( int idx )
    {
        Sprite sprite = laneSprites[ idx ];

        int sX = GameCanvas.toInt( laneX[ idx ] );
        // Screen coordinates come from world fixed point with the view top subtracted from Y.
        int sY = GameCanvas.toInt( GameCanvas.sub( laneY[ idx ], scrollOffset ) );

        // The two label sprites follow the next lane, offset upward by upperLabelOffset and
        // lowerLabelOffset pixels.
        if ( idx == nextLane )
        {
            // labels

            upperLabelSprite.pos[ 0 ] = sX;
            upperLabelSprite.pos[ 1 ] = sY - upperLabelOffset;
            lowerLabelSprite.pos[ 0 ] = sX;
            lowerLabelSprite.pos[ 1 ] = sY - lowerLabelOffset;

            // Compares the sprite's previous Y with the new one, so needsRedraw clears on the
            // frame the next lane first reaches hintThreshold from above.
            if ( sprite.pos[ 1 ] < hintThreshold && sY >= hintThreshold )
                needsRedraw = false;
        }

        sprite.pos[ 0 ] = sX;
        sprite.pos[ 1 ] = sY;
        // Depth rises with screen Y, the same rule used for player and keeper.
        sprite.depth = 100 + sY;
    }

    //--------------------------------------------------------------------------
    // converts a count of sheet cells to pixels
    
    private static final int cells( int i )
    {
        return i * 18;
    }

    //--------------------------------------------------------------------------
    
    public        void onHidden() {}

    //--------------------------------------------------------------------------

    public        void loadSounds()
    {
        jumpSound   = this.engine.loadSound( "j_ju" );
        thwumpSound = this.engine.loadSound( "thwump" );
        foulSound   = this.engine.loadSound( "foul" );
        winSound    = this.engine.loadSound( "win" );
    }
    
    //--------------------------------------------------------------------------

    public        void loadState() throws Exception
    {
        // loadAssets sets timeLimit to 80 before the stored value replaces it.
        loadAssets();

        DataInputStream dis = loadData();

        // These reads must match saveState's write order: lane count, difficulty, timeLimit,
        // level, score, lives.
        laneCount   = dis.readInt();
        difficulty  = dis.readInt();
        timeLimit   = dis.readInt();
        levelNumber = dis.readInt();

        setScore( dis.readInt() );
        setLives( dis.readInt() );

        dis.close();

        // STATE_IDLE shows the level banner and saves again.
        changeState( STATE_IDLE );
    }
    
    //--------------------------------------------------------------------------

    public        void saveState() throws Exception
    {
        // Writes six ints in the order loadState reads them; lives comes straight from the field
        // and score through getScore.
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        DataOutputStream      dos = new DataOutputStream( ba );
        
        dos.writeInt( laneCount );
        dos.writeInt( difficulty );
        dos.writeInt( timeLimit );
        dos.writeInt( levelNumber );
        dos.writeInt( getScore() );
        dos.writeInt( lives );
        
        dos.close();
        
        saveData( ba.toByteArray() );
    }

    //--------------------------------------------------------------------------

    public        void startNewGame()
    {
        loadAssets();

        // Five lanes means indices 3 to 5 start as life-costing lanes. difficulty sets their speed
        // to one scaled fixed unit per frame, and loadAssets has already set timeLimit to 80.
        laneCount   = 5;
        levelNumber = 1;
        difficulty  = maxLevels;

        changeState( STATE_IDLE );
    }

    //--------------------------------------------------------------------------

    private final void loadAssets()
    {
        Image img;

        display.setStripColor( bandColor );

        try
        {
            // If the image fails to load, the method returns before creating any sprite.
            img = GameCanvas.loadImage( "goalrun.png" );
        }
        catch ( Exception exc )
        {
            System.err.println( "Could not load image." );
            return;
        }

        Rectangle frame = new Rectangle( 0, 0, GameCanvas.WIDTH, rowHeight );
        Animation animation;
        
        frame.setColor( bandColor );

        Animation tileFrames = new Animation( frame );

        Sprite sprite;

        // The counter's values serve as initial depths. Player, lanes and keeper get new depths
        // from their screen Y each frame.
        int depth = 0;

        for ( int i = 4; --i >= 0; )
        {
            // Heart i is cut from sheet column i.
            animation = new Animation( img, 0 + ( i * heartWidth ), heartSheetY, heartWidth, heartHeight, 1 );
            addSprite( sprite = new Sprite( animation ) );
            heartSprites[ i ] = sprite;
            sprite.depth = depth++;
        }

        for ( int i = tileCount ; --i >= 0; )
        {
            addSprite( sprite = new Sprite( tileFrames ) );
            tileSprites[ i ] = sprite;
            sprite.depth = depth++;
        }

        playerFrames = new Animation( img, playerSheetX, playerSheetY, playerFrameWidth, playerFrameHeight, 3, 16, 3 );
        addSprite( playerSprite = new Sprite( playerFrames ) );
        playerSprite.depth = depth++;

        {
            int[] offsets = { -18, 0, 36, 18 };
            Frame[] laneFrames;

            // Riding lanes use 24 frames, three per heading. Lanes 1 and 2 get their own Animation
            // over the same frames, so each keeps its own frame index.
            animation = new Animation( img, 0, 0, laneFrameWidth, laneFrameHeight, 24, 15, 8 );
            animation.stop();
            animation.setOffsets( offsets );

            addSprite( sprite = new Sprite( animation ) );
            laneSprites[ 0 ] = sprite;
            this.laneFrames[ 0 ] = animation;
            sprite.depth = depth++;

            laneFrames = animation.getFrames();

            for ( int i = 1; i < 3; i++ )
            {
                animation = new Animation();
                animation.setFrames( laneFrames );
                animation.stop();
                animation.setOffsets( offsets );

                addSprite( sprite = new Sprite( animation ) );
                laneSprites[ i ]     = sprite;
                this.laneFrames[ i ] = animation;
                sprite.depth = depth++;
            }
        }

        {
            int[] offsets = { -14, 0, 27, 18 };
            Frame[] laneFrames;

            // Lanes 3 to 8 are built the same way from the otherLaneSheetY row with their own
            // offsets.
            animation = new Animation( img, 0, otherLaneSheetY, laneFrameWidth, laneFrameHeight, 24, 15, 8 );
            animation.stop();
            animation.setOffsets( offsets );

            addSprite( sprite = new Sprite( animation ) );
            laneSprites[ CHAIN_LANES ]      = sprite;
            this.laneFrames[ CHAIN_LANES ]  = animation;
            sprite.depth = depth++;

            laneFrames = animation.getFrames();

            for ( int i = 4; i < 9; i++ )
            {
                animation = new Animation();
                animation.setFrames( laneFrames );
                animation.stop();
                animation.setOffsets( offsets );

                addSprite( sprite = new Sprite( animation ) );
                laneSprites[ i ]      = sprite;
                this.laneFrames[ i ]  = animation;
                sprite.depth = depth++;
            }
        }

        // A board-sized rectangle is created with setVisible(false) and placed at the same spot as
        // the timer bar.
        Rectangle uiRect = new Rectangle( 0, 0, boardWidth, stepSize );
        uiRect.setColor( GameCanvas.BAR_COLOR );
        uiRect.setVisible( false );

        addSprite( new Sprite( boardLeft, boardTop, new Animation( uiRect ) ) );

        timerBar.setColor( GameCanvas.BAR_COLOR );
        // This sprite wraps the same timerBar rectangle that updateTimerBar resizes.
        addSprite( new Sprite( boardLeft, boardTop, new Animation( timerBar ) ) );

        animation = new Animation( img, upperLabelSheetX, upperLabelSheetY, upperLabelWidth, upperLabelHeight, 1);
        addSprite( upperLabelSprite = new Sprite( animation ) );
        upperLabelSprite.depth = depth++;

        animation = new Animation(img, lowerLabelSheetX, lowerLabelSheetY, lowerLabelWidth, lowerLabelHeight, 1);
        addSprite( lowerLabelSprite = new Sprite( animation ) );
        lowerLabelSprite.depth = depth++;

        // The finish is centered on screen X and starts off screen until updateFinish runs.
        addSprite( finishSprite = new Sprite( screenCenterX, -100, new Animation( img, finishSheetX, finishSheetY, finishWidth, finishHeight, 1 ) ));
        
        finishSprite.depth = 1000;

        timeLimit = 80;

        // The keeper animation has three frames with delay 2. Its DelayedEffect is given
        // keeperLeftX and keeperRightX, 20 scaled pixels either side of center, and keeperSpeed.
        animation = new Animation( img, 0, keeperSheetY, laneFrameWidth, laneFrameHeight, 3);
        animation.setDelay( 2 );

        addSprite( keeperSprite = new Sprite( animation ) );
        keeperSprite.depth = depth++;

        Behavior de = new DelayedEffect( keeperSprite, 15 );
        de.set( 1, keeperLeftX );
        de.set( 0, keeperRightX );
        de.set( 10220220, keeperSpeed );
        keeperSprite.setBehavior( de );
    }

    //--------------------------------------------------------------------------

    private void initHeartOffsets()
    {
        // Hearts get a random X across the width and a world pixel Y within one inner screen
        // height below startY.
        for ( int i = 4; --i >= 0; )
        {
            heartSprites[ i ].pos[ 0 ] = GameCanvas.random( GameCanvas.WIDTH );
            heartOffsets[ i ] = GameCanvas.toInt( startY ) + GameCanvas.random( screenHeightInner );
        }
    }

    //--------------------------------------------------------------------------

    public        void configureView()
    {
        ( ( GameCanvas ) engine ).clip = new int[]
        {
            0,
            0,
            GameCanvas.WIDTH,
            GameCanvas.HEIGHT
        };
        display.backgroundColor = 804003;
    }
    
    //--------------------------------------------------------------------------
        
    public void onSpriteEvent( Sprite sprite )
    {
        // The lost-life message's event resets the level through STATE_LIMBO; every sprite event
        // still goes on to GameScene.
        if ( sprite.getId() == EVENT_LIFE_LOST )
        {
            changeState( STATE_LIMBO );
        }
        super.onSpriteEvent( sprite );
    }

    //--------------------------------------------------------------------------
    
    public void onKeyPressed( int code )
    {
        // The key mapped to KEY_STAR shows the goal message with EVENT_RETRY, which raises the
        // level like a goal but skips the goal sound and STATE_GOAL.
        if ( ( ( GameCanvas )engine ).getGameAction( code ) == Canvas.KEY_STAR )
            showMessage( "GOAL!", EVENT_RETRY );
    }

    //--------------------------------------------------------------------------

    public void onTimerEvent( int eventId )
    {   
        switch ( eventId )
        {
            case EVENT_RETRY:
                // Starting from laneCount 5 and timeLimit 80: level 2 gives 6 lanes and 95, level
                // 3 gives 80, level 4 gives 7 lanes and 95, level 5 gives 80, and level 6 gives 8
                // lanes and 95. After that, even levels cut timeLimit by 10 down to a floor of 20,
                // and odd levels add speedSlow to difficulty.
                levelNumber += 1;

                if ( laneCount == 8 )
                {
                    if ( ( levelNumber % 2 ) == 0 )
                        timeLimit = Math.max( 20, timeLimit - 10 );
                    else
                        difficulty = GameCanvas.add( difficulty, speedSlow );
                }
                else
                {
                    if ( ( levelNumber % 2 ) == 0 )
                    {
                        laneCount++;
                        timeLimit += 15;
                    }
                    else
                        timeLimit -= 15;
                }

                engine.playSound( jumpSound, 1 );
                // Back to STATE_IDLE, which saves the new values and shows the next level banner.
                changeState( STATE_IDLE );
                break;

            case EVENT_NEXT_LEVEL:
                changeState( STATE_LIMBO );
                break;
        }
    }

    //--------------------------------------------------------------------------

    public void loseLife()
    {
        engine.playSound( foulSound, 1 );

        lives--;
        
        // Lives are decremented first, so a contact with zero lives left ends the game.
        if ( lives < 0 )
        {
            gameOver();
            return;
        }
        
        setLives( lives );
        // The message carries EVENT_LIFE_LOST, which onSpriteEvent turns into a level reset.
        showMessage( engine.getString( "M_LOST_LIFE" ), EVENT_LIFE_LOST, 100 );
        
        pendingEvent = EVENT_LIFE_LOST;
    }

    //--------------------------------------------------------------------------

}
//--------------------------------------------------------------------- EOF ----
