/*
 * A Map that keeps its entries in two parallel arrays sorted by key hash, instead of in hash
 * buckets. Lookups binary-search the hashes and then scan the run of equal hashes with equals. put
 * inserts by shifting the tail up, and removeAt shifts it down and may shrink the arrays. Arrays
 * of capacity 4 and 8 are recycled through two static free lists that all instances share. The Map
 * views come from KeyValueCollections, whose callbacks run this class's own methods.
 */
package com.baidu.tvshield.x37.trash.net;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Map with hashes kept sorted in mHashes, and key i stored at mArray[2i] with its value at
 * mArray[2i+1]. Instance methods take no lock. Only the static caches are guarded, by locking on
 * the ArrayMap class.
 */
public class ArrayMap<K,V> implements Map<K,V> {
    /**
     * Free list of recycled 4-entry arrays. Slot 0 of each cached Object[] links to the next
     * cached one, and slot 1 holds its hash array. The twice cache does the same for 8-entry
     * arrays.
     */
    static Object[] baseCache;
    /**
     * Count of arrays in the base free list, which freeArrays caps at 10.
     */
    static int baseCacheSize;
    /**
     * Head of the free list for capacity 8, linked the same way.
     */
    static Object[] twiceBaseCache;
    static int twiceBaseCacheSize;
    /**
     * Its length is the capacity. Only the first mSize entries count, and they stay sorted so
     * binary search works.
     */
    int[] mHashes;
    /**
     * Always twice the length of mHashes.
     */
    Object[] mArray;
    int mSize;

    /**
     * Colliding keys sit next to each other in no set order, so both neighbours of the found hash
     * are scanned. A negative search result is passed through as is. On a miss inside a run, it
     * returns ~k, where k is the end of that run. Example: hashes [3,5,5,9] and an unmatched key
     * with hash 5 give ~3 = -4.
     */
    int indexOfKeyHash(Object key, int hash) {
        // i is the entry count, and the search below covers only the first i hashes.
        final int i = this.mSize;
        if (i == 0) {
            return -1;
        }
        // put reads any negative result as ~insertionPoint, so a miss must come back in that form.
        int j = ArrayUtils.binarySearch(this.mHashes, i, hash);
        if (j < 0) {
            return j;
        }
        // The found slot is tested first, since the binary search can land anywhere inside a run
        // of equal hashes.
        if (key.equals(this.mArray[(j << 1)])) {
            return j;
        }
        int k;
        // The forward scan leaves k just past the run, so a new key is inserted after all keys
        // with its hash.
        for (k = j + 1; k < i && this.mHashes[k] == hash; k++) {
            if (key.equals(this.mArray[(k << 1)])) {
                return k;
            }
        }
        // Then scans the part of the run before the found slot.
        for (j = j - 1; j >= 0 && this.mHashes[j] == hash; j--) {
            if (key.equals(this.mArray[(j << 1)])) {
                return j;
            }
        }
        return ~k;
    }

    /**
     * Same search for the null key, which is always stored with hash 0.
     */
    int indexOfNull() {
        // Keys compare by ==. Non-null keys whose hashCode is 0 share the same run, so the scans
        // step past them.
        final int i = this.mSize;
        if (i == 0) {
            return -1;
        }
        int j = ArrayUtils.binarySearch(this.mHashes, i, 0);
        if (j < 0) {
            return j;
        }
        // An equal hash alone is not enough, because the slot itself must hold null.
        if (null == this.mArray[(j << 1)]) {
            return j;
        }
        int k;
        for (k = j + 1; k < i && this.mHashes[k] == 0; k++) {
            if (null == this.mArray[(k << 1)]) {
                return k;
            }
        }
        for (j = j - 1; j >= 0 && this.mHashes[j] == 0; j--) {
            if (null == this.mArray[(j << 1)]) {
                return j;
            }
        }
        return ~k;
    }

    /**
     * The shared empty arrays have length 0, so the first put grows to 4.
     */
    public ArrayMap() {
        mHashes = ArrayUtils.EMPTY_INTS;
        mArray = ArrayUtils.EMPTY_OBJECTS;
        mSize = 0;
    }


    /**
     * Sizes 4 and 8 reuse a cached pair when one is available. Slots 0 and 1 are cleared before
     * use because they held the links. Other sizes always get new arrays, with mArray twice the
     * hash length.
     */
    private void allocArrays(int size) {
        if (8 == size) {
            synchronized (ArrayMap.class) {
                if (twiceBaseCache != null) {
                    // Pops the head: this array becomes mArray, and the next cached array becomes
                    // the head.
                    Object[] array = twiceBaseCache;
                    this.mArray = array;
                    twiceBaseCache = (Object[]) array[0];
                    // The hash array travelled in slot 1 and has length 8 here, since only
                    // length-8 hash arrays enter this list.
                    this.mHashes = ((int[]) array[1]);
                    array[0] = array[1] = null;
                    ArrayMap.twiceBaseCacheSize -= 1;
                    return;
                }
            }
        } else if (4 == size) {
            synchronized (ArrayMap.class) {
                if (baseCache != null) {
                    Object[] array = baseCache;
                    this.mArray = array;
                    baseCache = (Object[]) array[0];
                    // Same pop for the capacity-4 list.
                    this.mHashes = ((int[]) array[1]);
                    array[0] = array[1] = null;
                    ArrayMap.baseCacheSize -= 1;
                    return;
                }
            }
        }
        // Also reached when the matching list is empty.
        mHashes = new int[size];
        mArray = new Object[size << 1];
    }

    /**
     * Only arrays of hash length 4 or 8 are cached, and at most 10 of each. size must be the
     * number of used entries, because only slots 2 to 2*size-1 are cleared and later slots are
     * expected to be null already. Callers must not use the arrays after this call.
     */
    private static void freeArrays(int[] hashes, Object[] array, int size) {
        if (hashes.length == 8) {
            synchronized (ArrayMap.class) {
                if (ArrayMap.twiceBaseCacheSize < 10) {
                    // Pushes onto the list: the old head goes into slot 0 and the hash array into
                    // slot 1, overwriting the first key and value.
                    array[0] = twiceBaseCache;
                    array[1] = hashes;
                    for (int i = (size << 1) - 1; i >= 2; i--) {
                        array[i] = null;
                    }
                    twiceBaseCache = array;
                    ArrayMap.twiceBaseCacheSize += 1;
                }
                // When the list is full, the arrays are left for the garbage collector.
                return;
            }
        }

        if (hashes.length == 4) {
            synchronized (ArrayMap.class) {
                // Same push for capacity 4.
                if (ArrayMap.baseCacheSize < 10) {
                    array[0] = baseCache;
                    array[1] = hashes;
                    int i = (size << 1) - 1;
                    while (i >= 2) {
                        array[i] = null;
                        i--;
                    }
                    baseCache = array;
                    ArrayMap.baseCacheSize += 1;
                }
            }
        }
    }


    public void clear() {
        // An empty map is skipped, so the shared empty arrays never enter freeArrays.
        if (this.mSize != 0) {
            // Freed before the fields are reset, because freeArrays needs the old arrays and size.
            freeArrays(this.mHashes, this.mArray, this.mSize);
            this.mHashes = ArrayUtils.EMPTY_INTS;
            this.mArray = ArrayUtils.EMPTY_OBJECTS;
            this.mSize = 0;
        }
    }

    /**
     * Grows to exactly minimumCapacity entries. The old arrays are copied, then handed to the cache.
     */
    public void ensureCapacity(int minimumCapacity) {
        if (this.mHashes.length < minimumCapacity) {
            int[] oldHashes = this.mHashes;
            Object[] oldArray = this.mArray;
            // allocArrays replaces both fields, so the old arrays are kept in locals for the copy.
            allocArrays(minimumCapacity);
            if (this.mSize > 0) {
                // Example: 3 entries growing to capacity 10 copy 3 hashes and 6 slots.
                System.arraycopy(oldHashes, 0, this.mHashes, 0, this.mSize);
                System.arraycopy(oldArray, 0, this.mArray, 0, this.mSize << 1);
            }
            // mSize is passed so that only the copied slots are cleared. The arrays enter a free
            // list only if their length is 4 or 8.
            freeArrays(oldHashes, oldArray, this.mSize);
        }
    }

    public boolean containsKey(Object key) {
        return this.indexOf(key) >= 0;
    }

    public int indexOf(Object key) {
        if (key == null) {
            // Negative on a miss, as the hash search returns.
            return indexOfNull();
        }
        return indexOfKeyHash(key, key.hashCode());
    }

    /**
     * Linear scan. Returns the entry index, which is half the slot index.
     */
    int indexOfValue(Object value) {
        // i is the number of used slots, and odd slots hold values. Example: a match at slot 5
        // gives entry 2.
        int i = this.mSize * 2;
        Object[] array = this.mArray;
        if (value == null) {
            // A null value matches by ==, and other values match by equals on the argument.
            for (int j = 1; j < i; j += 2) {
                if (array[j] == null) {
                    return j >> 1;
                }
            }
        } else {
            for (int j = 1; j < i; j += 2) {
                if (value.equals(array[j])) {
                    return j >> 1;
                }
            }
        }
        return -1;
    }

    public boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    public V get(Object key) {
        int i = indexOf(key);
        // Gives null both for a missing key and for a key mapped to null. Use containsKey to tell
        // them apart.
        return (V) (i >= 0 ? this.mArray[((i << 1) + 1)] : null);
    }

    /**
     * index must be below size(). There is no bounds check against mSize.
     */
    public K keyAt(int index) {
        return (K) this.mArray[(index << 1)];
    }

    public V valueAt(int index) {
        return (V) this.mArray[((index << 1) + 1)];
    }

    /**
     * Returns the replaced value. The key and the order stay unchanged, so no re-sorting is
     * needed.
     */
    public V setValueAt(int index, V value) {
        int i = (index << 1) + 1;
        Object old = this.mArray[i];
        this.mArray[i] = value;
        return (V) old;
    }

    public boolean isEmpty() {
        return this.mSize <= 0;
    }

    public V put(K key, V value) {
        int j;
        int k;
        if (key == null) {
            j = indexOfNull();
            // The null key is stored with hash 0, which matches indexOfNull.
            k = 0;
        } else {
            k = key.hashCode();
            j = indexOfKeyHash(key, k);
        }

        if (j >= 0) {
            // An existing key keeps its slot. Only the value changes, and mSize stays the same.
            int valueIndex = (j << 1) + 1;
            V old = (V) this.mArray[valueIndex];
            this.mArray[valueIndex] = value;
            return old;
        }
        // Decodes the insertion point returned by the failed search.
        j = ~j;

        // Capacity grows from 0-3 entries to 4, from 4-7 to 8, and otherwise by half. Example: 8
        // goes to 12 and 12 goes to 18.
        if (this.mSize >= this.mHashes.length) {
            int newSize = 4;
            if (this.mSize >= 8) {
                newSize = this.mSize + (this.mSize >> 1);
            } else if (this.mSize >= 4) {
                newSize = 8;
            }
            int[] oldHashes = this.mHashes;
            Object[] oldArray = this.mArray;
            allocArrays(newSize);
            // Skipped when growing from the shared empty arrays, which hold nothing to copy.
            if (this.mHashes.length > 0) {
                // Copying the whole old lengths is exact here, because growth only happens when
                // mSize equals the old capacity.
                System.arraycopy(oldHashes, 0, this.mHashes, 0, oldHashes.length);
                System.arraycopy(oldArray, 0, this.mArray, 0, oldArray.length);
            }
            // The old arrays are recycled only after their contents have been copied out.
            freeArrays(oldHashes, oldArray, this.mSize);
        }

        // Shifting the tail up by one keeps mHashes sorted for the binary search.
        if (j < this.mSize) {
            // Example: inserting at 1 with mSize 3 moves hashes 1 and 2 to 2 and 3, and slots 2 to
            // 5 to slots 4 to 7.
            System.arraycopy(this.mHashes, j, this.mHashes, j + 1, this.mSize - j);
            System.arraycopy(this.mArray, j << 1, this.mArray, j + 1 << 1, this.mSize - j << 1);
        }
        this.mHashes[j] = k;
        this.mArray[(j << 1)] = key;
        this.mArray[((j << 1) + 1)] = value;
        this.mSize += 1;
        // null for a new key, the same as for a key that mapped to null.
        return null;
    }

    public V remove(Object key) {
        int i = indexOf(key);
        if (i >= 0) {
            return removeAt(i);
        }
        // A missing key gives null, as does a key mapped to null.
        return null;
    }

    /**
     * Removing the only entry releases the arrays. When capacity is over 8 and size is below a
     * third of it, the arrays shrink to 8, or to 1.5x size when size is over 8. Example: capacity
     * 27 with 8 entries shrinks to 8. The old arrays there are longer than 8, so the cache would
     * never take them.
     */
    public V removeAt(int index) {
        int i = index << 1;
        // The value is read before any array changes, because the shifts below overwrite its slot.
        Object old = this.mArray[(i + 1)];
        if (this.mSize <= 1) {
            // mSize is passed so the cleared slots match the ones in use.
            freeArrays(this.mHashes, this.mArray, this.mSize);
            this.mHashes = ArrayUtils.EMPTY_INTS;
            this.mArray = ArrayUtils.EMPTY_OBJECTS;
            this.mSize = 0;
        } else {
            if (this.mHashes.length > 8 && this.mSize < this.mHashes.length / 3) {
                int newSize = 8;
                if (this.mSize > 8) {
                    newSize = this.mSize + (this.mSize >> 1);
                }
                int[] oldHashes = this.mHashes;
                Object[] oldArray = this.mArray;
                allocArrays(newSize);
                // mSize now counts the entries left after removal, and the tail copy length below
                // relies on that.
                this.mSize -= 1;
                // Entries before index are copied unchanged.
                if (index > 0) {
                    System.arraycopy(oldHashes, 0, this.mHashes, 0, index);
                    System.arraycopy(oldArray, 0, this.mArray, 0, i);
                }
                if (index < this.mSize) {
                    // Entries after index move down by one, closing the gap.
                    System.arraycopy(oldHashes, index + 1, this.mHashes, index, this.mSize - index);
                    System.arraycopy(oldArray, i + 2, this.mArray, i, this.mSize - index << 1);
                }
            } else {
                this.mSize -= 1;
                if (index < this.mSize) {
                    // In place, the tail moves down one entry over the removed one.
                    System.arraycopy(this.mHashes, index + 1, this.mHashes, index, this.mSize - index);
                    System.arraycopy(this.mArray, i + 2, this.mArray, i, this.mSize - index << 1);
                }
                // Clears the vacated last pair so removed objects are not kept reachable.
                this.mArray[(this.mSize << 1)] = null;
                this.mArray[((this.mSize << 1) + 1)] = null;
            }
        }
        return (V) old;
    }

    public int size() {
        return this.mSize;
    }

    /**
     * Compares only against java.util.Map, of which this map is one. A null value matches only if the other map contains the
     * key. NullPointerException or ClassCastException from the other map counts as unequal.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if ((object instanceof Map)) {
            Map map = (Map) object;
            // Maps of different sizes can never be equal, so no entry is read.
            if (size() != map.size()) {
                return false;
            }
            try {
                for (int i = 0; ; i++) {
                    if (i >= this.mSize) {
                        break;
                    }
                    K key = this.keyAt(i);
                    V value = valueAt(i);
                    // get alone cannot tell a missing key from a null value, hence the containsKey
                    // check below.
                    Object otherValue = map.get(key);
                    if (value == null) {
                        if (otherValue != null) {
                            return false;
                        }
                        if (!map.containsKey(key)) {
                            return false;
                        }
                    } else if (!value.equals(otherValue)) {
                        return false;
                    }
                }
                return true;
            } catch (NullPointerException e) {
                return false;
            } catch (ClassCastException e) {
                return false;
            }


        }
        return false;
    }

    /**
     * Sums key hash XOR value hash over the entries, with a null key or value counting as 0, which
     * is the sum java.util.Map defines.
     */
    @Override
    public int hashCode() {
        int[] hashes = this.mHashes;
        Object[] array = this.mArray;
        int hashCode = 0;
        // j walks the value slots 1, 3, 5 and so on, in step with entry i.
        for (int i = 0, j = 1, nSize = this.mSize; i < nSize; j += 2, i++) {
            Object valueObj = array[j];
            // The stored hash is used instead of calling key.hashCode again. The null key's stored
            // 0 is what the sum needs.
            int hash = hashes[i];
            hashCode += hash ^ (valueObj == null ? 0 : valueObj.hashCode());
        }
        return hashCode;
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            return "{}";
        }
        // Sized for about 28 characters per entry. A key or value that is this map prints as
        // "(this Map)" instead of recursing.
        StringBuilder buffer = new StringBuilder(this.mSize * 28);
        buffer.append('{');
        for (int i = 0; ; i++) {
            if (i >= this.mSize) {
                break;
            }
            if (i > 0) {
                buffer.append(", ");
            }
            K key = this.keyAt(i);
            if (key != this) {
                buffer.append(key);
            } else {
                buffer.append("(this Map)");
            }
            buffer.append('=');
            V value = this.valueAt(i);
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

    /**
     * Created on the first use of a view and reused by every later view call.
     */
    KeyValueCollections<K, V> mCollections;

    /**
     * The Map views, backed by the arrays above through KeyValueCollections.
     */
    private KeyValueCollections<K, V> getCollection() {
        if (mCollections == null) {
            mCollections = new KeyValueCollections<K, V>() {
                protected int colGetSize() {
                    return mSize;
                }

                protected int colIndexOfKey(Object key) {
                    return indexOf(key);
                }

                // offset 0 gives the key of entry index, and offset 1 gives its value.
                protected Object colGetEntry(int index, int offset) {
                    return mArray[(index << 1) + offset];
                }

                protected V colSetValue(int index, V value) {
                    return setValueAt(index, value);
                }

                protected void colRemoveAt(int index) {
                    removeAt(index);
                }

                protected void colPut(K key, V value) {
                    put(key, value);
                }

                protected int colIndexOfValue(Object value) {
                    return indexOfValue(value);
                }

                protected Map<K, V> colGetMap() {
                    return ArrayMap.this;
                }

                protected void colClear() {
                    clear();
                }
            };
        }
        return mCollections;
    }

    public void putAll(Map<? extends K, ? extends V> map) {
        // Grows to the exact sum first, which overestimates when keys repeat. That size is rarely
        // 4 or 8, so the cache is seldom used.
        ensureCapacity(mSize + map.size());
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return getCollection().getEntrySet();
    }

    public Set<K> keySet() {
        return getCollection().getKeySet();
    }

    public Collection<V> values() {
        return getCollection().getValues();
    }
}
