/*
 * Loads the game's images into slotImages on demand, one slot per entry of imagePaths, and runs a
 * picker for four palette variants. Slots 36 and 1 exist in four variants: loadTintedImage patches
 * a PNG's palette with bytes from an .act resource chosen by group and variant. initLayout loads
 * all four previews and drawMenu shows them as thumbnails. handleKey only moves the focus or
 * raises a flag, and pollSelection then stores lastSelection and reloads the variant slots. All
 * state is static and shared by every caller.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprites
{
    private static final String[] imagePaths = { "/a", "/b", "/c", "/d", "/e", "/f", "/g", "/h", "/j", "/k", "/l", "/m", "/n", "/o", "/p", "/q", "/r", "/s", "/t", "/u", "/v", "/w", "/x", "/y", "/z", "/aa", "/ab", "/ac", "/ad", "/ae", "/af", "/ag", "/ah", "/aj", "/ak", "/al", "/am", "/an", "/ao", "/ap", "/aq", "/ar", "/as", "/at", "/au", "/av", "/aw", "/ax", "/ay", "/az", "/ba", "/bb", "/bc", "/bd", "/be", "/bf", "/bg", "/bh", "/bj", "/bk", "/bl", "/bm", "/bn", "/bo", "/bo", "/bo", "/bo", "/bo", "/bo", "/bo", "/bo", "/bp", "/bq", "/br", "/bs", "/bt", "/bu", "/bv", "/bw", "/bx", "/by", "/bz", "/ca", "/cb", "/cc", "/cd", "/ce", "/cf", "/cg", "/ch", "/cj", "/ck", "/cl", "/cm", "/cn", "/co", "/cp", "/cq", "/cr", "/cs", "/ct", "/cu", "/cv", "/cw", "/cx", "/cy", "/cz", "/da", "/db", "/dc", "/dd", "/de", "/df", "/dg", "/dh", "/dj", "/dk", "/dl", "/dm", "/dn", "/do", "/dp", "/dq", "/dr", "/ds", "/dt", "/du", "/dv", "/dw", "/dx", "/dy", "/dz", "/ea", "/eb", "/ec" };
    /**
     * Variant from 0 to 3 last committed by pollSelection; it picks the palette whenever slot 36
     * or slot 1 is loaded.
     */
    public static int lastSelection = 0;
    private static int startX = 0;
    private static int itemGap = 0;
    /**
     * Thumbnail under the cursor, 0 to 3; handleKey wraps it and a cancel restores it from
     * lastSelection.
     */
    private static int focusIndex = 0;
    /**
     * Set by handleKey, then applied and cleared by pollSelection, so key handling never loads
     * images itself.
     */
    private static boolean selectRequested = false;
    private static boolean cancelRequested = false;
    /**
     * Slots that have palette variants; a slot's position here picks its row of resourceNames, so
     * 36 uses row 0 and 1 uses row 1.
     */
    private static final int[] slotIds = { 36, 1 };
    /**
     * Row 0 holds slot 36 in each of the four variants and row 1 the logo in each; filled by
     * initLayout.
     */
    private static Image[][] previewImages = new Image[2][4];
    private static Image skinImage = null;
    private static final int[] variantIndices = { 0, 1, 2, 3 };
    /**
     * Palette bytes per group and variant. variantIndices maps variant i to column i, so variant 1
     * of group 0 reads "/interface4.act". Row 3 goes with the Spanish logo image.
     */
    private static String[][] resourceNames = { { "/interface1.act", "/interface4.act", "/interface3.act", "/interface2.act" }, { "/logo1.act", "/logo4.act", "/logo3.act", "/logo2.act" }, { "/interface_top1.act", "/interface_top4.act", "/interface_top3.act", "/interface_top2.act" }, { "/logo_spanish1.act", "/logo_spanish4.act", "/logo_spanish3.act", "/logo_spanish2.act" } };
    private static Image[] slotImages;
    
    /**
     * Returns null if any read, copy or decode fails, because every exception is caught here. If
     * the palette is longer than the image bytes after the marker, arraycopy throws and the result
     * is null.
     */
    private static Image loadTintedImage(final String source, final int group, final int variant) {
        Image img = null;
        InputStream is = null;
        try {
            is = Runtime.getRuntime().getClass().getResourceAsStream(source);
            final byte[] data = new byte[is.available()];
            is.read(data);
            is.close();
            is = Runtime.getRuntime().getClass().getResourceAsStream(Sprites.resourceNames[group][variant]);
            final byte[] palette = new byte[is.available()];
            is.read(palette);
            is.close();
            // Locate the PNG "PLTE" chunk and overwrite its palette data
            int offset = -1;
            for (int i = 0; i < data.length; ++i) {
                if (data[i] == 80 && data[i + 1] == 76 && data[i + 2] == 84 && data[i + 3] == 69) {
                    offset = i + 4;
                    break;
                }
            }
            // Without the marker the image is decoded with its own palette.
            if (offset != -1) {
                System.arraycopy(palette, 0, data, offset, palette.length);
            }
            img = Image.createImage(data, 0, data.length);
        }
        catch (Exception ex) {}
        // Requests a collection after each load, once both byte buffers are out of use.
        System.gc();
        return img;
    }
    
    /**
     * Finds the slot's palette group by its position in slotIds. Every call in this class passes
     * 36 or 1, so idx is 0 or 1.
     */
    private static Image loadSlotImage(final int slotId, final int variant) {
        final String path = Sprites.imagePaths[slotId];
        int idx = -1;
        for (int i = 0; i < Sprites.slotIds.length; ++i) {
            if (Sprites.slotIds[i] == slotId) {
                idx = i;
                break;
            }
        }
        return loadTintedImage(path, idx, variant);
    }
    
    /**
     * Slot 1 is skipped here and reloaded by reloadSlotImage, because the Spanish locale uses a
     * different source image and palette group for it.
     */
    public static void loadAllImages() {
        for (int i = 0; i < Sprites.slotIds.length; ++i) {
            if (Sprites.slotIds[i] != 1) {
                Sprites.slotImages[Sprites.slotIds[i]] = loadSlotImage(Sprites.slotIds[i], Sprites.variantIndices[Sprites.lastSelection]);
            }
        }
        reloadSlotImage();
    }
    
    /**
     * Must run before drawMenu, which reads previewImages, skinImage, startX and slot 32.
     * Exceptions are caught, so an image that fails to load stays null.
     */
    public static void initLayout() {
        try {
            for (int i = 0; i < 4; ++i) {
                Sprites.previewImages[0][i] = loadSlotImage(36, Sprites.variantIndices[i]);
                if (!isSpanishLocale()) {
                    Sprites.previewImages[1][i] = loadSlotImage(1, Sprites.variantIndices[i]);
                }
                else {
                    Sprites.previewImages[1][i] = loadTintedImage("/logo_spanish.png", 3, i);
                }
            }
            Sprites.skinImage = Image.createImage("/sectionskin.png");
        }
        catch (Exception ex) {}
        Sprites.itemGap = 8;
        // With a gap of 8, the first thumbnail starts at x 11 and each next one 40 pixels further
        // (32 wide plus the gap): 11, 51, 91 and 131.
        Sprites.startX = 3 + Sprites.itemGap;
        ensureImage(32);
    }
    
    /**
     * Also needs slotImages[1] to be loaded (by loadAllImages or reloadSlotImage), because the
     * logo is centred using its width.
     */
    public static void drawMenu(final Graphics g) {
        GameScreen3.drawFrameImage(g, Sprites.previewImages[0][Sprites.focusIndex], 1);
        GameScreen3.drawSoftKeys(g, (byte)0, MainGame.hasSaveData ? (byte)4 : (byte)(-1));
        // Shift binds looser than minus, so x is (176 - width) / 2; a 120-pixel logo lands at x
        // 28.
        GameScreen3.drawImage(Sprites.previewImages[1][Sprites.focusIndex], 176 - getImageWidth(1) >> 1, 3 - GameScreen3.offsetY, Graphics.TOP | Graphics.LEFT, g);
        GameScreen3.drawDialog(g, 14);
        GameScreen3.drawImage(getImage(32), 3, 130, 0, g);
        for (int i = 0; i < 4; ++i) {
            // Each variant's thumbnail is the top-left 32 by 21 region of its preview.
            GameScreen3.drawRegion(g, Sprites.previewImages[0][i], 0, 0, 32, 21, 0, Sprites.startX + i * (Sprites.itemGap + 32), 138, 0);
            if (i == Sprites.focusIndex) {
                // The skin sits 2 pixels left and up from the thumbnail so that it frames the
                // focused one.
                GameScreen3.drawImage(Sprites.skinImage, Sprites.startX + i * (Sprites.itemGap + 32) - 2, 136, 0, g);
            }
        }
    }
    
    /**
     * Returns true once a pending select or cancel is applied, false if neither is pending. A
     * select frees row 0 of previewImages, so initLayout must run again before the next drawMenu.
     * It also saves, but only when save data exists.
     */
    public static boolean pollSelection() {
        if (Sprites.selectRequested) {
            Sprites.selectRequested = false;
            Sprites.lastSelection = Sprites.focusIndex;
            loadAllImages();
            for (int i = 0; i < 4; ++i) {
                Sprites.previewImages[0][i] = null;
            }
            if (MainGame.hasSaveData) {
                MainGame.saveData(false, false);
            }
            return true;
        }
        if (Sprites.cancelRequested) {
            Sprites.focusIndex = Sprites.lastSelection;
            Sprites.cancelRequested = false;
            return true;
        }
        return false;
    }
    
    public static void handleKey(final int key) {
        switch (key) {
            case 16:
            case 32768: {
                // Adding 4 before the modulo keeps the result non-negative: from 0 it wraps to 3.
                Sprites.focusIndex = (Sprites.focusIndex - 1 + 4) % 4;
                return;
            }
            case 32:
            case 4096:
            case 16384: {
                Sprites.selectRequested = true;
                break;
            }
            case 64:
            case 65536: {
                Sprites.focusIndex = (Sprites.focusIndex + 1) % 4;
                return;
            }
            case 8192: {
                // Back is accepted only while MainGame.hasSaveData is set.
                if (MainGame.hasSaveData) {
                    Sprites.cancelRequested = true;
                    return;
                }
                break;
            }
        }
    }
    
    public static void reloadSlotImage() {
        if (!isSpanishLocale()) {
            Sprites.slotImages[1] = loadSlotImage(1, Sprites.variantIndices[Sprites.lastSelection]);
        }
        else {
            Sprites.slotImages[1] = loadTintedImage("/logo_spanish.png", 3, Sprites.variantIndices[Sprites.lastSelection]);
        }
    }
    
    /**
     * Does nothing when the slot is loaded. Variant slots get the palette for lastSelection; other
     * slots load their plain PNG. A failed load leaves the slot null, so the next call tries
     * again.
     */
    public static void ensureImage(final int idx) {
        if (Sprites.slotImages[idx] == null) {
            try {
                boolean hasVariant = false;
                for (int i = 0; i < Sprites.slotIds.length; ++i) {
                    if (Sprites.slotIds[i] == idx) {
                        hasVariant = true;
                        break;
                    }
                }
                if (hasVariant) {
                    try {
                        Sprites.slotImages[idx] = loadSlotImage(idx, Sprites.variantIndices[Sprites.lastSelection]);
                    }
                    catch (Exception ex) {}
                }
                else {
                    Sprites.slotImages[idx] = Image.createImage(Sprites.imagePaths[idx]);
                }
            }
            catch (IOException ex2) {}
        }
    }
    
    private static boolean isSpanishLocale() {
        return Config.languageCode == 4;
    }
    
    public static void prepareImage(final int idx) {
        ensureImage(idx);
        MainGame.updateTip();
    }
    
    /**
     * Works only on an empty slot. It loads the slot, then makes every pixel that has any alpha
     * fully opaque in color, while fully transparent pixels stay clear; color 0 gives opaque
     * black. A slot that is already loaded keeps its image, so it must be released before it can
     * take a new colour.
     */
    public static void tintImage(final int idx, final int color, final int alpha, final boolean force) {
        if (Sprites.slotImages[idx] == null) {
            try {
                Sprites.slotImages[idx] = Image.createImage(Sprites.imagePaths[idx]);
            }
            catch (IOException ex) {}
            try {
                final int[] pixels = new int[Sprites.slotImages[idx].getWidth() * Sprites.slotImages[idx].getHeight()];
                Sprites.slotImages[idx].getRGB(pixels, 0, Sprites.slotImages[idx].getWidth(), 0, 0, Sprites.slotImages[idx].getWidth(), Sprites.slotImages[idx].getHeight());
                for (int i = 0; i < pixels.length; ++i) {
                    if ((pixels[i] & 0xFF000000) != 0x0) {
                        pixels[i] = (0xFF000000 | color);
                    }
                }
                // processAlpha true keeps the transparent pixels transparent in the new image.
                Sprites.slotImages[idx] = Image.createRGBImage(pixels, Sprites.slotImages[idx].getWidth(), Sprites.slotImages[idx].getHeight(), true);
            }
            catch (Exception ex2) {}
        }
        MainGame.updateTip();
    }
    
    public static void releaseImage(final int idx) {
        if (Sprites.slotImages[idx] != null) {
            Sprites.slotImages[idx] = null;
        }
    }
    
    /**
     * characterVariant 0 selects slots 20 to 22 and any other value selects 23 to 25. wide needs
     * one slot; otherwise two are loaded.
     */
    public static void loadCharacterImages(final boolean wide) {
        if (1 == (GameScreen3.characterVariant == 0 ? 1 : 0)) {
            if (wide) {
                ensureImage(22);
            }
            else {
                ensureImage(20);
                ensureImage(21);
            }
        }
        else if (wide) {
            ensureImage(25);
        }
        else {
            ensureImage(23);
            ensureImage(24);
        }
    }
    
    /**
     * Returns at once without releasing anything when force is true.
     */
    public static void releaseCharacterImages(final boolean force, final boolean wide) {
        if (force) {
            return;
        }
        if (force == (GameScreen3.characterVariant == 0)) {
            if (wide) {
                releaseImage(22);
            }
            else {
                releaseImage(20);
                releaseImage(21);
            }
        }
        else if (wide) {
            releaseImage(25);
        }
        else {
            releaseImage(23);
            releaseImage(24);
        }
    }
    
    /**
     * Loads the slot on first use, so null comes back only when loading fails.
     */
    public static Image getImage(final int idx) {
        ensureImage(idx);
        return Sprites.slotImages[idx];
    }
    
    /**
     * Unlike getImage, these two do not load the slot; it must already be loaded.
     */
    public static int getImageWidth(final int idx) {
        return Sprites.slotImages[idx].getWidth();
    }
    
    public static int getImageHeight(final int idx) {
        return Sprites.slotImages[idx].getHeight();
    }
    
    static {
        // Gives every path in imagePaths its own slot.
        Sprites.slotImages = new Image[imagePaths.length];
    }
}
