package com.daldano.tv;

import java.util.LinkedHashMap;
import java.util.Map;

// Bounded LRU: holding more than PACK_CACHE_LIMIT packs evicts the least-recently-used one.
public final class PackCache extends LinkedHashMap<String, ChildQuestionBank.Pack> {
    public PackCache(int capacity, float loadFactor, boolean accessOrder) { super(capacity, loadFactor, accessOrder); }
    /**
     * Eviction reads the shared constant, not the constructor capacity, which only sizes the
     * table.
     */
    @Override public final boolean removeEldestEntry(Map.Entry<String, ChildQuestionBank.Pack> eldest) { return size() > ChildQuestionBank.PACK_CACHE_LIMIT; }
}
