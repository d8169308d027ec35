/*
 * A selectable label widget. Each instance takes a distinct id from a static counter; a key that
 * matches one of its keyCodes returns that id and asks the owning MenuRing to move focus to it,
 * which scrolls the ring when the item is its up or down button. paint draws the focused or the
 * normal sprites and label according to focused.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuItem extends Widget
{
    public String label;
    public BitmapFont normalFont;
    public BitmapFont focusedFont;
    public boolean focused;
    public int[] keyCodes = { -1000, -1000 };
    public MenuRing owner;
    private static int nextId;

    public int id;

    public SpriteScreen[] normalSprites = { null, null };
    private SpriteScreen[] focusedSprites = { null, null };
    private SpriteScreen[] disabledSprites = { null, null };

    public MenuItem()
    {
        // Ids count up from 0 across every item created while the program runs.
        this.id = nextId++;
    }

    /**
     * Returns -1 when no key code matches; keyToAction below behaves the same way.
     */
    public final int keyToSlot(int keyCode)
    {
        if (keyCodes != null) {
            for (int i = 0; i < keyCodes.length; i++) {
                if (keyCode == keyCodes[i]) {
                    if (owner != null) {
                        // For a list item the ring only re-marks the current focus, since
                        // moveFocus changes position just for its side buttons.
                        owner.moveFocus(id);
                    }
                    return id;
                }
            }
        }
        return -1;
    }

    public final int keyToAction(int keyCode)
    {
        if (keyCodes != null) {
            for (int i = 0; i < keyCodes.length; i++) {
                if (keyCode == keyCodes[i]) {
                    if (this.owner != null) {
                        owner.moveFocus(this.id);
                    }
                    return this.id;
                }
            }
        }
        return -1;
    }

    public final void paint(Graphics g)
    {
        if (true == focused) {
            if (focusedSprites != null) {
                for (int i = 0; i < focusedSprites.length; i++) {
                    if (focusedSprites[i] != null) {
                        focusedSprites[i].paintSpriteAt(g, 16, 16, 0);
                    }
                }
            }

            if (focusedFont != null && label != null) {
                focusedFont.drawText(g, label, posX, posY, 1);
            }
        } else {
            if (normalSprites != null) {
                for (int i = 0; i < normalSprites.length; i++) {
                    if (normalSprites[i] != null) {
                        normalSprites[i].paintSpriteAt(g, 16, 16, 0);
                    }
                }
            }

            if (normalFont != null && label != null) {
                normalFont.drawText(g, label, posX, posY, 1);
            }
        }
    }

    public final void drawItemAt(Graphics g, int parentAnchor, int selfAnchor)
    {
        // Anchors are set through the Widget base first, so paint draws at the position they give.
        super.setParentAnchor(parentAnchor, selfAnchor);
        paint(g);
    }

    public final void setSprites(SpriteScreen first, SpriteScreen second)
    {
        normalSprites[0] = first;
        if (normalSprites[0] != null) {
            // Each assigned sprite gets this item as its parent; null slots are left null.
            normalSprites[0].parent = this;
        }

        normalSprites[1] = second;
        if (normalSprites[1] != null) {
            normalSprites[1].parent = this;
        }
    }
}
