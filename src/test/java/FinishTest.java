/*
 * Starts with a GAR settings record of progress 7, so the level list accepts its last entry, which
 * seven RIGHT taps reach from the first. That level is played through both goal items and the exit
 * sign, and the test checks the ending text, the tally, the name-entry prompt and a score of 35.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** A phone with every level unlocked plays the last one to the end. */
public class FinishTest extends Phone {
    @BeforeClass
    public static void startPhone() throws Exception {
        start("GAR", "7~0!10@");
        toMainMenu();
    }

    @Test
    public void lastLevelEndsWithEndingTextTallyAndNameEntry() throws Exception {
        toLevelSelect();
        for (int k = 0; k < 7; k++) tap(RIGHT);
        waitForText("THE ROOF");
        tap(SELECT);
        waitFor("level 7", () -> result() == 17 && getInt("currentLevel") == 7 && player() != null, 15000);
        completeLevel();
        waitForText("THE FOOD IS FOUND!");
        // Once the last level ends, currentLevel is 8, one past the last map index; completeLevel
        // also stops its hold on this value.
        assertEquals(8, getInt("currentLevel"));
        tap(SELECT);
        waitFor("the tally", () -> screenText().contains(": 35"), 10000);
        tap(SELECT);
        waitForResult(13);
        waitForText("ENTER YOUR NAME");
        assertEquals(35, player()[8]);
    }
}
