/*
 * Runs a tile-and-actor game in an AWT window. main loads the sprites, the level list and the
 * saved level, then loops: it calls tick under the shared lock about every MathUtil.tickStep
 * milliseconds and asks for a repaint. Level text resources fill the tile grid, the checkpoint
 * arrays and activeList. tick turns key events latched on the AWT thread into per-tick pressed and
 * released bits, updates every actor but the player, then moves the player on foot or in the
 * vehicle, and handles strikes, checkpoints and the camera. Key events and painting take the same
 * lock as tick, and most state is static and shared with Actor and PlayerActor.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public final class GameScreen extends Canvas implements KeyListener {

    public static final int WIDTH = 240;
    public static final int HEIGHT = 320;
    /**
     * The logical screen is 240x320 and is shown scaled by SCALE, as a 480x640 canvas.
     */
    public static final int SCALE = 2;
    // the sprite set of the effects and bubbles
    public static final int EFFECTS = 5;
    /**
     * keyDown, keyUp, paint and the main loop's tick all synchronize on this, so the AWT thread
     * never reads or changes game state in the middle of a tick.
     */
    static final Object lock = new Object();

    // the level
    public static int[][] tiles = new int[0][0];
    /**
     * mapCols is the length of the longest map row; loadLevel pads shorter rows with tile 0.
     */
    public static int mapCols;
    public static int mapRows;
    /**
     * Parallel arrays read from levels.txt: one entry per level, the file name and its type; type
     * 3 is the vehicle level.
     */
    public static String[] levelFiles;
    public static int[] levelTypes;
    /**
     * loadLevel stores the level index here, not the level's type; the type is
     * levelTypes[levelType].
     */
    public static int levelType;
    /**
     * checkpoint counts the checkpoints passed, from 0 to checkpointCount; respawnPoint is a
     * 1-based checkpoint to restart at, and -1 or 0 means the level's start.
     */
    public static int checkpoint;
    public static int respawnPoint = -1;
    /**
     * A level holds at most 8 checkpoints; a ninth throws ArrayIndexOutOfBoundsException, which
     * loadLevel wraps in IllegalStateException.
     */
    private static int[] checkpointX = new int[8];
    private static int[] checkpointY = new int[8];
    private static int checkpointCount;
    /**
     * Set only by a "powers" line and never cleared in loadLevel, so a level without that line
     * keeps the previous level's value.
     */
    public static int startPowers;

    // actors
    public static PlayerActor player;
    public static Actor player2;
    public static Companion companion;
    public static Actor activeEnemy;
    /**
     * Fixed capacity of 128; addObject silently drops actors past that.
     */
    public static Actor[] activeList = new Actor[128];
    public static int activeListCount;
    public static AnimationSet[] sprites = new AnimationSet[64];

    // camera, score, progress
    public static int cameraX;
    public static int cameraY;
    public static int difficulty = 1;
    public static int score;
    public static int[] stats = new int[8];
    /**
     * Byte 0 holds the level to resume at; leaveLevel sets it and endOfVehicleTick writes all 32
     * bytes to disk.
     */
    public static byte[] saveData = new byte[32];
    public static boolean savedState;
    public static int flashTimer;
    public static int ticks;

    // combo and weapon switching
    public static boolean comboCancelled;
    public static int comboCount;
    public static int comboTicks = 6;
    public static int comboTimer;
    public static int pendingCombo;
    public static int switchState;
    /**
     * Up to four slots, one per power bit 1, 2, 4 and 8, filled by buildPowerSlots.
     */
    public static int powerCount;
    public static int[] powerSlots = new int[4];

    // the vehicle level
    public static int scrollSpeed;
    public static int vehicleY;
    public static int driftSpeed;
    public static int boostSpeed;
    /**
     * While steerLock is non-zero, scrollVehicleLevel zeroes inputDx and inputDy each tick.
     */
    public static int steerLock;

    // input: two bits a key, keypad digit (1 << digit) and game action
    public static boolean inputLocked;
    /**
     * Counts consecutive ticks with a direction pressed and falls back to 0 when none is.
     */
    public static int holdTime;
    public static int inputDx;
    public static int inputDy;
    /**
     * keyState has the bits down now; the two latches collect presses and releases from the AWT
     * thread until tick moves them into justPressed and justReleased.
     */
    private static int keyState;
    private static int pressedLatch;
    private static int releasedLatch;
    private static int justPressed;
    private static int justReleased;

    /**
     * render draws into this 240x320 buffer, and paint scales it to the window.
     */
    private final BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);

    GameScreen() {
        setPreferredSize(new Dimension(WIDTH * SCALE, HEIGHT * SCALE));
        addKeyListener(this);
        setFocusable(true);
        // Tab is the weapon switch, not focus traversal
        setFocusTraversalKeysEnabled(false);
    }

    public static void main(String[] args) throws InterruptedException {
        loadSprites();
        // loadProgress returns the saved level index or 0, and startGame falls back to 0 when that
        // index is out of range.
        startGame(loadProgress());
        Frame window = new Frame("Program");
        GameScreen screen = new GameScreen();
        window.add(screen);
        window.pack();
        window.setResizable(false);
        window.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                System.exit(0);
            }
        });
        window.setVisible(true);
        screen.requestFocus();
        // Fixed-step loop: a tick taking 10 ms leads to a 56 ms sleep; a tick taking longer than
        // 66 ms leads to no sleep and no catch-up.
        while (true) {
            long started = System.currentTimeMillis();
            synchronized (lock) {
                tick();
            }
            screen.repaint();
            long left = MathUtil.tickStep - (System.currentTimeMillis() - started);
            if (left > 0) {
                Thread.sleep(left);
            }
        }
    }

    // ---- data

    public static void loadSprites() {
        // Each set gets colors[set % 8], so set 10 gets orange.
        Color[] colors = {Color.blue, Color.green, Color.orange, Color.magenta, Color.cyan, Color.yellow, Color.red, Color.pink};
        for (int set = 0; set < sprites.length; set++) {
            sprites[set] = AnimationSet.load(set, colors[set % colors.length]);
        }
    }

    private static BufferedReader resource(String name) {
        // The name is resolved from the classpath root; a missing resource throws at once instead
        // of failing later on a null stream.
        InputStream in = GameScreen.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalStateException("missing resource " + name);
        }
        return new BufferedReader(new InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
    }

    static void loadLevelList() {
        // At most 16 levels: a 17th entry throws ArrayIndexOutOfBoundsException, which this method
        // does not catch.
        String[] files = new String[16];
        int[] types = new int[16];
        int count = 0;
        try (BufferedReader reader = resource("/levels/levels.txt")) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                // Each entry line is "file type"; a line with only one token throws
                // ArrayIndexOutOfBoundsException.
                String[] parts = line.split("\\s+");
                files[count] = parts[0];
                types[count] = Integer.parseInt(parts[1]);
                count++;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The arrays are cut down to the number of entries read.
        levelFiles = new String[count];
        levelTypes = new int[count];
        System.arraycopy(files, 0, levelFiles, 0, count);
        System.arraycopy(types, 0, levelTypes, 0, count);
    }

    public static void startGame(int level) {
        // Loads the level list on first use only.
        if (levelFiles == null) {
            loadLevelList();
        }
        score = 0;
        respawnPoint = -1;
        // A saved index past the list, for example 20 with 5 levels, starts level 0 instead.
        loadLevel(level < levelFiles.length ? level : 0);
    }

    // reads a level: "tile c code" legend lines, "map" rows up to "end",
    // "actor kind x y facing set anim health params...", "checkpoint x y", "powers bits"
    public static void loadLevel(int level) {
        // Everything from the previous level is dropped before parsing; addRecord sets player and
        // companion again.
        levelType = level;
        activeListCount = 0;
        player = null;
        companion = null;
        checkpointCount = 0;
        // The legend is indexed by character: an unlisted character maps to tile 0, and a
        // character of 128 or above in a map row throws.
        int[] legend = new int[128];
        int[][] rows = new int[512][];
        int rowCount = 0;
        boolean inMap = false;
        int records = 0;
        try (BufferedReader reader = resource("/levels/" + levelFiles[level])) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Map rows are not trimmed, so leading spaces count as columns; only a line
                // reading "end" closes the map.
                if (inMap) {
                    if (line.trim().equals("end")) {
                        inMap = false;
                        continue;
                    }
                    int[] row = new int[line.length()];
                    for (int col = 0; col < line.length(); col++) {
                        row[col] = legend[line.charAt(col)];
                    }
                    rows[rowCount++] = row;
                    continue;
                }
                line = line.trim();
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                String[] parts = line.split("\\s+");
                switch (parts[0]) {
                case "tile":
                    // A later tile line for the same character overwrites the earlier one.
                    legend[parts[1].charAt(0)] = Integer.parseInt(parts[2]);
                    break;
                case "map":
                    inMap = true;
                    break;
                case "powers":
                    startPowers = Integer.parseInt(parts[1]);
                    break;
                case "checkpoint":
                    checkpointX[checkpointCount] = Integer.parseInt(parts[1]);
                    checkpointY[checkpointCount] = Integer.parseInt(parts[2]);
                    checkpointCount++;
                    break;
                case "actor": {
                    // Fields after the word "actor" become the actor's data, so data[0] is its
                    // kind; a value outside the short range throws NumberFormatException.
                    short[] data = new short[parts.length - 1];
                    for (int index = 1; index < parts.length; index++) {
                        data[index - 1] = Short.parseShort(parts[index]);
                    }
                    addRecord(data, records++);
                    break;
                }
                default:
                    throw new IOException("cannot read: " + line);
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("level " + levelFiles[level] + ": " + e.getMessage(), e);
        }
        mapRows = rowCount;
        mapCols = 0;
        // Rows of 10 and 12 characters give mapCols 12, and the shorter row's last two columns
        // stay 0.
        for (int row = 0; row < rowCount; row++) {
            mapCols = Math.max(mapCols, rows[row].length);
        }
        tiles = new int[mapRows][mapCols];
        for (int row = 0; row < rowCount; row++) {
            System.arraycopy(rows[row], 0, tiles[row], 0, rows[row].length);
        }
        // The check runs after the map is built, so any level must have a kind-0 actor record.
        if (player == null) {
            throw new IllegalStateException("level " + levelFiles[level] + " has no player");
        }
        checkpoint = 0;
        // respawnPoint is 1-based: 2 moves the player to the second checkpoint's coordinates and
        // sets checkpoint to 2, so checkpoints already passed are not counted again; any other
        // value leaves him at his record's position.
        if (respawnPoint > 0 && respawnPoint <= checkpointCount) {
            checkpoint = respawnPoint;
            player.x = checkpointX[respawnPoint - 1];
            player.y = checkpointY[respawnPoint - 1];
        }
        resetPlayer();
        followCamera(true);
        // startVehicleLevel runs last and replaces the camera position that followCamera has just
        // set.
        if (levelTypes[level] == 3) {
            startVehicleLevel();
        }
    }

    // an actor's id is the order of its record in the level
    private static void addRecord(short[] data, int actorId) {
        Actor actor;
        // data[0] is the kind: 0 makes the player and 1 the companion; if several records share
        // one of these kinds, the field refers to the last one.
        switch (data[0]) {
        case 0:
            actor = player = new PlayerActor(data);
            break;
        case 1:
            actor = companion = new Companion(data);
            break;
        default:
            actor = new Actor(data);
            // a rope's first parameter is how it holds the player
            if (actor.kind == 64) {
                actor.attachType = actor.params[0];
            }
            break;
        }
        // records++ in loadLevel numbers only actor lines, so ids run 0, 1, 2 in file order.
        actor.id = actorId;
        addObject(actor);
    }

    private static void resetPlayer() {
        // Restores the static per-life state that a death or level change must not carry over,
        // starting at health 100 of 100.
        PlayerActor.healthValues = new int[] {100, 100};
        PlayerActor.stunTimer = 0;
        PlayerActor.exitingLevel = false;
        PlayerActor.liftTarget = null;
        PlayerActor.targetEnemy = null;
        PlayerActor.currentTarget = null;
        PlayerActor.pendingAction = -1;
        PlayerActor.unlockFlags = startPowers;
        // what a beaten enemy or a finishing move scores
        player.scoreValue = 100;
        // Selects the lowest power held: startPowers 0b1010 gives actionMode 2, and no powers give
        // 0.
        PlayerActor.actionMode = startPowers == 0 ? 0 : Integer.lowestOneBit(startPowers);
        Actor.hurtTicks = 0;
        Actor.struckEnemy = null;
        Actor.hookTarget = null;
        Actor.liftJumpY = 0;
        buildPowerSlots();
        // A key still held during the reload is not seen as held until a new key event sets it.
        clearKeyState();
    }

    // ---- progress

    static File saveFile() {
        // The system property program.save chooses the file; otherwise a hidden file in the user's
        // home directory is used.
        return new File(System.getProperty("program.save", System.getProperty("user.home") + File.separator + ".program-save"));
    }

    public static boolean saveProgress(byte[] data, int length) {
        // Writes the first length bytes and reports failure as false instead of throwing.
        try (OutputStream out = new FileOutputStream(saveFile())) {
            out.write(data, 0, length);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static int loadProgress() {
        try (InputStream in = new FileInputStream(saveFile())) {
            // The first byte is the level index, from 0 to 255; a missing, empty or unreadable
            // file gives level 0.
            int level = in.read();
            return level < 0 ? 0 : level;
        } catch (IOException e) {
            return 0;
        }
    }

    // leaves the level: the next one starts, and saveData holds it
    public static void leaveLevel(boolean next) {
        // Going past the last level wraps to 0: with 4 levels, leaving level 3 starts level 0.
        int level = next ? levelType + 1 : levelType;
        if (level >= levelFiles.length) {
            level = 0;
        }
        // Only the in-memory save data changes here; endOfVehicleTick writes it to disk
        // afterwards.
        saveData[0] = (byte) level;
        respawnPoint = -1;
        loadLevel(level);
    }

    // 12: the player's death or crash animation ended: the level starts again at its checkpoint
    public static void handleEvent(int code) {
        switch (code) {
        case 12:
            // checkpoint counts the checkpoints passed, and loadLevel reads respawnPoint as
            // 1-based, so the player restarts at the last one he passed, or at the level's start
            // when he passed none.
            respawnPoint = checkpoint;
            loadLevel(levelType);
            break;
        default:
            break;
        }
    }

    public static boolean isMusicDone() {
        return Sound.isDone();
    }

    public static void playSoundDefault(int soundId) {
        Sound.play(soundId);
    }

    public static void addScore(int kind, int value) {
        // kind is ignored; every call adds value to the same score.
        score += value;
    }

    public static void countStat(int stat) {
        stats[stat]++;
    }

    public static void cancelCombo() {
        comboCancelled = false;
        comboCount = 0;
    }

    public static void stopCombo() {
        comboTimer = 0;
    }

    // the powers the player holds, in bit order; the weapon switch walks through them
    public static void buildPowerSlots() {
        // Only bits 1 to 8 are scanned: unlockFlags 0b1011 gives slots [1, 2, 8] and powerCount 3.
        powerCount = 0;
        for (int bit = 1; bit <= 8; bit <<= 1) {
            if ((PlayerActor.unlockFlags & bit) != 0) {
                powerSlots[powerCount++] = bit;
            }
        }
    }

    // the slot of value's lowest bit among the powers held
    public static int powerSlotOf(int value) {
        // Since - binds tighter than &, this counts the held powers below value's lowest bit:
        // flags 0b1011 with value 8 gives bitCount(0b011) = 2, the index of 8 in powerSlots; value
        // 0 masks with -1 and counts every held power.
        return Integer.bitCount(PlayerActor.unlockFlags & Integer.lowestOneBit(value) - 1);
    }

    // ---- tiles and actors

    public static int tileAt(int col, int row) {
        // Rows above the map read as empty tile 0, and columns outside it or rows below it read as
        // tile 24, so callers may pass any coordinates.
        if (row < 0) {
            return 0;
        }
        if (col < 0 || col >= mapCols || row >= mapRows) {
            return 24;
        }
        return tiles[row][col];
    }

    public static void addObject(Actor actor) {
        // An actor already in the list is not added again, and one that arrives when all 128 slots
        // are taken is dropped.
        for (int index = 0; index < activeListCount; index++) {
            if (activeList[index] == actor) {
                return;
            }
        }
        if (activeListCount < activeList.length) {
            activeList[activeListCount++] = actor;
        }
    }

    public static void removeObject(Actor actor) {
        for (int index = 0; index < activeListCount; index++) {
            if (activeList[index] == actor) {
                // Shifts the later actors down one slot and keeps their order; tick relies on this
                // when it steps its index back.
                System.arraycopy(activeList, index + 1, activeList, index, activeListCount - index - 1);
                activeList[--activeListCount] = null;
                return;
            }
        }
    }

    public static Actor findActor(int actorId) {
        // Returns the first actor with this id, or null when none is in the list.
        for (int index = 0; index < activeListCount; index++) {
            if (activeList[index].id == actorId) {
                return activeList[index];
            }
        }
        return null;
    }

    public static int approxDistance(int dx, int dy) {
        // Octagonal estimate of the distance: the larger side plus 3/8 of the smaller, so (30, 40)
        // gives 40 + 90 / 8 = 51 where the exact value is 50.
        dx = Math.abs(dx);
        dy = Math.abs(dy);
        if (dx < dy) {
            int swap = dx;
            dx = dy;
            dy = swap;
        }
        return dx + (dy * 3 >> 3);
    }

    // ---- input

    public static boolean isPressed(int mask) {
        // A key pressed and released between two ticks is no longer in keyState but is still in
        // justPressed, so it reads as pressed for one tick.
        return ((keyState | justPressed) & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return (keyState & mask) != 0;
    }

    public static boolean isJustPressed(int mask) {
        return (justPressed & mask) != 0;
    }

    public static boolean isReleased(int mask) {
        return (justReleased & mask) != 0;
    }

    public static boolean isKeyDown(int digit) {
        return (keyState & 1 << digit) != 0;
    }

    // key 0 or DOWN
    public static boolean isCancelPressed() {
        // 0x8101 covers digit 0 and both bits of down: digit 8 (0x100) and the arrow bit 0x8000.
        return isJustPressed(0x8101);
    }

    public static void clearKeyState() {
        keyState = 0;
        pressedLatch = 0;
        releasedLatch = 0;
        justPressed = 0;
        justReleased = 0;
        holdTime = 0;
    }

    public static void keyDown(int bits) {
        synchronized (lock) {
            // Only bits that were not already down are latched, so repeated keyPressed events for
            // a held key add no new press.
            pressedLatch |= bits & ~keyState;
            keyState |= bits;
        }
    }

    public static void keyUp(int bits) {
        synchronized (lock) {
            // Only bits that were down are latched as released.
            releasedLatch |= bits & keyState;
            keyState &= ~bits;
        }
    }

    static int keyBits(int code) {
        // Arrow keys, Space or Enter and Tab or W give action bits; Q and E give the digit bits 1
        // << 1 and 1 << 3; the digit row and the numpad both give 1 << digit, so 7 gives 0x80. Any
        // other key gives 0, which changes no state.
        switch (code) {
        case KeyEvent.VK_LEFT:
            return 0x1000;
        case KeyEvent.VK_RIGHT:
            return 0x2000;
        case KeyEvent.VK_UP:
            return 0x4000;
        case KeyEvent.VK_DOWN:
            return 0x8000;
        case KeyEvent.VK_SPACE:
        case KeyEvent.VK_ENTER:
            return 0x10000;
        case KeyEvent.VK_TAB:
        case KeyEvent.VK_W:
            return 0x20000;
        case KeyEvent.VK_Q:
            return 0x2;
        case KeyEvent.VK_E:
            return 0x8;
        default:
            if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) {
                return 1 << code - KeyEvent.VK_0;
            }
            if (code >= KeyEvent.VK_NUMPAD0 && code <= KeyEvent.VK_NUMPAD9) {
                return 1 << code - KeyEvent.VK_NUMPAD0;
            }
            return 0;
        }
    }

    public void keyPressed(KeyEvent event) {
        // Runs on the AWT event thread; keyDown takes the lock itself.
        keyDown(keyBits(event.getKeyCode()));
    }

    public void keyReleased(KeyEvent event) {
        keyUp(keyBits(event.getKeyCode()));
    }

    public void keyTyped(KeyEvent event) {
    }

    // ---- the tick

    public static void tick() {
        MathUtil.tickCount++;
        // Moving the latches once a tick gives every press and release exactly one tick in
        // justPressed or justReleased.
        justPressed = pressedLatch;
        justReleased = releasedLatch;
        pressedLatch = 0;
        releasedLatch = 0;
        // Left is the arrow or digit 4 (0x10), right is the arrow or digit 6 (0x40), up is the
        // arrow or digit 2, down is the arrow or digit 8; left wins over right and up over down
        // when both are pressed.
        inputDx = isPressed(0x1010) ? -1 : isPressed(0x2040) ? 1 : 0;
        inputDy = isPressed(0x4004) ? -1 : isPressed(0x8100) ? 1 : 0;
        holdTime = inputDx != 0 || inputDy != 0 ? holdTime + 1 : 0;
        // switchState is cleared only once the switch key (Tab or W) is up, which allows one
        // weapon switch per press.
        if (!isHeld(0x20000)) {
            switchState = 0;
        }
        if (PlayerActor.stunTimer > 0) {
            PlayerActor.stunTimer--;
        }
        if (flashTimer > 0) {
            flashTimer--;
        }
        // The player is captured first, because a reload during the loop can replace player; the
        // player == self checks below then skip work meant for the old one.
        PlayerActor self = player;
        for (int index = 0; index < activeListCount; index++) {
            Actor actor = activeList[index];
            // The player is skipped here and updated after all other actors.
            if (actor == self) {
                continue;
            }
            actor.updateBase();
            // A kind-8 actor with no parent is removed once its animation ends; index-- keeps the
            // actor shifted into this slot from being skipped.
            if (actor.kind == 8 && actor.parent == null && actor.isAnimEnd()) {
                removeObject(actor);
                index--;
                continue;
            }
            actor.act();
            // If act() removed this actor or one before it, the list has shifted and another actor
            // now sits at index, so the index steps back to give that actor its turn: an actor at
            // slot 5 removing itself lets slot 6 move to 5, and slot 5 is visited again.
            if (index < activeListCount && activeList[index] != actor) {
                index--;
            }
        }
        if (self.hitPause > 0) {
            self.hitPause--;
        }
        // On the vehicle level the tick ends here: strikes, the fall start, checkpoints and camera
        // following do not run, and scrollVehicleLevel moves the camera instead.
        if (levelTypes[levelType] == 3) {
            scrollVehicleLevel(self);
            self.updateInVehicle();
            if (player == self) {
                endOfVehicleTick(self);
            }
            return;
        } else {
            self.updateBase();
            Actor.carryPlayer(self);
            Actor.reachLeverOrDoor(self);
            // The ceiling test runs only in states 78 to 81, 32 and 199; in all other states
            // lowCeiling is false.
            Actor.lowCeiling = self.state >= 78 && self.state <= 81 || self.state == 32 || self.state == 199
                    ? isWallAboveCrouch(self) : false;
            self.updateOnFoot();
            if ((self.mode & 0x40) != 0 && self.rope != null) {
                self.updateOnRope();
            }
        }
        Actor.strike(self);
        if (companion != null) {
            Actor.strike(companion);
        }
        // The fall start follows the player while he is on the ground or moving up, so it holds
        // the height at which a fall began.
        if (Actor.onGround || self.velY <= 0) {
            PlayerActor.fallStartY = self.y;
        }
        if (player == self) {
            // Checkpoints are passed in file order once the player's x reaches them, several in
            // one tick if he is past several; one with a smaller x listed after a larger one waits
            // for the earlier one.
            while (checkpoint < checkpointCount && self.x >= checkpointX[checkpoint]) {
                checkpoint++;
            }
            followCamera(false);
        }
    }

    // the vehicle level: the screen climbs by scrollSpeed (8.8, up when negative), the steering
    // is held while steerLock is set
    private static int scrollFixed;

    private static void startVehicleLevel() {
        // scrollFixed holds cameraY in 8.8 fixed point, so -512 moves the camera 2 pixels up per
        // tick, and speeds below a pixel per tick still add up.
        driftSpeed = -512;
        scrollSpeed = driftSpeed;
        boostSpeed = 0;
        comboCount = 100;
        comboTimer = -1;
        comboTicks = 6;
        pendingCombo = 0;
        steerLock = 0;
        ticks = 0;
        Actor.savedSpeed = 0;
        Actor.crashing = false;
        Actor.burstActive = false;
        Actor.screenEffect = false;
        Actor.screenFlash = false;
        Actor.screenShake = false;
        Actor.screenEffectLevel = 0;
        Actor.screenFadeTime = -1;
        cameraX = 0;
        // The camera starts with the player 200 pixels below its top, clamped to the map: with 100
        // rows and player.y 1000 it starts at 800, and it never goes past 2000 - 320 = 1680.
        cameraY = Math.max(0, Math.min(player.y - 200, mapRows * 20 - HEIGHT));
        scrollFixed = cameraY << 8;
        // a kind-2 actor rides beside the player
        for (int index = 0; index < activeListCount; index++) {
            // If several kind-2 actors exist, the last one in the list becomes the player's child.
            if (activeList[index].kind == 2) {
                player.child = activeList[index];
            }
        }
    }

    private static void scrollVehicleLevel(PlayerActor self) {
        scrollSpeed = driftSpeed;
        // Flooring at 0 stops the camera at the top of the map however long the drift lasts.
        scrollFixed = Math.max(0, scrollFixed + scrollSpeed);
        cameraY = scrollFixed >> 8;
        vehicleY = self.y - cameraY;
        if (steerLock != 0) {
            inputDx = 0;
            inputDy = 0;
        }
    }

    // a wall the vehicle touches crashes it; past the top of the level it is done
    private static void endOfVehicleTick(PlayerActor self) {
        // Checks every tile the vehicle's rectangle covers; floorDiv sends a negative left or top
        // edge to the row or column before 0 instead of rounding it to 0.
        self.updateRect();
        for (int row = Math.floorDiv(self.bounds[1], 20); row <= self.bounds[3] / 20; row++) {
            for (int col = Math.floorDiv(self.bounds[0], 20); col <= self.bounds[2] / 20; col++) {
                // Rows above the map are skipped, so leaving through the top never counts as a
                // crash.
                if (row >= 0 && Actor.isWall(tileAt(col, row))) {
                    Actor.crashing = true;
                }
            }
        }
        if (Actor.screenFadeTime > 0) {
            Actor.screenFadeTime--;
        }
        // Once the rectangle's bottom edge is above the map, the next level loads and the save
        // data goes to disk; savedState records whether the write succeeded.
        if (self.bounds[3] < 0) {
            leaveLevel(true);
            savedState = saveProgress(saveData, 32);
        }
    }

    // a crouching player under a low ceiling crawls and may not stand
    private static boolean isWallAboveCrouch(Actor actor) {
        actor.updateRect();
        // Tests the tile one row above the top edge, in the centre column: a top edge at y 65 lies
        // in row 3, so row 2 is tested.
        return Actor.isWall(tileAt(actor.centerCol(), actor.bounds[1] / 20 - 1));
    }

    // the camera follows the player; snap puts it on him at once
    public static void followCamera(boolean snap) {
        // Nothing happens before a level has been loaded.
        if (player == null) {
            return;
        }
        // The goal centres the player across the screen and puts him 200 pixels below the top,
        // clamped so the view stays on the map; a map narrower than the screen gives goal 0.
        int goalX = Math.max(0, Math.min(player.x - WIDTH / 2, mapCols * 20 - WIDTH));
        int goalY = Math.max(0, Math.min(player.y - 200, mapRows * 20 - HEIGHT));
        if (snap) {
            cameraX = goalX;
            cameraY = goalY;
        } else {
            // Each tick closes a third of the gap, so 90 pixels become 60; integer division leaves
            // a gap of 1 or 2 pixels unchanged.
            cameraX += (goalX - cameraX) / 3;
            cameraY += (goalY - cameraY) / 3;
        }
    }

    // ---- painting

    public void update(Graphics g) {
        // Canvas.update would clear the canvas before paint; calling paint directly avoids that
        // and keeps the image from flickering.
        paint(g);
    }

    public void paint(Graphics g) {
        synchronized (lock) {
            // The frame is drawn under the lock, so it never shows half of a tick; scaling to the
            // window happens after the lock is released.
            render(image.getGraphics());
        }
        g.drawImage(image, 0, 0, WIDTH * SCALE, HEIGHT * SCALE, null);
    }

    static Color tileColor(int tile) {
        // Tiles 2 to 6 have their own colours, and every other positive tile gets one of two
        // browns, the darker from 19 up; drawWorld skips tiles of 0 and below.
        switch (tile) {
        case 2:
            return Color.red;
        case 3:
            return Color.white;
        case 4:
            return new Color(120, 200, 255);
        case 5:
            return new Color(40, 160, 40);
        case 6:
            return Color.orange;
        default:
            return tile >= 19 ? new Color(110, 90, 70) : new Color(150, 130, 100);
        }
    }

    public static void render(Graphics g) {
        // Actors draw through Actor.graphics, so it must be set before drawWorld.
        Actor.graphics = g;
        g.setColor(new Color(20, 20, 40));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        if (player == null) {
            return;
        }
        // The shake moves the camera by the same random offset on both axes for this frame only
        // and is taken back right after, so it never adds up in the camera position.
        int shake = Actor.screenEffect && Actor.screenShake ? MathUtil.randomRange(-3, 3) : 0;
        cameraX += shake;
        cameraY += shake;
        drawWorld(g);
        cameraX -= shake;
        cameraY -= shake;
        if (Actor.screenEffect) {
            // While screenFadeTime is 0 or more, the screen darkens as it counts down: 40 gives
            // dark 60 and alpha 60 * 255 / 100 = 153; otherwise screenEffectLevel sets the
            // darkness.
            int dark = Actor.screenFadeTime >= 0 ? Math.max(0, 100 - Actor.screenFadeTime) : Actor.screenEffectLevel;
            // The flash covers only even ticks, so it blinks.
            if (Actor.screenFlash && MathUtil.tickCount % 2 == 0) {
                g.setColor(new Color(255, 255, 255, 160));
                g.fillRect(0, 0, WIDTH, HEIGHT);
            } else if (dark > 0) {
                g.setColor(new Color(0, 0, 0, Math.min(dark, 100) * 255 / 100));
                g.fillRect(0, 0, WIDTH, HEIGHT);
            }
        }
        g.setColor(Color.white);
        g.drawString("HP " + PlayerActor.healthValues[1] + "  SCORE " + score + (levelTypes[levelType] == 3 ? "  GAUGE " + comboCount : ""), 4, 12);
    }

    private static void drawWorld(Graphics g) {
        // Only tiles that can appear on screen are visited, and the loops stop at the map's last
        // row and column.
        for (int row = cameraY / 20; row <= (cameraY + HEIGHT) / 20 && row < mapRows; row++) {
            for (int col = cameraX / 20; col <= (cameraX + WIDTH) / 20 && col < mapCols; col++) {
                int tile = tiles[row][col];
                if (tile <= 0) {
                    continue;
                }
                int screenX = col * 20 - cameraX;
                int screenY = row * 20 - cameraY;
                g.setColor(tileColor(tile));
                if (Actor.isSlope(tile)) {
                    // A slope tile is filled one pixel column at a time, from the surface given by
                    // Actor.slopeSurface down to the tile's bottom.
                    for (int step = 0; step < 20; step++) {
                        int top = Actor.slopeSurface(tile, col * 20 + step, row) - row * 20;
                        g.drawLine(screenX + step, screenY + top, screenX + step, screenY + 19);
                    }
                } else {
                    g.fillRect(screenX, screenY, 20, 20);
                }
            }
        }
        for (int index = 0; index < activeListCount; index++) {
            Actor actor = activeList[index];
            if (actor.kind == 64) {
                // A kind-64 actor is drawn as a line params[1] segments long from its anchor to
                // its end.
                int length = actor.params[1] * Actor.SEGMENT;
                g.setColor(Color.lightGray);
                g.drawLine(actor.x - cameraX, actor.y - cameraY, actor.ropeX(length) - cameraX, actor.ropeY(length) - cameraY);
            } else if (actor.kind == 72 && actor.params[0] == 4 && actor.parent != null) {
                player.drawRopeBetween(actor, actor.parent);
            }
            // The player is skipped on odd hurtTicks values, so he blinks while hurt.
            if (actor.sprite == null || actor == player && Actor.hurtTicks % 2 == 1) {
                continue;
            }
            // Facing left passes 1 as the flip argument, and a dead actor passes 2.
            actor.sprite.draw(g, actor.state, actor.frame, actor.x - cameraX, actor.y - cameraY, actor.facingLeft ? 1 : 0, actor.dead ? 2 : 0, 1);
        }
        switch (player.state) {
        case 272:
        case 273:
        case 274:
        case 275:
        case 277:
        case 292:
        case 293:
        case 298:
            player.drawHookRope();
            break;
        default:
            break;
        }
        // The aim marker needs a target, actionMode 8, a loaded sprite set 10 and player state 295
        // or 299 to 306.
        if (PlayerActor.targetEnemy != null && PlayerActor.actionMode == 8 && sprites[10] != null && (player.state == 295 || player.state >= 299 && player.state <= 306)) {
            sprites[10].draw(g, 41, player.aimFrame, player.aimX - cameraX, player.aimY - cameraY, 0, 0, 0);
        }
    }
}
