/*
 * Widget that shows one animation player, drawing it at the widget position shifted by the anchor
 * offset of frame 0 and moving it one step on each paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteScreen extends Widget {

    private AnimationPlayer sprite;

    /**
     * Leaves width and height unset, unlike the constructor below.
     */
    public SpriteScreen(int resourceIndex) {
        this.sprite = JourneyCanvas.resources.getFrame(resourceIndex);
    }

    public SpriteScreen(AnimationPlayer player) {
        this.sprite = player;
        // Elements 2 and 3 of frame 0's bounds give the widget size.
        int[] bounds = this.sprite.getFrameBounds(0, 0);
        this.width = bounds[2];
        this.height = bounds[3];
    }

    public final void paintSprite(Graphics gfx, int anchor) {
        int[] offset = Widget.anchorOffset(anchor, this.sprite.getFrameBounds(0, 0));
        this.sprite.draw(gfx, this.posX + offset[0], this.posY + offset[1], anchor);
        this.sprite.advance();
    }

    public final void paintSpriteAt(Graphics gfx, int parentAnchor, int selfAnchor, int anchor) {
        super.setParentAnchor(parentAnchor, selfAnchor);
        this.paintSprite(gfx, anchor);
    }
}
