/*
 * Declares one no-argument method, removeObserver, that implementing adapters provide.
 */
package com.dalnodex.adapter;

public interface ObservableAdapter {
	public void removeObserver();
}
