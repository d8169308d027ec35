/*
 * Shows a six-entry menu whose labels come from MainMenuScreen, held in an ItemMenu, and turns a
 * confirmed entry into a screen change. translateKey offers each key first to the game's left
 * soft-key menu and otherwise to the ItemMenu as a game action, and stores the result in selected.
 * onShow matches that code against the buttons' indexes, calls Game.setScreen and clears it. paint
 * draws only the highlighted entry, centred, with its wrap-around neighbours above and below. It
 * then draws an image, the left soft-key menu and a notice while Game.cheatEnabled is set.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CheatScreen extends LayoutNode {
    private MainMenuScreen game;
    private ItemMenu menu;
    private MenuItem[] buttons;
    /**
     * Holds the last code from translateKey, or -1 when nothing was chosen; each dispatching
     * branch of onShow sets it back to -1.
     */
    private int selected = -1;

    public CheatScreen(MainMenuScreen game) {
        this.x = 88;
        this.y = 140;
        this.width = 132;
        this.height = 102;

        this.game = game;
        // These two items go to setItems as the menu's extra items and get the menu as their
        // listener only after it has been shown.
        MenuItem[] navItems = new MenuItem[2];
        navItems[0] = new MenuItem();
        navItems[0].width = 100;
        navItems[0].height = 20;
        navItems[0].hitBounds[0] = 1;
        navItems[1] = new MenuItem();
        navItems[1].width = 100;
        navItems[1].height = 20;
        navItems[1].hitBounds[0] = 6;
        this.buttons = new MenuItem[6];

        int i;
        // Loop: create the 6 menu buttons.
        for (i = 0; i < this.buttons.length; ++i) {
            this.buttons[i] = new MenuItem();
        }

        this.buttons[0].label = MainMenuScreen.labelC;
        this.buttons[1].label = MainMenuScreen.labelD;
        this.buttons[2].label = MainMenuScreen.moreGameLabel;
        this.buttons[3].label = MainMenuScreen.labelE;
        this.buttons[4].label = MainMenuScreen.labelF;
        this.buttons[5].label = MainMenuScreen.labelG;

        // Loop: finalize button layout and hit bounds.
        for (i = 0; i < this.buttons.length; ++i) {
            MenuItem btn = this.buttons[i];
            // The label is upper-cased before it is measured, so the width below matches the drawn
            // text.
            btn.label = btn.label.toUpperCase();
            btn.height = MainMenuScreen.normalStyle.getLineSpacing();
            btn.normalText = MainMenuScreen.normalStyle;
            btn.selectedText = MainMenuScreen.highlightStyle;
            btn.hitBounds[0] = 8;
            btn.width = MainMenuScreen.normalStyle.textWidth(btn.label);
        }

        this.menu = new ItemMenu();
        // Place the menu at this screen's position.
        this.menu.x = this.x;
        this.menu.y = this.y;
        this.menu.setItems(this.buttons, navItems[0], navItems[1], 6);
        this.menu.layoutAgainstParent(16, 16);
        // With no cursor, paint skips the cursor sprite.
        this.menu.cursor = null;
        this.menu.onShow();
        navItems[0].listener = this.menu;
        navItems[1].listener = this.menu;
    }

    /**
     * Only a key the left menu ignores (result -1) reaches the ItemMenu, as a game action, and
     * Game.onCheatKey, as the raw key code.
     */
    public int translateKey(int keyCode) {
        this.selected = this.game.leftMenu.translateKey(keyCode);
        if (this.selected != -1) {
            return this.selected;
        } else {
            this.selected = this.menu.translateKey(((Canvas) this.game.host).getGameAction(keyCode));
            Game.onCheatKey(keyCode);
            return this.selected;
        }
    }

    public void onShow() {
        // If the left soft key is selected.
        if (this.selected == this.game.leftMenu.index) {
            // The soft key confirms the menu's current entry, so that entry's code replaces the
            // soft key's before the matches below.
            this.selected = this.menu.getSelectedCode();
        }

        // If C item is selected.
        if (this.selected == this.buttons[0].index) {
            // Each branch clears selected so that the next onShow does not dispatch the same
            // choice again.
            this.selected = -1;

            Game.setScreen(5);

            return;
        }

        // If D item is selected.
        if (this.selected == this.buttons[1].index) {

            Game.setScreen(6);
            this.selected = -1;
            return;
        }

        // If "more games" item is selected.
        if (this.selected == this.buttons[2].index) {

            Game.setScreen(19);
            this.selected = -1;
            return;
        }

        // If E item is selected.
        if (this.selected == this.buttons[3].index) {

            Game.setScreen(7);
            this.selected = -1;
            return;
        }

        // If F item is selected.
        if (this.selected == this.buttons[4].index) {

            Game.setScreen(8);
            this.selected = -1;
            return;
        }

        // If G item is selected.
        if (this.selected == this.buttons[5].index) {

            // Only this branch also resets TitleScreen.mode before switching screens.
            TitleScreen.mode = -1;
            Game.setScreen(15);
            this.selected = -1;
            return;
        }

        // This runs only when no entry was dispatched on this call.
        this.menu.onShow();
        SoundPlayer.update();
    }

    public void paint(Graphics g) {
        MainMenuScreen.paintSprites();
        g.setClip(0, 0, 176, 204);
        g.setClip(0, 0, 176, 204);
        int highlighted = 0;
        // Only paint active menu visuals.
        if (1 == menu.state) {
            int i;
            if (menu.items != null) {
                // Loop: draw visible menu items and find the highlighted row.
                for (i = menu.scrollOffset; i < menu.visibleCount && i < menu.items.length
                        && menu.items[i] != null; ++i) {
                    if (menu.items[i].selected) {
                        // The item is centred on x 88, half of the 176-wide clip, with y = 102 +
                        // height/2; a 12-high row gets y 108.
                        menu.items[i].x = 88 - menu.items[i].width / 2;
                        menu.items[i].y = 102 - menu.items[i].height / 2 + menu.items[i].height;
                        menu.items[i].paint(g);
                        // If no item in range is selected, highlighted stays 0 and the neighbours
                        // of item 0 are drawn.
                        highlighted = i;
                    }
                }
            }

            // If there is a previous item, draw it above.
            if (highlighted - 1 >= 0) {
                menu.items[highlighted - 1].y = menu.items[highlighted].y - menu.items[highlighted].height;
                menu.items[highlighted - 1].paint(g);
            } else {
                // Otherwise wrap to the last item above.
                menu.items[menu.items.length - 1].y = menu.items[highlighted].y - menu.items[highlighted].height;
                menu.items[menu.items.length - 1].paint(g);
            }

            // If there is a next item, draw it below.
            if (highlighted + 1 < menu.items.length) {
                menu.items[highlighted + 1].y = menu.items[highlighted].y + menu.items[highlighted].height;
                menu.items[highlighted + 1].paint(g);
            } else {
                // Otherwise wrap to the first item below.
                menu.items[0].y = menu.items[highlighted].y + menu.items[highlighted].height;
                menu.items[0].paint(g);
            }

            // Draw selection cursor when present.
            if (menu.cursor != null) {
                menu.cursor.paintSprite(g, 0);
            }

            // Draw side buttons when present.
            if (menu.sideItems[0] != null) {
                menu.sideItems[0].paintAt(g, 1, 1);
            }

            if (menu.sideItems[1] != null) {
                menu.sideItems[1].paintAt(g, 2, 2);
            }
        }

        // Anchor 3 is HCENTER | VCENTER, so the image is centred on (88, 55).
        g.drawImage(Game.cheatImage, 88, 55, 3);
        this.game.paintLeftMenu(g);
        if (Game.cheatEnabled) {
            // Drawn last, with anchor 0 treated as TOP | LEFT, so the notice sits on top at the
            // screen corner.
            g.setClip(0, 0, 176, 204);
            g.setColor(0);
            g.drawString("Cheat mode enabled.", 0, 0, 0);
        }

    }
}
