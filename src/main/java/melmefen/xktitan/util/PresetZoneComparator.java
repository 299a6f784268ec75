package melmefen.xktitan.util;

import java.util.Comparator;

import melmefen.xktitan.helper.PresetZone;

public class PresetZoneComparator implements Comparator<PresetZone>
{
   @Override
   public int compare(PresetZone lhs, PresetZone rhs) {
		// Compares zone numbers as text, so 10 would sort before 2.
		return String.valueOf(lhs.getZoneNum()).compareTo(String.valueOf(rhs.getZoneNum()));
   }
}
