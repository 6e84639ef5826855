/*
 * Presents a ConcurrentSkipListMap whose stored values are SFuture<V> as a
 * ConcurrentNavigableMap<K,V>, building on AbstractLazyMap for the basic map operations. Every
 * range view (head, tail, sub, descending) is wrapped in a DelegatorMap over the matching view of
 * the same backing map, so writes through a view land in the one shared skip list. Methods that
 * return entries pass each backing entry through convert into an EntryImpl, while key lookups and
 * key sets hand out the backing keys directly. Both poll methods remove an entry and then cancel
 * its future before returning it.
 */
package so.util.concurrent;

import java.util.Comparator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class LazyConcurrentSkipListMap<K,V> extends AbstractLazyMap<K, V> implements ConcurrentNavigableMap<K, V>{
	/**
	 * Cached wrapper for descendingMap(), built on first use and not serialized. Two threads
	 * racing here can each build a wrapper, and either one works because both wrap a descending
	 * view of the same backing map.
	 */
	private transient ConcurrentNavigableMap<K, V> descendingMap;
	
	/**
	 * Keys use their natural ordering, as with the no-argument ConcurrentSkipListMap.
	 */
	public LazyConcurrentSkipListMap(Builder<K, V> builder){
		super(builder, new ConcurrentSkipListMap<K,SFuture<V>>());
	}
	/**
	 * A null comparator falls back to natural ordering, as in ConcurrentSkipListMap.
	 */
	public LazyConcurrentSkipListMap(Builder<K, V> builder, Comparator<? super K> comparator){
		super(builder, new ConcurrentSkipListMap<K,SFuture<V>>(comparator));
	}
	/**
	 * Uses natural ordering even when m is sorted, unless the argument's static type selects the
	 * SortedMap overload. m's entries are then copied in through this map's own putAll.
	 */
	public LazyConcurrentSkipListMap(Builder<K, V> builder, Map<? extends K, ? extends V> m){
		super(builder, new ConcurrentSkipListMap<K,SFuture<V>>());
		putAll(m);
	}
	/**
	 * Reuses m's comparator so the copy keeps m's order; a null comparator means natural ordering.
	 */
	public LazyConcurrentSkipListMap(Builder<K, V> builder, SortedMap<K, ? extends V> m){
		super(builder, new ConcurrentSkipListMap<K,SFuture<V>>(m.comparator()));
		putAll(m);
	}
	
	/**
	 * The cast holds because every constructor hands the superclass a ConcurrentSkipListMap.
	 */
	protected ConcurrentNavigableMap<K,SFuture<V>> getDelegatee(){
		return (ConcurrentNavigableMap<K,SFuture<V>>)delegatee;
	}
	
	/**
	 * Null in gives null out, so a lookup that finds no entry still returns null, as NavigableMap
	 * requires.
	 */
	protected Entry<K, V> convert(Entry<K, SFuture<V>> entry){
		return entry!=null? new EntryImpl(entry): null;
	}

	@Override
	public Comparator<? super K> comparator() {
		return getDelegatee().comparator();
	}

	/**
	 * Throws NoSuchElementException on an empty map, like the backing skip list; lastKey behaves
	 * the same way.
	 */
	@Override
	public K firstKey() {
		return getDelegatee().firstKey();
	}

	@Override
	public ConcurrentNavigableMap<K, V> headMap(K toKey) {
		return new DelegatorMap<K, V>(getDelegatee().headMap(toKey));
	}

	@Override
	public ConcurrentNavigableMap<K, V> subMap(K fromKey, K toKey) {
		return new DelegatorMap<K, V>(getDelegatee().subMap(fromKey, toKey));
	}

	@Override
	public K lastKey() {
		return getDelegatee().lastKey();
	}

	@Override
	public ConcurrentNavigableMap<K, V> tailMap(K fromKey) {
		return new DelegatorMap<K, V>(getDelegatee().tailMap(fromKey));
	}

	@Override
	public Entry<K, V> ceilingEntry(K key) {
		return convert(getDelegatee().ceilingEntry(key));
	}

	@Override
	public K ceilingKey(K key) {
		return getDelegatee().ceilingKey(key);
	}

	/**
	 * Goes through the cached descending wrapper, so the keys come out in reverse comparator
	 * order.
	 */
	@Override
	public NavigableSet<K> descendingKeySet() {
		return descendingMap().keySet();
	}

	@Override
	public ConcurrentNavigableMap<K, V> descendingMap() {
		ConcurrentNavigableMap<K, V> dm = descendingMap;
		return (dm != null) ? dm :
                (descendingMap = new DelegatorMap<K, V>(getDelegatee().descendingMap()));
	}

	@Override
	public Entry<K, V> firstEntry() {
		return convert(getDelegatee().firstEntry());
	}

	@Override
	public Entry<K, V> floorEntry(K key) {
		return convert(getDelegatee().floorEntry(key));
	}

	@Override
	public K floorKey(K key) {
		return getDelegatee().floorKey(key);
	}

	@Override
	public ConcurrentNavigableMap<K, V> headMap(K toKey, boolean inclusive) {
		return new DelegatorMap<>(getDelegatee().headMap(toKey, inclusive));
	}

	@Override
	public Entry<K, V> higherEntry(K key) {
		return convert(getDelegatee().higherEntry(key));
	}

	@Override
	public K higherKey(K key) {
		return getDelegatee().higherKey(key);
	}

	@Override
	public Entry<K, V> lastEntry() {
		return convert(getDelegatee().lastEntry());
	}

	@Override
	public Entry<K, V> lowerEntry(K key) {
		return convert(getDelegatee().lowerEntry(key));
	}

	@Override
	public K lowerKey(K key) {
		return getDelegatee().lowerKey(key);
	}

	/**
	 * Returns a live view of the backing map's keys without wrapping it; keySet returns the same
	 * kind of view.
	 */
	@Override
	public NavigableSet<K> navigableKeySet() {
		return getDelegatee().navigableKeySet();
	}

	@Override
	public NavigableSet<K> keySet() {
		return getDelegatee().keySet();
	}

	/**
	 * Removes the lowest entry atomically in the backing map, then calls cancel(false) on its
	 * future. The returned entry wraps that cancelled future, and the result is null when the map
	 * is empty. pollLastEntry does the same from the high end.
	 */
	@Override
	public Entry<K, V> pollFirstEntry() {
		Entry<K, SFuture<V>> entry = getDelegatee().pollFirstEntry();
		if(entry!=null)
			entry.getValue().cancel(false);
		return convert(entry);
	}

	@Override
	public Entry<K, V> pollLastEntry() {
		Entry<K, SFuture<V>> entry = getDelegatee().pollLastEntry();
		if(entry!=null)
			entry.getValue().cancel(false);
		return convert(entry);
	}

	@Override
	public ConcurrentNavigableMap<K, V> subMap(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive) {
		return new DelegatorMap<K, V>(getDelegatee().subMap(fromKey, fromInclusive, toKey, toInclusive));
	}

	@Override
	public ConcurrentNavigableMap<K, V> tailMap(K fromKey, boolean inclusive) {
		return new DelegatorMap<>(getDelegatee().tailMap(fromKey, inclusive));
	}
	
	/**
	 * Wraps any view of the backing skip list as a ConcurrentNavigableMap<K,V> and reuses
	 * FutureMap for the basic map operations. Each further range view nests another DelegatorMap
	 * over the narrower backing view, so the bounds build up in the backing map.
	 */
	private static class DelegatorMap<K,V> extends FutureMap<K, V> implements ConcurrentNavigableMap<K, V>{
		
		DelegatorMap(ConcurrentNavigableMap<K,SFuture<V>> delegatee){
			super(delegatee);
		}
		
		private ConcurrentNavigableMap<K,SFuture<V>> getDelegatee(){
			return (ConcurrentNavigableMap<K,SFuture<V>>)delegatee;
		}

		@Override
		public ConcurrentNavigableMap<K, V> subMap(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive) {
			return new DelegatorMap<K, V>(getDelegatee().subMap(fromKey, fromInclusive, toKey, toInclusive));
		}

		@Override
		public ConcurrentNavigableMap<K, V> headMap(K toKey, boolean inclusive) {
			return new DelegatorMap<K, V>(getDelegatee().headMap(toKey, inclusive));
		}

		@Override
		public ConcurrentNavigableMap<K, V> tailMap(K fromKey, boolean inclusive) {
			return new DelegatorMap<K, V>(getDelegatee().tailMap(fromKey, inclusive));
		}

		@Override
		public ConcurrentNavigableMap<K, V> subMap(K fromKey, K toKey) {
			return new DelegatorMap<K, V>(getDelegatee().subMap(fromKey, toKey));
		}

		@Override
		public ConcurrentNavigableMap<K, V> headMap(K toKey) {
			return new DelegatorMap<K, V>(getDelegatee().headMap(toKey));
		}

		@Override
		public ConcurrentNavigableMap<K, V> tailMap(K fromKey) {
			return new DelegatorMap<K, V>(getDelegatee().tailMap(fromKey));
		}

		/**
		 * Unlike the outer map, this builds a fresh wrapper on each call instead of caching one.
		 */
		@Override
		public ConcurrentNavigableMap<K, V> descendingMap() {
			return new DelegatorMap<K, V>(getDelegatee().descendingMap());
		}

		@Override
		public NavigableSet<K> navigableKeySet() {
			return getDelegatee().navigableKeySet();
		}

		@Override
		public NavigableSet<K> keySet() {
			return getDelegatee().keySet();
		}

		@Override
		public NavigableSet<K> descendingKeySet() {
			return getDelegatee().descendingKeySet();
		}
		
		/**
		 * Same null-preserving entry conversion as the outer map uses.
		 */
		protected Entry<K, V> convert(Entry<K, SFuture<V>> entry){
			return entry!=null? new EntryImpl(entry): null;
		}

		@Override
		public Entry<K, V> lowerEntry(K key) {
			return convert(getDelegatee().lowerEntry(key));
		}

		@Override
		public K lowerKey(K key) {
			return getDelegatee().lowerKey(key);
		}

		@Override
		public Entry<K, V> floorEntry(K key) {
			return convert(getDelegatee().floorEntry(key));
		}

		@Override
		public K floorKey(K key) {
			return getDelegatee().floorKey(key);
		}

		@Override
		public Entry<K, V> ceilingEntry(K key) {
			return convert(getDelegatee().ceilingEntry(key));
		}

		@Override
		public K ceilingKey(K key) {
			return getDelegatee().ceilingKey(key);
		}

		@Override
		public Entry<K, V> higherEntry(K key) {
			return convert(getDelegatee().higherEntry(key));
		}

		@Override
		public K higherKey(K key) {
			return getDelegatee().higherKey(key);
		}

		@Override
		public Entry<K, V> firstEntry() {
			return convert(getDelegatee().firstEntry());
		}

		@Override
		public Entry<K, V> lastEntry() {
			return convert(getDelegatee().lastEntry());
		}

		/**
		 * Both poll methods mirror the outer map's: they remove the entry within this view's
		 * range, cancel its future with cancel(false), then convert it.
		 */
		@Override
		public Entry<K, V> pollFirstEntry() {
			Entry<K, SFuture<V>> entry = getDelegatee().pollFirstEntry();
			if(entry!=null)
				entry.getValue().cancel(false);
			return convert(entry);
		}

		@Override
		public Entry<K, V> pollLastEntry() {
			Entry<K, SFuture<V>> entry = getDelegatee().pollLastEntry();
			if(entry!=null)
				entry.getValue().cancel(false);
			return convert(entry);
		}

		@Override
		public Comparator<? super K> comparator() {
			return getDelegatee().comparator();
		}

		@Override
		public K firstKey() {
			return getDelegatee().firstKey();
		}

		@Override
		public K lastKey() {
			return getDelegatee().lastKey();
		}
		
	}

}
