/*
 * Grid adapter contract that splits items into counted header sections and supplies a view for
 * each header.
 */
package com.belbefen.android.utils.widgets.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersBaseAdapter extends ListAdapter {

	int getNumHeaders();

	int getCountForHeader(int header);

	View getHeaderView(int position, View convertView, ViewGroup parent);
}
