package app.game;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class LaunchTest extends Handset {
    @Test
    public void rightSoftKeySkipsTheSplashToTheMainMenu() throws Exception {
        assertEquals(Arrays.asList("Start", "Options", "Buy Levels", "Highscores", "Instructions", "About", "Exit"), menu());
        assertSame(GameMidlet.canvas, GameMidlet.display.getCurrent());
        assertEquals(101, GameMidlet.canvas.getWidth());
        assertEquals(80, GameMidlet.canvas.getHeight());
    }
}
