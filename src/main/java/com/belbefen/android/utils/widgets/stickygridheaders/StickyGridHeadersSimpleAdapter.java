/*
 * Grid adapter contract where each position reports a header id and the adapter builds that
 * header's view.
 */
package com.belbefen.android.utils.widgets.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersSimpleAdapter extends ListAdapter {
	long getHeaderId(int position);

	View getHeaderView(int position, View convertView, ViewGroup parent);
}
