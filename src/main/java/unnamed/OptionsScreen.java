/*
 * Shows a single menu entry whose label reads out the music setting, and changes that setting in
 * place while the entry is focused. keyToAction offers the key to the parent's right panel first
 * and then to the MenuRing. When the entry is focused, LEFT, RIGHT or FIRE step
 * MenuScreen3.volumeIndex, send the matching level to MusicPlayer and rebuild the label. update
 * returns to the previous scene when the right panel was chosen, and paint picks its backdrop from
 * that same previous scene.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Options menu screen.
 * <p>
 * Provides the music volume setting; the lowest
 * setting turns sound off.
 * </p>
 */
public final class OptionsScreen extends Widget {
    private MenuScreen3 game;
    private MenuRing menu;
    private int gameAction;
    private int selected = -1;
    /**
     * Set when the off setting stopped all audio. The next setting other than off restarts the
     * current track only while this is set.
     */
    private boolean wasSilenced;
    private MenuItem[] buttons;
    private int[] positions = new int[] { 0, 0, 0, 0 };
    private static String[] labels;
    
    static {
        // Indexed by MenuScreen3.volumeIndex, which wraps at volumeLevels.length, so volumeLevels
        // must not be longer than this array. Index 0 is the off setting.
        labels = new String[] { MenuScreen3.offLabel, MenuScreen3.smallLabel,
                MenuScreen3.mediumLabel, MenuScreen3.largeLabel };
    }
    
    public OptionsScreen(MenuScreen3 game) {
        this.game = game;
        positions[0] = 120;
        positions[1] = 110;
        buttons = new MenuItem[1];
        buttons[0] = new MenuItem();
        // The label is built from the stored index, so the screen opens showing the current
        // setting.
        buttons[0].label = new StringBuffer().append(MenuScreen3.musicLabel).append(MenuScreen3.colonSymbol).append(labels[MenuScreen3.volumeIndex]).toString();
        buttons[0].normalFont = MenuScreen3.baseFont;
        buttons[0].focusedFont = MenuScreen3.focusedFont;
        buttons[0].keyCodes[0] = Canvas.FIRE;
        buttons[0].label = buttons[0].label.toUpperCase();
        buttons[0].height = MenuScreen3.baseFont.lineSpacing;
        buttons[0].width = MenuScreen3.baseFont.measureText(buttons[0].label);
        MenuItem[] arrows = new MenuItem[2];
        arrows[0] = new MenuItem();
        // The arrow items take the entry's width, which is measured from the upper-cased label.
        arrows[0].width = buttons[0].width;
        arrows[0].height = 25;
        arrows[0].keyCodes[0] = Canvas.UP;
        arrows[1] = new MenuItem();
        arrows[1].width = buttons[0].width;
        arrows[1].height = 25;
        arrows[1].keyCodes[0] = Canvas.DOWN;
        menu = new MenuRing();
        menu.posX = 120;
        menu.posY = 160;
        menu.width = 180;
        menu.height = 240;
        menu.setItems(buttons, arrows[0], arrows[1], buttons.length);
        menu.setAnchor(16, 16);
        menu.cursor = game.cursorSprite;
        menu.update();
        arrows[0].owner = menu;
        arrows[1].owner = menu;
    }
    
    /**
     * Converts key code to action in the options menu.
     */
    public final int keyToAction(int key) {
        // A result other than -1 means the right panel took the key.
        selected = game.rightPanel.keyToAction(key);
        if (selected != -1) {
            return selected;
        }
        gameAction = game.gameContext.getGameAction(key);
        // The ring still receives the action, so focus moves as usual before any volume change.
        selected = menu.keyToAction(gameAction);
        
        // LEFT steps down, RIGHT and FIRE step up, and both wrap; with four entries, LEFT from 0
        // goes to 3.
        if (buttons[0].id == menu.getFocusedId() && (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT || gameAction == Canvas.FIRE)) {
            if (gameAction == Canvas.LEFT) {
                MenuScreen3.volumeIndex--;
                if (MenuScreen3.volumeIndex < 0) {
                    MenuScreen3.volumeIndex = MenuScreen3.volumeLevels.length - 1;
                }
            } else if (gameAction == Canvas.RIGHT || gameAction == Canvas.FIRE) {
                MenuScreen3.volumeIndex++;
                if (MenuScreen3.volumeIndex >= MenuScreen3.volumeLevels.length) {
                    MenuScreen3.volumeIndex = 0;
                }
            }
            // The level is looked up in volumeLevels at the new index and applied at once to any
            // current players.
            MusicPlayer.setVolume(MenuScreen3.volumeLevels[MenuScreen3.volumeIndex]);
            // Index 0 disables MusicPlayer, so later playMidi and playWav calls return
            // immediately.
            if (MenuScreen3.volumeIndex == 0) {
                MusicPlayer.enabled = false;
                MusicPlayer.stopAll();
                wasSilenced = true;
            } else {
                MusicPlayer.enabled = true;
                // stopAll leaves currentMidi unchanged, so the track that was stopped is reloaded
                // and started again. loadMidi ignores -1 when no track was current.
                if (wasSilenced) {
                    MusicPlayer.loadMidi(MusicPlayer.currentMidi);
                    MusicPlayer.playMidi(MusicPlayer.currentMidi, 1);
                    wasSilenced = false;
                }
            }
            // The text length changes with the setting, so the width is measured again after
            // upper-casing.
            buttons[0].label = new StringBuffer().append(MenuScreen3.musicLabel).append(MenuScreen3.colonSymbol).append(labels[MenuScreen3.volumeIndex]).toString();
            buttons[0].label = buttons[0].label.toUpperCase();
            buttons[0].width = MenuScreen3.baseFont.measureText(buttons[0].label);
        }
        return selected;
    }
    
    /**
     * Update button list handling.
     */
    public final void update() {
        // The right panel id closes this screen and returns to whichever scene opened it.
        if (game.rightPanel.id == selected) {
            JourneyCanvas.setScene(JourneyCanvas.previousScene);
            return;
        }
        // The entry's effect already happened in keyToAction, so its selection is only cleared
        // here.
        if (buttons[0].id == selected) {
            selected = -1;
        }
        menu.update();
        // The music ticks here only when the screen was opened from scene 4.
        if (JourneyCanvas.previousScene == 4) {
            MusicPlayer.update();
        }
    }
    
    /**
     * Rendering the options menu.
     */
    public final void paint(Graphics g) {
        // When the screen was opened from scene 11, the world view is drawn behind the banner;
        // otherwise the parent's background is drawn.
        if (JourneyCanvas.previousScene == 11) {
            game.gameContext.gameState.camera.drawWorld();
            MenuScreen3.bannerImage.draw(g, 0, 0, 0);
        } else {
            game.drawBackground();
            MenuScreen3.bannerImage.draw(g, 0, 0, 0);
        }
        menu.paint(g);
        game.paintRightPanel(g, 0);
    }
}
