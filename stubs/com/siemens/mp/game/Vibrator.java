// Stand-in for the Siemens handset's vibrator: a device, so it only reports each call on standard output.
package com.siemens.mp.game;

public class Vibrator {
    public static void triggerVibrator(int duration) {
        System.out.println("Vibrator: " + duration + " ms");
    }
}
