/*
 * Starts with GAR holding progress 2 and music on, with tests run in name order on one MIDlet. The
 * sound question's no must rewrite only the music flag. The level list must refuse the locked
 * fourth level and start the third. loadSettings is then fed a good record and a broken one.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A phone whose settings record holds progress 2 and music on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SelectLevelTest extends Phone {
    @BeforeClass
    public static void startPhone() throws Exception {
        start("GAR", "2~1!10@");
    }

    @Test
    public void t02_settingsReadAndRightSoftKeyTurnsMusicOff() throws Exception {
        // The right soft key answers no: soundOn becomes 0, and in GAR only the middle flag
        // changes.
        waitFor("the sound question", () -> (Boolean) get(canvas, "inGame") && result() == 14, 20000);
        assertEquals(2, getInt("unlockedLevel"));
        assertEquals(1, getInt("soundOn"));
        tap(SOFT_RIGHT);
        waitForResult(12);
        assertEquals(0, getInt("soundOn"));
        assertEquals("2~0!10@", new String(record("GAR")));
    }

    @Test
    public void t06a_lockedLevelIsIgnored() throws Exception {
        tap(SELECT);
        waitForResult(0);
        toLevelSelect();
        // THE PARK is index 3, above progress 2, so after half a second SELECT has left result and
        // menuChoice both at 3.
        for (int k = 0; k < 3; k++) tap(RIGHT);
        waitForText("THE PARK");
        tap(SELECT);
        Thread.sleep(500);
        assertEquals(3, result());
        assertEquals(3, getInt("menuChoice"));
    }

    @Test
    public void t06b_unlockedLevelStarts() throws Exception {
        tap(LEFT);
        waitForText("THE STREET");
        tap(SELECT);
        waitFor("level 2", () -> result() == 17 && getInt("currentLevel") == 2 && player() != null, 15000);
        waitForText("THE STREET");
    }

    @Test
    public void t13_settingsRecordRules() throws Exception {
        // The record's fields are progress, music flag and scrollX, ended by ~, ! and @ in turn;
        // saveSettings writes the same text back.
        write("GAR", "5~1!7@".getBytes());
        call("loadSettings");
        assertEquals(5, getInt("unlockedLevel"));
        assertEquals(1, getInt("soundOn"));
        assertEquals(7, getInt("scrollX"));
        call("saveSettings");
        assertEquals("5~1!7@", new String(record("GAR")));
        // On a broken record unlockedLevel keeps 5, and soundOn goes to 1 and scrollX to 10, even
        // though soundOn was set to 0 just before.
        write("GAR", "broken".getBytes());
        set("soundOn", 0);
        call("loadSettings");
        assertEquals("a broken record keeps the progress", 5, getInt("unlockedLevel"));
        assertEquals("and falls back to music on", 1, getInt("soundOn"));
        assertEquals(10, getInt("scrollX"));
    }
}
