/*
 * Implements the Set and Collection views of a map-like store on top of nine abstract column
 * operations that a subclass supplies. The entry set, key set and values collection are created on
 * first request and then reused, so each view stays live over the same store. The removal loops
 * and iterators step their index and bound back after each colRemoveAt, so they rely on it closing
 * the gap by moving later rows down one place.
 */
package com.baidu.tvshield.x37.trash.net;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// Collection views over a key/value store; column 0 holds keys, column 1 holds values.
abstract class KeyValueCollections<K, V> {

	/**
	 * An empty collection gives true; the loop stops at the first key the map lacks.
	 */
	public static <K, V> boolean containsAllKeys(Map<K, V> map, Collection<?> collection) {
		for (Object key : collection) {
			if (!map.containsKey(key)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true only when the map shrank; keys absent from the map are ignored.
	 */
	public static <K, V> boolean removeAllKeys(Map<K, V> map, Collection<?> collection) {
		int oldSize = map.size();
		for (Object key : collection) {
			map.remove(key);
		}
		return oldSize != map.size();
	}

	/**
	 * Removes through the key-set iterator so the map is not changed behind the loop;
	 * collection.contains runs once per map key.
	 */
	public static <K, V> boolean retainAllKeys(Map<K, V> map, Collection<?> collection) {
		int oldSize = map.size();
		for (Iterator<K> itr = map.keySet().iterator(); itr.hasNext(); ) {
			K key = itr.next();
			if (!collection.contains(key)) {
				itr.remove();
			}
		}
        return oldSize != map.size();
	}

	/**
	 * Copies the column in index order into a new array of exactly colGetSize elements.
	 */
	public Object[] columnToArray(int colIndex) {
		int size = colGetSize();
		Object[] array = new Object[size];
		for (int i = 0; i < size; i++) {
			array[i] = colGetEntry(i, colIndex);
		}
		return array;
	}

	/**
	 * With 3 rows, a length-2 array is replaced by a new length-3 array of the same component
	 * type, while a length-5 array is filled at 0 to 2, gets null at index 3 and keeps index 4; a
	 * cell whose runtime type does not fit the component type throws ArrayStoreException.
	 */
	public <T> T[] columnToTypedArray(T[] array, int colIndex) {
		final int size = colGetSize();
		if (array.length < size) {
			@SuppressWarnings("unchecked")
			T[] newArray = (T[]) Array.newInstance(array.getClass().getComponentType(), size);
			array = newArray;
		}
		for (int i = 0; i < size; i++) {
			@SuppressWarnings("unchecked")
			T value = (T) colGetEntry(i, colIndex);
			array[i] = value;
		}
		if (array.length > size) {
			array[size] = null;
		}
		return array;
	}

	/**
	 * Equal sizes plus thisSet containing every element of other mean the sets are equal; a
	 * NullPointerException or ClassCastException from containsAll counts as unequal.
	 */
	public static <T> boolean setEquals(Set<T> thisSet, Object other) {
		if (thisSet == other) {
            return true;
        }
        if (other instanceof Set) {
        	Set<?> otherSet = (Set<?>) other;
            try {
                return thisSet.size() == otherSet.size() && thisSet.containsAll(otherSet);
            } catch (NullPointerException ignored) {
                return false;
            } catch (ClassCastException ignored) {
                return false;
            }
        }
        return false;
	}

	/**
	 * Index lookups must return a negative number when absent, colGetEntry takes a row index and a
	 * column of 0 or 1, and colSetValue's result is what Map.Entry.setValue returns.
	 */
	protected abstract int colGetSize();
	protected abstract int colIndexOfKey(Object key);
	protected abstract Object colGetEntry(int index, int offset);
	protected abstract V colSetValue(int index, V value);
	protected abstract void colRemoveAt(int index);
	protected abstract void colPut(K key, V value);
	protected abstract int colIndexOfValue(Object value);
	protected abstract Map<K, V> colGetMap();
	protected abstract void colClear();
	
	public Set<Map.Entry<K, V>> getEntrySet() {
		if (entrySetView == null) {
			entrySetView = new EntrySetView();
		}
		return entrySetView;
	}

	public Set<K> getKeySet() {
		if (keySetView == null) {
			keySetView = new KeySetView();
		}
		return keySetView;
	}

	public Collection<V> getValues() {
		if (valuesView == null) {
			valuesView = new ValuesCollection();
		}
		return valuesView;
	}

	EntrySetView entrySetView;
	KeySetView keySetView;
	ValuesCollection valuesView;

	final class EntrySetView implements Set<Map.Entry<K, V>> {
		public boolean add(Map.Entry<K, V> entry) {
			throw new UnsupportedOperationException();
		}
		/**
		 * Returns true only if the size changed, so overwriting the values of existing keys
		 * reports false.
		 */
		public boolean addAll(Collection<? extends Map.Entry<K, V>> collection) {
			final int oldSize = colGetSize();
			for (Map.Entry<K, V> entry : collection) {
				colPut(entry.getKey(), entry.getValue());
			}
			return oldSize != colGetSize();
		}
		public void clear() {
			colClear();
		}
		/**
		 * The key locates the row, then ArrayUtils.equal compares the stored value with the
		 * entry's value; a wrong value gives false even when the key exists.
		 */
		@SuppressWarnings("unchecked")
		public boolean contains(Object object) {
			if (!(object instanceof Map.Entry)) {
				return false;
			}
			Map.Entry<K, V> entry = (Map.Entry<K, V>) object;
			final int index = colIndexOfKey(entry.getKey());
			if (index < 0) {
				return false;
			}
			return ArrayUtils.equal(colGetEntry(index, 1), entry.getValue());
		}
		public boolean containsAll(Collection<?> collection) {
			for (Object object : collection) {
				if (!contains(object)) {
					return false;
				}
			}
			return true;
		}
		public boolean isEmpty() {
			return colGetSize() == 0;
		}
		public Iterator<Map.Entry<K, V>> iterator() {
			return new EntryIterator();
		}
		public boolean remove(Object object) {
			throw new UnsupportedOperationException();
		}
		public boolean removeAll(Collection<?> collection) {
			throw new UnsupportedOperationException();
		}
		public boolean retainAll(Collection<?> collection) {
			throw new UnsupportedOperationException();
		}
		public int size() {
			return colGetSize();
		}
		public Object[] toArray() {
			throw new UnsupportedOperationException();
		}
		public <T> T[] toArray(T[] array) {
			throw new UnsupportedOperationException();
		}
		@Override
		public boolean equals(Object object) {
			return setEquals(this, object);
		}
		/**
		 * Sums key hash XOR value hash over all rows, with null counting as 0; for key hash 3 and
		 * value hash 5 a row adds 6.
		 */
		@Override
		public int hashCode() {
			int result = 0;
			for (int i = colGetSize() - 1; i >= 0; i--) {
				Object key = colGetEntry(i, 0);
				Object value = colGetEntry(i, 1);
				result += (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
			}
			return result;
		}
	}

	/**
	 * Unlike the entry set it supports removal: single keys through colIndexOfKey and colRemoveAt,
	 * bulk removal and retention through the Map from colGetMap; adding throws.
	 */
	final class KeySetView implements Set<K> {
		public boolean add(K object) {
			throw new UnsupportedOperationException();
		}
		public boolean addAll(Collection<? extends K> collection) {
			throw new UnsupportedOperationException();
		}
		public void clear() {
			colClear();
		}
		public boolean contains(Object object) {
			return colIndexOfKey(object) >= 0;
		}
		public boolean containsAll(Collection<?> collection) {
			return containsAllKeys(colGetMap(), collection);
		}
		public boolean isEmpty() {
			return colGetSize() == 0;
		}
		public Iterator<K> iterator() {
			return new ColumnIterator<K>(0);
		}
		public boolean remove(Object object) {
			int index = colIndexOfKey(object);
			if (index >= 0) {
				colRemoveAt(index);
				return true;
			}
			return false;
		}
		public boolean removeAll(Collection<?> collection) {
			return removeAllKeys(colGetMap(), collection);
		}
		public boolean retainAll(Collection<?> collection) {
			return retainAllKeys(colGetMap(), collection);
		}
		public int size() {
			return colGetSize();
		}
		public Object[] toArray() {
			return columnToArray(0);
		}
		public <T> T[] toArray(T[] array) {
			return columnToTypedArray(array, 0);
		}
		@Override
		public boolean equals(Object object) {
			return setEquals(this, object);
		}
		@Override
		public int hashCode() {
			int result = 0;
			for (int i = colGetSize() - 1; i >= 0; i--) {
				Object key = colGetEntry(i, 0);
				result += key == null ? 0 : key.hashCode();
			}
			return result;
		}
	}

	final class ValuesCollection implements Collection<V> {
		public boolean add(V object) {
			throw new UnsupportedOperationException();
		}
		public boolean addAll(Collection<? extends V> collection) {
			throw new UnsupportedOperationException();
		}
		public void clear() {
			colClear();
		}
		/**
		 * contains and remove locate a row by colIndexOfValue, so remove deletes the whole
		 * key/value row of the value it finds.
		 */
		public boolean contains(Object object) {
			return colIndexOfValue(object) >= 0;
		}
		public boolean containsAll(Collection<?> collection) {
			for (Object object : collection) {
				if (!contains(object)) {
					return false;
				}
			}
			return true;
		}
		public boolean isEmpty() {
			return colGetSize() == 0;
		}
		public Iterator<V> iterator() {
			return new ColumnIterator<V>(1);
		}
		public boolean remove(Object object) {
			int index = colIndexOfValue(object);
			if (index >= 0) {
				colRemoveAt(index);
				return true;
			}
			return false;
		}
		/**
		 * After colRemoveAt(i) the next row sits in slot i, so i and size are both decremented to
		 * re-examine it; values [a, b, c] with collection {a, b} remove row 0 twice and end with
		 * one row.
		 */
		public boolean removeAll(Collection<?> collection) {
			boolean modified = false;
			for (int i = 0, size = colGetSize(); i < size; i++) {
				if (collection.contains(colGetEntry(i, 1))) {
					colRemoveAt(i);
					size--;
					i--;
					modified = true;
				}
			}
			return modified;
		}
		/**
		 * Mirrors removeAll with the test negated, so an empty collection removes every row.
		 */
		public boolean retainAll(Collection<?> collection) {
			boolean modified = false;
			for (int i = 0, size = colGetSize(); i < size; i++) {
				if (!collection.contains(colGetEntry(i, 1))) {
					colRemoveAt(i);
					size--;
					i--;
					modified = true;
				}
			}
			return modified;
		}
		public int size() {
			return colGetSize();
		}
		public Object[] toArray() {
			return columnToArray(1);
		}
		public <T> T[] toArray(T[] array) {
			return columnToTypedArray(array, 1);
		}
	}

	/**
	 * The bound is taken at construction, so rows added afterwards are not visited; remove pulls
	 * index and end back by one so the next call reads the row that moved into the freed slot.
	 */
	final class ColumnIterator<T> implements Iterator<T> {
		final int column;
		int index;
		int end;
		boolean canRemove = false;
		ColumnIterator(int column) {
			this.column = column;
			this.end = colGetSize();
		}
		public boolean hasNext() {
			return this.index < this.end;
		}
		@SuppressWarnings("unchecked")
		public T next() {
			T value = (T) colGetEntry(this.index, this.column);
			this.index += 1;
			this.canRemove = true;
			return value;
		}
		public void remove() {
			// remove before the first next, or twice without a next between, throws
			// IllegalStateException.
			if (!this.canRemove) {
				throw new IllegalStateException();
			}
			this.index -= 1;
			this.end -= 1;
			this.canRemove = false;
            KeyValueCollections.this.colRemoveAt(this.index);
		}
	}
	
	// Iterator that is itself the current Map.Entry.
	final class EntryIterator implements Iterator, Map.Entry<K, V> {
		/**
		 * current starts at -1 so the first advance lands on row 0; last is fixed at construction,
		 * so an empty store makes hasNext false from the start.
		 */
		int current = -1;
		int last = colGetSize() - 1;
		boolean hasCurrent = false;
		public boolean hasNext() {
			return this.current < this.last;
		}
		public Object next() {
			return advance();
		}
		/**
		 * Returns the same object every time, so an entry taken from next() changes as iteration
		 * goes on and must be read before the next call.
		 */
		public Map.Entry<K, V> advance() {
			this.current += 1;
			this.hasCurrent = true;
			return this;
		}
		public void remove() {
			if (!this.hasCurrent) {
				throw new IllegalStateException();
			}
			// Stepping current back keeps the next advance on the row that slid into the removed
			// slot; the accessors throw until next() is called again.
			colRemoveAt(this.current);
			this.current -= 1;
			this.last -= 1;
			this.hasCurrent = false;
		}
		public K getKey() {
			if (!this.hasCurrent) {
				throw new IllegalStateException(
						"This container does not support retaining Map.Entry objects");
			}
			@SuppressWarnings("unchecked")
			K value = (K) colGetEntry(this.current, 0);
			return value;
		}
		public V getValue() {
			if (!this.hasCurrent) {
				throw new IllegalStateException(
						"This container does not support retaining Map.Entry objects");
			}
			@SuppressWarnings("unchecked")
			V value = (V) colGetEntry(this.current, 1);
			return value;
		}
		public V setValue(V object) {
			if (!this.hasCurrent) {
				throw new IllegalStateException(
						"This container does not support retaining Map.Entry objects");
			}
			return colSetValue(this.current, object);
		}
		@SuppressWarnings("unchecked")
		@Override
		public final boolean equals(Object object) {
			if (!this.hasCurrent) {
				throw new IllegalStateException(
						"This container does not support retaining Map.Entry objects");
			}
			if (!(object instanceof Map.Entry)) {
				return false;
			}
			Map.Entry entry = (Map.Entry) object;
			return ArrayUtils.equal(entry.getKey(), colGetEntry(this.current, 0))
					&& ArrayUtils.equal(entry.getValue(), colGetEntry(this.current, 1));
		}
		@Override
		public final int hashCode() {
			if (!this.hasCurrent) {
				throw new IllegalStateException(
						"This container does not support retaining Map.Entry objects");
			}
			Object key = colGetEntry(this.current, 0);
			Object value = colGetEntry(this.current, 1);
			return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
		}
		@Override
		public final String toString() {
			return getKey() + "=" + getValue();
		}
	}
}
