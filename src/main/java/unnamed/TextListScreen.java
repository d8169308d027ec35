/*
 * Scrollable help page. The constructor wraps MenuScreen3.helpText with the shared font into lines
 * inside a frame inset 10 pixels at the sides and 30 at the top and bottom of a 240x320 screen. Up
 * and down move a page at a time, and update returns to the previous scene once the right-hand
 * panel's key handling returns that panel's own id. paint draws the backdrop, panel fill, scroll
 * arrows, visible lines, frame and right panel.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextListScreen extends Widget {

    private String[] lines;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private int scrollOffset;
    private int visibleCount;
    private BitmapFont font;
    private BorderFrame panel;
    private MenuScreen3 owner;
    private int selected;
    private int gameAction;

    public TextListScreen(MenuScreen3 owner) {
        this.selected = -1;
        this.owner = owner;
        this.viewY = 30;
        this.viewX = 10;
        // 240 - 20 = 220 wide and 320 - 60 = 260 high.
        this.viewWidth = 240 - (this.viewX << 1);
        this.viewHeight = 320 - (this.viewY << 1);
        this.panel = new BorderFrame(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        this.font = JourneyCanvas.textRenderer;
        if (this.lines == null)
            this.lines = BitmapFont.wrapText(MenuScreen3.helpText, this.font, this.viewWidth - 20, 100, 0);
        this.scrollOffset = 0;
        // Rows per page: (260 - 30) / lineSpacing, e.g. 16 rows at a spacing of 14.
        this.visibleCount = (this.viewHeight - 30) / this.font.lineSpacing;
    }

    public final int keyToSlot(int keyCode) {
        this.gameAction = this.owner.gameContext.getGameAction(keyCode);
        // Paging down is undone if it would pass the last line, so every page starts on an
        // existing line.
        if (Canvas.DOWN == this.gameAction) {
            this.scrollOffset = this.scrollOffset + this.visibleCount;
            if (this.scrollOffset >= this.lines.length)
                this.scrollOffset = this.scrollOffset - this.visibleCount;
        } else if (Canvas.UP == this.gameAction) {
            // Paging up stops at 0: from offset 10 with 16 rows it goes to 0.
            this.scrollOffset = this.scrollOffset - this.visibleCount;
            if (this.scrollOffset < 0) this.scrollOffset = 0;
        }
        // The key code is returned as given.
        return keyCode;
    }

    public final int keyToAction(int keyCode) {
        // Stores the panel's result so update can compare it with the panel id.
        return this.selected = this.owner.rightPanel.keyToAction(keyCode);
    }

    public final void update() {
        if (this.owner.rightPanel.id == this.selected)
            JourneyCanvas.setScene(JourneyCanvas.previousScene);
        else
            MusicPlayer.update();
    }

    public final void paint(Graphics gfx) {
        // Scene 4 redraws the menu background; any other previous scene redraws the game world
        // behind the page.
        if (JourneyCanvas.previousScene == 4) {
            this.owner.drawBackground();
            MenuScreen3.bannerImage.draw(gfx, 0, 0, 0);
        } else {
            this.owner.gameContext.gameState.camera.drawWorld();
            MenuScreen3.bannerImage.draw(gfx, 0, 0, 0);
        }
        gfx.setClip(0, 0, 240, 320);
        gfx.setColor(0x3F1D01);
        gfx.fillRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        gfx.setColor(0xFFFFFF);
        // scroll-up arrow
        if (this.scrollOffset > 0) {
            // Three rows of 1, 3 and 5 pixels form a small triangle centred on x 120.
            gfx.drawLine(120, this.viewY + 5, 120, this.viewY + 5);
            gfx.drawLine(119, this.viewY + 5 + 1, 121, this.viewY + 5 + 1);
            gfx.drawLine(118, this.viewY + 5 + 2, 122, this.viewY + 5 + 2);
        }
        // scroll-down arrow
        if (this.scrollOffset + this.visibleCount < this.lines.length) {
            gfx.drawLine(120, this.viewY + this.viewHeight - 5, 120, this.viewY + this.viewHeight - 5);
            gfx.drawLine(119, this.viewY + this.viewHeight - 5 - 1, 121, this.viewY + this.viewHeight - 5 - 1);
            gfx.drawLine(118, this.viewY + this.viewHeight - 5 - 2, 122, this.viewY + this.viewHeight - 5 - 2);
        }
        int index = 0;
        while (index < this.visibleCount) {
            int entryIndex;
            // Stops at the end of the lines, so a short last page leaves its lower rows empty.
            if ((entryIndex = this.scrollOffset + index) < this.lines.length) {
                // Anchor 1 sets neither bit 2 nor bit 4 in drawLine, so each line's left edge is
                // 10 pixels inside the panel.
                this.font.drawText(gfx, this.lines[entryIndex], this.viewX + 10, this.viewY + 15 + index * this.font.lineSpacing, 1);
                ++index;
            } else {
                break;
            }
        }
        this.panel.paint(gfx);
        this.owner.paintRightPanel(gfx, 0);
    }
}
