/*
 * Plays one animation from a shared TileMapLoader sheet, which holds per-animation, per-frame cell
 * image ids, offsets, flip flags and hold times; the player keeps only its own playback position.
 * Callers call advance once per tick to step frames forward or backward, honoring loop and setting
 * finished, and call draw to render every cell of the current frame with an optional flip.
 * setFrame jumps to a frame and makes the next advance reload that frame's hold time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimationPlayer
{
    /**
     * Frame data is read through sheet on every call, so all players built on the same sheet read
     * the same tables.
     */
    private TileMapLoader sheet;
    private int frameIndex;
    /**
     * Ticks remaining on the current frame; a frame with hold time h stays current for h+1 advance
     * calls after it is entered.
     */
    private int frameTicks;
    /**
     * False until the first advance after construction or setFrame, which loads the hold time of
     * the frame then current.
     */
    private boolean started;

    public int animIndex;
    public boolean loop = true;
    public boolean finished = false;

    /**
     * When false, advance walks frames from last to first and, with loop set, wraps back to the
     * last frame.
     */
    public boolean forward = true;

    protected AnimationPlayer(TileMapLoader sheet, int animIndex)
    {
        this.sheet = sheet;
        this.animIndex = animIndex;
    }

    public final int getFrameCount()
    {
        // Counts frames, the second level of the sheet arrays, not the cells within a frame.
        return sheet.cellImageIds[animIndex].length;
    }

    public final boolean isLastFrame()
    {
        if (frameIndex == sheet.cellImageIds[animIndex].length - 1) return true;
        return false;
    }

    public final void advance()
    {
        // Loading lazily here lets setFrame change frameIndex without touching the sheet. Example
        // with hold times {2, 0}: the first call loads 2 and decrements it to 1, the second
        // reaches 0, the third moves to frame 1 with 0 ticks, and the fourth wraps back to frame 0
        // when loop is set.
        if (!started) {
            frameTicks = sheet.holdTicks[animIndex][frameIndex];
            started = true;
        }

        if (forward) {
            if (frameTicks == 0) {
                if (frameIndex == sheet.cellImageIds[animIndex].length - 1) {
                    if (loop) {
                        frameIndex = 0;
                        frameTicks = sheet.holdTicks[animIndex][frameIndex];
                    } else {
                        // Without loop the player stays on the last frame and sets finished again
                        // on every later call until setFrame clears it.
                        finished = true;
                    }
                } else {
                    frameIndex++;
                    frameTicks = sheet.holdTicks[animIndex][frameIndex];
                }
            } else {
                frameTicks--;
            }
        } else {
            if (frameTicks == 0) {
                if (frameIndex == 0) {
                    if (loop) {
                        frameIndex = sheet.cellImageIds[animIndex].length - 1;
                        frameTicks = sheet.holdTicks[animIndex][frameIndex];
                    } else {
                        finished = true;
                    }
                } else {
                    frameIndex--;
                    frameTicks = sheet.holdTicks[animIndex][frameIndex];
                }
            } else {
                frameTicks--;
            }
        }
    }

    /**
     * No range check is made, so frame must be a valid frame index for this animation.
     */
    public final void setFrame(int frame)
    {
        finished = false;
        frameIndex = frame;
        started = false;
    }

    public final int[] getFrameBounds(int frameParam0, int frameParam1)
    {
        // The box comes from the first cell of frame 0 only, its offset plus the size of its atlas
        // image; neither argument is used.
        return new int[] {
            sheet.cellX[animIndex][0][0],
            sheet.cellY[animIndex][0][0],
            sheet.imageBank.images[sheet.cellImageIds[animIndex][0][0]].getWidth(),
            sheet.imageBank.images[sheet.cellImageIds[animIndex][0][0]].getHeight()
        };
    }

    public final void draw(Graphics g, int offsetX, int offsetY, int flip)
    {
        int cellCount = sheet.cellImageIds[animIndex][frameIndex].length;
        for (int i = 0; i < cellCount; i++) {
            // The caller's flip is combined with the cell's own flag, so a cell stored mirrored
            // and drawn mirrored comes out unmirrored (1 ^ 1 = 0).
            int cellFlag = flip ^ sheet.cellFlags[animIndex][frameIndex][i];
            Image atlasImage = sheet.imageBank.images[sheet.cellImageIds[animIndex][frameIndex][i]];
            short atlasIdx = sheet.cellImageIds[animIndex][frameIndex][i];
            short cellW = sheet.imageBank.widths[atlasIdx];
            short cellH = sheet.imageBank.heights[atlasIdx];

            int drawX;
            // Mirroring reflects the cell about the anchor x: a cell at x 4 and 10 wide spans
            // 4..14, and mirrored it spans -14..-4.
            if ((flip & 0x1) != 0) {
                drawX = -sheet.cellX[animIndex][frameIndex][i] - cellW;
            } else {
                drawX = sheet.cellX[animIndex][frameIndex][i];
            }

            int drawY;
            if ((flip & 0x2) != 0) {
                drawY = -sheet.cellY[animIndex][frameIndex][i] - cellH;
            } else {
                drawY = sheet.cellY[animIndex][frameIndex][i];
            }

            int totalX = drawX + offsetX;
            int totalY = drawY + offsetY;

            // skip cells lying fully outside the 240x320 screen
            if (!(totalX > 240 || totalY > 320) && totalX + cellW >= 0 && totalY + cellH >= 0) {
                // Flag 1 mirrors horizontally, 2 flips vertically, 3 does both (a 180 degree
                // turn); any other value draws nothing for that cell.
                switch (cellFlag) {
                case 0:
                    g.drawImage(atlasImage, totalX, totalY, 0);
                    break;
                case 1:
                    g.drawRegion(atlasImage, 0, 0, cellW, cellH, Sprite.TRANS_MIRROR, totalX, totalY, 0);
                    break;
                case 2:
                    g.drawRegion(atlasImage, 0, 0, cellW, cellH, Sprite.TRANS_MIRROR_ROT180, totalX, totalY, 0);
                    break;
                case 3:
                    g.drawRegion(atlasImage, 0, 0, cellW, cellH, Sprite.TRANS_ROT180, totalX, totalY, 0);
                    break;
                }
            }
        }
    }
}
