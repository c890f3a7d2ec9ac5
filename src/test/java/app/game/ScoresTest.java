/*
 * Checks the nickname entry and the local highscore table. The first test types a nickname by
 * multi-tap in the three letter cases and saves it to the esdb_score store. The second reads it
 * back after a restart. The third fills the table through HighScores and checks its order and
 * limits.
 */
package app.game;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoresTest extends Handset {
    static String typed() throws Exception {
        return (String) get(GameMidlet.canvas, "inputText");
    }

    @Test
    public void a_enterANicknameAndSaveTheScoreLocally() throws Exception {
        GameCanvas2 menu = GameMidlet.canvas;
        play("Start");
        loseAllLives();
        // Losing all lives here leaves a score of 36, the value the tables show below.
        waitFor("the nickname entry", () -> GameMidlet.display.getCurrent() == menu && screen() == 6);
        // Two taps on 2 give its second letter, b; pressing 3 commits b and starts d at once.
        menu.keyPressed(Canvas.KEY_NUM2);
        menu.keyPressed(Canvas.KEY_NUM2);
        menu.keyPressed(Canvas.KEY_NUM3);  // another key moves on at once
        assertEquals("bd", typed());
        menu.keyPressed(Canvas.KEY_POUND);  // Abc: the next letter is a capital
        menu.keyPressed(Canvas.KEY_NUM4);
        menu.keyPressed(Canvas.KEY_NUM4);
        assertEquals("bdH", typed());
        // With no further key, the cursor moves on after a pause, which commits H.
        waitFor("the cursor to move on", () -> number(menu, "cursorPos") == 3);
        menu.keyPressed(Canvas.KEY_NUM6);
        assertEquals("bdHm", typed());  // back to abc
        menu.keyPressed(Canvas.KEY_POUND);
        menu.keyPressed(Canvas.KEY_POUND);  // ABC
        // In ABC mode, one tap on 7 gives a capital P.
        menu.keyPressed(Canvas.KEY_NUM7);
        assertEquals("bdHmP", typed());
        menu.keyPressed(-1);  // Clear
        assertEquals("bdHm", typed());
        menu.keyPressed(-4);  // Save
        assertEquals(Arrays.asList("Save locally", "Send to server", "Do not save"), menu());
        select("Save locally");
        assertEquals(4, screen());
        assertTrue(text(), text().contains(" 1. bdHm - 36"));
        assertEquals(1, RecordStore.openRecordStore("esdb_score", false).getNumRecords());
    }

    @Test
    public void b_theHighscoresOutliveARestart() throws Exception {
        GameMidlet.canvas.keyPressed(-4);
        restart();
        select("Highscores");
        // Only the local table has an entry; the list ends with an empty line.
        assertEquals("[Global scores:,  No highscores yet, Local scores:,  1. bdHm - 36, ]", text());
    }

    @Test
    public void c_theLocalTableKeepsTheTenBestAndEachNicksBest() throws Exception {
        HighScores scores = new HighScores(GameMidlet.canvas);
        for (int i = 1; i <= 10; i++) scores.submitScore("n" + i, i * 10);
        scores.submitScore("n3", 5);  // lower than its best: kept
        scores.submitScore("n2", 95);  // its best moves up
        String table = scores.getScoreboard();
        // With bdHm's 36 already stored, n10's 100 pushes n1's 10 out of the ten places. n2's 95
        // replaces its 20, so bdHm ends ninth and n3's 30 tenth.
        assertTrue(table, table.contains(" 1. n10 - 100\n 2. n2 - 95\n 3. n9 - 90\n"));
        assertTrue(table, table.contains(" 9. bdHm - 36\n 10. n3 - 30\n"));
        assertFalse(table.contains("n1 -"));  // 10 dropped out
        scores.submitScore("n11", 1);
        // A score of 1 is below the tenth place's 30, so it is not added.
        assertFalse(scores.getScoreboard().contains("n11"));
    }
}
