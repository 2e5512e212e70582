import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers of the game: images, text wrapping, random numbers, outlined text, transformed
 * tiles, bitmap digits and the run-length map codec. Everything assumes the 128x160 screen.
 */
public final class MathUtil {

    private static final Random random = new Random();

    private MathUtil() {
    }

    /**
     * Loads a PNG from the jar. A missing or broken file prints its path and gives null, so the
     * caller decides whether it can do without it.
     */
    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("Can't load image " + path);
            return null;
        }
    }

    /**
     * Splits text into lines no wider than width pixels of GameCanvas.font. '\n' always breaks,
     * so two in a row give an empty line; otherwise every line holds the same number of
     * characters, the most that keeps every line within width, and only the last line of each
     * paragraph may be shorter. The dialogs rely on this: they find a highlighted character's line
     * and column from its offset in the text divided by the length of the first line. Never null
     * and never empty: "" gives one empty line.
     */
    static String[] wrapText(String text, int width) {
        Font f = GameCanvas.font;
        int perLine = Math.max(1, Math.min(text.length(), width));
        while (perLine > 1 && !fits(f, text, perLine, width)) {
            perLine--;
        }
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            String paragraph = text.substring(start, end < 0 ? text.length() : end);
            int i = 0;
            do {
                lines.addElement(paragraph.substring(i, Math.min(paragraph.length(), i + perLine)));
                i += perLine;
            } while (i < paragraph.length());
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Whether every line of perLine characters cut from the paragraphs of text fits in width.
     */
    private static boolean fits(Font f, String text, int perLine, int width) {
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            for (int i = start; i < end; i += perLine) {
                if (f.substringWidth(text, i, Math.min(perLine, end - i)) > width) {
                    return false;
                }
            }
            start = end + 1;
        }
        return true;
    }

    /**
     * Uniform random number from lo to hi, both ends included: range(0, 8) can give all 9 slots.
     */
    static int range(int lo, int hi) {
        return lo + (random.nextInt() >>> 1) % (hi - lo + 1);
    }

    /**
     * Uniform random number from 0 to n - 1.
     */
    static int randomInt(int n) {
        return (random.nextInt() >>> 1) % n;
    }

    /**
     * Clips to the whole 128x160 screen again.
     */
    static void resetClip(Graphics g) {
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Draws s in the outline colour one pixel left, right, above and below (x, y), then in the
     * text colour at (x, y), with the given anchor.
     */
    static void drawOutlinedString(Graphics g, String s, int x, int y, int outline, int text, int anchor) {
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(text);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Draws the whole image turned by a MIDP Sprite transform code (1 flips vertically, 2 mirrors,
     * 3 turns by 180, 6 by 270) with its top-left corner at (x, y).
     */
    static void drawTile(Graphics g, Image img, byte transform, int x, int y) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the digits of s from a strip of ten equal glyphs '0' to '9', left to right from the
     * top-left corner (x, y). Other characters are skipped.
     */
    static void drawImageNumber(Graphics g, String s, Image glyphs, int x, int y) {
        int w = glyphs.getWidth() / 10;
        for (int i = 0; i < s.length(); i++) {
            int digit = s.charAt(i) - '0';
            if (digit >= 0 && digit <= 9) {
                g.drawRegion(glyphs, digit * w, 0, w, glyphs.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
                x += w;
            }
        }
    }

    /**
     * Expands the run-length map format: (count, value) byte pairs, count 1 to 255 read unsigned,
     * each giving count copies of value. The result is the raw map layout loadLevel reads.
     */
    static byte[] decompress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < data.length; i += 2) {
            int count = data[i] & 0xff;
            for (int k = 0; k < count; k++) {
                out.write(data[i + 1]);
            }
        }
        return out.toByteArray();
    }
}
