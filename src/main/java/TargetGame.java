import javax.microedition.lcdui.Graphics;

public final class TargetGame
{
	// game state
	public int state = 0;
	public static long score = 0;
	// answer times and counts for word rows 0 and 1
	private long timeDiff = 0;
	private long timeA = 0;
	private int countA = 0;
	private long timeB = 0;
	private int countB = 0;
	// number of answered questions
	private int tries = 0;
	// questions left in the test
	private byte remaining = 10;
	// status of test question
	private boolean correct = true;
	// word row of the shown item
	private int wordRow = -1;
	// target displayed
	private int target = -1;
	// player decision for item selection
	private int hit = -1;
	private int offset = 0;
	// time the current question was shown
	private long startMillis = 0;
	// time a pause menu or page opened over the question, 0 when none
	private long pauseMillis = 0;
	private final int[][] words =
	{
		{138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149},
		{162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173},
		{174, 175, 176, 177, 178, 179, 180, 181, 182, 183, 184, 185}
	};
	// game mode selection
	public static boolean tutorialMode = true;
	// rounds of the tutorial
	private int maxRounds = 3;
	private int round = 0;
	// tick counter for the blinking tutorial hint
	private int blinkTick = 0;
	// highlight time of each answer cell
	private short[] cooldowns = new short[3];

	public static int roundsLeft = 1;
	public static boolean finished = false;

	public TargetGame()
	{
		this.state = 0;
		roundsLeft = 1;
		finished = false;
	}

	public final void update(long delta)
	{
		switch (this.state)
		{
			case -1:
			{
				finished = true;
				if (MainGame.updateSession(delta))
				{
					this.state = 1;
				}
				break;
			}

			case 0:
			{
				Config.flags &= ~4;
				MainGame.startLoadingRings();
				// roundsLeft is 1 after construction, so this loop body runs once; with a larger
				// value each pass but the last releases its resources with stop().
				while (roundsLeft > 0)
				{
					finished = false;
					this.round = 0;
					this.tries = 0;
					this.wordRow = -1;
					this.target = -1;
					this.hit = -1;
					this.startMillis = 0;
					this.remaining = 10;
					GameScreen3.setCounterText(remaining);
					Config.prepareFonts();
					Sprites.ensureImage(41);
					Config.loadTexts(5);
					Config.loadTexts(4);
					Config.loadTexts(3);
					Config.loadFont(1, -1);
					Config.loadFont(2, -1);
					Config.loadFont(2, 1);
					Config.loadFont(2, 0);
					GameScreen3.cacheScoreFonts();
					GameScreen3.setLines(new int[]
					{188});
					if (tutorialMode)
					{
						MainGame.startSession(186, 190);
						this.state = -1;
					}
					else
					{
						this.state = 1;
					}
					roundsLeft--;
					if (roundsLeft != 0)
					{
						stop();
					}
				}
				MainGame.stopLoadingRings();
				Config.flags |= 4;
				return;
			}

			case 1:
			{
				finished = true;
				// wordRow and target are independent draws from 0..2, so the shown row and the
				// expected cell can differ.
				this.wordRow = 0 + ((Config.random.nextInt() & 0x7fffffff) % (((this.words.length - 1) - 0) + 1));
				this.target = 0 + ((Config.random.nextInt() & 0x7fffffff) % (((this.words.length - 1) - 0) + 1));
				// offset picks one of the twelve words in the chosen row.
				this.offset = 0 + ((Config.random.nextInt() & 0x7fffffff) % ((words[(this.wordRow)].length - 1) - 0 + 1));
				this.startMillis = 0;
				this.state = 2;
				return;
			}

			case 2:
				// initialize game millis
				if (this.startMillis == 0)
				{
					// startMillis is set on the first update in state 2, so answer time is
					// measured in wall-clock milliseconds from then.
					this.startMillis = System.currentTimeMillis();
					this.pauseMillis = 0;
				}
				// the time of a pause is no answer time
				if (this.pauseMillis != 0)
				{
					this.startMillis += System.currentTimeMillis() - this.pauseMillis;
					this.pauseMillis = 0;
				}
				for (byte i = 0; i < 3; i++)
				{
					// Cooldowns are short and decremented by delta, then clamped at zero, so a
					// highlight lasts about 200 time units after a key press.
					this.cooldowns[i] = (short) (this.cooldowns[i] - delta);
					// check cooldown time
					if (this.cooldowns[i] < 0)
					{
						this.cooldowns[i] = 0;
					}
				}
				break;

			case 3:
				// update final game score
				MainGame.updateSlide(delta);
				return;

			case 4:
				MainGame.setScreen(11);
				break;

			case 5:
				MainGame.updatePage(delta);
				return;
		}
	}

	public final void paint(Graphics g)
	{
		if ((this.state != -1) && (this.state != 0) && (this.state != 5))
		{
			if (this.state != 3)
			{
				GameScreen3.drawSoftKeys(g, (byte) -1, (byte) 2);
			}
			else
			{
				GameScreen3.drawSoftKeys(g, (byte) 0, (byte) -1);
			}
		}
		switch (this.state)
		{
			case -1:
				MainGame.paintSession(g);
				break;

			case 1:
			{
				if (!tutorialMode)
				{
					GameScreen3.drawRemaining(g);
				}
				else
				{
					drawBanner(g);
				}
				break;
			}

			case 2:
			{
				if (!tutorialMode)
				{
					GameScreen3.drawRemaining(g);
				}
				else
				{
					drawBanner(g);
				}
				switch (this.target)
				{
					case 0:
						GameScreen3.selectFont(2, -1, -2);
						break;

					case 1:
						GameScreen3.selectFont(2, 1, -2);
						break;

					case 2:
						GameScreen3.selectFont(2, 0, -2);
						break;
				}
				// draw question sprite
				GameScreen3.drawText(g, this.words[(this.wordRow)][this.offset], 88, 60, Graphics.TOP | Graphics.HCENTER);
				int y = 34;
				// answer cells
				for (byte i = 0; i < 3; i++)
				{
					if (tutorialMode)
					{
						if (i == this.target)
						{
							this.blinkTick++;
							// blinkTick advances once per paint of the target cell; for
							// blinkTick % 40 in 21..39 the cell is forced to highlight for one unit.
							if ((this.blinkTick % 40) > 20)
							{
								if (this.cooldowns[i] <= 0)
								{
									this.cooldowns[i] = 1;
								}
							}
						}
					}
					// highlighted cells use the second strip of the image
					GameScreen3.drawRegion(g, Sprites.getImage(41), i * 29, (this.cooldowns[i] <= 0) ? 0 : 29, 29, 29, 0, y, 130, Graphics.TOP | Graphics.LEFT);
					y += 39;
				}
				break;
			}

			case 3:
			{
				// output final game score
				MainGame.drawTextPanel(g, 187, (byte) 0);
				break;
			}

			case 5:
			{
				// output pause screen
				MainGame.drawPage(g);
				break;
			}
		}
		if (this.state != 0)
		{
			GameScreen3.drawLines(g);
		}
	}

	private static void drawBanner(Graphics g)
	{
		GameScreen3.selectFont(1, -1, -2);
		GameScreen3.drawTextBox(g, 189, 2, 80, 171, 48, 0, Graphics.TOP | Graphics.HCENTER);
	}

	public final void keyPressed(int keyCode)
	{
		if (keyCode == 8192)
		{
			if ((this.state != -1) && (this.state != 3) && (this.state != 5))
			{
				MainGame.openPauseMenu(186, 190, MainGame.gameState);
				this.pauseMillis = System.currentTimeMillis();
			}
		}

		switch (this.state)
		{
			case -1:
			{
				switch (MainGame.handleKey(keyCode))
				{
					case 1:
					case 3:
					{
						tutorialMode = false;
						this.state = 1;
						break;
					}

					case 2:
					{
						this.round = 0;
						this.tries = 0;
						this.state = 1;
						break;
					}

					case 4:
					{
						stop();
						MainGame.setScreen(3);
						break;
					}
				}
				break;
			}

			case 2:
			{
				boolean answered = false;
				switch (keyCode)
				{
					case 2:
					{
						this.hit = 0;
						this.cooldowns[0] = 200;
						// correct is cleared on any wrong key and only reset in the tutorial
						// paths, so outside the tutorial it never returns to true.
						if (this.target != 0)
						{
							this.correct = false;
						}
						answered = true;
						break;
					}

					case 8:
					{
						this.hit = 2;
						this.cooldowns[2] = 200;
						if (this.target != 2)
						{
							this.correct = false;
						}
						answered = true;
						break;
					}

					case 4:
					{
						this.hit = 1;
						this.cooldowns[1] = 200;
						if (this.target != 1)
						{
							this.correct = false;
						}
						answered = true;
						break;
					}
				}
				if (answered)
				{
					if (!tutorialMode)
					{
						if (this.tries < (10 - 1))
						{
							recordTiming();
							this.tries++;
							this.remaining--;
							GameScreen3.setCounterText(remaining);
							this.state = 1;
						}
						else
						{
							// calculate test score
							recordTiming();
							if ((this.countA != 0) && (this.countB != 0))
							{
								// timeDiff keeps its previous value when either count is zero.
								this.timeDiff = ((this.timeA / this.countA) - (this.timeB / this.countB));
							}
							score = (this.timeDiff / 3);
							// no score for a row without answers or whose answers average over 2000 ms
							if ((countA != 0) && ((this.timeA / this.countA) > 2000))
							{
								score = 0;
							}
							if ((this.countB != 0) && ((this.timeB / this.countB) > 2000))
							{
								score = 0;
							}
							if (this.countA == 0)
							{
								score = 0;
							}
							if (this.countB == 0)
							{
								score = 0;
							}
							MainGame.resetPanel();
							this.state = 3;
						}
					}
					else
					{
						// tutorial game
						this.blinkTick = 0;
						// round runs 0..maxRounds-1, so three correct answers finish the tutorial;
						// one wrong answer restarts it from round 0.
						if (this.round < ((this.maxRounds - 1)))
						{
							if (this.correct)
							{
								// next tutorial round
								this.round++;
								this.tries++;
								this.state = 1;
							}
							else
							{
								this.round = 0;
								this.tries = 0;
								// reset passed flag to initial true value
								this.correct = true;
								MainGame.setPhaseAfterReset(false);
								this.state = -1;
							}
						}
						else
						{
							this.round = 0;
							this.tries = 0;
							if (!this.correct)
							{
								this.correct = true;
								MainGame.setPhaseAfterReset(false);
							}
							else
							{
								this.correct = true;
								MainGame.setPhaseAfterReset(true);
							}
							this.state = -1;
						}
					}
				}

				switch (keyCode)
				{
					case 1024:
						this.pauseMillis = System.currentTimeMillis();
						MainGame.showPage(186, false);
						this.state = 5;
						break;

					// Unlike the 1024 case, this returns at once, skipping nothing further in this
					// method.
					case 2048:
						this.pauseMillis = System.currentTimeMillis();
						MainGame.showPage(190, true);
						this.state = 5;
						return;
				}
				break;
			}

			case 3:
			{
				if (keyCode == 4096)
				{
					this.state = 4;
				}
				break;
			}

			case 5:
				MainGame.handlePageKey(keyCode);
				if (keyCode == 8192)
				{
					Sprites.releaseCharacterImages(true, true);
					// back to the question
					this.state = 2;
					return;
				}
				break;
		}
	}

	// release graphics and level slots
	public static void stop()
	{
		Sprites.releaseImage(41);
		Config.unloadTexts(5);
		Config.unloadTexts(4);
		Config.unloadTexts(3);
		Config.unloadFont(1, -1);
		Config.unloadFont(2, -1);
		Config.unloadFont(2, 1);
		Config.unloadFont(2, 0);
		GameScreen3.uncacheScoreFonts();
	}

	/**
	 * Returns the time elapsed since the current question was shown
	 */
	private long elapsedMillis()
	{
		return System.currentTimeMillis() - this.startMillis;
	}

	// records the answer of the current question; times count only for correct answers
	private void recordTiming()
	{
		// A wrong answer still increments the count of its row but adds no time, lowering that
		// row's average.
		if (this.target == this.hit)
		{
			if (this.wordRow == 0)
			{
				this.timeA += elapsedMillis();
				this.countA++;
			}
			if (this.wordRow == 1)
			{
				this.timeB += elapsedMillis();
				this.countB++;
				// The return only skips the wordRow == 1 test path after row 1; rows 2 answers are
				// never counted.
				return;
			}
		}
		else
		{
			if (this.wordRow == 0)
			{
				this.countA++;
			}
			if (this.wordRow == 1)
			{
				this.countB++;
			}
		}
	}
}
