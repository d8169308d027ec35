/*
 * Shows a paged conversation over the world view: static pages holds, per page, alternative
 * strings chosen by variantIndex, and pageObjectIds names the object that speaks each page.
 * keyToSlot records the key result and update consumes it: a press of the first item either
 * continues the current page from resumeIndex or moves to the next page, and after the last page
 * returns to the main game and queues an event for the two speakers. paint word-wraps the current
 * text into at most maxLines lines from textOffset and writes resumeIndex, so update depends on
 * the most recent paint. The static fields are shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DialogScreen extends Widget
{
    private BitmapFont textRenderer;
    public BorderFrame frame;
    private MenuScreen3 game;
    public MenuRing menuRing;
    public MenuItem[] items;
    public String text;
    private int selectedKey = -1;
    public static int firstSpeaker;
    public static int secondSpeaker;
    /**
     * Character index in the current string where the box begins drawing.
     */
    public static int textOffset;
    /**
     * Set by paint to where the next box should start when the text overflowed the box, or -1 once
     * the rest of the page fit.
     */
    public static int resumeIndex;
    public static int pageIndex;
    public static int textX;
    public static int textY;
    public static int maxLineWidth;
    public static int lineHeight;
    public static int maxLines;
    public static String[][] pages;
    public static int[] pageObjectIds;
    /**
     * Selects one of the alternative strings of the current page.
     */
    public static int variantIndex;
    public static AnimationPlayer cursorAnim;
    public static int animTick;

    public DialogScreen(MenuScreen3 ctx)
    {
        this.game = ctx;
        this.textRenderer = new BitmapFont();
        this.textRenderer.load("/font_s", JourneyCanvas.fontSmall, 1);
        // Line height follows the loaded font, so line placement in paint uses its spacing.
        lineHeight = textRenderer.lineSpacing;
    }

    public final int keyToSlot(int keyCode)
    {
        // The menu ring returns the id of a matching side button or of the focused item, or -1;
        // update compares this with the first item's id.
        selectedKey = menuRing.keyToSlot(game.gameContext.getGameAction(keyCode));
        return selectedKey;
    }

    public final void update()
    {
        if (selectedKey == items[0].id) {
            selectedKey = -1;
            if (pages != null) {
                // Text remained on this page, so the next box starts where the previous one
                // stopped instead of changing page.
                if (resumeIndex >= 0) {
                    textOffset = resumeIndex;
                } else {
                    if (pageIndex + 1 < pages.length) {
                        pageIndex++;
                        textOffset = 0;
                        // A new page picks one of its variants at random; an empty variant slot
                        // falls back to variant 0.
                        variantIndex = JourneyCanvas.randomInRange(0, 1);
                        if (pages[pageIndex][variantIndex] == null) {
                            variantIndex = 0;
                        }
                    } else {
                        // Clearing pages stops text painting before the closing message for the
                        // two speakers is queued.
                        pages = null;
                        JourneyCanvas.setScene(JourneyCanvas.SCENE_MAIN_GAME);
                        ActionDispatcher.enqueue(new Event(10485760, firstSpeaker, secondSpeaker, 0));
                    }
                }
            }
        } else {
            menuRing.update();
        }
    }

    public final void paint(Graphics g)
    {
        game.gameContext.gameState.camera.drawWorld();

        GameObject npcObj;
        // The marker is drawn only outside a map transition and when the speaker exists with a
        // non-empty name; it sits 30 pixels above the object's tile position (16 pixels per tile)
        // shifted into camera space, and it advances one step per paint.
        if (!MapRenderer.transitioning && (npcObj = SpriteRegistry.get(pageObjectIds[pageIndex])) != null && npcObj.nameIndex >= 0 && StageConfig.characterNames[npcObj.nameIndex].length() > 0) {
            cursorAnim.draw(g,
                (npcObj.tileX << 4) - game.gameContext.gameState.camera.cameraX + npcObj.offsetX,
                (npcObj.tileY << 4) - game.gameContext.gameState.camera.cameraY + npcObj.offsetY - 30, 0);
            cursorAnim.advance();
        }

        if (MapRenderer.transitioning) {
            JourneyCanvas.updateTransition();
            MapRenderer.updateFade();
        }

        g.setClip(0, 0, 240, 320);
        g.setColor(4136193);
        g.fillRect(posX, posY, width, height);

        if (pages != null) {
            String currentText = pages[pageIndex][variantIndex];
            int textLength = currentText.length();
            int startPos = textOffset;
            int endPos = textOffset;
            int lineIndex = 0;
            int lastSpacePos = -1;
            boolean hasMoreText = true;

            // Grows a candidate line one character at a time and measures it with the font; once
            // it is wider than maxLineWidth, the line is cut at its last space, or just before the
            // overflowing character if the line has no space.
            while (endPos < textLength) {
                // The box is full: remember where this line would start so the next confirm press
                // resumes there, and skip drawing the tail below.
                if (lineIndex >= maxLines) {
                    resumeIndex = startPos;
                    hasMoreText = false;
                    break;
                }

                if (currentText.charAt(endPos) == ' ') {
                    lastSpacePos = endPos;
                }

                String candidateLine = currentText.substring(startPos, endPos + 1);
                if (textRenderer.measureText(candidateLine) > maxLineWidth) {
                    // Example: for "ab cd" overflowing at 'd', lastSpacePos is 2, so "ab " is
                    // drawn and the next line starts at 'c'.
                    int breakPos = lastSpacePos < startPos ? endPos - 1 : lastSpacePos;

                    // punctuation right after the break stays on the current line
                    int afterBreak = breakPos + 1;
                    while (afterBreak < textLength) {
                        int punctIdx = 0;
                        char currentChar = currentText.charAt(afterBreak);
                        for (; punctIdx < MenuScreen3.punctuationChars.length; punctIdx++) {
                            if (currentChar == MenuScreen3.punctuationChars[punctIdx]) {
                                afterBreak++;
                                break;
                            }
                        }
                        if (punctIdx == MenuScreen3.punctuationChars.length) {
                            breakPos = afterBreak - 1;
                            break;
                        }
                    }

                    // The text ran out while skipping punctuation, so the line takes everything up
                    // to the end.
                    if (afterBreak == textLength) {
                        breakPos = afterBreak - 1;
                    }

                    String finalLine = currentText.substring(startPos, breakPos + 1);
                    textRenderer.drawText(JourneyCanvas.graphics, finalLine, textX, textY + lineIndex * lineHeight, 1);

                    startPos = breakPos + 1;
                    endPos = startPos;
                    // The break consumed the whole string, so nothing is left for another box on
                    // this page.
                    if (endPos == textLength) {
                        resumeIndex = -1;
                    }
                    lineIndex++;
                } else {
                    endPos++;
                }
            }

            // The loop ends without drawing the tail that fit within maxLineWidth, so it gets its
            // own line here.
            if (startPos < textLength && hasMoreText) {
                String remainingText = currentText.substring(startPos, textLength);
                textRenderer.drawText(JourneyCanvas.graphics, remainingText, textX, textY + lineIndex * lineHeight, 1);
                resumeIndex = -1;
            }
        }

        g.setClip(0, 0, 240, 320);
        frame.paint(g);
    }
}
