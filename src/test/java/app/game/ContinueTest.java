/*
 * Checks that a game in progress survives a restart of the MIDlet through its saved record. The
 * first test buys tier 1, finishes level 1 into level 2, checks the record on disk, then restarts
 * and resumes with Continue. The second writes progress directly and resumes it.
 */
package app.game;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest extends Handset {
    @Test
    public void a_continueTheSavedGameAfterARestart() throws Exception {
        GameCanvas2.purchaseTier = 1;  // level 2 bought
        GameMidlet.canvas.savePurchases();
        GameCanvas game = play("Start");
        finishLevel();
        waitFor("level 2", () -> game.levelIndex == 1 && game.gameState == 1);
        int lives = game.lives, score = game.score;
        // Handset runs the emulator with file-based record stores under a temporary user.home, so
        // the record can be read straight from disk.
        byte[] saved = Files.readAllBytes(new File(System.getProperty("user.home"), ".microemulator/siemens-files/esdb").toPath());
        assertEquals(10, saved.length);
        assertArrayEquals(new byte[] {1, 1, (byte) lives, 0, (byte) score, 1}, Arrays.copyOf(saved, 6));  // tier, level, lives, score, reached
        GameMidlet.game.keyPressed(-12);
        waitFor("the menu", () -> GameMidlet.display.getCurrent() == GameMidlet.canvas);
        restart();
        assertNotSame(game, GameMidlet.game);
        assertEquals("Continue", menu().get(0));
        GameCanvas again = play("Continue");
        assertEquals(1, again.levelIndex);
        assertEquals(lives, again.lives);
        assertEquals(score, again.score);
    }

    @Test
    public void b_scoresOfTwoBytesSurviveTheRestart() throws Exception {
        // 200 * 256 + 200 is 51400, which puts 200 in both score bytes; each has its top bit set,
        // so only an unsigned read of both restores the score.
        GameCanvas2.saveProgress(2, 3, 200 * 256 + 200);
        restart();
        GameCanvas2.purchaseTier = 4;
        GameCanvas again = play("Continue");
        assertEquals(2, again.levelIndex);
        assertEquals(3, again.lives);
        assertEquals(200 * 256 + 200, again.score);
    }
}
