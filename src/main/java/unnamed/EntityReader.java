package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Utility class for reading game unit data from binary streams.
 * <p>
 * It reconstructs GameObject instances with their properties,
 * animation frames, waypoints, actions and frame entries.
 */
public final class EntityReader
{
    /**
     * Reads and constructs a GameObject from binary data.
     * @param data The DataInputStream containing serialized unit data
     * @return A GameObject with all properties set from the serialized data,
     * or null if reading fails
     */
    public static GameObject readUnit(DataInputStream data) 
    {
        // The fields must come in exactly this order. DataInputStream reads each int as four
        // big-endian bytes.
        try 
        {
            // Create a new unit to populate
            GameObject unit = new GameObject();

            // Read basic unit properties
            unit.alertRadius = data.readInt();
            
            // Read animation frames
            for (int i = 0; i < unit.frameIndices.length; ++i) 
            {
                int frame;

                // -2 marks a frame entry that is absent
                if ((frame = data.readInt()) != -2) 
                {
                    unit.frameIndices[i] = new int[3];
                    unit.frameIndices[i][0] = frame;
                    unit.frameIndices[i][1] = data.readInt();
                    unit.frameIndices[i][2] = data.readInt();
                }
            }
            
            // Read core gameplay properties
            unit.faction = data.readInt();
            unit.power = data.readInt();
            unit.weight = data.readInt();
            unit.reach = data.readInt();
            unit.range = data.readInt();
            unit.sightWidth = data.readInt();
            // direction is stored as one signed byte, not as an int.
            unit.direction = data.readByte();
            unit.life = data.readInt();
            unit.maxLife = data.readInt();
            unit.lifeRegen = data.readInt();
            unit.nameIndex = data.readInt();
            unit.aiMode = data.readInt();
            unit.pose = data.readInt();
            
            // Read waypoints (if any)
            int count;

            // A count of 0 or less leaves the table unset and reads nothing more. Each waypoint
            // entry is two ints, so a count of 3 consumes 6 ints. Actions and frame entries
            // below follow the same rule.
            if ((count = data.readInt()) > 0) 
            {
                unit.waypoints = new int[count][2];
                for (int i = 0; i < count; ++i) 
                {
                    unit.waypoints[i][0] = data.readInt();
                    unit.waypoints[i][1] = data.readInt();
                }
            }

            // Read additional properties
            unit.flags = data.readInt();
            unit.baseFaction = data.readInt();
            unit.kind = data.readInt();
            
            // Read actions (if any)
            if ((count = data.readInt()) > 0) 
            {
                unit.actions = new int[count];
                for (int i = 0; i < count; ++i) 
                {
                    unit.actions[i] = data.readInt();
                }
            }
            
            // Read remaining properties
            unit.ticksLeft = data.readInt();
            unit.respawnRow = data.readInt();
            
            // Read frame entries (if any)
            if ((count = data.readInt()) > 0) 
            {
                unit.triggers = new FrameEntry[count];

                for (int i = 0; i < count; ++i) 
                {
                    unit.triggers[i] = new FrameEntry();
                    unit.triggers[i].trigger = data.readInt();
                    unit.triggers[i].script = data.readInt();
                }
            }

            // Read final properties
            unit.moveSpeed = data.readInt();
            unit.width = data.readInt();
            return unit;
        } 
        catch (IOException e) 
        {
            // Return null if reading fails
            e.printStackTrace();
        }
        // Any IOException, including EOFException on a truncated stream, drops the partly read
        // object. The stream is left wherever reading stopped.
        return null;
    }
}
