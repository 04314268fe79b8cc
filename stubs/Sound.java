// Stand-in for the phone's sound player. The game has no sound files: this keeps the id of
// the sound that was started last and when, and says whether it has run its nominal length.
public final class Sound {

    // how long a sound is taken to last, in milliseconds
    static final int LENGTH = 1500;
    private static int playing = -1;
    private static long startedAt;

    private Sound() {
    }

    public static void play(int soundId) {
        playing = soundId;
        startedAt = System.currentTimeMillis();
    }

    public static boolean isDone() {
        return playing < 0 || System.currentTimeMillis() - startedAt >= LENGTH;
    }
}
