/*
 * Reads one sprite set's frame delays, frame boxes, optional attack boxes and draw offsets from a
 * text resource into arrays indexed by animation id, then answers the timing and box queries that
 * actors make each tick. Every query goes through entry, which sends an id that was never listed
 * to the wildcard animation, so a set with a * line accepts any id. placeBox mirrors a
 * right-facing box around x for a left-facing actor, and draw paints that same box as a coloured
 * rectangle with a facing tick.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// The timings and frame boxes of one sprite set, read from /anims/<set>.txt.
// A line is one animation: id, the delay of each frame in ticks, the frame box
// left,top,right,bottom around the actor's x (centre) and y (feet) as it faces right,
// then optionally atk=l,t,r,b@first-last (attack box on those frames) and off=dx,dy
// (where the figure stands, for every frame). An id of * gives the animations not listed.
public final class AnimationSet {

    /**
     * Animation ids must lie in 0..399; a larger id in the file throws an index exception, which
     * load wraps into an IllegalStateException.
     */
    private static final int MAX_ANIMS = 400;
    private final int[][] delays = new int[MAX_ANIMS][];
    private final short[][] boxes = new short[MAX_ANIMS][];
    private final short[][] attackBoxes = new short[MAX_ANIMS][];
    private final int[] attackFirst = new int[MAX_ANIMS];
    private final int[] attackLast = new int[MAX_ANIMS];
    private final int[] offsetsX = new int[MAX_ANIMS];
    private final int[] offsetsY = new int[MAX_ANIMS];
    /**
     * Stays -1 while no * line has been read, and then entry throws for any id that was not
     * listed.
     */
    private int defaultAnim = -1;
    private final Color color;

    AnimationSet(Color color) {
        this.color = color;
    }

    public static AnimationSet load(int set, Color color) {
        InputStream in = AnimationSet.class.getResourceAsStream("/anims/" + set + ".txt");
        // A missing resource yields a null set rather than an error; Actor gives a null sprite a
        // fixed 16 by 16 box above its feet and skips animation.
        if (in == null) {
            return null;
        }
        AnimationSet anims = new AnimationSet(color);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            // The wildcard line is stored under the last slot, id 399.
            int spare = MAX_ANIMS - 1;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                // A line needs at least the id, the delays and the box; fewer parts throw an index
                // exception, reported through the catch below.
                String[] parts = line.split("\\s+");
                int anim;
                if (parts[0].equals("*")) {
                    anim = spare;
                    anims.defaultAnim = spare;
                } else {
                    anim = Integer.parseInt(parts[0]);
                }
                String[] frameDelays = parts[1].split(",");
                anims.delays[anim] = new int[frameDelays.length];
                for (int index = 0; index < frameDelays.length; index++) {
                    anims.delays[anim][index] = Integer.parseInt(frameDelays[index]);
                }
                anims.boxes[anim] = parseBox(parts[2]);
                for (int index = 3; index < parts.length; index++) {
                    if (parts[index].startsWith("atk=")) {
                        String[] box = parts[index].substring(4).split("@");
                        anims.attackBoxes[anim] = parseBox(box[0]);
                        // A range "2-5" gives first 2 and last 5, while "3" alone gives 3 for
                        // both, since the last bound reads the final element.
                        String[] range = box[1].split("-");
                        anims.attackFirst[anim] = Integer.parseInt(range[0]);
                        anims.attackLast[anim] = Integer.parseInt(range[range.length - 1]);
                    } else if (parts[index].startsWith("off=")) {
                        String[] offset = parts[index].substring(4).split(",");
                        anims.offsetsX[anim] = Integer.parseInt(offset[0]);
                        anims.offsetsY[anim] = Integer.parseInt(offset[1]);
                    } else {
                        // This IOException and the number format errors meet the same catch, so
                        // every bad line surfaces as an IllegalStateException naming the set.
                        throw new IOException("set " + set + ": cannot read " + parts[index]);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("animation set " + set + ": " + e.getMessage(), e);
        }
        return anims;
    }

    private static short[] parseBox(String text) {
        String[] values = text.split(",");
        short[] box = new short[4];
        for (int index = 0; index < 4; index++) {
            box[index] = Short.parseShort(values[index]);
        }
        return box;
    }

    private int entry(int anim) {
        if (anim >= 0 && anim < MAX_ANIMS && delays[anim] != null) {
            return anim;
        }
        if (defaultAnim < 0) {
            throw new IllegalArgumentException("no animation " + anim);
        }
        return defaultAnim;
    }

    public final int frameCount(int anim) {
        return delays[entry(anim)].length;
    }

    public final int frameDelay(int anim, int frame) {
        int[] frames = delays[entry(anim)];
        // Clamps the frame: frame -1 reads the first delay, and frame 9 of a three-frame animation
        // reads the third.
        return frames[Math.min(Math.max(frame, 0), frames.length - 1)];
    }

    public final int offsetX(int anim, int frame) {
        // Offsets are kept per animation, so the frame argument does not change the result.
        return offsetsX[entry(anim)];
    }

    public final int offsetY(int anim, int frame) {
        return offsetsY[entry(anim)];
    }

    // writes the frame box (or the attack box) of anim/frame at (x, y) into rect
    final void frameBox(int anim, int frame, int x, int y, boolean facingLeft, short[] rect) {
        placeBox(boxes[entry(anim)], x, y, facingLeft, rect);
    }

    final boolean attackBox(int anim, int frame, int x, int y, boolean facingLeft, short[] rect) {
        int index = entry(anim);
        if (attackBoxes[index] == null || frame < attackFirst[index] || frame > attackLast[index]) {
            // With no attack box on this frame the rect collapses to the point (x, y);
            // Actor.strike sees equal left and right and hits nothing.
            rect[0] = rect[2] = (short) x;
            rect[1] = rect[3] = (short) y;
            return false;
        }
        placeBox(attackBoxes[index], x, y, facingLeft, rect);
        return true;
    }

    /**
     * Facing left swaps and negates the horizontal edges: box -4,-30,12,0 at x 100 spans 96..112
     * facing right and 88..104 facing left, with top and bottom unchanged.
     */
    private static void placeBox(short[] box, int x, int y, boolean facingLeft, short[] rect) {
        rect[0] = (short) (x + (facingLeft ? -box[2] : box[0]));
        rect[2] = (short) (x + (facingLeft ? -box[0] : box[2]));
        rect[1] = (short) (y + box[1]);
        rect[3] = (short) (y + box[3]);
    }

    // the placeholder image: the frame's box, in the set's colour, at screen (x, y);
    // mirror 1 faces left; shade darkens it (0..3), marker 1 outlines the attack box too
    public final void draw(Graphics g, int anim, int frame, int x, int y, int mirror, int shade, int marker) {
        if (g == null) {
            return;
        }
        short[] rect = new short[4];
        boolean left = mirror == 1;
        // The offset is mirrored with the facing, as the box is.
        x += left ? -offsetX(anim, frame) : offsetX(anim, frame);
        y += offsetY(anim, frame);
        frameBox(anim, frame, x, y, left, rect);
        Color fill = color;
        // Each shade step applies darker once, so shade 2 darkens the colour twice.
        for (int step = 0; step < shade; step++) {
            fill = fill.darker();
        }
        g.setColor(fill);
        // Width and height are held at 1 or more so that a zero-size box still shows.
        g.fillRect(rect[0], rect[1], Math.max(rect[2] - rect[0], 1), Math.max(rect[3] - rect[1], 1));
        g.setColor(Color.black);
        // A short black tick on the front edge, 2 to 5 px below the top, shows which way the
        // figure faces.
        g.drawLine(left ? rect[0] : rect[2] - 1, rect[1] + 2, left ? rect[0] : rect[2] - 1, rect[1] + 5);
        if (marker == 1 && attackBox(anim, frame, x, y, left, rect)) {
            g.setColor(Color.red);
            g.drawRect(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
        }
    }
}
