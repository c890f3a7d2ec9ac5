/*
 * Checks pausing and resuming in play, leaving to the menu and continuing the same game, and that
 * pauseApp pauses it too.
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest extends Handset {
    @Test
    public void pauseResumeAndContinueFromTheMenu() throws Exception {
        GameCanvas game = play("Start");
        walk(new int[0], () -> number(game, "playerX") > 60);
        // Waiting for the walk to stop keeps a sliding player from changing the x that the pause
        // check compares.
        waitFor("a stop", () -> number(game, "velocityX") == 0);
        game.keyPressed(-1);
        int x = number(game, "playerX");
        // State 6 is the pause; the sleep gives the game loop time to move the player if it were
        // still running.
        Thread.sleep(300);
        assertEquals(6, game.gameState);
        assertEquals(x, number(game, "playerX"));
        game.keyPressed(-1);
        assertEquals(1, game.gameState);
        game.keyPressed(-4);
        waitFor("the menu", () -> GameMidlet.display.getCurrent() == GameMidlet.canvas);
        assertEquals("Continue", menu().get(0));
        x = number(game, "playerX");
        int score = game.score;
        select("Continue");
        waitFor("the game", () -> GameMidlet.display.getCurrent() == game);
        assertEquals(1, game.gameState);
        assertEquals(score, game.score);
        assertEquals(x, number(game, "playerX"));
        ((GameMidlet) GameMidlet.midlet).pauseApp();
        assertEquals(6, game.gameState);
    }
}
