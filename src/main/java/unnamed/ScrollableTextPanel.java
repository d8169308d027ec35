/*
 * Shows the controls help text as a paged panel on a 176x204 screen. The constructor wraps the
 * text into lines, and handleKey moves by one page on up or down. translateKey records the
 * right-menu result, and onShow leaves for Game.mode when that result equals the menu's index,
 * otherwise updating sound. paint redraws only when MainMenuScreen.repaintNeeded is set or the
 * last key scrolled, clearing both so later paints skip.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScrollableTextPanel extends LayoutNode
{
  private String[] lines;
  private int left;
  private int top;
  private int boxWidth;
  private int boxHeight;
  private int scrollIndex;
  private int linesPerPage;
  private TextRenderer font;
  private TiledFrame border;
  private MainMenuScreen canvas;
  private int pendingAction;
  private int gameAction;

  public ScrollableTextPanel(MainMenuScreen canvas)
  {
    pendingAction = -1;
    this.canvas = canvas;
    left = 10;
    top = 30;
    // A 10-pixel margin at each side and 30 at top and bottom give a 156x144 box, and text is
    // wrapped to 136 pixels, leaving 10 on each side.
    boxWidth = 176 - (left << 1);
    boxHeight = 204 - (top << 1);
    if (Game.mode == 4) {
        border = new TiledFrame(left, top, boxWidth, boxHeight);
    }
    
    font = Game.font;
    if (lines == null) lines = TextRenderer.splitLines(MainMenuScreen.controlsHelpText, font, boxWidth - 20, 100, 0);
    
    scrollIndex = 0;
    // 30 pixels are kept for the arrows and padding. With a line spacing of 14, (144 - 30) / 14
    // gives 8 lines per page.
    linesPerPage = (boxHeight - 30) / font.getLineSpacing();
    MainMenuScreen.repaintNeeded = true;
  }

  public final int handleKey(int key)
  {
    gameAction = ((Canvas)canvas.host).getGameAction(key);
    // 6 is DOWN, 1 is UP: scroll by one page
    if (6 == gameAction) {
      scrollIndex += linesPerPage;
      // Stepping past the end undoes the step, so pages always start at multiples of linesPerPage:
      // 20 lines at 8 per page stop at index 16.
      if (scrollIndex >= lines.length) scrollIndex -= linesPerPage;
    } else if (1 == gameAction) {
      scrollIndex -= linesPerPage;
      if (scrollIndex < 0) scrollIndex = 0;
    }
    return key;
  }

  public final int translateKey(int key)
  {
    pendingAction = canvas.rightMenu.translateKey(key);
    return pendingAction;
  }

  public final void onShow()
  {
    if (canvas.rightMenu.index == pendingAction) {
      Game.switchTo(Game.mode);
      return;
    }
 
    SoundPlayer.update();
  }

  public final void paint(Graphics graphics)
  {
    if (!MainMenuScreen.repaintNeeded) {
      if (gameAction != 1 && gameAction != 6) return;
      gameAction = -1;
    }
    
    MainMenuScreen.repaintNeeded = false;
    if (Game.mode == 4) {
      MainMenuScreen.paintSprites();
      MainMenuScreen.cursorImage.draw(graphics, 0, 0, 0);
    } else {
      graphics.setColor(36030);
      graphics.setClip(0, 0, 176, 204);
      graphics.fillRect(0, 0, 176, 204);
    }

    graphics.setClip(0, 0, 176, 204);
    graphics.setColor(0x3F1D01);
    graphics.fillRect(left, top, boxWidth, boxHeight);
    graphics.setColor(0xFFFFFF);
    // up arrow when there is text above
    if (scrollIndex > 0) {
      // Three rows widening from 1 to 5 pixels form a small triangle centred on x = 88, the middle
      // of the 176-pixel width.
      graphics.drawLine(88, top + 5, 88, top + 5);
      graphics.drawLine(87, top + 5 + 1, 89, top + 5 + 1);
      graphics.drawLine(86, top + 5 + 2, 90, top + 5 + 2);
    }
    // down arrow when there is text below
    if (scrollIndex + linesPerPage < lines.length) {
      graphics.drawLine(88, top + boxHeight - 5, 88, top + boxHeight - 5);
      graphics.drawLine(87, top + boxHeight - 5 - 1, 89, top + boxHeight - 5 - 1);
      graphics.drawLine(86, top + boxHeight - 5 - 2, 90, top + boxHeight - 5 - 2);
    }
    
    for (int i = 0; i < linesPerPage && scrollIndex + i < lines.length; i++) {
      font.drawOutlinedString(graphics, lines[scrollIndex + i], left + 10, top + 15 + font.getLineSpacing() * i, 20);
    }
    
    if (Game.mode == 4) {
      this.border.paint(graphics);
    } else {
      graphics.setClip(0,0,176,204);
      graphics.setColor(0xFFFF00);
      graphics.drawRect(left, top, boxWidth - 1,  boxHeight - 1);
    }

    canvas.paintRightMenu(graphics, 0);
  }
}
