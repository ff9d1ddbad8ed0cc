/*
 * Tests run in name order on one MIDlet, and the player carries over from each test to the next
 * along level 0. The game starts, the player walks through coins, takes an enemy hit, shoots one
 * enemy and stomps another. The test then pauses to call the collision methods directly, forces
 * countdown prompts onto a spare entity, and finally exits into level 1. Positions are pixels on
 * the map MakeData.level builds, where tile coordinates are multiplied by 8. Player state is an
 * int array whose slots are named only by what the assertions check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game through the intro, playing level 0 and completing it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest extends Phone {
    @BeforeClass
    public static void startPhone() throws Exception {
        start();
        toMainMenu();
    }

    @Test
    public void t05_newGamePlaysIntroThenLevel0() throws Exception {
        newGame();
        assertEquals(0, getInt("currentLevel"));
        waitForText("THE HOUSE");
        // The player falls in from the start point and has landed when y reaches 373; x is 64, the
        // start tile 8 times 8, and slot 4 starts at 3.
        waitFor("landing", () -> player()[1] == 373, 2000);
        assertEquals(64, player()[0]);
        assertEquals(3, player()[4]);
    }

    @Test
    public void t07_playWalkJumpCollectGetHurtShootLookAroundAndStomp() throws Exception {
        // Walking to x 190 passes the coins at tiles 12, 14 and 16 (x 96, 112, 128), whose kind
        // bytes are 0, 1 and 2, so slots 15 to 17 each hold 1. It also passes the goal item at
        // tile 22 (x 176), which slot 19 counts.
        walkTo(190);
        assertEquals("coins of each kind", 1, player()[15]);
        assertEquals(1, player()[16]);
        assertEquals(1, player()[17]);
        waitFor("the goal item's marker", () -> player()[19] == 1, 10000);

        tap(UP);
        // Right after the tap, y must already be below 373, since a smaller y is higher up.
        assertTrue("jumping", player()[1] < 373);
        waitFor("landing", () -> player()[1] == 373, 3000);

        // Walking to x 262 runs into the enemy at tile 34 (x 272). Slot 4 dropping from 3 to 2
        // marks the hit, bit 8 of slot 11 shows the blinking, and bit 16 shows control coming
        // back.
        walkTo(262);
        waitFor("the enemy's hit", () -> player()[4] == 2, 3000);
        assertTrue("blinking", (player()[11] & 8) != 0);
        waitFor("control back", () -> (player()[11] & 16) != 0, 5000);
        // Backing off to x 200 keeps clear of the enemy until the blinking ends; one RIGHT tap
        // then comes before SELECT fires.
        walkTo(200);
        waitFor("the blinking to end", () -> (player()[11] & 8) == 0, 6000);
        tap(RIGHT);
        // Entity 5 is the enemy at tile 34, and its type 21 confirms the index matches the order
        // in MakeData. Field 9 turns nonzero when it dies, and slot 18 counts the kills.
        int[] enemy = ((int[][]) get("enemyStates"))[5];
        assertEquals(21, enemy[0]);
        tap(SELECT);
        waitFor("the shot to kill the enemy", () -> enemy[9] != 0, 3000);
        assertEquals(1, player()[18]);

        int x = player()[0];
        short cameraX = (Short) get(view, "cameraX");
        // Key 0 pauses the game; holding RIGHT must pan cameraX more than 20 pixels while the
        // player's x stays fixed.
        tap('0');
        assertTrue((Boolean) get("paused"));
        holdUntil(RIGHT, "the view to pan", () -> (Short) get(view, "cameraX") > cameraX + 20);
        assertEquals("the player stays", x, player()[0]);
        set("panY", 2000);
        // bottom is the largest cameraY: map rows times 8 minus the view height, which is 1024
        // minus viewHeight for the 128-row maps. A panY of 2000 overshoots it, so the camera must
        // clamp at exactly bottom.
        int bottom = (Integer) get(view, "mapHeightTiles") * 8 - (Integer) get(view, "viewHeight");
        waitFor("the view to reach the bottom row", () -> (Short) get(view, "cameraY") == bottom, 3000);
        tap('0');
        assertTrue(!(Boolean) get("paused"));

        short cameraY = (Short) get(view, "cameraY");
        // After unpausing, holding DOWN lowers the view by more than 20 pixels, and releasing it
        // must bring cameraY back to its exact earlier value.
        holdUntil(DOWN, "the view to look down", () -> (Short) get(view, "cameraY") > cameraY + 20);
        waitFor("the view to come back", () -> (Short) get(view, "cameraY") == cameraY, 3000);

        // Entity 6 is the enemy MakeData places at tile 42, row 45, above the ground.
        int[] above = ((int[][]) get("enemyStates"))[6];
        assertEquals(21, above[0]);
        // RIGHT held until x 225 gives a run-up, then UP jumps onto the enemy. Both keys are
        // released in finally, so a timeout does not leave them held for the tests that follow.
        press(RIGHT);
        waitFor("a run-up", () -> player()[0] >= 225, 3000);
        press(UP);
        try {
            waitFor("the stomp", () -> above[9] != 0, 3000);
        } finally {
            release(UP);
            release(RIGHT);
        }
        assertEquals(2, player()[18]);
        // Slot 4 is still 2, so landing on the enemy from above costs nothing, unlike the side
        // contact at tile 34.
        assertEquals("not hurt", 2, player()[4]);
    }

    /** Read while the pause menu holds the level still; the platform is in view at x 330. */
    @Test
    public void t07b_collisionAgainstTilesAndPlatforms() throws Exception {
        // At x 330 the platform at tile 50 (x 400) is in view, and the pause menu at result 1
        // freezes the level so the calls read state that does not change.
        walkTo(330);
        tap(SOFT_RIGHT);
        waitForResult(1);
        // The last argument picks the edge tested; 6 means tiles only, without platforms. A
        // positive result is the gap to solid and a negative one the overlap: y 363 gives 373
        // minus 363, which is 10, and y 376 gives negative 3.
        int top = 0, bottom = 5, tilesOnly = 6;
        assertEquals("on the ground", 0, call("collisionDistance", 0, 330, 373, top));
        assertEquals("in the air", 10, call("collisionDistance", 0, 330, 363, top));
        assertEquals("sunk into the ground", -3, call("collisionDistance", 0, 330, 376, top));
        assertEquals("inside the wall", -15, call("collisionDistance", 0, 8, 300, top));
        // Pixel (36, 392) lies in column 4, row 49, a spike tile, and gives profile 51. Outside
        // the map, a column below 0 or the column at x 1360 (170 times 8) counts as solid (8),
        // while a row above the top counts as open (128).
        assertEquals("spikes", 51, call("tileCost", 36, 392));
        assertEquals("left of the map is solid", 8, call("tileCost", -1, 100));
        assertEquals("right of the map is solid", 8, call("tileCost", 170 * 8, 100));
        assertEquals("above the map is open", 128, call("tileCost", 100, -1));
        // The platform's top at x 410 is y 329; without it, tilesOnly returns 16 where the
        // platform gave 9.
        assertEquals("on the platform", 0, call("collisionDistance", 0, 410, 329, top));
        assertEquals("above the platform", 9, call("collisionDistance", 0, 410, 320, top));
        assertEquals("beside the platform", 12, call("collisionDistance", 0, 380, 329, top));
        assertEquals("tiles only", 16, call("collisionDistance", 0, 410, 320, tilesOnly));
        assertEquals("head under the platform", -4, call("collisionDistance", 0, 410, 356, bottom));
        // SELECT on the pause menu's first entry continues the level (result 17).
        tap(SELECT);
        waitForResult(17);
    }

    /** A dead enemy in view is turned into a countdown sprite; each prompt waits for its own key. */
    @Test
    public void t07c_countdownPromptsWaitForTheirKeys() throws Exception {
        // Entity 5, killed by the shot in t07, is reused. It becomes type 34 at the player's
        // position, field 5 holds the prompt number and field 7 is cleared, and holding the paired
        // key must raise field 7. The clone is copied back in finally, so later tests see the
        // entity as it was.
        int[] sprite = ((int[][]) get("enemyStates"))[5];
        int[] saved = sprite.clone();
        int[][] prompts = {{3, DOWN}, {1, RIGHT}, {4, SELECT}};
        try {
            for (int[] prompt : prompts) {
                sprite[2] = player()[0];
                sprite[3] = player()[1];
                sprite[5] = prompt[0];
                sprite[7] = 0;
                sprite[0] = 34;
                holdUntil(prompt[1], "the prompt " + prompt[0], () -> sprite[7] > 0);
            }
        } finally {
            System.arraycopy(saved, 0, sprite, 0, saved.length);
        }
    }

    @Test
    public void t08_exitSignWithAllGoalItemsEndsLevelTalliesAndStartsNext() throws Exception {
        // completeLevel takes the second goal item at tile 80 (x 640) and walks into the exit sign
        // at tile 90 (x 720); the tally must count up to 75 before the level-done text.
        completeLevel();
        waitForResult(18);
        waitFor("the tally to count", () -> screenText().contains(": 75"), 10000);
        tap(SELECT);
        waitForText("THE HOUSE IS DONE.");
        assertEquals(75, player()[8]);
        tap(SELECT);
        waitFor("level 1", () -> getInt("currentLevel") == 1 && result() == 17, 10000);
        waitForText("THE GARDEN");
        // Starting level 1 saves progress 1 to GAR. The record reads progress, then ~, the music
        // flag, !, scrollX and @, the layout SelectLevelTest checks through loadSettings.
        assertEquals("1~0!10@", new String(record("GAR")));
        assertEquals(75, player()[8]);
    }
}
