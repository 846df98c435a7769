import javax.microedition.lcdui.Graphics;

/**
 * The player's profile (MainGame states 0..2, text group 2): three names, a colour, a pastime and
 * a lucky number. Games 57, 58 and 61 take the names and the two chosen words as personal words,
 * and game 64 the colour and the number. step 0 is the intro page, 1..3 type the names, 4 and 5
 * choose the two words and 6 the number.
 */
final class IntroScreen {
    /** Saved with writeUTF, so never null; names[2] may be empty. */
    public static String[] names = { "", "", "" };
    /** Text id of the colour, 40..47. */
    private static int colourId = 40;
    /** Text id of the pastime, 120..127. */
    private static int pastimeId = 120;
    /** The lucky number, 10..99. */
    private static int luckyNumber = 50;
    /**
     * One prompt text per step 0..6; the number of steps comes from this length.
     */
    private static final int[] prompts = { 110, 111, 112, 113, 114, 115, 116 };
    private int step = 0;
    private int blink = 0;

    public static int getColourId() {
        return colourId;
    }

    public static int getPastimeId() {
        return pastimeId;
    }

    public static int getLuckyNumber() {
        return luckyNumber;
    }

    public static void setColourId(int v) {
        colourId = v;
    }

    public static void setPastimeId(int v) {
        pastimeId = v;
    }

    public static void setLuckyNumber(int v) {
        luckyNumber = v;
    }

    public static String[] getEnteredTexts() {
        return names;
    }

    public IntroScreen() {
    }

    public void update(long ms) {
        // The cursor cycle runs 0..999 ms; the underscore shows for the first half.
        blink = (int) ((blink + ms) % 1000);
    }

    public void paint(Graphics g) {
        ConfigFlags.drawTitle(g, 119);
        GameScreen3.selectFontColor(0, -1);
        // The intro page gets the tall box; the other steps leave room for the answer line below.
        GameScreen3.drawTextBox(g, prompts[step], 8, 36, 160, step == 0 ? 140 : 62, 0, Graphics.TOP | Graphics.LEFT);
        String answer;
        switch (step) {
            case 0:
                answer = "";
                break;
            case 4:
                answer = "< " + Config.getString(colourId) + " >";
                break;
            case 5:
                answer = "< " + Config.getString(pastimeId) + " >";
                break;
            case 6:
                answer = "< " + luckyNumber + " >";
                break;
            default:
                answer = names[step - 1] + (blink < 500 ? "_" : " ");
                GameScreen3.selectFontColor(0, -1);
                // The extra text under the prompt is shown only on the name steps.
                GameScreen3.drawTextBox(g, 117, 8, 124, 160, 62, 0, Graphics.TOP | Graphics.LEFT);
        }
        GameScreen3.selectFontColor(3, -1);
        GameScreen3.drawString(g, answer, 88, 102, Graphics.TOP | Graphics.HCENTER);
        GameScreen3.drawSoftKeys(g, (byte) 0, step > 0 ? (byte) 4 : (byte) -1);
    }

    public void keyPressed(int keyBits) {
        // Name steps get every key, typed letters included, so none of the keys below reach them.
        if (step >= 1 && step <= 3) {
            typeName(step - 1, keyBits);
            return;
        }
        int change = 0;
        switch (keyBits) {
            case 4:
            case 64:
            case 65536:
            case 131072:
                change = 1;
                break;
            case 16:
            case 256:
            case 32768:
            case 262144:
                change = -1;
                break;
            case 32:
            case 4096:
            case 16384:
                next();
                return;
            case 8192:
                if (step > 0) {
                    --step;
                }
                return;
        }
        if (step == 4) {
            // Adding 8 keeps the remainder from going negative: colour 40 stepped down gives 40 +
            // 7 % 8 = 47.
            colourId = 40 + (colourId - 40 + 8 + change) % 8;
        } else if (step == 5) {
            pastimeId = 120 + (pastimeId - 120 + 8 + change) % 8;
        } else if (step == 6) {
            // Wraps within 10..99: 10 stepped down becomes 99.
            luckyNumber = 10 + (luckyNumber - 10 + 90 + change) % 90;
        }
    }

    /**
     * A typed letter is added; up/down change the last letter, right adds one, left or back
     * delete one, and back on an empty name returns to the previous step. OK takes 3 to 8
     * letters, or nothing for the third name.
     */
    private void typeName(int nameIndex, int keyBits) {
        String name = names[nameIndex];
        char typed = (char) MainGame.typedChar;
        if (keyBits == 0 && typed >= 'a' && typed <= 'z') {
            // Lower-case letters are stored as upper case.
            typed = (char) (typed - 32);
        }
        if (keyBits == 0 && typed >= 'A' && typed <= 'Z') {
            if (name.length() < 8) {
                names[nameIndex] = name + typed;
            }
            return;
        }
        switch (keyBits) {
            case 4:
            case 131072:
            case 256:
            case 262144:
                // A shift of 25 steps back one letter, so 'A' turned down becomes 'Z'.
                int shift = keyBits == 4 || keyBits == 131072 ? 1 : 25;
                if (name.length() == 0) {
                    names[nameIndex] = "A";
                } else {
                    // Names hold only A..Z, since both typed and stepped letters are upper case.
                    char last = (char) ('A' + (name.charAt(name.length() - 1) - 'A' + shift) % 26);
                    names[nameIndex] = name.substring(0, name.length() - 1) + last;
                }
                return;
            case 64:
            case 65536:
                if (name.length() < 8) {
                    names[nameIndex] = name + "A";
                }
                return;
            case 16:
            case 32768:
            case 8192:
                if (name.length() > 0) {
                    names[nameIndex] = name.substring(0, name.length() - 1);
                } else if (keyBits == 8192) {
                    --step;
                }
                return;
            case 32:
            case 4096:
            case 16384:
                // The first two names need at least 3 letters; the third may be left empty.
                if (name.length() >= 3 || (nameIndex == 2 && name.length() == 0)) {
                    next();
                }
                return;
        }
    }

    /** The last step saves the profile, so a save now exists, and hands over to MainGame's state 2. */
    private void next() {
        if (step < prompts.length - 1) {
            ++step;
            return;
        }
        // hasSaveData takes the result of the save, so a failed save leaves it false.
        MainGame.hasSaveData = MainGame.saveData(false, false);
        MainGame.setScreen(2);
    }
}
