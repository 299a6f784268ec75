/*
 * Stores scan results as two parallel lists, where the address at index i owns the RSSI list at
 * index i. Every key operation is a linear indexOf on the address list, and put and remove keep
 * both lists aligned by touching the same index in each. The views differ: keySet is a sorted
 * copy, entrySet an unordered set of immutable pairs, and values the live backing list.
 */
package melmefen.xktitan.util;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helper class for storing LE scanned device addresses and RSSI.
 */
public class DeviceRssiMap implements Map<String, List<Integer>> {
    /**
     * Kept in insertion order; new addresses are appended, and replaced ones keep their slot.
     */
    List<String> deviceAddress;
    List<List<Integer>> rssi;

    public DeviceRssiMap() {
        deviceAddress = new ArrayList<>();
        rssi = new ArrayList<>();
    }


    @Override
    public void clear() {
        deviceAddress.clear();
        rssi.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        return deviceAddress.contains(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return rssi.contains(value);
    }

    /**
     * Walks the addresses with a counter so each key is paired with the RSSI list at the same
     * position.
     */
    @Override
    public Set<Map.Entry<String, List<Integer>>> entrySet() {
        if (deviceAddress.size() == 0)
            return new HashSet<>();

        Set<Map.Entry<String, List<Integer>>> entrySet = new HashSet<>();

        int cnt = 0;
        for (String s : deviceAddress) {
            entrySet.add(Maps.immutableEntry(s, rssi.get(cnt)));
            cnt++;
        }

        return entrySet;
    }

    @Override
    public List<Integer> get(Object key) {
        int index = deviceAddress.indexOf(key);
        return index == -1 ? null : rssi.get(index);
    }

    @Override
    public boolean isEmpty() {
        return deviceAddress.size() == 0;
    }

    @Override
    public Set<String> keySet() {

        return new TreeSet<>(deviceAddress);
    }

    /**
     * An existing address keeps its position and gets the new list, and the call returns a copy of
     * the old one; a new address is appended and the call returns null.
     */
    @Override
    public List<Integer> put(String key, List<Integer> value) {
        int index;
        List<Integer> result = null;
        if ((index = deviceAddress.indexOf(key)) != -1) {
            result = new ArrayList<>(rssi.get(index));
            rssi.set(index, value);
        } else {
            deviceAddress.add(key);
            rssi.add(value);
        }
        return result;
    }

    @Override
    public void putAll(Map<? extends String, ? extends List<Integer>> map) {

    }

    @Override
    public List<Integer> remove(Object key) {
        List<Integer> result = null;
        int index = deviceAddress.indexOf(key);
        if (index == -1)
            return null;

        result = new ArrayList<>(rssi.get(index));

        deviceAddress.remove(index);
        rssi.remove(index);
        return result;
    }

    @Override
    public int size() {
        return deviceAddress.size();
    }

    /**
     * Returned without copying, so changes made through it reach the map directly.
     */
    @Override
    public Collection<List<Integer>> values() {
        return rssi;
    }
}
