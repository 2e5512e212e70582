import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * One sprite sheet and the animations cut from it, shared by every actor and effect of a kind.
 * The .sprite file is plain text: whole numbers separated by white space, '#' starting a comment
 * that runs to the end of the line.
 * <pre>
 * boxW boxH                  box size of the actor, centred on its x, y
 * R                          number of hit regions, then R lines:
 * rx ry rw rh                region r relative to the anchor (r 0 = head, r 1 = body)
 * A                          number of actions, then A records:
 * id loop n                  action id, 1 loops / 0 plays once and holds, n frames, then n lines:
 * sx sy sw sh dx dy ticks    rectangle in the sheet, its top-left drawn at anchor + (dx, dy)
 * </pre>
 * An action id the file does not define plays action 0.
 */
public final class ImageSet {

    Image sheet;

    int width;

    int height;

    /**
     * Hit regions as {x, y, w, h} relative to the anchor.
     */
    int[][] regions = new int[0][];

    /**
     * Indexed by action id; null where the file defines no such action.
     */
    boolean[] loops = new boolean[0];

    /**
     * frames[action][frame] = {sx, sy, sw, sh, dx, dy, ticks}.
     */
    int[][][] frames = new int[0][][];

    private String text;

    private int pos;

    public ImageSet(String spritePath, String pngPath) {
        sheet = GameCanvas.loadCachedImage(pngPath);
        try {
            InputStream in = getClass().getResourceAsStream(spritePath);
            StringBuffer sb = new StringBuffer();
            for (int c = in.read(); c != -1; c = in.read()) {
                sb.append((char) c);
            }
            in.close();
            text = sb.toString();
            width = next();
            height = next();
            regions = new int[next()][];
            for (int r = 0; r < regions.length; r++) {
                regions[r] = new int[] { next(), next(), next(), next() };
            }
            int actions = next();
            loops = new boolean[64];
            frames = new int[64][][];
            for (int a = 0; a < actions; a++) {
                int id = next();
                loops[id] = next() == 1;
                frames[id] = new int[next()][];
                for (int f = 0; f < frames[id].length; f++) {
                    frames[id][f] = new int[] { next(), next(), next(), next(), next(), next(), next() };
                }
            }
        } catch (Exception e) {
            System.out.println("Can't load sprite " + spritePath);
        }
        text = null;
    }

    /**
     * The action actually played for id: id itself when the file defines it, else 0.
     */
    int resolve(int id) {
        return id >= 0 && id < frames.length && frames[id] != null ? id : 0;
    }

    private int next() {
        while (true) {
            char c = text.charAt(pos);
            if (c == '#') {
                while (pos < text.length() && text.charAt(pos) != '\n') {
                    pos++;
                }
            } else if (c == '-' || (c >= '0' && c <= '9')) {
                break;
            } else {
                pos++;
            }
        }
        int start = pos++;
        while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
            pos++;
        }
        return Integer.parseInt(text.substring(start, pos));
    }
}
