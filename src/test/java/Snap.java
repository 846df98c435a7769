import javax.microedition.lcdui.Image;
/** Debug only (not committed): writes the phone screen to /tmp/snaps/<name>.png. */
public final class Snap {
    static void save(Phone p, String name) {
        try {
            Image img = p.screen;
            int w = img.getWidth(), h = img.getHeight();
            int[] px = new int[w * h];
            img.getRGB(px, 0, w, 0, 0, w, h);
            java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
            b.setRGB(0, 0, w, h, px, 0, w);
            new java.io.File("/tmp/snaps").mkdirs();
            javax.imageio.ImageIO.write(b, "png", new java.io.File("/tmp/snaps/" + name + ".png"));
        } catch (Exception e) { throw new RuntimeException(e); }
    }
}
