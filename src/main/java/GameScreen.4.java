import java.util.Random;

public class GameScreen {
	/**
	 * Both animFrames and projectiles are walked up to this count, so each needs at least 16 rows.
	 */
	private static final int ACTIVE_SPRITE_CAPACITY = 16;

	/** Horizontal offset at which the goal marker comes to rest */
	private static final int GOAL_CAPTURE_INT_X = 78;

	public static int width;
	public static int height;
	private static int cameraScale = 32;
	private int frameTick = 0;
	private static int[][] animFrames;
	private static int aFP;
	private static int[][] projectiles;
	private static int[] playerState;
	private static int difficulty;
	public static LevelView renderer;
	private static Random random;
	public static int currentLevel;
	private int cursor = 0, anchorY = 0;
	private boolean active;
	boolean canJump = false;
	private boolean active2 = false;
	int ballX = 0;
	private static int universal_pointer = 0;
	static short[] heroLevels = { 0, 0, 0, 0 };
	static String titleText = "";

	private void updateSprites() {
		for (int m = 0; m < ACTIVE_SPRITE_CAPACITY; m++) {
			int[] projData = animFrames[m];
			int kind = projData[0];

			if (kind == 0)
				continue;
			// This is tested at the position before this frame's move, and only kinds 3, 6 and 7
			// use it. Positions and speeds here are 8.8 fixed point, hence >> 8 for pixels.
			boolean killed = collisionDistance(frameTick, projData[2] >> 8, projData[3] >> 8, 5) < 0;
			switch (kind) {
			case 1:
				// Kind 1 ends on solid ground 15 pixels below its centre, or once it is more than
				// 16 pixels past either view edge. The right edge is cameraX + (width << 3).
				if (collisionDistance(frameTick, projData[2] >> 8, (projData[3] >> 8) + 15, 5) < 0) {
					queueEffect(20, 0, projData[2] >> 8, projData[3] >> 8);
					releaseEvent(m);
					break;
				}
				if (projData[2] >> 8 > (renderer.cameraX + (width << 3) + 16)
						|| projData[2] >> 8 < (renderer.cameraX - 16)) {
					releaseEvent(m);
					break;
				}
				projData[5] += 32;
				projData[2] += projData[4];
				projData[3] += projData[5];
				// The flip alternates every 2 frames.
				renderer.queueLine(projData[2] >> 8, projData[3] >> 8, 162, 0, ((frameTick >> 1) & 1) == 0 ? 4 : 0);
				break;
			case 3:
			case 6:
			case 7: {
				boolean hitPlayer = false;
				int dx = (projData[2] >> 8) - playerState[0];
				int playerDeathZone = (projData[3] >> 8) - playerState[1];
				// Contact only counts while playerState[4] is positive. The box reaches 24 pixels
				// to each side, from 4 above to 24 below the player reference.
				if (playerState[4] > 0 && dx > -24 && dx < 24 && playerDeathZone > -4 && playerDeathZone < 24) {
					triggerJump(frameTick, dx < 0);
					killed = true;
					hitPlayer = true;
				}

				if (killed) {
					if (kind == 6)
						queueEffect(2, 0, projData[2] >> 8, projData[3] >> 0);
					else if (kind == 7 && !hitPlayer)
						queueEffect(4, projData[1], projData[2] >> 8, projData[3] >> 0);
					else if (kind == 7)
						queueEffect(5, projData[1], projData[2] >> 8, projData[3] >> 0);
					else
						queueEffect(2, 0, projData[2] >> 8, projData[3] >> 8);
					releaseEvent(m);
					break;
				}
				// Kind 7 gains 128 per frame of gravity and kind 6 gains 64. Kind 3 keeps its
				// speed and never moves sideways.
				if (kind == 7)
					projData[5] += 128;
				else if (kind == 6)
					projData[5] += 64;
				if (kind != 3) {
					projData[2] += projData[4];
				}
				projData[3] += projData[5];
				if (kind == 7) {
					renderer.queueLine(projData[2] >> 8, (projData[3] >> 8) - 6, 0x68, 0,
							projData[1] == 0 ? 4 : 0);
				} else if (kind == 6)
					renderer.queueLine(projData[2] >> 8, projData[3] >> 8, 0x30 + ((frameTick >> 1) & 1), 0, 0);
				else
					renderer.queueLine(projData[2] >> 8, projData[3] >> 8, 0x7c, 0, 0);
				break;
			}
			case 5: {
				int dx = (projData[2] >> 8) - playerState[0];
				int playerDeathZone = (projData[3] >> 8) - playerState[1];
				if (playerState[4] > 0 && dx > -12 && dx < 12 && playerDeathZone > -4 && playerDeathZone < 40) {
					triggerJump(frameTick, dx < 0);
					queueEffect(2, 0, projData[2] >> 8, projData[3] >> 8);
					releaseEvent(m);
					break;
				}
				// The probe runs only while its offset is below projData[5] + 96, so a sprite
				// rising at 96 or faster per frame never tests for ground and cannot bounce. At a
				// speed of 300 it tests offsets 0, 96, 192, 288 and 384.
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
					// Each landing increments projData[6] and relaunches lower: -1540, -1240,
					// -940, -640 and -340 for landings one to five, then -140 from the sixth on.
					// On this frame the position advances here and again below.
					projData[5] = -1840 + (++projData[6] < 6 ? projData[6] * 300 : 1700);
					projData[2] += projData[4];
					projData[3] += projData[5];

					int drx = tileCost(projData[2] >> 8,
							(projData[3] + projData[5]) >> 8) >> 4;
					int yy = (projData[3] >> 8) & 7;

					int tile = tileIndex(projData[2] >> 8,
							(projData[3] + projData[5]) >> 8);

					// Landing on any tile other than 0, 1 or 2 ends the sprite.
					if (tile != 0 && tile != 1 && tile != 2) {
						queueEffect(2, 0, projData[2] >> 8, projData[3] >> 8);
						releaseEvent(m);
					}
				} else {
					projData[5] += 96;
				}

				projData[2] += projData[4];
				projData[3] += projData[5];
				renderer.queueLine(projData[2] >> 8, (projData[3] >> 8) - 6, 77, 0, 0);

				int face = 78, offset;
				// Even bounce counts use image 78 and odd counts 79. The offset cycles 0 to 3 when
				// moving right and 3 to 0 when moving left.
				if (projData[6] % 2 == 0) {
					offset = Math.abs(((projData[6] - (projData[4] > 0 ? 1 : 0)) / 2) % 4 - (projData[4] > 0 ? 0 : 3));
				}
				else
				{
					face = 79;
					offset = Math.abs(((projData[6]) / 2) % 4 - (projData[4] > 0 ? 0 : 3));
				}
				renderer.queueLine(projData[2] >> 8, (projData[3] >> 8) - 6, face, 0, offset);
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
				// Kind 2 keeps x in pixels and y in 8.8. Over its 6-frame life it shows three
				// images, 2 frames each.
				renderer.queueLine(projData[2], projData[3] >> 8, 0x2e + (projData[1] >> 1), 0, (0));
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
				// difficulty << 11 is difficulty * 8 pixels in 8.8 units. Kinds 8 and 11 fall 32
				// pixels further before they are released.
				if (projData[3] > (difficulty << 11)) {
					releaseSprite(m);
					break;
				}
				renderer.queueLine(projData[2] >> 8, projData[3] >> 8, 0x79, 0, projData[4] == 0 ? 4 : 0);
				break;
			case 8:
				projData[5] += 60;
				projData[3] += projData[5];
				if (projData[3] > ((difficulty + 4) << 11)) {
					releaseSprite(m);
					break;
				}
				renderer.queueLine(projData[2] >> 8, projData[3] >> 8, 0x56, 0, (frameTick & 4) == 0 ? 4 : 0);
				break;
			case 9:
			case 10:
				if (projData[1] >= 12) {
					releaseSprite(m);
					break;
				}
				// Over 12 frames this shows images 169 to 171, 4 frames each.
				queueBlock(projData[2] >> 8, (projData[3] >> 8) - 4, 169 + (projData[1] / 4),
						(frameTick & 2) == 0 ? 4 : 0);
				break;
			case 11: {
				// Damped fall: v becomes (v + 80) * 31 / 32. From 0 that gives 77, and it levels
				// off at 2480, just under 10 pixels per frame.
				projData[5] = ((projData[5] + 80) * 31) >> 5;
				projData[3] += projData[5];
				if (projData[3] > ((difficulty + 4) << 11)) {
					releaseSprite(m);
					break;
				}

				if ((projData[3] >> 8) >= (renderer.cameraY + ((height - 3) << 3))) {
					queueBlock(projData[2] >> 8, projData[3] >> 8, 0xa8, projData[4] == 0 ? 4 : 0);
					break;
				}
				queueBlock(projData[2] >> 8, projData[3] >> 8, 0xa6 + ((frameTick >> 1) & 1), projData[4] == 0 ? 4 : 0);
				break;
			}
			case 12:
				projData[5] += 60;
				projData[3] += projData[5];
				if (projData[3] > (difficulty << 11)) {
					releaseSprite(m);
					break;
				}
				renderer.queueLine(projData[2] >> 8, projData[3] >> 8, 0x71, 0, (projData[4] == 0) ? 4 : 0);
				break;
			case 14:
				// Drift per frame is (nextInt() & 0x7f) - 64, which spans -64 to 63; kind 15 spans
				// -16 to 15 and kind 16 spans -8 to 7. These end on touching solid ground or on
				// dropping 32 pixels below the view.
				projData[4] += (random.nextInt() & 0x7f) - 64;
				projData[5] += 16;
				projData[2] += projData[4];
				projData[3] += projData[5];
				if (collisionDistance(frameTick, projData[2] >> 8, projData[3] >> 8, 1) >= 0
						&& (projData[3] >> 8) <= (renderer.cameraY + (height * 8) + 32)) {
					renderer.queueLine(projData[2] >> 8, projData[3] >> 8, 0x7d + (((frameTick + m) >> 2) & 1), 0,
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
						&& (projData[3] >> 8) <= (renderer.cameraY + (height * 8) + 32)) {
					renderer.queueLine(projData[2] >> 8, projData[3] >> 8, 0x36 + (((frameTick + m) >> 2) & 1), 0,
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
						&& (projData[3] >> 8) <= (renderer.cameraY + (height * 8) + 32)) {
					renderer.queueLine(projData[2] >> 8, projData[3] >> 8, 0x32 + (((frameTick + m) >> 2) & 1), 0,
							((((frameTick + m) >> 2) & 3) == 2) ? 4 : 0);
					renderer.queueLine((projData[2] >> 8) - 1, projData[3] >> 8, 0x36 + (((frameTick + m) >> 2) & 1), 0,
							((((frameTick + m) >> 2) & 3) == 2) ? 4 : 0);
					renderer.queueLine((projData[2] >> 8) - 7, (projData[3] >> 8) + 4, 0x36 + (((frameTick + m) >> 2) & 1), 0,
							((((frameTick + m) >> 2) & 3) == 2) ? 4 : 0);
					renderer.queueLine((projData[2] >> 8) + 1, (projData[3] >> 8) + 5, 0x36 + (((frameTick + m) >> 2) & 1), 0,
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
						&& (projData[3] >> 8) <= (renderer.cameraY + (height * 8) + 32)) {
					renderer.queueLine(projData[2] >> 8, projData[3] >> 8, 0x75 + (((frameTick + m) >> 2) & 1), 0,
							((((frameTick + m) >> 2) & 3) == 2) ? 4 : 0);
				} else
					releaseSprite(m);
				break;
			case 20:
				if (projData[1] >= 12) {
					releaseSprite(m);
					break;
				}
				// Kind 20 keeps both coordinates in pixels. Over 12 frames it shows images 163 to
				// 165, 4 frames each.
				renderer.queueLine(projData[2], projData[3], 163 + ((projData[1] >> 2) & 3), 0, 0);
				break;
			case 21:
				// It accelerates upward and lasts 15 frames.
				projData[5] -= 200;
				projData[3] += projData[5];
				if (projData[1] >= 15) {
					releaseSprite(m);
					break;
				}
				queueBlock(projData[2] >> 8, projData[3] >> 8, 173, 0);
				break;
			case 22: // floating score number
				// Coordinates are world pixels, drawn relative to the camera. projData[4] is an
				// 8.8 vertical speed that drops by 50 each frame, and the number shows for 30
				// frames.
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
			// This advances for every slot, empty ones too. The lifetimes above count from
			// whatever projData[1] holds when an entry starts.
			projData[1]++;
		}
	}

	private void updateMarker() {
		cameraScale++;
		// The marker slides to y 18 at 4 per frame, then by 1: from 30 it goes 26, 22, 21, 20, 19,
		// 18. The cursor approaches GOAL_CAPTURE_INT_X the same way at 8, then 1.
		if (anchorY - 4 > 18)
			anchorY -= 4;
		else if (anchorY > 18)
			anchorY -= 1;
		else
			anchorY = 18;
		if (GOAL_CAPTURE_INT_X > cursor + 8)
			cursor += 8;
		else if (GOAL_CAPTURE_INT_X > cursor)
			cursor++;
		else if (GOAL_CAPTURE_INT_X < cursor - 8)
			cursor -= 8;
		else if (GOAL_CAPTURE_INT_X < cursor)
			cursor--;
		// Once both targets are reached, active is cleared, playerState[19] goes up by one, and
		// the marker is not drawn that frame. cameraScale serves as a blink counter that flips
		// every 2 frames.
		if (anchorY <= 18 && GOAL_CAPTURE_INT_X == cursor) {
			active = false;
			playerState[19]++;
		}
		// marker
		else
			renderer.queueLine(renderer.cameraX + cursor, renderer.cameraY + anchorY, 16, 0,
					((cameraScale >> 1) % 2) > 0 ? 0 : 4);
	}

	private void checkHitSprites(int[] data) {
		int[] projData = data;
		int sx1 = projData[2], sx2 = projData[2];
		int sy1 = projData[3], sy2 = projData[3];

		switch (projData[0]) {
		case 2:
			// A skipped state leaves sx1 == sx2, so the strict comparisons below never match and
			// that state cannot be hit.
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
			int[] colData = animFrames[m];
			if (colData[0] != 1)
				continue;
			// Only kind 1 entries are tested, at a point 4 pixels below their centre. The first
			// match consumes that entry and ends the scan, so one call removes at most one.
			int mx = colData[2] >> 8, my = (colData[3] >> 8) + 4;
			if (mx > sx1 && mx < sx2 && my > sy1 && my < sy2) {
				// The boss and walker updates read canJump as their killed flag.
				canJump = true;
				if (data[0] == 20 || data[0] == 21 || data[0] == 2
						|| data[0] == 31 || data[0] == 24 || data[0] == 12) {
					playerState[18]++;
				} else if (data[0] == 13 && data[10] == 0) {
					playerState[18]++;
				}
				queueEffect(20, 0, colData[2] >> 8, colData[3] >> 8);
				releaseEvent(m);
				return;
			}
		}
	}

	private void updateBossSprite(int[] data, int m) {
		int flagC = 0;
		int flagV = 0;
		renderer.queueSetColor(255, 0, 0, 0, 0);
		renderer.queueSetColor(data[2] + (data[5] >> 1) + 2, data[3] + (renderer.spriteData[120][1] >> 1),
				data[2] + (data[5] >> 1) + 2, data[3] + (renderer.spriteData[120][1] >> 1) + 54 - 8 + 32, 1);
		renderer.queueLine((data[2] + (data[5] >> 1)), (data[3] + (renderer.spriteData[120][1] >> 1)), 0x80, 0, 0);
		renderer.queueLine((data[2] + (data[5] >> 1)), (data[3] + (renderer.spriteData[127][1] >> 1)) + 54 - 4 + 32, 0x7f, 0, 0);
		// data[9] is enemy state : 0 idle; 1 and 2 chasing; 3 dash
		// attacking; 4 dead
		if (data[9] == 4) // dead
			return;
		switch (data[9]) {
		case 0: { // hasn't noticed player yet
			renderer.queueLine(data[2] + data[7], data[3] + data[8], 0x77, 0, data[10] < 1 ? 4 : 0);
			int dx = data[2] + data[7] - playerState[0];
			int dy = data[3] + data[8] - playerState[1];
			// The boss notices the player within 110 pixels on both axes.
			if (playerState[4] > 0 && dx > -110 && dx < 110 && dy > -110 && dy < 110) {
				data[9] = 1;
			}
			break;
		}
		case 1:
		case 2: // chasing player
			if (playerState[4] > 0) {
				int dx = data[2] + data[7] - playerState[0]; // just for vomit
																// attack
				int dy = data[3] + data[8] - playerState[1];
				// data[4] cycles 0 to 10, so this attack fires at most once per 11 frames. It
				// needs the player within 30 pixels sideways and 6 to 98 pixels below.
				if (dx > -30 && dx < 30 && dy > -98 && dy < -6 && data[4] == 10) {
					spawnProjectile(3, 0, (data[2] + data[7]) << 8,
							(data[3] + data[8]) << 8, data[2], (data[3] + 9*256));
				}
			}
			renderer.queueLine(data[2] + data[7], data[3] + data[8], 0x78 + ((frameTick >> 2) % 3), 0,
					data[10] < 1 ? 4 : 0);
			if (++data[4] >= 11)
				data[4] = 0;
			// State 1 becomes 2 when data[7] drops below half of data[5] or data[8] goes negative.
			// State 2 starts the dash when data[7] < 0 or data[8] passes data[6]. The dash heads
			// right until data[7] passes data[5].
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
			// With a step of 30 this settles where v = 15v/16 + 30, at 480. Then (480 + 128) >> 8
			// moves 2 pixels per frame, and -480 moves -2. The +128 rounds the 8.8 value to
			// nearest.
			data[11] = ((data[11] * 15) >> 4) + (data[10] < 1 ? -30 : 30); // acceleration
																			// smoother
			data[7] = data[7] + ((data[11] + 128) >> 8); // actual horizontal
															// motion
			data[12] = ((data[12] * 15) >> 4) + ((data[9] == 2) ? 20 : -20);
			data[8] = data[8] + ((data[12] + 128) >> 8); // actual vertical
															// motion
			break;
		case 3: // dash attack
			renderer.queueLine(data[2] + data[7], data[3] + data[8], 0x78 + (((frameTick) >> 2) % 3), 0,
					data[10] < 1 ? 4 : 0);
			if (data[7] > data[5]) {
				data[10] = 0;
				data[9] = 1;
			}
			// A step of 70 settles at 1120, which moves 4 pixels per frame either way.
			data[11] = ((data[11] * 15) >> 4) + (data[10] < 1 ? -70 : 70); // dash
																			// acceleration
																			// smoother
			data[7] = data[7] + ((data[11] + 128) >> 8); // actual horizontal
															// motion
			break;
		default: // default: nothing
		}
		int dx = data[2] + data[7] - playerState[0];
		int dy = data[3] + data[8] - playerState[1];
		// The contact box is 16 pixels to each side. With dy over 24 and playerState[3] positive
		// the contact kills the boss; otherwise triggerJump gets the side.
		if (playerState[4] > 0 && dx > -16 && dx < 16 && dy > -34 && dy < 30) {
			if (dy > 24 && playerState[3] > 0) {
				canJump = true;
				playerState[11] |= 0x20;
				playerState[18]++;
			} else
				triggerJump(frameTick, dx < 0);
		}
		// Setting data[9] to 4 makes later calls return early, so the death effects run once. Kind
		// 22 takes pixel coordinates and the others 8.8 values. Each burst piece gets x speed -256
		// to 255 and y speed -256 to -511.
		if (canJump) {
			data[9] = 4; // dead
			queueParticle(22, 0, data[2] + data[7], data[3] + data[8], 0, 20);
			queueParticle(7, 0, (data[2] + data[7]) << 8,
					(data[3] + data[8]) << 8, data[10], -320);
			for (int k = 0; k < 3; k++) {
				queueParticle(14, 0, (data[2] + data[7]) << 8,
						(data[3] + data[8]) << 8, (random.nextInt() & 0x1ff) - 256,
						-256 - (random.nextInt() & 0xff));
			}
		}
	}

	private void updateWalkerSprite(int[] data, int m) {
		if (data[9] == 4) // dead
			return;
		int flagC = 0;
		int flagV = 0;
		switch (data[9]) {
		case 0: { // hasn't noticed player yet
			// The alternate image shows on frames 11 to 14 of every 100.
			renderer.queueLine(data[2] + data[7], data[3] + data[8], 0x6e + ((frameTick % 100 > 10 && frameTick % 100 < 15) ? 1 : 0),
					0, data[10] < 1 ? 4 : 0);
			int dx = data[2] + data[7] - playerState[0];
			int dy = data[3] + data[8] - playerState[1];
			// The walker notices the player within 100 pixels sideways and 80 vertically.
			if (playerState[4] > 0 && dx > -100 && dx < 100 && dy > -80 && dy < 80) {
				data[9] = 1;
			}
			break;
		}
		case 1:
		case 2: // chasing player
			renderer.queueLine(data[2] + data[7], data[3] + data[8], 0x70 + (((frameTick) >> 2) % 3), 0,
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
			// Same smoothing as the boss: it settles at 480, about 2 pixels per frame.
			data[11] = ((data[11] * 15) >> 4) + (data[10] < 1 ? -30 : 30); // acceleration
																			// smoother
			data[7] = data[7] + ((data[11] + 128) >> 8); // actual horizontal
															// motion
			data[12] = ((data[12] * 15) >> 4) + ((data[9] == 2) ? 20 : -20);
			data[8] = data[8] + ((data[12] + 128) >> 8); // actual vertical
															// motion
			break;
		case 3: // dash attack
			renderer.queueLine(data[2] + data[7], data[3] + data[8], 0x70 + (((frameTick) >> 2) % 3), 0,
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
		int dx = data[2] + data[7] - playerState[0];
		int dy = data[3] + data[8] - playerState[1];
		// The walker box is 32 pixels to each side, from 19 above to 30 below.
		if (playerState[4] > 0 && dx > -32 && dx < 32 && dy > -19 && dy < 30) {
			if (dy > 24 && playerState[3] > 0) { // player lands on top of walker
				canJump = true;
				playerState[11] |= 0x20;
				playerState[18]++;
			} else {
				triggerJump(frameTick, dx < 0);
			}
		}
		if (canJump) {
			data[9] = 4; // dead
			queueParticle(22, 0, data[2] + data[7], data[3] + data[8], 0, 20);
			queueParticle(12, 0, (data[2] + data[7]) << 8,
					(data[3] + data[8]) << 8, data[10], -320);
			for (int k = 0; k < 3; k++) {
				queueParticle(17, 0, (data[2] + data[7]) << 8,
						(data[3] + data[8]) << 8, (random.nextInt() & 0x1ff) - 256,
						-256 - (random.nextInt() & 0xff));
			}
		}
	}

}
