/*
 * Checks the state right after launch: the main menu's entries, the 101 by 80 canvas of the
 * Siemens device profile, and that buying levels is refused when no operator is known.
 */
package app.game;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest extends Handset {
    @Test
    public void a_rightSoftKeySkipsTheSplashToTheMainMenu() throws Exception {
        assertEquals(Arrays.asList("Start", "Options", "Buy Levels", "Highscores", "Instructions", "About", "Exit"), menu());
        assertSame(GameMidlet.canvas, GameMidlet.display.getCurrent());
        assertEquals(101, GameMidlet.canvas.getWidth());
        assertEquals(80, GameMidlet.canvas.getHeight());
    }

    @Test
    public void b_buyingWithoutAnOperatorIsRefused() throws Exception {
        select("Buy Levels");
        waitFor("the refusal", () -> GameMidlet.display.getCurrent() instanceof Alert);
        // This class sets no operator codes, unlike PaymentTest, so Payment refuses and the
        // purchase tier stays 0.
        assertTrue(((Alert) GameMidlet.display.getCurrent()).getString().contains("payment is not supported on your cellular operator"));
        assertEquals(0, GameCanvas2.purchaseTier);
    }
}
