/*
 * Shows a three-button menu (retry, menu, exit) drawn over the world and banner, inside a MenuRing
 * with two unlabeled up and down buttons that move focus. keyToAction turns a key into the id of
 * whatever matched, and update acts on it: retry starts transition 9, while menu and exit set
 * MenuScreen2.mode to 4 or -1 and switch to scene 15.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen extends Widget
{
    private int lastKeyAction;
    private MenuScreen3 game;
    private MenuRing menu;
    private MenuItem[] buttons;
    private int selectedId = -1;

    public MainMenuScreen(MenuScreen3 ctx)
    {
        this.posX = 120;
        this.posY = 160;
        this.width = 180;
        this.height = 240;
        this.game = ctx;

        MenuItem[] navButtons = new MenuItem[2];
        navButtons[0] = new MenuItem();
        navButtons[0].width = 100;
        navButtons[0].height = 25;
        navButtons[0].keyCodes[0] = Canvas.UP;
        navButtons[1] = new MenuItem();
        navButtons[1].width = 100;
        navButtons[1].height = 25;
        navButtons[1].keyCodes[0] = Canvas.DOWN;

        buttons = new MenuItem[3];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = new MenuItem();
        }

        buttons[0].label = MenuScreen3.retryLabel;
        buttons[1].label = MenuScreen3.menuLabel;
        buttons[2].label = MenuScreen3.exitLabel;

        // Labels are upper-cased before measuring, so each button is as wide as its drawn text;
        // every button answers to FIRE, and the ring only asks the focused one.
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
        // setItems recomputes the ring's width and height from its buttons, replacing the 180 by
        // 240 set just above.
        menu.setItems(buttons, navButtons[0], navButtons[1], 3);
        menu.setAnchor(16, 16);
        menu.cursor = game.cursorSprite;
        // One update before the first paint places the buttons and the cursor.
        menu.update();

        navButtons[0].owner = menu;
        navButtons[1].owner = menu;
    }

    public final int keyToAction(int keyCode)
    {
        lastKeyAction = game.gameContext.getGameAction(keyCode);
        selectedId = menu.keyToAction(lastKeyAction);
        return selectedId;
    }

    public final void update()
    {
        // Each branch clears selectedId so its action runs once; ids from the up and down buttons
        // match no branch and fall through to a ring update.
        if (selectedId == buttons[0].id) {
            selectedId = -1;
            JourneyCanvas.startTransition(9, -1);
        } else if (selectedId == buttons[1].id) {
            MenuScreen2.mode = 4;
            JourneyCanvas.setScene(15);
            selectedId = -1;
        } else if (selectedId == buttons[2].id) {
            MenuScreen2.mode = -1;
            JourneyCanvas.setScene(15);
            selectedId = -1;
        } else {
            menu.update();
        }
    }

    public final void paint(Graphics g)
    {
        game.gameContext.gameState.camera.drawWorld();
        game.bannerImage.draw(g, 0, 0, 0);
        menu.paint(g);
    }
}
