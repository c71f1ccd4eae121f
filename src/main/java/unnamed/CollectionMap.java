/*
 * Adapts the androidx ArrayMap to java.util.Map, passing the collection views and containsAll
 * straight to the superclass and giving putAll its own loop.
 */
package unnamed;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import androidx.collection.SimpleArrayMap;

public class CollectionMap<K, V> extends androidx.collection.ArrayMap<K, V> implements Map<K, V> {
    public CollectionMap() {
    }

    public CollectionMap(int capacity) {
        super(capacity);
    }

    public CollectionMap(SimpleArrayMap map) {
        super(map);
    }

    public boolean containsAll(Collection<?> collection) {
        return super.containsAll(collection);
    }

    public void putAll(Map<? extends K, ? extends V> map) {
        // Grows the backing arrays once, for the case where no key of map is present yet, so the
        // loop below does not resize repeatedly; keys already present are simply overwritten.
        this.ensureCapacity(size() + map.size());
        for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    public Set<Entry<K, V>> entrySet() {
        return super.entrySet();
    }

    public Set<K> keySet() {
        return super.keySet();
    }

    public Collection<V> values() {
        return super.values();
    }
}
