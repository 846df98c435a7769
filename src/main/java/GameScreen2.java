/*
 * Runs a timed lane game in which words and symbols scroll from the right edge toward fixed
 * reference marks, and the player presses a lane key while an item sits in that lane's hit window.
 * update, paint and handleKey all switch on one shared state: load, then the tutorial or the level
 * picker, then the countdown, play, an optional bonus, a fade-out and the result page. On load the
 * level table is read once from a resource, and the names entered on the intro screen are turned
 * into labels. startLevel rebuilds all per-level arrays before play, and finishLevel records best
 * scores and unlocks later levels.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 {

    /**
     * Read once on load; added to the score for each valid word that is hit.
     */
    private byte pointsPerHit;

    /**
     * Extra score added once when a cleared level had no miss and no wrong hit.
     */
    private byte bonusStep;

    /**
     * Levels whose index is below this value use one lane.
     */
    private byte easyLevels;

    /**
     * Levels from easyLevels up to, but not including, this index use two lanes and later ones use
     * three, so this value is a level index and not a count.
     */
    private byte mediumLevels;

    /**
     * Only rows 0 to 2 are filled on load: row 0 is the scroll speed, row 1 is the hit window
     * multiplier and row 2 is the level length in seconds, with one column per level.
     */
    private byte[][] levelParams = new byte[5][15];

    /**
     * Row 0 is how many items a level spawns and row 1 is how many of them are valid words;
     * startLevel needs row 1 to be no larger than row 0, or its free-slot search never ends.
     */
    private short[][] levelCounts = new short[2][15];

    /**
     * Score a level must reach to count as cleared; the next level's value is also passed to the
     * result screens.
     */
    private short[] levelTargets = new short[15];

    /**
     * Highest level index reached so far; it is static, so it outlives this instance, and
     * finishLevel only ever raises it.
     */
    public static byte unlockedLevel = 0;

    private int state = 0;

    private static final byte STATE_LOAD = 0;

    private static final byte STATE_TUTORIAL = 1;

    private static final byte STATE_LEVEL_CHOICE = 2;

    private static final byte STATE_START_LEVEL = 3;

    private static final byte STATE_GAME = 4;

    private static final byte STATE_BONUS = 5;

    private static final byte STATE_RESULT = 6;

    private static final byte STATE_INFO_PAGE = 7;

    private static final byte STATE_COUNTDOWN = 8;

    private static final byte STATE_END_FADE_OUT = 9;

    /**
     * Milliseconds a hit item stays in place before it is removed; it is also the start value of
     * the lane's blinking feedback.
     */
    private static final short HIT_SHOW_TIMER = 500;

    private byte currentLevel;

    private int score;

    private byte laneCount;

    /**
     * Remaining level time in ms during play, reused as the bonus display countdown; paint also
     * derives the icon animation frame from it.
     */
    private int timer;

    /**
     * Pixels an item moves per 65 ms of elapsed time.
     */
    private short scrollSpeed;

    /**
     * Pixels moved in the latest update, computed as scrollSpeed*delta*100/65/100; for speed 4 and
     * delta 100 that is 40000/65=615, then 615/100=6. handleKey reuses it to size the hit window.
     */
    private short scrollStep;

    /**
     * Multiplier on scrollStep that gives the width of the hit window in pixels.
     */
    private byte hitWindow;

    /**
     * Lane that receives the next spawned item.
     */
    private byte activeLane;

    /**
     * Milliseconds until the next spawn; it is decreased by delta and increased by spawnStep after
     * each spawn.
     */
    private int spawnTimer;

    /**
     * Y of lane 0's top edge; lane i starts at laneTop + i*(LANE_HEIGHT+laneGap).
     */
    private int laneTop;

    private int laneGap;

    private byte selectedLane;

    /**
     * Stays true only while no valid word has scrolled off and no symbol was hit; it decides
     * whether the bonus is given.
     */
    private boolean perfect;

    /**
     * Number of live rows per lane in items; rows at or past this count are ignored.
     */
    private byte[] itemCounts;

    /**
     * Per lane, up to three rows of {type, x, hit time, text width}. Type 0-23 is a word text,
     * 24-28 is a label and 29 and up is a symbol to avoid. A hit time of 0 means the item has not
     * been hit yet.
     */
    private short[][][] items;

    /**
     * Per-frame flag set by update or handleKey and cleared by paint after it draws the reference
     * mark.
     */
    private boolean[] laneHit;

    /**
     * Above 0, blinking feedback for a correct hit; 0, the pressed reference frame after a key
     * press that hit nothing; negative, no special frame, as after a wrong symbol.
     */
    private short[] laneTimers;

    /**
     * Five uppercase strings taken from the intro screen; item types 24-28 show labels[type-24].
     */
    private String[] labels;

    /**
     * Used only on level 0 and null otherwise; it marks lanes whose badge should be drawn
     * highlighted.
     */
    private boolean[] laneHighlight;

    private byte frameIndex;

    /**
     * Each row is {type row in obstacleTypes, x, y}.
     */
    private int[][] obstacles;

    /**
     * One entry per item the level spawns; true means that spawn is a valid word.
     */
    private boolean[] validSlots;

    /**
     * Index of the next validSlots entry to use; it advances by one per spawn.
     */
    private short slotCursor;

    /**
     * Time in ms an item needs to cross about 176 pixels; no item spawns once the remaining time
     * drops to this value.
     */
    private int spawnInterval;

    /**
     * Gap in ms between spawns, so that the level's item count fits into the time before spawning
     * stops.
     */
    private int spawnStep;

    /**
     * Best score per level index, written by finishLevel before it saves.
     */
    public static int[] bestScores = new int[15];

    /**
     * Passed unchanged to GameScreen3.addParticles each time a valid word is hit.
     */
    private final byte[][][] bubblePattern = {
            {{0, 0, 0}},
            {{11, -3, 0}, {3, 9, 1}, {2, 40, 0}},
            {{12, 31, 2}, {12, 45, 0}},
            {{24, 9, 2}, {32, 33, 2}}
    };

    /**
     * Rows of {source x, width, height} of the icon frames in image 89; each source x equals the
     * previous x plus its width (0+15=15, 15+16=31), so the frames lie side by side in one strip.
     */
    private final byte[][] frameBounds = {
            {0, 15, 17},
            {15, 16, 19},
            {31, 19, 20},
            {50, 17, 22},
            {67, 17, 18},
            {84, 17, 17}
    };

    /**
     * Rows of {source x, source y, width, height, pixels moved per update} for the background
     * obstacles in image 87.
     */
    private final short[][] obstacleTypes = {
            {0, 0, 230, 29, 2},
            {0, 29, 115, 15, 2},
            {115, 37, 59, 7, 1},
    };

    /**
     * True until the first level is cleared; it sends the load step into the tutorial and shows
     * the hint box during play.
     */
    public static boolean tutorialPending = true;

    public GameScreen2() {
        GameScreen3.setLines(new int[]{85});
        GameScreen3.caption = Config.getString(58);
    }

    /**
     * Advances the current state by delta milliseconds; play runs only in STATE_GAME and
     * STATE_BONUS, and the other states hand the frame to MainGame screens.
     */
    public void update(long delta) {
        switch (state) {
            case STATE_LOAD:
                // The whole load step runs within one update call and then always leaves
                // STATE_LOAD.
                MainGame.showTip(11);

                // Carrega os sprites
                Sprites.prepareImage(74);
                Sprites.prepareImage(75);
                Sprites.prepareImage(85);
                Sprites.prepareImage(87);
                Sprites.prepareImage(89);
                Sprites.prepareImage(88);
                Sprites.prepareImage(86);
                Sprites.prepareImage(97);
                Sprites.prepareImage(77);
                Sprites.prepareImage(78);

                // Ativa recurso
                Config.cacheFont(1);
                GameScreen3.loadFonts();

                // Carrega dados do jogo
                MainGame.openResource("/fastwords.ld");
                // These reads must follow the byte order of the resource exactly: four single
                // bytes, then three byte rows and three short rows of 15 values each.
                pointsPerHit = MainGame.readByte();
                bonusStep = MainGame.readByte();
                easyLevels = MainGame.readByte();
                mediumLevels = MainGame.readByte();
                MainGame.readBytes(levelParams[0]);
                MainGame.readBytes(levelParams[1]);
                MainGame.readBytes(levelParams[2]);
                MainGame.readShorts(levelCounts[0]);
                MainGame.readShorts(levelCounts[1]);
                MainGame.readShorts(levelTargets);
                MainGame.closeResource();

                // Estado geral
                MainGame.updateTip();

                // Palavras
                String[] words = IntroScreen.getEnteredTexts();
                // The order of these labels fixes which item types 24-28 show which text.
                labels = new String[5];
                labels[0] = words[0].toUpperCase();
                labels[1] = words[1].toUpperCase();
                labels[2] = Config.getString(IntroScreen.getColourId()).toUpperCase();
                labels[3] = Config.getString(IntroScreen.getPastimeId()).toUpperCase();
                labels[4] = words[2].toUpperCase();

                // An empty third entry falls back to the first word, so no label is drawn blank.
                if (labels[4].length() == 0) {
                    labels[4] = labels[0];
                }

                // Obstáculos
                obstacles = new int[3 + (Config.random.nextInt() & 0x7fffffff) % 3][3];
                for (byte i = 0; i < obstacles.length; i++) {
                    obstacles[i][0] = 0 + (Config.random.nextInt() & 0x7fffffff) % 3;
                    obstacles[i][1] = 0 + (Config.random.nextInt() & 0x7fffffff) % (Config.screenWidth - 1 + 1);
                    // y lies from 29 to 186 minus the height; for type 0 (height 29) the range
                    // size is 187-29-1-29+1 = 129, so y runs 29..157 and the bottom edge stays
                    // above 187.
                    obstacles[i][2] = 29 + (Config.random.nextInt() & 0x7fffffff) % (187 - obstacleTypes[obstacles[i][0]][3] - 1 - 29 + 1);
                }

                // Inicializa contagem
                MainGame.startCountdown();

                // The countdown is started here for both branches, but STATE_COUNTDOWN only runs
                // after the tutorial or the picker has finished.
                if (tutorialPending) {
                    // Entra no tutorial
                    MainGame.startSessionWithIntro(108, 311, 312);
                    MainGame.setIcons(false, true, false);
                    state = STATE_TUTORIAL;
                }
                // Tutorial já exibido
                else {
                    // The picker and its key handling decide the level; handleKey moves on once a
                    // level is chosen.
                    MainGame.startLevelPicker((byte) (unlockedLevel + 1));
                    state = STATE_LEVEL_CHOICE;
                }
                break;
            case STATE_TUTORIAL:
                // updateSession returning true ends the tutorial, and the countdown starts level 0.
                if (MainGame.updateSession(delta)) {
                    // Libera recursos do tutorial
                    MainGame.closeSession();

                    // Inicializa o jogo
                    startLevel((byte) 0);
                    state = STATE_COUNTDOWN;
                }
                break;
            case STATE_LEVEL_CHOICE:
                // Executa introdução
                MainGame.updateLevelPicker(delta);
                break;
            case STATE_START_LEVEL:
                // Inicializa o jogo
                startLevel((byte) 0);

                break;
            case STATE_GAME:
                // Verifica se o tempo acabou
                if (timer <= 0) {
                    // Clamped to zero so the end states and the time bar never work with a
                    // negative remaining time.
                    timer = 0;

                    // Pontuação abaixo do alvo
                    if (score < levelTargets[currentLevel]) {
                        // A failed level goes straight to the fade-out, without finishLevel, so no
                        // best score is saved and nothing is unlocked.
                        MainGame.showLevelFailed(levelTargets[currentLevel]);
                        state = STATE_END_FADE_OUT;
                    }
                    // Completou o alvo
                    else {
                        // Desativa o tutorial
                        if (tutorialPending) {
                            // The tutorial flag is cleared and saved only after a level is
                            // cleared, so a failed first attempt shows the tutorial again next
                            // time.
                            tutorialPending = false;
                            MainGame.saveData(false, false);
                        }

                        // Pontua bônus
                        if (perfect) {
                            // The bonus is added before finishLevel runs, so it counts toward the
                            // best score; the 2000 ms timer only delays the result screen.
                            setScore(score + bonusStep);
                            timer = 2000;
                            state = STATE_BONUS;
                        }
                        // Sem bônus
                        else {
                            finishLevel();
                        }
                    }

                    break;
                }

                // Atualiza obstáculos
                for (byte i = 0; i < obstacles.length; i++) {
                    // Obstacles move a fixed number of pixels per update, not per elapsed time,
                    // unlike the items.
                    obstacles[i][1] += +obstacleTypes[obstacles[i][0]][4];
                    if (obstacles[i][1] > Config.screenWidth) {
                        // The new type is picked before x, so the obstacle starts exactly its own
                        // width off the left edge.
                        obstacles[i][0] = 0 + (Config.random.nextInt() & 0x7fffffff) % 3;
                        obstacles[i][1] = -obstacleTypes[obstacles[i][0]][2];
                        obstacles[i][2] = 29 + (Config.random.nextInt() & 0x7fffffff) % (187 - obstacleTypes[obstacles[i][0]][3] - 1 - 29 + 1);
                    }
                }

                // Tempo do proximo item atingiu limite
                if (spawnTimer <= 0 && timer > spawnInterval) {
                    // Muda de faixa
                    switch (laneCount) {
                        case 2: // Duas faixas
                            // Two lanes: either lane is chosen at random, so the same lane can
                            // repeat.
                            activeLane = (byte) ((0 + (Config.random.nextInt() & 0x7fffffff) % 2));
                            break;
                        case 3: // Três faixas
                            // Three lanes: adds 1 or 2 to the current lane modulo 3, so the lane
                            // always changes; from lane 2, (3 or 4) % 3 gives lane 0 or 1.
                            activeLane = (byte) ((((activeLane + 1) + ((Config.random.nextInt() & 0x7fffffff) % ((activeLane + laneCount - 1) - (activeLane + 1) + 1))) % laneCount));
                            break;
                    }

                    // Slot sorteado: palavra válida
                    if (validSlots[slotCursor++]) {
                        // Writes into the lane's next free row; each lane has three rows, and
                        // valid spawns get types 0-28, which covers both word texts and labels.
                        items[activeLane][itemCounts[activeLane]][0] = (short) (0 + (Config.random.nextInt() & 0x7fffffff) % 29);
                    }
                    // Símbolo a evitar
                    else {
                        // Symbols get types 29-52, which any key press on them punishes.
                        items[activeLane][itemCounts[activeLane]][0] = (short) (29 + (Config.random.nextInt() & 0x7fffffff) % 24);
                    }

                    // Posiciona item
                    items[activeLane][itemCounts[activeLane]][1] = (short) Config.screenWidth;
                    // A hit time of 0 marks the item as live and moving.
                    items[activeLane][itemCounts[activeLane]][2] = 0;

                    // The font is selected before the width is measured, so the width matches what
                    // paint draws with the same font.
                    GameScreen3.selectFontDefaultColor(1);

                    // Largura do texto do item
                    if (items[activeLane][itemCounts[activeLane]][0] < 24) {
                        // The width is stored once at spawn and used both for the off-screen test
                        // and for tiling the label in paint.
                        items[activeLane][itemCounts[activeLane]][3] = (short) Config.getItemWidth(138 + items[activeLane][itemCounts[activeLane]][0]);
                    }
                    // Rótulo
                    else if (items[activeLane][itemCounts[activeLane]][0] < 29) {
                        items[activeLane][itemCounts[activeLane]][3] = (short) Config.textWidth(Config.prepareText(labels[items[activeLane][itemCounts[activeLane]][0] - 24]));
                    }
                    // Símbolo extra
                    else {
                        items[activeLane][itemCounts[activeLane]][3] = (short) Config.getItemWidth(162 + items[activeLane][itemCounts[activeLane]][0] - 29);
                    }

                    // Conta o item
                    itemCounts[activeLane]++;

                    // Atualiza temporizador
                    spawnTimer += spawnStep;
                } else {
                    // Atualiza temporizador
                    spawnTimer -= delta;
                }

                // Calcula o deslocamento
                scrollStep = (short) ((scrollSpeed * delta * 100L / 65L) / 100L);

                // Atualiza os itens
                for (byte i = 0; i < laneCount; i++) {
                    // Limpa dica de botão
                    if (currentLevel == 0) {
                        // Cleared every update, so on level 0 a badge stays highlighted only while
                        // a valid word is inside that lane's window.
                        laneHighlight[i] = false;
                    }

                    // Percorre itens da faixa
                    for (byte j = 0; j < itemCounts[i]; j++) {
                        // Item não atingido
                        if (items[i][j][2] == 0) {
                            // Atualiza posição do item
                            items[i][j][1] -= scrollStep;

                            // Item saiu da tela
                            if (items[i][j][1] < -(items[i][j][3] + 66)) {
                                // Penaliza
                                if (items[i][j][0] < 29) {
                                    // Only a missed valid word costs the bonus; symbols may scroll
                                    // past freely.
                                    perfect = false;
                                }

                                // Exclui
                                removeItem(i, j);
                                // removeItem shifted the next item into index j, so j is stepped
                                // back to process it in the next pass.
                                j--;
                            }
                            // Item na área de acerto
                            else if (currentLevel == 0 && items[i][j][0] < 29) {
                                // Same window as handleKey: with scrollStep 4 and hitWindow 3, x
                                // from 11 through 22 counts as in range.
                                if ((items[i][j][1] >= 11) && (items[i][j][1] - 11 < scrollStep * hitWindow)) {
                                    laneHighlight[i] = true;
                                }
                            }
                        }
                        // Item atingido
                        else {
                            // Tempo de exibição esgotado
                            if (items[i][j][2] >= HIT_SHOW_TIMER) {
                                // Removed once it has been shown for HIT_SHOW_TIMER ms; hit items
                                // no longer move, because only items with hit time 0 are shifted.
                                removeItem(i, j);
                                j--;
                            }
                            // Incrementa temporizador
                            else {
                                // Faixa atingida
                                laneHit[i] = true;
                                // Hit time grows by delta each update until it reaches
                                // HIT_SHOW_TIMER.
                                items[i][j][2] += delta;

                                // Decrementa temporizador de acerto
                                if (laneTimers[i] > 0) {
                                    // Counts down once per displayed hit item in the lane, so the
                                    // feedback only runs while a hit item is still shown.
                                    laneTimers[i] -= delta;
                                    // Evita parar exatamente em zero
                                    if (laneTimers[i] == 0) {
                                        // Skipping exact zero keeps the end of a correct hit's
                                        // feedback from showing the pressed-with-no-item frame,
                                        // which paint reserves for laneTimers == 0.
                                        laneTimers[i]--;
                                    }
                                }
                            }
                        }
                    }
                }

                // Atualiza as bolhas de acerto
                GameScreen3.updateParticles();

                // Atualiza o tempo restante
                timer -= delta;
                break;
            case STATE_BONUS:
                // Atualiza tempo para pontuar
                timer -= delta;

                // Abre tela de resultados
                if (timer <= 0) {
                    // Clamped before finishLevel so paint draws the following states with zero
                    // time left.
                    timer = 0;
                    finishLevel();

                    break;
                }
                break;
            case STATE_RESULT:
                // Transição
                MainGame.updateResultPage(delta);
                break;
            case STATE_INFO_PAGE:
                // Transição
                MainGame.updatePage(delta);
                break;
            case STATE_COUNTDOWN:
                // Executa efeito da imagem
                if (MainGame.updateCountdown(delta)) {
                    // Play begins only after the countdown reports it is done.
                    state = STATE_GAME;
                }
                break;
            case STATE_END_FADE_OUT:
                // Transição
                if (!MainGame.updateResultPage(delta)) {
                    // Termina o jogo
                    state = STATE_RESULT;
                }
                break;
        }
    }

    /**
     * Draws the frame for the current state; the play view is shared by STATE_GAME, STATE_BONUS
     * and STATE_END_FADE_OUT, with a different overlay for each.
     */
    public void paint(Graphics g) {
        GameScreen3.resetClip(g);
        GameScreen3.drawLines(g);

        switch (state) {
            case STATE_TUTORIAL:
                // Tutorial
                MainGame.paintSession(g);
                break;
            case STATE_LEVEL_CHOICE:
                // Logo
                MainGame.drawLevelPicker(g);
                break;
            case STATE_GAME:
            case STATE_BONUS:
            case STATE_END_FADE_OUT: {
                // Pinta trilha de itens
                g.setColor(3642587);
                // The track covers y 29 to 187, the same band the obstacle y range is built for,
                // widened by twice the vertical offset.
                g.fillRect(0, 29, Config.screenWidth, 158 + (GameScreen3.offsetY << 1));

                // Limita área de desenho
                g.setClip(0, 29, Config.screenWidth, Config.screenHeight);

                // Para cada obstáculo
                for (byte i = 0; i < obstacles.length; i++) {
                    // The clip set just before keeps obstacles from drawing above y 29.
                    GameScreen3.drawRegion(g, Sprites.getImage(87),
                            obstacleTypes[obstacles[i][0]][0],
                            obstacleTypes[obstacles[i][0]][1],
                            obstacleTypes[obstacles[i][0]][2],
                            obstacleTypes[obstacles[i][0]][3],
                            0,
                            obstacles[i][1],
                            obstacles[i][2],
                            Graphics.LEFT | Graphics.TOP
                    );
                }

                // Para cada faixa
                for (byte i = 0; i < laneCount; i++) {
                    // Para cada item
                    for (byte j = 0; j < itemCounts[i]; j++) {
                        // Lanes start at 86 for one lane, at 42/86/130 for three (top
                        // 29+(158-132)/2=42, gap 0) and at 42/130 for two (gap 44), so two lanes
                        // use the outer three-lane positions.
                        short y = (short) (laneTop + i * (LANE_HEIGHT + laneGap) + 20);
                        short type = items[i][j][0];
                        short x = items[i][j][1];
                        short hitTime = items[i][j][2];
                        short width = items[i][j][3];

                        // Caixa simples ou atingida
                        GameScreen3.drawRegion(g, Sprites.getImage(85),
                                hitTime > 0 ? 30 : 0, 0, 30, 23, 0,
                                x,
                                y,
                                Graphics.LEFT | Graphics.TOP
                        );

                        // Início do rótulo
                        short labelX = (short) (x + 28);
                        // The label strip sits 3 pixels below the item box.
                        short labelY = (short) (y + 3);
                        GameScreen3.drawRegion(g, Sprites.getImage(88), 0, 0, 28, 16, 0, labelX, labelY, Graphics.LEFT | Graphics.TOP);
                        // Text starts 14 pixels into the 28-pixel start piece of the label.
                        int textX = labelX + 14;

                        // Meio do rótulo, conforme a largura do texto
                        short endX = (short) GameScreen3.tileHorizontal(g, Sprites.getImage(88), 48, 0, 32, 16, (short) (labelX + 28), labelY, width - 22, Graphics.LEFT | Graphics.TOP);

                        // Fim do rótulo
                        GameScreen3.drawRegion(g, Sprites.getImage(88), 29, 0, 18, 16, 0, endX, labelY, Graphics.LEFT | Graphics.TOP);
                        // The animated icon follows the 18-pixel end piece.
                        short iconX = (short) (endX + 18);

                        // Counts frames 5 down to 0 as timer falls by 65 ms per step; at timer
                        // 130, 130/65=2 gives frame 3.
                        frameIndex = (byte) (frameBounds.length - 1 - ((timer / 65) % frameBounds.length));
                        // A negative timer left by the last update gives a negative remainder,
                        // e.g. -1 → 5-(-1)=6, which this clamps to the last frame.
                        if (frameIndex >= frameBounds.length) {
                            frameIndex = 5;
                        }
                        if (frameIndex < 0) {
                            frameIndex = 0;
                        }

                        GameScreen3.drawRegion(g, Sprites.getImage(89),
                                frameBounds[frameIndex][0], 0, frameBounds[frameIndex][1], frameBounds[frameIndex][2], 0,
                                iconX,
                                labelY,
                                Graphics.LEFT | Graphics.TOP
                        );

                        short textY = (short) (labelY - 1);
                        GameScreen3.selectFontDefaultColor(1);

                        // Item é uma palavra
                        if (type < 24) {
                            // The text id is the type plus 138, the same id used to measure the
                            // width at spawn.
                            GameScreen3.drawText(g, type + 138, textX, textY, Graphics.LEFT | Graphics.TOP);
                        }
                        // Rótulo
                        else if (type < 29) {
                            GameScreen3.drawString(g, labels[type - 24], textX, textY, Graphics.LEFT | Graphics.TOP);
                        }
                        // Símbolo extra
                        else {
                            // Symbols use text ids from 162 upward.
                            GameScreen3.drawText(g, 162 + (type - 29), textX, textY, Graphics.LEFT | Graphics.TOP);
                        }

                        // Restaura área de desenho
                        g.setClip(0, 29, Config.screenWidth, Config.screenHeight);

                        // Pinta bolhas
                        GameScreen3.drawParticles(g);
                    }
                }

                // Pinta referências
                for (byte i = 0; i < laneCount; i++) {
                    // Referência
                    GameScreen3.drawRegion(g, Sprites.getImage(86),
                            (laneHit[i] && laneTimers[i] == 0 ? 28 : 0),
                            0, 28, 28, 0,
                            9,
                            laneTop + i * (LANE_HEIGHT + laneGap) + 17,
                            Graphics.LEFT | Graphics.TOP
                    );

                    // Hit positivo
                    if (laneTimers[i] > 0 && laneTimers[i] / 65 % 2 == 1) {
                        // Blinks every 65 ms while feedback runs: 500/65=7 is odd, so the mark is
                        // shown, while 450/65=6 is even, so it is hidden.
                        GameScreen3.drawRegion(g, Sprites.getImage(86),
                                58, 0, 34, 32, 0,
                                6,
                                laneTop + i * (LANE_HEIGHT + laneGap) + 17 - 2,
                                Graphics.LEFT | Graphics.TOP
                        );
                    }

                    // Limpa marca de acionamento
                    laneHit[i] = false;

                    // Desenha botões
                    if (currentLevel < 3) {
                        // Badges show the digit for each lane: 4 for the single lane, 1 and 7 for
                        // two lanes, and 1, 4, 7 for three lanes; they are drawn only on the first
                        // three levels.
                        byte buttonId = 0;
                        switch (laneCount) {
                            case 1: // Uma
                                buttonId = 4;
                                break;
                            case 2: // Duas
                                buttonId = (byte) (i == 0 ? 1 : 7);
                                break;
                            case 3: // 1, 4 ou 7
                                buttonId = (byte) ((i * 3) + 1);
                                break;
                        }

                        // The && only reads laneHighlight on level 0, the only level where it is
                        // not null.
                        GameScreen3.drawDigitBadge(g, buttonId, 39, laneTop + i * (LANE_HEIGHT + laneGap) - 1, Graphics.LEFT | Graphics.TOP, currentLevel == 0 && laneHighlight[i]);
                    }
                }

                // Mostra hint
                if (tutorialPending) {
                    GameScreen3.selectFontDefaultColor(1);
                    // The hint box shows until the first level is cleared.
                    GameScreen3.drawTextBox(g, 313, 0, 40, 176, 204, 0, Graphics.HCENTER | Graphics.TOP);
                }

                // Pinta cronômetro e pontuação
                GameScreen3.resetClip(g);
                GameScreen3.drawLevel(g);
                GameScreen3.drawScore(g);

                // Pinta indicador e resultado
                if (state == STATE_BONUS) {
                    // During the bonus, the soft keys are passed -1 for both sides and a button
                    // image is drawn in the centre.
                    GameScreen3.drawSoftKeys(g, (byte) -1, (byte) -1);

                    GameScreen3.drawButton(g, 39, 88, 93, Graphics.HCENTER | Graphics.VCENTER);
                } else if (state == STATE_END_FADE_OUT) {
                    // Transição
                    MainGame.drawResultPage(g);
                } else {
                    // During play, the right soft key is passed 2, and the time bar is drawn
                    // against the level's full length in ms.
                    GameScreen3.drawSoftKeys(g, (byte) -1, (byte) 2);

                    // Temporizador
                    GameScreen3.drawTimeBar(g, timer, levelParams[2][currentLevel] * 1000);
                }
            }
            // The break sits after the block, so the three play states share all of the drawing
            // above.
            break;
            case STATE_RESULT:
                // Transição
                MainGame.drawResultPage(g);

                // Pinta cronômetro e pontuação
                GameScreen3.drawLevel(g);
                GameScreen3.drawScore(g);
                break;
            case STATE_INFO_PAGE:
                // Loading
                MainGame.drawPage(g);
                break;
            case STATE_COUNTDOWN:
                MainGame.drawCountdown(g);

                // Pinta cronômetro e pontuação
                GameScreen3.drawLevel(g);
                GameScreen3.drawScore(g);
                break;
        }
    }

    /**
     * Routes a key to the current state; in play, key codes 2, 16 and 128 choose a lane and then
     * try to hit the earliest item in that lane's window.
     */
    public void handleKey(int key) {
        switch (state) {
            case STATE_LOAD:
                break;
            case STATE_TUTORIAL: // Tutorial
                MainGame.handleKey(key);
                break;
            case STATE_LEVEL_CHOICE: // Introdução
                // Termina
                if (MainGame.handleLevelPickerKey(key)) {
                    // The chosen level is set up, but control goes to STATE_COUNTDOWN, which runs the
                    // countdown first. startLevel's own STATE_GAME is overridden.
                    startLevel(MainGame.getCurrentIndex());
                    state = STATE_COUNTDOWN;
                }
                break;
            case STATE_START_LEVEL:
                break;
            case STATE_GAME:
                switch (key) {
                    case 2:
                        switch (laneCount) {
                            case 1:
                                // With one lane, only key 16 hits; the other lane keys are
                                // ignored.
                                return;
                            case 2:
                            case 3:
                                // Key 2 picks lane 0 whenever there are two or three lanes.
                                selectedLane = 0;
                                break;
                        }
                        break;
                    case 16:
                        switch (laneCount) {
                            case 1:
                                // Key 16 is the only lane key for a single lane and the middle
                                // lane for three.
                                selectedLane = 0;
                                break;
                            case 2:
                                // With two lanes, key 16 does nothing.
                                return;
                            case 3:
                                selectedLane = 1;
                                break;
                        }
                        break;
                    case 128:
                        switch (laneCount) {
                            case 1:
                                return;
                            case 2:
                                // Key 128 picks the last lane: lane 1 of two, lane 2 of three.
                                selectedLane = 1;
                                break;
                            case 3:
                                selectedLane = 2;
                                break;
                        }
                        break;
                    case 1024: {
                        // Opens info page 311, the first of the ids also given to the tutorial
                        // session; play is held in STATE_INFO_PAGE until key 8192 returns.
                        MainGame.showPage(311, false);
                        state = STATE_INFO_PAGE;
                    }
                    return;
                    case 2048: {
                        MainGame.showPage(312, true);
                        state = STATE_INFO_PAGE;
                    }
                    return;
                    case 8192:
                        // After opening the pause menu, control falls through to default and
                        // returns without a hit test.
                        MainGame.openPauseMenu(311, 312, MainGame.gameState);
                    default:
                        return;
                }

                // Procura item na área de acerto da faixa
                for (byte i = 0; i < itemCounts[selectedLane]; i++) {
                    // Item não foi atingido e está na referência
                    if (items[selectedLane][i][2] == 0 && items[selectedLane][i][1] >= 11
                            && items[selectedLane][i][1] - 11 < scrollStep * hitWindow) {
                        // Faixa atingida
                        laneHit[selectedLane] = true;

                        // Alinha item à referência e marca como atingido
                        items[selectedLane][i][1] = 11;
                        // The item snaps to x 11 and gets hit time 1, so update stops moving it
                        // and starts its display timer.
                        items[selectedLane][i][2] = 1;

                        // Palavra válida
                        if (items[selectedLane][i][0] < 29) {
                            // Remove dica de botão
                            if (currentLevel == 0) {
                                // The hint is dropped as soon as the word is hit, before the next
                                // update would clear it.
                                laneHighlight[selectedLane] = false;
                            }

                            // Cria bolha
                            GameScreen3.addParticles(bubblePattern, items[selectedLane][i][1] + 28, laneTop + selectedLane * (LANE_HEIGHT + laneGap) + 20);

                            // Mostra feedback
                            laneTimers[selectedLane] = HIT_SHOW_TIMER;
                            // A valid hit starts the blinking feedback at HIT_SHOW_TIMER and adds
                            // pointsPerHit.
                            setScore(score + pointsPerHit);
                        }
                        // Símbolo errado
                        else {
                            // -1 keeps the reference in its normal frame and stops any feedback
                            // already running.
                            laneTimers[selectedLane] = -1;

                            // Perde o bônus
                            perfect = false;
                        }

                        // Encerra loop
                        return;
                    }
                }

                // Acionou sem item
                laneHit[selectedLane] = true;
                // A press that hits nothing sets 0, so paint shows the pressed frame and any
                // feedback still running stops.
                laneTimers[selectedLane] = 0;

                break;
            case STATE_BONUS:
                break;
            case STATE_RESULT:
                // Delega controle para o jogo
                switch (MainGame.handleResultKey(key)) {
                    case 1: // Avança
                        // Next and repeat restart through startLevel, which sets STATE_GAME
                        // directly, so no countdown runs before the new attempt.
                        MainGame.musicPlaying = false;

                        // Inicia a próxima fase
                        startLevel((byte) (currentLevel + 1));
                        break;
                    case 2: // Repete
                        MainGame.musicPlaying = false;

                        // Repete a fase
                        startLevel(currentLevel);

                        break;
                    case 3: // Sai
                        MainGame.musicPlaying = false;

                        // Leaving hands control to screen 32 through MainGame.
                        MainGame.setScreen(32);
                        break;
                }
                break;
            case STATE_INFO_PAGE:
                MainGame.handlePageKey(key);

                if (key == 8192) {
                    // Key 8192 on an info page resumes play in the same state it left; other keys
                    // only go to the page.
                    Sprites.releaseCharacterImages(true, true);

                    state = STATE_GAME;
                }
                break;
            case STATE_COUNTDOWN:
                break;
            case STATE_END_FADE_OUT:
                break;
        }
    }

    /**
     * Releases the same images loaded in the load step, plus the cached font, the fonts and the
     * particles; it is static, so no instance is needed to call it.
     */
    public static void clearResources() {
        // Remove sprites
        Sprites.releaseImage(74);
        Sprites.releaseImage(75);
        Sprites.releaseImage(97);
        Sprites.releaseImage(77);
        Sprites.releaseImage(78);
        Sprites.releaseImage(85);
        Sprites.releaseImage(86);
        Sprites.releaseImage(87);
        Sprites.releaseImage(88);
        Sprites.releaseImage(89);

        // Desativa recurso
        Config.uncacheFont(1);
        GameScreen3.freeFonts();

        // Limpa bolhas
        GameScreen3.freeParticles();
    }

    /**
     * Resets every per-level field for the given 0-based level and sets STATE_GAME; callers that
     * want a countdown overwrite the state afterwards.
     */
    private void startLevel(byte level) {
        // Configura fase e temporizador
        ++level;
        // The counter shows the 1-based number: startLevel(0) sets currentLevel 0 and counter text
        // 1.
        currentLevel = (byte) (level - 1);
        GameScreen3.setCounterText(level);
        // Speed and window come from the table read on load, indexed by the 0-based level.
        scrollSpeed = levelParams[0][currentLevel];
        hitWindow = levelParams[1][currentLevel];

        // Calcula tempo restante
        timer = (levelParams[2][currentLevel] * 1000);

        // Integer division runs first: speed 4 gives 176/4*65 = 2860 ms. spawnStep then spreads
        // the items over the remaining time, e.g. 30 s and 10 items give (30000-2860)/9 = 3015 ms.
        spawnInterval = 176 / scrollSpeed * 65;
        spawnStep = (timer - spawnInterval) / (levelCounts[0][currentLevel] - 1);

        // Desconta um frame
        timer--;

        // Reinicia geração de itens
        activeLane = 0;
        // spawnTimer 0 makes the first update of play spawn an item at once.
        spawnTimer = 0;
        slotCursor = 0;
        perfect = true;

        // Alvo da fase
        GameScreen3.starTarget = levelTargets[currentLevel];

        // Reinicia pontuação
        setScore(0);

        // Configura faixas
        if (currentLevel < easyLevels) {
            // Uma faixa central
            laneCount = 1;
        } else if (currentLevel < mediumLevels) {
            // Duas faixas alternadas
            laneCount = 2;
        } else {
            // Três faixas
            laneCount = 3;
        }

        // Posiciona faixas
        if (laneCount != 2) {
            // Centres the lanes in the 158-pixel track below y 29: one lane gives 29+(158-44)/2 =
            // 86.
            laneTop = 29 + (158 - (laneCount * (LANE_HEIGHT))) / 2;
            laneGap = 0;
        } else {
            // Two lanes use the outer rows of the three-lane layout, 42 and 42+44+44 = 130.
            laneTop = 42;
            laneGap = 44;
        }

        // Cria as faixas
        itemCounts = new byte[laneCount];
        laneHit = new boolean[laneCount];
        laneTimers = new short[laneCount];
        // Three rows per lane is the most items a lane can hold at once.
        items = new short[laneCount][3][4];
        GameScreen3.initParticles(laneCount);

        // Ativa dica de botão
        if (currentLevel == 0) {
            // Only level 0 gets the highlight array; paint and update read it only when
            // currentLevel is 0.
            laneHighlight = new boolean[laneCount];
        }
        // Desativa dica de botão
        else {
            laneHighlight = null;
        }

        // Sorteia quais itens gerados serão palavras válidas
        validSlots = new boolean[levelCounts[0][currentLevel]];
        for (short i = 0; i < levelCounts[1][currentLevel]; i++) {
            // Procura slot livre
            short slot;
            // Picks a random start slot and steps forward, wrapping, until a free one is found, so
            // exactly levelCounts[1] slots become true.
            for (slot = (short) ((0 + (Config.random.nextInt() & 0x7fffffff) % (0 + (levelCounts[0][currentLevel] - 1) - 0 + 1)));
                 validSlots[slot];
                 slot = (short) (++slot % validSlots.length)
            ) {
                // Nada
            }

            // Marca slot
            validSlots[slot] = true;
        }

        // Vai para o jogo
        state = STATE_GAME;
    }

    /**
     * Keeps the local score and the displayed score equal; every score change goes through here.
     */
    private void setScore(int newScore) {
        score = newScore;
        GameScreen3.setScore(newScore);
    }

    /**
     * Deletes one row by copying each later row one index down; the old last row is left as it was
     * but lies past itemCounts, so it is ignored.
     */
    private void removeItem(byte lane, byte index) {
        // Desconta o item atual
        itemCounts[lane]--;

        // Sobreponha elementos posteriores
        for (; index < itemCounts[lane]; index++) {
            System.arraycopy(items[lane][index + 1], 0, items[lane][index], 0, 4);
        }
    }

    /**
     * Handles a cleared level: it records a new best score, chooses the result message, unlocks
     * the next level and starts the fade-out.
     */
    private void finishLevel() {
        // Atualiza recorde
        if (bestScores[currentLevel] < score) {
            // Saved only when the best score improves; a plain repeat does not save here.
            bestScores[currentLevel] = score;
            MainGame.saveData(false, false);

            // Final do jogo
            if (currentLevel == 14) {
                // Level 14 is the last of the 15 levels, so there is no next target to show.
                MainGame.showLastLevelRecord(unlockedLevel > currentLevel);
            }
            // Avanço
            else {
                // unlockedLevel is compared before it is raised below, so true means the next
                // level was already unlocked before this run.
                MainGame.showLevelRecord(currentLevel, levelTargets[currentLevel + 1], unlockedLevel > currentLevel);
            }
        } else {
            // Final do jogo
            if (currentLevel == 14) {
                MainGame.showLastLevelDone();
            }
            // Repetição
            else {
                // Shows the result for a repeat that did not beat the best score, with the next
                // level's target.
                MainGame.startSessionWithTarget(currentLevel, levelTargets[currentLevel + 1]);
            }
        }

        // Libera a próxima fase
        if (unlockedLevel < currentLevel + 1) {
            // Runs before unlockedLevel is raised, so both calls use the old unlock index and the
            // target of the level after it.
            if (!ConfigFlags.tryPlace(unlockedLevel, ConfigFlags.slotOfGame61)) {
                MainGame.initSession(unlockedLevel, levelTargets[unlockedLevel + 1]);
            }

            // Avança liberação da fase
            unlockedLevel = (byte) (currentLevel + 1);
            // The raised unlock is saved at once.
            MainGame.saveData(false, false);
        }

        // Every cleared level ends in the fade-out, which leads to the result page.
        state = STATE_END_FADE_OUT;
    }

    /**
     * Altura de uma faixa
     */
    private static final short LANE_HEIGHT = 44;
}
