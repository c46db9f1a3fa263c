/*
 * Keeps a weighted least-recently-used ledger for one cache: weights from loaded wait in a
 * concurrent pending map until the first accessed call for that id moves them into an
 * access-ordered map, and that call also picks the oldest idle entries to drop once the total
 * passes the budget. The caller removes the returned ids from its own cache, calls forget for its
 * own removals, and from time to time hands ids from reconcileCandidates that its cache no longer
 * holds back to reconcile.
 */
package cn.renralia.rhenium;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LRU weight book for the structure template cache. Internally synchronized.
 *
 * <p>Weights arrive through {@link #loaded} and are held until the template's
 * next {@link #accessed} call charges them to the LRU. {@link #accessed} also
 * picks the evictions needed to get back under budget; the caller removes the
 * returned victims from its cache map.</p>
 */
public final class TemplateBudget<K> {

    /** Accesses between reconcile probes. */
    private static final int RECONCILE_INTERVAL = 4096;

    private final Object lock = new Object();

    /** Weights reported on load, to be charged on first access. */
    private final Map<K, Long> pending = new ConcurrentHashMap<>();

    /**
     * Access-ordered, so each get or put moves the key to the end and iteration starts at the
     * least recently used entry.
     */
    private final LinkedHashMap<K, Entry> lru = new LinkedHashMap<>(256, 0.75f, true);
    /**
     * Sum of the weights of entries in lru; peakBytes only rises when a weight is charged and is
     * never lowered, not even by clear.
     */
    private long bytes;
    private long peakBytes;
    /**
     * Counts weights charged on first access, not calls to loaded.
     */
    private long loads;

    private long evictions;
    private long reconciled;
    private int accessesSinceReconcile;

    /** A template finished loading; charge it on its next access. */
    public void loaded(K id, long weight) {
        pending.put(id, weight);
    }
    public record Stats(int tracked, long bytes, long peakBytes,
                        long loads, long evictions, long reconciled) {
    }

    /**
     * The template was served from the cache; mark it most recently used and
     * pick the evictions needed to get back under budget. Never selects the
     * template just accessed, and stops at the first entry accessed less than
     * {@code minIdleNanos} ago.
     */
    public List<K> accessed(K id, long now, long budget, long minIdleNanos) {
        synchronized (lock) {
            accessesSinceReconcile++;
            Entry entry = lru.get(id);
            if (entry == null) {
                // First access after a load: the pending weight is charged now, so a template
                // loaded but never accessed never counts toward the budget.
                Long pendingWeight = pending.remove(id);
                if (pendingWeight == null) {
                    // No weight known for this template.
                    return List.of();
                }
                entry = new Entry(pendingWeight);
                lru.put(id, entry);
                this.bytes += pendingWeight;
                this.loads++;
                this.peakBytes = Math.max(this.peakBytes, this.bytes);
            }
            entry.lastAccess = now;

            if (this.bytes <= budget) {
                return List.of();
            }
            List<K> victims = new ArrayList<>();
            var it = lru.entrySet().iterator();
            // Example: budget 100 with A=40 and B=30 tracked, then C=50 just charged, gives 120; A
            // is oldest and idle long enough, so it is removed, bytes drop to 80 and the loop
            // stops with victims [A].
            while (this.bytes > budget && it.hasNext()) {
                Map.Entry<K, Entry> oldest = it.next();
                if (oldest.getKey().equals(id)) {
                    continue; // the hot template itself
                }
                // Iteration order matches lastAccess order as long as callers pass a
                // non-decreasing now, so the first entry that is too recent ends the scan and
                // bytes may stay over budget.
                if (now - oldest.getValue().lastAccess < minIdleNanos) {
                    break; // everything after is even hotter
                }
                it.remove();
                this.bytes -= oldest.getValue().weight;
                this.evictions++;
                victims.add(oldest.getKey());
            }
            return victims;
        }
    }

    /**
     * Every {@link #RECONCILE_INTERVAL} accesses, returns a snapshot of the
     * tracked ids to check against the cache map; otherwise an empty list.
     */
    public List<K> reconcileCandidates() {
        synchronized (lock) {
            if (accessesSinceReconcile < RECONCILE_INTERVAL) {
                return List.of();
            }
            accessesSinceReconcile = 0;
            // A copy, so the caller can check each id against its cache without holding the lock.
            return new ArrayList<>(lru.keySet());
        }
    }

    /** Complete a reconcile started by {@link #reconcileCandidates}. */
    public void reconcile(Collection<K> gone) {
        synchronized (lock) {
            for (K id : gone) {
                Entry entry = lru.remove(id);
                if (entry != null) {
                    this.bytes -= entry.weight;
                    this.reconciled++;
                }
            }
        }
    }

    /** A template was removed from the cache. */
    public void forget(K id) {
        pending.remove(id);
        synchronized (lock) {
            Entry entry = lru.remove(id);
            if (entry != null) {
                this.bytes -= entry.weight;
            }
        }
    }

    public void clear() {
        pending.clear();
        synchronized (lock) {
            lru.clear();
            this.bytes = 0;
        }
    }

    public Stats stats() {
        synchronized (lock) {
            return new Stats(lru.size(), bytes, peakBytes, loads, evictions, reconciled);
        }
    }

    private static final class Entry {
        final long weight;
        long lastAccess;

        Entry(long weight) {
            this.weight = weight;
        }
    }
}
