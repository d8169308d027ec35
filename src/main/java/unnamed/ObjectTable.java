/*
 * Keeps Units in a fixed table of 256 slots and lets callers address them by slot number. Slot 0
 * is never used: get and remove reject it, and add returns 0 to report a full table. Slots 1 to 5
 * are fixed homes for units with certain flag bits. Other units get slots from 6 up, taking freed
 * slots back last-in first-out before fresh ones. getBounds builds a rectangle in front of a unit
 * from its facing and returns it in one shared buffer.
 */
package unnamed;

public final class ObjectTable
{
    /**
     * Last unit added with flag bit 1; remove and clear leave it unchanged.
     */
    public static Unit current;
    public static Unit[] objects = new Unit[256];
    /**
     * Stack of freed slots above 5; freeTop is the index of its top entry, and -1 means empty.
     */
    private static int[] freeSlots = new int[256];
    private static int nextSlot = 6;
    private static int freeTop = -1;
    /**
     * Returned by every getBounds call as {x, y, width, height}, so a caller must copy it before
     * calling again.
     */
    private static int[] boundsBuffer = new int[4];

    // Slots 1-5 are reserved for units with special flags; others reuse freed slots first.
    public static int add( Unit unit )
    {
        int slot;

        // The reserved tests run in order and the first match wins, so flag 2 takes slot 1 even if
        // other reserved bits are set. Any unit already in a reserved slot is replaced.
        if ( ( unit.flags & 2 ) != 0 )
        {
            slot = 1;
        }
        else if ( ( unit.flags & 4 ) != 0 )
        {
            slot = 2;
        }
        else if ( ( unit.flags & 8 ) != 0 )
        {
            slot = 3;
        }
        else if ( ( unit.flags & 8192 ) != 0 && ( unit.flags & 33554432 ) != 0 )
        {
            slot = 4;
        }
        else if ( ( unit.flags & 8192 ) != 0 && ( unit.flags & 134217728 ) != 0 )
        {
            slot = 5;
        }
        else if ( freeTop >= 0 )
        {
            slot = freeSlots[freeTop--];
        }
        else
        {
            // A full table returns 0, which get and remove treat as no slot.
            if ( nextSlot >= objects.length )
            {
                return 0;
            }

            slot = nextSlot++;
        }

        objects[slot] = unit;
        objects[slot].slot = slot;

        if ( ( objects[slot].flags & 1 ) != 0 )
        {
            current = objects[slot];
        }

        return slot;
    }

    public static void remove( int slot )
    {
        if ( slot <= 0 || slot >= objects.length )
        {
            return;
        }

        objects[slot] = null;
        // Reserved slots 1 to 5 are only emptied, never pushed, so add never hands them to
        // ordinary units.
        if ( slot > 5 )
        {
            freeSlots[++freeTop] = slot;
        }
    }

    public static Unit get( int slot )
    {
        return slot > 0 && slot < objects.length ? objects[slot] : null;
    }

    public static Unit findByKey( int key )
    {
        // Linear scan from slot 1, so if two units share a key, the one in the lower slot wins.
        for ( int i = 1; i < objects.length; ++i )
        {
            if ( objects[i] != null && objects[i].key == key )
            {
                return objects[i];
            }
        }

        return null;
    }

    public static void clear()
    {
        for ( int i = 0; i < objects.length; ++i )
        {
            objects[i] = null;
        }

        // Allocation starts again at slot 6 with an empty free stack.
        nextSlot = 6;
        freeTop = -1;
    }

    public static int[] getBounds( Unit unit, int width, int depth )
    {
        // Facing -2 and 2 give a strip depth tiles wide to the left or right. Facing 1 and -1 give
        // a strip depth tiles tall above or below. The strip's width runs across the facing.
        // Subtraction binds tighter than the shift, so the offset is (width - rank) >>> 1: width 5
        // and rank 1 put the strip 2 tiles before the unit's tile. Any other facing returns the
        // buffer unchanged from the last call.
        switch ( unit.facingDirection )
        {
            case -2:
                boundsBuffer[0] = unit.tileX - depth;
                boundsBuffer[2] = depth;
                boundsBuffer[1] = unit.tileY - ( width - unit.rank >>> 1 );
                boundsBuffer[3] = width;
                break;
            case -1:
                boundsBuffer[0] = unit.tileX - ( width - unit.rank >>> 1 );
                boundsBuffer[2] = width;
                boundsBuffer[1] = unit.tileY + 1;
                boundsBuffer[3] = depth;
                break;
            case 1:
                boundsBuffer[0] = unit.tileX - ( width - unit.rank >>> 1 );
                boundsBuffer[2] = width;
                boundsBuffer[1] = unit.tileY - depth;
                boundsBuffer[3] = depth;
                break;
            case 2:
                boundsBuffer[0] = unit.tileX + 1;
                boundsBuffer[2] = depth;
                boundsBuffer[1] = unit.tileY - ( width - unit.rank >>> 1 );
                boundsBuffer[3] = width;
        }

        return boundsBuffer;
    }
}
