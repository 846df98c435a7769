/*
 * Runs a timed tap game on a 2 by 2 grid, as a state machine that update, render and handleKey
 * each switch on. Setup in state 0 loads the images, then reads from /portal.ld each level's time,
 * right-tile chance, tile lifetime and score threshold. It then opens an intro session or the
 * level picker. During play, spawnTile fills each cell with one of three tile kinds, the cell
 * timers drive each tile's entrance, stay and replacement, and revealTile scores a hit or ends the
 * perfect run. bestScores and highestLevel are static, kept across instances and saved through
 * MainGame.
 */
import javax.microedition.lcdui.Graphics;

public final class TutorialScreen
{
    /**
     * 0 setup, 1 intro session, 2 level picker, 3 start level 0, 4 play, 5 result page taking
     * keys, 6 perfect-bonus pause, 7 a page from MainGame.showPage, 8 countdown, 9 result page
     * running until it reports done.
     */
    private int state;
    /**
     * Number of levels passed; finishLevel raises it and state 0 passes highestLevel + 1 to
     * startLevelPicker.
     */
    public static byte highestLevel;
    private byte scoreUnit;
    private byte perfectBonus;
    private byte[][] levelTimes;
    private short[] levelThresholds;
    /**
     * Per level, how many ms an unhit tile stays before it is replaced.
     */
    private short[] tileLifetimes;
    /**
     * Per cell [col][row]: [0] is the tile kind 0, 1 or 2 and [1] its value. Which value counts as
     * a hit depends on the kind; see revealTile.
     */
    private byte[][][] tileKinds;
    private boolean[][] tileDone;
    /**
     * Per-cell countdown in ms, set to 194 on spawn. It is positive while the tile animates in,
     * then goes negative as the time since the tile appeared or was hit.
     */
    private short[][] tileTimers;
    /**
     * Used only by kind 0 tiles: 2 marks a right tile, 0 or 1 a wrong one.
     */
    private byte[][] tileVariants;
    /**
     * The colour value a kind 1 tile must show to count as a hit, derived from IntroScreen's
     * colour id.
     */
    private byte selectedTile;
    /**
     * Four number strings for kind 2 tiles; labels[0] is the lucky number and so the only right
     * one.
     */
    private String[] labels;
    private byte levelIndex;
    private int timeLeft;
    private int score;
    private boolean perfectRun;
    public static int[] bestScores;
    /**
     * Each entry is the x offset and width of one frame in slot 90's image; all frames are 50
     * high.
     */
    private short[][] spriteRects;
    public static boolean firstRun;
    
    public TutorialScreen() {
        this.state = 0;
        this.levelTimes = new byte[2][15];
        this.levelThresholds = new short[15];
        this.tileLifetimes = new short[15];
        this.tileKinds = new byte[2][2][2];
        this.tileDone = new boolean[2][2];
        this.tileTimers = new short[2][2];
        this.tileVariants = new byte[2][2];
        this.labels = new String[4];
        this.spriteRects = new short[][] { { 0, 52 }, { 52, 50 }, { 102, 52 } };
        GameScreen3.setLines(new int[] { 91 });
        GameScreen3.caption = Config.getString(64);
    }
    
    public final void update(final long delta) {
        switch (this.state) {
            case 0: {
                MainGame.showTip(35);
                this.selectedTile = (byte)(IntroScreen.getColourId() - 40);
                // options[0] is the lucky number n. The other three are drawn from n - 30 to n +
                // 30 inclusive (61 values) and redrawn while equal to n. With n 50 they fall in 20
                // to 80 but are never 50.
                final short[] options = new short[this.labels.length];
                options[0] = (short)IntroScreen.getLuckyNumber();
                for (byte i = 1; i < options.length; ++i) {
                    do {
                        options[i] = (short)(options[0] - 30 + (Config.random.nextInt() & Integer.MAX_VALUE) % (options[0] + 30 - (options[0] - 30) + 1));
                    } while (options[i] == options[0]);
                }
                for (byte j = 0; j < this.labels.length; ++j) {
                    this.labels[j] = Integer.toString(options[j]);
                }
                // Loads the images used in play; releaseResources frees them again.
                Sprites.prepareImage(74);
                Sprites.prepareImage(75);
                Sprites.prepareImage(97);
                Sprites.prepareImage(77);
                Sprites.prepareImage(78);
                Sprites.prepareImage(69);
                Sprites.prepareImage(79);
                // Recolours the slots that kind 1 tiles draw as 63 plus their value. The colours
                // take effect only if the slots are not already loaded.
                Sprites.tintImage(63, 16711680, 100, true);
                Sprites.tintImage(64, 16742400, 100, true);
                Sprites.tintImage(65, 16770048, 100, true);
                Sprites.tintImage(66, 65370, 100, true);
                Sprites.tintImage(67, 41727, 100, true);
                Sprites.tintImage(68, 7078143, 100, true);
                Sprites.tintImage(70, 0, 100, true);
                // Slots 115 to 134 are the icons for tile values 0 to 19.
                for (byte k = 0; k < 20; ++k) {
                    Sprites.prepareImage(k + 115);
                }
                Config.cacheFont(5);
                GameScreen3.loadFonts();
                MainGame.openResource("/portal.ld");
                // These fields must be read in the file's order: levelTimes[0] holds seconds per
                // level and levelTimes[1] the percent chance that a new tile is a right one,
                // followed by tileLifetimes and then levelThresholds, 15 each.
                this.scoreUnit = MainGame.readByte();
                this.perfectBonus = MainGame.readByte();
                MainGame.readBytes(this.levelTimes[0]);
                MainGame.readBytes(this.levelTimes[1]);
                MainGame.readShorts(this.tileLifetimes);
                MainGame.readShorts(this.levelThresholds);
                MainGame.closeResource();
                MainGame.updateTip();
                MainGame.startCountdown();
                // On the first run an intro session plays and level 0 starts when it ends;
                // otherwise the level picker opens.
                if (TutorialScreen.firstRun) {
                    MainGame.startSessionWithIntro(107, 332, 333);
                    MainGame.setIcons(true, true, true);
                    this.state = 1;
                    break;
                }
                MainGame.startLevelPicker((byte)(TutorialScreen.highestLevel + 1));
                this.state = 2;
                break;
            }
            case 1: {
                if (MainGame.updateSession(delta)) {
                    MainGame.closeSession();
                    this.startLevel((byte)0);
                    this.state = 8;
                    break;
                }
                break;
            }
            case 2: {
                MainGame.updateLevelPicker(delta);
                break;
            }
            case 3: {
                // startLevel itself switches to state 4.
                this.startLevel((byte)0);
                break;
            }
            case 4: {
                // When time is up, the score is checked against this level's threshold; firstRun
                // is cleared here only for a passing score.
                if (this.timeLeft <= 0) {
                    this.timeLeft = 0;
                    if (this.score < this.levelThresholds[this.levelIndex]) {
                        MainGame.showLevelFailed(this.levelThresholds[this.levelIndex]);
                        this.state = 9;
                        break;
                    }
                    if (TutorialScreen.firstRun) {
                        TutorialScreen.firstRun = false;
                        MainGame.saveData(false, false);
                    }
                    // A level with no miss earns perfectBonus extra points and shows them for 2000
                    // ms before finishing.
                    if (this.perfectRun) {
                        this.setScore(this.score + this.perfectBonus);
                        this.timeLeft = 2000;
                        this.state = 6;
                        break;
                    }
                    this.finishLevel();
                    break;
                }
                else {
                    // The level clock and every cell timer count down by the elapsed time of this
                    // frame.
                    this.timeLeft -= (int)delta;
                    for (byte col = 0; col < 2; ++col) {
                        for (byte row = 0; row < 2; ++row) {
                            this.tileTimers[col][row] -= (short)delta;
                            if (!this.tileDone[col][row]) {
                                // A live tile that is not hit within tileLifetimes ms of appearing is
                                // replaced.
                                if (this.tileTimers[col][row] <= -this.tileLifetimes[this.levelIndex]) {
                                    this.spawnTile(col, row);
                                }
                            }
                            else if (this.tileTimers[col][row] <= -500 && (this.tileKinds[col][row][0] == 0 || this.tileTimers[col][row] <= -750)) {
                                this.spawnTile(col, row);
                            }
                        }
                    }
                    break;
                }
            }
            case 5: {
                MainGame.updateResultPage(delta);
                break;
            }
            case 6: {
                // Counts down the 2000 ms bonus display, then finishes the level.
                this.timeLeft -= (int)delta;
                if (this.timeLeft <= 0) {
                    this.finishLevel();
                    break;
                }
                break;
            }
            case 7: {
                MainGame.updatePage(delta);
                break;
            }
            case 8: {
                if (MainGame.updateCountdown(delta)) {
                    this.state = 4;
                    break;
                }
                break;
            }
            case 9: {
                // Stays here until the result page reports it is done, then moves to state 5 for
                // its keys.
                if (!MainGame.updateResultPage(delta)) {
                    this.state = 5;
                    break;
                }
                break;
            }
        }
    }
    
    public final void render(final Graphics g) {
        GameScreen3.drawLines(g);
        switch (this.state) {
            case 1: {
                MainGame.paintSession(g);
                break;
            }
            case 2: {
                MainGame.drawLevelPicker(g);
                break;
            }
            case 7: {
                MainGame.drawPage(g);
                break;
            }
            case 4:
            case 6:
            case 9: {
                // Cells sit at x 11 + 104 * col and y 38 + 89 * row, so the four cells start at
                // (11, 38), (115, 38), (11, 127) and (115, 127).
                for (byte col = 0; col < 2; ++col) {
                    for (byte row = 0; row < 2; ++row) {
                        if (this.tileTimers[col][row] > 0) {
                            // The timer divided by 65 picks the entrance frame: 194 to 130 gives
                            // frame 2, 129 to 65 frame 1, 64 to 1 frame 0. The frame is centred
                            // over half its width.
                            final byte frame = (byte)(this.tileTimers[col][row] / 65);
                            GameScreen3.drawRegion(g, Sprites.getImage(90), this.spriteRects[frame][0], 0, this.spriteRects[frame][1], 50, 0, 11 + col * 104 + this.spriteRects[frame][1] / 2, 38 + row * 89, Graphics.TOP | Graphics.HCENTER);
                        }
                        else if (this.tileDone[col][row]) {
                            // A hit kind 0 tile shows medal 2 for its whole stay. Kinds 1 and 2
                            // show their medal for the first 500 ms, then the icon for the random
                            // value that revealTile stored.
                            switch (this.tileKinds[col][row][0]) {
                                case 0: {
                                    GameScreen3.drawMedal(g, 11 + col * 104, 38 + row * 89, (byte)2);
                                    break;
                                }
                                case 1: {
                                    if (this.tileTimers[col][row] <= -500) {
                                        GameScreen3.drawIcon(g, 115 + this.tileKinds[col][row][1], (byte)2, (byte)69, 11 + col * 104, 38 + row * 89, Graphics.TOP | Graphics.LEFT);
                                        break;
                                    }
                                    GameScreen3.drawMedal(g, 11 + col * 104, 38 + row * 89, (byte)0);
                                    break;
                                }
                                case 2: {
                                    if (this.tileTimers[col][row] <= -500) {
                                        GameScreen3.drawIcon(g, 115 + this.tileKinds[col][row][1], (byte)2, (byte)69, 11 + col * 104, 38 + row * 89, Graphics.TOP | Graphics.LEFT);
                                        break;
                                    }
                                    GameScreen3.drawMedal(g, 11 + col * 104, 38 + row * 89, (byte)1);
                                    break;
                                }
                            }
                        }
                        else {
                            // The key button is drawn only where the hint rules allow it
                            switch (this.tileKinds[col][row][0]) {
                                case 0: {
                                    GameScreen3.drawIcon(g, 115 + this.tileKinds[col][row][1], this.tileVariants[col][row], (byte)69, 11 + col * 104, 38 + row * 89, Graphics.TOP | Graphics.LEFT);
                                    // Each case either breaks, so the badge below is drawn, or
                                    // continues to the next cell. The badge shows on every tile at
                                    // level index 1 and 2, only on right tiles at index 0, and
                                    // never from index 3 on.
                                    if (this.levelIndex < 3 && (this.levelIndex != 0 || this.tileVariants[col][row] == 2)) {
                                        break;
                                    }
                                    continue;
                                }
                                case 1: {
                                    // Kind 1 values run 0 to 7, which draws slots 63 to 70.
                                    GameScreen3.drawImage(Sprites.getImage(63 + this.tileKinds[col][row][1]), 11 + col * 104, 38 + row * 89, Graphics.TOP | Graphics.LEFT, g);
                                    if (this.levelIndex < 3 && (this.levelIndex != 0 || this.tileKinds[col][row][1] == this.selectedTile)) {
                                        break;
                                    }
                                    continue;
                                }
                                case 2: {
                                    GameScreen3.drawRegion(g, Sprites.getImage(90), this.spriteRects[1][0], 0, this.spriteRects[1][1], 50, 0, 11 + col * 104 + this.spriteRects[1][1] / 2, 38 + row * 89, Graphics.TOP | Graphics.HCENTER);
                                    GameScreen3.selectFontDefaultColor(5);
                                    // The label is centred 25 pixels below the cell top, over
                                    // frame 1 of the tile sprite.
                                    GameScreen3.drawString(g, this.labels[this.tileKinds[col][row][1]], 11 + col * 104 + this.spriteRects[1][1] / 2, 38 + row * 89 + 25, Graphics.HCENTER | Graphics.VCENTER);
                                    if (this.levelIndex < 3 && (this.levelIndex != 0 || this.tileKinds[col][row][1] == 0)) {
                                        break;
                                    }
                                    continue;
                                }
                                default: {
                                    break;
                                }
                            }
                            // The badge number follows the cell: 1 and 3 on the top row, 7 and 9
                            // on the bottom row.
                            GameScreen3.drawDigitBadge(g, 1 + (col << 1) + row * 6, 11 + col * 104, 38 + row * 89, Graphics.TOP | Graphics.LEFT, this.levelIndex == 0);
                        }
                    }
                }
                GameScreen3.drawLevel(g);
                GameScreen3.drawScore(g);
                // In state 6 no soft keys are shown; state 9 draws the result page over the grid;
                // in play the time bar is shown.
                if (this.state == 6) {
                    GameScreen3.drawSoftKeys(g, (byte)(-1), (byte)(-1));
                    GameScreen3.drawButton(g, 39, 88, 107, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                if (this.state == 9) {
                    MainGame.drawResultPage(g);
                    break;
                }
                GameScreen3.drawSoftKeys(g, (byte)(-1), (byte)2);
                // The bar compares the ms left with the level's full time in ms.
                GameScreen3.drawTimeBar(g, this.timeLeft, this.levelTimes[0][this.levelIndex] * 1000);
                break;
            }
            case 5: {
                MainGame.drawResultPage(g);
                GameScreen3.drawLevel(g);
                GameScreen3.drawScore(g);
                break;
            }
            case 8: {
                MainGame.drawCountdown(g);
                GameScreen3.drawLevel(g);
                GameScreen3.drawScore(g);
                break;
            }
        }
    }
    
    public final void handleKey(final int key) {
        switch (this.state) {
            case 2: {
                if (MainGame.handleLevelPickerKey(key)) {
                    this.startLevel(MainGame.getCurrentIndex());
                    this.state = 8;
                    break;
                }
                break;
            }
            // Four key codes each hit one cell; the others open a page or the pause menu.
            case 4: {
                switch (key) {
                    case 2: {
                        this.revealTile((byte)0, (byte)0);
                        return;
                    }
                    case 8: {
                        this.revealTile((byte)1, (byte)0);
                        return;
                    }
                    case 128: {
                        this.revealTile((byte)0, (byte)1);
                        return;
                    }
                    case 512: {
                        this.revealTile((byte)1, (byte)1);
                        return;
                    }
                    case 1024: {
                        MainGame.showPage(332, false);
                        this.state = 7;
                        return;
                    }
                    case 2048: {
                        MainGame.showPage(333, true);
                        this.state = 7;
                        break;
                    }
                    case 8192: {
                        MainGame.openPauseMenu(332, 333, MainGame.gameState);
                        return;
                    }
                }
                break;
            }
            case 7: {
                MainGame.handlePageKey(key);
                if (key == 8192) {
                    // With force true, releaseCharacterImages returns at once and play resumes in
                    // state 4.
                    Sprites.releaseCharacterImages(true, true);
                    this.state = 4;
                    break;
                }
                break;
            }
            case 5: {
                // 1 plays the next level, 2 replays this one and 3 calls MainGame.setScreen(47);
                // each case first clears musicPlaying.
                switch (MainGame.handleResultKey(key)) {
                    case 1: {
                        MainGame.musicPlaying = false;
                        this.startLevel((byte)(this.levelIndex + 1));
                        break;
                    }
                    case 2: {
                        MainGame.musicPlaying = false;
                        this.startLevel(this.levelIndex);
                        break;
                    }
                    case 3: {
                        MainGame.musicPlaying = false;
                        MainGame.setScreen(47);
                        break;
                    }
                }
                break;
            }
            case 1: {
                MainGame.handleKey(key);
                break;
            }
        }
    }
    
    /**
     * Ignored while the tile is animating in or after it has been hit, so each tile scores at most
     * once. The assignment inside each if both records the hit and tests it. A hit on kind 1 or 2
     * stores a random value from 0 to 19, which render then draws as an icon.
     */
    private void revealTile(final byte col, final byte row) {
        if (this.tileDone[col][row] || this.tileTimers[col][row] > 0) {
            return;
        }
        switch (this.tileKinds[col][row][0]) {
            case 1: {
                if (this.tileDone[col][row] = (this.tileKinds[col][row][1] == this.selectedTile)) {
                    this.tileKinds[col][row][1] = (byte)(0 + (Config.random.nextInt() & Integer.MAX_VALUE) % 20);
                    // Points scale with tile kind: kind 0 gives scoreUnit, kind 1 twice that and
                    // kind 2 three times. With scoreUnit 5 that is 5, 10 and 15.
                    this.setScore(this.score + (this.scoreUnit << 1));
                    break;
                }
                break;
            }
            case 2: {
                if (this.tileDone[col][row] = (this.tileKinds[col][row][1] == 0)) {
                    this.tileKinds[col][row][1] = (byte)(0 + (Config.random.nextInt() & Integer.MAX_VALUE) % 20);
                    this.setScore(this.score + this.scoreUnit * 3);
                    break;
                }
                break;
            }
            case 0: {
                if (this.tileDone[col][row] = (this.tileVariants[col][row] == 2)) {
                    this.setScore(this.score + this.scoreUnit);
                    break;
                }
                break;
            }
        }
        // A miss clears perfectRun. A hit sets the timer to 0, so the tile's stay is timed from
        // the hit.
        if (!this.tileDone[col][row]) {
            this.perfectRun = false;
        }
        else {
            this.tileTimers[col][row] = 0;
        }
    }
    
    /**
     * Frees every slot that state 0 prepared or tinted, plus slots 80 and 90 and cached font 5.
     */
    public static void releaseResources() {
        Sprites.releaseImage(74);
        Sprites.releaseImage(75);
        Sprites.releaseImage(80);
        Sprites.releaseImage(78);
        Sprites.releaseImage(77);
        Sprites.releaseImage(97);
        Sprites.releaseImage(90);
        Sprites.releaseImage(69);
        Sprites.releaseImage(79);
        Sprites.releaseImage(63);
        Sprites.releaseImage(64);
        Sprites.releaseImage(65);
        Sprites.releaseImage(66);
        Sprites.releaseImage(67);
        Sprites.releaseImage(68);
        Sprites.releaseImage(70);
        for (byte i = 0; i < 20; ++i) {
            Sprites.releaseImage(i + 115);
        }
        Config.uncacheFont(5);
        GameScreen3.freeFonts();
    }
    
    /**
     * A roll of 0 to 31 sets the kind: 0 to 19 (20 in 32) gives kind 0 with the roll as its value,
     * 20 to 27 (8 in 32) kind 1, and 28 to 31 (4 in 32) kind 2. Each kind then becomes a right
     * tile with the level's percent chance from levelTimes[1].
     */
    private void spawnTile(final byte col, final byte row) {
        this.tileKinds[col][row][0] = (byte)(0 + (Config.random.nextInt() & Integer.MAX_VALUE) % 32);
        if (this.tileKinds[col][row][0] < 20) {
            this.tileKinds[col][row][1] = this.tileKinds[col][row][0];
            this.tileKinds[col][row][0] = 0;
            if (0 + (Config.random.nextInt() & Integer.MAX_VALUE) % 100 < this.levelTimes[1][this.levelIndex]) {
                this.tileVariants[col][row] = 2;
            }
            else {
                this.tileVariants[col][row] = (byte)(0 + (Config.random.nextInt() & Integer.MAX_VALUE) % 2);
            }
        }
        else if (this.tileKinds[col][row][0] < 28) {
            this.tileKinds[col][row][0] = 1;
            if (0 + (Config.random.nextInt() & Integer.MAX_VALUE) % 100 < this.levelTimes[1][this.levelIndex]) {
                this.tileKinds[col][row][1] = this.selectedTile;
            }
            else {
                // The range size works out to 7, so the value is selectedTile plus 1 to 7, modulo
                // 8, and never selectedTile. With selectedTile 5 and a draw of 4 it is (5 + 1 + 4)
                // % 8 = 2.
                this.tileKinds[col][row][1] = (byte)((this.selectedTile + 1 + (Config.random.nextInt() & Integer.MAX_VALUE) % (this.selectedTile + 8 - 1 - (this.selectedTile + 1) + 1)) % 8);
            }
        }
        else {
            this.tileKinds[col][row][0] = 2;
            if (0 + (Config.random.nextInt() & Integer.MAX_VALUE) % 100 < this.levelTimes[1][this.levelIndex]) {
                this.tileKinds[col][row][1] = 0;
            }
            else {
                // Wrong kind 2 tiles show labels 1 to 3.
                this.tileKinds[col][row][1] = (byte)(1 + (Config.random.nextInt() & Integer.MAX_VALUE) % 3);
            }
        }
        this.tileDone[col][row] = false;
        // Gives 194 ms of entrance animation before the tile can be hit.
        this.tileTimers[col][row] = 194;
    }
    
    private void setScore(final int value) {
        this.score = value;
        GameScreen3.setScore(value);
    }
    
    /**
     * Resets the clock, score, perfect flag and all four cells, then enters play. A 30-second
     * level starts at 29999 ms.
     */
    private void startLevel(final byte level) {
        final byte levelLabel = (byte)(level + 1);
        this.levelIndex = level;
        GameScreen3.setCounterText(levelLabel);
        this.timeLeft = this.levelTimes[0][this.levelIndex] * 1000;
        this.timeLeft--;
        this.perfectRun = true;
        GameScreen3.starTarget = this.levelThresholds[this.levelIndex];
        this.setScore(0);
        this.spawnTile((byte)0, (byte)0);
        this.spawnTile((byte)0, (byte)1);
        this.spawnTile((byte)1, (byte)0);
        this.spawnTile((byte)1, (byte)1);
        this.state = 4;
    }
    
    /**
     * Saves a new best score and shows it as a record, with index 14 handled as the last level.
     * Otherwise the result shows the next level's threshold, or a last-level message at index 14.
     * Passing also unlocks the next level, and state 9 always follows.
     */
    private void finishLevel() {
        if (TutorialScreen.bestScores[this.levelIndex] < this.score) {
            TutorialScreen.bestScores[this.levelIndex] = this.score;
            MainGame.saveData(false, false);
            if (this.levelIndex == 14) {
                MainGame.showLastLevelRecord(TutorialScreen.highestLevel > this.levelIndex);
            }
            else {
                MainGame.showLevelRecord(this.levelIndex, this.levelThresholds[this.levelIndex + 1], TutorialScreen.highestLevel > this.levelIndex);
            }
        }
        else if (this.levelIndex == 14) {
            MainGame.showLastLevelDone();
        }
        else {
            MainGame.startSessionWithTarget(this.levelIndex, this.levelThresholds[this.levelIndex + 1]);
        }
        if (TutorialScreen.highestLevel < this.levelIndex + 1) {
            TutorialScreen.highestLevel = (byte)(this.levelIndex + 1);
            MainGame.saveData(false, false);
        }
        this.state = 9;
    }
    
    static {
        TutorialScreen.bestScores = new int[15];
        TutorialScreen.firstRun = true;
    }
}
