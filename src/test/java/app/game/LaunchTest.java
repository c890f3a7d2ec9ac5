package app.game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LaunchTest extends Handset {
    @Test
    public void rightSoftKeySkipsSplashToMainMenu() throws Exception {
        System.out.println("canvas " + GameMidlet.canvas.getWidth() + "x" + GameMidlet.canvas.getHeight());
        System.out.println("game " + GameMidlet.scores.getWidth() + "x" + GameMidlet.scores.getHeight());
        System.out.println("current " + GameMidlet.display.getCurrent());
        System.out.println("keys " + GameMidlet.canvas.getKeyCode(Canvas.UP) + " " + GameMidlet.canvas.getGameAction(-59) + " " + GameMidlet.canvas.getGameAction(-26));
    }
}
