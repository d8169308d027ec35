package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Yes/no sound prompt. Yes enables music with frameCounter 2, No disables it with 0. Either choice
 * switches to scene 4.
 */
public final class MenuScreen extends Widget {
    
    private GameContext game;
    
    private Menu touchPad;
    
    private int pressedAction = -1;
    
    private Button[] buttons;
    
    public MenuScreen(GameContext game) {
        this.game = game;
        buttons = new Button[2];
        
        buttons[0] = new Button();
        buttons[0].label = GameContext.yesLabel;
        buttons[0].normalFont = GameContext.baseFont;
        buttons[0].focusedFont = GameContext.highlightFont;
        buttons[0].keyCodes[0] = 8;
        
        buttons[0].label = buttons[0].label.toUpperCase();
        buttons[0].height = (GameContext.baseFont).lineSpacing;
        buttons[0].width = (GameContext.baseFont).measureText(buttons[0].label);
        
        buttons[1] = new Button();
        buttons[1].label = GameContext.noLabel;
        buttons[1].normalFont = GameContext.baseFont;
        buttons[1].focusedFont = GameContext.highlightFont;
        buttons[1].keyCodes[0] = 8;
        
        buttons[1].label = buttons[1].label.toUpperCase();
        buttons[1].height = (GameContext.baseFont).lineSpacing;
        buttons[1].width = (GameContext.baseFont).measureText(buttons[1].label);
        
        Button[] sideMenuButtons;
        (sideMenuButtons = new Button[2])[0] = new Button();
        sideMenuButtons[0].width = 100;
        sideMenuButtons[0].height = 25;
        sideMenuButtons[0].keyCodes[0] = 1;
        
        sideMenuButtons[1] = new Button();
        sideMenuButtons[1].width = 100;
        sideMenuButtons[1].height = 25;
        sideMenuButtons[1].keyCodes[0] = 6;
        
        touchPad = new Menu();
        touchPad.posX = 120;
        touchPad.posY = 170;
        touchPad.width = 180;
        touchPad.height = 240;
        touchPad.setItems(buttons, sideMenuButtons[0], sideMenuButtons[1], 2);
        touchPad.setAnchor(16, 16);
        
        Menu menu = touchPad;
        Palette palette = (game.headerSprite);
        menu.cursor = palette;
        touchPad.update();
        
        sideMenuButtons[0].owner = touchPad;
        sideMenuButtons[1].owner = touchPad;
    }
    
    public final int keyToAction(int keyCode) {
        // leftPanel gets the raw key code first. Otherwise the key's game action goes to touchPad.
        if ((pressedAction = game.leftPanel.keyToAction(keyCode)) != -1) {
            return pressedAction;
        }
        pressedAction = touchPad.keyToAction(((Canvas)game.gameContext).getGameAction(keyCode));
        
        return pressedAction;
    }
    
    public final void update() {
        Button leftButton;
        // A press on leftPanel is turned into a press on whichever button has focus.
        if (pressedAction == (leftButton = game.leftPanel).id) {
            pressedAction = touchPad.getFocusedId();
        }
        Button b2;
        if ((b2 = buttons[0]).id == pressedAction) {
            Music.enabled = true;
            GameContext.frameCounter = 2;
        } else {
            Button b3;
            if ((b3 = buttons[1]).id == pressedAction) {
                Music.enabled = false;
                GameContext.frameCounter = 0;
            }
        }
        
        if (pressedAction != -1) {
            // Volume is set only for a nonzero frameCounter, which indexes delayTable.
            if (GameContext.frameCounter != 0) {
                Music.setVolume(GameContext.delayTable[GameContext.frameCounter]);
            }
            
            Game.setScene(4);
            
            // Once the scene is switched, game.activeScreen is updated in this same call.
            game.activeScreen.update();
            return;
        }
        
        touchPad.update();
    }
    
    public final void paint(Graphics g) {
        g.setColor(0);
        // The drawing assumes a 240x320 screen. The prompt text is centred at x 120.
        g.setClip(0, 0, 240, 320);
        
        g.fillRect(0, 0, 240, 320);
        
        touchPad.paint(g);
        
        // The clip is reset to the full screen before the text is drawn, since touchPad.paint used
        // the same Graphics.
        g.setClip(0, 0, 240, 320);
        GameContext.textFont.drawWrappedText(g, GameContext.soundPrompt, 120, 80, 180, 2);
        game.paintHeader(g);
    }
}
