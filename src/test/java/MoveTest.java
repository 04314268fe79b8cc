/*
 * Plays each player move on level test0.txt: place the player with Play.at, hold keys for some
 * ticks, and wait for the state the move should reach. Positions come from that level: the floor
 * at y 459, steps rising from x 180, a ledge, a low ceiling, a vine, a slide and slopes, spikes, a
 * checkpoint and an exit. The assertions check state numbers, positions and speeds, plus side
 * effects such as health, actor count, the rendered frame and the save file. A change to a move's
 * timing shows up as a failed until or holdUntil.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The moves, each played through PlayerActor as the game's loop runs it.
class MoveTest {

    PlayerActor player;

    @BeforeEach
    void start() throws Exception {
        player = Play.start("test0.txt", 0);
    }

    @Test
    void startShowsTheLevelAndThePlayerStandingInIt() throws Exception {
        // With levelFiles null, startGame no longer uses the test's level list; the player it
        // creates is read back from GameScreen.player.
        GameScreen.levelFiles = null;
        GameScreen.startGame(0);
        Play.ticks(2);
        PlayerActor shipped = GameScreen.player;
        assertEquals(0, shipped.state);
        assertTrue(Actor.onGround);
        BufferedImage image = new BufferedImage(GameScreen.WIDTH, GameScreen.HEIGHT, BufferedImage.TYPE_INT_RGB);
        GameScreen.render(image.getGraphics());
        // Screen coordinates are world coordinates minus the camera's. The pixel 4 left of and 20
        // above the player must be blue, and the pixels 10 below and 30 above must differ.
        int screenX = shipped.x - GameScreen.cameraX;
        int screenY = shipped.y - GameScreen.cameraY;
        assertEquals(Color.blue.getRGB(), image.getRGB(screenX - 4, screenY - 20));
        assertNotEquals(image.getRGB(screenX - 4, screenY + 10), image.getRGB(screenX - 4, screenY - 30));
    }

    @Test
    void walksTurnsStopsAndTeetersAtAnEdge() {
        // Four ticks of RIGHT give state 12 at x 130.
        Play.hold(Play.RIGHT, 4);
        assertEquals(12, player.state);
        assertEquals(130, player.x);
        // After release he passes through state 11 and stops in state 0.
        assertTrue(Play.until(11, 1));
        assertTrue(Play.until(0, 6));
        int stoppedAt = player.x;
        // One tick of LEFT turns him without moving him right.
        Play.hold(Play.LEFT, 1);
        assertTrue(player.facingLeft);
        assertTrue(player.x <= stoppedAt);
        // the 3-high step's far edge: walking off it he teeters first
        Play.at(370, 399, false);
        assertTrue(Play.holdUntil(Play.RIGHT, 26, 6));
    }

    @Test
    void jumpsLandsAndAFallOfTwentyRowsHurts() {
        Play.at(60, 459, false);
        // A jump: UP gives state 22 with negative velY, and he lands in state 5 back at y 459.
        assertTrue(Play.holdUntil(Play.UP, 22, 3));
        assertTrue(player.velY < 0);
        assertTrue(Play.until(5, 30));
        assertEquals(459, player.y);
        Play.ticks(3);
        Play.hold(0x2, 3);
        assertTrue(player.facingLeft);
        assertTrue(player.y < 459);
        // Health slot 1 is read before the fall from y 19, so the loss can be checked as exactly
        // hitDamage for the current difficulty.
        int health = PlayerActor.healthValues[1];
        Play.at(110, 19, false);
        Play.hold(Play.RIGHT, 3);
        assertTrue(Play.until(5, 60));
        assertEquals(health - PlayerActor.hitDamage[GameScreen.difficulty], PlayerActor.healthValues[1]);
        // a fall with the slide pending and no slide anchor drops into the slide's fall
        Play.at(110, 19, false);
        PlayerActor.pendingAction = 1;
        Play.hold(Play.RIGHT, 3);
        assertTrue(Play.until(315, 20), "state " + player.state);
    }

    @Test
    void climbsStepsOneToThreeHigh() {
        // Each row holds the start x, the climb state and the y he ends on. States 107, 108 and
        // 109 raise him 20, 40 and 60 pixels from 459.
        int[][] steps = {{180, 107, 439}, {260, 108, 419}, {340, 109, 399}};
        for (int[] step : steps) {
            Play.at(step[0], 459, false);
            assertTrue(Play.holdUntil(Play.RIGHT, step[1], 6), "state " + step[1]);
            assertTrue(Play.until(0, 12));
            assertEquals(step[2], player.y);
        }
    }

    @Test
    void grabsALedgeClimbsUpAndClimbsDownToHang() {
        Play.at(424, 459, false);
        GameScreen.keyDown(Play.UP);
        // UP may leave him in state 60 or already in 61, so either counts.
        boolean hung = Play.until(60, 12) || player.state == 61;
        GameScreen.keyUp(Play.UP);
        assertTrue(hung, "state " + player.state);
        assertEquals(379, player.y);
        // He reaches state 62 either on his own or with UP pressed, then stands on the ledge.
        assertTrue(Play.until(62, 3) || Play.holdUntil(Play.UP, 62, 3));
        assertTrue(Play.until(0, 12));
        assertEquals(379, player.y);
        // at the far edge, DOWN climbs down and hangs
        Play.at(510, 379, false);
        // DOWN at x 510 goes through 63 to the hang, state 60, which still holds three ticks
        // later. DOWN again lets go, state 43.
        assertTrue(Play.holdUntil(Play.DOWN, 63, 3));
        assertTrue(Play.until(60, 8));
        Play.ticks(3);
        assertEquals(60, player.state);
        assertTrue(Play.holdUntil(Play.DOWN, 43, 3));
    }

    @Test
    void lettingGoOfAFaceLandsBesideItAndWalksAwayEitherWay() {
        // off the 2-high step he catches the 3-high step's face (x 360) and lets go, LEFT held
        Play.at(310, 419, false);
        assertTrue(Play.holdUntil(Play.RIGHT, 61, 20));
        assertEquals(360, player.x);
        // RIGHT is already up before LEFT goes down, so only LEFT steers the drop.
        GameScreen.keyDown(Play.LEFT);
        assertTrue(Play.until(43, 20));
        assertTrue(Play.until(12, 10), "walks away left: " + player.state);
        GameScreen.keyUp(Play.LEFT);
        assertEquals(459, player.y);
        // He walks left past x 352. Six ticks later, RIGHT takes him back up the step with the
        // three-high climb, state 109.
        assertTrue(player.x < 352);
        Play.ticks(6);
        assertTrue(Play.holdUntil(Play.RIGHT, 109, 20), "and climbs the step: " + player.state);
        // DOWN in the middle of the block's corner tile, facing its edge, hangs him outside its face
        Play.at(452, 379, true);
        assertTrue(Play.holdUntil(Play.DOWN, 63, 2));
        assertTrue(Play.until(60, 8));
        // The hang leaves him at x 440, turned to face right.
        assertEquals(440, player.x);
        assertFalse(player.facingLeft);
        assertTrue(Play.holdUntil(Play.DOWN, 43, 3));
        assertTrue(Play.until(0, 20), "state " + player.state);
        // After he stands again, the tile at his body is no wall, so the drop left him outside the
        // block.
        assertFalse(Actor.isWall(Actor.tileBody));
    }

    @Test
    void crouchesCrawlsUnderALowCeilingAndStandsUp() {
        Play.at(540, 459, false);
        // DOWN crouches (79). RIGHT crawls through 32 and 199, and twenty more ticks carry him
        // past x 690. He crouches again on release, and UP stands him up through 80 to 1.
        assertTrue(Play.holdUntil(Play.DOWN, 79, 4));
        GameScreen.keyDown(Play.RIGHT);
        assertTrue(Play.until(32, 2));
        assertTrue(Play.until(199, 20));
        Play.ticks(20);
        GameScreen.keyUp(Play.RIGHT);
        assertTrue(player.x > 690);
        assertTrue(Play.until(79, 3));
        assertTrue(Play.holdUntil(Play.UP, 80, 3));
        assertTrue(Play.until(1, 4));
    }

    @Test
    void runsUpAWallAndJumpsOffItWithDust() {
        Play.at(60, 459, true);
        // He runs left from x 60 for four ticks, and UP then gives 33; state 34 follows after
        // release.
        GameScreen.keyDown(Play.LEFT);
        Play.ticks(4);
        GameScreen.keyDown(Play.UP);
        assertTrue(Play.until(33, 2));
        GameScreen.keyUp(Play.UP);
        Play.ticks(2);
        GameScreen.keyUp(Play.LEFT);
        assertTrue(Play.until(34, 3));
        int actors = GameScreen.activeListCount;
        // The jump off the wall, state 92, appends one actor of kind 8 at the old end of
        // activeList.
        assertTrue(Play.holdUntil(Play.UP, 92, 2));
        assertEquals(actors + 1, GameScreen.activeListCount);
        assertEquals(8, GameScreen.activeList[actors].kind);
        assertTrue(Play.until(36, 6));
        assertFalse(player.facingLeft);
        assertTrue(player.velX > 0);
    }

    @Test
    void climbsAVineAndLeavesItAtTheTopOrTheBottom() {
        Play.at(760, 459, false);
        // UP at the vine gives 280, then 38. RIGHT moves him along it, and UP at its top gives 54
        // and leaves him standing at y 359.
        assertTrue(Play.holdUntil(Play.UP, 280, 6));
        assertTrue(Play.until(38, 4));
        int x = player.x;
        Play.hold(Play.RIGHT, 4);
        assertTrue(player.x > x);
        assertTrue(Play.until(38, 8));
        assertTrue(Play.holdUntil(Play.UP, 54, 2));
        assertTrue(Play.until(0, 10));
        assertEquals(359, player.y);
        Play.at(760, 459, false);
        assertTrue(Play.holdUntil(Play.UP, 280, 6));
        assertTrue(Play.until(38, 4));
        // From the vine, DOWN lets go (43) and he lands (5).
        assertTrue(Play.holdUntil(Play.DOWN, 43, 2));
        assertTrue(Play.until(5, 20));
    }

    @Test
    void slidesJumpsOffASlideAndWalksSlopes() {
        Play.at(1045, 459, false);
        // RIGHT onto the slide gives 102, then 332. UP jumps off through 17 to 18 with negative
        // velY.
        assertTrue(Play.holdUntil(Play.RIGHT, 102, 6));
        assertTrue(Play.holdUntil(Play.RIGHT, 332, 2));
        Play.hold(Play.RIGHT, 3);
        assertTrue(Play.holdUntil(Play.UP, 17, 2));
        assertTrue(Play.until(18, 4));
        assertTrue(player.velY < 0);
        Play.at(880, 459, false);
        // After five ticks of RIGHT from x 880 he is partway up the slope. After ten he is on the
        // upper level at 439, and six more bring him back down to 459.
        GameScreen.keyDown(Play.RIGHT);
        Play.ticks(5);
        assertTrue(player.y < 459 && player.y > 439, "up the slope: " + player.y);
        Play.ticks(5);
        GameScreen.keyUp(Play.RIGHT);
        assertEquals(439, player.y);
        Play.hold(Play.RIGHT, 6);
        assertEquals(459, player.y);
    }

    @Test
    void diesOnSpikesOrAHazardAndStartsAgainAtTheCheckpoint() {
        Play.at(1200, 459, false);
        // State 50 marks him dead. Thirteen ticks later GameScreen holds a new PlayerActor at x
        // 1180 with health 100.
        assertTrue(Play.holdUntil(Play.RIGHT, 50, 6));
        assertTrue(PlayerActor.isDead());
        Play.ticks(13);
        PlayerActor again = GameScreen.player;
        assertNotEquals(player, again);
        assertEquals(1180, again.x);
        assertEquals(100, PlayerActor.healthValues[1]);
        Play.at(1285, 459, false);
        assertTrue(Play.holdUntil(Play.RIGHT, 50, 4));
    }

    @Test
    void theExitSavesAndStartsTheNextLevel() throws Exception {
        Play.at(1340, 459, false);
        // Reaching the exit gives state 147. Thirteen ticks later the next level runs with a new
        // player and levelType reads 1.
        assertTrue(Play.holdUntil(Play.RIGHT, 147, 6));
        Play.ticks(13);
        assertEquals(1, GameScreen.levelType);
        assertNotEquals(player, GameScreen.player);
        // The save path is the one Play.start put in program.save.
        byte[] saved = Files.readAllBytes(new File(System.getProperty("program.save")).toPath());
        assertEquals(32, saved.length);
        assertEquals(1, saved[0]);
    }
}
