/*
 * Tests run in name order on one shared MIDlet, and each continues from the state the previous one
 * left. t09a walks past the checkpoint and reads the savedata record. t09b dies on the spikes and
 * calls loadGame directly. t09c retries from the game-over screen and finishes level 0, and t09d
 * carries on into level 1 to die and quit. The static savedX carries the x from the first test
 * into the next two, so none of these tests can run alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The checkpoint's save record, dying, and the game-over screen's two ways on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheckpointTest extends Phone {
    /**
     * The x read from the savedata record in t09a; t09b and t09c compare the restored player x
     * against it.
     */
    static int savedX;

    /**
     * Boots one phone for the whole class, through the main menu into a running level 0; nothing
     * restarts between tests.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        start();
        toMainMenu();
        newGame();
    }

    /** The spikes left of the start end the player; the game-over screen follows. */
    static void dieOnSpikes() throws Exception {
        // Holding LEFT from the start at tile 8 walks into the hazard tiles MakeData puts at
        // columns 4 and 5 of row 49; the hold ends once slot 4 of the player state reaches 0.
        holdUntil(LEFT, "the spikes", () -> player()[4] == 0);
        // Result 6 is awaited first, then the retry prompt, so the game-over screen is known to be
        // drawn and not only switched to.
        waitForResult(6);
        waitForText("LEFT KEY: RETRY");
    }

    @Test
    public void t09a_checkpointWritesSaveRecord() throws Exception {
        // Walking right to x 140 crosses the checkpoint, and its message must show before the
        // record is read.
        walkTo(140);
        waitForText("CHECKPOINT");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("savedata")));
        // The record is three big-endian ints: level, x, then y, where 373 is the y the player
        // stands at on the ground.
        assertEquals("level", 0, in.readInt());
        savedX = in.readInt();
        // The saved x depends on which frame touched the checkpoint while walking, so only the
        // window 125 to 143 is required.
        assertTrue(savedX > 124 && savedX < 144);
        assertEquals(373, in.readInt());
    }

    @Test
    public void t09b_saveRecordIsReadBackOnlyOnItsOwnLevel() throws Exception {
        // Dying first leaves the game-over screen up for t09c to continue from.
        dieOnSpikes();
        // Both x and slot 15 are overwritten so that loadGame must visibly restore them: x to
        // savedX and slot 15 to 1, the coin taken before the checkpoint.
        player()[0] = 999;
        player()[15] = 0;
        call("loadGame");
        assertEquals(savedX, player()[0]);
        assertEquals(1, player()[15]);
        set("currentLevel", 1);
        // With currentLevel forced to 1, the same level-0 record must leave x at 999; currentLevel
        // is set back to 0 afterwards so the retry reloads level 0.
        player()[0] = 999;
        call("loadGame");
        assertEquals("a save of another level is ignored", 999, player()[0]);
        set("currentLevel", 0);
    }

    @Test
    public void t09c_leftSoftKeyAfterDeathRestartsAtCheckpointAndLevelCanBeFinished() throws Exception {
        // The left soft key retries, and the wait needs result 17, slot 4 back at 3 and a few
        // frames ticked before x is read.
        tap(SOFT_LEFT);
        waitFor("the level again", () -> result() == 17 && player()[4] == 3 && getInt("frameTick") > 2, 15000);
        assertEquals(savedX, player()[0]);
        int[][] entities = (int[][]) get("enemyStates");
        // Entities 0 to 2 are the coins at tiles 12, 14 and 16; field 6 staying 1 shows they are
        // still taken after the restart.
        for (int coin = 0; coin < 3; coin++) {
            assertEquals("taken before the checkpoint", 1, entities[coin][6]);
        }
        assertEquals(1, player()[15]);
        // From the checkpoint, completeLevel collects the goal items and reaches the exit sign,
        // which leads to result 18.
        completeLevel();
        waitForResult(18);
    }

    @Test
    public void t09d_rightSoftKeyAfterDeathGoesToTally() throws Exception {
        // Continuing from result 18, SELECT passes to the level-done text and SELECT again loads
        // level 1.
        tap(SELECT);
        waitForText("THE HOUSE IS DONE.");
        tap(SELECT);
        waitFor("level 1", () -> getInt("currentLevel") == 1 && result() == 17 && getInt("frameTick") > 2, 10000);
        dieOnSpikes();
        // The right soft key on the game-over screen skips the retry and goes to the tally; slot
        // 8, the score, is 35 when name entry (result 13) opens.
        tap(SOFT_RIGHT);
        waitFor("the tally", () -> screenText().contains("BONUS"), 10000);
        tap(SELECT);
        waitForResult(13);
        assertEquals(35, player()[8]);
    }
}
