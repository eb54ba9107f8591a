package com.dranelix.LaguRepublikOffline;

/**
 * Marks a holder of cache item states (the AudioCacheService).
 */
public interface CacheStateSource {
}
