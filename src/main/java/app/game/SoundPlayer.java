/*
 * Loads each MIDI clip into its own prefetched native player when constructed, then plays clips by
 * index whenever the canvas's first option flag is set. Index 8 holds the title tune, which
 * playTitle starts at most once until stopTitle clears titleStarted.
 */
package app.game;

import com.siemens.mp.media.Manager;
import com.siemens.mp.media.NativePlayer;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.PlayerListener;

public class SoundPlayer implements PlayerListener {

    private Thread musicThread;

    /**
     * Static, so each new SoundPlayer replaces the array every instance reads.
     */
    private static NativePlayer[] players;
    private static final String[] soundFiles = {
        "/mid/fanfare.mid",
        "/mid/enemy.mid",
        "/mid/coin.mid",
        "/mid/hit.mid",
        "/mid/oops.mid",
        "/mid/boom.mid",
        "/mid/jump.mid",
        "/mid/gameover.mid",
        "/mid/title.mid"
    };
    /**
     * Stops playTitle from restarting the title tune while it is already running.
     */
    private boolean titleStarted = false;

    public void playerUpdate(Player player, String event,
	                             Object eventData) {};
	
	public void playTitle() {
		if(titleStarted || !GameMidlet.canvas.optionFlags[0]) return;
		titleStarted = true;
		if(players[8]!=null) playSound(8);
	}
	
	public void stopTitle() {
		titleStarted = false;
		if(players[8]!=null) 
			try { players[8].stop(); } catch(Exception e) { }
	}

	public SoundPlayer() {
	    // If any player fails to load, the loop ends there and every later slot stays null, which
	    // the null checks tolerate.
	    try {
	        players = new NativePlayer[soundFiles.length];
	        for(int i = 0; i < soundFiles.length; i++) {
	            players[i] = (NativePlayer)
	  	                Manager.createPlayer(soundFiles[i]);
	            players[i].prefetch();
	            players[i].addPlayerListener(this);
	        }
	        // Loops the title tune (index 8).
	        players[8].setLoopCount(3);
	    } catch(Exception e) { }
		playTitle();
	}

    public void playSound(int soundIndex) {
	    // Plays only while sound is enabled and the clip loaded.
	    if(GameMidlet.canvas.optionFlags[0] &&
	       players[soundIndex] != null) {
            try {
	            players[soundIndex].stop();
	  	        players[soundIndex].start();  // stop first so the sound restarts
            } catch(Exception e) { }
        }
    }

}
