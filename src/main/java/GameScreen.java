/*
 * Runs a ten-press slot-choice minigame as a state machine, with update, paint and handleKey all
 * switching on the shared state field. State 0 loads assets and is optionally followed by a
 * tutorial session (-2). State 1 draws five random prompt offsets, and state 2 takes slot key
 * presses, scoring them alternately into two tallies; in tutorial mode presses instead pick a hint
 * text for state -1. After the tenth press the tally difference becomes a static bonus, and
 * computeRating combines it with scores and levels read from other screens into a rating of 3 to
 * 9. State 3 counts that rating up on screen before the optional result pages (4, 5) and a switch
 * to screen 17, while state 6 shows a page opened during play and then returns to state 2.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen
{
    /**
     * Set only in tutorial mode when a slot key is pressed; update turns it into the hint panel
     * (state -1) once no slot highlight is still running.
     */
    private boolean keyPressed = false;
    /**
     * Result of computeRating, always in 3..9, which the result screen counts up to.
     */
    private int rating = 0;
    /**
     * One row per rank band holding {source x, width, height} of a region in image 44; paint picks
     * the row as displayRating / 3 - 1, so 3..5 use row 0, 6..8 row 1 and 9 row 2.
     */
    private byte[][] rankRegions = {{0, 22, 22}, {22, 28, 29}, {50, 36, 34}};
    /**
     * Current phase; negative values are the tutorial session (-2) and the hint panel (-1).
     */
    private int state = 0;
    /**
     * Counts presses handled by the normal scoring branch; the press made when it is already 9 is
     * the tenth and ends the round.
     */
    private int moveCount = 0;
    /**
     * Presses left, shown through setCounterText; it also sizes order when the instance is built,
     * giving 10 / 2 = 5 rounds of two presses.
     */
    private byte remaining = 10;
    /**
     * Starts at -300 for the count-up and grows by frame time; each time it reaches timerLimit it
     * restarts at 0 and the limit grows by 100, and paint turns each step into one more shown
     * point.
     */
    private int timer;
    private int timerLimit;
    /**
     * True while the rating count-up runs; paint clears it once the shown value reaches rating.
     */
    private boolean tallying = false;
    /**
     * True before the first press of a pair and false before the second; paint uses it to choose
     * between the two prompt text ranges.
     */
    private boolean toggle = true;
    /**
     * Round index into order, advanced after each second press; after eight presses it is 4, the
     * last entry, which presses nine and ten share.
     */
    private int index = 0;
    /**
     * Per-round prompt offset in 0..27, filled in state 1.
     */
    private int[] order = new int[remaining / 2];
    /**
     * 0 while the next press scores into firstTally and 1 while it scores into secondTally; it
     * flips together with toggle.
     */
    private int altCounting = 0;
    private int firstTally = 0;
    private int secondTally = 0;
    private int difference = 0;
    /**
     * Static so the static computeRating can read it; it is set to (difference - 2) * 25, so
     * tallies of 20 and 15 give 75.
     */
    private static int bonus = 0;
    /**
     * Milliseconds each of the five slots stays drawn pressed; a slot key sets its entry to 200.
     */
    private short[] slotTimers = new short[5];
    /**
     * Copied at construction and checked when leaving the result screen; the result pages clear
     * it, so instances built afterwards skip the tutorial.
     */
    public static boolean showTutorial = true;
    /**
     * While true, slot keys pick a hint text instead of scoring; key 4096 on the hint panel turns
     * it off.
     */
    private boolean tutorialMode;

    /**
     * Starts in the loading state; the first update call does the setup.
     */
    public GameScreen()
    {
        state = 0;
        tutorialMode = showTutorial;
    }

    /**
     * Advances the current phase by the elapsed frame time; several phases only forward that time
     * to MainGame's slide, page or session helpers.
     */
    public final void update(long time)
    {
        switch (state) {
            case 5:
                MainGame.updateSlide(time);
                return;

            case 4:
                MainGame.updateSlide(time);
                break;

            case 6:
                MainGame.updatePage(time);
                return;

            default:
                break;

            case 3:
                // Starting at -300 with limit 200, the first step comes after 500 ms and later
                // ones after 300, 400, 500 ms and so on, because the timer restarts at 0 while the
                // limit keeps growing.
                if (tallying) {
                    if (timer >= timerLimit) {
                        timer = 0;
                        timerLimit += 100;
                        return;
                    }
                    timer += (int) time;
                    return;
                }
                break;

            case 2:
            {
                boolean inputBlocked = false;
                int i = 0;
                // Counts the highlight timers down in slot order but stops at the first one still
                // above zero, so a later slot's timer only runs down after earlier ones finish;
                // any running timer blocks the hint. Casting time to short truncates it.
                do {
                    if (i >= 5)
                    {
                        break;
                    }
                    slotTimers[i] -= (short) time;
                    if (slotTimers[i] > 0)
                    {
                        inputBlocked = true;
                        break;
                    }
                    slotTimers[i] = 0;
                    i++;
                } while (true);
                // In tutorial mode the hint panel opens only once every slot highlight has ended.
                if (!inputBlocked && keyPressed && tutorialMode)
                {
                    state = -1;
                    keyPressed = false;
                    return;
                }
                break;
            }

            case 1:
                // Pick distinct random picture offsets for each round
                int startIndex = 0;
                for (int i = 0; i < order.length; i++)
                {
                    // Masking off the sign bit keeps the remainder non-negative, giving an offset
                    // in 0..27.
                    int offset = startIndex + (Config.random.nextInt() & 0x7fffffff) % 28;
                    // A match redraws the offset and sets j to -1, so the loop increment restarts
                    // the scan at entry 0.
                    for (int j = 0; j <= i; j++)
                    {
                        if (offset == order[j])
                        {
                            offset = startIndex + (Config.random.nextInt() & 0x7fffffff) % 28;
                            j = -1;
                        }
                    }

                    order[i] = offset;
                }

                state = 2;
                return;

            case 0:
                // Clears the bit of value 4 in Config.flags while loading; the end of this case
                // sets it again.
                Config.flags &= -5;
                MainGame.startLoadingRings();
                state = 0;
                // Resets move counts, tallies, the pair toggle and the round index for a new
                // round.
                moveCount = 0;
                remaining = 10;
                GameScreen3.setCounterText(remaining);
                toggle = true;
                index = 0;
                firstTally = 0;
                secondTally = 0;
                difference = 0;
                altCounting = 0;
                keyPressed = false;
                Sprites.ensureImage(42);
                Sprites.ensureImage(43);
                Sprites.ensureImage(44);
                Config.loadTexts(8);
                Config.loadTexts(9);
                Config.loadFont(0, -1);
                Config.loadFont(5, -1);
                Config.loadFont(1, -1);
                GameScreen3.cacheScoreFonts();
                GameScreen3.setLines(new int[] {
                    202
                });
                // With the tutorial on, a MainGame session for texts 201 and 271 runs first (state
                // -2); otherwise play starts by drawing the round offsets.
                if (showTutorial)
                {
                    MainGame.startSession(201, 271);
                    state = -2;
                } else
                {
                    state = 1;
                }
                MainGame.stopLoadingRings();
                Config.flags |= 4;
                return;

            case -1: 
                MainGame.updateSlide(time);
                return;

            case -2: 
                // Stays in the session until updateSession reports it finished.
                if (MainGame.updateSession(time))
                {
                    state = 1;
                    return;
                }
                break;
            }
    }

    /**
     * Draws the current phase and ends with GameScreen3.drawLines in every state but 0, which
     * returns early.
     */
    public final void paint(Graphics g)
    {
        switch (state) {
            case -2: 
            case -1: 
            case 0:
            case 3:
            case 5:
            case 6:
                break;

            // States 1, 2 and 4 get the (-1, 2) soft keys here; state 4 also draws (0, -1) soft
            // keys below.
            default:
                GameScreen3.drawSoftKeys(g, (byte)-1, (byte)2);
                break;
        }
        switch (state) {
            case -1: 
                MainGame.drawTextPanel(g, 203, (byte)0);
                GameScreen3.drawSoftKeys(g, (byte)0, (byte)1);
                break;

            case -2: 
                MainGame.paintSession(g);
                break;

            case 0:
                return;

            case 1:
                GameScreen3.drawRemaining(g);
                drawSlots(g);
                break;

            case 2:
                GameScreen3.drawRemaining(g);
                // Outside tutorial mode the prompt text is 211 + offset for the first press of a
                // pair and 239 + offset for the second, so offsets 0..27 give the separate ranges
                // 211..238 and 239..266; tutorial mode shows text 221.
                boolean showFirst = toggle;
                GameScreen3.selectFont(0, -1, -2);
                if (!tutorialMode)
                {
                    if (showFirst)
                    {
                        GameScreen3.drawTextBox(g, 211 + order[index], 5, 40, 166, 140, 0, Graphics.TOP | Graphics.HCENTER);
                    } else
                    {
                        GameScreen3.drawTextBox(g, 239 + order[index], 5, 40, 166, 140, 0, Graphics.TOP | Graphics.HCENTER);
                    }
                } else
                {
                    GameScreen3.drawTextBox(g, 221, 5, 40, 166, 140, 0, Graphics.TOP | Graphics.HCENTER);
                }
                drawSlots(g);
                break;

            case 4:
                GameScreen3.drawFrame(g, 1);
                MainGame.drawTextPanel(g, 270, (byte)0);
                GameScreen3.drawSoftKeys(g, (byte)0, (byte)-1);
                break;

            case 5:
                GameScreen3.drawFrame(g, 1);
                MainGame.drawTextPanel(g, 301, (byte)1);
                GameScreen3.drawSoftKeys(g, (byte)0, (byte)-1);
                break;

            case 6:
                MainGame.drawPage(g);
                break;

            case 3:
                int displayRating = rating;
                // scaled is 1 while timerLimit is 200 and rises by one per timer step; for rating
                // 5, timerLimit 600 gives scaled 5, which ends tallying here in paint rather than
                // in update.
                int scaled = 1 + (timerLimit - 200) / 100;
                if (scaled < displayRating)
                {
                    displayRating = scaled;
                } else
                {
                    tallying = false;
                }
                GameScreen3.drawImage(Sprites.getImage(43), 88, 171, Graphics.VCENTER | Graphics.HCENTER, g);
                GameScreen3.selectFontDefaultColor(5);
                GameScreen3.drawNumber(g, displayRating, 88, 171, Graphics.VCENTER | Graphics.HCENTER);
                GameScreen3.selectFontDefaultColor(0);
                if (!tallying)
                {
                    // The caption text id is 272 plus the rank row, drawn half the region height
                    // below the region's centre.
                    int scoreIndex = displayRating / 3 - 1;
                    GameScreen3.drawRegion(g, Sprites.getImage(44), rankRegions[scoreIndex][0], 0, rankRegions[scoreIndex][1], rankRegions[scoreIndex][2], 0, 88, 66, Graphics.VCENTER | Graphics.HCENTER);
                    GameScreen3.drawText(g, scoreIndex + 272, 88, 66 + (rankRegions[scoreIndex][2] >> 1), Graphics.TOP | Graphics.HCENTER);
                }
                GameScreen3.drawText(g, 268, 88, 35, Graphics.VCENTER | Graphics.HCENTER);
                // The box height is the number of wrapped lines of text 267 at width 126 times the
                // row height.
                int textHeight = Config.lineCount(267, 126);
                textHeight *= Config.rowHeight;
                GameScreen3.drawTextBox(g, 267, 25, 150 - textHeight, 126, textHeight, 0, Graphics.BOTTOM | Graphics.HCENTER);
                GameScreen3.drawSoftKeys(g, (byte)0, (byte)-1);
                break;

            default:
                break;
        }
        GameScreen3.drawLines(g);
    }

    public final void handleKey(int keys)
    {
        // Key 8192 opens the pause menu only in states 0, 1 and 2; the switch below still handles
        // the same key.
        if (keys == 8192 && state != -2 && state != -1 && state != 3 && state != 6 && state != 4 && state != 5)
        {
            MainGame.openPauseMenu(201, 271, MainGame.gameState);
        }
        switch (state) {

            case -2: 
                // A session result of 4 leaves for screen 3.
                switch (MainGame.handleKey(keys)) {

                    case 4:
                        MainGame.setScreen(3);
                        break;
                }
                return;

            case -1: 
                // These four keys scroll the panel; 8192 closes it and keeps tutorial mode, while
                // 4096 ends tutorial mode so later presses score.
                switch (keys) {
                    case 4:
                    case 256:
                    case 131072:
                    case 262144:
                        MainGame.scrollText(keys);
                        return;

                    case 8192:
                        MainGame.resetPanel();
                        state = 2;
                        break;

                    case 4096:
                        tutorialMode = false;
                        state = 2;
                        return;
                }
                break;

            case 2:
                // In both modes each slot key lights its slot for 200 ms; 1024 and 2048 open pages
                // 201 and 271 in state 6.
                switch (keys) {

                    case 2:
                        slotTimers[0] = 200;
                        break;

                    case 4:
                        slotTimers[1] = 200;
                        break;

                    case 8:
                        slotTimers[2] = 200;
                        break;

                    case 16:
                        slotTimers[3] = 200;
                        break;

                    case 32: // ' '
                        slotTimers[4] = 200;
                        break;

                    case 1024:
                        MainGame.showPage(201, false);
                        state = 6;
                        break;

                    case 2048:
                        MainGame.showPage(271, true);
                        state = 6;
                        break;
                }
                if (!tutorialMode)
                {
                    switch (keys) {
                        case 2:
                        case 4:
                        case 8:
                        case 16:
                        case 32: // ' '
                            // Presses one to nine score and advance the pair; because toggle and
                            // altCounting flip together, odd presses score into firstTally and
                            // even presses into secondTally.
                            if (moveCount < 9)
                            {
                                recordMove(keys);
                                moveCount++;
                                remaining--;
                                GameScreen3.setCounterText(remaining);
                                if (toggle)
                                {
                                    toggle = false;
                                    altCounting = 1;
                                } else
                                {
                                    toggle = true;
                                    altCounting = 0;
                                    index++;
                                }
                            } else
                            {
                                // The tenth press scores into secondTally, and the bonus must be
                                // set before computeRating reads it; the count-up then starts with
                                // timer -300 and limit 200.
                                recordMove(keys);
                                difference = firstTally - secondTally;
                                bonus = (difference - 2) * 25;
                                MainGame.resetPanel();
                                GameScreen3.setLines(new int[] {
                                    269
                                });
                                tallying = true;
                                timer = -300;
                                timerLimit = 200;
                                rating = computeRating();
                                state = 3;
                                return;
                            }
                        // The scoring case falls through to here, so every path of this branch
                        // returns without reaching case 3.
                        default:
                            return;
                    }
                } else
                {
                    // Each slot key picks answer text 204..208 and raises keyPressed; update shows
                    // the hint once the highlight ends.
                    switch (keys) {
                        case 2:
                            MainGame.answerTextId = 204;
                            break;

                        case 4:
                            MainGame.answerTextId = 205;
                            break;

                        case 8:
                            MainGame.answerTextId = 206;
                            break;

                        case 16:
                            MainGame.answerTextId = 207;
                            break;

                        case 32: // ' '
                            MainGame.answerTextId = 208;
                            break;
                    }
                    switch (keys) {
                        case 2:
                        case 4:
                        case 8:
                        case 16:
                        case 32: // ' '
                            MainGame.resetPanel();
                            keyPressed = true;
                            return;
                    }
                    return;
                }

            case 3:
                // Key 4096 on the result screen opens the result pages when the tutorial is on,
                // and otherwise leaves for screen 17.
                if (keys == 4096)
                {
                    if (showTutorial)
                    {
                        MainGame.resetPanel();
                        state = 4;
                    } else
                    {
                        showTutorial = false;
                        MainGame.setScreen(17);
                    }
                }
                break;

            case 4:
                switch (keys) {
                    case 4:
                    case 256:
                    case 131072:
                    case 262144:
                        MainGame.scrollText(keys);
                        return;

                    case 2048:
                        // Text group 10 is loaded before state 5 shows text 301 from it.
                        Config.loadTexts(10);
                        MainGame.resetPanel();
                        state = 5;
                        break;

                    case 4096:
                        // Clearing the static flag makes later rounds skip the tutorial.
                        showTutorial = false;
                        MainGame.setScreen(17);
                        break;
                }
                break;

            case 5:
                switch (keys) {
                    case 4:
                    case 256:
                    case 131072:
                    case 262144:
                        MainGame.scrollText(keys);
                        return;

                    case 4096:
                        showTutorial = false;
                        MainGame.setScreen(17);
                        break;
                }
                break;

            case 6:
                // Every key goes to the page handler; 8192 also releases character images and
                // returns to play.
                MainGame.handlePageKey(keys);
                if (keys == 8192)
                {
                    Sprites.releaseCharacterImages(true, true);
                    state = 2;
                }
                break;
        }
    }

    /**
     * Static, so it can run without an instance; it frees images 42 to 44, text groups 8 and 9,
     * font 0 and the cached score fonts.
     */
    public static void releaseResources()
    {
        Sprites.releaseImage(42);
        Sprites.releaseImage(43);
        Sprites.releaseImage(44);
        Config.unloadTexts(8);
        Config.unloadTexts(9);
        Config.unloadFont(0, -1);
        GameScreen3.uncacheScoreFonts();
    }

    /**
     * Scores a slot press as its slot number, key 2 giving 1 up to key 32 giving 5, into
     * firstTally when altCounting is 0 and into secondTally otherwise; other keys add nothing.
     */
    private void recordMove(int keys)
    {
        if (altCounting != 0)
        {
            switch (keys) {
            case 2:
                secondTally++;
                return;

            case 4:
                secondTally += 2;
                return;

            case 8:
                secondTally += 3;
                return;

            case 16:
                secondTally += 4;
                return;

            case 32: // ' '
                secondTally += 5;
                break;
            }
        } else
        {
            switch (keys) {
            case 2:
                firstTally++;
                return;

            case 4:
                firstTally += 2;
                return;

            case 8:
                firstTally += 3;
                return;

            case 16:
                firstTally += 4;
                return;

            case 32: // ' '
                firstTally += 5;
                break;
            }
        }
    }

    private void drawSlots(Graphics g)
    {
        int x = 11;
        for (byte i = 0; i < 5; i++)
        {
            // Cells are 29 by 30 with source x = slot * 29, using the lower row at y 30 while the
            // slot's timer runs; slots sit 33 px apart from x 11, so slot 2 is at x 77.
            GameScreen3.drawRegion(g, Sprites.getImage(42), i * 29, slotTimers[i] > 0 ? 30 : 0, 29, 30, 0, x, 130, Graphics.TOP | Graphics.LEFT);
            x += 33;
        }

        GameScreen3.selectFont(1, -1, -2);
        GameScreen3.drawText(g, 209, 12, 165, Graphics.VCENTER | Graphics.LEFT);
        GameScreen3.drawText(g, 210, 171, 165, Graphics.VCENTER | Graphics.RIGHT);
    }

    public static int computeRating()
    {
        // With a sum of 750, primary is 7 after the division; the clamps keep it in 3..9.
        long baseScore = 600 + bonus + ShapeGame.score + TargetGame.score + GameScreen4.finalScore;
        long primary = baseScore / 100L;
        if (primary > 9L)
        {
            primary = 9L;
        }
        if (primary < 3L)
        {
            primary = 3L;
        }
        // Sums the level progress from nine other screens.
        int totalLevel = 0 + SettingsScreen.maxLevel + WordSearchGame.maxLevel + GameScreen2.unlockedLevel + MeditationScreen.unlockedLevels + SmileCountGame.unlockedLevel + ReflectionScreen.maxLevelReached + GoalScreen.maxLevel + FastTrackScreen.unlockedLevel + TutorialScreen.highestLevel;
        // Integer division, so 45 levels give 270 / 135 = 2.
        long scaledLevel = totalLevel * 6 / 135;
        // Primary 7 with scaledLevel 2 gives 5; the clamps keep the result in 3..9, so
        // rankRegions' row index stays within 0..2.
        long secondary = primary - 4L + scaledLevel;
        if (secondary > 9L)
        {
            secondary = 9L;
        }
        if (secondary < 3L)
        {
            secondary = 3L;
        }
        return (int)secondary;
    }

}
