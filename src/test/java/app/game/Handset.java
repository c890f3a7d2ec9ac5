package app.game;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;

/** Launches GameMidlet headless in MicroEmulator with the Siemens profile, as the handset would, and presses its keys. */
public abstract class Handset {
    /**
     * All console output since launch, read by said() to check the logged sound, vibration and
     * light. Guarded by its own lock, since the MIDlet's threads write to it too.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeClass
    public static void launch() throws Exception {
        // Only the first class to run launches the emulator. The MIDlet's statics then stay up for
        // every later class in the same JVM.
        if (GameMidlet.canvas != null) return;
        // A fresh home for each JVM, so the file record stores start empty.
        System.setProperty("user.home", Files.createTempDirectory("handset").toString());
        final PrintStream console = System.out;
        // Tees the output: it is kept for said() and still reaches the console.
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                synchronized (out) { out.write(b); }
                console.write(b);
            }
        }, true));
        restart();
    }

    /** Starts the MIDlet (again), skips the splash and waits for the main menu. */
    static void restart() throws Exception {
        // --rms file keeps the record stores on disk under user.home, so they outlive a restart.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--device", "siemens/device.xml", "app.game.GameMidlet"});
        GameMidlet.canvas.keyPressed(-4);
        waitFor("the main menu", () -> screen() == 1 && GameMidlet.display.getCurrent() == GameMidlet.canvas);
    }

    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Gives up after 20 s with a failed assertion naming what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            // Polls, since the condition is changed by the MIDlet's own threads.
            Thread.sleep(5);
        }
    }

    /** A field of an object, or a static one where the owner is a class. */
    static Field field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared by that exact class, not inherited ones.
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(Object owner, String name) throws Exception {
        // A static field is read with a null receiver.
        return field(owner, name).get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    static int number(Object owner, String name) throws Exception {
        // Only for int fields, which reflection returns boxed.
        return (Integer) get(owner, name);
    }

    static int screen() throws Exception {
        return number(GameMidlet.canvas, "screenState");
    }

    /** The lines of the text screen (instructions, about, highscores, sending). */
    static String text() throws Exception {
        return get(GameMidlet.canvas, "wrappedLines").toString();
    }

    /** The game's message shown last. */
    static String message(GameCanvas game) throws Exception {
        return ((String[]) get(game, "messages"))[number(game, "messageIndex")];
    }

    static String said() {
        synchronized (out) { return out.toString(); }
    }

    /** The entries of the menu on screen. */
    static List<String> menu() throws Exception {
        String[] labels = (String[]) get(GameMidlet.canvas, "menuLabels");
        // menuItems holds one row of label indexes per menu, and menuIndex picks the row on
        // screen.
        int[] items = ((int[][]) get(GameMidlet.canvas, "menuItems"))[number(GameMidlet.canvas, "menuIndex")];
        List<String> entries = new ArrayList<>();
        for (int item : items) entries.add(labels[item]);
        return entries;
    }

    /** Moves to the menu entry with the joystick and presses it. */
    static void select(String entry) throws Exception {
        int target = menu().indexOf(entry);
        assertTrue(entry + " in " + menu(), target >= 0);
        GameCanvas2 menu = GameMidlet.canvas;
        while (number(menu, "selectedItem") > target) menu.keyPressed(menu.getKeyCode(Canvas.UP));
        while (number(menu, "selectedItem") < target) menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
        menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
    }

    /** Chooses the command with this label on the payment dialog, once the dialog waits for it. */
    static void choose(final String label) throws Exception {
        // An array, so the lambda can hand the command out.
        final Command[] found = new Command[1];
        waitFor("the command " + label, () -> {
            Displayable shown = GameMidlet.display.getCurrent();
            if (shown == null) return false;
            // getCommands is not public, so it is reached by reflection.
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            for (Object command : (Vector<?>) commands.invoke(shown))
                if (((Command) command).getLabel().equals(label)) found[0] = (Command) command;
            return found[0] != null;
        });
        // The command is delivered only once Payment has cleared commandReceived.
        waitFor("the dialog to wait for a command", () -> !(Boolean) get(com.siemens.mp.billing.Payment.class, "commandReceived"));
        Displayable shown = GameMidlet.display.getCurrent();
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(shown)).commandAction(found[0], shown);
    }

    /** Chooses Start (or a level) and waits until the level plays. */
    static GameCanvas play(String entry) throws Exception {
        select(entry);
        waitFor("the level to play", () -> GameMidlet.display.getCurrent() == GameMidlet.game && GameMidlet.game.gameState == 1);
        return GameMidlet.game;
    }

    /** Holds 6 (right) and presses 2 (jump) on the ground at these stretches of x, until done. */
    static void walk(final int[] jumps, Callable<Boolean> done) throws Exception {
        final GameCanvas game = GameMidlet.game;
        waitFor("the walk's end", () -> {
            if (!(Boolean) get(game, "rightHeld")) game.keyPressed(Canvas.KEY_NUM6);  // pressed again after a respawn
            int x = number(game, "playerX");
            // jumps holds pairs of x values, each a stretch [from, to). A jump is pressed only
            // where jumpStep is 10 and the player is not falling.
            for (int i = 0; i < jumps.length; i += 2)
                if (x >= jumps[i] && x < jumps[i + 1] && number(game, "jumpStep") == 10 && !(Boolean) get(game, "falling"))
                    game.keyPressed(Canvas.KEY_NUM2);
            return done.call();
        });
        // Releasing right stops the walk once the condition is met.
        game.keyReleased(Canvas.KEY_NUM6);
    }

    /** Walks level 1 to its end, jumping the block, the gap and the enemy: "Level Completed!". */
    static void finishLevel() throws Exception {
        // Three stretches: the block, the gap and the enemy. The walk ends at x 905 with
        // messageIndex 2.
        walk(new int[] {115, 130, 330, 360, 505, 545}, () -> number(GameMidlet.game, "playerX") >= 905 && number(GameMidlet.game, "messageIndex") == 2);
    }

    /** Walks into the gap until no life is left: "Game Over". */
    static void loseAllLives() throws Exception {
        // Only the block is jumped, so every life ends in the gap until none is left.
        walk(new int[] {115, 130}, () -> GameMidlet.game.lives == 0 && number(GameMidlet.game, "messageIndex") == 1);
    }
}
