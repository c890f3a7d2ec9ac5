/*
 * Checks how finishing a level depends on the purchased tier. With tier 0, the end of level 1 asks
 * for a purchase that is refused, yet the reached level is saved and later offered in the level
 * select. With tier 1, the same finish goes straight on to level 2.
 */
package app.game;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest extends Handset {
    static byte[] saved() throws Exception {
        return (byte[]) get(GameCanvas2.class, "saveData");
    }

    @Test
    public void a_finishingAtTheBoughtLimitAsksForThePurchaseAndKeepsTheProgress() throws Exception {
        GameCanvas game = play("Start");
        finishLevel();
        assertEquals("Level Completed!", message(game));
        waitFor("the refusal", () -> GameMidlet.display.getCurrent() instanceof Alert);
        assertTrue(((Alert) GameMidlet.display.getCurrent()).getString().contains("payment is not supported"));
        assertEquals(0, GameCanvas2.purchaseTier);
        waitFor("the nickname entry", () -> screen() == 6);
        // Byte 1 of the save holds the current level index and byte 5 the reached mark, both
        // written even though the purchase failed.
        assertEquals(1, saved()[1]);  // level 2 reached
        assertEquals(1, saved()[5]);
    }

    @Test
    public void b_levelSelectOffersTheLevelsReached() throws Exception {
        // The refusal alert may still be current, so the canvas is put back to receive the key.
        GameMidlet.display.setCurrent(GameMidlet.canvas);
        GameMidlet.canvas.keyPressed(-1);  // Cancel the nickname
        assertEquals(1, screen());
        select("Start");
        assertEquals(Arrays.asList("Level 1", "Level 2", "Back"), menu());
        select("Back");
        assertEquals(1, screen());
    }

    @Test
    public void c_finishingWithTheNextTierBoughtStartsTheNextLevel() throws Exception {
        GameCanvas2.purchaseTier = 1;
        select("Start");
        GameCanvas game = play("Level 1");
        assertEquals(0, game.levelIndex);
        finishLevel();
        int score = game.score;
        // Also stops on state 0, so a game that ended fails on the asserts below instead of timing
        // out.
        waitFor("level 2", () -> game.levelIndex == 1 && game.gameState == 1 || game.gameState == 0);
        assertEquals(1, game.levelIndex);
        assertEquals(1, game.gameState);
        assertSame(game, GameMidlet.display.getCurrent());
        // Score stays under 256 on level 1, so its high byte is 0.
        assertArrayEquals(new byte[] {1, (byte) game.lives, 0, (byte) score}, Arrays.copyOfRange(saved(), 1, 5));  // level, lives, score
    }
}
