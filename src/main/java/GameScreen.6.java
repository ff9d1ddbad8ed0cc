import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * This class holds the level loop and the per-type sprite logic. Each sprite is an int array: [0]
 * is its type, [1] is the frame it was last updated, [2] and [3] are its pixel position, and the
 * other slots depend on the type.
 */
public class GameScreen {
    public static boolean paused;
    private static int pathStepCount;
    private static int pathCursor;
    public static int cameraScale;
    public static int gridHeight;
    private static boolean gameOver = false;
    private int frameTick = 0;
    private static int[][] animFrames;
    private static int damageFrame;
    private static int[][] blockSlots;
    private static int hitTimer;
    private static int hitTarget;
    private static int mapCols;
    private static short[] cellHeads;
    private static short[] nextInCell;
    private static byte[] cellEntities;
    private static int[][] enemyStates;
    private static int[] playerState;
    private static int difficulty;
    private static int pathCount;
    private static int[] pathIndices;
    private static byte[] tileKinds;
    public static LevelView renderer;
    private static GameCanvas canvas;
    String status = "";
    public static int confirmed;
    private static int scrollOffset = 0;
    private static int lineCount = 0;
    public static int resultCode = 0;
    private static String[][] messages;
    private static int credits;
    private static int mode;
    private static Random random;
    private static Random effectRandom;
    public static int currentLevel;
    private static int frameCount;
    private static int frame;
    private static int spawnDelay;
    private static int cameraX;
    private static int jumpSpeed;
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
    private int hold = 0;
    int bonusCount = 0;
    private static int counter = 0;
    private int worldIndex = 0;
    public int loadPending = 0;
    public int hudValue = 0;
    int bounceCount = 0;
    int cornerX;
    int rowOffset;
    static short[] heroLevels = {0, 0, 0, 0};
    static byte hintIndex = -1;
    static String titleText = "";
    static String subtitleText = "";

    private void updateExplosion(int[] sprite) {
        int dx = sprite[2] - playerState[0];
        int dy = sprite[3] - playerState[1];
        if (sprite[7] == 0) {
            // sprite[4] cycles from 0 to 14, and the box is drawn only while it is below 10, so it
            // blinks. Once the player comes close, sprite[7] becomes 1 and the box is no longer
            // drawn.
            if (++sprite[4] >= 15) sprite[4] = 0;

            if (playerState[4] > 0 && dx > -16 && dx < 16 && dy > -8 && dy < 32) sprite[7] = 1;

            if (sprite[4] < 10) {
                LevelView view1 = renderer;
                LevelView view2 = renderer;
                view1.drawBox(255, 255, 0, 0, 0);
                LevelView view3 = renderer;
                short boxX = (short) sprite[2];
                short boxY = (short) sprite[3];
                LevelView view4 = renderer;
                view3.drawBox(boxX, boxY, 30, 30, 2);
                LevelView view5 = renderer;
                short labelX = (short) (sprite[5] + 57);
                int labelY = (short) sprite[6] + 175;
                LevelView view6 = renderer;
                view5.drawBox(labelX, labelY, 50, 14, 4);
            }
        }
    }

    private void updateTrap(int[] sprite) {
        int dx = sprite[2] - playerState[0];
        int dy = sprite[3] - playerState[1];
        if (sprite[7] == 0) {
            // This trap fires once: sprite[7] leaves 0 on contact and is never reset here. It
            // turns on the HUD and restarts scrollOffset.
            if (playerState[4] > 0 && dx > -20 && dx < 20 && dy > -60 && dy < 60) {
                blockSize = 8;
                sprite[7]++;
                active2 = true;
                scrollOffset = 0;
                clearKeys();
            }
        }
    }

    private void updateCountdown(int[] sprite) {
        int dx = sprite[2] - playerState[0];
        int dy = sprite[3] - playerState[1];
        // sprite[7] stays 0 until the key for direction sprite[5] is pressed. After that it counts
        // up once per frame while the player is near, and the sprite stops updating once it passes
        // 15.
        if (sprite[7] <= 15) {
            if (playerState[4] > 0 && dx > -60 && dx < 60 && dy > -60 && dy < 60) {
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
                    } else if (isKeyRight()) if (sprite[7] == 0) sprite[7]++;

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
                    else if (isKeyFire()) if (sprite[7] == 0) sprite[7]++;

                } else if (sprite[5] == 4) {
                    if (sprite[7] > 0)
                        sprite[7]++;
                    else if (isKeyDown()) if (sprite[7] == 0) sprite[7]++;

                }

                if (sprite[5] != 4) {
                    renderer.drawSprite(sprite[2], sprite[3], 2, 0, 0);
                    drawText(new StringBuffer().append("").
                            append(sprite[6]).toString(), sprite[2] - renderer.viewX, sprite[3] - 4 - renderer.viewY, 0, 17, 1);
                    // sprite[4] / 5 picks one of three arrow positions, stepping 1, 2 and 3
                    // lengths of spriteData[3][0] from the sprite, so the arrow moves outward
                    // every 5 frames.
                    for (int step = 0; step < 3; step++) if (sprite[4] / 5 == step) renderer.drawSprite(sprite[2] + stepX * (step + 1), sprite[3] + stepY * (step + 1), 3, 0, arrowFrame);

                } else if (sprite[4] < 10) {
                    renderer.drawSprite(sprite[2], sprite[3], 2, 0, 0);
                    drawText(new StringBuffer().append("").
                            append(sprite[6]).toString(), sprite[2] - renderer.viewX, sprite[3] - 4 - renderer.viewY, 0, 17, 1);
                }
            }
        }
    }

    private void updateActivator(int[] sprite) {
        if (sprite[5] == 0) {
            int dx = sprite[2] - playerState[0];
            int dy = sprite[3] - playerState[1];
            if (playerState[4] > 0 && dx > -20 && dx < 20 && dy > -25 && dy < 34) {
                // This queues a type-21 sprite at the activator's position. It is shifted left by
                // 8, so queued positions are in 1/256 pixel units. The activator fires only once
                // and is not drawn afterwards.
                queueSprite(21, 0, sprite[2] << 8, sprite[3] << 8, 0, 0);
                sprite[5] = 1;
                checkpointIndex = 1;
                saveGame();
            }

            renderer.drawSprite(sprite[2], sprite[3], 173, 0, 0);
        }
    }

    private void updateSpinner(int[] sprite) {
        int dx = sprite[2] - playerState[0];
        int dy = sprite[3] - playerState[1];
        if (playerState[4] > 0 && dx > -24 && dx < 16 && dy > 14 && dy < 34) triggerJump(frameTick, dx < 0);

        // sprite[4] cycles from 0 to 35. Each of the 3 segments shows an overlay during its own 8
        // ticks, using frames 0 to 3 (sprite[4] % 8 / 2).
        if (++sprite[4] == 36) sprite[4] = 0;

        for (int i = 0; i < 3; i++) {
            renderer.drawSprite(sprite[2] + i * 4, sprite[3], 63, 0, 0);
            if (sprite[4] >= i * 8) if (sprite[4] < (i + 1) * 8) renderer.drawSprite(sprite[2] + 8 - sprite[4] / 8 * 4 + 2, sprite[3], 66, 0, sprite[4] % 8 / 2);

        }

        // From tick 24, the end piece alternates between images 64 and 65 and moves 4 pixels every
        // 4 ticks. For example, tick 30 gives an offset of 4.
        if (sprite[4] > 23) renderer.drawSprite(sprite[2] + (sprite[4] - 24) / 4 * 4, sprite[3], 64 + sprite[4] % 2, 0, 0);

    }

    private void loadLevelData() {
        int levelNumber = currentLevel;

        loadStageImages();

        // Levels come in pairs per tileset: 0-1, 2-3, 4-5 and 6-7. A level of 8 or above leaves
        // tileKinds and the tileset unchanged.
        if (currentLevel < 2) {
            renderer.selectTileset(0);
            tileKinds = readResourceBytes("/alt0", 74);
        } else if (currentLevel < 4) {
            renderer.selectTileset(1);
            tileKinds = readResourceBytes("/alt1", 85);
        } else if (currentLevel < 6) {
            renderer.selectTileset(2);
            tileKinds = readResourceBytes("/alt2", 74);
        } else if (currentLevel < 8) {
            renderer.selectTileset(3);
            tileKinds = readResourceBytes("/alt3", 96);
        }

        // The level file is "/m" followed by the level number. loadLevel and loadLevel2 read from
        // the same stream in sequence, so their order must be kept.
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().
                append("/m").
                append(levelNumber).toString()));
        try {
            loadLevel(stream);
        } catch (IOException _ex) {
        }

        // confirmed is 1 only when returning from the menu. In that case the stats, queues and
        // camera offsets are kept; otherwise they are rebuilt. It is cleared afterwards in both
        // cases.
        if (confirmed == 0) {
            initStats();
            initEventQueue();
            initSpriteQueue();
            loadLevel2(stream);
            resetStats();
            frame = 0;
            spawnDelay = 0;
            cameraX = 0;
            jumpSpeed = 0;
        }

        confirmed = 0;
        System.gc();
    }

    private void unloadSprites() {
        try {
            // A failure to release any one image stops the loop, and the images after it are not
            // released.
            for (int i = 56; i < 133; i++) renderer.releaseImage(i, 0);

        } catch (Exception _ex) {
        }
        System.gc();
    }

    private void loadStageImages() {
        // Images 152 to 173 are loaded only once. bonusCount marks that this has been done.
        if (bonusCount == 0) {
            for (int i = 152; i < 174; i++) tick(i, 0);

            bonusCount = 1;
        }

        if (currentLevel < 2) {
            renderer.loadImages(50, 62);
            renderer.loadImages(120, 132);
        } else if (currentLevel < 4) {
            renderer.loadImages(63, 66);
            renderer.loadImages(120, 132);
        } else if (currentLevel < 6) renderer.loadImages(67, 90);
        else if (currentLevel < 8) renderer.loadImages(91, 118);

        System.gc();
    }

    private void runLevel() {
        effectRandom = null;
        System.gc();
        // A fixed seed gives effectRandom the same sequence every time runLevel is entered.
        effectRandom = new Random(42L);
        canvas.textMode = true;
        GameCanvas.backKey.pressed = false;
        do {
            if (loadPending == 0) {
                loadLevelData();
            }

            if (busy) loadGame();

            baseY2 = -16;

            renderer.centerView(playerState[0] - cameraScale * 4, playerState[1] - gridHeight * 4 - 16);

            gameOver = false;

            if (currentLevel < 2) worldIndex = 1;
            else if (currentLevel < 4) worldIndex = 2;
            else if (currentLevel < 6) worldIndex = 3;
            else if (currentLevel < 8) worldIndex = 4;

            playMidi(worldIndex, -1);

            status = new StringBuffer().append(status).append(" SS").toString();
            GameCanvas canvas2 = canvas;
            GameCanvas.backKey.pressed = false;
            loadPending = 0;
            confirmed = 0;

            do {
                if (gameOver) {
                    break;
                }

                // Any exception abandons the rest of the current frame, including the pacing wait,
                // and the loop goes straight on to the next frame.
                try {

                    long startMillis = System.currentTimeMillis();
                    frameTick++;

                    renderer.beginFrame();

                    playerState[14] = readKeyMask();

                    if (paused) {
                        // While paused, the keys pan the camera 4 pixels per frame. Bits 8 and 2
                        // move x, and bits 1 and 4 move y. The offset persists until it is changed
                        // again.
                        if ((playerState[14] & 8) != 0) {
                            pathStepCount -= 4;
                        } else if ((playerState[14] & 2) != 0) {
                            pathStepCount += 4;
                        } else if ((playerState[14] & 1) != 0) {
                            pathCursor -= 4;
                        } else if ((playerState[14] & 4) != 0) {
                            pathCursor += 4;
                        }
                    }

                    // The player is placed at the centre of the view: half of cameraScale * 8 is
                    // cameraScale * 4. The vertical position sits 8 pixels higher again.
                    int scrollX = playerState[0] + frame - cameraScale * 4;
                    int scrollY = playerState[1] + spawnDelay - gridHeight * 4 - 8;
                    scrollX += paused ? pathStepCount : cameraX;
                    scrollY += paused ? pathCursor : jumpSpeed;

                    // baseY2 is -16 at level start, so this shake is off until baseY2 is moved
                    // near frameTick. nextInt() % 3 can be negative, so each axis jitters by
                    // between -2 and +2 pixels.
                    if (frameTick < (baseY2 + 8)) {
                        scrollX += random.nextInt() % 3;
                        scrollY += random.nextInt() % 3;
                    }

                    // The view position is truncated to short, so map coordinates must stay within
                    // the short range.
                    renderer.setView((short) scrollX, (short) scrollY);

                    updateSprites();
                    updateProjectiles();

                    // pathIndices collects the platform-like sprites seen this frame, and markHits
                    // only tests those. It must be reset before the cell walk, or entries from
                    // earlier frames would be tested again.
                    pathCount = 0;

                    // Map cells are 64 pixels square, and the view is cameraScale * 8 by
                    // gridHeight * 8 pixels. For example, with viewX = 100 and cameraScale = 22,
                    // columns 1 through (100 + 175) >> 6 = 4 are visited.
                    int cellMinX = renderer.viewX >> 6;
                    int cellMinY = renderer.viewY >> 6;
                    int cellMaxX = (renderer.viewX + (cameraScale * 8 - 1)) >> 6;
                    int cellMaxY = (renderer.viewY + (gridHeight * 8 - 1)) >> 6;
                    ballX = 0;
                    ballY = 0;
                    slot = 0;

                    // i is the flat cell index (row * mapCols + column) of the top-left visible
                    // cell. It advances by one per column, and at the end of each row it skips to
                    // the same column in the next row.
                    int i = (cellMinX + (cellMinY * mapCols));

                    // visit every sprite linked into the visible map cells, once per frame
                    for (int cellY = cellMinY; cellY <= cellMaxY; cellY++) {
                        for (int cellX = cellMinX; cellX <= cellMaxX; cellX++) {
                            // Each visible map cell holds a singly linked list of entries.
                            // cellHeads gives the first entry, nextInCell gives the next one, and
                            // 65535 ends the list. Both are masked with 0xFFFF because they are
                            // stored as signed shorts, and cellEntities is masked with 0xFF to
                            // turn an entry into a sprite index from 0 to 255.
                            for (int entry = (cellHeads[i] & 0xFFFF); entry != 65535; entry = (nextInCell[entry] & 0xFFFF)) {
                                int spriteIndex = (cellEntities[entry] & 0xFF);
                                int[] sprite = enemyStates[spriteIndex];

                                // A sprite can be linked into more than one cell. Stamping
                                // sprite[1] with frameTick makes sure it is updated and drawn only
                                // once per frame, however many visible cells it appears in.
                                if (sprite[1] != frameTick) {
                                    sprite[1] = frameTick;

                                    canJump = false;

                                    checkHitSprites(enemyStates[spriteIndex]);

                                    switch (sprite[0]) {
                                        case 0:
                                            updateBasicSprite(enemyStates[spriteIndex]);
                                            break;
                                        case 12:
                                            updateBomber(enemyStates[spriteIndex]);
                                            break;
                                        case 11: {
                                            // This records the platform for markHits. Only types
                                            // 4, 5, 6, 8, 9, 10 and 11 are recorded.
                                            pathIndices[pathCount++] = spriteIndex;
                                            if (playerState[12] == sprite[9]) {
                                                sprite[4]++;
                                                // Bit 1 of sprite[6] is set by markHits when the hit
                                                // point rests on this platform. It moves the player
                                                // along with the platform and is cleared below, so
                                                // it takes effect only if it is set again before the
                                                // next check.
                                                if ((sprite[6] & 1) != 0) {
                                                    playerState[0] += slopeX(sprite[4], sprite[5]);
                                                    playerState[1] += slopeY(sprite[4], sprite[5]);
                                                }
                                            }
                                            sprite[6] = 0;
                                            // This is a platform rotating on a radius of 60
                                            // pixels. sinOf and cosOf are scaled so that >> 16
                                            // yields whole pixels, and the angle advances 4 units
                                            // per tick.
                                            int angle = sprite[4] * 4;
                                            int sinValue = sinOf(angle);
                                            int cosValue = cosOf(angle);
                                            renderer.drawSprite(sprite[2] + (60 * sinValue >> 16), sprite[3] + (60 * cosValue >> 16) - 4, 20 + sprite[9] - 1, 0, 0);
                                            renderer.drawSprite(sprite[2] + (60 * sinValue >> 16) + (sprite[8] - 32), sprite[3] + (60 * cosValue >> 16) - 4, 20 + sprite[9] - 1, 0, 4);
                                        }
                                        break;
                                        case 1:
                                            updateStomper(enemyStates[spriteIndex]);
                                            break;
                                        case 10: {
                                            pathIndices[pathCount++] = spriteIndex;
                                            // playerState[12] holds the group chosen by a type-7
                                            // switch. Platforms of type 8, 9, 10 and 11 only run
                                            // while their group sprite[9] is the active one.
                                            if (playerState[12] == sprite[9]) {
                                                // For the first 16 ticks after its group becomes
                                                // active, the image alternates every 2 ticks. Once
                                                // the group is no longer active, the timer returns
                                                // to 0.
                                                if (++sprite[4] < 16) {
                                                    if ((sprite[4] >> 1 & 1) == 0) {
                                                        // The platform is drawn as a left piece and a piece
                                                        // flipped with flag 4. sprite[8] is its width, so
                                                        // the right piece sits at sprite[8] - 32 + 18.
                                                        renderer.drawSprite(sprite[2] + 16, sprite[3], 20 + sprite[9] + 2, 0, 0);
                                                        renderer.drawSprite(sprite[2] + (sprite[8] - 32) + 18, sprite[3], 20 + sprite[9] + 2, 0, 4);
                                                    } else {
                                                        renderer.drawSprite(sprite[2] + 16, sprite[3], 20 + sprite[9] - 1, 0, 0);
                                                        renderer.drawSprite(sprite[2] + (sprite[8] - 32) + 18, sprite[3], 20 + sprite[9] - 1, 0, 4);
                                                    }
                                                } else {
                                                    renderer.drawSprite(sprite[2] + 16, sprite[3], 20 + sprite[9] - 1, 0, 0);
                                                    renderer.drawSprite(sprite[2] + (sprite[8] - 32) + 18, sprite[3], 20 + sprite[9] - 1, 0, 4);
                                                }
                                            } else {
                                                sprite[4] = 0;
                                                renderer.drawSprite(sprite[2] + 16, sprite[3], 20 + sprite[9] + 2, 0, 0);
                                                renderer.drawSprite(sprite[2] + (sprite[8] - 32) + 18, sprite[3], 20 + sprite[9] + 2, 0, 4);
                                            }
                                            sprite[7] = 0;
                                        }
                                        break;
                                        case 9: {
                                            pathIndices[pathCount++] = spriteIndex;
                                            if (playerState[12] == sprite[9]) {
                                                sprite[4]++;
                                                if ((sprite[7] & 1) != 0) playerState[1] += slopeDelta(sprite[4], sprite[5], sprite[6]);
                                            }
                                            sprite[7] = 0;
                                            int offsetY = triangleWave(sprite[4], sprite[5], sprite[6]);
                                            renderer.drawSprite(sprite[2] + 16, sprite[3] + offsetY, 20 + sprite[9] - 1, 0, 0);
                                            renderer.drawSprite(sprite[2] + (sprite[8] - 32) + 18, sprite[3] + offsetY, 20 + sprite[9] - 1, 0, 4);
                                        }
                                        break;
                                        case 8: {
                                            pathIndices[pathCount++] = spriteIndex;
                                            if (playerState[12] == sprite[9]) {
                                                sprite[4]++;
                                                if ((sprite[7] & 1) != 0) playerState[0] += slopeDelta(sprite[4], sprite[5], sprite[6]);
                                            }
                                            sprite[7] = 0;
                                            int offsetX = triangleWave(sprite[4], sprite[5], sprite[6]);
                                            renderer.drawSprite(sprite[2] + offsetX + 16, sprite[3], 20 + sprite[9] - 1, 0, 0);
                                            renderer.drawSprite(sprite[2] + offsetX + (sprite[8] - 32) + 18, sprite[3], 20 + sprite[9] - 1, 0, 4);
                                        }
                                        break;
                                        case 7:
                                            if (playerState[12] != sprite[6]) {
                                                int dx = sprite[2] - playerState[0];
                                                int dy = sprite[3] - playerState[1];
                                                // Overlapping the switch makes its group the active
                                                // one. The switch is then no longer drawn until
                                                // another group is chosen.
                                                if (playerState[4] > 0) if ((dx > -16) && (dx < 16) && (dy > -24) && (dy < 32)) playerState[12] = sprite[6];
                                                if (++sprite[4] == 12) sprite[4] = 0;
                                                renderer.drawSprite(sprite[2], sprite[3], 17 + (sprite[6] - 1), 0, sprite[4] / 4);
                                            }
                                            break;
                                        case 4: {
                                            // This platform has a timer, sprite[4]. At 0 it waits.
                                            // From 1 to 15 it is solid. From 16 to 25 it sinks one
                                            // pixel per tick and changes image every 2 ticks; for
                                            // example, tick 20 draws 5 pixels lower with image 28.
                                            // After that it is hidden, and past 75 it returns to 0
                                            // and reappears.
                                            int fallStart = 16;
                                            if (sprite[4] < fallStart) {
                                                pathIndices[pathCount++] = spriteIndex;
                                            }
                                            if (sprite[4] < (fallStart + 10)) {
                                                renderer.drawSprite(sprite[2], sprite[3] + 3 + (sprite[4] < fallStart ? 0 : sprite[4] - fallStart + 1), 26 + ((sprite[4] < fallStart) ? 0 : (sprite[4] - fallStart) >> 1), 0, 0);
                                            }
                                            // While paused, the timer freezes, but the platform is
                                            // still drawn and stays solid.
                                            if (!paused) {
                                                if (sprite[4] <= 0) {
                                                    int dx = sprite[2] - playerState[0];
                                                    int dy = sprite[3] - playerState[1];
                                                    if (playerState[4] > 0) {
                                                        if (dx >= -30) {
                                                            if (dx <= 30) {
                                                                // The player must be exactly 30 pixels above the
                                                                // platform, with playerState[3] == 0, to start the
                                                                // drop. Being near but one pixel off does not
                                                                // trigger it.
                                                                if (dy == 30) {
                                                                    if (playerState[3] == 0) {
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
                                            // Types 5 and 6 move on their triangle wave every
                                            // frame, without any group check.
                                            pathIndices[pathCount++] = spriteIndex;
                                            sprite[4]++;
                                            if ((sprite[7] & 1) != 0) playerState[0] += slopeDelta(sprite[4], sprite[5], sprite[6]);
                                            sprite[7] = 0;
                                            int offsetX = triangleWave(sprite[4], sprite[5], sprite[6]);
                                            renderer.drawSprite(sprite[2] + offsetX + 16, sprite[3], 31, 0, 0);
                                            renderer.drawSprite(sprite[2] + offsetX + (sprite[8]) - 32 + 18, sprite[3], 31, 0, 4);
                                            break;
                                        }
                                        case 6: {
                                            pathIndices[pathCount++] = spriteIndex;
                                            sprite[4]++;
                                            if ((sprite[7] & 1) != 0) playerState[1] += slopeDelta(sprite[4], sprite[5], sprite[6]);
                                            sprite[7] = 0;
                                            int offsetY = triangleWave(sprite[4], sprite[5], sprite[6]);
                                            renderer.drawSprite(sprite[2] + 16, sprite[3] + offsetY, 31, 0, 0);
                                            renderer.drawSprite(sprite[2] + (sprite[8]) - 32 + 18, sprite[3] + offsetY, 31, 0, 4);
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
                        // This jumps over the cells outside the view. For example, with mapCols =
                        // 20, cellMinX = 3 and cellMaxX = 6, a row consumes 4 cells and this adds
                        // 16, so i lands on column 3 of the next row.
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

                    // The level ends 48 frames after playerState[4] reaches 0 (about 2.6 seconds
                    // at 55 ms per frame). scrollOffset becomes 0, 2 or 4.
                    if ((playerState[4] == 0)) {
                        if (frameTick > (playerState[9] + 48)) {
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

                    // Bit 128 of playerState[11] asks for the menu. When it is set, frame pacing
                    // is skipped and the level is left at the end of this frame.
                    boolean menuRequested = (playerState[11] & 128) != 0;
                    boolean otherFlag = (playerState[11] & 256) != 0;
                    // The level title is shown during the first 63 frames of a level.
                    if (frameTick < 64) {
                        if (!menuRequested) {
                            drawText(messages[3][currentLevel], cameraScale << 2, gridHeight - 1 << 2, 0, 17, 1);
                        }
                    }
                    // Once started by the activator, the checkpoint message is shown for 20
                    // frames, then the counter is cleared. Levels 6 and up use a different value
                    // for the fourth drawText argument.
                    if (checkpointIndex >= 1) {
                        if (currentLevel < 6) {
                            drawText(new StringBuffer().append("").
                                    append(messages[7][25]).toString(), cameraScale << 2, 65, 0, 17, 0);
                        } else {
                            drawText(new StringBuffer().append("").
                                    append(messages[7][25]).toString(), cameraScale << 2, 65, 1, 17, 0);
                        }
                        checkpointIndex++;
                    }
                    if (checkpointIndex > 20) {
                        checkpointIndex = 0;
                    }

                    canvas.repaint();
                    canvas.serviceRepaints();

                    // Each frame is held to at least 55 ms, which gives about 18 frames per second
                    // at most.
                    if (!menuRequested) {
                        // hold each frame to at least 55 ms
                        while (System.currentTimeMillis() - startMillis < 55L) {
                            Thread.yield();
                        }
                        continue;
                    }
                    renderer.releaseLayer(2);
                    renderer.releaseLayer(3);
                    renderer.releaseLayer(4);
                    // loadPending = 1 makes the next runLevel skip loadLevelData and resume. The
                    // menu bit is cleared so the request is not seen again on return.
                    resultCode = 1;
                    setHint(0);
                    confirmed = 1;
                    playerState[11] &= ~0x80;
                    clearKeys();
                    loadPending = 1;
                    return;
                } catch (Exception _ex) {
                }
            } while (true);

            counter = playerState[8];

            // gameOver is only reached through the break at the top of the frame loop. Levels 0 to
            // 6 show the stats and message screens before the level number advances.
            if (gameOver) {
                stopMusic();
                clearKeys();
                if (currentLevel < 7) {
                    resultCode = 18;
                    setHint(4);
                    hudValue = 1;
                    showStatsScreen();
                    showMessageScreen();
                    resultCode = 17;
                    presentFrame();
                }
                currentLevel++;
            }
            // Finishing level 7 ends the run and returns to the menu.
            if (currentLevel == 8) {
                canvas.textMode = false;
                runMenu();
                return;
            }
            // credits keeps the highest level reached, and it is saved only when that level
            // increases.
            if (currentLevel > credits) {
                credits = currentLevel;
                saveSettings();
            }
            // Resetting frameTick restarts the per-level timers, such as the 64-frame level title
            // and the death delay.
            frameTick = 0;
        } while (true);
    }

    private void markHits(int hitX, int hitY, boolean leftSide, boolean rightSide) {
        for (int i = 0; i < pathCount; i++) {
            int[] sprite = enemyStates[pathIndices[i]];

            switch (sprite[0]) {

                case 11: {
                    int angle = sprite[4] * 4;
                    int offsetX = 60 * sinOf(angle) >> 16;
                    int offsetY = (60 * cosOf(angle) >> 16) - 4;
                    // The horizontal tolerance is ±16 pixels around the rotated position, plus 4
                    // extra pixels on one side depending on leftSide. The hit point must lie
                    // exactly on the surface row (23 above the platform's y) for the player to be
                    // carried.
                    if (hitX >= sprite[2] + offsetX - 16 - (leftSide ? 0 : 4))
                        if (hitX <= sprite[2] + offsetX + 16 + (leftSide ? 4 : 0))
                            if (hitY == sprite[3] + offsetY - 23) sprite[6] |= 1;
                }
                break;
                case 10:
                    // Unlike the other types, type 10 is only solid while its group is active. It
                    // also adds 10 pixels of slack on each side.
                    if (hitX >= sprite[2] - 10)
                        if (hitX <= sprite[2] + sprite[8] + 10)
                            if (hitY == sprite[3] - 23)
                                if (playerState[12] == sprite[9]) sprite[7] |= 1;

                    break;
                case 27: {
                    int angle = 0;
                    int beamX = sinOf(angle);
                    int beamY = cosOf(angle);
                    int segment = 1;
                    // The beam is checked as 11 boxes of 7 by 7 pixels, 6 pixels apart along the
                    // direction given by sinOf and cosOf, with x shifted by 4. The first box hit
                    // sets the flags, and the break leaves only the segment loop.
                    for (; segment < 12; segment++)
                        if (hitX >= (sprite[2] + (segment * 6 * beamX >> 16) - 3) - 4)
                            if (hitX <= (sprite[2] + (segment * 6 * beamX >> 16) + 3) - 4)
                                if (hitY >= sprite[3] + (segment * 6 * beamY >> 16) - 3)
                                    if (hitY <= sprite[3] + (segment * 6 * beamY >> 16) + 3) {
                                        sprite[6] |= 1;
                                        // Bit 512 of playerState[11] together with hitTimer = 3
                                        // and hitTarget records which beam was hit.
                                        playerState[11] |= 512;
                                        hitTimer = 3;
                                        hitTarget = pathIndices[i];
                                        segment = 1;
                                        break;
                                    }

                }
                break;
                case 5:
                // Types 5 and 8 move horizontally and share one test. The span is the platform
                // width sprite[8] shifted by the current wave offset.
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


}
