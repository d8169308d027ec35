/*
 * Turns native calls made by running scripts into game actions, chosen by a numeric id. callNative
 * drops the call's arguments from the stack and then, per id, does one of several things: it packs
 * argument values into the shared eventType and arg1 to arg3 fields and enqueues an Event on
 * ActionDispatcher, acts on sprites directly through SpriteRegistry and UnitController, appends a
 * step to the shared CommandBuffer.instance, or calls MusicPlayer or JourneyCanvas. Only one
 * object exists, INSTANCE. The static baseX and baseY supply a packed position for id 4 and a
 * sprite index for id 16.
 */
package unnamed;

public final class ScriptCommands extends ScriptInterpreter
{

    /**
     * Private, so INSTANCE is the only object, and its event fields are shared by every call.
     */
    private ScriptCommands() {}

    /**
     * sp is lowered by argCount before dispatch, also for native ids without a case. eventType and
     * arg1 to arg3 are fields that are not reset per call, so a case that leaves one unset
     * enqueues the value left by the previous command.
     */
    protected final void callNative(int nativeId, int argCount, int resultCount)
        throws ScriptException
    {
        sp -= argCount;
        switch(nativeId)
        {
        // Turns a sprite at once instead of queueing an event: argument 0 is the sprite key and
        // argument 1 is narrowed to a byte direction. eventType, arg1 and arg2 are still written,
        // and later events can carry them.
        case 2:
            eventType = -2145386496;
            arg1 = getNumber(0);
            arg2 = getNumber(1);
            UnitController.setDirection(SpriteRegistry.findByKey(arg1), (byte)arg2);
            return;

        case 3:
            eventType = -2146435072;
            arg1 = getNumber(0);
            arg2 = 0;
            // Two 16-bit values share one int, with the first in the high half: arguments 3 and 5
            // give 3 << 16 | 5 = 196613.
            arg3 = getNumber(1) << 16 | getNumber(2);
            ActionDispatcher.enqueue(new Event(eventType, arg1, arg2, arg3));
            return;

        case 4:
            eventType = 134348800;
            // The static base position is packed the same way, baseX in the high half and baseY in
            // the low half, while arg2 carries a string index rather than a number.
            arg1 = baseX << 16 | baseY;
            arg2 = getStringIndex(0);
            ActionDispatcher.enqueue(new Event(eventType, arg1, arg2, arg3));
            return;

        case 5:
            eventType = 134479872;
            // Six arguments become three packed pairs, in argument order, for arg1, arg2 and arg3.
            arg1 = getNumber(0) << 16 | getNumber(1);
            arg2 = getNumber(2) << 16 | getNumber(3);
            arg3 = getNumber(4) << 16 | getNumber(5);
            ActionDispatcher.enqueue(new Event(eventType, arg1, arg2, arg3));
            return;

        case 6:
            eventType = 134742016;
            arg1 = getNumber(0) << 16 | getNumber(1);
            ActionDispatcher.enqueue(new Event(eventType, arg1, arg2, arg3));
            return;

        case 7:
        {
            eventType = 67174400;
            // positive offsets are stored with the 0x80 bit set, others negated
            short dx1 = getNumber(1);
            int x1 = dx1 > 0 ? (byte)dx1 | 0x80 : -dx1;
            short dy1 = getNumber(3);
            int y1 = dy1 > 0 ? (byte)dy1 | 0x80 : -dy1;
            // arg1 holds four bytes, from the top: argument 0, the encoded x offset, argument 2
            // and the encoded y offset. For arguments 1, 3, 2 and -4 the offsets encode to 3 |
            // 0x80 = 131 and 4, so arg1 = 1 << 24 | 131 << 16 | 2 << 8 | 4 = 25362948.
            arg1 = getNumber(0) << 24 | x1 << 16 | getNumber(2) << 8 | y1;
            short dx2 = getNumber(5);
            int x2 = dx2 > 0 ? (byte)dx2 | 0x80 : -dx2;
            short dy2 = getNumber(7);
            int y2 = dy2 > 0 ? (byte)dy2 | 0x80 : -dy2;
            // The second point uses arguments 4 to 7 with the same layout as the first.
            arg2 = getNumber(4) << 24 | x2 << 16 | getNumber(6) << 8 | y2;
            ActionDispatcher.enqueue(new Event(eventType, arg1, arg2, arg3));
            return;
        }

        case 8:
            eventType = 68157440;
            arg1 = getNumber(0);
            ActionDispatcher.enqueue(new Event(eventType, arg1, arg2, arg3));
            return;

        case 9:
            eventType = 67633152;
            arg1 = getNumber(0);
            arg2 = getNumber(1);
            ActionDispatcher.enqueue(new Event(eventType, arg1, arg2, arg3));
            return;

        case 10:
            eventType = 67371008;
            arg1 = getNumber(0);
            arg2 = getNumber(1);
            ActionDispatcher.enqueue(new Event(eventType, arg1, arg2, arg3));
            return;

        case 11:
            eventType = 67239936;
            arg1 = getNumber(0);
            arg2 = getNumber(1);
            ActionDispatcher.enqueue(new Event(eventType, arg1, arg2, arg3));
            return;

        case 12:
            eventType = 33554432;
            // Both arguments are sprite keys, and the event carries the registry ids that
            // findByKey resolves them to.
            arg1 = SpriteRegistry.findByKey(getNumber(0)).id;
            arg2 = SpriteRegistry.findByKey(getNumber(1)).id;
            ActionDispatcher.enqueue(new Event(eventType, arg1, arg2, arg3));
            return;

        case 13:
            // Returns its value on the stack through pushValue instead of through an event.
            pushValue(resultCount, JourneyCanvas.randomInRange(getNumber(0), getNumber(1)));
            return;

        case 14:
            eventType = 16809984;
            ActionDispatcher.enqueue(new Event(eventType, arg1, arg2, arg3));
            return;

        case 15:
            eventType = 16842752;
            ActionDispatcher.enqueue(new Event(eventType, arg1, arg2, arg3));
            return;

        case 16:
            // A negative first argument selects the sprite by the static baseX through
            // SpriteRegistry.get. Otherwise the argument is a key for findByKey. In both cases
            // argument 1 becomes the byte direction.
            eventType = getNumber(0);
            if(eventType < 0)
            {
                SpriteRegistry.get(baseX).direction = (byte)getNumber(1);
                break;
            }
            SpriteRegistry.findByKey(eventType).direction = (byte)getNumber(1);
            return;

        case 17:
            // Ids 17 to 35 drive the shared CommandBuffer.instance. Numeric flags become booleans
            // by comparing with zero, so any nonzero value counts as true.
            CommandBuffer.instance.resetMapQueue();
            return;

        case 18:
            CommandBuffer.instance.addDelay(getNumber(0));
            return;

        case 19:
            CommandBuffer.instance.addTileData(getNumber(0), getNumber(1), getNumber(2), getNumber(3) != 0);
            return;

        case 20:
            CommandBuffer.instance.addSetTile(getNumber(0), getNumber(1), getNumber(2), getNumber(3) != 0, getNumber(4) != 0, getNumber(5) != 0);
            return;

        case 21:
            CommandBuffer.instance.start();
            return;

        case 22:
            CommandBuffer.instance.clear();
            return;

        case 23:
            CommandBuffer.instance.addWalkTo(getNumber(0), getNumber(1), getNumber(2), getNumber(3) != 0);
            return;

        case 24:
            CommandBuffer.instance.addCenterOn(getNumber(0), getNumber(1), getNumber(2), getNumber(3) != 0);
            return;

        case 25:
            CommandBuffer.instance.addSnapTo(getNumber(0), getNumber(1));
            return;

        case 26:
            CommandBuffer.instance.addPause(getNumber(0));
            return;

        case 27:
            CommandBuffer.instance.addStartMapQueue();
            return;

        case 28:
            CommandBuffer.instance.addSetDirection(getNumber(0), getNumber(1), getNumber(2) != 0);
            return;

        case 29:
            CommandBuffer.instance.addSelectSprite(getNumber(0));
            return;

        case 30:
            CommandBuffer.instance.addClearWaiting();
            return;

        case 31:
            CommandBuffer.instance.addDialog(getStringIndex(0));
            return;

        case 32:
            CommandBuffer.instance.addPlaceActor(getNumber(0), getNumber(1), getNumber(2), getNumber(3) != 0);
            return;

        case 33:
            CommandBuffer.instance.addLevelCleared();
            return;

        case 34:
            CommandBuffer.instance.addShake(getNumber(0), getNumber(1), getNumber(2));
            return;

        case 35:
            CommandBuffer.instance.addRenderFlag(getNumber(0), getNumber(1) != 0);
            return;

        case 36:
            eventType = 4194304;
            ActionDispatcher.enqueue(new Event(eventType, arg1, arg2, arg3));
            return;

        case 37:
            // Ids 37 to 39 go to MusicPlayer. For WAV playback a nonzero argument 1 becomes true.
            MusicPlayer.playWav(getNumber(0), getNumber(1) != 0);
            return;

        case 38:
            MusicPlayer.playMidi(getNumber(0), getNumber(1));
            return;

        case 39:
            MusicPlayer.stopAll();
            return;

        case 40:
            eventType = 134283264;
            arg1 = getNumber(0);
            // Argument 0 goes whole into arg1, and arguments 1 and 2 are packed into arg2 as high
            // and low halves.
            arg2 = getNumber(1) << 16 | getNumber(2);
            ActionDispatcher.enqueue(new Event(eventType, arg1, arg2, arg3));
            return;

        case 41:
            // Saves with false and then leaves the switch, the same way the default case does.
            JourneyCanvas.saveProgress(false);
            break;

        default:
            break;
        }

    }

    /**
     * Static position read by id 4, which packs it into arg1, and by id 16, which uses baseX as a
     * registry index when its key is negative.
     */
    public static int baseX;
    public static int baseY;
    private int eventType;
    private int arg1;
    private int arg2;
    private int arg3;
    /**
     * The sole instance, created when the class is initialized.
     */
    public static ScriptCommands INSTANCE = new ScriptCommands();

}
