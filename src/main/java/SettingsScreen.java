/*
 * Runs one trainer as a state machine: update(delta) advances time and switches state, paint(g)
 * draws for the same state, and keyPressed(key) answers input, all through the shared state field
 * and level fields. Loading in state 0 reads the level table once, then either the first-run intro
 * session or the level picker leads to startLevel, which resets score, time and perfectRun and
 * picks the first digit. During play, update counts down both the level time and the current
 * digit's display time, keyPressed scores matching keys, and nextDigit swaps the digit. When level
 * time runs out the score is checked against the level's target, and finishLevel records a best
 * score and maxLevel in the static fields and saves. The static scores, maxLevel and showHelp
 * outlive any one instance.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Trainer game 56 over 15 levels: a digit 1..9 is shown and the player presses that digit key
 * before it changes. Each right key scores; a level without a wrong or missed digit earns a bonus.
 * state 0 loads, 1 runs the first-run pages, 2 is the level menu, 4 is live play, 6 shows the
 * bonus, 7 shows a help page, 8 counts down into play, and 9 waits for an animation before 5.
 */
public final class SettingsScreen
{
    /**
     * Also written by startLevel, which sets 4 before its callers in states 1 and 2 overwrite it
     * with 8 to run the countdown.
     */
    private int state;
    /**
     * Best score per level index 0..14; finishLevel raises an entry only on a strictly higher
     * score.
     */
    public static int[] scores;
    /**
     * Highest cleared level index plus one; the level picker is passed one more than this.
     */
    public static byte maxLevel;
    /**
     * True until the first level that reaches its target; while true, state 0 takes the
     * intro-session path instead of the picker.
     */
    public static boolean showHelp;
    private byte pointsPerHit;
    private byte bonusPoints;
    /**
     * Level length in seconds per level; startLevel and the time bar multiply it by 1000.
     */
    private byte[] levelTimes;
    /**
     * How many ms each digit stays before it counts as missed.
     */
    private short[] showTimes;
    /**
     * Minimum score a level needs to pass; finishLevel also reads the next level's entry for the
     * result page.
     */
    private short[] targets;
    private byte levelIndex;
    /**
     * Ms of level time left in state 4; reused in state 6 as the ms the bonus stays on screen.
     */
    private int timeLeft;
    /**
     * Counts down from showTimes[levelIndex] for the digit now shown.
     */
    private int digitTime;
    private byte digit;
    private int score;
    /**
     * Set by startLevel and cleared by any miss or wrong digit key; if still set when time runs
     * out, bonusPoints are added.
     */
    private boolean perfectRun;

    public SettingsScreen() {
        this.state = 0;
        // Each table holds 15 entries, one per level, and is filled in this order from the
        // resource in state 0.
        this.levelTimes = new byte[15];
        this.showTimes = new short[15];
        this.targets = new short[15];
        GameScreen3.setLines(new int[] { 83 });
        GameScreen3.caption = Config.getString(56);
    }

    /**
     * Called once per frame with the elapsed ms; only states 4 and 6 use delta directly, the other
     * states hand it on to MainGame.
     */
    public final void update(final long delta) {
        switch (this.state) {
            case 0: {
                MainGame.showTip(4);
                Config.loadTexts(11);
                Sprites.prepareImage(97);
                Sprites.prepareImage(77);
                Sprites.prepareImage(78);
                GameScreen3.loadFonts();
                // pointsPerHit, bonusPoints, then 15 level times in seconds, 15 display times in
                // ms and 15 target scores.
                MainGame.openResource("/digits.ld");
                this.pointsPerHit = MainGame.readByte();
                this.bonusPoints = MainGame.readByte();
                MainGame.readBytes(this.levelTimes);
                MainGame.readShorts(this.showTimes);
                MainGame.readShorts(this.targets);
                MainGame.closeResource();
                MainGame.updateTip();
                MainGame.startCountdown();
                // On a first run the intro session always ends in level 0, with no picker.
                if (SettingsScreen.showHelp) {
                    MainGame.startSessionWithIntro(106, 302, 303);
                    MainGame.setIcons(true, false, false);
                    this.state = 1;
                    break;
                }
                // maxLevel + 1 is passed, e.g. after clearing levels 0 and 1 maxLevel is 2 and the
                // picker gets 3.
                MainGame.startLevelPicker((byte)(SettingsScreen.maxLevel + 1));
                this.state = 2;
                break;
            }
            case 1: {
                if (MainGame.updateSession(delta)) {
                    MainGame.closeSession();
                    this.startLevel((byte)0);
                    this.state = 8;
                }
                break;
            }
            case 2: {
                MainGame.updateLevelPicker(delta);
                break;
            }
            case 4: {
                if (this.timeLeft <= 0) {
                    this.timeLeft = 0;
                    // A failed level skips finishLevel, so neither the best score, maxLevel nor
                    // showHelp changes.
                    if (this.score < this.targets[this.levelIndex]) {
                        MainGame.showLevelFailed(this.targets[this.levelIndex]);
                        this.state = 9;
                        break;
                    }
                    // Passing a level for the first time turns off the intro so the next load goes
                    // to the picker.
                    if (SettingsScreen.showHelp) {
                        SettingsScreen.showHelp = false;
                        MainGame.saveData(false, false);
                    }
                    // The bonus is added before finishLevel, so it counts toward the stored best,
                    // e.g. 40 points plus a bonus of 10 records 50.
                    if (this.perfectRun) {
                        this.setScore(this.score + this.bonusPoints);
                        this.timeLeft = 2000;
                        this.state = 6;
                        break;
                    }
                    this.finishLevel();
                    break;
                }
                // Time is taken off after the end check, so a frame that drives timeLeft below
                // zero ends the level on the next update.
                this.timeLeft -= (int)delta;
                this.digitTime -= (int)delta;
                // A digit left unanswered is a miss.
                if (this.digitTime <= 0) {
                    this.perfectRun = false;
                    this.nextDigit();
                }
                break;
            }
            case 5: {
                MainGame.updateResultPage(delta);
                break;
            }
            // Bonus display: waits out the 2000 ms set when the bonus was added, then finishes the
            // level.
            case 6: {
                this.timeLeft -= (int)delta;
                if (this.timeLeft <= 0) {
                    this.finishLevel();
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
                }
                break;
            }
            case 9: {
                // Stays here while updateResultPage returns true; the first false moves to 5,
                // where keys are taken.
                if (!MainGame.updateResultPage(delta)) {
                    this.state = 5;
                }
                break;
            }
        }
    }

    public final void paint(final Graphics g) {
        // The background lines are drawn first in every state, beneath whatever the state adds.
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
                // Panel and digit share the centre point (88, 100), so the digit sits in the
                // middle of the 64 by 64 panel.
                GameScreen3.drawPanel(g, 88, 100, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                GameScreen3.selectFontDefaultColor(5);
                GameScreen3.drawNumber(g, this.digit, 88, 100, Graphics.HCENTER | Graphics.VCENTER);
                GameScreen3.drawLevel(g);
                GameScreen3.drawScore(g);
                // The bonus view shows button 39 with no soft-key labels and no time bar.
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
                // Bar maximum is the full level length in ms, e.g. a 30 s level gives 30000
                // against a timeLeft starting at 29999.
                GameScreen3.drawTimeBar(g, this.timeLeft, this.levelTimes[this.levelIndex] * 1000);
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

    /**
     * key is a bit mask; the digit keys and the command bits 1024, 2048 and 8192 never overlap.
     */
    public final void keyPressed(final int key) {
        switch (this.state) {
            case 1: {
                MainGame.handleKey(key);
                break;
            }
            case 2: {
                if (MainGame.handleLevelPickerKey(key)) {
                    this.startLevel(MainGame.getCurrentIndex());
                    this.state = 8;
                }
                break;
            }
            case 4: {
                // Each command key returns, so it is never also checked as a digit.
                switch (key) {
                    case 1024: {
                        MainGame.showPage(302, false);
                        this.state = 7;
                        return;
                    }
                    case 2048: {
                        MainGame.showPage(303, true);
                        this.state = 7;
                        return;
                    }
                    case 8192: {
                        MainGame.openPauseMenu(302, 303, MainGame.gameState);
                        return;
                    }
                }
                // Digit keys 1..9 have the bits 1 << digit.
                if (key == 1 << this.digit) {
                    this.setScore(this.score + this.pointsPerHit);
                    this.nextDigit();
                }
                else if (key > 1 && key < 1024) {
                    this.perfectRun = false;
                }
                break;
            }
            case 5: {
                switch (MainGame.handleResultKey(key)) {
                    case 1: {
                        MainGame.musicPlaying = false;
                        // Next level and retry call startLevel directly, which leaves state at 4,
                        // so no countdown runs before them.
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
                        MainGame.setScreen(20);
                        break;
                    }
                }
                break;
            }
            case 7: {
                MainGame.handlePageKey(key);
                // While a page is open only updatePage runs, so the level and digit timers stand
                // still until 8192 returns to play.
                if (key == 8192) {
                    this.state = 4;
                }
                break;
            }
        }
    }

    /**
     * Releases what state 0 prepared; it is static, so it can run without an instance.
     */
    public static void releaseAssets() {
        Sprites.releaseImage(97);
        Sprites.releaseImage(77);
        Sprites.releaseImage(78);
        GameScreen3.freeFonts();
        Config.unloadTexts(11);
    }

    /** A new digit, never the same twice in a row. */
    private void nextDigit() {
        byte previous = this.digit;
        do {
            // Masking clears the sign bit so the remainder is 0..8 and the digit 1..9, e.g.
            // nextInt -7 becomes 2147483641, which leaves 4 and gives digit 5.
            this.digit = (byte)(1 + (Config.random.nextInt() & Integer.MAX_VALUE) % 9);
        } while (this.digit == previous);
        this.digitTime = this.showTimes[this.levelIndex];
    }

    private void setScore(final int newScore) {
        this.score = newScore;
        GameScreen3.setScore(newScore);
    }

    private void startLevel(final byte level) {
        this.levelIndex = level;
        // The counter shows the level 1-based, e.g. index 0 shows 1.
        GameScreen3.setCounterText((byte)(level + 1));
        // One ms short of the full length, e.g. 30 s gives 29999 ms.
        this.timeLeft = this.levelTimes[level] * 1000 - 1;
        this.perfectRun = true;
        GameScreen3.starTarget = this.targets[level];
        this.setScore(0);
        this.nextDigit();
        // From the result page this starts play at once; callers in states 1 and 2 change it to 8
        // afterwards.
        this.state = 4;
    }

    /**
     * Saves a new best and the levels cleared, and picks the result page. Clearing level 1 opens
     * game 57 and level 6 game 59 (tryPlace returns false when it has just opened one).
     */
    private void finishLevel() {
        // Ties do not count, so with scores at their initial 0 a level scored 0 is never a best.
        final boolean best = this.score > SettingsScreen.scores[this.levelIndex];
        if (best) {
            SettingsScreen.scores[this.levelIndex] = this.score;
        }
        // Index 14 is the last level, so it takes paths that do not read a next target from
        // targets.
        if (this.levelIndex == 14) {
            if (best) {
                // maxLevel has not been raised yet at this point, so the flag is true only if this
                // level was cleared before.
                MainGame.showLastLevelRecord(SettingsScreen.maxLevel > this.levelIndex);
            }
            else {
                MainGame.showLastLevelDone();
            }
        }
        else if (!ConfigFlags.tryPlace(this.levelIndex, ConfigFlags.slotOfGame57) || !ConfigFlags.tryPlace(this.levelIndex, ConfigFlags.slotOfGame59)) {
            MainGame.initSession(this.levelIndex, this.targets[this.levelIndex + 1]);
        }
        else if (best) {
            MainGame.showLevelRecord(this.levelIndex, this.targets[this.levelIndex + 1], SettingsScreen.maxLevel > this.levelIndex);
        }
        else {
            MainGame.startSessionWithTarget(this.levelIndex, this.targets[this.levelIndex + 1]);
        }
        if (SettingsScreen.maxLevel < this.levelIndex + 1) {
            SettingsScreen.maxLevel = (byte)(this.levelIndex + 1);
        }
        MainGame.saveData(false, false);
        this.state = 9;
    }

    static {
        SettingsScreen.scores = new int[15];
        SettingsScreen.maxLevel = 0;
        SettingsScreen.showHelp = true;
    }
}
