/*
 * Shows a two-item menu whose first item acts as a link or a continue choice and whose second
 * returns to the current state, with a screen-dependent background and banner. Keys go first to
 * the left and right soft-key menus of the owning screen, then as game actions to the item menu;
 * onShow then acts on the resulting code. Painting is skipped unless a redraw is pending or the
 * last game action was up or down.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import main.GameMIDlet;

public final class TitleScreen extends LayoutNode
{
  private MainMenuScreen game;
  private ItemMenu menu;
  private int keyAction;
  /**
   * Code of the last chosen action, -1 when a key maps to nothing; set by translateKey and read by
   * onShow.
   */
  private int selectedAction = -1;
  /**
   * Shared across instances; a value of 4 switches both the first item's action and the banner.
   */
  public static int mode;
  private MenuItem[] items;
  
  public TitleScreen(MainMenuScreen owner)
  {
    game = owner;
    items = new MenuItem[2];
    items[0] = new MenuItem();
    items[0].label = MainMenuScreen.linkLabel;
    items[0].normalText = MainMenuScreen.normalStyle;
    items[0].selectedText = MainMenuScreen.highlightStyle;
    // Both items respond to game action 8, the FIRE action of Canvas.
    items[0].keyActions[0] = 8;
    items[0].label = items[0].label.toUpperCase();
    items[0].height = MainMenuScreen.normalStyle.getLineSpacing();
    items[0].width = MainMenuScreen.normalStyle.textWidth(items[0].label);
    items[1] = new MenuItem();
    items[1].label = MainMenuScreen.backLabel;
    items[1].normalText = MainMenuScreen.normalStyle;
    items[1].selectedText = MainMenuScreen.highlightStyle;
    items[1].keyActions[0] = 8;
    items[1].label = items[1].label.toUpperCase();
    items[1].height = MainMenuScreen.normalStyle.getLineSpacing();
    items[1].width = MainMenuScreen.normalStyle.textWidth(items[1].label);
    

    // Scroll arrows for the menu, driven by the UP (1) and DOWN (6) game actions.
    MenuItem[] arrows = new MenuItem[2];
    arrows[0] = new MenuItem();
    arrows[0].width = 100;
    arrows[0].height = 20;
    arrows[0].keyActions[0] = 1;
    arrows[1] = new MenuItem();
    arrows[1].width = 100;
    arrows[1].height = 20;
    arrows[1].keyActions[0] = 6;
    

    menu = new ItemMenu();
    menu.x = 88;
    menu.y = 112;
    menu.width = 132;
    menu.height = 153;
    menu.setItems(items, arrows[0], arrows[1], items.length);
    menu.layoutAgainstParent(16, 16);
    menu.cursor = null;
    
    // The back item starts highlighted.
    menu.selectItem(items[1]);
    menu.onShow();
    
    // The arrows report to the menu only after it is laid out and shown.
    arrows[0].listener = menu;
    arrows[1].listener = menu;
    



    MainMenuScreen.redrawPending = true;
  }
  
  /**
   * Soft keys take priority; only a key neither soft-key menu maps falls through to a game action
   * for the item menu.
   */
  public final int translateKey(int keyCode)
  {
    selectedAction = game.leftMenu.translateKey(keyCode);
    if (selectedAction != -1) {
      return selectedAction;
    }
    selectedAction = game.rightMenu.translateKey(keyCode);
    if (selectedAction != -1) {
      return selectedAction;
    }
    // keyAction is updated only on this path, so paint sees a soft key press as the last game
    // action.
    keyAction = ((Canvas)game.host).getGameAction(keyCode);
    
    selectedAction = menu.translateKey(keyAction);
    return selectedAction;
  }
  
  public final void onShow()
  {
    if (selectedAction == game.leftMenu.index) {
      // the left soft key confirms the highlighted item
      selectedAction = menu.getSelectedCode();
    } else if (selectedAction == game.rightMenu.index) {
      // The right soft key leaves by returning to the current state, without reopening the menu.
      Game.changeScreen(Game.currentState);
      return;
    }
    if (items[0].index == selectedAction) {
      // In mode 4 the first item moves to screen 1 and queues state 4 instead of following the
      // link.
      if (mode == 4)
      {
        Game.changeScreen(1);
        Game.nextState = 4;
      }
      else if (Game.linksEnabled)
      {
        // Opens the portal link through the platform, then goes back whether or not the request
        // succeeded.
        try
        {
          GameMIDlet.instance.platformRequest("http://www.gamesportal.example/gameslink");
        }
        catch (ConnectionNotFoundException e)
        {
          e.printStackTrace();
        }
        Game.goBack();
      }
      else
      {
        Game.goBack();
      }
    }
    else if (items[1].index == selectedAction) {
      Game.changeScreen(Game.currentState);
    }
    // Refreshes the menu after any action that does not leave through the return above.
    menu.onShow();
  }
  
  public final void paint(Graphics g)
  {
    // without a pending redraw, only up/down presses repaint the menu
    if (!MainMenuScreen.redrawPending)
    {
      if ((keyAction != 1) && (keyAction != 6))
      {
        return;
      }
      // Clears the game action so the same press does not repaint again.
      keyAction = -1;
    }
    MainMenuScreen.redrawPending = false;
    // State 4 draws the sprite scene with the cursor image; any other state fills a 176x204 area
    // with a solid colour.
    if (Game.currentState == 4)
    {
      MainMenuScreen.paintSprites();
      
      MainMenuScreen.cursorImage.paintAt(g, 0, 0, 0);
    }
    else
    {
      g.setColor(36030);
      g.setClip(0, 0, 176, 204);
      g.fillRect(0, 0, 176, 204);
    }
    // The menu is drawn 50 pixels lower, and the translation and clip are restored before the
    // banner is drawn.
    g.translate(0, 50);
    menu.paint(g);
    g.translate(0, -50);
    g.setClip(0, 0, 176, 204);
    // Mode 4 takes priority over screen 19 when choosing the banner, and only screen 19 draws it
    // at the top.
    if (mode == 4)
    {
      MainMenuScreen.selectedStyle.paintImage(g, MainMenuScreen.clearBanner, 88, 40, 132, 17);
    }
    else if (Game.screenId == 19)
    {
      MainMenuScreen.selectedStyle.paintImage(g, MainMenuScreen.specialBanner, 88, 0, 132, 17);
    }
    else
    {
      MainMenuScreen.selectedStyle.paintImage(g, MainMenuScreen.defaultBanner, 88, 40, 132, 17);
    }
    game.paintLeftMenu(g);
    game.paintRightMenu(g, 0);
  }
}
