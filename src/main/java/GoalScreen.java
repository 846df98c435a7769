/*
 * Runs one level of a memory game in which a growing sequence of tiles on a 3-by-3 grid is played
 * back with notes and the player must repeat it by key. update(elapsed) advances a state machine:
 * load (0), intro session (1), level picker (2), countdown (10), playback (4), player input (6), a
 * perfect-run pause (8), the result pages (12 then 7) and help pages (11). onKey feeds presses
 * into the same state fields, and paint draws whatever the current state shows. Each correct tile
 * adds scoreGain. A round finished without error makes the sequence one tile longer. The level
 * ends when the input time reaches targetTime, and the score is then checked against that level's
 * pass score in levelTable[0]. Per-level best scores, maxLevel, firstRun and pendingTile are
 * static, so every instance shares them.
 */
import javax.microedition.lcdui.Graphics;

public final class GoalScreen {

    /**
     * Each call runs at most one state branch, then checks the shared level timer below. Time is
     * measured only from the elapsed milliseconds passed in.
     */
    public final void update(long elapsed) {
        switch(this.state) {
            case 0:
                MainGame.startCountdown();
                MainGame.showTip(12);
                Sprites.prepareImage(74);
                Sprites.prepareImage(75);
                MainGame.updateTip();
                MainGame.updateTip();
                GameScreen3.setLines(new int[]{89});
                Sprites.prepareImage(92);
                Sprites.prepareImage(93);
                Sprites.prepareImage(95);
                Sprites.prepareImage(97);
                Sprites.prepareImage(71);
                Sprites.prepareImage(77);
                Sprites.prepareImage(78);
                // The reads follow the resource's byte order: two single bytes, then the pass
                // scores, the per-tile hold times and the level durations. Swapping any two calls
                // would shift every value that follows.
                MainGame.openResource("/melody.ld");
                scoreGain = MainGame.readByte();
                perfectBonus = MainGame.readByte();
                MainGame.readShorts(levelTable[0]);
                MainGame.readShorts(levelTable[1]);
                MainGame.readInts(levelTimes);
                MainGame.closeResource();
                MainGame.updateTip();
                // On the first run the intro session plays before the first level. Later runs open
                // the picker instead, offering maxLevel + 1 levels, so every level already passed
                // plus the next one.
                if(firstRun) {
                    MainGame.startSessionWithIntro(108, 327, 328);
                    MainGame.setIcons(true, false, false);
                    this.state = 1;
                    GameScreen3.setCounterText((byte)1);
                } else {
                    MainGame.startLevelPicker((byte)(maxLevel + 1));
                    this.state = 2;
                }

                // Both branches prepare the level in this.level, which is 0 on a new instance. The
                // picker path prepares its chosen level again on a key press.
                this.startLevel(this.level);
                GameScreen3.starTarget = levelTable[0][0];
                GameScreen3.setScore(this.score);
                break;
            case 1:
                // When the intro session reports that it is finished, play goes through the
                // countdown (state 10) before the first playback.
                if(MainGame.updateSession(elapsed)) {
                    MainGame.closeSession();
                    this.state = 4;
                    this.state = 10;
                }
                break;
            case 2:
                MainGame.updateLevelPicker(elapsed);
                break;
            case 4:
                // Entering playback clears pressCount and pendingTile, so presses from the
                // previous input round are not carried into the next one.
                if(this.pressCount != 0) {
                    this.pressCount = 0;
                }

                if(pendingTile != -1) {
                    pendingTile = -1;
                }

                // One playback tile animates like this: with stepDelta 1, stepPhase climbs 0 to 4
                // over four frames. It holds at 4 until elapsedTime reaches timeLimit, then
                // stepDelta -1 walks it back down to -1, where the next tile starts. For example,
                // with timeLimit 300 and 50 ms frames, the tile stays full for about six frames.
                this.stepPhase = (int)((long)this.stepPhase + (long)this.stepDelta);
                this.elapsedMs = (int)(this.elapsedMs + elapsed);
                if(this.stepPhase > 3 && this.stepPhase < 0) {
                    this.stepDelta = 0;
                }

                if(this.stepPhase == 4) {
                    this.stepDelta = 0;
                    if(this.elapsedTime < this.timeLimit) {
                        this.elapsedTime += elapsed;
                        // notePlayed makes the note start once per hold rather than on every frame.
                        if(!this.notePlayed) {
                            stopNotes();
                            // Tile values 1 to 9 map to the consecutive sound ids 32772 to 32780,
                            // which is 32771 plus the tile. The same mapping is used in onKey.
                            switch(this.sequence[this.sequenceIndex]) {
                                case 1:
                                    Config.playSound(32772, 1);
                                    break;
                                case 2:
                                    Config.playSound(32773, 1);
                                    break;
                                case 3:
                                    Config.playSound(32774, 1);
                                    break;
                                case 4:
                                    Config.playSound(32775, 1);
                                    break;
                                case 5:
                                    Config.playSound(32776, 1);
                                    break;
                                case 6:
                                    Config.playSound(32777, 1);
                                    break;
                                case 7:
                                    Config.playSound(32778, 1);
                                    break;
                                case 8:
                                    Config.playSound(32779, 1);
                                    break;
                                case 9:
                                    Config.playSound(32780, 1);
                            }

                            this.notePlayed = true;
                        }
                    } else {
                        // Once the hold ends the tile starts shrinking. Resetting elapsedTime and
                        // notePlayed makes the next tile hold for its full time and play its own
                        // note.
                        this.stepDelta = -1;
                        this.elapsedTime = 0L;
                        this.notePlayed = false;
                    }
                }

                if(this.stepPhase == -1) {
                    this.stepDelta = 1;
                    ++this.sequenceIndex;
                    // After the last tile of the current length has been shown, input begins
                    // (state 6). stepPhase is left at -1, so nothing animates until a key press
                    // sets it to 0. sequenceTicks and elapsedMs restart the level-0 hint delay and
                    // the caption timer.
                    if(this.sequenceIndex == this.sequenceLength) {
                        this.state = 6;
                        this.sequenceTicks = 0;
                        this.elapsedMs = 0;
                    }
                }
                break;
            case 6:
                // totalTime grows only in this state, so the level clock runs only while the
                // player is repeating the sequence, not during playback.
                this.elapsedMs = (int)(this.elapsedMs + elapsed);
                ++this.animFrame;
                this.totalTime += elapsed;
                this.sequenceTicks = (int)(this.sequenceTicks + elapsed);
                // The pressed tile runs the same grow, hold and shrink animation as playback. The
                // press is judged only when stepPhase gets back to -1.
                if(this.stepPhase > -1) {
                    this.stepPhase = (int)((long)this.stepPhase + (long)this.stepDelta);
                    if(this.stepPhase == 4) {
                        this.stepDelta = 0;
                        if(this.elapsedTime < this.timeLimit) {
                            this.elapsedTime += elapsed;
                        } else {
                            this.stepDelta = -1;
                            this.elapsedTime = 0L;
                        }
                    }

                    if(this.stepPhase == -1) {
                        if(this.pressedTile == this.sequence[this.sequenceCursor]) {
                            // A correct press at the last position completes the round. The
                            // sequence grows by one and is replayed from its start. For example,
                            // at length 3 a correct press with cursor 2 sets the length to 4 and
                            // replays four tiles.
                            if(this.sequenceCursor == this.sequenceLength - 1) {
                                this.elapsedMs = 0;
                                this.state = 4;
                                this.stepPhase = 0;
                                this.stepDelta = 1;
                                this.sequenceIndex = 0;
                                ++this.sequenceLength;
                                this.sequenceCursor = 0;
                                this.score += scoreGain;
                                GameScreen3.setScore(this.score);
                            } else {
                                ++this.sequenceCursor;
                                this.score += scoreGain;
                                GameScreen3.setScore(this.score);
                            }
                        } else {
                            // A wrong press replays the same sequence at the same length. Clearing
                            // sequenceOk removes the perfect-run bonus for the rest of the level.
                            this.state = 4;
                            this.stepPhase = 0;
                            this.stepDelta = 1;
                            this.sequenceIndex = 0;
                            this.sequenceCursor = 0;
                            this.sequenceOk = false;
                            this.elapsedMs = 0;
                        }

                        // Clearing pressedIndex and pendingTile reopens input for the next press.
                        this.mismatch = false;
                        this.pressedIndex = -1;
                        pendingTile = -1;
                    }
                }
                break;
            case 7:
                MainGame.updateResultPage(elapsed);
                break;
            case 8:
                // The bonus and the best-score update run only on the first frame of this state,
                // while resultTicks is still 0. After that, the state just waits.
                if(this.resultTicks == 0) {
                    this.score += perfectBonus;
                    GameScreen3.setScore(this.score);
                    if(this.bestScores[this.level] < this.score) {
                        this.bestScores[this.level] = this.score;
                        MainGame.saveData(false, false);
                    }
                }

                this.resultTicks = (int)(this.resultTicks + elapsed);
                // After more than 2000 ms the state moves to the result pages. The follow-up is
                // picked from newBest, which was computed before bestScores and maxLevel changed.
                if(this.resultTicks > 2000) {
                    this.resultTicks = 0;
                    this.state = 12;
                    if(!ConfigFlags.tryPlace(this.level, ConfigFlags.slotOfGame64)) {
                        MainGame.initSession(this.level, levelTable[0][this.level + 1]);
                    } else if(this.newBest) {
                        // Level 14 is the last of the 15 levels in the tables, so
                        // levelTable[0][level + 1] is read only below it.
                        if(this.level < 14) {
                            MainGame.showLevelRecord(this.level, levelTable[0][this.level + 1], maxLevel > this.level);
                        } else {
                            MainGame.showLastLevelRecord(maxLevel > this.level);
                        }
                    } else if(this.level < 14) {
                        MainGame.startSessionWithTarget(this.level, levelTable[0][this.level + 1]);
                    } else {
                        MainGame.showLastLevelDone();
                    }
                }
                break;
            case 10:
                // When the countdown finishes, playback of the current sequence starts.
                if(MainGame.updateCountdown(elapsed)) {
                    this.state = 4;
                }
                break;
            case 11:
                MainGame.updatePage(elapsed);
                break;
            case 12:
                // The result page plays while updateResultPage returns true. Then state 7 takes
                // over to read the player's choice.
                if(!MainGame.updateResultPage(elapsed)) {
                    this.state = 7;
                }
                break;
        }

        // the level ends once its time runs out
        if((this.state == 4 || this.state == 6) && this.totalTime >= this.targetTime) {
            this.state = 12;
            this.totalTime = 0L;
            this.stepPhase = 0;
            this.stepDelta = 0;
            // Passing needs a score of at least the level's entry in levelTable[0]. For example, a
            // pass score of 40 with scoreGain 2 needs 20 correct presses.
            if(this.score >= levelTable[0][this.level]) {
                // firstRun is cleared and saved on the first pass, so later loads skip the intro
                // and open the level picker.
                if(firstRun) {
                    firstRun = false;
                    MainGame.saveData(false, false);
                }

                // With no mistakes the follow-up session is chosen later, after state 8 has added
                // perfectBonus.
                if(this.sequenceOk) {
                    this.state = 8;
                    // State 8 picks its follow-up only after bestScores and maxLevel change below,
                    // so its new-best test is made now: the bonus counted, maxLevel tested as in
                    // the picks below.
                    this.newBest = this.bestScores[this.level] < this.score + perfectBonus && (this.level < 14 ? maxLevel - 1 : maxLevel) > this.level;
                }

                // Only a run with mistakes chooses its follow-up here. A perfect run leaves that
                // to state 8, which adds the bonus first.
                if(this.level < 14) {
                    if(!this.sequenceOk) {
                        if(!ConfigFlags.tryPlace(this.level, ConfigFlags.slotOfGame64)) {
                            MainGame.initSession(this.level, levelTable[0][this.level + 1]);
                        } else if(this.bestScores[this.level] < this.score && maxLevel - 1 > this.level) {
                            MainGame.showLevelRecord(this.level, levelTable[0][this.level + 1], maxLevel > this.level);
                        } else {
                            MainGame.startSessionWithTarget(this.level, levelTable[0][this.level + 1]);
                        }
                    }
                } else if(this.sequenceOk) {
                    // With no mistakes state 8 picks the follow-up, as below level 14.
                } else if(this.bestScores[this.level] < this.score) {
                    MainGame.showLastLevelRecord(maxLevel > this.level);
                } else {
                    MainGame.showLastLevelDone();
                }

                // Passing unlocks the next level. For example, passing level 3 while maxLevel is 2
                // sets maxLevel to 4 and saves it.
                if(this.level + 1 > maxLevel) {
                    maxLevel = (byte)(this.level + 1);
                    MainGame.saveData(false, false);
                }
            } else {
                // On a failed level maxLevel stays the same, and the page shows the pass score
                // that was needed.
                MainGame.showLevelFailed(levelTable[0][this.level]);
            }

            // The best score is kept whether the level was passed or failed. On a perfect run,
            // state 8 raises it again once the bonus has been added.
            if(this.bestScores[this.level] < this.score) {
                this.bestScores[this.level] = this.score;
                MainGame.saveData(false, false);
            }
        }

    }

    /**
     * Draws the shared line layer for every state except loading. It then draws the current
     * state's view, then the score, level and time-bar overlays.
     */
    public final void paint(Graphics graphics) {
        if(this.state != 0) {
            GameScreen3.drawLines(graphics);
        }

        switch(this.state) {
            case 1:
                MainGame.paintSession(graphics);
                break;
            case 2:
                MainGame.drawLevelPicker(graphics);
                break;
            case 4:
                // Background stripes: a rectangle outline every 4 pixels from y 31, with the
                // bottom limit pushed down by twice offsetY.
                graphics.setColor(5591387);

                for(short row = 31; row < 185 + (GameScreen3.offsetY << 1); row += 4) {
                    graphics.drawRect(1, row, Config.screenWidth - 3, 2);
                }

                // The caption shows only for the first 2 seconds of a playback round, and only on
                // levels 0 to 2.
                if(this.elapsedMs < 2000 && this.level < 3) {
                    GameScreen3.selectFontColor(0, 0);
                    GameScreen3.drawButton(graphics, 82, 88, 31 - GameScreen3.offsetY, Graphics.TOP | Graphics.HCENTER);
                }

                // stepPhase 0 to 3 picks a growing frame from growRects. At 4 the full 54-pixel
                // frame stays and the tile image is drawn over it.
                if(this.stepPhase >= 0) {
                    if(this.stepPhase < 4) {
                        // Tile t is centred at x = 7 + ((t - 1) % 3) * 54 + 27 and y = 27 + ((t -
                        // 1) / 3) * 54 + 27. For example, tile 5 is at column 1, row 1, which is
                        // (88, 108).
                        GameScreen3.drawRegion(graphics, Sprites.getImage(95), this.growRects[this.stepPhase][0], this.growRects[this.stepPhase][1], this.growRects[this.stepPhase][2], this.growRects[this.stepPhase][3], 0, 7 + (this.sequence[this.sequenceIndex] - 1) % 3 * 54 + 27, 27 + (this.sequence[this.sequenceIndex] - 1) / 3 * 54 + 27, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        GameScreen3.drawRegion(graphics, Sprites.getImage(95), this.growRects[3][0], this.growRects[3][1], this.growRects[3][2], this.growRects[3][3], 0, 7 + (this.sequence[this.sequenceIndex] - 1) % 3 * 54 + 27, 27 + (this.sequence[this.sequenceIndex] - 1) / 3 * 54 + 27, Graphics.HCENTER | Graphics.VCENTER);
                        GameScreen3.drawIcon(graphics, this.tileIds[this.sequence[this.sequenceIndex] - 1], (byte)2, (byte)69, 7 + (this.sequence[this.sequenceIndex] - 1) % 3 * 54 + 27, 27 + (this.sequence[this.sequenceIndex] - 1) / 3 * 54 + 27, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }

                // The play-area border is drawn from image 93 as four 12-by-13 corners with tiled
                // edges between them, all shifted by offsetX and offsetY.
                GameScreen3.drawRegion(graphics, Sprites.getImage(93), 0, 0, 12, 13, 0, -GameScreen3.offsetX, 29 - GameScreen3.offsetY, Graphics.TOP | Graphics.LEFT);
                GameScreen3.tileHorizontal(graphics, Sprites.getImage(93), 0, 14, 26, 2, 12 - GameScreen3.offsetX, 29 - GameScreen3.offsetY, Config.screenWidth - 24, Graphics.TOP | Graphics.LEFT);
                GameScreen3.drawRegion(graphics, Sprites.getImage(93), 13, 0, 12, 13, 0, Config.screenWidth - GameScreen3.offsetX, 29 - GameScreen3.offsetY, Graphics.TOP | Graphics.RIGHT);
                GameScreen3.tileVertical(graphics, Sprites.getImage(93), 55, 0, 2, 19, Config.screenWidth - GameScreen3.offsetX, 42 - GameScreen3.offsetY, 158 + (GameScreen3.offsetY << 1) - 26, Graphics.TOP | Graphics.RIGHT);
                GameScreen3.drawRegion(graphics, Sprites.getImage(93), 26, 0, 12, 13, 0, Config.screenWidth - GameScreen3.offsetX, 187 + GameScreen3.offsetY, Graphics.BOTTOM | Graphics.RIGHT);
                GameScreen3.tileHorizontal(graphics, Sprites.getImage(93), 0, 17, 26, 2, 12 - GameScreen3.offsetX, 187 + GameScreen3.offsetY, Config.screenWidth - 24, Graphics.BOTTOM | Graphics.LEFT);
                GameScreen3.drawRegion(graphics, Sprites.getImage(93), 39, 0, 12, 13, 0, -GameScreen3.offsetX, 187 + GameScreen3.offsetY, Graphics.BOTTOM | Graphics.LEFT);
                GameScreen3.tileVertical(graphics, Sprites.getImage(93), 52, 0, 2, 19, -GameScreen3.offsetX, 42 - GameScreen3.offsetY, 158 + (GameScreen3.offsetY << 1) - 26, Graphics.TOP | Graphics.LEFT);
                GameScreen3.drawSoftKeys(graphics, (byte)-1, (byte)2);
                break;
            case 6:
                if(this.elapsedMs < 2000 && this.level < 3) {
                    GameScreen3.selectFontColor(0, 0);
                    GameScreen3.drawButton(graphics, 329, 88, 31 - GameScreen3.offsetY, Graphics.TOP | Graphics.HCENTER);
                }

                if(this.stepPhase >= 0) {
                    if(this.stepPhase < 4) {
                        GameScreen3.drawRegion(graphics, Sprites.getImage(95), this.growRects[this.stepPhase][0], this.growRects[this.stepPhase][1], this.growRects[this.stepPhase][2], this.growRects[this.stepPhase][3], 0, 7 + (this.pressedTile - 1) % 3 * 54 + 27, 27 + (this.pressedTile - 1) / 3 * 54 + 27, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        // A wrong press blinks while it is held: image 92 is drawn during odd 65
                        // ms slices of elapsedTime. For example, 70 ms gives slice 1 and is drawn,
                        // while 130 ms gives slice 2 and is not.
                        if(this.mismatch && this.elapsedTime / 65L % 2L == 1L) {
                            GameScreen3.drawImage(Sprites.getImage(92), 7 + (this.pressedTile - 1) % 3 * 54 + 27, 27 + (this.pressedTile - 1) / 3 * 54 + 27, Graphics.HCENTER | Graphics.VCENTER, graphics);
                        }

                        GameScreen3.drawIcon(graphics, this.tileIds[this.pressedTile - 1], (byte)2, (byte)71, 7 + (this.pressedTile - 1) % 3 * 54 + 27, 27 + (this.pressedTile - 1) / 3 * 54 + 27, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }

                // On level 0, once 3 seconds have passed since input began, a badge marks the
                // expected tile at its top-left corner. It blinks by animFrame, five frames on and
                // five off.
                if(this.level == 0 && this.sequenceTicks > 3000) {
                    GameScreen3.drawDigitBadge(graphics, this.sequence[this.sequenceCursor], 7 + (this.sequence[this.sequenceCursor] - 1) % 3 * 54, 27 + (this.sequence[this.sequenceCursor] - 1) / 3 * 54, Graphics.TOP | Graphics.LEFT, this.animFrame % 10 < 5);
                }

                GameScreen3.drawSoftKeys(graphics, (byte)-1, (byte)2);
                break;
            case 7:
                MainGame.drawResultPage(graphics);
                break;
            case 8:
                GameScreen3.drawButton(graphics, 39, 88, 61, Graphics.HCENTER | Graphics.VCENTER);
                GameScreen3.drawSoftKeys(graphics, (byte)-1, (byte)-1);
                break;
            case 10:
                MainGame.drawCountdown(graphics);
                GameScreen3.drawLevel(graphics);
                GameScreen3.drawScore(graphics);
                break;
            case 11:
                MainGame.drawPage(graphics);
        }

        // States 0, 1 and 2 have no overlays. The time bar shows targetTime - totalTime out of
        // targetTime, and is hidden on the result and bonus states.
        if(this.state != 2 && this.state != 0 && this.state != 1) {
            if(this.state == 12) {
                MainGame.drawResultPage(graphics);
            } else if(this.state != 7 && this.state != 8 && this.targetTime > 0L) {
                GameScreen3.drawTimeBar(graphics, (int)(this.targetTime - this.totalTime), (int)this.targetTime);
            }

            GameScreen3.drawScore(graphics);
            GameScreen3.drawLevel(graphics);
        }
    }

    /**
     * Key codes are single-bit values. Each state reads only the keys it needs; states 0 and 8
     * ignore all input.
     */
    public final void onKey(int key) {
        switch(this.state) {
            case 0:
                return;
            case 1:
                MainGame.handleKey(key);
                return;
            case 2:
                // A level chosen in the picker is prepared, and its pass score becomes the star
                // target, before the countdown starts.
                if(MainGame.handleLevelPickerKey(key)) {
                    this.startLevel(MainGame.getCurrentIndex());
                    GameScreen3.starTarget = levelTable[0][this.level];
                    this.state = 4;
                    this.state = 10;
                    return;
                }
                break;
            case 4:
                // Key 8192 silences any note and opens the pause menu over the game.
                if(key == 8192) {
                    stopNotes();
                    MainGame.openPauseMenu(327, 328, MainGame.gameState);
                }

                switch(key) {
                    // Keys 1024 and 2048 open pages 327 and 328 in state 11. savedState records
                    // where to return when the page is closed.
                    case 1024:
                        MainGame.showPage(327, false);
                        this.savedState = this.state;
                        this.state = 11;
                        break;
                    case 2048:
                        MainGame.showPage(328, true);
                        this.savedState = this.state;
                        this.state = 11;
                        return;
                    default:
                        break;
                }

                return;
            case 6:
                if(key == 8192) {
                    stopNotes();
                    MainGame.openPauseMenu(327, 328, MainGame.gameState);
                    return;
                }

                switch(key) {
                    case 1024:
                        MainGame.showPage(327, false);
                        this.savedState = this.state;
                        this.state = 11;
                        return;
                    case 2048:
                        MainGame.showPage(328, true);
                        this.savedState = this.state;
                        this.state = 11;
                        return;
                    default:
                        // A press is accepted only while fewer presses than the sequence length
                        // have been made in this round, and no earlier press is still animating
                        // (pressedIndex is -1).
                        if(this.pressCount < this.sequenceLength && this.pressedIndex == -1) {
                            if(key != 8192 && key != 4096) {
                                this.elapsedTime = 0L;
                                // Key bits 2 to 512 map to tiles 1 to 9, each tile being
                                // log2(key). For example, key 32 selects tile 5.
                                switch(key) {
                                    case 2:
                                        this.pressedIndex = 1;
                                        break;
                                    case 4:
                                        this.pressedIndex = 2;
                                        break;
                                    case 8:
                                        this.pressedIndex = 3;
                                        break;
                                    case 16:
                                        this.pressedIndex = 4;
                                        break;
                                    case 32:
                                        this.pressedIndex = 5;
                                        break;
                                    case 64:
                                        this.pressedIndex = 6;
                                        break;
                                    case 128:
                                        this.pressedIndex = 7;
                                        break;
                                    case 256:
                                        this.pressedIndex = 8;
                                        break;
                                    case 512:
                                        this.pressedIndex = 9;
                                        break;
                                    default:
                                        pendingTile = -1;
                                        this.pressedIndex = -1;
                                }
                            }

                            // An unmapped key leaves both values at -1, so this returns without
                            // counting a press. Pressing the tile that is already pending is
                            // ignored in the same way.
                            if(pendingTile == this.pressedIndex) {
                                return;
                            }

                            ++this.pressCount;
                            if(this.pressedIndex != -1) {
                                if(pendingTile == -1) {
                                    // mismatch only controls the blink in paint. Correctness
                                    // itself is judged in update when the animation ends.
                                    this.mismatch = this.pressedIndex != this.sequence[this.sequenceCursor];
                                } else {
                                    this.mismatch = this.pressedIndex != this.sequence[this.sequenceCursor + 1];
                                }

                                // If pendingTile holds a different earlier tile, that earlier
                                // press is judged here. A match advances the cursor and scores;
                                // otherwise playback restarts from the first tile.
                                if(pendingTile != this.pressedIndex && pendingTile != -1) {
                                    if(pendingTile == this.sequence[this.sequenceCursor]) {
                                        ++this.sequenceCursor;
                                        this.score += scoreGain;
                                        GameScreen3.setScore(this.score);
                                    } else {
                                        this.sequenceOk = false;
                                        pendingTile = -1;
                                        this.sequenceIndex = 0;
                                        this.stepDelta = 1;
                                        this.sequenceCursor = 0;
                                        this.elapsedMs = 0;
                                        this.state = 4;
                                    }
                                }

                                // The press is recorded, its grow animation restarts from 0 and
                                // its note plays. pendingTile keeps a repeat of this same tile
                                // from being counted.
                                pendingTile = this.pressedIndex;
                                this.pressedTile = this.pressedIndex;
                                this.stepPhase = 0;
                                this.stepDelta = 1;
                                stopNotes();
                                switch(this.pressedTile) {
                                    case 1:
                                        Config.playSound(32772, 1);
                                        return;
                                    case 2:
                                        Config.playSound(32773, 1);
                                        return;
                                    case 3:
                                        Config.playSound(32774, 1);
                                        return;
                                    case 4:
                                        Config.playSound(32775, 1);
                                        return;
                                    case 5:
                                        Config.playSound(32776, 1);
                                        return;
                                    case 6:
                                        Config.playSound(32777, 1);
                                        return;
                                    case 7:
                                        Config.playSound(32778, 1);
                                        return;
                                    case 8:
                                        Config.playSound(32779, 1);
                                        return;
                                    case 9:
                                        Config.playSound(32780, 1);
                                        break;
                                    default:
                                        break;
                                }

                                return;
                            }
                        }

                        return;
                }
            case 7:
                // The result page's answer chooses what happens next: 1 goes to the next level,
                // wrapping from 14 back to 0; 2 replays the same level; 3 leaves to screen 41.
                // Both the next-level and replay paths reset the score and prepare a new sequence.
                switch(MainGame.handleResultKey(key)) {
                    case 0:
                        return;
                    case 1:
                        if(this.level < 14) {
                            ++this.level;
                            GameScreen3.setCounterText((byte)(this.level + 1));
                            this.state = 4;
                        } else {
                            this.level = 0;
                            GameScreen3.setCounterText((byte)(this.level + 1));
                            this.state = 4;
                        }

                        this.startLevel(this.level);
                        this.pressedIndex = -1;
                        this.score = 0;
                        GameScreen3.starTarget = levelTable[0][this.level];
                        GameScreen3.setScore(this.score);
                        return;
                    case 2:
                        this.state = 4;
                        GameScreen3.setCounterText((byte)(this.level + 1));
                        this.startLevel(this.level);
                        this.pressedIndex = -1;
                        this.score = 0;
                        GameScreen3.starTarget = levelTable[0][this.level];
                        GameScreen3.setScore(this.score);
                        return;
                    case 3:
                        MainGame.setScreen(41);
                        return;
                    default:
                        return;
                }
            case 8:
                return;
            case 11:
                // The page takes every key. Key 8192 closes it, frees the character images and
                // returns to the state saved when the page opened.
                MainGame.handlePageKey(key);
                if(key == 8192) {
                    Sprites.releaseCharacterImages(true, true);
                    this.state = this.savedState;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Frees the images prepared on load plus all 20 tile images that startLevel may have chosen.
     */
    public final void releaseTiles() {
        Sprites.releaseImage(74);
        Sprites.releaseImage(75);
        Sprites.releaseImage(92);
        Sprites.releaseImage(93);
        Sprites.releaseImage(95);
        Sprites.releaseImage(71);
        Sprites.releaseImage(97);
        Sprites.releaseImage(77);
        Sprites.releaseImage(78);
        Sprites.releaseImage(69);

        for(int i = 115; i < 135; ++i) {
            Sprites.releaseImage(i);
        }

    }

    /**
     * Resets everything one level needs: a fresh set of tiles and notes, a new sequence, the times
     * from the tables, and a one-tile starting round. bestScores and maxLevel are left unchanged.
     */
    private void startLevel(int levelIndex) {
        this.sequenceOk = true;
        this.level = levelIndex;
        this.notePlayed = false;

        // pick nine distinct tile images
        for(int tile = 0; tile < 9; ++tile) {
            boolean unique = false;

            while(!unique) {
                this.tileIds[tile] = 115 + (Config.random.nextInt() & Integer.MAX_VALUE) % 20;
                unique = true;

                for(int other = 0; other < tile; ++other) {
                    if(this.tileIds[tile] == this.tileIds[other]) {
                        unique = false;
                    }
                }
            }

            Sprites.ensureImage(this.tileIds[tile]);
        }

        this.sequence = null;
        // The whole 50-step sequence for the level is fixed here. Each round plays only its first
        // sequenceLength steps.
        this.sequence = new byte[50];

        // no tile follows itself in the sequence
        for(int step = 0; step < 50; ++step) {
            do {
                if(this.level == 0 || this.level == 1 || this.level == 2) {
                    // Levels 0 to 2 use only tiles 4 to 9 (% 6 gives 0 to 5), which are the lower
                    // two rows of the grid. Later levels use all nine tiles.
                    this.sequence[step] = (byte)(4 + (Config.random.nextInt() & Integer.MAX_VALUE) % 6);
                } else {
                    this.sequence[step] = (byte)(1 + (Config.random.nextInt() & Integer.MAX_VALUE) % 9);
                }
            } while(step > 0 && this.sequence[step] == this.sequence[step - 1]);
        }

        // timeLimit is how long each tile stays fully lit. targetTime is the level's duration
        // times 1.5, worked out in long arithmetic; for example, 40000 becomes 60000.
        this.timeLimit = levelTable[1][this.level];
        this.targetTime = levelTimes[this.level];
        this.targetTime = this.targetTime * 3L / 2L;
        this.stepPhase = 0;
        this.stepDelta = 1;
        this.sequenceIndex = 0;
        this.sequenceLength = 1;
        this.sequenceCursor = 0;
        this.totalTime = 0L;
        this.mismatch = false;
    }

    /**
     * Releases all nine note sounds, so a new note never plays over the previous one.
     */
    private static void stopNotes() {
        Config.releaseSound(32772);
        Config.releaseSound(32773);
        Config.releaseSound(32774);
        Config.releaseSound(32775);
        Config.releaseSound(32776);
        Config.releaseSound(32777);
        Config.releaseSound(32778);
        Config.releaseSound(32779);
        Config.releaseSound(32780);
    }

    /**
     * Source rectangles {x, y, width, height} in image 95, one per stepPhase 0 to 3. They grow
     * from 7 to 14, 27 and 54 pixels, and 54 is a full tile cell.
     */
    private final int[][] growRects = new int[][]{{0, 24, 7, 7}, {7, 20, 14, 14}, {21, 14, 27, 27}, {48, 0, 54, 54}};
    /**
     * Best score for each of the 15 levels, shared by all instances.
     */
    public static int[] bestScores = new int[15];
    /**
     * Presses made since playback last started. It limits input to the current sequence length.
     */
    private int pressCount = 0;
    /**
     * State codes: 0 load, 1 intro, 2 picker, 4 playback, 6 input, 7 and 12 results, 8 perfect
     * bonus, 10 countdown, 11 help page.
     */
    private int state = 0;
    public static boolean firstRun = true;
    private int[] tileIds = new int[9];
    private byte[] sequence;
    /**
     * Number of sequence steps in the current round. It starts at 1 and grows by one per completed
     * round.
     */
    private int sequenceLength = 1;
    /**
     * Position in the sequence of the tile currently being played back.
     */
    private int sequenceIndex = 0;
    /**
     * Animation step for the lit tile: -1 idle, 0 to 3 growing frames from growRects, 4 fully
     * shown.
     */
    private int stepPhase = -1;
    /**
     * Added to stepPhase each frame: 1 while growing, 0 while holding, -1 while shrinking.
     */
    private int stepDelta = 0;
    /**
     * Hold time in ms for a lit tile. startLevel replaces it from levelTable[1].
     */
    private long timeLimit = 300L;
    private long elapsedTime = 0L;
    /**
     * Length in ms of the level's input time.
     */
    private long targetTime = 0L;
    /**
     * Input time used so far, counted only in state 6.
     */
    private long totalTime = 0L;
    /**
     * Tile 1 to 9 that is animating after the last press.
     */
    private int pressedTile = -1;
    /**
     * Position in the sequence that the next press must match.
     */
    private int sequenceCursor = 0;
    private int level = 0;
    private int score = 0;
    /**
     * Points per correct tile, read from the resource.
     */
    private static byte scoreGain;
    /**
     * Extra points for a level passed with no mistakes, added in state 8.
     */
    private static byte perfectBonus;
    private static short[][] levelTable = new short[2][15];
    private static int[] levelTimes = new int[15];
    /**
     * Stays true only while the level has had no mistakes, and decides whether the perfect bonus
     * is given.
     */
    private boolean sequenceOk = true;
    private int sequenceTicks;
    private int animFrame;
    private int elapsedMs;
    private int resultTicks;
    /**
     * A level passed with no mistakes beat its best score, on a level passed before.
     */
    private boolean newBest;
    /**
     * Highest unlocked level, shared across instances. The picker offers maxLevel + 1 entries.
     */
    public static byte maxLevel = 0;
    /**
     * Tile of the last press not yet judged, or -1. It is static, so all instances share it.
     */
    private static int pendingTile = -1;
    private int savedState;
    /**
     * True when the animating press differs from the expected tile. paint uses it for the blink.
     */
    private boolean mismatch;
    private boolean notePlayed;
    /**
     * Tile of an accepted press, or -1 when input is open.
     */
    private int pressedIndex;


    /**
     * Starts with input open, no pressed tile, and the caption text read from string 62.
     */
    public GoalScreen() {
        this.sequenceTicks = 0;
        this.animFrame = 0;
        this.elapsedMs = 0;
        this.resultTicks = 0;
        this.savedState = 0;
        this.mismatch = false;
        this.notePlayed = false;
        this.pressedIndex = -1;
        GameScreen3.caption = Config.getString(62);
    }
}
