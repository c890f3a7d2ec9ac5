// Stand-in for the Siemens handset's speaker: a device, so a sound that starts is reported on standard output.
package com.siemens.mp.media;

import java.util.Vector;

public class NativePlayer implements Player {
    private final String locator;
    private final Vector listeners = new Vector();
    private int loopCount = 1;

    NativePlayer(String locator) {
        this.locator = locator;
    }

    public void prefetch() {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void setLoopCount(int count) {
        loopCount = count;
    }

    public void start() {
        System.out.println("Sound: " + locator + (loopCount > 1 ? " x" + loopCount : ""));
        for (int i = 0; i < listeners.size(); i++)
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, "started", null);
    }

    public void stop() {
    }
}
