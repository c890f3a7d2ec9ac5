/*
 * Checks that finishing a level plays the coin, jump and fanfare MIDI sounds, and that after
 * choosing Options then Sounds On, a new game lost to the last life prints no Sound line.
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest extends Handset {
    @Test
    public void soundsPlayWhenOnAndNotWhenOff() throws Exception {
        GameCanvas game = play("Start");
        finishLevel();
        for (String sound : new String[] {"coin", "jump", "fanfare"})
            waitFor(sound, () -> said().contains("Sound: /mid/" + sound + ".mid"));
        waitFor("the nickname entry", () -> GameMidlet.display.getCurrent() == GameMidlet.canvas && screen() == 6);
        GameMidlet.canvas.keyPressed(-1);
        select("Options");
        select("Sounds On");
        GameMidlet.canvas.keyPressed(-1);
        // Output printed so far is skipped by the final check, so sounds from the first game
        // cannot fail it.
        int before = said().length();
        select("Start");
        play("Level 1");
        loseAllLives();
        assertFalse(said().substring(before).contains("Sound:"));
    }
}
