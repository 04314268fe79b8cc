/*
 * Tests the lower-level rules the moves rely on: key latching in GameScreen, tile probes and tile
 * collision in Actor, animation frame timing, level loading and map lookups, and the MathUtil
 * angle functions. Most tests call these methods directly on the player after Play.at, with no
 * keys involved, so each rule is checked by exact values.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The rules the moves rest on: keys, tiles and collision, animation timing, levels, angles.
class RulesTest {

    PlayerActor player;

    @BeforeEach
    void start() throws Exception {
        player = Play.start("test0.txt", 0);
    }

    @Test
    void keyMasksAndLatches() {
        // The key goes down and up before any tick. The checks use the mask 0x1010, which includes
        // 0x10.
        GameScreen.keyDown(0x10);
        GameScreen.keyUp(0x10);
        GameScreen.tick();
        assertTrue(GameScreen.isPressed(0x1010), "a tap between ticks counts for one tick");
        assertTrue(GameScreen.isJustPressed(0x1010));
        assertTrue(GameScreen.isReleased(0x1010));
        assertFalse(GameScreen.isHeld(0x1010));
        // One tick later the tap is gone: it is neither pressed nor released.
        GameScreen.tick();
        assertFalse(GameScreen.isPressed(0x1010));
        assertFalse(GameScreen.isReleased(0x1010));
        GameScreen.keyDown(Play.RIGHT);
        // RIGHT stays down over two ticks. Mask 0x2040 includes RIGHT, and holdTime has counted
        // both ticks.
        GameScreen.tick();
        GameScreen.tick();
        assertTrue(GameScreen.isHeld(0x2040));
        assertFalse(GameScreen.isJustPressed(0x2040));
        assertEquals(2, GameScreen.holdTime);
        // clearKeyState drops the held key, so after a tick nothing is pressed and holdTime is 0.
        GameScreen.clearKeyState();
        GameScreen.tick();
        assertFalse(GameScreen.isPressed(0x2040));
        assertEquals(0, GameScreen.holdTime);
        GameScreen.keyDown(0x2);
        GameScreen.tick();
        // isKeyDown takes 1 where keyDown took 0x2.
        assertTrue(GameScreen.isKeyDown(1));
        GameScreen.keyUp(0x2);
    }

    @Test
    void tileProbesAroundTheFeet() {
        // Each pair is an x just before a step and the ledgeRight value expected there, rising
        // from 1 to 4.
        int[][] steps = {{191, 1}, {271, 2}, {351, 3}, {431, 4}};
        for (int[] step : steps) {
            Play.at(step[0], 459, false);
            player.probeTiles();
            assertEquals(step[1], Actor.ledgeRight, "x " + step[0]);
        }
        Play.at(100, 459, false);
        // At y 441, 18 px above the floor, the tile below is 0 and the next one is 24, so he is
        // not on the ground; at 459 he is.
        player.y = 441;
        player.probeTiles();
        assertEquals(0, Actor.tileBelow);
        assertEquals(24, Actor.tileBelowNext);
        assertFalse(Actor.onGround);
        player.y = 459;
        player.probeTiles();
        assertTrue(Actor.onGround);
        // At x 1100 the tile below is 4, the slide.
        player.x = 1100;
        player.probeTiles();
        assertEquals(4, Actor.tileBelow);
        assertFalse(Actor.onGround, "a slide is no ground to walk on");
    }

    @Test
    void collisionKeepsOutOfWallsCeilingsAndFloorsAndWalksSteps() {
        Play.at(190, 459, false);
        // Pushed 5 px into the wall, he is moved back to 191.
        player.x = 196;
        player.velX = 2560;
        Actor.resolveTileCollision(player);
        assertEquals(191, player.x);
        assertEquals(2560, player.velX, "the caller decides what the wall does to the speed");
        assertTrue(player.isAgainstWall());
        Play.at(80, 459, false);
        // At y 70 with upward speed, he is pushed down to y 79 and velY is zeroed.
        player.y = 70;
        player.velY = -2560;
        Actor.resolveTileCollision(player);
        assertEquals(0, player.velY);
        assertEquals(79, player.y);
        Play.at(600, 459, false);
        // Six px into the floor with downward speed, he is put back at 459. From 450 (9 px up, no
        // speed) he is pulled down to 459, but from 445 (14 px up) he stays where he is.
        player.y = 465;
        player.velY = 1536;
        Actor.resolveTileCollision(player);
        assertEquals(459, player.y);
        player.y = 450;
        player.velY = 0;
        Actor.resolveTileCollision(player);
        assertEquals(459, player.y, "down a step of under 10 px");
        Play.at(100, 459, false);
        player.y = 445;
        Actor.resolveTileCollision(player);
        assertEquals(445, player.y, "no floor within reach: still in the air");
    }

    @Test
    void animationTiming() {
        Play.at(100, 459, false);
        player.setAnimation(107);
        assertEquals(0, player.previousState);
        int ticks = 0;
        // updateBase is called until isAnimEnd, and animation 107 stops on frame 2.
        while (!player.isAnimEnd()) {
            player.updateBase();
            ticks++;
        }
        assertEquals(6, ticks, "three frames of two ticks");
        assertEquals(2, player.frame);
        player.setAnimation(108);
        player.updateBase();
        player.updateBase();
        // Setting the running animation again keeps frame 1, while passing options restarts it and
        // records 108 as previousState.
        player.setAnimation(108);
        assertEquals(1, player.frame, "the same animation runs on");
        player.setAnimation(108, 4);
        assertEquals(0, player.frame, "with options it starts again");
        assertEquals(108, player.previousState);
    }

    @Test
    void levelLoadingRefusesALevelWithoutPlayerOrWithABadLine() {
        GameScreen.levelFiles = new String[] {"bad-noplayer.txt", "bad-line.txt"};
        GameScreen.levelTypes = new int[] {0, 0};
        // Both bad files make loadLevel throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> GameScreen.loadLevel(0));
        assertThrows(IllegalStateException.class, () -> GameScreen.loadLevel(1));
        GameScreen.levelFiles = new String[] {"test0.txt"};
        GameScreen.loadLevel(0);
        // test0.txt is 74 columns wide, and loading it also sets unlockFlags to 1. Tile (10, 22)
        // is 22, column -1 reads as 24 and row -1 reads as 0.
        assertEquals(74, GameScreen.mapCols);
        assertEquals(22, GameScreen.tileAt(10, 22));
        assertEquals(24, GameScreen.tileAt(-1, 5), "outside the sides is wall");
        assertEquals(0, GameScreen.tileAt(5, -1));
        assertEquals(1, PlayerActor.unlockFlags);
    }

    @Test
    void anglesTurnAsTheRopeNeeds() {
        // sinOf is scaled to 256. It is 256 at lowerAngle, -256 at lowerAngle + upperAngle and 0
        // at upperAngle, and it repeats every turnUnits.
        assertEquals(256, MathUtil.sinOf(MathUtil.lowerAngle));
        assertEquals(-256, MathUtil.sinOf(MathUtil.lowerAngle + MathUtil.upperAngle));
        assertEquals(0, MathUtil.sinOf(MathUtil.upperAngle));
        assertEquals(MathUtil.sinOf(30), MathUtil.sinOf(30 + MathUtil.turnUnits));
        // angleOf inverts sinOf: given the sine of an angle and the sine of lowerAngle minus that
        // angle, it returns the angle, for every multiple of 45 below turnUnits.
        for (int angle = 0; angle < MathUtil.turnUnits; angle += 45) {
            assertEquals(angle, MathUtil.angleOf(MathUtil.sinOf(angle), MathUtil.sinOf(MathUtil.lowerAngle - angle)));
        }
        // A negative axis gives the same distance, 200.
        assertEquals(200, GameScreen.approxDistance(-200, 0));
    }
}
