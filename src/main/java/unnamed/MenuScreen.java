/*
 * Runs a sound prompt as a two-button MenuRing plus up and down items, and turns key presses into
 * an action id. keyToAction stores that id in pressedAction, and the next update acts on it once
 * and leaves for scene 4. paint clears the 240 by 320 screen, then draws the ring, the prompt text
 * and the left panel.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Yes/no sound prompt. Yes enables music with volumeIndex 2, No disables it with 0. Either choice
 * switches to scene 4.
 */
public final class MenuScreen extends Widget {
    
    private MenuScreen3 game;
    
    private MenuRing menu;
    
    /**
     * Id from the last keyToAction call, or -1 when the key matched nothing; update reads it.
     */
    private int pressedAction = -1;
    
    private MenuItem[] buttons;
    
    public MenuScreen(MenuScreen3 game) {
        this.game = game;
        buttons = new MenuItem[2];
        
        buttons[0] = new MenuItem();
        buttons[0].label = MenuScreen3.yesLabel;
        buttons[0].normalFont = MenuScreen3.baseFont;
        buttons[0].focusedFont = MenuScreen3.focusedFont;
        // Both buttons fire on FIRE, so which one acts depends on the ring's focus.
        buttons[0].keyCodes[0] = Canvas.FIRE;
        
        // The label is upper-cased before it is measured, so the width fits the text that is
        // drawn.
        buttons[0].label = buttons[0].label.toUpperCase();
        buttons[0].height = MenuScreen3.baseFont.lineSpacing;
        buttons[0].width = MenuScreen3.baseFont.measureText(buttons[0].label);
        
        buttons[1] = new MenuItem();
        buttons[1].label = MenuScreen3.noLabel;
        buttons[1].normalFont = MenuScreen3.baseFont;
        buttons[1].focusedFont = MenuScreen3.focusedFont;
        buttons[1].keyCodes[0] = Canvas.FIRE;
        
        buttons[1].label = buttons[1].label.toUpperCase();
        buttons[1].height = MenuScreen3.baseFont.lineSpacing;
        buttons[1].width = MenuScreen3.baseFont.measureText(buttons[1].label);
        
        // These items carry only a size and the UP or DOWN key; setItems receives them with the
        // two buttons and a final argument of 2.
        MenuItem[] sideMenuButtons = new MenuItem[2];
        sideMenuButtons[0] = new MenuItem();
        sideMenuButtons[0].width = 100;
        sideMenuButtons[0].height = 25;
        sideMenuButtons[0].keyCodes[0] = Canvas.UP;
        
        sideMenuButtons[1] = new MenuItem();
        sideMenuButtons[1].width = 100;
        sideMenuButtons[1].height = 25;
        sideMenuButtons[1].keyCodes[0] = Canvas.DOWN;
        
        menu = new MenuRing();
        menu.posX = 120;
        menu.posY = 170;
        menu.width = 180;
        menu.height = 240;
        menu.setItems(buttons, sideMenuButtons[0], sideMenuButtons[1], 2);
        menu.setAnchor(16, 16);
        
        menu.cursor = game.cursorSprite;
        menu.update();
        
        // owner is set only after setItems and update, and points both side items at the ring.
        sideMenuButtons[0].owner = menu;
        sideMenuButtons[1].owner = menu;
    }
    
    public final int keyToAction(int keyCode) {
        // leftPanel gets the raw key code first. Otherwise the key's game action goes to menu.
        if ((pressedAction = game.leftPanel.keyToAction(keyCode)) != -1) {
            return pressedAction;
        }
        pressedAction = menu.keyToAction(game.gameContext.getGameAction(keyCode));
        
        return pressedAction;
    }
    
    public final void update() {
        // A press that returns the left panel's own id counts as a confirm, so the ring's focused
        // item becomes the choice.
        if (pressedAction == game.leftPanel.id) {
            pressedAction = menu.getFocusedId();
        }
        if (buttons[0].id == pressedAction) {
            MusicPlayer.enabled = true;
            MenuScreen3.volumeIndex = 2;
        } else {
            if (buttons[1].id == pressedAction) {
                MusicPlayer.enabled = false;
                MenuScreen3.volumeIndex = 0;
            }
        }
        
        // Any id other than -1 ends the prompt, even one that matches neither button; volumeIndex
        // then keeps whatever value it already had.
        if (pressedAction != -1) {
            // Volume is set only for a nonzero volumeIndex, which indexes volumeLevels.
            if (MenuScreen3.volumeIndex != 0) {
                MusicPlayer.setVolume(MenuScreen3.volumeLevels[MenuScreen3.volumeIndex]);
            }
            
            JourneyCanvas.setScene(4);
            
            // activeScreen gets one update in this same call, right after the scene switch.
            game.activeScreen.update();
            return;
        }
        
        // With no action this frame only the ring updates, so focus can move.
        menu.update();
    }
    
    public final void paint(Graphics g) {
        g.setColor(0);
        // The clip is opened to the whole 240 by 320 screen before it is filled with colour 0.
        g.setClip(0, 0, 240, 320);
        
        g.fillRect(0, 0, 240, 320);
        
        menu.paint(g);
        
        // The clip is reset to the full screen before the text is drawn, since menu.paint used
        // the same Graphics.
        g.setClip(0, 0, 240, 320);
        MenuScreen3.promptFont.drawWrappedText(g, MenuScreen3.soundPrompt, 120, 80, 180, 2);
        game.paintLeftPanel(g);
    }
}
