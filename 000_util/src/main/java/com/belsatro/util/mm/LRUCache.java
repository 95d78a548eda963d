/*
 * Stores objects under a key and sub-key in a map kept in access order, with a running sum of
 * their weights. Each put adjusts that sum and then runs an expiry pass. The pass first lets an
 * attached strategy reset the size bound, then removes entries from the least recently used end
 * until both count and weight reach their targets. All state is guarded by the cache's own lock.
 */
package com.belsatro.util.mm;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * A {@link Cache} bounded by a number of objects and a sum of weights (the size high-water mark).
 * When a put exceeds either bound, the least recently used objects are expired until the cache is
 * below the bound by the expiry ratio; objects used within the minimum expiry age are kept.
 */
public class LRUCache implements Cache {
	/**
	 * Sub-key for entries put without one; it equals only itself, so those entries never clash
	 * with entries stored under a null sub-key.
	 */
	private static final Object NO_SUB_KEY = new Object();

	/**
	 * Access order moves an entry to the end on each get or put, so expire iterates starting from
	 * the least recently used entry.
	 */
	private final Map<Key, Entry> entries = new LinkedHashMap<Key, Entry>(16, 0.75f, true);
	private final int maximumObjectCount;
	private long sizeHighwaterMark = Runtime.getRuntime().maxMemory() / 10;
	/**
	 * With a ratio of 10 and a bound of 3000 objects, a put that overflows the count expires down
	 * to 2700 objects.
	 */
	private int expiryObjectCountRatio = 10;
	private long minimumExpiryAge;
	private boolean memoryCheckEnabled;
	private AdaptiveSizeManagementStrategy sizeManagementStrategy;
	/**
	 * Sum of the held weights, kept in step by put, remove, clear and expire.
	 */
	private long sizeEstimate;

	public LRUCache(int maximumObjectCount) {
		this.maximumObjectCount = maximumObjectCount;
	}

	public Object put(Object key, Object data, int weight) {
		return put(key, NO_SUB_KEY, data, weight);
	}

	public synchronized Object put(Object key, Object subKey, Object data, int weight) {
		Entry old = entries.put(new Key(key, subKey), new Entry(data, weight));
		sizeEstimate += weight;
		// The replaced entry's weight comes off, so a key that is put again is not counted twice.
		if (old != null)
			sizeEstimate -= old.weight;
		// The new entry counts toward the bounds, but as the most recently used it is the last to
		// be expired.
		expire();
		return old != null ? old.data : null;
	}

	public Object get(Object key) {
		return get(key, NO_SUB_KEY);
	}

	public synchronized Object get(Object key, Object subKey) {
		Entry e = entries.get(new Key(key, subKey));
		if (e == null)
			return null;
		e.lastAccess = System.currentTimeMillis();
		return e.data;
	}

	public Object remove(Object key) {
		return remove(key, NO_SUB_KEY);
	}

	public synchronized Object remove(Object key, Object subKey) {
		Entry e = entries.remove(new Key(key, subKey));
		if (e == null)
			return null;
		sizeEstimate -= e.weight;
		return e.data;
	}

	public synchronized void clear() {
		entries.clear();
		sizeEstimate = 0;
	}

	/**
	 * Expires objects now if the cache exceeds a bound.
	 */
	public void scheduleExpiry() {
		expire();
	}

	private synchronized void expire() {
		// Runs first so that the checks below use the high-water mark it has just set.
		if (sizeManagementStrategy != null)
			sizeManagementStrategy.adapt();
		Runtime rt = Runtime.getRuntime();
		boolean memoryLow = memoryCheckEnabled && rt.totalMemory() - rt.freeMemory() > rt.maxMemory() / 10 * 9;
		if (!memoryLow && entries.size() <= maximumObjectCount && sizeEstimate <= sizeHighwaterMark)
			return;
		// On low heap the size limit drops to the current estimate, so the cache shrinks even
		// while within its mark. For example, mark 1000, estimate 600 and ratio 10 give a size
		// target of 540.
		long sizeLimit = memoryLow ? Math.min(sizeHighwaterMark, sizeEstimate) : sizeHighwaterMark;
		// The count only drives expiry when it is over its bound; the long product keeps
		// maximumObjectCount times the percentage from overflowing int.
		long countTarget = entries.size() > maximumObjectCount ? (long) maximumObjectCount * (100 - expiryObjectCountRatio) / 100 : maximumObjectCount;
		long sizeTarget = sizeEstimate > sizeLimit || memoryLow ? sizeLimit * (100 - expiryObjectCountRatio) / 100 : sizeLimit;
		long youngest = System.currentTimeMillis() - minimumExpiryAge;
		for (Iterator<Entry> i = entries.values().iterator(); i.hasNext()
				&& (entries.size() > countTarget || sizeEstimate > sizeTarget);) {
			Entry e = i.next();
			// Iteration follows access order, so later entries are younger still; the first young
			// entry ends the pass even if the targets are not met.
			if (minimumExpiryAge > 0 && e.lastAccess > youngest)
				break;
			sizeEstimate -= e.weight;
			i.remove();
		}
	}

	/**
	 * @param ratio the percentage (0-99) by which an expiry goes below the bounds
	 */
	public synchronized void setExpiryObjectCountRatio(int ratio) {
		if (ratio < 0 || ratio >= 100)
			throw new IllegalArgumentException("ratio must be within 0..99: " + ratio);
		expiryObjectCountRatio = ratio;
	}

	public synchronized void setSizeHighwaterMark(long sizeHighwaterMark) {
		this.sizeHighwaterMark = sizeHighwaterMark;
	}

	public synchronized long getSizeHighwaterMark() {
		return sizeHighwaterMark;
	}

	/**
	 * @param age milliseconds since its last use before an object may be expired
	 */
	public synchronized void setMinimumExpiryAge(long age) {
		minimumExpiryAge = age;
	}

	/**
	 * Whether objects are also expired while the heap is more than 90% used.
	 */
	public synchronized void setMemoryCheckEnabled(boolean enabled) {
		memoryCheckEnabled = enabled;
	}

	public synchronized void setSizeManagementStrategy(AdaptiveSizeManagementStrategy strategy) {
		sizeManagementStrategy = strategy;
	}

	public synchronized long getSizeEstimate() {
		return sizeEstimate;
	}

	public synchronized int getObjectCount() {
		return entries.size();
	}

	public int getMaximumObjectCount() {
		return maximumObjectCount;
	}

	/**
	 * Opens a frame showing the cache's filling, updated every second.
	 */
	public void showStatusFrame() {
		final JFrame frame = new JFrame("Cache status");
		final JLabel label = new JLabel();
		final Timer timer = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				label.setText("<html>Objects: " + getObjectCount() + " of " + getMaximumObjectCount() + "<br>Size: "
						+ Util.formatMemorySize(getSizeEstimate()) + " of " + Util.formatMemorySize(getSizeHighwaterMark())
						+ "<br>Heap used: " + Util.formatMemorySize(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())
						+ " of " + Util.formatMemorySize(Runtime.getRuntime().maxMemory()));
			}
		});
		timer.setInitialDelay(0);
		timer.start();
		frame.addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosed(java.awt.event.WindowEvent e) {
				// Stops polling once the frame is disposed, which closing the window does.
				timer.stop();
			}
		});
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frame.getContentPane().add(label);
		frame.setSize(300, 120);
		frame.setVisible(true);
	}

	private static final class Key {
		final Object key;
		final Object subKey;

		Key(Object key, Object subKey) {
			this.key = key;
			this.subKey = subKey;
		}

		@Override
		public int hashCode() {
			// A null sub-key hashes as 0 and equals only another null sub-key.
			return 31 * key.hashCode() + (subKey == null ? 0 : subKey.hashCode());
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Key))
				return false;
			Key k = (Key) obj;
			return key.equals(k.key) && (subKey == null ? k.subKey == null : subKey.equals(k.subKey));
		}
	}

	private static final class Entry {
		final Object data;
		final int weight;
		/**
		 * Set at creation, so a freshly put entry counts as just used.
		 */
		long lastAccess = System.currentTimeMillis();

		Entry(Object data, int weight) {
			this.data = data;
			this.weight = weight;
		}
	}
}
