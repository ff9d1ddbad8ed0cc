/*
 * Starts the MIDlet with a seeded high-score record, then drives the front end in name order. It
 * boots to the sound question, turns music on, slides the title away, cycles and opens every
 * main-menu entry, shows the high-score table, toggles music and resets scores in options, scrolls
 * the help and about pages, and exits. Each test except the last returns to the main menu (result
 * 0) for the next one; the last closes the MIDlet. Phone.tap waits for animMode 99 after LEFT or
 * RIGHT, so each menu move has settled before the next key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start, the sound question, the title and every entry of the main menu, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Phone {
    @BeforeClass
    public static void startPhone() throws Exception {
        // The scores record is four writeUTF names, each followed by a writeShort score, which is
        // the layout t13 reads back. It goes through ISO-8859-1 because start writes stores from
        // strings, and that charset maps each byte 0 to 255 to one char and back unchanged.
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(table);
        String[] names = {"ABC", "DEF", "XXX", "XXX"};
        short[] scores = {50, 20, 0, 0};
        for (int i = 0; i < 4; i++) {
            out.writeUTF(names[i]);
            out.writeShort(scores[i]);
        }
        start("scores", new String(table.toByteArray(), "ISO-8859-1"));
    }

    @Test
    public void t01_startShowsLoadingLogoThenSoundQuestion() throws Exception {
        // The wait for stage 4 is what the test labels as the logo; inGame and result 14 then mark
        // the sound question.
        waitFor("the logo", () -> (Integer) get(canvas, "stage") == 4, 20000);
        waitFor("the game loop", () -> (Boolean) get(canvas, "inGame"), 10000);
        assertEquals(14, result());
        waitForText("SOUND ON?");
    }

    @Test
    public void t02_leftSoftKeyTurnsMusicOnAndSavesIt() throws Exception {
        // The left soft key answers yes: soundOn becomes 1 and GAR is saved as progress 0 with
        // music flag 1.
        tap(SOFT_LEFT);
        waitForResult(12);
        assertEquals(1, getInt("soundOn"));
        assertEquals("0~1!10@", new String(record("GAR")));
    }

    @Test
    public void t03_selectSlidesTitleOutToMainMenu() throws Exception {
        waitForText("PRESS SELECT");
        tap(SELECT);
        // The title slide runs while health goes negative; only after that does result 0 come with
        // the first menu entry.
        waitFor("the slide", () -> getInt("health") < 0, 5000);
        waitForResult(0);
        waitForText("PLAY");
    }

    @Test
    public void t04_leftAndRightCycleSixEntriesAndSelectOpensEach() throws Exception {
        // A held RIGHT sets animMode 1 and LEFT sets 0. health serves as the slide offset, grows
        // during the slide, and ends above 120 when animMode is 99.
        for (int key : new int[] {RIGHT, LEFT}) {
            press(key);
            Thread.sleep(100);
            release(key);
            int mode = key == RIGHT ? 1 : 0;
            waitFor("the slide", () -> getInt("animMode") == mode && getInt("health") > 0, 2000);
            int offset = getInt("health");
            waitFor("the offset to grow", () -> getInt("health") > offset, 2000);
            assertEquals(mode, getInt("animMode"));
            waitFor("the entry to settle", () -> getInt("animMode") == 99, 3000);
            assertTrue(getInt("health") > 120);
        }
        String[] entries = {"PLAY", "HELP", "HIGH SCORES", "OPTIONS", "ABOUT", "EXIT"};
        // Six RIGHT taps wrap around: menuChoice goes 1 to 5, then 6 % 6 = 0 is back on PLAY. LEFT
        // from 0 wraps to 5, and RIGHT returns to 0.
        for (int i = 1; i <= 6; i++) {
            tap(RIGHT);
            assertEquals(i % 6, getInt("menuChoice"));
            waitForText(entries[i % 6]);
        }
        tap(LEFT);
        assertEquals(5, getInt("menuChoice"));
        tap(RIGHT);
        // These are the result codes each entry opens, from PLAY to EXIT. Entry i is i RIGHT taps
        // from PLAY, and the right soft key returns to result 0 with the choice back on PLAY.
        int[] opens = {2, 7, 11, 4, 8, 9};
        for (int i = 0; i < 6; i++) {
            for (int k = 0; k < i; k++) tap(RIGHT);
            tap(SELECT);
            waitForResult(opens[i]);
            tap(SOFT_RIGHT);
            waitForResult(0);
        }
    }

    @Test
    public void t12_highScoresShowTheTable() throws Exception {
        // Two RIGHT taps reach HIGH SCORES (result 11), which must list the names and scores
        // seeded in startPhone.
        tap(RIGHT);
        tap(RIGHT);
        tap(SELECT);
        waitForResult(11);
        waitForText("ABC");
        String text = screenText();
        assertTrue(text, text.contains("HIGH SCORES") && text.contains("DEF") && text.contains("50"));
        tap(SOFT_RIGHT);
        waitForResult(0);
    }

    @Test
    public void t13_optionsToggleMusicAndResetScores() throws Exception {
        // OPTIONS opens on MUSIC ON because t02 turned music on; SELECT sets soundOn to 0 and
        // rewrites GAR.
        for (int k = 0; k < 3; k++) tap(RIGHT);
        tap(SELECT);
        waitForResult(4);
        waitForText("MUSIC ON");
        tap(SELECT);
        assertEquals(0, getInt("soundOn"));
        assertEquals("0~0!10@", new String(record("GAR")));
        waitForText("MUSIC OFF");
        tap(RIGHT);
        waitForText("RESET");
        // RESET asks first (result 10); yes leads to the table (result 11), with every row XXX and
        // 0 both in the record and on screen.
        tap(SELECT);
        waitForResult(10);
        waitForText("ARE YOU SURE?");
        tap(SOFT_LEFT);
        waitForResult(11);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("scores")));
        for (int i = 0; i < 4; i++) {
            assertEquals("XXX", in.readUTF());
            assertEquals(0, in.readShort());
        }
        assertFalse(screenText().contains("ABC"));
        tap(SOFT_RIGHT);
        waitForResult(0);
    }

    @Test
    public void t14_helpAndAboutPagesShowAndScroll() throws Exception {
        // HELP is one RIGHT tap away and ABOUT four. Five DOWN taps leave scrollOffset at 3, so
        // scrolling stops there on both pages, and one UP brings it back to 2.
        int[] entries = {1, 4};
        String[] firstLines = {"WALK WITH THE", "A PLATFORM GAME"};
        for (int page = 0; page < 2; page++) {
            for (int k = 0; k < entries[page]; k++) tap(RIGHT);
            tap(SELECT);
            waitForResult(page == 0 ? 7 : 8);
            String first = firstLines[page];
            waitForText(first);
            for (int k = 0; k < 5; k++) tap(DOWN);
            assertEquals(3, getInt("scrollOffset"));
            waitFor("the page to scroll", () -> !screenText().contains(first), 5000);
            tap(UP);
            assertEquals(2, getInt("scrollOffset"));
            tap(SOFT_RIGHT);
            waitForResult(0);
        }
    }

    @Test
    public void t15_exitAsksThenDestroysTheMidlet() throws Exception {
        // EXIT is five RIGHT taps away. Its yes is only pressed, because the MIDlet is destroyed
        // and the bridge then reports a different current MIDlet.
        for (int k = 0; k < 5; k++) tap(RIGHT);
        tap(SELECT);
        waitForResult(9);
        waitForText("ARE YOU SURE?");
        press(SOFT_LEFT);
        waitFor("the MIDlet to close", () -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
    }
}
