import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine: the full-screen canvas and its frame loop, the key filter, the text banks, text
 * drawing with the phone's own fonts, sound, and the record store. One instance exists; every
 * member the game calls is static.
 */
public final class Config extends Canvas implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    public static Random random = new Random();
    public static int rowHeight;
    /** Bit value 4: keys are taken. The daily tests clear it while they load. */
    public static int flags = 4;
    /** Frames since the last key, or since the panel was entered. */
    public static int idleTicks;
    public static int languageCode;
    /** Default colour of each font id 0..9: the dark text colour, and white for the label face. */
    public static int[] fontColors = { 2827570, 2827570, 2827570, 2827570, 2827570, 2827570, 2827570, 2827570, 16777215, 2827570 };
    /** Language codes that ship a text bank, in list order. */
    public static int[] languageCodes = { 0 };
    /** The phone vendor's extra main-menu entries 515..517, all listed; each opens the stand-in page. */
    public static boolean[] enabledTabs = { true, true, true };
    /** Result bits of the vendor's extra screen. The stand-in never sets them. */
    public static int pendingInput;
    /** Kept across runs by saveFlags; bit value 4 = a language was chosen. */
    public static int stateFlags;

    /** The record store that MainGame.clearAllData deletes. */
    private static final String SAVE_STORE = "MindHabits";
    private static final String FLAGS_STORE = "engine";
    private static final String[] LANGUAGE_NAMES = { "English" };
    private static final Font[] FONTS = { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE) };

    private static Config instance;
    private static MIDlet midlet;
    private static MainGame game;
    private static Thread loop;
    private static Image buffer;
    private static Graphics bufferGraphics;
    private static long lastFrame;
    private static boolean loading;

    private static int keyMask = -1;
    private static final int[] keyBits = new int[16];
    private static final int[] keyChars = new int[16];
    private static int keyHead;
    private static int keyCount;

    private static String[] texts = new String[518];
    private static int[][] groupIds = new int[21][];

    private static Font font = FONTS[0];
    private static int color;
    private static boolean outlined;

    private static boolean musicOn;
    private static boolean effectsOn;
    private static final Player[] players = new Player[13];
    private static int musicIndex = -1;

    /** Vendor extra screen 0..2 while it is open, else -1. */
    private static int extraScreen = -1;

    Config() {
        instance = this;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        try {
            // The engine record is written by saveFlags; when it is missing or short, the
            // exception leaves stateFlags and languageCode at 0.
            DataInputStream in = new DataInputStream(readRecord(FLAGS_STORE, 1));
            stateFlags = in.readInt();
            languageCode = in.readInt();
        } catch (Exception ex) {
        }
        // Selected before anything is measured, so rowHeight and the current font are never unset.
        setFont(0, 0, fontColors[0]);
        // Sized after setFullScreenMode, so the buffer covers the full-screen canvas.
        buffer = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = buffer.getGraphics();
    }

    /** Called by MHMidlet.startApp: creates the canvas once, shows it and starts the frame loop. */
    static void start(MIDlet m) {
        // Only the first startApp builds the canvas and the loop; a resumed app just shows the
        // same canvas again.
        if (instance == null) {
            midlet = m;
            loop = new Thread(new Config());
            loop.start();
        }
        Display.getDisplay(m).setCurrent(instance);
    }

    public void run() {
        // The same run method serves two threads: the frame loop, and the ticker that startLoading
        // starts with this instance.
        if (Thread.currentThread() != loop) {
            // The loading ticker: moves the loading rings while a load blocks the frame loop.
            while (loading) {
                MainGame.advanceLoadingRings();
                repaint();
                pause(150);
            }
            return;
        }
        // Loading runs on the loop thread before the first frame; until game is set, paint shows
        // the empty buffer.
        begin();
        lastFrame = System.currentTimeMillis();
        while (true) {
            long start = System.currentTimeMillis();
            long elapsed = start - lastFrame;
            lastFrame = start;
            if (frame(elapsed)) {
                stopMusic();
                midlet.notifyDestroyed();
                return;
            }
            repaint();
            serviceRepaints();
            // Aims at one frame per 65 ms: a frame that took 20 ms sleeps 45. The sleep is never
            // under 1 ms, so a late frame still yields.
            pause(Math.max(1, 65 - (System.currentTimeMillis() - start)));
        }
    }

    /**
     * Start-up: the screen offsets, the saved progress (or, with none, or with the days cleared
     * because the last test day is 90 or more days old, an empty journal, as MainGame.clearAllData
     * leaves it), the texts in the saved language, the game.
     */
    static void begin() {
        GameScreen3.updateOffsets();
        MainGame.hasSaveData = MainGame.loadData();
        if (!MainGame.hasSaveData || CalendarPuzzleScreen.dayStates.length == 0) {
            CalendarPuzzleScreen.fillDays();
        }
        // An out-of-range saved index keeps the language read from the engine record.
        if (MainGame.savedLanguage >= 0 && MainGame.savedLanguage < languageCodes.length) {
            applyEntry(MainGame.savedLanguage);
        }
        // applyEntry only reloads groups already loaded; this loads group 0 in whatever language
        // is now set.
        loadTexts(0);
        game = new MainGame();
    }

    /** One frame: hands the queued keys to the game, then runs it for `elapsed` ms. True when the player quits. */
    static boolean frame(long elapsed) {
        while (true) {
            int bit;
            // The queue is shared with keyPressed on the UI thread. The lock covers only the
            // dequeue, and the game handles the key outside it.
            synchronized (keyBits) {
                if (keyCount == 0) {
                    break;
                }
                bit = keyBits[keyHead];
                // typedChar holds the raw key code of the key being delivered, even when the
                // filter then drops it.
                MainGame.typedChar = keyChars[keyHead];
                keyHead = (keyHead + 1) % keyBits.length;
                keyCount--;
            }
            // A key without a bit (a typed letter) passes unless every key is blocked.
            if ((flags & 4) != 0 && (bit != 0 ? (keyMask & bit) != 0 : keyMask != 0)) {
                game.handleKeyEvent(bit);
            }
        }
        return game.updateState(elapsed);
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }

    protected void paint(Graphics g) {
        if (game != null) {
            game.renderState(bufferGraphics);
            // drawTextBox narrows the clip with clipRect, so it is reset after every frame.
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        }
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        idleTicks = 0;
        int bit = 0;
        // Digits 0..9 map to bits 1..512 (key 3 is 8); star and pound take the next two bits.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            bit = 1 << (keyCode - KEY_NUM0);
        } else if (keyCode == KEY_STAR) {
            bit = 1024;
        } else if (keyCode == KEY_POUND) {
            bit = 2048;
        } else if (keyCode == -6 || keyCode == -21 || keyCode == 21) {
            bit = 4096;
        } else if (keyCode == -7 || keyCode == -22 || keyCode == 22) {
            bit = 8192;
        } else if (keyCode == -8) {
            bit = 524288;
        } else {
            int action = 0;
            try {
                // getGameAction throws for a code the phone does not know; the action stays 0 and
                // the key gets no bit.
                action = getGameAction(keyCode);
            } catch (Exception ex) {
            }
            switch (action) {
                case UP:
                    bit = 131072;
                    break;
                case DOWN:
                    bit = 262144;
                    break;
                case LEFT:
                    bit = 32768;
                    break;
                case RIGHT:
                    bit = 65536;
                    break;
                case FIRE:
                    bit = 16384;
                    break;
            }
        }
        // Other keys travel only as their character, for the screens that type letters.
        if (bit == 0 && keyCode <= 32) {
            return;
        }
        synchronized (keyBits) {
            // The queue holds 16 presses; any press while it is full is dropped.
            if (keyCount < keyBits.length) {
                int tail = (keyHead + keyCount) % keyBits.length;
                keyBits[tail] = bit;
                keyChars[tail] = keyCode;
                keyCount++;
            }
        }
    }

    protected void hideNotify() {
        stopMusic();
        MainGame.musicPlaying = false;
    }

    protected void showNotify() {
        // Restarts the frame clock so the time spent hidden is not handed to the game as one long
        // frame.
        lastFrame = System.currentTimeMillis();
        MainGame.markDirty();
    }

    // ---- frame loop services ----

    public static void tick() {
        idleTicks++;
    }

    /** The key filter: null blocks every key, otherwise only the listed key bits pass. */
    public static void setAllowedKeys(int[] keyBits) {
        // Starts from 0, so an empty array blocks every key just as null does.
        keyMask = 0;
        if (keyBits != null) {
            for (int i = 0; i < keyBits.length; ++i) {
                keyMask |= keyBits[i];
            }
        }
    }

    /** Drops the key presses not yet delivered. */
    public static void clearKeys() {
        synchronized (keyBits) {
            keyCount = 0;
        }
    }

    public static void requestRepaint() {
        instance.repaint();
    }

    public static void flushRepaint() {
        instance.repaint();
        instance.serviceRepaints();
    }

    public static void startLoading() {
        // At most one ticker thread runs; stopLoading ends it within one 150 ms pause.
        if (!loading) {
            loading = true;
            new Thread(instance).start();
        }
    }

    public static void stopLoading() {
        loading = false;
    }

    // ---- record store ----

    /** Stores the bytes as record slot + 1 of the game's record store. */
    public static void writeRecord(int slot, ByteArrayOutputStream data) throws Exception {
        // Record IDs start at 1, so slot 0 is record 1.
        writeRecord(SAVE_STORE, slot + 1, data.toByteArray());
    }

    /** Throws when the store or the record is missing. */
    public static InputStream openRecord(int slot) throws Exception {
        return readRecord(SAVE_STORE, slot + 1);
    }

    /** Keeps stateFlags and the language in the engine's own record store. */
    public static void saveFlags() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(stateFlags);
            out.writeInt(languageCode);
            writeRecord(FLAGS_STORE, 1, bytes.toByteArray());
        } catch (Exception ex) {
        }
    }

    private static void writeRecord(String name, int id, byte[] bytes) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // Record IDs are handed out in order, so empty records are added until the ID exists:
            // writing ID 3 to an empty store adds 1, 2 and 3 first.
            while (store.getNextRecordID() <= id) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(id, bytes, 0, bytes.length);
        } finally {
            store.closeRecordStore();
        }
    }

    private static InputStream readRecord(String name, int id) throws Exception {
        // Opened without creating, so a missing store throws instead of leaving an empty store
        // behind.
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return new ByteArrayInputStream(store.getRecord(id));
        } finally {
            store.closeRecordStore();
        }
    }

    // ---- texts ----

    /** Loads text group `group` in the current language: the resource /text{language}_{group}.txt. */
    public static void loadTexts(int group) {
        // A loaded group is never read twice; applyEntry unloads a group first to force the
        // reload.
        if (groupIds[group] != null) {
            return;
        }
        int[] ids = new int[texts.length];
        int count = 0;
        try {
            // A missing resource ends the read at once. The ids read so far (none, then) still
            // mark the group as loaded, so it is not retried.
            InputStream in = Config.class.getResourceAsStream("/text" + languageCode + "_" + group + ".txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            String bank = new String(bytes.toByteArray(), "UTF-8");
            // One text per line, "id=text", with \n written as backslash and n.
            for (int start = 0; start < bank.length(); ) {
                int end = bank.indexOf('\n', start);
                if (end < 0) {
                    end = bank.length();
                }
                String line = bank.substring(start, end);
                int eq = line.indexOf('=');
                // Lines with no '=' or a leading '=' are skipped. A bad id throws and drops the
                // rest of the file.
                if (eq > 0) {
                    int id = Integer.parseInt(line.substring(0, eq).trim());
                    // trim also strips the carriage return of a CRLF line.
                    texts[id] = replace(line.substring(eq + 1).trim(), "\\n", "\n");
                    ids[count++] = id;
                }
                start = end + 1;
            }
        } catch (Exception ex) {
        }
        groupIds[group] = new int[count];
        System.arraycopy(ids, 0, groupIds[group], 0, count);
    }

    /** Unloads text group `group`. */
    public static void unloadTexts(int group) {
        if (groupIds[group] != null) {
            for (int i = 0; i < groupIds[group].length; ++i) {
                // Texts are kept by id, so an id shared by two groups is cleared when either group
                // unloads.
                texts[groupIds[group][i]] = null;
            }
            groupIds[group] = null;
        }
    }

    /**
     * Text `id`, never null. The values the game stores for its pages are put into their
     * placeholders: %L level, %S target score, %D days away, %N level to reach, %G game name,
     * %A chosen answer.
     */
    public static String getString(int id) {
        // An id out of range or not loaded gives the empty string.
        String text = id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
        if (text.indexOf('%') >= 0) {
            text = replace(text, "%L", Integer.toString(GameScreen3.shownLevel));
            text = replace(text, "%S", Integer.toString(GameScreen3.targetScore));
            text = replace(text, "%D", Integer.toString(GameScreen3.daysAway));
            text = replace(text, "%N", Integer.toString(MainGame.requiredLevel));
            text = replace(text, "%G", getString(MainGame.requiredGameTextId));
            text = replace(text, "%A", getString(MainGame.answerTextId));
        }
        return text;
    }

    private static String replace(String text, String token, String value) {
        int at;
        while ((at = text.indexOf(token)) >= 0) {
            // Replaces every occurrence, left to right.
            text = text.substring(0, at) + value + text.substring(at + token.length());
        }
        return text;
    }

    /** Selects language languageCodes[index]; the loaded groups come back in that language. */
    public static void applyEntry(int index) {
        // index is a position in languageCodes, not the code itself.
        languageCode = languageCodes[index];
        for (int group = 0; group < groupIds.length; ++group) {
            if (groupIds[group] != null) {
                unloadTexts(group);
                loadTexts(group);
            }
        }
    }

    /** The name of language `code`, written in that language. */
    public static String getLanguageName(int code) {
        return LANGUAGE_NAMES[code];
    }

    public static int getLanguageNameWidth(int code) {
        return font.stringWidth(getLanguageName(code));
    }

    // ---- measuring and wrapping ----

    /** One glyph code per character: ISO-8859-1, '?' for anything else. */
    public static byte[] prepareText(String s) {
        byte[] glyphs = new byte[s.length()];
        for (int i = 0; i < glyphs.length; ++i) {
            char c = s.charAt(i);
            // A char above 255 would not fit a glyph byte, so it becomes '?'.
            glyphs[i] = (byte) (c < 256 ? c : '?');
        }
        return glyphs;
    }

    private static char[] toChars(byte[] glyphs) {
        char[] chars = new char[glyphs.length];
        for (int i = 0; i < chars.length; ++i) {
            // The mask undoes sign extension: a glyph of 233 is stored as the byte -23 and comes
            // back as 233.
            chars[i] = (char) (glyphs[i] & 0xFF);
        }
        return chars;
    }

    public static int textWidth(byte[] glyphs) {
        return glyphs.length == 0 ? 0 : glyphWidth(glyphs, 0, glyphs.length - 1);
    }

    /** Width of glyphs[from..to], both ends included. */
    public static int glyphWidth(byte[] glyphs, int from, int to) {
        // from..to is inclusive, so from == to measures one glyph.
        return font.charsWidth(toChars(glyphs), from, to - from + 1);
    }

    public static int getItemWidth(int id) {
        return font.stringWidth(getString(id));
    }

    public static int lineCount(int id, int width) {
        return wrap(getString(id), width).length;
    }

    /** Greedy word wrap at spaces and line breaks; a word wider than the box gets its own line. */
    private static String[] wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        // The <= makes an empty text one empty line, and a text ending in a line break end with an
        // empty line.
        while (start <= text.length()) {
            int lineEnd = text.indexOf('\n', start);
            if (lineEnd < 0) {
                lineEnd = text.length();
            }
            String line = "";
            int at = start;
            while (at < lineEnd) {
                int wordEnd = text.indexOf(' ', at);
                if (wordEnd < 0 || wordEnd > lineEnd) {
                    wordEnd = lineEnd;
                }
                String word = text.substring(at, wordEnd);
                String joined = line.length() == 0 ? word : line + " " + word;
                // The first word always stays on its line, however wide.
                if (line.length() > 0 && font.stringWidth(joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                at = wordEnd + 1;
            }
            lines.addElement(line);
            start = lineEnd + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // ---- fonts and drawing ----

    /**
     * Selects font id 0..9 for the following draws and measures. No font art exists: the phone's
     * fonts stand in. Variants 0 and 2 draw in the given colour; variant -1 (light glyphs) is white
     * and variant 1 orange, both with a dark outline, so they read on dark and light ground alike.
     * Fonts 8 and 9 are the face and outline layers of a label and keep their colours.
     */
    public static void setFont(int font, int variant, int color) {
        Config.font = FONTS[font];
        // Fonts 8 and 9 are never outlined.
        outlined = (variant == -1 || variant == 1) && font < 8;
        // Font 2 draws only the coloured words of test 74, on dark ground: variant 0 there is blue.
        Config.color = !outlined ? (font == 2 ? 5942015 : color) : variant == -1 ? 16777215 : 16747546;
        // rowHeight follows the last selected font; drawTextBox steps lines by it.
        rowHeight = Config.font.getHeight();
    }

    /**
     * Phone fonts need no loading, so the font cache calls do nothing.
     */
    public static void loadFont(int font, int variant) {
    }

    public static void unloadFont(int font, int variant) {
    }

    public static void cacheFont(int font) {
    }

    public static void uncacheFont(int font) {
    }

    public static void prepareFonts() {
    }

    public static void drawGlyphs(Graphics g, byte[] glyphs, int x, int y, int from, int to, int anchor) {
        drawString(g, new String(toChars(glyphs), from, to - from + 1), x, y, anchor);
    }

    public static void drawGlyphText(Graphics g, byte[] glyphs, int x, int y, int anchor) {
        drawString(g, new String(toChars(glyphs)), x, y, anchor);
    }

    public static void drawText(Graphics g, int id, int x, int y, int anchor) {
        drawString(g, getString(id), x, y, anchor);
    }

    public static void drawNumber(Graphics g, int n, int x, int y, int anchor) {
        drawString(g, Integer.toString(n), x, y, anchor);
    }

    /** Draws one line; the anchor is made one that Graphics takes (VCENTER becomes TOP, half a line up). */
    public static void drawString(Graphics g, String s, int x, int y, int anchor) {
        // HCENTER wins over RIGHT; any other anchor draws from the left.
        int h = (anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER : (anchor & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT;
        int v = Graphics.TOP;
        if ((anchor & Graphics.BOTTOM) != 0) {
            v = Graphics.BOTTOM;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            v = Graphics.BASELINE;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            // Graphics.drawString rejects VCENTER for text, so the text is raised half a line and
            // drawn from the top.
            y -= font.getHeight() / 2;
        }
        g.setFont(font);
        // Four dark copies shifted one pixel each way, then the face on top; drawing the face
        // first would bury it.
        if (outlined) {
            g.setColor(2827570);
            g.drawString(s, x - 1, y, h | v);
            g.drawString(s, x + 1, y, h | v);
            g.drawString(s, x, y - 1, h | v);
            g.drawString(s, x, y + 1, h | v);
        }
        g.setColor(color);
        g.drawString(s, x, y, h | v);
    }

    /**
     * Wraps text `id` to the box, skips `firstLine` lines and draws the lines that fit, clipped to
     * the box. The anchor places the lines across the box, and the block down it when it all fits.
     * Returns true when the last line is shown.
     */
    public static boolean drawTextBox(Graphics g, int id, int x, int y, int w, int h, int firstLine, int anchor) {
        String[] lines = wrap(getString(id), w);
        // Whole rows only: a box 62 high with 15-pixel rows takes 4 lines.
        int fit = h / rowHeight;
        int left = lines.length - firstLine;
        int top = y;
        // The block is placed down the box only when the rest fits; a longer text starts at the
        // top.
        if (left <= fit) {
            if ((anchor & Graphics.VCENTER) != 0) {
                top += (h - left * rowHeight) / 2;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                top += h - left * rowHeight;
            }
        }
        int lineX = (anchor & Graphics.HCENTER) != 0 ? x + w / 2 : (anchor & Graphics.RIGHT) != 0 ? x + w : x;
        int lineAnchor = (anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0 ? anchor & (Graphics.HCENTER | Graphics.RIGHT) : Graphics.LEFT;
        g.clipRect(x, y, w, h);
        for (int i = 0; i < fit && i < left; ++i) {
            drawString(g, lines[firstLine + i], lineX, top + i * rowHeight, lineAnchor);
        }
        return firstLine + fit >= lines.length;
    }

    // ---- sound ----

    /**
     * Plays sound `id` (32768 + index; 0..3 are music, the rest notes) from /sound{index}.mid,
     * `loops` -1 for ever. A new track replaces the music. A sound that can't be played is skipped.
     */
    public static void playSound(int id, int loops) {
        // index runs 0..12 to match the player array.
        int index = id - 32768;
        boolean music = index < 4;
        // A disabled kind is not played and nothing already playing is stopped.
        if (music ? !musicOn : !effectsOn) {
            return;
        }
        if (music) {
            // Only one music track plays at a time; a note replaces only an earlier play of the
            // same note.
            stopMusic();
            musicIndex = index;
        } else {
            releaseSound(id);
        }
        try {
            players[index] = Manager.createPlayer(Config.class.getResourceAsStream("/sound" + index + ".mid"), "audio/midi");
            players[index].setLoopCount(loops);
            players[index].start();
        } catch (Exception ex) {
            // A failed player is left null, so releaseSound skips it.
            players[index] = null;
        }
    }

    public static void releaseSound(int id) {
        int index = id - 32768;
        if (players[index] != null) {
            players[index].close();
            players[index] = null;
        }
    }

    public static void stopMusic() {
        if (musicIndex >= 0) {
            releaseSound(32768 + musicIndex);
            musicIndex = -1;
        }
    }

    public static void setSound(boolean music, boolean effects) {
        musicOn = music;
        effectsOn = effects;
        // Turning effects off lets the notes already playing finish.
        if (!music) {
            stopMusic();
        }
    }

    // ---- the phone vendor's extra entries 515..517 (stand-in) ----

    /**
     * Stand-in for the vendor's service behind menu entries 515..517, which is not rebuilt: a
     * page with the entry's title and a back key. It never sets pendingInput.
     */
    public static void selectItem(int screen) {
        // screen 0..2 shows title 515 + screen.
        extraScreen = screen;
    }

    public static void prepareSave() {
        stopMusic();
    }

    public static void commitSave() {
        saveFlags();
    }

    public static void tickExtraScreen(long dt) {
    }

    public static void setFontDefaultColor(int font, int variant) {
        // Uses the font's default colour from fontColors.
        setFont(font, variant, fontColors[font]);
    }

    public static void drawExtraScreen(Graphics g) {
        GameScreen3.drawFrame(g, 0);
        ConfigFlags.drawTitle(g, 515 + extraScreen);
        GameScreen3.drawSoftKeys(g, (byte) -1, (byte) 4);
    }

    public static void resetState() {
        // -1 marks the extra screen as closed.
        extraScreen = -1;
    }
}
