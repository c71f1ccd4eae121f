package unnamed;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class CollectionMap<K, V> extends ArrayMap2<K, V> implements Map<K, V> {
    public CollectionMap() {
    }

    public CollectionMap(int capacity) {
        super(capacity);
    }

    public CollectionMap(ArrayMap2 map) {
        super(map);
    }

    public boolean containsAll(Collection<?> collection) {
        return MapCollections.containsAll(this, collection);
    }

    public void putAll(Map<? extends K, ? extends V> map) {
        this.ensureCapacity(this.size + map.size());
        for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    public Set<Entry<K, V>> entrySet() {
        return getCollections().getEntrySet();
    }

    public Set<K> keySet() {
        return getCollections().getKeySet();
    }

    public Collection<V> values() {
        return getCollections().getValues();
    }

    MapCollections<K, V> collections;

    private MapCollections<K, V> getCollections() {
        if (this.collections == null) {
            this.collections = new MapCollections<K, V>() {
                @Override
                protected int getSize() {
                    return CollectionMap.this.size;
                }

                @Override
                protected Object getEntry(int i, int i2) {
                    return CollectionMap.this.array[(i << 1) + i2];
                }

                @Override
                protected int indexOfKey(Object o) {
                    return CollectionMap.this.indexOfKey(o);
                }

                @Override
                protected int indexOfValue(Object o) {
                    return CollectionMap.this.indexOfValue(o);
                }

                @Override
                protected Map<K, V> getMap() {
                    return CollectionMap.this;
                }

                @Override
                protected void putEntry(K k, V v) {
                    CollectionMap.this.put(k, v);
                }

                @Override
                protected V setValue(int i, V v) {
                    return CollectionMap.this.setValueAt(i, v);
                }

                @Override
                protected void removeEntry(int i) {
                    CollectionMap.this.removeAt(i);
                }

                @Override
                protected void clearEntries() {
                    CollectionMap.this.clear();
                }
            };
        }
        return this.collections;
    }
}
