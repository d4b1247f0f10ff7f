package com.dallario.tpan.bookreader;

/**
 * Notified when a page drag ends, with a flag about it.
 */
public interface IPageViewListening {
    public void DragOverIsCanael(boolean dragOverPage);
}
