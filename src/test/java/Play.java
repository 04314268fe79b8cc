/*
 * Drives GameScreen directly from tests. start loads a level and runs one tick, and at places the
 * player; ticks, hold, until and holdUntil press keys and step GameScreen.tick. The key constants
 * are bit masks passed to keyDown and keyUp, so several can be or-ed together. Everything here
 * works on GameScreen's static state, so start must run before the other helpers.
 */
import java.io.File;

// Drives the game as its loop does: a level, key presses, ticks.
final class Play {

    static final int LEFT = 0x1000;
    static final int RIGHT = 0x2000;
    static final int UP = 0x4000;
    static final int DOWN = 0x8000;
    static final int FIRE = 0x10000;

    private Play() {
    }

    static PlayerActor start(String level, int type) throws Exception {
        // The temp file is deleted at once, so the game starts with no save at that path.
        // deleteOnExit removes any save the game writes there.
        File save = File.createTempFile("program", ".save");
        save.delete();
        save.deleteOnExit();
        System.setProperty("program.save", save.getPath());
        GameScreen.loadSprites();
        // Two entries, so there is a level after the test level.
        GameScreen.levelFiles = new String[] {level, "level0.txt"};
        GameScreen.levelTypes = new int[] {type, 0};
        GameScreen.startGame(0);
        ticks(1);
        return GameScreen.player;
    }

    // puts the player standing at (x, y) and lets him settle
    static PlayerActor at(int x, int y, boolean left) {
        PlayerActor player = GameScreen.player;
        player.x = x;
        player.y = y;
        player.facingLeft = left;
        // Any move in progress is cleared and the camera snaps to him. One tick then lets the game
        // settle him.
        player.stopMotion();
        player.setAnimation(0, 0);
        GameScreen.followCamera(true);
        ticks(1);
        return player;
    }

    static void ticks(int count) {
        for (int tick = 0; tick < count; tick++) {
            GameScreen.tick();
        }
    }

    static void hold(int keys, int count) {
        GameScreen.keyDown(keys);
        ticks(count);
        GameScreen.keyUp(keys);
    }

    // runs ticks until the player is in the state, at most count
    static boolean until(int state, int count) {
        for (int tick = 0; tick < count; tick++) {
            GameScreen.tick();
            // The state is checked after every tick, so a state lasting a single tick is caught.
            // If the state never appears within count ticks, false is returned.
            if (GameScreen.player.state == state) {
                return true;
            }
        }
        return false;
    }

    static boolean holdUntil(int keys, int state, int count) {
        GameScreen.keyDown(keys);
        boolean reached = until(state, count);
        // The keys are released whether or not the state was reached.
        GameScreen.keyUp(keys);
        return reached;
    }
}
