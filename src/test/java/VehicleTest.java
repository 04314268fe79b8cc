/*
 * Drives the vehicle level through the Play helper and checks the resulting player, screen and
 * gauge state held in static GameScreen, Actor and PlayerActor fields. Each test starts from the
 * state left by start(), which loads the level and lets it run eight ticks. Then it presses or
 * releases keys, or writes a static value directly, and advances time tick by tick. Because that
 * state is shared and static, each test relies on start() to reset it before it runs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The scrolling vehicle level (type 3), run by updateInVehicle.
class VehicleTest {

    /**
     * Replaced with GameScreen.player in tests that watch the level restart, so later checks
     * follow the new actor.
     */
    PlayerActor player;

    @BeforeEach
    void start() throws Exception {
        player = Play.start("test4.txt", 3);
        Play.ticks(8);
    }

    /**
     * Counts the live actors whose kind is 24, the drops this level's fire key creates; the tests
     * compare counts across ticks to detect new shots.
     */
    static int drops() {
        int count = 0;
        for (int index = 0; index < GameScreen.activeListCount; index++) {
            if (GameScreen.activeList[index].kind == 24) {
                count++;
            }
        }
        return count;
    }

    @Test
    void theLevelScrollsAndThePlayerSteersWithinTheScreen() {
        assertEquals(4, player.state);
        int cameraY = GameScreen.cameraY;
        int screenY = GameScreen.vehicleY;
        Play.ticks(10);
        // Ten ticks moved the camera up by 20, so the screen scrolls two units each tick.
        assertEquals(cameraY - 20, GameScreen.cameraY);
        assertEquals(screenY, GameScreen.vehicleY, "he keeps pace with the screen");
        // Moves the player to x = 200 first so that steering left does not reach the screen edge
        // during the test.
        player.x = 200;
        GameScreen.keyDown(Play.LEFT);
        Play.ticks(3);
        assertEquals(33, player.state);
        assertEquals(-2048, player.velX);
        Play.ticks(14);
        assertEquals(30, player.state, "held long, the hard turn");
        GameScreen.keyUp(Play.LEFT);
        Play.ticks(4);
        assertEquals(0, player.velX, "it brakes");
        GameScreen.keyDown(Play.UP);
        Play.ticks(60);
        GameScreen.keyUp(Play.UP);
        assertTrue(GameScreen.vehicleY < 117 + 10 && GameScreen.vehicleY > 117 - 30, "up to 117: " + GameScreen.vehicleY);
        GameScreen.keyDown(Play.DOWN);
        Play.ticks(60);
        GameScreen.keyUp(Play.DOWN);
        assertTrue(GameScreen.vehicleY > 310 - 10 && GameScreen.vehicleY < 310 + 30, "down to 310: " + GameScreen.vehicleY);
        Play.ticks(6);
        assertEquals(GameScreen.scrollSpeed, player.velY);
        assertEquals(player.x + 20, player.child.x, "the rider follows");
        assertEquals(player.state, player.child.state);
    }

    @Test
    void fireShootsADropEveryTenTicks() {
        GameScreen.keyDown(Play.FIRE);
        int shots = 0;
        int last = drops();
        int flight = 0;
        // Thirty ticks with fire held should add a drop three times, one every ten ticks.
        for (int tick = 0; tick < 30; tick++) {
            Play.ticks(1);
            if (drops() > last) {
                shots++;
                // Assumes a new drop is appended as the last active actor.
                Actor drop = GameScreen.activeList[GameScreen.activeListCount - 1];
                int y = drop.y;
                // One extra updateBase call measures how far the drop moves in a single step of
                // its own; flight is that y change.
                drop.updateBase();
                flight = drop.y - y;
            }
            last = drops();
        }
        GameScreen.keyUp(Play.FIRE);
        assertEquals(3, shots);
        // scrollSpeed >> 8 divides it by 256, putting it in the same units as the drop's y change.
        assertTrue(flight < GameScreen.scrollSpeed >> 8, "it flies up by its own speed, faster than the screen");
    }

    @Test
    void aChargeBurstsFiveDropsAndFlashesShakesAndFades() {
        // Holds this key until the player reaches state 18, then releases it to start the burst in
        // state 20.
        GameScreen.keyDown(0x2);
        Play.ticks(1);
        assertEquals(17, player.state);
        assertTrue(Play.until(18, 12));
        GameScreen.keyUp(0x2);
        Play.ticks(2);
        assertEquals(20, player.state);
        assertTrue(Actor.screenEffect && Actor.screenFlash && Actor.screenShake);
        int most = 0;
        for (int tick = 0; tick < 30 && player.state == 20; tick++) {
            Play.ticks(1);
            most = Math.max(most, drops());
        }
        assertEquals(5, most);
        assertEquals(4, player.state);
        assertFalse(Actor.screenEffect);
    }

    @Test
    void theGaugeRunsDownHalvesTheSpeedAndCrashes() {
        // At 26 the gauge lost 2 in twelve ticks; the test also expects driftSpeed to be -256.
        GameScreen.comboCount = 26;
        Play.ticks(12);
        assertEquals(24, GameScreen.comboCount);
        assertEquals(-256, GameScreen.driftSpeed);
        // Set to 1 so the gauge empties within a few ticks and the crash state 24 follows.
        GameScreen.comboCount = 1;
        assertTrue(Play.until(24, 7));
        assertEquals(0, PlayerActor.healthValues[1]);
        assertEquals(90, Actor.screenEffectLevel);
        Play.ticks(13);
        assertNotEquals(player, GameScreen.player, "the level starts again");
        assertEquals(100, GameScreen.comboCount);
    }

    @Test
    void dyingAndCrashingEndTheLevelAlike() {
        // With zero health the player must reach state 2, and the level restarts 13 ticks later,
        // as after a crash.
        PlayerActor.setHealth(0);
        assertTrue(Play.until(2, 2));
        Play.ticks(13);
        assertNotEquals(player, GameScreen.player);
        player = GameScreen.player;
        Play.ticks(8);
        Actor.crashing = true;
        Play.ticks(1);
        assertNotEquals(player, GameScreen.player);
        player = GameScreen.player;
        // x = 30 puts the player against the left side; per the message, a wall there crashes him
        // within eight ticks.
        player.x = 30;
        Play.ticks(8);
        assertNotEquals(player, GameScreen.player, "a wall crashes him");
    }

    @Test
    void otherStatesHoldTheSteering() {
        player.setAnimation(12);
        GameScreen.keyDown(Play.LEFT);
        Play.ticks(1);
        assertEquals(20, GameScreen.steerLock);
        Play.ticks(1);
        assertEquals(0, GameScreen.inputDx);
        assertEquals(0, player.velX);
        assertTrue(Play.until(33, 10));
        GameScreen.keyUp(Play.LEFT);
        assertEquals(0, GameScreen.steerLock);
    }

    @Test
    void pastTheTopTheNextLevelStarts() {
        GameScreen.keyDown(Play.UP);
        // Capped at 500 ticks so a level that never changes makes the test fail instead of hang.
        for (int tick = 0; tick < 500 && GameScreen.levelType == 0; tick++) {
            Play.ticks(1);
        }
        GameScreen.keyUp(Play.UP);
        assertEquals(1, GameScreen.levelType);
    }
}
