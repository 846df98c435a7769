import javax.microedition.lcdui.Graphics;

public final class ShapeGame
{
	private int state = 0;

	// question layouts as {leftFace, rightFace, signSide, sign}
	private final byte layouts[][] = {{1, 0, 4, 5}, {0, 2, 3, 5}, {1, 0, 3, 5}, {2, 0, 4, 5}, {0, 1, 4, 6}, {0, 2, 4, 6}, {0, 1, 3, 6}, {2, 0, 3, 6}, {1, 0, 4, 6}, {0, 2, 3, 6}, {1, 0, 3, 6}, {2, 0, 4, 6}, {0, 1, 4, 5}, {0, 2, 4, 5}, {0, 1, 3, 5}, {2, 0, 3, 5}};
	// layout of the current question
	private int layoutIndex = 0;
	private int attempts = 0;

	private byte remaining = 10;

	// target sprite ids, one per question
	private int[] targets = new int[10];

	// countdown timer of the current state
	private long timer = 0;

	// default tutorial session
	public static boolean tutorialMode = true;
	// tutorial rounds played
	private int round = 0;

	// cleared when a tutorial answer was wrong
	private boolean passed = true;

	// tick counter for the blinking tutorial pointer
	private int tick = 0;

	// attributes of the answered question
	private byte signSide = 0;
	private byte sign = 0;
	private byte rightFace = 0;
	private byte leftFace = 0;
	private byte answer = 0;

	public static long score = 0;

	private long rating = 0;

	// summed answer times and answer counts per question kind
	private long sumTimeA = 0;
	private int countA = 0;
	private long sumTimeB = 0;
	private int countB = 0;
	private long sumTimeC = 0;
	private int countC = 0;
	private long sumTimeD = 0;
	private int countD = 0;
	private final int boxes[][] = {{0, 0, 44, 50}, {44, 1, 44, 50}};

	// state to return to after the pause screen
	private int prevState = 0;

	// unused sprite regions
	private static final int symbolsMiddle[][] = {{0, 0, 6, 11}, {6, 0, 8, 11}, {14, 0, 8, 11}, {22, 0, 9, 11}, {31, 0, 9, 11}, {40, 0, 8, 11}, {48, 0, 8, 11}, {56, 0, 8, 11}, {64, 0, 9, 11}};

	// constructor method
	public ShapeGame()
	{
		this.state = 0;
	}

	public final void update(long time)
	{
		switch (this.state)
		{
			case -1:
			{
				if (MainGame.updateSession(time))
				{
					this.state = 1;
				}
				return;
			}

			case 0:
			{
				Config.flags &= ~4;
				MainGame.startLoadingRings();
				// pick a random layout
				layoutIndex = 0 + (Config.random.nextInt() & 0x7fffffff) % ((this.layouts.length - 1) - 0 + 1);
				this.round = 0;
				this.remaining = 10;
				GameScreen3.setCounterText(remaining);
				this.attempts = 0;
				// reset question attributes
				signSide = 0;
				sign = 0;
				rightFace = 0;
				leftFace = 0;
				answer = 0;
				score = 0;
				rating = 0;
				// reset answer statistics
				sumTimeA = 0;
				countA = 0;
				sumTimeB = 0;
				countB = 0;
				sumTimeC = 0;
				countC = 0;
				sumTimeD = 0;
				countD = 0;
				timer = 0;
				// pick distinct target sprites, even slots from 115..124 and odd slots from 125..134
				for (int k = 0; k < this.targets.length; k++)
				{
					int base = (k % 2 == 0) ? 115 : 125;
					int id = base + (0 + (Config.random.nextInt() & 0x7fffffff) % 10);
					for (int m = 0; m < k; m++)
					{
						if (id == this.targets[m])
						{
							id = base + (0 + (Config.random.nextInt() & 0x7fffffff) % 10);
							// start the duplicate check over
							m = -1;
						}
					}
					this.targets[k] = id;
					Sprites.ensureImage(this.targets[k]);
				}
				Sprites.ensureImage(38);
				Sprites.ensureImage(39);
				Sprites.ensureImage(69);
				Config.loadTexts(6);
				GameScreen3.cacheScoreFonts();
				GameScreen3.setLines(new int[]{194});
				if (tutorialMode)
				{
					MainGame.startSession(191, 193);
					this.state = -1;
				}
				else
				{
					this.state = 1;
				}
				MainGame.stopLoadingRings();
				Config.flags |= 4;
				break;
			}

			case 1:
			{
				// The first call after the timer reaches zero only arms it, so each state lasts
				// one extra tick before counting down.
				tickTimer(time);
				if (this.timer <= 0)
				{
					this.timer = 0;
					this.state = 2;
				}
				break;
			}

			case 2:
			{
				tickTimer(time);
				if (this.timer <= 0)
				{
					this.timer = 0;
					this.state = 3;
					// no answer yet to the question now asked
					answer = 0;
				}
				break;
			}
			// waiting for the player's answer
			case 3:
			{
				tickTimer(time);
				if (!tutorialMode)
				{
					if (this.timer <= 0)
					{
						// attempts runs 0..9, giving ten questions; on the tenth the score is
						// computed instead of advancing.
						if (this.attempts < 9)
						{
							// A timeout leaves answer at its last value, so a stale correct answer
							// would count here; state 2 clears it when the answer time starts.
							recordResult();
							this.attempts++;
							this.remaining--;
							GameScreen3.setCounterText(remaining);
							this.timer = 0;
							state = 1;

						}
						else
						{
							computeScore();
							MainGame.resetPanel();
							this.state = 4;
						}
					}
				}
				break;
			}

			case 4:
			{
				MainGame.updateSlide(time);
				return;
			}

			case 5:
			{
				MainGame.setScreen(8);
				break;
			}

			case 6:
			{
				MainGame.updatePage(time);
				return;
			}
		}
	}

	public final void paint(Graphics g)
	{
		if ((this.state != 0) && (this.state != -1) && (this.state != 5) && (this.state != 6))
		{
			if (this.state != 4)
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

			case 0:
				return;

			case 1:
			{
				if (!tutorialMode)
				{
					GameScreen3.drawRemaining(g);

				}
				// draw image 39 at the canvas center
				GameScreen3.drawImage(Sprites.getImage(39), (176 - Sprites.getImageWidth(39)) / 2, (204 - Sprites.getImageHeight(39)) / 2, (Graphics.TOP | Graphics.LEFT), g);
				break;
			}

			case 2:
			{
				if (!tutorialMode)
				{
					GameScreen3.drawRemaining(g);
				}
				// The faces of the current layout; targets holds one sprite per question, so attempts
				// stays below 10.
				GameScreen3.drawIcon(g, targets[this.attempts], layouts[layoutIndex][0], (byte) 69, 68, 102, Graphics.VCENTER | Graphics.RIGHT);
				GameScreen3.drawIcon(g, targets[this.attempts], layouts[layoutIndex][1], (byte) 69, 108, 102, Graphics.VCENTER | Graphics.LEFT);
				break;
			}

			case 3:
			{
				if (!tutorialMode)
				{
					GameScreen3.drawRemaining(g);
				}
				// The box is chosen by sign (5 picks boxes[0], otherwise boxes[1]) and its x by
				// signSide: 4 gives 88 - (44 + 20) = 24, otherwise 108.
				GameScreen3.drawRegion(g, Sprites.getImage(38), this.boxes[(this.layouts[layoutIndex][3] == 5) ? 0 : 1][0], this.boxes[(this.layouts[layoutIndex][3] == 5) ? 0 : 1][1], boxes[(this.layouts[layoutIndex][3] == 5) ? 0 : 1][2], this.boxes[(this.layouts[layoutIndex][3] == 5) ? 0 : 1][3], 0, (this.layouts[layoutIndex][2] == 4) ? 88 - (this.boxes[0][2] + 20) : 108, 102, Graphics.VCENTER | Graphics.LEFT);
				if (tutorialMode)
				{
					this.tick++;
					// tick % 10 above 5 is true for 6..9, so the pointer shows four paint calls
					// out of every ten.
					if ((this.tick % 10) > 5)
					{
						if (this.layouts[layoutIndex][3] == 5)
						{
							// With box height 50 the pointer sits at ((204 - 50) >> 1) - 18 = 59,
							// above the box.
							GameScreen3.drawDigitBadge(g, 2, ((this.layouts[layoutIndex][2] == 4) ? 88 - (this.boxes[0][2] + 20) : 108), ((204 - this.boxes[0][3]) >> 1) - 18, Graphics.TOP | Graphics.LEFT, true);
						}
						else
						{
							// Here the pointer sits at (204 + 50) >> 1 = 127, below the box.
							GameScreen3.drawDigitBadge(g, 8, ((this.layouts[layoutIndex][2] == 4) ? 88 - (this.boxes[0][2] + 20) : 108), (204 + this.boxes[1][3]) >> 1, Graphics.TOP | Graphics.LEFT, true);
						}
					}
				}
				break;
			}

			case 4:
			{
				MainGame.drawTextPanel(g, 192, (byte) 0);
				break;
			}

			case 6:
			{
				MainGame.drawPage(g);
				break;
			}
		}
		GameScreen3.drawLines(g);
	}

	public final void keyPressed(int keyCode)
	{
		// Key 8192 restores the soft labels in every state except intro, result and pause, before
		// the state-specific handling runs.
		if (keyCode == 8192)
		{
			if ((this.state != -1) && (this.state != 4) && (this.state != 6))
			{
				MainGame.openPauseMenu(191, 193, MainGame.gameState);
			}
		}
		switch (this.state)
		{
			case -1:
				switch (MainGame.handleKey(keyCode))
				{
					case 1:
					case 3:
					{
						tutorialMode = false;
						attempts = 0;
						this.state = 1;
						break;
					}

					case 2:
					{
						this.round = 0;
						this.attempts = 0;
						this.state = 1;
						break;
					}
					case 4:
					{
						MainGame.setScreen(4);
						break;
					}
				}
				break;
			case 4:
				if (keyCode == 4096)
				{
					this.state = 5;
				}
				break;

			case 3:
			{
				boolean answered = false;
				switch (keyCode)
				{
					case 4:
					case 131072:
					{
						// The correct key is fixed by sign of the current layout: 5 for these
						// keys, 6 for the other pair.
						if (layouts[layoutIndex][3] == 5)
						{
							answer = 5;
							answered = true;
						}
						else
						{
							// wrong answer
							answer = -1;
							passed = false;
							answered = true;
						}

						break;
					}

					case 256:
					case 262144:
					{
						if (layouts[layoutIndex][3] == 6)
						{
							answer = 6;
							answered = true;
						}
						else
						{
							answer = -1;
							passed = false;
							answered = true;
						}

						break;
					}
				}
				if (answered)
				{
					if (!tutorialMode)
					{
						if (this.attempts < 9)
						{
							recordResult();
							this.attempts++;
							// A new layout is drawn only after an answer; a timeout in update
							// keeps the same layoutIndex.
							this.layoutIndex = 0 + ((Config.random.nextInt() & 0x7fffffff) % (((this.layouts.length - 1) - 0) + 1));
							this.timer = 0;
							this.remaining--;
							GameScreen3.setCounterText(remaining);
							this.state = 1;
						}
						else
						{
							// last question: calculate the final score
							computeScore();
							// computeScore already calls updateScore, so this second call
							// recomputes the same score.
							updateScore();
							MainGame.resetPanel();
							this.state = 4;
						}
					}
					else
					{
						this.timer = 0;
						// round runs 0..2, so the tutorial takes three answers before the final
						// verdict.
						if (this.round < (2))
						{
							this.round++;
							this.attempts++;
							this.layoutIndex = 0 + ((Config.random.nextInt() & 0x7fffffff) % (((this.layouts.length - 1) - 0) + 1));
							// A wrong tutorial answer returns to the intro at once with a failure
							// message; round is not cleared here, so the next tutorial run
							// continues the count.
							if (!passed)
							{
								// reset passed flag to initial true value
								passed = true;
								MainGame.setPhaseAfterReset(false);
								state = -1;
							}
							else
							{
								this.state = 1;
							}
						}
						// tutorial rounds completed
						else
						{
							this.round = 0;
							this.attempts = 0;
							if (!passed)
							{
								passed = true;
								MainGame.setPhaseAfterReset(false);
							}
							else
							{
								passed = true;
								MainGame.setPhaseAfterReset(true);
							}
							state = -1;
						}
					}
				}
				break;
			}
		}

		// This second switch reads the state just set above, so an answer that moves to state 1
		// can be followed by a pause on the same key.
		switch (state)
		{
			case 1:
			case 2:
			case 3:
				switch (keyCode)
				{
					case 1024:
					{
						prevState = state; // store current active state before pause state
						MainGame.showPage(191, false);
						this.state = 6;
						break;
					}
					case 2048:
					{
						prevState = state; // store current active state before pause state
						MainGame.showPage(193, true);
						this.state = 6;
						break;
					}
				}
				break;
			case 6:
				MainGame.handlePageKey(keyCode);
				// leave the pause screen
				if (keyCode == 8192)
				{
					Sprites.releaseCharacterImages(true, true);
					// Returning to a countdown state resumes with whatever is left in timer.
					this.state = prevState;
				}
				break;
		}
	}

	public final void stop()
	{
		Config.unloadTexts(6);
		Sprites.releaseImage(38);
		Sprites.releaseImage(39);
		Sprites.releaseImage(69);
		// targets ids stay in the array after unloading, so this second pass unloads the same ten
		// ids again.
		releaseTargets();
		releaseTargets();
		GameScreen3.uncacheScoreFonts();
	}

	/*
	 * Starts the countdown of the current state when it is zero, otherwise counts it down
	 */
	private void tickTimer(long time)
	{
		if (this.timer == 0)
		{
			switch (state)
			{
				case 1:
				{
					// Timer values are in the same units as the time passed to update; 500 per
					// reveal step, 5000 to answer.
					this.timer = 500;
					break;
				}

				case 2:
				{
					this.timer = 500;
					break;
				}

				case 3:
				{
					// answer time
					this.timer = 5000;
					break;
				}
			}
		}
		else
		{
			this.timer -= time;
		}
	}

	/*
	 * Returns the time spent before the answer in state 3
	 */
	private long elapsedTime()
	{
		// Valid only in state 3 with the 5000 answer budget; an answer at timer 3200 gives 1800.
		return 5000 - this.timer;
	}

	// records the answer time of the current question when the answer was correct
	private void recordResult()
	{
		leftFace = layouts[layoutIndex][0];
		rightFace = layouts[layoutIndex][1];
		signSide = layouts[layoutIndex][2];
		sign = layouts[layoutIndex][3];
		// Each kind needs a correct answer; kinds A and B split on leftFace == 1 and C and D on
		// rightFace == 1, so some layouts can count toward two kinds.
		if ((signSide == 4) && (sign == 5) && (leftFace == 1) && (answer == 5))
		{
			sumTimeA += elapsedTime();
			countA++;
		}
		if ((signSide == 4) && (sign == 6) && (leftFace == 1) && (answer == 6))
		{
			sumTimeA += elapsedTime();
			countA++;
		}
		if ((signSide == 3) && (sign == 5) && (leftFace == 1) && (answer == 5))
		{
			sumTimeB += elapsedTime();
			countB++;
		}
		if ((signSide == 3) && (sign == 6) && (leftFace == 1) && (answer == 6))
		{
			sumTimeB += elapsedTime();
			countB++;
		}
		if ((signSide == 3) && (sign == 5) && (rightFace == 1) && (answer == 5))
		{
			sumTimeC += elapsedTime();
			countC++;
		}
		if ((signSide == 3) && (sign == 6) && (rightFace == 1) && (answer == 6))
		{
			sumTimeC += elapsedTime();
			countC++;
		}
		if ((signSide == 4) && (sign == 5) && (rightFace == 1) && (answer == 5))
		{
			sumTimeD += elapsedTime();
			countD++;
		}
		if ((signSide == 4) && (sign == 6) && (rightFace == 1) && (answer == 6))
		{
			sumTimeD += elapsedTime();
			countD++;
		}
	}

	// records game results and calculates and updates the score
	private void computeScore()
	{
		recordResult();
		// A kind without a correct answer gets the score 0 from updateScore, so the rating is only
		// computed when every kind has one, and never divides by zero.
		if (countA != 0 && countB != 0 && countC != 0 && countD != 0)
		{
			// Example: averages A=900, B=700, C=800, D=600 give 200 + 200 = 400, so score becomes 440.
			rating = (sumTimeA / countA) - (sumTimeB / countB) + ((sumTimeC / countC) - (sumTimeD / countD));
		}
		updateScore();
	}

	/*
	 * Updates the score value according to the rating
	 */
	private void updateScore()
	{
		score = 40 + rating;
		// no score without answers or with too slow average answers
		if (countA == 0)
		{
			score = 0;
			return;
		}
		if (countB == 0)
		{
			score = 0;
			return;
		}
		if (countC == 0)
		{
			score = 0;
			return;
		}
		if (countD == 0)
		{
			score = 0;
			return;
		}
		// Any kind whose average exceeds 1000 zeroes the score, even if the rating was high.
		if ((sumTimeA / countA) > 1000)
		{
			score = 0;
		}
		if ((sumTimeB / countB) > 1000)
		{
			score = 0;
		}
		if ((sumTimeC / countC) > 1000)
		{
			score = 0;
		}
		if ((sumTimeD / countD) > 1000)
		{
			score = 0;
		}
	}

	private void releaseTargets()
	{
		for (int i = 0; i < this.targets.length; i++)
		{
			Sprites.releaseImage(this.targets[i]);
		}
	}
}
