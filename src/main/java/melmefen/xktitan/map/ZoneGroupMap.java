/*
 * Stores string keys with lists of Zone values as a map backed by two parallel lists, where the
 * key at position i belongs to the value at position i. Lookups scan the key list with indexOf, so
 * their cost grows with size. Keys keep insertion order, which the int-index accessors rely on.
 */
package melmefen.xktitan.map;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import melmefen.xktitan.helper.Zone;

public
class ZoneGroupMap implements Map<String, List<Zone>> {

    /**
     * Every mutation adds or removes at the same index in both lists; if that pairing broke, keys
     * would point at the wrong zone lists.
     */
    List<String> deviceAddressList = new ArrayList<>(); // Keys
    List<List<Zone>> groupMarkers = new ArrayList<>(); // Values

    @Override
    public void clear() {
        deviceAddressList.clear();
        groupMarkers.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        return deviceAddressList.contains(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return groupMarkers.contains(value);
    }

    @Override
    public Set<Entry<String, List<Zone>>> entrySet() {
        Set<Entry<String, List<Zone>>> set = null;

        if (deviceAddressList.size() == 0)
            return new HashSet<>();

        // A counter walks the values alongside the keys, pairing each key with the list at its own
        // index. Guava's immutable entries reject setValue, so the set cannot change this map.
        set = new HashSet<>();
        int cnt = 0;
        for (String address : deviceAddressList) {
            set.add(Maps.immutableEntry(address, groupMarkers.get(cnt)));
            cnt++;
        }

        return set;
    }

    @Override
    public List<Zone> get(Object key) {
        // indexOf compares with equals, so an absent or non-String key gives -1 and the method
        // returns null.
        int index = deviceAddressList.indexOf(key);
        return index == -1 ? null : groupMarkers.get(index);
    }

    public List<Zone> get(int index) {
        return groupMarkers.get(index);
    }

    @Override
    public boolean isEmpty() {
        return (deviceAddressList.size() == 0);
    }

    @Override
    public Set<String> keySet() {
        // Returns a sorted copy, so its order can differ from the insertion order used by get(int)
        // and remove(int).
        return new TreeSet(deviceAddressList);
    }

    @Override
    public List<Zone> put(String key, List<Zone> value) {
        // For a key already present, the old list is copied and returned and the new one takes its
        // index. For example, with keys [a, b], putting b replaces index 1 and the keys stay [a,
        // b]. A new key is appended at the end and null is returned.
        int i = deviceAddressList.indexOf(key);

        if (i != -1) {
            ArrayList<Zone> zones = new ArrayList<>(groupMarkers.get(i));

            groupMarkers.set(i, value);
            return zones;
        } else {
            deviceAddressList.add(key);
            groupMarkers.add(value);
            return null;
        }
    }

    @Override
    public void putAll(Map<? extends String, ? extends List<Zone>> map) {
        // no-op
    }

    @Override
    public List<Zone> remove(Object key) {
        if (deviceAddressList.size() == 0)
            return null;

        int i = deviceAddressList.indexOf(key);
        if (i != -1) {
            ArrayList<Zone> zones = new ArrayList<>(groupMarkers.get(i));

            deviceAddressList.remove(i);
            groupMarkers.remove(i);
            return zones;
        } else
            return null;
    }

    public List<Zone> remove (int index) {
        deviceAddressList.remove(index);
        groupMarkers.remove(index);

        return null;
    }

    @Override
    public int size() {
        return deviceAddressList.size();
    }

    @Override
    public Collection<List<Zone>> values() {
        // Returns the backing value list itself rather than a copy, so edits through it change
        // this map's values directly.
        return groupMarkers;
    }
}
