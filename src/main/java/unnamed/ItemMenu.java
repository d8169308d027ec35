/*
 * Shows a vertical, scrolling list of MenuItem entries with optional up and down arrow items and a
 * cursor sprite. setItems wires the entries and arrows to this menu and sizes it; onShow then lays
 * the entries out and places the cursor; paint draws only the visible window. moveFocus and
 * selectItem move the single selected flag, which handleKey and translateKey use to pick where
 * keys go. Layout, painting and the arrows' default hit bounds act only while state is 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemMenu extends LayoutNode {
   /**
    * Only the value 1 is acted on; any other value leaves layout and painting undone.
    */
   public int state = 1;
   public int visibleCount;
   private int selectedIndex;
   /**
    * Index of the first entry in the visible window; moveFocus keeps it in step with
    * selectedIndex.
    */
   public int scrollOffset;
   public MenuItem[] items;
   public SpriteWidget cursor;
   /**
    * Slot 0 acts as the up arrow and slot 1 as the down arrow, as moveFocus shows; either may be
    * null.
    */
   public MenuItem[] sideItems = new MenuItem[]{null, null};

   /**
    * Every arrow present and every selected entry gets the key, and each later call overwrites
    * result, so a selected entry's answer wins over the arrows' and -1 means nothing handled it.
    */
   public final int handleKey(int key) {
      int result = -1;
      if (this.sideItems[0] != null) {
         result = this.sideItems[0].handleKey(key);
      }

      if (this.sideItems[1] != null) {
         result = this.sideItems[1].handleKey(key);
      }

      // The scan stops at the first null slot, so entries after a gap are never reached.
      for(int i = 0; this.items != null && i < this.items.length && this.items[i] != null; ++i) {
         if (true == this.items[i].selected) {
            result = this.items[i].handleKey(key);
         }
      }

      return result;
   }

   public final int translateKey(int keyAction) {
      int result = -1;
      if (this.sideItems[0] != null) {
         result = this.sideItems[0].translateKey(keyAction);
      }

      if (this.sideItems[1] != null) {
         result = this.sideItems[1].translateKey(keyAction);
      }

      for(int i = 0; this.items != null && i < this.items.length && this.items[i] != null; ++i) {
         if (true == this.items[i].selected) {
            result = this.items[i].translateKey(keyAction);
         }
      }

      return result;
   }

   public final void onShow() {
      if (1 == this.state) {
         if (this.items != null) {
            // center each item horizontally and stack them from scrollOffset below the top arrow
            for(int i = 0; i < this.items.length && this.items[i] != null; ++i) {
               this.items[i].x = this.x + this.width / 2 - this.items[i].width / 2;
               // Entries up to scrollOffset all share the top row just below the up arrow, and
               // later ones stack under their predecessor. With y 0, an arrow 10 high, entries 20
               // high and scrollOffset 2, entries 0 to 2 sit at 10, entry 3 at 30 and entry 4 at
               // 50.
               if (i <= this.scrollOffset) {
                  this.items[i].y = null == this.sideItems[0] ? this.y : this.y + this.sideItems[0].height;
               } else {
                  this.items[i].y = this.items[i - 1].y + this.items[i - 1].height;
               }
            }
         }

         if (this.cursor != null) {
            this.cursor.parent = this.items[this.selectedIndex].normalItems[0];
            this.cursor.parent = null;
            this.cursor.x = this.items[this.selectedIndex].x;
            this.cursor.y = this.items[this.selectedIndex].y;
         }
      }

   }

   public final void paint(Graphics g) {
      g.setClip(0, 0, 176, 204);
      if (1 == this.state) {
         if (this.items != null) {
            // Paints at most visibleCount entries starting at scrollOffset; entries outside the
            // window keep their positions but are not drawn.
            for(int i = this.scrollOffset; i < this.scrollOffset + this.visibleCount && i < this.items.length && this.items[i] != null; ++i) {
               this.items[i].paint(g);
            }
         }

         if (this.cursor != null) {
            this.cursor.paintSprite(g, 0);
         }

         if (this.sideItems[0] != null) {
            this.sideItems[0].paintAt(g, 1, 1);
         }

         if (this.sideItems[1] != null) {
            this.sideItems[1].paintAt(g, 2, 2);
         }
      }

   }

   public final void moveFocus(int code) {
      if (this.items != null) {
         this.items[this.selectedIndex].selected = false;
         // A code matching neither arrow's index changes nothing, and the current entry is just
         // reselected at the end.
         if (this.sideItems[0] != null && this.sideItems[0].index == code) {
            // move up, wrapping to the last item
            if (this.scrollOffset > 0) {
               // Scrolling and selection move back together, so the window follows the selection
               // up.
               --this.scrollOffset;
               --this.selectedIndex;
            } else if (0 == this.scrollOffset) {
               if (this.selectedIndex > 0) {
                  --this.selectedIndex;
               } else {
                  // Wrapping shows the last window: with 5 entries and visibleCount 3,
                  // scrollOffset becomes 2 and selectedIndex 4.
                  this.scrollOffset = Math.max(0, this.items.length - this.visibleCount);
                  this.selectedIndex = this.items.length - 1;
               }
            }
         } else if (this.sideItems[1] != null && this.sideItems[1].index == code) {
            // move down, wrapping to the first item
            if (this.selectedIndex != this.items.length - 1 && this.scrollOffset + this.visibleCount - 1 == this.selectedIndex) {
               ++this.scrollOffset;
            }

            if (this.selectedIndex < this.items.length - 1) {
               ++this.selectedIndex;
            } else {
               this.selectedIndex = 0;
               this.scrollOffset = 0;
            }
         }

         this.items[this.selectedIndex].selected = true;
      }

   }

   public final void setItems(MenuItem[] items, MenuItem upArrow, MenuItem downArrow, int visibleCount) {
      this.items = items;
      if (this.items != null) {
         for(int i = 0; i < this.items.length && this.items[i] != null; ++i) {
            this.items[i].parent = this;
         }

         // selectedIndex is not reset here, so the previous selection index is reapplied to the
         // new array.
         this.items[this.selectedIndex].selected = true;
      }

      this.sideItems[0] = upArrow;
      this.sideItems[1] = downArrow;
      if (this.sideItems[0] != null) {
         if (null == this.sideItems[0].hitBounds) {
            // A hit bounds array the caller already set is kept; only a missing one gets this
            // default.
            int[] bounds = new int[]{-1};
            if (1 == this.state) {
               bounds[0] = 1;
            }

            this.sideItems[0].hitBounds = bounds;
         }

         this.sideItems[0].parent = this;
         this.sideItems[0].listener = this;
      }

      if (this.sideItems[1] != null) {
         if (null == this.sideItems[1].hitBounds) {
            int[] bounds = new int[]{-1};
            if (1 == this.state) {
               bounds[0] = 6;
            }

            this.sideItems[1].hitBounds = bounds;
         }

         this.sideItems[1].parent = this;
         this.sideItems[1].listener = this;
      }

      this.visibleCount = visibleCount;
      // Height covers both arrows plus only the entries in the current window, so it must be
      // recomputed if scrollOffset changes.
      this.height = 0;
      if (this.sideItems[0] != null) {
         this.height += this.sideItems[0].height;
      }

      if (this.sideItems[1] != null) {
         this.height += this.sideItems[1].height;
      }

      if (this.items != null) {
         for(int i = this.scrollOffset; i < this.scrollOffset + this.visibleCount && i < this.items.length; ++i) {
            this.height += this.items[i].height;
         }
      }

      int maxWidth = 0;

      // Width is the widest of all entries and both arrows, not just the visible ones, so it stays
      // fixed while scrolling.
      for(int i = 0; i < this.items.length; ++i) {
         if (this.items[i].width > maxWidth) {
            maxWidth = this.items[i].width;
         }
      }

      if (this.sideItems[0] != null && this.sideItems[0].width > maxWidth) {
         maxWidth = this.sideItems[0].width;
      }

      if (this.sideItems[1] != null && this.sideItems[1].width > maxWidth) {
         maxWidth = this.sideItems[1].width;
      }

      this.width = maxWidth;
   }

   public final void selectItem(MenuItem item) {
      if (this.items != null) {
         for(int i = 0; i < this.items.length && this.items[i] != null; ++i) {
            // Matches by identity; an item not in the array leaves the selection unchanged.
            if (this.items[i] == item) {
               this.items[this.selectedIndex].selected = false;
               this.selectedIndex = i;
               this.items[this.selectedIndex].selected = true;
               break;
            }
         }
      }

   }

   public final int getSelectedCode() {
      // Returns the selected entry's index value, not its position in the array.
      return this.items[this.selectedIndex].index;
   }
}
