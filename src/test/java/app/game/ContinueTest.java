package app.game;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ContinueTest extends Handset {
    @Test
    public void continueTheSavedGameAfterARestart() throws Exception {
        GameCanvas2.purchaseTier = 1;  // level 2 bought
        GameMidlet.canvas.savePurchases();
        GameCanvas game = play("Start");
        finishLevel();
        waitFor("level 2", () -> game.levelIndex == 1 && game.gameState == 1);
        int lives = game.lives, score = game.score;
        byte[] saved = Files.readAllBytes(new File(System.getProperty("user.home"), ".microemulator/siemens-files/esdb").toPath());
        assertEquals(10, saved.length);
        assertArrayEquals(new byte[] {1, 1, (byte) lives, 0, (byte) score, 1}, Arrays.copyOf(saved, 6));  // tier, level, lives, score, reached
        GameMidlet.scores.keyPressed(-12);
        waitFor("the menu", () -> GameMidlet.display.getCurrent() == GameMidlet.canvas);
        restart();
        assertNotSame(game, GameMidlet.scores);
        assertEquals("Continue", menu().get(0));
        GameCanvas again = play("Continue");
        assertEquals(1, again.levelIndex);
        assertEquals(lives, again.lives);
        assertEquals(score, again.score);
    }
}
