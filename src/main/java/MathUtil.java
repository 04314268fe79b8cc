import java.util.Random;

public final class MathUtil {

    // angles run in degrees: a full turn, a quarter turn, a half turn
    public static final int turnUnits = 360;
    public static final int lowerAngle = 90;
    public static final int upperAngle = 180;
    // milliseconds a game tick lasts
    public static final int tickStep = 66;
    public static int tickCount = 0;
    public static Random rng = new Random();
    // sin of 0..90 degrees, scaled by 256
    private static final int[] sinTable = new int[91];

    static {
        for (int degree = 0; degree <= 90; degree++) {
            sinTable[degree] = (int) Math.round(Math.sin(Math.toRadians(degree)) * 256);
        }
    }

    private MathUtil() {
    }

    public static int sinOf(int angle) {
        angle %= turnUnits;
        if (angle < 0) {
            angle += turnUnits;
        }
        if (angle <= 90) {
            return sinTable[angle];
        }
        if (angle <= 180) {
            return sinTable[180 - angle];
        }
        if (angle <= 270) {
            return -sinTable[angle - 180];
        }
        return -sinTable[360 - angle];
    }

    // the angle whose sine goes with s and cosine with c
    public static int angleOf(int s, int c) {
        int best = 0;
        long bestCross = Long.MAX_VALUE;
        for (int angle = 0; angle < turnUnits; angle++) {
            int sin = sinOf(angle);
            int cos = sinOf(lowerAngle - angle);
            long cross = Math.abs((long) s * cos - (long) c * sin);
            if ((long) s * sin + (long) c * cos > 0 && cross < bestCross) {
                bestCross = cross;
                best = angle;
            }
        }
        return best;
    }

    public static int randomRange(int low, int high) {
        return low + rng.nextInt(high - low + 1);
    }
}
