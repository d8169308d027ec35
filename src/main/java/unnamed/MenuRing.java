/*
 * Lays out and drives a vertical list of MenuItems with optional up and down side buttons; only
 * visibleCount items starting at firstIndex are painted, and focusIndex marks the single focused
 * item. setItems must run first: it links the items and buttons to the ring and sizes it. Key
 * handling asks the side buttons and then the focused item; a matching side button calls
 * moveFocus, which scrolls and wraps the window, and update then repositions the items and moves
 * the cursor onto the focused one.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuRing extends Widget
{
    /**
     * Only layout 1 is handled, and nothing in the class changes it.
     */
    private int mode = 1;
    private int visibleCount;
    /**
     * Index into items of the focused entry; moveFocus keeps it inside the visible window.
     */
    private int focusIndex;
    private int firstIndex;

    private MenuItem[] items;
    public SpriteScreen cursor;
    private MenuItem[] sideButtons = { null, null };

    public final int keyToSlot(int keyCode)
    {
        int result = -1;

        // Each later query replaces result, even with -1, so the focused item's answer wins: after
        // an up or down press moves focus, the value returned is what the newly focused item gives
        // for that same key.
        if (sideButtons[0] != null) {
            result = sideButtons[0].keyToSlot(keyCode);
        }
        if (sideButtons[1] != null) {
            result = sideButtons[1].keyToSlot(keyCode);
        }

        for (int i = 0; items != null && i < items.length && items[i] != null; i++) {
            if (true == items[i].focused) {
                result = items[i].keyToSlot(keyCode);
            }
        }

        return result;
    }

    public final int keyToAction(int keyCode)
    {
        int result = -1;

        // Same query order and override rule as keyToSlot.
        if (sideButtons[0] != null) {
            result = sideButtons[0].keyToAction(keyCode);
        }
        if (sideButtons[1] != null) {
            result = sideButtons[1].keyToAction(keyCode);
        }

        for (int i = 0; items != null && i < items.length && items[i] != null; i++) {
            if (true == items[i].focused) {
                result = items[i].keyToAction(keyCode);
            }
        }

        return result;
    }

    public final void update()
    {
        if (1 == mode) {
            if (items != null) {
                for (int i = 0; i < items.length && items[i] != null; i++) {
                    // Items are centered in the ring's width and stacked from firstIndex below the
                    // up button, if there is one; items above the window share its top row.
                    items[i].posX = posX + width / 2 - items[i].width / 2;
                    if (i <= firstIndex) {
                        items[i].posY = null == sideButtons[0] ? posY : posY + sideButtons[0].height;
                    } else {
                        items[i].posY = items[i - 1].posY + items[i - 1].height;
                    }
                }
            }

            // The cursor is moved onto the focused item's position on each update, which reads
            // items, so items must be set once a cursor is attached.
            if (cursor != null) {
                cursor.parent = items[focusIndex].normalSprites[0];
                cursor.parent = null;
                cursor.posX = items[focusIndex].posX;
                cursor.posY = items[focusIndex].posY;
            }
        }
    }

    public final void paint(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        if (1 == mode) {
            if (items != null) {
                // Only visibleCount rows are shown, starting at firstIndex.
                for (int i = firstIndex; i < firstIndex + visibleCount && i < items.length && items[i] != null; i++) {
                    items[i].paint(g);
                }
            }

            if (cursor != null) {
                cursor.paintSprite(g, 0);
            }

            // The up button is drawn with anchors 1,1 and the down button with 2,2.
            if (sideButtons[0] != null) {
                sideButtons[0].drawItemAt(g, 1, 1);
            }
            if (sideButtons[1] != null) {
                sideButtons[1].drawItemAt(g, 2, 2);
            }
        }
    }

    public final void moveFocus(int id)
    {
        if (items == null) return;

        // Focus is cleared first and set again at the end, so an id matching neither side button
        // leaves focus where it was.
        items[focusIndex].focused = false;

        if (sideButtons[0] != null && sideButtons[0].id == id) {
            // Past the top of the window, the window and focus scroll together: firstIndex 2 with
            // focus 4 becomes firstIndex 1 with focus 3.
            if (firstIndex > 0) {
                firstIndex--;
                focusIndex--;
            } else {
                if (0 == firstIndex) {
                    // Focus moves up inside the window and wraps from the first item. With 5 items
                    // and visibleCount 3, firstIndex becomes 2 and focus moves to the last item; with
                    // fewer items than rows the window stays.
                    if (focusIndex > 0) {
                        focusIndex--;
                    } else {
                        firstIndex = Math.max(0, items.length - visibleCount);
                        focusIndex = items.length - 1;
                    }
                }
            }
        } else if (sideButtons[1] != null && sideButtons[1].id == id) {
            if (focusIndex != items.length - 1) {
                // The window scrolls only when focus sits on its bottom row. With firstIndex 0 and
                // visibleCount 3, focus 2 moves to 3 and firstIndex moves to 1.
                if (firstIndex + visibleCount - 1 == focusIndex) {
                    firstIndex++;
                }
            }

            if (focusIndex < items.length - 1) {
                focusIndex++;
            } else {
                // Down from the last item wraps to the first item and resets the window.
                focusIndex = 0;
                firstIndex = 0;
            }
        }

        items[focusIndex].focused = true;
    }

    public final void setItems(MenuItem[] items, MenuItem up, MenuItem down, int visibleCount)
    {
        this.items = items;
        if (this.items != null) {
            for (int i = 0; i < this.items.length && this.items[i] != null; i++) {
                this.items[i].parent = this;
            }

            // Marks the item at the current focusIndex, 0 for a new ring, as focused.
            this.items[focusIndex].focused = true;
        }

        sideButtons[0] = up;
        sideButtons[1] = down;

        if (sideButtons[0] != null) {
            // Default key codes apply only to a button with none; a MenuItem starts with its own
            // array, so its codes are kept.
            if (null == sideButtons[0].keyCodes) {
                sideButtons[0].keyCodes = new int[]{ -1 };
                if (1 == mode) {
                    sideButtons[0].keyCodes[0] = Canvas.UP;
                }
            }
            sideButtons[0].parent = this;
            sideButtons[0].owner = this;
        }
        if (sideButtons[1] != null) {
            if (null == sideButtons[1].keyCodes) {
                sideButtons[1].keyCodes = new int[]{ -1 };
                if (1 == mode) {
                    sideButtons[1].keyCodes[0] = Canvas.DOWN;
                }
            }
            sideButtons[1].parent = this;
            sideButtons[1].owner = this;
        }

        this.visibleCount = visibleCount;

        // Height covers both side buttons plus the visible rows from firstIndex: buttons 25 tall
        // with three 12-tall items give 86.
        height = 0;
        if (sideButtons[0] != null) {
            height += sideButtons[0].height;
        }
        if (sideButtons[1] != null) {
            height += sideButtons[1].height;
        }
        if (this.items != null) {
            for (int i = firstIndex; i < firstIndex + this.visibleCount && i < this.items.length; i++) {
                height += this.items[i].height;
            }
        }

        // Width is the widest of every item, including those outside the window, and of the side
        // buttons.
        int maxW = 0;
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i].width > maxW) {
                maxW = this.items[i].width;
            }
        }
        if (sideButtons[0] != null && sideButtons[0].width > maxW) {
            maxW = sideButtons[0].width;
        }
        if (sideButtons[1] != null && sideButtons[1].width > maxW) {
            maxW = sideButtons[1].width;
        }
        width = maxW;
    }

    public final void focusItem(MenuItem target)
    {
        if (items == null) return;

        for (int i = 0; i < items.length && items[i] != null; i++) {
            // Matches by reference and leaves the window unchanged; an item not in the list
            // changes nothing.
            if (items[i] == target) {
                items[focusIndex].focused = false;
                focusIndex = i;
                items[focusIndex].focused = true;
                return;
            }
        }
    }

    public final int getFocusedId()
    {
        return items[focusIndex].id;
    }
}
