// Stand-in for the Siemens handset's display light: a device, so it only reports each call on standard output.
package com.siemens.mp.game;

public class Light {
    public static void setLightOn() {
        System.out.println("Light: on");
    }

    public static void setLightOff() {
        System.out.println("Light: off");
    }
}
