// Stand-in for the Siemens handset's media API: opens the named sound resource, failing when it is missing.
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

public class Manager {
    public static Player createPlayer(String locator) throws IOException {
        InputStream in = Manager.class.getResourceAsStream(locator);
        if (in == null) throw new IOException("no such sound: " + locator);
        in.close();
        return new NativePlayer(locator);
    }
}
