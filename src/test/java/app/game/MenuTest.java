/*
 * Drives the main menu by key codes: moving the selection, opening and scrolling the text screens,
 * returning, and exiting the MIDlet.
 */
package app.game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends Handset {
    @Test
    public void moveSelectScrollTheTextsGoBackAndExit() throws Exception {
        GameCanvas2 menu = GameMidlet.canvas;
        // UP on the first entry keeps the selection at 0, without wrapping.
        menu.keyPressed(menu.getKeyCode(Canvas.UP));
        assertEquals(0, number(menu, "selectedItem"));
        // 8 and DOWN each move down and 2 moves up, so the selection goes 0, 1, 2, then back to 1.
        menu.keyPressed(Canvas.KEY_NUM8);
        menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
        menu.keyPressed(Canvas.KEY_NUM2);
        assertEquals(1, number(menu, "selectedItem"));
        select("Instructions");
        assertEquals(3, screen());
        assertTrue(text().contains("UP(2) - jump"));
        menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
        // One DOWN scrolls the text 10 pixels up; UP brings it back to 0.
        assertEquals(-10, number(menu, "scrollPixels"));
        menu.keyPressed(menu.getKeyCode(Canvas.UP));
        assertEquals(0, number(menu, "scrollPixels"));
        menu.keyPressed(-4);
        assertEquals(1, screen());
        select("About");
        assertEquals(8, screen());
        assertTrue(text().contains("KESTREL"));
        menu.keyPressed(-12);
        assertEquals(1, screen());
        try {
            select("Exit");
        } catch (NullPointerException ended) {
            // destroyApp asks the emulator for the display of a MIDlet that has already ended
        }
        assertNull(MIDletBridge.getMIDletContext(GameMidlet.midlet));
    }
}
