/*
 * Runs the menus and levels of a Java ME platform game through a shared GameCanvas and a LevelView
 * draw-command queue. run alternates runGameLoop, a menu state machine keyed by resultCode, with
 * runLevel. runLevel loads a world's sprites, tiles and entities from resources, then steps frames
 * of about 55 ms: read keys into playerState, advance the pooled events and effects, walk the
 * entities linked into the grid cells under the camera and dispatch each once by type, update the
 * player, then repaint. Collision goes through collisionDistance, which tests the platforms
 * gathered that frame in platformIndices before it tests per-pixel tile profiles. Nearly all state
 * is static and shared, so order matters: loadResources before loadAssets, and loadLevel before
 * loadEntities on the same stream. Settings, high scores and a checkpoint persist in the GAR,
 * scores and savedata record stores.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.media.Manager;

/**
 * Game screen: entity queues, level map setup, tile collision helpers and resource loading.
 *
 * Game flow and state: the sliding message panel, the save record in the "savedata" store, and
 * loading a level's entities into a per-cell grid. Most state is static and shared by every
 * instance.
 *
 * This class holds the level loop and the per-type sprite logic. Each sprite is an int array: [0]
 * is its type, [1] is the frame it was last updated, [2] and [3] are its pixel position, and the
 * other slots depend on the type.
 *
 * Static screen state and loops for the score tally, the level text screen, settings, the high
 * score table, hints, the power meter and music.
 */
public class GameScreen {

    /**
     * Projectile kind that hurtPlayer queues when the last life is lost. updatePlayer queues the
     * same kind 11 by number when the player falls out of the level, and updateProjectiles drops
     * it with damped gravity.
     */
    public static final int EFFECT_PLAYER = 11;

    /**
     * Indices into playerState. ST_X and ST_Y hold whole pixels, while ST_SPEED_X and
     * ST_JUMP_SPEED hold 8.8 fixed-point speeds that updatePlayer rounds and shifts right by 8.
     * The slots without a name are used by number: 6 counts pickups toward extra lives, 10 is the
     * animation tick, and 15, 16, 17 and 18 are the bonus counts that showScoreTally multiplies by
     * 5, 10, 20 and 20.
     */
    public static final int ST_X = 0;
    public static final int ST_Y = 1;
    public static final int ST_SPEED_X = 2;
    public static final int ST_JUMP_SPEED = 3;
    /**
     * Lives, from 0 to 3. Most contact tests require it to be above 0. Once it reaches 0, runLevel
     * ends the level 48 frames after ST_HIT_TIME; updateBoss and updatePlayer stamp that time 26
     * frames back, which shortens the wait to 22 frames.
     */
    public static final int ST_LIFES = 4;
    /**
     * updatePlayer copies this into ammo, and firing needs it above 0. initStats and resetStats
     * both set it to 5, and an updateCoin variant above 3 sets it to 9.
     */
    public static final int ST_TIME = 7;
    public static final int ST_SCORE = 8;
    /**
     * Frame stamp of the last hit, taken from frameTick by hurtPlayer. updatePlayer clears
     * blinking 64 frames after it and restores control 24 frames after it.
     */
    public static final int ST_HIT_TIME = 9;
    /**
     * Packed player bits that updatePlayer unpacks and rebuilds each frame: 1 facing left, 2
     * walking, 4 attacking, 8 blinking, 16 controllable, 32 and 64 queued bounces of -3880 and
     * -3248, 128 menu request and 256 spare. The rebuild keeps only these nine bits, so a higher
     * bit set elsewhere, such as 512 from markHits, lasts only until that write.
     */
    public static final int ST_FLAGS = 11;
    /**
     * Active platform group. A type-7 switch sets it to its own sprite[6]. Types 8, 9, 10 and 11
     * move only while their sprite[9] matches it, and type 33 draws only when its sprite[8]
     * matches or equals 10.
     */
    public static final int ST_GROUP = 12;
    /**
     * Key mask from readKeyMask, refreshed at the start of every level frame. updateTrigger and
     * updateStomper zero it when they end the level.
     */
    public static final int ST_KEYS = 14;
    /**
     * Goal items collected. updateMarker increments it only when the flying marker arrives, and
     * updateTrigger opens the exit only when it equals goalCount.
     */
    public static final int ST_GOALS = 19;
    /**
     * Starting value of the tileSize field. The map arithmetic itself works in 8-pixel tiles by
     * shifting by 3.
     */
    public static final int TILE_SIZE = 32;
    /**
     * Knock-back speeds in 8.8 units that hurtPlayer applies when knockBack is true. 668 moves the
     * player about 2.6 pixels per frame sideways, and -1180 moves it about 4.6 upward.
     */
    public static final int JUMP_WITH_SPEED_CANNON_X = 668;
    public static final int JUMP_WITH_SPEED_CANNON_Y = 1180;
    /**
     * Upward starting speed, in 8.8 units, of the kind-11 effect queued when the last life is
     * lost.
     */
    public static final int JUMP_WITH_SPEED_Y = 1280;
    /**
     * Probe types for collisionDistance. COL_TOP moves the tile test 27 pixels lower and returns 0
     * while paused. COL_BOTTOM tests the undersides of platform entities. Other values, such as
     * the 1 that particles pass, take the top-surface tests.
     */
    public static final int COL_TOP = 0;
    public static final int COL_BOTTOM = 5;
    // Only the tiles are checked, objects are skipped
    public static final int COL_TILES_ONLY = 6;

    /**
     * These are bit positions, not masks: FLAG_COLLISION 0 is mask 1, FLAG_BLINKING 3 is mask 8,
     * FLAG_CONTROLLABLE 4 is mask 16 and FLAG_FLY_JUMP 9 is mask 512. Bit 0 is also the bit
     * updatePlayer writes as facing left.
     */
    public static final int FLAG_FLY_JUMP = 9;
    public static final int FLAG_CONTROLLABLE = 4;
    public static final int FLAG_BLINKING = 3;
    public static final int FLAG_COLLISION = 0;

    /**
     * Slot layout shared by the event and effect rows. In effect rows, ID_VARIANT doubles as an
     * age that updateProjectiles increments every frame. ID_EXTRA exists only in the seven-int
     * event rows.
     */
    private static final int ID_TYPE = 0;
    private static final int ID_VARIANT = 1;
    private static final int ID_X = 2;
    private static final int ID_Y = 3;
    private static final int ID_SPEED_X = 4;
    private static final int ID_SPEED_Y = 5;
    private static final int ID_EXTRA = 6;

    /**
     * Both sizes must stay powers of two, because queue positions are taken with & (size - 1). The
     * block queue uses a quarter of MAX_EVENTS.
     */
    private static final int MAX_SPRITES = 16;
    private static final int MAX_EVENTS = 16;

    // Results of tileAt outside the map
    private static final int INVALID_TILE = 65535;
    /**
     * Both sentinels exceed any short, so no stored tile id can equal them. tileCost maps
     * INVALID_TILE to 8 and ABOVE_MAP to 128.
     */
    private static final int ABOVE_MAP = 65534;
    // Result of tileDirection for tiles without a slope
    private static final int NO_DIRECTION = 3;

    /**
     * Toggled by the '0' key (mask 0x400) in updatePlayer. While it is set, the arrow keys pan the
     * camera through panX and panY, player input is ignored, and the HUD draws drawGround instead
     * of drawEnergyBar.
     */
    public static boolean paused = false;
    /**
     * Camera pan in pixels while paused. updatePlayer zeroes both pan values whenever pause
     * toggles.
     */
    private static int panX;
    private static int panY;
    /**
     * Screen width in 8-pixel columns, set by the constructor; a 240-pixel screen gives 30.
     * Layouts use cameraScale << 3 for the full width and cameraScale << 2 for the centre.
     */
    public static int cameraScale;
    /**
     * Screen height in 8-pixel rows. gridHeight << 3 is the full height and gridHeight << 2 the
     * middle.
     */
    public static int gridHeight;
    /**
     * Set by updateTrigger state 2 and updateStomper state 1. runLevel breaks its frame loop on it
     * and then advances currentLevel, so it marks a finished level.
     */
    private static boolean gameOver = false;
    private static int tileSize = TILE_SIZE;
    /**
     * Frames since the level began, reset when a level ends. Entities store it in sprite[1] so
     * that each runs once per frame even when it is linked into several grid cells. Hit and
     * animation timers compare against it.
     */
    private int frameTick = 0;
    /**
     * Sixteen seven-int rows for moving objects that hurt or are fired (kinds 1, 3, 5, 6 and 7).
     * Their positions are in 8.8 fixed point, and updateSprites advances them.
     */
    private static int[][] events;
    /**
     * Ring of free row ids. queueEvent takes the id at eventHead, and releaseEvent writes the
     * freed id at eventTail, so eventHead minus eventTail is the number of rows in use.
     */
    private static byte[] eventOrder;
    private static int eventHead;
    private static int eventTail;
    /**
     * Sixteen six-int rows for short visual effects, advanced by updateProjectiles. Whether slots
     * 2 and 3 hold pixels or 8.8 units depends on the kind.
     */
    private static int[][] projectiles;
    /**
     * Free-id ring for the effect rows, run with spriteHead and spriteTail the same way eventOrder
     * is.
     */
    private static byte[] spriteOrder;
    private static int spriteHead;
    private static int spriteTail;
    /**
     * Number of filled rows in blockSlots. flushBlocks queues these sprites after updatePlayer, so
     * they come after the player's sprite in the command queue.
     */
    private static int blockCount;
    /**
     * Rows of x, y, sprite id and transform that wait for flushBlocks.
     */
    private static int[][] blockSlots;
    /**
     * Set to 3, with hitTarget set to the entity index, when a type-27 beam touches a probe point
     * in collisionDistance or markHits.
     */
    private static int hitTimer;
    private static int hitTarget;
    private static int mapCols;			// # columns in map for collision detection
    private static int mapHeight;			// # rows in map for collision detection
    /**
     * Head link of each grid cell, -1 when the cell is empty. A grid cell covers 8 by 8 tiles,
     * which is 64 by 64 pixels. runLevel reads heads with & 0xFFFF, so -1 becomes its 65535 end
     * marker.
     */
    private static short[] cellHeads;
    /**
     * Link pool shared by all cells: nextInCell chains the links of a cell, and cellEntities names
     * the entity of each link. loadEntities writes one link per cell an entity covers, so the
     * total over all entities must stay within the 350 entries that initMap allocates.
     */
    private static short[] nextInCell;
    private static byte[] cellEntities;
    /**
     * Per-entity int rows from the level file: [0] type, [1] frame last updated, [2] and [3] pixel
     * position, and [4] to [12] type-specific timers, ranges and states.
     */
    private static int[][] enemyStates;
    /**
     * Player record indexed by the ST_ constants and the numbered slots. saveGame writes it and
     * loadGame restores it.
     */
    private static int[] playerState;
    /**
     * Map size in tiles. Always a power of two, because loadLevel reads it as an exponent.
     */
    private static int levelWidth;
    private static int levelHeight;
    /**
     * Number of platform-like entities gathered this frame in platformIndices. runLevel resets it
     * before the cell walk, and collisionDistance and markHits test only these entities.
     */
    private static int platformCount;
    private static int[] platformIndices;
    /**
     * Quarter-wave table of 256 unsigned 16-bit values from the /sin resource. sinOf mirrors it
     * into a 1024-step turn.
     */
    private static short[] sinTable;

    /**
     * Maps a tile id, with its top bit masked off, to a row of tileProfiles. loadLevelData loads a
     * new table for each world of two levels.
     */
    private static byte[] tileKinds;

    // Height profile of each tile kind, one value per pixel column
    private static final int[][] tileProfiles = {
        {128, 128, 128, 128, 128, 128, 128, 128},
        {8, 8, 8, 8, 8, 8, 8, 8},
        {1, 1, 1, 1, 1, 1, 1, 1},
        {1, 18, 35, 52, 69, 86, 103, 120},
        {120, 103, 86, 69, 52, 35, 18, 1},
        {35, 18, 1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1, 18, 35},
        {1, 1, 1, 18, 35, 52, 69, 103},
        {120, 104, 88, 72, 56, 40, 24, 8},
        {120, 120, 104, 104, 88, 88, 72, 72},
        {56, 56, 40, 40, 24, 24, 8, 8},
        {8, 24, 40, 56, 72, 88, 104, 120},
        {8, 8, 24, 24, 40, 40, 56, 56},
        {72, 72, 88, 88, 104, 104, 120, 120},
        {8, 24, 24, 40, 40, 56, 56, 72},
        {72, 88, 88, 104, 104, 120, 120, 128},
        {51, 51, 51, 51, 51, 51, 51, 51},
        {18, 18, 35, 35, 52, 52, 69, 69},
        {86, 86, 103, 103, 120, 120, 128, 128},
        {128, 128, 128, 128, 128, 128, 1, 1}
    };
    /**
     * Draw-command queue shared by every instance. Each frame, clearCommands empties it, the loops
     * queue shapes, sprites, text and clips into it, and then canvas.repaint and serviceRepaints
     * are called.
     */
    public static LevelView renderer;
    /**
     * Static, so every method uses the canvas of the last constructed instance. Its keyStates
     * array and backKey are the input read here.
     */
    private static GameCanvas canvas;
    String status = "";
    /**
     * Selected entry of the current menu. On the title screen (state 12) it is reused as a flag: 0
     * starts the music on the next frame and is then set to 1.
     */
    public static int menuChoice = 0;

    /**
     * A value of 1 tells loadLevelData to keep the current playerState and entities. It is cleared
     * after every load.
     */
    public static int confirmed = 0;
    /**
     * First visible line of whichever scrolling text is showing. runGameLoop, drawTextList and
     * drawHud share it, and on the game-over text runLevel sets it to 0, 2 or 4 to pick a message
     * pair.
     */
    private static int scrollOffset = 0;
    /**
     * Number of lines visible in the current scrolling text.
     */
    private static int lineCount = 0;

    /**
     * Menu state read by runGameLoop: 0 main menu, 1 in-level menu, 2 new game or level select, 3
     * level list, 4 options, 5 scrolling text from the in-level menu, 6 after losing all lives, 7
     * and 8 text pages, 9 quit prompt, 10 score reset prompt, 11 score table, 12 title, 13 name
     * entry, 14 sound prompt, 15 power meter. 17 leaves the loop to start a level, and 18 is set
     * during the level-complete tally.
     */
    public static int resultCode = 0;
    private static String[][] messages;
    /**
     * Either 1 or 0. playMidi and stopMusic act only when it is 1, and it is the second field of
     * the GAR record.
     */
    public static int soundOn;
    /**
     * Highest level reached. Level-list entries above it cannot be started. It is saved as the
     * first GAR field.
     */
    private static int unlockedLevel;
    /**
     * Third GAR field. loadSettings restores it and saveSettings writes it back.
     */
    private static int scrollX;
    /**
     * Level shown by drawPowerMeter, stepped by the left and right keys while soundOn is 1.
     */
    private static int mode;
    /**
     * Unseeded generator, used for screen shake, particle spread and the game-over message choice.
     */
    private static Random random;
    /**
     * Recreated with seed 42 at each runLevel call, so the sequence of starting offsets and
     * directions that loadEntities draws repeats for each call.
     */
    private static Random effectRandom;
    /**
     * Level 0 to 7; reaching 8 ends the game through runMenu. Worlds group the levels in pairs for
     * tiles, sprites and music.
     */
    public static int currentLevel;
    /**
     * Spawn point in pixels, read as tiles from the level file and multiplied by 8.
     */
    private static int startX;
    private static int startY;
    /**
     * Number of goal items the level needs, from the level file. drawEnergyBar shows goalCount
     * minus playerState[ST_GOALS].
     */
    private static int goalCount;
    /**
     * Extra camera offsets added to the scroll position. They are zeroed with each fresh level
     * load.
     */
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int cameraX;
    /**
     * Vertical camera offset that grows while down is held on the ground; updatePlayer eases it.
     */
    private static int lookDownOffset;
    int moveDir = 0;
    /**
     * Name typed on the name-entry screen, up to three characters.
     */
    String message = "";
    /**
     * Pending character on the name-entry screen; a space means there is none. drawNameEntry
     * appends it to message once the seconds count has moved two past cursorTime.
     */
    char cursorChar = ' ';
    long cursorTime;
    int cursorTimeout = 999;
    byte cursorBlink = 0;
    boolean cursorVisible;
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Slide state of the menu message panel: 0 slides in from the left, 1 from the right, and 99
     * means settled. While it is not 99, runGameLoop clears the keys every frame and drawText bobs
     * the large glyphs.
     */
    public int animMode = 99;
    /**
     * Shared scratch value. The menus use it as the slide offset of the message panel and the
     * title, and updatePlayer uses it as a working copy of playerState[ST_LIFES].
     */
    public int health = 0;
    /**
     * Counts frames while the message panel slides, which feeds the glyph bob in drawText. On the
     * title screen, any nonzero value starts the slide-out.
     */
    private int idleFrames = 0;
    private int visibleColumns = cameraScale + 8;
    /**
     * Menu frame counter. Its bit 1 toggles every two frames and bobs the arrow sprites.
     */
    private static int animPhase = 0;
    /**
     * When true, runLevel calls loadGame after loading the level. The retry choice in state 6 sets
     * it.
     */
    private boolean restoreSave;
    /**
     * Number of entities in the current level, from the level file.
     */
    int entityCount = 0;
    int shakeStart = -16;
    /**
     * Screen position of the goal marker flown by updateMarker. It starts where updateCoin
     * collected the item.
     */
    private int markerX = 0;
    private int markerY = 0;
    /**
     * True while the goal marker is flying; runLevel calls updateMarker while it is set.
     */
    private boolean active;
    /**
     * Per-entity hit flag. runLevel clears it before each entity, checkHitSprites sets it when a
     * player shot hits, and the update methods also set it on a stomp. Most updates treat it as a
     * defeat.
     */
    boolean canJump = false;
    /**
     * True while the drawHud message window is open, and updatePlayer then ignores all input.
     * updateTrigger and updateTrap open the window, and fire in drawHud closes it.
     */
    private boolean active2 = false;
    /**
     * Position and entity index of the last type-24 entity seen in state 0 this frame, read by
     * type-25 launchers. runLevel zeroes all three at the start of each frame.
     */
    int ballX = 0;
    int ballY = 0;
    int slot = 0;
    /**
     * Index into messages of the text group that drawHud shows. Every place that sets it uses 8.
     */
    int blockSize = 8;
    /**
     * Frames the checkpoint text has been shown. updateActivator starts it at 1, and runLevel
     * clears it after 20.
     */
    int checkpointTimer = 0;
    private int mouseX = 0;
    private int hold = 0;
    /**
     * Set to 1 once sprites 152 to 173 have been built. clearSprites resets it so that
     * loadStageImages builds them again.
     */
    int playerSpritesLoaded = 0;
    /**
     * Score carried between levels. initStats copies it into playerState[ST_SCORE], and it is
     * zeroed for a new game or a level-list start.
     */
    private static int carriedScore = 0;
    private int pendingMode = 0;
    public int gameTimer = 0;
    public int hudValue = 0;
    /**
     * Horizontal push while airborne. A jump sets it to 712, and each steering frame cuts it by 36
     * while it is above 140, so it settles at 136.
     */
    int bounceCount = 0;
    int moveSpeed;
    /**
     * This and the fields down to prevDirY, plus playerX, velocityY, ammo, stateTime and animTick
     * below, are working copies. updatePlayer loads them from playerState and writes them back at
     * its end.
     */
    int playerY;
    int velocityX;
    int cornerY;
    int animState;
    int rowOffset;
    int colOffset;
    int animFrame;
    int dirY;
    int inputFlags;
    int prevGroundDistance;
    boolean onSpikes;
    boolean jumpStarted;
    /**
     * Added to the walking acceleration in updatePlayer: 328 + 300 on flat ground and 40 + 300 on
     * sloped ground.
     */
    int strideLength = 300;
    /**
     * Slot chosen by findHighScoreSlot and filled by setHighScoreName.
     */
    static byte highScoreSlot;
    /**
     * Four-entry table saved in the scores store. "XXX" and 0 are the reset values.
     */
    static String[] highScoreNames = {"XXX", "XXX", "XXX", "XXX"};
    static short[] highScores = {0, 0, 0, 0};
    /**
     * Last hint id set, or -1 after clearHint.
     */
    static byte hintIndex = -1;
    /**
     * Footer labels drawn at the bottom of menu and text screens. setHint fills them from messages
     * group 7.
     */
    static String titleText = "";
    static String subtitleText = "";
    int currentHint;

    /**
     * MIDI player for the current tune. playMidi replaces it and stopMusic releases it.
     */
    Player player;
    private int baseY = cameraScale + 8;
    private static short[] levelCounts;
    /**
     * A value of 1 keeps the loaded level when runLevel is entered again, so play resumes instead
     * of calling loadLevelData. It is set when the in-level menu opens.
     */
    public int loadPending = 0;
    public int slideOffset = 0;
    /**
     * Both events and projectiles are walked up to this count, so each needs at least 16 rows.
     */
    private static final int ACTIVE_SPRITE_CAPACITY = 16;

    /** Horizontal offset at which the goal marker comes to rest */
    private static final int GOAL_CAPTURE_INT_X = 78;

    private static int markerBlink = 32;
    private static int aFP;
    private static int universal_pointer = 0;
    private static int damageFrame;
    private int worldIndex = 0;
    private static int auxState;
    private static int auxValue;
    /**
     * Horizontal look-ahead added to the scroll position. updatePlayer eases it toward the facing
     * side and caps it at twice cameraScale.
     */
    private static int viewOffset;
    int limitValue = 999;
    private int rightEdge = cameraScale + 8;
    int stepCount = 0;
    int offsetY = -16;
    int playerX;
    int velocityY;
    int ammo;
    int stateTime;
    int animTick;
    int prevDirY;

    /**
     * Empties the event queue. eventOrder starts as 0 to 15 with both counters at 0, so all
     * sixteen rows are free. The old arrays are dropped and System.gc is called first, giving the
     * collector a chance to reclaim them before the new allocation.
     */
    private static void initEventQueue() {
        events = null;
        events = new int[MAX_EVENTS][7];
        eventOrder = null;
        eventOrder = new byte[MAX_EVENTS];
        System.gc();
        eventHead = 0;
        eventTail = 0;
        for (int i = 0; i < MAX_EVENTS; i++) {
            eventOrder[i] = (byte) i;
        }
    }

    /**
     * Takes the free row id at eventHead and fills all seven fields. When 16 rows are live, the
     * new event is silently dropped: after 16 queues and no release, head is 16 and tail 0, so the
     * 17th call returns.
     */
    private static void queueEvent(int kind, int variant, int x, int y, int speedX, int speedY, int extra) {
        if (eventHead >= eventTail + MAX_EVENTS) {
            return;
        } else {
            int[] event = events[eventOrder[(eventHead++) & (MAX_EVENTS - 1)]];
            event[ID_TYPE] = kind;
            event[ID_VARIANT] = variant;
            event[ID_X] = x;
            event[ID_Y] = y;
            event[ID_SPEED_X] = speedX;
            event[ID_SPEED_Y] = speedY;
            event[ID_EXTRA] = extra;
        }
    }

    /**
     * Queues an event with ID_EXTRA set to 0.
     */
    private static void queueEvent(int kind, int variant, int x, int y, int speedX, int speedY) {
        queueEvent(kind, variant, x, y, speedX, speedY, 0);
    }

    /**
     * Type 0 marks the row idle, so updateSprites and checkHitSprites skip it, and the id goes
     * back to the ring at eventTail. Each live row must be released exactly once, or the ring
     * would hold the same id twice.
     */
    private static void releaseEvent(int id) {
        events[id][ID_TYPE] = 0;
        eventOrder[(eventTail++) & (MAX_EVENTS - 1)] = (byte) id;
    }

    /**
     * Same scheme as initEventQueue, for the sixteen six-int effect rows.
     */
    private static void initSpriteQueue() {
        projectiles = null;
        projectiles = new int[MAX_SPRITES][6];
        spriteOrder = null;
        System.gc();
        spriteOrder = new byte[MAX_SPRITES];
        spriteHead = 0;
        spriteTail = 0;
        for (int i = 0; i < MAX_SPRITES; i++) {
            spriteOrder[i] = (byte) i;
        }
    }

    /**
     * Fills the next free effect row, or drops the effect when all sixteen are live. ID_VARIANT is
     * the age that updateProjectiles increments every frame, so kinds that expire by age count
     * from the value passed here, usually 0.
     */
    private static void queueSprite(int kind, int variant, int x, int y, int speedX, int speedY) {
        if (spriteHead >= spriteTail + MAX_SPRITES) {
            return;
        } else {
            int[] sprite = projectiles[spriteOrder[(spriteHead++) & (MAX_SPRITES - 1)]];
            sprite[ID_TYPE] = kind;
            sprite[ID_VARIANT] = variant;
            sprite[ID_X] = x;
            sprite[ID_Y] = y;
            sprite[ID_SPEED_X] = speedX;
            sprite[ID_SPEED_Y] = speedY;
        }
    }

    /**
     * Queues an effect with both speeds at zero.
     */
    private static void queueSprite(int kind, int variant, int x, int y) {
        queueSprite(kind, variant, x, y, 0, 0);
    }

    /**
     * Marks the effect row idle and returns its id to spriteOrder.
     */
    private static void releaseSprite(int id) {
        projectiles[id][ID_TYPE] = 0;
        spriteOrder[(spriteTail++) & (MAX_SPRITES - 1)] = (byte) id;
    }

    /**
     * Allocates the four rows of the deferred block queue and empties it.
     */
    private static void initBlockQueue() {
        blockCount = 0;
        blockSlots = null;
        System.gc();
        blockSlots = new int[MAX_EVENTS / 4][4];
    }

    private static void queueBlock(int x, int y, int sprite, int transform) {
        // The queue holds at most MAX_EVENTS / 4 = 4 sprites; more are dropped until
        // flushBlocks empties it.
        if (blockCount >= MAX_EVENTS / 4) {
            return;
        } else {
            // Slot 2 holds the sprite and slot 3 the transform, the order in which flushBlocks
            // reads them.
            int[] block = blockSlots[blockCount++];
            block[0] = x;
            block[1] = y;
            block[3] = transform;
            block[2] = sprite;
        }
    }

    private static void flushBlocks() {
        // Levels 0 to 5 draw with palette 0 and later levels with palette 1. queueSprite takes x,
        // y, sprite, palette, transform in that order.
        int color = currentLevel < 6 ? 0 : 1;
        for (int i = 0; i < blockCount; i++) {
            int[] block = blockSlots[i];
            renderer.queueSprite(block[0], block[1], block[2], color, block[3]);
        }
        blockCount = 0;
    }

    /**
     * Builds the entity grid for the loaded map. Each grid cell covers 8 by 8 tiles, so a 256 by
     * 32 tile map gives 32 by 4 cells, and every head starts at -1 (empty). The 350-entry link
     * pool and the 150 entity rows are fixed sizes that loadEntities fills. It must run after
     * loadLevel has set levelWidth and levelHeight.
     */
    private static final void initMap() {
        mapCols = levelWidth >> 3;
        mapHeight = levelHeight >> 3;
        cellHeads = null;
        nextInCell = null;
        cellEntities = null;
        enemyStates = null;
        System.gc();
        cellHeads = new short[mapCols * mapHeight];
        for (int i = 0; i < mapCols * mapHeight; ++i) {
            cellHeads[i] = -1;
        }

        nextInCell = new short[350];
        cellEntities = new byte[350];
        enemyStates = new int[150][13];
    }

    /**
     * Creates a fresh player record for a level start: 3 lives, ST_TIME 5, group 0 and the score
     * carried over from the previous level.
     */
    private static final void initStats() {
        playerState = null;
        // The array is sized to cover every ST_ index up to ST_GOALS.
        playerState = new int[ST_GOALS + 1];
        playerState[ST_LIFES] = 3;
        playerState[ST_TIME] = 5;
        playerState[ST_GROUP] = 0;
        playerState[ST_SCORE] = carriedScore;
    }

    /**
     * Places the player at the level start and clears counters, bonuses and timers. It runs after
     * loadEntities because startX and startY come from the same level stream.
     */
    private static final void resetStats() {
        // Lives return to 3, time returns to 5, and only FLAG_CONTROLLABLE remains set. Indices
        // 5, 8, 12, 13 and 14 keep their values.
        playerState[ST_X] = startX;
        playerState[ST_Y] = startY;
        playerState[ST_SPEED_X] = 0;
        playerState[ST_JUMP_SPEED] = 0;
        playerState[ST_LIFES] = 3;
        playerState[6] = 0;
        playerState[15] = 0;
        playerState[17] = 0;
        playerState[16] = 0;
        playerState[18] = 0;
        playerState[ST_GOALS] = 0;
        playerState[ST_TIME] = 5;
        playerState[ST_HIT_TIME] = 0;
        playerState[10] = 0;
        playerState[ST_FLAGS] = (0x1 << FLAG_CONTROLLABLE);

    }

    /**
     * Hurts the player without knock-back, so the current speed is kept.
     */
    private final void hurtPlayer(int time, boolean knockRight) {
        hurtPlayer(time, knockRight, false);
    }

    /**
     * Costs one life and stamps ST_HIT_TIME with time, normally frameTick. Clearing the
     * controllable bit hands the player to the hurt state until updatePlayer restores control 24
     * frames later; blinking ends 64 frames later.
     */
    private final void hurtPlayer(int time, boolean knockRight, boolean knockBack) {

        // While paused, the player cannot be hurt.
        if (paused) {
            return;
        }
        // This runs only while FLAG_BLINKING is clear, and sets that flag again while lives remain,
        // so repeated calls do nothing until the flag is cleared. Each accepted call costs one
        // life.
        if ((playerState[ST_FLAGS] & (0x1 << FLAG_BLINKING)) == 0) {
            playerState[ST_HIT_TIME] = time;
            playerState[ST_LIFES]--;
            if (playerState[ST_LIFES] > 0) {
                // The knock-back speed is applied only when knockBack is true. The two-argument
                // overload passes false and keeps the current speed.
                if (knockBack) {
                    playerState[ST_SPEED_X] = knockRight ? JUMP_WITH_SPEED_CANNON_X : -JUMP_WITH_SPEED_CANNON_X;
                    playerState[ST_JUMP_SPEED] = -JUMP_WITH_SPEED_CANNON_Y;
                }
                playerState[ST_FLAGS] |= (0x1) << FLAG_BLINKING;
                playerState[ST_FLAGS] &= ~(0x1 << FLAG_CONTROLLABLE);
            } else {
                // On the last life the flag bits are left alone. runLevel notices ST_LIFES at 0
                // and ends the level 48 frames after ST_HIT_TIME.
                stopMusic();
                // The death effect gets its position in 8.8 units and, in its speed-x slot, a
                // facing value of 0 or 1 rather than a speed. updateProjectiles kind 11 uses that
                // value only to pick the sprite transform.
                queueSprite(EFFECT_PLAYER, 0, playerState[ST_X] << 8, playerState[ST_Y] << 8, knockRight ? 0 : 1, -JUMP_WITH_SPEED_Y);
            }
        }

    }

    /**
     * Reads the map header and tile ids from the level stream and leaves the stream at the entity
     * data that loadEntities reads next. The header bytes are exponents, so bytes 8 and 5 give a
     * 256 by 32 tile map.
     */
    private void loadLevel(DataInputStream dis) throws IOException {
        try {
            // Dropping the old tile array before the read lets the collector reclaim it before the
            // new one is allocated.
            renderer.tileIndex = null;
            System.gc();
            levelWidth = (short) (1 << dis.readUnsignedByte());
            levelHeight = (short) (1 << dis.readUnsignedByte());
            renderer.mapWidthTiles = levelWidth;
            renderer.mapHeightTiles = levelHeight;
            // renderer.mapRows receives levelWidth, the same row stride that tileAt uses.
            renderer.mapRows = levelWidth;
            // renderer.mapCols limits the width checked in tileAt; levels outside 0 to 7 keep the
            // previous value.
            if (this.currentLevel == 0) {
                renderer.mapCols = 170;
            } else if (this.currentLevel == 1) {
                renderer.mapCols = 200;
            } else if (this.currentLevel == 2) {
                renderer.mapCols = 190;
            } else if (this.currentLevel == 3) {
                renderer.mapCols = 358;
            } else if (this.currentLevel == 4) {
                renderer.mapCols = 325;
            } else if (this.currentLevel == 5) {
                renderer.mapCols = 380;
            } else if (this.currentLevel == 6) {
                renderer.mapCols = 190;
            } else if (this.currentLevel == 7) {
                renderer.mapCols = 345;
            }
            System.out.println("level    " + this.currentLevel);
            // Tile ids are big-endian shorts in row-major order, so a 256 by 32 map reads 8192 of
            // them. A set top bit marks a mirrored tile, which tileCost and tileDirection handle.
            renderer.tileIndex = readShorts(dis, levelWidth * levelHeight);
        } catch (Exception exception) {
        }
    }

    /**
     * This returns a raw signed tile id. INVALID_TILE and ABOVE_MAP can never equal a stored id,
     * because a short never exceeds 32767. X is bounded by renderer.mapCols cells, but rows use
     * levelWidth as the stride. A point both left of and above the map yields INVALID_TILE, since
     * that test runs first.
     */
    private int tileAt(int worldX, int worldY) {

        if (worldX < 0 || worldX >= renderer.mapCols << 3 || worldY >= levelHeight << 3) {
            return INVALID_TILE;
        }

        if (worldY < 0) {
            return ABOVE_MAP;
        }

        // Converts pixels to a tile by shifting right 3: point (100, 20) is column 12, row 2, at
        // index 12 + 2 * levelWidth.
        return renderer.tileIndex[(worldX >> 3) + (worldY >> 3) * levelWidth];

    }

    /**
     * Allocates room for 32 platform indices per frame.
     */
    private static void initPlatformIndices() {
        platformIndices = null;
        platformIndices = new int[32];
    }

    /**
     * Table values are read unsigned, from 0 to 65535. Index 256, the top of the quarter wave,
     * returns 65536, which callers treat as 1.0 when they shift products right by 16.
     */
    private static int sinLookup(int i) {
        if (i < 256) {
            return sinTable[i] & 0xffff;
        }
        return 65536;
    }

    /**
     * Sine over a 1024-step turn. Bits 8 and 9 pick the quadrant, and the quarter-wave table is
     * mirrored and negated to cover it. Angle 300 is in the second quadrant and reads index 212;
     * angle 600 reads index 88 and negates the result.
     */
    private static int sinOf(int angle) {
        angle = angle & 1023;
        switch (angle & 768) {
            case 0:
                return sinLookup(angle);
            case 256:
                return sinLookup(512 - angle);
            case 512:
                return -sinLookup(angle - 512);
            case 768:
                return -sinLookup(1024 - angle);
        }
        return 0;
    }

    /**
     * Cosine as the sine a quarter turn (256 steps) ahead. cosOf(0) reads index 256 and returns
     * 65536.
     */
    private static int cosOf(int angle) {
        return sinOf(angle + 256);
    }

    /**
     * Returns the tileProfiles entry for the pixel column under a point: 8 for points off the map
     * sideways or below it, and 128 above it. Ids with the top bit set are mirrored, so their
     * column is read from the other end: worldX 13 reads column 5 of a normal tile and column 2 of
     * a mirrored one. collisionDistance splits the result into a high and a low four-bit field.
     */
    private int tileCost(int worldX, int worldY) {
        int tileID = tileAt(worldX, worldY);
        if (tileID == INVALID_TILE) {
            return 8;
        }

        if (tileID == ABOVE_MAP) {
            return 128;
        }

        if (tileID < 0) {
            return tileProfiles[tileKinds[tileID & 0X7FFF]][7 - (worldX & 0x07)] & 0xff;
        }

        return tileProfiles[tileKinds[tileID]][(worldX & 0x07)] & 0xff;
    }

    /*
     * Checks if the point [worldX:worldY] collides with any moving object or tile. Returns the distance to resolve the conflict (ie. the distance it has to step back)
     */
    private int collisionDistance(int actor, int worldX, int worldY, int type) {
        // While paused, the player's own probes report 0, contact with no distance, so nothing
        // pushes the player.
        if (paused && type == COL_TOP) {
            return 0;
        }
        // Bit 0 of ST_FLAGS, which updatePlayer writes as facing left. Several boxes below widen
        // by 4 pixels on one side depending on it.
        boolean playerOnGround = (playerState[ST_FLAGS] & (0x1 << FLAG_COLLISION)) != 0;

        // Objects are checked before tiles, and the first object that matches returns at once, so
        // the order in platformIndices decides which object wins. COL_TILES_ONLY still walks the
        // list but skips every entry.
        for (int i = 0; i < platformCount; i++) {
            int[] enemy = enemyStates[platformIndices[i]];

            if (type == COL_TILES_ONLY) {
                continue;
            }

            int enemyX = enemy[2];
            int enemyY = enemy[3];

            switch (enemy[0]) {
                case 4:
                    // Type 4 is the falling platform, and runLevel lists it only while sprite[4]
                    // is below 16. Its underside box is 32 pixels wide and 8 tall, ending at the
                    // platform's y.
                    if (type == COL_BOTTOM) {
                        if (worldX >= enemyX - 16 - (playerOnGround ? 0 : 4) && worldX <= enemyX + 16 + (playerOnGround ? 4 : 0) && worldY >= enemyY - 8 && worldY <= enemyY) {
                            return enemyY - worldY - 2;
                        }
                        break;
                    }
                    // The top test spans 26 pixels either side (30 on one side) and a band 30 to
                    // 38 pixels above the platform's y. The result enemyY - worldY - 30 is the gap
                    // to the surface, so a point 34 pixels above gives 4.
                    if (worldX >= enemyX - 16 - 10 - (playerOnGround ? 0 : 4) && worldX <= enemyX + 16 + 10 + (playerOnGround ? 4 : 0) && worldY >= enemyY - 38 && worldY <= enemyY - 30) {
                        int distance = enemyY - worldY - 30;
                        // A landing exactly on top (distance 0) sets enemy[4] to 16, but only
                        // while FLAG_CONTROLLABLE and bit 0 of ST_KEYS (up) are set and
                        // ST_JUMP_SPEED is not negative.
                        if (distance == 0 && (playerState[ST_FLAGS] & (0x1 << FLAG_CONTROLLABLE)) != 0 && (playerState[ST_KEYS] & 1) != 0 && playerState[ST_JUMP_SPEED] >= 0) {
                            enemy[4] = 16;
                        }
                        return distance;
                    }
                    break;

                // Platforms moving horizontally
                case 5:
                case 8: {
                    // The platform's horizontal shift this frame, from the same triangleWave the
                    // drawing code uses with sprite[4] as the phase. enemy[8] is its width.
                    int shift = triangleWave(enemy[4], enemy[5], enemy[6]);
                    if (type == COL_BOTTOM) {
                        if (worldX >= enemyX + shift - 4 && worldX <= enemyX + shift + enemy[8] + 4 && worldY >= enemyY && worldY <= enemyY + 8) {
                            // The underside result runs from -8 to 0 across the 8-pixel slab, so
                            // callers see a collision.
                            return -(enemyY - worldY + 8);
                        }
                        break;
                    }
                    if (worldX > enemyX + shift - 10 && worldX <= enemyX + shift + enemy[8] + 10 && worldY >= enemyY - 30 - 10 && worldY <= enemyY - 22) {
                        // A point 22 to 40 pixels above the platform returns enemyY - worldY - 23,
                        // the gap to the standing height 23 pixels above its y. markHits tests
                        // that same height exactly.
                        return enemyY - worldY - 23;
                    }
                    break;
                }

                // Platforms moving vertically
                case 6:
                case 9: {
                    // The same tests as the horizontal platforms, with the shift applied to y
                    // instead of x.
                    int shift = triangleWave(enemy[4], enemy[5], enemy[6]);
                    if (type == COL_BOTTOM) {
                        if (worldX >= enemyX - 4 && worldX <= enemyX + enemy[8] + 4 && worldY >= enemyY + shift && worldY <= enemyY + shift + 8) {
                            return -(enemyY + shift - worldY + 8);
                        }
                        break;
                    }
                    if (worldX > enemyX - 10 && worldX < enemyX + enemy[8] + 10 && worldY >= enemyY + shift - 30 - 10 && worldY <= enemyY + shift - 22) {
                        return enemyY + shift - worldY - 23;
                    }
                    break;
                }

                // Platform that is solid only while the animation state matches
                case 10:
                    if (type == COL_BOTTOM) {
                        // The platform is solid only while ST_GROUP equals enemy[9];
                        // otherwise points pass through it.
                        if (worldX >= enemyX - 4 && worldX <= enemyX + enemy[8] + 4 && worldY >= enemyY && worldY <= enemyY + 8 && playerState[ST_GROUP] == enemy[9]) {
                            return -(enemyY - worldY + 8);
                        }
                        break;
                    }
                    if (worldX > enemyX - 10 && worldX < enemyX + enemy[8] + 10 && worldY >= enemyY - 30 - 10 && worldY <= enemyY - 22 && playerState[ST_GROUP] == enemy[9]) {
                        return enemyY - worldY - 23;
                    }
                    break;

                // Platform rotating on a circle of radius 60
                case 11: {
                    // The angle is sprite[4] times 4 in the 1024-step turn, so a full revolution
                    // takes 256 frames of advance. The -4 and the offsets match where runLevel
                    // draws the platform.
                    int angle = enemy[4] * 4;
                    int dx = 60 * sinOf(angle) >> 16;
                    int dy = (60 * cosOf(angle) >> 16) - 4;

                    if (type == COL_BOTTOM) {
                        if (worldX >= enemyX + dx - 16 && worldX <= enemyX + dx + 16 && worldY >= enemyY + dy && worldY <= enemyY + dy + 8) {
                            return -(enemyY + dy - worldY + 8);
                        }
                        break;
                    }

                    if (worldX >= enemyX + dx - 16 - (playerOnGround ? 0 : 4) && worldX <= enemyX + dx + 16 + (playerOnGround ? 4 : 0) && worldY >= enemyY + dy - 30 && worldY <= enemyY + dy - 22) {
                        return enemyY + dy - worldY - 23;
                    }
                    break;
                }

                // Chain of points that catches the player
                case 27: {
                    // sinOf(0) is 0 and cosOf(0) is 65536, so the 11 points lie straight below the
                    // anchor every 6 pixels, from 6 to 66 pixels down. Each has a 7-pixel square
                    // box moved 4 pixels left.
                    int sin = sinOf(0);
                    int cos = cosOf(0);

                    for (int step = 1; step < 12; step++) {
                        if (worldX >= enemyX + (step * 6 * sin >> 16) - 3 - 4 && worldX <= enemyX + (step * 6 * sin >> 16) + 3 - 4 && worldY >= enemyY + (step * 6 * cos >> 16) - 3 && worldY <= enemyY + (step * 6 * cos >> 16) + 3) {
                            int returnFlag = enemyY + (step * 6 * cos >> 16) - worldY;
                            // Touching the chain sets FLAG_FLY_JUMP and records the beam in
                            // hitTimer and hitTarget. The fixed return of 5 is a positive gap.
                            playerState[ST_FLAGS] |= (0x1 << FLAG_FLY_JUMP);
                            hitTimer = 3;
                            hitTarget = platformIndices[i];
                            return 5;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        /*
         * Detect collision against tiles' slopes
         */
        if (type == COL_TOP) {
            // Moves the tile test 27 pixels below the probe point.
            worldY += 27;
        }

        // th packs two four-bit fields. When h, the row within the tile, has reached the low
        // field, the result comes from the tile below: its high field plus the 8 - h rows left in
        // this tile. Above the map, th is 128 (high 8, low 0), so every row takes that path and
        // gives 16 - h when the tile below is also above the map. Off the map sideways, th is 8,
        // so it never does.
        int th = tileCost(worldX, worldY);
        int tx = th >> 4;
        int h = worldY & 7;
        if (h >= (th & 0x0f)) { // Tile collision
            return (tileCost(worldX, worldY + 8) >> 4) + 8 - h;
        }

        // A zero high field borrows from the tile above when that tile's low field is 8. Off the
        // map sideways this makes tx equal to -8, so the result is -8 - h, a collision.
        if (tx == 0) {
            int above = tileCost(worldX, worldY - 8);
            if ((above & 0x0f) == 8) {
                tx = (above >> 4) - 8;
            }
        }

        return tx - h;
    }


    /**
     * Returns the tileKinds row for the tile at a point, or the off-map sentinel unchanged.
     * updateSprites lets the kind-5 ball keep bouncing only over kinds 0, 1 and 2.
     */
    private int tileIndex(int worldX, int worldY){
		int tileID = tileAt(worldX,worldY);
		return(tileID == INVALID_TILE || tileID == ABOVE_MAP? tileID:tileKinds[tileID&0X7FFF]);
	}

    /**
     * Slope direction under a point. Kinds 3, 11, 17, 18 and 19 give 1, kind 8 gives -1, and a
     * mirrored tile (top bit set) flips the sign, so a mirrored kind-3 tile gives -1. Everything
     * else, including off-map points, gives NO_DIRECTION, which updatePlayer treats as flat
     * ground.
     */
    private int tileDirection(int worldX, int worldY) {
        int direction, tileID = tileAt(worldX, worldY);

        if (tileID != INVALID_TILE && tileID != ABOVE_MAP) {
            switch (tileKinds[tileID & 0x7FFF]) {
                case 3:
                case 11:
                    direction = 1;
                    break;
                case 8:
                    direction = -1;
                    break;
                case 17:
                case 18:
                case 19:
                    direction = 1;
                    break;
                default:
                    return NO_DIRECTION;
            }
            return (tileID & 0x8000) == 0 ? direction : -direction;
        }
        return NO_DIRECTION;
    }

    /**
     * Change of triangleWave from phase worldX - 1 to worldX, which carries the player by the
     * platform's movement this frame. With h 16 and offset 0, phase 5 gives 10 - 8 = 2 and phase 9
     * gives 14 - 16 = -2. Callers pass the platform's phase sprite[4], not a pixel x.
     */
    private int slopeDelta(int worldX, int h, int offset) {
		return	triangleWave(worldX,h,offset) - triangleWave(worldX - 1,h,offset);
	}

	/**
	 * Change in x along a 60-pixel circle from angle A - 4 to A, where A is (phase + offset) * 4.
	 * With offset 0, which loadEntities sets for type 11, this matches the angle that
	 * collisionDistance and runLevel use.
	 */
	private int slopeX(int worldY, int slope) {
		final int A = (worldY + slope)<<2;
		return (((60*sinOf(A))>>16) - ((60*sinOf(A - 4))>>16));
	}

	/**
	 * The y counterpart of slopeX, using cosOf.
	 */
	private int slopeY(int worldY, int slope) {
            final int A = (worldY + slope)<<2;
            return (((60*cosOf(A))>>16) - ((60*cosOf(A - 4))>>16));
	}

    /**
     * Triangle wave that rises by 2 per phase step from 0 to h and back, with a period of h steps.
     * With h 16 and offset 0, phases 0 to 8 give 0, 2, ..., 16 and phase 9 gives 14. An h of 0
     * returns 0 before the modulo, which would otherwise divide by zero.
     */
    private int triangleWave(int worldX, int h, int offset) {
        if (h == 0) {
            return 0;
        }

        int yColumn = (2 * worldX + offset) % (h << 1);
        if (yColumn < h) {
            return yColumn;
        }

        return (h << 1) - yColumn;
    }

    /**
     * Stores the canvas and renderer in static fields, so every method uses those of the last
     * constructed instance. It also derives the screen size in 8-pixel units and restores the GAR
     * settings and the score table from record stores.
     */
    public GameScreen(GameCanvas canvas, LevelView level) {
        this.canvas = canvas;
        this.renderer = level;
        cameraScale = GameCanvas.screenWidth >> 3;
        gridHeight = GameCanvas.screenHeight >> 3;
        loadSettings();
        loadHighScores();
    }

    /**
     * Loads the menu images and font slots and sets the first menu state. setHint reads messages,
     * so loadResources must have run first. Each progress step, with repaint and serviceRepaints,
     * advances the loading screen at once.
     */
    public void loadAssets() {
        System.out.println("Loading ");

        random = null;
        System.gc();
        random = new Random();

        canvas.progress++;
        canvas.repaint();
        canvas.serviceRepaints();

        renderer.loadSprites(0, 49);
        canvas.progress++;
        canvas.repaint();
        canvas.serviceRepaints();

        canvas.progress++;
        canvas.repaint();
        canvas.serviceRepaints();
        initPlatformIndices();

        canvas.progress++;
        canvas.repaint();
        canvas.serviceRepaints();
        initBlockQueue();

        canvas.progress++;
        canvas.repaint();
        canvas.serviceRepaints();
        // The first menu state is 14, the sound prompt, with the footer from hint 3.
        resultCode = 14;
        setHint(3);
        System.out.println("is here ");

        // Images 2, 3 and 4 are the ones the menus draw. presentFrame unloads them before a level,
        // and code that returns to a menu loads them again. Images 0, 1, 5 and 6 are recorded as
        // font slots.
        renderer.loadImage(2);
        renderer.loadImage(3);
        renderer.loadImage(4);
        renderer.loadImage(5);
        renderer.smallFontAlt = 5;
        renderer.loadImage(6);
        renderer.largeFont = 6;
        renderer.loadImage(0);
        renderer.largeFontAlt = 0;
        renderer.loadImage(1);
        renderer.smallFont = 1;
        canvas.progress++;
        canvas.repaint();
        canvas.serviceRepaints();

    }

    /**
     * Reads the shared resources in sequence: two 780-byte palettes from /pal, sprite attributes
     * from /pngAtt, sprite pixels from /spr, the sine table from /sin and the message groups from
     * /str. A failure inside the first try block silently skips its remaining steps, but the later
     * blocks still run.
     */
    public void loadResources() {
        int i = 0;
        DataInputStream dis = null;
        int j;

        try {
            canvas.progress++;
            canvas.repaint();
            canvas.serviceRepaints();
            renderer.imageCount = 0;
            renderer.offsetX = 5;
            renderer.charWidth = 13;
            renderer.charHeight = 14;
            renderer.charWidthSmall = 8;
            renderer.charHeightSmall = 16;
            canvas.progress++;
            canvas.repaint();
            canvas.serviceRepaints();

            dis = null;
            System.gc();
            // palette resource
            dis = new DataInputStream(getClass().getResourceAsStream("/pal"));

            renderer.paletteData = null;
            renderer.paletteData = new byte[ 2 ][];
            for (i = 0; i <  2; i++) {
                renderer.paletteData[i] = readBytes(dis, 780);
            }
            dis.close();

            dis = null;
            System.gc();
            dis = new DataInputStream(getClass().getResourceAsStream("/pngAtt"));
            renderer.loadedCount = dis.readShort();
            renderer.spriteData = null;
            System.gc();
            // spriteData has 174 fixed slots. Ids below loadedCount get the four attribute bytes
            // from /pngAtt, and the rest get pixel data from /spr.
            renderer.spriteData = new byte[174][];
            canvas.progress++;
            canvas.repaint();
            canvas.serviceRepaints();
            for (i = 0; i < renderer.loadedCount; i++) {
                renderer.spriteData[i] = null;
                System.gc();
                renderer.spriteData[i] = new byte[4];
                for (int o = 0; o < 4; o++) {
                    renderer.spriteData[i][o] = dis.readByte();
                }
            }
            dis.close();
            canvas.progress++;
            canvas.repaint();
            canvas.serviceRepaints();
            int w, h;
            i = 0;
            dis = null;
            System.gc();
            dis = new DataInputStream(getClass().getResourceAsStream("/spr"));
            // Each /spr entry is a width byte and a height byte followed by w * h + 58 bytes, read
            // from offset 2 to fill the w * h + 60 array exactly. A 10 by 12 entry makes a
            // 180-byte array.
            for (i = renderer.loadedCount; i < renderer.spriteData.length; i ++) {
                w = dis.readUnsignedByte();
                h = dis.readUnsignedByte();
                renderer.spriteData[i] = null;
                System.gc();
                renderer.spriteData[i] = new byte[w * h+4*15];

                // First two bytes in the sprite array represents the number of columns and rows in the sprite sheet.
                renderer.spriteData[i][0] = (byte) w;
                renderer.spriteData[i][1] = (byte) h;
                dis.readFully(renderer.spriteData[i], 2, w * h + 58);
                canvas.progress++;
                canvas.repaint();
                canvas.serviceRepaints();
            }
            dis.close();

            renderer.imageCount = 7;
            canvas.progress++;
            canvas.repaint();
            canvas.serviceRepaints();
        } catch (Exception e) {
        }

        // Tile sheet 0 is loaded here up front; loadLevelData switches sheets for each world.
        renderer.resetArrays();
        try {
        	renderer.loadTileSheets(0);
        } catch (Exception excep) {
        }


        canvas.progress++;
        canvas.repaint();
        canvas.serviceRepaints();


        // 256 shorts, one quarter wave for sinOf.
        sinTable = readResourceShorts("/sin", 256);

        canvas.progress++;
        canvas.repaint();
        canvas.serviceRepaints();

        try {
            dis = new DataInputStream(new Object().getClass().getResourceAsStream("/str"));

            // The /str layout is a group count byte, then for each group a string count byte
            // followed by that many modified-UTF strings. The code reads them as
            // messages[group][line].
            messages = new String[dis.readByte()][];
            for (i = 0; i < messages.length; i++) {
                messages[i] = new String[dis.readByte()];
                for (j = 0; j < messages[i].length; j++) {
                    messages[i][j] = dis.readUTF();
                }
            }
            dis.close();
        } catch (Exception excep2) {
        }

        canvas.progress++;
        canvas.repaint();
        canvas.serviceRepaints();

    }


    /**
     * Read from a stream a number of bytes and return it in a byte array
     *
     * @param dis The input stream wrapped in a DataInputStream
     * @param numBytes The number of bytes we want to read from the stream
     * @return The array of bytes read from the stream
     * @throws IOException
     */
    private static byte[] readBytes(DataInputStream dis, int numBytes) throws IOException {
        // Create an array of numBytes size and read the array form the stream
        byte[] a = new byte[ numBytes ];
        // readFully blocks until every byte has arrived and throws EOFException if the stream ends
        // first.
        dis.readFully(a);

        return a;
    }

    /**
     * Read from a resource stream a number of bytes and return it in a byte
     * array
     *
     * @param id The name of the resource we want to read from
     * @param numBytes The number of bytes we want to read from the stream
     * @return The array of bytes read from the stream
     */
    public byte[] readResourceBytes(String id, int numBytes) {
        // Returns null when an IOException occurs.
        byte a[] = null;
        System.gc();
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(id));
            a = readBytes(dis, numBytes);

            dis.close();
        } catch (IOException e) {
        }

        return a;
    }

    /**
     * Read a number of signed short (two-bytes) array from a stream
     *
     * @param dis The input stream wrapped in a DataInputStream
     * @param numShorts The number of shorts we want to read from the stream
     * @return The array of shorts read from the stream
     * @throws IOException
     */
    private static short[] readShorts(DataInputStream dis, int numShorts) throws IOException {
        short[] a = new short[ numShorts ];

        // Read each value from the two-byte stream
        for (int i = 0; i < numShorts; i++) {
            // DataInputStream reads each short big-endian.
            a[ i ] = dis.readShort();
        }

        return a;
    }

    /**
     * Read from a resource stream a number of bytes and return it in a signed
     * short array
     *
     * @param id The name of the resource we want to read from
     * @param numShorts The number of shorts we want to read from the stream
     * @return The array of shorts read from the stream
     */
    private short[] readResourceShorts(String id, int numShorts) {

        // Returns null when an IOException occurs, the same contract as readResourceBytes.
        short a[] = null;
        System.gc();
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(id));
            a = readShorts(dis, numShorts);

            dis.close();
        } catch (IOException ioe) {
        }

        return a;
    }


    /**
     * Builds one sprite in the given palette through the renderer.
     */
    private void preloadSprite(int sprite, int palette) {
        renderer.buildSprite(sprite, palette);
        // This repaints only on every fourth call, when the low two bits of preloadCount wrap to 0.
        if ((++canvas.preloadCount & 3) == 0) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

	// anchor: 17 = centred, 36 = left/bottom, 40 = right/bottom; scale 1 uses the large font
	public int drawText(String text, int x, int y, int color, int anchor, int scale)
	{
		// Queues one renderer text command per character, 13 pixels apart at scale 1 and 8
		// otherwise. It always returns 0, because every anchor case resets widthAcc.
		int widthAcc;
		int offsetX;
		switch (anchor)
		{
			case 17:

				// Centring moves left by half the text width: "HELLO" at scale 0 starts at x - 20,
				// two full widths of 8 plus half of one.
				if ((text.length() % 2) == 0)
				{
					offsetX = -(text.length() / 2) * (scale == 1 ? 13 : 8);
				}
				else
				{
					offsetX = -(text.length() / 2) * (scale == 1 ? 13 : 8) - (scale == 1 ? 13 : 8) / 2;
				}

				offsetX += x;
				widthAcc = 0;
				break;
			case 36:

				// Anchors 36 and 40 are bottom anchors: y moves up by the glyph height, which is
				// 14 at scale 1 and 16 otherwise.
				widthAcc = -(scale == 1 ? 14 : 16);
				offsetX = x;

				y += widthAcc;
				widthAcc = 0;
				break;
			case 40:

				widthAcc = -(scale == 1 ? 14 : 16);

				// Right alignment starts the text its full width to the left of x.
				offsetX = x - text.length() * (scale == 1 ? 13 : 8);

				y += widthAcc;
				widthAcc = 0;
				break;
			default:

				offsetX = x;
				widthAcc = 0;
				break;

		}

		for (int i = 0; i < text.length(); ++i)
		{
			char ch = text.charAt(i);
			int finalY = y;

			if (animMode != 99)
			{
				if (scale == 1)
				{
					// Large glyphs bob by |4 - (idleFrames + i) % 8|, from 0 to 4 pixels. With
					// idleFrames 0, the first five letters sit 4, 3, 2, 1 and 0 pixels down.
					finalY = y + Math.abs(4 - (idleFrames + i) % 8);
				}
			}


            renderer.queueText(offsetX, finalY, ch, color, scale);
			offsetX += (scale == 1 ? 13 : 8);

		}

		return widthAcc;
	}

    // keyStates is indexed by game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8); '#' is 12, '*'
    // 11, '0' 13, the left soft key 14 and the right soft key 15.
    private boolean isKeyUp()
    {
        return canvas.keyStates[1];
    }

    private boolean isKeyRight()
    {
        return canvas.keyStates[5];
    }

    private boolean isKeyLeft()
    {
        return canvas.keyStates[2];
    }

    private boolean isKeyDown()
    {
        return canvas.keyStates[6];
    }

    private boolean isKeyFire()
    {
        return canvas.keyStates[8];
    }

    private boolean isKeyPound()
    {
        return canvas.keyStates[12];
    }

    private boolean isKeyStar()
    {
        return canvas.keyStates[11];
    }

    private boolean isKeyZero()
    {
        return canvas.keyStates[13];
    }

    private boolean isKeySoftLeft()
    {
        return canvas.keyStates[14];
    }

    /**
     * A pending press on backKey is consumed and cleared. Otherwise the right soft key state is
     * returned without being cleared.
     */
    private boolean consumeKeyBack()
    {
        if (canvas.backKey.pressed)
        {
            canvas.backKey.pressed = false;
            return true;
        }
        return canvas.keyStates[15];
    }

    private int readKeyMask()
    {
        // Building the mask consumes a pending back press as a side effect. Bit values are not in
        // key order; the left soft key is 32 and back is 64.
        return (isKeyUp() ? 1 : 0) |
                (isKeyRight() ? 2 : 0) |
                (isKeyDown() ? 4 : 0) |
                (isKeyLeft() ? 8 : 0) |
                (isKeyFire() ? 16 : 0) |
                (isKeyPound() ? 256 : 0) |
                (isKeyStar() ? 512 : 0) |
                (isKeyZero() ? 1024 : 0) |
                (isKeySoftLeft() ? 32 : 0) |
                (consumeKeyBack() ? 64 : 0);
    }

    /**
     * Releases every key so that a press is handled only once. Most screens call this after acting
     * on a key.
     */
    private void clearKeys()
    {
        for (int i = 0; i < canvas.keyStates.length; ++i)
        {
            canvas.keyStates[i] = false;
        }
    }


    /**
     * Runs the menu screens at about 90 ms per frame until a choice sets resultCode to 17 or the
     * quit prompt is confirmed. Each frame reads the keys, moves the selection, and handles back,
     * the left soft key and fire in that order. It then draws the screen for the resulting state
     * and its footer.
     */
    private void runGameLoop()
    {

        tileSize = 0;
		menuChoice = 0;
		int done = 0;

		// Text of the page shown in states 7 and 8, loaded when the page opens.
		String[] lines = {""};

        while (done == 0)
        {
            long startMillis = System.currentTimeMillis();
            ++animPhase;

            renderer.clearCommands();
            // While the message panel slides in, the keys are dropped every frame, so nothing can
            // be chosen mid-slide.
            if (animMode != 99)
            {
                clearKeys();
            }

            boolean up = isKeyUp();
            boolean down = isKeyDown();
            boolean right = isKeyRight();
            boolean left = isKeyLeft();
            boolean fire = canvas.keyStates[8];
            boolean softLeft = canvas.keyStates[14];
            boolean backPressed = canvas.keyStates[15];

            // States 0 to 4 are list menus navigated with left and right.
            int inMenu = (resultCode == 0 || resultCode == 1 || resultCode == 2 || resultCode == 3 || resultCode == 4)
                    ? 1 : 0;

            // State 5 scrolls with up and down instead.
            int scrolling = (resultCode == 5) ? 1 : 0;

            // Only one of these four branches runs per frame. Up and down scroll state 5, while
            // right and left move the selection in states 0 to 4.
            if (up && scrolling != 0)
            {
                --scrollOffset;
                if (scrollOffset <= 0)
                {
                    scrollOffset = 0;
                }
            }
            else if (down && scrolling != 0)
            {
                ++scrollOffset;
                // The last start line leaves a full page visible: 14 lines with lineCount 10 allow
                // offsets 0 to 4.
                if (scrollOffset >= messages[resultCode].length - lineCount)
                {
                    scrollOffset = messages[resultCode].length - lineCount;
                }
            }

            else if (right && inMenu != 0)
            {
                // Right steps down and wraps from the last entry back to 0. Left steps up and wraps
                // from 0 to the last entry.
                menuChoice = (menuChoice < messages[resultCode].length - 1) ? menuChoice + 1 : 0;
                // Each selection change restarts the panel slide: from the right after a right
                // press and from the left after a left press.
                animMode = 1;
                health = 0;
                clearKeys();
            }
            else if (left && inMenu != 0)
            {
                menuChoice = (menuChoice > 0) ? menuChoice - 1 : messages[resultCode].length - 1;
                animMode = 0;
                health = 0;
                clearKeys();
            }

            // Back goes one level up. The level list returns to the new-game menu, and the prompts
            // and the in-level text resolve as below. The text pages, the quit prompt, the score
            // table and menus 2 and 4 go straight to the main menu through the final else.
            if (backPressed)
            {
                if (resultCode == 3)
                {
                    resultCode = 2;
                    menuChoice = 0;
                    baseY = 0;
                }
                else if (resultCode != 11 && resultCode != 7 && resultCode != 8 && resultCode != 9 && (inMenu == 0 || resultCode == 0 || resultCode == 1))
                {
                    if (resultCode == 14)
                    {
                        // Back on the sound prompt answers no: sound is turned off and saved, and
                        // the title screen follows.
                        soundOn = 0;
                        resultCode = 12;
                        setHint(5);
                        saveSettings();
                        menuChoice = 0;
                    }
                    else if (resultCode == 15)
                    {
                        resultCode = 4;
                        setHint(1);
                    }
                    else if (resultCode == 10)
                    {
                        resultCode = 4;
                        setHint(1);
                    }
                    else if (resultCode == 5)
                    {
                        // Back from the in-level text returns to the in-level menu. loadPending 1
                        // keeps the loaded level for when play resumes.
                        resultCode = 1;
                        loadPending = 1;
                        setHint(0);
                    }
                    else if (resultCode == 6)
                    {
                        // Back after losing all lives gives up: the bonus tally runs, then name
                        // entry if the score earned a place, and otherwise the main menu.
                        setHint(4);
                        loadPending = 0;
                        confirmed = 0;
                        showScoreTally();
                        if (findHighScoreSlot() == 1)
                        {
                            resultCode = 13;
                            setHint(6);
                            message = "";
                        }
                        else
                        {
                            resultCode = 0;
                            setHint(0);
                            menuChoice = 0;
                            baseY = 0;
                        }
                    }
                }
                else
                {
                    if (resultCode == 2 || resultCode == 4)
                    {
                        baseY = 0;
                    }
                    resultCode = 0;
                    setHint(0);
                    menuChoice = 0;
                }
                clearKeys();
            }

            // Key 14 confirms in states 5, 6, 9, 10 and 14. Those cases reset softLeft so the
            // same press is not handled again by the fire switch below. In other states it stays
            // set and acts like fire.
            if (softLeft)
            {
                switch (resultCode)
                {
                    case 5:
                        // In state 5, the left soft key ends the game from the in-level text: the
                        // tally runs, then name entry or the main menu.
                        canvas.keyStates[14] = false;
                        softLeft = false;
                        active = false;
                        setHint(4);
                        showScoreTally();
                        if (findHighScoreSlot() == 1)
                        {
                            resultCode = 13;
                            setHint(6);
                            message = "";
                        }
                        else
                        {
                            resultCode = 0;
                            setHint(0);
                            menuChoice = 0;
                        }
                        break;
                    case 6:
                        // Retry after losing all lives. The level reloads from scratch
                        // (loadPending 0), and restoreSave makes runLevel apply the checkpoint
                        // record afterwards.
                        canvas.keyStates[14] = false;
                        loadPending = 0;
                        confirmed = 0;
                        softLeft = false;
                        done = 1;
                        paused = false;
                        frameTick = 0;
                        restoreSave = true;
                        resultCode = 17;
                        break;
                    case 9:
                        canvas.keyStates[14] = false;
                        // Confirms quitting through the canvas back-key object and leaves the loop
                        // at once.
                        canvas.backKey.quit();
                        return;
                    case 10:
                        canvas.keyStates[14] = false;
                        softLeft = false;
                        // Confirms the score reset and shows the now empty table.
                        resetHighScores();
                        resultCode = 11;
                        setHint(2);
                        break;
                    case 14:
                        canvas.keyStates[14] = false;
                        softLeft = false;
                        // Sound prompt answered yes: sound is turned on and saved, and the title
                        // screen follows.
                        soundOn = 1;
                        resultCode = 12;
                        setHint(5);
                        saveSettings();
                        menuChoice = 0;
                        break;
                }
                clearKeys();
            }

            if (fire || softLeft)
            {
                // Both confirm keys are released before acting, so the same press is not seen
                // again next frame.
                canvas.keyStates[8] = false;
                canvas.keyStates[14] = false;
                switch (resultCode)
                {
                    case 0:
                        // The main menu entries open, in order: the new-game menu, the
                        // loadMessages(9) page, the score table, options, the loadMessages(10)
                        // page and the quit prompt.
                        switch (menuChoice)
                        {
                            case 0:
                                confirmed = 0;
                                resultCode = 2;
                                setHint(1);
                                baseY = 0;
                                break;
                            case 1:
                                resultCode = 7;
                                lineCount = 12;
                                scrollOffset = 0;
                                lines = loadMessages(9);
                                setHint(2);
                                break;
                            case 2:
                                loadHighScores();
                                resultCode = 11;
                                setHint(2);
                                break;
                            case 3:
                                resultCode = 4;
                                setHint(1);
                                baseY = 0;
                                break;
                            case 4:
                                resultCode = 8;
                                lineCount = 12;
                                scrollOffset = 0;
                                lines = loadMessages(10);
                                setHint(2);
                                break;
                            case 5:
                                resultCode = 9;
                                setHint(3);
                                break;
                        }
                        break;
                    case 1:
                        if (menuChoice == 0)
                        {
                            // Resume: confirmed is 1 and the level stays loaded, so runLevel
                            // continues the current level.
                            confirmed = 1;
                            done = 1;
                            resultCode = 17;
                        }
                        else if (menuChoice == 1)
                        {
                            baseY = 0;
                            // Toggles sound and saves it at once; the label is redrawn with the
                            // new value.
                            soundOn = 1 - soundOn;
                            saveSettings();
                        }
                        else if (menuChoice == 2)
                        {
                            // Opens the scrolling text of group 5, showing at most 10 lines, or
                            // all of them when the group is shorter.
                            resultCode = 5;
                            setHint(3);
                            lineCount = 10;
                            if (messages[resultCode].length <= lineCount)
                            {
                                lineCount = messages[resultCode].length;
                            }
                            scrollOffset = 0;
                        }
                        break;
                    case 2:
                        loadPending = 0;
                        confirmed = 0;
                        // Entry 0 starts a new game at level 0: the score is zeroed, the
                        // checkpoint record deleted and the intro played. Other entries open the
                        // level list.
                        if (menuChoice == 0)
                        {
                            currentLevel = 0;
                            done = 1;
                            frameTick = 0;
                            carriedScore = 0;
                            paused = false;
                            resultCode = 17;
                            active2 = false;
                            try
                            {
                                RecordStore.deleteRecordStore("savedata");
                            }
                            catch (Exception ex)
                            {
                            }
                            runIntro();
                        }
                        else
                        {
                            resultCode = 3;
                            scrollOffset = 0;
                            // lineCount derives from the screen height: 320 pixels give 320 % 18 -
                            // 3 = 11, and the value is then capped at the list length.
                            lineCount = (gridHeight << 3) % 18 - 3;
                            if (messages[resultCode].length <= lineCount)
                            {
                                lineCount = messages[resultCode].length;
                            }
                            baseY = 0;
                            menuChoice = 0;
                        }
                        break;
                    case 3:
                        loadPending = 0;
                        confirmed = 0;
                        // Only entries up to unlockedLevel can be started; higher entries are drawn
                        // differently below and ignore fire.
                        if (menuChoice <= unlockedLevel)
                        {
                            // Starting from the list also zeroes the score and deletes the
                            // checkpoint. Only level 0 plays the intro.
                            carriedScore = 0;
                            currentLevel = menuChoice;
                            paused = false;
                            done = 1;
                            frameTick = 0;
                            resultCode = 17;
                            active2 = false;
                            try
                            {
                                RecordStore.deleteRecordStore("savedata");
                            }
                            catch (Exception ex)
                            {
                            }
                            if (menuChoice == 0)
                            {
                                runIntro();
                            }
                        }
                        break;
                    case 4:
                        if (menuChoice == 0)
                        {
                            baseY = 0;
                            soundOn = 1 - soundOn;
                            saveSettings();
                        }
                        else if (menuChoice == 1)
                        {
                            // Options entry 1 opens the score reset prompt.
                            resultCode = 10;
                            setHint(3);
                        }
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 14:
                        break;
                    case 12:
                        // Fire on the title stops the music and sets idleFrames, which starts the
                        // slide-out handled below.
                        stopMusic();
                        idleFrames = 1;
                        clearHint();
                        break;
                    case 16:
                        resultCode = 0;
                        setHint(0);
                        break;


                    default:
                        resultCode = 0;
                        setHint(0);
                        break;
                }
                // The selection resets after fire, except in states 1 and 3, which keep it, and
                // state 12, where it is the music flag.
                if (done == 0 && resultCode != 1 && resultCode != 3 && resultCode != 12)
                {
                    menuChoice = 0;
                }
                clearKeys();
            }

            // Recomputed because the handlers above may have changed the state.
            inMenu = (resultCode == 0 || resultCode == 1 || resultCode == 2 || resultCode == 3 || resultCode == 4) ? 1 : 0;

            int isScrollMenu = (resultCode == 7 || resultCode == 8 || resultCode == 14 || resultCode == 5) ? 1 : 0;

            // A chosen level leaves at once, and run then calls runLevel.
            if (resultCode == 17)
            {
                return;
            }

            // Title screen: the background and both halves of image 3 are queued through clip
            // pairs offset by health. health stays 0 until fire is pressed, then falls by 8 per
            // frame to slide the title left.
            if (resultCode == 12)
            {
                int yOff = 0;

                renderer.queueImage(renderer.cameraX, renderer.cameraY, 2, 0, 20);

                renderer.queueShape(255, 131, 180, 206, 0);

                renderer.queueShape(renderer.cameraX + (cameraScale << 3) + 5 + health,
                        renderer.cameraY + (gridHeight << 3) - 41 - 40,
                        cameraScale << 3,
                        81,
                        5);

                renderer.queueClip(renderer.cameraX + (cameraScale << 3) + 5 + health,
                        renderer.cameraY,
                        cameraScale << 2,
                        gridHeight << 3,
                        1);

                renderer.queueImage(renderer.cameraX + (cameraScale << 3) + 5 + health,
                        renderer.cameraY + (gridHeight << 3) - yOff + 1 + 3 - 5,
                        3, 0, 36);

                renderer.queueClip(renderer.cameraX + (cameraScale << 3) + 5 + health,
                        renderer.cameraY,
                        cameraScale << 2,
                        gridHeight << 3,
                        2);

                renderer.queueClip(renderer.cameraX + (cameraScale << 2) + (cameraScale << 3) + 5 + health,
                        renderer.cameraY,
                        cameraScale << 2,
                        gridHeight << 3,
                        1);

                renderer.queueImage(renderer.cameraX + (cameraScale << 3) + (cameraScale << 3) + 5 + health,
                        renderer.cameraY + (gridHeight << 3) - yOff + 1 + 3 - 5,
                        3, 0, 40);

                renderer.queueClip(renderer.cameraX + (cameraScale << 2) + (cameraScale << 3) + 5 + health,
                        renderer.cameraY,
                        cameraScale << 2,
                        gridHeight << 3,
                        2);

                renderer.queueImage(renderer.cameraX + (cameraScale << 3) + health,
                        renderer.cameraY + (gridHeight << 3) - renderer.images[3].getHeight() - yOff,
                        4, 0, 36);

                if (menuChoice == 0)
                {
                    menuChoice = 1;
                    playMidi(0, -1);
                }

                if (idleFrames != 0)
                {
                    // The slide stops once health would pass 7 minus the width of image 3. The
                    // music then stops and the main menu opens.
                    if (health - 8 >= -renderer.images[3].getWidth() + 7)
                    {
                        health -= 8;
                    }
                    else
                    {
                        idleFrames = 0;
                        health = 0;
                        menuChoice = 0;
                        stopMusic();
                        baseY = cameraScale + 8;
                        resultCode = 0;
                        setHint(0);
                    }
                }
            }
            else if (inMenu != 0)
            {
                renderer.queueImage(renderer.cameraX, renderer.cameraY, 2, 0, 20);
            }
            else
            {
                drawPanel();
            }

            // List menus show only the selected entry, inside the sliding panel.
            if (inMenu != 0)
            {
                // Toggle entries show their current value, with soundOn 1 or 0 choosing
                // between two fixed labels.
                if ((resultCode == 4 && menuChoice == 0) || (resultCode == 1 && menuChoice == 1))
                {
                    showMessage(messages[resultCode][menuChoice] + " " + (soundOn == 1 ? messages[7][5] : messages[7][6]));
                }
                else if (resultCode == 3 && menuChoice > unlockedLevel)
                {
                    drawMessage(messages[resultCode][menuChoice], 1);
                }
                else
                {
                    showMessage(messages[resultCode][menuChoice]);
                }
            }
            else if (resultCode == 14)
            {
                drawText(messages[7][22], cameraScale << 2, (gridHeight << 2) - 12, 0, 17, 0);
            }
            else if (resultCode == 7 || resultCode == 8)
            {
                int yOff = 58;
                if (resultCode == 7)
                {
                    drawText(messages[0][1], cameraScale << 2, yOff - 28, 0, 17, 1);
                }
                else
                {
                    drawText(messages[0][4], cameraScale << 2, yOff - 28, 0, 17, 1);
                }
                // Pages show lineCount - 1 lines below their heading.
                drawTextList(lines, lineCount - 1, cameraScale << 2, yOff);
            }
            else if (isScrollMenu != 0)
            {
                int yOff = 45;
                if (resultCode == 5)
                {
                    yOff = 90;
                }
                for (int row = scrollOffset; row < scrollOffset + lineCount; ++row)
                {
                    drawText(messages[resultCode][row], cameraScale << 2, yOff + (row - scrollOffset) * 16, 0, 17, 0);
                }
            }
            else if (resultCode == 9)
            {
                drawText(messages[7][1], cameraScale << 2, (gridHeight << 2) - 12, 0, 17, 0);
            }
            else if (resultCode == 10)
            {
                drawText(messages[7][0], cameraScale << 2, (gridHeight << 2) - 20, 0, 17, 0);
                drawText(messages[7][1], cameraScale << 2, gridHeight << 2, 0, 17, 0);
            }
            else if (resultCode == 6)
            {
                int yOff = 95;
                for (int row = scrollOffset; row < scrollOffset + 2; ++row)
                {
                    drawText(messages[resultCode][row], cameraScale << 2, yOff + (row - scrollOffset) * 16, 0, 17, 0);
                }
                drawText(messages[resultCode][6], cameraScale << 2, yOff + 48, 0, 17, 0);
                drawText(messages[resultCode][7], cameraScale << 2, yOff + 70, 0, 17, 0);
            }
            else if (resultCode != 11 && resultCode != 16)
            {
                // State 13 is name entry and 15 the power meter. States 11 and 16 fall through to
                // the score table below.
                if (resultCode == 13)
                {
                    drawNameEntry();
                }
                else if (resultCode == 15)
                {
                    drawPowerMeter();
                }
            }
            else
            {
                drawText(messages[7][15], cameraScale << 2, 40, 0, 17, 1);
                int yOff = 95;
                drawText(messages[7][16], 60, yOff, 0, 36, 1);
                drawText(messages[7][17], 130, yOff, 0, 36, 1);
                yOff += 28;
                // The score table always shows four rows 28 px apart, matching the four-entry
                // highScoreNames and highScores arrays.
                for (int rowIndex = 0; rowIndex < 4; ++rowIndex)
                {
                    drawText(highScoreNames[rowIndex], 60, yOff + rowIndex * 28, 0, 36, 0);
                    drawText("" + highScores[rowIndex], 130, yOff + rowIndex * 28, 0, 36, 0);
                }
            }


            if (resultCode == 12)
            {
                drawText(titleText, 3, (gridHeight << 3) - 2 - 10, 0, 36, 1);
            }
            else if (currentHint == 0 || currentHint == 1)
            {
                drawText(titleText, 20, (gridHeight << 3) - 2 - 5, 1, 36, 0);
                drawText(subtitleText, (cameraScale << 3) - subtitleText.length() * 7 + 2, (gridHeight << 3) - 2 - 5, 1, 40, 0);
            }
            else if (currentHint == 6 || currentHint == 2)
            {
                drawText(titleText, 15, (gridHeight << 3) - 2 - 5, 1, 36, 0);
                drawText(subtitleText, (cameraScale << 3) - subtitleText.length() * 7 + 20, (gridHeight << 3) - 2 - 5, 1, 40, 0);
            }
            else if (currentHint == 3)
            {
                drawText(titleText, 10, (gridHeight << 3) - 2 - 5, 1, 36, 0);
                drawText(subtitleText, (cameraScale << 3) - subtitleText.length() * 12 + 10, (gridHeight << 3) - 2 - 5, 1, 40, 0);
            }
            else
            {
                drawText(titleText, 5, (gridHeight << 3) - 2 - 5, 1, 36, 0);
                drawText(subtitleText, (cameraScale << 3) - subtitleText.length() * 12, (gridHeight << 3) - 2 - 5, 1, 40, 0);
            }
            


            canvas.repaint();
            canvas.serviceRepaints();

            // hold each frame for at least 90 ms
            while (System.currentTimeMillis() - startMillis < 55 * 2 - 20)
            {
                Thread.yield();
            }
        }

    }

    public void drawPanel()
    {
        renderer.queueShape(255, 255, 150, 0, 0);
        
        renderer.queueShape(
                renderer.cameraX,
                renderer.cameraY,
                cameraScale << 3,
                gridHeight << 3,
                5);
        renderer.queueShape(255, 255, 255, 255, 0);
        renderer.queueShape(
                renderer.cameraX + 10,
                renderer.cameraY + 20,
                (cameraScale << 3) - 20,
                (gridHeight << 3) - 50,
                7);
    }

    public void drawNameEntry()
    {
        int nameX = (cameraScale << 2) - 10;
        int nameY = (gridHeight << 2) + 10;
        int charSize = 8;
        drawText(messages[7][18], cameraScale << 2, (gridHeight << 2) - 24 - 10,
                0, 17, 0);
        cursorVisible = !cursorVisible;
        if (message.length() < 3)
        {
            drawText(message + cursorChar, nameX, nameY, 0, 36, 0);
        }
        else
        {
            drawText(message, nameX, nameY, 0, 36, 0);
        }

        int nameWidth = message.length() * charSize - message.length();

        renderer.queueShape(255, 0, 0, 100, 0);

        if (message.length() == 0 && cursorVisible)
        {
            renderer.queueShape(renderer.cameraX + nameX, renderer.cameraY + nameY + 2,
                    charSize, 2, 5);
        }
        else if (message.length() < 3 && cursorVisible)
        {
            renderer.queueShape(renderer.cameraX + nameX + nameWidth, renderer.cameraY + nameY + 2,
                    charSize, 2, 5);
        }

        renderer.queueShape(renderer.cameraX + nameX - 10,
                renderer.cameraY + nameY - 15,
                40, 20, 4);

        int blinkOn = (System.currentTimeMillis() / 1000L - cursorTime / 1000L) == 2 ? 1 : 0;
        int canType = (cursorChar != ' ' && message.length() < 3) ? 1 : 0;

        // commit the pending character after it has been shown for two seconds
        if (blinkOn != 0 && canType != 0)
        {
            message = message + cursorChar;
            cursorTimeout = 999;
            cursorChar = ' ';
            cursorTime = System.currentTimeMillis();
            cursorBlink = 0;
        }

    }

    private void showMessage(String text)
    {
        drawMessage(text, 0);
    }

    private void drawMessage(String str, int style) {
        try {
            int panelOffset = 71;
            int margin = 5;
            renderer.queueShape(255, 131, 180, 206, 0);
            short panelX = renderer.cameraX;
            int panelY = renderer.cameraY + (gridHeight << 3) - 41 - 40;
            int panelWidth = cameraScale << 3;
            renderer.queueShape(panelX, panelY, panelWidth, 81, 5);
            // Slide the text in until it reaches the centre, then hold it there
            if (Math.abs(this.health) <= cameraScale << 2) {
                this.health += 8;
            } else {
                animMode = 99;
            }
            int textX = this.health;
            if (animMode == 99) {
                idleFrames = 0;
                textX = cameraScale << 2;
            } else {
                idleFrames++;
                if (animMode == 1) {
                    textX = (cameraScale << 3) - this.health;
                }
            }
            if (str.equals(messages[4][1])) {
                drawText(str.substring(0, 5), textX, (gridHeight << 3) - panelOffset - margin + 15 - 3, style == 0 ? 0 : 1, 17, 1);
                drawText(str.substring(6), textX, (gridHeight << 3) - panelOffset - margin - 3 + 15 + 14, style == 0 ? 0 : 1, 17, 1);
            } else {
                drawText(str, textX, (gridHeight << 3) - panelOffset - margin + 15 + 3, style == 0 ? 0 : 1, 17, 1);
            }
            renderer.queueClip(renderer.cameraX, renderer.cameraY, cameraScale << 2, gridHeight << 3, 1);
            renderer.queueImage(renderer.cameraX, renderer.cameraY + (gridHeight << 3) - margin + 1 + 3, 3, 0, 36);
            renderer.queueClip(renderer.cameraX, renderer.cameraY, cameraScale << 2, gridHeight << 3, 2);
            renderer.queueClip(renderer.cameraX + (cameraScale << 2), renderer.cameraY, cameraScale << 2, gridHeight << 3, 1);
            renderer.queueImage(renderer.cameraX + (cameraScale << 3), renderer.cameraY + (gridHeight << 3) - margin + 1 + 3, 3, 0, 40);
            renderer.queueImage(renderer.cameraX, renderer.cameraY + (gridHeight << 3) - margin - renderer.images[3].getHeight(), 4, 0, 36);
            renderer.queueClip(renderer.cameraX + (cameraScale << 2), renderer.cameraY, cameraScale << 2, gridHeight << 3, 2);
            renderer.queueImage(renderer.cameraX, renderer.cameraY + (gridHeight << 3) - renderer.images[3].getHeight(), 4, 0, 36);
            if (animMode == 99) {
                renderer.queueSprite(renderer.cameraX + renderer.spriteData[3][0] + 5 + 7 + 10 - (animPhase >> 1 & 1), renderer.cameraY + (gridHeight << 3) - 18 - 25 - margin, 3, 0, 3);
                renderer.queueSprite(renderer.cameraX + renderer.spriteData[3][0] + 5 + 10 - (animPhase >> 1 & 1), renderer.cameraY + (gridHeight << 3) - 18 - 25 - margin, 3, 0, 3);
                renderer.queueSprite(renderer.cameraX + (cameraScale << 3) - renderer.spriteData[3][0] - 10 - 10 + (animPhase >> 1 & 1), renderer.cameraY + (gridHeight << 3) - 18 - 25 - margin, 3, 0, 1);
                renderer.queueSprite(renderer.cameraX + (cameraScale << 3) - renderer.spriteData[3][0] - 10 - 10 - 7 + (animPhase >> 1 & 1), renderer.cameraY + (gridHeight << 3) - 18 - 25 - margin, 3, 0, 1);
            }
        } catch (Exception e) {
        }
    }

    public void run() {
        renderer.setViewSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
        while (true) {
            canvas.textMode = false;
            runGameLoop();
            if (resultCode == 17) {
                presentFrame();
                runLevel();
            }
        }
    }

    private void presentFrame() {
        drawPanel();
        drawText(messages[7][11], cameraScale << 2, (gridHeight << 2) - 12, 0, 17, 0);
        renderer.unloadImage(2);
        renderer.unloadImage(3);
        renderer.unloadImage(4);
        try {
            Thread.sleep(55L);
        } catch (Exception e) {
        }
        canvas.repaint();
        canvas.serviceRepaints();
    }

    private void saveGame() {
        System.gc();
        this.restoreSave = false;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(currentLevel);
            dataOutputStream.writeInt(playerState[ST_X]);
            dataOutputStream.writeInt(playerState[ST_Y]);
            dataOutputStream.writeInt(playerState[6]);
            dataOutputStream.writeInt(playerState[15]);
            dataOutputStream.writeInt(playerState[16]);
            dataOutputStream.writeInt(playerState[17]);
            dataOutputStream.writeInt(playerState[18]);
            dataOutputStream.writeInt(playerState[ST_GOALS]);
            dataOutputStream.writeInt(playerState[ST_TIME]);
            dataOutputStream.writeInt(playerState[ST_SCORE]);
            dataOutputStream.writeInt(playerState[ST_HIT_TIME]);
            dataOutputStream.writeInt(playerState[10]);
            // Only bit 0 of playerState[ST_FLAGS] is saved. loadGame clears and restores that bit
            // and leaves the other bits as they are.
            dataOutputStream.writeInt(playerState[ST_FLAGS] & 1);
            dataOutputStream.writeInt(playerState[ST_GROUP]);
            // Each saved entity is written as its type followed by the type's state fields
            for (int i = 0; i < entityCount; i++) {
                int[] entity = enemyStates[i];
                switch (entity[0]) {
                    case 2:
                    case 31:
                        dataOutputStream.writeInt(entity[0]);
                        dataOutputStream.writeInt(entity[7]);
                        dataOutputStream.writeInt(entity[8]);
                        dataOutputStream.writeInt(entity[10]);
                        dataOutputStream.writeInt(entity[9]);
                        break;
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        dataOutputStream.writeInt(entity[0]);
                        dataOutputStream.writeInt(entity[4]);
                        dataOutputStream.writeInt(entity[7]);
                        break;
                    case 12:
                        dataOutputStream.writeInt(entity[0]);
                        dataOutputStream.writeInt(entity[6]);
                        break;
                    case 13:
                        dataOutputStream.writeInt(entity[0]);
                        dataOutputStream.writeInt(entity[6]);
                        dataOutputStream.writeInt(entity[7]);
                        dataOutputStream.writeInt(entity[8]);
                        dataOutputStream.writeInt(entity[9]);
                        dataOutputStream.writeInt(entity[10]);
                        break;
                    case 17:
                        dataOutputStream.writeInt(entity[0]);
                        dataOutputStream.writeInt(entity[6]);
                        break;
                    case 20:
                    case 21:
                        dataOutputStream.writeInt(entity[0]);
                        dataOutputStream.writeInt(entity[6]);
                        dataOutputStream.writeInt(entity[8]);
                        dataOutputStream.writeInt(entity[9]);
                        break;
                    case 24:
                        dataOutputStream.writeInt(entity[0]);
                        dataOutputStream.writeInt(entity[6]);
                        dataOutputStream.writeInt(entity[7]);
                        dataOutputStream.writeInt(entity[8]);
                        dataOutputStream.writeInt(entity[9]);
                        dataOutputStream.writeInt(entity[10]);
                        break;
                    case 25:
                        dataOutputStream.writeInt(entity[0]);
                        dataOutputStream.writeInt(entity[5]);
                        dataOutputStream.writeInt(entity[6]);
                        break;
                    case 30:
                        dataOutputStream.writeInt(entity[0]);
                        dataOutputStream.writeInt(entity[5]);
                        break;
                    default:
                        break;
                }
            }
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            RecordStore openRecordStore = RecordStore.openRecordStore("savedata", true);
            try {
                if (openRecordStore.getNumRecords() == 0) {
                    openRecordStore.addRecord(byteArray, 0, byteArray.length);
                } else {
                    openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
                }
            } finally {
                openRecordStore.closeRecordStore();
            }
            dataOutputStream.close();
            byteArrayOutputStream.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    private void loadGame() {
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        System.gc();
        this.restoreSave = false;
        try {
            RecordStore openRecordStore = RecordStore.openRecordStore("savedata", true);
            if (openRecordStore.getNumRecords() > 0) {
                byte[] record = openRecordStore.getRecord(1);
                if (record != null) {
                    byteArrayInputStream = new ByteArrayInputStream(record);
                    dataInputStream = new DataInputStream(byteArrayInputStream);
                    openRecordStore.closeRecordStore();
                    // A save made on another level is ignored
                    if (dataInputStream.readInt() != currentLevel) {
                        return;
                    }
                    playerState[ST_X] = dataInputStream.readInt();
                    playerState[ST_Y] = dataInputStream.readInt();
                    playerState[6] = dataInputStream.readInt();
                    playerState[15] = dataInputStream.readInt();
                    playerState[16] = dataInputStream.readInt();
                    playerState[17] = dataInputStream.readInt();
                    playerState[18] = dataInputStream.readInt();
                    playerState[ST_GOALS] = dataInputStream.readInt();
                    playerState[ST_TIME] = dataInputStream.readInt();
                    playerState[ST_SCORE] = dataInputStream.readInt();
                    playerState[ST_HIT_TIME] = dataInputStream.readInt();
                    playerState[10] = dataInputStream.readInt();
                    int flag = dataInputStream.readInt();
                    playerState[ST_FLAGS] &= ~1;
                    if (flag == 1) {
                        playerState[ST_FLAGS] |= 1;
                    }
                    playerState[ST_GROUP] = dataInputStream.readInt();
                    try {
                        int nextType = dataInputStream.readInt();
                        for (int i = 0; i < entityCount; i++) {
                            int[] entity = enemyStates[i];
                            if (nextType == entity[0]) {
                                switch (nextType) {
                                    case 2:
                                    case 31:
                                        entity[7] = dataInputStream.readInt();
                                        entity[8] = dataInputStream.readInt();
                                        entity[10] = dataInputStream.readInt();
                                        entity[9] = dataInputStream.readInt();
                                        break;
                                    case 3:
                                        entity[6] = dataInputStream.readInt();
                                        entity[7] = dataInputStream.readInt();
                                        entity[8] = dataInputStream.readInt();
                                        entity[9] = dataInputStream.readInt();
                                        break;
                                    case 5:
                                    case 6:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                        entity[4] = dataInputStream.readInt();
                                        entity[7] = dataInputStream.readInt();
                                        break;
                                    case 12:
                                        entity[6] = dataInputStream.readInt();
                                        break;
                                    case 13:
                                        entity[6] = dataInputStream.readInt();
                                        entity[7] = dataInputStream.readInt();
                                        entity[8] = dataInputStream.readInt();
                                        entity[9] = dataInputStream.readInt();
                                        entity[10] = dataInputStream.readInt();
                                        break;
                                    case 17:
                                        entity[6] = dataInputStream.readInt();
                                        break;
                                    case 20:
                                    case 21:
                                        entity[6] = dataInputStream.readInt();
                                        entity[8] = dataInputStream.readInt();
                                        entity[9] = dataInputStream.readInt();
                                        break;
                                    case 24:
                                        entity[6] = dataInputStream.readInt();
                                        entity[7] = dataInputStream.readInt();
                                        entity[8] = dataInputStream.readInt();
                                        entity[9] = dataInputStream.readInt();
                                        entity[10] = dataInputStream.readInt();
                                        break;
                                    case 25:
                                        entity[5] = dataInputStream.readInt();
                                        entity[6] = dataInputStream.readInt();
                                        break;
                                    case 30:
                                        entity[5] = dataInputStream.readInt();
                                        break;
                                    default:
                                        break;
                                }
                                nextType = dataInputStream.readInt();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            openRecordStore.closeRecordStore();
        } catch (Exception e) {
        } finally {
            try {
                dataInputStream.close();
                byteArrayInputStream.close();
            } catch (Exception e) {
            }
        }
    }

    private void loadEntities(DataInputStream dataInputStream) {
        try {
            startX = dataInputStream.readShort() << 3;
            startY = dataInputStream.readShort() << 3;
            goalCount = dataInputStream.readShort();
            // entityCount bounds this loop as well as the save and load loops.
            entityCount = dataInputStream.readShort();
            initMap();
            int linkIndex = 0;
            for (int entityIndex = 0; entityIndex < entityCount; entityIndex++) {
                int[] entity = enemyStates[entityIndex];
                int type = dataInputStream.readUnsignedByte();
                short tileX = dataInputStream.readShort();
                short tileY = dataInputStream.readShort();
                entity[0] = type;
                entity[2] = tileX << 3;
                entity[3] = tileY << 3;
                int left = 0;
                int top = 0;
                int right = 0;
                int bottom = 0;
                switch (type) {
                    case 0:
                        left = tileX - 7;
                        top = tileY - 4;
                        right = tileX + 6;
                        bottom = tileY - 1;
                        break;
                    case 1:
                    case 3:
                    case 15:
                    case 21: {
                        int length = dataInputStream.readUnsignedByte();
                        entity[5] = length << 3;
                        entity[6] = (effectRandom.nextInt() & 0x7fffffff) % (entity[5] + 1);
                        entity[8] = effectRandom.nextInt() & 1;
                        left = tileX - 7;
                        top = tileY - 4;
                        right = tileX + length + 6;
                        bottom = tileY - 1;
                        break;
                    }
                    case 2:
                    case 31: {
                        int width = dataInputStream.readUnsignedByte();
                        int height = dataInputStream.readUnsignedByte();
                        int extra = dataInputStream.readUnsignedByte();
                        entity[5] = width << 3;
                        entity[6] = height << 3;
                        entity[7] = entity[5] >> 1;
                        entity[10] = extra;
                        left = tileX - 1 - 6;
                        top = tileY - 1;
                        right = tileX + width + 6;
                        bottom = tileY + height + 6;
                        break;
                    }
                    case 4:
                        left = tileX - 3;
                        top = tileY;
                        right = tileX + 2;
                        bottom = tileY + 3;
                        break;
                    case 5:
                    case 8: {
                        int range = dataInputStream.readUnsignedByte();
                        int param6 = dataInputStream.readUnsignedByte();
                        int param8 = dataInputStream.readUnsignedByte();
                        int param9 = dataInputStream.readUnsignedByte();
                        entity[5] = range << 3;
                        entity[6] = param6 << 3;
                        entity[8] = param8 << 3;
                        entity[9] = param9;
                        left = tileX - 5;
                        top = tileY;
                        right = tileX + range + 5;
                        bottom = tileY + 2;
                        break;
                    }
                    case 6:
                    case 9: {
                        int range = dataInputStream.readUnsignedByte();
                        int param6 = dataInputStream.readUnsignedByte();
                        int param8 = dataInputStream.readUnsignedByte();
                        int param9 = dataInputStream.readUnsignedByte();
                        entity[5] = range << 3;
                        entity[6] = param6 << 3;
                        entity[8] = param8 << 3;
                        entity[9] = param9;
                        left = tileX - 5;
                        top = tileY;
                        right = tileX + 5;
                        bottom = tileY + range + 2;
                        break;
                    }
                    case 7:
                        entity[6] = dataInputStream.readUnsignedByte();
                        left = tileX - 1;
                        top = tileY - 1;
                        right = tileX;
                        bottom = tileY;
                        break;
                    case 10: {
                        int range = dataInputStream.readUnsignedByte();
                        int param9 = dataInputStream.readUnsignedByte();
                        entity[8] = range << 3;
                        entity[9] = param9;
                        left = tileX - 5;
                        top = tileY;
                        right = tileX + 5;
                        bottom = tileY + range + 2;
                        break;
                    }
                    case 11: {
                        int param8 = dataInputStream.readUnsignedByte();
                        int param4 = dataInputStream.readUnsignedByte();
                        int param9 = dataInputStream.readUnsignedByte();
                        entity[8] = param8 << 3;
                        entity[4] = param4;
                        entity[9] = param9;
                        entity[5] = 0;
                        left = tileX - 10;
                        top = tileY - 10;
                        right = tileX + 9;
                        bottom = tileY + 9;
                        break;
                    }
                    case 12:
                        entity[5] = dataInputStream.readUnsignedByte();
                        left = tileX - 2;
                        top = tileY - 3;
                        right = tileX + 1;
                        bottom = tileY - 1;
                        break;
                    case 13: {
                        int length = dataInputStream.readUnsignedByte();
                        entity[5] = length << 3;
                        entity[6] = (effectRandom.nextInt() & 0x7fffffff) % (entity[5] + 1);
                        entity[8] = effectRandom.nextInt() & 1;
                        entity[10] = 0;
                        left = tileX - 8;
                        top = tileY - 4;
                        right = tileX + length + 8;
                        bottom = tileY - 1;
                        break;
                    }
                    case 17:
                        entity[5] = dataInputStream.readUnsignedByte();
                        left = tileX - 1;
                        top = tileY - 3;
                        right = tileX + 1;
                        bottom = tileY - 1;
                        break;
                    case 20: {
                        int length = dataInputStream.readUnsignedByte();
                        entity[5] = length << 3;
                        entity[6] = (effectRandom.nextInt() & 0x7fffffff) % (entity[5] + 1);
                        entity[8] = effectRandom.nextInt() & 1;
                        left = tileX - 2;
                        top = tileY;
                        right = tileX + 1;
                        bottom = tileY + length;
                        break;
                    }
                    case 24: {
                        int length = dataInputStream.readUnsignedByte();
                        entity[5] = length << 3;
                        entity[6] = (effectRandom.nextInt() & 0x7fffffff) % (entity[5] + 1);
                        entity[8] = effectRandom.nextInt() & 1;
                        left = tileX - 4;
                        top = tileY - 4;
                        right = tileX + length + 3;
                        bottom = tileY - 1;
                        break;
                    }
                    case 25:
                        left = tileX - 1;
                        top = tileY;
                        right = tileX;
                        bottom = tileY + 2;
                        break;
                    case 26:
                        left = tileX - 1;
                        top = tileY - 2;
                        right = tileX;
                        bottom = tileY - 1;
                        break;
                    case 27:
                        entity[2] += 4;
                        entity[3] += 4;
                        entity[5] = 0;
                        left = tileX - 15;
                        top = tileY - 2;
                        right = tileX + 15;
                        bottom = tileY + 10;
                        break;
                    case 28:
                        entity[5] = dataInputStream.readUnsignedByte();
                        left = tileX - 2;
                        top = tileY - 3;
                        right = tileX + 1;
                        bottom = tileY - 1;
                        entity[4] = 55;
                        break;
                    case 29:
                    case 30:
                    case 32:
                        left = tileX - 1;
                        top = tileY - 2;
                        right = tileX + 1;
                        bottom = tileY - 1;
                        break;
                    case 33: {
                        int param5 = dataInputStream.readUnsignedByte();
                        int param8 = dataInputStream.readUnsignedByte();
                        entity[5] = param5;
                        entity[8] = param8;
                        left = tileX - 1;
                        top = tileY - 3;
                        right = tileX + 1;
                        bottom = tileY - 1;
                        break;
                    }
                    case 34:
                    case 36: {
                        int param5 = dataInputStream.readUnsignedByte();
                        int param6 = dataInputStream.readUnsignedByte();
                        entity[5] = param5;
                        entity[6] = param6;
                        left = tileX - 1;
                        top = tileY - 3;
                        right = tileX + 1;
                        bottom = tileY - 1;
                        break;
                    }
                    case 35: {
                        int param5 = dataInputStream.readUnsignedByte();
                        int param6 = dataInputStream.readUnsignedByte();
                        entity[5] = param5 << 3;
                        entity[6] = param6 << 3;
                        left = tileX - 5;
                        top = tileY;
                        right = tileX + 5;
                        bottom = tileY + 14;
                        break;
                    }
                    default:
                        break;
                }
                int cellLeft = left >> 3;
                int cellTop = top >> 3;
                int cellRight = right >> 3;
                int cellBottom = bottom >> 3;
                if (cellLeft < 0) {
                    cellLeft = 0;
                }
                if (cellTop < 0) {
                    cellTop = 0;
                }
                if (cellRight >= mapCols) {
                    cellRight = mapCols - 1;
                }
                if (cellBottom >= mapHeight) {
                    cellBottom = mapHeight - 1;
                }
                // Link the entity into the list of every grid cell its bounds cover
                int cell = cellLeft + (cellTop * mapCols);
                int row = cellTop;
                while (row <= cellBottom) {
                    int col = cellLeft;
                    while (col <= cellRight) {
                        cellEntities[linkIndex] = (byte) entityIndex;
                        nextInCell[linkIndex] = cellHeads[cell];
                        cellHeads[cell] = (short) linkIndex;
                        col++;
                        cell++;
                        linkIndex++;
                    }
                    row++;
                    cell += mapCols - ((cellRight - cellLeft) + 1);
                }
            }
            dataInputStream.close();
        } catch (Exception e) {
        }
    }

	private void updateSprites() {
		for (int m = 0; m < ACTIVE_SPRITE_CAPACITY; m++) {
			int[] projData = events[m];
			int kind = projData[0];

			if (kind == 0)
				continue;
			boolean killed = collisionDistance(frameTick, projData[2] >> 8, projData[3] >> 8, 5) < 0;
			switch (kind) {
			case 1:
				// Kind 1 ends on solid ground 15 pixels below its centre, or once it is more than
				// 16 pixels past either view edge. The right edge is cameraX + (cameraScale << 3).
				if (collisionDistance(frameTick, projData[2] >> 8, (projData[3] >> 8) + 15, 5) < 0) {
					queueSprite(20, 0, projData[2] >> 8, projData[3] >> 8);
					releaseEvent(m);
					break;
				}
				if (projData[2] >> 8 > (renderer.cameraX + (cameraScale << 3) + 16)
						|| projData[2] >> 8 < (renderer.cameraX - 16)) {
					releaseEvent(m);
					break;
				}
				projData[5] += 32;
				projData[2] += projData[4];
				projData[3] += projData[5];
				renderer.queueSprite(projData[2] >> 8, projData[3] >> 8, 162, 0, ((frameTick >> 1) & 1) == 0 ? 4 : 0);
				break;
			case 3:
			case 6:
			case 7: {
				boolean hitPlayer = false;
				int dx = (projData[2] >> 8) - playerState[ST_X];
				int dy = (projData[3] >> 8) - playerState[ST_Y];
				// Contact only counts while playerState[ST_LIFES] is positive. The box reaches 24
				// pixels to each side, from 4 above to 24 below the player reference.
				if (playerState[ST_LIFES] > 0 && dx > -24 && dx < 24 && dy > -4 && dy < 24) {
					hurtPlayer(frameTick, dx < 0);
					killed = true;
					hitPlayer = true;
				}

				if (killed) {
					if (kind == 6)
						queueSprite(2, 0, projData[2] >> 8, projData[3] >> 0);
					else if (kind == 7 && !hitPlayer)
						queueSprite(4, projData[1], projData[2] >> 8, projData[3] >> 0);
					else if (kind == 7)
						queueSprite(5, projData[1], projData[2] >> 8, projData[3] >> 0);
					else
						queueSprite(2, 0, projData[2] >> 8, projData[3] >> 8);
					releaseEvent(m);
					break;
				}
				if (kind == 7)
					projData[5] += 128;
				else if (kind == 6)
					projData[5] += 64;
				if (kind != 3) {
					projData[2] += projData[4];
				}
				projData[3] += projData[5];
				if (kind == 7) {
					renderer.queueSprite(projData[2] >> 8, (projData[3] >> 8) - 6, 0x68, 0,
							projData[1] == 0 ? 4 : 0);
				} else if (kind == 6)
					renderer.queueSprite(projData[2] >> 8, projData[3] >> 8, 0x30 + ((frameTick >> 1) & 1), 0, 0);
				else
					renderer.queueSprite(projData[2] >> 8, projData[3] >> 8, 0x7c, 0, 0);
				break;
			}
			case 5: {
				int dx = (projData[2] >> 8) - playerState[ST_X];
				int dy = (projData[3] >> 8) - playerState[ST_Y];
				if (playerState[ST_LIFES] > 0 && dx > -12 && dx < 12 && dy > -4 && dy < 40) {
					hurtPlayer(frameTick, dx < 0);
					queueSprite(2, 0, projData[2] >> 8, projData[3] >> 8);
					releaseEvent(m);
					break;
				}
				int jumpRet = 10;
				// probe downwards in steps until ground is found within this frame's fall
				for (int airCtr = 0; airCtr < projData[5] + 96; airCtr += 96)
				{
					jumpRet = collisionDistance(frameTick, (projData[2] + projData[4]) >> 8, (projData[3] + airCtr) >> 8, 5);
					if (jumpRet <= 0) {
						break;
					}
				}

				if (jumpRet <= 0) {
					projData[5] = -1840 + (++projData[6] < 6 ? projData[6] * 300 : 1700);
					projData[2] += projData[4];
					projData[3] += projData[5];

					int drx = tileCost(projData[2] >> 8,
							(projData[3] + projData[5]) >> 8) >> 4;
					int yy = (projData[3] >> 8) & 7;

					int tile = tileIndex(projData[2] >> 8,
							(projData[3] + projData[5]) >> 8);

					if (tile != 0 && tile != 1 && tile != 2) {
						queueSprite(2, 0, projData[2] >> 8, projData[3] >> 8);
						releaseEvent(m);
						break;
					}
				} else {
					projData[5] += 96;
				}

				projData[2] += projData[4];
				projData[3] += projData[5];
				renderer.queueSprite(projData[2] >> 8, (projData[3] >> 8) - 6, 77, 0, 0);

				int face = 78, offset;
				if (projData[6] % 2 == 0) {
					offset = Math.abs(((projData[6] - (projData[4] > 0 ? 1 : 0)) / 2) % 4 - (projData[4] > 0 ? 0 : 3));
				}
				else
				{
					face = 79;
					offset = Math.abs(((projData[6]) / 2) % 4 - (projData[4] > 0 ? 0 : 3));
				}
				renderer.queueSprite(projData[2] >> 8, (projData[3] >> 8) - 6, face, 0, offset);
				break;
			}
			default:
				break;
			}
		}
	}

	private void updateProjectiles() {

		for (int m = 0; m < ACTIVE_SPRITE_CAPACITY; m++) {
			int[] projData = projectiles[m];

			switch (projData[0]) {
			case 2:
				if (projData[1] >= 6) {
					releaseSprite(m);
					break;
				}
				renderer.queueSprite(projData[2], projData[3] >> 8, 0x2e + (projData[1] >> 1), 0, (0));
				break;
			case 4:
				if (projData[1] >= 4)
					releaseSprite(m);
				break;
			case 5:
				if (projData[1] >= 1)
					releaseSprite(m);
				break;
			case 7:
				projData[5] += 60;
				projData[3] += projData[5];
				// levelHeight << 11 is levelHeight * 8 pixels in 8.8 units. Kinds 8 and 11 fall 32
				// pixels further before they are released.
				if (projData[3] > (levelHeight << 11)) {
					releaseSprite(m);
					break;
				}
				renderer.queueSprite(projData[2] >> 8, projData[3] >> 8, 0x79, 0, projData[4] == 0 ? 4 : 0);
				break;
			case 8:
				projData[5] += 60;
				projData[3] += projData[5];
				if (projData[3] > ((levelHeight + 4) << 11)) {
					releaseSprite(m);
					break;
				}
				renderer.queueSprite(projData[2] >> 8, projData[3] >> 8, 0x56, 0, (frameTick & 4) == 0 ? 4 : 0);
				break;
			case 9:
			case 10:
				if (projData[1] >= 12) {
					releaseSprite(m);
					break;
				}
				queueBlock(projData[2] >> 8, (projData[3] >> 8) - 4, 169 + (projData[1] / 4),
						(frameTick & 2) == 0 ? 4 : 0);
				break;
			case 11: {
				projData[5] = ((projData[5] + 80) * 31) >> 5;
				projData[3] += projData[5];
				if (projData[3] > ((levelHeight + 4) << 11)) {
					releaseSprite(m);
					break;
				}

				if ((projData[3] >> 8) >= (renderer.cameraY + ((gridHeight - 3) << 3))) {
					queueBlock(projData[2] >> 8, projData[3] >> 8, 0xa8, projData[4] == 0 ? 4 : 0);
					break;
				}
				queueBlock(projData[2] >> 8, projData[3] >> 8, 0xa6 + ((frameTick >> 1) & 1), projData[4] == 0 ? 4 : 0);
				break;
			}
			case 12:
				projData[5] += 60;
				projData[3] += projData[5];
				if (projData[3] > (levelHeight << 11)) {
					releaseSprite(m);
					break;
				}
				renderer.queueSprite(projData[2] >> 8, projData[3] >> 8, 0x71, 0, (projData[4] == 0) ? 4 : 0);
				break;
			case 14:
				projData[4] += (random.nextInt() & 0x7f) - 64;
				projData[5] += 16;
				projData[2] += projData[4];
				projData[3] += projData[5];
				if (collisionDistance(frameTick, projData[2] >> 8, projData[3] >> 8, 1) >= 0
						&& (projData[3] >> 8) <= (renderer.cameraY + (gridHeight * 8) + 32)) {
					renderer.queueSprite(projData[2] >> 8, projData[3] >> 8, 0x7d + (((frameTick + m) >> 2) & 1), 0,
							((((frameTick + m) >> 2) & 3) == 2) ? 4 : 0);
				} else
					releaseSprite(m);
				break;
			case 15:
				projData[4] += (random.nextInt() & 0x1f) - 16;
				projData[5] += 16;
				projData[2] += projData[4];
				projData[3] += projData[5];
				if (collisionDistance(frameTick, projData[2] >> 8, projData[3] >> 8, 1) >= 0
						&& (projData[3] >> 8) <= (renderer.cameraY + (gridHeight * 8) + 32)) {
					renderer.queueSprite(projData[2] >> 8, projData[3] >> 8, 0x36 + (((frameTick + m) >> 2) & 1), 0,
							((((frameTick + m) >> 2) & 3) == 2) ? 4 : 0);
				} else
					releaseSprite(m);
				break;
			case 16:
				projData[4] += (random.nextInt() & 0xf) - 8;
				projData[5] += 32;
				projData[2] += projData[4];
				projData[3] += projData[5];
				if (collisionDistance(frameTick, projData[2] >> 8, projData[3] >> 8, 1) >= 0
						&& (projData[3] >> 8) <= (renderer.cameraY + (gridHeight * 8) + 32)) {
					renderer.queueSprite(projData[2] >> 8, projData[3] >> 8, 0x32 + (((frameTick + m) >> 2) & 1), 0,
							((((frameTick + m) >> 2) & 3) == 2) ? 4 : 0);
					renderer.queueSprite((projData[2] >> 8) - 1, projData[3] >> 8, 0x36 + (((frameTick + m) >> 2) & 1), 0,
							((((frameTick + m) >> 2) & 3) == 2) ? 4 : 0);
					renderer.queueSprite((projData[2] >> 8) - 7, (projData[3] >> 8) + 4, 0x36 + (((frameTick + m) >> 2) & 1), 0,
							((((frameTick + m) >> 2) & 3) == 2) ? 4 : 0);
					renderer.queueSprite((projData[2] >> 8) + 1, (projData[3] >> 8) + 5, 0x36 + (((frameTick + m) >> 2) & 1), 0,
							((((frameTick + m) >> 2) & 3) == 2) ? 4 : 0);
				} else
					releaseSprite(m);
				break;
			case 17:
				projData[4] += (random.nextInt() & 0x7f) - 64;
				projData[5] += 16;
				projData[2] += projData[4];
				projData[3] += projData[5];
				if (collisionDistance(frameTick, projData[2] >> 8, projData[3] >> 8, 1) >= 0
						&& (projData[3] >> 8) <= (renderer.cameraY + (gridHeight * 8) + 32)) {
					renderer.queueSprite(projData[2] >> 8, projData[3] >> 8, 0x75 + (((frameTick + m) >> 2) & 1), 0,
							((((frameTick + m) >> 2) & 3) == 2) ? 4 : 0);
				} else
					releaseSprite(m);
				break;
			case 20:
				if (projData[1] >= 12) {
					releaseSprite(m);
					break;
				}
				renderer.queueSprite(projData[2], projData[3], 163 + ((projData[1] >> 2) & 3), 0, 0);
				break;
			case 21:
				projData[5] -= 200;
				projData[3] += projData[5];
				if (projData[1] >= 15) {
					releaseSprite(m);
					break;
				}
				queueBlock(projData[2] >> 8, projData[3] >> 8, 173, 0);
				break;
			case 22: // floating score number
				projData[4] = projData[4] - 50;
				projData[3] = (projData[3] + (projData[4] >> 8));
				if (projData[1] >= 30) {
					releaseSprite(m);
					break;
				}
				if (currentLevel < 6) {
					drawText(projData[5] + "", projData[2] - renderer.cameraX, projData[3] - renderer.cameraY, 0, 17, 1);
				} else
					drawText(projData[5] + "", projData[2] - renderer.cameraX, projData[3] - renderer.cameraY, 0, 17, 1);
				break;
			default:
				break;
			}
			projData[1]++;
		}
	}

	private void updateMarker() {
		markerBlink++;
		// The marker slides to y 18 at 4 per frame, then by 1: from 30 it goes 26, 22, 21, 20, 19,
		// 18. markerX approaches GOAL_CAPTURE_INT_X the same way at 8, then 1.
		if (markerY - 4 > 18)
			markerY -= 4;
		else if (markerY > 18)
			markerY -= 1;
		else
			markerY = 18;
		if (GOAL_CAPTURE_INT_X > markerX + 8)
			markerX += 8;
		else if (GOAL_CAPTURE_INT_X > markerX)
			markerX++;
		else if (GOAL_CAPTURE_INT_X < markerX - 8)
			markerX -= 8;
		else if (GOAL_CAPTURE_INT_X < markerX)
			markerX--;
		// Once both targets are reached, active is cleared, playerState[ST_GOALS] goes up by one,
		// and the marker is not drawn that frame. markerBlink serves as a blink counter that flips
		// every 2 frames.
		if (markerY <= 18 && GOAL_CAPTURE_INT_X == markerX) {
			active = false;
			playerState[ST_GOALS]++;
		}
		// marker
		else
			renderer.queueSprite(renderer.cameraX + markerX, renderer.cameraY + markerY, 16, 0,
					((markerBlink >> 1) % 2) > 0 ? 0 : 4);
	}

	private void checkHitSprites(int[] data) {
		int[] projData = data;
		int sx1 = projData[2], sx2 = projData[2];
		int sy1 = projData[3], sy2 = projData[3];

		switch (projData[0]) {
		case 2:
			if (projData[9] == 4)
				break;
			sx1 += projData[7] - 8;
			sx2 += projData[7] + 8;
			sy1 += projData[8] - 16;
			sy2 += projData[8] + 8 + 16;
			break;
		case 3:
			sx1 += projData[6] - 8;
			sx2 += projData[6] + 8;
			sy1 -= 28;
			break;
		case 12:
			if (projData[6] == 3)
				break;
			sy1 -= 24;
			sy2 += 24;
			sx1 -= 8;
			sx2 += 8;
			break;
		case 13:
			sx1 += projData[6] - 8;
			sx2 += projData[6] + 8;
			sy1 -= 24;
			sy2 += 16;
			break;
		case 20:
			if (projData[9] != 0)
				break;
			sx1 -= 24;
			sx2 += 16;
			sy1 += projData[6] - 16;
			sy2 += projData[6] + 8;
			break;
		case 21:
			if (projData[9] != 0)
				break;
			sx1 += projData[6] - 8;
			sx2 += projData[6] + 8;
			sy1 -= 24;
			break;
		case 24:
			if (projData[9] == 3)
				break;
			sx1 += projData[6] - 8;
			sx2 += projData[6] + 8;
			sy1 -= 24;
			sy2 += 24;
			break;
		case 26:
			if (projData[5] != 0)
				break;
			sy1 -= 24;
			sy2 += 24;
			sx1 -= 8;
			sx2 += 8;
			break;
		case 31:
			if (projData[9] == 4)
				break;
			sx1 += projData[7] - 8;
			sx2 += projData[7] + 8;
			sy1 += projData[8] - 16;
			sy2 += projData[8] + 8 + 24;
			break;
		default:
			break;
		}
		for (int m = 0; m < ACTIVE_SPRITE_CAPACITY; m++) {
			int[] colData = events[m];
			if (colData[0] != 1)
				continue;
			int mx = colData[2] >> 8, my = (colData[3] >> 8) + 4;
			if (mx > sx1 && mx < sx2 && my > sy1 && my < sy2) {
				canJump = true;
				if (data[0] == 20 || data[0] == 21 || data[0] == 2
						|| data[0] == 31 || data[0] == 24 || data[0] == 12) {
					playerState[18]++;
				} else if (data[0] == 13 && data[10] == 0) {
					playerState[18]++;
				}
				queueSprite(20, 0, colData[2] >> 8, colData[3] >> 8);
				releaseEvent(m);
				return;
			}
		}
	}

	private void updateBossSprite(int[] data, int m) {
		renderer.queueShape(255, 0, 0, 0, 0);
		renderer.queueShape(data[2] + (data[5] >> 1) + 2, data[3] + (renderer.spriteData[120][1] >> 1),
				data[2] + (data[5] >> 1) + 2, data[3] + (renderer.spriteData[120][1] >> 1) + 54 - 8 + 32, 1);
		renderer.queueSprite((data[2] + (data[5] >> 1)), (data[3] + (renderer.spriteData[120][1] >> 1)), 0x80, 0, 0);
		renderer.queueSprite((data[2] + (data[5] >> 1)), (data[3] + (renderer.spriteData[127][1] >> 1)) + 54 - 4 + 32, 0x7f, 0, 0);
		// data[9] is enemy state : 0 idle; 1 and 2 chasing; 3 dash
		// attacking; 4 dead
		if (data[9] == 4) // dead
			return;
		switch (data[9]) {
		case 0: { // hasn't noticed player yet
			renderer.queueSprite(data[2] + data[7], data[3] + data[8], 0x77, 0, data[10] < 1 ? 4 : 0);
			int dx = data[2] + data[7] - playerState[ST_X];
			int dy = data[3] + data[8] - playerState[ST_Y];
			if (playerState[ST_LIFES] > 0 && dx > -110 && dx < 110 && dy > -110 && dy < 110) {
				data[9] = 1;
			}
			break;
		}
		case 1:
		case 2: // chasing player
			if (playerState[ST_LIFES] > 0) {
				int dx = data[2] + data[7] - playerState[ST_X]; // just for vomit
																// attack
				int dy = data[3] + data[8] - playerState[ST_Y];
				if (dx > -30 && dx < 30 && dy > -98 && dy < -6 && data[4] == 10) {
					queueEvent(3, 0, (data[2] + data[7]) << 8,
							(data[3] + data[8]) << 8, data[2], (data[3] + 9*256));
				}
			}
			renderer.queueSprite(data[2] + data[7], data[3] + data[8], 0x78 + ((frameTick >> 2) % 3), 0,
					data[10] < 1 ? 4 : 0);
			if (++data[4] >= 11)
				data[4] = 0;
			if (data[9] == 1) {
				if (data[7] < data[5] >> 1 || data[8] < 0) {
					data[9] = 2;
				}
			} else if (data[9] == 2) {
				if (data[7] < 0 || data[8] > data[6])
				{
					data[10] = 1;
					data[9] = 3;
				}
			}
			data[11] = ((data[11] * 15) >> 4) + (data[10] < 1 ? -30 : 30); // acceleration
																			// smoother
			data[7] = data[7] + ((data[11] + 128) >> 8); // actual horizontal
															// motion
			data[12] = ((data[12] * 15) >> 4) + ((data[9] == 2) ? 20 : -20);
			data[8] = data[8] + ((data[12] + 128) >> 8); // actual vertical
															// motion
			break;
		case 3: // dash attack
			renderer.queueSprite(data[2] + data[7], data[3] + data[8], 0x78 + (((frameTick) >> 2) % 3), 0,
					data[10] < 1 ? 4 : 0);
			if (data[7] > data[5]) {
				data[10] = 0;
				data[9] = 1;
			}
			data[11] = ((data[11] * 15) >> 4) + (data[10] < 1 ? -70 : 70); // dash
																			// acceleration
																			// smoother
			data[7] = data[7] + ((data[11] + 128) >> 8); // actual horizontal
															// motion
			break;
		default: // default: nothing
		}
		int dx = data[2] + data[7] - playerState[ST_X];
		int dy = data[3] + data[8] - playerState[ST_Y];
		// The contact box is 16 pixels to each side. With dy over 24 and playerState[ST_JUMP_SPEED]
		// positive the contact kills the boss; otherwise hurtPlayer gets the side.
		if (playerState[ST_LIFES] > 0 && dx > -16 && dx < 16 && dy > -34 && dy < 30) {
			if (dy > 24 && playerState[ST_JUMP_SPEED] > 0) {
				canJump = true;
				playerState[ST_FLAGS] |= 0x20;
				playerState[18]++;
			} else
				hurtPlayer(frameTick, dx < 0);
		}
		if (canJump) {
			data[9] = 4; // dead
			queueSprite(22, 0, data[2] + data[7], data[3] + data[8], 0, 20);
			queueSprite(7, 0, (data[2] + data[7]) << 8,
					(data[3] + data[8]) << 8, data[10], -320);
			for (int k = 0; k < 3; k++) {
				queueSprite(14, 0, (data[2] + data[7]) << 8,
						(data[3] + data[8]) << 8, (random.nextInt() & 0x1ff) - 256,
						-256 - (random.nextInt() & 0xff));
			}
		}
	}

	private void updateWalkerSprite(int[] data, int m) {
		if (data[9] == 4) // dead
			return;
		switch (data[9]) {
		case 0: { // hasn't noticed player yet
			renderer.queueSprite(data[2] + data[7], data[3] + data[8], 0x6e + ((frameTick % 100 > 10 && frameTick % 100 < 15) ? 1 : 0),
					0, data[10] < 1 ? 4 : 0);
			int dx = data[2] + data[7] - playerState[ST_X];
			int dy = data[3] + data[8] - playerState[ST_Y];
			if (playerState[ST_LIFES] > 0 && dx > -100 && dx < 100 && dy > -80 && dy < 80) {
				data[9] = 1;
			}
			break;
		}
		case 1:
		case 2: // chasing player
			renderer.queueSprite(data[2] + data[7], data[3] + data[8], 0x70 + (((frameTick) >> 2) % 3), 0,
					data[10] < 1 ? 4 : 0);
			if (++data[4] >= 15)
				data[4] = 0;
			if (data[9] == 1) {
				if (data[7] < data[5] >> 1 || data[8] < 0) {
					data[9] = 2;
				}
			} else if (data[9] == 2) {
				if (data[7] < 0 || data[8] > data[6])
				{
					data[10] = 1;
					data[9] = 3;
				}
			}
			data[11] = ((data[11] * 15) >> 4) + (data[10] < 1 ? -30 : 30); // acceleration
																			// smoother
			data[7] = data[7] + ((data[11] + 128) >> 8); // actual horizontal
															// motion
			data[12] = ((data[12] * 15) >> 4) + ((data[9] == 2) ? 20 : -20);
			data[8] = data[8] + ((data[12] + 128) >> 8); // actual vertical
															// motion
			break;
		case 3: // dash attack
			renderer.queueSprite(data[2] + data[7], data[3] + data[8], 0x70 + (((frameTick) >> 2) % 3), 0,
					data[10] < 1 ? 4 : 0);
			if (data[7] > data[5]) {
				data[10] = 0;
				data[9] = 1;
			}
			data[11] = ((data[11] * 15) >> 4) + (data[10] < 1 ? -70 : 70); // dash
																			// acceleration
																			// smoother
			data[7] = data[7] + ((data[11] + 128) >> 8); // actual horizontal
															// motion
			break;
		default: // default: nothing
		}
		int dx = data[2] + data[7] - playerState[ST_X];
		int dy = data[3] + data[8] - playerState[ST_Y];
		if (playerState[ST_LIFES] > 0 && dx > -32 && dx < 32 && dy > -19 && dy < 30) {
			if (dy > 24 && playerState[ST_JUMP_SPEED] > 0) { // player lands on top of walker
				canJump = true;
				playerState[ST_FLAGS] |= 0x20;
				playerState[18]++;
			} else {
				hurtPlayer(frameTick, dx < 0);
			}
		}
		if (canJump) {
			data[9] = 4; // dead
			queueSprite(22, 0, data[2] + data[7], data[3] + data[8], 0, 20);
			queueSprite(12, 0, (data[2] + data[7]) << 8,
					(data[3] + data[8]) << 8, data[10], -320);
			for (int k = 0; k < 3; k++) {
				queueSprite(17, 0, (data[2] + data[7]) << 8,
						(data[3] + data[8]) << 8, (random.nextInt() & 0x1ff) - 256,
						-256 - (random.nextInt() & 0xff));
			}
		}
	}

    private void updateShooter(final int[] state){
        int dx;
        switch (state[9]){
            case 0: {
                int tick=state[4] << 1;
                renderer.queueSprite((state[2] +state[6]), (state[3]) - 4, 56 +((267031808 >> tick) & 3), 0, (state[8]==0?4:0));
                if (state[10]==0)renderer.queueSprite((state[2] +state[6]), (state[3]) - 4, 50 +((267031808 >> tick) & 3), 0, (state[8]==0?4:0));
                if(++state[4] >= 12)state[4] = 0;
                if(state[8] == 0){if(state[6] < 0)(state)[8] = 1;
                }else if(state[6] > state[5])state[8] = 0;
                state[7] = ((state[7] * 15) >> 4) + state[8] * 80 - 40;
                state[6] += (state[7] + 128) >> 8;
                dx = state[2] + state[6] - playerState[ST_X];
                int dy = (state[3]) - playerState[ST_Y];
                if (playerState[ST_LIFES]>0 && (dx > -16 && dx < 16) && (dy>=8 && dy <=48)){
                    // landing on top of the enemy
                    if (dy > 28 && playerState[ST_JUMP_SPEED]>0){
                        canJump=true;
                        playerState[ST_FLAGS]|=32;
                        if (state[10]==0) playerState[18]++;
                        break;
                    }
                    // While bit 8 of playerState[ST_FLAGS] is set, contact does not call hurtPlayer
                    // again.
                    if ((playerState[ST_FLAGS] & 8)==0) hurtPlayer(frameTick, (dx<0), true);
                }
                break;
            }
            case 1:
                if (canJump){
                    (state)[4]=0;
                }
                if (state[4]<100) renderer.queueSprite(state[2] +state[6], (state[3]) - 16, 129 + ((frameTick >> 1)&3), 0, 0);
                // falls through to draw the body
            case 2: {
                if (state[4]<4) renderer.queueSprite((state[2] +state[6]), (state[3]) - 4, 56 +(state[9]==2?5:5), 0, (state[8]==0?4:0));
                else renderer.queueSprite((state[2] +state[6]), (state[3]) - 4, 62, 0, (state[8]==0?4:0));
                state[4]++;
                if (state[9]==1 && state[4]==100 || state[9]==2 && state[4]==8){
                    if (state[9]==2 && state[4]==8){}
                    else state[4] = 0;
                    state[9]--;
                }
                state[7] = state[7] * 15 >> 4;
                state[6] += state[7] + 128 >> 8;
                dx = state[2] + state[6] - playerState[ST_X];
                int dy = (state[3]) - playerState[ST_Y];
                if (playerState[ST_LIFES]>0 && (dx > -16 && dx < 16) && (dy>28 && dy <48)){
                    if (playerState[ST_JUMP_SPEED] > 0){
                        (state)[4] = 0;
                        (state)[9] = 2;
                        playerState[ST_FLAGS]|=64;
                    }
                }
                break;
            }
            default:
                break;
        }
        if (canJump){
            if (state[10]==0){
                queueSprite(22,0,state[2] + state[6], state[3], 0, 20);
                queueSprite(16,0,state[2] + state[6] << 8, (state[3])<<8,0,-600 - (random.nextInt()&255));
                for (int cpt=0;(cpt)<6;cpt++){
                    queueSprite(15,0,state[2] + state[6] << 8, (state[3])<<8,((random.nextInt()&255) - 128),-600 - (random.nextInt()&255));
                }
                state[10]=1;
            }
            (state)[4]=0;
            (state)[9]=1;
        }
    }

    private void updateRunner(final int[] state){
        int dx,dy;switch (state[9]){
            case 0:
                if (state[0]==20){
                    if (currentLevel<6) renderer.queueShape(0xff,0,0, 0, 0);
                    else renderer.queueShape(0xff,0xa6,0xa2,0xa2,0);
                    renderer.queueShape((state)[2],((state)[3]) - 8,(state)[2],(state)[3] + state[6],1);
                    renderer.queueSprite((state)[2],(state)[3] + state[6],32 + ((frameTick >> 2)&1),0,0);
                }else if (state[0]==21)
                    renderer.queueSprite((state)[2] + state[6],(state)[3] - 4,36 + (frameTick >> 2)%3,0,state[8]==0?4:0);

                if (++state[4] >= 12)
                    state[4] = 0;

                if (state[8] == 0){
                    --state[6];
                    if (state[6] < 0)
                        state[8] = 1;

                }else{
                    state[6]++;
                    if (state[6] > state[5])
                        state[8] = 0;

                }

                if (state[0]==21){
                    dx = state[2] + state[6] - playerState[ST_X];
                    dy = (state)[3] - playerState[ST_Y];

                }else{
                    dx = state[2] - playerState[ST_X];
                    dy = (state)[3] + state[6] - playerState[ST_Y];
                    if (playerState[ST_LIFES]>0 && (dx > -32 && dx < 32) && state[8]==1) state[6] +=4;
                }

                if (playerState[ST_LIFES]>0 && (dx > -16 && dx < 16) && (dy>5 && dy <30)){

                    if (dy>24 && playerState[ST_JUMP_SPEED]>0){
                        canJump=true;
                        playerState[ST_FLAGS]|=32;
                        playerState[18]++;
                    }else{
                        hurtPlayer(frameTick, dx<0);
                    }
                }

                if (canJump){
                    (state)[4] = 0;
                    (state)[9] = 1;
                    if (state[0] == 20)
                        queueSprite(22, 0, (state)[2],(state)[3] + state[6], 0, 20);
                    else
                        queueSprite(22, 0, (state)[2] + state[6],(state)[3], 0, 20);
                }

                return;
            case 1:
                if (state[0]==20)
                    renderer.queueSprite((state)[2],(state)[3] + state[6],34 + (state)[4] / 3,0,0);

                else if (state[0]==21)
                    renderer.queueSprite((state)[2] + state[6],(state)[3],39 + (state)[4] / 3,0,0);

                if (++state[4] >= 6){
                    (state)[4] = 0;
                    state[9]++;
                }

        }return;
    }

    private void drawHud(){
        renderer.queueShape(255, 255, 255, 255, 0);
        renderer.queueShape(renderer.cameraX + 30, renderer.cameraY + 20, (cameraScale<<3) - 60, (gridHeight<<2) - 20, 7);
        drawTextList(messages[blockSize], 4, cameraScale<<2, 25);

        drawText(messages[7][24], (cameraScale<<2),100, 0,17, 0);
        if (isKeyFire()){
            active2=false;
            blockSize=8;
            clearKeys();
        }
    }

    private void updateTrigger(final int[] state){
        int dx = state[2] - playerState[ST_X];
        int dy = (state)[3] - playerState[ST_Y];
        renderer.queueSprite((state)[2],(state)[3] - 12,6,0,0);
        switch (state[5]){
            case 0:
                // The same box leads to state 2 only when playerState[ST_GOALS] equals goalCount;
                // otherwise it opens the message (state 1).
                if (playerState[ST_GOALS]==goalCount && (dx > -22 && dx < 22) && (dy>=0 && dy <=40)){
                    (state)[5] = 2;
                    (state)[4] = 0;
                }else if ((dx > -22 && dx < 22) && (dy>=0 && dy <=40)){
                    (state)[5] = 1;
                    (state)[4] = 0;
                    active2=true;
                    scrollOffset = 0;
                }
                break;
            case 2:
                gameOver = true;
                clearKeys();
                playerState[ST_KEYS]=0;
                break;
            default:
                break;
        }
        // Entering needs |dx| below 22 but closing needs it beyond 35, so standing near the
        // edge does not reopen the message every frame.
        if (!active2 && state[5]==1 && (dx < -35 || dx > 35)) (state)[5] = 0;
    }

    private void updateStomper(final int[] state){
        int dx;
        switch (state[9]){
            case 0:
                renderer.queueSprite((state)[2] + state[6],(state)[3] - 23,106 + (state)[4] / 3,0,(state)[8]==0?4:0);
                if (++state[4] >= 12)
                    state[4] = 0;
                if (state[8] == 0){
                    if (state[6] < 0){
                        state[8] = 1;
                        state[4] = 0;
                    }
                }else if (state[6] > state[5]){
                    state[8] = 0;
                    state[4] = 0;
                }
                state[7] = (state[7] * 15 >> 4) + state[8] * 80 - 40;
                state[6] += (state[7] + 128 >> 8);
                dx = state[2] + state[6] - playerState[ST_X];
                int dy = (state)[3] - playerState[ST_Y] - 8;
                if ((dx > -16 && dx < 16) && (dy>=15 && dy <=40)){
                    state[9]++;
                    (state)[4] = 0;
                }
                return;
            case 1:
                renderer.queueSprite((state)[2] + state[6],(state)[3] - 23,109,0,0);
                gameOver = true;
                clearKeys();
                playerState[ST_KEYS]=0;
                return;
        }
        return;
    }

    private void updateBoss(final int[] state){
        int event1,event2;renderer.queueSprite(state[2],(state)[3] - 8,99,0,0);
        if ((state)[4] == 100)(state)[4] = 3;
        if (++state[4]<29 && playerState[ST_LIFES]!=0){
            if ((state)[4] < 7){
                event2 = 100;
            }else if ((state)[4] < 10){
                event2 = 101;
            }else if ((state)[4] < 13){
                if ((state)[4] == 10)
                    queueEvent(7,1,state[2] - 30 << 8,state[3] - 10 << 8,-200,-300);
                queueEvent(7,0,state[2] + 30 << 8,(state)[3] - 10 << 8,200,-300);
                event2 = 102;
            }else if ((state)[4] < 17){
                event2 = 103;
            }else if ((state)[4] < 21){
                try{
                    Thread.sleep(10L);
                }catch(Exception exc){
                }event2 = 102;
            }else if ((state)[4] < 25){
                try{
                    Thread.sleep(10L);
                }catch(Exception exc){
                }event2 = 103;
            }else event2 = 102;
            renderer.queueSprite(state[2],((state)[3]) - 12,event2,0,0);
        }else if (playerState[ST_LIFES]!=0){
            event1 = state[2] - playerState[ST_X];
            event2 = (state)[3] - playerState[ST_Y];
            if ((event1 > -16 && event1 < 16) && (event2>0 && event2<40)){
                // Setting playerState[ST_LIFES] to 0 stops both branches above on later calls.
                playerState[ST_LIFES]=0;
                playerState[ST_HIT_TIME]=frameTick-26;
                queueSprite(9,0,state[2]<<8,((state)[3]) - 19 << 8,0,0);
            }
        }
    }

    private void updateBomber(final int[] state){
        // horizontal offset of the cannon, mirrored by facing
        int offset = (state[5] & 1) != 0?renderer.spriteData[67][0] - 4:-(renderer.spriteData[67][0] - 4);
        int event1,event2;
        if (state[6] != 3){
            event1 = state[2] - playerState[ST_X];
            event2 = (state)[3] - playerState[ST_Y];
            if (playerState[ST_LIFES]>0 && (event1 > -16 && event1 < 16) && (event2>0 && event2<40)){

                if (event2 > 28 && playerState[ST_JUMP_SPEED]>0){
                    canJump=true;
                    playerState[18]++;
                    playerState[ST_FLAGS]|=32;
                }else{
                    hurtPlayer(frameTick, event1 < 0);
                }
            }

            if (canJump){
                (state)[6] = 3;
                queueSprite(8,0,(state)[2] << 8,(state)[3] << 8,0,-640);
                queueSprite(22,0,(state)[2],(state)[3],0,20);
            }

            if (++state[4] == 64){
                (state)[4] = 0;
                event1 = (state)[2] + offset + (state[5] & 1) * 12 - 6;
                event2 = (state)[3] - 9;
                queueEvent(6,0,event1 << 8, (event2 - 4) << 8, (state[5] & 1) * 1000 - 500, -500);
                queueEvent(6,0,event1 << 8, (event2 - 2) << 8, (state[5] & 1) * 1100 - 550, -550);
                queueEvent(6,0,event1 << 8, (event2) << 8, (state[5] & 1) * 1200 - 600, -600);
                queueSprite(2,0,event1, (event2));
            }

            if ((state)[4] >= 50)
                renderer.queueSprite((state)[2],(state)[3],89 +((state)[4] < 60?0:1),0,(state[5] & 1) == 0?4:0);

            else renderer.queueSprite((state)[2],(state)[3],80,0,(state[5] & 1) == 0?4:0);

        }
        renderer.queueSprite((state)[2] + offset,(state)[3],67 +((state)[4] >= 60?1:0),0,(state[5] & 1) == 0?4:0);
    }

    private void updateTurret(final int[] state, int slot){
        int event1,event2;

        if ((state)[9] == 3) return;
        if (playerState[ST_LIFES]>0){
            event1 = state[2] + state[6] - playerState[ST_X];
            event2 = (state)[3] - playerState[ST_Y];
            if ((event1 > -16 && event1 < 16) && (event2>0 && event2<40)){
                if (event2 > 28 && playerState[ST_JUMP_SPEED]>0){
                    canJump=true;
                    playerState[18]++;
                    playerState[ST_FLAGS]|=32;
                }else{
                    if (state[9] != 2) hurtPlayer(frameTick, event1 < 0);
                }
            }
        }

        if (canJump){
            if (state[10]==0){
                (state)[9] = 3;
                queueSprite(8,0,(state)[2] + state[6] << 8,(state)[3] << 8,0,-640);
                queueSprite(22,0,(state)[2] + state[6],(state)[3],0,20);
            }else{
                (state)[4] = 0;
                (state)[9] = 2;
            }
        }

        switch ((state)[9]){
            case 0:
                event1 = state[4] << 1;
                renderer.queueSprite((state)[2] + state[6],(state)[3],80 +((267031808 >> event1) & 3),0,(state)[8] == 0?4:0);
                if (state[10] != 0)renderer.queueSprite((state)[2] + state[6] + (state[8]*2 - 1)*((1392810 >> event1) & 3),
                        (state)[3] + ((88085760 >> event1) & 3),
                        86,
                        0, (state)[8] == 0?4:0);

                if (state[8] == 0){
                    if (state[6] < 0) (state)[8] = 1;

                }else if (state[6] > state[5]) (state)[8] = 0;

                state[7] = (state[7] >> 1) + state[8] * 824 - 412;
                state[6] +=(state[7] + 128 >> 8);
                if (++state[4] >= 14)(state)[4] = 0;
                // remember where the ball is for the launcher
                ballX=state[2] + state[6];
                ballY=state[3];
                this.slot=slot;
                break;
            case 1:
                if ((state)[4] < 6)renderer.queueSprite((state)[2] + state[6],(state)[3],86 +(state)[4] / 3,0,0);
                else if ((state)[4] > 12)renderer.queueSprite((state)[2] + state[6],(state)[3],86 +(18 - (state)[4]) / 3,0,0);
                else renderer.queueSprite((state)[2] + state[6],(state)[3],88,0,0);
                if (++state[4] >= 19){
                    (state)[4] = 4;
                    state[9] = 0;
                }
                return;
            case 2:
                renderer.queueSprite((state)[2] + state[6],(state)[3],86,0,(state)[8]==0?4:0);
                if (++state[4] >= 8){
                    state[7] = (state[7] >> 1) + state[8] * 2024 - 1012;
                    state[6] +=(state[7] + 128 >> 8);
                    (state)[4] = 4;
                    state[9] = 0;
                }
        }
    }

    private void updateLauncher(final int[] state){
        int ballDx,ballDy,dx,dy;
        if (state[5]!=0) return;

        if (playerState[ST_LIFES]>0){
            ballDx = state[2] - ballX;
            ballDy = state[3] - ballY;
            dx = state[2] + state[6] - playerState[ST_X];
            dy = (state)[3] - playerState[ST_Y];
            if (ballDy > 0 && ballDy < 24 && (ballDx > (-4) && ballDx < 4) && (dy > (-202) && dy < 48)){

                if (dx > -26 && dx < 26){
                    queueEvent(5,0,state[2] << 8,(state)[3] + 16 << 8,dx<0?200:-200,0);
                    state[5]=1;
                    enemyStates[slot][4]=0;enemyStates[slot][9]=1;
                }else if (dx > -64 && dx < 64){
                    enemyStates[slot][4]=0;
                    enemyStates[slot][9]=2;
                    state[6]=Math.abs(state[6]-1);
                }
            }else{
                state[6]=0;
            }
        }
        renderer.queueSprite((state)[2] +state[6], (state)[3] - 3, 77, 0, 0);
        renderer.queueSprite((state)[2] +state[6], (state)[3] - 4, 78, 0, 0);
    }

    private void updatePatrol(final int[] state){
        int np,event1,event2,event3,event4;
        switch (state[5]){
            case 0:
                if (++state[4] < 96){
                    event1=state[2];event2=(state)[3];
                    np=(state[4] - 6)%40/2;
                    event4=0;
                    if     (state[4] < 6){event3=  (state)[4]/3;}
                    else if (np==0 || np==19)    {event3=  2;}
                    else if ((np==9 || np==10))  {event3=  2 ;event4=4;}
                    else if ((np>0 && np<5))      {event3=3;event1 +=np; event2 -=np;}
                    else if ((np>4 && np<9))      {event3=3;event1 +=np; event2 -=(10 - np);event4=4;}
                    else if ((np>9 && np<=14))    {event3=3;event1 +=(10 - np); event2 -=(np - 10);event4=4;}
                    else          {event3=  3;event1 +=(10 - np); event2 -=(10 - np);}
                    renderer.queueSprite(event1,event2,91+event3,0,event4);

                    event1=state[2] - playerState[ST_X];
                    event2=(state)[3] - playerState[ST_Y];
                    if (playerState[ST_LIFES]>0 && ((event1 > -25 && event1 < 25) && (event2 >= -24 && event2 < 48))){

                        // The stomp threshold on playerState[ST_JUMP_SPEED] here is -24, not 0.
                        if (event2 > 28 && playerState[ST_JUMP_SPEED]>(-24)){
                            canJump=true;
                            playerState[ST_FLAGS]|=32;
                        }else{
                            hurtPlayer(frameTick, event1 < 0);
                        }
                    }

                    if (canJump){
                        (state)[4] = 0;
                        state[5] = 1;
                    }
                    return;
                }
                (state)[4] = 0;
                state[5] = 1;
                return;
            case 1:
            case 2:
                if ((state)[4]++ < 8){
                    renderer.queueSprite((state)[2],(state)[3],95 +((state)[4] - 1 >> 1),0,0);
                }
                if ((state)[4] > 70) {(state)[4] = 0;state[5] = 0;}
        }
        return;
    }

    private void updateBlink(final int[] state){
        renderer.queueSprite((state)[2],(state)[3], 69 + ((state[4] >> 1)&7),0,0);
        if (++state[4] > 16) (state)[4]=0;
    }

    private void updateCoin(final int[] state){
        if (state[6]!=0) return;
        int limit=0,num=0;
        if (state[5]==0)num=2;
        else if (state[5]==1){limit=3;num=3;
            renderer.queueSprite((state)[2],(state)[3],9,0,0);
        }else if (state[5]==2){num=1;limit=6;}

        int dx=state[2]-playerState[ST_X];
        int dy=state[3]-playerState[ST_Y];
        boolean flag = false;
        int score = 5;

        if (state[5]<=2){
            if (playerState[ST_LIFES]>0 && (dx >-18 && dx< 18) && (dy>-24 && dy< 32)){
                if (state[5]==0) {playerState[15]++;score=5;} else
                if (state[5]==1) {playerState[17]++;score=20;} else
                if (state[5]==2) {playerState[16]++;score=10;}
                playerState[6]++;
                flag=true;
                // every ten pickups give an extra life, up to three
                if (playerState[6]>=10 && playerState[ST_LIFES]<3){playerState[ST_LIFES]++;playerState[6]-=10;}
            }
        }else if (state[5]==3){
            if (playerState[ST_LIFES]>0 && (dx >-18 && dx< 18) && (dy>-24 && dy< 16)) {flag=true;}
        }else{
            if (playerState[ST_LIFES]>0 && (dx >-18 && dx< 18) && (dy>-16 && dy< 16)) {flag=true;
            playerState[ST_TIME]=9;
            }
        }

        if (flag){
            state[6]=1;
            if (state[5]<=2){queueSprite(22, 0, (state[2]), (state[3]), 0, score);}
            else if (state[5]==3){active=true;markerX=state[2]-renderer.cameraX;markerY=(state)[3]-renderer.cameraY;}
        }
        if (++state[4] == (num<<1)){
            (state)[4]=0;
        }
        if      (state[5]<=2) renderer.queueSprite((state)[2],(state)[3],(7 +limit + ((state[4] >> 1)%num)),0,0);
        else if (state[5]==3) {
            num=0;
            if      (((state[4] / 4) % 4) < 2){num=0;}
            else if (((state[4] / 4) % 4) == 2){num=2;}
            else if (((state[4] / 4) % 4) == 3){num=4;}
            renderer.queueSprite((state)[2],(state)[3],14 +((state[4] / 4)%2),0,num);
        }else
            renderer.queueSprite((state)[2],(state)[3],162,0,0);

        return;
    }

    private void updateFloater(final int[] state){
        // A state[8] of 10 is always active; any other value must match playerState[ST_GROUP].
        if (state[8]!=10 && playerState[ST_GROUP]!=state[8]) return;

        int dx=state[2] - playerState[ST_X],dy=state[3] - playerState[ST_Y];
        int near = 60;
        if (playerState[ST_LIFES]>0 && ((dx >  -near && dx < near) && (dy > -near && dy < near))){
            state[4]++;
            if ((state)[4] >= 15) (state)[4] = 0;
            int tick = (state)[4];
            int transform=0,stepX=0,stepY=0;
            if   (state[5]==2){ transform=0;stepX=0;stepY= (-renderer.spriteData[3][0]);}
            else if(state[5]==3){ transform=2;stepX=0;stepY= (renderer.spriteData[3][0]);}
            else if(state[5]==0){ transform=3;stepX= (-renderer.spriteData[3][0]);stepY= 0;}
            else if(state[5]==1){ transform=1;stepX= (renderer.spriteData[3][0]);stepY= 0;}

            for (int cpt=0; cpt<3; cpt++){
                if ((tick/5)==(cpt)) renderer.queueSprite((state)[2]+stepX*(cpt+1) , (state)[3]+stepY*(cpt+1), 3,0,transform);
            }
        }
        return;

    }

    private void updateExplosion(int[] sprite) {
        int dx = sprite[2] - playerState[ST_X];
        int dy = sprite[3] - playerState[ST_Y];
        if (sprite[7] == 0) {
            if (++sprite[4] >= 15) sprite[4] = 0;

            if (playerState[ST_LIFES] > 0 && dx > -16 && dx < 16 && dy > -8 && dy < 32) sprite[7] = 1;

            if (sprite[4] < 10) {
                renderer.queueShape(255, 255, 0, 0, 0);
                renderer.queueShape(sprite[2], sprite[3], 30, 30, 2);
                renderer.queueShape(sprite[5] + 57, sprite[6] + 175, 50, 14, 4);
            }
        }
    }

    private void updateTrap(int[] sprite) {
        int dx = sprite[2] - playerState[ST_X];
        int dy = sprite[3] - playerState[ST_Y];
        if (sprite[7] == 0) {
            if (playerState[ST_LIFES] > 0 && dx > -20 && dx < 20 && dy > -60 && dy < 60) {
                blockSize = 8;
                sprite[7]++;
                active2 = true;
                scrollOffset = 0;
                clearKeys();
            }
        }
    }

    private void updateCountdown(int[] sprite) {
        int dx = sprite[2] - playerState[ST_X];
        int dy = sprite[3] - playerState[ST_Y];
        if (sprite[7] <= 15) {
            if (playerState[ST_LIFES] > 0 && dx > -60 && dx < 60 && dy > -60 && dy < 60) {
                if (++sprite[4] >= 15) sprite[4] = 0;

                int arrowFrame = 0;
                int stepX = 0;
                int stepY = 0;
                if (sprite[5] == 2) {
                    arrowFrame = 0;
                    stepX = 0;
                    stepY = -renderer.spriteData[3][0];
                    if (sprite[7] > 0) {
                        sprite[7]++;
                    } else {
                        if (isKeyUp()) if (sprite[7] == 0) sprite[7]++;
                    }
                } else if (sprite[5] == 3) {
                    arrowFrame = 2;
                    stepX = 0;
                    stepY = renderer.spriteData[3][0];
                    if (sprite[7] > 0) {
                        sprite[7]++;
                    } else if (isKeyDown()) if (sprite[7] == 0) sprite[7]++;

                } else if (sprite[5] == 0) {
                    arrowFrame = 3;
                    stepX = -renderer.spriteData[3][0];
                    stepY = 0;
                    if (sprite[7] > 0)
                        sprite[7]++;
                    else if (isKeyLeft()) if (sprite[7] == 0) sprite[7]++;

                } else if (sprite[5] == 1) {
                    arrowFrame = 1;
                    stepX = renderer.spriteData[3][0];
                    stepY = 0;
                    if (sprite[7] > 0)
                        sprite[7]++;
                    else if (isKeyRight()) if (sprite[7] == 0) sprite[7]++;

                } else if (sprite[5] == 4) {
                    if (sprite[7] > 0)
                        sprite[7]++;
                    else if (isKeyFire()) if (sprite[7] == 0) sprite[7]++;

                }

                if (sprite[5] != 4) {
                    renderer.queueSprite(sprite[2], sprite[3], 2, 0, 0);
                    drawText("" + sprite[6], sprite[2] - renderer.cameraX, sprite[3] - 4 - renderer.cameraY, 0, 17, 1);
                    for (int step = 0; step < 3; step++) if (sprite[4] / 5 == step) renderer.queueSprite(sprite[2] + stepX * (step + 1), sprite[3] + stepY * (step + 1), 3, 0, arrowFrame);

                } else if (sprite[4] < 10) {
                    renderer.queueSprite(sprite[2], sprite[3], 2, 0, 0);
                    drawText("" + sprite[6], sprite[2] - renderer.cameraX, sprite[3] - 4 - renderer.cameraY, 0, 17, 1);
                }
            }
        }
    }

    private void updateActivator(int[] sprite) {
        if (sprite[5] == 0) {
            int dx = sprite[2] - playerState[ST_X];
            int dy = sprite[3] - playerState[ST_Y];
            if (playerState[ST_LIFES] > 0 && dx > -20 && dx < 20 && dy > -25 && dy < 34) {
                queueSprite(21, 0, sprite[2] << 8, sprite[3] << 8, 0, 0);
                sprite[5] = 1;
                checkpointTimer = 1;
                saveGame();
            }

            renderer.queueSprite(sprite[2], sprite[3], 173, 0, 0);
        }
    }

    private void updateSpinner(int[] sprite) {
        int dx = sprite[2] - playerState[ST_X];
        int dy = sprite[3] - playerState[ST_Y];
        if (playerState[ST_LIFES] > 0 && dx > -24 && dx < 16 && dy > 14 && dy < 34) hurtPlayer(frameTick, dx < 0);

        if (++sprite[4] == 36) sprite[4] = 0;

        for (int i = 0; i < 3; i++) {
            renderer.queueSprite(sprite[2] + i * 4, sprite[3], 63, 0, 0);
            if (sprite[4] >= i * 8) if (sprite[4] < (i + 1) * 8) renderer.queueSprite(sprite[2] + 8 - sprite[4] / 8 * 4 + 2, sprite[3], 66, 0, sprite[4] % 8 / 2);

        }

        if (sprite[4] > 23) renderer.queueSprite(sprite[2] + (sprite[4] - 24) / 4 * 4, sprite[3], 64 + sprite[4] % 2, 0, 0);

    }

    private void loadLevelData() {
        int levelNumber = currentLevel;

        loadStageImages();

        if (currentLevel < 2) {
            renderer.loadTileSheets(0);
            tileKinds = readResourceBytes("/alt0", 74);
        } else if (currentLevel < 4) {
            renderer.loadTileSheets(1);
            tileKinds = readResourceBytes("/alt1", 85);
        } else if (currentLevel < 6) {
            renderer.loadTileSheets(2);
            tileKinds = readResourceBytes("/alt2", 74);
        } else if (currentLevel < 8) {
            renderer.loadTileSheets(3);
            tileKinds = readResourceBytes("/alt3", 96);
        }

        // The level file is "/m" followed by the level number. loadLevel and loadEntities read
        // from the same stream in sequence, so their order must be kept.
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/m" + levelNumber));
        try {
            loadLevel(stream);
        } catch (IOException _ex) {
        }

        if (confirmed == 0) {
            initStats();
            initEventQueue();
            initSpriteQueue();
            loadEntities(stream);
            resetStats();
            cameraOffsetX = 0;
            cameraOffsetY = 0;
            viewOffset = 0;
            lookDownOffset = 0;
        }
        try {
            stream.close();
        } catch (IOException _ex) {
        }

        confirmed = 0;
        System.gc();
    }

    private void unloadSprites() {
        try {
            for (int i = 56; i < 133; i++) renderer.unloadSprite(i, 0);

        } catch (Exception _ex) {
        }
        System.gc();
    }

    private void loadStageImages() {
        // Sprites 152 to 173 are built only once. playerSpritesLoaded marks that this has been
        // done.
        if (playerSpritesLoaded == 0) {
            for (int i = 152; i < 174; i++) preloadSprite(i, 0);

            playerSpritesLoaded = 1;
        }

        if (currentLevel < 2) {
            renderer.loadSprites(50, 62);
            renderer.loadSprites(120, 132);
        } else if (currentLevel < 4) {
            renderer.loadSprites(63, 66);
            renderer.loadSprites(120, 132);
        } else if (currentLevel < 6) renderer.loadSprites(67, 90);
        else if (currentLevel < 8) renderer.loadSprites(91, 118);

        System.gc();
    }

    private void runLevel() {
        effectRandom = null;
        System.gc();
        effectRandom = new Random(42L);
        canvas.textMode = true;
        GameCanvas.backKey.pressed = false;
        do {
            if (loadPending == 0) {
                loadLevelData();
            }

            if (restoreSave) loadGame();

            shakeStart = -16;

            renderer.setCamera(playerState[ST_X] - cameraScale * 4, playerState[ST_Y] - gridHeight * 4 - 16);

            gameOver = false;

            if (currentLevel < 2) worldIndex = 1;
            else if (currentLevel < 4) worldIndex = 2;
            else if (currentLevel < 6) worldIndex = 3;
            else if (currentLevel < 8) worldIndex = 4;

            playMidi(worldIndex, -1);

            status = status + " SS";
            GameCanvas.backKey.pressed = false;
            loadPending = 0;
            confirmed = 0;

            do {
                if (gameOver) {
                    break;
                }

                try {

                    long startMillis = System.currentTimeMillis();
                    frameTick++;

                    renderer.clearCommands();

                    playerState[ST_KEYS] = readKeyMask();

                    if (paused) {
                        if ((playerState[ST_KEYS] & 8) != 0) {
                            panX -= 4;
                        } else if ((playerState[ST_KEYS] & 2) != 0) {
                            panX += 4;
                        } else if ((playerState[ST_KEYS] & 1) != 0) {
                            panY -= 4;
                        } else if ((playerState[ST_KEYS] & 4) != 0) {
                            panY += 4;
                        }
                    }

                    int scrollX = playerState[ST_X] + cameraOffsetX - cameraScale * 4;
                    int scrollY = playerState[ST_Y] + cameraOffsetY - gridHeight * 4 - 8;
                    scrollX += paused ? panX : viewOffset;
                    scrollY += paused ? panY : lookDownOffset;

                    // shakeStart is -16 at level start, so this shake is off until shakeStart is
                    // moved near frameTick. nextInt() % 3 can be negative, so each axis jitters by
                    // between -2 and +2 pixels.
                    if (frameTick < (shakeStart + 8)) {
                        scrollX += random.nextInt() % 3;
                        scrollY += random.nextInt() % 3;
                    }

                    renderer.scrollTo((short) scrollX, (short) scrollY);

                    updateSprites();
                    updateProjectiles();

                    // platformIndices collects the platform-like sprites seen this frame, and
                    // markHits only tests those. It must be reset before the cell walk, or entries
                    // from earlier frames would be tested again.
                    platformCount = 0;

                    int cellMinX = renderer.cameraX >> 6;
                    int cellMinY = renderer.cameraY >> 6;
                    int cellMaxX = (renderer.cameraX + (cameraScale * 8 - 1)) >> 6;
                    int cellMaxY = (renderer.cameraY + (gridHeight * 8 - 1)) >> 6;
                    ballX = 0;
                    ballY = 0;
                    slot = 0;

                    int i = (cellMinX + (cellMinY * mapCols));

                    // visit every sprite linked into the visible map cells, once per frame
                    for (int cellY = cellMinY; cellY <= cellMaxY; cellY++) {
                        for (int cellX = cellMinX; cellX <= cellMaxX; cellX++) {
                            for (int entry = (cellHeads[i] & 0xFFFF); entry != 65535; entry = (nextInCell[entry] & 0xFFFF)) {
                                int spriteIndex = (cellEntities[entry] & 0xFF);
                                int[] sprite = enemyStates[spriteIndex];

                                if (sprite[1] != frameTick) {
                                    sprite[1] = frameTick;

                                    canJump = false;

                                    checkHitSprites(enemyStates[spriteIndex]);

                                    switch (sprite[0]) {
                                        case 0:
                                            updateTrigger(enemyStates[spriteIndex]);
                                            break;
                                        case 12:
                                            updateBomber(enemyStates[spriteIndex]);
                                            break;
                                        case 11: {
                                            platformIndices[platformCount++] = spriteIndex;
                                            if (playerState[ST_GROUP] == sprite[9]) {
                                                sprite[4]++;
                                                if ((sprite[6] & 1) != 0) {
                                                    playerState[ST_X] += slopeX(sprite[4], sprite[5]);
                                                    playerState[ST_Y] += slopeY(sprite[4], sprite[5]);
                                                }
                                            }
                                            sprite[6] = 0;
                                            int angle = sprite[4] * 4;
                                            int sinValue = sinOf(angle);
                                            int cosValue = cosOf(angle);
                                            renderer.queueSprite(sprite[2] + (60 * sinValue >> 16), sprite[3] + (60 * cosValue >> 16) - 4, 20 + sprite[9] - 1, 0, 0);
                                            renderer.queueSprite(sprite[2] + (60 * sinValue >> 16) + (sprite[8] - 32), sprite[3] + (60 * cosValue >> 16) - 4, 20 + sprite[9] - 1, 0, 4);
                                        }
                                        break;
                                        case 1:
                                            updateStomper(enemyStates[spriteIndex]);
                                            break;
                                        case 10: {
                                            platformIndices[platformCount++] = spriteIndex;
                                            // playerState[ST_GROUP] holds the group chosen by a
                                            // type-7 switch. Platforms of type 8, 9, 10 and 11 only
                                            // run while their group sprite[9] is the active one.
                                            if (playerState[ST_GROUP] == sprite[9]) {
                                                if (++sprite[4] < 16) {
                                                    if ((sprite[4] >> 1 & 1) == 0) {
                                                        renderer.queueSprite(sprite[2] + 16, sprite[3], 20 + sprite[9] + 2, 0, 0);
                                                        renderer.queueSprite(sprite[2] + (sprite[8] - 32) + 18, sprite[3], 20 + sprite[9] + 2, 0, 4);
                                                    } else {
                                                        renderer.queueSprite(sprite[2] + 16, sprite[3], 20 + sprite[9] - 1, 0, 0);
                                                        renderer.queueSprite(sprite[2] + (sprite[8] - 32) + 18, sprite[3], 20 + sprite[9] - 1, 0, 4);
                                                    }
                                                } else {
                                                    renderer.queueSprite(sprite[2] + 16, sprite[3], 20 + sprite[9] - 1, 0, 0);
                                                    renderer.queueSprite(sprite[2] + (sprite[8] - 32) + 18, sprite[3], 20 + sprite[9] - 1, 0, 4);
                                                }
                                            } else {
                                                sprite[4] = 0;
                                                renderer.queueSprite(sprite[2] + 16, sprite[3], 20 + sprite[9] + 2, 0, 0);
                                                renderer.queueSprite(sprite[2] + (sprite[8] - 32) + 18, sprite[3], 20 + sprite[9] + 2, 0, 4);
                                            }
                                            sprite[7] = 0;
                                        }
                                        break;
                                        case 9: {
                                            platformIndices[platformCount++] = spriteIndex;
                                            if (playerState[ST_GROUP] == sprite[9]) {
                                                sprite[4]++;
                                                if ((sprite[7] & 1) != 0) playerState[ST_Y] += slopeDelta(sprite[4], sprite[5], sprite[6]);
                                            }
                                            sprite[7] = 0;
                                            int offsetY = triangleWave(sprite[4], sprite[5], sprite[6]);
                                            renderer.queueSprite(sprite[2] + 16, sprite[3] + offsetY, 20 + sprite[9] - 1, 0, 0);
                                            renderer.queueSprite(sprite[2] + (sprite[8] - 32) + 18, sprite[3] + offsetY, 20 + sprite[9] - 1, 0, 4);
                                        }
                                        break;
                                        case 8: {
                                            platformIndices[platformCount++] = spriteIndex;
                                            if (playerState[ST_GROUP] == sprite[9]) {
                                                sprite[4]++;
                                                if ((sprite[7] & 1) != 0) playerState[ST_X] += slopeDelta(sprite[4], sprite[5], sprite[6]);
                                            }
                                            sprite[7] = 0;
                                            int offsetX = triangleWave(sprite[4], sprite[5], sprite[6]);
                                            renderer.queueSprite(sprite[2] + offsetX + 16, sprite[3], 20 + sprite[9] - 1, 0, 0);
                                            renderer.queueSprite(sprite[2] + offsetX + (sprite[8] - 32) + 18, sprite[3], 20 + sprite[9] - 1, 0, 4);
                                        }
                                        break;
                                        case 7:
                                            if (playerState[ST_GROUP] != sprite[6]) {
                                                int dx = sprite[2] - playerState[ST_X];
                                                int dy = sprite[3] - playerState[ST_Y];
                                                if (playerState[ST_LIFES] > 0) if ((dx > -16) && (dx < 16) && (dy > -24) && (dy < 32)) playerState[ST_GROUP] = sprite[6];
                                                if (++sprite[4] == 12) sprite[4] = 0;
                                                renderer.queueSprite(sprite[2], sprite[3], 17 + (sprite[6] - 1), 0, sprite[4] / 4);
                                            }
                                            break;
                                        case 4: {
                                            int fallStart = 16;
                                            if (sprite[4] < fallStart) {
                                                platformIndices[platformCount++] = spriteIndex;
                                            }
                                            if (sprite[4] < (fallStart + 10)) {
                                                renderer.queueSprite(sprite[2], sprite[3] + 3 + (sprite[4] < fallStart ? 0 : sprite[4] - fallStart + 1), 26 + ((sprite[4] < fallStart) ? 0 : (sprite[4] - fallStart) >> 1), 0, 0);
                                            }
                                            if (!paused) {
                                                if (sprite[4] <= 0) {
                                                    int dx = sprite[2] - playerState[ST_X];
                                                    int dy = sprite[3] - playerState[ST_Y];
                                                    if (playerState[ST_LIFES] > 0) {
                                                        if (dx >= -30) {
                                                            if (dx <= 30) {
                                                                // The player must be exactly 30 pixels above the
                                                                // platform, with playerState[ST_JUMP_SPEED] == 0, to start the
                                                                // drop. Being near but one pixel off does not
                                                                // trigger it.
                                                                if (dy == 30) {
                                                                    if (playerState[ST_JUMP_SPEED] == 0) {
                                                                        sprite[4]++;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else if (++sprite[4] > 75) {
                                                    sprite[4] = 0;
                                                }
                                            }
                                        }
                                        break;
                                        case 5: {
                                            platformIndices[platformCount++] = spriteIndex;
                                            sprite[4]++;
                                            if ((sprite[7] & 1) != 0) playerState[ST_X] += slopeDelta(sprite[4], sprite[5], sprite[6]);
                                            sprite[7] = 0;
                                            int offsetX = triangleWave(sprite[4], sprite[5], sprite[6]);
                                            renderer.queueSprite(sprite[2] + offsetX + 16, sprite[3], 31, 0, 0);
                                            renderer.queueSprite(sprite[2] + offsetX + (sprite[8]) - 32 + 18, sprite[3], 31, 0, 4);
                                            break;
                                        }
                                        case 6: {
                                            platformIndices[platformCount++] = spriteIndex;
                                            sprite[4]++;
                                            if ((sprite[7] & 1) != 0) playerState[ST_Y] += slopeDelta(sprite[4], sprite[5], sprite[6]);
                                            sprite[7] = 0;
                                            int offsetY = triangleWave(sprite[4], sprite[5], sprite[6]);
                                            renderer.queueSprite(sprite[2] + 16, sprite[3] + offsetY, 31, 0, 0);
                                            renderer.queueSprite(sprite[2] + (sprite[8]) - 32 + 18, sprite[3] + offsetY, 31, 0, 4);
                                            break;
                                        }
                                        case 20:
                                        case 21:
                                            updateRunner(enemyStates[spriteIndex]);
                                            break;
                                        case 13:
                                            updateShooter(enemyStates[spriteIndex]);
                                            break;
                                        case 17:
                                            updateCoin(enemyStates[spriteIndex]);
                                            break;
                                        case 24:
                                            updateTurret(enemyStates[spriteIndex], spriteIndex);
                                            break;
                                        case 33:
                                            updateFloater(enemyStates[spriteIndex]);
                                            break;
                                        case 32:
                                            updateBlink(enemyStates[spriteIndex]);
                                            break;
                                        case 25:
                                            updateLauncher(enemyStates[spriteIndex]);
                                            break;
                                        case 2:
                                            updateBossSprite(enemyStates[spriteIndex], entry);
                                            break;
                                        case 26:
                                            updatePatrol(enemyStates[spriteIndex]);
                                            break;
                                        case 31:
                                            updateWalkerSprite(enemyStates[spriteIndex], entry);
                                            break;
                                        case 28:
                                            updateBoss(enemyStates[spriteIndex]);
                                            break;
                                        case 30:
                                            updateActivator(enemyStates[spriteIndex]);
                                            break;
                                        case 29:
                                            updateSpinner(enemyStates[spriteIndex]);
                                            break;
                                        case 34:
                                            updateCountdown(enemyStates[spriteIndex]);
                                            break;
                                        case 35:
                                            updateExplosion(enemyStates[spriteIndex]);
                                            break;
                                        case 36:
                                            updateTrap(enemyStates[spriteIndex]);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            i++;
                        }
                        i += mapCols - (cellMaxX - cellMinX + 1);
                    }

                    updatePlayer();
                    flushBlocks();

                    if (paused) {
                        drawGround();
                    } else {
                        drawEnergyBar();
                    }

                    if (active2) {
                        drawHud();
                    }

                    if (active) {
                        updateMarker();
                    }

                    // The level ends 48 frames after playerState[ST_LIFES] reaches 0 (about 2.6
                    // seconds at 55 ms per frame). scrollOffset becomes 0, 2 or 4.
                    if ((playerState[ST_LIFES] == 0)) {
                        if (frameTick > (playerState[ST_HIT_TIME] + 48)) {
                            if (!gameOver) {
                                stopMusic();
                                clearKeys();
                                resultCode = 6;
                                setHint(3);
                                scrollOffset = Math.abs(random.nextInt() % 3 * 2);
                                return;
                            }
                        }
                    }

                    // Bit 128 of playerState[ST_FLAGS] asks for the menu. When it is set, frame
                    // pacing is skipped and the level is left at the end of this frame.
                    boolean menuRequested = (playerState[ST_FLAGS] & 128) != 0;
                    boolean otherFlag = (playerState[ST_FLAGS] & 256) != 0;
                    if (frameTick < 64) {
                        if (!menuRequested) {
                            drawText(messages[3][currentLevel], cameraScale << 2, gridHeight - 1 << 2, 0, 17, 1);
                        }
                    }
                    if (checkpointTimer >= 1) {
                        if (currentLevel < 6) {
                            drawText(messages[7][25], cameraScale << 2, 65, 0, 17, 0);
                        } else {
                            drawText(messages[7][25], cameraScale << 2, 65, 1, 17, 0);
                        }
                        checkpointTimer++;
                    }
                    if (checkpointTimer > 20) {
                        checkpointTimer = 0;
                    }

                    canvas.repaint();
                    canvas.serviceRepaints();

                    if (!menuRequested) {
                        // hold each frame to at least 55 ms
                        while (System.currentTimeMillis() - startMillis < 55L) {
                            Thread.yield();
                        }
                        continue;
                    }
                    renderer.loadImage(2);
                    renderer.loadImage(3);
                    renderer.loadImage(4);
                    resultCode = 1;
                    setHint(0);
                    confirmed = 1;
                    playerState[ST_FLAGS] &= ~0x80;
                    clearKeys();
                    loadPending = 1;
                    return;
                } catch (Exception _ex) {
                }
            } while (true);

            carriedScore = playerState[ST_SCORE];

            if (gameOver) {
                stopMusic();
                clearKeys();
                if (currentLevel < 7) {
                    resultCode = 18;
                    setHint(4);
                    hudValue = 1;
                    showScoreTally();
                    showMessageScreen();
                    resultCode = 17;
                    presentFrame();
                }
                currentLevel++;
            }
            if (currentLevel == 8) {
                canvas.textMode = false;
                runMenu();
                return;
            }
            // unlockedLevel keeps the highest level reached, and it is saved only when that level
            // increases.
            if (currentLevel > unlockedLevel) {
                unlockedLevel = currentLevel;
                saveSettings();
            }
            frameTick = 0;
        } while (true);
    }

    private void markHits(int hitX, int hitY, boolean leftSide, boolean rightSide) {
        for (int i = 0; i < platformCount; i++) {
            int[] sprite = enemyStates[platformIndices[i]];

            switch (sprite[0]) {

                case 11: {
                    int angle = sprite[4] * 4;
                    int offsetX = 60 * sinOf(angle) >> 16;
                    int offsetY = (60 * cosOf(angle) >> 16) - 4;
                    if (hitX >= sprite[2] + offsetX - 16 - (leftSide ? 0 : 4))
                        if (hitX <= sprite[2] + offsetX + 16 + (leftSide ? 4 : 0))
                            if (hitY == sprite[3] + offsetY - 23) sprite[6] |= 1;
                }
                break;
                case 10:
                    if (hitX >= sprite[2] - 10)
                        if (hitX <= sprite[2] + sprite[8] + 10)
                            if (hitY == sprite[3] - 23)
                                if (playerState[ST_GROUP] == sprite[9]) sprite[7] |= 1;

                    break;
                case 27: {
                    int angle = 0;
                    int beamX = sinOf(angle);
                    int beamY = cosOf(angle);
                    int segment = 1;
                    for (; segment < 12; segment++)
                        if (hitX >= (sprite[2] + (segment * 6 * beamX >> 16) - 3) - 4)
                            if (hitX <= (sprite[2] + (segment * 6 * beamX >> 16) + 3) - 4)
                                if (hitY >= sprite[3] + (segment * 6 * beamY >> 16) - 3)
                                    if (hitY <= sprite[3] + (segment * 6 * beamY >> 16) + 3) {
                                        sprite[6] |= 1;
                                        // Bit 512 of playerState[ST_FLAGS] together with hitTimer =
                                        // 3 and hitTarget records which beam was hit.
                                        playerState[ST_FLAGS] |= 512;
                                        hitTimer = 3;
                                        hitTarget = platformIndices[i];
                                        segment = 1;
                                        break;
                                    }

                }
                break;
                case 5:
                case 8:
                    int waveX = triangleWave(sprite[4], sprite[5], sprite[6]);
                    if (hitX >= sprite[2] + waveX)
                        if (hitX <= sprite[2] + waveX + sprite[8])
                            if (hitY == sprite[3] - 23) sprite[7] |= 1;

                    break;
                case 6:
                case 9:
                    int waveY = triangleWave(sprite[4], sprite[5], sprite[6]);
                    if (hitX >= sprite[2])
                        if (hitX <= sprite[2] + sprite[8])
                            if (hitY == sprite[3] + waveY - 23) sprite[7] |= 1;

            }
        }
    }

   /** counts the bonus points up on screen, then adds them to the score
    */
   private void showScoreTally() {
      int x = 45;
      int y = 75;
      int indent = 0;
      int rowHeight = 30;
      int smallBonus = playerState[15] * 5;
      int mediumBonus = playerState[16] * 10;
      int largeBonus = playerState[17] * 20;
      int labelledBonus = playerState[18] * 20;
      int totalBonus = smallBonus + mediumBonus + largeBonus + labelledBonus;
      int newScore = playerState[ST_SCORE] + totalBonus;
      int shownSmall = 0;
      int shownMedium = 0;
      int shownLarge = 0;
      int shownLabelled = 0;
      int bonusTally = 0;
      paused = false;
      while (true) {
         int row = 0;
         long timeStart = System.currentTimeMillis();
         /* true while any of the values is still counting up */
         boolean counting = false;
         renderer.clearCommands();
         drawPanel();

         renderer.queueSprite(renderer.cameraX + x + (renderer.spriteData[7][0] >> 1),
               renderer.cameraY + y - (renderer.spriteData[7][1] >> 1) + row * rowHeight, 7, 0, 0);
         drawText(" X " + playerState[15], x + renderer.spriteData[7][0], y + row * rowHeight, 0, 36, 0);
         if (shownSmall + 5 < smallBonus) {
            counting = true;
            shownSmall += 5;
            drawText(": " + shownSmall, (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         } else {
            drawText(": " + smallBonus, (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         }
         row++;

         renderer.queueSprite(renderer.cameraX + x + (renderer.spriteData[7][0] >> 1),
               renderer.cameraY + y - (renderer.spriteData[13][1] >> 1) + row * rowHeight, 13, 0, 0);
         drawText(" X " + playerState[16], x + renderer.spriteData[7][0], y + row * rowHeight, 0, 36, 0);
         if (shownMedium + 10 < mediumBonus) {
            counting = true;
            shownMedium += 10;
            drawText(": " + shownMedium, (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         } else {
            drawText(": " + mediumBonus, (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         }
         row++;

         renderer.queueSprite(renderer.cameraX + x + (renderer.spriteData[9][0] >> 1),
               renderer.cameraY + y - (renderer.spriteData[9][1] >> 1) + row * rowHeight, 9, 0, 0);
         drawText(" X " + playerState[17], x + renderer.spriteData[9][0] + 2, y + row * rowHeight, 0, 36, 0);
         if (shownLarge + 20 < largeBonus) {
            counting = true;
            shownLarge += 20;
            drawText(": " + shownLarge, (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         } else {
            drawText(": " + largeBonus, (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         }
         row++;

         drawText(messages[7][20], x, y + row * rowHeight, 0, 36, 0);
         if (shownLabelled + 20 < labelledBonus) {
            counting = true;
            shownLabelled += 20;
            drawText(": " + shownLabelled, (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         } else {
            drawText(": " + labelledBonus, (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         }
         row++;

         drawText(messages[7][23], x, y + row * rowHeight, 0, 36, 0);
         if (counting) {
            drawText(": 0", (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         } else {
            drawText(": " + totalBonus, (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         }
         row++;

         drawText(messages[7][21], x, y + row * rowHeight, 0, 36, 0);
         if (counting) {
            drawText(": 0", (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         } else {
            drawText(": " + newScore, (cameraScale << 2) + x, y + row * rowHeight, 0, 36, 0);
         }

         if ((isKeyFire() || isKeySoftLeft()) && !counting) {
            break;
         }
         if ((isKeyFire() || isKeySoftLeft()) && counting) {
            clearKeys();
         }
         if (!counting) {
            drawText(titleText, 5, (gridHeight << 3) - 7, 1, 36, 0);
            drawText(subtitleText, (cameraScale << 3) - subtitleText.length() * 13 + 8,
                  (gridHeight << 3) - 7, 1, 40, 0);
         }

         canvas.repaint();
         canvas.serviceRepaints();
         while (System.currentTimeMillis() - timeStart < 55)
            Thread.yield();
      }
      if (hudValue != 1) {
         renderer.loadImage(2);
         renderer.loadImage(3);
         renderer.loadImage(4);
      }
      hudValue = 0;
      carriedScore = newScore;
      playerState[ST_SCORE] = newScore;
      clearKeys();
   }

   /** shows the text of the current level until a key is pressed
    */
   private void showMessageScreen() {
         menuChoice = 3;
         paused = false;
			int levelLen = currentLevel+1;
			String [] strings = {""};
         int waitTime = 0;
         lineCount = 10;
         scrollOffset = 0;
			
         String [] viewport = loadMessages(levelLen);
			
         int yLine = 65;
         if (viewport.length < lineCount) {
            yLine = yLine + 15 * ((lineCount - viewport.length) / 2);
         }

         while (true) {

            ++tileSize;

            long timeStart = System.currentTimeMillis();

            renderer.clearCommands();

            drawPanel();


            if ((isKeyFire() || isKeySoftLeft()) && waitTime >= 2) {
               break;
            }

				drawTextList(viewport, lineCount, cameraScale << 2, yLine);
           if (waitTime < 2) {
               ++waitTime;
            }

				drawText(titleText, 5, (gridHeight << 3) - 7, 0, 36, 1);
				drawText(subtitleText, 
						(cameraScale << 3) - 
						(subtitleText.length() * 13) + 8, (gridHeight << 3) - 7, 
						0, 40, 0);


            canvas.repaint();
            canvas.serviceRepaints();
            while (System.currentTimeMillis() - timeStart < 55)
               Thread.yield();
         }
         
         GameCanvas.midlet.active = false;

         /* consume the up and down keys */
         clearKeys();

         // Clears only bit 0x100 of playerState[ST_FLAGS] and keeps the other bits.
         playerState[ST_FLAGS] &= ~0x100;
   }


    private void drawTextList(String [] strings, int n_lines, int aX, int aY) {
		boolean up = canvas.keyStates[1];
		boolean down = canvas.keyStates[6];
		int yy = 0;
		int numLines =  (strings.length > n_lines) ? n_lines : strings.length;
		for (int i = 0; i < numLines; ++i) {
			yy += drawText(strings[scrollOffset + i], aX, aY + i*16 + yy, 0, 17, 0);
      }

      if (strings.length > n_lines) {
         if (down) {
            ++scrollOffset;
            if (scrollOffset >= strings.length - n_lines)
               scrollOffset = strings.length - n_lines;
            clearKeys();
         } else if (up) {
            --scrollOffset;
            if (scrollOffset <= 0)
               scrollOffset = 0;
            clearKeys();
         }
         if (scrollOffset + n_lines < strings.length) {
            renderer.queueSprite(renderer.cameraX + 
					(cameraScale << 2) + 1, 
					renderer.cameraY + (gridHeight << 3) - 25 - 25 - 
					(animPhase >> 1 & 1), 3, 0, 2);
         }
			
         if (scrollOffset > 0) {
            renderer.queueSprite(renderer.cameraX + (cameraScale << 2) - 1, 
					renderer.cameraY + (gridHeight << 3) - 25 - 10 - 25 + (animPhase >> 1 & 1), 
					3, 0, 0);
         }
      }
    }

   
   
	/**
	 * The record is text of the form unlockedLevel~soundOn!scrollX@, for example "3~1!10@". If the
	 * store has other than exactly one record, the fields keep their values.
	 */
	private void loadSettings() {
		 try {
			 RecordStore recordStore = RecordStore.openRecordStore("GAR", false);
			
			 if (recordStore.getNumRecords() == 1) {
				 byte [] bytes = recordStore.getRecord(1);
				 String str = new String(bytes);
				int index = str.indexOf("~");
				unlockedLevel = Integer.parseInt(str.substring(0, index));
				int nextIndex = str.indexOf("!");
				soundOn = Integer.parseInt(str.substring(index + 1, nextIndex));
				scrollX = Integer.parseInt(str.substring(nextIndex + 1, str.indexOf("@")));
			 }
			 recordStore.closeRecordStore();
		 } catch (Exception exception) {
			currentLevel = 0;
			soundOn = 1;
			scrollX = 10;
		 }
	}
	

	
	
	private void saveSettings() {
		 try
		 {
			 RecordStore recordStore = RecordStore.openRecordStore("GAR", true);
			 byte [] bytes = (unlockedLevel+"~" + soundOn + "!" + scrollX + "@").getBytes();
			 try
			 {
				 if (recordStore.getNumRecords() == 0)
				 {
					 recordStore.addRecord(bytes, 0, bytes.length);
				 }
				 else
				 {
					 recordStore.setRecord(1, bytes, 0, bytes.length);
				 }
			 }
			 finally
			 {
				 recordStore.closeRecordStore();
			 }
		 } 
		 catch (Exception exception)
		 {
		 }
	}


   public byte findHighScoreSlot() {
      int score = playerState[ST_SCORE];
	  
      for (byte i = 0; i < 4; ++i) {
         if (highScores[i] < score && score != 0) {
            for (byte j = 3; j > i; --j) {
               highScores[j] = highScores[j-1];
               highScoreNames[j] = highScoreNames[j-1];
            }
            highScoreSlot = i;
            return (byte)1;
         }
      }
      return 0;
   }


   public void setHighScoreName(String s) {
      highScoreNames[highScoreSlot] = s;
      highScores[highScoreSlot] = (short) playerState[ST_SCORE];

      saveHighScores();
   }
	
   public void resetHighScores() {
      for (int i = 0; i < 4; ++i) {
         highScoreNames[i] = "XXX";
         highScores[i] = (short)0;
      }
      saveHighScores();
   }

   public void loadHighScores() {
      ByteArrayInputStream bos = null;
      DataInputStream dis = null;
	    System.gc();

      try {
         RecordStore recordStore = RecordStore.openRecordStore("scores", true);
			 if (recordStore.getNumRecords() > 0) {
	         byte[] b = recordStore.getRecord(1);
				 bos = new ByteArrayInputStream(b);
		 		 dis = new DataInputStream(bos);
	         recordStore.closeRecordStore();  // Close
				 if (b != null) {
					 for (byte i = 0; i < 4; ++i) {
						 highScoreNames[i] = dis.readUTF ();
						 highScores[i] = dis.readShort ();
					 }
				 } 
			} else {
	         recordStore.closeRecordStore();
			}
			 dis.close();
			 dis = null;
			 bos.close();
			 bos = null;
			 System.gc();
		 } catch (Exception exception) {}
 }



   private void saveHighScores() {
      ByteArrayOutputStream bos = null;
      DataOutputStream dos = null;
	 		 System.gc();
      try {
         bos = new ByteArrayOutputStream();
         dos = new DataOutputStream(bos);
         for (byte i = 0; i < 4; ++i) {
            dos.writeUTF(highScoreNames[i]);
            dos.writeShort(highScores[i]);
         }
         byte [] bytes = (bos.toByteArray());
         RecordStore recordStore = RecordStore.openRecordStore("scores", true);
         try {
           if (recordStore.getNumRecords() == 0) {
             recordStore.addRecord(bytes, 0, bytes.length);
           } else {
             recordStore.setRecord (1, bytes, 0, bytes.length);
           }
         } finally {
           recordStore.closeRecordStore();
         }
         dos.close();
         dos = null;
         bos.close();
         bos = null;
		 		 System.gc();
      } catch (Exception e) {
      }
   }

   void setHint(int hintId) {
      currentHint = hintId;
      if (hintId == 0) {
         titleText = messages[7][7];
		   subtitleText = "";
      } else if (hintId == 1) {
			  titleText = messages[7][7];
		   subtitleText = messages[7][9];
      } else if (hintId == 2) {
         titleText = "";
		   subtitleText = messages[7][9];
      } else if (hintId == 3) {
         titleText = messages[7][2];
		   subtitleText = messages[7][3];
      } else if (hintId == 4) {
         titleText = messages[7][10];
		   subtitleText = "";
      } else if (hintId == 5) {
         titleText = messages[7][8];
		   subtitleText = "";
		} else if (hintId == 6) {
         titleText = messages[7][13];
		   subtitleText = messages[7][14];
		} else if (hintId == 7) {
         titleText = messages[7][19];
		   subtitleText = "";
      }
      hintIndex = (byte) hintId;
   }
   
	void clearHint() {
		titleText = "";
		subtitleText = "";
		hintIndex = -1;
	}
 

   public void drawPowerMeter() {



      short x = 30;
      short y = (short) (15 + (gridHeight << 2));

      if (soundOn == 1) {
    	   renderer.queueShape(255, 255, 0, 0, 0);
      } else {
    	   renderer.queueShape(255, 0, 0, 100, 0);
      }
      for (byte i = 1; i <= 10; ++i) {
         if (i <= mode) {
					renderer.queueShape(renderer.cameraX + x, renderer.cameraY + y - i * 3, 3, i * 3, 5);
         }
			renderer.queueShape(renderer.cameraX + x, renderer.cameraY + y - i * 3, 3, i * 3, 4);
         x += 6;
               } 

      if (soundOn == 1) {

         renderer.queueSprite(renderer.cameraX + (cameraScale << 2) -
                              renderer.spriteData[3][0] -
                              (animPhase >> 1 & 1),
                              renderer.cameraY + y + 20,
                              3, 0, 3);

         renderer.queueSprite(renderer.cameraX + (cameraScale << 2) +
                              renderer.spriteData[3][0] +
                              (animPhase >> 1 & 1),
                              renderer.cameraY + y + 20 - 2,
                              3, 0, 1);

      }

      // mode stays within 1 to 10 and can only change when soundOn is 1. One press moves it
      // one step.
      if (isKeyRight() && mode < 10 && soundOn == 1) {
         ++mode;
         clearKeys();
      } else if (isKeyLeft() && mode > 1 && soundOn == 1) {
         --mode;
         clearKeys();
      }
   }
   
	/**
	 * Music plays only when soundOn is 1, and the file is "/<tune>.mid". The earlier
	 * player is stopped first, so only one plays at a time.
	 */
	public void playMidi(int tune, int loopCount) {
		 try
		 {
			 if (soundOn == 1) {
				stopMusic();
				System.out.println(tune + " " + loopCount);
				player = Manager.createPlayer(getClass().getResourceAsStream("/" + tune + ".mid"), "audio/midi");
				player.realize();
				player.prefetch();
				player.setLoopCount(loopCount);
				player.start();
			 }
		}
		catch (Exception exception) {}
	}

	public void stopMusic()
	{
		try {
			if (soundOn == 1 && player != null) {
				player.stop();
				player.deallocate();
				player.close();
			}
		} catch (Exception exception) {}
	}

    private void drawEnergyBar() {
        int barWidth = 57 * playerState[ST_LIFES];
        renderer.queueShape(255, 0, 0, 0, 0);
        renderer.queueShape(renderer.cameraX + 12, renderer.cameraY + 12, 230, 170, 10);
        if (playerState[ST_LIFES] < 2) {
            renderer.queueShape(255, 255, 0, 0, 0);
        } else if (playerState[ST_LIFES] < 3) {
            renderer.queueShape(255, 255, 255, 0, 0);
        } else {
            renderer.queueShape(255, 0, 255, 0, 0);
        }
        renderer.queueShape(renderer.cameraX + 12, renderer.cameraY + 12, 230, barWidth, 10);
        renderer.queueSprite(renderer.cameraX, renderer.cameraY, 0, 0, 0);
        // Shows how many goal items are left: goalCount less playerState[ST_GOALS].
        this.drawText("" + (goalCount - playerState[ST_GOALS]), 78, 18, 0, 36, 1);
    }

    private void drawGround() {
        renderer.queueSprite(renderer.cameraX, renderer.cameraY, 1, 0, 0);
        renderer.queueSprite(renderer.cameraX + renderer.spriteData[1][0], renderer.cameraY, 1, 0, 0);
        renderer.queueSprite(renderer.cameraX + renderer.spriteData[1][0], renderer.cameraY + (cameraScale << 3) + renderer.spriteData[1][1] + 17, 1, 0, 2);
        renderer.queueSprite(renderer.cameraX + (renderer.spriteData[1][0] << 1), renderer.cameraY + (cameraScale << 3) + renderer.spriteData[1][1] + 17, 1, 0, 2);
    }

    private void updatePlayer() {
        try {
            if (soundOn == 1) {
                if (this.player.getState() != Player.STARTED) {
                    this.playMidi(this.worldIndex, -1);
                }
            }
            this.playerX = playerState[ST_X];
            this.playerY = playerState[ST_Y];
            this.velocityX = playerState[ST_SPEED_X];
            this.velocityY = playerState[ST_JUMP_SPEED];
            this.health = playerState[ST_LIFES];
            this.ammo = playerState[ST_TIME];
            this.stateTime = playerState[ST_HIT_TIME];
            this.animTick = playerState[10];
            // packed state bits: facing, walking, attacking, blinking, controllable, queued jumps, music stop
            int flags = playerState[ST_FLAGS];
            boolean facingLeft = (flags & 1) != 0;
            int walking = (flags & 2) != 0 ? 1 : 0;
            int attacking = (flags & 4) != 0 ? 1 : 0;
            int blinking = (flags & 8) != 0 ? 1 : 0;
            int controllable = (flags & 0x10) != 0 ? 1 : 0;
            int highJumpQueued = (flags & 0x20) != 0 ? 1 : 0;
            int jumpQueued = (flags & 0x40) != 0 ? 1 : 0;
            int musicStopped = (flags & 0x80) != 0 ? 1 : 0;
            int spareFlag = (flags & 0x100) != 0 ? 1 : 0;
            this.jumpStarted = false;
            this.inputFlags = playerState[ST_KEYS];
            if ((musicStopped == 0 && (this.inputFlags & 0x40) != 0) || GameCanvas.backKey.pressed) {
                GameCanvas.backKey.pressed = false;
                musicStopped = 1;
                this.stopMusic();
            }
            if (this.active2) {
                this.inputFlags = 0;
            }
            if ((this.inputFlags & 0x400) != 0) {
                paused = !paused;
                panX = 0;
                panY = 0;
                this.inputFlags = 0;
                this.clearKeys();
            }
            if (paused) {
                this.inputFlags = 0;
            }
            if (this.health != 0) {
                this.dirY = this.collisionDistance(frameTick, this.playerX, this.playerY, 0);
                if (blinking == 0 && attacking == 0 && controllable != 0 && (this.inputFlags & 0x10) != 0 && this.ammo > 0) {
                    this.animTick = 0;
                    attacking = 1;
                }
                if (highJumpQueued != 0) {
                    this.velocityY = -3880;
                    highJumpQueued = 0;
                    this.jumpStarted = true;
                }
                if (jumpQueued != 0) {
                    this.velocityY = -3248;
                    jumpQueued = 0;
                    this.jumpStarted = true;
                } else if (this.velocityY >= 0 && this.dirY <= 0) {
                    if (attacking == 0 && controllable != 0 && (this.inputFlags & 1) != 0) {
                        this.bounceCount = 712;
                        this.velocityY = -2980;
                        this.jumpStarted = true;
                    } else {
                        controllable = 1;
                        this.velocityY = 0;
                    }
                } else {
                    this.velocityY = (this.velocityY + 128 + 50) * 31 >> 5;
                }
                int fallStep = this.velocityY + 200 >> 8;
                if (fallStep < 0) {
                    this.playerY += fallStep;
                    while ((this.dirY = this.collisionDistance(frameTick, this.playerX, this.playerY, 0)) < 0) {
                        this.playerY++;
                    }
                } else {
                    if (fallStep > this.dirY) {
                        fallStep = this.dirY;
                    }
                    this.playerY += fallStep;
                    this.dirY -= fallStep;
                }
                int tileAbove = this.tileCost(this.playerX, this.playerY) >> 4;
                int subTileY = this.playerY & 7;
                int tileBelow = this.tileCost(this.playerX, this.playerY + 24);
                this.onSpikes = false;
                if ((tileBelow & 0xff) == 51) {
                    this.onSpikes = true;
                }
                // Death happens when the player drops below the level bottom (levelHeight*8 - 32;
                // levelHeight 30 gives 208), on input bit 0x80, or when the tile under the feet has
                // low byte 51.
                if (this.playerY > levelHeight * 8 - 8 - 24 || (this.inputFlags & 0x80) != 0 || this.onSpikes) {
                    this.health = 0;
                    if (this.onSpikes) {
                        this.stateTime = frameTick - 26;
                        queueSprite(10, 0, this.playerX << 8, this.playerY + 8 << 8, 0, 0);
                    } else {
                        this.stateTime = frameTick - 26;
                        this.stopMusic();
                        queueSprite(11, 0, this.playerX << 8, this.playerY << 8, facingLeft ? 0 : 1, 0);
                    }
                }
                this.prevDirY = this.dirY;
                int surface = this.tileDirection(this.playerX, this.playerY + 27);
                if (controllable != 0) {
                    if (this.dirY <= 0 && surface != 3) {
                        this.velocityX = (this.velocityX * 61 >> 6) + surface * 24;
                    } else {
                        this.velocityX = this.velocityX * 23 >> 5;
                    }
                }
                int leftPressed = attacking == 0 && controllable != 0 && (this.inputFlags & 8) != 0 ? 1 : 0;
                if ((leftPressed ^ (attacking == 0 && controllable != 0 && (this.inputFlags & 2) != 0 ? 1 : 0)) != 0) {
                    if (walking == 0 && attacking == 0) {
                        this.animTick = 0;
                    }
                    walking = 1;
                    if (leftPressed != 0) {
                        facingLeft = true;
                        if (this.dirY <= 0 && this.collisionDistance(frameTick, this.playerX - 12, this.playerY - 16, 0) <= 0) {
                            this.velocityX = 0;
                            controllable = 1;
                            walking = 0;
                        } else if (this.dirY > 0 && this.collisionDistance(frameTick, this.playerX - 12, this.playerY - 3, 0) <= 0) {
                            this.velocityX = 0;
                        } else if (this.dirY > 0) {
                            this.bounceCount -= this.bounceCount > 140 ? 36 : 0;
                            this.velocityX -= this.bounceCount;
                        } else if (surface == 3) {
                            this.velocityX -= 328 + this.strideLength;
                        } else {
                            this.velocityX -= 40 + this.strideLength;
                        }
                    } else {
                        facingLeft = false;
                        if (this.dirY <= 0 && this.collisionDistance(frameTick, this.playerX + 12, this.playerY - 16, 0) <= 0) {
                            this.velocityX = 0;
                            controllable = 1;
                            walking = 0;
                        } else if (this.dirY > 0 && this.collisionDistance(frameTick, this.playerX + 12, this.playerY - 3, 0) <= 0) {
                            this.velocityX = 0;
                        } else if (this.dirY > 0) {
                            this.bounceCount -= this.bounceCount > 140 ? 36 : 0;
                            this.velocityX += this.bounceCount;
                        } else if (surface == 3) {
                            this.velocityX += 328 + this.strideLength;
                        } else {
                            this.velocityX += 40 + this.strideLength;
                        }
                    }
                } else {
                    walking = 0;
                }
                // velocityX is horizontal speed in 8.8 fixed point, rounded to whole pixels. For
                // example 300 gives 428>>8 = 1, and -300 gives -172>>8 = -1.
                int moveStep = this.velocityX + 128 >> 8;
                int direction = moveStep > 0 ? 1 : -1;
                for (; moveStep != 0; moveStep -= direction) {
                    int clearance = this.collisionDistance(frameTick, this.playerX + direction, this.playerY - 1, 0);
                    if (clearance < 0) {
                        this.velocityX = 0;
                        break;
                    }
                    this.playerX += direction;
                    if (clearance < 3) {
                        this.playerY += clearance - 1;
                        this.dirY = 0;
                    } else {
                        this.dirY = clearance - 1;
                    }
                }
                if (this.prevDirY == 0 && this.dirY != 0 && this.velocityY == 0) {
                    this.velocityY = -640;
                }
                if (facingLeft) {
                    if (viewOffset > cameraScale) {
                        viewOffset -= ((cameraScale << 1) + (cameraScale >> 1) - viewOffset) / 6;
                    } else {
                        viewOffset = viewOffset > -(cameraScale << 1) ? viewOffset - ((cameraScale << 1) + cameraScale / 3 + viewOffset >> 3 != 0 ? (cameraScale << 1) + cameraScale / 3 + viewOffset >> 3 : 1)
                                : -(cameraScale << 1);
                    }
                } else if (viewOffset < -cameraScale) {
                    viewOffset -= (-(cameraScale << 1) - (cameraScale >> 1) - viewOffset) / 6;
                } else {
                    viewOffset = viewOffset < cameraScale * 2 ? viewOffset - ((-cameraScale * 2 - cameraScale / 3 + viewOffset) / 8 != 0 ? (-cameraScale * 2 - cameraScale / 3 + viewOffset) / 8 : 0) : cameraScale * 2;
                }
                if ((this.inputFlags & 4) != 0 && this.dirY == 0) {
                    // While input bit 4 is held on the ground, lookDownOffset closes 1/8 of its gap
                    // to 56 each frame (0, 7, 13, ...). Otherwise it shrinks by that gap/8 plus 1
                    // until it reaches 0.
                    lookDownOffset += (56 - lookDownOffset) / 8;
                } else {
                    lookDownOffset = lookDownOffset > 0 ? lookDownOffset - (56 - lookDownOffset) / 8 - 1 : 0;
                }
                if (this.dirY == 0 && this.velocityY >= 0) {
                    this.markHits(this.playerX, this.playerY, facingLeft, false);
                }
                int idleLimit = 80;
                if (attacking != 0) {
                    if (this.animTick == 6 && (this.inputFlags & 4) == 0) {
                        if (controllable != 0) {
                            queueEvent(1, facingLeft ? 0 : 1, this.playerX + (facingLeft ? -16 : 16) << 8, this.playerY << 8, facingLeft ? -1536 : 1536, -128);
                        }
                        this.animTick = 9;
                    } else if (this.animTick == 9) {
                        if (controllable != 0) {
                            queueEvent(1, facingLeft ? 0 : 1, this.playerX + (facingLeft ? -16 : 16) << 8, this.playerY << 8, facingLeft ? -3072 : 3072, -128);
                        }
                    } else if (this.animTick == 12) {
                        this.animTick = 0;
                        attacking = 0;
                    }
                } else if (walking != 0) {
                    if (this.animTick == 14) {
                        this.animTick = 0;
                    }
                } else if (this.animTick == idleLimit + 88) {
                    this.animTick = 0;
                }
                if (blinking != 0 && frameTick > this.stateTime + 64) {
                    blinking = 0;
                }
                if (controllable == 0 && frameTick > this.stateTime + 24) {
                    controllable = 1;
                }
                int forcedStep = 0;
                int spriteId;
                int spriteFlags;
                if (controllable == 0) {
                    spriteId = 159;
                    spriteFlags = this.velocityX > 0 ? 4 : 0;
                } else {
                    if (attacking != 0) {
                        spriteId = 160 + this.animTick / 6;
                    } else if (this.velocityY >= 0 && this.dirY <= 0) {
                        if (walking != 0) {
                            spriteId = 153 + (267031808 >> (this.animTick << 1) & 3);
                        } else {
                            playerState[13] = 0;
                            this.animTick = 0;
                            spriteId = 152;
                        }
                    } else {
                        if (this.jumpStarted) {
                            spriteId = 157;
                        } else if (this.velocityY <= -128) {
                            spriteId = 158;
                        } else {
                            spriteId = 159;
                        }
                        playerState[13] = 1;
                    }
                    spriteFlags = facingLeft ? 4 : 0;
                }
                int storedFlags = playerState[ST_FLAGS];
                if (storedFlags != 16 && storedFlags != 17 && storedFlags != 1040 && storedFlags != 1041) {
                    playerState[13] = 1;
                }
                int palette = currentLevel < 6 ? 0 : 1;
                if (forcedStep != 0 || this.animTick <= idleLimit + 35) {
                    this.animTick++;
                }
                if (blinking == 0 || (frameTick & 1) == 0) {
                    renderer.queueSprite(this.playerX, this.playerY, spriteId, palette, spriteFlags);
                }
            }
            if (!GameCanvas.toggled) {
                playerState[ST_X] = this.playerX;
                playerState[ST_Y] = this.playerY;
                playerState[ST_SPEED_X] = this.velocityX;
                playerState[ST_JUMP_SPEED] = this.velocityY;
                playerState[ST_LIFES] = this.health;
                playerState[ST_TIME] = this.ammo;
                playerState[ST_HIT_TIME] = this.stateTime;
                playerState[10] = this.animTick;
                playerState[ST_FLAGS] = (facingLeft ? 1 : 0) | (walking != 0 ? 2 : 0) | (attacking != 0 ? 4 : 0) | (blinking != 0 ? 8 : 0) | (controllable != 0 ? 16 : 0)
                        | (highJumpQueued != 0 ? 32 : 0) | (jumpQueued != 0 ? 64 : 0) | (musicStopped != 0 ? 128 : 0) | (spareFlag != 0 ? 256 : 0);
            }
        } catch (Exception exception) {
        }
    }

    private String[] loadMessages(int index) {
        String[] messages = null;
        try {
            System.gc();
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("messages"));
            int section = 0;
            stream.skipBytes(2 * section);
            stream.skipBytes(stream.readShort());
            stream.skipBytes(3 * index);
            byte count = stream.readByte();
            short offset = stream.readShort();
            messages = null;
            System.gc();
            messages = new String[count];
            stream.skipBytes(offset);
            for (int k = 0; k < count; k++) {
                messages[k] = stream.readUTF();
            }
            stream.close();
        } catch (Exception exception) {
        }
        return messages;
    }

    private void clearSprites() {
        try {
            for (int spriteId = 152; spriteId < 174; spriteId++) {
                renderer.unloadSprite(spriteId, 0);
            }
            this.playerSpritesLoaded = 0;
        } catch (Exception exception) {
        }
    }

    private void runIntro() {
        try {
            this.presentFrame();
            this.clearSprites();
            renderer.loadSprites(133, 151);
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/c"));
            renderer.loadTileSheets(4);
            this.loadLevel(stream);
            stream.close();
        } catch (Exception exception) {
        }
        int cameraLeft = 24;
        int cameraTop = 8;
        this.clearKeys();
        lineCount = 5;
        scrollOffset = 0;
        String[] messages = this.loadMessages(0);
        setHint(7);
        int clipWidth = 178;
        int clipHeight = 228;
        int clipX = (cameraScale << 1) - 20;
        int clipY = (gridHeight << 1) - 12;
        int heroX = clipX + (renderer.spriteData[133][0] >> 1);
        int heroY = 140;
        int shadowX = heroX;
        int shadowY = heroY + (renderer.spriteData[133][1] >> 1);
        int actorX = clipX + clipWidth - 30 + 50;
        int actorY = heroY - 10;
        int tick = 0;
        int heroSprite = 133;
        int actorSprite = 139;
        int skipped = 0;
        try {
            renderer.setCamera(cameraLeft, cameraTop);
        } catch (Exception exception) {
        }
        while (tick < 78) {
            long startTime = System.currentTimeMillis();
            boolean skip = canvas.keyStates[8] | canvas.keyStates[14];
            renderer.clearCommands();
            renderer.queueShape(0, 0, 0, 0, 0);
            renderer.queueShape(0, (short) (gridHeight << 3) - 10, cameraScale << 3, 20, 5);
            renderer.queueClip(renderer.cameraX + clipX + 20 - 20, renderer.cameraY + clipY + 50 - 60, clipWidth, clipHeight, 1);
            renderer.queueSprite(renderer.cameraX + actorX + 20 - 20, renderer.cameraY + actorY + 50, actorSprite, 0, 0);
            renderer.queueSprite(renderer.cameraX + shadowX + 20 - 20, renderer.cameraY + shadowY + 50, 149, 0, 0);
            renderer.queueSprite(renderer.cameraX + heroX + 20 - 20, renderer.cameraY + heroY + 50, heroSprite, 0, 0);
            if (heroSprite == 136) {
                renderer.queueSprite(renderer.cameraX + heroX, renderer.cameraY + heroY, 151, 0, 0);
            }
            renderer.queueClip(renderer.cameraX + clipX + 20, renderer.cameraY + clipY - 50, clipWidth, clipHeight, 2);
            if (tick <= 8) {
                renderer.queueSprite(renderer.cameraX + heroX + 10, renderer.cameraY + heroY + 17, 150, 0, 0);
            }
            if (tick == 4) {
                actorY -= renderer.spriteData[139][1];
                actorX -= renderer.spriteData[139][0];
            } else if (tick == 8) {
                actorY += renderer.spriteData[139][1];
                actorX -= renderer.spriteData[139][0] >> 1;
                actorSprite = 140;
            } else if (tick == 10) {
                actorSprite = 141;
            } else if (tick == 12) {
                actorX += 10;
                heroSprite = 134;
            } else if (tick == 16) {
                actorX -= 10;
            } else if (tick == 20) {
                actorX -= 10;
            } else if (tick == 24) {
                actorX += 10;
            } else if (tick == 28) {
                actorX += 10;
            } else if (tick == 32) {
                actorX -= 10;
            } else if (tick == 36) {
                actorX -= 10;
            } else if (tick == 40) {
                actorX += 10;
            } else if (tick == 44) {
                actorX += 10;
            } else if (tick == 48) {
                actorSprite = 142;
                heroSprite = 135;
            } else if (tick == 52) {
                shadowX = 0;
                heroSprite = 136;
                heroY -= renderer.spriteData[136][1] >> 1;
            } else if (tick == 56) {
                heroY += renderer.spriteData[136][1] >> 2;
            } else if (tick == 60) {
                heroY -= renderer.spriteData[136][1] >> 2;
            } else if (tick == 64) {
                heroY += renderer.spriteData[136][1] >> 2;
            } else if (tick == 68) {
                heroSprite = 137;
                actorSprite = 143;
            } else if (tick == 72) {
                heroSprite = 138;
                actorX += renderer.spriteData[143][0];
                actorY -= renderer.spriteData[143][1];
            }
            tick++;
            this.drawText(titleText, 5, (gridHeight << 3) - 7, 0, 36, 1);
            this.drawText(subtitleText, (cameraScale << 3) - subtitleText.length() * 13 + 8, (gridHeight << 3) - 7, 0, 40, 0);
            canvas.repaint();
            canvas.serviceRepaints();
            if (skip) {
                this.clearKeys();
                skipped = 1;
                break;
            }
            while (System.currentTimeMillis() - startTime < 55L) {
                Thread.yield();
            }
        }
        int outroTick = 0;
        int actorOutX = clipX;
        short cameraRight = (short) (cameraLeft + (cameraScale << 3));
        try {
            renderer.setCamera(cameraRight, cameraTop);
        } catch (Exception exception) {
        }
        setHint(4);
        if (skipped == 0) {
            while (true) {
                long startTime = System.currentTimeMillis();
                boolean skip = canvas.keyStates[8] | canvas.keyStates[14];
                renderer.clearCommands();
                renderer.queueClip(renderer.cameraX + clipX, renderer.cameraY + clipY + 50 - 60, clipWidth, clipHeight, 1);
                renderer.queueSprite(renderer.cameraX + actorOutX, renderer.cameraY + actorY + 50, actorSprite, 0, 0);
                renderer.queueClip(renderer.cameraX + clipX + 10, renderer.cameraY + clipY + 50 - 50, clipWidth, clipHeight, 2);
                if (outroTick == 4) {
                    actorSprite = 144;
                    actorOutX += renderer.spriteData[143][0];
                    actorY += renderer.spriteData[143][1];
                } else if (outroTick == 10) {
                    actorSprite = 145;
                    actorOutX += renderer.spriteData[143][0] >> 2;
                } else if (outroTick == 13) {
                    actorOutX += renderer.spriteData[143][0] >> 2;
                } else if (outroTick == 16) {
                    actorOutX += renderer.spriteData[143][0] >> 2;
                } else if (outroTick >= 20 && outroTick <= 32) {
                    actorSprite = 146 + outroTick / 4 % 3;
                    actorOutX += 5;
                }
                if (outroTick >= 32) {
                    renderer.queueShape(255, 255, 255, 255, 0);
                    renderer.queueShape(renderer.cameraX + 30 - 10, renderer.cameraY + 20 + 10, (cameraScale << 3) - 40, (gridHeight << 2) - 20 + 70 + 20, 7);
                    this.drawTextList(messages, lineCount, cameraScale << 2, 90);
                }
                outroTick++;
                renderer.queueShape(0, 0, 0, 0, 0);
                renderer.queueShape(renderer.cameraX + 0, (short) (gridHeight << 3) - 10, cameraScale << 3, 20, 5);
                this.drawText(titleText, 5, (gridHeight << 3) - 7, 0, 36, 1);
                this.drawText(subtitleText, (cameraScale << 3) - subtitleText.length() * 13 + 8, (gridHeight << 3) - 7, 0, 40, 0);
                canvas.repaint();
                canvas.serviceRepaints();
                if (skip) {
                    this.clearKeys();
                    break;
                }
                while (System.currentTimeMillis() - startTime < 55L * 2L) {
                    Thread.yield();
                }
            }
        }
        try {
            this.presentFrame();
            for (int spriteId = 133; spriteId < 151; spriteId++) {
                renderer.unloadSprite(spriteId, 0);
            }
        } catch (Exception exception) {
        }
    }

    private void runMenu() {
        this.unloadSprites();
        this.clearKeys();
        animPhase = 0;
        lineCount = 10;
        scrollOffset = 0;
        String[] messages = this.loadMessages(8);
        int textTop = 65;
        if (messages.length < lineCount) {
            textTop += (lineCount - messages.length) / 2 * 15;
        }
        setHint(4);
        while (true) {
            long startTime = System.currentTimeMillis();
            renderer.clearCommands();
            animPhase++;
            this.drawPanel();
            this.drawTextList(messages, lineCount, cameraScale << 2, textTop);
            this.drawText(titleText, 10, (gridHeight << 3) - 7, 1, 36, 0);
            this.drawText(subtitleText, (cameraScale << 3) - 20, (gridHeight << 3) - 7, 1, 40, 0);
            canvas.repaint();
            canvas.serviceRepaints();
            if (this.isKeyFire() || this.isKeySoftLeft()) {
                break;
            }
            while (System.currentTimeMillis() - startTime < 55L) {
                Thread.yield();
            }
        }
        this.clearKeys();
        setHint(4);
        this.showScoreTally();
        if (this.findHighScoreSlot() == 1) {
            resultCode = 13;
            setHint(6);
            this.message = "";
        } else {
            resultCode = 0;
            setHint(0);
            menuChoice = 0;
        }
    }
}
