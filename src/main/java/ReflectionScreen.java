/*
 * Runs a missing-letters word game as a tick-driven state machine: update advances the game, paint
 * draws what the current state shows, and handleKey routes input through the same state field.
 * State 0 loads texts, sprite images and per-level tables from a resource, builds the word pool,
 * and then hands off to an intro session or a level picker. During play (state 4), a letter chosen
 * by key falls toward a randomly picked hidden slot; if its byte matches the original letter when
 * it lands, it fills the slot, and if it falls past, a new slot is picked. pickWord and
 * pickFreeSlot share the word arrays and reset the fall state, and beginLevel depends on the
 * loaded tables and word pool. The static fields bestScores, firstRun and maxLevelReached outlive
 * the screen and are updated just before MainGame.saveData calls.
 */
import javax.microedition.lcdui.Graphics;

// Missing-letters game: letters fall towards the hidden slots of a word
// and the player picks the right letter before it lands.
public final class ReflectionScreen {

    // state 3 (intro animation): x,y,w,h source rects for 3 frames
    private final int[][] layoutRects = {{
        0, 10, 13, 10},
        {13, 6, 40, 18},
        {53, 0, 93, 29}
    };

    /**
     * Each row holds six ints, but paint reads only row 2: columns 0–3 are the source rect in
     * image 99, column 4 is a y offset and column 5 is the progress the letter must pass before
     * the trail appears. Example: with row 2 {0,0,15,18,0,19}, the trail shows once progress
     * exceeds 19, and at progress 50 it is drawn at y = 35 + 0 + (50 - 18 - 9) = 58.
     */
    private final int[][] trailRects = {{
        0, 14, 15, 4, 0, 5},
        {0, 6, 15, 12, 0, 13},
        {0, 0, 15, 18, 0, 19},
        {0, 0, 15, 12, 50, 146},
        {0, 0, 15, 4, 50, 154 },
        {-1, 0, 0, 0, 0, 159 }
    };

    // letters selectable per key, cycled by pressing the same key again
    private final char[][] accentVariants = {
        {},
        {},
        {
            'A', 'Ä', 'Á', 'À'
        }, {
            'B'
        }, {
            'C', 'Ç'
        }, {
            'D'
        }, {
            'E', 'Ê', 'É', 'È'
        }, {
            'F'
        }, {
            'G'
        }, {
            'H'
        },
        {
            'I', 'Î', 'Ï', 'Ì', 'Í'
        }, {
            'J'
        }, {
            'K'
        }, {
            'L'
        }, {
            'M'
        }, {
            'N', 'Ñ'
        },
        {
            'O', 'Ô', 'Ö', 'Ó'
        }, {
            'P'
        }, {
            'Q'
        }, {
            'R'
        }, {
            'S'
        }, {
            'T'
        },
        {
            'U', 'Û', 'Ü', 'Ù', 'Ú'
        }, {
            'V'
        }, {
            'W'
        }, {
            'X'
        }, {
            'Y'
        }, {
            'Z'
        }
    };

    /**
     * One entry per level, index 0–14. States 5 and 7 overwrite an entry only when the new score
     * is strictly higher.
     */
    public static int[] bestScores = new int[15];
    /**
     * Read in state 0 to choose between the intro session (state 1) and the level picker (state
     * 2). It is cleared and saved the first time a level is passed.
     */
    public static boolean firstRun = true;

    /**
     * Holds 24 config strings followed by five entries taken from the intro screen. Indices must
     * line up with usedWords.
     */
    private String[] words;          // word pool
    /**
     * Same length as words. A flag is set when its word is picked or rejected, and all flags are
     * cleared together when every candidate index is used, and again in beginLevel.
     */
    private boolean[] usedWords;        // random-pick flags
    /**
     * Index into wordSlots of the slot the letter falls toward. The value -1 also marks a
     * completed word, which pauses the clock and triggers the reveal and the next word.
     */
    private int selectedIndex = -1;  // current letter slot (-1=idle)
    /**
     * Compared byte for byte with wordBytes when the letter lands. pickFreeSlot resets it to '?'
     * until a letter key is pressed.
     */
    private byte currentLetter = 'A'; // letter currently chosen by the player

    /**
     * Recomputed every play tick as elapsed * 130 / fall duration, with integer division. The
     * falling letter is drawn at y = 35 + progress.
     */
    private int progress = 0;     // letter fall progress (0→130)
    /**
     * Grows by delta only while a slot is selected and the fall has begun; fastDrop adds more on
     * top.
     */
    private int elapsed = 0;     // fall time of the current letter
    /**
     * Index into every 15-entry level table, so it stays within 0–14.
     */
    private int level = 0;     // current level 0–14
    /**
     * Set from levelTimes in beginLevel and reduced by delta only while selectedIndex is not -1,
     * so the clock stops during the reveal between words. Reaching 0 or below ends the level.
     */
    private int timeLeft = 0;     // remaining level time
    /**
     * Reset by beginLevel. It grows by bonusPerHit for each correct letter and once by
     * perfectBonus in state 7.
     */
    private int score = 0;
    /**
     * Toggled by typed char 48 during a fall and cleared by pickFreeSlot, so it lasts for one
     * letter at most.
     */
    private boolean fastDrop = false; // fast drop toggled by the player

    // ── state machine ────────────────────────────────────────────
    // 0: load texts, images and level data
    // 1: first-run intro
    // 2: level selection
    // 3: level start animation
    // 4: playing
    // 5: time up
    // 6: result menu
    // 7: bonus for a level without misses
    // 9: ready animation
    // 10: overlay opened during play
    // 11: result animation

    private int state = 0;
    /**
     * Counts update calls in every state except 5, which counts it down from 5 to -1 itself. Many
     * transitions zero it, and paint uses it for animation frames and blinking.
     */
    private int stateTicks = 0;

    /**
     * Stored at the end of each play tick so the next tick can tell whether the letter crossed the
     * word line (y 165) on that tick. Example: progress 120 stores 10; the next tick, progress 132
     * gives 165 - 167 = -2 while the stored 10 is still >= 0, so the letter is checked; then -2 is
     * stored.
     */
    private int distanceLeft = 0; // distance left before the letter reaches the word

    /**
     * 24 + extraWords is the number of entries randomIndex can return. With 4, the last word in
     * the list (the empty third entry) can never be picked.
     */
    private int extraWords = 0; // extra words after the 24 fixed ones (5, or 4 if the third entry is empty)
    /**
     * Bytes of the current word from getBytes. pickWord sets entries to -1 to hide them, and a
     * correct landing writes currentLetter back.
     */
    private byte[] wordSlots;    // displayed letters, -1 = hidden
    /**
     * Left untouched after pickWord; the landing check compares currentLetter against it.
     */
    private byte[] wordBytes;   // original letters of the word
    /**
     * Set true by beginLevel and cleared on every miss. State 5 reads it to decide whether the
     * bonus state 7 follows.
     */
    private boolean perfectRun = true;

    /**
     * First byte of the level resource.
     */
    private byte bonusPerHit;     // points per correct letter
    /**
     * Second byte of the level resource; state 7 adds it once.
     */
    private byte perfectBonus;    // bonus for a level without misses
    /**
     * pickWord accepts only words whose length exceeds this count by at least 2. Example: a count
     * of 3 needs a word of 5 or more letters.
     */
    private byte[] hiddenCounts = new byte[15];  // hidden letters per level
    /**
     * The fall duration is the divisor in the progress formula, so each entry for a level that is
     * played must be non-zero.
     */
    private short[][] levelTargets = new short[2][15]; // [0][level] = score target, [1][level] = fall duration
    /**
     * Measured in the same unit as delta. It also serves as the full length of the time bar in
     * paint.
     */
    private int[] levelTimes = new int[15]; // time limit per level

    /**
     * While true, the falling letter is not drawn and no landing check runs. More than 9 ticks
     * later, update picks the next hidden slot.
     */
    private boolean letterPlaced = false; // correct letter placed, more slots still hidden
    /**
     * Filled by the typed-char switch in handleKey and consumed in the same call. Values 2–27
     * index accentVariants, whose rows 0 and 1 stay empty.
     */
    private int pendingLetterIndex = -1;  // letter key pressed (2–27)
    /**
     * Reset to -1 by pickFreeSlot, so the first key press for each new letter starts at variant 0.
     */
    private int lastLetterIndex = -1;     // last letter key, for cycling variants
    /**
     * Position within the accentVariants row of the last letter key, advanced on repeated presses
     * of that key.
     */
    private int cycleIndex = 0;     // accented variant index
    /**
     * Accumulates delta in state 7. The bonus is added only while it is still 0, that is on the
     * first bonus tick.
     */
    private int pauseTicks = 0;

    /**
     * Equals the highest passed level index plus one. The level picker receives it plus one, and
     * the record display depends on it.
     */
    public static byte maxLevelReached = 0;
    /**
     * State to restore when the overlay (state 10) closes. Only play (state 4) opens the overlay,
     * so it always holds 4.
     */
    private int savedState = 0;

    // bubble data for the word-complete effect
    private byte[][][] bubblePattern = {
        {
            {
                0, 0, 0
            }
        }, {
            {
                0, 7, 0, -8, 5
            },
            {
                0, 7, 0, 8, 5
            },
            {
                0, -7, 1, -8, 5
            },
            {
                0, -7, 1, 8, 5
            }
        }
    };

    // ── constructor: load glyph assets + hint text ───────────────────────────
    public ReflectionScreen() {
        // Sets up the shared screen lines and caption. Words, images and level data wait for the
        // first update in state 0.
        GameScreen3.setLines(new int[]{
            319, 320
        });
        GameScreen3.caption = Config.getString(61);
    }

    // =====================================================================
    // beginLevel — shared by level selection, first run and the result menu
    // =====================================================================
    private void beginLevel(int newLevel) {
        // The order matters: timeLeft and the targets read level, pickWord reads
        // hiddenCounts[level], and pickFreeSlot needs the wordSlots that pickWord has just built.
        // usedWords is cleared after pickWord, so the word just chosen is not counted as used.
        level = newLevel;
        timeLeft = levelTimes[level];
        // The displayed level number is one-based.
        GameScreen3.setCounterText((byte) (level + 1));
        GameScreen3.starTarget = levelTargets[0][level];
        GameScreen3.setScore(0);
        pickWord();
        selectedIndex = pickFreeSlot();
        for (int i = 0; i < usedWords.length; i++) {
            usedWords[i] = false;
        }
        score = 0;
        perfectRun = true;
    }

    // =====================================================================
    // update — called every game tick
    // =====================================================================
    public final void update(long delta) {
        // State 5 uses stateTicks as its own countdown, so the automatic increment is skipped
        // there.
        if (state != 5) {
            stateTicks++;
        }

        switch (state) {

            // ── state 0: load texts, images and level data ───────────────────
            case 0:
                MainGame.startCountdown();
                MainGame.showTip(12);
                Config.loadTexts(2);
                Config.loadTexts(3);
                // Three entered strings are read from the result; index 2 can be empty, which
                // lowers extraWords below.
                String[] introResult = IntroScreen.getEnteredTexts();
                extraWords = 5;
                if (introResult[2].length() == 0) {
                    extraWords = 4;   // no third entered word
                }
                MainGame.updateTip();

                // The order matters. The 24 fixed words come first, and the third entered text
                // must stay last so that extraWords 4 excludes it.
                words = new String[]{
                    Config.getString(138),
                    Config.getString(139),
                    Config.getString(140),
                    Config.getString(141),
                    Config.getString(142),
                    Config.getString(143),
                    Config.getString(144),
                    Config.getString(145),
                    Config.getString(146),
                    Config.getString(147),
                    Config.getString(148),
                    Config.getString(149),
                    Config.getString(150),
                    Config.getString(151),
                    Config.getString(152),
                    Config.getString(153),
                    Config.getString(154),
                    Config.getString(155),
                    Config.getString(156),
                    Config.getString(157),
                    Config.getString(158),
                    Config.getString(159),
                    Config.getString(160),
                    Config.getString(161),
                    introResult[0].toUpperCase(),
                    introResult[1].toUpperCase(),
                    Config.getString(IntroScreen.getColourId()).toUpperCase(),
                    Config.getString(IntroScreen.getPastimeId()).toUpperCase(),
                    introResult[2].toUpperCase()
                };
                MainGame.updateTip();
                // Sized to the whole pool of 29 even when extraWords limits picks to 28.
                usedWords = new boolean[words.length];
                // Unloading comes after every getString call that builds the pool.
                Config.unloadTexts(2);
                Config.unloadTexts(3);

                // The same eight image ids are released in releaseImages.
                Sprites.prepareImage(74);
                Sprites.prepareImage(75);
                Sprites.prepareImage(32);
                Sprites.prepareImage(97);
                Sprites.prepareImage(77);
                Sprites.prepareImage(78);
                Sprites.prepareImage(94);  // level start animation (3 frames)
                Sprites.prepareImage(99);

                // The reads follow a fixed layout: two bytes, 15 bytes, 15 shorts twice, then 15
                // ints. Reordering any read would shift every later table.
                MainGame.openResource("/missingletters.ld");
                bonusPerHit = MainGame.readByte();
                perfectBonus = MainGame.readByte();
                MainGame.readBytes(hiddenCounts);          // 15: hidden letters per level
                MainGame.readShorts(levelTargets[0]);   // 15: score targets per level
                MainGame.readShorts(levelTargets[1]);   // 15: fall duration per level
                MainGame.readInts(levelTimes);          // 15: time limit per level
                MainGame.closeResource();

                MainGame.updateTip();
                // beginLevel must follow both the word pool and the level tables, since it uses
                // them.
                beginLevel(0);
                MainGame.updateTip();
                GameScreen3.initParticles((byte) 4);

                // A first run shows the intro session before level 0; later runs open the picker
                // with every reached level.
                if (firstRun) {
                    MainGame.startSessionWithIntro(108, 317, 318);
                    MainGame.setIcons(false, true, false);
                    state = 1;
                } else {
                    MainGame.startLevelPicker((byte) (maxLevelReached + 1));
                    state = 2;
                }
                break;

            // ── state 1: run intro session (first run only) ──────────────────
            case 1:
                // When the intro session finishes, level 0 begins with the ready countdown, and
                // state 9 then leads into the level intro animation.
                if (MainGame.updateSession(delta)) {
                    MainGame.closeSession();
                    beginLevel(0);
                    state = 3;
                    state = 9;
                    stateTicks = 0;
                  
                }
                break;

            // ── state 2: level selection ─────────────────────────────────────
            case 2:
                // Leaving the picker happens in handleKey once a level is chosen.
                MainGame.updateLevelPicker(delta);
                break;

            // ── state 3: level intro animation ───────────────────────────────
            case 3:
                // Runs for six ticks: paint shows frames 0–2 of image 94 at ticks 0–2, then the
                // full image 32. Play begins with stateTicks back at 0.
                if (stateTicks > 5) {
                    state = 4;
                    stateTicks = 0;
                }
                break;

            // ── state 4: PLAYING ─────────────────────────────────────────────
            case 4:
                GameScreen3.updateParticles();

                // Both clocks stand still while the completed word is revealed.
                if (selectedIndex != -1) {
                    timeLeft -= delta;
                    // pickFreeSlot zeroes both stateTicks and elapsed, so each new fall waits six
                    // ticks, the same ticks in which paint blinks the letter.
                    if (stateTicks > 5 || elapsed != 0) {
                        elapsed += delta;
                    }
                }

                // Example: a fall duration of 3000 and elapsed 1500 give 1500 * 130 / 3000 = 65.
                progress = (elapsed * 130) / (levelTargets[1][level]);

                // Added after progress is computed, so it only shows up on the next tick. Each
                // tick it adds twice delta on top of the normal increase.
                if (fastDrop) {
                    elapsed += 2L * delta;
                }

                if (selectedIndex != -1 && !letterPlaced) {
                    // Miss: progress past 145 with the stored distance at or below 0. Example:
                    // after a non-matching landing, progress 144 stores -14, and at progress 146
                    // the slot is abandoned and a new one picked.
                    if (progress > 180 - 35 && distanceLeft <= 0) {
                        // letter fell past the word: pick another slot, level no longer flawless
                        selectedIndex = pickFreeSlot();
                        perfectRun = false;
                    } else {
                        // letter reached the word and matches the hidden one
                        if (165 - (progress + 35) <= 0 && distanceLeft >= 0
                                && wordBytes[selectedIndex] == currentLetter) {
                            wordSlots[selectedIndex] = currentLetter; // insert the letter
                            score = score + bonusPerHit;
                            GameScreen3.setScore(score);
                            // Counted after filling, so 0 means the whole word is now shown.
                            if (countHidden() == 0) {
                                // all hidden slots filled
                                selectedIndex = -1;
                                // Bubbles start at the word's centre, 15 pixels above its line.
                                GameScreen3.addParticles(bubblePattern, 88, 180 - 15);
                            } else {
                                // highlight the placed letter before the next one
                                letterPlaced = true;
                            }
                            // Restarts the tick count for either the reveal or the placed-letter
                            // blink.
                            stateTicks = 0;
                        }
                        // remaining distance to the word
                        distanceLeft = 165 - (progress + 35);
                    }
                }
                // highlight over: next hidden slot
                if (letterPlaced && stateTicks > 3 * 3) {
                    selectedIndex = pickFreeSlot();
                }

                // word completed: pick next word after the reveal
                if (selectedIndex == -1) {
                    // Waits wordSlots.length + 15 ticks. Example: a 6-letter word moves on at tick
                    // 22, after drawWord's sweep and blinking.
                    if (stateTicks > wordSlots.length + 5 * 3) {
                        pickWord();
                        selectedIndex = pickFreeSlot();
                    }
                }

                // Timer check — finish level when timer runs out
                if (timeLeft <= 0) {
                    state = 5;
                    // Starting at 5, state 5 decrements once per tick and reaches -1 on the sixth
                    // tick; paint shows frames 2, 1 and 0 on the way down.
                    stateTicks = 5;
                }
                break;

            // ── state 5: time up ─────────────────────────────────────────────
            case 5:
                stateTicks--;
                if (stateTicks == -1) {
                    state = 11;

                    // The same target shown as starTarget in beginLevel decides the pass.
                    boolean levelPassed = score >= levelTargets[0][level];
                    if (levelPassed) {
                        // First game completed on the first run
                        if (firstRun) {
                            firstRun = false;
                            MainGame.saveData(false, false);
                        }
                        
                        // perfectRun stays true only if no letter fell past the word during the
                        // whole level.
                        if (perfectRun) {
                            state = 7;
                        } else {
                            // The record page appears only when the score beats the stored best
                            // and maxLevelReached - 1 > level, checked before maxLevelReached is
                            // raised below. Example: with maxLevelReached 5, level 3 qualifies
                            // because 4 > 3.
                            if (bestScores[level] < score && (maxLevelReached - 1) > level) {
                                if (level < 14) {
                                   MainGame.showLevelRecord(level, levelTargets[0][level+1], (maxLevelReached > level ? true : false));
                                } else {
                                    MainGame.showLastLevelRecord(maxLevelReached > level);
                                }

                            } else {

                                // Levels below 14 show the next level's target; level 14 has no
                                // next entry, so it gets its own end page.
                                if (level < 14) {
                                    MainGame.startSessionWithTarget(level, levelTargets[0][level + 1]);
                                } else {
                                    MainGame.showLastLevelDone();
                                }
                            }
                        }
                        
                        // Update max level reached
                        if ((level+1) > maxLevelReached) {
                            maxLevelReached = (byte) (level + 1);
                            MainGame.saveData(false, false);
                        }
                        
                    } else {
                        // A failed level shows its own target and leaves maxLevelReached
                        // unchanged.
                        MainGame.showLevelFailed(levelTargets[0][level]);
                    }
                    // A flawless pass does not save its best score here. State 7 saves it after
                    // adding the bonus.
                    if ((bestScores[level] < score && state != 7)) {
                      // save best score
                        bestScores[level] = score;
                        // The best score is saved whether or not the level was passed.
                        MainGame.saveData(false, false);
                    }
                }
                break;

            // ── state 6: result menu ─────────────────────────────────────────
            case 6:
                MainGame.updateResultPage(delta);
                break;

            // ── state 7: bonus for a level without misses ───────────────────
            case 7:
                // Adds the bonus once, on the first tick, before pauseTicks starts growing.
                if (pauseTicks == 0) {
                    score = score + perfectBonus;
                    GameScreen3.setScore(score);
                }
                pauseTicks += delta;
                // After more than 2000 units of delta, the same result page choice as in state 5
                // is made, now using the score with the bonus.
                if (pauseTicks > 2000) {
                    pauseTicks = 0;
                    state = 11;
                    if (bestScores[level] < score && (maxLevelReached - 1) > level) {
                        if (level < 14) {
                            MainGame.showLevelRecord(level, levelTargets[0][level+1], (maxLevelReached > level ? true : false));
                        } else {
                            MainGame.showLastLevelRecord(maxLevelReached > level);
                        }

                    } else {

                        if (level < 14) {
                            MainGame.startSessionWithTarget(level, levelTargets[0][level + 1]);
                        } else {
                            MainGame.showLastLevelDone();
                        }
                    }
                    // Saves the best score including the bonus, which state 5 skipped for this
                    // case.
                    if (bestScores[level] < score) {
                        // save best score
                        bestScores[level] = score;
                        MainGame.saveData(false, false);
                    }
                }
                break;

            // ── state 9: ready animation ─────────────────────────────────────
            case 9:
                // State 9 comes before the level intro animation whether it was entered from the
                // intro session or the picker.
                if (MainGame.updateCountdown(delta)) {
                    state = 3;
                    stateTicks = 0;
                }
                break;

            // ── state 10: overlay opened during play ─────────────────────────
            case 10:
                MainGame.updatePage(delta);
                break;

            // ── state 11: result animation ───────────────────────────────────
            case 11:
                // Returns false once the result animation ends; keys are then handled in state 6.
                if (!MainGame.updateResultPage(delta)) {
                    state = 6;
                }
                break;
        }
    }

    // =====================================================================
    // paint — called every frame
    // =====================================================================
    public final void paint(Graphics g) {
        // Background lines are drawn first in every state, beneath everything else.
        GameScreen3.drawLines(g);

        switch (state) {

            // ── state 1: intro ───────────────────────────────────────────────
            case 1:
                MainGame.paintSession(g);
                break;

            // ── state 2: level selection ─────────────────────────────────────
            case 2:
                MainGame.drawLevelPicker(g);
                break;

            // ── state 3: level intro animation ───────────────────────────────
            case 3:
                // Ticks 0–2 pick one of the three rows of layoutRects; later ticks show the full
                // image.
                if (stateTicks < 3) {
                    int frame = stateTicks;
                    GameScreen3.drawRegion(g, Sprites.getImage(94), 
                            layoutRects[frame][0], layoutRects[frame][1], 
                            layoutRects[frame][2], layoutRects[frame][3], 
                            0, 88, 165, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    // Drawn at (88, 165), the same centre as the word line in drawWord.
                    GameScreen3.drawImage(Sprites.getImage(32), 88, 165, Graphics.HCENTER | Graphics.VCENTER, g);
                }
                break;
            // ── state 4: PLAYING ─────────────────────────────────────────────
            case 4:
            // The result animation keeps the play scene under the result page.
            case 11:
                GameScreen3.drawImage(Sprites.getImage(32), 88, 165, Graphics.HCENTER | Graphics.VCENTER, g);

                drawWord(g);
                // trail above the falling letter
                if (selectedIndex != -1 && !letterPlaced && progress > trailRects[2][5]) {
                    // Slot x is 88 - 13 * length / 2 + index * 13 + 6, centring 13-pixel slots on
                    // x 88. Example: in a 6-letter word, slot 2 is at 88 - 39 + 26 + 6 = 81.
                    GameScreen3.drawRegion(g, Sprites.getImage(99),
                            trailRects[2][0], trailRects[2][1], trailRects[2][2], trailRects[2][3],
                            0, 88 - (13 * wordSlots.length / 2) + (selectedIndex * 13) + 6, 35 + trailRects[2][4] + ((progress - trailRects[2][3] - 9)), Graphics.TOP | Graphics.HCENTER
                    );
                }
                // draw the falling letter
                if (selectedIndex != -1 && !letterPlaced) {
                    // The same font choice drawWord uses for highlighted slots.
                    GameScreen3.selectFont(0, 1, -2);
                    // The letter blinks on ticks 0, 2 and 4 during the fall's start-up wait and is
                    // always shown from tick 6.
                    if (stateTicks % 2 == 0 || stateTicks > 5) {
                        GameScreen3.drawString(g, byteToChar(currentLetter) + "",
                            88 - (13 * wordSlots.length / 2) + (selectedIndex * 13) + 6, 35 + progress, Graphics.HCENTER | Graphics.VCENTER);
                    } 
                }
                // During the result animation the result page replaces the soft keys.
                if (state == 11) {
                    MainGame.drawResultPage(g);
                } else {
                    GameScreen3.drawSoftKeys(g, (byte) -1, (byte) 2);
                }
                GameScreen3.drawParticles(g);
                break;

            // ── state 5: time up ─────────────────────────────────────────────
            case 5:
                // The intro frames in reverse, driven by the countdown in update.
                if (stateTicks < 3) {
                    int frame = stateTicks;
                    GameScreen3.drawRegion(g, Sprites.getImage(94), 
                            layoutRects[frame][0], layoutRects[frame][1], 
                            layoutRects[frame][2], layoutRects[frame][3], 
                            0, 88, 165, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    GameScreen3.drawImage(Sprites.getImage(32), 88, 165, Graphics.HCENTER | Graphics.VCENTER, g);
                }
                break;

            // ── state 6: result menu ─────────────────────────────────────────
            case 6:
                MainGame.drawResultPage(g);
                break;

            // ── state 7: bonus for a level without misses ───────────────────
            case 7:
                // The bonus screen shows a button, hides both soft keys and keeps the finished
                // word visible.
                GameScreen3.drawButton(g, 39, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
                GameScreen3.drawSoftKeys(g, (byte) -1, (byte) -1);
                GameScreen3.drawImage(Sprites.getImage(32), 88, 165, Graphics.HCENTER | Graphics.VCENTER, g);
                drawWord(g);

                break;

            // ── state 9: ready animation ─────────────────────────────────────
            case 9:
                MainGame.drawCountdown(g);
                GameScreen3.drawLevel(g);
                GameScreen3.drawScore(g);
                break;

            // ── state 10: overlay ────────────────────────────────────────────
            case 10:
                MainGame.drawPage(g);
                break;

        }

        // The score, level and time bar are skipped while loading, in the intro and in the picker;
        // the time bar is also skipped in the result menu and the bonus screen.
        if (state != 0 && state != 1 && state != 2) {
            if (state != 6 && state != 7) {
                GameScreen3.drawTimeBar(g, timeLeft, levelTimes[level]);
            }
            GameScreen3.drawScore(g);
            GameScreen3.drawLevel(g);
        }
    }

    // =====================================================================
    // handleKey — routes key events by state
    // =====================================================================
    public final void handleKey(int key) {
        switch (state) {

            // Keys are ignored until loading finishes.
            case 0:
                break;    // still loading

            // ── state 1: route key to intro input handler ────────────────────
            case 1:
                MainGame.handleKey(key);
                break;

            // ── state 2: level selection ─────────────────────────────────────
            case 2:
                // A chosen level starts with the ready countdown (state 9) rather than going
                // straight to play.
                if (MainGame.handleLevelPickerKey(key)) {
                    beginLevel(MainGame.getCurrentIndex());
                    state = 4;
                    state = 9;
                }
                break;

            // ── state 4: PLAYING — key controls ──────────────────────────
            case 4:
                // 8192 opens the pause menu, and the same code closes the overlay in state 10.
                if (key == 8192) {
                    MainGame.openPauseMenu(317, 318, MainGame.gameState);
                }
                // open an overlay, returning to this state afterwards
                switch (MainGame.typedChar) {
                
                    case 35:
                        MainGame.showPage(317, false);
                        savedState = state; state = 10;
                        break;

                    case 42:
                        MainGame.showPage(318, true);
                        savedState = state; state = 10;
                        break;
                }

                {
                    // letter choice while a letter is falling
                    if (progress > 0) {
                        switch (MainGame.typedChar) {

                            // Typed char 48 is '0'. It also clears any pending letter.
                            case 48: // toggle fast drop
                                fastDrop = !fastDrop;
                                pendingLetterIndex = -1;
                                break;

                            // Typed chars 97–122 ('a'–'z') map to rows 2–27, that is char - 95.
                            // Example: 'c' (99) gives row 4, {'C', 'Ç'}.
                            case 97:
                                pendingLetterIndex = 2;
                                break;

                            case 98:
                                pendingLetterIndex = 3;
                                break;

                            case 99:
                                pendingLetterIndex = 4;
                                break;

                            case 100:
                                pendingLetterIndex = 5;
                                break;

                            case 101:
                                pendingLetterIndex = 6;
                                break;

                            case 102:
                                pendingLetterIndex = 7;
                                break;

                            case 103:
                                pendingLetterIndex = 8;
                                break;

                            case 104:
                                pendingLetterIndex = 9;
                                break;

                            case 105:
                                pendingLetterIndex = 10;
                                break;

                            case 106:
                                pendingLetterIndex = 11;
                                break;

                            case 107:
                                pendingLetterIndex = 12;
                                break;

                            case 108:
                                pendingLetterIndex = 13;
                                break;

                            case 109:
                                pendingLetterIndex = 14;
                                break;

                            case 110:
                                pendingLetterIndex = 15;
                                break;

                            case 111:
                                pendingLetterIndex = 16;
                                break;

                            case 112:
                                pendingLetterIndex = 17;
                                break;

                            case 113:
                                pendingLetterIndex = 18;
                                break;

                            case 114:
                                pendingLetterIndex = 19;
                                break;

                            case 115:
                                pendingLetterIndex = 20;
                                break;

                            case 116:
                                pendingLetterIndex = 21;
                                break;

                            case 117:
                                pendingLetterIndex = 22;
                                break;

                            case 118:
                                pendingLetterIndex = 23;
                                break;

                            case 119:
                                pendingLetterIndex = 24;
                                break;

                            case 120:
                                pendingLetterIndex = 25;
                                break;

                            case 121:
                                pendingLetterIndex = 26;
                                break;

                            case 122:
                                pendingLetterIndex = 27;
                                break;

                            // Any other typed char leaves the current letter unchanged.
                            default:
                                pendingLetterIndex = -1;
                        }
                        if (pendingLetterIndex != -1) {
                            // A different key starts at the row's first letter; the same key
                            // advances and wraps. Example: pressing 'e' five times gives 'E', 'Ê',
                            // 'É', 'È' and then 'E' again.
                            if (lastLetterIndex != pendingLetterIndex) {
                                cycleIndex = 0;
                            } else {
                                cycleIndex = (cycleIndex + 1) % accentVariants[lastLetterIndex].length;
                            }
                            lastLetterIndex = pendingLetterIndex;
                            pendingLetterIndex = -1;
                            // The char is narrowed to a byte for comparison with wordBytes.
                            // byteToChar turns it back into a char for display.
                            currentLetter = (byte) accentVariants[lastLetterIndex][cycleIndex];
                        }
                        // Leaves the whole state-4 case.
                        break;
                    }

                }
                break;

            // ── state 6: result menu (next/repeat/done) ──────────────────────
            case 6:
                // The result page returns 0 while the player is still navigating and 1–3 for the
                // choices.
                switch (MainGame.handleResultKey(key)) {
                    case 0:
                        break; // still navigating
                    case 1: // "Next level" 
                        MainGame.musicPlaying = false;
                        // "Next" after the last level wraps around to level 0.
                        if (level < 14) {
                            beginLevel(level + 1);
                        } else {
                            beginLevel(0);
                        }
                        // Next and repeat skip the ready countdown and go straight to the level
                        // intro animation.
                        state = 3; // intro animation
                        stateTicks = 0;
                        break;
                    case 2: // "Repeat level"
                        MainGame.musicPlaying = false;
                        beginLevel(level);
                        state = 3;
                        stateTicks = 0;
                        break;
                    case 3: // "Done" — menu
                        MainGame.musicPlaying = false;
                        MainGame.setScreen(38);
                        break;
                }
                break;

            // ── state 10: overlay ────────────────────────────────────────────
            case 10:
                // The overlay handles the key first. On 8192 the character images are released and
                // play resumes in the saved state.
                MainGame.handlePageKey(key);
                if (key == 8192) {
                    Sprites.releaseCharacterImages(true, true);
                    state = savedState;
                }
                break;
        }
    }

    // =====================================================================
    // release — called when switching away from this screen
    // =====================================================================
    public static void releaseImages() {
        // Static, so it can run with no instance; it releases the same eight ids that state 0
        // prepares.
        Sprites.releaseImage(74);
        Sprites.releaseImage(75);
        Sprites.releaseImage(97);
        Sprites.releaseImage(32);
        Sprites.releaseImage(77);
        Sprites.releaseImage(78);
        Sprites.releaseImage(94);
        Sprites.releaseImage(99);

    }

    // =====================================================================
    // pickWord — choose an unused word and hide some of its letters
    // =====================================================================
    private void pickWord() {
        // Resets the sweep counter so that the reveal of the next completed word starts from its
        // first letter.
        revealCount = 0;

        // Candidates are indices 0 to 23 + extraWords, so 0–28 or 0–27.
        int index = randomIndex(24 + extraWords);

        // Rejects words that are too short for the level's hidden count, or already used, marking
        // each rejected index as used. Once every candidate is used, all flags clear. Example:
        // with 3 hidden letters, a 3-letter word gives 3 - 3 = 0 < 2 and is rejected.
        while ((words[index].length() - hiddenCounts[level] >= 2) == false || usedWords[index]) {
            usedWords[index] = true;
            index = randomIndex(24 + extraWords);
            if (allWordsUsed()) {
                for(int i = 0; i < usedWords.length; i++) {
                    usedWords[i] = false;
                }
            }
        }
        usedWords[index] = true;
        // Two getBytes calls give two separate arrays, so hiding letters in wordSlots leaves
        // wordBytes intact.
        wordSlots = words[index].getBytes();
        wordBytes = words[index].getBytes(); // original letters stored in wordBytes

        // hide random letters until the level's count is reached
        while (countHidden() < hiddenCounts[level]) {
            wordSlots[randomIndex(wordSlots.length)] = -1;
        }

        // Resets the fall position so the new word does not start with the old letter's progress.
        progress = 0;
        // The bubble spread scales with word width. Example: 6 letters give 13 * 6 / 7 = 11 and 13
        // * 6 / 10 = 7.
        bubblePattern = new byte[][][]{
            {
                {
                    0, 0, 0
                }
            }, {
                {
                    0, 7, 2, (byte) (13 * wordSlots.length / (7)), 5
                },
                {
                    0, 7, 2, (byte) -(13 * wordSlots.length / (7)), 5
                },
                {
                    0, -7, 0, (byte) (13 * wordSlots.length / (10)), 5
                },
                {
                    0, -7, 0, (byte) -(13 * wordSlots.length / (10)), 5
                }
            }
        };
    }

    /**
     * Checks only the indices that randomIndex can return, not the whole usedWords array.
     */
    private boolean allWordsUsed() {
        for (int i = 0; i < 24 + extraWords; i++) {
            if (!usedWords[i]) {
                return false;
            }
        }
        return true;
    }

    // =====================================================================
    // pickFreeSlot — reset the falling letter and pick a random hidden slot
    // =====================================================================
    private int pickFreeSlot() {
        // Resets every per-letter field and returns a random hidden index. wordSlots must hold at
        // least one -1, since the loop below only ends when it draws one.
        pendingLetterIndex = -1;
        lastLetterIndex = -1;
        cycleIndex = 0;
        // Zeroing stateTicks restarts the fall's start-up wait and the letter blink.
        stateTicks = 0;
        letterPlaced = false;
        elapsed = 0;
        progress = 0;
        // '?' is shown as the falling letter until a key is pressed.
        currentLetter = (byte) '?';
        fastDrop = false;

        // Draws repeatedly until a hidden slot comes up.
        int freeSlot = randomIndex(wordSlots.length);
        while (wordSlots[freeSlot] != -1) {   // -1 = hidden
            freeSlot = randomIndex(wordSlots.length);
        }
        return freeSlot;
    }
    // =====================================================================
    // drawWord — render the word: hidden slots as "_", known letters as text
    // =====================================================================

    private int revealCount = 0;  // letters highlighted so far after a completed word

    /**
     * Lays out the word in 13-pixel slots centred on x 88 at y 165, the same positions paint uses
     * for the falling letter and trail.
     */
    private void drawWord(Graphics g) {
        for (int i = 0; i < wordSlots.length; i++) {
            // Every slot starts from the plain font; highlights switch it only for that slot.
            GameScreen3.selectFont(0, -1, -2);
            if (wordSlots[i] == -1) {
                // The hidden slot the letter is falling toward gets the highlighted font.
                if (i == selectedIndex) {
                    GameScreen3.selectFont(0, 1, -2);
                }
                GameScreen3.drawString(g, "_", 88 - (13 * wordSlots.length / 2) + (i * 13) + 6, 165, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                // highlight: sweep and blink after a completed word, blink on a placed letter
                if (i < revealCount && selectedIndex == -1 && stateTicks < (wordSlots.length + 2)
                     || selectedIndex == -1 && stateTicks > wordSlots.length
                             && stateTicks % 6 < 3
                     || letterPlaced && stateTicks % 6 < 3 && i == selectedIndex) {
                    // Highlighted in three cases: the reveal sweep, blinking after a completed
                    // word, or blinking of a just-placed letter. Example: for a 5-letter word,
                    // letters before revealCount light up while stateTicks is under 7, and from
                    // tick 6 every letter is lit for 3 of each 6 ticks.
                    GameScreen3.selectFont(0, 1, -2);
                }

                // frame around the placed letter
                if (letterPlaced && i == selectedIndex) {
                    // Frames the placed letter with the 15x15 rect at (0, 18) of image 99, centred
                    // on its slot.
                    GameScreen3.drawRegion(g, Sprites.getImage(99),
                            0, 18, 15, 15,
                            0, 88 - (13 * wordSlots.length / 2) + (selectedIndex * 13) + 6, 165, Graphics.HCENTER | Graphics.VCENTER);
                }
                GameScreen3.drawString(g, byteToChar(wordSlots[i]) + "", 88 - (13 * wordSlots.length / 2) + (i * 13) + 6, 165, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // Grows once per drawWord call while the word is complete, so the sweep follows the paint
        // rate rather than update ticks.
        if (selectedIndex == -1) {
            revealCount++;
        }
    }

    // =====================================================================
    // byteToChar — convert stored byte (signed) to displayable char
    // =====================================================================
    private static char byteToChar(byte b) {
        // Positive bytes are returned as they are. Other values get 256 added, so -55 becomes 201,
        // undoing the byte cast made in handleKey.
        if (b > 0) {
            return (char) b;
        }
        return (char) ((short) b + 256);
    }


    // =====================================================================
    // randomIndex — random integer 0..count-1
    // =====================================================================
    private static int randomIndex(int count) {
        // The mask clears the sign bit so the remainder is never negative. count must be at least
        // 1; 0 makes the remainder divide by zero. Example: 29 gives 0 to 28.
        return 0 + (Config.random.nextInt() & 0x7fffffff) % (count - 1 + 1);
    }

    // =====================================================================
    // countHidden — count hidden slots of the word
    // =====================================================================
    private int countHidden() {
        // Used by pickWord's hiding loop and after each correct landing to detect a completed
        // word.
        int count = 0;
        for (int i = 0; i < wordSlots.length; i++) {
            if (wordSlots[i] == -1) {
                count++;
            }
        }
        return count;
    }
}
