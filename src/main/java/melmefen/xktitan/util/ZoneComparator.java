package melmefen.xktitan.util;

import java.util.Comparator;

import melmefen.xktitan.helper.Zone;

public class ZoneComparator implements Comparator<Zone>
{
   @Override
   public int compare(Zone lhs, Zone rhs) {
		// Compares zone numbers as text, so 10 would sort before 2.
		return String.valueOf(lhs.getZoneNum()).compareTo(String.valueOf(rhs.getZoneNum()));
   }
}
