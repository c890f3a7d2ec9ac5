/*
 * Checks that the options take effect at once, are saved when leaving with Back, and are applied
 * again when the MIDlet relaunches. The effects are read from the emulator's console output
 * captured by Handset.
 */
package app.game;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class OptionsTest extends Handset {
    @Test
    public void toggleOptionsSaveThemAndRestoreThemAtLaunch() throws Exception {
        select("Options");
        assertEquals(Arrays.asList("Sounds On", "Vibration On", "Illumination On", "Back"), menu());
        select("Sounds On");
        assertFalse((Boolean) get(GameMidlet.game.sound, "titleStarted"));  // the title music stopped
        int before = said().length();
        select("Illumination On");
        assertTrue(said().substring(before).contains("Light: off"));
        assertEquals(Arrays.asList("Sounds Off", "Vibration On", "Illumination Off", "Back"), menu());
        GameMidlet.canvas.keyPressed(-1);  // Back saves
        assertEquals(1, screen());
        before = said().length();
        restart();
        // The relaunch reads the saved options and switches the light off again before any menu is
        // used.
        assertTrue(said().substring(before).contains("Light: off"));
        select("Options");
        assertEquals(Arrays.asList("Sounds Off", "Vibration On", "Illumination Off", "Back"), menu());
        before = said().length();
        select("Sounds Off");
        assertTrue(said().substring(before).contains("Sound: /mid/title.mid x3"));
    }
}
