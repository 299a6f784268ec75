/*
 * Checks that ZoneComparator and PresetZoneComparator order zones by zone number. Each list is
 * given zone 10 before zone 2, and after sorting zone 2 must come first in both lists.
 */
package melmefen.xktitan.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import melmefen.xktitan.helper.PresetZone;
import melmefen.xktitan.helper.Zone;

/** Zones and preset zones are shown in zone-number order, as a fourth controller's zone 10 shows. */
@RunWith(RobolectricTestRunner.class)
public class ZoneComparatorTest {
    @Test
    public void zoneTenSortsAfterZoneTwo() {
        List<Zone> zones = new ArrayList<>();
        List<PresetZone> presetZones = new ArrayList<>();
        // 10 is inserted before 2 so the sort has to move it. Ordering by number puts 2 first,
        // whereas comparing the digits as text would put "10" before "2".
        for (int num : new int[]{10, 2}) {
            Zone z = new Zone();
            z.setZoneNum(num);
            zones.add(z);
            PresetZone pz = new PresetZone();
            pz.setZoneNum(num);
            presetZones.add(pz);
        }
        Collections.sort(zones, new ZoneComparator());
        Collections.sort(presetZones, new PresetZoneComparator());
        assertEquals(2, zones.get(0).getZoneNum());
        assertEquals(2, presetZones.get(0).getZoneNum());
    }
}
