/**
 * Runs the player character one tick at a time. updateOnFoot is a state machine keyed by the
 * animation state number. It clears per-tick capability flags, then the handler for the current
 * state reads key masks, sets motion and picks the next state through setAnimation. A shared tail
 * then acts on those flags for hooking, jumping, edge grabs and drop-downs. The hook runs in order
 * throwHook, updateHookThrow, updateSwing, passing rope length, angle and tip steps through
 * fields. updateOnRope and updateInVehicle serve the rope and vehicle modes. Health lives in
 * static healthValues[1], shared with GameScreen like the targets.
 */
public final class PlayerActor
        extends Actor {

    /**
     * Actor the player rides or stands on. The code branches on its kind (43, 51, 60, 66) to pick
     * jump strength, snapping and carry rules. startFall and applyDamage set it back to null, so
     * any fall or death drops the link.
     */
    public static Actor liftTarget;
    public static Actor secondaryTarget;
    /**
     * Consulted only in the falling states when the feet tile is 3: a kind 51 platform here
     * changes the exit test to "player below its bottom edge".
     */
    public static Actor fallPlatform;
    /**
     * Anchor for pendingAction 1: the falling handler moves x onto its left or right bounds edge
     * and copies its facing.
     */
    public static Actor slideAnchor;
    /**
     * Handled once at the start of state 22: it clears bit 8 of the player's mode, sets the player
     * timer to 100 and is then set back to null.
     */
    public static Actor doorTarget;
    /**
     * Effect spawned in state 317 when the player meets a wall or floor. It is kept here so only
     * one is spawned, and it is removed when its animation ends.
     */
    public static Actor splashEffect;
    /**
     * Enemy picked by updateTargets for shots, grabs and hooks. takeHitFromEnemy also uses it as
     * the damage source, so it can be null there.
     */
    public static Actor targetEnemy;
    /**
     * Second slot filled by updateTargets alongside targetEnemy. isNearWeakTarget reads it to
     * block jumping and to open state 6.
     */
    private static Actor nearbyTarget;
    /**
     * Used only in state 203: while it lives, a bubble shows above it, and holding key mask 65568
     * moves it beside the player and clears this field.
     */
    public static Actor captiveTarget;
    /**
     * Reset to true on every ground tick outside state 43. State 295 sets it to false when the
     * player hits a wall.
     */
    public static boolean canSnapBack = true;
    /**
     * Set when the level-exit states 146 and 147 run. The default state handler checks it so
     * moveOnGround cannot pull the player out of the exit.
     */
    public static boolean exitingLevel = false;
    /**
     * -1 means nothing pending. During a fall (and only above limitY when limitY is set), 0
     * switches to state 29 at dropX and 1 switches to state 315 on slideAnchor.
     */
    public static int pendingAction = -1;
    /**
     * Horizontal speed for states 149 and 157. 0 in state 149 means the default of 1024 toward the
     * facing side. State 149 clears it when its animation ends.
     */
    public static int jumpSpeed;
    public static int auxValue;
    /**
     * If non-zero, x is set to this value when pendingAction 0 fires.
     */
    public static int dropX;
    /**
     * 0 means no limit. Otherwise states 29 and 315 hold until y passes below it, then switch to
     * 28 or 318.
     */
    public static int limitY;
    /**
     * Read once in state 90: 1 launches right at 4096, 2 launches left at -4096, then it is reset
     * to 0.
     */
    public static int jumpDirection = 0;
    /**
     * In state 317, decides each tick whether bubble type 1 is shown 60 units above the player or
     * removed.
     */
    public static boolean showBubble = false;
    /**
     * When true, updateOnFoot returns before any timer, physics or state code runs, so hurtTicks
     * and mode timers also stop.
     */
    public static boolean isFrozen = false;
    /**
     * Together with stunTimer, this makes applyDamage ignore hits and isStunned report true.
     */
    public static boolean invincible = false;
    /**
     * applyDamage sets 10 after a hit that does not kill. States 267 to 271 set it to 100 or 0, so
     * the player cannot be hurt during the approach.
     */
    public static int stunTimer = 0;
    /**
     * Damage taken from a non-kind-61 source, indexed by GameScreen.difficulty. Only values 0 to 2
     * are in range.
     */
    static final int[] hitDamage = {5, 10, 15};
    // rows: state, frame threshold, key mask (one column per combo step)
    private static int[] stateTableA = {67, 68, 69, 112, 6, 5, 100, 100, 65568, 65568, 65568, 65568};
    /**
     * Same three-row layout as the table above, with four columns per row. Here 112 chains to 113
     * from frame 9, 113 to 114 from frame 5, and 114 to 115 from frame 5. All steps need key mask
     * 65568.
     */
    private static int[] stateTableB = {112, 113, 114, 115, 9, 5, 5, 100, 65568, 65568, 65568, 65568};
    /**
     * Set by checkComboTable when the current frame has reached the chain threshold. The attack
     * handler then switches to nextState right away instead of waiting for the animation to end.
     */
    private boolean chainFlag = false;
    /**
     * Movement mode with no physics: each tick, velocity is zeroed and the player moves one
     * 20-unit tile toward the first matching key mask.
     */
    public static boolean freeMove = false;
    /**
     * Index 1 holds current health. applyDamage, setHealth, capHealth and isDead all work on that
     * element.
     */
    public static int[] healthValues;
    /**
     * landAfterJump compares y with this value to fire event 21 after a fall of at least 20 tiles.
     */
    public static int fallStartY;
    /**
     * Counts consecutive ticks in which velY had to be capped at 5120. It resets to 0 on any tick
     * under the cap.
     */
    private static int overSpeedFrames;
    /**
     * Ticks spent in run state 12. startRun zeroes it only when entering state 12. A ledge hop
     * needs more than 2 ticks and the skid into state 11 needs at least 4.
     */
    private static int runTicks;
    /**
     * This flag and the ones below it are cleared at the start of every updateOnFoot. The state
     * handlers and moveOnGround set them, and the tail of updateOnFoot acts on them, so none
     * carries over to the next tick.
     */
    private static boolean canGrabEdge;
    private static boolean canJump;
    private static boolean edgeFlag;
    private static boolean slopeFlag;
    public static boolean attackFlag;
    private static boolean canHangLedge;
    private static boolean canDropDown;
    private static boolean canWallJump;
    private static boolean canGrabVine;
    /**
     * The tail of updateOnFoot consumes it once: it settles the player, faces launchFacingLeft,
     * starts state 148 and returns.
     */
    public static boolean launchPending;
    public static boolean launchFacingLeft;
    public static boolean extraFlag;
    /**
     * Cleared on every tick of run state 12 and set in state 90.
     */
    public static boolean wasBlocked;
    /**
     * While true, the tail blocks jumps and attacks, and the vehicle code skips steering.
     */
    public static boolean mustAttack;
    /**
     * Rope swing step: 8 scaled by MathUtil.turnUnits / 360. throwHook uses the same scaling for a
     * goal's params[2].
     */
    private int swingStep = 8 * MathUtil.turnUnits / 360;
    /**
     * Rope angle from the player to the hook point, first taken from MathUtil.angleOf(-dx, dy).
     * applySwingPosition and the rope drawing then read it, and updateSwing steps it.
     */
    private int aimAngle = 0;
    /**
     * Offset from the hitBox origin to the goal, measured in throwHook. ropeDx is forced to 1 when
     * zero, because the slope division in throwHook divides by it.
     */
    private int ropeDx = 0;
    private int ropeDy = 0;
    /**
     * Rope length from the hook point. updateSwing shortens it by pullSpeed >> 8 per tick while
     * reeling in and lengthens it while lowering.
     */
    private int aimDist = 0;
    /**
     * Per-tick advance of the rope tip during the throw. Over ropeFrames ticks these steps carry
     * the tip along a straight line to the goal.
     */
    private int ropeStepX = 0;
    private int ropeStepY = 0;
    /**
     * Throw countdown, loaded with the total frame delay of the throw animation. updateHookThrow
     * decrements it and lands the rope when it reaches 0.
     */
    private int ropeFrames = 0;
    /**
     * Reel and pull speed in 256ths of a unit per tick. The default 5120 gives 20 units per tick
     * after >> 8. Goals can override it.
     */
    private int pullSpeed = 5120;
    /**
     * Swing direction in phase 1 of a type 1 or 2 hook point. It flips each time the angle reaches
     * an edge of swingRange.
     */
    private boolean swingLeft = facingLeft;
    /**
     * Object the rope is attached to. updateHookThrow and updateSwing pick it again every tick and
     * clear it on release.
     */
    public static Actor currentTarget = null;
    /**
     * End points of the drawn rope. The start follows the player's hitBox or position and the end
     * follows the tip or the target centre.
     */
    private int ropeEndX = 0;
    private int ropeEndY = 0;
    private int ropeStartX = 0;
    private int ropeStartY = 0;
    /**
     * Half-width of the swing around MathUtil.upperAngle in phase 1. For type 1 it shrinks by 1
     * each tick until the swing settles.
     */
    private int swingRange = 0;
    /**
     * Hook swing stage for point types 1 and 2: 0 reels in toward the top angle, 1 swings between
     * the range edges, 2 hangs straight in state 293.
     */
    private int swingPhase = 0;
    public static final int[] descendingSteps = {15, 10, 5};
    public static final int[] descendingStepsAlt = {15, 10, 5};
    /**
     * Selected power. The code tests the values 1, 2, 4 and 8, and selectPower accepts a non-zero
     * value only if that bit is set in unlockFlags.
     */
    public static int actionMode;
    /**
     * Bitmask of unlocked powers. Bit 4 enables the hook throw and hook targeting. State 295
     * checks bit 8 before selecting power 8.
     */
    public static int unlockFlags;
    /**
     * Aim animation frame. updateAim cycles it, and both shots fire only when it is above 3,
     * dealing damage * aimFrame / 6.
     */
    public int aimFrame = 0;
    /**
     * Ticks spent on the current aim frame. updateAim compares it with the frame delay before
     * moving to the next frame.
     */
    private int aimTick = 0;
    /**
     * Aim point at the target's centre, 10 units above its middle. updateAim refreshes it on each
     * frame step, and the shot effects spawn there.
     */
    public int aimX = 0;
    public int aimY = 0;

    PlayerActor() {
    }

    PlayerActor(short[] data) {
        super(data);
    }

    /**
     * Enters fall state 43 with gravity 1536 and the given vertical speed. It also moves y down 10
     * and clears liftTarget, so a carried player leaves the lift at once.
     */
    public final void startFall(int velY) {
        setAnimation(43, 32);
        y += 10;
        this.velY = velY;
        accelY = 1536;
        liftTarget = null;
    }

    /**
     * Applies a hit whose source is the current targetEnemy. Same result rules as takeHit.
     */
    public static boolean takeHitFromEnemy() {
        return takeHit(targetEnemy);
    }

    /**
     * Returns false only while hurtTicks is running or the player is stunned. Otherwise it returns
     * true even when the player is already dead and no damage is applied.
     */
    public static boolean takeHit(Actor source) {
        if (Actor.hurtTicks != 0 || isStunned()) {
            return false;
        }
        if (!isDead()) {
            // Kind 61 sources deal their animation index as damage, cut to a third in state 6:
            // index 9 deals 9, or 3 in state 6. Other sources use hitDamage by difficulty.
            if (source != null && source.kind == 61) {
                int damage = source.getAnimIndex();
                if (GameScreen.player.state == 6) {
                    damage /= 3;
                }
                // applyDamage can still ignore the hit during attack states.
                applyDamage(damage);
            } else {
                applyDamage(hitDamage[GameScreen.difficulty]);
            }
        }
        return true;
    }

    /**
     * Consults table A first and table B only if A returns false. When a next state is already
     * queued, A returns true at index 0, so B is checked only while nothing is queued.
     */
    private void updateCombo() {
        if (checkComboTable(stateTableA, true)) {
            return;
        }
        if (checkComboTable(stateTableB, false)) {
            return;
        }
    }

    /**
     * The table is three rows of `columns` entries: states, frame thresholds, key masks. Only
     * indexes 0 to columns-2 are tried, and 0 to columns-3 when limited. Example with table A: in
     * state 67 at frame 3 with 65568 held, index 0 matches. The threshold is 6, so chainFlag stays
     * false and nextState becomes 68. The next tick a state is queued, so index 0 is used directly
     * and frame 6 sets chainFlag. If the press first comes at frame 6 or later, nothing is queued
     * and the attack handler falls back to moveOnGround.
     */
    private boolean checkComboTable(int[] table, boolean limited) {
        int columns = table.length / 3;
        for (int index = 0; index < columns - 1; ++index) {
            if (limited && index >= columns - 2) {
                return false;
            }
            // The state and key test applies only before a state is queued. After that the first
            // index decides, whatever the current state.
            if (nextState == -1) {
                if (state != table[index] || !GameScreen.isHeld(table[index + columns * 2])) {
                    continue;
                }
            }
            chainFlag = false;
            if (frame >= table[index + columns]) {
                chainFlag = true;
            }
            if (nextState == -1 && !chainFlag) {
                nextState = table[index + 1];
            }
            return true;
        }
        return false;
    }

    /**
     * Probes the tile just past the facing edge, 5 units out, at the row 10 units below the top.
     * The grab needs a tile of 19 or higher there, empty space above it, and four empty rows in
     * the player's own column. The player then snaps to the tile edge, one unit above the tile
     * top. Example facing right with bounds {_,33,97,_}: col = 102/20 = 5, row = 43/20 = 2, so x =
     * 100 and y = 39. The test is skipped right after state 61.
     */
    private boolean grabNearEdge() {
        int row = (bounds[1] + 10) / 20;
        int col = facingLeft ? (bounds[0] - 5) / 20 : (bounds[2] + 5) / 20;
        int backCol = facingLeft ? col + 1 : col - 1;
        int tile = tileAt(col, row);
        if (tile >= 19 && previousState != 61 && tileAt(col, row - 1) <= 0 && tileAt(backCol, row) <= 0 && tileAt(backCol, row - 1) <= 0 && tileAt(backCol, row + 1) <= 0 && tileAt(backCol, row + 2) <= 0) {
            x = facingLeft ? col * 20 + 20 : col * 20;
            y = row * 20 - 1;
            setAnimation(60);
            return true;
        }
        return false;
    }

    /**
     * Same test as grabNearEdge but 20 units further out. When facing right it adds one more
     * column, so bounds[2] 97 gives col 117/20 + 1 = 6 and x = 120. Tile 21 only snaps the
     * position. Any other tile clears keys, enters state 61 and sets waitTicks to 10, which state
     * 61 counts down.
     */
    private boolean grabFarEdge() {
        int row = (bounds[1] + 10) / 20;
        int col = facingLeft ? (bounds[0] - 20) / 20 : (bounds[2] + 20) / 20 + 1;
        int backCol = facingLeft ? col + 1 : col - 1;
        int tile = tileAt(col, row);
        if (tile >= 19 && tileAt(col, row - 1) <= 0 && tileAt(backCol, row) <= 0 && tileAt(backCol, row - 1) <= 0 && tileAt(backCol, row + 1) <= 0 && tileAt(backCol, row + 2) <= 0) {
            x = facingLeft ? col * 20 + 20 : col * 20;
            y = row * 20 - 1;
            if (tile != 21) {
                GameScreen.clearKeyState();
                setAnimation(61);
                waitTicks = 10;
            }
            return true;
        }
        return false;
    }

    /**
     * Turns the player to face back over a ledge and snaps x to the tile edge before state 63.
     * Walking right onto a lower-left tile of 19 with nothing below faces left at x / 20 * 20.
     * Walking left faces right one tile further on.
     */
    private boolean tryLowerOffEdge() {
        if (velX > 0 && Actor.lowerLeftTile == 19 && Actor.tileBelow == 0) {
            facingLeft = true;
            x = x / 20 * 20;
        } else if (velX < 0 && Actor.lowerRightTile == 19 && Actor.tileBelow == 0) {
            facingLeft = false;
            x = x / 20 * 20 + 20;
        } else {
            // Standing still on tile 19 with key mask 33024 pressed faces toward an open lower
            // side. If both sides are open, the right-side test runs last and leaves facingLeft
            // true. Then x = x / 20 * 20, plus 20 when facing left: x 47 facing left gives 60.
            if (velX != 0 || Actor.tileBelow != 19 || !GameScreen.isPressed(33024)) {
                return false;
            }
            if (Actor.lowerLeftTile == 0) {
                facingLeft = false;
            }
            if (Actor.lowerRightTile == 0) {
                facingLeft = true;
            }
            x = x / 20 * 20 + (facingLeft ? 20 : 0);
        }
        // Motion is zeroed so the hanging states start from rest.
        accelY = 0;
        velY = 0;
        velX = 0;
        setAnimation(63, 16385);
        return true;
    }

    /**
     * True only with power 1 or 2 selected and the player in one of the attack or finisher states
     * listed. It reads GameScreen.player, not an instance.
     */
    public static boolean isUsingWeapon() {
        if (actionMode != 1 && actionMode != 2) {
            return false;
        }
        switch (GameScreen.player.state) {
        case 67:
        case 68:
        case 69:
        case 81:
        case 112:
        case 113:
        case 114:
        case 115:
        case 183:
        case 184:
        case 216:
        case 217:
        case 286:
        case 287: {
            return true;
        }
        }
        return false;
    }

    /**
     * States counted as airborne. throwHook uses this to choose the air throw pose 292 instead of
     * picking a pose from the slope.
     */
    public static boolean isAirborneState(int animState) {
        switch (animState) {
        case 18:
        case 19:
        case 20:
        case 22:
        case 23:
        case 24:
        case 25:
        case 35:
        case 36:
        case 43:
        case 150:
        case 157:
        case 165:
        case 233:
        case 242:
        case 243:
        case 263:
        case 264:
        case 265:
        case 266: {
            return true;
        }
        }
        return false;
    }

    /**
     * Standing states. Reaching any of them clears Actor.liftJumpY in updateOnFoot.
     */
    public static boolean isStandingState(int animState) {
        switch (animState) {
        case 0:
        case 1:
        case 7:
        case 11:
        case 12:
        case 26:
        case 79: {
            return true;
        }
        }
        return false;
    }

    /**
     * True for the table B chain states 112 to 115. applyDamage ignores hits in these states.
     */
    public final boolean isAttackState() {
        if (state != 112 && state != 113) {
            if (state != 114 && state != 115) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides the argument to updateTiles each tick. Every state up to 43 counts, plus the listed
     * higher states.
     */
    private boolean collidesInState() {
        if (state <= 43 || state == 150 || state >= 67 && state <= 69 || state == 199 || state == 216 || state == 217 || state == 298 || state >= 259 && state <= 266 || state == 20 || state == 49 || state == 243) {
            return true;
        }
        return false;
    }

    public final void snapToLift() {
        snapToTarget(liftTarget);
    }

    /**
     * Centres the player on a kind 43 actor in state 1 or 4. Java binds + tighter than >>, so (a +
     * b) >> 1 is the midpoint of hitBox [0],[2] and [1],[3]. The rect is refreshed first so the
     * centre is current.
     */
    public final void snapToTarget(Actor other) {
        if (other != null && other.kind == 43 && (other.state == 1 || other.state == 4)) {
            other.updateRect();
            x = other.hitBox[0] + other.hitBox[2] >> 1;
            y = other.hitBox[1] + other.hitBox[3] >> 1;
        }
    }

    public final void updateOnFoot() {
        // With a second player present, the tick is skipped unless GameScreen.player has flag
        // 0x200.
        if (GameScreen.player2 != null && (GameScreen.player.flags & 0x200) == 0) {
            return;
        }
        // Key masks are tried in order 4112, 8256, 16388, 33024, so only one tile step happens per
        // tick. The return skips health, timers and collision entirely.
        if (freeMove) {
            velY = 0;
            velX = 0;
            if (GameScreen.isHeld(4112) || GameScreen.isPressed(4112)) {
                x -= 20;
            } else if (GameScreen.isHeld(8256) || GameScreen.isPressed(8256)) {
                x += 20;
            } else if (GameScreen.isHeld(16388) || GameScreen.isPressed(16388)) {
                y -= 20;
            } else if (GameScreen.isHeld(33024) || GameScreen.isPressed(33024)) {
                y += 20;
            }
            return;
        }
        if (isFrozen) {
            return;
        }
        // The companion is synced before any movement, so it follows the player's position from
        // the previous tick.
        if (GameScreen.companion != null) {
            GameScreen.companion.syncToPlayer();
        }
        // Mode bits 0x100 and 0x10 alternate. While 0x100 is set, params[1] counts down (paused
        // under a low ceiling unless the player's mode has bit 8) and is clamped at 0. A value of
        // 120 or more flips the bits to 0x10.
        if ((mode & 0x100) != 0) {
            if (params[1] >= 120) {
                mode &= ~0x100;
                mode |= 0x10;
            }
            if (!Actor.lowCeiling || (GameScreen.player.mode & 8) != 0) {
                params[1]--;
            }
            if (params[1] <= 0) {
                params[1] = 0;
            }
        }
        // On the first tick params[0] is at or below 0, so it is reloaded to 3000 and then reduced
        // by MathUtil.tickStep each tick. When it runs out, the bits flip back to 0x100. At a
        // tickStep of 30, the 0x10 phase lasts 100 ticks.
        if ((mode & 0x10) != 0) {
            if (params[0] <= 0) {
                params[0] = 3000;
            }
            params[0] -= MathUtil.tickStep;
            if (params[0] <= 0) {
                mode &= ~0x10;
                mode |= 0x100;
            }
        }
        // The lift-jump height is forgotten once the player drops below it or reaches a standing
        // state.
        if (Actor.liftJumpY != 0 && y > Actor.liftJumpY || isStandingState(state)) {
            Actor.liftJumpY = 0;
        }
        // Counts down the window set by applyDamage (8 ticks) during which takeHit ignores hits.
        if (Actor.hurtTicks > 0) {
            Actor.hurtTicks--;
        }
        // Forces the death state every tick while health is 0. The state 50 handler then takes
        // over.
        if (isDead()) {
            setAnimation(50);
        }
        // Caps falling speed at 5120, which is 20 units per tick after >> 8.
        if (velY > 5120) {
            velY = 5120;
            overSpeedFrames++;
        } else {
            overSpeedFrames = 0;
        }
        // While GameScreen.flashTimer runs, bit 1 is added to any mode above 1. Once it stops, a
        // mode of 0 or 1 is raised to 2.
        if (GameScreen.flashTimer > 0) {
            if (mode > 1) {
                mode |= 1;
            }
        } else if (mode <= 1) {
            mode = 2;
        }
        // Refreshes the tile probes (tileBelow, tileBody, tileLeft and others) that every handler
        // below reads, with collision on or off by state.
        updateTiles(collidesInState());
        canGrabEdge = false;
        canJump = false;
        edgeFlag = false;
        slopeFlag = false;
        attackFlag = false;
        canHangLedge = false;
        canDropDown = false;
        canWallJump = false;
        canGrabVine = false;
        // A cancelled combo outside states 183, 184 and 311 ends here. The struck enemy is zeroed
        // and removed so it does not linger in the finisher pose.
        if (GameScreen.comboCancelled && state != 183 && state != 184 && state != 311) {
            GameScreen.cancelCombo();
            Actor.snapCamera();
            if (Actor.struckEnemy != null) {
                Actor.struckEnemy.health = 0;
                Actor.removeActor(Actor.struckEnemy);
                Actor.struckEnemy = null;
            }
        }
        if (Actor.struckEnemy != null && Actor.struckEnemy.isBeaten()) {
            Actor.struckEnemy = null;
        }
        // Targets are refreshed before the state switch, so handlers and the tail see this tick's
        // targetEnemy and hook target.
        updateTargets();
        if (state != 43) {
            canSnapBack = true;
        }
        // Three exits from the switch. A plain break runs the ground follow-up block after the
        // switch and then the tail. "break stateUpdate" skips the follow-up but still runs the
        // tail (hooking, jumping, edge grabs, the deadly-tile check). "return" skips both.
        stateUpdate: {
            switch (state) {
            case 0:
                Actor.snapCamera();
                break;
            case 1:
            case 7:
            case 11:
            case 26:
            case 79:
                break;
            // Landing state. The rope link and all motion are cleared. Key masks 16388, 2 or 8
            // start the jump windup 21, taking facing from 2 or 8. Key mask 94324 hands control
            // back to moveOnGround.
            case 5:
                Actor.snapCamera();
                rope = null;
                velX = 0;
                velY = 0;
                accelY = 0;
                if (GameScreen.isHeld(16388) || GameScreen.isHeld(2) || GameScreen.isHeld(8)) {
                    if (GameScreen.isHeld(2)) {
                        facingLeft = true;
                    } else if (GameScreen.isHeld(8)) {
                        facingLeft = false;
                    }
                    setAnimation(21);
                    held = null;
                }
                if (GameScreen.isPressed(94324)) {
                    held = null;
                    moveOnGround();
                    break stateUpdate;
                }
                if (isAnimEnd()) {
                    held = null;
                    // A body tile above 12 means low headroom, so the player ends in crouch 79
                    // instead of standing state 0.
                    setAnimation(Actor.tileBody > 12 ? 79 : 0);
                }
                break stateUpdate;
            // Frozen at the last frame with flag 0x40 set. The state ends once key mask 16388 is
            // no longer pressed. The return skips the tail, so no jump or hook starts from here.
            case 6:
                if (isAnimEnd()) {
                    velY = 0;
                    velX = 0;
                    accelY = 0;
                    accelX = 0;
                    flags |= 0x40;
                }
                if (!GameScreen.isPressed(16388)) {
                    setAnimation(0);
                }
                return;
            case 8:
                // frame 1 and frameTick 0 hold for a single tick, so the sound plays once per run
                // of the animation.
                if (frame == 1 && frameTick == 0) {
                    GameScreen.playSoundDefault(11);
                }
                accelY = 0;
                velY = 0;
                // Pushed 1280 against the facing direction, with gravity off. At the end
                // moveOnGround takes over, or idleOrWalk when it returns false.
                velX = facingLeft ? 1280 : -1280;
                if (isAnimEnd()) {
                    flags |= 0x40;
                    if (!moveOnGround()) {
                        idleOrWalk();
                    }
                }
                Actor.resolveTileCollision(this);
                break stateUpdate;
            // Dash opposite to facing, entered from moveOnGround with velX ±4096. Halving each
            // tick gives 4096, 2048, 1024 and so on, so the dash fades within a few ticks.
            case 9:
            case 10: {
                velX /= 2;
                velY = 0;
                accelY = 0;
                if (held != null) {
                    held.facingLeft = facingLeft;
                    held.x = x;
                    held.y = y;
                }
                // The dash moves away from the facing side, so the tile on the back side is the
                // one that stops it.
                int behindTile = facingLeft ? Actor.tileRight : Actor.tileLeft;
                if (behindTile >= 19) {
                    velX = 0;
                }
                // At the end the carried object is released, tiles are probed without collision,
                // and the player falls when nothing supports it and no lift holds it.
                if (isAnimEnd()) {
                    holdCounter = 0;
                    removeBubble();
                    detachHeld();
                    setAnimation(1);
                    updateTiles(false);
                    if (!isSupported() && liftTarget == null) {
                        startFall(0);
                    }
                }
                // After states 0 or 54, one extra tile update runs with velY at 1 and then velY is
                // set back to 0.
                if (previousState == 0 || previousState == 54) {
                    velY = 1;
                    updateTiles(true);
                    velY = 0;
                }
                Actor.resolveTileCollision(this);
                break stateUpdate;
            }
            // Run state. runTicks grows by one each tick, and a running player with an empty body
            // tile can turn a blocked front tile into a climb or a hop.
            case 12: {
                wasBlocked = false;
                runTicks++;
                if (velX != 0 && Actor.tileBody == 0) {
                    int ledgeHeight = facingLeft ? Actor.ledgeLeft : Actor.ledgeRight;
                    int frontTile = facingLeft ? Actor.tileLeft : Actor.tileRight;
                    // tryLedgeGrab moves the player one tile forward and up to the ledge top, then
                    // state 74 finishes the climb. The return skips the tail for this tick.
                    if (tryLedgeGrab()) {
                        accelX = 0;
                        velX = 0;
                        y = bounds[1];
                        x += facingLeft ? -20 : 20;
                        setAnimation(74);
                        return;
                    }
                    // A front tile of 19 to 23 picks a climb by ledge height: 1, 2 or 3 selects
                    // states 107, 108 or 109, which later raise y by that many tiles.
                    if (frontTile >= 19 && frontTile < 24) {
                        if (ledgeHeight == 1) {
                            velX = 0;
                            velY = 0;
                            setAnimation(107);
                            break stateUpdate;
                        }
                        if (ledgeHeight == 2) {
                            velX = 0;
                            velY = 0;
                            setAnimation(108);
                            break stateUpdate;
                        }
                        if (ledgeHeight == 3) {
                            velX = 0;
                            velY = 0;
                            setAnimation(109);
                            break stateUpdate;
                        }
                        // With no ledge height, a press after more than 2 run ticks first tries
                        // grabNearEdge. If that fails, it starts state 33 straight up at -4096.
                        if (runTicks > 2 && isJumpPressed()) {
                            if (grabNearEdge()) {
                                accelY = 0;
                                velY = 0;
                                velX = 0;
                                break stateUpdate;
                            }
                            setAnimation(33);
                            velX = 0;
                            velY = -4096;
                            break stateUpdate;
                        }
                    }
                }
                Actor.snapCamera();
                break;
            }
            // Falling states. Each tick they re-enable wall jump, edge grab, ledge hang and vine
            // grab for the tail, then check for landing before gravity is restored.
            case 16:
            case 35:
            case 43:
            case 150:
            case 252:
                Actor.resolveTileCollision(this);
                canWallJump = true;
                canGrabEdge = true;
                canHangLedge = true;
                canGrabVine = true;
                if (state == 43 && isAgainstWall()) {
                    accelX = 0;
                    velX = 0;
                }
                if (actionMode == 4) {
                    attackFlag = true;
                }
                if (state == 43 && isAnimEnd()) {
                    flags |= 0x40;
                }
                // A feet tile of 3 leads to state 147 when below a kind 51 fallPlatform's bottom,
                // or below liftJumpY with no platform, or with neither set. The handler then ends
                // either way.
                if (Actor.tileFeet == 3) {
                    if (fallPlatform != null && fallPlatform.kind == 51 && y > fallPlatform.bounds[3] || Actor.liftJumpY > 0 && y > Actor.liftJumpY && fallPlatform == null
                            || fallPlatform == null && Actor.liftJumpY == 0) {
                        setAnimation(147);
                        Actor.liftJumpY = 0;
                    }
                    break stateUpdate;
                }
                // Landing needs a solid tile (12 or more) or tile 5 below or next below. Tile 4 is
                // also accepted and makes landAfterJump start the slide state 102.
                if (Actor.tileBelow >= 12 && Actor.tileFeet >= 12 && Actor.tileFeet != 23 || Actor.tileBelow >= 12 || Actor.tileBelowNext >= 12 || Actor.tileBelow == 5 || Actor.tileBelowNext == 5
                        || Actor.tileBelow == 4 || Actor.tileBelowNext == 4) {
                    landAfterJump(Actor.tileBelow == 4 || Actor.tileBelowNext == 4);
                    break stateUpdate;
                }
                accelY = 1536;
                // A pending drop fires only while the player is still above limitY, or at once
                // when no limit is set. It replaces the fall with a fixed 1536 descent and no
                // gravity.
                if (pendingAction != -1 && (limitY != 0 && y < limitY || limitY == 0)) {
                    if (pendingAction == 0) {
                        setAnimation(29, 32);
                    } else if (pendingAction == 1) {
                        x = slideAnchor != null ? slideAnchor.bounds[0] : x;
                        updateRect();
                        setAnimation(315);
                        if (slideAnchor != null) {
                            facingLeft = slideAnchor.facingLeft;
                            if (facingLeft) {
                                x = slideAnchor.bounds[2];
                            } else {
                                x = slideAnchor.bounds[0];
                            }
                        }
                    }
                    velX = 0;
                    if (dropX != 0 && pendingAction == 0) {
                        x = dropX;
                    }
                    velY = 1536;
                    accelY = 0;
                } else if (isAgainstWall() && (GameScreen.isPressed(2) || GameScreen.isHeld(2) || GameScreen.isPressed(8) || GameScreen.isHeld(8) || GameScreen.isPressed(16388) || GameScreen.isHeld(16388))) {
                    if (canWallJump && wallJumpRequest != 0 && !Actor.wallJumpLocked && (!facingLeft ? Actor.tileRight == 20 : Actor.tileLeft == 20)) {
                        wallJumpRequest = 0;
                        accelY = 0;
                        accelX = 0;
                        velY = 0;
                        velX = 0;
                        if (facingLeft) {
                            // Snaps to the wall: facing left, x = bounds[0] / 20 * 20 + 1. Facing
                            // right, x = bounds[2] / 20 * 20 + 19, so bounds[2] 57 gives 59. The
                            // request is consumed so one press gives one cling.
                            x = bounds[0] / 20 * 20 + 1;
                        } else {
                            x = bounds[2] / 20 * 20 + 20 - 1;
                        }
                        // The effect actor is placed at the player, motionless, and added to the
                        // scene. State 101 then waits for its animation before leaping away.
                        spawn(8, GameScreen.EFFECTS, 17, 201);
                        Actor.lastSpawned.facingLeft = facingLeft;
                        Actor.lastSpawned.fixedX = x << 8;
                        Actor.lastSpawned.fixedY = y << 8;
                        Actor.lastSpawned.x = x;
                        Actor.lastSpawned.y = y;
                        Actor.lastSpawned.accelY = 0;
                        Actor.lastSpawned.accelX = 0;
                        Actor.lastSpawned.velY = 0;
                        Actor.lastSpawned.velX = 0;
                        Actor.lastSpawned.updateRect();
                        Actor.lastSpawned.flags = 512;
                        GameScreen.addObject(Actor.lastSpawned);
                        setAnimation(101);
                        break stateUpdate;
                    }
                    // Without a wall jump, horizontal speed against the wall is cut to ±512, so
                    // the player slides down instead of sticking.
                    if (velX != 0) {
                        velX = velX > 0 ? 512 : -512;
                    }
                }
                // When a non-looping fall animation ends, it switches to the falling loop 35.
                if (state != 43 && state != 150 && state != 35 && state != 29 && state != 252 && isAnimEnd()) {
                    setAnimation(35);
                }
                break stateUpdate;
            // Crouch before a diagonal leap. At the end it launches state 18 at ±2048 horizontally
            // and -5120 vertically.
            case 17:
                velY = 0;
                velX = 0;
                if (isAnimEnd()) {
                    setAnimation(18);
                    velX = facingLeft ? -2048 : 2048;
                    velY = -5120;
                }
                break stateUpdate;
            // Falls through on purpose: 22 and 18, 19, 23, 36 enable wall jump, and from 20 down
            // all cases share the edge, vine and launch code below.
            case 22:
                if (doorTarget != null) {
                    GameScreen.player.mode &= ~8;
                    GameScreen.player.timer = 100;
                    doorTarget = null;
                }
            case 18:
            case 19:
            case 23:
            case 36:
                canWallJump = true;
            case 20:
            case 24:
            case 25:
            case 157:
            case 215:
                canGrabEdge = true;
                canHangLedge = true;
                canGrabVine = true;
                if (actionMode == 4) {
                    attackFlag = true;
                }
                accelY = 1536;
                if (state == 22 && isAnimEnd()) {
                    flags |= 0x40;
                }
                // The launch impulse is applied once, on frame 1 tick 0, except for 19 and 23.
                // State 215 instead fires while velY is 0. State 20 and 215 move away from the
                // facing side, 36 and the default toward it, 25 at ±1024, 24 straight up. Vertical
                // speed is -5120, or -2560 on a kind 51 lift, or -6656 for 215.
                if (frame == 1 && frameTick == 0 && state != 19 && state != 23 || state == 215 && velY == 0) {
                    if (state == 20) {
                        velX = facingLeft ? 2048 : -2048;
                    } else if (state == 25) {
                        velX = facingLeft ? 1024 : -1024;
                    } else if (state == 36) {
                        velX = facingLeft ? -2048 : 2048;
                    } else if (state == 24) {
                        velX = 0;
                    } else if (state == 215) {
                        velX = facingLeft ? 2048 : -2048;
                    } else {
                        velX = facingLeft ? -2048 : 2048;
                    }
                    if (state != 20 && state != 36) {
                        if (state == 215) {
                            velY = -6656;
                        } else if (liftTarget != null && liftTarget.kind == 51) {
                            velY = -2560;
                        } else {
                            velY = -5120;
                        }
                    } else {
                        velY = -5120;
                    }
                }
                // Same wall jump as the falling states, but state 215 may rebound off tile 20
                // behind it and flips facing first. The snap measures one tile in from the edge:
                // bounds[0] 47 facing left gives (67 / 20) * 20 + 1 = 61.
                if (isAgainstWall()) {
                    if ((canWallJump && wallJumpRequest != 0 && (!facingLeft ? Actor.tileRight == 20 : Actor.tileLeft == 20)
                            || state == 215 && (facingLeft ? Actor.tileRight == 20 : Actor.tileLeft == 20)) && !Actor.wallJumpLocked) {
                        wallJumpRequest = 0;
                        accelY = 0;
                        accelX = 0;
                        velY = 0;
                        velX = 0;
                        if (state == 215) {
                            facingLeft = !facingLeft;
                        }
                        if (facingLeft) {
                            x = (bounds[0] + 20) / 20 * 20 + 1;
                        } else {
                            x = (bounds[2] - 20) / 20 * 20 + 20 - 1;
                        }
                        spawn(8, GameScreen.EFFECTS, 17, 201);
                        Actor.lastSpawned.facingLeft = facingLeft;
                        Actor.lastSpawned.fixedX = x << 8;
                        Actor.lastSpawned.fixedY = y << 8;
                        Actor.lastSpawned.x = x;
                        Actor.lastSpawned.y = y;
                        Actor.lastSpawned.accelY = 0;
                        Actor.lastSpawned.accelX = 0;
                        Actor.lastSpawned.velY = 0;
                        Actor.lastSpawned.velX = 0;
                        Actor.lastSpawned.updateRect();
                        Actor.lastSpawned.flags = 512;
                        GameScreen.addObject(Actor.lastSpawned);
                        setAnimation(101);
                        break stateUpdate;
                    }
                    // States 25 and 19 only slow to ±512 along the wall.
                    if (state == 25 || state == 15 || state == 19) {
                        velX = velX > 0 ? 512 : -512;
                    }
                }
                checkHeadWall();
                // Landing is tested only while descending. A falling state 215 that finds no floor
                // becomes a fall with facing flipped back.
                if (velY > 0) {
                    if (Actor.tileBelow >= 12 && Actor.tileFeet >= 12 && Actor.tileFeet != 23 || Actor.tileBelow >= 12 || Actor.tileBelowNext >= 12 || Actor.tileBelow == 5 || Actor.tileBelowNext == 5) {
                        landAfterJump(false);
                    } else if (state == 215) {
                        startFall(0);
                        facingLeft = !facingLeft;
                    }
                }
                // States 215 and 22 keep their own motion when the animation ends. The others turn
                // into a plain fall.
                if (isAnimEnd() && state != 215 && state != 22) {
                    startFall(0);
                    updateTiles(true);
                }
                // Apex test: velY is still negative but the next gravity step reaches zero. With
                // velY -1000 and accelY 1536 the sum is 536, so state 22 turns into 23.
                if (state == 22 && velY < 0 && velY + accelY >= 0) {
                    setAnimation(23);
                }
                Actor.resolveTileCollision(this);
                break stateUpdate;
            // Jump windup. 233 launches at once, 21 after its animation. A kind 51 lift halves the
            // rise to -2560, and a small kind 43 lift halves the forward speed to ±1024.
            case 21:
            case 233:
                velY = 0;
                velX = 0;
                if (isAnimEnd() || state == 233) {
                    setAnimation(22);
                    if (liftTarget != null && liftTarget.kind == 51) {
                        velY = -2560;
                    } else {
                        velY = -5120;
                    }
                    if (liftTarget != null && liftTarget.kind == 43 && liftTarget.isSmall()) {
                        velX = facingLeft ? -1024 : 1024;
                    } else {
                        velX = facingLeft ? -2048 : 2048;
                    }
                }
                Actor.resolveTileCollision(this);
                break stateUpdate;
            // Held state. Losing the parent turns it into a fall.
            case 27:
                if (parent == null) {
                    startFall(0);
                }
                break stateUpdate;
            // Hanging still. Holding key mask 33024 drops off, and velY is 0 at that point, so the
            // fall starts from rest.
            case 28:
            case 318:
                accelY = 0;
                accelX = 0;
                velY = 0;
                velX = 0;
                if (GameScreen.isHeld(33024)) {
                    startFall(velY);
                }
                break stateUpdate;
            // With a limitY set, the state waits until y passes below it and then switches to 28
            // or 318. Without one, it falls as soon as no drop is pending.
            case 29:
            case 315:
                if (limitY != 0) {
                    if (y > limitY) {
                        if (state == 315) {
                            setAnimation(318);
                        } else {
                            setAnimation(28);
                        }
                    }
                    break stateUpdate;
                }
                if (pendingAction == -1) {
                    startFall(velY);
                }
                break stateUpdate;
            // Ground-bound action state. It falls if support is lost, stops at walls, and at the
            // end returns to crouch 79 (if it came from 79) or to standing.
            case 32:
                Actor.resolveTileCollision(this);
                if (!Actor.onGround && liftTarget == null) {
                    canJump = false;
                    startFall(0);
                    break stateUpdate;
                }
                if (velX != 0) {
                    updateTiles(true);
                }
                if (isAgainstWall() && velX != 0) {
                    velX = 0;
                }
                if (isAnimEnd()) {
                    velX = 0;
                    setAnimation(previousState == 79 ? 79 : 0);
                    // probeTiles checks the head space at the new spot. A body tile above 12 means
                    // the player cannot stand and goes back to crouch 79.
                    if (state == 0) {
                        probeTiles();
                        if (Actor.tileBody > 12) {
                            setAnimation(79);
                        }
                    }
                }
                break stateUpdate;
            // Rising with weaker gravity (512). A ledge grab moves the player just past the facing
            // edge by 10 and starts climb state 74.
            case 33: {
                canGrabEdge = true;
                accelY = 512;
                if (tryLedgeGrab()) {
                    accelY = 0;
                    velY = 0;
                    accelX = 0;
                    velX = 0;
                    y = bounds[1];
                    x = facingLeft ? bounds[0] - 10 : bounds[2] + 10;
                    setAnimation(74);
                    return;
                }
                // Holding the facing direction while rising keeps the hang option. At animation
                // end, rows `row` and `row - 1` are checked, because row -= step subtracts 0 and
                // then 1.
                if ((facingLeft ? GameScreen.isPressed(4112) : GameScreen.isPressed(8256)) && velY < 0) {
                    canHangLedge = true;
                    if (isAnimEnd()) {
                        boolean found = false;
                        int row = (bounds[1] + 10) / 20;
                        int col = facingLeft ? (bounds[0] - 5) / 20 : (bounds[2] + 5) / 20;
                        int backCol = facingLeft ? col + 1 : col - 1;
                        for (int step = 0; step < 2; step++) {
                            row -= step;
                            if (tileAt(col, row) >= 19 && tileAt(col, row - 1) <= 0 && tileAt(backCol, row) <= 0 && tileAt(backCol, row - 1) <= 0) {
                                found = true;
                                break;
                            }
                        }
                        if (found && grabNearEdge()) {
                            accelY = 0;
                            velY = 0;
                            velX = 0;
                        }
                    }
                    break stateUpdate;
                }
                // Without the hold, the rise ends in state 34 sliding at 1536, and a wall kick is
                // allowed right away.
                canHangLedge = false;
                velX = 0;
                velY = 1536;
                setAnimation(34, 36);
                tryWallKick();
                break stateUpdate;
            }
            // Wall-slide state. The player falls once the facing tile is no longer 20 and hands
            // over to moveOnGround on a floor tile (19 or more, or 5).
            case 34:
                tryWallKick();
                if ((facingLeft ? Actor.tileLeft : Actor.tileRight) != 20) {
                    startFall(0);
                }
                if (Actor.tileBelow < 19 && Actor.tileBelow != 5) {
                    break stateUpdate;
                }
                moveOnGround();
                break stateUpdate;
            // Unless a kind 10 parent in state 32 holds the player, body tile 5 is required.
            // Without it the player falls from the bottom edge. With it, y is centred in its tile
            // row: top 47 gives 40 + 10 = 50.
            case 37:
                if (parent == null || parent.kind != 10 || parent.state != 32) {
                    if (Actor.tileBody != 5) {
                        y = bounds[3];
                        setAnimation(43);
                        break stateUpdate;
                    }
                    y = bounds[1] / 20 * 20 + 10;
                }
                velX = 0;
                // Pressing toward the facing side restarts state 37 and moves ±1536, but only when
                // isOpenBeside finds a tile below 12 beyond that side.
                if ((facingLeft ? GameScreen.isPressed(4112) : GameScreen.isPressed(8256)) && isOpenBeside(facingLeft)) {
                    setAnimation(37);
                    velX = facingLeft ? -1536 : 1536;
                    break stateUpdate;
                }
                if (facingLeft ? GameScreen.isHeld(8256) : GameScreen.isPressed(4112)) {
                    facingLeft = !facingLeft;
                    break stateUpdate;
                }
                if (isAnimEnd()) {
                    setAnimation(38);
                }
                break stateUpdate;
            // Holding on a kind 10 parent in state 32: key mask 16388, or the side key toward the
            // facing, jumps off one tile higher into state 23 at +2560 vertical, with ±4096
            // sideways if a side key was used.
            case 38:
                velX = 0;
                if (parent != null && parent.kind == 10 && parent.state == 32) {
                    if (GameScreen.isPressed(16388) || (facingLeft ? GameScreen.isPressed(2) : GameScreen.isPressed(8))) {
                        removeBubble();
                        y -= 20;
                        GameScreen.player.setAnimation(23);
                        GameScreen.player.velY = 2560;
                        if (GameScreen.isPressed(2) || GameScreen.isPressed(8)) {
                            if (facingLeft) {
                                GameScreen.player.velX = -4096;
                            } else {
                                GameScreen.player.velX = 4096;
                            }
                        }
                        canJump = true;
                    }
                } else {
                    // Elsewhere body tile 5 is required. Pressing key mask 16388 probes the tile
                    // above by shifting y for one probeTiles call. An empty tile starts climb-out
                    // state 54.
                    if (Actor.tileBody != 5) {
                        y = bounds[3];
                        setAnimation(43);
                        break stateUpdate;
                    }
                    y = bounds[1] / 20 * 20 + 10;
                    if (GameScreen.isPressed(16388)) {
                        removeBubble();
                        y -= 20;
                        probeTiles();
                        y += 20;
                        if (Actor.tileBody == 0) {
                            setAnimation(54, 8);
                        }
                    }
                }
                // Key mask 33024 probes one tile below the same way. If it is empty, the player
                // leaves from the bottom edge plus 10 into fall state 43.
                if (GameScreen.isPressed(33024)) {
                    y += 20;
                    probeTiles();
                    y -= 20;
                    if (Actor.tileBody == 0) {
                        y = bounds[3] + 10;
                        setAnimation(43);
                    }
                    break stateUpdate;
                }
                if (facingLeft ? GameScreen.isPressed(4112) : GameScreen.isPressed(8256)) {
                    setAnimation(37);
                    break stateUpdate;
                }
                if (facingLeft ? GameScreen.isHeld(8256) : GameScreen.isPressed(4112)) {
                    facingLeft = !facingLeft;
                }
                break stateUpdate;
            // Motion stops after frame 9. At the end the player stands and settle runs. The return
            // skips the tail.
            case 49:
                if (frame > 9) {
                    velY = 0;
                    velX = 0;
                }
                if (isAnimEnd()) {
                    setAnimation(0);
                    settle();
                }
                return;
            // Death state. On its first tick health is driven to 0 through applyDamage(999), the
            // held object is dropped and sound 18 plays. After that, velX is quartered each tick.
            case 50:
            case 241:
                if (frame == 1 && frameTick == 0) {
                    applyDamage(999);
                    held = null;
                    GameScreen.playSoundDefault(18);
                }
                velX >>= 2;
                velY = 0;
                accelY = 0;
                // A kind 51 lift passes on its horizontal speed and a kind 43 lift sets y.
                // liftTarget is then cleared so this happens only once.
                if (liftTarget != null) {
                    if (liftTarget.kind == 51) {
                        velX += liftTarget.velX;
                    } else if (liftTarget.kind == 43) {
                        y = liftTarget.y;
                    }
                    liftTarget = null;
                }
                // Event 12 is sent when the animation ends. The return keeps the tail from acting
                // on a dead player.
                if (isAnimEnd()) {
                    GameScreen.handleEvent(12);
                }
                return;
            // Climb-out: at the end the player is raised one tile and settles standing.
            case 54:
                if (isAnimEnd()) {
                    y -= 20;
                    settle();
                    setAnimation(0);
                }
                break stateUpdate;
            case 56:
                velY = 0;
                velX = 0;
                // At the end the next state depends on key mask 127999: 65 if it is pressed, 59 if
                // not.
                if (isAnimEnd()) {
                    if (GameScreen.isPressed(127999)) {
                        setAnimation(65);
                    } else {
                        setAnimation(59);
                    }
                }
                break stateUpdate;
            // These states are left to other code. Here they only reach the tail.
            case 59:
            case 65:
            case 82:
            case 83:
            case 84:
            case 85:
            case 164:
            case 211:
            case 297:
            case 326:
            case 371:
                break stateUpdate;
            case 60:
                // Entered from a near grab (previous state not 63), it turns straight into pull-up
                // 62. After lowering from 63, it waits for key mask 16388 or the inward side key.
                // canDropDown lets the tail drop the player on key mask 33024.
                if (previousState != 63 || GameScreen.isPressed(16388) || facingLeft && GameScreen.isPressed(4114) || !facingLeft && GameScreen.isPressed(8264)) {
                    setAnimation(62);
                }
                canDropDown = true;
                break stateUpdate;
            case 61:
            case 203:
                velX = 0;
                velY = 0;
                // State 61 lets go when waitTicks (10 from grabFarEdge) runs out, when the waist
                // tile ahead drops below 12 with no lift, or on key mask 33024. State 203 lets go
                // only on 33024. A kind 43 lift blocks letting go in both. Dropping moves y down
                // by the body height.
                if ((state != 203 && (--waitTicks == 0 || tileAt((x + (facingLeft ? -10 : 10)) / 20, (y + 10) / 20) < 12 && liftTarget == null)
                        || GameScreen.isHeld(33024)) && (liftTarget == null || liftTarget != null && liftTarget.kind != 43)) {
                    detachHeld();
                    removeBubble();
                    y += bounds[3] - bounds[1];
                    startFall(0);
                }
                if (state == 203) {
                    if (captiveTarget != null && !captiveTarget.isBeaten()) {
                        setBubble(8, captiveTarget.x, y - 115);
                        if (GameScreen.isHeld(65568)) {
                            removeBubble();
                            setAnimation(204);
                            captiveTarget.x = facingLeft ? x + 10 : x - 10;
                            captiveTarget = null;
                        }
                    } else {
                        removeBubble();
                    }
                }
                // The pull-up needs key mask 16388 or the side key toward the facing. It releases
                // the held object and starts 62.
                if (!GameScreen.isHeld(16388) && (!facingLeft || !GameScreen.isHeld(4114)) && (facingLeft || !GameScreen.isHeld(8264))) {
                    break stateUpdate;
                }
                detachHeld();
                removeBubble();
                setAnimation(62);
                break stateUpdate;
            case 62:
                // At the end the player steps 10 forward and stands, or crouches in state 79 when
                // the body tile is above 12.
                if (isAnimEnd()) {
                    x += facingLeft ? -10 : 10;
                    setAnimation(Actor.tileBody > 12 ? 79 : 0, 9);
                }
                break stateUpdate;
            case 63:
                if (isAnimEnd()) {
                    setAnimation(60);
                }
                break stateUpdate;
            // Attack chain states. updateAttackStep applies the lunge, and a lost floor without a
            // lift turns into a fall that skips the tail.
            case 67:
            case 68:
            case 69:
            case 112:
            case 113:
            case 114:
            case 115:
                updateAttackStep();
                if (velX != 0 && isAgainstWall()) {
                    velX = 0;
                }
                if (!Actor.onGround && liftTarget == null) {
                    startFall(0);
                    return;
                }
                attackFlag = false;
                // Finisher: holding 65568 in 67 or 68, on foot, against a kind 11 enemy with
                // params[0] 2 and health at or below Actor.finishHealthTable for the difficulty.
                // It queues 183 or 184 with even odds instead of the next chain step.
                if (GameScreen.isHeld(65568) && (state == 67 || state == 68) && liftTarget == null && Actor.struckEnemy != null && Actor.struckEnemy.kind == 11
                        && Actor.struckEnemy.params[0] == 2 && Actor.struckEnemy.health <= Actor.finishHealthTable[GameScreen.difficulty]) {
                    chainFlag = false;
                    if (nextState == -1) {
                        nextState = Math.abs(MathUtil.rng.nextInt()) % 2;
                        switch (nextState) {
                        case 0:
                            nextState = 183;
                            break;
                        case 1:
                            nextState = 184;
                            break;
                        default:
                            break;
                        }
                    }
                } else {
                    updateCombo();
                    if (GameScreen.companion != null) {
                        GameScreen.companion.syncAttack();
                    }
                }
                if (chainFlag || isAnimEnd()) {
                    // On a kind 51 lift, a queued chain into 112 waits for the animation end and
                    // is then dropped.
                    if (nextState == 112 && liftTarget != null && liftTarget.kind == 51) {
                        if (!isAnimEnd()) {
                            break stateUpdate;
                        }
                        nextState = -1;
                    }
                    chainFlag = false;
                    // && binds tighter than ||, so a queued 184 or 205 always stops the combo and
                    // motion, while 183 needs a struck enemy with health. A dead struck enemy
                    // cancels the queue.
                    if (Actor.struckEnemy != null && Actor.struckEnemy.health > 0 && nextState == 183 || nextState == 184 || nextState == 205) {
                        GameScreen.stopCombo();
                        velX = 0;
                        velY = 0;
                    } else if (Actor.struckEnemy != null && Actor.struckEnemy.health <= 0) {
                        nextState = -1;
                    }
                    // Either the queued state starts or control goes to moveOnGround.
                    if (nextState != -1) {
                        setAnimation(nextState);
                        nextState = -1;
                    } else {
                        moveOnGround();
                    }
                }
                // The sound call runs on each tick the frame is 2.
                if (frame == 2) {
                    GameScreen.playSoundDefault(10);
                }
                break stateUpdate;
            // At the end of the climb the player moves 40 forward and falls onto whatever is
            // there. The return skips the tail.
            case 74:
                if (isAnimEnd()) {
                    x += facingLeft ? -40 : 40;
                    startFall(0);
                }
                return;
            case 78:
            case 80:
                if (isAnimEnd()) {
                    if (state == 78) {
                        setAnimation(79);
                    } else {
                        setAnimation(1);
                    }
                }
                break stateUpdate;
            case 86:
                if (isAnimEnd()) {
                    setAnimation(326);
                }
                break stateUpdate;
            // Selects power 1 each tick, keeps a bubble 40 above the top edge, holds still, and
            // sets flag 0x40 once the animation ends.
            case 89:
                selectPower(1);
                setBubble(8, x, bounds[1] - 40);
                velY = 0;
                velX = 0;
                accelY = 0;
                accelX = 0;
                if (isAnimEnd()) {
                    flags |= 0x40;
                }
                break stateUpdate;
            // Launch point. A set jumpDirection throws the player into state 157 at ±4096 and
            // -768, facing the launch way. Without it, the state ends in a fall unless a tile of
            // 20 or more is below.
            case 90:
                bubble = null;
                velY = 0;
                removeBubble();
                GameScreen.clearKeyState();
                wasBlocked = true;
                if (jumpDirection != 0) {
                    if (jumpDirection == 1) {
                        velX = 4096;
                        facingLeft = false;
                    } else if (jumpDirection == 2) {
                        velX = -4096;
                        facingLeft = true;
                    }
                    velY = -768;
                    setAnimation(157);
                    jumpDirection = 0;
                    break stateUpdate;
                }
                if (isAnimEnd()) {
                    if (Actor.tileBelow < 20 && Actor.tileBelowNext < 20) {
                        startFall(0);
                    } else {
                        setAnimation(0);
                        settle();
                    }
                }
                break stateUpdate;
            case 91:
                velY = 0;
                velX = 0;
                accelY = 0;
                accelX = 0;
                if (isAnimEnd()) {
                    setAnimation(0);
                }
                return;
            // Wall cling. At the end facing flips and the player leaps away at ±2048 and -5120
            // into state 36. If the body tile is 20, the leap is replaced by a plain fall.
            case 92:
            case 101:
                accelY = 0;
                accelX = 0;
                velY = 0;
                velX = 0;
                if (isAnimEnd()) {
                    facingLeft = !facingLeft;
                    velX = facingLeft ? -2048 : 2048;
                    velY = Actor.tileBody == 20 ? 0 : -5120;
                    if (velY == 0) {
                        startFall(0);
                    } else {
                        setAnimation(36, 36);
                    }
                }
                break stateUpdate;
            // Slide landing entered with waitTicks 18. While the count runs and tile 4 lies below,
            // side key masks start slide state 332 and the up or inward keys start state 17.
            // Otherwise the player falls 21 units further.
            case 102:
                if (Actor.onGround) {
                    moveOnGround();
                    break stateUpdate;
                }
                if (waitTicks-- > 0 && Actor.tileBelow == 4) {
                    if (GameScreen.isPressed(4112)) {
                        facingLeft = true;
                        setAnimation(332);
                        break stateUpdate;
                    }
                    if (GameScreen.isPressed(8256)) {
                        facingLeft = false;
                        setAnimation(332);
                        break stateUpdate;
                    }
                    if (!GameScreen.isHeld(16388) && (!facingLeft || !GameScreen.isHeld(2)) && (facingLeft || !GameScreen.isHeld(8))) {
                        break stateUpdate;
                    }
                    setAnimation(17);
                    break stateUpdate;
                }
                startFall(0);
                y += 21;
                break stateUpdate;
            // Climb of 1 to 3 tiles: state - 107 + 1 tiles up, then one tile forward. State 108
            // raises y by 40 and moves x by 20.
            case 107:
            case 108:
            case 109:
                if (isAnimEnd()) {
                    probeTiles();
                    y -= (state - 107 + 1) * 20;
                    x += !facingLeft ? 20 : -20;
                    setAnimation(0, 9);
                }
                break stateUpdate;
            case 110:
                if (isAnimEnd()) {
                    flags |= 0x40;
                }
                break stateUpdate;
            case 122:
                if (isAnimEnd()) {
                    setAnimation(53, 1032);
                }
                break stateUpdate;
            // Walks into the exit at ±2048 until the animation ends or the side tile is no longer
            // 3. Then it drops one tile and starts state 147.
            case 146:
                velX = facingLeft ? -2048 : 2048;
                if (!isAnimEnd() && (!facingLeft || Actor.tileLeft == 3) && (facingLeft || Actor.tileRight == 3)) {
                    break stateUpdate;
                }
                y += 20;
                setAnimation(147);
                exitingLevel = true;
                break stateUpdate;
            case 147:
                accelY = 0;
                accelX = 0;
                velY = 0;
                velX = 0;
                // Level exit. The respawn point becomes the checkpoint only when
                // GameScreen.isMusicDone, otherwise -1. Progress is saved after leaving, and the
                // return skips the rest of the tick.
                if (isAnimEnd()) {
                    if (state == 145) {
                        y += 20;
                    }
                    exitingLevel = true;
                    if (GameScreen.isMusicDone()) {
                        GameScreen.respawnPoint = GameScreen.checkpoint;
                    } else {
                        GameScreen.respawnPoint = -1;
                    }
                    GameScreen.playSoundDefault(18);
                    GameScreen.leaveLevel(true);
                    GameScreen.savedState = GameScreen.saveProgress(GameScreen.saveData, 32);
                    return;
                }
                break stateUpdate;
            // Launch rise at -5120 each tick, then state 149 carries the player sideways with
            // gravity and ends in landing state 150.
            case 148:
                velY = -5120;
                if (isAnimEnd()) {
                    setAnimation(149);
                }
                break stateUpdate;
            case 149:
                if (jumpSpeed != 0) {
                    velX = jumpSpeed;
                } else {
                    velX = facingLeft ? -1024 : 1024;
                }
                accelY = 1536;
                if (isAnimEnd()) {
                    jumpSpeed = 0;
                    velX = 0;
                    setAnimation(150);
                }
                break stateUpdate;
            case 152:
                velX = facingLeft ? -1024 : 1024;
                if (isAnimEnd()) {
                    setAnimation(0);
                }
                return;
            // Stands still, then at the end leaves at jumpSpeed into state 157. The return skips
            // the tail.
            case 156:
                accelY = 0;
                accelX = 0;
                velY = 0;
                velX = 0;
                if (isAnimEnd()) {
                    velX = jumpSpeed;
                    velY = 0;
                    setAnimation(157);
                }
                return;
            case 165:
                accelY = 1536;
                if (isAnimEnd()) {
                    startFall(0);
                }
                break stateUpdate;
            // Finisher 183 places the struck enemy 30 units in front in state 106 and adds the
            // score. The state and height checks make this run only once. It then falls through
            // into the shared ending.
            case 183:
                if (Actor.struckEnemy != null && Actor.struckEnemy.state != 106 && Math.abs(Actor.struckEnemy.y - y) < 20) {
                    Actor.struckEnemy.setAnimation(106);
                    GameScreen.addScore(0, scoreValue);
                    Actor.struckEnemy.stopMotion();
                    if (facingLeft) {
                        Actor.struckEnemy.x = x - 30;
                    } else {
                        Actor.struckEnemy.x = x + 30;
                    }
                    Actor.struckEnemy.y = y;
                }
            case 184:
            case 205:
                // 184 does the same at 35 units with enemy state 107. 183 also passes through here
                // but fails the state test.
                if (state == 184 && Actor.struckEnemy != null && Actor.struckEnemy.state != 107 && Math.abs(Actor.struckEnemy.y - y) < 20) {
                    Actor.struckEnemy.setAnimation(107);
                    GameScreen.addScore(0, scoreValue);
                    Actor.struckEnemy.stopMotion();
                    if (facingLeft) {
                        Actor.struckEnemy.x = x - 35;
                    } else {
                        Actor.struckEnemy.x = x + 35;
                    }
                    Actor.struckEnemy.y = y;
                }
                velX = 0;
                velY = 0;
                // The finisher ends when the animation ends or the struck enemy is gone. The combo
                // is cancelled and the enemy is zeroed and removed.
                if (!isAnimEnd() && Actor.struckEnemy != null) {
                    break stateUpdate;
                }
                GameScreen.cancelCombo();
                Actor.snapCamera();
                setAnimation(0);
                if (Actor.struckEnemy != null) {
                    Actor.struckEnemy.health = 0;
                    Actor.removeActor(Actor.struckEnemy);
                    Actor.struckEnemy = null;
                }
                break stateUpdate;
            // Crawl state. It falls without support, restarts with argument 4 against a wall,
            // moves at ±2560 on key masks 4112 or 8256, and stops into crouch 79 when 12368 is not
            // pressed.
            case 199:
                if (!Actor.onGround && liftTarget == null) {
                    canJump = false;
                    startFall(0);
                    break stateUpdate;
                }
                if (isAgainstWall() && velX != 0) {
                    velX = 0;
                    setAnimation(state, 4);
                }
                if (GameScreen.isPressed(4112)) {
                    if (facingLeft) {
                        velX = -2560;
                    } else {
                        facingLeft = true;
                    }
                    Actor.resolveTileCollision(this);
                    break stateUpdate;
                }
                if (GameScreen.isPressed(8256)) {
                    if (!facingLeft) {
                        velX = 2560;
                    } else {
                        facingLeft = false;
                    }
                    Actor.resolveTileCollision(this);
                    break stateUpdate;
                }
                if (!GameScreen.isPressed(12368)) {
                    velX = 0;
                    setAnimation(79);
                }
                break stateUpdate;
            case 204:
                if (isAnimEnd()) {
                    setAnimation(203);
                }
                return;
            // Mounting a lift. y follows the lift every tick: its y for kind 66 in states 11 or
            // 12, one unit below its top otherwise. With no lift left, the player falls.
            case 209:
                if (liftTarget != null) {
                    if (liftTarget.kind == 66 && (liftTarget.state == 11 || liftTarget.state == 12)) {
                        y = liftTarget.y;
                    } else {
                        y = liftTarget.bounds[1] + 1;
                    }
                    if (frame == sprite.frameCount(state) - 1 && liftTarget.kind == 60) {
                        x = liftTarget.x;
                        setAnimation(0);
                    }
                    // At the end x is centred on the lift. A kind 66 lift in state 12 moves the
                    // player on to 228 when its params[0] is above 0, otherwise to 358.
                    if (isAnimEnd()) {
                        if (liftTarget.kind == 66 && (liftTarget.state == 11 || liftTarget.state == 12)) {
                            x = liftTarget.x;
                        } else {
                            x = liftTarget.bounds[0] + liftTarget.bounds[2] >> 1;
                        }
                        if (liftTarget != null && liftTarget.kind == 66 && liftTarget.state == 12) {
                            if (liftTarget.params[0] > 0) {
                                GameScreen.player.setAnimation(228);
                                return;
                            }
                            GameScreen.player.setAnimation(358);
                            return;
                        }
                        setAnimation(0);
                        return;
                    }
                } else {
                    startFall(0);
                }
                return;
            case 214:
                velY = -768;
                if (isAnimEnd()) {
                    velY = 0;
                    setAnimation(215);
                }
                return;
            // Dash: ±5120 only on frames 2 and 3. Any non-empty tile on the facing side turns it
            // into a fall. At the end half the speed carries into state 217.
            case 216:
                if (frame >= 2 && frame <= 3) {
                    velX = facingLeft ? -5120 : 5120;
                } else {
                    velX = 0;
                }
                if (facingLeft && Actor.tileLeft != 0 || !facingLeft && Actor.tileRight != 0) {
                    startFall(0);
                }
                if (isAnimEnd()) {
                    velX >>= 1;
                    setAnimation(217);
                    flags |= 0x40;
                }
                return;
            case 217:
                if (frame == 0) {
                    accelY = 1536;
                }
                // Same deadly-ground test as the tail. On ground or tile 5 the landing zeroes
                // motion and clears flag 0x40. Deadly ground sets health to 0 and starts death.
                if (Actor.tileBelow != 2 && Actor.tileBody != 2 && !isInDeadlyTile() || liftTarget != null) {
                    if (Actor.onGround || Actor.tileBelow == 5) {
                        Actor.landedFlag = true;
                        updateTiles(true);
                        flags &= ~0x40;
                        velY = 0;
                        velX = 0;
                        accelY = 0;
                        accelX = 0;
                    }
                    if (isAnimEnd()) {
                        setAnimation(0);
                    }
                    return;
                }
                velY = 0;
                accelY = 0;
                setHealth(0);
                setAnimation(50);
                return;
            case 225:
                return;
            case 228:
            case 358:
                accelY = 0;
                velY = 0;
                accelX = 0;
                velX = 0;
                // Holding on a lift. Key mask 16388, or a side key toward the facing, leaps off
                // (state 235) only when there is no parent or the player faces away from it.
                // Otherwise side keys just turn.
                if (!GameScreen.isPressed(16388) && (!GameScreen.player.facingLeft || !GameScreen.isPressed(2)) && (GameScreen.player.facingLeft || !GameScreen.isPressed(8))) {
                    if (GameScreen.isHeld(4112)) {
                        facingLeft = true;
                    } else if (GameScreen.isHeld(8256)) {
                        facingLeft = false;
                    }
                } else if (GameScreen.player.parent == null || GameScreen.player.facingLeft != GameScreen.player.parent.x < GameScreen.player.x) {
                    GameScreen.player.setAnimation(235);
                    GameScreen.player.parent = null;
                    removeBubble();
                }
                // State 228 drops off into 252 at its end and always skips the tail, while 358
                // does reach the tail.
                if (isAnimEnd() && state == 228) {
                    startFall(0);
                    setAnimation(252);
                }
                if (state == 228) {
                    return;
                }
                break stateUpdate;
            case 235:
            case 238:
                // On frame 1 the leap toward a kind 66 or 51 parent is timed to take `steps`
                // ticks: velocity = (distance << 8) / steps. An 80-unit gap over 8 steps gives
                // 2560, which is 10 units a tick. Kind 51 uses 10 steps, halved to 5 within 60
                // units on either axis.
                if (frame == 1) {
                    if (GameScreen.player.parent != null && (GameScreen.player.parent.kind == 66 || GameScreen.player.parent.kind == 51)) {
                        int steps = 8;
                        if (GameScreen.player.parent.kind == 51) {
                            steps = 10;
                        }
                        if ((Math.abs(GameScreen.player.parent.x - x) < 60 || Math.abs(GameScreen.player.parent.y - y) < 60) && GameScreen.player.parent.kind == 51) {
                            steps >>= 1;
                        }
                        velX = (parent.x - x << 8) / steps;
                        velY = (parent.y - y << 8) / steps;
                    } else if (GameScreen.player.parent == null || GameScreen.player.parent != null && GameScreen.player.parent.kind != 66 && GameScreen.player.parent.kind != 51) {
                        velX = facingLeft ? -4864 : 4864;
                        velY = -6656;
                    }
                }
                if (GameScreen.player.parent != null && (GameScreen.player.parent.kind == 66 || GameScreen.player.parent.kind == 51)) {
                    if (isAnimEnd()) {
                        setAnimation(state == 235 ? 236 : 239);
                        return;
                    }
                } else {
                    checkHeadWall();
                    if (isAgainstWall()) {
                        accelX = 0;
                        velX = 0;
                        startFall(0);
                    }
                    if (isAnimEnd()) {
                        startFall(0);
                    }
                }
                return;
            case 236:
            case 239:
                // Riding toward a kind 51 parent in state 8, the player lets go once it reaches
                // the parent's height. Otherwise gravity is 512.
                if (GameScreen.player.parent != null && GameScreen.player.parent.kind == 51 && GameScreen.player.parent.state == 8) {
                    if (y <= GameScreen.player.parent.y) {
                        liftTarget = null;
                        startFall(0);
                        return;
                    }
                } else {
                    accelY = 512;
                }
                return;
            case 237:
            case 240:
                // Lift landing. On kind 66 in state 12 it goes on to 228 or 358 by params[0]. On
                // kind 51 the player is pushed 20 inward when its edge hangs past the lift.
                if (isAnimEnd()) {
                    if (liftTarget != null && liftTarget.kind == 66 && liftTarget.state == 12) {
                        if (liftTarget.params[0] > 0) {
                            GameScreen.player.setAnimation(228);
                        } else {
                            GameScreen.player.setAnimation(358);
                        }
                    } else {
                        if (liftTarget != null && liftTarget.kind == 51) {
                            if (!facingLeft) {
                                if (bounds[0] < liftTarget.bounds[0]) {
                                    x += 20;
                                }
                            } else if (bounds[2] > liftTarget.bounds[2]) {
                                x -= 20;
                            }
                        }
                        setAnimation(0);
                    }
                    velX = 0;
                    velY = 0;
                    if (liftTarget != null && liftTarget.kind != 51) {
                        x = liftTarget.x;
                    }
                }
                return;
            // Rising arc that turns into 243 at the apex and into a fall at 243's end. At a wall
            // the player stops sideways but keeps falling.
            case 242:
            case 243:
                accelY = 1536;
                if (state == 242 && velY >= 0) {
                    setAnimation(243);
                }
                if (state == 243 && isAnimEnd()) {
                    startFall(0);
                }
                checkHeadWall();
                if (isAgainstWall()) {
                    updateTiles(true);
                    accelX = 0;
                    velX = 0;
                }
                return;
            case 244:
                return;
            case 250:
                return;
            // At the end the player is moved by the sprite's offset for this frame (mirrored when
            // facing left) plus 10 down, then falls.
            case 257:
                if (isAnimEnd()) {
                    y += sprite.offsetY(state, frame) + 10;
                    x += facingLeft ? -sprite.offsetX(state, frame) : sprite.offsetX(state, frame);
                    startFall(0);
                }
                return;
            // Hanging pose. Key mask 16388 starts 259. Any side mask starts 261 facing that way,
            // left masks first. Key mask 33024 alone drops off 10 units lower.
            case 258:
                if (GameScreen.isHeld(16388)) {
                    setAnimation(259);
                    return;
                }
                if (!GameScreen.isHeld(2) && !GameScreen.isHeld(8) && !GameScreen.isHeld(4112) && !GameScreen.isHeld(8256)) {
                    if (GameScreen.isHeld(33024)) {
                        startFall(0);
                        y += 10;
                    }
                    return;
                }
                if (!GameScreen.isHeld(2) && !GameScreen.isHeld(4112)) {
                    if (GameScreen.isHeld(8) || GameScreen.isHeld(8256)) {
                        facingLeft = false;
                    }
                } else {
                    facingLeft = true;
                }
                setAnimation(261);
                return;
            case 259:
            case 261:
                // After the windup, 259 leaps straight up at -7680 into 263 and 261 leaps sideways
                // at ±3072 into 264.
                if (isAnimEnd()) {
                    if (state == 259) {
                        velX = 0;
                        velY = -7680;
                        setAnimation(263);
                        return;
                    }
                    if (state == 261) {
                        velX = facingLeft ? -3072 : 3072;
                        velY = -7680;
                        setAnimation(264);
                    }
                }
                return;
            case 260:
            case 262:
                if (GameScreen.isHeld(16388)) {
                    setAnimation(259);
                } else if (GameScreen.isHeld(2) || GameScreen.isHeld(8) || GameScreen.isHeld(4112) || GameScreen.isHeld(8256)) {
                    if (!GameScreen.isHeld(2) && !GameScreen.isHeld(4112)) {
                        if (GameScreen.isHeld(8) || GameScreen.isHeld(8256)) {
                            facingLeft = false;
                        }
                    } else {
                        facingLeft = true;
                    }
                    setAnimation(261);
                }
                if (isAnimEnd()) {
                    setAnimation(258);
                }
                return;
            // Leap arcs with heavy gravity (2560) that turn into the falling forms 265 and 266
            // once velY stops being negative. A wall stops the leap and starts a fall.
            case 263:
            case 264:
                canGrabVine = true;
                accelY = 2560;
                if (velY >= 0) {
                    if (state == 264) {
                        setAnimation(266);
                    } else if (state == 263) {
                        setAnimation(265);
                    }
                }
                checkHeadWall();
                if (isAgainstWall()) {
                    accelX = 0;
                    velX = 0;
                    startFall(0);
                }
                break stateUpdate;
            case 265:
            case 266:
                if (isAnimEnd()) {
                    startFall(0);
                }
                checkHeadWall();
                if (isAgainstWall()) {
                    accelX = 0;
                    velX = 0;
                    startFall(0);
                }
                break stateUpdate;
            // Approach state. stunTimer 100 blocks damage while the player walks at ±1024 toward
            // the target centre (bounds for kind 10, hitBox for kind 27). Within 4 units it snaps
            // on, faces right and starts 291 or 268.
            case 267:
                stunTimer = 100;
                if (target != null && (target.kind == 27 || target.kind == 10) || Actor.isForcedInteract()) {
                    if (!Actor.onGround) {
                        GameScreen.player.settle();
                    }
                    int centerX;
                    if (target.kind == 10) {
                        centerX = target.bounds[0] + target.bounds[2] >> 1;
                    } else {
                        centerX = target.hitBox[0] + target.hitBox[2] >> 1;
                    }
                    int dx = centerX - x;
                    if (Math.abs(dx) <= 4) {
                        x = centerX;
                        facingLeft = false;
                        if (target.kind == 10) {
                            setAnimation(291);
                        } else {
                            setAnimation(268);
                            target.setAnimation(1);
                        }
                    } else {
                        if (dx >= 0) {
                            facingLeft = false;
                            velX = 1024;
                            return;
                        }
                        facingLeft = true;
                        velX = -1024;
                    }
                } else {
                    stunTimer = 0;
                    setAnimation(0);
                }
                return;
            // Interaction with a kind 27 target, active from two frames before the end. The target
            // is sent to state 2 once, marked by timer -2, and the player is then held on the last
            // frame.
            case 268: {
                velX = 0;
                velY = 0;
                if ((isAnimEnd() || frame >= sprite.frameCount(state) - 2) && target != null && target.kind == 27) {
                    if ((bubble == null || GameScreen.player.bubble.state != 102) && target.state != 1) {
                        removeBubble();
                        setBubble(102, x, y - 115);
                    }
                    if (bubble != null) {
                        bubble.x = x;
                        bubble.y = y - 115;
                    }
                    if (target.state != 2 && timer != -2) {
                        target.setAnimation(2);
                        timer = -2;
                        return;
                    }
                    frame = sprite.frameCount(state) - 1;
                    frameTick = 0;
                    // A targetEnemy within 60 units horizontally swaps the bubble to type 8. A
                    // cancel press with no enemy in reach releases the target. Holding 65568 with
                    // one in reach brings the target to the player and starts state 270.
                    boolean inReach = false;
                    if (targetEnemy != null) {
                        inReach = Math.abs(targetEnemy.x - x) < 60;
                        if (inReach) {
                            if (bubble == null || GameScreen.player.bubble.state != 8) {
                                removeBubble();
                                setBubble(8, x, y - 115);
                            }
                        } else if (bubble != null && GameScreen.player.bubble.state == 8) {
                            removeBubble();
                        }
                    } else if (bubble != null && GameScreen.player.bubble.state == 8) {
                        removeBubble();
                    }
                    if (GameScreen.isCancelPressed() && (!inReach || targetEnemy == null)) {
                        target.setAnimation(1);
                        GameScreen.clearKeyState();
                        removeBubble();
                        return;
                    }
                    if (inReach && GameScreen.isHeld(65568) && targetEnemy != null) {
                        removeBubble();
                        target.x = x;
                        target.y = y;
                        target.setAnimation(3);
                        setAnimation(270);
                        GameScreen.playSoundDefault(13);
                    }
                }
                return;
            }
            case 269:
                stunTimer = 0;
                if (isAnimEnd() && target != null && target.kind == 27) {
                    setAnimation(0);
                    settle();
                    target.setAnimation(2);
                    target = null;
                }
                break stateUpdate;
            // Grab start. Without an enemy the player stands. Otherwise the enemy is held in state
            // 133, and at the end both move on, the player to 271 with holdCounter 10.
            case 270:
                stunTimer = 0;
                if (targetEnemy == null) {
                    setAnimation(0);
                    break stateUpdate;
                }
                if (targetEnemy.state != 133) {
                    targetEnemy.setAnimation(133);
                }
                if (isAnimEnd()) {
                    setAnimation(271);
                    targetEnemy.setAnimation(145);
                    holdCounter = 10;
                }
                return;
            case 271:
                stunTimer = 0;
                if (targetEnemy == null) {
                    setAnimation(0);
                    break stateUpdate;
                }
                if (targetEnemy.state != 134) {
                    targetEnemy.setAnimation(134);
                }
                if (bubble == null || GameScreen.player.bubble.state != 8) {
                    removeBubble();
                    setBubble(8, x, y - 115);
                }
                bubble.x = x;
                bubble.y = y - 115;
                // Struggle meter: +2 for each tick key mask 65568 is held, -1 on each even tick
                // otherwise. From 10, five held ticks reach 20 and beat the enemy. About 22 idle
                // ticks drop it below 0, and the enemy escapes facing the player.
                if (GameScreen.isHeld(65568)) {
                    holdCounter += 2;
                } else if (MathUtil.tickCount % 2 == 0) {
                    holdCounter--;
                }
                if (holdCounter < 0) {
                    holdCounter = 0;
                    removeBubble();
                    setAnimation(0);
                    targetEnemy.setAnimation(5);
                    targetEnemy.mode = 1;
                    targetEnemy.facePlayer();
                    return;
                }
                if (holdCounter >= 20) {
                    holdCounter = 0;
                    removeBubble();
                    flags &= ~0x40;
                    setAnimation(0);
                    targetEnemy.health = 0;
                    targetEnemy.setAnimation(135);
                    GameScreen.addScore(0, scoreValue);
                    GameScreen.countStat(3);
                }
                return;
            case 272:
            case 273:
            case 274:
            case 275:
            case 292:
                // A type 4 hook point whose rope has already landed (ropeFrames at or below 0)
                // goes straight to the swing logic. Otherwise the throw keeps flying.
                if (Actor.hookTarget != null && Actor.hookTarget.params[0] == 4 && ropeFrames <= 0) {
                    updateSwing();
                    return;
                }
                updateHookThrow();
                return;
            case 277:
            case 293:
                updateSwing();
                return;
            case 280:
                if (isAnimEnd()) {
                    setAnimation(38);
                }
                return;
            case 282:
                if (isAnimEnd()) {
                    setAnimation(38);
                }
                return;
            case 283:
                if (isAnimEnd()) {
                    setAnimation(0);
                }
                return;
            case 284:
                if (isAnimEnd()) {
                    flags |= 0x40;
                }
                break stateUpdate;
            case 286:
            case 287:
                if (!Actor.onGround && liftTarget == null) {
                    startFall(0);
                    return;
                }
                // Alternating strikes: holding 65568 queues the other of 286 and 287. When the
                // animation ends, the queued state starts or the player stands.
                if (GameScreen.isHeld(65568)) {
                    nextState = -1;
                    if (state == 286) {
                        nextState = 287;
                    } else if (state == 287) {
                        nextState = 286;
                    }
                }
                if (isAnimEnd()) {
                    if (nextState != -1) {
                        setAnimation(nextState);
                    } else {
                        setAnimation(0);
                    }
                    nextState = -1;
                }
                return;
            // Same interaction as state 268 but for a kind 10 target. Cancelling leaves through
            // 285 and clears the target. Holding 65568 with an enemy in reach starts 270.
            case 291: {
                velX = 0;
                velY = 0;
                if (!isAnimEnd() && frame < sprite.frameCount(state) - 2 || target == null || target.kind != 10) {
                    break stateUpdate;
                }
                frame = sprite.frameCount(state) - 1;
                frameTick = 0;
                if (bubble == null || GameScreen.player.bubble.state != 102) {
                    removeBubble();
                    setBubble(102, x, y - 115);
                }
                bubble.x = x;
                bubble.y = y - 115;
                boolean inReach = false;
                if (targetEnemy != null) {
                    inReach = Math.abs(targetEnemy.x - x) < 60;
                    if (inReach) {
                        if (bubble == null || GameScreen.player.bubble.state != 8) {
                            removeBubble();
                            setBubble(8, x, y - 115);
                        }
                    } else if (bubble != null && GameScreen.player.bubble.state == 8) {
                        removeBubble();
                    }
                } else if (bubble != null && GameScreen.player.bubble.state == 8) {
                    removeBubble();
                }
                if (GameScreen.isCancelPressed() && (!inReach || targetEnemy == null)) {
                    setAnimation(285);
                    target = null;
                    GameScreen.clearKeyState();
                    removeBubble();
                    break stateUpdate;
                }
                if (inReach && GameScreen.isHeld(65568) && targetEnemy != null) {
                    removeBubble();
                    target = null;
                    setAnimation(270);
                    GameScreen.playSoundDefault(13);
                }
                break stateUpdate;
            }
            case 294:
                return;
            // Aim stance. Power 8 is selected when unlocked, and sound 19 is called every tick.
            // With power 8 active the aim animates and 65568 fires a quick shot. Touching a wall
            // drops the player and makes it the active enemy on GameScreen.
            case 295:
                if ((unlockFlags & 8) != 0) {
                    selectPower(8);
                }
                GameScreen.playSoundDefault(19);
                if (actionMode == 8) {
                    updateAim();
                    if (GameScreen.isHeld(65568) && targetEnemy != null) {
                        fireQuickShot();
                    }
                }
                if (isAgainstWall()) {
                    liftTarget = null;
                    startFall(0);
                    canSnapBack = false;
                    GameScreen.activeEnemy = this;
                }
                return;
            // Hook pull on an enemy. The throw keeps updating until the hook target reaches state
            // 168.
            case 298:
                if (isAnimEnd()) {
                    flags |= 0x40;
                }
                if (Actor.hookTarget != null && Actor.hookTarget.state != 168) {
                    updateHookThrow();
                }
                break stateUpdate;
            case 299:
            case 300:
            case 301:
            case 302:
                if (isAnimEnd()) {
                    setAnimation(303);
                }
                return;
            case 303:
                // Aimed stance. Key mask 62430 cancels to standing. After the animation, the aim
                // keeps cycling and each tick with 65568 held fires an aimed shot.
                if (GameScreen.isPressed(62430)) {
                    setAnimation(0);
                    break stateUpdate;
                }
                if (isAnimEnd()) {
                    flags |= 0x40;
                    updateAim();
                    if (GameScreen.isHeld(65568)) {
                        fireAimedShot();
                    }
                }
                return;
            // After a shot pose the aim restarts from frame 0 in stance 295.
            case 304:
            case 305:
            case 306:
                if (isAnimEnd()) {
                    aimFrame = 0;
                    aimTick = 0;
                    setAnimation(295);
                }
                return;
            case 310:
                return;
            case 311:
            case 312:
                updateTiles(true);
                if (isAnimEnd()) {
                    velY = 0;
                    velX = 0;
                    moveOnGround();
                }
                return;
            case 313:
                return;
            // Slow descent with accelY 128, velY capped at 512 and side speed ±2560. Holding key
            // mask 16388 sets velY to -2048. Meeting a wall or floor spawns the splash once, and
            // its end leads to death state 50.
            case 317:
                accelY = 128;
                if (velY >= 512) {
                    velY = 512;
                }
                if (facingLeft) {
                    velX = -2560;
                } else {
                    velX = 2560;
                }
                if (GameScreen.isHeld(16388)) {
                    velY = -2048;
                }
                if (isAgainstWall() || Actor.tileBelow >= 12 || Actor.tileBelow == 5) {
                    velX = 0;
                    if (GameScreen.sprites[34] != null && splashEffect == null) {
                        splashEffect = Actor.spawnSprite(8, 34, 4, facingLeft, facingLeft ? bounds[0] : bounds[2], y, 300);
                    }
                    if (splashEffect != null && splashEffect.isAnimEnd()) {
                        GameScreen.removeObject(splashEffect);
                        splashEffect = null;
                        accelY = 0;
                        velY = 0;
                        setAnimation(50);
                    }
                }
                if (showBubble) {
                    setBubble(1, x, y - 60);
                    return;
                }
                removeBubble();
                return;
            // Slide at ±2560, stopped by side tiles of 12 or more. Floor hands over to
            // moveOnGround and leaving tile 4 starts a fall. Side keys restart the slide that way.
            // At the end it returns to state 102 with waitTicks 18.
            case 332:
                velX = facingLeft ? -2560 : 2560;
                if (Actor.tileLeft >= 12 && velX < 0) {
                    velX = 0;
                }
                if (Actor.tileRight >= 12 && velX > 0) {
                    velX = 0;
                }
                if (Actor.onGround) {
                    moveOnGround();
                    break stateUpdate;
                }
                if (Actor.tileBelow != 4) {
                    startFall(0);
                    break stateUpdate;
                }
                if (!GameScreen.isHeld(16388) && (!facingLeft || !GameScreen.isHeld(2)) && (facingLeft || !GameScreen.isHeld(8))) {
                    if (GameScreen.isPressed(4112)) {
                        facingLeft = true;
                        setAnimation(332);
                    } else if (GameScreen.isPressed(8256)) {
                        facingLeft = false;
                        setAnimation(332);
                    }
                    if (isAnimEnd()) {
                        accelY = 0;
                        accelX = 0;
                        velY = 0;
                        velX = 0;
                        waitTicks = 18;
                        setAnimation(102);
                    }
                    break stateUpdate;
                }
                setAnimation(17);
                break stateUpdate;
            // Steps toward the facing side, 3328 to the right or -1280 to the left. At the end
            // aimFrame is set to 4 so the shot counts (damage * 4 / 6). It fires from state 364,
            // so no pose is picked.
            case 357:
                velX = 3328;
                if (facingLeft) {
                    velX = -1280;
                }
                if (isAnimEnd()) {
                    velX = 0;
                    aimFrame = 4;
                    setAnimation(364);
                    fireAimedShot();
                }
                return;
            case 360: {
                // Prompt bubble 40 units to the facing side: type 9 on the right, type 106 on the
                // left. Holding the facing direction starts 357. At the end the player stands.
                int bubbleType = 9;
                int offsetX = 40;
                if (facingLeft) {
                    bubbleType = 106;
                    offsetX = -40;
                }
                setBubble(bubbleType, x + offsetX, y - 85);
                if (!facingLeft && GameScreen.isHeld(8256) || facingLeft && GameScreen.isHeld(4112)) {
                    removeBubble();
                    setAnimation(357);
                }
                if (isAnimEnd()) {
                    removeBubble();
                    setAnimation(0);
                }
                return;
            }
            case 370:
                if (isAnimEnd()) {
                    setAnimation(371);
                }
                break stateUpdate;
            // At the end the player goes on to state 376 if healthValues[1] is above 0. Otherwise
            // event 12 is sent.
            case 374:
                velY = 0;
                velX = 0;
                if (isAnimEnd()) {
                    if (healthValues[1] > 0) {
                        velY = 0;
                        velX = 0;
                        setAnimation(376);
                    } else {
                        GameScreen.handleEvent(12);
                    }
                }
                break stateUpdate;
            case 375:
                // Pushed back against the facing side at 1280, with tile collision applied each
                // tick, then the chain runs 376, 377 and a fall.
                velX = 1280;
                if (!facingLeft) {
                    velX = -1280;
                }
                if (isAnimEnd()) {
                    setAnimation(376);
                }
                Actor.resolveTileCollision(this);
                break stateUpdate;
            case 376:
                velY = 0;
                velX = 0;
                if (isAnimEnd()) {
                    setAnimation(377);
                }
                Actor.resolveTileCollision(this);
                break stateUpdate;
            case 377:
                if (isAnimEnd()) {
                    startFall(0);
                }
                Actor.resolveTileCollision(this);
                break stateUpdate;
            // Any other state returns to ground control when its animation ends, and falls if
            // moveOnGround fails. exitingLevel keeps an exit in progress from being overridden.
            default:
                if (isAnimEnd() && !exitingLevel && !moveOnGround() && !exitingLevel) {
                    startFall(0);
                }
                break stateUpdate;
            }
            // Ground follow-up for handlers that used a plain break. Solid tiles in the body and
            // below force crouch state 79.
            if (Actor.tileBody > 12 && Actor.tileBelow > 12) {
                setAnimation(79);
            } else {
                if (state == 79) {
                    velX = 0;
                    velY = 0;
                    // A crouching player pressing key mask 33024 probes one tile lower. Feet tile
                    // 20 or 5, nothing below, and an open tile (below 12) two columns ahead one
                    // row down start drop-through 257.
                    if (GameScreen.isPressed(33024) || GameScreen.isHeld(33024)) {
                        y += 20;
                        probeTiles();
                        y -= 20;
                        int col = facingLeft ? bounds[0] / 20 - 2 : bounds[2] / 20 + 2;
                        int row = bounds[3] / 20 + 1;
                        if ((Actor.tileFeet == 20 || Actor.tileFeet == 5) && Actor.tileBelow == 0 && tileAt(col, row) < 12) {
                            setAnimation(257, 8);
                        }
                    }
                }
                if (state == 11) {
                    // Skid state 11 keeps two thirds of its speed each tick: 2560, 1706, 1137 and
                    // so on.
                    velX = (velX << 1) / 3;
                }
                // Lowering off an edge takes priority. Otherwise a player against a wall gets one
                // tile update with velX at 1, and a failed moveOnGround turns into a fall.
                if (GameScreen.isPressed(33024) && tryLowerOffEdge()) {
                    held = null;
                } else {
                    if (isAgainstWall()) {
                        velX = 1;
                        updateTiles(true);
                        velX = 0;
                    }
                    if (!moveOnGround()) {
                        held = null;
                        canJump = false;
                        startFall(0);
                    }
                }
            }
        }
        // A held object in state 14 is let go outside dash state 9.
        if (state != 9 && held != null && held.state == 14) {
            held = null;
        }
        // This branch runs unless the player touches tile 2 or a deadly tile without a lift. The
        // final lines of the method handle that case by setting health to 0 and entering death
        // state 50.
        if (Actor.tileBelow != 2 && Actor.tileBody != 2 && !isInDeadlyTile() || liftTarget != null) {
            if (Actor.tileBody == 6 || Actor.tileBelow == 6) {
                onEvent(18, 0, 0, this);
            }
            // Hook throw on 65568, needing hook bit 4 in unlockFlags and a state other than 50. A
            // hook target wins unless targetEnemy stands on the same side per isSameSideAs.
            if (GameScreen.isHeld(65568) && (unlockFlags & 4) != 0 && state != 50) {
                if (Actor.hookTarget != null && (targetEnemy == null || targetEnemy != null && !isSameSideAs(targetEnemy))) {
                    if ((Actor.onGround || canHookInState(state)) && Actor.hookTarget.isVisible()) {
                        boolean canHook = true;
                        // Kind 72 type 1 needs the point within params[3] of the player's top
                        // edge. Type 4 needs a link id in params[4], footing, and a horizontal gap
                        // of at least twice the body width: a 20-wide body needs 40. Type 3 is
                        // never thrown at from here.
                        if (Actor.hookTarget.kind == 72 && Actor.hookTarget.params[0] == 1) {
                            if (GameScreen.approxDistance(Actor.hookTarget.x - x, Actor.hookTarget.y - bounds[1]) >= Actor.hookTarget.params[3]) {
                                canHook = false;
                            }
                        } else if (Actor.hookTarget.kind == 72 && Actor.hookTarget.params[0] == 4) {
                            if (Actor.hookTarget.params[4] < 0 || !Actor.onGround || Math.abs(x - Actor.hookTarget.x) < bounds[2] - bounds[0] << 1) {
                                canHook = false;
                            }
                        } else if (Actor.hookTarget.kind == 72 && Actor.hookTarget.params[0] == 3) {
                            canHook = false;
                        }
                        if (canHook) {
                            velX = 0;
                            velY = 0;
                            accelY = 0;
                            throwHook(Actor.hookTarget);
                            attackFlag = false;
                        }
                    }
                } else if (targetEnemy != null && targetEnemy.kind == 11 && targetEnemy.params[19] == 1 && !targetEnemy.isBeaten() && (Actor.onGround || canHookInState(state))) {
                    velX = 0;
                    velY = 0;
                    accelY = 0;
                    throwHook(targetEnemy);
                    attackFlag = false;
                }
            }
            if (hasFooting()) {
                trySwitchPower();
            }
            if (mode == 0) {
                mode = 1;
            }
            // Mode bit 4 skips the attack check for one tick and is cleared.
            if ((mode & 4) != 0) {
                mode &= ~4;
            } else if (attackFlag && !Actor.lowCeiling && !mustAttack) {
                attackOnRelease();
            }
            if (Actor.tileBody == 7 || Actor.tileBody == 9) {
                canJump = false;
            }
            if (launchPending) {
                settle();
                facingLeft = launchFacingLeft;
                setAnimation(148);
                launchPending = false;
                return;
            }
            if (isNearWeakTarget()) {
                canJump = false;
            }
            if (parent != null && (parent.kind == 51 || parent.kind == 66)) {
                canJump = false;
            }
            // Jumping needs canJump from this tick's handler or moveOnGround, plus key mask 16398.
            // Side masks 2 and 8 also set facing.
            if (canJump && !mustAttack) {
                if (GameScreen.isHeld(16398)) {
                    if (GameScreen.isHeld(16388) || GameScreen.isHeld(2) || GameScreen.isHeld(8)) {
                        if (GameScreen.isHeld(2)) {
                            facingLeft = true;
                        } else if (GameScreen.isHeld(8)) {
                            facingLeft = false;
                        }
                        velY = 0;
                        if (state != 79 && state != 32 && state != 199) {
                            // On a kind 66 lift in state 11 or 12, facing toward the parent ends
                            // the tick without jumping.
                            if (liftTarget != null && liftTarget.kind == 66 && (liftTarget.state == 11 || liftTarget.state == 12) && parent != null && facingLeft == parent.x < x) {
                                return;
                            }
                            if (!Actor.onGround && liftTarget == null) {
                                if (GameScreen.isHeld(16388)) {
                                    setAnimation(233);
                                } else {
                                    setAnimation(22);
                                }
                            } else {
                                // From the ground or a lift the windup is 233. On a kind 51 lift,
                                // liftJumpY records y + 20 so the landing checks can tell when the
                                // player has dropped below the launch height.
                                setAnimation(233);
                                if (liftTarget != null && liftTarget.kind == 51) {
                                    Actor.liftJumpY = y + 20;
                                }
                            }
                        } else if (tileAt((bounds[0] + bounds[2]) / 2 / 20, bounds[1] / 20 - 1) <= 12) {
                            setAnimation(21);
                        }
                    }
                    if (state != 233) {
                        velX = 0;
                    }
                } else if ((facingLeft && GameScreen.isJustPressed(8256) || !facingLeft && GameScreen.isJustPressed(4112)) && GameScreen.flashTimer > 0) {
                    setAnimation(25);
                    velX = 0;
                    velY = 0;
                }
            }
            if (parent != null && parent.kind == 66 && liftTarget != parent) {
                parent = null;
            }
            // Edge grabs run only where the falling or run code allowed them, and not when body or
            // head tile and feet tile are all 9.
            if (canGrabEdge && (Actor.tileBody != 9 && Actor.tileHead != 9 || Actor.tileFeet != 9) && canHangLedge && (grabNearEdge() || grabFarEdge())) {
                velX = 0;
                velY = 0;
                accelY = 0;
            }
            if (canDropDown && GameScreen.isHeld(33024)) {
                startFall(2560);
                if (held != null && held.kind == 14) {
                    detachHeld();
                }
            }
            // wallJumpRequest is only recorded here. The falling handlers act on it on a later
            // tick when a wall is met.
            if (canWallJump && (GameScreen.isPressed(16388) || GameScreen.isHeld(16388) || GameScreen.isPressed(8) || GameScreen.isHeld(8) || GameScreen.isPressed(2) || GameScreen.isHeld(2))) {
                wallJumpRequest = 1;
            }
            // Touching tile 5 with vine grab allowed starts state 280, stops all motion and
            // centres y in the tile row.
            if (canGrabVine && Actor.tileBody == 5) {
                setAnimation(280);
                accelY = 0;
                accelX = 0;
                velY = 0;
                velX = 0;
                y = bounds[1] / 20 * 20 + 10;
            }
            return;
        }
        velY = 0;
        accelY = 0;
        setHealth(0);
        setAnimation(50);
    }

    /**
     * True when nearbyTarget is on the same side per isSameSideAs, within 120 units horizontally
     * and 20 vertically. Jumping is blocked and state 6 can start.
     */
    public final boolean isNearWeakTarget() {
        if (nearbyTarget != null && isSameSideAs(nearbyTarget) && Math.abs(nearbyTarget.x - x) < 120 && Math.abs(nearbyTarget.y - y) < 20) {
            return true;
        }
        return false;
    }

    /**
     * Looks one tile column past the chosen edge at the row of y. Open means a tile value below
     * 12.
     */
    private boolean isOpenBeside(boolean left) {
        int tile = GameScreen.tileAt(left ? bounds[0] / 20 - 1 : bounds[2] / 20 + 1, y / 20);
        if (tile >= 12) {
            return false;
        }
        return true;
    }

    private boolean trySwitchPower() {
        // The switch needs key mask 131072, switchState 0, more than one power, and either a
        // single player or flag 0x200. It picks the next slot with wrap-around: with powerCount 3
        // and the current power in slot 2, slot 0 is next. switchState 1 blocks another switch
        // until it is 0 again.
        if (GameScreen.isHeld(131072) && GameScreen.switchState == 0 && GameScreen.powerCount > 1 && (GameScreen.player2 == null || GameScreen.player2 != null && (flags & 0x200) != 0)) {
            GameScreen.switchState = 1;
            GameScreen.player.selectPower(GameScreen.powerSlots[(GameScreen.powerSlotOf(actionMode) + 1) % GameScreen.powerCount]);
            return true;
        }
        return false;
    }

    /**
     * Power 4 outside modes 2 and up falls back to power 1. The attack starts when key mask 65568
     * is released, never on a kind 10 parent or while a weapon state is running.
     */
    private void attackOnRelease() {
        if (actionMode == 4 && mode < 2) {
            selectPower(1);
        }
        boolean allowed = !(parent != null && parent.kind == 10 || isUsingWeapon());
        if (GameScreen.isReleased(65568) && allowed) {
            // Power 1 strikes from standing (67) or crouch (81), unless crouched on a moving kind
            // 51 lift. Power 8 enters aim stance 303 with the aim reset. Power 2 starts 286. The
            // last two are not allowed from crouch 79.
            if (actionMode == 1) {
                velX = 0;
                velY = 0;
                accelY = 0;
                if (state == 79 && liftTarget != null && liftTarget.kind == 51 && liftTarget.motionState != 0) {
                    return;
                }
                setAnimation(state == 79 ? 81 : 67);
                if (GameScreen.companion != null) {
                    GameScreen.companion.syncAttack();
                    return;
                }
            } else if (actionMode == 8) {
                if (state != 79) {
                    accelX = 0;
                    velX = 0;
                    aimFrame = 0;
                    aimTick = 0;
                    setAnimation(303);
                    return;
                }
            } else if (actionMode == 2 && state != 79) {
                accelX = 0;
                velX = 0;
                setAnimation(286);
            }
        }
    }

    /**
     * Hits are ignored while invincible, stunned, or in attack states 112 to 115, 67, 183, 184 and
     * 205. Otherwise hurtTicks becomes 8 and health drops. A player with 30 health taking 10 is
     * left with 20 and stunTimer 10.
     */
    public static void applyDamage(int damage) {
        if (invincible || stunTimer != 0) {
            return;
        }
        if (GameScreen.player.isAttackState() || GameScreen.player.state == 67 || GameScreen.player.state == 183 || GameScreen.player.state == 184 || GameScreen.player.state == 205) {
            return;
        }
        Actor.hurtTicks = 8;
        healthValues[1] -= damage;
        // A lethal hit clamps health at 0. Outside level type 3 it also settles an airborne
        // player, clears holdCounter, bubble and held object, and drops the lift.
        if (healthValues[1] <= 0) {
            healthValues[1] = 0;
            if (GameScreen.levelTypes[GameScreen.levelType] != 3) {
                if (!Actor.onGround && liftTarget == null) {
                    GameScreen.player.settle();
                }
                GameScreen.player.holdCounter = 0;
                GameScreen.player.removeBubble();
                GameScreen.player.detachHeld();
                liftTarget = null;
            }
        } else {
            stunTimer = 10;
        }
    }

    /**
     * Writes current health directly, skipping the invincibility and stun checks of applyDamage.
     */
    public static void setHealth(int value) {
        healthValues[1] = value;
    }

    /**
     * Lowers current health to the limit only when it is higher.
     */
    public static void capHealth(int limit) {
        if (healthValues[1] > limit) {
            healthValues[1] = limit;
        }
    }

    public static boolean isDead() {
        if (healthValues[1] <= 0) {
            return true;
        }
        return false;
    }

    public static boolean isStunned() {
        if (invincible || stunTimer != 0) {
            return true;
        }
        return false;
    }

    /**
     * Without a target it returns to stance 295 and clears keys. The pose follows slope = dy * 256
     * / dx: up to 64 gives 306, up to 256 gives 305, up to 1024 gives 304. dx 100 and dy 30 give
     * 76 and pose 305.
     */
    private void fireQuickShot() {
        if (targetEnemy == null) {
            setAnimation(295);
            GameScreen.clearKeyState();
            return;
        }
        GameScreen.playSoundDefault(16);
        int selfX = bounds[0] + bounds[2] >> 1;
        int selfY = bounds[1] + bounds[3] >> 1;
        int enemyX = targetEnemy.bounds[0] + targetEnemy.bounds[2] >> 1;
        int enemyY = targetEnemy.bounds[1] + targetEnemy.bounds[3] >> 1;
        int dx = Math.abs(enemyX - selfX);
        int dy = Math.abs(enemyY - selfY) << 8;
        if (dx > 0 && dy > 0) {
            int slope = dy / dx;
            if (slope <= 64) {
                setAnimation(306);
            } else if (slope > 64 && slope <= 256) {
                setAnimation(305);
            } else if (slope > 256 && slope <= 1024) {
                setAnimation(304);
            }
        } else if (dy == 0) {
            setAnimation(306);
        }
        // aimFrame is forced to 6, so the quick shot always passes the > 3 test and deals the full
        // damageTable value for the difficulty.
        int damage = Actor.damageTable[GameScreen.difficulty];
        aimFrame = 6;
        if (aimFrame > 3) {
            Actor.spawnSprite(8, GameScreen.EFFECTS, 14, facingLeft, aimX, aimY + 30, 300);
            // Kind 4 reacts only in state 30, moving to 29 without damage. Kind 58 steps from 0,
            // 5, 7, 9 or 11 to the next state, or from 2 to 3, and takes no damage. Other kinds
            // lose health and get onDamaged.
            if (targetEnemy.kind == 4) {
                if (targetEnemy.state == 30) {
                    targetEnemy.setAnimation(29);
                    return;
                }
            } else {
                if (targetEnemy.kind == 58) {
                    switch (targetEnemy.state) {
                    case 0:
                    case 5:
                    case 7:
                    case 9:
                    case 11:
                        targetEnemy.setAnimation(targetEnemy.state + 1);
                        return;
                    case 2:
                        targetEnemy.setAnimation(3);
                        break;
                    default:
                        break;
                    }
                    return;
                }
                targetEnemy.health -= damage * aimFrame / 6;
                targetEnemy.onDamaged();
            }
        }
    }

    /**
     * Without a target the player stands and keys are cleared. Motion stops, and the pose compares
     * attackBox centre heights. Shot damage is twice damageTable scaled by aimFrame / 6: a table
     * value of 10 at aimFrame 4 gives 80 / 6 = 13.
     */
    private void fireAimedShot() {
        if (targetEnemy == null) {
            setAnimation(0);
            GameScreen.clearKeyState();
            return;
        }
        GameScreen.playSoundDefault(16);
        accelY = 0;
        accelX = 0;
        velY = 0;
        velX = 0;
        int selfX = this.x;
        int selfY = attackBox[1] + attackBox[3] >> 1;
        int enemyX = targetEnemy.x;
        int enemyY = targetEnemy.attackBox[1] + targetEnemy.attackBox[3] >> 1;
        int dx = Math.abs(enemyX - selfX);
        int dy = Math.abs(enemyY - selfY) << 8;
        // No pose is picked from state 364. An enemy more than 20 units lower gets pose 302.
        // Otherwise the slope chooses 301, 300 or 299 at the same 64, 256 and 1024 limits as the
        // quick shot.
        if (state != 364) {
            if (dx > 0 && dy > 0 && enemyY - selfY < 20) {
                int slope = dy / dx;
                if (slope <= 64) {
                    setAnimation(301);
                } else if (slope > 64 && slope <= 256) {
                    setAnimation(300);
                } else if (slope > 256 && slope <= 1024) {
                    setAnimation(299);
                }
            } else if (enemyY - selfY > 20) {
                setAnimation(302);
            } else if (dy == 0) {
                setAnimation(301);
            }
        }
        int damage = Actor.damageTable[GameScreen.difficulty] << 1;
        // Frames 0 to 3 of the aim cycle fire no hit. The effect spawns at the aim point and the
        // same kind 4 and kind 58 rules as the quick shot apply.
        if (aimFrame > 3) {
            Actor.spawnSprite(8, GameScreen.EFFECTS, 14, facingLeft, aimX, aimY, 300);
            if (targetEnemy.kind == 4) {
                if (targetEnemy.state == 30) {
                    targetEnemy.setAnimation(29);
                    return;
                }
            } else {
                if (targetEnemy.kind == 58) {
                    switch (targetEnemy.state) {
                    case 0:
                    case 5:
                    case 7:
                    case 9:
                    case 11:
                        targetEnemy.setAnimation(targetEnemy.state + 1);
                        return;
                    case 2:
                        targetEnemy.setAnimation(3);
                        break;
                    default:
                        break;
                    }
                    return;
                }
                targetEnemy.health -= damage * aimFrame / 6;
                targetEnemy.onDamaged();
            }
        }
    }

    /**
     * Starts a hook throw. Motion and liftJumpY are zeroed, a throw pose is chosen, and the goal's
     * settings are read. Then the rope fields that updateHookThrow and updateSwing use are set up.
     */
    public final void throwHook(Actor goal) {
        updateRect();
        Actor.liftJumpY = 0;
        accelY = 0;
        accelX = 0;
        velY = 0;
        velX = 0;
        int selfX = bounds[0] + bounds[2] >> 1;
        int selfY = bounds[1] + bounds[3] >> 1;
        int goalX = goal.x;
        int goalY = goal.y;
        // Enemies of kind 11 and 17 are aimed at their horizontal centre, 45 units above their
        // bottom.
        if (goal.kind == 11 || goal.kind == 17) {
            goalX = goal.bounds[0] + goal.bounds[2] >> 1;
            goalY = goal.bounds[3] - 45;
        }
        int dx = Math.abs(goalX - selfX);
        int dy = Math.abs(goalY - selfY) << 8;
        // In the air the throw pose is always 292. On the ground the slope picks it: up to 64
        // gives 272, up to 256 gives 273, up to 1024 gives 274, steeper gives 275. A straight-up
        // throw (dx 0) gives 275 and a level one gives 272. State 298 keeps its pose.
        if (isAirborneState(state)) {
            setAnimation(292);
        } else if (state != 298) {
            if (dx > 0 && dy > 0) {
                int slope = dy / dx;
                if (slope <= 64) {
                    setAnimation(272);
                } else if (slope > 64 && slope <= 256) {
                    setAnimation(273);
                } else if (slope > 256 && slope <= 1024) {
                    setAnimation(274);
                } else if (slope > 1024) {
                    setAnimation(275);
                }
            } else if (dx == 0) {
                setAnimation(275);
            } else if (dy == 0) {
                setAnimation(272);
            }
        }
        pullSpeed = 5120;
        swingStep = 8 * MathUtil.turnUnits / 360;
        swingLeft = facingLeft;
        // Kind 72 types 0, 3 and 4 may set their own pull speed in params[1] and swing degrees in
        // params[2]. Types 1 and 2 restart the swing at phase 0. Enemies get no swing, and the
        // pull is 7680 from state 298.
        if (goal.kind == 72) {
            if (goal.params[0] != 0 && goal.params[0] != 3 && goal.params[0] != 4) {
                if (goal.params[0] == 1 || goal.params[0] == 2) {
                    swingPhase = 0;
                }
            } else {
                if (goal.params[1] > 0) {
                    pullSpeed = goal.params[1];
                }
                if (goal.params[2] > 0) {
                    swingStep = goal.params[2] * MathUtil.turnUnits / 360;
                }
            }
        } else if (goal.kind == 11 || goal.kind == 17) {
            if (state == 298) {
                pullSpeed = 7680;
                swingStep = 0;
            } else {
                pullSpeed = 5120;
                swingStep = 0;
            }
        }
        // the rope travels for as many ticks as the current animation lasts
        ropeFrames = 0;
        // The tip must arrive as the throw animation ends, so the flight time is the sum of its
        // frame delays.
        for (int index = 0; index < sprite.frameCount(state); index++) {
            ropeFrames += sprite.frameDelay(state, index);
        }
        updateRect();
        int goalCenterY = goal.bounds[1] + goal.bounds[3] >> 1;
        ropeDx = goal.x - hitBox[0];
        ropeDy = goalCenterY - hitBox[1];
        aimDist = GameScreen.approxDistance(ropeDx, ropeDy);
        // dx is kept non-zero because the slope below divides by it. The forced value 1 sends
        // vertical steps down the direct-division branch.
        if (ropeDx == 0) {
            ropeDx = 1;
        }
        aimAngle = MathUtil.angleOf(-ropeDx, ropeDy);
        // The vertical step follows the line's slope so the tip travels straight. With dx 100, dy
        // -50 over 10 frames: x step 10, slope 50 * 256 / 100 = 128, y step 10 * 128 >> 8 = 5,
        // made negative because the goal is above.
        ropeStepX = ropeDx / ropeFrames;
        int slope = (Math.abs(ropeDy) << 8) / Math.abs(ropeDx);
        if (ropeDx == 1) {
            ropeStepY = ropeDy / ropeFrames;
        } else {
            ropeStepY = Math.abs(ropeStepX) * slope >> 8;
        }
        if (goalCenterY < hitBox[1]) {
            ropeStepY = -ropeStepY;
        }
        // Both rope ends start at the hitBox origin, and the end point then advances by the steps
        // each tick.
        ropeStartX = hitBox[0];
        ropeStartY = hitBox[1];
        ropeEndX = hitBox[0];
        ropeEndY = hitBox[1];
        currentTarget = goal;
    }

    /**
     * Picks the rope target again each tick with the same rules as the tail's throw. A missing
     * target turns the throw into a fall.
     */
    private void updateHookThrow() {
        if (Actor.hookTarget != null && (targetEnemy == null || targetEnemy != null && !isSameSideAs(targetEnemy))) {
            currentTarget = Actor.hookTarget;
        } else if (targetEnemy != null && targetEnemy.kind == 11 && targetEnemy.params[19] == 1 && !targetEnemy.isBeaten()) {
            currentTarget = targetEnemy;
        } else {
            currentTarget = null;
        }
        if (currentTarget == null) {
            startFall(0);
            return;
        }
        ropeStartX = hitBox[0];
        ropeStartY = hitBox[1];
        ropeEndX += ropeStepX;
        ropeEndY += ropeStepY;
        // When the countdown runs out, the tip snaps onto the target centre. A type 4 point is
        // linked to the actor with id params[4], and that actor keeps its offset from the point.
        // Other targets move the player onto the hitBox origin.
        if (--ropeFrames <= 0) {
            ropeEndX = currentTarget.x;
            ropeEndY = currentTarget.bounds[1] + currentTarget.bounds[3] >> 1;
            if (currentTarget.kind == 72 && currentTarget.params[0] == 4) {
                Actor linked;
                if (currentTarget.params[4] >= 0 && (linked = GameScreen.findActor(currentTarget.params[4])) != null) {
                    currentTarget.parent = linked;
                    linked.linkOffsetX = currentTarget.x - linked.x;
                    linked.linkOffsetY = currentTarget.y - linked.y;
                }
            } else {
                x = hitBox[0];
                y = hitBox[1];
            }
            // Every kind 72 type from 0 to 4 starts swing state 277 with swingRange 0, except type
            // 4. Type 4 stays in the throw state, where the throw handler sends it to updateSwing
            // because ropeFrames is now 0 or below.
            if (currentTarget.kind == 72) {
                switch (currentTarget.params[0]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    swingRange = 0;
                    if (currentTarget.params[0] != 4) {
                        setAnimation(277);
                    }
                    return;
                default:
                    break;
                }
            } else if (currentTarget.kind == 11 || currentTarget.kind == 17) {
                switch (currentTarget.kind) {
                case 11: {
                    // A kind 11 enemy hooked from 298 is put in state 168, which ends the pull
                    // state's throw updates. Otherwise the enemy is pulled along the rope angle at
                    // (pullSpeed >> 8) times the sine value, and goes into 181 or 180 depending on
                    // isSameSideAs.
                    if (state == 298) {
                        currentTarget.setAnimation(168);
                        return;
                    }
                    swingRange = 0;
                    setAnimation(277);
                    currentTarget.velX = (pullSpeed >> 8) * MathUtil.sinOf(aimAngle);
                    int pull = -(pullSpeed >> 8);
                    currentTarget.velY = pull * MathUtil.sinOf(MathUtil.lowerAngle - aimAngle);
                    if (currentTarget.isSameSideAs(this)) {
                        currentTarget.setAnimation(181);
                        return;
                    }
                    currentTarget.setAnimation(180);
                    return;
                }
                case 17:
                    return;
                default:
                    break;
                }
            }
            // Any other target ends the throw with the player standing.
            setAnimation(0);
        }
    }

    public final void drawHookRope() {
        drawShadedLine(ropeStartX, ropeStartY, ropeEndX, ropeEndY, aimAngle);
    }

    /**
     * Draws sprite 61 every 6 units, walking back from the to-point along the angle. The count is
     * the approximate distance / 6, so a 40-unit rope gets 6 pieces at offsets 6 to 36. The sine
     * values are scaled by 256, hence the >> 8. Nothing is drawn if the sprite is not loaded.
     */
    public static void drawShadedLine(int fromX, int fromY, int toX, int toY, int angle) {
        int segments = GameScreen.approxDistance(toX - fromX, toY - fromY) / 6;
        if (segments > 0 && GameScreen.sprites[61] != null) {
            int offset = 0;
            for (int index = 0; index < segments; index++) {
                offset += 6;
                int dx = offset * MathUtil.sinOf(angle) >> 8;
                int dy = offset * MathUtil.sinOf(MathUtil.lowerAngle - angle) >> 8;
                GameScreen.sprites[61].draw(Actor.graphics, 0, 0, toX + dx - GameScreen.cameraX, toY - dy - GameScreen.cameraY, 0, 0, 0);
            }
        }
    }

    /**
     * Draws a rope between the hitBox origins of two actors, refreshing both rects first. Either
     * one null draws nothing. dx is kept non-zero as in throwHook.
     */
    public final void drawRopeBetween(Actor from, Actor to) {
        if (from == null) {
            return;
        }
        if (to == null) {
            return;
        }
        from.updateRect();
        to.updateRect();
        short fromX = from.hitBox[0];
        short fromY = from.hitBox[1];
        short toX = to.hitBox[0];
        short toY = to.hitBox[1];
        int dx = toX - fromX;
        int dy = toY - fromY;
        if (dx == 0) {
            dx = 1;
        }
        drawShadedLine(fromX, fromY, toX, toY, MathUtil.angleOf(-dx, dy));
    }

    /**
     * Places the player aimDist units from the rope end along aimAngle. x adds the sine offset and
     * y subtracts the matching offset, so the player hangs on the far side of the hook point from
     * the angle.
     */
    private void applySwingPosition() {
        int offsetX = aimDist * MathUtil.sinOf(aimAngle) >> 8;
        int offsetY = aimDist * MathUtil.sinOf(MathUtil.lowerAngle - aimAngle) >> 8;
        x = ropeEndX + offsetX;
        y = ropeEndY - offsetY;
    }

    /**
     * Runs every tick of the swing states. It re-picks the target, refreshes the rope ends, then
     * moves the player, or for type 4 the hooked object, according to the hook point type.
     */
    private void updateSwing() {
        if (Actor.hookTarget != null && (targetEnemy == null || targetEnemy != null && !isSameSideAs(targetEnemy))) {
            currentTarget = Actor.hookTarget;
        } else if (targetEnemy != null && targetEnemy.kind == 11 && targetEnemy.params[19] == 1 && !targetEnemy.isBeaten()) {
            currentTarget = targetEnemy;
        } else {
            currentTarget = null;
        }
        if (currentTarget == null) {
            startFall(0);
            return;
        }
        if (currentTarget.kind == 72 && currentTarget.params[0] == 4) {
            ropeStartX = hitBox[0];
            ropeStartY = hitBox[1];
        } else {
            ropeStartX = this.x;
            ropeStartY = y;
        }
        ropeEndX = currentTarget.x;
        ropeEndY = currentTarget.bounds[1] + currentTarget.bounds[3] >> 1;
        if (currentTarget.kind == 72) {
            switch (currentTarget.params[0]) {
            // Type 0 reels in by pullSpeed >> 8 a tick, stepping the angle up while it lies
            // between lowerAngle and upperAngle and down outside that band. Touching the point
            // throws the player into jump state 22, with velocity along the rope.
            case 0: {
                aimDist -= pullSpeed >> 8;
                if (aimAngle < MathUtil.upperAngle && aimAngle > MathUtil.lowerAngle) {
                    aimAngle += swingStep;
                } else if (aimAngle > MathUtil.upperAngle || aimAngle < MathUtil.lowerAngle) {
                    aimAngle -= swingStep;
                }
                applySwingPosition();
                if (Actor.rectsOverlap(bounds, currentTarget.bounds)) {
                    setAnimation(22);
                    velX = -(pullSpeed >> 8) * MathUtil.sinOf(aimAngle);
                    int pull = pullSpeed >> 8;
                    velY = pull * MathUtil.sinOf(MathUtil.lowerAngle - aimAngle);
                    // x is moved by one velocity step only for the wall probe, then restored, so a
                    // wall ahead cancels the horizontal throw without moving the player.
                    int savedX = this.x;
                    this.x += velX >> 8;
                    updateTiles(false);
                    if (isAgainstWall()) {
                        velX = 0;
                    }
                    this.x = savedX;
                    updateRect();
                    currentTarget = null;
                }
                checkHeadWall();
                return;
            }
            case 1:
            case 2:
                // Types 1 and 2 reel in to a minimum length of 75. Type 2 steps its angle 15 units
                // a tick instead of swingStep.
                if (swingPhase == 0) {
                    aimDist -= pullSpeed >> 8;
                    if (currentTarget.params[0] == 1) {
                        if (aimDist <= 75) {
                            aimDist = 75;
                        }
                    } else if (currentTarget.params[0] == 2 && aimDist <= 75) {
                        aimDist = 75;
                    }
                }
                if (swingPhase == 0) {
                    if (currentTarget.params[0] == 2) {
                        swingStep = 15 * MathUtil.turnUnits / 360;
                    }
                    if (aimAngle < MathUtil.upperAngle && aimAngle > MathUtil.lowerAngle) {
                        aimAngle += swingStep;
                    } else if (aimAngle > MathUtil.upperAngle || aimAngle < MathUtil.lowerAngle) {
                        aimAngle -= swingStep;
                    }
                    // Within one step of upperAngle the swing phase starts, with range 16 for type
                    // 1 or 35 for type 2 (both scaled by turnUnits / 360).
                    if (Math.abs(aimAngle - MathUtil.upperAngle) <= swingStep) {
                        if (currentTarget.params[0] == 2) {
                            swingRange = 35 * MathUtil.turnUnits / 360;
                        } else {
                            swingRange = 16 * MathUtil.turnUnits / 360;
                        }
                        swingPhase = 1;
                        if (currentTarget.params[0] == 2 && aimDist > 75) {
                            aimDist = 75;
                        }
                    }
                } else if (swingPhase == 1) {
                    // At a range edge the angle is clamped and the swing turns around. A type 2
                    // point then launches the player into state 243 at ±3328 and -6656.
                    if (aimAngle < MathUtil.upperAngle - swingRange || aimAngle > MathUtil.upperAngle + swingRange) {
                        if (aimAngle < MathUtil.upperAngle - swingRange) {
                            aimAngle = MathUtil.upperAngle - swingRange;
                        } else if (aimAngle > MathUtil.upperAngle + swingRange) {
                            aimAngle = MathUtil.upperAngle + swingRange;
                        }
                        swingLeft = !swingLeft;
                        if (currentTarget.params[0] == 2) {
                            GameScreen.player.velX = GameScreen.player.facingLeft ? -3328 : 3328;
                            GameScreen.player.velY = -6656;
                            GameScreen.player.setAnimation(243);
                            return;
                        }
                    }
                    // Type 1 loses 1 of range per tick and moves 5 a tick, type 2 moves 10. When
                    // the range reaches 0, the player hangs straight below in state 293.
                    if (currentTarget.params[0] == 1) {
                        swingRange--;
                    }
                    if (currentTarget.params[0] == 2) {
                        aimAngle += swingLeft ? -10 : 10;
                    } else {
                        aimAngle += swingLeft ? -5 : 5;
                    }
                    if (swingRange <= 0 && state != 293) {
                        setAnimation(293);
                        swingPhase = 2;
                        aimAngle = MathUtil.upperAngle;
                        applySwingPosition();
                    }
                }
                // Hanging in 293 from a type 1 point lowers the player 6 units a tick until the
                // rope reaches params[3], then the player falls.
                if (state == 293 && currentTarget.params[0] == 1) {
                    aimDist += 6;
                    y += 6;
                    if (aimDist >= currentTarget.params[3]) {
                        y = bounds[3];
                        startFall(0);
                    }
                    ropeStartY = y;
                } else {
                    applySwingPosition();
                }
                ropeStartX = this.x;
                ropeStartY = y;
                return;
            // Type 3 reels in like type 0. Reaching the point only drops the rope and the hook
            // target, with no launch.
            case 3:
                aimDist -= pullSpeed >> 8;
                if (aimAngle < MathUtil.upperAngle && aimAngle > MathUtil.lowerAngle) {
                    aimAngle += swingStep;
                } else if (aimAngle > MathUtil.upperAngle || aimAngle < MathUtil.lowerAngle) {
                    aimAngle -= swingStep;
                }
                applySwingPosition();
                if (Actor.rectsOverlap(bounds, currentTarget.bounds)) {
                    currentTarget = null;
                    Actor.hookTarget = null;
                }
                checkHeadWall();
                return;
            // Type 4 is pulled rather than climbed. Holding 65568 shortens the rope, and the
            // hooked point is placed at that distance from the player.
            case 4: {
                if (GameScreen.isHeld(65568)) {
                    aimDist -= pullSpeed >> 8;
                }
                int offsetX = aimDist * MathUtil.sinOf(aimAngle) >> 8;
                int offsetY = aimDist * MathUtil.sinOf(MathUtil.lowerAngle - aimAngle) >> 8;
                currentTarget.x = ropeStartX - offsetX;
                currentTarget.y = ropeStartY + offsetY;
                if (currentTarget.parent != null) {
                    // A linked actor follows the point at its stored offset until it reaches state
                    // 2 or 3 or the rope is under 20. Then the link breaks, the point gets flags
                    // 0xa0 and params[4] -1, and the player stands.
                    if (currentTarget.parent.state != 2 && currentTarget.parent.state != 3 && aimDist >= 20) {
                        currentTarget.parent.x = currentTarget.x - currentTarget.parent.linkOffsetX;
                        currentTarget.parent.y = currentTarget.y - currentTarget.parent.linkOffsetY;
                    } else {
                        currentTarget.parent = null;
                        currentTarget.flags |= 0xa0;
                        currentTarget.params[4] = -1;
                        currentTarget = null;
                        setAnimation(0);
                        updateTiles(false);
                    }
                }
                checkHeadWall();
                return;
            }
            default:
                return;
            }
        }
        // On an enemy, state 293 lowers the player until the rope reaches 15. Otherwise the player
        // is moved along the rope angle at pullSpeed.
        if (currentTarget.kind == 11 || currentTarget.kind == 17) {
            if (state == 293) {
                aimDist += 6;
                y += 6;
                if (aimDist >= 15) {
                    y = bounds[3];
                    startFall(0);
                }
                ropeStartY = y;
                return;
            }
            velX = -(pullSpeed >> 8) * MathUtil.sinOf(aimAngle);
            int pull = pullSpeed >> 8;
            velY = pull * MathUtil.sinOf(MathUtil.lowerAngle - aimAngle);
        }
    }

    /**
     * Snaps y to the last row of the tile above the bottom edge: bounds[3] 58 gives 59 / 20 * 20 -
     * 1 = 39. When the floor was only found one row lower, y moves down a further 20.
     */
    private void landAfterJump(boolean onSlide) {
        y = (bounds[3] + 1) / 20 * 20;
        y--;
        if (onSlide ? Actor.tileBelow != 4 && Actor.tileBelowNext == 4 : Actor.tileBelow < 12 && (Actor.tileBelowNext >= 12 || Actor.tileBelowNext == 5)) {
            y += 20;
        }
        velY = 1;
        boolean landed = false;
        // A slide landing starts state 102 with 18 ticks to steer. Others land in state 5, or walk
        // out via 152 from state 150, and only those count as a real landing.
        if (onSlide) {
            accelY = 0;
            accelX = 0;
            velY = 0;
            velX = 0;
            waitTicks = 18;
            setAnimation(102);
        } else if (state != 16 && previousState != 16) {
            if (state == 150) {
                setAnimation(152);
            } else {
                setAnimation(5);
                velX = 0;
            }
            landed = true;
        } else {
            setAnimation(5);
            velX = 0;
        }
        if (actionMode == 4) {
            selectPower(1);
        }
        // A landing that was not a slide and not linked to state 16 fires event 21 after a drop of
        // 20 tiles or more from fallStartY (400 units), unless the player is stunned.
        if (state != 16 && previousState != 16 && !onSlide && landed && (y - fallStartY) / 20 >= 20 && !isStunned()) {
            onEvent(21, 0, 0, this);
        }
    }

    /**
     * Probes the tile one row above by shifting y for a single probeTiles call. A body tile of 20
     * or more means the head is in a wall, so the player starts falling.
     */
    private void checkHeadWall() {
        y -= 20;
        probeTiles();
        y += 20;
        if (Actor.tileBody >= 20) {
            startFall(0);
        }
        if (Actor.tileBody >= 20 && velY < 0 && Actor.liftJumpY == 0) {
            updateRect();
            short footY = bounds[3];
            int leftX = bounds[0] - 1;
            int rightX = bounds[2] + 1;
            if (velX != 0) {
                if (velX > 0) {
                    if (tileAt(rightX / 20, footY / 20) >= 20) {
                        accelX = 0;
                        velX = 0;
                        x -= 10;
                        return;
                    }
                } else if (velX < 0 && tileAt(leftX / 20, footY / 20) >= 20) {
                    accelX = 0;
                    velX = 0;
                    x += 10;
                }
            }
        }
    }

    /**
     * Leaves the rope. Attach types 1 and 4 hop off in state 23 at ±2048 and -2560, with type 4
     * taking its facing from params[3]. Others drop in state 43 at -3840, losing horizontal speed
     * at a wall. Both links and mode bit 0x40 are cleared.
     */
    public final void releaseRope() {
        if (rope.attachType != 1 && rope.attachType != 4) {
            setAnimation(43);
            velX = facingLeft ? -2048 : 2048;
            velY = -3840;
            if (isAgainstWall()) {
                velX = 0;
            }
        } else {
            setAnimation(23);
            if (rope.attachType == 4) {
                facingLeft = rope.params[3] != 0;
            }
            velX = facingLeft ? -2048 : 2048;
            velY = -2560;
        }
        if (rope.attachType == 2) {
            GameScreen.player.detachHeld();
        }
        rope.mode = 0;
        rope.rope = null;
        rope = null;
        mode &= ~0x40;
    }

    /**
     * Rope control each tick, with the first matching input winning. Type 1 attachments ignore
     * input. Type 4 carries the player up two segments at a time and releases at the top.
     */
    public final void updateOnRope() {
        if (this.rope == null) {
            return;
        }
        if (this.rope != null && this.rope.attachType == 1) {
            return;
        }
        Actor attached = this.rope;
        if (this.rope.attachType == 4) {
            if (attached.hangSegment - 2 >= 0) {
                attached.hangSegment--;
                setAnimation(82);
                return;
            }
            releaseRope();
            return;
        }
        // Key mask 65568 starts state 86. A first press of a side mask only turns. Side masks 2 or
        // 8 let go toward that side.
        if (GameScreen.isPressed(65568)) {
            setAnimation(86);
            return;
        }
        if (GameScreen.isJustPressed(4112)) {
            facingLeft = true;
            return;
        }
        if (GameScreen.isJustPressed(8256)) {
            facingLeft = false;
            return;
        }
        if (GameScreen.isPressed(2)) {
            facingLeft = true;
            releaseRope();
            return;
        }
        if (GameScreen.isPressed(8)) {
            facingLeft = false;
            releaseRope();
            return;
        }
        if (GameScreen.isPressed(8256)) {
            // Pushing with 8256 while swinging back or at rest: a speed above -1280 is set to
            // -1280, otherwise 512 is added. From rest the speed becomes -1280 and the angle grows
            // by (20480 - 1280) / 80 = 240.
            if (attached.swingSpeed <= 0 && attached.swingAngle >= 0) {
                if (attached.swingSpeed <= 0 && attached.swingSpeed > -1280) {
                    attached.swingSpeed = -1280;
                } else {
                    attached.swingSpeed += 512;
                }
                attached.swingAngle += (20480 + attached.swingSpeed) / 80;
            }
            setAnimation(!facingLeft ? 84 : 85);
            return;
        }
        if (GameScreen.isPressed(4112)) {
            // The mirror push for 4112: the speed is raised to at least 1280 or reduced by 512,
            // and the angle decreases by (20480 - speed) / 80.
            if (attached.swingSpeed >= 0 && attached.swingAngle <= 0) {
                if (attached.swingSpeed >= 0 && attached.swingSpeed < 1280) {
                    attached.swingSpeed = 1280;
                } else {
                    attached.swingSpeed -= 512;
                }
                attached.swingAngle -= (20480 - attached.swingSpeed) / 80;
            }
            setAnimation(facingLeft ? 84 : 85);
            return;
        }
        // Key mask 16388 first stops any swing. Once still, it climbs one segment while
        // hangSegment - 2 is not negative, or settles into state 326 at the top.
        if (GameScreen.isPressed(16388)) {
            if (attached.swingAngle != 0 || attached.swingSpeed != 0) {
                attached.swingSpeed = 0;
                attached.swingAngle = 0;
                return;
            }
            if (state == 326 || state == 83 || state == 82 && frame == 0) {
                if (attached.hangSegment - 2 >= 0) {
                    attached.hangSegment--;
                    setAnimation(82);
                    return;
                }
                setAnimation(326);
                return;
            }
            if (state == 82 || !isAnimEnd()) {
                return;
            }
        } else {
            // Key mask 33024 also stops a swing first. Once still, it climbs down while
            // hangSegment + 2 stays within params[1] - 2. Past that the player drops at 2560 and
            // the rope's link and mode are cleared.
            if (GameScreen.isPressed(33024)) {
                if (attached.swingAngle == 0 && attached.swingSpeed == 0) {
                    if (attached.hangSegment + 2 <= attached.params[1] - 2) {
                        attached.hangSegment++;
                        setAnimation(83);
                        return;
                    }
                    setAnimation(43);
                    velX = 0;
                    velY = 2560;
                    if (this.rope.attachType == 2) {
                        GameScreen.player.detachHeld();
                    }
                    this.rope.mode = 0;
                    this.rope.rope = null;
                    mode &= ~0x40;
                    return;
                }
                attached.swingSpeed = 0;
                attached.swingAngle = 0;
                return;
            }
            if (state == 326 || !isAnimEnd() && frame != 0) {
                return;
            }
        }
        setAnimation(326);
    }

    /**
     * Ground movement. Returns true when the player keeps control on the ground, false when the
     * caller should start a fall. It also re-enables edge grab, jump and attack for this tick's
     * tail. Locked input returns true with nothing changed.
     */
    public final boolean moveOnGround() {
        if (GameScreen.inputLocked) {
            return true;
        }
        rope = null;
        wallJumpRequest = 0;
        canGrabEdge = true;
        canJump = true;
        attackFlag = true;
        // Crouch 79: the facing side mask crawls (199 under a low ceiling, 32 otherwise) at ±2560
        // unless at a wall, and the other side mask only turns. Without key mask 16388 the method
        // ends here, true while supported.
        if (state == 79) {
            if (GameScreen.isPressed(4112)) {
                if (facingLeft) {
                    setAnimation(Actor.lowCeiling ? 199 : 32);
                    velX = !isAgainstWall() && state != 199 ? -2560 : 0;
                    Actor.resolveTileCollision(this);
                } else {
                    facingLeft = true;
                }
            } else if (GameScreen.isPressed(8256)) {
                if (!facingLeft) {
                    setAnimation(Actor.lowCeiling ? 199 : 32);
                    velX = !isAgainstWall() && state != 199 ? 2560 : 0;
                    Actor.resolveTileCollision(this);
                } else {
                    facingLeft = false;
                }
            }
            if (Actor.lowCeiling && GameScreen.isPressed(16398)) {
                canJump = false;
                attackFlag = false;
                return true;
            }
            if (!GameScreen.isPressed(16388)) {
                if (!Actor.onGround && liftTarget == null) {
                    return false;
                }
                return true;
            }
        }
        // A kind 73 target with params[0] 3 blocks jumping this tick.
        if (targetEnemy != null && targetEnemy.kind == 73 && targetEnemy.params[0] == 3) {
            canJump = false;
        }
        if (!GameScreen.isPressed(4112) && !GameScreen.isJustPressed(4112)) {
            if (!GameScreen.isPressed(8256) && !GameScreen.isJustPressed(8256)) {
                // With no side key, key mask 33024 stops a moving player into state 32. A run of 4
                // ticks or more turns into skid state 11, which keeps running until its animation
                // ends.
                if (GameScreen.isPressed(33024)) {
                    if (velX != 0) {
                        velX = 0;
                        setAnimation(32);
                        return true;
                    }
                } else if ((state == 12 && runTicks >= 4 || state == 11) && (state != 11 || !isAnimEnd())) {
                    setAnimation(11);
                    return true;
                }
            } else {
                if (!facingLeft) {
                    return startRun();
                }
                // In mode 0, the side mask opposite the facing turns the player only after
                // holdTime passes 4. A fresh press instead starts dash state 10 backwards at
                // ±4096, or 0 at a wall. Other modes turn at once.
                if (mode == 0) {
                    if (GameScreen.holdTime > 4 && !GameScreen.isJustPressed(8256)) {
                        facingLeft = false;
                    } else if (GameScreen.isJustPressed(8256)) {
                        setAnimation(10);
                        velX = 4096;
                        velX = isAgainstWall() ? 0 : velX;
                        return true;
                    }
                } else {
                    facingLeft = false;
                }
            }
        } else {
            if (facingLeft) {
                return startRun();
            }
            if (mode == 0) {
                if (GameScreen.holdTime > 4 && !GameScreen.isJustPressed(4112)) {
                    facingLeft = true;
                } else if (GameScreen.isJustPressed(4112)) {
                    setAnimation(10);
                    velX = -4096;
                    velX = isAgainstWall() ? 0 : velX;
                    return true;
                }
            } else {
                facingLeft = true;
            }
        }
        return idleOrWalk();
    }

    /**
     * Always returns true. Unsupported and with no target and not in state 284, the player falls
     * with jump and attack off. Otherwise it picks an idle pose from input.
     */
    private boolean idleOrWalk() {
        velX = 0;
        velY = 0;
        if (!Actor.onGround && liftTarget == null) {
            if (GameScreen.player.target == null && GameScreen.player.state != 284) {
                startFall(0);
                canJump = false;
                attackFlag = false;
                return true;
            }
        } else if (state == 79 && !Actor.lowCeiling) {
            if (tileAt((bounds[0] + bounds[2]) / 2 / 20, bounds[1] / 20 - 1) <= 12 && GameScreen.isPressed(16388)) {
                setAnimation(80);
                GameScreen.clearKeyState();
            }
        } else if (state != 2 && GameScreen.isPressed(33024)) {
            if (Actor.tileBelowNext == 9) {
                setAnimation(122, 8);
            } else {
                y += 20;
                probeTiles();
                y -= 20;
                int col = facingLeft ? bounds[0] / 20 - 2 : bounds[2] / 20 + 2;
                int row = bounds[3] / 20 + 1;
                if (Actor.tileFeet != 20 && Actor.tileFeet != 5 || Actor.tileBelow != 0 || tileAt(col, row) >= 12) {
                    setAnimation(78);
                } else {
                    setAnimation(257, 8);
                }
            }
        } else if (state != 6 && GameScreen.isPressed(16388) && isNearWeakTarget()) {
            setAnimation(6);
        } else if (MathUtil.tickCount % 100 == 0) {
            setAnimation(1);
        } else if (state != 1 || isAnimEnd()) {
            setAnimation(state == 81 ? 79 : 0);
        }
        return true;
    }

    /**
     * Returns false without support. Standing on a tile above 18 with a drop ahead (lower tile
     * below 12 and the side not marked safe) switches to careful walk 26 at ±1280.
     */
    private boolean startRun() {
        velY = 0;
        if (!Actor.onGround && liftTarget == null) {
            canJump = false;
            attackFlag = false;
            return false;
        }
        if (Actor.tileBelow > 18 && (facingLeft && Actor.lowerLeftTile < 12 && !Actor.leftEdgeSafe || !facingLeft && Actor.lowerRightTile < 12 && !Actor.rightEdgeSafe)) {
            setAnimation(26);
            velX = facingLeft ? -1280 : 1280;
        } else {
            if (state != 12) {
                runTicks = 0;
            }
            // Run state 12 at ±2560, slowed to ±512 when the tile ahead is 18 to 23.
            setAnimation(12);
            if (facingLeft) {
                velX = Actor.tileLeft >= 18 && Actor.tileLeft <= 23 ? -512 : -2560;
            } else {
                velX = Actor.tileRight >= 18 && Actor.tileRight <= 23 ? 512 : 2560;
            }
        }
        // Slope tiles add a vertical push of half the run speed: down-right on 14 or 15, down-left
        // on 16 or 17. Negative values are dropped, so only downhill runs get it. Running right on
        // 14 gives 1280, running left on 14 gives -1280 and then 0.
        if (Actor.tileBelow != 14 && Actor.tileBelow != 15) {
            if (Actor.tileBelow == 17 || Actor.tileBelow == 16) {
                velY = -velX >> 1;
            }
        } else {
            velY = velX >> 1;
        }
        if (velY < 0) {
            velY = 0;
        }
        Actor.resolveTileCollision(this);
        return true;
    }

    /**
     * Adds the power bit to unlockFlags and rebuilds GameScreen's slot list from it.
     */
    public static void unlockPower(int bit) {
        unlockFlags |= bit;
        GameScreen.buildPowerSlots();
    }

    /**
     * Selects a power. 0 is always accepted, other values only when that bit is unlocked.
     * Selecting also sets GameScreen.switchState to 1 and drops a kind 16 object held by the hook
     * target.
     */
    public final boolean selectPower(int mode) {
        if (mode != 0 && (unlockFlags & mode) == 0) {
            return false;
        }
        actionMode = mode;
        if (GameScreen.switchState != 1) {
            GameScreen.switchState = 1;
        }
        if (Actor.hookTarget != null && Actor.hookTarget.held != null && Actor.hookTarget.held.kind == 16) {
            Actor.hookTarget.detachHeld();
        }
        // In state 38 only power 1 is allowed: any other choice is put back to 1 and reported as
        // false.
        if (mode != 1 && state == 38) {
            actionMode = 1;
            if (Actor.hookTarget != null && Actor.hookTarget.held != null && Actor.hookTarget.held.kind == 16) {
                Actor.hookTarget.detachHeld();
            }
            return false;
        }
        return true;
    }

    /**
     * True for a kind 0 actor on a kind 51 lift or with a recorded liftJumpY.
     */
    public final boolean hasBounce() {
        if (kind == 0 && (liftTarget != null && liftTarget.kind == 51 || Actor.liftJumpY != 0)) {
            return true;
        }
        return false;
    }

    /**
     * Attack lunge. The step is allowed when the lift extends past the player on the facing side.
     * Otherwise the tile ahead at the feet must be 20 or 5, and two tiles ahead too while an enemy
     * is struck.
     */
    private void updateAttackStep() {
        boolean canMove;
        check: {
            if (liftTarget != null && (facingLeft && liftTarget.bounds[0] < bounds[0] || !facingLeft && liftTarget.bounds[2] > bounds[2])) {
                canMove = true;
            } else {
                int rightTile = tileAt(bounds[2] / 20 + 1, bounds[3] / 20);
                int leftTile = tileAt(bounds[0] / 20 - 1, bounds[3] / 20);
                if (Actor.struckEnemy != null) {
                    int farRightTile = tileAt(bounds[2] / 20 + 2, bounds[3] / 20);
                    int farLeftTile = tileAt(bounds[0] / 20 - 2, bounds[3] / 20);
                    if (!facingLeft && farRightTile != 20 && farRightTile != 5) {
                        canMove = false;
                        break check;
                    }
                    if (facingLeft && farLeftTile != 20 && farLeftTile != 5) {
                        canMove = false;
                        break check;
                    }
                }
                canMove = !facingLeft && rightTile != 20 && rightTile != 5 ? false : facingLeft && leftTile != 20 && leftTile != 5 ? false : true;
            }
        }
        if (!canMove) {
            accelX = 0;
            velX = 0;
            return;
        }
        // Lunge speed is ±1792 on frame 1 of 67 and 69, and on frames 0 and 1 of 68. It is 0 on
        // other frames and while the player has hitPause.
        switch (state) {
        case 67:
            if (frame == 1 && GameScreen.player.hitPause <= 0) {
                velX = facingLeft ? -1792 : 1792;
                break;
            }
            velX = 0;
            break;
        case 68:
            if (frame != 0 && frame != 1 || GameScreen.player.hitPause > 0) {
                velX = 0;
                break;
            }
            velX = facingLeft ? -1792 : 1792;
            break;
        case 69:
            if (frame == 1 && GameScreen.player.hitPause <= 0) {
                velX = facingLeft ? -1792 : 1792;
                break;
            }
            velX = 0;
            break;
        default:
            break;
        }
        // The lunge stops short of the struck enemy. Example with x 100, bounds[2] 110, velX 1792:
        // the next right edge plus 2 is 100 + 7 + 10 + 2 = 119, which reaches an enemy whose left
        // edge is 118, so motion is zeroed.
        if (Actor.struckEnemy != null) {
            Actor.struckEnemy.updateRect();
            if (x < Actor.struckEnemy.x && velX >= 0) {
                if (x + (velX >> 8) + (bounds[2] - x) + 2 >= Actor.struckEnemy.bounds[0]) {
                    accelX = 0;
                    velX = 0;
                }
            } else if (x > Actor.struckEnemy.x && velX <= 0 && x + (velX >> 8) + (bounds[0] - x) - 2 <= Actor.struckEnemy.bounds[2]) {
                accelX = 0;
                velX = 0;
            }
        }
        Actor.resolveTileCollision(this);
    }

    /**
     * States from which the hook may be thrown or a hook target picked without standing on the
     * ground.
     */
    private static boolean canHookInState(int animState) {
        switch (animState) {
        case 0:
        case 1:
        case 18:
        case 19:
        case 20:
        case 23:
        case 24:
        case 25:
        case 35:
        case 36:
        case 43:
        case 150:
        case 157:
        case 165:
        case 242:
        case 243:
        case 263:
        case 264:
        case 265:
        case 266:
        case 358:
            return true;
        default:
            return false;
        }
    }

    /**
     * True for a kind 11 enemy with params[19] 1 in front of the player once the hook is unlocked.
     * Otherwise true only in the interaction and aiming states listed, letting updateTargets skip
     * its height and mode filters.
     */
    private boolean canTargetFreely(Actor other) {
        if ((unlockFlags & 4) != 0 && other.kind == 11 && other.params[19] == 1 && (facingLeft && other.x - x < 0 || !facingLeft && other.x - x > 0)) {
            return true;
        }
        if (state != 268 && state != 291 && GameScreen.player.state != 267 && (state != 303 || !isAnimEnd()) && state != 295 && state != 357
                && state != 358 && (state < 299 || state > 307)) {
            return false;
        }
        return true;
    }

    /**
     * Keeps targetEnemy, nearbyTarget and Actor.hookTarget current. Mode bit 8 or state 250 clears
     * both targets. An active grab (270 or 271) keeps its enemy. Targets that died, drifted past
     * 250 units, or fell behind the facing are dropped first.
     */
    private void updateTargets() {
        if ((mode & 8) != 0 || state == 250) {
            targetEnemy = null;
            Actor.hookTarget = null;
            return;
        }
        if (targetEnemy != null && (state == 270 || state == 271)) {
            return;
        }
        if (state == 268 || GameScreen.player.state == 267 || state == 291) {
            targetEnemy = null;
        }
        if (targetEnemy != null && targetEnemy.kind != 4 && (targetEnemy.health <= 0 || GameScreen.approxDistance(x - targetEnemy.x, y - targetEnemy.y) > 250)) {
            targetEnemy = null;
        }
        if (nearbyTarget != null && (nearbyTarget.health <= 0 || !isSameSideAs(nearbyTarget))) {
            nearbyTarget = null;
        }
        if (targetEnemy != null && targetEnemy.kind == 11 && targetEnemy.params[19] == 1 && (!facingLeft && targetEnemy.x - x < 0 || facingLeft && targetEnemy.x - x > 0)) {
            targetEnemy = null;
        }
        // The hook target is dropped when beaten, too far, behind, or entirely above the player's
        // feet, except in the swing and pull states 277, 293 and 298, which still need it.
        if (Actor.hookTarget != null && (Actor.hookTarget.kind == 11 && Actor.hookTarget.isBeaten() || GameScreen.approxDistance(x - Actor.hookTarget.x, y - Actor.hookTarget.y) > 250
                || x - Actor.hookTarget.x < 0 && facingLeft || x - Actor.hookTarget.x > 0 && !facingLeft || bounds[3] < Actor.hookTarget.bounds[1])
                && state != 277 && state != 293 && state != 298) {
            Actor.hookTarget = null;
        }
        if (targetEnemy != null && (targetEnemy.kind == 11 && targetEnemy.isBeaten() || targetEnemy.kind == 17 && targetEnemy.isBeaten()
                || targetEnemy.kind == 73 && targetEnemy.isBeaten() || targetEnemy.kind == 9 && targetEnemy.isBeaten())) {
            targetEnemy = null;
        }
        if (targetEnemy != null && (state == 303 || state == 295) && isAnimEnd() && (targetEnemy.kind != 4 || targetEnemy.state != 30 || !isSameSideAs(targetEnemy))) {
            targetEnemy = null;
        }
        if (targetEnemy != null && targetEnemy.kind == 4 && targetEnemy.state != 30) {
            targetEnemy = null;
        }
        if (targetEnemy != null && targetEnemy.kind == 58) {
            targetEnemy = null;
        }
        // The scan runs when a slot is empty. It keeps a shrinking best distance, starting at 250,
        // so the nearest accepted candidate wins.
        if ((targetEnemy == null || Actor.hookTarget == null && (unlockFlags & 4) != 0 || nearbyTarget == null) && GameScreen.activeList != null) {
            int bestDistance = 250;
            for (int index = 0; index < GameScreen.activeListCount; index++) {
                if (GameScreen.activeList == null) {
                    return;
                }
                if (GameScreen.activeList[index] != null && (GameScreen.activeList[index].flags & 0x20) == 0 && (GameScreen.activeList[index] == null
                        || (GameScreen.activeList[index].kind != 11 || !GameScreen.activeList[index].isBeaten())
                        && (GameScreen.activeList[index].kind != 17 || !GameScreen.activeList[index].isBeaten())
                        && (GameScreen.activeList[index].kind != 73 || !GameScreen.activeList[index].isBeaten())
                        && (GameScreen.activeList[index].kind != 23 || !GameScreen.activeList[index].isBeaten())
                        && (GameScreen.activeList[index].kind != 9 || !GameScreen.activeList[index].isBeaten())
                        && (GameScreen.activeList[index].kind != 4 || GameScreen.activeList[index].state == 30))) {
                    if (GameScreen.activeList[index].kind == 11 || GameScreen.activeList[index].kind == 17 || GameScreen.activeList[index].kind == 23
                            || GameScreen.activeList[index].kind == 73 || GameScreen.activeList[index].kind == 29 || GameScreen.activeList[index].kind == 9
                            || GameScreen.activeList[index].kind == 4 && GameScreen.activeList[index].state == 30 || GameScreen.activeList[index].kind == 58) {
                        // Candidates are skipped if dead (kinds other than 4 and 58), if kinds 4
                        // or 58 appear without power 8, if behind or level with the player outside
                        // 268 and 291, or if not nearer than the best so far.
                        if (GameScreen.activeList[index].health <= 0 && GameScreen.activeList[index].kind != 4 && GameScreen.activeList[index].kind != 58
                                || actionMode != 8 && (GameScreen.activeList[index].kind == 4 || GameScreen.activeList[index].kind == 58)
                                || (!facingLeft || GameScreen.activeList[index].x - x >= 0) && (facingLeft || GameScreen.activeList[index].x - x <= 0) && state != 268 && state != 291
                                || GameScreen.approxDistance(x - GameScreen.activeList[index].x, y - GameScreen.activeList[index].y) >= bestDistance) {
                            continue;
                        }
                        // During interaction states every candidate that passes overwrites
                        // targetEnemy without updating the distance, so the last such entry in the
                        // list is kept.
                        if (state == 268 || GameScreen.player.state == 267 || state == 291) {
                            targetEnemy = GameScreen.activeList[index];
                            continue;
                        }
                        if (isBlockedFrom(GameScreen.activeList[index])) {
                            continue;
                        }
                        if (targetEnemy == null || nearbyTarget == null) {
                            // Unless canTargetFreely allows it, kinds 11, 17, 23 and 73 in mode 0
                            // or 2 are passed over, as is any candidate more than 20 units away
                            // vertically.
                            if ((GameScreen.activeList[index].kind == 11 || GameScreen.activeList[index].kind == 17 || GameScreen.activeList[index].kind == 23
                                    || GameScreen.activeList[index].kind == 73) && !canTargetFreely(GameScreen.activeList[index])
                                    && (GameScreen.activeList[index].mode == 0 || GameScreen.activeList[index].mode == 2)
                                    || !canTargetFreely(GameScreen.activeList[index]) && Math.abs(y - GameScreen.activeList[index].y) > 20) {
                                continue;
                            }
                            if (targetEnemy == null) {
                                targetEnemy = GameScreen.activeList[index];
                            }
                            if ((GameScreen.activeList[index].kind == 11 || GameScreen.activeList[index].kind == 17 || GameScreen.activeList[index].kind == 23
                                    || GameScreen.activeList[index].kind == 73 || GameScreen.activeList[index].kind == 9 || GameScreen.activeList[index].kind == 29)
                                    && nearbyTarget == null) {
                                nearbyTarget = GameScreen.activeList[index];
                            }
                            bestDistance = GameScreen.approxDistance(x - GameScreen.activeList[index].x, y - GameScreen.activeList[index].y);
                        }
                    }
                    // The first visible kind 72 point in front within 250 units becomes the hook
                    // target and ends the scan. Type 1 points must also be within params[3] with
                    // the player's top below the point's bottom.
                    if (GameScreen.activeList[index].kind == 72 && (unlockFlags & 4) != 0 && canHookInState(state) && GameScreen.activeList[index].isVisible()
                            && (facingLeft && GameScreen.activeList[index].x - x < 0 || !facingLeft && GameScreen.activeList[index].x - x > 0)
                            && GameScreen.approxDistance(x - GameScreen.activeList[index].x, y - GameScreen.activeList[index].y) < 250
                            && (GameScreen.activeList[index].params[0] != 1
                                    || GameScreen.approxDistance(x - GameScreen.activeList[index].x, y - GameScreen.activeList[index].y) < GameScreen.activeList[index].params[3]
                                    && bounds[1] >= GameScreen.activeList[index].bounds[3])
                            && bounds[3] >= GameScreen.activeList[index].bounds[1] && !isBlockedFrom(GameScreen.activeList[index]) && Actor.hookTarget == null) {
                        Actor.hookTarget = GameScreen.activeList[index];
                        return;
                    }
                }
            }
        }
    }

    /**
     * Up, or the side key away from the wall (8264 when facing left, 4114 when facing right),
     * starts cling state 92 with the wall effect at the player's position.
     */
    private void tryWallKick() {
        if (GameScreen.isPressed(16388) || facingLeft && GameScreen.isPressed(8264) || !facingLeft && GameScreen.isPressed(4114)) {
            setAnimation(92);
            spawn(8, GameScreen.EFFECTS, 17, 201);
            Actor.lastSpawned.facingLeft = facingLeft;
            Actor.lastSpawned.flags = 512;
            Actor.lastSpawned.fixedX = x << 8;
            Actor.lastSpawned.fixedY = y << 8;
            Actor.lastSpawned.x = x;
            Actor.lastSpawned.y = y;
            Actor.lastSpawned.accelY = 0;
            Actor.lastSpawned.accelX = 0;
            Actor.lastSpawned.velY = 0;
            Actor.lastSpawned.velX = 0;
            Actor.lastSpawned.updateRect();
            GameScreen.addObject(Actor.lastSpawned);
        }
    }

    /**
     * Advances the aim animation with the delays of sprite 10, animation 41: a frame lasts delay +
     * 1 ticks, and delay 0 freezes it. Wrap-around uses animation 41's frame count, or 29's in
     * state 295. The aim point moves only on a frame step.
     */
    private void updateAim() {
        if (targetEnemy != null && GameScreen.sprites[10] != null) {
            int delay = GameScreen.sprites[10].frameDelay(41, aimFrame);
            if (delay == 0) {
                return;
            }
            if (delay > aimTick) {
                aimTick++;
                return;
            }
            aimFrame++;
            aimTick = 0;
            int frames = GameScreen.sprites[10].frameCount(41);
            if (state == 295) {
                frames = GameScreen.sprites[10].frameCount(29);
            }
            if (aimFrame >= frames) {
                aimFrame = 0;
            }
            aimX = targetEnemy.bounds[0] + targetEnemy.bounds[2] >> 1;
            aimY = (targetEnemy.bounds[1] + targetEnemy.bounds[3] >> 1) - 10;
        }
    }

    /**
     * Clears GameScreen.steerLock only when it holds 20, the value the lock states below set each
     * tick.
     */
    private static void resetSteerLock() {
        if (GameScreen.steerLock == 20) {
            GameScreen.steerLock = 0;
        }
    }

    /**
     * Vehicle mode tick. updateBase runs first. After that come the combo meter, then the state
     * switch for steering, charge and screen effects, then braking. At the end the child actor
     * mirrors the result.
     */
    public final void updateInVehicle() {
        boolean brakeX = true;
        boolean brakeY = true;
        GameScreen.ticks++;
        updateBase();
        if (Actor.crashing) {
            GameScreen.driftSpeed = 0;
            if (isAnimEnd() || !isVisible()) {
                GameScreen.handleEvent(12);
            }
            return;
        }
        if (Actor.hurtTicks > 0) {
            Actor.hurtTicks--;
        }
        // While comboTimer is negative, comboTicks counts down, and comboCount loses 1 each time
        // it reaches 0, then reloads to 6. So the count drains one step every 6 ticks.
        if (GameScreen.comboTimer < 0) {
            GameScreen.comboTicks--;
        }
        if (GameScreen.comboTicks <= 0) {
            GameScreen.comboTicks = 6;
            GameScreen.comboCount--;
        }
        if (GameScreen.comboCount < 0) {
            GameScreen.comboCount = 0;
        } else if (GameScreen.comboCount <= 25 && GameScreen.comboCount < 25 && GameScreen.pendingCombo == 0 && GameScreen.comboTimer < 0
                && (Actor.savedSpeed == 0 || GameScreen.boostSpeed != 0)) {
            if (GameScreen.boostSpeed != 0) {
                Actor.savedSpeed = GameScreen.boostSpeed;
                GameScreen.boostSpeed = 0;
            } else {
                Actor.savedSpeed = GameScreen.driftSpeed;
            }
            GameScreen.driftSpeed = Actor.savedSpeed >> 1;
        }
        // An empty meter with the timer negative ends the run. State 24 starts once with the
        // screen effect, and health is set to 0.
        if (GameScreen.comboCount <= 0 && GameScreen.comboTimer < 0) {
            if (state != 24) {
                Actor.screenEffect = true;
                Actor.screenFlash = false;
                Actor.screenShake = false;
                Actor.screenEffectLevel = 90;
                Actor.screenEffectTime = 999;
                Actor.screenFadeTime = -1;
                setAnimation(24);
            }
            healthValues[1] = 0;
        } else if (isDead()) {
            setAnimation(2);
        }
        switch (state) {
        // Falls through on purpose: 3 changes to 4 at its end, 30 to 33 also force facing right, 0
        // holds its last two frames, and all of them share the steering code.
        case 3:
            if (isAnimEnd()) {
                setAnimation(4);
                break;
            }
        case 30:
        case 31:
        case 32:
        case 33:
            facingLeft = false;
        case 0:
            if (state == 0 && isAnimEnd()) {
                frame = sprite.frameCount(state) - 2;
            }
        case 4:
        case 5:
        case 17:
        case 18:
            if (!Actor.autoPilot && !mustAttack) {
                resetSteerLock();
                if (Actor.fastScroll && GameScreen.vehicleY >= 310) {
                    velY = GameScreen.scrollSpeed << 1;
                    brakeY = false;
                }
                // Holding key 1 charges through 17 to 18 with sound 26. Letting go in 18 fires
                // burst state 20, facing by the player's side of camera x + 120.
                if (!Actor.screenEffect && GameScreen.isKeyDown(1)) {
                    if (state != 18) {
                        setAnimation(17);
                    }
                    if (isAnimEnd()) {
                        setAnimation(18);
                        GameScreen.playSoundDefault(26);
                    }
                } else if (state == 18) {
                    facingLeft = x > GameScreen.cameraX + 120;
                    setAnimation(20);
                    Actor.burstActive = true;
                } else if (state == 17) {
                    setAnimation(4);
                }
                boolean canSteer = state != 3 && state != 0 && state != 18 && state != 17 && state != 20;
                // Drops fire on key mask 65568 at most once every 10 ticks, counted by
                // GameScreen.ticks, and only from steering poses.
                if (GameScreen.isPressed(65568) && GameScreen.ticks >= 10 && canSteer) {
                    GameScreen.ticks = 0;
                    spawnDrop(false);
                }
                // Side keys change velX by 768 a tick up to ±2048 and choose a lean pose by
                // holdTime (15 or more gives the full lean). The vehicle always faces right.
                if (GameScreen.isPressed(4112)) {
                    if (velX > -2048) {
                        velX -= 768;
                    }
                    if (velX < -2048) {
                        velX = -2048;
                    }
                    brakeX = false;
                    if (canSteer) {
                        if (GameScreen.holdTime >= 15) {
                            setAnimation(30);
                        } else {
                            setAnimation(33);
                        }
                    }
                    facingLeft = false;
                }
                if (GameScreen.isPressed(8256)) {
                    if (velX < 2048) {
                        velX += 768;
                    }
                    if (velX > 2048) {
                        velX = 2048;
                    }
                    brakeX = false;
                    if (canSteer) {
                        if (GameScreen.holdTime >= 15) {
                            setAnimation(31);
                        } else {
                            setAnimation(32);
                        }
                    }
                    facingLeft = false;
                }
                // Vertical steering is relative to the scroll speed and limited to vehicleY
                // between 117 and 310, so the player cannot leave that band by input.
                if (GameScreen.isPressed(16388) && GameScreen.vehicleY > 117) {
                    if (velY > -2048 + GameScreen.scrollSpeed) {
                        velY -= 768;
                    }
                    if (velY < -2048 + GameScreen.scrollSpeed) {
                        velY = -2048 + GameScreen.scrollSpeed;
                    }
                    brakeY = false;
                    facingLeft = false;
                    if (canSteer) {
                        setAnimation(4);
                    }
                }
                if (GameScreen.isPressed(33024) && GameScreen.vehicleY < 310) {
                    if (velY < 2048 + GameScreen.scrollSpeed) {
                        velY += 768;
                    }
                    if (velY > 2048 + GameScreen.scrollSpeed) {
                        velY = 2048 + GameScreen.scrollSpeed;
                    }
                    brakeY = false;
                    facingLeft = false;
                    if (canSteer) {
                        setAnimation(5);
                    }
                }
                if (GameScreen.inputDx == 0 && GameScreen.inputDy == 0 && isAnimEnd() && canSteer) {
                    facingLeft = false;
                    setAnimation(4);
                }
            } else if (GameScreen.vehicleY >= 310) {
                brakeY = false;
                if (Actor.fastScroll) {
                    velY = GameScreen.scrollSpeed * Actor.scrollFactor;
                } else {
                    velY = GameScreen.scrollSpeed;
                }
            }
            break;
        // Lock states: steering is blocked with steerLock 20. At the end any screen effect is
        // cleared, the player timer is set to 202, and steering returns.
        case 1:
        case 9:
        case 12:
        case 27:
            GameScreen.steerLock = 20;
            if (isAnimEnd()) {
                if (Actor.screenEffect) {
                    Actor.screenEffect = false;
                    Actor.screenFadeTime = -1;
                    GameScreen.player.timer = 202;
                }
                resetSteerLock();
                setAnimation(4);
            }
            break;
        // Crash states halve speed each tick with braking off. Event 12 is sent when the animation
        // ends or the vehicle is no longer visible.
        case 2:
        case 24:
            velX >>= 1;
            velY >>= 1;
            brakeX = false;
            brakeY = false;
            if (!isAnimEnd() && isVisible()) {
                break;
            }
            GameScreen.handleEvent(12);
            break;
        case 20:
            // Burst: five burst drops spawn on each tick the frame is 5. The screen flashes and
            // shakes through frame 10, then fades.
            if (Actor.burstActive) {
                if (frame == 5) {
                    for (int drop = 0; drop < 5; drop++) {
                        spawnDrop(true);
                    }
                }
                Actor.screenEffect = true;
                Actor.screenEffectTime = 999;
                if (frame <= 10) {
                    Actor.screenFlash = true;
                    Actor.screenShake = true;
                } else {
                    Actor.screenFlash = false;
                    Actor.screenShake = false;
                    Actor.screenFadeTime = 100;
                }
            }
            if (isAnimEnd()) {
                Actor.screenEffect = false;
                Actor.screenFadeTime = -1;
                Actor.burstActive = false;
                setAnimation(4);
            }
            break;
        // The chain 21, 22, 23, 25 keeps the screen effect running in stages while side steering
        // still works, and returns to 4 at the end of 25.
        case 21:
            GameScreen.steerLock = 20;
            if (isAnimEnd()) {
                Actor.screenEffect = true;
                Actor.screenFlash = true;
                Actor.screenShake = true;
                Actor.screenEffectTime = 999;
                setAnimation(22);
            }
            if (GameScreen.isPressed(4112)) {
                if (velX > -2048) {
                    velX -= 768;
                }
                if (velX < -2048) {
                    velX = -2048;
                }
                brakeX = false;
                facingLeft = false;
            }
            if (GameScreen.isPressed(8256)) {
                if (velX < 2048) {
                    velX += 768;
                }
                if (velX > 2048) {
                    velX = 2048;
                }
                brakeX = false;
                facingLeft = false;
            }
            break;
        case 22:
            GameScreen.steerLock = 20;
            if (isAnimEnd()) {
                Actor.screenEffect = true;
                Actor.screenFlash = false;
                Actor.screenShake = false;
                Actor.screenEffectTime = 999;
                Actor.screenFadeTime = 100;
                setAnimation(23);
            }
            if (GameScreen.isPressed(4112)) {
                if (velX > -2048) {
                    velX -= 768;
                }
                if (velX < -2048) {
                    velX = -2048;
                }
                brakeX = false;
                facingLeft = false;
            }
            if (GameScreen.isPressed(8256)) {
                if (velX < 2048) {
                    velX += 768;
                }
                if (velX > 2048) {
                    velX = 2048;
                }
                brakeX = false;
                facingLeft = false;
            }
            break;
        case 23:
            GameScreen.steerLock = 20;
            if (isAnimEnd()) {
                Actor.screenEffect = true;
                Actor.screenFlash = false;
                Actor.screenShake = false;
                Actor.screenEffectTime = 999;
                setAnimation(25);
            }
            if (GameScreen.isPressed(4112)) {
                if (velX > -2048) {
                    velX -= 768;
                }
                if (velX < -2048) {
                    velX = -2048;
                }
                brakeX = false;
                facingLeft = false;
            }
            if (GameScreen.isPressed(8256)) {
                if (velX < 2048) {
                    velX += 768;
                }
                if (velX > 2048) {
                    velX = 2048;
                }
                brakeX = false;
                facingLeft = false;
            }
            break;
        case 25:
            GameScreen.steerLock = 20;
            if (isAnimEnd()) {
                Actor.screenEffect = false;
                Actor.screenFadeTime = -1;
                setAnimation(4);
            }
            break;
        case 26:
            GameScreen.steerLock = 20;
            if (isAnimEnd()) {
                frame = sprite.frameCount(state) - 2;
            }
            break;
        case 28:
            GameScreen.steerLock = 20;
            if (isAnimEnd()) {
                setAnimation(29);
            }
            break;
        case 29:
            GameScreen.steerLock = 20;
            if (isAnimEnd()) {
                setAnimation(26);
            }
            break;
        default:
            break;
        }
        // Braking moves velX 768 toward 0 and snaps to 0 inside ±768: 1000 becomes 232, then 0.
        // velY is braked the same way toward the scroll speed.
        if (brakeX) {
            if (velX > 768) {
                velX -= 768;
            } else if (velX < -768) {
                velX += 768;
            } else {
                velX = 0;
            }
        }
        if (brakeY) {
            if (velY > 768 + GameScreen.scrollSpeed) {
                velY -= 768;
            } else if (velY < -768 + GameScreen.scrollSpeed) {
                velY += 768;
            } else {
                velY = GameScreen.scrollSpeed;
            }
        }
        // The child copies the vehicle's state, frame and motion each tick, drawn 20 units to the
        // right.
        if (child != null) {
            child.facingLeft = facingLeft;
            child.flags = flags;
            child.x = x + 20;
            child.state = state;
            child.frame = frame;
            child.y = y;
            child.velX = velX;
            child.velY = velY;
            child.accelX = accelX;
            child.accelY = accelY;
        }
    }

    /**
     * Spawns a drop from the top of the vehicle. A burst drop flies to a random point inside the
     * camera window in 10 ticks, since velocity = (distance << 8) / 10: 100 units gives 2560. A
     * normal drop rises at -3840 plus the drift speed toward a point 100 above.
     */
    private void spawnDrop(boolean burst) {
        if (burst) {
            spawn(24, 44, 7, timer - 1);
        } else {
            spawn(24, 44, 6, timer - 1);
        }
        Actor.lastSpawned.facingLeft = false;
        Actor.lastSpawned.x = x;
        Actor.lastSpawned.y = bounds[1] - 3;
        Actor.lastSpawned.startX = x;
        Actor.lastSpawned.targetX = x;
        Actor.lastSpawned.startY = Actor.lastSpawned.y;
        if (burst) {
            Actor.lastSpawned.targetX = GameScreen.cameraX + MathUtil.randomRange(70, 170);
            Actor.lastSpawned.targetY = GameScreen.cameraY + MathUtil.randomRange(110, 210);
            Actor.lastSpawned.velX = (Actor.lastSpawned.targetX - Actor.lastSpawned.startX << 8) / 10;
            Actor.lastSpawned.velY = (Actor.lastSpawned.targetY - Actor.lastSpawned.startY << 8) / 10 + GameScreen.scrollSpeed;
            Actor.lastSpawned.waitTicks = 10;
        } else {
            Actor.lastSpawned.targetY = Actor.lastSpawned.y - 100;
            Actor.lastSpawned.velX = 0;
            Actor.lastSpawned.velY = -3840 + GameScreen.driftSpeed;
        }
        Actor.lastSpawned.updateRect();
        Actor.lastSpawned.flags |= 0x10;
        Actor.lastSpawned.target = this;
        Actor.lastSpawned.dead = false;
        GameScreen.addObject(Actor.lastSpawned);
    }

    /**
     * False only when airborne with no lift, or with a lift of kind 43 or any kind other than 51
     * and 15. So riding kind 51 or 15 counts as footing even off the ground.
     */
    static boolean hasFooting() {
        if (!Actor.onGround && (liftTarget == null || liftTarget.kind == 43 || liftTarget.kind != 51 && liftTarget.kind != 15)) {
            return false;
        }
        return true;
    }
}
