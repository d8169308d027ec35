/*
 * Manages game audio through the Mobile Media API using two packed resources: "/m" for up to 12
 * MIDI tracks and "/s" for up to 4 WAV clips. loadIndex reads a pack's offset table into shared
 * arrays, and readEntry reopens the resource, skips to one entry and reads its bytes. Players are
 * created lazily and cached per index. One MIDI and one WAV index are tracked as current, and
 * starting either one stops the other. update counts down a delay on each call and restarts the
 * current track once it is idle.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
    public static boolean soundEnabled = true;
    /**
     * Entry offsets are counted from the end of the header, not from the start of the resource.
     */
    private static int[] offsets;
    /**
     * Each size is the gap to the next offset; the last entry has no following offset, so its size
     * stays 0.
     */
    private static int[] sizes;
    /**
     * The pack whose table is loaded now, compared by identity; the "/m" and "/s" literals are
     * interned, so a repeat call for the same pack skips the reload.
     */
    private static String resourcePath = "";
    private static int numSounds = 0;
    /**
     * Header length in bytes: 2 for the count plus 4 per offset, so 12 entries give 50.
     */
    private static int dataBase = 0;
    private static InputStream stream;
    private static Player[] midiPlayers;
    private static Player[] wavPlayers;
    public static int currentMidi = -1;
    private static int currentWav = -1;
    /**
     * Shared level from 0 to 100, applied to each player as it starts.
     */
    private static int volume = 30;
    /**
     * Set by stopAll to the MIDI index that was playing, or -1.
     */
    public static int pausedMidi = -1;
    /**
     * Counts down once per update call and is reset to restartDelay each time playMusic starts a
     * track.
     */
    private static int delayTimer;
    private static int restartDelay = 1200;

    public static void setVolume( int volume )
    {
        // Out-of-range levels are ignored and leave the stored level unchanged.
        if ( volume < 0 || volume > 100 )
        {
            return;
        }

        SoundPlayer.volume = volume;

        // The current players take the new level at once; other players get it when they next
        // start.
        if ( currentMidi != -1 && midiPlayers[currentMidi] != null )
        {
            ( ( VolumeControl )midiPlayers[currentMidi].getControl( "VolumeControl" ) ).setLevel( volume );
        }

        if ( currentWav != -1 && wavPlayers[currentWav] != null )
        {
            ( ( VolumeControl )wavPlayers[currentWav].getControl( "VolumeControl" ) ).setLevel( volume );
        }
    }

    // Reads the pack header: a 16-bit entry count followed by 32-bit big-endian offsets.
    private static boolean loadIndex( String path )
    {
        if ( path == resourcePath )
        {
            return true;
        }

        resourcePath = path;

        try
        {
            stream = resourcePath.getClass().getResourceAsStream( path );
            // The first two bytes are a big-endian 16-bit entry count.
            numSounds = ( stream.read() & 255 ) << 8 | stream.read() & 255;
            dataBase = 2 + ( numSounds << 2 );
            offsets = new int[numSounds];
            sizes = new int[numSounds];

            for ( int i = 0; i < numSounds; ++i )
            {
                offsets[i] = ( stream.read() & 255 ) << 24 | ( stream.read() & 255 ) << 16 | ( stream.read() & 255 ) << 8 | stream.read() & 255;

                // Each entry's size is known only once the next offset has been read.
                if ( i != 0 )
                {
                    sizes[i - 1] = offsets[i] - offsets[i - 1];
                }
            }

            // The stream is closed after the header, so readEntry must reopen the resource for
            // each entry.
            stream.close();
            stream = null;
            System.gc();
            return true;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return false;
        }
    }

    private static byte[] readEntry( int index, byte[] buffer )
    {
        if ( index < 0 || index >= numSounds )
        {
            return null;
        }
        else
        {
            if ( index >= 0 && index < numSounds )
            {
                try
                {
                    stream = resourcePath.getClass().getResourceAsStream( resourcePath );
                    // The reopened stream starts at byte 0, so the skip adds dataBase to the
                    // entry's offset.
                    new DataInputStream( stream ).skipBytes( offsets[index] + dataBase );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }

            try
            {
                // The buffer argument is replaced by a new array of the entry's size; a read
                // failure returns null.
                buffer = new byte[sizes[index]];
                new DataInputStream( stream ).readFully( buffer );
                stream.close();
                stream = null;
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                buffer = null;
            }

            System.gc();
            return buffer;
        }
    }

    /**
     * Valid indices are 0 to 11. The entry bytes are read on every call, but a player is only
     * built when that slot has none.
     */
    public static void loadMidi( int index )
    {
        if ( index < 0 || index >= 12 )
        {
            return;
        }

        if ( midiPlayers == null )
        {
            midiPlayers = new Player[12];
        }

        // Switches the shared index to the music pack, so offsets and sizes now describe MIDI
        // entries.
        loadIndex( "/m" );
        byte[] data = readEntry( index, null );

        if ( midiPlayers[index] == null )
        {
            try
            {
                ByteArrayInputStream inputStream = new ByteArrayInputStream( data );
                midiPlayers[index] = Manager.createPlayer( inputStream, "audio/midi" );
                // Realizing now makes the later prefetch and start cheaper.
                midiPlayers[index].realize();
                inputStream.close();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }

        System.gc();
    }

    public static void playMusic( int index, int unused )
    {
        if ( !soundEnabled )
        {
            return;
        }
        else if ( index != 3 )
        {
            return;
        }
        else if ( !soundEnabled || index < 0 || index >= 12 )
        {
            return;
        }
        else
        {
            if ( midiPlayers == null || midiPlayers[index] == null )
            {
                loadMidi( index );
            }

            try
            {
                // Starting music stops the running MIDI and any WAV, and clears currentWav.
                if ( currentMidi != -1 && midiPlayers[currentMidi] != null && midiPlayers[currentMidi].getState() == Player.STARTED )
                {
                    midiPlayers[currentMidi].stop();
                }

                if ( currentWav != -1 && wavPlayers[currentWav] != null )
                {
                    if ( wavPlayers[currentWav].getState() == Player.STARTED )
                    {
                        wavPlayers[currentWav].stop();
                    }

                    currentWav = -1;
                }

                ( ( VolumeControl )midiPlayers[index].getControl( "VolumeControl" ) ).setLevel( volume );
                midiPlayers[index].prefetch();
                // A loop count of -1 makes the Player repeat the track without end.
                midiPlayers[index].setLoopCount( -1 );
                midiPlayers[index].start();
                // Restarts the countdown that update checks before it restarts music.
                delayTimer = restartDelay;
                currentMidi = index;
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Valid indices are 0 to 3. force lets a new clip cut off one that is still playing; without
     * it the request is dropped.
     */
    public static void playSound( int index, boolean force )
    {
        if ( !soundEnabled )
        {
            return;
        }
        else if ( index < 0 || index >= 4 )
        {
            return;
        }
        else
        {
            if ( wavPlayers == null || wavPlayers[index] == null )
            {
                if ( wavPlayers == null )
                {
                    wavPlayers = new Player[4];
                }

                // Building a clip loads the sound pack's table, replacing the music table if that
                // was loaded.
                loadIndex( "/s" );

                try
                {
                    byte[] data = readEntry( index, null );
                    ByteArrayInputStream inputStream = new ByteArrayInputStream( data );
                    wavPlayers[index] = Manager.createPlayer( inputStream, "audio/x-wav" );
                    wavPlayers[index].realize();
                    inputStream.close();
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }

                System.gc();
            }

            try
            {
                if ( currentWav != -1 && wavPlayers[currentWav] != null )
                {
                    if ( wavPlayers[currentWav].getState() == Player.STARTED && !force )
                    {
                        return;
                    }

                    wavPlayers[currentWav].stop();
                }

                // Clearing currentMidi leaves update nothing to restart after the clip.
                if ( currentMidi != -1 && midiPlayers[currentMidi] != null )
                {
                    if ( midiPlayers[currentMidi].getState() == Player.STARTED )
                    {
                        midiPlayers[currentMidi].stop();
                    }

                    currentMidi = -1;
                }

                ( ( VolumeControl )wavPlayers[index].getControl( "VolumeControl" ) ).setLevel( volume );
                wavPlayers[index].start();
                currentWav = index;
            }
            catch ( Exception e )
            {
                // Playback errors are dropped without a log, unlike the loading paths.
                ;
            }

        }
    }

    public static void stopAll()
    {
        try
        {
            // Reset first so it ends as -1 when no MIDI was found playing.
            pausedMidi = -1;

            if ( midiPlayers != null )
            {
                for ( int i = 0; i < 12; ++i )
                {
                    if ( midiPlayers[i] != null )
                    {
                        if ( midiPlayers[i].getState() == Player.STARTED )
                        {
                            midiPlayers[currentMidi].stop();
                            pausedMidi = currentMidi;
                        }

                        midiPlayers[i].getState();
                    }
                }
            }

            if ( wavPlayers != null )
            {
                // WAV players are only stopped; currentWav keeps its value.
                for ( int i = 0; i < 4; ++i )
                {
                    if ( wavPlayers[i] != null && wavPlayers[i].getState() == Player.STARTED )
                    {
                        wavPlayers[i].stop();
                    }
                }
            }
        }
        catch ( Exception ex )
        {
            ;
        }
    }

    private static boolean isMidiIdle()
    {
        try
        {
            // An error while checking counts as idle, so update may try a restart.
            return currentMidi == -1 || midiPlayers[currentMidi] == null || midiPlayers[currentMidi].getState() != Player.STARTED;
        }
        catch ( Exception ex )
        {
            return true;
        }
    }

    public static void update()
    {
        // The check runs before the decrement. After playMusic sets the timer to 1200, the 1202nd
        // update call is the first to see -1 and may restart an idle track.
        if ( delayTimer < 0 && isMidiIdle() )
        {
            playMusic( currentMidi, 1 );
        }

        --delayTimer;
    }

    public static void pause()
    {
        stopAll();
    }
}
