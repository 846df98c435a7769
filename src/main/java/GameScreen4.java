/*
 * Runs a timed tap mini-game as a state machine: update advances timers and changes state, paint
 * draws the current state, and keyPressed turns key codes into state changes. State 0 loads a
 * ten-entry sequence of distinct sprite ids, along with shared images, texts and fonts. It then
 * enters either a tutorial session (state -1) or the first round (state 1). In each round, state 1
 * picks a lane and state 2 steps through the sequence on a timer while paint shows an icon whose
 * frame depends on the lane and the step; once the steps run out, a tap on key 2, 4 or 8 ends the
 * round. Ten taps finish a game and lead through a text panel (state 3) to state 4, which switches
 * to screen 14, while state 5 shows a page opened from state 2; releaseResources frees what state
 * 0 loaded.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen4 {

    /**
     * Starting in state 0 makes the first update do the loading; pattern gives the lane for
     * tutorial rounds 0, 1 and 2, indexed by patternIndex.
     */
    public GameScreen4 ( ) {
        this.state = 0;

        this.pattern = new int[] {0, 1, 2};
    }

    public final void update ( long delta ) {
        switch ( this.state ) {
            case -1:
                // The session reports completion through its return value, and only then does the
                // first round start.
                if ( MainGame.updateSession( delta ) ) {
                    this.state = 1;
                }
            break;

            case 5:
                MainGame.updatePage( delta );
            break;

            case 1:
                if ( GameScreen4.tutorialMode ) {
                    // Tutorial rounds take a fixed lane, so patternIndex 0, 1 and 2 give lanes 0,
                    // 1 and 2.
                    this.currentLane = this.pattern[ this.patternIndex ];
                } else {
                    // pick a lane at random, falling back to the others once its quota is used up
                    switch ( ( Config.random.nextInt() & Integer.MAX_VALUE ) % 3 ) {

                        case 0:
                            // Lane 0 may be picked up to 16 times and lanes 1 and 2 up to 8 each;
                            // with lane 0 used up, a roll of 0 tries lane 2 and then lane 1. If
                            // every quota is used up, currentLane keeps its previous value.
                            if ( this.zeroCount < 16 ) {
                                this.currentLane = 0;
                                ++this.zeroCount;
                            }
                            else if ( this.twoCount < 8 ) {
                                this.currentLane = 2;
                                ++this.twoCount;
                            }
                            else if ( this.oneCount < 8 ) {
                                this.currentLane = 1;
                                ++this.oneCount;
                            }

                            break;

                        case 1:
                            if ( this.oneCount < 8 ) {
                                this.currentLane = 1;
                                ++this.oneCount;
                            }
                            else if ( this.zeroCount < 16 ) {
                                this.currentLane = 0;
                                ++this.zeroCount;
                            }
                            else if ( this.twoCount < 8 ) {
                                this.currentLane = 2;
                                ++this.twoCount;
                            }

                            break;

                        case 2:
                            if ( this.twoCount < 8 ) {
                                this.currentLane = 2;
                                ++this.twoCount;
                            }
                            else if ( this.zeroCount < 16 ) {
                                this.currentLane = 0;
                                ++this.zeroCount;
                            }
                            else if ( this.oneCount < 8 ) {
                                this.currentLane = 1;
                                ++this.oneCount;
                            }
                    }
                }

                // Only lanes 1 and 2 get a new target step; lane 0 keeps the old one, which paint
                // does not use for that lane. Masking with Integer.MAX_VALUE clears the sign bit,
                // so the remainder is 0 to 3 and the target is 5 to 8; for example, a raw value of
                // 10 gives 10 % 4 = 2 and a target of 7.
                if ( this.currentLane == 2 || this.currentLane == 1 ) {
                    this.targetStep = ( Config.random.nextInt() & Integer.MAX_VALUE ) % 4;
                    this.targetStep += 5;
                }
                
                // State 1 lasts a single update and always hands over to stepping.
                this.state = 2;
            break;

            case 2:
                // timer measures time since the last step and is reset at each step; in the
                // tutorial, paint also reads it as the 2000 ms timeout while matched holds
                // stepping.
                this.timer += delta;
                
                if ( GameScreen4.tutorialMode ) {
                    // Tutorial steps advance every 200 ms and pause while matched is set; step
                    // stops growing at sequence.length, the value keyPressed waits for.
                    if ( this.step < this.sequence.length && this.timer >= 200L && !this.matched ) {
                        this.timer = 0L;
                        ++this.step;
                    }
                }
                else if ( this.step < this.sequence.length && this.timer >= 100L ) {
                    this.timer = 0L;
                    ++this.step;
                }

                for ( byte b = 0; b < 3; ++b ) {
                    // Highlight timers are narrowed to short and clamped at zero; a delta larger than
                    // the short range would wrap before the clamp.
                    this.highlightTimers[ b ] = (short) ( this.highlightTimers[ b ] - delta );
                    if ( this.highlightTimers[ b ] < 0 ) {
                        this.highlightTimers[ b ] = 0;
                    }
                }
            break;

            case 3:
                MainGame.updateSlide( delta );
            break;

            case 0:

                // Bit 4 of the shared flags (-5 has every bit set but 4) stays cleared for the
                // whole load and is set again at its end.
                Config.flags &= -5;
                MainGame.startLoadingRings();

                // Per-round values and lane quotas are reset here; hit tallies, attempts, bonus
                // and patternIndex are not.
                this.currentLane = 0;
                this.zeroCount = 0;
                this.twoCount = 0;
                this.oneCount = 0;
                this.step = 0;
                this.targetStep = 0;
                // A fresh game starts with ten questions left, matching the ten taps allowed.
                this.remaining = 10;
                GameScreen3.setCounterText( this.remaining );

                // fill the sequence with distinct ids, the lower range first
                for ( int i = 0; i < this.sequence.length; i++ ) {
                    // Slots 0 to 4 draw ids 115 to 124 and slots 5 to 9 draw ids 125 to 134, so
                    // each half takes 5 of 10 possible ids and the redraw loop below always has
                    // free ids to find.
                    int base = i < (this.sequence.length / 2) ? 115 : 125;
                    this.sequence[i] = base + ((Config.random.nextInt() & Integer.MAX_VALUE) % 10);

                    for (int j = 0; j < i; j++) {
                        if (this.sequence[i] == this.sequence[j]) {
                            this.sequence[i] = base + ((Config.random.nextInt() & Integer.MAX_VALUE) % 10);
                            // Setting j to -1 lets the loop increment restart the scan at 0, so a
                            // redrawn id is checked against every earlier slot again.
                            j = -1;
                        }
                    }

                    // Each id is loaded as soon as it is fixed; releaseResources frees the same
                    // ids from sequence.
                    Sprites.ensureImage( this.sequence[ i ] );
                }

                Sprites.ensureImage( 41 );
                Sprites.ensureImage( this.faceBackgroundId );
                Sprites.ensureImage( this.endImageId );
                Sprites.ensureImage( this.endOverlayId );
                Config.loadTexts( 7 );
                Config.loadFont( 0, -1 );
                GameScreen3.cacheScoreFonts();

                GameScreen3.setLines( new int[] { 197 } );

                // This class clears the static tutorialMode only when the session returns 1 or 3
                // in keyPressed, so its value carries over into later loads.
                if ( GameScreen4.tutorialMode ) {
                    MainGame.startSession( 195, 200 );
                    this.state = -1;
                } else {
                    this.state = 1;
                }

                MainGame.stopLoadingRings();
                Config.flags |= 4;
            break;

            case 4:
                // Clearing attempts lets a later game allow ten taps again before control passes
                // to screen 14.
                this.attempts = 0;

                MainGame.setScreen( 14 );
        }
    }

    /**
     * Draws in up to four passes (a state's own screen, the remaining counter, the state-2 play
     * field, then soft keys), with drawLines on top for every state except 0.
     */
    public final void paint ( Graphics graphics ) {
        switch ( this.state ) {

            case -1:
                MainGame.paintSession( graphics );
            break;

            case 5:
                MainGame.drawPage( graphics );
            break;

            case 3:
                MainGame.drawTextPanel( graphics, 196, (byte) 0 );
            break;

            case 0:
                // Nothing is drawn while loading, not even the lines.
                return;
        }

        switch ( this.state ) {

            case 1:
                if ( !GameScreen4.tutorialMode ) {
                    GameScreen3.drawRemaining( graphics );
                }
            break;
        }

        switch ( this.state ) {

            case 2:
                if ( !GameScreen4.tutorialMode ) {
                    GameScreen3.drawRemaining( graphics );
                }

                // Lane cells are 30 by 29 and sit 50 px apart at x 23, 73 and 123 on y 140, with
                // labels centred 15 px right of each cell's left edge at y 179; LANE_START_X is
                // advanced inside the loop.
                int LANE_START_X = 23, LANE_LINE_Y = 140, LANE_ANCHOR = Graphics.TOP | Graphics.LEFT, LANE_SPACING = 30, LANE_HEIGHT = 29, LANE_STEP_X = 50, FACE_X = 88;

                boolean tutorialPromptTrigger = false;

                // In the tutorial, the lane to press is lane 1 for patternIndex 0 and lane 0 after
                // that, matching the keys keyPressed accepts (4, then 2).
                if ( GameScreen4.tutorialMode ) {
                    if ( this.patternIndex == 0 ) {
                        tutorialPromptTrigger = true;
                    }
                }

                for ( byte laneHitIndex = 0; laneHitIndex < 3; ++laneHitIndex ) {

                    // once finished in the tutorial, the lane to press blinks
                    if ( !this.finished || laneHitIndex != ( tutorialPromptTrigger ? 1 : 0 ) || this.endTick % 15 >= 2 || !GameScreen4.tutorialMode ) {
                        // Sprite 41 holds the three lane cells side by side, and the highlighted
                        // look sits in a second row 29 px down, chosen while that lane's highlight
                        // timer is above zero.
                        GameScreen3.drawRegion( graphics, Sprites.getImage( 41 ), laneHitIndex * LANE_SPACING, this.highlightTimers[ laneHitIndex ] <= 0 ? 0 : LANE_HEIGHT, LANE_SPACING, LANE_HEIGHT, 0, LANE_START_X, LANE_LINE_Y, LANE_ANCHOR );
                    }

                    int lane = laneHitIndex;

                    int textStyle = 0;

                    int labelX = LANE_START_X + 15;
                    int labelY = 179;

                    GameScreen3.selectFont( textStyle, -1, -2 );
                    switch ( lane ) {

                        case 0:
                            GameScreen3.drawText( graphics, 54, labelX, labelY, Graphics.VCENTER | Graphics.HCENTER );
                        break;

                        case 1:
                            GameScreen3.drawText( graphics, 55, labelX, labelY, Graphics.VCENTER | Graphics.HCENTER );
                        break;

                        case 2:
                            GameScreen3.drawText( graphics, 198, labelX, labelY, Graphics.VCENTER | Graphics.HCENTER );
                    }

                    LANE_START_X += LANE_STEP_X;
                }

                byte faceFrame = 0;

                if ( this.currentLane == 2 && this.step == this.targetStep ) {
                    faceFrame = 2;
                }

                if ( this.currentLane == 1 ) {
                    // For lane 1 the face switches to frame 1 one step before the target, to frame
                    // 2 on the target step, and back to 0 otherwise; for lane 2 frame 2 only shows
                    // on the target step itself.
                    if ( this.step == this.targetStep - 1 ) {
                        faceFrame = 1;
                    } else if ( this.step == this.targetStep ) {
                        faceFrame = 2;
                    } else {
                        faceFrame = 0;
                    }
                }

                if ( GameScreen4.tutorialMode ) {
                    // matched latches once the tutorial reaches the target step with the face on
                    // frame 2, which pauses stepping in update until the 2000 ms timeout clears it
                    // and restarts the blink count at -1.
                    if ( !this.matched && this.step == this.targetStep && faceFrame == 2 ) {
                        this.matched = true;
                    } else if ( this.timer >= 2000L ) {
                        this.matched = false;
                        this.blinkCounter = -1;
                    } else {
                        ++this.blinkCounter;
                    }

                }

                // The last sequence slot is never shown as a character; reaching it draws the
                // end image and its overlay instead and marks the round finished.
                if ( this.step < this.sequence.length - 1 ) {
                    // While matched in the tutorial, the icon is hidden whenever blinkCounter % 15
                    // is below 2, so it blinks off for 2 of every 15 paints.
                    if ( this.blinkCounter % 15 >= 2 || !this.matched || !GameScreen4.tutorialMode ) {
                        GameScreen3.drawIcon( graphics, this.sequence[ this.step ], faceFrame, (byte) 69, FACE_X, 70, Graphics.TOP | Graphics.HCENTER );
                    }
                } else {
                    GameScreen3.drawImage( Sprites.getImage( this.endImageId ), FACE_X, 71, Graphics.TOP | Graphics.HCENTER, graphics );

                    GameScreen3.drawImage( Sprites.getImage( this.endOverlayId ), FACE_X, 75, Graphics.TOP | Graphics.HCENTER, graphics );

                    // endTick counts paints since the end image appeared and drives the tutorial
                    // lane blink; it goes back to -1 when a tutorial round is passed.
                    ++this.endTick;
                    this.finished = true;
                }

                // Text 199 is drawn in a fixed box on every state-2 paint.
                GameScreen3.drawTextBox( graphics, 199, 9, 31, 157, 46, 0, Graphics.TOP | Graphics.HCENTER );
        }

        switch ( this.state ) {

            case 3:
                GameScreen3.drawSoftKeys( graphics, (byte) 0, (byte) -1 );
            break;

            case 1:
            case 2:
                // States 1 and 2 fall through into the empty case 5, so nothing more is drawn for
                // them here.
                GameScreen3.drawSoftKeys( graphics, (byte) -1, (byte) 2 );

            case 5:
        }

        GameScreen3.drawLines( graphics );
    }

    /**
     * Key 8192 first opens the pause menu in every state except -1, 3 and 5, and the state switch
     * below then still runs for the same key.
     */
    public final void keyPressed ( int actionCode ) {
        if ( actionCode == 8192 ) {
            switch ( this.state ) {

                case -1:
                case 3:
                case 5:
                break;

                default:
                    MainGame.openPauseMenu( 195, 200, MainGame.gameState );
            }
        }

        switch ( this.state ) {
            case 0:
            case 4:
            break;

            case 5:
                // While the page is shown, every key goes to the page handler; 8192 also closes
                // the page, frees character images and returns to state 2.
                MainGame.handlePageKey( actionCode );

                switch ( actionCode ) {
                    case 8192:
                        Sprites.releaseCharacterImages( true, true );
                        this.state = 2;
                }
            break;

            case 3:
                // Only 4096 leaves the text panel, and state 4 then exits on the next update.
                if ( actionCode == 4096 ) {
                    this.state = 4;
                }
            break;

            case 2:

                // Taps count only once step equals sequence.length, one step interval after the
                // end image first appears at sequence.length - 1.
                if ( this.step == this.sequence.length ) {

                    // Picks which lane cell lights for 200 ms: the tutorial's expected key lights
                    // lane 1 for key 4 at patternIndex 0 and lane 0 for key 2 afterwards, and
                    // otherwise keys 2, 4 and 8 light lanes 0, 1 and 2.
                    if ( actionCode != 4 || this.patternIndex != 0 ) {
                        if ( actionCode != 2 || this.patternIndex != 1 ) {
                            if ( actionCode != 2 || this.patternIndex != 2 ) {
                                if ( !GameScreen4.tutorialMode ) {
                                    switch ( actionCode ) {

                                        case 2:
                                            this.highlightTimers[ 0 ] = 200;
                                            break;

                                        case 4:
                                            this.highlightTimers[ 1 ] = 200;
                                            break;

                                        case 8:
                                            this.highlightTimers[ 2 ] = 200;
                                    }
                                }
                            } else {
                                this.highlightTimers[ 0 ] = 200;
                            }
                        } else {
                            this.highlightTimers[ 0 ] = 200;
                        }
                    } else {
                        this.highlightTimers[ 1 ] = 200;
                    }

                    // Only keys 2, 4 and 8 count as a tap; other keys go on to the page checks
                    // below.
                    boolean validTap = false;
                    switch ( actionCode ) {

                        case 2:
                        case 4:
                        case 8:
                            validTap = true;
                    }

                    if ( validTap ) {
                        if ( !GameScreen4.tutorialMode ) {
                            // The tallies go by the lane chosen for the round, not by which of the
                            // three keys was pressed.
                            switch ( this.currentLane ) {

                                case 0:
                                    ++this.hitCountZero;
                                    break;

                                case 1:
                                    ++this.hitCountOne;
                                    break;

                                case 2:
                                    ++this.hitCountTwo;
                                    break;
                            }
                            
                            // Ten taps are allowed per game; each of the first nine takes one
                            // from remaining and starts a new round at state 1, the tenth one scores.
                            if ( this.attempts < 9 ) {
                                this.attempts += 1;
                                this.remaining -= 1;
                                GameScreen3.setCounterText( this.remaining );
                                this.state = 1;
                                this.step = 0;
                            } else {
                                // The tenth tap scores the game: more than 4 rounds tallied in
                                // lanes 0 and 1 together, or fewer than 2 in lane 2, set bonus to
                                // -1. Otherwise bonus is capped at 0 and finalScore becomes 70 *
                                // (bonus + 5), which is 350 for a bonus of 0. For example, tallies
                                // of 3, 2 and 5 give 3 + 2 = 5 > 4, so finalScore keeps its
                                // previous value.
                                if ( this.hitCountZero + this.hitCountOne > 4 ) {
                                    this.bonus = -1;
                                }

                                if ( this.hitCountTwo < 2 ) {
                                    this.bonus = -1;
                                }

                                if ( this.bonus > 0 ) {
                                    this.bonus = 0;
                                }

                                if ( this.bonus != -1 ) {
                                    GameScreen4.finalScore = 70 * ( this.bonus + 5 );
                                }

                                MainGame.resetPanel();

                                this.state = 3;
                            }
                        } else if ( actionCode == 4 && this.patternIndex == 0 || actionCode == 2 && this.patternIndex == 1 || actionCode == 2 && this.patternIndex == 2 ) {
                            this.step = 0;
                            this.finished = false;
                            this.endTick = -1;

                            // Rounds 0 and 1 move on to the next pattern lane; after round 2,
                            // setPhaseAfterReset(true) is called and state -1 hands control back
                            // to the session.
                            if ( this.patternIndex < 2 ) {
                                ++this.patternIndex;
                                this.state = 1;
                            } else {
                                MainGame.setPhaseAfterReset( true );
                                this.state = -1;
                            }
                        }
                    }
                }

                // Keys 2048 and 1024 open a page (text 200 or 195) from state 2 at any step, and
                // state 5 keeps it open until 8192.
                if ( actionCode == 2048 ) {
                    MainGame.showPage( 200, true );

                    this.state = 5;
                }

                if ( actionCode == 1024 ) {
                    MainGame.showPage( 195, false );

                    this.state = 5;
                }
            break;

            case -1:
                // The session's key result sets the next state: 1 or 3 clear tutorialMode and
                // start normal rounds, 2 restarts the tutorial from pattern 0, and 4 switches to
                // screen 3.
                switch ( MainGame.handleKey( actionCode ) ) {
                    case 1:
                    case 3:
                        GameScreen4.tutorialMode = false;
                        this.state = 1;
                    break;

                    case 2:
                        this.patternIndex = 0;
                        this.attempts = 0;
                        this.state = 1;
                    break;

                    case 4:
                        MainGame.setScreen(3);
                }
        }
    }

    /**
     * Frees what state 0 loaded by the same ids, so sequence must still hold the ids from the last
     * load for the matching images to be released.
     */
    public final void releaseResources ( ) {
        Config.unloadTexts( 7 );

        for ( int i = 0; i < this.sequence.length; ++i ) {
            Sprites.releaseImage( this.sequence[ i ] );
        }

        Sprites.releaseImage( 41 );
        Sprites.releaseImage( this.faceBackgroundId );
        Sprites.releaseImage( this.endImageId );
        Sprites.releaseImage( this.endOverlayId );
        Config.unloadFont( 0, -1 );
        GameScreen3.uncacheScoreFonts();
    }

    /**
     * Values are -1 tutorial session, 0 load, 1 pick lane, 2 step and tap, 3 text panel, 4 exit
     * and 5 page.
     */
    private int state;
    /**
     * Taps counted so far in a game, 0 to 9; the tap made while this is 9 scores.
     */
    private int attempts;
    /**
     * Shown through the counter text; it drops by one for each of the first nine taps.
     */
    private byte remaining = 10;
    private int currentLane;
    /**
     * Rounds given to each lane in the current game, checked against the caps when picking a lane.
     */
    private int zeroCount;
    private int twoCount;
    private int oneCount;
    /**
     * Highlight time left per lane in ms, set to 200 by a tap and counted down in state 2.
     */
    private short[] highlightTimers = new short[ 3 ];
    /**
     * Taps tallied by round lane, read only when the game scores.
     */
    private int hitCountZero;
    private int hitCountTwo;
    private int hitCountOne;
    private int bonus;
    /**
     * This class writes it only on a scoring tap whose tallies pass.
     */
    public static int finalScore;
    /**
     * Index into sequence, from 0 up to sequence.length; from sequence.length - 1 upward the end
     * image is drawn.
     */
    private int step;
    private int targetStep;
    /**
     * One sprite id per step, refilled with distinct ids on every load.
     */
    private int sequence [] = new int [ 10 ];
    private long timer;
    public static boolean tutorialMode = true;
    private int patternIndex;
    private int[] pattern;
    /**
     * Latched in paint when the tutorial hits the target frame; while it is true, update holds
     * step.
     */
    private boolean matched;
    /**
     * Starting at -1 makes the first increment give 0.
     */
    private int blinkCounter = -1;
    private boolean finished;
    /**
     * Starts at -1 so the first end paint makes it 0.
     */
    private int endTick = -1;
    private int faceBackgroundId = 69;
    private int endImageId = 79;
    private int endOverlayId = 100;
}
