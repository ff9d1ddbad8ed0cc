import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.rms.RecordStore;

/**
 * Game flow and state: the sliding message panel, the save record in the "savedata" store, and
 * loading a level's entities into a per-cell grid. Most state is static and shared by every
 * instance.
 */
public class GameScreen {
    public static int cameraScale;
    public static int gridHeight;
    private static int eventTail;
    private static int mapCols;
    private static int mapHeight;
    /**
     * Per-cell entity lists: cellHeads[cell] is the first link of a cell, nextInCell chains the
     * links, and cellEntities gives each link's index into enemyStates.
     */
    private static short[] cellHeads;
    private static short[] nextInCell;
    private static byte[] cellEntities;
    private static int[][] enemyStates;
    private static int[] playerState;
    public static LevelView renderer;
    private static GameCanvas canvas;
    public static int resultCode = 0;
    private static String[][] messages;
    private static Random effectRandom;
    public static int currentLevel;
    private static int frameCount;
    private static int startY;
    private static int goalX;
    public int animMode = 99;
    public int slideOffset = 0;
    private int idleFrames = 0;
    private int baseY = cameraScale + 8;
    private static int animPhase = 0;
    private boolean busy;
    int energy = 0;
    private int cursor = 0;
    private int anchorY = 0;
    private boolean active2 = false;
    public int hudValue = 0;
    int rowOffset;

    /**
     * Draws the bottom message panel and slides its text in. Style 0 selects text mode 0 and any
     * other value selects 1. Any exception drops the rest of this panel's drawing for the frame.
     */
    private void drawMessage(String str, int style) {
        try {
            int panelOffset = 71;
            int margin = 5;
            renderer.queueSetColor(255, 131, 180, 206, 0);
            short panelX = renderer.cameraX;
            // The panel is 81 high (41 + 40), anchored to the bottom of the view, and spans the
            // full width cameraScale << 3.
            int panelY = renderer.cameraY + (gridHeight << 3) - 41 - 40;
            int panelWidth = cameraScale << 3;
            renderer.queueSetColor(panelX, panelY, panelWidth, 81, 5);
            // Slide the text in until it reaches the centre, then hold it there
            if (Math.abs(this.slideOffset) <= cameraScale << 2) {
                // Advances 8 per frame. With cameraScale 30 the limit is 120; starting from 0, the
                // offset goes past it on the 16th step (128), and the next frame stops the slide.
                this.slideOffset += 8;
            } else {
                animMode = 99;
            }
            int textX = this.slideOffset;
            if (animMode == 99) {
                idleFrames = 0;
                textX = cameraScale << 2;
            } else {
                idleFrames++;
                if (animMode == 1) {
                    // Mode 1 mirrors the slide so the text enters from the right edge.
                    textX = (cameraScale << 3) - this.slideOffset;
                }
            }
            // This message is split into two lines: the first five characters, then everything
            // after index 5. The character at index 5 is dropped.
            if (str.equals(messages[4][1])) {
                drawText(str.substring(0, 5), textX, (gridHeight << 3) - panelOffset - margin + 15 - 3, style == 0 ? 0 : 1, 17, 1);
                drawText(str.substring(6), textX, (gridHeight << 3) - panelOffset - margin - 3 + 15 + 14, style == 0 ? 0 : 1, 17, 1);
            } else {
                drawText(str, textX, (gridHeight << 3) - panelOffset - margin + 15 + 3, style == 0 ? 0 : 1, 17, 1);
            }
            renderer.queueClip(renderer.cameraX, renderer.cameraY, cameraScale << 2, gridHeight << 3, 1);
            renderer.queueArc(renderer.cameraX, renderer.cameraY + (gridHeight << 3) - margin + 1 + 3, 3, 0, 36);
            renderer.queueClip(renderer.cameraX, renderer.cameraY, cameraScale << 2, gridHeight << 3, 2);
            renderer.queueClip(renderer.cameraX + (cameraScale << 2), renderer.cameraY, cameraScale << 2, gridHeight << 3, 1);
            renderer.queueArc(renderer.cameraX + (cameraScale << 3), renderer.cameraY + (gridHeight << 3) - margin + 1 + 3, 3, 0, 40);
            renderer.queueArc(renderer.cameraX, renderer.cameraY + (gridHeight << 3) - margin - renderer.images[3].getHeight(), 4, 0, 36);
            renderer.queueClip(renderer.cameraX + (cameraScale << 2), renderer.cameraY, cameraScale << 2, gridHeight << 3, 2);
            renderer.queueArc(renderer.cameraX, renderer.cameraY + (gridHeight << 3) - renderer.images[3].getHeight(), 4, 0, 36);
            // The markers are drawn only once the text has stopped sliding.
            if (animMode == 99) {
                // The (animPhase >> 1 & 1) term nudges the markers by one unit and flips every two
                // phase steps: phases 0-1 give 0, and 2-3 give 1.
                renderer.queueLine(renderer.cameraX + renderer.spriteData[3][0] + 5 + 7 + 10 - (animPhase >> 1 & 1), renderer.cameraY + (gridHeight << 3) - 18 - 25 - margin, 3, 0, 3);
                renderer.queueLine(renderer.cameraX + renderer.spriteData[3][0] + 5 + 10 - (animPhase >> 1 & 1), renderer.cameraY + (gridHeight << 3) - 18 - 25 - margin, 3, 0, 3);
                renderer.queueLine(renderer.cameraX + (cameraScale << 3) - renderer.spriteData[3][0] - 10 - 10 + (animPhase >> 1 & 1), renderer.cameraY + (gridHeight << 3) - 18 - 25 - margin, 3, 0, 1);
                renderer.queueLine(renderer.cameraX + (cameraScale << 3) - renderer.spriteData[3][0] - 10 - 10 - 7 + (animPhase >> 1 & 1), renderer.cameraY + (gridHeight << 3) - 18 - 25 - margin, 3, 0, 1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Never returns. Each pass runs the game loop and, when that ends with resultCode 17, shows
     * one more frame.
     */
    public void run() {
        renderer.setViewSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
        while (true) {
            canvas.textMode = false;
            runGameLoop();
            if (resultCode == 17) {
                presentFrame();
                endFrame();
            }
        }
    }

    /**
     * Shows the panel and message, releases images 2 to 4, then pauses 55 ms. The repaint is
     * followed by serviceRepaints, which blocks until the paint finishes.
     */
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
        this.busy = false;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // This write order is the record layout. loadGame reads the same fields in the same
            // order, with the level number first.
            dataOutputStream.writeInt(currentLevel);
            dataOutputStream.writeInt(playerState[0]);
            dataOutputStream.writeInt(playerState[1]);
            dataOutputStream.writeInt(playerState[6]);
            dataOutputStream.writeInt(playerState[15]);
            dataOutputStream.writeInt(playerState[16]);
            dataOutputStream.writeInt(playerState[17]);
            dataOutputStream.writeInt(playerState[18]);
            dataOutputStream.writeInt(playerState[19]);
            dataOutputStream.writeInt(playerState[7]);
            dataOutputStream.writeInt(playerState[8]);
            dataOutputStream.writeInt(playerState[9]);
            dataOutputStream.writeInt(playerState[10]);
            // Only bit 0 of playerState[11] is saved. loadGame clears and restores that bit and
            // leaves the other bits as they are.
            dataOutputStream.writeInt(playerState[11] & 1);
            dataOutputStream.writeInt(playerState[12]);
            // Each saved entity is written as its type followed by the type's state fields
            for (int i = 0; i < energy; i++) {
                int[] entity = enemyStates[i];
                // Types with no case here write nothing, so they leave no entry in the record. The
                // field order for each type must match loadGame exactly; types 2 and 31 write
                // index 10 before 9 and are read back in that same order.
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
            // An exception anywhere before the store write is swallowed and leaves the previously
            // saved record unchanged.
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // Passing true creates the store on first use. The first record added gets id 1, so
            // later saves overwrite that record instead of adding more.
            RecordStore openRecordStore = RecordStore.openRecordStore("savedata", true);
            if (openRecordStore.getNumRecords() == 0) {
                openRecordStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
            openRecordStore.closeRecordStore();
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
        this.busy = false;
        try {
            RecordStore openRecordStore = RecordStore.openRecordStore("savedata", true);
            // With an empty store nothing is restored and the current state is kept.
            if (openRecordStore.getNumRecords() > 0) {
                byte[] record = openRecordStore.getRecord(1);
                if (record != null) {
                    byteArrayInputStream = new ByteArrayInputStream(record);
                    dataInputStream = new DataInputStream(byteArrayInputStream);
                    openRecordStore.closeRecordStore();
                    // A save made on another level is ignored
                    if (dataInputStream.readInt() != currentLevel) {
                        // The finally block still runs on this return and closes the streams.
                        return;
                    }
                    playerState[0] = dataInputStream.readInt();
                    playerState[1] = dataInputStream.readInt();
                    playerState[6] = dataInputStream.readInt();
                    playerState[15] = dataInputStream.readInt();
                    playerState[16] = dataInputStream.readInt();
                    playerState[17] = dataInputStream.readInt();
                    playerState[18] = dataInputStream.readInt();
                    playerState[19] = dataInputStream.readInt();
                    playerState[7] = dataInputStream.readInt();
                    playerState[8] = dataInputStream.readInt();
                    playerState[9] = dataInputStream.readInt();
                    playerState[10] = dataInputStream.readInt();
                    int flag = dataInputStream.readInt();
                    // Clearing bit 0 first means a saved 0 turns the flag off; any saved value
                    // other than 1 also leaves it off.
                    playerState[11] &= ~1;
                    if (flag == 1) {
                        playerState[11] |= 1;
                    }
                    playerState[12] = dataInputStream.readInt();
                    try {
                        // Running past the end of the record throws either here or inside the
                        // loop. The catch ends entity restoring and keeps every field already
                        // read.
                        int nextType = dataInputStream.readInt();
                        // Entities are matched to saved entries by type, in array order. An entity
                        // whose type differs from the pending entry is skipped and keeps its level
                        // defaults. The saved sequence only lines up if the level loads its
                        // entities in the same order as when it was saved.
                        for (int i = 0; i < energy; i++) {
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
                                // The next entry's type is read only after a match, so each saved
                                // entry is consumed by at most one entity.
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
                // When no record was read the streams are still null, and the resulting
                // NullPointerException is caught here.
                dataInputStream.close();
                byteArrayInputStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the level header, then one record per entity, and links each entity into every grid
     * cell its bounds touch. The bytes after the type and tile position vary by type, so each case
     * must read exactly what the level data holds, or every later entity is misread. Any read
     * error ends loading silently.
     */
    private void loadLevel2(DataInputStream dataInputStream) {
        try {
            frameCount = dataInputStream.readShort() << 3;
            startY = dataInputStream.readShort() << 3;
            goalX = dataInputStream.readShort();
            // energy is the entity count; it bounds this loop as well as the save and load loops.
            energy = dataInputStream.readShort();
            initMap();
            int linkIndex = 0;
            for (int entityIndex = 0; entityIndex < energy; entityIndex++) {
                int[] entity = enemyStates[entityIndex];
                int type = dataInputStream.readUnsignedByte();
                short tileX = dataInputStream.readShort();
                short tileY = dataInputStream.readShort();
                entity[0] = type;
                // Positions are stored shifted left by 3, giving eight units per tile.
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
                        // Masking the sign bit keeps the remainder non-negative, so entity[6] is a
                        // random start in 0..entity[5] inclusive. For length 3, entity[5] is 24
                        // and entity[6] is 0 to 24. entity[8] below is a random 0 or 1.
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
                        // entity[7] starts at half the width. For example, width 4 gives entity[5]
                        // = 32 and entity[7] = 16.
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
                        // Type 27 is moved by 4 units in x and y, which is half of the eight-unit
                        // tile step.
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
                // Bounds are in tiles, and shifting by 3 maps them to cells of 8 tiles. For
                // example, type 0 at tileX 20 spans tiles 13..26, which is cells 1..3. Arithmetic
                // shift rounds negatives down: tileX 3 gives left -4 and cell -1, which the clamp
                // below raises to 0.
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
                // An entity wholly outside the map ends up with right below left or bottom below
                // top, and so gets no links.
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
                        // Each link is pushed onto the front of its cell's list. linkIndex runs
                        // across all entities, so the link arrays must hold the total number of
                        // covered cells.
                        cellEntities[linkIndex] = (byte) entityIndex;
                        nextInCell[linkIndex] = cellHeads[cell];
                        cellHeads[cell] = (short) linkIndex;
                        col++;
                        cell++;
                        linkIndex++;
                    }
                    row++;
                    // Step back to cellLeft on the next row. With mapCols 10 and columns 2..4,
                    // cell has moved 3, and adding 7 lands on column 2 of the next row.
                    cell += mapCols - ((cellRight - cellLeft) + 1);
                }
            }
            dataInputStream.close();
        } catch (Exception e) {
        }
    }
}
