/*
 * Checks riding a lift and a carrier, working a lever and a door, and a struggle with an enemy at
 * the lever, all on level test2.txt. start caches the actors from slots 1 to 5 of
 * GameScreen.activeList, so the tests depend on the level placing them in that order. Each test
 * moves the player with Play.at and drives keys through Play. It then reads
 * PlayerActor.liftTarget, player.target and player.bubble to see what the player is tied to.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Lifts and platforms, levers and doors, the struggle.
class LiftsAndLeversTest {

    PlayerActor player;
    Actor lift;
    Actor lever;
    Actor door;
    Actor enemy;
    Actor carrier;

    @BeforeEach
    void start() throws Exception {
        player = Play.start("test2.txt", 0);
        // Slot 0 is not cached; slots 1 to 5 are read in level order.
        lift = GameScreen.activeList[1];
        lever = GameScreen.activeList[2];
        door = GameScreen.activeList[3];
        enemy = GameScreen.activeList[4];
        carrier = GameScreen.activeList[5];
    }

    @Test
    void aLiftCarriesThePlayerAndJumpingOffItLetsGo() {
        // a jump (key 3) lands on it at full fall speed
        Play.at(180, 239, false);
        Play.hold(0x8, 1);
        // Once he lands in state 5, liftTarget names the lift.
        assertTrue(Play.until(5, 20));
        assertEquals(lift, PlayerActor.liftTarget);
        // The offset from lift.x is recorded so that the next ten ticks can show it stays fixed
        // while the lift moves.
        int offset = player.x - lift.x;
        Play.ticks(10);
        assertEquals(offset, player.x - lift.x, "carried");
        // Standing on the lift puts his y one pixel above the lift's bounds[1].
        assertEquals(lift.bounds[1] - 1, player.y);
        assertTrue(Play.holdUntil(Play.UP, 22, 3));
        assertEquals(-2560, player.velY, "the lower jump from a moving platform");
        // Moving him to x 120, off the lift, clears liftTarget on the one tick that Play.at runs.
        Play.at(120, 239, false);
        assertNull(PlayerActor.liftTarget, "walked off it");
    }

    @Test
    void aCarrierHoldsThePlayerAtItsMiddleAndUpJumpsOff() {
        Play.at(870, 239, false);
        // A one-tick UP press from x 870 ends in state 0 on the carrier within 20 ticks.
        Play.hold(Play.UP, 1);
        assertTrue(Play.until(0, 20), "state " + player.state);
        assertEquals(carrier, PlayerActor.liftTarget);
        int x = player.x;
        Play.ticks(10);
        assertEquals(0, player.state, "held standing");
        // Over ten ticks x grows by exactly 10, one pixel per tick.
        assertEquals(x + 10, player.x, "rides it");
        // Since + binds before >>, the sum is halved: hitBox[0] 860 and hitBox[2] 880 would give
        // 870.
        assertEquals(carrier.hitBox[0] + carrier.hitBox[2] >> 1, player.x);
        assertEquals(carrier.hitBox[1] + carrier.hitBox[3] >> 1, player.y);
        // UP jumps off through state 22. He stands again at y 239 with liftTarget cleared.
        Play.hold(Play.UP, 1);
        assertTrue(Play.until(22, 2));
        assertTrue(Play.until(0, 30));
        assertNull(PlayerActor.liftTarget);
        assertEquals(239, player.y);
    }

    @Test
    void aLeverIsWorkedAndLetGo() {
        Play.at(490, 239, false);
        // UP at x 490 starts state 267 with the lever as target. In state 268 he has been moved to
        // x 500.
        assertTrue(Play.holdUntil(Play.UP, 267, 1));
        assertEquals(lever, player.target);
        assertTrue(Play.until(268, 10));
        assertEquals(500, player.x);
        Play.ticks(8);
        assertEquals(2, lever.state);
        assertNotNull(player.bubble);
        assertEquals(102, player.bubble.state);
        // One tick of DOWN sets the lever to state 1. He then passes through 269 back to 0 and
        // lets go of the target.
        Play.hold(Play.DOWN, 1);
        assertEquals(1, lever.state);
        assertTrue(Play.until(269, 10));
        assertTrue(Play.until(0, 8));
        assertNull(player.target);
    }

    @Test
    void aDoorIsWorkedAndLetGo() {
        Play.at(690, 239, false);
        assertTrue(Play.holdUntil(Play.UP, 267, 1));
        // The door goes through state 291 where the lever used 268, and DOWN leaves it through
        // 285.
        assertTrue(Play.until(291, 10));
        Play.ticks(8);
        assertEquals(102, player.bubble.state);
        assertTrue(Play.holdUntil(Play.DOWN, 285, 1));
        assertNull(player.target);
    }

    @Test
    void theStruggleIsWonByFireOrLostWithout() {
        // Both rounds use the same lever: round 0 wins by holding FIRE and round 1 loses by
        // pressing nothing.
        for (int round = 0; round < 2; round++) {
            Play.at(490, 239, false);
            // The enemy is reset each round to x 540 with 60 health, so the bubble shows state 8
            // instead of the lever's 102.
            enemy.x = 540;
            enemy.health = 60;
            enemy.setAnimation(0, 0);
            Play.holdUntil(Play.UP, 267, 1);
            assertTrue(Play.until(268, 10));
            Play.ticks(8);
            assertEquals(2, lever.state, "pulled, after a struggle too");
            assertEquals(8, player.bubble.state, "an enemy in reach");
            // Tapping FIRE reaches state 270, then 271 with holdCounter at 10.
            assertTrue(Play.holdUntil(Play.FIRE, 270, 2));
            assertTrue(Play.until(271, 10));
            assertEquals(10, player.holdCounter);
            if (round == 0) {
                int score = GameScreen.score;
                // Holding FIRE until state 0 wins the struggle. The enemy ends in state 135 with 0
                // health, score grows by the player's scoreValue and stats[3] counts one.
                GameScreen.keyDown(Play.FIRE);
                assertTrue(Play.until(0, 8));
                GameScreen.keyUp(Play.FIRE);
                assertEquals(135, enemy.state);
                assertEquals(0, enemy.health);
                assertEquals(score + player.scoreValue, GameScreen.score);
                assertEquals(1, GameScreen.stats[3]);
                // Key state is cleared, and the enemy is re-added and marked alive so that round 1
                // can use it again.
                GameScreen.clearKeyState();
                GameScreen.addObject(enemy);
                enemy.dead = false;
            } else {
                // Without FIRE the struggle ends within 30 ticks.
                assertTrue(Play.until(0, 30));
                assertEquals(5, enemy.state, "it breaks free");
                assertEquals(1, enemy.mode);
            }
        }
    }
}
