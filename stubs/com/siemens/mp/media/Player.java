// Stand-in for the Siemens handset's media API: a player of one sound.
package com.siemens.mp.media;

public interface Player {
}
