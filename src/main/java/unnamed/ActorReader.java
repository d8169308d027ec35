/*
 * Builds one Unit from a DataInputStream by reading big-endian ints (and one byte) in a fixed
 * field order that the stream must match exactly. The waypoint, action and part sections are each
 * preceded by a count. Any IOException prints its stack trace and returns null instead of a
 * partial unit.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ActorReader {

	public static Unit readActor(DataInputStream in) {
		try {
			Unit unit = new Unit();
			unit.alertRadius = in.readInt();

			// -2 marks an empty frame slot
			for (int i = 0; i < unit.frameTable.length; ++i) {
				int first;
				// A slot that reads -2 consumes one int and stays null; any other first value is
				// followed by exactly two more ints.
				if ((first = in.readInt()) != -2) {
					unit.frameTable[i] = new int[3];
					unit.frameTable[i][0] = first;
					unit.frameTable[i][1] = in.readInt();
					unit.frameTable[i][2] = in.readInt();
				}
			}

			unit.side = in.readInt();
			unit.power = in.readInt();
			unit.range = in.readInt();
			unit.alertRange = in.readInt();
			unit.sightRange = in.readInt();
			unit.sightWidth = in.readInt();
			unit.facingDirection = in.readByte();
			unit.hitPoints = in.readInt();
			unit.maxHitPoints = in.readInt();
			unit.regenRate = in.readInt();
			unit.key = in.readInt();
			unit.aiMode = in.readInt();
			unit.movePattern = in.readInt();
			int waypointCount;
			// A count of zero or less reads no entries and allocates nothing; the actions and
			// parts counts below follow the same rule.
			if ((waypointCount = in.readInt()) > 0) {
				unit.waypoints = new int[waypointCount][2];

				for (int i = 0; i < waypointCount; ++i) {
					unit.waypoints[i][0] = in.readInt();
					unit.waypoints[i][1] = in.readInt();
				}
			}

			unit.flags = in.readInt();
			unit.gridY = in.readInt();
			unit.type = in.readInt();
			int actionCount;
			if ((actionCount = in.readInt()) > 0) {
				unit.actionIds = new int[actionCount];

				for (int i = 0; i < actionCount; ++i) {
					unit.actionIds[i] = in.readInt();
				}
			}

			unit.countdown = in.readInt();
			unit.respawnWave = in.readInt();
			int partCount;
			if ((partCount = in.readInt()) > 0) {
				unit.items = new Part[partCount];

				for (int i = 0; i < partCount; ++i) {
					unit.items[i] = new Part();
					unit.items[i].kind = in.readInt();
					unit.items[i].value = in.readInt();
				}
			}

			unit.speed = in.readInt();
			// Speeds above 1 are scaled by 8/10 with integer division, e.g. 5 gives 40 / 10 = 4
			// and 3 gives 24 / 10 = 2.
			if (unit.speed > 1) {
				unit.speed = (unit.speed << 3) / 10;
			}

			unit.rank = in.readInt();
			return unit;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
