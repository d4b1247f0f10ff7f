package com.dallario.tpan.bookreader;

/**
 * Notified when a page drag ends, with whether the turn was cancelled.
 */
public interface IPageViewListening {
    public void DragOverIsCanael(boolean isCancel);
}
