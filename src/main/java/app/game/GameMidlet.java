/*
 * Sets up the game at construction: it stores the MIDlet, the display and both canvases in static
 * fields, shows GameCanvas2, builds GameCanvas and sets the canvas's restart flag; pausing
 * switches the game to its pause state.
 */
package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static Display display;
    public static GameCanvas game;
    public static GameCanvas2 canvas;
    public static MIDlet midlet = null;
    public static boolean started = false;

    public GameMidlet() {
        midlet = this;
        display = Display.getDisplay( this );
        canvas = new GameCanvas2( this );
        display.setCurrent( canvas );
        game = new GameCanvas();
        canvas.restartRequested = true;
        started = true;
    }

    public void startApp() {
    }

    public void pauseApp() {
		// state 0 is the menu, state 6 the pause screen
		if(game.gameState != game.stateReady &&
		   game.gameState != game.statePaused) {
			// The interrupted state is saved before gameState is overwritten, so it is not lost.
			game.previousState = game.gameState;
			game.gameState = game.statePaused;
		}
        super.notifyPaused();
    }

    public void quit() {
        destroyApp( false );
    }

    protected void destroyApp( boolean unconditional ) {
        super.notifyDestroyed();
        Display.getDisplay( this ).setCurrent( null );
    }
}
