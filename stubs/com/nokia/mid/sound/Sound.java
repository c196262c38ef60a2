// Stand-in for the Nokia UI API (com.nokia.mid.sound), which no registry serves: there is no
// sound device here, so it plays nothing. Only the members the game calls.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
