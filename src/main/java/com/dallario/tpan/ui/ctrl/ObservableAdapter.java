/*
 * Single-method contract for adapters that can drop their observer through removeObserver.
 */
package com.dallario.tpan.ui.ctrl;

public interface ObservableAdapter {
	public void removeObserver();
}
