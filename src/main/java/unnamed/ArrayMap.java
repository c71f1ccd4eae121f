/*
 * Implements Map on one flat Object array of alternating keys and values, in insertion order and
 * searched linearly with equals. Keys and values may not be null: put, putAll and an entry's
 * setValue throw NullPointerException, while lookups by null simply miss. put and remove allocate
 * a new array of exact size, so the array length is twice the entry count; isEmpty treats a null
 * or zero-length array as empty. keySet and values return unmodifiable copies, while entries from
 * entrySet read and write the map's array by index.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArrayMap<K, V> implements Map<K, V> {
    // Keys at even indices, each value directly after its key.
    private Object[] keysAndValues;
    
    /**
     * Scans even indices only, so a value equal to the key is never taken for it. The returned
     * index points at the key, and its value sits at index + 1.
     */
    private int indexOfKey(Object key) {
        if (this.isEmpty() || key == null) {
            return -1;
        }
        for (int i = 0; i < this.keysAndValues.length; i += 2) {
            if (key.equals(this.keysAndValues[i])) {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Scans odd indices only and returns the index of the first equal value.
     */
    private int indexOfValue(Object value) {
        if (this.isEmpty() || value == null) {
            return -1;
        }
        for (int i = 1; i < this.keysAndValues.length; i += 2) {
            if (value.equals(this.keysAndValues[i])) {
                return i;
            }
        }
        
        return -1;
    }

    /**
     * Halves the array length: six slots hold three entries.
     */
    @Override
    public int size() {
        return (this.keysAndValues == null) ? 0 : (this.keysAndValues.length >> 1);
    }

    @Override
    public boolean isEmpty() {
        return this.keysAndValues == null || this.keysAndValues.length == 0;
    }

    @Override
    public boolean containsKey(Object key) {
        return this.indexOfKey(key) >= 0;
    }

    @Override
    public boolean containsValue(Object value) {
        return this.indexOfValue(value) >= 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V get(Object key) {
        final int indexOfKey = this.indexOfKey(key);
        return (indexOfKey < 0) ? null : (V)this.keysAndValues[indexOfKey + 1];
    }

    /**
     * The first put creates a two-slot array. A new key copies the array into one two slots longer
     * and appends the pair. An existing key has its value replaced in place and the old value
     * returned. Example: {a=1} then put(b,2) gives [a,1,b,2], and put(a,3) then changes slot 1 and
     * returns 1.
     */
    @Override
    @SuppressWarnings("unchecked")
    public V put(K key, V value) {
        if (key != null && value != null) {
            if (this.keysAndValues == null) {
                this.keysAndValues = new Object[] { key, value };
                return null;
            }
            
            final int indexOfKey = this.indexOfKey(key);
            
            if (indexOfKey < 0) {
                Object[] newKeysAndValues;
                final int length = this.keysAndValues.length;
                newKeysAndValues = new Object[length + 2];
                System.arraycopy(this.keysAndValues, 0, newKeysAndValues, 0, length);
                newKeysAndValues[length] = key;
                newKeysAndValues[length + 1] = value;
                this.keysAndValues = newKeysAndValues;
                return null;
            }
            
            Object oldValue;
            final Object[] keysAndValues = this.keysAndValues;
            final int n = indexOfKey + 1;
            oldValue = keysAndValues[n];
            keysAndValues[n] = value;
            return (V)oldValue;
        }
        
        throw new NullPointerException("Key or value must not be null.");
    }

    /**
     * Builds an array two slots shorter by copying the slots before the key and then the slots
     * after its value. Example: removing b from [a,1,b,2,c,3] (key index 2) copies [a,1], then two
     * slots from index 4, giving [a,1,c,3]. Removing the only entry sets the array to null
     * instead.
     */
    @Override
    @SuppressWarnings("unchecked")
    public V remove(Object key) {
        final int indexOfKey = this.indexOfKey(key);
        if (indexOfKey < 0) {
            return null;
        }
        
        final Object[] keysAndValues = this.keysAndValues;
        final Object oldValue = keysAndValues[indexOfKey + 1];
        final int length = keysAndValues.length;
        int n;
        if (length == 2) {
            n = 0;
        }
        else {
            n = length - 2;
        }
        
        if (n == 0) {
            this.keysAndValues = null;
            return (V)oldValue;
        }
        
        final Object[] destination = new Object[n];
        System.arraycopy(keysAndValues, 0, destination, 0, indexOfKey);
        System.arraycopy(this.keysAndValues, indexOfKey + 2, destination, indexOfKey, length - indexOfKey - 2);
        this.keysAndValues = destination;
        return (V)oldValue;
    }

    /**
     * On an empty map the array is sized for the incoming entries and filled in their iteration
     * order. Otherwise the new array is sized as if every incoming key were new. Existing keys
     * have their value overwritten at the old index, new keys are appended, and the array is
     * trimmed to the slots used. Example: [a,1,b,2] plus {b=5, c=6} allocates eight slots, writes
     * 5 at index 3, appends c and 6 at 4 and 5, and trims to six.
     */
    @Override
    public final void putAll(final Map<? extends K, ? extends V> incomingMap) {
        int index = 0;
        if (this.keysAndValues == null || this.keysAndValues.length == 0) {
            this.keysAndValues = new Object[(incomingMap.size() << 1)];
            
            for (final Entry<? extends K, ? extends V> entry : incomingMap.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    this.keysAndValues[index++] = entry.getKey();
                    this.keysAndValues[index++] = entry.getValue();
                }
                else {
                    throw new NullPointerException("Key or value must not be null.");
                }
            }
        }
        else {
            int length = this.keysAndValues.length;
            final Object[] newKeysAndValues = new Object[length + (incomingMap.size() << 1)];
            System.arraycopy(this.keysAndValues, 0, newKeysAndValues, 0, length);
            
            for (final Entry<? extends K, ? extends V> entry2 : incomingMap.entrySet()) {
                if (entry2.getKey() != null && entry2.getValue() != null) {
                    final int indexOfKey = this.indexOfKey(entry2.getKey());
                    if (indexOfKey >= 0) {
                        newKeysAndValues[indexOfKey + 1] = entry2.getValue();
                    }
                    else {
                        newKeysAndValues[length++] = entry2.getKey();
                        newKeysAndValues[length++] = entry2.getValue();
                    }
                }
                else {
                    throw new NullPointerException("Key or value must not be null.");
                }
            }
            
            this.keysAndValues = ((length < newKeysAndValues.length) ? Arrays.copyOf(newKeysAndValues, length) : newKeysAndValues);
        }
    }

    @Override
    public void clear() {
        this.keysAndValues = null;
    }

    /**
     * Returns a copy that cannot be modified, so later changes to the map do not show in it.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Set<K> keySet() {
        if (this.isEmpty()) {
            return Collections.emptySet();
        }
        final Set<K> keys = new LinkedHashSet<K>();
        for (int i = 0; i < this.keysAndValues.length; i += 2) {
            keys.add((K)this.keysAndValues[i]);
        }
        
        return Collections.unmodifiableSet(keys);
    }

    /**
     * Copies values in entry order and keeps duplicates. An empty map gives an empty set, which
     * still satisfies the Collection return type.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<V> values() {
        if (this.isEmpty()) {
            return Collections.emptySet();
        }
        final List<V> values = new ArrayList<V>(this.keysAndValues.length >> 1);
        for (int i = 1; i < this.keysAndValues.length; i += 2) {
            values.add((V)this.keysAndValues[i]);
        }
        
        return Collections.unmodifiableList(values);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        if (this.isEmpty()) {
            return Collections.emptySet();
        }
        final Set<Entry<K, V>> entrySet = new LinkedHashSet<Entry<K, V>>();
        for (int i = 0; i < this.keysAndValues.length; i += 2) {
            entrySet.add(new IndexedEntry(i));
        }
        
        return Collections.unmodifiableSet(entrySet);
    }

    /**
     * Holds only the key's array index, so getKey, getValue and setValue act on whatever array the
     * map holds at each call, and setValue writes through to the map.
     */
    private class IndexedEntry implements Entry<K, V> {
        private final int index;

        IndexedEntry(final int index) {
            this.index = index;
        }

        @Override
        @SuppressWarnings("unchecked")
        public K getKey() {
            return (K)ArrayMap.this.keysAndValues[this.index];
        }

        @Override
        @SuppressWarnings("unchecked")
        public V getValue() {
            return (V)ArrayMap.this.keysAndValues[this.index + 1];
        }

        @Override
        public V setValue(final V value) {
            if (value == null) {
                throw new NullPointerException("Key or value must not be null.");
            }
            
            final V oldValue = this.getValue();
            ArrayMap.this.keysAndValues[this.index + 1] = value;
            return oldValue;
        }

        /**
         * Hashes the key alone. equals accepts only other entries of this class and compares both
         * key and value.
         */
        @Override
        public int hashCode() {
            return this.getKey().hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            return obj instanceof ArrayMap.IndexedEntry && this.getKey().equals(((ArrayMap.IndexedEntry)obj).getKey()) && this.getValue().equals(((ArrayMap.IndexedEntry)obj).getValue());
        }
    }
}
