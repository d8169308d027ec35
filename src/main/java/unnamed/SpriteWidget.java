/*
 * Draws a SpriteAnimation at the widget's position, shifted by LayoutNode.anchorOffsets for the
 * alignment, and advances the animation after each draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteWidget extends LayoutNode {
    private SpriteAnimation sprite;

    /**
     * Width and height are not set here; only the other constructor takes them from getBounds(0,
     * 0).
     */
    public SpriteWidget(int spriteId) {
        this.sprite = Game.animationBank.getAnimation(spriteId);
    }

    public SpriteWidget(SpriteAnimation sprite) {
        this.sprite = sprite;
        int[] bounds = this.sprite.getBounds(0, 0);
        this.width = bounds[2];
        this.height = bounds[3];
    }

    public void paintSprite(Graphics g, int align) {
        int[] bounds = LayoutNode.anchorOffsets(align, this.sprite.getBounds(0, 0));
        this.sprite.draw(g, this.x + bounds[0], this.y + bounds[1], align);
        this.sprite.advance();
    }

    public void paintAt(Graphics g, int parentAlign, int selfAlign, int align) {
        super.anchorToParent(parentAlign, selfAlign);
        this.paintSprite(g, align);
    }
}
