/*
 * Shares one level-0 game, started and walked to x 120 in startPhone, across tests run in name
 * order. The tests pause and continue, toggle music from the pause menu, and end the game from the
 * pause help, which leads through the tally to name entry. The last tests enter a name and then
 * call the high-score insertion methods directly on the game's arrays. pause() is the shared step:
 * the right soft key opens the pause menu at result 1. Name entry in t11a only works because t10c
 * left the game there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu in a level, ending the game from its help, and the high-score name entry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends Phone {
    @BeforeClass
    public static void startPhone() throws Exception {
        start();
        toMainMenu();
        newGame();
        // x 120 passes the coins at tiles 12 and 14 (x 96 and 112), and the game then runs on for
        // a second before any test reads x.
        walkTo(120);
        Thread.sleep(1000);
    }

    static void pause() throws Exception {
        tap(SOFT_RIGHT);
        waitForResult(1);
        waitForText("CONTINUE");
    }

    @Test
    public void t10a_continueResumesWherePlayerWas() throws Exception {
        // Continue must bring back the same x, with loadPending at 0 once the reload is done, and
        // coin entity 0 must keep its taken flag in field 6.
        int x = player()[0];
        pause();
        tap(SELECT);
        waitFor("the level", () -> result() == 17 && getInt("loadPending") == 0, 10000);
        assertEquals(x, player()[0]);
        assertEquals("the coins stay taken", 1, player()[15]);
        assertEquals(1, ((int[][]) get("enemyStates"))[0][6]);
    }

    @Test
    public void t10b_musicToggleFlipsAndIsSaved() throws Exception {
        // toMainMenu turned music off, so the second pause entry reads MUSIC OFF until SELECT sets
        // soundOn to 1 and saves GAR as 0~1!10@.
        pause();
        tap(RIGHT);
        waitForText("MUSIC OFF");
        tap(SELECT);
        assertEquals(1, getInt("soundOn"));
        assertEquals("0~1!10@", new String(record("GAR")));
        waitForText("MUSIC ON");
    }

    @Test
    public void t10c_helpScrollsAndItsLeftSoftKeyEndsTheGame() throws Exception {
        // The pause menu is still on MUSIC from t10b, so one RIGHT reaches HELP (result 5); six
        // DOWN taps stop scrollOffset at 4.
        tap(RIGHT);
        tap(SELECT);
        waitForResult(5);
        waitForText("ARROWS: WALK");
        for (int k = 0; k < 6; k++) tap(DOWN);
        assertEquals(4, getInt("scrollOffset"));
        waitFor("the help to scroll", () -> !screenText().contains("ARROWS: WALK"), 5000);
        tap(SOFT_RIGHT);
        waitForResult(1);
        // Back in the pause menu the cursor is on its first entry again, so HELP now needs two
        // RIGHT taps; the help's left soft key ends the game through the tally into name entry
        // (result 13).
        tap(RIGHT);
        tap(RIGHT);
        tap(SELECT);
        waitForResult(5);
        tap(SOFT_LEFT);
        waitFor("the tally", () -> screenText().contains("BONUS"), 10000);
        tap(SELECT);
        waitForResult(13);
    }

    @Test
    public void t11a_nameEntryTakesMultiTapLettersDeletesAndSaves() throws Exception {
        waitForText("ENTER YOUR NAME");
        // Two presses of 2 step the letter from A to B, and the message turning to B shows the
        // letter was taken. 4 then starts G, the right soft key deletes it to a blank, and 9 gives
        // W.
        tap('2');
        tap('2');
        assertEquals('B', get("cursorChar"));
        waitFor("the letter to be taken", () -> "B".equals(get("message")), 4000);
        tap('4');
        assertEquals('G', get("cursorChar"));
        tap(SOFT_RIGHT);
        assertEquals(' ', get("cursorChar"));
        tap('9');
        assertEquals('W', get("cursorChar"));
        // The left soft key saves: result 16 shows the table with BW, and the scores record starts
        // with BW and this run's score of 35.
        tap(SOFT_LEFT);
        waitForResult(16);
        waitForText("BW");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("scores")));
        assertEquals("BW", in.readUTF());
        assertEquals(35, in.readShort());
    }

    @Test
    public void t11b_highScoreInsertionRules() throws Exception {
        // These arrays are the game's own and are overwritten in place. findHighScoreSlot reads
        // the score from slot 8 and returns 0 when there is no place, both for a score of 0 and
        // for one that only ties the lowest. For 40 it returns 1 and has already moved 30 and 20
        // down a place, so 30 appears twice.
        String[] names = (String[]) get("highScoreNames");
        short[] scores = (short[]) get("highScores");
        String[] before = {"A", "B", "C", "D"};
        System.arraycopy(before, 0, names, 0, 4);
        System.arraycopy(new short[] {50, 30, 20, 10}, 0, scores, 0, 4);
        player()[8] = 0;
        assertEquals("a zero score never enters", (byte) 0, call("findHighScoreSlot"));
        player()[8] = 10;
        assertEquals("a tie does not displace", (byte) 0, call("findHighScoreSlot"));
        player()[8] = 40;
        assertEquals((byte) 1, call("findHighScoreSlot"));
        assertArrayEquals(new short[] {50, 30, 30, 20}, scores);
        // setHighScoreName fills the opened place with NEW and the score 40, shifts the names down
        // and saves, so the record's second entry reads NEW.
        call("setHighScoreName", "NEW");
        assertArrayEquals(new String[] {"A", "NEW", "B", "C"}, names);
        assertArrayEquals(new short[] {50, 40, 30, 20}, scores);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("scores")));
        in.readUTF();
        in.readShort();
        assertEquals("NEW", in.readUTF());
    }
}
