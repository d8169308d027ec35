/*
 * Shows credits text in a framed panel one page at a time. The text is wrapped once at
 * construction; keyToSlot pages with UP and DOWN, keyToAction asks the right panel for a selection
 * that update turns into scene 4, and paint draws the background, scroll arrows, visible lines and
 * frame.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextScrollScreen extends Widget
{
    private String[] lines;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int scrollOffset;
    private int linesPerPage;
    private BitmapFont textRenderer;
    private BorderFrame frame;
    private MenuScreen3 game;
    private int selected = -1;
    private int keyAction;

    public TextScrollScreen(MenuScreen3 ctx)
    {
        this.game = ctx;
        this.panelX = 10;
        this.panelY = 30;
        // 10-pixel side margins and 30-pixel top and bottom margins on the 240 by 320 screen give
        // a 220 by 260 panel.
        this.panelWidth = 240 - (panelX << 1);
        this.panelHeight = 320 - (panelY << 1);
        this.frame = new BorderFrame(panelX, panelY, panelWidth, panelHeight);

        this.textRenderer = JourneyCanvas.textRenderer;

        if (this.lines == null) {
            // Lines are wrapped to panelWidth - 20, which is 200 pixels.
            this.lines = BitmapFont.wrapText(
                ctx.creditsText, textRenderer, panelWidth - 20, 100, 0);
        }

        this.scrollOffset = 0;
        // 30 pixels are kept free for the arrows: with 14-pixel line spacing, 230 / 14 gives 16
        // lines per page.
        this.linesPerPage = (panelHeight - 30) / textRenderer.lineSpacing;
    }

    public final int keyToSlot(int keyCode)
    {
        keyAction = game.gameContext.getGameAction(keyCode);

        // A step that would start past the last line is undone: with 20 lines and 16 per page, 0
        // goes to 16, and the next DOWN stays at 16.
        if (Canvas.DOWN == keyAction) {
            scrollOffset += linesPerPage;
            if (scrollOffset >= lines.length) {
                scrollOffset -= linesPerPage;
            }
        } else if (Canvas.UP == keyAction) {
            scrollOffset -= linesPerPage;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }

        // The key code is returned unchanged, whether or not it scrolled.
        return keyCode;
    }

    public final int keyToAction(int keyCode)
    {
        selected = game.rightPanel.keyToAction(keyCode);
        return selected;
    }

    public final void update()
    {
        if (game.rightPanel.id == selected) {
            JourneyCanvas.setScene(4);
        } else {
            // Until the right panel is picked, each update advances the music.
            MusicPlayer.update();
        }
    }

    public final void paint(Graphics g)
    {
        game.drawBackground();
        game.bannerImage.draw(g, 0, 0, 0);
        g.setClip(0, 0, 240, 320);
        g.setColor(4136193);
        g.fillRect(panelX, panelY, panelWidth, panelHeight);
        g.setColor(16777215);

        // up arrow when earlier lines exist
        if (scrollOffset > 0) {
            g.drawLine(120, panelY + 5,
                120, panelY + 5);
            g.drawLine(119, panelY + 5 + 1,
                121, panelY + 5 + 1);
            g.drawLine(118, panelY + 5 + 2,
                122, panelY + 5 + 2);
        }

        // down arrow when more lines follow
        if (scrollOffset + linesPerPage < lines.length) {
            g.drawLine(120, panelY + panelHeight - 5,
                120, panelY + panelHeight - 5);
            g.drawLine(119, panelY + panelHeight - 5 - 1,
                121, panelY + panelHeight - 5 - 1);
            g.drawLine(118, panelY + panelHeight - 5 - 2,
                122, panelY + panelHeight - 5 - 2);
        }

        int i = 0;
        int idx;
        // Lines start 15 pixels below the panel top, one font line apart, and stop at the page end
        // or the text end.
        for (; i < linesPerPage && (idx = scrollOffset + i) < lines.length; i++) {
            textRenderer.drawText(g, lines[idx], 120,
                panelY + 15 + textRenderer.lineSpacing * i,
                2);
        }

        frame.paint(g);
        game.paintRightPanel(g, 0);
    }
}
