/*
 * Maps long keys to objects using two parallel arrays kept sorted by key, so lookups are binary
 * searches bounded by mSize. Removal only marks a slot with the DELETED marker and sets mGarbage.
 * Compaction runs later in gc, triggered by size, index access or a full insert. put keeps the
 * sort order by shifting entries, while append is a fast path for keys larger than every stored
 * key.
 */
package unnamed;

public class LongObjectMap<E> implements Cloneable {
    /**
     * A shared marker object, so a stored null stays distinct from a removed entry.
     */
    private static final Object DELETED = new Object();
    private boolean mGarbage = false;

    private long[] mKeys;
    private Object[] mValues;
    private int mSize;

    /**
     * A capacity of 0 uses the shared empty arrays; the first insert then allocates new ones.
     */
    public LongObjectMap(int initialCapacity) {
        if (initialCapacity == 0) {
            mKeys = ArrayHelper.emptyLongArray;
            mValues = ArrayHelper.emptyObjectArray;
        } else {
            initialCapacity = ArrayHelper.idealLongCount(initialCapacity);
            mKeys = new long[initialCapacity];
            mValues = new Object[initialCapacity];
        }
    }

    public LongObjectMap() {
        this(10);
    }

    /**
     * The arrays are cloned but the values are not, so both maps share the same value objects.
     */
    public LongObjectMap<E> copy() {
        try {
            LongObjectMap<E> map = (LongObjectMap<E>) super.clone();
            map.mKeys = mKeys.clone();
            map.mValues = mValues.clone();
            return map;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public Object clone() {
        return copy();
    }

    public E get(long key) {
        return getOrDefault(key, null);
    }

    public E getOrDefault(long key, E valueIfKeyNotFound) {
        int i = ArrayHelper.binarySearchLongs(mKeys, mSize, key);

        // A DELETED slot still holds its key, so a found index must also be checked against the
        // marker.
        if (i < 0 || mValues[i] == DELETED) {
            return valueIfKeyNotFound;
        } else {
            return (E) mValues[i];
        }
    }

    public void delete(long key) {
        int i = ArrayHelper.binarySearchLongs(mKeys, mSize, key);

        if (i >= 0) {
            if (mValues[i] != DELETED) {
                mValues[i] = DELETED;
                mGarbage = true;
            }
        }
    }

    /**
     * index is a raw slot position; no gc runs first, unlike in keyAt and valueAt.
     */
    public void removeAt(int index) {
        if (mValues[index] != DELETED) {
            mValues[index] = DELETED;
            mGarbage = true;
        }
    }

    /**
     * Moves live entries down over deleted ones in order. Example: keys [1,3,4,8] with slots 1 and
     * 3 deleted become [1,4] and mSize 2. Slots past mSize may keep stale keys or markers, which
     * searches never reach.
     */
    private void gc() {
        int n = mSize;
        int o = 0;
        long[] keys = mKeys;
        Object[] values = mValues;

        for (int i = 0; i < n; i++) {
            Object val = values[i];

            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }

                o++;
            }
        }

        mGarbage = false;
        mSize = o;
    }

    public void put(long key, E value) {
        int i = ArrayHelper.binarySearchLongs(mKeys, mSize, key);

        if (i >= 0) {
            mValues[i] = value;
        } else {
            // A negative search result is the complement of the insertion point, so ~i recovers
            // it.
            i = ~i;

            // A deleted slot at the insertion point can be reused without shifting, and the sort
            // order still holds.
            if (i < mSize && mValues[i] == DELETED) {
                mKeys[i] = key;
                mValues[i] = value;
                return;
            }

            if (mGarbage && mSize >= mKeys.length) {
                gc();

                // Search again because indices may have changed.
                i = ~ArrayHelper.binarySearchLongs(mKeys, mSize, key);
            }

            if (mSize >= mKeys.length) {
                // New arrays of the size idealLongCount gives for mSize + 1 are allocated, and all
                // old slots are copied.
                int n = ArrayHelper.idealLongCount(mSize + 1);

                long[] nkeys = new long[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(mKeys, 0, nkeys, 0, mKeys.length);
                System.arraycopy(mValues, 0, nvalues, 0, mValues.length);

                mKeys = nkeys;
                mValues = nvalues;
            }

            // Shifts the tail right by one to open slot i. Example: keys [2,5,9] plus 7 gives i =
            // 2, moves 9 to index 3, and stores 7 at 2.
            if (mSize - i != 0) {
                System.arraycopy(mKeys, i, mKeys, i + 1, mSize - i);
                System.arraycopy(mValues, i, mValues, i + 1, mSize - i);
            }

            mKeys[i] = key;
            mValues[i] = value;
            mSize++;
        }
    }

    public int size() {
        if (mGarbage) {
            gc();
        }

        return mSize;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public long keyAt(int index) {
        if (mGarbage) {
            gc();
        }

        return mKeys[index];
    }

    public E valueAt(int index) {
        if (mGarbage) {
            gc();
        }

        return (E) mValues[index];
    }

    public int indexOfKey(long key) {
        if (mGarbage) {
            gc();
        }

        return ArrayHelper.binarySearchLongs(mKeys, mSize, key);
    }

    /**
     * Only the values are nulled so they can be released; the keys and the array capacity are
     * kept.
     */
    public void clear() {
        int n = mSize;
        Object[] values = mValues;

        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        mSize = 0;
        mGarbage = false;
    }

    public void append(long key, E value) {
        // A key not larger than the last one would break the sort order, so it goes through put
        // instead.
        if (mSize != 0 && key <= mKeys[mSize - 1]) {
            put(key, value);
            return;
        }

        if (mGarbage && mSize >= mKeys.length) {
            gc();
        }

        int pos = mSize;

        if (pos >= mKeys.length) {
            int n = ArrayHelper.idealLongCount(pos + 1);

            long[] nkeys = new long[n];
            Object[] nvalues = new Object[n];

            System.arraycopy(mKeys, 0, nkeys, 0, mKeys.length);
            System.arraycopy(mValues, 0, nvalues, 0, mValues.length);

            mKeys = nkeys;
            mValues = nvalues;
        }

        mKeys[pos] = key;
        mValues[pos] = value;
        mSize = pos + 1;
    }

    @Override
    public String toString() {
        // size() compacts first, so mSize and the indices used below count live entries only.
        if (size() <= 0) {
            return "{}";
        }

        StringBuilder buffer = new StringBuilder(mSize * 28);
        buffer.append('{');

        for (int i = 0; i < mSize; i++) {
            if (i > 0) {
                buffer.append(", ");
            }

            long key = keyAt(i);
            buffer.append(key);

            buffer.append('=');

            E value = valueAt(i);

            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }

        buffer.append('}');
        return buffer.toString();
    }
}
