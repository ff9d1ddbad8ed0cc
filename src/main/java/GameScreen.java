import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.media.Player;

// Game screen: entity queues, level map setup, tile collision helpers and resource loading.
public class GameScreen {

    public static final int EFFECT_PLAYER = 11;

    public static final int ST_Y = 0;
    public static final int ST_X = 1;
    public static final int ST_H = 2;
    public static final int ST_JUMP_SPEED = 3;
    public static final int ST_LIFES = 4;
    public static final int ST_TIME = 7;
    public static final int ST_COINS = 8;
    public static final int ST_BONUS_X_MOVE = 9;
    public static final int ST_FLAGS = 11;
    public static final int ST_ANIM_STATE = 12;
    public static final int ST_PREV_COLLISION = 14;
    public static final int ST_ANIM_TIME = 19;
    public static final int TILE_SIZE = 32;
    public static final int JUMP_WITH_SPEED_CANNON_X = 668;
    public static final int JUMP_WITH_SPEED_CANNON_Y = 1180;
    public static final int JUMP_WITH_SPEED_Y = 1280;
    public static final int COL_TOP = 0;
    public static final int COL_BOTTOM = 5;
    // Only the tiles are checked, objects are skipped
    public static final int COL_TILES_ONLY = 6;

    public static final int FLAG_FLY_JUMP = 9;
    public static final int FLAG_JUMP = 4;
    public static final int FLAG_SLEEP = 3;
    public static final int FLAG_COLLISION = 0;

    private static final int ID_TYPE = 0;
    private static final int ID_X = 1;
    private static final int ID_Y = 2;
    private static final int ID_FRAME = 3;
    private static final int ID_TRA = 4;
    private static final int ID_TRC = 5;
    private static final int ID_ROT = 6;

    private static final int MAX_SPRITES = 16;
    private static final int MAX_EVENTS = 16;

    // Results of tileAt outside the map
    private static final int INVALID_TILE = 65535;
    private static final int ABOVE_MAP = 65534;
    // Result of tileDirection for tiles without a slope
    private static final int NO_DIRECTION = 3;

    public static boolean paused = false;
    private static int pathStepCount;
    private static int pathCursor;
    public static int cameraScale;
    public static int gridHeight;
    private static boolean gameOver = false;
    private static int tileSize = TILE_SIZE;
    private int frameTick = 0;
    private static int[][] animFrames;
    private static byte[] eventOrder;
    private static int eventHead;
    private static int eventTail;
    private static int[][] projectiles;
    private static byte[] spriteOrder;
    private static int spriteHead;
    private static int spriteTail;
    private static int blockCount;
    private static int[][] blockSlots;
    private static int hitTimer;
    private static int hitTarget;
    private static int mapCols;			// # columnes in map for collision detection
    private static int mapHeight;			// # files in map for collision detection
    private static short[] cellHeads;
    private static short[] nextInCell;
    private static byte[] cellEntities;
    private static int[][] enemyStates;
    private static int[] playerState;
    private static int levelWidth;
    private static int difficulty;
    private static int pathCount;
    private static int[] pathIndices;
    private static short[] sinTable;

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
    public static LevelView level;
    private static GameCanvas canvas;
    String status = "";
    public static int menuChoice = 0;

    public static int confirmed = 0;
    private static int scrollOffset = 0;
    private static int lineCount = 0;

    public static int resultCode = 0;
    private static String[][] messages;
    public static int frameCounter;
    private static int credits;
    private static int scrollX;
    private static int mode;
    private static Random random;
    private static Random effectRandom;
    public static int currentLevel;
    private static int frameCount;
    private static int startY;
    private static int goalX;
    private static int frame;
    private static int spawnDelay;
    private static int cameraX;
    private static int jumpSpeed;
    int moveDir = 0;
    String message = "";
    char cursorChar = ' ';
    long cursorTime;
    int cursorTimeout = 999;
    byte cursorBlink = 0;
    boolean cursorVisible;
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public int animMode = 99;
    public int health = 0;
    private int idleFrames = 0;
    private int visibleColumns = cameraScale + 8;
    private static int animPhase = 0;
    private boolean busy;
    int energy = 0;
    int baseY2 = -16;
    private int cursor = 0;
    private int anchorY = 0;
    private boolean active;
    boolean canJump = false;
    private boolean active2 = false;
    int ballX = 0;
    int ballY = 0;
    int slot = 0;
    int blockSize = 8;
    int checkpointIndex = 0;
    private int mouseX = 0;
    private int hold = 0;
    int bonusCount = 0;
    private static int counter = 0;
    private int pendingMode = 0;
    public int gameTimer = 0;
    public int hudValue = 0;
    int bounceCount = 0;
    int moveSpeed;
    int playerY;
    int cornerX;
    int cornerY;
    int animState;
    int rowOffset;
    int colOffset;
    int animFrame;
    int dirY;
    int inputFlags;
    int prevGroundDistance;
    boolean flagA;
    boolean flagB;
    int strideLength = 300;
    static byte byteFlag;
    static String[] heroNames = {"XXX", "XXX", "XXX", "XXX"};
    static short[] heroLevels = {0, 0, 0, 0};
    static byte hintIndex = -1;
    static String titleText = "";
    static String subtitleText = "";
    int accumulator;

    Player player;

    /**
     * The old arrays are dropped and collected first so they can be reclaimed before the new ones
     * are allocated. Every slot starts free.
     */
    private static void initEventQueue() {
        animFrames = null;
        animFrames = new int[MAX_EVENTS][7];
        eventOrder = null;
        eventOrder = new byte[MAX_EVENTS];
        System.gc();
        eventHead = 0;
        eventTail = 0;
        for (int i = 0; i < MAX_EVENTS; i++) {
            eventOrder[i] = (byte) i;
        }
    }

    private static void queueEvent(int id, int x, int y, int frame, int rot, int trb, int trh) {
        // Slots come from a ring of free indices. Head and tail only ever grow and are masked with
        // MAX_EVENTS - 1, which requires MAX_EVENTS to be a power of two. The queue is full when
        // head is MAX_EVENTS ahead of tail, and further events are dropped silently.
        if (eventHead >= eventTail + MAX_EVENTS) {
            return;
        } else {
            int[] E = animFrames[eventOrder[(eventHead++) & (MAX_EVENTS - 1)]];
            E[ID_TYPE] = id;
            E[ID_X] = x;
            E[ID_Y] = y;
            E[ID_FRAME] = frame;
            E[ID_TRA] = rot;
            E[ID_TRC] = trb;
            E[ID_ROT] = trh;
        }
    }

    private static void queueEvent(int id, int x, int y, int frame, int rot, int trb) {
        queueEvent(id, x, y, frame, rot, trb, 0);
    }

    /**
     * Type 0 marks the slot unused, and the id goes back into the free ring. Each queued id must
     * be released exactly once, since the ring keeps whatever is pushed into it.
     */
    private static void releaseEvent(int id) {
        animFrames[id][ID_TYPE] = 0;
        eventOrder[(eventTail++) & (MAX_EVENTS - 1)] = (byte) id;
    }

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

    private static void queueSprite(int id, int x, int y, int frame, int rot, int trb) {
        // This uses the same free-slot ring as the event queue, sized by MAX_SPRITES.
        if (spriteHead >= spriteTail + MAX_SPRITES) {
            return;
        } else {
            int[] A = projectiles[spriteOrder[(spriteHead++) & (MAX_SPRITES - 1)]];
            A[ID_TYPE] = id;
            A[ID_X] = x;
            A[ID_Y] = y;
            A[ID_FRAME] = frame;
            A[ID_TRA] = rot;
            A[ID_TRC] = trb;
        }
    }

    private static void queueSprite(int id, int x, int y, int frame) {
        queueSprite(id, x, y, frame, 0, 0);
    }

    private static void releaseSprite(int id) {
        projectiles[id][ID_TYPE] = 0;
        spriteOrder[(spriteTail++) & (MAX_SPRITES - 1)] = (byte) id;
    }

    private static void initBlockQueue() {
        blockCount = 0;
        blockSlots = null;
        System.gc();
        blockSlots = new int[MAX_EVENTS / 4][4];
    }

    private static void queueBlock(int x, int y, int w, int h) {
        // The queue holds at most MAX_EVENTS / 4 = 4 rectangles; more are dropped until
        // flushBlocks empties it.
        if (blockCount >= MAX_EVENTS / 4) {
            return;
        } else {
            int[] I = blockSlots[blockCount++];
            I[0] = x;
            I[1] = y;
            I[3] = h;
            I[2] = w;
        }
    }

    private static void flushBlocks() {
        // Levels 0 to 5 draw in colour 0 and later levels in colour 1. queueLine takes x, y, w,
        // colour, h in that order.
        int color = currentLevel < 6 ? 0 : 1;
        for (int i = 0; i < blockCount; i++) {
            int[] I = blockSlots[i];
            level.queueLine(I[0], I[1], I[2], color, I[3]);
        }
        blockCount = 0;
    }

    private static final void initMap() {
        // There is one cell per 8 units of the level size, so a width of 128 gives 16 columns.
        mapCols = levelWidth >> 3;
        mapHeight = difficulty >> 3;
        cellHeads = null;
        nextInCell = null;
        cellEntities = null;
        enemyStates = (int[][]) null;
        System.gc();
        cellHeads = new short[mapCols * mapHeight];
        for (int i = 0; i < mapCols * mapHeight; ++i) {
            cellHeads[i] = -1;
        }

        nextInCell = new short[350];
        cellEntities = new byte[350];
        enemyStates = new int[150][13];
    }

    private static final void initStats() {
        playerState = null;
        // The array is sized to cover every ST_ index up to ST_ANIM_TIME.
        playerState = new int[ST_ANIM_TIME + 1];
        playerState[ST_LIFES] = 3;
        playerState[ST_TIME] = 5;
        playerState[ST_ANIM_STATE] = 0;
        playerState[ST_COINS] = counter;
    }

    private static final void resetStats() {
        // Index 4 is ST_LIFES, 7 is ST_TIME and 11 is ST_FLAGS, so lives return to 3, time returns
        // to 5, and only FLAG_JUMP remains set. Indices 5, 8, 12, 13 and 14 keep their values.
        playerState[ST_Y] = frameCount;
        playerState[ST_X] = startY;
        playerState[2] = 0;
        playerState[3] = 0;
        playerState[4] = 3;
        playerState[6] = 0;
        playerState[15] = 0;
        playerState[17] = 0;
        playerState[16] = 0;
        playerState[18] = 0;
        playerState[19] = 0;
        playerState[7] = 5;
        playerState[9] = 0;
        playerState[10] = 0;
        playerState[11] = (0x1 << FLAG_JUMP);

    }

    private final void triggerJump(int direction, boolean moving) {
        triggerJump(direction, moving, false);
    }

    private final void triggerJump(int direction, boolean moving, boolean isNotAuto) {

        // While paused nothing changes and no life is lost.
        if (paused) {
            return;
        }
        // This runs only while FLAG_SLEEP is clear, and sets that flag again while lives remain,
        // so repeated calls do nothing until the flag is cleared. Each accepted call costs one
        // life.
        if ((playerState[ST_FLAGS] & (0x1 << FLAG_SLEEP)) == 0) {
            playerState[ST_BONUS_X_MOVE] = direction;
            playerState[ST_LIFES]--;
            if (playerState[ST_LIFES] > 0) {
                // The cannon launch speed is applied only when isNotAuto is true. The two-argument
                // overload passes false and keeps the current speed.
                if (isNotAuto == true) {
                    playerState[ST_H] = moving ? JUMP_WITH_SPEED_CANNON_X : -JUMP_WITH_SPEED_CANNON_X;
                    playerState[ST_JUMP_SPEED] = -JUMP_WITH_SPEED_CANNON_Y;
                }
                playerState[ST_FLAGS] |= (0x1) << FLAG_SLEEP;
                playerState[ST_FLAGS] &= ~(0x1 << FLAG_JUMP);
            } else {
                // At zero lives no flags change; instead the music stops and an EFFECT_PLAYER
                // sprite is queued with coordinates scaled by 256.
                stopMusic();
                queueSprite(EFFECT_PLAYER, 0, playerState[ST_Y] << 8, playerState[ST_X] << 8, moving ? 0 : 1, -JUMP_WITH_SPEED_Y);
            }
        }

    }

    private void loadLevel(DataInputStream dis) throws IOException {
        try {
            level.tileIndex = null;
            System.gc();
            // Width and height are stored as powers of two, so a byte of 7 gives 128. The grid
            // that follows is width * height big-endian shorts, stored row by row.
            levelWidth = (short) (1 << dis.readUnsignedByte());
            difficulty = (short) (1 << dis.readUnsignedByte());
            this.level.mapWidthTiles = levelWidth;
            this.level.mapHeightTiles = difficulty;
            this.level.mapRows = levelWidth;
            // level.mapCols limits the width checked in tileAt; levels outside 0 to 7 keep the
            // previous value.
            if (this.currentLevel == 0) {
                this.level.mapCols = 170;
            } else if (this.currentLevel == 1) {
                this.level.mapCols = 200;
            } else if (this.currentLevel == 2) {
                this.level.mapCols = 190;
            } else if (this.currentLevel == 3) {
                this.level.mapCols = 358;
            } else if (this.currentLevel == 4) {
                this.level.mapCols = 325;
            } else if (this.currentLevel == 5) {
                this.level.mapCols = 380;
            } else if (this.currentLevel == 6) {
                this.level.mapCols = 190;
            } else if (this.currentLevel == 7) {
                this.level.mapCols = 345;
            }
            System.out.println(new StringBuffer().append("level    ").append(this.currentLevel).toString());
            // Any read failure is swallowed, which leaves tileIndex null.
            level.tileIndex = readShorts(dis, levelWidth * difficulty);
        } catch (Exception exception) {
        }
    }

    /**
     * This returns a raw signed tile id. INVALID_TILE and ABOVE_MAP can never equal a stored id,
     * because a short never exceeds 32767. X is bounded by level.mapCols cells, but rows use
     * levelWidth as the stride. A point both left of and above the map yields INVALID_TILE, since
     * that test runs first.
     */
    private int tileAt(int worldX, int worldY) {

        if (worldX < 0 || worldX >= level.mapCols << 3 || worldY >= difficulty << 3) {
            return INVALID_TILE;
        }

        if (worldY < 0) {
            return ABOVE_MAP;
        }

        return level.tileIndex[(worldX >> 3) + (worldY >> 3) * levelWidth];

    }

    private static void initPath() {
        pathIndices = null;
        pathIndices = new int[32];
    }

    /**
     * Index 256 is reached only at exact quarter turns and lies past the table, so it returns
     * 65536 directly.
     */
    private static int sinLookup(int i) {
        if (i < 256) {
            return sinTable[i] & 0xffff;
        }
        return 65536;
    }

    /**
     * Angles use 1024 units per turn and results are 16.16 fixed point, so 65536 stands for 1.0.
     * Bits 8 and 9 pick the quadrant, and the first-quarter table is mirrored for the others:
     * sinOf(300) reads index 212, and sinOf(600) returns the negative of index 88.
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
     * Cosine is sine a quarter turn ahead, so cosOf(0) is always 65536.
     */
    private static int cosOf(int angle) {
        return sinOf(angle + 256);
    }

    private int tileCost(int worldX, int worldY) {
        int tileID = tileAt(worldX, worldY);
        // Points beside or below the map read as 8 and points above it read as 128, before
        // splitting into nibbles.
        if (tileID == INVALID_TILE) {
            return 8;
        }

        if (tileID == ABOVE_MAP) {
            return 128;
        }

        // Tile ids are read as signed shorts, so a negative id has bit 15 set. The kind then comes
        // from the low 15 bits and the profile is read right to left, mirroring it.
        if (tileID < 0) {
            return tileProfiles[tileKinds[tileID & 0X7FFF]][7 - (worldX & 0x07)] & 0xff;
        }

        return tileProfiles[tileKinds[tileID]][(worldX & 0x07)] & 0xff;
    }

    /*
     * Checks if the point [worldX:worldY] collides with any moving object or tile. Returns the distance to resolve the conflict (ie. the distance it has to step back)
     */
    private int collisionDistance(int actor, int worldX, int worldY, int type) {
        // While paused, COL_TOP probes never collide, but other probe types still do.
        if (paused && type == COL_TOP) {
            return 0;
        }
        boolean playerOnGround = (playerState[ST_FLAGS] & (0x1 << FLAG_COLLISION)) != 0;

        // Objects are checked before tiles, and the first object that matches returns at once, so
        // the order in pathIndices decides which object wins. COL_TILES_ONLY still walks the list
        // but skips every entry.
        for (int i = 0; i < pathCount; i++) {
            int[] enemy = enemyStates[pathIndices[i]];

            if (type == COL_TILES_ONLY) {
                continue;
            }

            int enemyX = enemy[2];
            int enemyY = enemy[3];

            switch (enemy[0]) {
                case 4:
                    if (type == COL_BOTTOM) {
                        // When not on ground the left edge is widened by 4; when on ground the
                        // right edge is.
                        if (worldX >= enemyX - 16 - (playerOnGround ? 0 : 4) && worldX <= enemyX + 16 + (playerOnGround ? 4 : 0) && worldY >= enemyY - 8 && worldY <= enemyY) {
                            return enemyY - worldY - 2;
                        }
                        break;
                    }
                    if (worldX >= enemyX - 16 - 10 - (playerOnGround ? 0 : 4) && worldX <= enemyX + 16 + 10 + (playerOnGround ? 4 : 0) && worldY >= enemyY - 38 && worldY <= enemyY - 30) {
                        int distance = enemyY - worldY - 30;
                        // A landing exactly on top (distance 0) sets enemy[4] to 16, but only
                        // while the jump flag and bit 0 of ST_PREV_COLLISION are set and
                        // ST_JUMP_SPEED is not negative.
                        if (distance == 0 && (playerState[ST_FLAGS] & (0x1 << FLAG_JUMP)) != 0 && (playerState[ST_PREV_COLLISION] & 1) != 0 && playerState[ST_JUMP_SPEED] >= 0) {
                            enemy[4] = 16;
                        }
                        return distance;
                    }
                    break;

                // Platforms moving horizontally
                case 5:
                case 8: {
                    // The wave shifts the platform along x, and enemy[8] is its extent to the
                    // right of the origin. COL_BOTTOM probes return a negative distance, top
                    // probes a positive one.
                    int shift = triangleWave(enemy[4], enemy[5], enemy[6]);
                    if (type == COL_BOTTOM) {
                        if (worldX >= enemyX + shift - 4 && worldX <= enemyX + shift + enemy[8] + 4 && worldY >= enemyY && worldY <= enemyY + 8) {
                            return -(enemyY - worldY + 8);
                        }
                        break;
                    }
                    if (worldX > enemyX + shift - 10 && worldX <= enemyX + shift + enemy[8] + 10 && worldY >= enemyY - 30 - 10 && worldY <= enemyY - 22) {
                        return enemyY - worldY - 23;
                    }
                    break;
                }

                // Platforms moving vertically
                case 6:
                case 9: {
                    // This works as in the horizontal case, except the wave is added to y.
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
                        // The platform is solid only while ST_ANIM_STATE equals enemy[9];
                        // otherwise points pass through it.
                        if (worldX >= enemyX - 4 && worldX <= enemyX + enemy[8] + 4 && worldY >= enemyY && worldY <= enemyY + 8 && playerState[ST_ANIM_STATE] == enemy[9]) {
                            return -(enemyY - worldY + 8);
                        }
                        break;
                    }
                    if (worldX > enemyX - 10 && worldX < enemyX + enemy[8] + 10 && worldY >= enemyY - 30 - 10 && worldY <= enemyY - 22 && playerState[ST_ANIM_STATE] == enemy[9]) {
                        return enemyY - worldY - 23;
                    }
                    break;

                // Platform rotating on a circle of radius 60
                case 11: {
                    // enemy[4] advances the angle in units of 4, giving 256 steps per turn. The
                    // 16.16 products are shifted back to pixels, and dy is lifted 4 pixels
                    // further.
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
                    int sin = sinOf(0);
                    int cos = cosOf(0);

                    for (int step = 1; step < 12; step++) {
                        // This tests 11 points spaced 6 pixels apart along the chain, each a
                        // 6-pixel square shifted 4 pixels left. A hit sets FLAG_FLY_JUMP, sets
                        // hitTimer to 3, records the object in hitTarget and always returns 5.
                        if (worldX >= enemyX + (step * 6 * sin >> 16) - 3 - 4 && worldX <= enemyX + (step * 6 * sin >> 16) + 3 - 4 && worldY >= enemyY + (step * 6 * cos >> 16) - 3 && worldY <= enemyY + (step * 6 * cos >> 16) + 3) {
                            int returnFlag = enemyY + (step * 6 * cos >> 16) - worldY;
                            playerState[ST_FLAGS] |= (0x1 << FLAG_FLY_JUMP);
                            hitTimer = 3;
                            hitTarget = pathIndices[i];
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
            // For COL_TOP the tile test samples 27 pixels below the given point, while the object
            // checks above used the unshifted point.
            worldY += 27;
        }

        // Each profile byte packs two values: the high nibble is the surface offset and the low
        // nibble is the depth where the column becomes solid. For 35 (0x23) the offset is 2 and
        // the threshold is 3, so h = 5 collides, while h = 1 returns 2 - 1 = 1.
        int th = tileCost(worldX, worldY);
        int tx = th >> 4;
        int h = worldY & 7;
        if (h >= (th & 0x0f)) { // Tile collision
            // Inside the solid part, the step-back distance also adds the offset of the cell one
            // row down, so a collision can resolve past the current 8-pixel cell.
            return (tileCost(worldX, worldY + 8) >> 4) + 8 - h;
        }

        // An empty column whose cell above is solid to depth 8 takes that cell's offset minus 8,
        // which gives a negative distance into the cell above. For example, 120 (0x78) above
        // yields -1 - h.
        if (tx == 0) {
            int above = tileCost(worldX, worldY - 8);
            if ((above & 0x0f) == 8) {
                tx = (above >> 4) - 8;
            }
        }

        return tx - h;
    }


    private int tileIndex(int worldX, int worldY){
		int tileID = tileAt(worldX,worldY);
		// Out-of-map markers pass through unchanged; for any other id the mirror bit is masked off
		// before the kind is looked up.
		return(tileID == INVALID_TILE || tileID == ABOVE_MAP? tileID:tileKinds[tileID&0X7FFF]);
	}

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
            // A mirrored tile (bit 15 set) reverses the slope direction.
            return (tileID & 0x8000) == 0 ? direction : -direction;
        }
        return NO_DIRECTION;
    }

    /**
     * This is the change in triangleWave from one input to the next, i.e. how far the wave moved
     * during the last step.
     */
    private int slopeDelta(int worldX, int h, int offset) {
		return	triangleWave(worldX,h,offset) - triangleWave(worldX - 1,h,offset);
	}

	/**
	 * This is the horizontal change of a point on a radius-60 circle between step worldY + slope
	 * and the step before it. Steps are scaled by 4, as in the rotating platform, so A - 4 is the
	 * previous step.
	 */
	private int slopeX(int worldY, int slope) {
		final int A = (worldY + slope)<<2;
		return (((60*sinOf(A))>>16) - ((60*sinOf(A - 4))>>16));
	}

	/**
	 * This is the vertical counterpart of slopeX.
	 */
	private int slopeY(int worldY, int slope) {
            final int A = (worldY + slope)<<2;
            return (((60*cosOf(A))>>16) - ((60*cosOf(A - 4))>>16));
	}

    /**
     * This is a triangle wave that rises from 0 to h and falls back over 2h steps, advancing 2 per
     * unit of worldX plus offset. With h = 10, offset 0 and worldX 7: 14 % 20 = 14, which is not
     * below h, so the result is 20 - 14 = 6. Returning early for h = 0 also keeps the modulo from
     * dividing by zero.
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

    public GameScreen(GameCanvas canvas, LevelView level) {
        this.canvas = canvas;
        this.level = level;
        // These are the screen dimensions in 8-pixel cells.
        cameraScale = GameCanvas.screenWidth >> 3;
        gridHeight = GameCanvas.screenHeight >> 3;
        loadSettings();
        loadHighScores();
    }

    public void loadAssets() {
        System.out.println("Loading ");

        random = null;
        System.gc();
        random = new Random();

        // Each step bumps canvas.progress and forces a repaint so the loading display updates
        // before the next blocking load.
        canvas.progress++;
        canvas.repaint();
        canvas.serviceRepaints();

        level.loadImages(0, 49);
        canvas.progress++;
        canvas.repaint();
        canvas.serviceRepaints();

        canvas.progress++;
        canvas.repaint();
        canvas.serviceRepaints();
        initPath();

        canvas.progress++;
        canvas.repaint();
        canvas.serviceRepaints();
        initBlockQueue();

        canvas.progress++;
        canvas.repaint();
        canvas.serviceRepaints();
        resultCode = 14;
        setHint(3);
        System.out.println("is here ");

        this.level.loadImage(2);
        this.level.loadImage(3);
        this.level.loadImage(4);
        this.level.loadImage(5);
        this.level.mainPaletteImageIndex = 5;
        this.level.loadImage(6);
        this.level.textRowY = 6;
        this.level.loadImage(0);
        this.level.textRowX = 0;
        this.level.loadImage(1);
        this.level.textX = 1;
        canvas.progress++;
        canvas.repaint();
        canvas.serviceRepaints();

    }

    public void loadResources() {
        int i = 0;
        DataInputStream dis = null;
        int j;

        try {
            canvas.progress++;
            canvas.repaint();
            canvas.serviceRepaints();
            this.level.imageCount = 0;
            this.level.offsetX = 5;
            this.level.charWidth = 13;
            this.level.charHeight = 14;
            this.level.charWidthSmall = 8;
            this.level.charHeightSmall = 16;
            canvas.progress++;
            canvas.repaint();
            canvas.serviceRepaints();

            dis = null;
            System.gc();
            // palette resource
            dis = new DataInputStream(getClass().getResourceAsStream("/pal"));

            this.level.paletteData = null;
            this.level.paletteData = new byte[ 2 ][];
            for (i = 0; i <  2; i++) {
                // There are two palettes of 780 bytes each. A short resource throws and skips all
                // remaining loading in this try block.
                this.level.paletteData[i] = readBytes(dis, 780);
            }
            dis.close();

            dis = null;
            System.gc();
            dis = new DataInputStream(getClass().getResourceAsStream("/pngAtt"));
            // This count decides how many slots get 4 attribute bytes; /spr fills the remaining
            // slots up to 174.
            this.level.loadedCount = dis.readShort();
            level.spriteData = null;
            System.gc();
            level.spriteData = new byte[174][];
            canvas.progress++;
            canvas.repaint();
            canvas.serviceRepaints();
            for (i = 0; i < level.loadedCount; i++) {
                level.spriteData[i] = null;
                System.gc();
                level.spriteData[i] = new byte[4];
                for (int o = 0; o < 4; o++) {
                    level.spriteData[i][o] = dis.readByte();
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
            for (i = level.loadedCount; i < level.spriteData.length; i ++) {
                w = dis.readUnsignedByte();
                h = dis.readUnsignedByte();
                level.spriteData[i] = null;
                System.gc();
                // The buffer holds w * h + 60 bytes: 2 header bytes plus the w * h + 58 read
                // below. For example, w = 4 and h = 3 gives 72 = 2 + 70.
                level.spriteData[i] = new byte[w * h+4*15];

                // First two bytes in the sprite array represents the number of columns and rows in the sprite sheet.
                level.spriteData[i][0] = (byte) w;
                level.spriteData[i][1] = (byte) h;
                dis.readFully(level.spriteData[i], 2, w * h + 58);
                canvas.progress++;
                canvas.repaint();
                canvas.serviceRepaints();
            }
            dis.close();

            level.imageCount = 7;
            canvas.progress++;
            canvas.repaint();
            canvas.serviceRepaints();
        } catch (Exception e) {
        }

        // This step runs even if reading above failed part way.
        this.level.resetArrays();
        try {
        	this.level.loadTileSheets(0);
        } catch (Exception excep) {
        }


        canvas.progress++;
        canvas.repaint();
        canvas.serviceRepaints();


        // The 256 entries cover a quarter turn, and sinLookup supplies the value at 256.
        sinTable = readResourceShorts("/sin", 256);

        canvas.progress++;
        canvas.repaint();
        canvas.serviceRepaints();

        try {
            dis = new DataInputStream(new Object().getClass().getResourceAsStream("/str"));

            // The layout is a group count, then for each group a string count followed by that
            // many UTF strings.
            messages = new String[dis.readByte()][];
            for (i = 0; i < messages.length; i++) {
                messages[i] = new String[dis.readByte()];
                for (j = 0; j < messages[i].length; j++) {
                    messages[i][j] = dis.readUTF();
                }
            }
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
        byte a[] = null;
        System.gc();
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(id));
            a = readBytes(dis, numBytes);

            dis.close();
        } catch (IOException e) {
        }

        // The result stays null if an IOException occurs.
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

        short a[] = null;
        System.gc();
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(id));
            a = readShorts(dis, numShorts);

            dis.close();
        } catch (IOException ioe) {
        }

        // The result stays null if an IOException occurs.
        return a;
    }


    private void tick(int level, int tileIdx) {
        this.level.buildSprite(level, tileIdx);
        // This repaints only on every fourth call, when the low two bits of fontBase wrap to 0.
        if ((++canvas.fontBase & 3) == 0) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

}
