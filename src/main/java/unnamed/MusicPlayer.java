/*
 * Plays looping MIDI tracks and one-shot sound effects stored in two packed resource files, "/m"
 * for music and "/s" for effects. loadResource reads a file's offset table into shared static
 * fields, and readResource uses that table to reopen the file and copy out one entry. loadMidi and
 * playWav wrap those bytes in MMAPI players cached per index. One track and one effect are tracked
 * as current, and starting either one stops the other. update must be called on a regular tick: it
 * counts down from restartDelay and restarts the current track if it has stopped.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Audio playback subsystem.
 * <p>
 * Loads and plays MIDI music and sound effects
 * from resource files with dynamic volume control.
 * </p>
 */
public final class MusicPlayer {
    /**
     * Global sound enable/disable flag.
     */
    public static boolean enabled = true;
    /**
     * Path of the file whose table is held in offsets and sizes. readResource reopens this path,
     * so the table and the path must belong to the same file.
     */
    private static String resourcePath = "";
    private static int count = 0;
    private static int[] offsets;
    private static int[] sizes;
    /**
     * Two bytes of entry count plus four bytes per offset. Offsets are measured from the end of
     * this header.
     */
    private static int headerSize = 0;
    private static InputStream stream;
    private static Player[] midiPlayers;
    private static Player[] wavPlayers;
    public static int currentMidi = -1;
    private static int currentWav = -1;
    /**
     * Level from 0 to 100, applied to each player before it starts.
     */
    private static int volume = 30;
    /**
     * Set by stopAll to a track it found playing, or to -1.
     */
    public static int pendingMidi = -1;
    /**
     * Ticks left before update may restart the music. playMidi resets it to restartDelay.
     */
    private static int countdown;
    private static int restartDelay = 1200;
    
    /**
     * Sets the volume and applies it to the current players.
     */
    public static void setVolume(int vol) {
        // Values outside 0 to 100 are ignored, and the old level stays.
        if (vol >= 0 && vol <= 100) {
            volume = vol;
            if (currentMidi != -1 && midiPlayers != null && midiPlayers[currentMidi] != null) {
                ((VolumeControl) midiPlayers[currentMidi].getControl("VolumeControl")).setLevel(volume);
            }
            if (currentWav != -1 && wavPlayers != null && wavPlayers[currentWav] != null) {
                ((VolumeControl) wavPlayers[currentWav].getControl("VolumeControl")).setLevel(volume);
            }
        }
    }
    
    /**
     * Loads the resource file header with offsets
     * of all audio data.
     */
    private static boolean loadResource(String path) {
        // This is a reference comparison. Passing the same string literal again ("/m" or "/s")
        // keeps the table already loaded and skips the read.
        if (path == resourcePath) {
            return true;
        }
        resourcePath = path;
        boolean result = true;
        try {
            stream = resourcePath.getClass().getResourceAsStream(path);
            // The header is a big-endian 16-bit entry count followed by one big-endian 32-bit
            // offset per entry. For count 3, headerSize is 2 + 3*4 = 14.
            count = (stream.read() & 255) << 8 | stream.read() & 255;
            headerSize = 2 + (count << 2);
            offsets = new int[count];
            sizes = new int[count];
            for (int i = 0; i < count; i++) {
                offsets[i] = (stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255;
                // An entry's size is the distance from its offset to the next entry's offset, so
                // it is filled in once the next offset has been read.
                if (i != 0) {
                    sizes[i - 1] = offsets[i] - offsets[i - 1];
                }
            }
            stream.close();
            stream = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
    
    /**
     * Reads a single resource by index into a byte array.
     */
    private static byte[] readResource(int index, byte[] data) {
        if (index < 0 || index >= count) {
            return null;
        }
        if (index >= 0 && index < count) {
            try {
                // The stream was closed after the table was read, so it is reopened here. Skipping
                // offset plus headerSize lands on the entry: with headerSize 14, an entry at
                // offset 100 starts at byte 114.
                stream = resourcePath.getClass().getResourceAsStream(resourcePath);
                new DataInputStream(stream).skipBytes(offsets[index] + headerSize);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Reads exactly sizes[index] bytes. On any failure the method returns null.
            data = new byte[sizes[index]];
            new DataInputStream(stream).readFully(data);
            stream.close();
            stream = null;
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        }
        System.gc();
        return data;
    }
    
    /**
     * Loads a MIDI file by the specified index.
     */
    public static void loadMidi(int index) {
        // Only indices 0 to 11 have a slot in midiPlayers; other indices are ignored.
        if (index < 0 || index >= 12) {
            return;
        }
        if (midiPlayers == null) {
            midiPlayers = new Player[12];
        }
        // Loading "/m" replaces the shared table, so a later effect load rereads "/s".
        loadResource("/m");
        byte[] data = readResource(index, null);
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            midiPlayers[index] = Manager.createPlayer(input, "audio/midi");
            // The player is only realized here; playMidi prefetches it when the track starts.
            midiPlayers[index].realize();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }
    
    /**
     * Plays the MIDI file with the specified index.
     */
    public static void playMidi(int index, int nReturn) {
        if (!enabled || index < 0 || index >= 12) {
            return;
        }
        // Rebuilds on demand a player that is missing, for example after release() cleared the
        // array.
        if (midiPlayers == null || midiPlayers[index] == null) {
            loadMidi(index);
        }
        try {
            if (currentMidi != -1 && midiPlayers[currentMidi] != null && midiPlayers[currentMidi].getState() == Player.STARTED) {
                midiPlayers[currentMidi].stop();
            }
            // Starting music ends any effect and clears currentWav, so only one source plays at a
            // time.
            if (currentWav != -1 && wavPlayers[currentWav] != null) {
                if (wavPlayers[currentWav].getState() == Player.STARTED) {
                    wavPlayers[currentWav].stop();
                }
                currentWav = -1;
            }
            ((VolumeControl) midiPlayers[index].getControl("VolumeControl")).setLevel(volume);
            midiPlayers[index].prefetch();
            // A loop count of -1 repeats the track until it is stopped.
            midiPlayers[index].setLoopCount(-1);
            midiPlayers[index].start();
            // Restarts the tick count that update() waits out before it may restart this track.
            countdown = restartDelay;
            currentMidi = index;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Plays the sound effect with the specified index.
     */
    public static void playWav(int index, boolean interrupt) {
        // Effect slots run from 0 to 3.
        if (!enabled || index < 0 || index >= 4) {
            return;
        }
        if (wavPlayers == null || wavPlayers[index] == null) {
            if (wavPlayers == null) {
                wavPlayers = new Player[4];
            }
            loadResource("/s");
            try {
                byte[] data = readResource(index, null);
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                wavPlayers[index] = Manager.createPlayer(input, "audio/x-wav");
                wavPlayers[index].realize();
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.gc();
        }
        try {
            if (currentWav != -1 && wavPlayers[currentWav] != null) {
                // A playing effect is cut off only when interrupt is true. Otherwise the new
                // effect is dropped, not queued.
                if (wavPlayers[currentWav].getState() == Player.STARTED && !interrupt) {
                    return;
                }
                wavPlayers[currentWav].stop();
            }
            // An effect stops the music and sets currentMidi to -1, so update() will not bring
            // that track back; playMidi(-1) returns at once.
            if (currentMidi != -1 && midiPlayers != null && midiPlayers[currentMidi] != null) {
                if (midiPlayers[currentMidi].getState() == Player.STARTED) {
                    midiPlayers[currentMidi].stop();
                }
                currentMidi = -1;
            }
            ((VolumeControl) wavPlayers[index].getControl("VolumeControl")).setLevel(volume);
            wavPlayers[index].start();
            currentWav = index;
        } catch (Exception e) {
        }
    }
    
    /**
     * Stops all currently playing audio.
     */
    public static void stopAll() {
        try {
            // After the loop this holds the highest index that was playing, or -1 if none was.
            pendingMidi = -1;
            if (midiPlayers != null) {
                for (int i = 0; i < 12; i++) {
                    if (midiPlayers[i] != null) {
                        if (midiPlayers[i].getState() == Player.STARTED) {
                            midiPlayers[i].stop();
                            pendingMidi = i;
                        }
                        // A stopped MMAPI player is left PREFETCHED, so this also deallocates the
                        // track just stopped while keeping it realized for a later start.
                        if (midiPlayers[i].getState() == Player.PREFETCHED) {
                            midiPlayers[i].deallocate();
                        }
                    }
                }
            }
            if (wavPlayers != null) {
                for (int i = 0; i < 4; i++) {
                    if (wavPlayers[i] != null && wavPlayers[i].getState() == Player.STARTED) {
                        wavPlayers[i].stop();
                    }
                }
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Treats no current track, an empty slot or any exception as stopped.
     */
    private static boolean isMidiStopped() {
        try {
            if (currentMidi != -1 && midiPlayers[currentMidi] != null && midiPlayers[currentMidi].getState() == Player.STARTED) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }
    
    /**
     * Updates the audio system state, automatically
     * restarting MIDI playback on a timer.
     */
    public static void update() {
        // The check first passes on the 1202nd call after playMidi when restartDelay is 1200. A
        // track that is still playing lets the countdown keep falling with no restart, and each
        // restart resets the countdown.
        if (countdown < 0 && isMidiStopped()) {
            playMidi(currentMidi, 1);
        }
        countdown--;
    }
    
    /**
     * Releases all audio resources.
     */
    public static void release() {
        // This closes and drops the players but keeps currentMidi, so update() can restart it; the
        // next playMidi or playWav rebuilds the player from the resource file.
        if (midiPlayers != null) {
            // Each player is closed before its slot is cleared, which frees its MMAPI resources.
            for (int i = 0; i < midiPlayers.length; i++) {
                if (midiPlayers[i] != null) {
                    midiPlayers[i].close();
                }
                midiPlayers[i] = null;
            }
            midiPlayers = null;
        }
        if (wavPlayers != null) {
            for (int i = 0; i < wavPlayers.length; i++) {
                if (wavPlayers[i] != null) {
                    wavPlayers[i].close();
                }
                wavPlayers[i] = null;
            }
            wavPlayers = null;
        }
    }
}
