/*
 * Sends scores to the global table over HTTP, through the local server that PaymentTest sets up as
 * proxy. The first send is paid by SMS and buys several sends, counted down in pendingSends. Later
 * tests cover a nickname taken elsewhere, cancelling mid-send, a restart, and answers relayed
 * chunked or in parts. Each test relies on the scores the earlier ones leave.
 */
package app.game;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Scanner;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.siemens.mp.gsm.SMS;
import com.sun.net.httpserver.HttpServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SendTest extends Handset {
    @BeforeClass
    public static void launch() throws Exception {
        // Reuses PaymentTest's launch, so the operator codes and the proxy to the local server are
        // set.
        PaymentTest.launch();
    }

    /** Waits for the highscores screen, its tables written in full by the sending thread. */
    static void highscores() throws Exception {
        // The sending thread fills the text lines in steps, so the wait also needs the local table
        // and the trailing empty line.
        waitFor("the highscores", () -> screen() == 4 && text().contains("Local scores:") && text().endsWith(", ]"));
    }

    /** Types the nickname on the entry screen, the old one cleared, and chooses Send to server. */
    static void send(String keys) throws Exception {
        GameCanvas2 menu = GameMidlet.canvas;
        waitFor("the nickname entry", () -> GameMidlet.display.getCurrent() == menu && screen() == 6);
        while (!((String) get(menu, "inputText")).isEmpty()) menu.keyPressed(-1);
        for (char key : keys.toCharArray()) {
            // Digit characters serve as key codes, since the MIDP KEY_NUM constants equal the
            // digits' character codes.
            menu.keyPressed(key == '#' ? Canvas.KEY_POUND : key);
            if (key != '#') Thread.sleep(1600);  // the cursor moves on
        }
        menu.keyPressed(-4);
        select("Send to server");
        assertEquals(9, screen());
    }

    @Test
    public void a_sendingIsPaidAndShowsTheRankAndTheTopFour() throws Exception {
        play("Start");
        loseAllLives();
        send("#8");  // "T"
        choose("Ja");  // the SMS is not allowed
        // With the SMS refused, sending stops and the alert holds paymentErrors[0].
        waitFor("the refusal", () -> !GameMidlet.canvas.sendRequested);
        assertEquals(GameCanvas2.paymentErrors[0], ((javax.microedition.lcdui.Alert) get(GameMidlet.canvas, "alert")).getString());
        // Goes back to the nickname entry for a second try.
        GameMidlet.canvas.showSubmitScreen(true);
        SMS.allow(true);
        send("#8");
        choose("Ja");
        highscores();
        // Item 0 pays for sends; its prefix is the whole SMS.
        assertArrayEquals(PaymentTest.prefix(0), SMS.lastData);
        assertEquals("[Your rank:, 1, Global scores:,  1. T - 36, Local scores:,  1. T - 36, ]", text());
        assertEquals(9, number(GameMidlet.canvas, "pendingSends"));  // one SMS buys ten sends
    }

    @Test
    public void b_aNickTakenOnAnotherHandsetIsOfferedAnAlternative() throws Exception {
        // Registers this nickname on the local server under another IMEI first.
        String other = "http://communication-market.siemens.de/hs/user.asp?imei=350000000000001&nick=0057&appid=YOUR_APP_ID";
        assertEquals("registration successful", new Scanner(new URL(other).openStream()).nextLine());
        GameMidlet.canvas.showSubmitScreen(true);
        send("#9");  // "W" is taken
        waitFor("the alternative nickname", () -> screen() == 10);
        // The server refuses W for this handset, and the canvas offers W1 on screen 10.
        assertEquals("W1", get(GameMidlet.canvas, "inputText"));
        GameMidlet.canvas.keyPressed(-4);  // Send
        highscores();
        assertTrue(text(), text().contains("Global scores:,  1. T - 36,  2. W1 - 36,"));
        // This send used one prepaid send, with no second SMS.
        assertEquals(8, number(GameMidlet.canvas, "pendingSends"));
    }

    @Test
    public void c_cancelWhileSendingStopsIt() throws Exception {
        GameMidlet.canvas.showSubmitScreen(true);
        synchronized (PaymentTest.server) {  // the server answers once the test lets it
            send("2");
            // The pause lets the request reach the server, which cannot answer while this lock is
            // held.
            Thread.sleep(1000);
            GameMidlet.canvas.keyPressed(-4);  // Cancel
            assertEquals(4, screen());
        }
        waitFor("the end of the sending", () -> !GameMidlet.canvas.sendRequested);
        assertFalse(text().contains("Your rank"));
        // A cancelled send shows no rank and leaves the prepaid count at 8.
        assertEquals(8, number(GameMidlet.canvas, "pendingSends"));
    }

    @Test
    public void d_theGlobalAndLocalTablesOutliveARestart() throws Exception {
        restart();
        select("Highscores");
        // The cancelled send of a still left its 36 in the local table.
        assertEquals("[Global scores:,  1. T - 36,  2. W1 - 36, Local scores:,  1. T - 36,  2. W1 - 36,  3. a - 36, ]", text());
    }

    /** Passes on the stand-in server's answers as a slow network would: in two parts, and without their length unless asked. */
    static HttpServer relay(final boolean withLength) throws Exception {
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.createContext("/", exchange -> {
            Proxy origin = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", PaymentTest.server.port()));
            // Fetches the same URL through the local server as proxy and keeps its first line as
            // the body.
            byte[] body = new Scanner(new URL(exchange.getRequestURI().toString()).openConnection(origin).getInputStream()).nextLine().getBytes("ISO-8859-1");
            // A length of 0 makes the JDK server send the body chunked, without a Content-Length.
            exchange.sendResponseHeaders(200, withLength ? body.length : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sends the first 10 bytes, then the rest after half a second, so the body arrives
                // in two parts.
                out.write(body, 0, 10);
                out.flush();
                Thread.sleep(500);
                out.write(body, 10, body.length - 10);
            } catch (InterruptedException e) {
            }
        });
        relay.start();
        return relay;
    }

    @Test
    public void e_answersWithoutALengthOrInPartsAreReadWhole() throws Exception {
        for (boolean withLength : new boolean[] {false, true}) {
            HttpServer relay = relay(withLength);
            // Points the HTTP proxy at the relay for this round; the finally block restores it.
            System.setProperty("http.proxyPort", "" + relay.getAddress().getPort());
            try {
                GameMidlet.game.score = 36;
                GameMidlet.canvas.showSubmitScreen(true);
                send("#8");
                highscores();
                assertTrue(withLength + ": " + text(), text().startsWith("[Your rank:, 1, Global scores:,  1. T - 36,  2. W1 - 36, Local"));
            } finally {
                System.setProperty("http.proxyPort", "" + PaymentTest.server.port());
                relay.stop(0);
            }
        }
    }
}
