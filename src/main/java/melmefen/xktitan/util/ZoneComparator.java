package melmefen.xktitan.util;

import java.util.Comparator;

import melmefen.xktitan.helper.Zone;

public class ZoneComparator implements Comparator<Zone>
{
   @Override
   public int compare(Zone lhs, Zone rhs) {
		// Compares zone numbers as numbers, so 2 sorts before 10.
		return lhs.getZoneNum() - rhs.getZoneNum();
   }
}
