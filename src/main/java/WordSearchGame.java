/*
 * Runs a timed word-search level laid out on a 176-pixel-wide MIDP canvas; update, render and
 * handleKey all branch on the integer state, and render itself moves a finished reveal into play
 * and a finished clear animation into a fresh board. State 0 loads texts, images, the player's
 * seed words and the fifteen-level tables from /words.ld. startLevel then calls prepareLevel,
 * which picks dictionary and seed words, gives each a direction, places them through tryPlaceWord
 * and fills the remaining cells. In play a select key anchors a selection at the cursor, and the
 * next direction key calls commitSelection, which accepts only an unfound word starting at the
 * anchor with exactly that direction value. Found words mark their cells and add points, seed
 * words also add time, and finding every word scores a bonus and deals a new board of the same
 * level; when the timer runs out the score is checked against the level's target.
 */
import javax.microedition.lcdui.Graphics;

public final class WordSearchGame
{
    /**
     * Five upper-cased words built in state 0 from the player's entered names and the texts for
     * the chosen colour and pastime; in wordUsed and wordSource they occupy indices 24 to 28.
     */
    private String[] seedWords;

 
    /**
     * One flag per candidate word: indices 0 to 23 are the dictionary texts 138 to 161, indices 24
     * to 28 the seed words. It is rebuilt on each attempt in prepareLevel, so a dictionary word is
     * picked at most once per attempt, while a seed word can still be repeated by fillSeedWords or
     * by a placement retry.
     */
    private boolean[] wordUsed;

   
    /**
     * Words of the current board. During prepareLevel a reversed word is stored reversed so its
     * letters can be written at increasing offsets; once the grid is built every word is back in
     * reading order and lower-cased, the form the word list draws.
     */
    private String[] placedWords;


    /**
     * Origin of each placed word: values below 24 are dictionary indices, 24 and above are seed
     * words offset by 24. commitSelection grants the time bonus only for the latter.
     */
    private byte[] wordSource;
    /**
     * Cell where each word starts in reading order, as {x, y}; for a reversed word placeWordAt
     * moves it to the far end of the written letters. Hover hints and selection matching both
     * compare the cursor against it.
     */
    private byte[][] wordPositions;
    /**
     * Set by commitSelection; found words drop out of the word list, the hints and later matches.
     */
    private boolean[] wordFound;

    /**
     * Direction of each word as bits: 1 rightward, 2 downward, 4 down-right diagonal, 16 up-right
     * diagonal, plus 8 when the word reads backwards. The expression flags ^ 8 & flags, which Java
     * groups as flags ^ (8 & flags), clears the 8 bit to give the base direction; for 12 it yields
     * 4.
     */
    private byte[] wordFlags;

    /**
     * Working letter grid indexed [x][y], used only while placing words; char 0 means the cell is
     * still free. It is dropped once the encoded cells are built.
     */
    private char[][] gridLetters;

    /**
     * Encoded glyph bytes per cell, produced by Config.prepareText and passed to
     * GameScreen3.drawEncoded. Filler cells hold only the first byte of their letter's encoding.
     */
    private byte[][][] gridCells;
    /**
     * Cells that belong to found words; drawGrid gives them the found-cell tile.
     */
    private boolean[][] gridMarked;
    /**
     * Grid size in cells, taken for the current level from gridSizes[1] (width) and gridSizes[0]
     * (height).
     */
    private byte gridWidth;
    private byte gridHeight;
    /**
     * Vertical shifts for the word list and bottom panel, and a height reduction for the panel;
     * drawHeader sets them to 15, 15 and 13 on the first-run tutorial of level 0 and to 0
     * otherwise.
     */
    private int wordListDy=0;
    private int panelDy=0;
    private int panelDh=0;
    /**
     * Reveal and clear animation counters: animRow grows to gridHeight + 1 rows of the cover
     * column, animStep then widens the visible window one column pair per update up to gridWidth /
     * 2 + 1, and animPhase picks banner region 0 to 2. State 7 runs animStep back down to 0.
     */
    private int animRow = 1;
    private int animStep = 1;
    private int animPhase = 0;
    /**
     * Per-letter pulse state of the last found word: -1 draws the plain highlight tile, 0 or 1
     * index trailSprites. It starts empty, so shiftTrail does nothing before the first find.
     */
    private int[] trail = new int[0];
    /**
     * Cleared after the first passed level; while set, state 0 opens the intro session instead of
     * the level picker and drawHeader shows the tutorial text box.
     */
    public static boolean firstRun=true;

    
    /**
     * Direction value of the unfound word starting under the cursor, or -1; recomputed by
     * updateHoverType and read by the blinking key hint.
     */
    private byte selectedType = -1;
   
     /**
      * Remaining play time in milliseconds, counted down only in state 1; a found seed word adds
      * timeBonus seconds, capped at the level's limit.
      */
     private int timer;
    /**
     * Delay before the key hint may show, also counted down in state 1. Only the initializer and
     * state 0 set it to 2000, so once it has run out the hint is available at once on later boards
     * and levels.
     */
    private int countdown = 2000;


    /**
     * Index of the highest unlocked level; the picker is opened with maxLevel + 1 entries, and
     * passing level n raises it to at least n + 1.
     */
    public static byte maxLevel = 0;
    /**
     * Best passing score per level; an entry is replaced only by a higher score.
     */
    public static int[] bestScores= new int[15];

     /**
      * Start and end cells of the most recently found word, used by drawGrid to draw the trail; -1
      * means no word has been found on this board.
      */
     private int startX = -1;
    private int startY = -1;
    private int endX = -1;
    private int endY = -1;
   
    /**
     * Scoring values read from /words.ld: points for each word, the bonus for clearing the board,
     * and the seconds a seed word adds.
     */
    private byte pointsPerWord;
    private byte bonusPoints;
    private byte timeBonus;

    /**
     * Per-level tables read from /words.ld in state 0. Row 1 of gridSizes is the width and row 0
     * the height; wordCounts row 0 is the number of dictionary words and row 1 the number of seed
     * words. prepareLevel may move seed slots into row 0 when no seed word fits, and that change
     * lasts until the tables are read again.
     */
    private byte[][] gridSizes = new byte[2][15];
    private byte[][] wordCounts = new byte[2][15];
    private short[] targetScores =new short[15];
    /**
     * levelModes holds the direction bits a level allows, with 8 enabling reversal; the exact
     * values 1, 2 and 4 force a single direction for every word.
     */
    private int[] timeLimits = new int[15];
    private short[] levelModes = new short[15];
    /**
     * Counts rendered hint frames; the hint is visible while frameCounter % 20 is below 10.
     */
    private int frameCounter;
    /**
     * Screen state: 0 load, 1 play, 2 result, 3 intro session, 4 intro text, 5 word list, 6
     * reveal, 7 clear, 8 level picker, 9 page, 10 countdown.
     */
    private int state = 0;
    /**
     * State to return to when the word list or page overlay closes.
     */
    private int previousState = -1;

    
    private int score;
    
    /**
     * Static, so it keeps its value across instances; the constructor sets it to -1 so the first
     * startLevel always refreshes the level counter.
     */
    private static byte level;


    /**
     * Text shown before each level, or -1. An entry other than -1 also enables the direction hints
     * during that level.
     */
    private final int[] introTextIds = {305, -1, 306, -1, -1, -1, -1, 307, -1, 308, -1, -1, -1, -1, -1};

    
    private int cursorX = 0;
    private int cursorY = 0;
    /**
     * Pixel centre of cell (0, 0); cells are 14 pixels apart, so cell (x, y) is centred at
     * gridOriginX + 14x, gridOriginY + 14y.
     */
    private int gridOriginX;
    private int gridOriginY;

    /**
     * Cell where the current selection began. While selecting, no key moves the cursor, so this
     * equals the cursor until a direction key commits.
     */
    private int[] cursorAnchor;
    private boolean selecting;

    
    /**
     * Source rectangles as {x, y, width, height}: arrowSprites in image 9 mark the cursor's row
     * and column, trailSprites in image 13 draw the pulse, resultSprites in image 12 are the
     * reveal banner phases.
     */
    private int[][] arrowSprites = {{0,0,11,6},{11,0,6,11}};
    private int[][] trailSprites = {{0,1,13,15},{13,0,15,17}};
    private int[][] resultSprites ={{0,10,13,8},{13,6,37,16},{50,0,89,27}};

    /**
     * tileRegions are the hint arrows in image 81, picked by the direction switch in render;
     * cursorRegions in image 10 are the cursor frame, the selected-cell tile and the found-cell
     * tile.
     */
    private static int[][] tileRegions = {{0,0,15,15},{15,0,14,15},{29,0,14,15},{43,2,12,12},{55,2,12,12},{67,2,12,12},{79,2,12,12},{91,0,15,15}};
    private final int[][] cursorRegions = {{0,0,15,15},{15,1,13,13},{28,1,13,13}};

    
    /**
     * Leaves state at 0 so the first update does the loading; the line layout and caption are set
     * on GameScreen3 at once.
     */
    public WordSearchGame()
    {
        GameScreen3.setLines(new int[]{84});
        state = 0;
        level = -1;


        GameScreen3.caption = Config.getString(57);
    }

    /**
     * Starts or restarts a level: resets timer and score, builds the board and picks the first
     * screen. Level 0 goes straight to the countdown, a level with intro text shows that text
     * first (its keys lead to the countdown), and any other level starts the reveal animation.
     */
    private void startLevel(byte newLevel)
    {
        if (newLevel != level)
        {
            level = newLevel;        
            // The counter shows the 1-based level number.
            GameScreen3.setCounterText((byte) (newLevel + 1));
        }

        timer = timeLimits[level];

        prepareLevel();
        score=0;
        // The star target is the score needed to pass.
        GameScreen3.starTarget = targetScores[level];
        GameScreen3.setScore(score);

        if (level == 0)
        {
            state = 10;
        }
        else
        {
           if (introTextIds[level] != -1)
            {
                MainGame.resetPanel();
                state = 4;
           }
            else
            {
                state = 6;
           }
        }
    }

    /**
     * Builds a complete board for the current level, retrying from scratch until every word is
     * chosen and placed. Each attempt picks words, sorts them longest first, assigns directions,
     * places them (swapping in a shorter word when one does not fit), fills the free cells with
     * filler letters and restores reading order. Example: a level 8 wide and 6 tall in a mode
     * other than 1, 2 or 4 allows dictionary words of 3 to 8 letters.
     */
    private void prepareLevel()
    {
        selecting = false;

        // The cursor starts in the top-left cell.
        cursorX=0;
        cursorY=0;


        gridWidth = gridSizes[1][level];
        gridHeight = gridSizes[0][level];
        // maxLength caps word length so each word fits an allowed direction: the width for
        // horizontal-only mode, the height for vertical-only mode.
        byte maxLength;
        switch (levelModes[level])
        {            
            case 1:
                maxLength = gridWidth;
                break;
            case 2:
                maxLength = gridHeight;
                break;
            case 4:
                // only words up to the smaller dimension
                maxLength = (byte) Math.min(gridWidth, gridHeight);
                break;
            default:
                // only words up to the larger dimension
                maxLength = (byte) Math.max(gridWidth, gridHeight);
        }
        
        boolean regenerate;
        // A failed attempt sets regenerate, and all selection and placement runs again with new
        // random choices.
        do
        {
            byte wordIndex;
            regenerate = false;


            // 29 flags: the 24 dictionary words followed by the 5 seed words.
            wordUsed = new boolean[29];

            // Dictionary words take the first wordCounts[0] slots and seed words the rest.
            placedWords = new String[wordCounts[0][level] + wordCounts[1][level]];

            wordFound = new boolean[placedWords.length];
           
            wordSource = new byte[placedWords.length];     
            wordPositions = new byte[placedWords.length][2];
            // Cleared when a list runs out of usable words; this stops both picking loops and
            // forces a new attempt.
            boolean wordsAvailable=true;

           // Slots are filled from the top down: index is decremented before use, so a count of 3
           // fills slots 2, 1 and 0.
           for (byte index = wordCounts[0][level]; index > 0 && wordsAvailable; )
            {
                // Random start among the 24 dictionary entries; the mask keeps the value
                // non-negative before the modulo. The scan then walks forward cyclically to the
                // first unused entry of 3 to maxLength letters.
                wordIndex=(byte) ((0 + (Config.random.nextInt() & 0x7FFFFFFF) % 24));
                byte wordStart = wordIndex;
              
                while (true)
                {
                   if (!wordUsed[wordIndex]){
                        String selectedWord=Config.getString(wordIndex + 138);
                        if (selectedWord.length() >= 3 && selectedWord.length() <= maxLength)
                        {                           
                            index--;                            
                            wordUsed[wordIndex] = true;
                            placedWords[index] = selectedWord;
                            wordSource[index] = wordIndex;
                            break;
                        }
                    }
                    wordIndex = (byte)((wordIndex+1)%24);
                    // Back at the starting entry means none qualifies, and the attempt is
                    // abandoned.
                    if ( wordIndex==wordStart ) {
                        wordsAvailable=false;
                        break;
                    }
                   
                }
            }

            // the remaining slots are taken by seed words
            for (byte index = wordCounts[1][level]; index > 0 && wordsAvailable; )
            {
               // The same cyclic scan over the five seed words, except that a seed word must be
               // strictly shorter than maxLength.
               wordIndex = (byte)(0 + (Config.random.nextInt() & 0x7fffffff) % 5);
               byte seedWordStart = wordIndex;
               while (true)
               {
                    // Read before the checks so the exhaustion branch below can test the last word
                    // examined.
                    boolean seedUsed = wordUsed[wordIndex + 24];
                    if (!seedUsed && seedWords[wordIndex].length() >= 3 && seedWords[wordIndex].length() < maxLength)
                    {
                        index--;
                        wordUsed[wordIndex + 24] = true;
                        placedWords[index + wordCounts[0][level]] = seedWords[wordIndex];
                        wordSource[index + wordCounts[0][level]] = (byte) (wordIndex + 24);
                        break;
                    }
                    wordIndex = (byte)((wordIndex+1)%5);
                    if (wordIndex==seedWordStart){
                        // Some seed slots are already filled: the remaining ones receive copies of
                        // a chosen seed word and the loop ends.
                        if(index<wordCounts[1][level]) {
                            // repeat the seed words already chosen in the free slots
                            fillSeedWords(index);
                            index = 0;
                        }else{
                            // No seed slot was filled: all seed slots become dictionary slots. The
                            // array length stays the same, and the new attempt picks the extra
                            // dictionary words.
                            if(!seedUsed && index==wordCounts[1][level]){
                                // no seed word fits, so these slots become regular words
                                wordCounts[0][level]+=wordCounts[1][level];
                                wordCounts[1][level]=0;
                            }
                            wordsAvailable = false;
                        }
                        break;
                    }
                    
               }
            }

            if (!wordsAvailable)
            {
                regenerate = true;
            }

           if (!regenerate)
            {
                // Sort words by length descending
                byte endIndex = (byte) (placedWords.length - 1);
                // Exchange sort that steps back after each swap, so a moved word keeps rising
                // until it is in place. Example with lengths 3, 5, 4: the swap at 0 gives 5, 3, 4;
                // the swap at 1 gives 5, 4, 3 and steps back to 0; no further swaps. The longest
                // words are then placed while the grid is emptiest.
                for (wordIndex = 0; wordIndex < endIndex; wordIndex++)
                {
                    if (placedWords[wordIndex].length() < placedWords[wordIndex + 1].length())
                    {
                        // Swap words and sources
                        String temp = placedWords[wordIndex + 1];
                        placedWords[wordIndex + 1] = placedWords[wordIndex];
                        placedWords[wordIndex] = temp;

                        byte tempSource = wordSource[wordIndex + 1];
                        wordSource[wordIndex + 1] = wordSource[wordIndex];
                        wordSource[wordIndex] = tempSource;

                        if (wordIndex > 0)
                        {
                            // Minus 2 plus the loop's increment revisits the pair one position
                            // earlier; at position 0 there is nothing earlier to check.
                            wordIndex -= 2;
                        }
                    }
                }

                // One flags byte per word, filled according to the level's mode.
                wordFlags = new byte[placedWords.length];
                switch (levelModes[level])
                {
                    case 1:
                    case 2:
                    case 4:
                        // Forced single direction
                        for (wordIndex = 0; wordIndex < placedWords.length; wordIndex++)
                        {
                            // Forced modes store the mode value itself, so these words are never
                            // reversed and mode 4 always means the down-right diagonal.
                            wordFlags[wordIndex] = (byte) levelModes[level];
                        }
                        break;
                    default:
                        // Other modes are bit sets; each allowed direction among 1, 2 and 4 is
                        // equally likely for every word.
                        boolean allowHorizontal = (levelModes[level] & 1) != 0;
                        boolean allowVertical = (levelModes[level] & 2) != 0;
                        boolean allowDiagonal = (levelModes[level] & 4) != 0;
                        boolean allowReversal = (levelModes[level] & 8) != 0;

                        byte[] directions = new byte[(allowHorizontal?1:0) + (allowVertical?1:0) + (allowDiagonal?1:0)];
                        byte directionIndex = 0;
                        if (allowHorizontal) directions[directionIndex++] = 1;
                        if (allowVertical) directions[directionIndex++] = 2;
                        if (allowDiagonal) directions[directionIndex++] = 4;

                        for (wordIndex = 0; wordIndex < placedWords.length; wordIndex++)
                        {
                            // The modulo by directions.length gives a uniform index into the
                            // allowed directions.
                            wordFlags[wordIndex] = directions[0 + (Config.random.nextInt() & 0x7fffffff) % (directions.length - 1 + 1)];
                            switch (wordFlags[wordIndex])
                            {
                                case 1:
                                    // Horizontal only allowed if fits width
                                    if (placedWords[wordIndex].length() > gridWidth)
                                    {
                                        // Words in this mode are at most the larger grid
                                        // dimension, so a word too long for the width fits the
                                        // height, and the reverse.
                                        wordFlags[wordIndex] = 2;
                                    }
                                    break;
                                case 2:
                                    // Vertical only allowed if fits height
                                    if (placedWords[wordIndex].length() > gridHeight)
                                    {
                                        wordFlags[wordIndex] = 1;
                                    }
                                    break;
                                case 4:
                                {
                                    // Diagonal needs to fit both dimensions
                                    if (placedWords[wordIndex].length() > gridWidth)
                                    {
                                        wordFlags[wordIndex] = 2;
                                    }
                                    else if (placedWords[wordIndex].length() > gridHeight)
                                    {
                                        wordFlags[wordIndex] = 1;
                                    }
                                    // half of the diagonals go the other way
                                    else if (0 + (Config.random.nextInt() & 0x7fffffff) % 2 == 0)
                                    {
                                        // 16 is the up-right diagonal; its letters are written
                                        // upward from the start row.
                                        wordFlags[wordIndex] = 16;
                                    }
                                }
                                break;
                            }

                            if (allowReversal)
                            {
                                // On average one word in four is reversed.
                                if (0 + (Config.random.nextInt() & 0x7fffffff) % 4 == 0)
                                {
                                    // Set reversal flag
                                    wordFlags[wordIndex] |= 8;
                                    // The stored string is reversed too, so placement can always
                                    // write letters at increasing offsets along the direction.
                                    placedWords[wordIndex] = reverse(placedWords[wordIndex]);
                                }
                            }
                        }
                        break;
                }

                // Every cell starts as char 0, meaning free.
                gridLetters = new char[gridWidth][gridHeight];

                for (wordIndex = 0; wordIndex < placedWords.length; wordIndex++)
                {
                    // tryPlaceWord may change the word's direction in wordFlags while searching; a
                    // changed direction stays in force for the retry below.
                    if (tryPlaceWord(wordIndex) ){
                        continue;
                    }

                    // the word does not fit: replace it by a shorter one and try again
                    byte wordLength = (byte) placedWords[wordIndex].length();
                    // A word that won't fit is replaced by the next unused, shorter dictionary
                    // word. The same slot is then retried through wordIndex-- below.
                    if (wordSource[wordIndex] < 24)
                    {
                        boolean foundWord = false;
                        byte originalSource = wordSource[wordIndex];

                        do
                        {
                            // Walks the dictionary cyclically from the entry after the current
                            // source and stops on returning to it. The rejected word stays marked
                            // used, so it cannot come back in this attempt.
                            wordSource[wordIndex] = (byte) ((wordSource[wordIndex] + 1) % 24);

                            if (wordSource[wordIndex] == originalSource)
                            {
                                break;
                            }

                            if (wordUsed[wordSource[wordIndex]]) continue;

                            String newWord = Config.getString(138 + wordSource[wordIndex]);

                            // A replacement must be strictly shorter than the word that failed, so
                            // each retry shrinks the word. Example: a 7-letter word that fails
                            // accepts only a 3 to 6 letter entry.
                            if (newWord.length() >= 3 && newWord.length() < wordLength)
                            {
                                foundWord = true;
                                placedWords[wordIndex] = newWord;
                                wordUsed[wordSource[wordIndex]] = true;
                                break;
                            }
                        } while (!foundWord);

                        if (!foundWord)
                        {
                            regenerate = true;
                            break;
                        }

                        // The slot keeps its reversal flag, so the new word is reversed to match.
                        if ((wordFlags[wordIndex] & 8) != 0)
                        {
                            placedWords[wordIndex] = reverse(placedWords[wordIndex]);
                        }


                        // With the loop's increment this retries the same slot.
                        wordIndex--;
                    }
                    else
                    {
                        boolean foundWord = false;
                        // Seed replacement walks the other four seed words cyclically from the
                        // current one; it does not consult wordUsed, so a seed word may appear
                        // twice.
                        int seedIndex = wordSource[wordIndex] - 24;

                        do
                        {
                            seedIndex = (byte) ((seedIndex + 1) % 5);

                            if (seedIndex == wordSource[wordIndex] - 24)
                            {
                                break;
                            }

                            if (seedWords[seedIndex].length() >= 3 && seedWords[seedIndex].length() < wordLength)
                            {
                                foundWord = true;
                                wordUsed[seedIndex + 24] = true;
                                placedWords[wordIndex] = seedWords[seedIndex];
                                wordSource[wordIndex] = (byte) (seedIndex + 24);
                                break;
                            }
                        } while (!foundWord);

                        if (foundWord)
                        {

                            if ((wordFlags[wordIndex] & 8) != 0)
                            {
                                placedWords[wordIndex] = reverse(placedWords[wordIndex]);
                            }


                            wordIndex--;
                        }
                        else
                        {
                            // No shorter seed word exists: the whole attempt starts over.
                            regenerate = true;
                            break;
                        }
                    }
                }

                if (!regenerate)
                {
                    byte letterIndex;


                    // filler letters: those no word ends with
                    byte[][] letters = new byte[26][];
                    byte count = 0;
                    // Only the last character of each stored string is compared, and for a
                    // reversed word that is its first letter in reading order. Filler is then
                    // drawn only from letters that end none of the stored strings.
                    for (char letter = 'A'; letter <= 'Z'; letter++)
                    {
                        boolean isFillerLetter=true;
                        int sourceIndex = 0;
                        while (sourceIndex < placedWords.length)
                        {
                            if (placedWords[sourceIndex].charAt( placedWords[sourceIndex].length() - 1) == letter)
                            {
                                isFillerLetter=false;
                                break;
                            }
                            sourceIndex++;
                        }
                        if (isFillerLetter)
                        {
                            letters[count++] = (Config.prepareText(String.valueOf( letter)));
                        }
                    }
                    // letterIndex is the highest valid index into letters; the random pick below
                    // ranges from 0 to it.
                    letterIndex = (byte) (count-1);

                    // Each cell array has length 1 for filler; placed letters replace it with
                    // their full encoding.
                    gridCells = new byte[gridWidth][gridHeight][1];
                    gridMarked = new boolean[gridWidth][gridHeight];

                    for (byte x = 0; x < gridWidth; x++)
                    {
                        for (byte y = 0; y < gridHeight; y++)
                        {
                            if (gridLetters[x][y] == 0)
                            {

                                // Copies the first encoded byte of a random filler letter into the
                                // cell.
                                System.arraycopy(  letters[(0 + (Config.random.nextInt() & 0x7fffffff) % (letterIndex + 1))],0,gridCells[x][y],0,1);
                            }
                            else
                            {
                                gridCells[x][y] = Config.prepareText(String.valueOf(gridLetters[x][y]));
                            }
                        }
                    }

                    // The char grid is not needed once every cell is encoded.
                    gridLetters = null;

                    for (wordIndex = 0; wordIndex < placedWords.length; wordIndex++)
                    {
                        if ((wordFlags[wordIndex] & 8) != 0)
                        {
                            // restore the reading order of reversed words
                            placedWords[wordIndex] = reverse(placedWords[wordIndex]);
                        }

                        // Matching uses positions only, so the text can change case freely for
                        // display.
                        placedWords[wordIndex] = placedWords[wordIndex].toLowerCase();
                    }

                    // A fresh board has no trail.
                    startX = -1;
                    startY = -1;
                    endX = -1;
                    endY = -1;

                    animRow = 1;
                    animStep = 1;
                    animPhase = 0;
                    // Centres the grid horizontally on x = 88 and vertically so the block of cells
                    // is centred on y = 83. Example: a 10 by 10 grid gives origins 25 and 20, so
                    // cell centres run from 25 to 151 across and from 20 to 146 down.
                    gridOriginX = 88 - 14 * gridWidth / 2 + 7;
                    gridOriginY = 5+ 85 - 14 * gridHeight / 2;
                }
            }
        }
        while (regenerate);
    }

    /**
     * Advances the current state by deltaTime. Only state 1 runs the play timers, so the word
     * list, pages, countdown and animations do not consume play time.
     */
    public final void update(long deltaTime)
    {
        switch (state)
        {
            case 0:
                // The tip is refreshed between the text loads below.
                MainGame.showTip(14);

                Config.loadTexts(12);
                MainGame.updateTip();
                Config.loadTexts(2);
                MainGame.updateTip();
                Config.loadTexts(3);
                MainGame.updateTip();

                // Images used by the game screens; releaseAssets frees them again.
                Sprites.prepareImage(1);
                Sprites.prepareImage(74);
                Sprites.prepareImage(75);
                Sprites.prepareImage(81);
                Sprites.prepareImage(0);
                Sprites.prepareImage(9);
                Sprites.prepareImage(10);
                Sprites.prepareImage(77);
                Sprites.prepareImage(78);
                Sprites.prepareImage(11);
                Sprites.prepareImage(12);
                MainGame.startCountdown();

                // Slot 4 takes the third name when present, else the shorter of the
                // first two.
                String[] names = IntroScreen.getEnteredTexts();
                // Slots 0 to 3 are the first two entered names and the texts for the chosen colour
                // and pastime.
                seedWords = new String[5];
                seedWords[0] = names[0].toUpperCase();
                seedWords[1] = names[1].toUpperCase();
                seedWords[2] = Config.getString(IntroScreen.getColourId()).toUpperCase();
                seedWords[3] = Config.getString(IntroScreen.getPastimeId()).toUpperCase();
                if (names[2].length() > 0)
                {
                    seedWords[4] = names[2].toUpperCase();
                }
                else
                {
                    // On equal lengths the first name is used.
                    if (names[0].length() <= names[1].length())
                    {
                        seedWords[4] = names[0].toUpperCase();
                    }
                    else
                    {
                        seedWords[4] = names[1].toUpperCase();
                    }
                }

                // The reads below follow the resource's field order: three bytes, then the width
                // row, height row, both word-count rows, target scores, time limits and modes.
                MainGame.openResource("/words.ld");


                pointsPerWord = MainGame.readByte();
                bonusPoints = MainGame.readByte();
                timeBonus = MainGame.readByte();

                MainGame.readBytes(gridSizes[1]);
                MainGame.readBytes(gridSizes[0]);
                MainGame.readBytes(wordCounts[0]);
                MainGame.readBytes(wordCounts[1]);
                MainGame.readShorts(targetScores);
                MainGame.readInts(timeLimits);
                MainGame.readShorts(levelModes);

                MainGame.closeResource();

                wordListDy=0;
                panelDy=0;
                panelDh=0;
                countdown=2000;


                // A first run opens the intro session (state 3), which leads into level 0;
                // otherwise the level picker offers every unlocked level.
                if(firstRun){
                    MainGame.startSessionWithIntro(107,305,309);
                    MainGame.setIcons(true,false,false);
                    state = 3;
                }else {
                    MainGame.startLevelPicker( (byte) (1+maxLevel) );
                    state = 8;
                    
                }
                break;

            case 1:
                // Both the play timer and the hint delay count down only here, and the trail pulse
                // advances once per update.
                timer = (int) (timer - deltaTime);
                countdown = (int) (countdown - deltaTime);
                
                shiftTrail();

                if (timer <= 0)
                {
                    boolean updateSaves=false;
                    // Passing needs at least the target score.
                    if (score >= targetScores[level])
                    {
                        if(firstRun) {
                            firstRun=false;
                            updateSaves=true;

                        }
                        // Level 14 is the last of the 15 levels, so there is no next target to
                        // show.
                        if(level==14)
                        {
                            if (score > bestScores[level]) {
                                MainGame.showLastLevelRecord(maxLevel>level);
                                bestScores[level] = score;
                                updateSaves = true;
                            } else {
                                MainGame.showLastLevelDone();
                            }
                        }
                        else{
                            // The second tryPlace call runs only when the first returns true; both
                            // must succeed to reach showLevelRecord or startSessionWithTarget,
                            // otherwise initSession is used. targetScores[level + 1] is the next
                            // level's target.
                            if (ConfigFlags.tryPlace( level,  ConfigFlags.slotOfGame58)&&(ConfigFlags.tryPlace( level,  ConfigFlags.slotOfGame60))) {
                                if(score > bestScores[level ]){
                                    MainGame.showLevelRecord(level,targetScores[level+1], maxLevel>(level));
                                }
                                else  {
                                    MainGame.startSessionWithTarget(level,targetScores[level+1]);
                                }
                               }
                            else{
                                MainGame.initSession(level,targetScores[level+1]);

                            }
                            // Only a higher score replaces the best.
                            if (score > bestScores[level]) bestScores[level]=score;
                            updateSaves=true;
                        }

                        // Passing level n unlocks index n + 1; for level 14 this reaches 15.
                        if(maxLevel<(level+1)){
                            maxLevel=(byte) (level+1);
                            updateSaves=true;
                        }
                    }
                    else
                    {
                        MainGame.showLevelFailed( targetScores[level]);
                    }
                    // Any pass of levels 0 to 13 saves; on level 14 only the first pass, a new
                    // record or a newly unlocked level saves, and a failure saves nothing.
                    if (updateSaves) {
                        MainGame.saveData(false,false);
                    }
                    // The result page stays up until handleKey receives a choice.
                    state = 2;
                }
                break;
            case 2:
                MainGame.updateResultPage(deltaTime);
                break;
            case 3:
                // updateSession returns true when the intro session has finished.
                if (MainGame.updateSession(deltaTime))
                {
                    startLevel((byte) 0);
                }
                break;
            case 4:
                MainGame.updateSlide(deltaTime);
                break;
            case 5:
                // Word list overlay: nothing advances, so the timer and the hint delay are paused.
                break;

            case 6:
                // Reveal: first the cover column grows one row per update, then the window widens
                // one step per update, then the banner phases run; render switches to play once
                // animPhase reaches 2.
                if (animRow != gridHeight + 1)
                {
                    animRow++;
                }
                else
                {
                    if (animStep < gridWidth / 2 + 1)
                    {
                        animStep++;
                    }
                    else
                    {
                        if (animPhase < 2){
                            animPhase++;

                        }
                    }
                }
                break;
            // Clear animation after every word is found: the window narrows one step per update
            // while the trail keeps moving; render builds the next board once animStep reaches 0.
            case 7:
                shiftTrail();
                if (animStep != 0)
                {
                    animStep--;
                }
                break;
            case 8:
                MainGame.updateLevelPicker(deltaTime);

                break;
            case 9:
                MainGame.updatePage(deltaTime);
                break;

           case 10:
                // When the countdown ends, the reveal animation starts.
                if (MainGame.updateCountdown(deltaTime))
                {
                    state = 6;
                }
                break;
        }
    }

    /**
     * Draws the screen for the current state. States that return early draw everything themselves;
     * the rest fall through to the footer with score, level, soft keys and time bar. States 6 and
     * 7 also change state here when their animation ends.
     */
    public final void render(Graphics graphics)
    {
        int position;
        // Drawn first in every state, behind everything else.
        GameScreen3.drawLines(graphics);
        switch (state)
        {
            case 0:
                return;
            case 1:


                drawGrid(graphics);

                drawHeader(graphics);

                drawWordList(graphics);



                // The hint shows only on levels with an intro text, and only after the first 2000
                // ms of play.
                if (introTextIds[level] != -1&& countdown<=0)
                {

                    // Hint colour; frameCounter advances only while a hint is eligible, so the
                    // blink pauses otherwise.
                    GameScreen3.selectFontDefaultColor(5);
                    if (selectedType != -1)
                    {
                        frameCounter++;

                        if (frameCounter % 20 < 10)
                        {
                            if (!selecting)
                            {
                                // Not selecting: a 5 badge over the cursor. The digits follow a
                                // phone keypad, with 2 up, 8 down, 4 left, 6 right, 1, 3, 7 and 9
                                // the diagonals and 5 the centre.
                                GameScreen3.drawDigitBadge(graphics, 5, gridOriginX + cursorX * 14, gridOriginY + cursorY * 14, Graphics.HCENTER | Graphics.VCENTER, true);
                            }
                            else
                            {
                                int regionIndex = -1;
                                int keyDigit = 0;
                                int offsetX = 0;
                                int offsetY = 0;
                                // Maps the hovered word's direction value to an arrow tile, a
                                // keypad digit and a 30-pixel offset toward the word. Reversed
                                // values carry the 8 bit, so 9 reads leftward, 10 upward, 12
                                // up-left and 24 down-left.
                                switch (selectedType)
                                {
                                    case 1:
                                        regionIndex = 7;
                                        keyDigit = 6;
                                        offsetX = 30;
                                        offsetY = 0;
                                        break;
                                    case 2:
                                        keyDigit = 8;
                                        regionIndex = 2;
                                        offsetX = 0;
                                        offsetY = 30;
                                        break;
                                    case 4:
                                        keyDigit = 9;
                                        regionIndex = 6;
                                        offsetX = 30;
                                        offsetY = 30;
                                        break;
                                    case 9:
                                        regionIndex = 0;
                                        keyDigit = 4;
                                        offsetX = -30;
                                        offsetY = 0;
                                        break;
                                    case 10:
                                        keyDigit = 2;
                                        regionIndex = 1;
                                        offsetX = 0;
                                        offsetY = -30;
                                        break;
                                    case 12:
                                        keyDigit = 1;
                                        regionIndex = 3;
                                        offsetX = -30;
                                        offsetY = -30;
                                        break;
                                    case 16:
                                        regionIndex = 4;
                                        keyDigit = 3;
                                        offsetX = 30;
                                        offsetY = -30;
                                        break;
                                    case 24:
                                        keyDigit = 7;
                                        regionIndex = 5;
                                        offsetX = -30;
                                        offsetY = 30;
                                        break;
                                    default:
                                        break;
                                }
                                // Any other value draws nothing.
                                if (regionIndex != -1)
                                {
                                    GameScreen3.drawRegion(graphics, Sprites.getImage(81), tileRegions[regionIndex][0], tileRegions[regionIndex][1], tileRegions[regionIndex][2], tileRegions[regionIndex][3], 0, gridOriginX + cursorX * 14 + offsetX, gridOriginY + cursorY * 14 + offsetY, Graphics.HCENTER | Graphics.VCENTER);
                                    GameScreen3.drawDigitBadge(graphics, keyDigit, gridOriginX + cursorX * 14, gridOriginY + cursorY * 14, Graphics.HCENTER | Graphics.VCENTER, true);
                                }
                            }
                        }
                    }
                }

                break;
            // Result page over the final board; score and level are drawn after it so they stay
            // visible, and the footer is skipped.
            case 2:
                drawGrid(graphics);
                drawHeader(graphics);
                drawWordList(graphics);
                MainGame.drawResultPage(graphics);
                GameScreen3.drawScore(graphics);
                GameScreen3.drawLevel(graphics);
                 return;             
            case 3:
                MainGame.paintSession(graphics);
                return;

            case 4:

                // Intro text for this level, with its soft key.
                MainGame.drawTextPanel(graphics, introTextIds[level],(byte) 0);

                GameScreen3.drawSoftKeys(graphics, (byte) 0, (byte) -1);

                return;
            case 5:
                // Word list overlay: up to 14 unfound words, one per 15-pixel line, centred on x =
                // 88.
                int lineCount = 0;
                byte wordIndex = 0;
                GameScreen3.drawPanel(graphics, 5, 33, 168, 149, Graphics.TOP | Graphics.LEFT);

                GameScreen3.selectFont(1, 0,  -2);
                while (wordIndex < placedWords.length && lineCount < 14)
                {
                    if ( !wordFound[wordIndex]){
                        GameScreen3.drawString(graphics,placedWords[wordIndex], 88, 34 + lineCount * 15, Graphics.TOP | Graphics.HCENTER);
                        lineCount++;
                    }
                    wordIndex++;
                }
                break;

            case 6:

                GameScreen3.drawScore(graphics);
                GameScreen3.drawLevel(graphics);
                GameScreen3.drawTimeBar(graphics, timer,  (timeLimits[level]));
                // done becomes true only in the last reveal phase, once animPhase is 2.
                boolean done = false;
                // Image 11 is the cover column; its size sets the step of the animation.
                int cellWidth = Sprites.getImageWidth(11);
                int cellHeight = Sprites.getImageHeight(11);
                GameScreen3.resetClip(graphics);
                if (animRow != gridHeight + 1)
                {
                    // First phase: a single column of image 11 centred on x = 88, one image per
                    // revealed row.
                    for (position = gridOriginY; position < gridOriginY + animRow * cellHeight; position += cellHeight)
                    {
                        GameScreen3.drawImage(Sprites.getImage(11), 88 - cellWidth / 2, position - 7, Graphics.TOP | Graphics.LEFT, graphics);
                    }
                }
                else
                {
                    if (animStep < gridWidth / 2 + 1)
                    {
                        // The grid is shown from the center outward, one column pair per step.
                        // Outside [position, right] the backdrop covers it.
                        position = 88 - cellWidth / 2 - animStep * cellWidth;
                        // Example: with animStep 2 the window starts at 88 - w/2 - 2w and right
                        // lies 5w further on, where w is the width of image 11, so five columns
                        // centred on x = 88 show.
                        int right = position + cellWidth + animStep * cellWidth + animStep * cellWidth;
                        drawGrid(graphics);
                         drawBackdrop( graphics, position, right);
                        for (position = gridOriginY; position < gridOriginY + animRow * cellHeight; position += cellHeight)
                        {
                            // The two cover columns sit at the window's edges and move outward as
                            // animStep grows.
                            GameScreen3.drawImage(Sprites.getImage(11), 88 - cellWidth / 2 - animStep * cellHeight, position - 7, Graphics.TOP | Graphics.LEFT, graphics);
                            GameScreen3.drawImage(Sprites.getImage(11), 88 + cellWidth / 2 + animStep * cellHeight, position - 7, Graphics.TOP | Graphics.LEFT, graphics);
                        }
                    }
                    else
                    {

                        // Final phase: the full grid, with the banner region for animPhase at the
                        // bottom centre.
                        drawGrid(graphics);
                        GameScreen3.drawRegion(graphics, Sprites.getImage(12), resultSprites[animPhase][0], resultSprites[animPhase][1], resultSprites[animPhase][2], resultSprites[animPhase][3], 0, 88, 167, Graphics.TOP | Graphics.HCENTER);
                        if (animPhase == 2)
                        {
                            done = true;
                        }
                    }
                }
                if (done)
                {
                    GameScreen3.resetClip(graphics);
                    // Play begins; render performs this transition, not update.
                    state = 1;
                }
                break;

            // Mirrors the reveal with a shrinking window; score, level and time bar are drawn
            // before the backdrop.
            case 7:
                done = false;
                cellWidth = Sprites.getImageWidth(11);
                cellHeight = Sprites.getImageHeight(11);
                GameScreen3.resetClip(graphics);
                if (animStep > 0)
                {
                    position = 88 - cellWidth / 2 - animStep * cellWidth;

                    int right = position + cellWidth + animStep * cellWidth + animStep * cellWidth;
                    drawGrid(graphics);
                    GameScreen3.drawTimeBar(graphics, timer,  (timeLimits[level]));
                    GameScreen3.drawScore(graphics);
                    GameScreen3.drawLevel(graphics);
                    drawBackdrop( graphics, position, right);
                    for (position = gridOriginY; position < gridOriginY + animRow * cellHeight; position += cellHeight)
                    {

                        GameScreen3.drawImage(Sprites.getImage(11), 88 - cellWidth / 2 - animStep * cellHeight, position - 7, Graphics.TOP | Graphics.LEFT, graphics);
                        GameScreen3.drawImage(Sprites.getImage(11), 88 + cellWidth / 2 + animStep * cellHeight, position - 7, Graphics.TOP | Graphics.LEFT, graphics);


                    }
                } 
                else{
                    done = true;
                }
                if (done)
                {
                    // A fresh board for the same level; score and remaining time carry over, and
                    // the reveal plays again.
                    prepareLevel();
                    GameScreen3.resetClip(graphics);
                    state = 6;
                }
                break;
            case 8:
               MainGame.drawLevelPicker(graphics);
                return;
            case 9:
                MainGame.drawPage(graphics);
                 return;   

            case 10:
               MainGame.drawCountdown( graphics);
               GameScreen3.drawLevel(graphics);
               GameScreen3.drawScore(graphics);
                break;
            default:
                break;
        }
           // Footer for every state that did not return above.
           GameScreen3.drawScore(graphics);
           GameScreen3.drawLevel(graphics);
           GameScreen3.drawSoftKeys(graphics, (byte) -1, (byte) 2);
           GameScreen3.drawTimeBar(graphics, timer,   (timeLimits[level]));
    }

    /**
     * Routes a key code by state: result, intro session, intro text, word list, picker and page
     * states consume the key and return. States 0, 1, 6, 7 and 10 all reach the play keys, so the
     * cursor can move during animations and the countdown too.
     */
    public final void handleKey(final int key)
    {

        switch (state)
        {case 2:

                switch(  MainGame.handleResultKey( key))
                {
                    // Result choices: 1 next level, 2 replay the same level, 3 leave for screen
                    // 23; 0 ignores the key.
                    case 0:
                        //no change, so nothing to do
                        break;
                    case 1:
                        MainGame.musicPlaying = false;
                        startLevel((byte) (level + 1));
                        break;
                    case 2:
                        MainGame.musicPlaying = false;
                        startLevel(level);
                        break;
                    case 3:
                         MainGame.musicPlaying = false;
                       MainGame.setScreen(23);
                        break;
                }
                return;
       case 3:
                MainGame.handleKey(key);
                return;
            case 4:
                // Keys 16384, 32 and 4096 leave the intro text for the countdown; the four scroll
                // keys move the text.
                switch (key){
                    case 16384:
                    case 32:
                    case 4096:
                        state=10;
                    return;
                    case 131072:
                    case 262144:
                    case 256:
                    case 4:
                        MainGame.scrollText(key);
                }

            return;
            case 5:

                // Keys 1, 32 and 16384 close the list and return to the saved state; key 1 also
                // opened it, so it toggles. 8192 opens the pause menu.
                switch (key)

                {       case 1:
                    case 32:
                      case 16384:
                        state = previousState;

                        break;
                    case 8192:
                        MainGame.openPauseMenu(305, 309,  MainGame.gameState);

                        break;
                }

                return;
            case 8:
                // startLevel may leave state 6 (reveal); from the picker that becomes the
                // countdown, while states 4 and 10 stay as set.
                if(MainGame.handleLevelPickerKey(key)){
                    startLevel(MainGame.getCurrentIndex());
                    if(state==6){
                        state=10;
                   }
                }
                return;
            case 9:
                MainGame.handlePageKey(key);
                // 8192 closes the page, releases character images and returns to the saved state.
                switch (key) {

                    case 8192:
                        Sprites.releaseCharacterImages(true, true);
                        state = previousState;

                        break;

                }

                return;
        }
        // Direction keys either commit the open selection in that direction or, with no selection,
        // move the cursor. The values passed to commitSelection are direction flags, with 8
        // marking a reversed reading.
        playKeys:
        switch (key)
        {
            // Key 1 opens the word list overlay.
            case 1:
                previousState = state;
                state = 5;
                break playKeys;
                
           // Keys 1024 and 2048 open pages 305 and 309.
           case 1024:
                previousState = state;
                MainGame.showPage(305,false);
                state = 9;
                break playKeys;
            case 2048:
                previousState = state;
                MainGame.showPage(309,true);
                state = 9;
                break playKeys;
           case 8192:
               MainGame.openPauseMenu(305,309, MainGame.gameState);
               break playKeys;
           case 32:
           case 16384:
                
                // A press with no selection anchors one at the cursor; a second press cancels it.
                if (!selecting)
                {
                    cursorAnchor = new int[]{cursorX, cursorY};
                    selecting = true;
                }
                else
                {
                    selecting = false;
                } 
                break;
            case 2:

                   if (selecting)
                   {
                       // Commits up-left, the reading direction of a reversed down-right word (4 |
                       // 8).
                       commitSelection(12);
                   }
                   else
                   {
                       // Diagonal moves clamp each coordinate separately, so at the left edge this
                       // moves straight up.
                       if (cursorX > 0)
                       {
                           cursorX--;
                       }
                       if (cursorY > 0)
                       {
                           cursorY--;
                       }
                   }
                   // Hints are refreshed only on levels that show them.
                   if (introTextIds[level] != -1){
                       updateHoverType();

                   }
                   break;
            case 4:
            case 131072:
                
                if (selecting)
                {
                    // Commits upward (2 | 8).
                    commitSelection(10);
                }
                else if (cursorY > 0)
                {
                    cursorY--;
                }
               else
                {
                    // Straight moves wrap to the opposite edge.
                    cursorY = gridHeight - 1;
                }
                if (introTextIds[level] != -1){
                  updateHoverType();

                }
                break;
           case 128:

                   if (selecting)
                   {
                       // Commits down-left (16 | 8).
                       commitSelection(24);
                   }
                   else
                   {
                       if (cursorX > 0)
                       {
                           cursorX--;
                       }
                       if (cursorY < gridHeight - 1)
                       {
                           cursorY++;
                       }
                   }
                   if (introTextIds[level] != -1){
                       updateHoverType();

                   }
                   break;
            case 8:

                   if (selecting)
                   {
                       // Commits up-right (16).
                       commitSelection(16);
                   }
                   else
                   {
                       if (cursorY > 0)
                       {
                           cursorY--;
                       }
                       if (cursorX < gridWidth - 1)
                       {
                           cursorX++;
                       }
                   }
                   if (introTextIds[level] != -1){
                       updateHoverType();

                   }
                   break;

            case 512:

                  if (selecting)
                   {
                       // Commits down-right (4).
                       commitSelection(4);
                   }
                   else
                   {
                       if (cursorY < gridHeight - 1)
                       {
                           cursorY++;
                       }
                       if (cursorX < gridWidth - 1)
                       {
                           cursorX++;
                       }
                   }
                   if (introTextIds[level] != -1)
                   {
                       updateHoverType();
                   }
                   break;
            case 262144:
            case 256:

                   if (selecting)
                   {
                       // Commits downward (2).
                       commitSelection(2);
                   }
                   else if (cursorY < gridHeight - 1)
                   {
                       cursorY++;
                   }
                   else
                   {
                       cursorY = 0;
                   }
                   if (introTextIds[level] != -1)
                   {
                       updateHoverType();
                   }
                   break;
            case 32768:
            case 16:

                   if (selecting)
                   {
                       // Commits leftward (1 | 8).
                       commitSelection(9);
                   }
                   else if (cursorX > 0)
                   {
                       cursorX--;
                   }
                   else
                   {
                       cursorX = gridWidth - 1;
                   }
                   if (introTextIds[level] != -1)
                   {
                       updateHoverType();
                   }
                   break;
            case 65536:
            case 64:

                  if (selecting)
                   {
                       // Commits rightward (1).
                       commitSelection(1);
                   }
                   else if (cursorX < gridWidth - 1)
                   {
                       cursorX++;
                   }
                   else
                   {
                       cursorX = 0;
                   }
                   if (introTextIds[level] != -1)
                   {
                       updateHoverType();
                   }
                   break;


            default:
                break;
        }
           
    }
    
    /**
     * Paints the backdrop colour over the grid band from y 29 to 187, left of left and right of
     * right, so only the window between them shows. Each side is skipped when its edge lies
     * outside the area: left below 0, or right beyond the width of image 1.
     */
    private static void drawBackdrop( Graphics graphics,int left,int right)
    {
        GameScreen3.setClip(graphics, 0, 29, 176, 158);
         graphics.setColor(34, 34, 51);
        if(left>=0){
            GameScreen3.fillRect(graphics, 0, 29, left, 158);
        }
        if(right<=Sprites.getImageWidth(1)){
            GameScreen3.fillRect(graphics, right,29,176-right, 158);
        }
       
        GameScreen3.resetClip(graphics);
    }
    
    /**
     * Sets selectedType to the direction value of the first unfound word, in list order, whose
     * reading start equals the cursor, or to -1 when none does. It runs after cursor moves and
     * after a find, since the cursor then sits on the word's end.
     */
    private void updateHoverType()
    {
        for (byte index = 0; index < wordPositions.length; index++)
        {
            if (!wordFound[index])
            {
                // Check if cursor matches word start position
                if (cursorX == wordPositions[index][0] && cursorY == wordPositions[index][1])
                {
                    // Update display type to match word's direction
                    selectedType = wordFlags[index];
                    return;
                }
            }
        }
        // If no match found, reset display type
        selectedType = -1;
        
    }

    /**
     * Checks whether the open selection names a word. A word matches only if it is unfound, its
     * flags equal direction exactly, and it starts at the anchor; the first such word in list
     * order wins. On a match it marks the word's cells, moves the cursor to the last letter,
     * starts the trail and scores; otherwise it just ends the selection. Returns whether a word
     * matched.
     */
    private boolean commitSelection(int direction)
    {
        byte index;
        byte wordIndex;
        int step;
        for (index = 0; index < wordFlags.length; index++)
        {
            // Check each word's orientation flags
            if (!wordFound[index] &&
                    wordFlags[index] == direction &&
                    cursorAnchor[0] == wordPositions[index][0] &&
                    cursorAnchor[1] == wordPositions[index][1])
            {
                // Match the selection direction
                switch (wordFlags[index]^8 & wordFlags[index])
                {
                    case 1: // Horizontal
                        cursorY = wordPositions[index][1];
                        // A reversed word reads leftward from its start, so it ends length - 1
                        // cells to the left. Example: a 3-letter reversed word starting at x = 5
                        // ends at x = 3 and marks 5, 4 and 3.
                        if ((wordFlags[index] & 8) != 0)
                        {
                            step = -1;
                            cursorX = wordPositions[index][0] - placedWords[index].length() + 1;
                        }
                        else
                        {
                            step = 1;
                            cursorX = wordPositions[index][0] + placedWords[index].length() - 1;
                        }
                        for (byte charIndex = 0; charIndex < placedWords[index].length(); charIndex++)
                        {
                            gridMarked[wordPositions[index][0] + charIndex * step][wordPositions[index][1]] = true;
                        }
                        break;
                    case 2: // Vertical
                        cursorX = wordPositions[index][0];
                        if ((wordFlags[index] & 8) != 0)
                        {
                            step = -1;
                            cursorY = wordPositions[index][1] - placedWords[index].length() + 1;
                        }
                        else
                        {
                            step = 1;
                            cursorY = wordPositions[index][1] + placedWords[index].length() - 1;
                        }
                        for (byte charIndex = 0; charIndex < placedWords[index].length(); charIndex++)
                        {
                            gridMarked[wordPositions[index][0]][wordPositions[index][1] + charIndex * step] = true;
                        }
                        break;
                    case 4: // Diagonal (down-right)
                        // Reversed down-right reads up-left, so both coordinates shrink.
                        if ((wordFlags[index] & 8) != 0)
                        {
                            step = -1;
                            cursorX = wordPositions[index][0] - placedWords[index].length() + 1;
                            cursorY = wordPositions[index][1] - placedWords[index].length() + 1;
                        }
                        else
                        {
                            step = 1;
                            cursorX = wordPositions[index][0] + placedWords[index].length() - 1;
                            cursorY = wordPositions[index][1] + placedWords[index].length() - 1;
                        }
                        for (byte charIndex = 0; charIndex < placedWords[index].length(); charIndex++)
                        {
                            gridMarked[wordPositions[index][0] + charIndex * step][wordPositions[index][1] + charIndex * step] = true;
                        }
                        break;
                    case 16: // Diagonal (up-right)
                        if ((wordFlags[index] & 8) != 0)
                        {
                            // Up-right moves x by step and y by -step; a reversed word runs the
                            // opposite way, down-left.
                            step = -1;
                            cursorX = wordPositions[index][0] - placedWords[index].length() + 1;
                            cursorY = wordPositions[index][1] + placedWords[index].length() - 1;
                        }
                        else
                        {
                            step = 1;
                            cursorX = wordPositions[index][0] + placedWords[index].length() - 1;
                            cursorY = wordPositions[index][1] - placedWords[index].length() + 1;
                        }
                        for (byte charIndex = 0; charIndex < placedWords[index].length(); charIndex++)
                        {
                            gridMarked[wordPositions[index][0] + charIndex * step][wordPositions[index][1] - charIndex * step] = true;
                        }
                        break;
                } // end switch

                // Mark word as found
                wordFound[index] = true;
                // The selection is closed and the cursor now sits on the word's last letter.
                selecting = false;
                // Update start/end for animation
                startX = wordPositions[index][0];
                startY = wordPositions[index][1];
                endX = cursorX;
                endY = cursorY;

                // Initialize trail
                trail = new int[placedWords[index].length()];
                // The pulse starts on the first letter only; shiftTrail moves it along on each
                // play update.
                for (wordIndex = 0; wordIndex < trail.length; wordIndex++)
                {
                    trail[wordIndex] = -1;
                }
                trail[0] = 0; // the trail starts at the first letter
                updateHoverType();
                // pointsPerWord for each word found.
                score += pointsPerWord;
                GameScreen3.setScore(score);

                // Seed words (source 24 and up) add timeBonus seconds.
                if(wordSource[index]>23){
                    timer += timeBonus * 1000;
                    // cap max timer
                    if (timer > timeLimits[level]) {
                        timer = timeLimits[level];
                    }
                }
                // Bonus if all words found
                for (wordIndex = 0; wordIndex < wordFound.length; wordIndex++)
                {
                    if (!wordFound[wordIndex])
                    {
                        return true;
                    }
                }
                // Every word is found: bonus points, then the clear animation leads to a new
                // board.
                score += bonusPoints;
                GameScreen3.setScore(score);
                state = 7;
                return true;
            }
        }
        selecting = false;
        return false;
    }

    /**
     * Moves the trail pulse one letter further each call by shifting values toward the end,
     * iterating downward so each value moves only once. Example for four letters: [0,-1,-1,-1]
     * becomes [1,0,-1,-1], then [-1,1,0,-1], [-1,-1,1,0], [-1,-1,-1,1] and finally all -1. Every
     * word has at least 3 letters, so slot 2 exists.
     */
    private void shiftTrail()
    {
        for (int index = trail.length - 1; index >= 0; index--)
        {
            if (index != 0)
            {
                trail[index] = trail[index - 1];
            }
            else if (trail[index] == 1)
            {
                // trail[2] has already been shifted in this pass, so it holds the old trail[1];
                // the pulse leaves slot 0 once its 0 has moved on.
                if (trail[index + 2] == 0)
                {
                    trail[index] = -1;
                }
                else
                {
                    trail[index] = 0;
                }
            }
            else if (trail[index] == 0)
            {
                trail[index] = 1;
            }
        }
    }

    /**
     * Fills the remaining seed slots, from remainingCount - 1 down to 0, with the first seed word
     * already marked used; any later used word finds no slots left. Example: with 3 seed slots and
     * one word chosen in slot 2, slots 1 and 0 receive that word too.
     */
    private void fillSeedWords(byte remainingCount)
    {
        for (byte index = 0; index < 5; index++)
        {
            if (wordUsed[index + 24])
            {
                while (remainingCount >0)
                {
                    remainingCount--;
                    
                    placedWords[remainingCount + wordCounts[0][level]] = seedWords[index];
                    wordSource[remainingCount + wordCounts[0][level]] = (byte) (index + 24);
                }
            }
        }
    }

    /**
     * Records the reading start of a word written from (x, y). Reversed words were written
     * reversed, so their reading start is the last written cell. Example: a reversed 3-letter
     * horizontal word written from x = 2 covers 2 to 4 and reads from x = 4.
     */
    private void placeWordAt(byte wordIndex, byte x, byte y)
    {
        // reversed words start at the other end
        if ((wordFlags[wordIndex] & 8) != 0)
        {
            switch (wordFlags[wordIndex]^8)
            {
                case 1:
                    x += placedWords[wordIndex].length() - 1;
                    break;
                case 2:
                    y += placedWords[wordIndex].length() - 1;
                    break;
                case 4:
                    x += placedWords[wordIndex].length() - 1;
                    y += placedWords[wordIndex].length() - 1;
                    break;
                // Up-right letters climb as x grows, so the far end is length - 1 rows higher.
                case 16:
                    x += placedWords[wordIndex].length() - 1;
                    y -= placedWords[wordIndex].length() - 1;
                    break;
            }
        }
        wordPositions[wordIndex][0] = x;
        wordPositions[wordIndex][1] = y;
    }

    // Places the word in its direction; when no place is free another allowed direction is tried.
    private boolean tryPlaceWord(byte wordIndex)
    {
        // Returns true once the letters are written. Each direction scans candidate starts from a
        // random one: a candidate may overlap existing letters only where they match, and is
        // refused if every cell is already filled. On a clash the scan jumps past the clashing
        // cell, or past the first matching overlap before it, along the current line, and moves to
        // the next line when that line is exhausted; once every line is tried, the fallback below
        // may switch direction.
        byte wordLength = (byte) placedWords[wordIndex].length();
        // Base direction, without the reversal bit.
        switch (wordFlags[wordIndex]^8 & wordFlags[wordIndex])
        {
            case 1:
            {
                // maxXOffset is the last start column that keeps the word inside; the random start
                // lies in columns 0 to maxXOffset and any row.
                byte maxXOffset = (byte) (gridWidth - wordLength);
                byte xOffset = (byte) (0 + (Config.random.nextInt() & 0x7fffffff) % (maxXOffset + 1));
                byte yOffset = (byte) (0 + (Config.random.nextInt() & 0x7fffffff) % (gridHeight - 1 + 1));
                byte skipStart = -1;
                byte yStart = yOffset;
                while (true)
                {
                    byte firstCollision = -1;
                    boolean allFilled = true;
                    boolean blocked = false;
                    byte skipOffset = 0;

                    for (byte index = 0; index < wordLength; index++)
                    {
                        if (gridLetters[xOffset + index][yOffset] == 0)
                        {
                            allFilled = false;
                        }
                        else if (gridLetters[xOffset + index][yOffset] == placedWords[wordIndex].charAt(index))
                        {
                            if (firstCollision == -1)
                            {
                                firstCollision = index;
                            }
                        }
                        else
                        {
                            // The next start skips past the clash: a clash at index 2 with no
                            // earlier match moves the start 3 cells right.
                            skipOffset = firstCollision == -1 ? index : firstCollision;
                            blocked = true;
                            break;
                        }
                    }

                    if (!blocked)
                    {
                        // a word lying entirely on letters already placed is refused
                        skipOffset = allFilled ? (byte) 0 : (byte) -1;
                    }
                    // Negative means the word can be written here; 0 forces a one-cell step.
                    if (skipOffset < 0)
                    {
                        placeWordAt(wordIndex, xOffset, yOffset);
                        for (byte index = 0; index < wordLength; index++)
                        {
                            gridLetters[xOffset + index][yOffset] = placedWords[wordIndex].charAt(index);
                        }
                        return true;
                    }

                    // Keeps scanning this row unless the jump target repeats the first one
                    // recorded (the row has wrapped), a jump from column 0 would pass maxXOffset
                    // and land back on 0, or the word spans the whole width. Example: width 8 and
                    // length 4 give maxXOffset 4; from x = 1 a clash at index 2 records 3 and
                    // moves to 4, and a later jump past 4 wraps to 0.
                    if (xOffset + skipOffset != skipStart && (xOffset != 0 || skipOffset < maxXOffset) && maxXOffset != 0)
                    {
                        if (skipStart < 0)
                        {
                            skipStart = (byte) (xOffset + skipOffset);
                        }
                        xOffset += skipOffset + 1;
                        if (xOffset > maxXOffset)
                        {
                            xOffset = 0;
                        }
                    }
                    else
                    {
                        // Next row, cyclically; returning to the starting row ends this direction.
                        yOffset = (byte) ((yOffset + 1) % gridHeight);
                        if (yOffset == yStart)
                        {
                            break;
                        }
                        skipStart = -1;
                    }
                }
                break;
            }

            case 2:
            {
                // Vertical mirror of the horizontal scan: jumps run down the column and exhausted
                // columns advance x cyclically.
                byte maxYOffset = (byte) (gridHeight - wordLength);
                byte xOffset = (byte) (0 + (Config.random.nextInt() & 0x7fffffff) % (gridWidth - 1 + 1));
                byte yOffset = (byte) (0 + (Config.random.nextInt() & 0x7fffffff) % (maxYOffset + 1));
                byte skipStart = -1;
                byte xStart = xOffset;
                while (true)
                {
                    byte firstCollision = -1;
                    boolean allFilled = true;
                    boolean blocked = false;
                    byte skipOffset = 0;

                    for (byte index = 0; index < wordLength; index++)
                    {
                        if (gridLetters[xOffset][yOffset + index] == 0)
                        {
                            allFilled = false;
                        }
                        else if (gridLetters[xOffset][yOffset + index] == placedWords[wordIndex].charAt(index))
                        {
                            if (firstCollision == -1)
                            {
                                firstCollision = index;
                            }
                        }
                        else
                        {
                            skipOffset = firstCollision == -1 ? index : firstCollision;
                            blocked = true;
                            break;
                        }
                    }

                    if (!blocked)
                    {
                        skipOffset = allFilled ? (byte) 0 : (byte) -1;
                    }
                    if (skipOffset < 0)
                    {
                        placeWordAt(wordIndex, xOffset, yOffset);
                        for (byte index = 0; index < wordLength; index++)
                        {
                            gridLetters[xOffset][yOffset + index] = placedWords[wordIndex].charAt(index);
                        }
                        return true;
                    }

                    if (yOffset + skipOffset != skipStart && (yOffset != 0 || skipOffset < maxYOffset) && maxYOffset != 0)
                    {
                        if (skipStart < 0)
                        {
                            skipStart = (byte) (yOffset + skipOffset);
                        }
                        yOffset += skipOffset + 1;
                        if (yOffset > maxYOffset)
                        {
                            yOffset = 0;
                        }
                    }
                    else
                    {
                        xOffset = (byte) ((xOffset + 1) % gridWidth);
                        if (xOffset == xStart)
                        {
                            break;
                        }
                        skipStart = -1;
                    }
                }
                break;
            }

            case 4:
            {
                // Down-right diagonals are identified by x - y; jumps move along the diagonal, and
                // the scan ends when it returns to the diagonal it started on.
                byte maxXOffset = (byte) (gridWidth - wordLength);
                byte maxYOffset = (byte) (gridHeight - wordLength);
                byte xOffset = (byte) (0 + (Config.random.nextInt() & 0x7fffffff) % (maxXOffset + 1));
                byte yOffset = (byte) (0 + (Config.random.nextInt() & 0x7fffffff) % (maxYOffset + 1));
                byte skipStart = -1;
                // Example: a start at (3, 1) lies on diagonal 2.
                byte diagonalStart = (byte) (xOffset - yOffset);
                while (true)
                {
                    byte firstCollision = -1;
                    boolean allFilled = true;
                    boolean blocked = false;
                    byte skipOffset = 0;

                    for (byte index = 0; index < wordLength; index++)
                    {
                        if (gridLetters[xOffset + index][yOffset + index] == 0)
                        {
                            allFilled = false;
                        }
                        else if (gridLetters[xOffset + index][yOffset + index] == placedWords[wordIndex].charAt(index))
                        {
                            if (firstCollision == -1)
                            {
                                firstCollision = index;
                            }
                        }
                        else
                        {
                            skipOffset = firstCollision == -1 ? index : firstCollision;
                            blocked = true;
                            break;
                        }
                    }

                    if (!blocked)
                    {
                        skipOffset = allFilled ? (byte) 0 : (byte) -1;
                    }
                    if (skipOffset < 0)
                    {
                        placeWordAt(wordIndex, xOffset, yOffset);
                        for (byte index = 0; index < wordLength; index++)
                        {
                            gridLetters[xOffset + index][yOffset + index] = placedWords[wordIndex].charAt(index);
                        }
                        return true;
                    }

                    if (yOffset + skipOffset != skipStart && maxYOffset != 0)
                    {
                        if (skipStart < 0)
                        {
                            skipStart = (byte) (yOffset + skipOffset);
                        }
                        xOffset += skipOffset + 1;
                        yOffset += skipOffset + 1;
                        if (xOffset > maxXOffset || yOffset > maxYOffset)
                        {
                            // move to the start of the same diagonal
                            byte previousX = xOffset;
                            // Back to the diagonal's first allowed cell: from (5, 3) this gives
                            // (2, 0).
                            xOffset = (byte) Math.max(0, xOffset - yOffset);
                            yOffset = (byte) Math.max(0, yOffset - previousX);
                        }
                    }
                    else
                    {
                        // continue on the next diagonal
                        if ((xOffset = (byte) (xOffset - yOffset + 1)) > maxXOffset)
                        {
                            // When the next diagonal's start column would pass maxXOffset, x drops
                            // back by one and y moves up a row; once y goes below 0 the scan
                            // restarts at (0, maxYOffset).
                            xOffset--;
                            if (--yOffset < 0)
                            {
                                xOffset = 0;
                                yOffset = maxYOffset;
                            }
                        }
                        else if (xOffset < 0)
                        {
                            // Negative keys start in column 0, at row -key.
                            yOffset = (byte) -xOffset;
                            xOffset = 0;
                        }
                        else
                        {
                            // Other keys start in row 0.
                            yOffset = 0;
                        }
                        if (xOffset - yOffset == diagonalStart)
                        {
                            break;
                        }
                        skipStart = -1;
                    }
                }
                break;
            }

            case 16:
            {
                // Up-right letters go to (x + i, y - i), so the start row must be at least length
                // - 1; these diagonals are identified by x + y.
                byte maxXOffset = (byte) (gridWidth - wordLength);
                byte minYOffset = (byte) (wordLength - 1);
                byte xOffset = (byte) (0 + (Config.random.nextInt() & 0x7fffffff) % (maxXOffset + 1));
                // Random start row from minYOffset to gridHeight - 1.
                byte yOffset = (byte) (minYOffset + (Config.random.nextInt() & 0x7fffffff) % (gridHeight - 1 - minYOffset + 1));
                byte skipStart = -1;
                byte diagonalStart = (byte) (xOffset + yOffset);
                while (true)
                {
                    byte firstCollision = -1;
                    boolean allFilled = true;
                    boolean blocked = false;
                    byte skipOffset = 0;

                    for (byte index = 0; index < wordLength; index++)
                    {
                        if (gridLetters[xOffset + index][yOffset - index] == 0)
                        {
                            allFilled = false;
                        }
                        else if (gridLetters[xOffset + index][yOffset - index] == placedWords[wordIndex].charAt(index))
                        {
                            if (firstCollision == -1)
                            {
                                firstCollision = index;
                            }
                        }
                        else
                        {
                            skipOffset = firstCollision == -1 ? index : firstCollision;
                            blocked = true;
                            break;
                        }
                    }

                    if (!blocked)
                    {
                        skipOffset = allFilled ? (byte) 0 : (byte) -1;
                    }
                    if (skipOffset < 0)
                    {
                        placeWordAt(wordIndex, xOffset, yOffset);
                        for (byte index = 0; index < wordLength; index++)
                        {
                            gridLetters[xOffset + index][yOffset - index] = placedWords[wordIndex].charAt(index);
                        }
                        return true;
                    }

                    // When the word is as tall as the grid only the bottom row can start it, so
                    // there is no jumping along the diagonal and the next one is tried instead.
                    if (yOffset - skipOffset != skipStart && minYOffset != gridHeight - 1)
                    {
                        if (skipStart < 0)
                        {
                            skipStart = (byte) (yOffset - skipOffset);
                        }
                        xOffset += skipOffset + 1;
                        yOffset -= skipOffset + 1;
                        if (xOffset > maxXOffset || yOffset < minYOffset)
                        {
                            // move to the start of the same diagonal
                            if ((yOffset = (byte) (xOffset + yOffset)) >= gridHeight)
                            {
                                // Returns to the lowest allowed cell of the same diagonal: with s
                                // = x + y it starts at (s - (gridHeight - 1), gridHeight - 1) when
                                // s reaches past the bottom row, else at (0, s). Example: height 8
                                // with x = 6, y = 5 gives s = 11 and start (4, 7).
                                xOffset = (byte) (yOffset - (gridHeight - 1));
                                yOffset -= xOffset;
                            }
                            else
                            {
                                xOffset = 0;
                            }
                        }
                    }
                    else
                    {
                        // continue on the next diagonal
                        if (++xOffset > maxXOffset)
                        {
                            // Past the last start column, x steps back and y moves down one row
                            // instead, which still raises x + y by one; below the last row the
                            // scan wraps to (0, minYOffset).
                            xOffset--;
                            if (++yOffset >= gridHeight)
                            {
                                xOffset = 0;
                                yOffset = minYOffset;
                            }
                        }
                        // Ends after every diagonal has been visited and the first one comes round
                        // again.
                        if (xOffset + yOffset == diagonalStart)
                        {
                            break;
                        }
                        skipStart = -1;
                    }
                }
                break;
            }

            default:
                return true;
        }



        // Fallback when no start was found for the current direction.
        byte flags=(byte)(wordFlags[wordIndex]^8 & wordFlags[wordIndex]);
        boolean done;
        switch(flags)
        {
            case 4:
            case 16:
                if ((this.levelModes[level] & 2) != 0) {
                    // Java groups this as (flags ^ base) | 2, which keeps only the reversal bit
                    // and adds vertical. Example: 12 becomes 8 | 2 = 10. A word that fit
                    // diagonally fits the height, so the vertical scan has a range.
                    wordFlags[wordIndex] = (byte)(wordFlags[wordIndex] ^ flags | 2);
                    done=true;
                    break;
                }
                // fall through
            case 2:
                // A vertical word falls back to horizontal only. Since horizontal has no fallback,
                // each call changes direction at most twice before it ends.
                // A word longer than the grid is wide stays vertical.
                if ((this.levelModes[level] & 1) != 0 && placedWords[wordIndex].length() <= gridWidth) {
                    wordFlags[wordIndex] = (byte)(wordFlags[wordIndex] ^ flags | 1);
                    done=true;
                    break;
                }
                // fall through
            default:
                // Horizontal words, and words with no allowed fallback, report failure to
                // prepareLevel, which then swaps in a shorter word.
                done=false;
                break;
        }

        // try again with the changed direction
        return done && tryPlaceWord(wordIndex);
    }



    /**
     * Returns the characters in opposite order; for example ABC becomes CBA.
     */
    private static String reverse(String toReverse)
    {
        char[] chars = toReverse.toCharArray();
         for (int i = 0; i < toReverse.length(); i++)
        {
           chars[toReverse.length() - i - 1] = toReverse.charAt(i);
        }        
        return new String(chars);
    }
    
    /**
     * Draws the bottom panel behind the word list. On the first-run level 0 it is moved down 15
     * and shortened by 13 pixels, and while firstRun is set the text box for text 310 is drawn as
     * well.
     */
    private void drawHeader(Graphics graphics){
        if(level==0&&firstRun){
             wordListDy=15;
             panelDy=15;
             panelDh=13;

          }else {
              wordListDy=0;
             panelDy=0;
             panelDh=0;

        }
        GameScreen3.drawPanel(graphics, 5, 138+panelDy, 167, 47-panelDh, Graphics.TOP | Graphics.LEFT);
        if(firstRun){
            GameScreen3.selectFontColor(0, -1);
            GameScreen3.drawTextBox(graphics,310,0,117,176,50,0,17);
        }
    }

    /**
     * Lists unfound words in the bottom panel. If the longest unfound word has more than 9
     * letters, up to 3 words go in one centred column; otherwise up to 6 fill two columns at x =
     * 20 and x = 100, left then right, row by row. Example: four short words land at (20, row 0),
     * (100, row 0), (20, row 1) and (100, row 1).
     */
    private void drawWordList(Graphics graphics) {
        byte wordIndex;
        byte maxLength = 0;
         //calculate longest word
        for (wordIndex = 0; wordIndex < placedWords.length; wordIndex++) {
            if (!wordFound[wordIndex]) {
                maxLength = (byte) Math.max(maxLength, placedWords[wordIndex].length());
             }
        }
        GameScreen3.selectFont(1, 0, -2);
        byte lineCount=0;
         if(maxLength>9){
            for (wordIndex = 0; wordIndex < placedWords.length; wordIndex++) {
                if (lineCount < 3) {
                    if (!wordFound[wordIndex]) {
                        GameScreen3.drawString(graphics, placedWords[(wordIndex)], 88, 137+wordListDy + 15 * lineCount, Graphics.TOP | Graphics.HCENTER);
                     lineCount++;
                    }
                }
            }
        }else{
            boolean left=true;
            for (wordIndex = 0; wordIndex < placedWords.length; wordIndex++) {
                if (lineCount < 6) {
                    if (!wordFound[wordIndex]) {
                        GameScreen3.drawString(graphics,placedWords[wordIndex],
                                  (left?20:100), 137+wordListDy+ ((lineCount/2) * 15), Graphics.TOP | Graphics.LEFT);
                         lineCount++;
                        left=!left;
                       }
                }
            }
        }
    }

    /**
     * Draws the board in layers: in play the cursor's row and column bands with their arrow
     * markers, then each cell's tile and letter, then the trail over the last found word, and last
     * the cursor frame on top.
     */
    private void drawGrid(Graphics graphics){
        byte rowIndex;
        byte colIndex;
        int trailX;
        int trailY;

        if (state == 1)
        {
            //colour cursor region
            graphics.setColor(123, 110, 140);
            // The row band spans the full width plus offsetX on each side; the column band runs
            // from the top edge down to the word panel.
            GameScreen3.fillRect(graphics, (-GameScreen3.offsetX), gridOriginY + cursorY * 14 - 1 - 7, 176 + (GameScreen3.offsetX << 1), 15);
            GameScreen3.drawRegion(graphics, Sprites.getImage(9), arrowSprites[1][0], arrowSprites[1][1], arrowSprites[1][2], arrowSprites[1][3], 0, -GameScreen3.offsetX, gridOriginY + cursorY * 14 - 1, Graphics.VCENTER | Graphics.LEFT);
             GameScreen3.fillRect(graphics, gridOriginX + cursorX * 14 - 1 - 7, (29-GameScreen3.offsetY), 15, 138+GameScreen3.offsetY +wordListDy);

            GameScreen3.drawRegion(graphics, Sprites.getImage(9), arrowSprites[0][0], arrowSprites[0][1], arrowSprites[0][2], arrowSprites[0][3], 0, gridOriginX + cursorX * 14 - 1,  (29 - GameScreen3.offsetY), Graphics.TOP | Graphics.HCENTER);

        }
        for (rowIndex = 0; rowIndex < gridHeight; rowIndex++)
        {
            for (colIndex = 0; colIndex < gridWidth; colIndex++)
            {
                // While selecting, the cursor cell, which is also the anchor, gets the selected
                // tile.
                if (colIndex == cursorX && rowIndex == cursorY && selecting)
                {
                    GameScreen3.drawRegion(graphics, Sprites.getImage(10), cursorRegions[1][0], cursorRegions[1][1], cursorRegions[1][2], cursorRegions[1][3], 0, gridOriginX + colIndex * 14 - 7, gridOriginY + rowIndex * 14 - 7, Graphics.TOP | Graphics.LEFT);
                    GameScreen3.selectFont(1, 0, 0);
                }
                else
                {
                    // Found cells get their tile; other cells use a different letter font from the
                    // selected one.
                    if (gridMarked[colIndex][rowIndex])
                    {
                        GameScreen3.drawRegion(graphics, Sprites.getImage(10), cursorRegions[2][0], cursorRegions[2][1], cursorRegions[2][2], cursorRegions[2][3], 0, gridOriginX + colIndex * 14 - 7, gridOriginY + rowIndex * 14 - 7, Graphics.TOP | Graphics.LEFT);
                    }
                    GameScreen3.selectFont(1, -1, 0);
                }
                GameScreen3.drawEncoded(graphics, gridCells[colIndex][rowIndex], gridOriginX + colIndex * 14, gridOriginY + rowIndex * 14);
            }
        }

        GameScreen3.selectFont(1, 0, -2);
        trailX = startX;
        trailY = startY;
        colIndex = 0;
        // trail over the word found last
        if (trailX != -1)
        {
            // Walks from the start to the end cell, moving each coordinate one step toward the
            // end, which follows the word in any of the four directions; colIndex counts letters
            // for the trail lookup.
            while (trailX != -1 && (trailX != endX || trailY != endY))
            {
                if (trail[colIndex] == -1)
                {
                    GameScreen3.drawRegion(graphics, Sprites.getImage(10), cursorRegions[1][0], cursorRegions[1][1], cursorRegions[1][2], cursorRegions[1][3], 0, gridOriginX + trailX * 14 - 7, gridOriginY + trailY * 14 - 7, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    GameScreen3.drawRegion(graphics, Sprites.getImage(13), trailSprites[trail[colIndex]][0], trailSprites[trail[colIndex]][1], trailSprites[trail[colIndex]][2], trailSprites[trail[colIndex]][3], 0, gridOriginX + trailX * 14 - 7, gridOriginY + trailY * 14 - 7 - 2, Graphics.TOP | Graphics.LEFT);
                }
                GameScreen3.drawEncoded(graphics, gridCells[trailX][trailY], gridOriginX + trailX * 14, gridOriginY + trailY * 14);
                if (trailX < endX)
                {
                    trailX++;
                }
                if (trailX > endX)
                {
                    trailX--;
                }
                if (trailY < endY)
                {
                    trailY++;
                }
                if (trailY > endY)
                {
                    trailY--;
                }
                colIndex++;
            }

            // The end cell always gets the selected tile.
            GameScreen3.drawRegion(graphics, Sprites.getImage(10), cursorRegions[1][0], cursorRegions[1][1], cursorRegions[1][2], cursorRegions[1][3], 0, gridOriginX + trailX * 14 - 7, gridOriginY + trailY * 14 - 7, Graphics.TOP | Graphics.LEFT);
            GameScreen3.drawEncoded(graphics, gridCells[trailX][trailY], gridOriginX + trailX * 14, gridOriginY + trailY * 14);
        }
        GameScreen3.drawRegion(graphics, Sprites.getImage(10), cursorRegions[0][0], cursorRegions[0][1], cursorRegions[0][2], cursorRegions[0][3], 0, gridOriginX + cursorX * 14 - 7, gridOriginY + cursorY * 14 - 7, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Static, so the images can be freed without an instance; frees the images loaded in state 0
     * and image 13 used for the trail.
     */
    public static void releaseAssets() {
        // release the resources loaded for the game
        Sprites.releaseImage(1);
        Sprites.releaseImage(74);
        Sprites.releaseImage(75);
        Sprites.releaseImage(75);
        Sprites.releaseImage(81);
        Sprites.releaseImage(0);
        Sprites.releaseImage(9);
        Sprites.releaseImage(10);
        Sprites.releaseImage(78);
        Sprites.releaseImage(77);
        Sprites.releaseImage(11);
        Sprites.releaseImage(12);
        Sprites.releaseImage(13);
    }
}
