package melmefen.xktitan.util;

import java.util.Comparator;

import melmefen.xktitan.helper.PresetZone;

public class PresetZoneComparator implements Comparator<PresetZone>
{
   @Override
   public int compare(PresetZone lhs, PresetZone rhs) {
		// Compares zone numbers as numbers, so 2 sorts before 10.
		return lhs.getZoneNum() - rhs.getZoneNum();
   }
}
