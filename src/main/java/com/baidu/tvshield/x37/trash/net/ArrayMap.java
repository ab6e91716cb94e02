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
    static int baseCacheSize;
    static Object[] twiceBaseCache;
    static int twiceBaseCacheSize;
    int[] mHashes;
    Object[] mArray;
    int mSize;

    /**
     * Colliding keys sit next to each other in no set order, so both neighbours of the found hash
     * are scanned. A negative search result is passed through as is. On a miss inside a run, it
     * returns ~k, where k is the end of that run. Example: hashes [3,5,5,9] and an unmatched key
     * with hash 5 give ~3 = -4.
     */
    int indexOfKeyHash(Object paramObject, int paramInt) {
        final int i = this.mSize;
        if (i == 0) {
            return -1;
        }
        int j = ArrayUtils.binarySearch(this.mHashes, i, paramInt);
        if (j < 0) {
            return j;
        }
        if (paramObject.equals(this.mArray[(j << 1)])) {
            return j;
        }
        int k;
        for (k = j + 1; k < i && this.mHashes[k] == paramInt; k++) {
            if (paramObject.equals(this.mArray[(k << 1)])) {
                return k;
            }
        }
        for (j = j - 1; j >= 0 && this.mHashes[j] == paramInt; j--) {
            if (paramObject.equals(this.mArray[(j << 1)])) {
                return j;
            }
        }
        return k ^0xFFFFFFFF;
    }

    /**
     * Same search for the null key, which is always stored with hash 0.
     */
    int indexOfNull() {
        final int i = this.mSize;
        if (i == 0) {
            return -1;
        }
        int j = ArrayUtils.binarySearch(this.mHashes, i, 0);
        if (j < 0) {
            return j;
        }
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
        return k ^0xFFFFFFFF;
    }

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
    private void allocArrays(int paramInt) {
        if (8 == paramInt) {
            synchronized (ArrayMap.class) {
                if (twiceBaseCache != null) {
                    Object[] array = twiceBaseCache;
                    this.mArray = array;
                    twiceBaseCache = (Object[]) array[0];
                    this.mHashes = ((int[]) array[1]);
                    array[0] = array[1] = null;
                    ArrayMap.twiceBaseCacheSize -= 1;
                    return;
                }
            }
        } else if (4 == paramInt) {
            synchronized (ArrayMap.class) {
                if (baseCache != null) {
                    Object[] array = baseCache;
                    this.mArray = array;
                    baseCache = (Object[]) array[0];
                    this.mHashes = ((int[]) array[1]);
                    array[0] = array[1] = null;
                    ArrayMap.baseCacheSize -= 1;
                    return;
                }
            }
        }
        mHashes = new int[paramInt];
        mArray = new Object[paramInt << 1];
    }

    /**
     * Only arrays of hash length 4 or 8 are cached, and at most 10 of each. paramInt must be the
     * number of used entries, because only slots 2 to 2*paramInt-1 are cleared and later slots are
     * expected to be null already. Callers must not use the arrays after this call.
     */
    private static void freeArrays(int[] paramArrayOfInt, Object[] paramArrayOfObject, int paramInt) {
        if (paramArrayOfInt.length == 8) {
            synchronized (ArrayMap.class) {
                if (ArrayMap.twiceBaseCacheSize < 10) {
                    paramArrayOfObject[0] = twiceBaseCache;
                    paramArrayOfObject[1] = paramArrayOfInt;
                    for (int i = (paramInt << 1) - 1; i >= 2; i--) {
                        paramArrayOfObject[i] = null;
                    }
                    twiceBaseCache = paramArrayOfObject;
                    ArrayMap.twiceBaseCacheSize += 1;
                }
                return;
            }
        }

        if (paramArrayOfInt.length == 4) {
            synchronized (ArrayMap.class) {
                if (ArrayMap.baseCacheSize < 10) {
                    paramArrayOfObject[0] = baseCache;
                    paramArrayOfObject[1] = paramArrayOfInt;
                    int i = (paramInt << 1) - 1;
                    while (i >= 2) {
                        paramArrayOfObject[i] = null;
                        i--;
                    }
                    baseCache = paramArrayOfObject;
                    ArrayMap.baseCacheSize += 1;
                }
            }
        }
    }


    public void clear() {
        if (this.mSize != 0) {
            freeArrays(this.mHashes, this.mArray, this.mSize);
            this.mHashes = ArrayUtils.EMPTY_INTS;
            this.mArray = ArrayUtils.EMPTY_OBJECTS;
            this.mSize = 0;
        }
    }

    /**
     * Grows to exactly paramInt entries. The old arrays are copied, then handed to the cache.
     */
    public void ensureCapacity(int paramInt) {
        if (this.mHashes.length < paramInt) {
            int[] arrayOfInt = this.mHashes;
            Object[] arrayOfObject = this.mArray;
            allocArrays(paramInt);
            if (this.mSize > 0) {
                System.arraycopy(arrayOfInt, 0, this.mHashes, 0, this.mSize);
                System.arraycopy(arrayOfObject, 0, this.mArray, 0, this.mSize << 1);
            }
            freeArrays(arrayOfInt, arrayOfObject, this.mSize);
        }
    }

    public boolean containsKey(Object paramObject) {
        return this.indexOf(paramObject) >= 0;
    }

    public int indexOf(Object paramObject) {
        if (paramObject == null) {
            return indexOfNull();
        }
        return indexOfKeyHash(paramObject, paramObject.hashCode());
    }

    /**
     * Linear scan. Returns the entry index, which is half the slot index.
     */
    int indexOfValue(Object paramObject) {
        int i = this.mSize * 2;
        Object[] arrayOfObject = this.mArray;
        if (paramObject == null) {
            for (int j = 1; j < i; j += 2) {
                if (arrayOfObject[j] == null) {
                    return j >> 1;
                }
            }
        } else {
            for (int j = 1; j < i; j += 2) {
                if (paramObject.equals(arrayOfObject[j])) {
                    return j >> 1;
                }
            }
        }
        return -1;
    }

    public boolean containsValue(Object paramObject) {
        return indexOfValue(paramObject) >= 0;
    }

    public V get(Object paramObject) {
        int i = indexOf(paramObject);
        // Gives null both for a missing key and for a key mapped to null. Use containsKey to tell
        // them apart.
        return (V) (i >= 0 ? this.mArray[((i << 1) + 1)] : null);
    }

    public K keyAt(int paramInt) {
        return (K) this.mArray[(paramInt << 1)];
    }

    public V valueAt(int paramInt) {
        return (V) this.mArray[((paramInt << 1) + 1)];
    }

    public V setValueAt(int paramInt, V paramV) {
        int i = (paramInt << 1) + 1;
        Object localObject = this.mArray[i];
        this.mArray[i] = paramV;
        return (V) localObject;
    }

    public boolean isEmpty() {
        return this.mSize <= 0;
    }

    public V put(K paramK, V paramV) {
        int j;
        int k;
        if (paramK == null) {
            j = indexOfNull();
            k = 0;
        } else {
            k = paramK.hashCode();
            j = indexOfKeyHash(paramK, k);
        }

        if (j >= 0) {
            int paramK1 = (j << 1) + 1;
            V paramK2 = (V) this.mArray[paramK1];
            this.mArray[paramK1] = paramV;
            return paramK2;
        }
        // Decodes the insertion point returned by the failed search.
        j ^= 0xFFFFFFFF;

        // Capacity grows from 0-3 entries to 4, from 4-7 to 8, and otherwise by half. Example: 8
        // goes to 12 and 12 goes to 18.
        if (this.mSize >= this.mHashes.length) {
            int m = 4;
            if (this.mSize >= 8) {
                m = this.mSize + (this.mSize >> 1);
            } else if (this.mSize >= 4) {
                m = 8;
            }
            int[] arrayTheCur = this.mHashes;
            Object[] curArray = this.mArray;
            allocArrays(m);
            if (this.mHashes.length > 0) {
                System.arraycopy(arrayTheCur, 0, this.mHashes, 0, arrayTheCur.length);
                System.arraycopy(curArray, 0, this.mArray, 0, curArray.length);
            }
            // The old arrays are recycled only after their contents have been copied out.
            freeArrays(arrayTheCur, curArray, this.mSize);
        }

        // Shifting the tail up by one keeps mHashes sorted for the binary search.
        if (j < this.mSize) {
            System.arraycopy(this.mHashes, j, this.mHashes, j + 1, this.mSize - j);
            System.arraycopy(this.mArray, j << 1, this.mArray, j + 1 << 1, this.mSize - j << 1);
        }
        this.mHashes[j] = k;
        this.mArray[(j << 1)] = paramK;
        this.mArray[((j << 1) + 1)] = paramV;
        this.mSize += 1;
        return null;
    }

    public V remove(Object paramObject) {
        int i = indexOf(paramObject);
        if (i >= 0) {
            return removeAt(i);
        }
        return null;
    }

    /**
     * Removing the only entry releases the arrays. When capacity is over 8 and size is below a
     * third of it, the arrays shrink to 8, or to 1.5x size when size is over 8. Example: capacity
     * 27 with 8 entries shrinks to 8. The old arrays there are longer than 8, so the cache would
     * never take them.
     */
    public V removeAt(int paramInt) {
        int i = paramInt << 1;
        Object localObject = this.mArray[(i + 1)];
        if (this.mSize <= 1) {
            freeArrays(this.mHashes, this.mArray, this.mSize);
            this.mHashes = ArrayUtils.EMPTY_INTS;
            this.mArray = ArrayUtils.EMPTY_OBJECTS;
            this.mSize = 0;
        } else {
            if (this.mHashes.length > 8 && this.mSize < this.mHashes.length / 3) {
                int nNewSize = 8;
                if (this.mSize > 8) {
                    nNewSize = this.mSize + (this.mSize >> 1);
                }
                int[] arrayOiCur = this.mHashes;
                Object[] curArray = this.mArray;
                allocArrays(nNewSize);
                this.mSize -= 1;
                if (paramInt > 0) {
                    System.arraycopy(arrayOiCur, 0, this.mHashes, 0, paramInt);
                    System.arraycopy(curArray, 0, this.mArray, 0, i);
                }
                if (paramInt < this.mSize) {
                    System.arraycopy(arrayOiCur, paramInt + 1, this.mHashes, paramInt, this.mSize - paramInt);
                    System.arraycopy(curArray, i + 2, this.mArray, i, this.mSize - paramInt << 1);
                }
            } else {
                this.mSize -= 1;
                if (paramInt < this.mSize) {
                    System.arraycopy(this.mHashes, paramInt + 1, this.mHashes, paramInt, this.mSize - paramInt);
                    System.arraycopy(this.mArray, i + 2, this.mArray, i, this.mSize - paramInt << 1);
                }
                // Clears the vacated last pair so removed objects are not kept reachable.
                this.mArray[(this.mSize << 1)] = null;
                this.mArray[((this.mSize << 1) + 1)] = null;
            }
        }
        return (V) localObject;
    }

    public int size() {
        return this.mSize;
    }

    /**
     * Compares only against java.util.Map, of which this map is one. A null value matches only if the other map contains the
     * key. NullPointerException or ClassCastException from the other map counts as unequal.
     */
    @Override
    public boolean equals(Object paramObject) {
        if (this == paramObject) {
            return true;
        }
        if ((paramObject instanceof Map)) {
            Map localMap = (Map) paramObject;
            if (size() != localMap.size()) {
                return false;
            }
            try {
                for (int i = 0; ; i++) {
                    if (i >= this.mSize) {
                        break;
                    }
                    K localV1 = this.keyAt(i);
                    V localV2 = valueAt(i);
                    Object onm = localMap.get(localV1);
                    if (localV2 == null) {
                        if (onm != null) {
                            return false;
                        }
                        if (!localMap.containsKey(localV1)) {
                            return false;
                        }
                    } else if (!localV2.equals(onm)) {
                        return false;
                    }
                }
                return true;
            } catch (NullPointerException paramE) {
                return false;
            } catch (ClassCastException paramE) {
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
        int[] arrayOfHashCode = this.mHashes;
        Object[] arrayOfKeyValue = this.mArray;
        int hashCode = 0;
        for (int i = 0, j = 1, nSize = this.mSize; i < nSize; j += 2, i++) {
            Object valueObj = arrayOfKeyValue[j];
            int hash = arrayOfHashCode[i];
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
        StringBuilder localStringBuilder = new StringBuilder(this.mSize * 28);
        localStringBuilder.append('{');
        for (int i = 0; ; i++) {
            if (i >= this.mSize) {
                break;
            }
            if (i > 0) {
                localStringBuilder.append(", ");
            }
            K localObject1 = this.keyAt(i);
            if (localObject1 != this) {
                localStringBuilder.append(localObject1);
            } else {
                localStringBuilder.append("(this Map)");
            }
            localStringBuilder.append('=');
            V localObject2 = this.valueAt(i);
            if (localObject2 != this) {
                localStringBuilder.append(localObject2);
            } else {
                localStringBuilder.append("(this Map)");
            }
        }
        localStringBuilder.append('}');
        return localStringBuilder.toString();
    }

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
