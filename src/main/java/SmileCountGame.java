/*
 * Runs a counting mini-game as a per-frame state machine: update advances timers and the state,
 * paint draws the current state, and handleKey turns key bits into answers or menu actions. Each
 * round shows a sequence of pictures one at a time, some of them marked, hides them, then asks how
 * many marked pictures appeared, and the player answers with a digit key. Level parameters are
 * read once in the load state into static tables. Best scores and the unlocked level live in
 * static fields that are saved through MainGame. releaseImages must free the same images that the
 * load state prepared.
 */
import javax.microedition.lcdui.Graphics;

public final class SmileCountGame
{
	/**
	 * State values are only compared for equality; play runs load, tutorial or level choice,
	 * countdown, ready, show, hide, question and input, then the right or wrong animation and back
	 * to ready, until the level time runs out.
	 */
	private static final int STATE_LOAD = 0;
	private static final int STATE_TUTORIAL = 1;
	private static final int STATE_LEVEL_CHOICE = 2;
	private static final int STATE_READY = 4;
	private static final int STATE_SHOW = 5;
	private static final int STATE_HIDE = 6;
	private static final int STATE_QUESTION = 7;
	private static final int STATE_ANIM_INPUT = 8;
	private static final int STATE_ANIM_WRONG = 9;
	private static final int STATE_ANIM_RIGHT = 10;
	private static final int STATE_BONUS = 11;
	private static final int STATE_SUMMARY_ANIM = 12;
	private static final int STATE_COUNTDOWN = 14;
	private static final int STATE_INFO_PAGE = 15; // меню паузы
	private static final int STATE_LEVEL_END = 16;
	/**
	 * Source rectangles {x, y, width, height} in image 94 for the question frame, picked by tick 0
	 * to 2; from tick 3 on, the whole image 32 is drawn instead.
	 */
	private final int[][] frameRects = new int[][] 
	{
		{ 0, 10, 13, 10 }, 
		{ 13, 6, 40, 18 }, 
		{ 53, 0, 93, 29 }
	};
	
	/**
	 * Left cap, repeated middle segment and right cap of the bar in image 91, as {x, y, width,
	 * height}; drawCountBar lays out one cap, count middle segments and the other cap.
	 */
	private final int[][] barRects = new int[][] 
	{
		{ 0, 0, 6, 29 }, 
		{ 7, 0, 4, 29 }, 
		{ 12, 0, 6, 29 }
	};
	
	/**
	 * Item sprite ids are baseSymbol plus 0 to 19, so startLevel, the load step and releaseImages
	 * all rely on this offset.
	 */
	private int baseSymbol = 115;//Символ с чистого цветового сета, с которого начинаются символы
	private int labelSymbol = 95;
	
	/**
	 * Four regions of the label image that grow in size, indexed by tick 0 to 3 in the ready state
	 * and by 3 minus tick in the hide state, so the label grows before the sequence and shrinks
	 * after it.
	 */
	private final int[][] pointRects = new int[][] 
	{
		{ 0, 24, 7, 7 }, 
		{ 7, 20, 14, 14 }, 
		{ 21, 14, 27, 27 }, 
		{ 48, 0, 54, 54 }
	};
	
	private int state = STATE_LOAD;
	public static boolean firstRun = true;
	private int tick = 0;
	/**
	 * One row per shown slot: [0] is the sprite id, and [1] is the kind, either 0 or 1 at random,
	 * or 2 for the items to be counted.
	 */
	private int[][] items;
	/**
	 * Number of kind-2 items and the only right answer; it is at most 9, so a single digit key can
	 * give it.
	 */
	private int targetCount = 0;
	private long stepElapsed = 0L;
	private long elapsed = 0L;
	private int slotIndex = 0;
	private boolean newItems = true;
	private int score = 0;
	private int level = 0;
	/**
	 * Digit the player entered, or -1 while none is chosen.
	 */
	private int selected = -1;
	private static short pointsPerHit;
	private static short bonusPoints;
	/**
	 * Row 0 holds the per-level score targets, row 1 the slot duration and row 2 the item count,
	 * all filled from the resource in the load state.
	 */
	private static short[][] levelData = new short[3][15];
	private static int[] levelLimits = new int[15];
	private long slotDuration = 0L; // Продолжительность показа одной картинки - задается в файле с уровнями
	private long levelLimit = 0L; // Лимит времени на уровенб
	/**
	 * True until a wrong answer in the current level; it decides the bonus route at level end.
	 */
	private boolean perfect = true;
	public static int[] bestScores = new int[15];
	/**
	 * Running count of kind-2 items shown so far, drawn only on level 0.
	 */
	private int matches = 0;
	private int bonusTimer = 0;
	/**
	 * Set to the level index plus one when a level is passed, and never lowered here; the level
	 * picker receives one more than this.
	 */
	public static byte unlockedLevel = 0;
	/**
	 * State to return to when the info page is closed.
	 */
	private int savedState = 0;

    public SmileCountGame()
	{
		this.state = STATE_LOAD;
        this.elapsed = 0L;
        this.stepElapsed = 0L;
        this.perfect = true;
        
		GameScreen3.caption = Config.getString(60);
	}

    /**
     * Advances one frame by delta. Each state either waits on a MainGame helper or counts tick
     * frames. elapsed only grows in the show and input states, so the level time runs only while
     * pictures are shown or an answer is awaited.
     */
    public final void update(long delta)
	{
		switch(this.state){
        case STATE_TUTORIAL:
			if (MainGame.updateSession(delta)) {
				MainGame.closeSession();
				this.state = STATE_READY;
				this.state = STATE_COUNTDOWN;
			}
			return;
		
		case STATE_READY:
			this.tick++;
			// paint indexes pointRects by tick, so tick must reset before it reaches 4.
			if (this.tick > 3) {
				this.tick = 0;
				// newItems is false after a wrong answer, so the same item sequence is shown again
				// instead of a new one.
				if (this.newItems) {
					this.startLevel(this.level);
				}
				this.slotIndex = 0;
				this.selected = -1;
				this.state = STATE_SHOW;
				this.matches = 0;
			}
			return;
		
		case STATE_LEVEL_END:
			if (!MainGame.updateResultPage(delta)) {
				if (this.selected == targetCount) GameScreen3.resetSplash();
				this.state = STATE_SUMMARY_ANIM;
			}
			return;
		
		case STATE_SUMMARY_ANIM:
			MainGame.updateResultPage(delta);
			return;
		
		case STATE_SHOW:
			// On level 0, the first update of each slot, while stepElapsed is still 0, counts a
			// kind-2 item so that paint can show a running total.
			if ((this.level == 0) && (this.stepElapsed == 0L)) {
				if (this.items[this.slotIndex][1] == 2) {
					this.matches += 1;
				}
			}
			this.stepElapsed += delta;
			this.elapsed += delta;
			// The step must exceed the duration. Example: with a slot duration of 500 and a delta
			// of 100, the slot advances on the sixth update.
			if (this.stepElapsed > slotDuration) {
				this.stepElapsed = 0L;
				this.slotIndex += 1;
			}
			// This is checked in the same update as the increment, so paint never indexes items
			// past the last slot.
			if (this.slotIndex >= this.items.length) {
				this.state = STATE_HIDE;
			}
			return;
      
		case STATE_HIDE:
			this.tick += 1;
			if (this.tick > 3) {
				this.tick = 0;
				this.state = STATE_QUESTION;
			}
			return;
      
		case STATE_QUESTION:
			this.tick += 1;
			// Ticks 0 to 8 let paint grow the frame (ticks 0 to 2), show the empty board, and grow
			// the bar by two segments per tick, reaching 8 at tick 8.
			if (this.tick > 8) {
				this.tick = 0;
				this.state = STATE_ANIM_INPUT;
			}
			return;
      
		// Waits for handleKey; tick here only drives the blinking cursor.
		case STATE_ANIM_INPUT:
			this.elapsed += delta;
			this.tick += 1;
			return;
      
		// handleKey starts this at tick 3, and it hands over to the countdown at tick 8, so a
		// wrong answer gets a shorter reveal than a right one, which starts at 15.
		case STATE_ANIM_WRONG:
			this.tick += 1;
			if (this.tick > 8) {
				this.tick = 8;
				this.state = STATE_ANIM_RIGHT;
			}
			return;
      
		case STATE_ANIM_RIGHT:
			// Counts tick down to 0 and then starts the next round. The level-end check below runs
			// on every step before that, so once elapsed reaches levelLimit the level ends during
			// this reveal.
			this.tick -= 1;
			if (this.tick <= 0) {
				this.tick = 0;
				this.state = STATE_READY;
				GameScreen3.resetSplash();
			} else {
				if (this.elapsed >= this.levelLimit) {
					this.state = STATE_LEVEL_END;
					this.elapsed = 0L;
					// Success needs this level's target from row 0; the next level's target from
					// row 0 is passed to the result screens.
					boolean levelSuccess = this.score >= levelData[0][this.level];
					if (levelSuccess) {
						if(firstRun){
							firstRun = false;
							MainGame.saveData(false, false);
						}
						
						// perfect stays true only if no wrong answer was given this level. A
						// flawless pass takes the bonus route through STATE_BONUS, and
						// the messages below are shown again after the bonus.
						if(this.perfect){
							this.state = STATE_BONUS;
						}
						
						if(bestScores[this.level] < this.score && (unlockedLevel - 1) > this.level){ // переиграли ранее сыгранный уровень
							// When ConfigFlags.tryPlace returns false, the session screen is
							// opened instead of the record or done screen.
							if(!ConfigFlags.tryPlace(this.level, ConfigFlags.slotOfGame63))
								MainGame.initSession(this.level,levelData[0][this.level+1]);
					        else if(this.level < 14){
								MainGame.showLevelRecord(this.level,levelData[0][this.level+1], (unlockedLevel > this.level));
							} else {
								MainGame.showLastLevelRecord((unlockedLevel > this.level));		//Конец кампании
					 		}
						} else {
							if(!ConfigFlags.tryPlace(this.level, ConfigFlags.slotOfGame63))
								MainGame.initSession(this.level,levelData[0][this.level+1]);
					        else if(this.level < 14){
								MainGame.startSessionWithTarget(this.level,levelData[0][this.level+1]);
					 		} else {
								MainGame.showLastLevelDone();		//Конец кампании
					 		}
						}
		
						// Only non-flawless runs save the best score here. Flawless runs save it
						// after the bonus is added in STATE_BONUS, so the stored record
						// includes the bonus.
						if(this.score > bestScores[this.level] && !this.perfect){
							bestScores[this.level] = this.score;
						    MainGame.saveData(false, false);
						}
						// Raises unlockedLevel only when this level is beyond it, so replays never
						// lower it.
						if(this.level + 1 > unlockedLevel){
							unlockedLevel = (byte) (this.level + 1);
					        MainGame.saveData(false, false);
						}

					} else {
						MainGame.showLevelFailed(levelData[0][this.level]);
					}
					// Reset for whichever the result screen picks next, the next level or a retry.
					this.perfect = true;
					this.newItems = true;
				}
			}
			return;
      
		case STATE_BONUS:
			// bonusTimer is 0 only on the first bonus update, so bonusPoints is added once.
			if (this.bonusTimer == 0) {
				this.score += bonusPoints;
				GameScreen3.setScore(this.score);
			}
			
			this.bonusTimer += delta; // Таймер, отсчитывающий 2 сек задержки перед экраном резльтатов
			if (this.bonusTimer > 2000) {
				this.bonusTimer = 0;
				this.state = STATE_LEVEL_END;
				if(this.level < 14){
					if(!ConfigFlags.tryPlace(this.level, ConfigFlags.slotOfGame63))
						MainGame.initSession(this.level,levelData[0][this.level+1]);
					else if(bestScores[this.level] < this.score && (unlockedLevel - 1) > this.level){ // переиграли ранее сыгранный уровень
						MainGame.showLevelRecord(this.level,levelData[0][this.level+1], (unlockedLevel > this.level));
					} else {
						MainGame.startSessionWithTarget(this.level,levelData[0][this.level+1]);
					}
				} else {
					if(bestScores[this.level] < this.score){ // лучший результат на уровне
						MainGame.showLastLevelRecord((unlockedLevel > this.level));		//Конец кампании
					} else {
						MainGame.showLastLevelDone();		//Конец кампании
					}
				}
	
				if(this.score > bestScores[this.level]){
					bestScores[this.level] = this.score;
				    MainGame.saveData(false, false);
				}
			}
			return;
      
		case STATE_INFO_PAGE:
			MainGame.updatePage(delta);
			return;
      
		// Reads the level resource in a fixed order: per-hit points, bonus points, score targets,
		// time limits, slot durations, then item counts. The order must match the file.
		case STATE_LOAD:
			MainGame.startCountdown();
			MainGame.showTip(27);
			GameScreen3.setLines(new int[]{324, 325});
			MainGame.openResource("/countthesmiles.ld");
			pointsPerHit = MainGame.readByte();
			bonusPoints = MainGame.readByte();
			MainGame.readShorts(levelData[0]);
			MainGame.readInts(levelLimits);
			MainGame.readShorts(levelData[1]);
			MainGame.readShorts(levelData[2]);
     
			MainGame.closeResource();
			
			Sprites.prepareImage(32); // Табло пустое 
			Sprites.prepareImage(77); // Интерфейс подписей 
			Sprites.prepareImage(78); // Интерфейс рамка
			Sprites.prepareImage(97); // Тень 
			Sprites.prepareImage(94); // Рамка вопроса
			Sprites.prepareImage(91); // Линии прогресса
			Sprites.prepareImage(this.labelSymbol); // 95 - Овальная подпись с цифрой 0
			

			for (int index = 0; index < 20; index++) { // Сет из 20 лиц в режиме true color
				Sprites.prepareImage(this.baseSymbol + index);
			}
			GameScreen3.resetSplash();

			// The first level's target is shown before any level is chosen.
			GameScreen3.starTarget = levelData[0][0];
			GameScreen3.setScore(0);
			// A first run goes through the tutorial session; later runs go straight to the level
			// picker.
			if (firstRun) {
				MainGame.startSessionWithIntro(107, 322, 323);
				MainGame.setIcons(false, false, true);
				GameScreen3.setCounterText((byte) 1);
				this.state = STATE_TUTORIAL;
			} else {
				MainGame.startLevelPicker((byte) (unlockedLevel + 1));
				this.state = STATE_LEVEL_CHOICE;
			}
			return;
      
		case STATE_LEVEL_CHOICE:
			MainGame.updateLevelPicker(delta);
			return;
      
		case STATE_COUNTDOWN:
			if (MainGame.updateCountdown(delta)) {
				this.state = STATE_READY;
			}
			return;
      
		default:
			return;
		}
	}

    /**
     * Draws the line background except while loading, then the view of the current state, then, in
     * play states, the time bar, score and level on top.
     */
    public final void paint(Graphics g)
	{
		if (this.state != STATE_LOAD)  GameScreen3.drawLines(g);
		switch (this.state) {
          case STATE_TUTORIAL:
            MainGame.paintSession(g);
            break;
          case STATE_LEVEL_CHOICE:
        	MainGame.drawLevelPicker(g);
            break;
          case STATE_READY:
        	GameScreen3.drawRegion(g, Sprites.getImage(this.labelSymbol),
          			  this.pointRects[this.tick][0], this.pointRects[this.tick][1],
          			  this.pointRects[this.tick][2], this.pointRects[this.tick][3],
          			  0, 88, 68, Graphics.HCENTER|Graphics.VCENTER);
        	GameScreen3.drawSoftKeys(g, (byte) -1, (byte) 2);
        	
            break;
          case STATE_SHOW:
        	GameScreen3.drawIcon(g, items[this.slotIndex][0], (byte) items[this.slotIndex][1],
        						 (byte) (69), 88, 68, Graphics.HCENTER|Graphics.VCENTER);
        	// On level 0, the running count is printed below each kind-2 item.
        	if((level == 0) && (items[slotIndex][1] == 2)){
        		GameScreen3.selectFontColor(0, 0);
        		GameScreen3.drawString(g, String.valueOf(this.matches), 88, 136, Graphics.HCENTER | Graphics.VCENTER);
        	}
        	GameScreen3.drawSoftKeys(g, (byte) -1, (byte) 2);
            break;
          case STATE_HIDE:
        	GameScreen3.drawRegion(g, Sprites.getImage(this.labelSymbol),
          			  this.pointRects[3-this.tick][0], this.pointRects[3-this.tick][1],
          			  this.pointRects[3-this.tick][2], this.pointRects[3-this.tick][3],
          			  0, 88, 68, Graphics.HCENTER|Graphics.VCENTER);
        	GameScreen3.drawSoftKeys(g, (byte) -1, (byte) 2);
            break;
          case STATE_QUESTION:
        	// The frame grows over ticks 0 to 2, then the empty board stays; the bar appears from
        	// tick 4.
        	if(this.tick < 3){
	        	GameScreen3.drawRegion(g, Sprites.getImage(94),
	        			frameRects[this.tick][0], frameRects[this.tick][1],
	        			frameRects[this.tick][2], frameRects[this.tick][3],
	        			0, 88, 136, Graphics.HCENTER|Graphics.VCENTER);
        	} else {
        		GameScreen3.drawImage(Sprites.getImage(32), 88, 136, Graphics.HCENTER|Graphics.VCENTER, g); //бордюр цифры "8" табло пустое
        	}
        	if(this.tick > 3) drawCountBar(g, 88, 136, (tick - 4) << 1);
        	GameScreen3.drawSoftKeys(g, (byte) -1, (byte) 2);
            break;
          // Falls through, so the wrong-answer view also gets the board, the bar and the entered
          // digit; the text box is drawn only in the input state.
          case STATE_ANIM_WRONG: //анимация, когда ответ не правильный
        	GameScreen3.drawButton(g, 36, 88, 56, Graphics.HCENTER|Graphics.VCENTER);
        case STATE_ANIM_INPUT: // «Дайте ваш ответ» - экран перед вводом пользователем программного ответа
          if(state == STATE_ANIM_INPUT){
            GameScreen3.selectFontColor(0, 0);
	        GameScreen3.drawTextBox(g, 321, 3, 56, 170, 51, 0, Graphics.HCENTER|Graphics.VCENTER);
	        GameScreen3.drawSoftKeys(g, (byte) -1, (byte) 2);
          }
          GameScreen3.drawImage(Sprites.getImage(32), 88, 136, Graphics.HCENTER|Graphics.VCENTER, g); //бордюр цифры "8" табло пустое
          drawCountBar(g, 88, 136, 8);
          if(this.selected != -1 ){
	          GameScreen3.selectFont(0, 0, 0);
	          GameScreen3.drawString(g, String.valueOf(this.selected), 88, 136, Graphics.HCENTER | Graphics.VCENTER);
          } else {
            // With no digit entered, the cursor is visible for ticks 6 to 9 of every ten.
            if(this.tick % 10 > 5){
            	g.setColor(0x000000);
            	GameScreen3.fillRect(g, 78, 141, 20, 2);
            }
          }
          break;
          
          // Falls through to the reveal drawing; the check at the end keeps the soft keys drawn
          // here for the bonus state.
          case STATE_BONUS:
        	GameScreen3.drawButton(g, 39, 88, 56, Graphics.HCENTER|Graphics.VCENTER);
        	GameScreen3.drawSoftKeys(g, (byte) -1, (byte) -1);
          case STATE_ANIM_RIGHT:
          case STATE_LEVEL_END:
        	if(this.tick < 3){
	        	GameScreen3.drawRegion(g, Sprites.getImage(94),
	        			frameRects[this.tick][0], frameRects[this.tick][1],
	        			frameRects[this.tick][2], frameRects[this.tick][3],
	        			0, 88, 136, Graphics.HCENTER|Graphics.VCENTER);
        	} else {
        		GameScreen3.drawImage(Sprites.getImage(32), 88, 136, Graphics.HCENTER|Graphics.VCENTER, g); //бордюр цифры "8" табло пустое
        	}
        	// The right-answer reveal starts at tick 15, so the segment count is capped; for
        	// example, tick 15 gives 22, which is drawn as 8.
        	if(this.tick > 3) drawCountBar(g, 88, 136, Math.min((this.tick - 4) << 1, 8));
        	// The digit shows only above tick 6, so on the way down it is hidden for the last six
        	// ticks.
        	if(this.tick > 6) {
        		GameScreen3.selectFont(0, 0, 0);
        		GameScreen3.drawString(g, String.valueOf(selected), 88, 136, Graphics.HCENTER | Graphics.VCENTER);
        	}
        	// The splash is drawn only for a right answer.
        	if (selected == targetCount) {
    			GameScreen3.drawSplash(g);
    		}
        	if(STATE_LEVEL_END == this.state) GameScreen3.drawSoftKeys(g, (byte) -1, (byte) -1);
        	else if (STATE_BONUS != this.state) GameScreen3.drawSoftKeys(g, (byte) -1, (byte) 2);
        	break;
          case STATE_INFO_PAGE:
            MainGame.drawPage(g);
            break;
          case STATE_COUNTDOWN:
            MainGame.drawCountdown(g);
            GameScreen3.drawLevel(g);
            GameScreen3.drawScore(g);
            break;
          case STATE_SUMMARY_ANIM: 
        	MainGame.drawResultPage(g);
        	break;
          case STATE_LOAD:
          default:
            break;
		}
		if ((this.state != STATE_LOAD) && (this.state != STATE_LEVEL_CHOICE) && (this.state != STATE_TUTORIAL))
        {
            if (this.state == STATE_LEVEL_END) {
                MainGame.drawResultPage(g);
            } else if ((this.state != STATE_BONUS) && (this.state != STATE_SUMMARY_ANIM)) {
                // A level limit of 0 hides the bar. The remaining time is clamped to at least 1
                // once elapsed passes the limit.
                if (levelLimit > 0L) { 
                    GameScreen3.drawTimeBar(g, Math.max((int) (this.levelLimit - this.elapsed), 1), (int) this.levelLimit);
                }
            }
            GameScreen3.drawScore(g);
            GameScreen3.drawLevel(g);
		}
	}

    /**
     * Handles one key bit per call. Animating states ignore keys. The show and input states can
     * open the pause menu or an info page, and they store the current state in savedState first.
     */
    public final void handleKey(int key)
	{
		switch(this.state){
    case STATE_SHOW:
    	if(key == 8192) MainGame.openPauseMenu(322, 323, MainGame.gameState);
    	switch(key){
    	// update does not advance the show while the info page is open, and closing the page
    	// restores savedState, so the show resumes where it stopped.
    	case 1024: MainGame.showPage(322, false); this.savedState = this.state; this.state = STATE_INFO_PAGE; break;
    	case 2048: MainGame.showPage(323, true); this.savedState = this.state; this.state = STATE_INFO_PAGE; break;
    	}
		return;
	case STATE_READY:
		return;
	case STATE_QUESTION:
		return;
	case STATE_HIDE:
		return;
	case STATE_TUTORIAL:
		MainGame.handleKey(key);
		return;
	case STATE_LEVEL_CHOICE:
		// A confirmed choice sets the level, its slot duration and its time limit; because
		// newItems is true, the ready state then draws a fresh sequence.
		if (MainGame.handleLevelPickerKey(key)) {
			this.startLevel(MainGame.getCurrentIndex());
			GameScreen3.starTarget = levelData[0][MainGame.getCurrentIndex()];
			this.state = STATE_READY;
			this.state = STATE_COUNTDOWN;
			this.perfect = true;
		}
		return;
	case STATE_ANIM_RIGHT:
		return;
	case STATE_BONUS:
		return;
	case STATE_ANIM_INPUT:
		if(key == 8192) MainGame.openPauseMenu(322, 323, MainGame.gameState);
		// Клавиши цифр 1..9
		switch(key){
		case 2: this.selected = 1; break;
		case 4: this.selected = 2; break;
		case 8: this.selected = 3; break;
		case 16: this.selected = 4; break;
		case 32: this.selected = 5; break;
		case 64: this.selected = 6; break;
		case 128: this.selected = 7; break;
		case 256: this.selected = 8; break;
		case 512: this.selected = 9; break;
    	default:
    		this.selected = -1;
    		break;
    	}
		if (this.selected != -1) {
			// A right answer starts the long reveal at tick 15 and adds pointsPerHit. A wrong one
			// starts at tick 3, keeps the same sequence for the retry, and clears perfect so the
			// level cannot earn the bonus.
			if (this.selected == targetCount) {
				this.state = STATE_ANIM_RIGHT; // Переход от экрана ввода к анимации результата
				this.tick = 15;
				this.newItems = true;
				this.score += pointsPerHit; // Накапливание текущего результата
				GameScreen3.setScore(this.score);
			} else {
				this.state = STATE_ANIM_WRONG;
				this.tick = 3;
				this.newItems = false;
				this.perfect = false;
			}
		}
    	switch(key){
    	case 1024: MainGame.showPage(322, false); this.savedState = this.state; this.state = STATE_INFO_PAGE; break;
    	case 2048: MainGame.showPage(323, true); this.savedState = this.state; this.state = STATE_INFO_PAGE; break;
    	}
		return;
	case STATE_SUMMARY_ANIM:
		// The result screen returns 0 while no choice has been made.
		switch (MainGame.handleResultKey(key)) {
		case 0:
			break;
		case 1: // Следующий уровень
			MainGame.musicPlaying = false;
			// newItems was set true at level end, so the ready state builds the next level through
			// startLevel.
			this.level += 1;
			GameScreen3.setCounterText((byte) (this.level + 1));
			this.state = STATE_READY;
			this.score = 0;
			GameScreen3.starTarget = levelData[0][this.level];
			GameScreen3.setScore(this.score);
			break;
		case 2: // Повтор уровня
			MainGame.musicPlaying = false;
			this.state = STATE_READY;
			this.score = 0;
			GameScreen3.starTarget = levelData[0][this.level];
			GameScreen3.setScore(this.score);
			this.newItems = true;
			break;
		case 3: // Выход
			MainGame.musicPlaying = false;
			MainGame.setScreen(35);
			break;
		}
		return;
	case STATE_INFO_PAGE:
    	MainGame.handlePageKey(key);
    	// Closing the page releases character images and returns to the state saved when the page
    	// opened.
    	if(key == 8192){
    		Sprites.releaseCharacterImages(true, true);
    		this.state = this.savedState;
    	}
		return;
	case STATE_LOAD:
	default:
		return;
		}
	}
    
    /**
     * Frees exactly the images that the load state prepared; both lists must change together.
     */
    public final void releaseImages() {
		Sprites.releaseImage(32); // Табло пустое 
		Sprites.releaseImage(77); // Интерфейс подписей 
		Sprites.releaseImage(78); // Интерфейс рамка
		Sprites.releaseImage(97); // Тень 
		Sprites.releaseImage(94); // Рамка вопроса
		Sprites.releaseImage(91); // Линии прогресса
		Sprites.releaseImage(this.labelSymbol); // 95 - Овальная подпись с цифрой 0
		

		for (int index = 0; index < 20; index++) { // Сет из 20 лиц в режиме true color
			Sprites.releaseImage(this.baseSymbol + index);
		}
    }
    
    /**
     * Builds a fresh random sequence for levelIndex and loads its slot duration and time limit. It
     * needs at least two items, because with one item the modulus for targetCount becomes zero.
     */
    private void startLevel(int levelIndex) {
		this.level = levelIndex;
		this.items = null;
		this.items = new int[levelData[2][this.level]][2];
		// Masking the sign bit keeps the remainder non-negative. The answer ranges from 1 to
		// min(9, itemCount - 1); for example, 6 items give 1 to 5 and 12 items give 1 to 9.
		this.targetCount = (1 + (Config.random.nextInt() & Integer.MAX_VALUE) % (Math.min(9, levelData[2][this.level] - 1) - 1 + 1));
		for (int idx = 0; idx < this.items.length; idx++) {
			this.items[idx][0] = (0 + (Config.random.nextInt() & Integer.MAX_VALUE) % 20 + baseSymbol);
			if (idx > 0) {
				// Redraws until the sprite differs from the previous one, so no two neighbouring
				// slots show the same picture.
				while (this.items[idx][0] == this.items[(idx - 1)][0]) {
					this.items[idx][0] = (0 + (Config.random.nextInt() & Integer.MAX_VALUE) % 20 + baseSymbol);
				}
			}
			// Items that are not marked get kind 0 or 1.
			this.items[idx][1] = (0 + (Config.random.nextInt() & Integer.MAX_VALUE) % 2);
		}
		// Scatters targetCount marks of kind 2 over distinct slots, redrawing until it finds an
		// unmarked one. This ends only because targetCount is at most itemCount-1, which always
		// leaves a slot that is not kind 2.
		int pick = 0 + (Config.random.nextInt() & Integer.MAX_VALUE) % (this.items.length - 1 + 1);
		for (int placed = 0; placed < this.targetCount; placed++) {
			while (this.items[pick][1] == 2) {
				pick = 0 + (Config.random.nextInt() & Integer.MAX_VALUE) % (this.items.length - 1 + 1);
			}
			this.items[pick][1] = 2;
		}
		this.slotDuration = levelData[1][this.level];
		this.levelLimit = levelLimits[this.level];
		GameScreen3.setCounterText((byte) (this.level + 1));
	}
    
    /**
     * Centres the bar on x 88 and y 136. With 8 segments the width is 6 + 6 + 8 * 4 = 44, so
     * startX is 66, and barY is 136 - 29 / 2 = 122.
     */
    private void drawCountBar(Graphics g, int x, int y, int count){
		int startX = 88 - (barRects[0][2] + barRects[2][2]
				+ count * barRects[1][2]) / 2;
		int barY = 136 - barRects[0][3] / 2;
		GameScreen3.drawRegion(g, Sprites.getImage(91), barRects[0][0],
				barRects[0][1], barRects[0][2], barRects[0][3], 0,
				startX, barY, 0);
		for (int seg = 0; seg < count; seg++) {
			GameScreen3.drawRegion(g, Sprites.getImage(91), barRects[1][0],
					barRects[1][1], barRects[1][2],
					barRects[1][3], 0, startX + barRects[0][2]
							+ seg * barRects[1][2], barY, 0);
		}
		GameScreen3.drawRegion(g, Sprites.getImage(91), barRects[2][0], barRects[2][1],
				barRects[2][2], barRects[2][3], 0, startX + barRects[0][2]
						+ count * barRects[1][2], barY, 0);
    }
}
