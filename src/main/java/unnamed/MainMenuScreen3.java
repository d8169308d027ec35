/*
 * Builds a five-button vertical menu and turns key presses into scene changes. keyToAction stores
 * a selection id, offering the key first to the parent's left panel and then, as a game action, to
 * the MenuRing. update then acts on that id once and resets it to -1, so a choice takes effect on
 * the update after the key press. paint draws the world view, the banner, the menu and the left
 * panel, in that order.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Main menu screen.
 * <p>
 * Provides navigation between primary sections of the game
 * (options, help, main menu) with MenuRing support.
 * </p>
 */
public final class MainMenuScreen3 extends Widget {
    /**
     * Key action code.
     */
    private int lastAction;
    
    /**
     * Reference to the parent menu screen.
     */
    private MenuScreen3 game;
    
    /**
     * Menu holding the buttons.
     */
    private MenuRing menu;
    
    /**
     * Menu buttons (Continue, Options, Help, Main Menu, Exit).
     */
    private MenuItem[] buttons;
    
    /**
     * Selected button identifier.
     */
    private int selected = -1;
    
    /**
     * Creates the main menu with buttons.
     */
    public MainMenuScreen3(MenuScreen3 game) {
        // The MenuRing built below is given this same position and size.
        posX = 120;
        posY = 160;
        width = 180;
        height = 240;
        this.game = game;
        // Scroll items bound to UP and DOWN. They are passed to the MenuRing as its up and down
        // arrows and get the ring as their owner once it exists.
        MenuItem[] arrows = new MenuItem[2];
        arrows[0] = new MenuItem();
        arrows[0].width = 100;
        arrows[0].height = 25;
        arrows[0].keyCodes[0] = Canvas.UP;
        arrows[1] = new MenuItem();
        arrows[1].width = 100;
        arrows[1].height = 25;
        arrows[1].keyCodes[0] = Canvas.DOWN;
        buttons = new MenuItem[5];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = new MenuItem();
        }
        buttons[0].label = MenuScreen3.continueText;
        buttons[1].label = MenuScreen3.optionsLabel;
        buttons[2].label = MenuScreen3.helpLabel;
        buttons[3].label = MenuScreen3.menuLabel;
        buttons[4].label = MenuScreen3.exitLabel;
        // Each label is upper-cased before its width is measured, so the width matches the text as
        // drawn. Every button fires on FIRE.
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].label = buttons[i].label.toUpperCase();
            buttons[i].height = MenuScreen3.baseFont.lineSpacing;
            buttons[i].normalFont = MenuScreen3.baseFont;
            buttons[i].focusedFont = MenuScreen3.focusedFont;
            buttons[i].keyCodes[0] = Canvas.FIRE;
            buttons[i].width = MenuScreen3.baseFont.measureText(buttons[i].label);
        }
        menu = new MenuRing();
        menu.posX = posX;
        menu.posY = posY;
        menu.width = width;
        menu.height = height;
        menu.setItems(buttons, arrows[0], arrows[1], buttons.length);
        menu.setAnchor(16, 16);
        menu.cursor = game.cursorSprite;
        menu.update();
        arrows[0].owner = menu;
        arrows[1].owner = menu;
    }
    
    /**
     * Converts key code to menu action.
     */
    public final int keyToAction(int key) {
        // The left panel sees the key first. Any result other than -1 means it took the key, and
        // the menu never sees it.
        selected = game.leftPanel.keyToAction(key);
        if (selected != -1) {
            return selected;
        }
        // Raw key codes are mapped to game actions because the ring's items are bound to
        // Canvas.UP, DOWN and FIRE.
        lastAction = game.gameContext.getGameAction(key);
        selected = menu.keyToAction(lastAction);
        return selected;
    }
    
    /**
     * Update button list handling.
     */
    public final void update() {
        // Choosing the left panel stands for activating the button the ring has focused, so its id
        // is replaced by that button's id before the checks below.
        if (selected == game.leftPanel.id) {
            selected = menu.getFocusedId();
        }
        if (selected == buttons[0].id) {
            selected = -1;
            // Continue returns to scene 16 when the menu was opened from there, and otherwise goes
            // to scene 10.
            if (JourneyCanvas.previousScene == 16) {
                JourneyCanvas.setScene(16);
                return;
            }
            JourneyCanvas.setScene(10);
            return;
        }
        if (selected == buttons[1].id) {
            JourneyCanvas.setScene(6);
            selected = -1;
            return;
        }
        if (selected == buttons[2].id) {
            JourneyCanvas.setScene(7);
            selected = -1;
            return;
        }
        if (selected == buttons[3].id) {
            // Main Menu and Exit both go to scene 15 and differ only in MenuScreen2.mode, 4 versus
            // -1.
            MenuScreen2.mode = 4;
            JourneyCanvas.setScene(15);
            selected = -1;
            return;
        }
        if (selected == buttons[4].id) {
            MenuScreen2.mode = -1;
            JourneyCanvas.setScene(15);
            selected = -1;
            return;
        }
        // Reached only when no button fired, so the ring refreshes its own state.
        menu.update();
    }
    
    /**
     * Rendering the main menu.
     */
    public final void paint(Graphics g) {
        // Drawn back to front: the world comes first so the banner and menu sit over it, and the
        // left panel is drawn last.
        game.gameContext.gameState.camera.drawWorld();
        MenuScreen3.bannerImage.draw(g, 0, 0, 0);
        menu.paint(g);
        game.paintLeftPanel(g);
    }
}
