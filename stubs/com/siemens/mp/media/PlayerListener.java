// Stand-in for the Siemens handset's media API: told of a player's events.
package com.siemens.mp.media;

public interface PlayerListener {
    void playerUpdate(Player player, String event, Object eventData);
}
