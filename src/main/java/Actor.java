import java.awt.Graphics;

/**
 * Every actor shares the static probe results below, so they describe only the actor probed last.
 * Positions are whole pixels in x/y and 1/256 px in fixedX/fixedY and the velocities.
 */
public class Actor {

    // what probeTiles() (and the collision calls) found around the actor just probed
    public static int tileBelow;
    public static int tileBelowNext;
    public static int tileFeet;
    public static int tileBody;
    public static int tileHead;
    public static int tileLeft;
    public static int tileRight;
    public static int lowerLeftTile;
    public static int lowerRightTile;
    public static int ledgeLeft;
    public static int ledgeRight;
    public static boolean leftEdgeSafe;
    public static boolean rightEdgeSafe;
    public static boolean onGround;

    // game-wide actor state
    public static int liftJumpY;
    public static int hurtTicks;
    public static Actor struckEnemy;
    public static Actor hookTarget;
    public static Actor lastSpawned;
    public static Graphics graphics;
    public static final int[] damageTable = {20, 15, 10};
    public static final int[] finishHealthTable = {30, 20, 10};
    public static boolean lowCeiling;
    public static boolean wallJumpLocked;
    public static boolean landedFlag;
    public static boolean forcedInteract;

    // the scrolling vehicle level and its screen effects
    public static boolean crashing;
    public static int savedSpeed;
    public static boolean autoPilot;
    public static boolean fastScroll;
    public static int scrollFactor = 2;
    public static boolean burstActive;
    public static boolean screenEffect;
    public static boolean screenFlash;
    public static boolean screenShake;
    public static int screenEffectLevel;
    public static int screenEffectTime;
    public static int screenFadeTime = -1;
    // the highest step (px) an actor walks up or down without climbing
    static final int STEP = 10;

    public int kind;
    public int id;
    public int x;
    public int y;
    public int fixedX;
    public int fixedY;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int startX;
    public int startY;
    public int targetX;
    public int targetY;
    public boolean facingLeft;
    public int state;
    public int frame;
    public int frameTick;
    public int previousState;
    public AnimationSet sprite;
    public short[] bounds = new short[4];
    public short[] hitBox = new short[4];
    public short[] attackBox = new short[4];
    public int[] params = new int[20];
    public int flags;
    public int mode;
    public int health;
    public int timer;
    public int waitTicks;
    public int wallJumpRequest;
    public int holdCounter;
    public int nextState = -1;
    public int hitPause;
    public int scoreValue;
    public int motionState;
    public int linkOffsetX;
    public int linkOffsetY;
    public int attachType;
    public int hangSegment;
    public int swingSpeed;
    public int swingAngle;
    public boolean dead;
    public Actor parent;
    public Actor target;
    public Actor child;
    public Actor held;
    public Actor bubble;
    public Actor rope;

    Actor() {
    }

    // data: kind, x, y, facing left (0/1), sprite set, animation, health, params...
    Actor(short[] data) {
        kind = data[0];
        x = data[1];
        y = data[2];
        facingLeft = data[3] != 0;
        sprite = GameScreen.sprites[data[4]];
        state = data[5];
        health = data[6];
        for (int index = 7; index < data.length && index - 7 < params.length; index++) {
            params[index - 7] = data[index];
        }
        // 8 fractional bits: x 37 gives fixedX 9472, and a velX of 768 moves the actor 3 px a
        // tick.
        fixedX = x << 8;
        fixedY = y << 8;
        startX = x;
        startY = y;
        updateRect();
    }

    // ---- animation

    public final void setAnimation(int anim) {
        if (state != anim) {
            setAnimation(anim, 0);
        }
    }

    // starts anim at frame 0 even when it runs already; the options are the
    // phone's drawing anchor, which the placeholder boxes do not need
    public final void setAnimation(int anim, int options) {
        previousState = state;
        state = anim;
        frame = 0;
        frameTick = 0;
    }

    public final boolean isAnimEnd() {
        if (sprite == null) {
            return true;
        }
        int last = sprite.frameCount(state) - 1;
        return frame >= last && frameTick >= sprite.frameDelay(state, last);
    }

    public final int getAnimIndex() {
        return state;
    }

    final void animate() {
        if (sprite == null) {
            return;
        }
        int last = sprite.frameCount(state) - 1;
        // A new state may have fewer frames than the frame left over from the old one.
        if (frame > last) {
            frame = last;
        }
        int delay = sprite.frameDelay(state, frame);
        if (frameTick < delay) {
            frameTick++;
        }
        // The last frame holds rather than loops, with frameTick parked at its delay, which is
        // what isAnimEnd waits for.
        if (frameTick >= delay && frame < last) {
            frame++;
            frameTick = 0;
        }
    }

    // ---- the tick every actor runs: animation, movement, tiles

    public void updateBase() {
        animate();
        // Code that set x or y directly wins over the fixed-point position, and the fraction is
        // dropped then.
        if ((fixedX >> 8) != x) {
            fixedX = x << 8;
        }
        if ((fixedY >> 8) != y) {
            fixedY = y << 8;
        }
        // The actor moves first with the old speed, and the acceleration counts from the next
        // tick.
        fixedX += velX;
        fixedY += velY;
        x = fixedX >> 8;
        y = fixedY >> 8;
        velX += accelX;
        velY += accelY;
        probeTiles();
    }

    public final void updateRect() {
        // With no sprite set, the body is a fixed 16x16 box standing on (x, y), and the attack box
        // is the same box.
        if (sprite == null) {
            bounds[0] = (short) (x - 8);
            bounds[1] = (short) (y - 16);
            bounds[2] = (short) (x + 8);
            bounds[3] = (short) y;
        } else {
            sprite.frameBox(state, frame, x, y, facingLeft, bounds);
            sprite.attackBox(state, frame, x, y, facingLeft, attackBox);
        }
        System.arraycopy(bounds, 0, hitBox, 0, 4);
        if (sprite == null) {
            System.arraycopy(bounds, 0, attackBox, 0, 4);
        }
    }

    public final boolean isVisible() {
        updateRect();
        return !dead && bounds[2] >= GameScreen.cameraX && bounds[0] < GameScreen.cameraX + GameScreen.WIDTH
                && bounds[3] >= GameScreen.cameraY && bounds[1] < GameScreen.cameraY + GameScreen.HEIGHT;
    }

    // an enemy at no health is done for
    public final boolean isBeaten() {
        return health <= 0;
    }

    public final boolean isSmall() {
        updateRect();
        return bounds[2] - bounds[0] < 40;
    }

    // ---- tiles

    public final int tileAt(int col, int row) {
        return GameScreen.tileAt(col, row);
    }

    static boolean isSlope(int tile) {
        return tile >= 14 && tile <= 17;
    }

    // a tile the actor can stand on
    static boolean isFloor(int tile) {
        return tile >= 12 || tile == 5 || tile == 4;
    }

    // a tile that stops the actor from the side or from below
    static boolean isWall(int tile) {
        return tile >= 12 && !isSlope(tile);
    }

    // the feet's y on a slope tile at x: 14/15 go down to the right, 16/17 up
    static int slopeSurface(int tile, int x, int row) {
        // The slope's x inside its 20 px column, halved to 0..9, and floored for negative x as
        // well (x -3 gives 8). Tile 15 in row 3 at x 45 gives 60 + 9 + 2 = 71.
        int local = (x % 20 + 20) % 20 / 2;
        switch (tile) {
        case 14:
            return row * 20 - 1 + local;
        case 15:
            return row * 20 + 9 + local;
        case 16:
            return row * 20 + 19 - local;
        default:
            return row * 20 + 9 - local;
        }
    }

    // the feet's y standing on the tile at (col, row), or -1 where it holds nothing
    private int surfaceAt(int col, int row) {
        int tile = tileAt(col, row);
        if (isSlope(tile)) {
            return slopeSurface(tile, centerX(), row);
        }
        return isFloor(tile) ? row * 20 - 1 : -1;
    }

    private int stepHeight(int col, int feetRow) {
        int height = 0;
        // Counts wall tiles stacked up from the feet row, at most 4.
        while (height < 4 && isWall(tileAt(col, feetRow - height))) {
            height++;
        }
        return height;
    }

    // the column under the actor: x is the line between two pixels, the one behind it counts
    final int centerX() {
        return facingLeft ? x : x - 1;
    }

    final int centerCol() {
        return Math.floorDiv(centerX(), 20);
    }

    public final void probeTiles() {
        updateRect();
        int col = centerCol();
        // Flat ground holds feet on the last pixel of the row above the floor (y % 20 == 19), so
        // belowRow is then the floor's row.
        int feetRow = bounds[3] / 20;
        int belowRow = (bounds[3] + 1) / 20;
        // The side columns are taken one pixel outside the box.
        int leftCol = Math.floorDiv(bounds[0] - 1, 20);
        int rightCol = Math.floorDiv(bounds[2] + 1, 20);
        tileFeet = tileAt(col, feetRow);
        tileBelow = tileAt(col, belowRow);
        tileBelowNext = tileAt(col, belowRow + 1);
        tileBody = tileAt(col, bounds[1] / 20);
        tileHead = tileAt(col, bounds[1] / 20 - 1);
        tileLeft = tileAt(leftCol, feetRow);
        tileRight = tileAt(rightCol, feetRow);
        lowerLeftTile = tileAt(col - 1, belowRow);
        lowerRightTile = tileAt(col + 1, belowRow);
        ledgeLeft = stepHeight(leftCol, feetRow);
        ledgeRight = stepHeight(rightCol, feetRow);
        leftEdgeSafe = isFloor(tileAt(leftCol, belowRow + 1));
        rightEdgeSafe = isFloor(tileAt(rightCol, belowRow + 1));
        if (isSlope(tileFeet)) {
            onGround = bounds[3] >= slopeSurface(tileFeet, centerX(), feetRow);
        } else {
            // a slide (4) holds the actor but is no ground to walk on
            onGround = isFloor(tileBelow) && tileBelow != 4 && bounds[3] % 20 == 19;
        }
        // A carrier (43) counts as ground as soon as it is the lift target, other lifts only while
        // the feet are on their top.
        if (this == GameScreen.player && PlayerActor.liftTarget != null && (PlayerActor.liftTarget.kind == 43 || standsOn(this, PlayerActor.liftTarget))) {
            // on a lift, or held by a carrier: a floor under the feet
            tileBelow = 12;
            onGround = true;
        }
    }

    // a wall in the column beside the body; what rises less than STEP above the feet is a step, no wall
    private boolean wallInColumn(int col) {
        // Example: feet at y 65 check rows up to 2 only, so a wall in row 3 (top at 60, 5 px above
        // the feet) is a step.
        for (int row = bounds[1] / 20; row <= (bounds[3] - STEP) / 20; row++) {
            if (isWall(tileAt(col, row))) {
                return true;
            }
        }
        return false;
    }

    // keeps the actor out of floors, ceilings and walls it moved (or, standing still, faces) into,
    // and on the slopes and steps (up to STEP px) it walks over; the caller decides what a wall
    // does to its speed (isAgainstWall), a ceiling stops it
    public static void resolveTileCollision(Actor actor) {
        actor.updateRect();
        int col = actor.centerCol();
        int feetRow = actor.bounds[3] / 20;
        if (actor.velY >= 0) {
            int surface = actor.surfaceAt(col, feetRow);
            // A fast fall reaches further than STEP, so feet that passed a floor's top within this
            // tick are still caught.
            int reach = Math.max(STEP, (actor.velY >> 8) + 1);
            // Nothing in the feet row, or a top too far above, means the floor one row down is
            // tried instead; this is how the actor walks down steps and slopes.
            if (surface < 0 || actor.bounds[3] - surface > reach) {
                surface = actor.surfaceAt(col, feetRow + 1);
                reach = STEP;
            }
            // Tiles 5 and 4 only catch feet that are at most this tick's fall below the top, so
            // the actor can rise or stand through them otherwise.
            if (surface >= 0 && Math.abs(actor.bounds[3] - surface) <= reach && (actor.tileAt(col, feetRow) != 5 && actor.tileAt(col, feetRow) != 4
                    || actor.bounds[3] - surface <= (actor.velY >> 8) + 1)) {
                actor.y += surface - actor.bounds[3];
            }
        } else {
            int headRow = actor.bounds[1] / 20;
            // The head is pushed below a ceiling only if it got in by at most this tick's rise
            // plus 1 px (4 px up a tick gives 5 px).
            if (isWall(actor.tileAt(col, headRow)) && headRow * 20 + 19 - actor.bounds[1] <= (-actor.velY >> 8) + 1) {
                actor.y += headRow * 20 + 20 - actor.bounds[1];
                actor.velY = 0;
            }
        }
        actor.updateRect();
        // A still actor is checked on the side it faces. Only x moves here, and velX is left to
        // the caller.
        if (actor.velX > 0 || actor.velX == 0 && !actor.facingLeft) {
            int wallCol = actor.bounds[2] / 20;
            if (actor.wallInColumn(wallCol)) {
                // Puts the right edge on the last pixel before the wall column.
                actor.x += wallCol * 20 - 1 - actor.bounds[2];
            }
        } else {
            int wallCol = Math.floorDiv(actor.bounds[0], 20);
            if (actor.wallInColumn(wallCol)) {
                actor.x += wallCol * 20 + 20 - actor.bounds[0];
            }
        }
        actor.probeTiles();
    }

    // true when the actor stands against a wall on the side it moves (or faces)
    public final boolean isAgainstWall() {
        updateRect();
        if (velX > 0 || velX == 0 && !facingLeft) {
            // This looks one pixel beyond the edge, so it is true right after resolveTileCollision
            // pushed the actor out of that wall.
            return wallInColumn((bounds[2] + 1) / 20);
        }
        return wallInColumn(Math.floorDiv(bounds[0] - 1, 20));
    }

    // settles against the ground and walls in the direction it moves (when asked), then probes
    public final void updateTiles(boolean collide) {
        if (collide) {
            resolveTileCollision(this);
        } else {
            probeTiles();
        }
    }

    // puts the actor on the floor below (or on top of the floor it is in)
    public final void settle() {
        int col = centerCol();
        int row = Math.floorDiv(y, 20);
        // First up out of any wall, then down to the first floor. With no floor it stops at
        // mapRows, and the feet end on row * 20 + 19.
        while (row > 0 && isWall(tileAt(col, row))) {
            row--;
        }
        while (row < GameScreen.mapRows && !isFloor(tileAt(col, row + 1))) {
            row++;
        }
        y = row * 20 + 19;
        velY = 0;
        accelY = 0;
        probeTiles();
    }

    public final boolean isSupported() {
        probeTiles();
        return onGround;
    }

    // the feet stand in a deadly tile; the player dies then, as on tiles 2 below or in the body
    public final boolean isInDeadlyTile() {
        return tileFeet == 2;
    }

    // the top of a thin wall in front at head height, with room above and beyond
    public final boolean tryLedgeGrab() {
        updateRect();
        int step = facingLeft ? -1 : 1;
        int col = facingLeft ? Math.floorDiv(bounds[0] - 1, 20) : (bounds[2] + 1) / 20;
        int row = bounds[1] / 20;
        int tile = tileAt(col, row);
        // Tile values 0 or below count as open space here, and tile 21 is never grabbed.
        return tile >= 19 && tile != 21 && tileAt(col, row - 1) <= 0 && tileAt(col + step, row) <= 0 && tileAt(col + step, row - 1) <= 0;
    }

    public final boolean isJumpPressed() {
        // 16398 is 0x400e, the same key actOn a rope lets go with in actRope.
        return GameScreen.isPressed(16398);
    }

    // ---- other actors

    // true when other stands on the side this actor faces
    public final boolean isSameSideAs(Actor other) {
        return facingLeft ? other.x < x : other.x > x;
    }

    // true when a wall stands between the two
    public final boolean isBlockedFrom(Actor other) {
        updateRect();
        other.updateRect();
        int fromX = x;
        // + binds before >>, so this is the middle of the box's height.
        int fromY = bounds[1] + bounds[3] >> 1;
        int dx = other.x - fromX;
        int dy = (other.bounds[1] + other.bounds[3] >> 1) - fromY;
        // One sample every 10 px, ends left out. Closer than 20 px gives at most one step and
        // never reports a wall. dx 55 samples 11, 22, 33 and 44 px along.
        int steps = Math.max(Math.abs(dx), Math.abs(dy)) / 10;
        for (int step = 1; step < steps; step++) {
            if (isWall(tileAt(Math.floorDiv(fromX + dx * step / steps, 20), Math.floorDiv(fromY + dy * step / steps, 20)))) {
                return true;
            }
        }
        return false;
    }

    public static boolean rectsOverlap(short[] a, short[] b) {
        // Edges are inclusive, so boxes that only touch count as overlapping.
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    public final void facePlayer() {
        facingLeft = GameScreen.player.x < x;
    }

    public final void stopMotion() {
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
    }

    // hit: it reels (3), or at no health it falls (50)
    public void onDamaged() {
        stopMotion();
        if (health <= 0) {
            health = 0;
            setAnimation(50);
        } else {
            setAnimation(3, 0);
        }
    }

    // 18: a hazard touched; 21: a fall of 20 rows or more
    public void onEvent(int event, int arg1, int arg2, Actor source) {
        switch (event) {
        case 18:
            // Kind 0 is the player.
            if (kind == 0) {
                PlayerActor.setHealth(0);
            } else {
                health = 0;
            }
            break;
        case 21:
            if (kind == 0) {
                PlayerActor.takeHit(null);
            }
            break;
        default:
            break;
        }
    }

    // ---- what the level's own actors do each tick, by kind

    static boolean isEnemy(int enemyKind) {
        switch (enemyKind) {
        case 9:
        case 11:
        case 17:
        case 23:
        case 29:
        case 73:
            return true;
        default:
            return false;
        }
    }

    final boolean touchesPlayer() {
        updateRect();
        GameScreen.player.updateRect();
        return rectsOverlap(bounds, GameScreen.player.bounds);
    }

    public void act() {
        if (isEnemy(kind)) {
            actEnemy();
            return;
        }
        switch (kind) {
        case 43:
        case 51:
            // a carrier and a moving platform go to and fro over params[1] px at params[0] a tick
            if (velX == 0 || x >= startX + params[1]) {
                velX = -params[0];
            }
            if (x <= startX) {
                velX = params[0];
            }
            break;
        case 27: {
            // a lever let go of (back in state 1) hands the player over to letting go
            PlayerActor player = GameScreen.player;
            if (state == 1 && isAnimEnd() && player.target == this && player.state == 268 && player.timer == -2) {
                player.timer = 0;
                player.setAnimation(269);
            }
            break;
        }
        case 64:
            actRope();
            break;
        case 24:
            // a drop: a burst drop is spent when it reaches its point, a shot 100 px up
            if (waitTicks > 0 ? --waitTicks == 0 : y <= targetY || !isVisible()) {
                removeActor(this);
            }
            break;
        case 61:
            // a damage source: its animation index is the damage
            if (touchesPlayer()) {
                PlayerActor.takeHit(this);
            }
            break;
        default:
            break;
        }
    }

    // a hanging rope from (x, y): params[1] segments of SEGMENT px; swingAngle is its swing
    // (64 a degree) and swingSpeed that swing's speed; the player hangs at segment hangSegment
    static final int SEGMENT = 10;

    // where the rope is, length px down it
    final int ropeX(int length) {
        return x + (length * MathUtil.sinOf(swingAngle / 64) >> 8);
    }

    final int ropeY(int length) {
        return y + (length * MathUtil.sinOf(MathUtil.lowerAngle - swingAngle / 64) >> 8);
    }

    private void actRope() {
        PlayerActor player = GameScreen.player;
        // A pull back toward 0 plus a 1/64 drag each tick, and the swing stays within 60 degrees
        // either way. It swings whether held or not.
        swingSpeed -= swingAngle / 16 + swingSpeed / 64;
        swingAngle += swingSpeed / 16;
        swingAngle = Math.max(-60 * 64, Math.min(60 * 64, swingAngle));
        if (rope == null) {
            // Right after a release the rope waits 10 ticks, so the player who just let go is not
            // caught again at once.
            if (holdCounter != 0) {
                holdCounter = 0;
                waitTicks = 10;
            }
            if (waitTicks > 0) {
                waitTicks--;
                return;
            }
            player.updateRect();
            int reach = player.bounds[1] - y;
            // Grabs a player not already on a rope (0x40), in the air, with his head on the rope's
            // length and within 8 px of where the rope hangs at that depth.
            if ((player.mode & 0x40) == 0 && !player.isSupported() && reach >= 0 && reach <= params[1] * SEGMENT && Math.abs(player.x - ropeX(reach)) < 8) {
                rope = player;
                mode = 1;
                holdCounter = 1;
                // Held at most at segment params[1] - 2: 6 segments and a head 57 px down give 5,
                // held at 4.
                hangSegment = Math.max(0, Math.min(params[1] - 2, reach / SEGMENT));
                player.rope = this;
                player.mode |= 0x40;
                player.stopMotion();
                player.setAnimation(326);
            }
            return;
        }
        // Only attachType 1 lets the key release him. He is otherwise kept at his segment every
        // tick.
        if (attachType == 1 && GameScreen.isPressed(0x400e)) {
            player.releaseRope();
            return;
        }
        int length = hangSegment * SEGMENT;
        player.x = ropeX(length);
        player.y = ropeY(length);
    }

    // an enemy walks up to the player and hurts him by touch; the player's moves set the rest
    private void actEnemy() {
        switch (state) {
        case 0:
        case 12: {
            PlayerActor player = GameScreen.player;
            int dx = player.x - x;
            velX = 0;
            // mode 1: it has seen the player and comes at him
            mode = 0;
            // It sees the player within 160 px across and 40 px up or down, and walks at 3 px a
            // tick until 12 px away.
            if (Math.abs(dx) < 160 && Math.abs(player.y - y) < 40) {
                mode = 1;
                facingLeft = dx < 0;
                if (Math.abs(dx) > 12) {
                    velX = dx < 0 ? -768 : 768;
                }
            }
            setAnimation(velX != 0 ? 12 : 0);
            resolveTileCollision(this);
            // Takes a hit each tick the boxes overlap.
            if (touchesPlayer()) {
                PlayerActor.takeHit(this);
            }
            break;
        }
        case 3:
            velX = 0;
            if (isAnimEnd()) {
                setAnimation(0);
            }
            break;
        case 50:
        case 135:
            velX = 0;
            if (isAnimEnd()) {
                removeActor(this);
            }
            break;
        case 5:
        case 180:
        case 181:
            if (isAnimEnd()) {
                stopMotion();
                settle();
                setAnimation(0);
            }
            break;
        default:
            break;
        }
    }

    static boolean isLift(int liftKind) {
        return liftKind == 51 || liftKind == 60 || liftKind == 66 || liftKind == 43;
    }

    // the player stands on a lift when his feet are on its top
    static boolean standsOn(Actor player, Actor lift) {
        // The feet may be from 1 px above the top to this tick's fall plus STEP below it; falling
        // 5 px a tick allows 15 px below.
        return player.x >= lift.bounds[0] && player.x <= lift.bounds[2] && player.bounds[3] >= lift.bounds[1] - 1
                && player.bounds[3] <= lift.bounds[1] + Math.max(player.velY >> 8, 0) + STEP;
    }

    // the lift the player lands on carries him until he walks or jumps off it;
    // a carrier (43) in state 1 or 4 holds him at its middle
    static void carryPlayer(PlayerActor player) {
        Actor lift = PlayerActor.liftTarget;
        player.updateRect();
        if (lift == null) {
            // A new lift is only looked for while the player falls or stands, never while he
            // rises.
            for (int index = 0; index < GameScreen.activeListCount && player.velY >= 0; index++) {
                Actor other = GameScreen.activeList[index];
                if (isLift(other.kind)) {
                    other.updateRect();
                    if (other.kind == 43 ? (other.state == 1 || other.state == 4) && rectsOverlap(player.bounds, other.bounds) : standsOn(player, other)) {
                        lift = other;
                        PlayerActor.liftTarget = other;
                        break;
                    }
                }
            }
            if (lift == null) {
                return;
            }
        }
        lift.updateRect();
        if (lift.kind == 43) {
            if (lift.state != 1 && lift.state != 4 || player.velY < 0) {
                PlayerActor.liftTarget = null;
            } else {
                player.snapToLift();
            }
            return;
        }
        if (player.x < lift.bounds[0] || player.x > lift.bounds[2]) {
            PlayerActor.liftTarget = null;
        } else if (player.velY >= 0 && standsOn(player, lift)) {
            // Whole pixels plus the lift's speed: the player's own fraction is dropped.
            player.fixedX = (player.x << 8) + lift.velX;
            player.x = player.fixedX >> 8;
            player.y = lift.bounds[1] - 1;
        }
    }

    // UP over a lever or a door makes it the player's target, and he goes to work it
    static void reachLeverOrDoor(PlayerActor player) {
        // onGround is whatever the last probeTiles call found, so the player must have been probed
        // last.
        if (!GameScreen.isJustPressed(0x4004) || player.state > 1 && player.state != 12 || !onGround) {
            return;
        }
        for (int index = 0; index < GameScreen.activeListCount; index++) {
            Actor other = GameScreen.activeList[index];
            if ((other.kind == 27 || other.kind == 10) && other.touchesPlayer()) {
                player.target = other;
                // work starts afresh: a struggle ends a lever's work without the reset of its pull (timer -2)
                player.timer = 0;
                player.stopMotion();
                player.setAnimation(267);
                return;
            }
        }
    }

    // an attack frame whose attack box meets enemies hurts them, once as the frame starts
    static void strike(Actor attacker) {
        attacker.updateRect();
        // frameTick 0 is the first tick of a frame, so each attack frame hits at most once. A
        // zero-width attack box means this frame does not attack.
        if (attacker.frameTick != 0 || attacker.attackBox[0] == attacker.attackBox[2]) {
            return;
        }
        for (int index = 0; index < GameScreen.activeListCount; index++) {
            Actor other = GameScreen.activeList[index];
            if (!isEnemy(other.kind) || other.health <= 0) {
                continue;
            }
            other.updateRect();
            if (rectsOverlap(attacker.attackBox, other.bounds)) {
                other.health -= damageTable[GameScreen.difficulty];
                other.onDamaged();
                // Several enemies can be hit in one call; this keeps the last.
                struckEnemy = other;
                GameScreen.player.hitPause = 3;
                GameScreen.playSoundDefault(12);
            }
        }
    }

    // ---- spawning and attaching

    public final void spawn(int spawnKind, int set, int anim, int spawnId) {
        // Unlike spawnSprite, this actor is not added to the game's objects, and its fixed-point
        // position stays 0 until updateBase takes it from x and y.
        lastSpawned = create(spawnKind, set, anim, spawnId);
        lastSpawned.x = x;
        lastSpawned.y = y;
    }

    private static Actor create(int spawnKind, int set, int anim, int spawnId) {
        Actor actor = new Actor();
        actor.kind = spawnKind;
        actor.id = spawnId;
        actor.sprite = GameScreen.sprites[set];
        actor.state = anim;
        return actor;
    }

    public static Actor spawnSprite(int spawnKind, int set, int anim, boolean left, int atX, int atY, int spawnId) {
        Actor actor = create(spawnKind, set, anim, spawnId);
        actor.facingLeft = left;
        actor.x = atX;
        actor.y = atY;
        actor.fixedX = atX << 8;
        actor.fixedY = atY << 8;
        actor.updateRect();
        GameScreen.addObject(actor);
        return actor;
    }

    // the bubble over the actor: shows anim at (atX, atY)
    public final void setBubble(int anim, int atX, int atY) {
        // The same bubble only moves, so its animation does not restart.
        if (bubble != null && bubble.state == anim) {
            bubble.x = atX;
            bubble.y = atY;
            return;
        }
        removeBubble();
        bubble = spawnSprite(8, GameScreen.EFFECTS, anim, false, atX, atY, 0);
        bubble.parent = this;
    }

    public final void removeBubble() {
        if (bubble != null) {
            GameScreen.removeObject(bubble);
            bubble = null;
        }
    }

    public final void detachHeld() {
        if (held != null) {
            held.parent = null;
            held = null;
        }
    }

    public static void removeActor(Actor actor) {
        // dead also keeps isVisible false from now on.
        actor.dead = true;
        GameScreen.removeObject(actor);
    }

    public static void snapCamera() {
        GameScreen.followCamera(true);
    }

    public static boolean isForcedInteract() {
        return forcedInteract;
    }
}
