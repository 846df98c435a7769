/*
 * Runs a timed number-memory game as a state machine: update advances the state by elapsed
 * milliseconds, render paints what that state shows, and onKey routes key bits through the same
 * state. Each sequence shows a few distinct numbers from 0 to 19, hides them, then presents grid
 * rounds of nine cells where exactly one cell holds one of those numbers. Correct picks score
 * points, and a fresh sequence follows after the configured number of rounds. States 5, 7, 9 and
 * 11 grow or shrink shapes over five updates using the shared frame counter. The level ends when
 * answer time runs out, and passes, best scores and unlock counts are kept in static fields that
 * outlive one instance.
 */
import javax.microedition.lcdui.Graphics;

public final class MeditationScreen {

   // 绘制像素数组
  private final int[][] DRAW_PIXELS = new int[][] { { 0, 24, 7, 7 }, { 7, 20, 14, 14 }, { 21, 14, 27, 27 }, { 48, 0, 54, 54 } };
  // 网格坐标数组 (这里定义了 9 种网格，每种网格有不同数量的坐标点)
  private final int[][] POSITIONS = new int[][] { { 63, 85 }, { 38, 85, 88, 85 }, { 63, 60, 38, 110, 88, 110 }, { 38, 60, 88, 60, 38, 110, 88, 110 }, { 38, 60, 88, 60, 13, 110, 63, 110, 113, 110 },
      { 13, 60, 63, 60, 113, 60, 13, 110, 63, 110, 113, 110 }, { 13, 35, 63, 35, 113, 35, 13, 85, 63, 85, 113, 85, 63, 135 }, { 13, 35, 63, 35, 113, 35, 13, 85, 63, 85, 113, 85, 38, 135, 88, 135 },
      { 13, 35, 63, 35, 113, 35, 13, 85, 63, 85, 113, 85, 13, 135, 63, 135, 113, 135 } };

  // 每个关卡的最高分
  public static int[] bestScores = new int[15];
  // 状态机的当前状态
  private int state = 0;
  // 上一个状态，用于状态恢复
  private int previousState = -1;
  // 级别
  private int level = 0;
  // 得分
  private int score = 0;
  // 动画帧计数器
  private int frame = 0;
  // 当前级别已用的作答时间
  private int elapsedTime = 0;
  // 序列展示闪烁计时器
  private int phaseTimer = 0;
  // 当前关卡中的回合序号
  private int roundIndex = 0;
  // 玩家当前选择的索引
  private int selectedIndex = -1;
  // 玩家最近一次点击的索引
  private int pressedIndex = -1;
  // 静态布尔标志，标记是否为第一次运行（未完成任何关卡）
  public static boolean firstRun = true;
  // 用来记住的数字序列 (例如 {2, 5, 7})
  private int[] targets;
  // 9个网格位置上显示的数字
  private int[] gridValues;
  // 每次选对的得分
  private byte hitScore = 5;
  // 全部选对时的奖励分
  private byte bonusScore = 5;
  // 关卡配置数组 (数组0是回合数，数组1是要记住的数字数量)
  private byte[][] levelCounts = new byte[2][15];
  // 关卡目标分数配置
  private short[] targetScores = new short[15];
  // 关卡时间配置数组 (数组0是展示时间，数组1是作答时间)
  private int[][] levelTimes = new int[2][15];
  // 本关是否没有选错过
  private boolean perfect = true;
  // 作答阶段的计时，用于显示提示
  private int hintTimer = 0;
  // 奖励分展示计时
  private int bonusTimer = 0;
  // 已解锁的关卡数
  public static byte unlockedLevels = 0;
  // 打开菜单前的状态
  private int menuReturnState = 0;
  // 开场标签的显示计时
  private int introTimer = 0;

  /**
   * Only sets the shared caption; images and level data are loaded later, on the first update in
   * state 0.
   */
  public MeditationScreen() {
    GameScreen3.caption = Config.getString(59);
  }

  /**
   * Resets per-level progress for a zero-based level (0 to 14, matching the 15 entries of each
   * config array) and draws new targets and a first grid. The counter shows level+1, so level 0
   * appears as 1. roundIndex is not reset here; the time-out branch in update sets it back to 0.
   */
  private void startLevel(int level) {
    this.level = level;
    GameScreen3.setCounterText((byte) (this.level + 1));
    this.score = 0;
    GameScreen3.starTarget = this.targetScores[this.level];
    GameScreen3.setScore(this.score);
    this.frame = 0;
    // Targets must exist before generateGrid runs, because it copies one of them into the grid.
    generateTargets();
    generateGrid();
    this.elapsedTime = 0;
    this.perfect = true;
  }

  /**
   * The intro flow is 0 load, then 1 intro session or 2 level picker, then 15 countdown. The play
   * loop is 4, 5, 6, 7, 8, 9, 10, 11, where 11 returns to 9 for another grid round or to 4 for a
   * new sequence. After the switch, a shared check ends the level once the answer time is used up.
   */
  public final void update(long delta) {
    switch (this.state) {

      case 0:
        MainGame.startCountdown();
        MainGame.showTip(28);
        GameScreen3.setLines(new int[] { 86 });
        // Every image prepared here is freed by releaseImages; ids 115 to 134 are twenty number
        // icons, one per value 0 to 19, chosen as value+115.
        Sprites.prepareImage(74);
        Sprites.prepareImage(75);
        Sprites.prepareImage(97);
        Sprites.prepareImage(69);
        Sprites.prepareImage(71);
        Sprites.prepareImage(95);
        for (int imageId = 115; imageId < 135; ++imageId) {
          Sprites.prepareImage(imageId);
        }
        Sprites.prepareImage(77);
        Sprites.prepareImage(78);
        // The read order fixes the file layout: two bytes for hit and bonus points, then
        // levelCounts[1] (targets per sequence), levelCounts[0] (rounds per sequence),
        // targetScores, levelTimes[0] (display time) and levelTimes[1] (answer time). Reordering
        // these calls misreads the file.
        MainGame.openResource("/memory.ld");
        this.hitScore = MainGame.readByte();
        this.bonusScore = MainGame.readByte();
        MainGame.readBytes(this.levelCounts[1]);
        MainGame.readBytes(this.levelCounts[0]);
        MainGame.readShorts(this.targetScores);
        MainGame.readInts(this.levelTimes[0]);
        MainGame.readInts(this.levelTimes[1]);
        MainGame.closeResource();
        // Level 0 is built here so targets and grid exist before the intro or the picker chooses a
        // level.
        this.startLevel(0);
        // Until a level has been passed, the intro session plays and leads into level 0;
        // afterwards the picker opens with unlockedLevels + 1.
        if (firstRun) {
          MainGame.startSessionWithIntro(106, 314, 316);
          MainGame.setIcons(false, false, true);
          this.state = 1;
        } else {
          MainGame.startLevelPicker((byte) (unlockedLevels + 1));
          this.state = 2;
        }
        break;

      case 4:
        // Clearing introTimer here, at the start of each sequence display, limits label 82 to the
        // first 2000 ms of states 4 to 6.
        this.introTimer = 0;
        this.phaseTimer = 0;
        this.state = 5;
        break;

      case 5:
        this.introTimer = (int) (this.introTimer + delta);
        // Render uses frame as the growth step; once it passes 4, the shapes have reached full
        // size (steps 3 and up draw the whole cell image) and state 6 begins.
        if (++this.frame > 4) {
          this.state = 6;
          this.frame = -1;
          this.phaseTimer = 0;
        }
        break;

      case 6:
        this.introTimer = (int) (this.introTimer + delta);
        this.phaseTimer = (int) (this.phaseTimer + delta);
        // Targets stay visible for this level's display time; with 3000, the switch happens on the
        // first update where the summed deltas reach 3000.
        if (this.phaseTimer >= this.levelTimes[0][this.level]) {
          this.state = 7;
          this.phaseTimer = 0;
        }
        break;

      case 7:
        // Render passes 3 - frame, so frames 0 to 4 give steps 3, 2, 1, 0, -1: the shapes shrink
        // and then vanish.
        if (++this.frame > 4) {
          this.state = 8;
          this.frame = -1;
        }
        break;

      case 8:
        this.phaseTimer = (int) (this.phaseTimer + delta);
        // A fixed 2000 ms pause, with label 315 on screen, separates the memorize phase from the
        // answer phase.
        if (this.phaseTimer > 2000) {
          this.state = 9;
          this.phaseTimer = 0;
        }
        break;

      case 9:
        // Grows the nine grid cells as state 5 grows the targets. On leaving, both selection
        // fields are cleared and the hint clock restarts, so each grid starts unanswered.
        if (++this.frame > 4) {
          this.state = 10;
          this.selectedIndex = this.pressedIndex = -1;
          this.frame = -1;
          this.hintTimer = 0;
        }
        break;

      case 10:
        // Only this state adds to elapsedTime, so the answer limit counts only time spent facing a
        // grid.
        this.elapsedTime = (int) (this.elapsedTime + delta);
        this.hintTimer = (int) (this.hintTimer + delta);
        ++this.frame;
        // A correct press in onKey sets frame to -1, so the highlighted cell stays visible for
        // eleven more updates before state 11. Without a selection, the state waits here until
        // time runs out.
        if (this.frame >= 10) {
          if (this.selectedIndex != -1) {
            this.state = 11;
            this.frame = -1;
          }
        }
        break;

      case 11:
        if (++this.frame > 4) {
          // levelCounts[0] holds rounds per sequence. With 3, rounds 0 and 1 get a fresh grid
          // against the same targets and return to state 9, while round 2 draws new targets and
          // restarts at state 4 to show them.
          if (this.roundIndex < this.levelCounts[0][this.level] - 1) {
            ++this.roundIndex;
            this.generateGrid();
            this.state = 9;
            this.selectedIndex = -1;
            this.pressedIndex = -1;
          } else {
            this.roundIndex = 0;
            this.generateTargets();
            this.generateGrid();
            this.state = 4;
            this.selectedIndex = -1;
            this.pressedIndex = -1;
          }
          this.frame = -1;
        }
        break;

      case 2:
        MainGame.updateLevelPicker(delta);
        break;

      case 1:
        // When the intro session reports it is finished, level 0 is rebuilt and the countdown
        // state 15 follows.
        if (MainGame.updateSession(delta)) {
          MainGame.closeSession();
          this.startLevel(0);
          this.state = 15;
        }
        break;

      case 15:
        if (MainGame.updateCountdown(delta)) {
          this.state = 4;
        }
        break;

      case 12:
        MainGame.updateResultPage(delta);
        break;

      case 13:
        // The bonus is added once, on the first update of this state, because bonusTimer is zero
        // only then; it is set back to zero when the state ends.
        if (this.bonusTimer == 0) {
          this.score += this.bonusScore;
          GameScreen3.setScore(this.score);
        }
        this.bonusTimer = (int) (this.bonusTimer + delta);
        if (this.bonusTimer > 2000) {
          this.bonusTimer = 0;
          this.previousState = this.state;
          this.state = 17;
          // These choices match the imperfect-pass branch of the time-out check, but run after the
          // bonus is in the score. The record test compares against the old best, which is why
          // bestScores is updated only afterwards.
          if (!ConfigFlags.tryPlace(this.level, ConfigFlags.slotOfGame62)) {
            MainGame.initSession(this.level, this.targetScores[this.level + 1]);
          } else if (bestScores[this.level] < this.score && unlockedLevels - 1 > this.level) {
            if (this.level < 14) {
              MainGame.showLevelRecord(this.level, this.targetScores[this.level + 1], unlockedLevels > this.level);
            } else {
              MainGame.showLastLevelRecord(unlockedLevels > this.level);
            }
          } else if (this.level < 14) {
            MainGame.startSessionWithTarget(this.level, this.targetScores[this.level + 1]);
          } else {
            MainGame.showLastLevelDone();
          }
          if (bestScores[this.level] < this.score) {
            bestScores[this.level] = this.score;
            MainGame.saveData(false, false);
          }
        }
        break;

      case 16:
        MainGame.updatePage(delta);
        break;

      case 17:
        // The result page keeps updating until it returns false; then state 12 takes over its
        // keys.
        if (!MainGame.updateResultPage(delta)) {
          this.state = 12;
        }
        break;
    }

    // Runs after every state's update. With an answer time of 30000, the level ends on the update
    // where elapsedTime reaches 30000. previousState records the scene that render keeps drawing
    // under the result page.
    if (this.elapsedTime >= this.levelTimes[1][this.level]) {
      this.roundIndex = 0;
      this.previousState = this.state;
      this.state = 17;
      this.elapsedTime = 0;
      // This is the success logic
      boolean passed;
      // A pass needs at least the level's target score: with a target of 40 and 5 points per hit,
      // eight correct cells pass.
      if (this.score >= this.targetScores[this.level]) {
          passed = true;
      } else {
          passed = false;
      }
      if (passed) {
        if (firstRun) {
          firstRun = false;
          MainGame.saveData(false, false);
        }
        // A level with no wrong press goes to state 13 for the bonus, and that state picks the
        // result page itself; only imperfect passes pick it below.
        if (this.perfect) {
          this.state = 13;
        }
        if (this.level < 14) {
          if (!this.perfect) {
            if (!ConfigFlags.tryPlace(this.level, ConfigFlags.slotOfGame62)) {
              MainGame.initSession(this.level, this.targetScores[this.level + 1]);
            } else if (bestScores[this.level] < this.score && unlockedLevels - 1 > this.level) {
              MainGame.showLevelRecord(this.level, this.targetScores[this.level + 1], unlockedLevels > this.level);
            } else {
              MainGame.startSessionWithTarget(this.level, this.targetScores[this.level + 1]);
            }
          }
        } else if (!this.perfect) {
          MainGame.showLastLevelDone();
        }
        
        // Passing level 3 raises unlockedLevels to at least 4; this code only ever raises the
        // value.
        if (this.level + 1 > unlockedLevels) {
          unlockedLevels = (byte) (this.level + 1);
          MainGame.saveData(false, false);
        }
      } else {
        MainGame.showLevelFailed(this.targetScores[this.level]);
      }

      // Perfect passes are skipped here because state 13 saves their best score after adding the
      // bonus.
      if (bestScores[this.level] < this.score && this.state != 13) {
        bestScores[this.level] = this.score;
        MainGame.saveData(false, false);
      }
    }
  }

  /**
   * States 6, 10 and 17 share a case so that state 17 paints its result page over whichever scene
   * previousState names. The block after the switch adds the time bar, score and level in every
   * state except 0, 1 and 2.
   */
  public final void render(Graphics graphics) {
    if (this.state != 0) {
       GameScreen3.drawLines(graphics);
    }

    switch (this.state) {
      case 1: MainGame.paintSession(graphics); break;
      case 2: MainGame.drawLevelPicker(graphics); break;
      case 4:
      case 5:
        if (this.state == 5) {
          this.renderShapeSequence(graphics, this.frame);
          GameScreen3.drawSoftKeys(graphics, (byte) -1, (byte) 2);
        }
        if (this.introTimer < 2000) {
          GameScreen3.drawButton(graphics, 82, 88, 68, Graphics.HCENTER | Graphics.VCENTER);
        }
        break;

      case 6:
      case 10:
      case 17:
        if (this.state == 6 || (this.state == 17 && this.previousState == 6)) {
          this.renderFlashingNumbers(graphics);
          if (this.introTimer < 2000) {
            GameScreen3.drawButton(graphics, 82, 88, 68, Graphics.HCENTER | Graphics.VCENTER);
          }
          GameScreen3.drawSoftKeys(graphics, (byte) -1, (byte) 2);
        } else if (this.state == 10 || (this.state == 17 && this.previousState == 10)) {
          this.renderNumberGrid(graphics, this.selectedIndex);
          GameScreen3.drawSoftKeys(graphics, (byte) -1, (byte) 2);
        }
        if (this.state == 17) {
          MainGame.drawResultPage(graphics);
        }
        break;

      // Frames 0 to 4 give steps 3 down to -1, the reverse of the growth in state 5; a negative
      // step draws nothing.
      case 7: this.renderShapeSequence(graphics, 3 - this.frame); GameScreen3.drawSoftKeys(graphics, (byte) -1, (byte) 2); break;
      case 8:
        GameScreen3.drawButton(graphics, 315, 88, 68, Graphics.HCENTER | Graphics.VCENTER);
        GameScreen3.drawSoftKeys(graphics, (byte) -1, (byte) 2);
        break;

      case 9: this.drawGridLayout(graphics, this.frame); GameScreen3.drawSoftKeys(graphics, (byte) -1, (byte) 2); break;
      case 11: this.drawGridLayout(graphics, 3 - this.frame); GameScreen3.drawSoftKeys(graphics, (byte) -1, (byte) 2); break;
      case 12: MainGame.drawResultPage(graphics); break;
      case 13:
        GameScreen3.drawButton(graphics, 39, 88, 68, Graphics.HCENTER | Graphics.VCENTER);
        GameScreen3.drawSoftKeys(graphics, (byte) -1, (byte) -1);
        break;

      case 15: MainGame.drawCountdown(graphics); GameScreen3.drawLevel(graphics); GameScreen3.drawScore(graphics); break;
      case 16: MainGame.drawPage(graphics); break;
    }

    GameScreen3.drawFlash(graphics);
    if (this.state != 0 && this.state != 2 && this.state != 1) {
      if (this.state == 17) {
        MainGame.drawResultPage(graphics);
      } else if (this.state != 12 && this.state != 13 && this.levelTimes[1][this.level] > 0) {
        // The bar gets the remaining answer time over the total: with 30000 and 12000 used, it
        // gets 18000 of 30000.
        GameScreen3.drawTimeBar(graphics, this.levelTimes[1][this.level] - this.elapsedTime, this.levelTimes[1][this.level]);
      }
      GameScreen3.drawScore(graphics);
      GameScreen3.drawLevel(graphics);
    }
  }

  /**
   * Frees the same image ids that state 0 of update prepares; being static, it needs no instance.
   */
  public static void releaseImages() {
    Sprites.releaseImage(74);
    Sprites.releaseImage(75);
    Sprites.releaseImage(97);
    Sprites.releaseImage(69);
    Sprites.releaseImage(71);
    Sprites.releaseImage(95);
    Sprites.releaseImage(77);
    Sprites.releaseImage(78);

    for (int imageId = 115; imageId < 135; ++imageId) {
      Sprites.releaseImage(imageId);
    }
  }

  /**
   * Fills targets with levelCounts[1][level] distinct values from 0 to 19, redrawing any value
   * that repeats an earlier one. The count must stay within 1 to 9: above 20 the loop never ends,
   * and drawing indexes POSITIONS by count - 1, which has layouts for 1 to 9 values.
   */
  private void generateTargets() {
    this.targets = null;
    this.targets = new int[this.levelCounts[1][this.level]];
    for (int i = 0; i < this.levelCounts[1][this.level]; ++i) {
      boolean unique = false;
      while (!unique) {
        // Masking the sign bit keeps the value non-negative before the modulo, so the result stays
        // in 0 to 19.
        this.targets[i] = 0 + (Config.random.nextInt() & 0x7FFFFFFF) % 20;
        unique = true;
        for (int j = 0; j < i; ++j) {
          if (this.targets[i] != this.targets[j]) continue;
          unique = false;
        }
      }
    }
  }

  /**
   * The other eight cells get values from 0 to 19 that match no target and no earlier cell. With 9
   * targets, 11 values remain free for 8 cells; more than 12 targets would leave too few and the
   * loop would not end.
   */
  private void generateGrid() {
    this.gridValues = new int[9];
    // One random target is chosen here; an empty targets array would make this modulo divide by
    // zero.
    int picked = this.targets[0 + (Config.random.nextInt() & 0x7FFFFFFF) % (this.targets.length - 1 + 1)];
    // Each cell is first set to -1 to mark it unfilled, so the fill loop below skips the cell
    // holding the placed target.
    for (int cell = 0; cell < 9; ++cell) {
      this.gridValues[cell] = -1;
    }
    this.gridValues[0 + (Config.random.nextInt() & 0x7FFFFFFF) % 9] = picked;
    for (int cell = 0; cell < 9; ++cell) {
      if (this.gridValues[cell] != -1) continue;
      boolean unique = false;
      while (!unique) {
        this.gridValues[cell] = 0 + (Config.random.nextInt() & 0x7FFFFFFF) % 20;
        unique = true;
        for (int t = 0; t < this.targets.length; ++t) {
          if (this.gridValues[cell] != this.targets[t]) continue;
          unique = false;
        }
        // Checking only earlier cells is enough: the target placed later in the grid is already
        // excluded by the target check above.
        for (int other = 0; other < cell; ++other) {
          if (this.gridValues[cell] != this.gridValues[other]) continue;
          unique = false;
        }
      }
    }
  }


  /**
   * Target i is drawn at pair i of the layout for the current count. With 3 targets, target 1 uses
   * POSITIONS[2][2] and [3], which is (38, 110).
   */
  private void renderFlashingNumbers(Graphics graphics) {
    for (int i = 0; i < this.targets.length; ++i) {
      GameScreen3.drawIcon(graphics, this.targets[i] + 115, (byte) 2, (byte) 69, this.POSITIONS[this.targets.length - 1][i << 1], this.POSITIONS[this.targets.length - 1][(i << 1) + 1], Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Cells sit 3 by 3 at a 50 px pitch from (13, 35): cell 5 is column 2, row 1, so it sits at
   * (113, 85). The selected cell gets background 71 instead of 69.
   */
  private void renderNumberGrid(Graphics graphics, int selectedIndex) {
    for (int cell = 0; cell < 9; ++cell) {
      GameScreen3.drawIcon(graphics, this.gridValues[cell] + 115, (byte) 2, cell == selectedIndex ? (byte) 71 : (byte) 69, cell % 3 * 50 + 13, cell / 3 * 50 + 35, Graphics.LEFT | Graphics.TOP);

      // Levels 3 and up draw no number badges.
      if (this.level >= 3 || this.level >= 3) continue; // Only in early levels

      boolean showQuestionMark = false;
      // On level 0 only, after 3000 ms on the same grid, target cells get a flag that is on for
      // five frames out of every ten, so it blinks.
      if (this.frame % 10 < 5 && this.hintTimer > 3000 && this.level == 0) { // Blinking hint on the correct cells
          for (int t = 0; t < this.targets.length; ++t) {
            if (this.gridValues[cell] == this.targets[t]) {
                showQuestionMark = true;
                break;
            }
          }
      }
      // The badge reads cell+1, so cells show 1 to 9 in the same order as the keys that pick them.
      GameScreen3.drawDigitBadge(graphics, cell + 1, cell % 3 * 50 + 13, cell / 3 * 50 + 35, Graphics.LEFT | Graphics.TOP, showQuestionMark);
    }
  }

  /**
   * Steps 0 to 2 draw a region of image 95 whose x, y, width and height come from DRAW_PIXELS row
   * step; step 3 and up draws the full image 69; negative steps draw nothing. Adding 25 minus half
   * the size centres the region: step 1 is 14 wide, giving an offset of 18.
   */
  private void drawGridLayout(Graphics graphics, int step) {
    for (int cell = 0; cell < 9; ++cell) {
      if (step < 0) continue;
      if (step < 3) {
        GameScreen3.drawRegion(graphics, Sprites.getImage(95), this.DRAW_PIXELS[step][0], this.DRAW_PIXELS[step][1], this.DRAW_PIXELS[step][2], this.DRAW_PIXELS[step][3], 0, cell % 3 * 50 + 13 + 25 - this.DRAW_PIXELS[step][2] / 2, cell / 3 * 50 + 35 + 25 - this.DRAW_PIXELS[step][3] / 2, 0);
        continue;
      }
      GameScreen3.drawImage(Sprites.getImage(69), cell % 3 * 50 + 13, cell / 3 * 50 + 35, 0, graphics);
    }
  }

  /**
   * Uses the same growth steps as drawGridLayout, but at the target positions from POSITIONS
   * instead of the 3 by 3 grid.
   */
  private void renderShapeSequence(Graphics graphics, int step) {
    for (int i = 0; i < this.targets.length; ++i) {
      if (step < 0) continue;
      if (step < 3) {
        GameScreen3.drawRegion(graphics, Sprites.getImage(95), this.DRAW_PIXELS[step][0], this.DRAW_PIXELS[step][1], this.DRAW_PIXELS[step][2], this.DRAW_PIXELS[step][3], 0, this.POSITIONS[this.targets.length - 1][i << 1] + 25 - this.DRAW_PIXELS[step][2] / 2, this.POSITIONS[this.targets.length - 1][(i << 1) + 1] + 25 - this.DRAW_PIXELS[step][3] / 2, 0);
        continue;
      }
      GameScreen3.drawImage(Sprites.getImage(69), this.POSITIONS[this.targets.length - 1][i << 1], this.POSITIONS[this.targets.length - 1][(i << 1) + 1], 0, graphics);
    }
  }

  /**
   * The labelled block lets each case leave early with break handled.
   */
  public final void onKey(int key) {
    handled: {
      switch (this.state) {
        case 0: break handled;
        case 1: MainGame.handleKey(key); break handled;
        case 2:
          // A confirmed pick rebuilds that level and moves to the countdown.
          if (MainGame.handleLevelPickerKey(key)) {
            this.startLevel(MainGame.getCurrentIndex());
            this.state = 4;
            this.state = 15;
          }
          break handled;
        case 4: {
          if (key != 8192) break handled;
          MainGame.openPauseMenu(314, 316, MainGame.gameState);
          break handled;
        }
        case 6: {
          // Keys 1024 and 2048 open pages 314 and 316 and store the current state in
          // menuReturnState so state 16 can return to it.
          if (key == 8192) {
            MainGame.openPauseMenu(314, 316, MainGame.gameState);
          }
          switch (key) {
            case 1024: {
              MainGame.showPage(314, false);
              this.menuReturnState = this.state;
              this.state = 16;
              break handled;
            }
            case 2048: {
              MainGame.showPage(316, true);
              this.menuReturnState = this.state;
              this.state = 16;
              break handled;
            }
          }
          break;
        }
        case 8: {
          if (key != 8192) break handled;
          MainGame.openPauseMenu(314, 316, MainGame.gameState);
          break handled;
        }
        case 10: {
          // Menu keys work only while nothing is selected; after a correct pick, further keys are
          // ignored until state 11 builds a new grid.
          if (this.selectedIndex == -1) {
            if (key == 8192) {
              MainGame.openPauseMenu(314, 316, MainGame.gameState);
            }
            switch (key) {
              case 1024: {
                MainGame.showPage(314, false);
                this.menuReturnState = this.state;
                this.state = 16;
                break handled;
              }
              case 2048: {
                MainGame.showPage(316, true);
                this.menuReturnState = this.state;
                this.state = 16;
                break handled;
              }
            }
          }
          if (this.selectedIndex != -1) break;
          if (this.pressedIndex == -1) {
            // Key bits 2 through 512 map in order to cells 0 to 8: 2 is cell 0, 32 is cell 4, 512
            // is cell 8. Any other key leaves nothing pressed.
            switch (key) {
              case 2: {
                this.pressedIndex = 0;
                break;
              }
              case 4: {
                this.pressedIndex = 1;
                break;
              }
              case 8: {
                this.pressedIndex = 2;
                break;
              }
              case 16: {
                this.pressedIndex = 3;
                break;
              }
              case 32: {
                this.pressedIndex = 4;
                break;
              }
              case 64: {
                this.pressedIndex = 5;
                break;
              }
              case 128: {
                this.pressedIndex = 6;
                break;
              }
              case 256: {
                this.pressedIndex = 7;
                break;
              }
              case 512: {
                this.pressedIndex = 8;
                break;
              }
              default: {
                this.pressedIndex = -1;
              }
            }
          }
          if (this.pressedIndex != -1) {
            int index;
            boolean found = false;
            // A press is correct when that cell holds any target; since each grid has one target
            // cell, only one cell can match.
            for (index = 0; index < this.targets.length; ++index) {
              if (this.gridValues[this.pressedIndex] != this.targets[index]) continue;
              found = true;
              break;
            }
            // On a correct press, the cell is locked as selected and hit points are added. A flash
            // starts 2 px up and left of the cell origin, and frame -1 restarts the wait in state
            // 10.
            if (found) {
              this.selectedIndex = this.pressedIndex;
              this.frame = -1;
              this.score += this.hitScore;
              GameScreen3.setScore(this.score);
              GameScreen3.startFlash(this.selectedIndex % 3 * 50 + 13 - 2, this.selectedIndex / 3 * 50 + 35 - 2);
            } else {
              this.pressedIndex = -1;
              this.selectedIndex = -1;
              this.perfect = false;
            }
          }
          break;
        }
        case 12: {
          // Choice 1 moves to the next level, wrapping from 14 back to 0; choice 2 replays the
          // same level; choice 3 leaves for screen 29. Both replays restart at state 4 without a
          // countdown.
          switch (MainGame.handleResultKey(key)) {
            case 1: {
              MainGame.musicPlaying = false;
              this.state = 4;
              if (this.level < 14) {
                this.startLevel(this.level + 1);
                break;
              }
              this.startLevel(0);
              break;
            }
            case 2: {
              MainGame.musicPlaying = false;
              this.state = 4;
              this.startLevel(this.level);
              break;
            }
            case 3: {
              MainGame.musicPlaying = false;
              MainGame.setScreen(29);
              break;
            }
          }
          break handled;
        }
        case 13: break handled;
        case 16: {
          MainGame.handlePageKey(key);
          // Only key 8192 closes the page: it frees character images and returns to the state
          // saved when the page opened.
          if (key != 8192) break;
          Sprites.releaseCharacterImages(true, true);
          this.state = this.menuReturnState;
          break handled;
        }
      }
    }
  }
}
