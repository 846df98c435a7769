/*
 * Runs a timed level in which notes fall down one to three lanes and the player presses a lane key
 * while a note is in the hit zone. update drives a state machine of loading, intro, level picker,
 * countdown, play, bonus pause and result pages. handleKey reacts to keys and render draws
 * whatever screenState holds, and all three share the note arrays and per-lane flags that
 * startLevel builds. Level parameters are read once from a resource in state 0 and indexed by
 * currentLevel. lanePressed is set in update or handleKey and cleared by render after drawing, and
 * passing a level raises the static unlockedLevel and bestScores and saves them.
 */
import javax.microedition.lcdui.Graphics;

public final class FastTrackScreen {

    /**
     * Score added for each hit type-2 note in handleKey; it is the only score gained during play.
     */
    private byte bonusBase;
    /**
     * Added once at the end of a passed level, but only while hasPendingBonus is still true.
     */
    private byte perfectBonus;
    /**
     * Levels with an index below easyLevelCount get one lane, those below mediumLevelCount get
     * two, and the rest get three (see startLevel).
     */
    private byte easyLevelCount;
    private byte mediumLevelCount;

    /**
     * Per-level tables of 15 entries, filled from the resource in state 0 and indexed by
     * currentLevel.
     */
    private byte[] levelSpeeds;
    private byte[] levelHitWindows;
    private byte[] levelSeconds;

    private short[] levelNoteCounts;
    private short[] levelBonusCounts;
    private short[] levelTargets;

    /**
     * Highest level index reached; finishLevel only ever raises it, and it is shared by every
     * instance.
     */
    public static byte unlockedLevel = 0;

    private byte laneCount;
    /**
     * Lane n's left edge is laneStartX + n * (52 + laneGap), set in startLevel.
     */
    private int laneStartX;
    private int laneGap;

    private byte selectedLane;

    /**
     * Stays true until a bonus note leaves the screen unhit or a non-bonus note is hit; it decides
     * whether perfectBonus is paid.
     */
    private boolean hasPendingBonus;

    /**
     * Pixels a note falls per 65 ms, copied from levelSpeeds.
     */
    private int scrollSpeed;

    private int frameStep;

    /**
     * A note is hittable when its y is at most 120 and less than frameStep * hitWindowFrames
     * pixels above 120.
     */
    private byte hitWindowFrames;

    /**
     * Milliseconds left in play; in state 6 the same field counts down the pause before
     * finishLevel.
     */
    private int timeRemaining;
    private int spawnCooldown;
    private int score;

    private byte currentLevel;
    private byte spawnLane;
    private short spawnIndex;

    private byte[] notesPerLane;

    /**
     * notes[lane][i] holds {glyph 0..19, type, y, hit timer}, where a hit timer of 0 means still
     * falling and any other value is ms since the hit. Entries 0..notesPerLane-1 are live, in
     * spawn order.
     */
    private short[][][] notes;

    private boolean[] lanePressed;
    /**
     * Per-lane blink timer: 500 after a bonus hit, counting down while the lane's hit note
     * animates; 0 after any other press, which render draws as pressed.
     */
    private short[] laneHoldTimers;
    /**
     * One flag per note the level will spawn, true for bonus notes, read in order through
     * spawnIndex.
     */
    private boolean[] notePattern;
    /**
     * Allocated only for level 0, where a lane with a bonus note in the hit zone gets a digit
     * badge.
     */
    private boolean[] laneWarning;

    /**
     * Best score per level; a new best triggers a save in finishLevel.
     */
    public static int[] bestScores = new int[15];

    /**
     * Once timeRemaining drops to this value or below, no more notes spawn, so the last ones still
     * have time to fall through.
     */
    private int spawnEndTime;
    private int spawnInterval;

    /**
     * {x, width} of each lane's label strip in image 0x54, chosen by laneIdx in render.
     */
    private byte[][] laneSpriteRegions = new byte[][]{{0, 4}, {4, 7}, {11, 7}};

    /**
     * 0 load, 1 intro, 2 level picker, 3 start level 0, 4 play, 5 result menu, 6 bonus pause, 7
     * page, 8 countdown, 9 result page.
     */
    private int screenState = 0;

    /**
     * Cleared and saved the first time any level is passed; while it is true, entering the screen
     * plays the intro instead of the picker.
     */
    public static boolean firstRun = true;

    /**
     * Only sizes the level tables; their contents arrive in state 0 of update.
     */
    public FastTrackScreen() {
        GameScreen3.setLines(new int[]{0x5a});
        GameScreen3.caption = Config.getString(0x3f);
        this.levelSpeeds = new byte[15];
        this.levelHitWindows = new byte[15];
        this.levelSeconds = new byte[15];
        this.levelNoteCounts = new short[15];
        this.levelBonusCounts = new short[15];
        this.levelTargets = new short[15];
    }

    /**
     * Takes elapsed milliseconds. Most states wait on a MainGame helper, while state 4 advances
     * spawning, falling and the clock.
     */
    public final void update(long dtMs) {
        switch (screenState) {
            case 0 -> {
                MainGame.showTip(29);
                Sprites.prepareImage(0x4a);
                Sprites.prepareImage(0x4b);
                Sprites.prepareImage(0x4d);
                Sprites.prepareImage(0x4e);
                Sprites.prepareImage(0x45);
                Sprites.prepareImage(0x47);
                Sprites.prepareImage(0x61);
                Sprites.prepareImage(0x53);
                // Prepares the 20 glyph images 0x73 to 0x86, which note glyphs 0..19 index into.
                for (byte i = 0; i < 0x14; i = (byte) (i + 1)) {
                    Sprites.prepareImage(i + 0x73);
                }
                GameScreen3.loadFonts();
                // Level table: bonus values, lane thresholds, then per-level parameters
                MainGame.openResource("/fastracks.ld");
                // The read order must match the resource layout: four single bytes, then the three
                // byte tables and the three short tables in field order.
                this.bonusBase = MainGame.readByte();
                this.perfectBonus = MainGame.readByte();
                this.easyLevelCount = MainGame.readByte();
                this.mediumLevelCount = MainGame.readByte();
                MainGame.readBytes(this.levelSpeeds);
                MainGame.readBytes(this.levelHitWindows);
                MainGame.readBytes(this.levelSeconds);
                MainGame.readShorts(this.levelNoteCounts);
                MainGame.readShorts(this.levelBonusCounts);
                MainGame.readShorts(this.levelTargets);
                MainGame.closeResource();
                MainGame.updateTip();
                MainGame.startCountdown();
                // The first visit plays the intro and then counts down into level 0. Later visits
                // open level select at the highest unlocked level.
                if (firstRun) {
                    MainGame.startSessionWithIntro(106, 330, 331);
                    MainGame.setIcons(false, false, true);
                    this.screenState = 1;
                } else {
                    MainGame.startLevelPicker((byte) (unlockedLevel + 1));
                    this.screenState = 2;
                }
            }
            case 1 -> {
                // When the intro session ends, level 0 is built and the countdown in state 8 leads
                // into play.
                if (MainGame.updateSession(dtMs)) {
                    MainGame.closeSession();
                    startLevel((byte) 0);
                    this.screenState = 8;
                }
            }
            case 2 -> MainGame.updateLevelPicker(dtMs);
            case 3 -> startLevel((byte) 0);
            case 4 -> {
                // Clamped so the time bar drawn in later frames gets 0 rather than a negative
                // value.
                if (this.timeRemaining <= 0) {
                    this.timeRemaining = 0;
                    // Only a score below the target fails; reaching it exactly passes.
                    if (this.score < this.levelTargets[this.currentLevel]) {
                        MainGame.showLevelFailed(this.levelTargets[this.currentLevel]);
                        this.screenState = 9;
                    } else {
                        if (firstRun) {
                            firstRun = false;
                            MainGame.saveData(false, false);
                        }
                        // The perfect bonus adds perfectBonus, and state 6 shows it for 2000 ms
                        // before finishLevel.
                        if (this.hasPendingBonus) {
                            setScore(this.score + this.perfectBonus);
                            this.timeRemaining = 2000;
                            this.screenState = 6;
                        } else {
                            finishLevel();
                        }
                    }
                } else {
                    // Spawns when the cooldown has run out and enough time is left for a note to
                    // cross the screen.
                    if (this.spawnCooldown <= 0 && this.timeRemaining > this.spawnEndTime) {
                        switch (this.laneCount) {
                            // With two lanes each note picks lane 0 or 1 at random, so repeats are
                            // allowed; with one lane spawnLane stays 0.
                            case 2 -> this.spawnLane = (byte) ((Config.random.nextInt() & 0x7fffffff) % 2);
                            // The range size works out to laneCount - 1 = 2, so the new lane is
                            // the previous one + 1 or + 2 modulo 3 and never repeats; from lane 2
                            // a draw of 1 gives (2+1+1)%3 = 1.
                            case 3 -> this.spawnLane = (byte) ((this.spawnLane + 1 + (Config.random.nextInt() & 0x7fffffff) % ((this.spawnLane + this.laneCount - 1) - (this.spawnLane + 1) + 1)) % this.laneCount);
                        }
                        byte lane = this.spawnLane;
                        short glyph = (short) ((Config.random.nextInt() & 0x7fffffff) % 20);
                        // A note marked in notePattern becomes type 2 (the bonus kind); otherwise
                        // its type is 0 or 1. spawnIndex advances once per spawn and is never
                        // reset mid-level, so the spawn count must stay below levelNoteCounts for
                        // the current level.
                        byte noteType = (byte) (this.notePattern[this.spawnIndex++] ? 2 : (Config.random.nextInt() & 0x7fffffff) % 2);
                        // The new note starts 16 px above the top, unhit, in the lane's next free
                        // slot.
                        this.notes[lane][this.notesPerLane[lane]][0] = glyph;
                        this.notes[lane][this.notesPerLane[lane]][1] = noteType;
                        this.notes[lane][this.notesPerLane[lane]][2] = -16;
                        this.notes[lane][this.notesPerLane[lane]][3] = 0;
                        this.notesPerLane[lane] = (byte) (this.notesPerLane[lane] + 1);
                        // Adding rather than resetting keeps any overshoot, so the average spacing
                        // stays spawnInterval even with long frames.
                        this.spawnCooldown += this.spawnInterval;
                    } else {
                        this.spawnCooldown -= dtMs;
                    }
                    // Scales scrollSpeed to this frame with integer division at each step; for
                    // speed 4 and 50 ms, 4*50*100 = 20000, /65 = 307, /100 = 3 px.
                    this.frameStep = (int) ((this.scrollSpeed * dtMs) * 100L / 65L / 100L);
                    for (byte lane = 0; lane < this.laneCount; lane = (byte) (lane + 1)) {
                        // Level 0 warnings are recomputed every frame, so they are cleared first.
                        if (this.currentLevel == 0) {
                            this.laneWarning[lane] = false;
                        }
                        byte note = 0;
                        while (note < this.notesPerLane[lane]) {
                            if (this.notes[lane][note][3] == 0) {
                                this.notes[lane][note][2] += this.frameStep;
                                // Past y 178, the bottom of the clip area, an unhit note is
                                // dropped, and losing a bonus note this way cancels the perfect
                                // bonus.
                                if (this.notes[lane][note][2] > 0xb2) {
                                    if (this.hasPendingBonus && this.notes[lane][note][1] == 2) {
                                        this.hasPendingBonus = false;
                                    }
                                    removeNote(lane, note);
                                    // Steps back so the note that removeNote shifted into this
                                    // slot is not skipped.
                                    note = (byte) (note - 1);
                                } else if (this.currentLevel == 0 && this.notes[lane][note][1] == 2 && (0x78 >= this.notes[lane][note][2] && 0x78 - this.notes[lane][note][2] < (this.frameStep * this.hitWindowFrames))) {
                                    this.laneWarning[lane] = true;
                                }
                            } else if (this.notes[lane][note][3] >= 0x1f4) {
                                removeNote(lane, note);
                                note = (byte) (note - 1);
                            } else {
                                // Keeps the lane drawn as pressed while its hit note animates.
                                this.lanePressed[lane] = true;
                                short[] noteData = this.notes[lane][note];
                                noteData[3] = (short) (noteData[3] + ((int) dtMs));
                                if (this.laneHoldTimers[lane] > 0) {
                                    this.laneHoldTimers[lane] = (short) (this.laneHoldTimers[lane] - ((int) dtMs));
                                    // A timer landing exactly on 0 would look like a plain press
                                    // in render, so it steps on to -1.
                                    if (this.laneHoldTimers[lane] == 0) {
                                        this.laneHoldTimers[lane] = (short) (this.laneHoldTimers[lane] - 1);
                                    }
                                }
                            }
                            note = (byte) (note + 1);
                        }
                    }
                    // Time is taken after the notes move, so the end-of-level check runs on the
                    // next call.
                    this.timeRemaining -= dtMs;
                }
            }
            case 5 -> MainGame.updateResultPage(dtMs);
            case 6 -> {
                this.timeRemaining -= dtMs;
                if (this.timeRemaining <= 0) {
                    finishLevel();
                }
            }
            case 7 -> MainGame.updatePage(dtMs);
            case 8 -> {
                if (MainGame.updateCountdown(dtMs)) {
                    this.screenState = 4;
                }
            }
            case 9 -> {
                // Stays on the result page until the page reports done, then hands over to the
                // result menu in state 5.
                if (!MainGame.updateResultPage(dtMs)) {
                    this.screenState = 5;
                }
            }
        }
    }

    /**
     * Draws the current state over the background lines; play, bonus pause and result page all
     * draw the lanes underneath.
     */
    public final void render(Graphics g) {
        GameScreen3.drawLines(g);
        switch (this.screenState) {
            case 0 -> { }
            case 1 -> MainGame.paintSession(g);
            case 2 -> MainGame.drawLevelPicker(g);
            case 3 -> { }
            case 4, 6, 9 -> {
                byte lane;
                for (lane = 0; lane < this.laneCount; lane = (byte) (lane + 1)) {
                    // Idle lanes get a backdrop from image 0x53 at source x 104, and pressed lanes
                    // skip it.
                    if (!this.lanePressed[lane]) {
                        GameScreen3.drawRegion(g, Sprites.getImage(0x53), 104, 0, 50, 50, 0, this.laneStartX + (lane * (52 + this.laneGap)) + 2, 120, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Clips to y 34 to 177, so notes above the top or at the removal line are cut off.
                GameScreen3.setClip(g, 0, 34, Config.screenWidth, 144);
                for (lane = 0; lane < this.laneCount; lane = (byte) (lane + 1)) {
                    for (byte note = 0; note < this.notesPerLane[lane]; note = (byte) (note + 1)) {
                        // Hit notes pass image 0x47 and unhit ones pass 0x45.
                        GameScreen3.drawIcon(g, this.notes[lane][note][0] + 0x73, (byte) this.notes[lane][note][1],
                                this.notes[lane][note][3] > 0 ? (byte) 0x47 : (byte) 0x45,
                                this.laneStartX + (lane * (52 + this.laneGap)) + 2,
                                this.notes[lane][note][2], Graphics.TOP | Graphics.LEFT);
                    }
                }
                GameScreen3.resetClip(g);
                // The last lane's region index is also used for the hint buttons below
                byte laneIdx = 0;
                for (lane = 0; lane < this.laneCount; lane = (byte) (lane + 1)) {
                    switch (this.laneCount) {
                        case 1 -> laneIdx = 1;
                        case 2 -> laneIdx = (byte) (lane == 0 ? 0 : 2);
                        default -> laneIdx = lane;
                    }
                    // The button uses source x 52 when the lane is pressed with a zero hold timer
                    // and 0 otherwise, so a lane still blinking after a bonus draws unpressed.
                    GameScreen3.drawRegion(g, Sprites.getImage(0x53),
                            this.lanePressed[lane] && this.laneHoldTimers[lane] == 0 ? 52 : 0,
                            0, 52, 52, 0,
                            this.laneStartX + (lane * (52 + this.laneGap)), 120, Graphics.TOP | Graphics.LEFT);
                    // The label strip uses row 0 under the same pressed test and row 7 otherwise.
                    GameScreen3.drawRegion(g, Sprites.getImage(0x54), this.laneSpriteRegions[laneIdx][0],
                            this.lanePressed[lane] && this.laneHoldTimers[lane] == 0 ? 0 : 7,
                            this.laneSpriteRegions[laneIdx][1], 7, 0,
                            (this.laneStartX + (lane * (52 + this.laneGap))) + 25, 164, Graphics.TOP | Graphics.HCENTER);
                    // Cleared after drawing, so update or handleKey must set it again each frame
                    // for the lane to stay pressed.
                    this.lanePressed[lane] = false;
                }
                for (lane = 0; lane < this.laneCount; lane = (byte) (lane + 1)) {
                    // Blinks in 65 ms halves: 500/65 = 7 is odd and draws, while 450/65 = 6 is
                    // even and does not.
                    if (this.laneHoldTimers[lane] > 0 && (this.laneHoldTimers[lane] / 65) % 2 == 1) {
                        GameScreen3.drawRegion(g, Sprites.getImage(0x53), 0x9a, 0, 0x36, 0x36, 0,
                                (this.laneStartX + (lane * (52 + this.laneGap))) - 1, 0x77, Graphics.TOP | Graphics.LEFT);
                    }
                    if (this.currentLevel == 0 && this.laneWarning[lane]) {
                        GameScreen3.drawDigitBadge(g, laneIdx + 1, this.laneStartX + (lane * (52 + this.laneGap)), 120, Graphics.TOP | Graphics.LEFT, true);
                    }
                }
                GameScreen3.drawLevel(g);
                GameScreen3.drawScore(g);
                // State 6 shows a button where the time bar would be, state 9 lays the result page
                // over the lanes, and state 4 draws the time bar against the level's full time.
                if (this.screenState == 6) {
                    GameScreen3.drawSoftKeys(g, (byte) -1, (byte) -1);
                    GameScreen3.drawButton(g, 0x27, 0x58, 0x55, Graphics.TOP | Graphics.HCENTER);
                } else if (this.screenState == 9) {
                    MainGame.drawResultPage(g);
                } else {
                    GameScreen3.drawSoftKeys(g, (byte) -1, (byte) 2);
                    GameScreen3.drawTimeBar(g, this.timeRemaining, this.levelSeconds[this.currentLevel] * 1000);
                }
            }
            case 5 -> {
                MainGame.drawResultPage(g);
                GameScreen3.drawLevel(g);
                GameScreen3.drawScore(g);
            }
            case 7 -> MainGame.drawPage(g);
            case 8 -> {
                MainGame.drawCountdown(g);
                GameScreen3.drawLevel(g);
                GameScreen3.drawScore(g);
            }
        }
    }

    /**
     * In play, keys 2, 4 and 8 choose a lane according to laneCount: one lane uses only key 4, two
     * lanes use 2 and 8, and three lanes use 2, 4 and 8 for lanes 0, 1 and 2. Any other key
     * returns without effect.
     */
    public final void handleKey(int keyCode) {
        switch (this.screenState) {
            case 0 -> { }
            case 1 -> MainGame.handleKey(keyCode);
            case 2 -> {
                if (MainGame.handleLevelPickerKey(keyCode)) {
                    startLevel(MainGame.getCurrentIndex());
                    this.screenState = 8;
                }
            }
            case 3 -> { }
            case 4 -> {
                byte note;
                switch (keyCode) {
                    case 2 -> {
                        switch (this.laneCount) {
                            case 1 -> { return; }
                            case 2, 3 -> this.selectedLane = 0;
                        }
                    }
                    case 4 -> {
                        switch (this.laneCount) {
                            case 1 -> this.selectedLane = 0;
                            case 2 -> { return; }
                            case 3 -> this.selectedLane = 1;
                        }
                    }
                    case 8 -> {
                        switch (this.laneCount) {
                            case 1 -> { return; }
                            case 2 -> this.selectedLane = 1;
                            case 3 -> this.selectedLane = 2;
                        }
                    }
                    // These keys open a page and park play in state 7, where the clock does not
                    // run.
                    case 0x400 -> {
                        MainGame.showPage(0x14a, false);
                        this.screenState = 7;
                        return;
                    }
                    case 0x800 -> {
                        MainGame.showPage(0x14b, true);
                        this.screenState = 7;
                        return;
                    }
                    case 0x2000 -> {
                        MainGame.openPauseMenu(0x14a, 0x14b, MainGame.gameState);
                        return;
                    }
                    default -> { return; }
                }
                note = (byte) 0;
                // Hits the oldest note in the zone; a press hits at most one note.
                while (note < this.notesPerLane[this.selectedLane]) {
                    if (this.notes[this.selectedLane][note][3] == 0 && (0x78 >= this.notes[this.selectedLane][note][2] && 0x78 - this.notes[this.selectedLane][note][2] < (this.frameStep * this.hitWindowFrames))) {
                        byte lane = this.selectedLane, idx = note;
                        this.lanePressed[lane] = true;
                        // Moving the note to y 121, just below the zone, and setting its hit timer
                        // to 1 removes it from falling and from later hit tests.
                        this.notes[lane][idx][2] = 0x79;
                        this.notes[lane][idx][3] = 1;
                        if (this.notes[lane][idx][1] == 2) {
                            if (this.currentLevel == 0) {
                                this.laneWarning[lane] = false;
                            }
                            // A bonus hit starts the 500 ms blink and adds bonusBase.
                            this.laneHoldTimers[lane] = 500;
                            setScore(this.score + this.bonusBase);
                            return;
                        }
                        this.laneHoldTimers[lane] = 0;
                        // Hitting a non-bonus note cancels the perfect bonus and does not change
                        // the score.
                        this.hasPendingBonus = false;
                        return;
                    }
                    note = (byte) (note + 1);
                }
                // A press with no note in the zone only shows the lane as pressed.
                this.lanePressed[this.selectedLane] = true;
                this.laneHoldTimers[this.selectedLane] = 0;
            }
            case 5 -> {
                switch (MainGame.handleResultKey(keyCode)) {
                    case 0 -> { }
                    case 1 -> {
                        MainGame.musicPlaying = false;
                        // Result menu choices: 1 plays the next level, 2 replays this one, 3
                        // leaves to screen 0x2c.
                        startLevel((byte) (this.currentLevel + 1));
                    }
                    case 2 -> {
                        MainGame.musicPlaying = false;
                        startLevel(this.currentLevel);
                    }
                    case 3 -> {
                        MainGame.musicPlaying = false;
                        MainGame.setScreen(0x2c);
                    }
                }
            }
            case 7 -> {
                MainGame.handlePageKey(keyCode);
                if (keyCode == 0x2000) {
                    // Key 0x2000 closes the page and returns straight to play, with every timer
                    // where it stopped.
                    Sprites.releaseCharacterImages(true, true);
                    this.screenState = 4;
                }
            }
        }
    }

    /**
     * Frees the images and fonts prepared in state 0, plus image 0x54 and the 20 glyph images.
     */
    public static void releaseAssets() {
        Sprites.releaseImage(0x4a);
        Sprites.releaseImage(0x4b);
        Sprites.releaseImage(0x4e);
        Sprites.releaseImage(0x4d);
        Sprites.releaseImage(0x45);
        Sprites.releaseImage(0x47);
        Sprites.releaseImage(0x61);
        Sprites.releaseImage(0x53);
        Sprites.releaseImage(0x54);
        GameScreen3.freeFonts();
        for (int i = 0; i < 20; i++) {
            Sprites.releaseImage(i + 0x73);
        }
    }

    /**
     * Keeps the local score and the GameScreen3 display in step, and every score change goes
     * through here.
     */
    private void setScore(int value) {
        this.score = value;
        GameScreen3.setScore(value);
    }

    /**
     * Builds the given level from the tables, resets score, spawning and lanes, and enters play
     * directly in state 4; callers that want a countdown set state 8 afterwards.
     */
    private void startLevel(byte level) {
        byte levelLabel = (byte) (level + 1);
        this.currentLevel = level;
        GameScreen3.setCounterText(levelLabel);
        this.scrollSpeed = this.levelSpeeds[this.currentLevel];
        this.hitWindowFrames = this.levelHitWindows[this.currentLevel];
        // With 30 s, a 3120 ms end time and 10 notes, spawnInterval below is (30000 - 3120) / 9 =
        // 2986 ms.
        this.timeRemaining = this.levelSeconds[this.currentLevel] * 1000;
        // Milliseconds for a note to fall 194 px, from -16 to 178. The division comes first, so
        // speed 4 gives 48 * 65 = 3120, and a speed of 0 would divide by zero.
        this.spawnEndTime = 194 / this.scrollSpeed * 65;
        // Spreads the notes evenly over the spawning window. The first note spawns at once because
        // spawnCooldown starts at 0, so there are count - 1 gaps. levelNoteCounts must be at least
        // 2 or this divides by zero.
        this.spawnInterval = (this.timeRemaining - this.spawnEndTime) / (this.levelNoteCounts[this.currentLevel] - 1);
        // Starting one millisecond below the full time makes the first spawn at full time satisfy
        // timeRemaining > spawnEndTime even when the window is exact.
        this.timeRemaining--;
        // Every level starts eligible for the perfect bonus.
        this.hasPendingBonus = true;
        this.spawnLane = 0;
        this.spawnCooldown = 0;
        this.spawnIndex = 0;
        // The target shown by GameScreen3 is also the pass mark checked in state 4.
        GameScreen3.starTarget = this.levelTargets[this.currentLevel];
        setScore(0);
        if (this.currentLevel < this.easyLevelCount) {
            this.laneCount = 1;
        } else if (this.currentLevel < this.mediumLevelCount) {
            this.laneCount = 2;
        } else {
            this.laneCount = 3;
        }
        // One or three lanes are centred in 176 px, at (176-52)/2 = 62 or (176-156)/2 = 10, while
        // two lanes sit at x 10 and 114 with a 52 px gap.
        if (this.laneCount != 2) {
            this.laneStartX = (0xb0 - this.laneCount * 52) / 2;
            this.laneGap = 0;
        } else {
            this.laneStartX = 10;
            this.laneGap = 52;
        }
        this.notesPerLane = new byte[this.laneCount];
        this.lanePressed = new boolean[this.laneCount];
        this.laneHoldTimers = new short[this.laneCount];
        // Ten slots per lane, so at most ten notes may be live in one lane at once.
        this.notes = new short[this.laneCount][10][4];
        this.laneWarning = this.currentLevel == 0 ? new boolean[this.laneCount] : null;
        // Randomly mark which spawned notes are bonus notes
        this.notePattern = new boolean[this.levelNoteCounts[this.currentLevel]];
        int offset = 0;
        for (short i = 0; i < this.levelBonusCounts[this.currentLevel]; i = (short) (i + 1)) {
            // Chooses a random slot in 0..count-1 and probes forward, wrapping, to the next free
            // slot. levelBonusCounts must not exceed levelNoteCounts, or the probe loop never ends.
            offset = (short) ((Config.random.nextInt() & 0x7fffffff) % ((this.levelNoteCounts[this.currentLevel] - 1) + 1));
            while (this.notePattern[offset]) {
                offset = (short) ((offset + 1) % this.notePattern.length);
            }
            this.notePattern[offset] = true;
        }
        this.screenState = 4;
    }

    /**
     * Deletes entry idx by copying each later entry one slot down, which keeps spawn order; the
     * old last slot keeps stale values but lies past the new count.
     */
    private void removeNote(byte lane, byte idx) {
        this.notesPerLane[lane] = (byte) (this.notesPerLane[lane] - 1);
        while (idx < this.notesPerLane[lane]) {
            System.arraycopy(this.notes[lane][idx + 1], 0, this.notes[lane][idx], 0, 4);
            idx = (byte) (idx + 1);
        }
    }

    /**
     * Records a new best and saves it, then shows either a record page or a plain completion page,
     * where level 14 is the last and has no next target. Either way it unlocks the next level and
     * ends in state 9.
     */
    private void finishLevel() {
        if (bestScores[this.currentLevel] < this.score) {
            bestScores[this.currentLevel] = this.score;
            MainGame.saveData(false, false);
            if (this.currentLevel == 14) {
                MainGame.showLastLevelRecord(unlockedLevel > this.currentLevel);
            } else {
                MainGame.showLevelRecord(this.currentLevel, this.levelTargets[this.currentLevel + 1], unlockedLevel > this.currentLevel);
            }
        } else {
            if (this.currentLevel == 14) {
                MainGame.showLastLevelDone();
            } else {
                MainGame.startSessionWithTarget(this.currentLevel, this.levelTargets[this.currentLevel + 1]);
            }
        }
        // Only raises unlockedLevel, so replaying an earlier level keeps later ones open.
        if (unlockedLevel < this.currentLevel + 1) {
            unlockedLevel = (byte) (this.currentLevel + 1);
            MainGame.saveData(false, false);
        }
        this.screenState = 9;
    }
}
