/*
 * Exercises the grappling hook and hanging ropes on level test3.txt. Each test places the player
 * beside one hook point or rope with Play.at, presses keys and runs ticks through Play, then
 * checks player and actor states. Every test starts a new game in start, so the static fields read
 * here, such as Actor.hookTarget, come from the level just loaded. The x the player is placed at
 * decides which point becomes Actor.hookTarget. yellow renders a frame and counts yellow pixels,
 * so rope drawing is checked by pixel count.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The grappling hook, swinging, hanging ropes.
class HookTest {

    /**
     * Reassigned before every test by start, since Play.start begins a new game each time.
     */
    PlayerActor player;

    @BeforeEach
    void start() throws Exception {
        player = Play.start("test3.txt", 0);
    }

    Actor actor(int index) {
        // The tests use indexes 1, 2 and 4 to 9 for the hook points, the dragged block, the enemy
        // and the two ropes, so they rely on the level's actor order.
        return GameScreen.findActor(index);
    }

    @Test
    void theHookIsThrownTravelsAndIsDrawn() {
        // Play.at runs one tick, so point 1 is already chosen before FIRE is pressed.
        Play.at(150, 239, false);
        assertEquals(actor(1), Actor.hookTarget);
        GameScreen.keyDown(Play.FIRE);
        // One tick after FIRE goes down, the throw has begun in state 273.
        Play.ticks(1);
        assertEquals(273, player.state);
        Play.ticks(2);
        assertTrue(yellow() > 0, "the rope is drawn as it travels");
        assertTrue(Play.until(277, 4), "the rope arrives when the throw has run");
        // FIRE stays down through the whole throw and is released only after the checks.
        GameScreen.keyUp(Play.FIRE);
    }

    @Test
    void typeZeroPullsThePlayerUpAndLetsGo() {
        Play.at(150, 239, false);
        // FIRE is held for up to 20 ticks until state 22. By then the pull has lifted him from y
        // 239 to above y 170, and state 5 follows within 30 more ticks.
        assertTrue(Play.holdUntil(Play.FIRE, 22, 20));
        assertTrue(player.y < 170);
        assertTrue(Play.until(5, 30));
    }

    @Test
    void typeOneSwingsAndLowersThePlayer() {
        Play.at(390, 239, false);
        // At x 390 the target is point 2, not point 1.
        assertEquals(actor(2), Actor.hookTarget);
        GameScreen.keyDown(Play.FIRE);
        assertTrue(Play.until(277, 10));
        // FIRE is let go once the hook arrives, so the swing and lowering play without it.
        GameScreen.keyUp(Play.FIRE);
        assertTrue(Play.until(293, 40));
        assertEquals(450, player.x, "straight below the point");
        assertTrue(Play.until(43, 30));
        assertTrue(Play.until(5, 10));
    }

    @Test
    void typeTwoFlingsThePlayerOff() {
        Play.at(590, 239, false);
        GameScreen.keyDown(Play.FIRE);
        assertTrue(Play.until(277, 10));
        GameScreen.keyUp(Play.FIRE);
        assertTrue(Play.until(243, 40));
        // -6656 is the exact velY the fling leaves at state 243, so any change to the fling speed
        // shows here.
        assertEquals(-6656, player.velY);
    }

    @Test
    void typeThreeIsRefusedByFireAndDropsTheHookWhenReached() {
        Play.at(790, 239, false);
        Actor point = actor(4);
        assertEquals(point, Actor.hookTarget);
        Play.hold(Play.FIRE, 2);
        assertEquals(0, player.state, "FIRE does not hook a type-3 point");
        // throwHook is called directly because FIRE won't throw at this point.
        player.throwHook(point);
        assertTrue(Play.until(277, 10));
        assertTrue(Play.until(43, 20));
        assertNull(Actor.hookTarget);
    }

    @Test
    void typeFourDragsItsActorWhileFireIsHeld() {
        Play.at(940, 239, false);
        Actor point = actor(5);
        Actor block = actor(6);
        GameScreen.keyDown(Play.FIRE);
        // Eight ticks with FIRE held are enough for the point to take the block as its parent.
        Play.ticks(8);
        assertEquals(block, point.parent);
        int blockX = block.x;
        Play.ticks(3);
        assertTrue(block.x < blockX, "dragged toward him");
        assertEquals(point.x - block.linkOffsetX, block.x);
        int joined = yellow();
        // Clearing parent for one render and then restoring it isolates the pixels the link
        // between point and block adds.
        point.parent = null;
        int apart = yellow();
        point.parent = block;
        assertTrue(joined > apart, "the rope between the point and what it drags is drawn");
        assertTrue(Play.until(0, 20));
        // FIRE is released only after he is back in state 0. Releasing it then detaches the block
        // and sets params[4] to -1.
        GameScreen.keyUp(Play.FIRE);
        assertNull(point.parent);
        assertEquals(-1, point.params[4]);
    }

    // the rope's segments on the screen
    static int yellow() {
        // Every pixel exactly equal to Color.yellow counts, so anything else drawn in that colour
        // adds to the count too.
        BufferedImage image = new BufferedImage(GameScreen.WIDTH, GameScreen.HEIGHT, BufferedImage.TYPE_INT_RGB);
        GameScreen.render(image.getGraphics());
        int count = 0;
        for (int y = 0; y < GameScreen.HEIGHT; y++) {
            for (int x = 0; x < GameScreen.WIDTH; x++) {
                count += image.getRGB(x, y) == java.awt.Color.yellow.getRGB() ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    void anEnemyThatCanBeHookedIsPulledToThePlayer() {
        Play.at(1150, 239, false);
        Actor enemy = actor(7);
        GameScreen.keyDown(Play.FIRE);
        assertTrue(Play.until(277, 10));
        GameScreen.keyUp(Play.FIRE);
        // As soon as the hook arrives the enemy is in state 181 with negative velX, moving toward
        // lower x.
        assertEquals(181, enemy.state);
        assertTrue(enemy.velX < 0);
    }

    @Test
    void aHangingRopeIsClimbedSwungAttackedFromAndLeft() {
        Play.at(1446, 239, false);
        Actor rope = actor(8);
        grab();
        assertEquals(rope, player.rope);
        assertTrue(Play.until(326, 6));
        // The link runs both ways: player.rope is the rope and rope.rope is the player.
        assertEquals(player, rope.rope);
        int hangSegment = rope.hangSegment;
        // Holding UP until state 82 climbs one segment, so hangSegment drops by 1.
        assertTrue(Play.holdUntil(Play.UP, 82, 2));
        assertEquals(hangSegment - 1, rope.hangSegment);
        Play.ticks(4);
        // For example, with hangSegment 3 he would hang at rope.y + 3 * SEGMENT.
        assertEquals(rope.y + rope.hangSegment * Actor.SEGMENT, player.y, "he hangs at his segment");
        Play.hold(Play.DOWN, 1);
        assertEquals(83, player.state);
        assertEquals(hangSegment, rope.hangSegment);
        Play.ticks(4);
        // Three ticks of RIGHT give a nonzero swingAngle, and three ticks later the swing has
        // moved his x.
        Play.hold(Play.RIGHT, 3);
        assertTrue(rope.swingAngle != 0);
        Play.ticks(3);
        assertNotEquals(rope.x, player.x, "the swing carries him");
        Play.hold(Play.FIRE, 1);
        assertEquals(86, player.state);
        assertTrue(Play.until(326, 8));
        // Key 0x8 lets go of the rope: the link is cleared, he is in state 43 and velY is
        // negative.
        Play.hold(0x8, 1);
        assertNull(player.rope);
        assertEquals(43, player.state);
        assertTrue(player.velY < 0);
    }

    // jumps up into the rope above him
    void grab() {
        GameScreen.keyDown(Play.UP);
        // UP is held for at most 8 ticks and released as soon as player.rope is set; the caller
        // checks that it was set.
        for (int tick = 0; tick < 8 && player.rope == null; tick++) {
            Play.ticks(1);
        }
        GameScreen.keyUp(Play.UP);
    }

    @Test
    void aRopeThatPullsUpLetsGoAtTheTop() {
        Play.at(1646, 239, false);
        grab();
        assertEquals(actor(9), player.rope);
        // Within 30 ticks he reaches state 23. By then the rope has let go and bit 0x40 of mode is
        // clear.
        assertTrue(Play.until(23, 30));
        assertNull(player.rope);
        assertEquals(0, player.mode & 0x40);
    }

    @Test
    void hookChoiceTakesAPointInFrontAndInReach() {
        Play.at(510, 239, true);
        assertEquals(actor(2), Actor.hookTarget, "the type-1 point in front, in its reach");
        // hookTarget is cleared so that the next null comes from the new choice and not from the
        // earlier value.
        Actor.hookTarget = null;
        Play.at(350, 239, false);
        assertNull(Actor.hookTarget, "a type-1 point out of its reach");
        // Facing left at 350, point 1 lies ahead and is chosen; facing left at 150, it does not.
        Play.at(350, 239, true);
        assertEquals(actor(1), Actor.hookTarget);
        Play.at(150, 239, true);
        assertNull(Actor.hookTarget, "nor one behind him");
    }
}
