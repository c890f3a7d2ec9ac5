// Stand-in for the Siemens handset's SMS sender, the billing channel of the premium SMS.
// It answers unpaid: no SMS goes out (NotAllowedException) unless a test's own call allows sending.
package com.siemens.mp.gsm;

import com.siemens.mp.NotAllowedException;

import java.io.IOException;

public class SMS {
    private static boolean allowed = false;
    /** number and data of the last SMS sent */
    public static String lastNumber = null;
    public static byte[] lastData = null;

    /** Only for tests: lets the stand-in send (true) or refuse (false). */
    public static void allow(boolean sending) {
        allowed = sending;
    }

    public static void send(String number, byte[] data) throws IOException, NotAllowedException {
        if (!allowed) throw new NotAllowedException("SMS not sent");
        lastNumber = number;
        lastData = data;
        System.out.println("SMS: " + data.length + " bytes to " + number);
    }
}
