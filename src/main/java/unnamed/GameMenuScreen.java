/*
 * Builds the six-entry main menu on a MenuRing and turns the chosen entry into a scene change.
 * keyToAction stores the chosen id in selected, checking the shared left panel first. update,
 * called after it, acts on that id and clears it. paint draws the background, the ring, the logo
 * and the left panel.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameMenuScreen extends Widget {
    private MenuScreen3 game;
    private MenuRing menu;
    private MenuItem[] items;
    /**
     * Id chosen by the last key; -1 means nothing was chosen.
     */
    private int selected = -1;

    public GameMenuScreen(MenuScreen3 root) {
        width = 180;
        height = 160;
        posX = 120;
        posY = 200;
        game = root;
        MenuItem[] arrows = new MenuItem[2];
        arrows[0] = new MenuItem();
        arrows[0].width = 100;
        arrows[0].height = 25;
        arrows[0].keyCodes[0] = Canvas.UP;
        arrows[1] = new MenuItem();
        arrows[1].width = 100;
        arrows[1].height = 25;
        arrows[1].keyCodes[0] = Canvas.DOWN;
        items = new MenuItem[6];
        for (int i = 0; i < items.length; i++) {
            items[i] = new MenuItem();
        }
        items[0].label = MenuScreen3.startLabel;
        items[1].label = MenuScreen3.optionsLabel;
        items[2].label = MenuScreen3.moreGameLabel;
        items[3].label = MenuScreen3.helpLabel;
        items[4].label = MenuScreen3.aboutLabel;
        items[5].label = MenuScreen3.exitLabel;
        for (int i = 0; i < items.length; i++) {
            // Labels are uppercased before they are measured, so each item's width matches the
            // text that is drawn.
            items[i].label = items[i].label.toUpperCase();
            items[i].height = MenuScreen3.baseFont.lineSpacing;
            items[i].normalFont = MenuScreen3.baseFont;
            items[i].focusedFont = MenuScreen3.focusedFont;
            items[i].keyCodes[0] = Canvas.FIRE;
            items[i].width = MenuScreen3.baseFont.measureText(items[i].label);
        }
        menu = new MenuRing();
        menu.posX = posX;
        menu.posY = posY;
        menu.setItems(items, arrows[0], arrows[1], 6);
        menu.setAnchor(16, 16);
        menu.cursor = root.cursorSprite;
        menu.update();
        arrows[0].owner = menu;
        arrows[1].owner = menu;
    }

    public final int keyToAction(int keyCode) {
        // A key claimed by the left panel returns its id without reaching the ring or the cheat
        // check.
        selected = game.leftPanel.keyToAction(keyCode);
        if (selected != -1) return selected;
        // The ring receives the game action mapped from the raw key, while the cheat check
        // receives the raw key code.
        selected = menu.keyToAction(game.gameContext.getGameAction(keyCode));
        JourneyCanvas.checkCheatCode(keyCode);
        return selected;
    }

    public final void update() {
        // The left panel acts as a confirm key and selects whichever item the ring has focused.
        if (selected == game.leftPanel.id) {
            selected = menu.getFocusedId();
        }
        // Each match clears selected so the choice is handled only once, and returns before the
        // ring and music update for that frame.
        if (selected == items[0].id) {
            selected = -1;
            JourneyCanvas.setScene(5);
            return;
        } else if (selected == items[1].id) {
            JourneyCanvas.setScene(6);
            selected = -1;
            return;
        } else if (selected == items[2].id) {
            JourneyCanvas.setScene(19);
            selected = -1;
            return;
        } else if (selected == items[3].id) {
            JourneyCanvas.setScene(7);
            selected = -1;
            return;
        } else if (selected == items[4].id) {
            JourneyCanvas.setScene(8);
            selected = -1;
            return;
        } else if (selected == items[5].id) {
            MenuScreen2.mode = -1;
            JourneyCanvas.setScene(15);
            selected = -1;
            return;
        }
        menu.update();
        MusicPlayer.update();
    }

    public final void paint(Graphics g) {
        game.drawBackground();
        g.setClip(0, 0, 240, 320);
        menu.paint(g);
        // Anchor 3 is HCENTER|VCENTER, which centres the logo on (120,80).
        g.drawImage(JourneyCanvas.logoImage, 120, 80, 3);
        game.paintLeftPanel(g);
        if (JourneyCanvas.cheatActivated) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.drawString("Cheat mode enabled.", 0, 0, 0);
        }
    }
}
