/*
 * Checks both ends of a game: losing the last life and finishing the last level. Each ends on the
 * nickname entry (screen 6) when there is a score. A game lost with no score goes straight to the
 * highscores (screen 4).
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest extends Handset {
    @Test
    public void a_losingTheLastLifeEndsInTheNicknameEntry() throws Exception {
        GameCanvas game = play("Start");
        loseAllLives();
        assertEquals(0, game.lives);
        assertEquals("Game Over", message(game));
        waitFor("the game-over sound", () -> said().contains("/mid/gameover.mid"));
        waitFor("the nickname entry", () -> GameMidlet.display.getCurrent() == GameMidlet.canvas);
        assertEquals(6, screen());
    }

    @Test
    public void b_noScoreGoesToTheHighscoresAndTheLastLevelCompletesTheGame() throws Exception {
        GameMidlet.canvas.keyPressed(-1);  // Cancel the nickname
        GameCanvas game = play("Start");
        // With score 0 and a single life, one loss ends the game with no score to enter.
        game.score = 0;
        game.lives = 1;
        game.loseLife();
        waitFor("the highscores", () -> GameMidlet.display.getCurrent() == GameMidlet.canvas);
        assertEquals(4, screen());
        GameMidlet.canvas.keyPressed(-4);
        game = play("Start");
        // Level index 9 acts as the last level here, so nextLevel completes the game instead of
        // loading another level.
        game.levelIndex = 9;
        game.score = 50;
        game.nextLevel();
        assertEquals("Game Completed!", message(game));
        waitFor("the nickname entry", () -> GameMidlet.display.getCurrent() == GameMidlet.canvas);
        assertEquals(6, screen());
    }
}
