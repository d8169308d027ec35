/*
 * Builds the title menu: one or two uppercase buttons, depending on whether a save is loaded, in a
 * MenuRing with two unlabelled items bound to UP and DOWN. keyToAction offers each key to the left
 * panel, then the right panel, then the menu, and stores the first id other than -1 in selected.
 * update later acts on that id, switching scene or starting a transition, then ticks the menu and
 * the music. paint draws the background, the banner and the menu, then both panels on top.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Widget {
   private MenuScreen3 game;
   private MenuRing menu;
   /**
    * Id from the last keyToAction call, or -1 when nothing took the key; update reads it on the
    * next tick.
    */
   private int selected = -1;
   private MenuItem[] buttons;

   public GameScreen(MenuScreen3 root) {
      this.game = root;

      // With a save, buttons[0] holds continueLabel and buttons[1] holds newGameLabel; without
      // one, only newGameLabel exists, at index 0. That is why update checks saveLoaded before it
      // touches buttons[1].
      if(JourneyCanvas.saveLoaded) {
         this.buttons = new MenuItem[2];
      } else {
         this.buttons = new MenuItem[1];
      }

      if(JourneyCanvas.saveLoaded) {
         this.buttons[0] = new MenuItem();
         this.buttons[0].label = MenuScreen3.continueLabel;
         this.buttons[0].normalFont = MenuScreen3.baseFont;
         this.buttons[0].focusedFont = MenuScreen3.focusedFont;
         this.buttons[0].keyCodes[0] = Canvas.FIRE;
         // The label is uppercased before measureText, so the stored width matches the text that
         // is drawn.
         this.buttons[0].label = this.buttons[0].label.toUpperCase();
         this.buttons[0].height = MenuScreen3.baseFont.lineSpacing;
         this.buttons[0].width = MenuScreen3.baseFont.measureText(this.buttons[0].label);
         this.buttons[1] = new MenuItem();
         this.buttons[1].label = MenuScreen3.newGameLabel;
         this.buttons[1].normalFont = MenuScreen3.baseFont;
         this.buttons[1].focusedFont = MenuScreen3.focusedFont;
         this.buttons[1].keyCodes[0] = Canvas.FIRE;
         this.buttons[1].label = this.buttons[1].label.toUpperCase();
         this.buttons[1].height = MenuScreen3.baseFont.lineSpacing;
         this.buttons[1].width = MenuScreen3.baseFont.measureText(this.buttons[1].label);
      } else {
         this.buttons[0] = new MenuItem();
         this.buttons[0].label = MenuScreen3.newGameLabel;
         this.buttons[0].normalFont = MenuScreen3.baseFont;
         this.buttons[0].focusedFont = MenuScreen3.focusedFont;
         this.buttons[0].keyCodes[0] = Canvas.FIRE;
         this.buttons[0].label = this.buttons[0].label.toUpperCase();
         this.buttons[0].height = MenuScreen3.baseFont.lineSpacing;
         this.buttons[0].width = MenuScreen3.baseFont.measureText(this.buttons[0].label);
      }

      // The spinners have no label. They take the first button's width, a fixed height of 25 and
      // the UP and DOWN game actions, and their owner is set only after setItems.
      MenuItem[] spinners = new MenuItem[2];
      spinners[0] = new MenuItem();
      spinners[0].width = this.buttons[0].width;
      spinners[0].height = 25;
      spinners[0].keyCodes[0] = Canvas.UP;
      spinners[1] = new MenuItem();
      spinners[1].width = this.buttons[0].width;
      spinners[1].height = 25;
      spinners[1].keyCodes[0] = Canvas.DOWN;
      this.menu = new MenuRing();
      this.menu.posX = 120;
      this.menu.posY = 160;
      this.menu.width = 180;
      this.menu.height = 240;
      this.menu.setItems(this.buttons, spinners[0], spinners[1], this.buttons.length);
      this.menu.setAnchor(16, 16);
      this.menu.cursor = root.cursorSprite;
      this.menu.update();
      spinners[0].owner = this.menu;
      spinners[1].owner = this.menu;
   }

   public final int keyToAction(int key) {
      this.selected = this.game.leftPanel.keyToAction(key);
      if(this.selected != -1) {
         return this.selected;
      } else {
         this.selected = this.game.rightPanel.keyToAction(key);
         if(this.selected != -1) {
            return this.selected;
         } else {
            // The menu items are keyed by Canvas game actions (FIRE, UP, DOWN), so the raw key
            // code is mapped through getGameAction first.
            this.selected = this.menu.keyToAction(this.game.gameContext.getGameAction(key));
            return this.selected;
         }
      }
   }

   public final void update() {
      // The left panel acts as a confirm key: selected becomes the focused button's id, and the
      // button checks below run in this same call.
      if(this.selected == this.game.leftPanel.id) {
         this.selected = this.menu.getFocusedId();
      } else if(this.selected == this.game.rightPanel.id) {
         // Returns before menu.update and MusicPlayer.update, so neither runs on this tick.
         JourneyCanvas.setScene(4);
         return;
      }

      if(JourneyCanvas.saveLoaded) {
         if(this.buttons[0].id == this.selected) {
            JourneyCanvas.startTransition(9, -1);
         } else if(this.buttons[1].id == this.selected) {
            JourneyCanvas.setScene(17);
         }
      } else if(this.buttons[0].id == this.selected) {
         // Only the path without a save calls resetGame before transition 9; the continueLabel
         // button starts the same transition without it.
         JourneyCanvas.resetGame();
         JourneyCanvas.startTransition(9, -1);
      }

      this.menu.update();
      MusicPlayer.update();
   }

   public final void paint(Graphics g) {
      this.game.drawBackground();
      MenuScreen3.bannerImage.draw(g, 0, 0, 0);
      this.menu.paint(g);
      this.game.paintLeftPanel(g);
      this.game.paintRightPanel(g, 0);
   }
}
