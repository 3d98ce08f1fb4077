/*
 * Maps each key to an insertion-ordered list of distinct values, and creates the list on the key's
 * first put.
 */
package com.miterix.log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MultiValueMap<K, V> {
    private LinkedHashMap<K, ArrayList<V>> map = new LinkedHashMap();

    public ArrayList<V> get(K key) {
        return map.get(key);
    }

    public void put(K key, V value) {
        ArrayList<V> list = map.get(key);
        if (list == null) {
            list = new ArrayList();
            map.put(key, list);
        }

        // Duplicates are skipped, so putting (k, v) twice keeps one copy.
        if (!list.contains(value))
            list.add(value);
    }

    public void remove(V value) {
        // Removes the value from every key's list. Keys whose list becomes empty stay in the map,
        // so get then returns an empty list instead of null.
        for (Map.Entry< K,  ArrayList< V >> entry : map.entrySet()) {
            ArrayList<V> list = entry.getValue();
            if (list == null)
                continue;

            if (list.contains(value)) {
                list.remove(value);
            }
        }
    }

}
