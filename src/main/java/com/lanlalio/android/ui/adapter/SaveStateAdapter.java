package com.lanlalio.android.ui.adapter;

import android.view.View;
import android.widget.Adapter;

/**
 * Adapter that can store the state of the ListView showing it.
 */
public interface SaveStateAdapter extends Adapter {
	/**
	 * Allows to save ListView state.
	 */
	void saveState(final View listView);
}
