package app.game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest extends Handset {
    @Test
    public void walkTakeCoinsJumpTheBlockAndFallIntoTheGap() throws Exception {
        GameCanvas game = play("Start");
        // A game starts with 4 lives.
        assertEquals(4, game.lives);
        walk(new int[] {115, 130}, () -> game.gameState == 2);
        // The points taken on the way to the gap: 11 + 25 = 36.
        assertEquals(11 + 25, game.score);
        assertEquals("Oops!", message(game));
        waitFor("the vibrator", () -> said().contains("Vibrator: 700 ms"));
        waitFor("the respawn", () -> game.gameState == 1);
        assertEquals(3, game.lives);
        // The respawn puts the player back at y 20, near the gap's edge.
        assertEquals(20, number(game, "playerY"));
        int x = number(game, "playerX");
        assertTrue("back at the gap's edge: " + x, x > 340 && x < 360);
    }

    /** Stops the game loop, so that the rules can be stepped by hand. */
    static GameCanvas halted() throws Exception {
        GameCanvas game = play("Start");
        // stateReady takes the game out of play. The 300 ms lets a tick already running finish
        // before the rules are stepped by hand.
        game.gameState = game.stateReady;
        Thread.sleep(300);
        return game;
    }

    /**
     * Clears speed and fall ticks, so no earlier motion carries over into the next step.
     */
    static void place(GameCanvas game, int x, int y) throws Exception {
        set(game, "playerX", x);
        set(game, "playerY", y);
        set(game, "velocityX", 0);
        set(game, "fallTicks", 0);
    }

    @Test
    public void landingBlocksCheckpointsBoxesSnowballsAndEnemies() throws Exception {
        GameCanvas game = halted();
        // a block stops a walk, its top carries the player
        place(game, 100, 20);
        // Right is pressed before each step. The block stops the player at x 125.
        for (int i = 0; i < 20; i++) { game.keyPressed(Canvas.KEY_NUM6); game.updatePlayer(); }
        assertEquals(125, number(game, "playerX"));
        game.keyReleased(Canvas.KEY_NUM6);
        place(game, 136, 40);
        for (int i = 0; i < 10; i++) game.updatePlayer();
        assertEquals(36, number(game, "playerY"));
        // the ledge's top carries the player; the checkpoint follows the landing outside patrols
        place(game, 210, 62);
        // Enemies are stepped too, as the loop would step them, since checkpoints follow the
        // landing only outside patrols.
        for (int i = 0; i < 10; i++) { game.updateEnemies(); game.updatePlayer(); }
        assertEquals(60, number(game, "playerY"));
        assertEquals(60, number(game, "checkpointY"));
        // bumping the box under the ledge opens it, and its coin pops out
        place(game, 204, 30);
        set(game, "jumpStep", 0);
        int score = game.score;
        for (int i = 0; i < 40; i++) { game.updatePlayer(); game.updateBonuses(); }
        assertTrue(said().contains("hit.mid"));
        // The box under the ledge is bonuses[2]. Its field 2 turns nonzero once it is opened.
        int[] box = ((int[][]) get(game, "bonuses"))[2];
        assertTrue("box opened: " + box[2], box[2] != 0);
        // On the ledge, where the popped coin is taken.
        place(game, 204, 60);
        for (int i = 0; i < 20; i++) game.updateBonuses();
        assertEquals(score + 11, game.score);
        // a snowball hits the enemy ahead: +13
        place(game, 540, 20);
        game.keyPressed(Canvas.KEY_NUM5);
        // Each step also paints, onto an offscreen image of the canvas size.
        Image frame = Image.createImage(101, 80);
        // At most 30 steps, ending as soon as the score changes.
        for (int i = 0; i < 30 && game.score == score + 11; i++) { game.updateEnemies(); game.paint(frame.getGraphics()); }
        assertEquals(score + 11 + 13, game.score);
        // walking into an enemy bounces the player off
        int[] enemy = ((int[][]) get(game, "enemies"))[0];
        enemy[5] = 0;
        place(game, enemy[0] + 2, 20);
        game.updateEnemies();
        assertEquals(0, number(game, "bounceStep"));
    }
}
