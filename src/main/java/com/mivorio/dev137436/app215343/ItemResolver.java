/*
 * Defines the callbacks through which a resolver reports an item's StreamInfo and status changes
 * on the page it read.
 */
package com.mivorio.dev137436.app215343;

/**
 * Resolves an item to what its server reports about it.
 */
public interface ItemResolver {

    interface Listener {
        void onItemResolved(StreamInfo info);

        /**
         * html is the page that was read; a negative status means it could not be used.
         */
        void onStatusChanged(String html, int status);
    }
}
