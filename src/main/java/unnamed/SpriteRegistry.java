/*
 * Keeps every live GameObject in one static table indexed by its id, hands ids out in add and
 * takes them back in remove. Ids 1 to 5 are fixed slots chosen by flag bits. Ids from 6 up come
 * first from a stack of freed ids and then from a rising counter. add never hands out id 0,
 * returns 0 when the table is full, and get returns null for 0.
 */
package unnamed;

public final class SpriteRegistry {
    
    public static GameObject[] sprites = new GameObject[256];
    
    /**
     * Last object added with flag 0x1; add replaces it, while remove and clear leave it as it is.
     */
    public static GameObject focusSprite;
    
    /**
     * Stack of freed ids above 5, topped at freeTop; -1 means the stack is empty.
     */
    private static int[] freeSlots = new int[sprites.length];
    
    /**
     * Lowest id never handed out yet; it starts at 6, past the reserved slots.
     */
    private static int nextSlot = 6;
    
    private static int freeTop = -1;
    
    private static int[] clipRect = new int[4];
    
    public static int add(GameObject sprite) {
        int slot;
        // Flags are tested in this order, so an object with both 0x2 and 0x4 lands in slot 1. A
        // reserved slot replaces whatever object was there.
        if ((sprite.flags & 0x2) != 0) {
            slot = 1;
        } else if ((sprite.flags & 0x4) != 0) {
            slot = 2;
        } else if ((sprite.flags & 0x8) != 0) {
            slot = 3;
        } else if ((sprite.flags & 0x2000) != 0 && (sprite.flags & 0x2000000) != 0) {
            slot = 4;
        } else if ((sprite.flags & 0x2000) != 0 && (sprite.flags & 0x8000000) != 0) {
            slot = 5;
        } else if (freeTop >= 0) {
            slot = freeSlots[freeTop];
            freeTop--;
        } else if (nextSlot < sprites.length) {
            slot = nextSlot;
            nextSlot++;
        } else {
            return 0;
        }
        
        sprites[slot] = sprite;
        sprites[slot].id = slot;
        if ((sprites[slot].flags & 0x1) != 0) {
            focusSprite = sprites[slot];
        }
        return slot;
    }
    
    public static void remove(int id) {
        if ((id > 0) && (id < sprites.length)) {
            // Reserved slots 1 to 5 and ids already free stay out of the pool.
            if (id > 5 && sprites[id] != null) freeSlots[++freeTop] = id;
            sprites[id] = null;
        }
    }
    
    public static GameObject get(int id) {
        if ((id > 0) && (id < sprites.length)) {
            return sprites[id];
        }
        return null;
    }
    
    public static GameObject findByKey(int key) {
        // The scan starts at 1 and returns the first match, so with duplicate keys the lowest id
        // wins.
        for (int i = 1; i < sprites.length; ++i) {
            if (sprites[i] != null && sprites[i].nameIndex == key) {
                return sprites[i];
            }
        }
        return null;
    }
    
    public static void clear() {
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i] = null;
        }
        // Old freeSlots entries stay in the array, but resetting freeTop to -1 makes them
        // unreachable.
        nextSlot = 6;
        freeTop = -1;
    }
    
    /**
     * The same static array is returned on every call and is overwritten by the next one. An
     * unlisted direction leaves the previous values. Example for direction 1 (up): tileX 10, width
     * 5, sprite width 1 gives x = 10 - ((5 - 1) >>> 1) = 8.
     */
    public static int[] computeRect(GameObject sprite, int width, int height) {
        switch (sprite.direction) {
            case -2: // left
                clipRect[0] = sprite.tileX - height;
                clipRect[2] = height;
                clipRect[1] = sprite.tileY - ((width - sprite.width) >>> 1);
                clipRect[3] = width;
                break;
                
            case -1: // down
                clipRect[0] = sprite.tileX - ((width - sprite.width) >>> 1);
                clipRect[2] = width;
                clipRect[1] = sprite.tileY + 1;
                clipRect[3] = height;
                break;
                
            case 1: // up
                clipRect[0] = sprite.tileX - ((width - sprite.width) >>> 1);
                clipRect[2] = width;
                clipRect[1] = sprite.tileY - height;
                clipRect[3] = height;
                break;
                
            case 2: // right
                clipRect[0] = sprite.tileX + 1;
                clipRect[2] = height;
                clipRect[1] = sprite.tileY - ((width - sprite.width) >>> 1);
                clipRect[3] = width;
                break;
        }
        
        return clipRect;
    }
}
