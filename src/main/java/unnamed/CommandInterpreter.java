/*
 * Turns native calls from the script VM into game effects, picking the action by nativeId. Many
 * natives pack their arguments into the int fields eventType, valueA, valueB and valueC and post a
 * GameEvent to EventQueue. Others append steps to the shared CommandQueue, drive SoundPlayer,
 * change an object from ObjectTable or unpause the game. The value fields persist between calls,
 * so an event that does not set one of them carries whatever the last native left there. The
 * static posX and posY are set elsewhere and are read by natives 4 and 16.
 */
package unnamed;

public final class CommandInterpreter extends ScriptVm {

	/**
	 * Current position used by native 4, packed as posX in the high half and posY in the low half;
	 * native 16 uses posX as an ObjectTable index.
	 */
	public static int posX, posY;
	/**
	 * Single shared interpreter; the constructor is private, so this is the only instance.
	 */
	public static CommandInterpreter INSTANCE = new CommandInterpreter();
	/**
	 * Event code of the GameEvent being built; native 16 also reuses it to hold an object key.
	 */
	private int eventType;
	private int valueA;
	private int valueB;
	private int valueC;
	// Constructor
	private CommandInterpreter() {
		
	}

	 
	/**
	 * argCount arguments are read by index from 0 upward; resultCount is only used by native 13,
	 * which pushes a value back.
	 */
	protected final void callNative(int nativeId, int argCount, int resultCount) throws ScriptException {
		// stackTop is lowered by argCount before any argument is read, and an unknown nativeId
		// falls through the switch with only this drop applied.
		this.stackTop -= argCount;
		switch (nativeId) {
            // Queues a game action for the object found by key arg0, with arg1 narrowed to a byte;
            // eventType and valueA/B are set but no GameEvent is posted.
            case 2: {
            	this.eventType = 0x80200000;
                this.valueA = this.readNumberArg(0);
                this.valueB = this.readNumberArg(1);
                GameEngine.queueAction(ObjectTable.findByKey(this.valueA), (byte) valueB);
                break;
            }
            case 3: {
            	this.eventType = 0x80100000;
                this.valueA = this.readNumberArg(0);
                this.valueB = 0;
                // Two 16-bit values share one int, arg1 high and arg2 low: args 3 and 5 give
                // 0x00030005. The low value must be non-negative, since a negative short would
                // sign-extend and fill the high half.
                this.valueC = ((this.readNumberArg(1) << 0x10) | this.readNumberArg(2));
				EventQueue.enqueue(new GameEvent(this.eventType, this.valueA, this.valueB, this.valueC));
                break;
            }
            case 4: {
            	this.eventType = 0x08020000;
                this.valueA = ((posX << 0x10) | posY);
                // valueC is not set here, so the event carries valueC from the previous native.
                this.valueB = this.readStringArg(0);
                EventQueue.enqueue(new GameEvent(this.eventType, this.valueA, this.valueB, this.valueC));
                break;
            }
            case 5: {
            	this.eventType = 0x08040000;
                // Six arguments become three packed pairs, (arg0,arg1), (arg2,arg3) and
                // (arg4,arg5), one per value field.
                this.valueA = ((this.readNumberArg(0) << 0x10) | this.readNumberArg(1));
                this.valueB = ((this.readNumberArg(2) << 0x10) | this.readNumberArg(3));
                this.valueC = ((this.readNumberArg(4) << 0x10) | this.readNumberArg(5));
                EventQueue.enqueue(new GameEvent(this.eventType, this.valueA, this.valueB, this.valueC));
                break;
            }
            case 6: {
            	this.eventType = 0x08080000;
                // Only valueA is refreshed; valueB and valueC keep their earlier contents.
                this.valueA = ((this.readNumberArg(0) << 0x10) | this.readNumberArg(1));
                EventQueue.enqueue(new GameEvent(this.eventType, this.valueA, this.valueB, this.valueC));
                break;
            }
            case 7: {
            	this.eventType = 0x04010000;
                
                // Positive values are marked with bit 0x80, other values are stored negated.
                short rawY0 = this.readNumberArg(1);
                int y0 = rawY0 > 0 ? (byte) rawY0 | 0x80 : -rawY0;
                short rawY1 = this.readNumberArg(3);
                int y1 = rawY1 > 0 ? (byte) rawY1 | 0x80 : -rawY1;
                // Four bytes are packed from high to low: arg0, encoded arg1, arg2, encoded arg3.
                // With args 1, 5, 2, -3 this gives 0x01, 0x85, 0x02, 0x03, so 0x01850203.
                this.valueA = ((this.readNumberArg(0) << 0x18) | (y0 << 0x10) | (this.readNumberArg(2) << 8) | y1);

                short rawY0b = this.readNumberArg(5);
                int y0b = rawY0b > 0 ? (byte) rawY0b | 0x80 : -rawY0b;
                short rawY1b = this.readNumberArg(7);
                int y1b = rawY1b > 0 ? (byte) rawY1b | 0x80 : -rawY1b;
                // Same four-byte layout as valueA, built from arguments 4 to 7.
                this.valueB = ((this.readNumberArg(4) << 0x18) | (y0b << 0x10) | (this.readNumberArg(6) << 8) | y1b);

				EventQueue.enqueue(new GameEvent(this.eventType, this.valueA, this.valueB, this.valueC));
                break;
            }
            case 8: {
            	this.eventType = 0x04100000;
                this.valueA = this.readNumberArg(0);
				EventQueue.enqueue(new GameEvent(this.eventType, this.valueA, this.valueB, this.valueC));
                break;
            }
            case 9: {
            	this.eventType = 0x04080000;
                this.valueA = this.readNumberArg(0);
                this.valueB = this.readNumberArg(1);
				EventQueue.enqueue(new GameEvent(this.eventType, this.valueA, this.valueB, this.valueC));
                break;
            }
            case 10: {
            	this.eventType = 0x04040000;
                this.valueA = this.readNumberArg(0);
                this.valueB = this.readNumberArg(1);
				EventQueue.enqueue(new GameEvent(this.eventType, this.valueA, this.valueB, this.valueC));
                break;
            }
            case 11: {
            	this.eventType = 0x04020000;
                this.valueA = this.readNumberArg(0);
                this.valueB = this.readNumberArg(1);
				EventQueue.enqueue(new GameEvent(this.eventType, this.valueA, this.valueB, this.valueC));
                break;
            }
            case 12: {
            	this.eventType = 0x02000000;
                // Both keys are resolved to table slots, so the event names slots rather than
                // keys.
                this.valueA = ObjectTable.findByKey(this.readNumberArg(0)).slot;
                this.valueB = ObjectTable.findByKey(this.readNumberArg(1)).slot;
				EventQueue.enqueue(new GameEvent(this.eventType, this.valueA, this.valueB, this.valueC));
                break;
            }
            case 13: {   
				// The only native that returns a value: the result of Game.getScriptValue for the
				// two arguments is pushed for the caller.
				this.push(resultCount, unnamed.Game.getScriptValue(this.readNumberArg(0), this.readNumberArg(1)));
                break;
            }
            case 14: {
				// Natives 14, 15 and 36 take no arguments and resend whatever value fields are
				// left from earlier calls.
				this.eventType = 0x01008000;
				EventQueue.enqueue(new GameEvent(this.eventType, this.valueA, this.valueB, this.valueC));
                break;
            }
            case 15: {
				this.eventType = 0x01010000;
				EventQueue.enqueue(new GameEvent(this.eventType, this.valueA, this.valueB, this.valueC));
                break;
            }
            case 16: {
				// eventType holds the object key here. A negative key picks the object at slot
				// posX, and any other key is looked up with findByKey.
				this.eventType = this.readNumberArg(0);
                if (this.eventType < 0) {
                    ObjectTable.get(posX).facingDirection = (byte) this.readNumberArg(1);
                } else {
                    ObjectTable.findByKey(this.eventType).facingDirection = (byte) this.readNumberArg(1);
                }
                break;
            }
            case 17: {
                // Natives 17 to 35 each forward to the shared CommandQueue; integer flags become
                // booleans, with any non-zero value meaning true.
                CommandQueue.INSTANCE.resetAux();
                break;
            }
            case 18: {
                CommandQueue.INSTANCE.addDelay(this.readNumberArg(0));
                break;
            }
            case 19: {
                CommandQueue.INSTANCE.addTileData(this.readNumberArg(0), this.readNumberArg(1), this.readNumberArg(2), this.readNumberArg(3) != 0);
                break;
            }
            case 20: {
                CommandQueue.INSTANCE.addSetTile(this.readNumberArg(0), this.readNumberArg(1), this.readNumberArg(2), this.readNumberArg(3) != 0, this.readNumberArg(4) != 0, this.readNumberArg(5) != 0);
                break;
            }
            case 21: {
                CommandQueue.INSTANCE.resume();
                break;
            }
            case 22: {
                CommandQueue.INSTANCE.clear();
                break;
            }
            case 23: {
                CommandQueue.INSTANCE.addWalkTo(this.readNumberArg(0), this.readNumberArg(1), this.readNumberArg(2), this.readNumberArg(3) != 0);
                break;
            }
            case 24: {
                CommandQueue.INSTANCE.addCenterOn(this.readNumberArg(0), this.readNumberArg(1), this.readNumberArg(2), this.readNumberArg(3) != 0);
                break;
            }
            case 25: {
                CommandQueue.INSTANCE.addSnapTo(this.readNumberArg(0), this.readNumberArg(1));
                break;
            }
            case 26: {
                CommandQueue.INSTANCE.addPause(this.readNumberArg(0));
                break;
            }
            case 27: {
                CommandQueue.INSTANCE.addStartAuxQueue();
                break;
            }
            case 28: {
                CommandQueue.INSTANCE.addSetDirection(this.readNumberArg(0), this.readNumberArg(1), this.readNumberArg(2) != 0);
                break;
            }
            case 29: {
                CommandQueue.INSTANCE.addSelectSprite(this.readNumberArg(0));
                break;
            }
            case 30: {
                CommandQueue.INSTANCE.addClearRedraw();
                break;
            }
            case 31: {
                CommandQueue.INSTANCE.addDialog(this.readStringArg(0));
                break;
            }
            case 32: {
                CommandQueue.INSTANCE.addPlaceActor(this.readNumberArg(0), this.readNumberArg(1), this.readNumberArg(2), this.readNumberArg(3) != 0);
                break;
            }
            case 33: {
                CommandQueue.INSTANCE.addLevelCleared();
                break;
            }
            case 34: {
                CommandQueue.INSTANCE.addShake(this.readNumberArg(0), this.readNumberArg(1), this.readNumberArg(2));
                break;
            }
            case 35: {
                CommandQueue.INSTANCE.addRenderFlag(this.readNumberArg(0), this.readNumberArg(1) != 0);
                break;
            }
            case 36: {
                this.eventType = 0x00400000;
				EventQueue.enqueue(new GameEvent(this.eventType, this.valueA, this.valueB, this.valueC));
                break;
            }
            case 37: {
                // Native 37 plays a sound, with the second argument non-zero for true; 38 plays
                // music and 39 stops all sounds.
                SoundPlayer.playSound(this.readNumberArg(0), this.readNumberArg(1) != 0);
                break;
            }
            case 38: {
                SoundPlayer.playMusic(this.readNumberArg(0), this.readNumberArg(1));
                break;
            }
            case 39: {
                SoundPlayer.stopAll();
                break;
            }
            case 40: {
            	this.eventType = 0x08010000;
                this.valueA = this.readNumberArg(0);
                // arg1 and arg2 are packed high and low into valueB, in the same layout as native
                // 3 uses for valueC.
                this.valueB = ((this.readNumberArg(1) << 0x10) | this.readNumberArg(2));
				EventQueue.enqueue(new GameEvent(this.eventType, this.valueA, this.valueB, this.valueC));
                break;
            }
            case 41: {
                // Clears the game's paused state.
                unnamed.Game.setPaused(false);
                break;
            }
		}
	}
}
