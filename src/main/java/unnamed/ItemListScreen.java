/*
 * Shows a block of wrapped text inside a framed box, one page at a time, and leaves through the
 * owner's right-side menu. The constructor sizes the box and wraps the text once. handleKey moves
 * the page offset that paint reads. translateKey records the menu result, and onShow then compares
 * it with the menu's index to decide whether to change the game state.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ItemListScreen extends LayoutNode {
    private MainMenuScreen owner;
    private String[] items;
    private int lastKeyAction = -1;
    private int gameAction;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int scrollOffset;
    private int visibleRows;
    private TextRenderer font;
    private TiledFrame panel;

    public ItemListScreen(MainMenuScreen owner) {
        this.owner = owner;
        this.boxX = 10;
        this.boxY = 30;
        this.boxWidth = 176;
        // The box keeps a 10-pixel margin on each side of the 176-pixel width, so it is 156 pixels
        // wide. The same rule makes it 204 - 60 = 144 pixels high.
        this.boxWidth = this.boxWidth - (this.boxX << 1);
        this.boxHeight = 204;
        this.boxHeight = this.boxHeight - (this.boxY << 1);
        this.panel = new TiledFrame(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
        this.font = Game.font;
        if (items == null) {
            // Lines are wrapped 20 pixels narrower than the box, 136 pixels here, so the text does
            // not touch the frame.
            items = TextRenderer.splitLines(MainMenuScreen.aboutText, this.font, this.boxWidth - 20, 100, 0);
        }
        this.scrollOffset = 0;
        // With 30 pixels held back for the arrows and padding, a line spacing of 12 would give
        // (144 - 30) / 12 = 9 rows per page.
        this.visibleRows = (this.boxHeight - 30) / this.font.getLineSpacing();
    }

    public final int handleKey(int keyCode) {
        this.gameAction = ((Canvas) this.owner.host).getGameAction(keyCode);
        // Canvas game action 6 is DOWN and 1 is UP; each moves a whole page. A page that would
        // start past the last line is undone, so with 20 lines and 9 rows the offset goes 0, 9, 18
        // and then stays at 18.
        if (6 == this.gameAction) {
            this.scrollOffset += this.visibleRows;
            if (this.scrollOffset >= this.items.length) {
                this.scrollOffset -= this.visibleRows;
            }
        } else if (1 == this.gameAction) {
            this.scrollOffset -= this.visibleRows;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        }
        return keyCode;
    }

    public final int translateKey(int keyCode) {
        // The result is kept so that onShow can tell whether the right menu's current entry was
        // chosen.
        this.lastKeyAction = this.owner.rightMenu.translateKey(keyCode);
        return this.lastKeyAction;
    }

    public final void onShow() {
        // When the chosen entry matches the menu's index, the screen changes to state 4 and skips
        // the sound update for this call.
        if (this.owner.rightMenu.index == this.lastKeyAction) {
            Game.changeState(4);
            return;
        }
        SoundPlayer.update();
    }

    public final void paint(Graphics graphics) {
        MainMenuScreen.paintSprites();
        MainMenuScreen.cursorImage.drawAt(graphics, 0, 0, 0);
        // The clip is reset to the full 176 x 204 screen before drawing the box, whatever clip the
        // earlier sprite drawing left.
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(4136193);
        graphics.fillRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
        graphics.setColor(16777215);
        // Up arrow when the list is scrolled down
        if (this.scrollOffset > 0) {
            // Each arrow is three lines of width 1, 3 and 5 pixels, centred on x = 88, the middle
            // of the screen.
            graphics.drawLine(88, this.boxY + 5, 88, this.boxY + 5);
            graphics.drawLine(87, this.boxY + 5 + 1, 89, this.boxY + 5 + 1);
            graphics.drawLine(86, this.boxY + 5 + 2, 90, this.boxY + 5 + 2);
        }
        // Down arrow when more lines follow
        if (this.scrollOffset + this.visibleRows < this.items.length) {
            graphics.drawLine(88, this.boxY + this.boxHeight - 5, 88, this.boxY + this.boxHeight - 5);
            graphics.drawLine(87, this.boxY + this.boxHeight - 5 - 1, 89, this.boxY + this.boxHeight - 5 - 1);
            graphics.drawLine(86, this.boxY + this.boxHeight - 5 - 2, 90, this.boxY + this.boxHeight - 5 - 2);
        }
        for (int row = 0; row < this.visibleRows; row++) {
            int index;
            if ((index = this.scrollOffset + row) >= this.items.length) {
                break;
            }
            // Row text starts 15 pixels below the box top and steps by the font's line spacing.
            this.font.drawOutlinedString(graphics, this.items[index], 88, this.boxY + 15 + this.font.getLineSpacing() * row, 17);
        }
        // The frame is painted after the text so its border sits on top of any overhanging glyphs.
        this.panel.paint(graphics);
        this.owner.paintRightMenu(graphics, 0);
    }
}
