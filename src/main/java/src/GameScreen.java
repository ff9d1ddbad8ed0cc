import java.io.DataInputStream;
import javax.microedition.media.Player;

public class GameScreen {
    public static boolean paused;
    private static int pathStepCount;
    private static int pathCursor;
    public static int cameraScale;
    public static int gridHeight;
    private static int tileSize = 32;
    private int frameTick = 0;
    private static int[][] animFrames;
    private static int eventTail;
    private static int[][] blockSlots;
    private static short[] cellHeads;
    private static int[] playerState;
    private static int difficulty;
    public static LevelView renderer;
    private static GameCanvas canvas;
    public static int menuChoice;
    private static int scrollOffset = 0;
    private static int lineCount = 0;
    public static int resultCode = 0;
    public static int frameCounter;
    public static int currentLevel;
    private static int frameCount;
    private static int goalX;
    private static int frame;
    private static int viewOffset;
    private static int jumpSpeed;
    String message = "";
    int limitValue = 999;
    private int rightEdge = cameraScale + 8;
    private static int animPhase = 0;
    int stepCount = 0;
    int offsetY = -16;
    private int counter = 0;
    private boolean active2 = false;
    int bonusCount = 0;
    private int pendingMode = 0;
    int bounceCount = 0;
    int playerX;
    int playerY;
    int cornerX;
    int velocityY;
    int health;
    int ammo;
    int stateTime;
    int animTick;
    int dirY;
    int inputFlags;
    int prevDirY;
    boolean flagA;
    boolean flagB;
    int strideLength = 300;
    static String titleText = "";
    static String subtitleText = "";
    Player player;

    private void drawEnergyBar() {
        // Each health point is 57 pixels of bar. Four points give 228 against the 230-pixel frame.
        int barWidth = 57 * playerState[4];
        renderer.queueSetColor(255, 0, 0, 0, 0);
        renderer.queueSetColor(renderer.cameraX + 12, renderer.cameraY + 12, 230, 170, 10);
        if (playerState[4] < 2) {
            renderer.queueSetColor(255, 255, 0, 0, 0);
        } else if (playerState[4] < 3) {
            renderer.queueSetColor(255, 255, 255, 0, 0);
        } else {
            renderer.queueSetColor(255, 0, 255, 0, 0);
        }
        renderer.queueSetColor(renderer.cameraX + 12, renderer.cameraY + 12, 230, barWidth, 10);
        renderer.queueLine(renderer.cameraX, renderer.cameraY, 0, 0, 0);
        // Shows the distance left to goalX from playerState[19].
        this.drawText(new StringBuffer().append("").append(goalX - playerState[19]).toString(), 78, 18, 0, 36, 1);
    }

    private void drawGround() {
        renderer.queueLine(renderer.cameraX, renderer.cameraY, 1, 0, 0);
        renderer.queueLine(renderer.cameraX + renderer.spriteData[1][0], renderer.cameraY, 1, 0, 0);
        renderer.queueLine(renderer.cameraX + renderer.spriteData[1][0], renderer.cameraY + (cameraScale << 3) + renderer.spriteData[1][1] + 17, 1, 0, 2);
        renderer.queueLine(renderer.cameraX + (renderer.spriteData[1][0] << 1), renderer.cameraY + (cameraScale << 3) + renderer.spriteData[1][1] + 17, 1, 0, 2);
    }

    private void updatePlayer() {
        // Any exception skips the remaining steps and the write-back, so that frame leaves
        // playerState unchanged.
        try {
            if (frameCounter == 1) {
                if (this.player.getState() != Player.STARTED) {
                    this.playMidi(this.pendingMode, -1);
                }
            }
            this.playerX = playerState[0];
            this.playerY = playerState[1];
            this.cornerX = playerState[2];
            this.velocityY = playerState[3];
            this.health = playerState[4];
            this.ammo = playerState[7];
            this.stateTime = playerState[9];
            this.animTick = playerState[10];
            // packed state bits: facing, walking, attacking, blinking, controllable, queued jumps, music stop
            int flags = playerState[11];
            boolean facingLeft = (flags & 1) != 0;
            int walking = (flags & 2) != 0 ? 1 : 0;
            int attacking = (flags & 4) != 0 ? 1 : 0;
            int blinking = (flags & 8) != 0 ? 1 : 0;
            int controllable = (flags & 0x10) != 0 ? 1 : 0;
            int highJumpQueued = (flags & 0x20) != 0 ? 1 : 0;
            int jumpQueued = (flags & 0x40) != 0 ? 1 : 0;
            int musicStopped = (flags & 0x80) != 0 ? 1 : 0;
            int spareFlag = (flags & 0x100) != 0 ? 1 : 0;
            this.flagB = false;
            this.inputFlags = playerState[14];
            // The back key, or input bit 0x40 while music still plays, stops the music once. The
            // stopped state persists through flag bit 0x80.
            if ((musicStopped == 0 && (this.inputFlags & 0x40) != 0) || GameCanvas.backKey.pressed) {
                GameCanvas.backKey.pressed = false;
                musicStopped = 1;
                this.stopMusic();
            }
            if (this.active2) {
                this.inputFlags = 0;
            }
            // Toggling pause resets the path counters and clears input so the same press does
            // nothing else this frame.
            if ((this.inputFlags & 0x400) != 0) {
                paused = !paused;
                pathStepCount = 0;
                pathCursor = 0;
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
                // If both jumps are queued, the normal jump's -3248 overrides the high jump
                // because it is applied second.
                if (highJumpQueued != 0) {
                    this.velocityY = -3880;
                    highJumpQueued = 0;
                    this.flagB = true;
                }
                if (jumpQueued != 0) {
                    this.velocityY = -3248;
                    jumpQueued = 0;
                    this.flagB = true;
                } else if (this.velocityY >= 0 && this.dirY <= 0) {
                    // A ground jump sets upward speed -2980 and resets air control to 712.
                    if (attacking == 0 && controllable != 0 && (this.inputFlags & 1) != 0) {
                        this.bounceCount = 712;
                        this.velocityY = -2980;
                        this.flagB = true;
                    } else {
                        // Touching ground while not jumping restores control and cancels vertical
                        // speed.
                        controllable = 1;
                        this.velocityY = 0;
                    }
                } else {
                    // Vertical speed is 8.8 fixed point with positive meaning down. Each airborne
                    // frame adds 178 and keeps 31/32 of the result, so speed tends toward 178*31 =
                    // 5518, about 21 pixels per frame. From rest the first frame gives
                    // (0+178)*31>>5 = 172.
                    this.velocityY = (this.velocityY + 128 + 50) * 31 >> 5;
                }
                // Adding 200 before the arithmetic shift biases rounding toward falling. A high
                // jump of -3880 gives -3680>>8 = -15 pixels, and 5518 gives 22.
                int fallStep = this.velocityY + 200 >> 8;
                if (fallStep < 0) {
                    this.playerY += fallStep;
                    // After an upward move the player is nudged down one pixel at a time until the
                    // collision distance is no longer negative.
                    while ((this.dirY = this.collisionDistance(frameTick, this.playerX, this.playerY, 0)) < 0) {
                        this.playerY++;
                    }
                } else {
                    // A downward step is capped at the remaining distance so the player lands
                    // exactly on the surface and dirY ends at zero.
                    if (fallStep > this.dirY) {
                        fallStep = this.dirY;
                    }
                    this.playerY += fallStep;
                    this.dirY -= fallStep;
                }
                int tileAbove = this.tileCost(this.playerX, this.playerY) >> 4;
                int subTileY = this.playerY & 7;
                int tileBelow = this.tileCost(this.playerX, this.playerY + 24);
                this.flagA = false;
                if ((tileBelow & 0xff) == 51) {
                    this.flagA = true;
                }
                // Death happens when the player drops below the level bottom (difficulty*8 - 32;
                // difficulty 30 gives 208), on input bit 0x80, or when the tile under the feet has
                // low byte 51.
                if (this.playerY > difficulty * 8 - 8 - 24 || (this.inputFlags & 0x80) != 0 || this.flagA) {
                    this.health = 0;
                    if (this.flagA) {
                        // stateTime is backdated by 26 frames from the moment of death.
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
                        // On walkable ground speed keeps 61/64 per frame and gains surface*24 of
                        // push, so 1000 becomes 953 plus the push. In the air or on surface 3 it
                        // keeps only 23/32.
                        this.cornerX = (this.cornerX * 61 >> 6) + surface * 24;
                    } else {
                        this.cornerX = this.cornerX * 23 >> 5;
                    }
                }
                int leftPressed = attacking == 0 && controllable != 0 && (this.inputFlags & 8) != 0 ? 1 : 0;
                // Exactly one of left (bit 8) or right (bit 2) must be held. Holding both cancels,
                // as does attacking or lacking control.
                if ((leftPressed ^ (attacking == 0 && controllable != 0 && (this.inputFlags & 2) != 0 ? 1 : 0)) != 0) {
                    if (walking == 0 && attacking == 0) {
                        this.animTick = 0;
                    }
                    walking = 1;
                    if (leftPressed != 0) {
                        facingLeft = true;
                        // On the ground a wall 16 pixels up stops the walk and the walk animation.
                        // In the air the check is only 3 pixels up, so low ledges do not block a
                        // jump.
                        if (this.dirY <= 0 && this.collisionDistance(frameTick, this.playerX - 12, this.playerY - 16, 0) <= 0) {
                            this.cornerX = 0;
                            controllable = 1;
                            walking = 0;
                        } else if (this.dirY > 0 && this.collisionDistance(frameTick, this.playerX - 12, this.playerY - 3, 0) <= 0) {
                            this.cornerX = 0;
                        } else if (this.dirY > 0) {
                            // Air control starts at 712 when a jump begins and loses 36 per frame
                            // while above 140. After 16 frames it settles at 136.
                            this.bounceCount -= this.bounceCount > 140 ? 36 : 0;
                            this.cornerX -= this.bounceCount;
                        } else if (surface == 3) {
                            this.cornerX -= 328 + this.strideLength;
                        } else {
                            this.cornerX -= 40 + this.strideLength;
                        }
                    } else {
                        facingLeft = false;
                        if (this.dirY <= 0 && this.collisionDistance(frameTick, this.playerX + 12, this.playerY - 16, 0) <= 0) {
                            this.cornerX = 0;
                            controllable = 1;
                            walking = 0;
                        } else if (this.dirY > 0 && this.collisionDistance(frameTick, this.playerX + 12, this.playerY - 3, 0) <= 0) {
                            this.cornerX = 0;
                        } else if (this.dirY > 0) {
                            this.bounceCount -= this.bounceCount > 140 ? 36 : 0;
                            this.cornerX += this.bounceCount;
                        } else if (surface == 3) {
                            this.cornerX += 328 + this.strideLength;
                        } else {
                            this.cornerX += 40 + this.strideLength;
                        }
                    }
                } else {
                    walking = 0;
                }
                // cornerX is horizontal speed in 8.8 fixed point, rounded to whole pixels. For
                // example 300 gives 428>>8 = 1, and -300 gives -172>>8 = -1.
                int moveStep = this.cornerX + 128 >> 8;
                int direction = moveStep > 0 ? 1 : -1;
                // The move is taken one pixel at a time so a wall stops it at the first blocked
                // pixel. It also zeroes the speed so the player does not push into the wall next
                // frame.
                for (; moveStep != 0; moveStep -= direction) {
                    int clearance = this.collisionDistance(frameTick, this.playerX + direction, this.playerY - 1, 0);
                    if (clearance < 0) {
                        this.cornerX = 0;
                        break;
                    }
                    this.playerX += direction;
                    // A clearance of 0, 1 or 2 keeps the player on the ground while following
                    // slopes: it moves them up one pixel, keeps the height, or moves them down one
                    // pixel. Three or more leaves them airborne.
                    if (clearance < 3) {
                        this.playerY += clearance - 1;
                        this.dirY = 0;
                    } else {
                        this.dirY = clearance - 1;
                    }
                }
                // Walking off an edge from standing ground with no vertical speed starts a small
                // -640 hop rather than a straight drop.
                if (this.prevDirY == 0 && this.dirY != 0 && this.velocityY == 0) {
                    this.velocityY = -640;
                }
                if (facingLeft) {
                    // When facing left the view offset eases toward roughly -(2*cameraScale +
                    // cameraScale/3), clamped at -2*cameraScale and moving at least 1 per frame.
                    // The else branches mirror this for facing right.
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
                    // While input bit 4 is held on the ground, jumpSpeed closes 1/8 of its gap to
                    // 56 each frame (0, 7, 13, ...). Otherwise it shrinks by that gap/8 plus 1
                    // until it reaches 0.
                    jumpSpeed += (56 - jumpSpeed) / 8;
                } else {
                    jumpSpeed = jumpSpeed > 0 ? jumpSpeed - (56 - jumpSpeed) / 8 - 1 : 0;
                }
                if (this.dirY == 0 && this.velocityY >= 0) {
                    this.emitStep(this.playerX, this.playerY, facingLeft, false);
                }
                int idleLimit = 80;
                if (attacking != 0) {
                    // Holding input bit 4 delays the shot to tick 9, which fires at 3072 (12 px
                    // per frame). Otherwise tick 6 fires a 1536 shot and jumps to 9, which the
                    // increment below turns into 10 so the fast shot is skipped.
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
                // Blinking lasts 64 frames from stateTime. Lost control returns 24 frames after
                // stateTime.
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
                    spriteFlags = this.cornerX > 0 ? 4 : 0;
                } else {
                    if (attacking != 0) {
                        // The attack lasts 12 ticks, so animTick/6 selects frames 160 to 162.
                        spriteId = 160 + this.animTick / 6;
                    } else if (this.velocityY >= 0 && this.dirY <= 0) {
                        if (walking != 0) {
                            // Each 2-bit field of the constant picks a walk frame 153..156 for the
                            // current animTick. animTick wraps at 14, so the shift stays below 28
                            // bits.
                            spriteId = 153 + (267031808 >> (this.animTick << 1) & 3);
                        } else {
                            playerState[13] = 0;
                            this.animTick = 0;
                            spriteId = 152;
                        }
                    } else {
                        if (this.flagB) {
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
                int storedFlags = playerState[11];
                // This compares the packed flags as stored at frame start: controllable with only
                // facing-left and/or bit 0x400 set. Any other combination sets playerState[13].
                if (storedFlags != 16 && storedFlags != 17 && storedFlags != 1040 && storedFlags != 1041) {
                    playerState[13] = 1;
                }
                int palette = currentLevel < 6 ? 0 : 1;
                // animTick stops advancing once it passes idleLimit + 35, which is 115.
                if (forcedStep != 0 || this.animTick <= idleLimit + 35) {
                    this.animTick++;
                }
                // While blinking the sprite is drawn only on even frames.
                if (blinking == 0 || (frameTick & 1) == 0) {
                    renderer.queueLine(this.playerX, this.playerY, spriteId, palette, spriteFlags);
                }
            }
            // Local results are copied back only while GameCanvas.toggled is false. Otherwise this
            // frame's movement is discarded.
            if (!GameCanvas.toggled) {
                playerState[0] = this.playerX;
                playerState[1] = this.playerY;
                playerState[2] = this.cornerX;
                playerState[3] = this.velocityY;
                playerState[4] = this.health;
                playerState[7] = this.ammo;
                playerState[9] = this.stateTime;
                playerState[10] = this.animTick;
                // These bits are repacked in the same layout they were unpacked from. Bits above
                // 0x100 are dropped.
                playerState[11] = (facingLeft ? 1 : 0) | (walking != 0 ? 2 : 0) | (attacking != 0 ? 4 : 0) | (blinking != 0 ? 8 : 0) | (controllable != 0 ? 16 : 0)
                        | (highJumpQueued != 0 ? 32 : 0) | (jumpQueued != 0 ? 64 : 0) | (musicStopped != 0 ? 128 : 0) | (spareFlag != 0 ? 256 : 0);
            }
        } catch (Exception exception) {
        }
    }

    private String[] loadMessages(int index) {
        String[] messages = null;
        try {
            // The collector is run before the stream opens and again before the array is
            // allocated, to free memory on small heaps.
            System.gc();
            // The resource starts with a short giving the size of the block to skip. Next come
            // 3-byte entries, each a count byte and a short offset measured from just after that
            // entry, followed by UTF strings. Any read failure returns null.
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
        } catch (Exception exception) {
        }
        return messages;
    }

    private void clearSprites() {
        try {
            // Frees sprites 152 to 173, which covers the player frames 152 to 163 used in
            // updatePlayer.
            for (int spriteId = 152; spriteId < 174; spriteId++) {
                renderer.unloadSprite(spriteId, 0);
            }
            this.bonusCount = 0;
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
        // The intro runs at most 78 ticks of at least 55 ms each, about 4.3 seconds.
        while (tick < 78) {
            long startTime = System.currentTimeMillis();
            // Skip keys are sampled before drawing so the current frame is still shown before
            // breaking out.
            boolean skip = canvas.keyStates[8] | canvas.keyStates[14];
            renderer.clearCommands();
            renderer.queueSetColor(0, 0, 0, 0, 0);
            renderer.queueSetColor(0, (short) (gridHeight << 3) - 10, cameraScale << 3, 20, 5);
            renderer.queueClip(renderer.cameraX + clipX + 20 - 20, renderer.cameraY + clipY + 50 - 60, clipWidth, clipHeight, 1);
            renderer.queueLine(renderer.cameraX + actorX + 20 - 20, renderer.cameraY + actorY + 50, actorSprite, 0, 0);
            renderer.queueLine(renderer.cameraX + shadowX + 20 - 20, renderer.cameraY + shadowY + 50, 149, 0, 0);
            renderer.queueLine(renderer.cameraX + heroX + 20 - 20, renderer.cameraY + heroY + 50, heroSprite, 0, 0);
            if (heroSprite == 136) {
                renderer.queueLine(renderer.cameraX + heroX, renderer.cameraY + heroY, 151, 0, 0);
            }
            renderer.queueClip(renderer.cameraX + clipX + 20, renderer.cameraY + clipY - 50, clipWidth, clipHeight, 2);
            if (tick <= 8) {
                renderer.queueLine(renderer.cameraX + heroX + 10, renderer.cameraY + heroY + 17, 150, 0, 0);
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
        // The outro camera moves right by one screen width, cameraScale*8.
        short cameraRight = (short) (cameraLeft + (cameraScale << 3));
        try {
            renderer.setCamera(cameraRight, cameraTop);
        } catch (Exception exception) {
        }
        setHint(4);
        if (skipped == 0) {
            // The outro has no tick limit and only ends on a skip key. Its frames take 110 ms
            // each.
            while (true) {
                long startTime = System.currentTimeMillis();
                boolean skip = canvas.keyStates[8] | canvas.keyStates[14];
                renderer.clearCommands();
                renderer.queueClip(renderer.cameraX + clipX, renderer.cameraY + clipY + 50 - 60, clipWidth, clipHeight, 1);
                renderer.queueLine(renderer.cameraX + actorOutX, renderer.cameraY + actorY + 50, actorSprite, 0, 0);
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
                    // Ticks 20 to 32 cycle frames 146 to 148 every 4 ticks (148, 146, 147, 148)
                    // while moving 5 pixels per tick.
                    actorSprite = 146 + outroTick / 4 % 3;
                    actorOutX += 5;
                }
                // From tick 32 the message panel is drawn over the scene.
                if (outroTick >= 32) {
                    renderer.queueSetColor(255, 255, 255, 255, 0);
                    renderer.queueSetColor(renderer.cameraX + 30 - 10, renderer.cameraY + 20 + 10, (cameraScale << 3) - 40, (gridHeight << 2) - 20 + 70 + 20, 7);
                    this.drawTextList(messages, lineCount, cameraScale << 2, 90);
                }
                outroTick++;
                renderer.queueSetColor(0, 0, 0, 0, 0);
                renderer.queueSetColor(renderer.cameraX + 0, (short) (gridHeight << 3) - 10, cameraScale << 3, 20, 5);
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
        this.resetState();
        this.clearKeys();
        animPhase = 0;
        lineCount = 10;
        scrollOffset = 0;
        String[] messages = this.loadMessages(8);
        int textTop = 65;
        if (messages.length < lineCount) {
            // Fewer messages than lines are centred, for example 6 of 10 lines gives (4/2)*15 =
            // 30, so text starts at 95.
            textTop += (lineCount - messages.length) / 2 * 15;
        }
        setHint(4);
        // The menu waits for any key or soft key, pacing frames at 55 ms.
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
            if (this.isKeyDown() || this.isSoftKeyDown()) {
                break;
            }
            while (System.currentTimeMillis() - startTime < 55L) {
                Thread.yield();
            }
        }
        this.clearKeys();
        setHint(4);
        this.showStatsScreen();
        // A free high-score slot leads to result 13. Otherwise the menu choice is reset and result
        // 0 is returned.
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
