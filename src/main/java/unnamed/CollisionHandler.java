/*
 * Runs the script of the first trigger on a unit that matches an event, and reports whether one
 * ran to completion. A trigger's bits above the low 22 must equal the event category, and its low
 * 22 bits must overlap the event's low 22 bits.
 */
package unnamed;

// 依單位的觸發表執行對應的腳本
public final class CollisionHandler {

    public TileMap map;
    private CommandInterpreter scriptRunner;

    public CollisionHandler(TileMap map) {
        this.map = map;
        scriptRunner  = CommandInterpreter.INSTANCE;
        scriptRunner.reset();
    }
    /**
     *  @return true 執行成功, false 不做任何事
     */
    public boolean tryHandle(GameEvent event, int eventType, Unit unit) {
        int i, eventMask;
        if(unit.triggers != null) {
            for(i = 0, eventMask = event.type & 0x3fffff; i < unit.triggers.length; i++) {
                
                // A match needs both low parts to be zero or to share a bit. For example, event
                // detail 0x200000 matches a trigger whose low part is 0x200000 or 0x300000, but
                // not one whose low part is 0x100000.
                if(eventType == (unit.triggers[i].mask & ~0x3fffff)
                    && ((eventMask == 0 && (unit.triggers[i].mask & 0x3fffff) == 0)
                    	|| (eventMask & (unit.triggers[i].mask & 0x3fffff)) != 0)) {
                    try {
                        CommandInterpreter.posX = unit.slot;
                        scriptRunner.execute(unit.triggers[i].script);
                        return true;
                    } catch(Exception ex) { 
                        // A throwing script is only printed, and the loop goes on to later
                        // triggers, so false means no script finished.
                        ex.printStackTrace();
                    }
                }
            }
        }
        return false;
    }
}
