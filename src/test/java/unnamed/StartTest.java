/*
 * Starts the MIDlet through Phone and walks from the logo screen to the main menu, then checks
 * both answers to the sound prompt. Scenes are awaited by number: 0 logo, 2 splash, 1 menu loader,
 * 3 sound prompt and 4 main menu, as the assertion messages label them.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 and 2: from the start of the MIDlet to the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void job01BootShowsLogoAndSplashThenLoadsTheMenusAndAsksForSound() throws Exception {
        Phone.start();
        assertTrue("logo", Phone.waitScene(0, 10000));
        Thread.sleep(200);
        BufferedImage logo = ImageIO.read(new File("target/classes/enorbus.png"));
        int[] frame = Phone.screen();
        // The screen buffer is 240 pixels wide, indexed y * 240 + x. Pixel (5, 5) must be the
        // white ground, and (120, 160) must match the logo image's centre pixel.
        assertEquals("white around the logo", 0xFFFFFF, frame[5 * 240 + 5]);
        assertEquals("logo centred", logo.getRGB(logo.getWidth() / 2, logo.getHeight() / 2) & 0xFFFFFF, frame[160 * 240 + 120]);
        Phone.press(Phone.FIRE);
        assertTrue("splash", Phone.waitScene(2, 5000));
        Phone.press(Phone.FIRE);
        assertTrue("menu loader", Phone.waitScene(1, 10000));
        assertTrue("sound prompt", Phone.waitScene(3, 20000));
    }

    @Test
    public void job02SoundPromptNoSilencesMusicAndYesPlaysItAtVolume30() throws Exception {
        // Reaches the prompt itself when the game is not running or is on another scene.
        if (!Phone.running() || Phone.scene() != 3) Phone.toSoundPrompt();
        // DOWN moves the focus to NO before FIRE confirms it.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("main menu after NO", Phone.waitScene(4, 5000));
        assertEquals(false, Phone.get("MusicPlayer", "enabled"));

        Phone.toSoundPrompt();
        Phone.press(Phone.FIRE);
        assertTrue("main menu after YES", Phone.waitScene(4, 5000));
        assertEquals(true, Phone.get("MusicPlayer", "enabled"));
        assertEquals(30, Phone.get("MusicPlayer", "volume"));
    }
}
