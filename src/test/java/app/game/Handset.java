package app.game;

import org.junit.BeforeClass;

public abstract class Handset {
    @BeforeClass
    public static void launch() throws Exception {
        if (GameMidlet.canvas != null) return;
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--device", "siemens/device.xml", "app.game.GameMidlet"});
    }
}
