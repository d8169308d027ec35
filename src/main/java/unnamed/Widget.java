/*
 * Base UI element with a position, a size and an optional parent, plus no-op update and paint and
 * key handlers that return -1 for no match. setAnchor places the element in two steps. First it
 * moves to a point on the parent's edge or centre chosen by the anchor value. Then it shifts by
 * its own size so that the matching point of itself lands there.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Widget {
    public int posX;
    public int posY;

    // Size dimensions
    public int width;
    public int height;

    // Parent reference (for relative positioning)
    public Widget parent;

    public Widget() {
    }

    public Widget(int x, int y, int w, int h) {
        this.posX = x;
        this.posY = y;
        this.width = w;
        this.height = h;
    }

    /**
     * Callers treat -1 as a key that was not handled.
     */
    public int keyToSlot(int keyCode) {
        return -1;
    }

    public int keyToAction(int keyCode) {
        return -1;
    }

    public void update() {
    }

    public void paint(Graphics g) {
    }

    // Set anchor with parent-relative positioning
    public final void setAnchor(int parentAnchor, int selfAnchor) {
        // Order matters: the parent step overwrites the position, and the own step shifts from the
        // result. With no parent, only the shift is applied, to the current position.
        applyParentAnchor(parentAnchor);
        applyOwnAnchor(selfAnchor);
    }

    private void applyOwnAnchor(int anchor) {
        // Values 1, 2, 4 and 8 are single cases: top centre, bottom centre, left middle and right
        // middle. Any other value is read as bits: 2 and 8 pull back by the full height or width,
        // 16 by half of each, and 1 or 4 shift nothing. Example: anchor 16 at (120,200) with size
        // 180x160 gives (30,120).
        if (1 == anchor) {
            this.posX -= this.width / 2;
        } else if (2 == anchor) {
            this.posX -= this.width / 2;
            this.posY -= this.height;
        } else if (4 == anchor) {
            this.posY -= this.height / 2;
        } else if (8 == anchor) {
            this.posX -= this.width;
            this.posY -= this.height / 2;
        } else {
            if ((anchor & 2) != 0) {
                this.posY -= this.height;
            }
            if ((anchor & 8) != 0) {
                this.posX -= this.width;
            }
            if ((anchor & 16) != 0) {
                this.posX -= this.width / 2;
                this.posY -= this.height / 2;
            }
        }
    }

    protected static int[] anchorOffset(int anchor, int[] offsets) {
        // Returns a new {x, y}: bit 1 adds offsets[2] to x and bit 2 adds offsets[3] to y, so
        // offsets needs four entries whenever either bit is set.
        int[] result = new int[]{0, 0};
        if ((anchor & 1) != 0) {
            result[0] = result[0] + offsets[2];
        }
        if ((anchor & 2) != 0) {
            result[1] = result[1] + offsets[3];
        }
        return result;
    }

    protected final void setParentAnchor(int parentAnchor, int selfAnchor) {
        applyParentAnchor(parentAnchor);
        applyOwnAnchor(selfAnchor);
    }

    private void applyParentAnchor(int anchor) {
        // In the bit case, later tests win: bit 2 overrides bit 1 for y, bit 8 overrides bit 4 for
        // x, and bit 16 overrides both with the parent's centre. Example: anchor 10 on a parent at
        // (0,0) sized 240x320 gives (240,320), and the own step with size 50x20 then gives
        // (190,300).
        if (this.parent != null) {
            if (1 == anchor) {
                this.posX = this.parent.posX + this.parent.width / 2;
                this.posY = this.parent.posY;
            } else if (2 == anchor) {
                this.posX = this.parent.posX + this.parent.width / 2;
                this.posY = this.parent.posY + this.parent.height;
            } else if (4 == anchor) {
                this.posX = this.parent.posX;
                this.posY = this.parent.posY + this.parent.height / 2;
            } else if (8 == anchor) {
                this.posX = this.parent.posX + this.parent.width;
                this.posY = this.parent.posY + this.parent.height / 2;
            } else {
                if ((anchor & 1) != 0) {
                    this.posY = this.parent.posY;
                }
                if ((anchor & 2) != 0) {
                    this.posY = this.parent.posY + this.parent.height;
                }
                if ((anchor & 4) != 0) {
                    this.posX = this.parent.posX;
                }
                if ((anchor & 8) != 0) {
                    this.posX = this.parent.posX + this.parent.width;
                }
                if ((anchor & 16) != 0) {
                    this.posX = this.parent.posX + this.parent.width / 2;
                    this.posY = this.parent.posY + this.parent.height / 2;
                }
            }
        }
    }
}
