/*
 * Shows a yes/no confirmation over either the menu background or the game world, with the no
 * button focused first. Keys go to the left panel, then the right panel, then the menu, and update
 * acts on the stored id. Yes starts transition 1 with argument 4 when mode is 4. Otherwise yes
 * exits the game, and when bonusMode is set it first asks the platform to open a web page. No, or
 * the right panel, returns to previousScene, and mode also chooses the prompt that paint draws.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import main.GameMIDlet;

public final class MenuScreen2 extends Widget {
   private int gameAction;
   private MenuScreen3 game;
   /**
    * Static, so it outlives any one instance; the value 4 selects the return-to-menu variant for
    * both the yes action and the prompt.
    */
   public static int mode;
   private MenuRing menu;
   private int selected = -1;
   private MenuItem[] buttons;

   public MenuScreen2(MenuScreen3 game) {
      this.game = game;
      this.buttons = new MenuItem[2];
      this.buttons[0] = new MenuItem();
      this.buttons[0].label = MenuScreen3.yesLabel;
      this.buttons[0].normalFont = MenuScreen3.baseFont;
      this.buttons[0].focusedFont = MenuScreen3.focusedFont;
      this.buttons[0].keyCodes[0] = Canvas.FIRE;
      this.buttons[0].label = this.buttons[0].label.toUpperCase();
      this.buttons[0].height = MenuScreen3.baseFont.lineSpacing;
      this.buttons[0].width = MenuScreen3.baseFont.measureText(this.buttons[0].label);
      this.buttons[1] = new MenuItem();
      this.buttons[1].label = MenuScreen3.noLabel;
      this.buttons[1].normalFont = MenuScreen3.baseFont;
      this.buttons[1].focusedFont = MenuScreen3.focusedFont;
      this.buttons[1].keyCodes[0] = Canvas.FIRE;
      this.buttons[1].label = this.buttons[1].label.toUpperCase();
      this.buttons[1].height = MenuScreen3.baseFont.lineSpacing;
      this.buttons[1].width = MenuScreen3.baseFont.measureText(this.buttons[1].label);
      MenuItem[] spinners = new MenuItem[2];
      spinners[0] = new MenuItem();
      spinners[0].width = 100;
      spinners[0].height = 25;
      spinners[0].keyCodes[0] = Canvas.UP;
      spinners[1] = new MenuItem();
      spinners[1].width = 100;
      spinners[1].height = 25;
      spinners[1].keyCodes[0] = Canvas.DOWN;
      this.menu = new MenuRing();
      this.menu.posX = 120;
      this.menu.posY = 170;
      this.menu.width = 180;
      this.menu.height = 240;
      this.menu.setItems(this.buttons, spinners[0], spinners[1], 2);
      this.menu.setAnchor(16, 16);
      this.menu.cursor = game.cursorSprite;
      // Focus starts on noLabel, so pressing confirm straight away does not trigger the yes
      // action.
      this.menu.focusItem(this.buttons[1]);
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
            this.gameAction = this.game.gameContext.getGameAction(key);
            this.selected = this.menu.keyToAction(this.gameAction);
            return this.selected;
         }
      }
   }

   public final void update() {
      // The left panel confirms the focused button: selected takes its id and then goes through
      // the button checks below.
      if(this.selected == this.game.leftPanel.id) {
         this.selected = this.menu.getFocusedId();
      } else if(this.selected == this.game.rightPanel.id) {
         JourneyCanvas.setScene(JourneyCanvas.previousScene);
         return;
      }

      if(this.buttons[0].id == this.selected) {
         if(mode == 4) {
            JourneyCanvas.startTransition(1, 4);
         } else if(JourneyCanvas.bonusMode) {
            try {
               // A failed request is only printed, and the game exits anyway.
               GameMIDlet.instance.platformRequest("http://www.mobile-games.example/gameslink");
            } catch (ConnectionNotFoundException e) {
               e.printStackTrace();
            }

            JourneyCanvas.exitGame();
         } else {
            JourneyCanvas.exitGame();
         }
      } else if(this.buttons[1].id == this.selected) {
         JourneyCanvas.setScene(JourneyCanvas.previousScene);
      }

      this.menu.update();
   }

   public final void paint(Graphics g) {
      // previousScene 4 draws the menu background; any other scene draws the game world through
      // the camera behind the dialog.
      if(JourneyCanvas.previousScene == 4) {
         this.game.drawBackground();
         MenuScreen3.bannerImage.draw(g, 0, 0, 0);
      } else {
         this.game.gameContext.gameState.camera.drawWorld();
         MenuScreen3.bannerImage.draw(g, 0, 0, 0);
      }

      this.menu.paint(g);
      // Resets the clip to the full 240 by 320 area, so the prompt is not cut off by a clip left
      // from earlier drawing.
      g.setClip(0, 0, 240, 320);
      if(mode == 4) {
         MenuScreen3.promptFont.drawWrappedText(g, MenuScreen3.returnToMenuPrompt, 120, 60, 180, 2);
      } else if(JourneyCanvas.scene == 19) {
         MenuScreen3.promptFont.drawWrappedText(g, MenuScreen3.exitWarning, 120, 20, 180, 2);
      } else {
         MenuScreen3.promptFont.drawWrappedText(g, MenuScreen3.exitGamePrompt, 120, 60, 180, 2);
      }

      this.game.paintLeftPanel(g);
      this.game.paintRightPanel(g, 0);
   }
}
