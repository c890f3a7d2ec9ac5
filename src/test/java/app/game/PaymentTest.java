/*
 * Runs the Siemens premium SMS payment against a local HTTP server reached through the proxy
 * settings. The first test declines, fails and then completes a level purchase. The second fetches
 * price information and checks that it is stored. The third calls buyCredit directly. Name
 * ordering matters, since the second test expects level 3 after the first bought tier 1.
 */
package app.game;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.siemens.mp.billing.Payment;
import com.siemens.mp.gsm.SMS;

import server.StandInServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentTest extends Handset {
    static StandInServer server;

    /**
     * Hides Handset.launch, so JUnit runs this one instead; the operator codes and the proxy are
     * set before the MIDlet starts.
     */
    @BeforeClass
    public static void launch() throws Exception {
        // the handset's operator, before Payment reads it
        System.setProperty("com.siemens.MCC", "232");
        System.setProperty("com.siemens.MNC", "03");
        server = new StandInServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.port());
        Handset.launch();
    }

    static String shown() throws Exception {
        waitFor("a form", () -> GameMidlet.display.getCurrent() instanceof Form);
        return ((StringItem) ((Form) GameMidlet.display.getCurrent()).get(0)).getText();
    }

    static void shows(String text) throws Exception {
        waitFor(text, () -> shown().startsWith(text));
    }

    /**
     * The alert already consumed, so alert() can tell a new one by identity.
     */
    static Alert last;

    /** The alert raised last (MicroEmulator puts back the screen that the dialog restored over an alert raised right after it). */
    static String alert() throws Exception {
        waitFor("an alert", () -> get(GameMidlet.canvas, "alert") != last);
        last = (Alert) get(GameMidlet.canvas, "alert");
        // The wait lets the menu take a purchase request again, so the next select is not lost.
        waitFor("the menu to take requests again", () -> !(Boolean) get(GameMidlet.canvas, "purchaseRequested"));
        return last.getString();
    }

    static byte[] prefix(int item) throws Exception {
        return ((byte[][]) get(Payment.class, "payloadPrefixes"))[item];
    }

    @Test
    public void a_buyLevelsRefusedUnsentAndPaid() throws Exception {
        select("Buy Levels");
        shows("'Level 2' per premium price SMS kaufen?");
        choose("Nein");
        // Declining gives the same error text as a blocked SMS, paymentErrors[1].
        assertEquals(GameCanvas2.paymentErrors[1], alert());
        select("Buy Levels");
        choose("Ja");  // the SMS is not allowed
        assertEquals(GameCanvas2.paymentErrors[1], alert());
        assertEquals(0, GameCanvas2.purchaseTier);
        SMS.allow(true);
        select("Buy Levels");
        choose("Ja");
        assertEquals(GameCanvas2.purchaseThanks[1], alert());
        assertEquals("555000", SMS.lastNumber);
        // The SMS for item 1 carries only that item's prefix, with no payload.
        assertArrayEquals(prefix(1), SMS.lastData);
        assertEquals(1, GameCanvas2.purchaseTier);
        // Byte 0 of the save is the tier, written as soon as the purchase succeeds.
        assertEquals(1, ((byte[]) get(GameCanvas2.class, "saveData"))[0]);
        SMS.allow(false);
    }

    @Test
    public void b_priceInfoIsFetchedAndKept() throws Exception {
        select("Buy Levels");
        choose("Preis Info");
        shows("Bitte Preis Information aktualisieren!");
        choose("Aktual.");
        String price = "EuroSanta (YOUR_APP_ID), Netz 41: 1,99 EUR je SMS";
        shows(price);
        choose("Zur\u00fcck");
        // The fetched text is kept as a UTF string in record 1 of that store.
        RecordStore store = RecordStore.openRecordStore("RS_PriceInfo_v1", false);
        assertEquals(price, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF());
        // After Back, the dialog offers level 3, since the first test bought tier 1.
        shows("'Level 3'");
        choose("Preis Info");
        shows(price);
        choose("Zur\u00fcck");
        choose("Nein");
        // Declining raises an alert; consuming it here advances last for later waits.
        alert();
    }

    /** Calls buyCredit as a caller would and answers its dialog with Ja; the SMS's bytes. */
    static byte[] buy(Payment payment, int item, Object payload) throws Exception {
        final Exception[] failed = new Exception[1];
        // buyCredit waits for its dialog, so it runs on its own thread while this one chooses Ja.
        // Its exception is carried back through failed.
        Thread caller = new Thread(() -> {
            try {
                if (payload instanceof String) payment.buyCredit(item, (String) payload);
                else payment.buyCredit(item, (byte[]) payload);
            } catch (Exception e) {
                failed[0] = e;
            }
        });
        caller.start();
        choose("Ja");
        caller.join(10000);
        if (failed[0] != null) throw failed[0];
        return SMS.lastData;
    }

    @Test
    public void c_buyCreditSendsTheItemsPrefixAndThePayload() throws Exception {
        SMS.allow(true);
        Payment payment = new Payment(GameMidlet.midlet);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(prefix(2));
        expected.write("nick".getBytes());
        // Item 2 sends its prefix followed by the string's bytes.
        assertArrayEquals(expected.toByteArray(), buy(payment, 2, "nick"));
        expected.reset();
        expected.write(prefix(4));
        expected.write(new byte[132]);
        assertArrayEquals(expected.toByteArray(), buy(payment, 4, new byte[132]));
        // Item 4 with a 132-byte payload passes. Item 5, item -1 and a 133-byte payload must each
        // throw IllegalArgumentException.
        for (Object[] wrong : new Object[][] {{5, "x"}, {-1, "x"}, {0, new byte[133]}}) {
            try {
                payment.buyCredit((Integer) wrong[0], wrong[1] instanceof String ? ((String) wrong[1]).getBytes() : (byte[]) wrong[1]);
                fail("accepted " + wrong[0]);
            } catch (IllegalArgumentException refused) {
            }
        }
        SMS.allow(false);
    }
}
