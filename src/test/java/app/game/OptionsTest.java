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
        assertFalse((Boolean) get(GameMidlet.scores.sound, "titleStarted"));  // the title music stopped
        select("Illumination On");
        assertTrue(said().endsWith("Light: off\n"));
        assertEquals(Arrays.asList("Sounds Off", "Vibration On", "Illumination Off", "Back"), menu());
        GameMidlet.canvas.keyPressed(-1);  // Back saves
        assertEquals(1, screen());
        restart();
        assertTrue(said().endsWith("Light: off\n"));
        select("Options");
        assertEquals(Arrays.asList("Sounds Off", "Vibration On", "Illumination Off", "Back"), menu());
        select("Sounds Off");
        assertTrue(said().endsWith("Sound: /mid/title.mid x3\n"));
    }
}
