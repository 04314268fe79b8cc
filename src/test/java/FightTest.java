/*
 * Checks fighting through whole game ticks: start loads test1.txt with Play.start, the tests press
 * and release keys through GameScreen.keyDown and keyUp as the key listener would, advance with
 * Play.ticks, Play.until and Play.hold, and then read the static state of PlayerActor, Actor and
 * GameScreen. Key events between ticks are latched, so a press and release made before one tick
 * still count as one press in it. All this state is static, so each test depends on start loading
 * the level again.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Fights, played through PlayerActor as the game's loop runs it.
class FightTest {

    PlayerActor player;
    Actor near;

    @BeforeEach
    void start() throws Exception {
        player = Play.start("test1.txt", 0);
        // The second actor added from the level; the tests expect it to start with 60 health.
        near = GameScreen.activeList[1];
    }

    // FIRE pressed and let go between two ticks
    static void tapFire() {
        // Both calls come before the tick, so in that tick FIRE is just pressed and just released
        // while no longer held.
        GameScreen.keyDown(Play.FIRE);
        GameScreen.keyUp(Play.FIRE);
        Play.ticks(1);
    }

    @Test
    void swordStartsOnReleaseAndChainsTheCombo() {
        tapFire();
        assertEquals(67, player.state);
        GameScreen.keyDown(Play.FIRE);
        Play.ticks(2);
        GameScreen.keyUp(Play.FIRE);
        assertEquals(68, player.nextState);
        assertTrue(Play.until(68, 8));
        tapFire();
        GameScreen.keyDown(Play.FIRE);
        assertTrue(Play.until(69, 8));
        GameScreen.keyUp(Play.FIRE);
        assertTrue(Play.until(0, 12), "69 ends the first table's chain");
    }

    @Test
    void swordHurtsAnEnemyItMeetsAndTargetingDropsItWhenDone() {
        tapFire();
        Play.ticks(3);
        // Damage depends on difficulty, which is 1 unless changed.
        assertEquals(60 - Actor.damageTable[GameScreen.difficulty], near.health);
        assertEquals(3, near.state);
        assertEquals(near, Actor.struckEnemy);
        assertEquals(near, PlayerActor.targetEnemy);
        // Health 5 makes the next hit beat the enemy.
        near.health = 5;
        Play.until(0, 12);
        tapFire();
        Play.ticks(3);
        assertTrue(near.isBeaten());
        assertEquals(50, near.state);
        Play.ticks(1);
        assertNull(Actor.struckEnemy);
        assertFalse(PlayerActor.targetEnemy == near);
        Play.ticks(10);
        assertFalse(inList(near), "a fallen enemy leaves the level");
    }

    static boolean inList(Actor actor) {
        for (int index = 0; index < GameScreen.activeListCount; index++) {
            if (GameScreen.activeList[index] == actor) {
                return true;
            }
        }
        return false;
    }

    @Test
    void finishingMoveScoresAndRemovesTheEnemy() {
        tapFire();
        Play.until(0, 12);
        // Health is set to the finishing threshold for the current difficulty, so the next attack
        // may become finishing move 183 or 184.
        near.health = Actor.finishHealthTable[GameScreen.difficulty];
        tapFire();
        GameScreen.keyDown(Play.FIRE);
        Play.ticks(1);
        int move = player.nextState;
        assertTrue(move == 183 || move == 184, "move " + move);
        assertTrue(Play.until(move, 10));
        GameScreen.keyUp(Play.FIRE);
        Play.ticks(2);
        assertEquals(move == 183 ? 106 : 107, near.state);
        // Score is 0 after the level loads, so it equals one finishing move's scoreValue, which
        // resetPlayer sets to 100.
        assertEquals(player.scoreValue, GameScreen.score);
        assertTrue(Play.until(0, 14));
        assertFalse(inList(near));
        assertNull(Actor.struckEnemy);
    }

    @Test
    void secondWeaponAlternatesWhileFireIsHeld() {
        // Selects the second power directly, without using the switch key.
        PlayerActor.actionMode = 2;
        tapFire();
        assertEquals(286, player.state);
        GameScreen.keyDown(Play.FIRE);
        assertTrue(Play.until(287, 8));
        assertTrue(Play.until(286, 8));
        GameScreen.keyUp(Play.FIRE);
        assertTrue(Play.until(0, 8));
    }

    @Test
    void rangedWeaponAimsAndShootsTheTarget() {
        // With the nearby enemy gone, targeting must pick the actor the test expects at slot 2, a
        // kind-4 actor.
        near.health = 0;
        Actor.removeActor(near);
        Actor target = GameScreen.activeList[2];
        assertEquals(4, target.kind);
        PlayerActor.actionMode = 8;
        tapFire();
        assertEquals(303, player.state);
        assertEquals(target, PlayerActor.targetEnemy);
        // the aim closes on the target; FIRE held once it is locked shoots
        for (int tick = 0; tick < 40 && player.aimFrame < 4; tick++) {
            // The loop stops once aimFrame reaches 4 or after 40 ticks.
            Play.ticks(1);
        }
        assertEquals(303, player.state);
        // + binds tighter than >>, so this is the midpoint of the target's left and right edges:
        // 100 and 140 give 120.
        assertEquals(target.bounds[0] + target.bounds[2] >> 1, player.aimX);
        GameScreen.keyDown(Play.FIRE);
        Play.ticks(1);
        GameScreen.keyUp(Play.FIRE);
        boolean shot = target.state == 29;
        assertTrue(shot, "the target falls to the shot");
        assertTrue(player.state >= 299 && player.state <= 303);
        assertTrue(hasEffect(14), "the hit effect");
    }

    static boolean hasEffect(int anim) {
        for (int index = 0; index < GameScreen.activeListCount; index++) {
            if (GameScreen.activeList[index].kind == 8 && GameScreen.activeList[index].state == anim) {
                return true;
            }
        }
        return false;
    }

    @Test
    void weaponSwitchWalksThePowersHeld() {
        // The test level grants three powers, 1, 2 and 8, and starts with the lowest.
        assertEquals(3, GameScreen.powerCount);
        assertEquals(1, PlayerActor.actionMode);
        // Holding the switch key for two ticks switches only once, because switchState clears only
        // after release; the tick in between lets it clear.
        Play.hold(0x20000, 2);
        assertEquals(2, PlayerActor.actionMode, "one switch a press");
        Play.ticks(1);
        Play.hold(0x20000, 2);
        assertEquals(8, PlayerActor.actionMode);
        Play.ticks(1);
        Play.hold(0x20000, 2);
        assertEquals(1, PlayerActor.actionMode, "and round to the sword");
    }

    @Test
    void gettingHurtBlinksStunsAndKills() {
        GameScreen.removeObject(near);
        Actor source = GameScreen.activeList[4];
        assertEquals(61, source.kind);
        // Puts the player on the kind-61 actor, which costs 25 health and stuns him for 10 ticks.
        Play.at(690, 239, false);
        assertEquals(100 - 25, PlayerActor.healthValues[1]);
        assertEquals(10, PlayerActor.stunTimer);
        assertTrue(Actor.hurtTicks > 0);
        Play.ticks(5);
        assertEquals(100 - 25, PlayerActor.healthValues[1], "no second hit while stunned");
        // Once the stun has run out, the same source hits again.
        Play.ticks(12);
        assertEquals(100 - 50, PlayerActor.healthValues[1]);
        // Health 10 is below one hit, so the next hit kills; the death state 50 then leads to a
        // restart at full health.
        PlayerActor.setHealth(10);
        Play.ticks(12);
        assertEquals(50, player.state);
        assertTrue(Play.until(0, 20));
        assertEquals(100, PlayerActor.healthValues[1]);
    }

    @Test
    void companionFollowsAndAttacksWithThePlayer() {
        Companion companion = GameScreen.companion;
        assertNotNull(companion);
        Play.at(300, 239, false);
        GameScreen.removeObject(near);
        Play.ticks(60);
        // Facing right, the companion's place is 30 pixels behind the player, at x 270; at most 4
        // pixels a step, 60 ticks cover up to 240 pixels.
        assertEquals(270, companion.x);
        assertEquals(player.y, companion.y);
        tapFire();
        Play.ticks(1);
        // The companion copies the player's sword attack 67.
        assertEquals(67, companion.state);
    }

    @Test
    void targetChoiceTakesAnEnemyInFrontInReachOnly() {
        assertEquals(near, PlayerActor.targetEnemy);
        player.facingLeft = true;
        PlayerActor.targetEnemy = null;
        Play.ticks(1);
        assertNull(PlayerActor.targetEnemy, "not one behind him");
        player.facingLeft = false;
        near.x = 100 + 260;
        Play.ticks(1);
        assertNull(PlayerActor.targetEnemy, "not one out of reach");
        near.x = 130;
        Play.ticks(1);
        assertEquals(near, PlayerActor.targetEnemy);
        near.health = 0;
        Play.ticks(1);
        assertNull(PlayerActor.targetEnemy, "not one done for");
    }

    @Test
    void anAttackFrameHitsOnceAsItStarts() {
        // The hit lands on the first tick of the attack frame only; the next tick of the same
        // frame leaves health as it is.
        tapFire();
        Play.ticks(2);
        int health = near.health;
        assertEquals(60 - Actor.damageTable[GameScreen.difficulty], health);
        Play.ticks(1);
        assertEquals(health, near.health, "the same frame does not hit again");
    }
}
