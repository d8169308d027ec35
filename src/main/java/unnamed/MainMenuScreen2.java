/*
 * Shows a yes/no prompt about overwriting saved progress. Keys go to the left panel first, then
 * the right panel, then the ring. update acts on the stored id: yes resets the game, saves and
 * starts a transition, no switches to scene 5, and the right panel returns to the previous scene.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen2 extends Widget {
    private MenuScreen3 game;

    private MenuRing menu;

    private int selected;

    private MenuItem[] items;

    public MainMenuScreen2(MenuScreen3 root) {
        selected = -1;
        game = root;
        items = new MenuItem[2];
        items[0] = new MenuItem();
        items[0].label = MenuScreen3.yesLabel;
        items[0].normalFont = MenuScreen3.baseFont;
        items[0].focusedFont = MenuScreen3.focusedFont;
        items[0].keyCodes[0] = Canvas.FIRE;
        items[0].label = items[0].label.toUpperCase();
        items[0].height = MenuScreen3.baseFont.lineSpacing;
        items[0].width = MenuScreen3.baseFont.measureText(items[0].label);
        items[1] = new MenuItem();
        items[1].label = MenuScreen3.noLabel;
        items[1].normalFont = MenuScreen3.baseFont;
        items[1].focusedFont = MenuScreen3.focusedFont;
        items[1].keyCodes[0] = Canvas.FIRE;
        items[1].label = items[1].label.toUpperCase();
        items[1].height = MenuScreen3.baseFont.lineSpacing;
        items[1].width = MenuScreen3.baseFont.measureText(items[1].label);
        MenuItem[] arrows = new MenuItem[2];
        arrows[0] = new MenuItem();
        arrows[0].width = 100;
        arrows[0].height = 25;
        arrows[0].keyCodes[0] = Canvas.UP;
        arrows[1] = new MenuItem();
        arrows[1].width = 100;
        arrows[1].height = 25;
        arrows[1].keyCodes[0] = Canvas.DOWN;
        menu = new MenuRing();
        menu.posX = 120;
        menu.posY = 190;
        menu.width = 180;
        menu.height = 240;
        menu.setItems(items, arrows[0], arrows[1], 2);
        menu.setAnchor(16, 16);
        menu.cursor = root.cursorSprite;
        // No starts focused, so pressing FIRE without moving picks it.
        menu.focusItem(items[1]);
        menu.update();
        arrows[0].owner = menu;
        arrows[1].owner = menu;
    }

    public final int keyToAction(int keyCode) {
        selected = game.leftPanel.keyToAction(keyCode);
        // A key claimed by either panel returns its id before the ring sees it.
        if (selected != -1) return selected;
        selected = game.rightPanel.keyToAction(keyCode);
        if (selected != -1) return selected;
        selected = menu.keyToAction(game.gameContext.getGameAction(keyCode));
        return selected;
    }

    public final void update() {
        // The left panel confirms the focused item. The right panel leaves without choosing and
        // returns to the previous scene.
        if (selected == game.leftPanel.id) {
            selected = menu.getFocusedId();
        } else if (selected == game.rightPanel.id) {
            JourneyCanvas.setScene(JourneyCanvas.previousScene);
            return;
        }
        // Unlike the six-entry menu, a yes or no choice does not return early, so the ring and
        // music still update this frame.
        if (items[0].id == selected) {
            selected = -1;
            JourneyCanvas.resetGame();
            JourneyCanvas.saveProgress(true);
            JourneyCanvas.startTransition(9, -1);
        } else if (items[1].id == selected) {
            selected = -1;
            JourneyCanvas.setScene(5);
        }
        menu.update();
        MusicPlayer.update();
    }

    public final void paint(Graphics g) {
        game.drawBackground();
        MenuScreen3.bannerImage.draw(g, 0, 0, 0);
        menu.paint(g);
        g.setClip(0, 0, 240, 320);
        MenuScreen3.promptFont.drawWrappedText(g, MenuScreen3.overwriteProgressPrompt,
                120, 30, 180, 2);
        game.paintLeftPanel(g);
        game.paintRightPanel(g, 0);
    }
}
