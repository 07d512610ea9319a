package com.mivorio.dev137436.app215343;

/**
 * Watches the audio cache for a screen. Radio10303 only holds one in a field and drops it when
 * the cache service goes away.
 */
public interface CacheObserver {
}
