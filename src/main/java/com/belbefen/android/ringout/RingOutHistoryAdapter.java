/*
 * Feeds a list view of call history that mixes two sources, entries with isVoipCall set and the
 * rest, kept together in one list ordered newest first. updateVoipCall and updateCallLog each
 * replace only their own kind of entry and merge the new batch in by date, so the two sources can
 * refresh independently. In edit mode rows show a checkbox instead of the time; checked rows are
 * kept as SelectedItem keys in a set that checkAllNumbers, isSelectedAll and getSelectedNumbers
 * read, and each checkbox tap is reported to the OnSelectListener. Row photos are delegated to
 * RingOutHistoryItemLoader.
 */
package com.belbefen.android.ringout;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbefen.android.R;
import com.belbefen.android.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RingOutHistoryAdapter extends BaseAdapter {

    /**
     * Selection keys; because SelectedItem equality ignores the id, rows sharing number and kind
     * share one selection entry.
     */
    private Set<SelectedItem> mSelectedNumbers;
    /**
     * Merged history ordered by date descending; both update methods rely on this order.
     */
    private List<RingOutHistoryBean> mHistoryList;
    private boolean mIsEdit;
    private OnSelectListener mOnSelectListener;
    private LayoutInflater mInflater;
    private RingOutHistoryItemLoader mImageLoader;
    
    /**
     * Called after each checkbox tap, once the selection set has changed.
     */
    public interface OnSelectListener {
        void onSelect();
    }
    
    public RingOutHistoryAdapter(Context context) {
        this(context, null);
    }
    
    public RingOutHistoryAdapter(Context context, OnSelectListener listener) {
        mInflater = LayoutInflater.from(context); 
        mImageLoader = new RingOutHistoryItemLoader(context);
        mHistoryList = new ArrayList<RingOutHistoryBean>();
        mSelectedNumbers = new HashSet<SelectedItem>();
        mIsEdit = false;
        mOnSelectListener = listener;
    }
    
    /**
     * Returns a new list, so callers may change it without touching the adapter's selection; its
     * order follows the HashSet, not the rows.
     */
    public ArrayList<SelectedItem> getSelectedNumbers() {
        return new ArrayList<SelectedItem>(mSelectedNumbers);
    }
    
    /**
     * Clears first, so passing false deselects everything; null rows are never selected.
     */
    public void checkAllNumbers(boolean isSelect) {
        mSelectedNumbers.clear();
        if (isSelect) {
            for (int i = 0; i < mHistoryList.size(); i++) {
                RingOutHistoryBean history = mHistoryList.get(i);
                if (history != null) {
                    mSelectedNumbers.add(new SelectedItem(history.number, history.isVoipCall, history._id));
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns true for an empty list; null rows are skipped.
     */
    public boolean isSelectedAll() {
        for (RingOutHistoryBean history : mHistoryList) {
            if (history != null && !mSelectedNumbers.contains(new SelectedItem(history.number, history.isVoipCall, history._id))) {
                return false;
            }
        }
        return true;
    }
    
    public boolean isEdit() {
        return mIsEdit;
    }
    
    /**
     * Switching mode in either direction drops the current selection; setting the same mode again
     * keeps it.
     */
    public void setEdit(boolean isEdit) {
        if (mIsEdit != isEdit) {
            mIsEdit = isEdit;
            mSelectedNumbers.clear();
            notifyDataSetChanged();
        }
    }
    
    public void setOnSelectListener(OnSelectListener listener) {
        mOnSelectListener = listener;
    }

    /**
     * Both lists must be sorted newest first. Existing VoIP rows are removed, walking backwards so
     * removals do not shift unvisited indices, and the new ones are merged in from the oldest end.
     * Example: kept dates [100, 50], new [80, 30]: 30 goes after 50, then 80 after 100, giving
     * [100, 80, 50, 30].
     */
    public void updateVoipCall(List<RingOutHistoryBean> historyList) {
        if (historyList != null) {
            for (int i = mHistoryList.size() - 1; i >= 0; i--) {
                if (mHistoryList.get(i).isVoipCall) {
                    mHistoryList.remove(i);
                }
            }
            int j = historyList.size() - 1;
            for (int i = mHistoryList.size() - 1; i >= 0; i--) {
                // A new entry is inserted after the current row only while it is strictly older;
                // on an equal date it moves on and lands before that row.
                while (j >= 0 && historyList.get(j).date < mHistoryList.get(i).date) {
                    mHistoryList.add(i + 1, historyList.get(j));
                    j--;
                }
                if (j < 0) {
                    break;
                }
            }
            // Entries newer than every kept row remain; inserting each at index 0 from j down
            // keeps their order, so historyList[0] ends up first.
            while (j >= 0) {
                mHistoryList.add(0, historyList.get(j));
                j--;
            }
            notifyDataSetChanged();
        }
    }
    
    /**
     * Mirror of updateVoipCall for rows without isVoipCall: those are replaced and the new batch
     * merged in by the same newest-first rule.
     */
    public void updateCallLog(List<RingOutHistoryBean> historyList) {
        if (historyList != null) {
            for (int i = mHistoryList.size() - 1; i >= 0; i--) {
                if (!mHistoryList.get(i).isVoipCall) {
                    mHistoryList.remove(i);
                }
            }
            int j = historyList.size() - 1;
            for (int i = mHistoryList.size() - 1; i >= 0; i--) {
                while (j >= 0 && historyList.get(j).date < mHistoryList.get(i).date) {
                    mHistoryList.add(i + 1, historyList.get(j));
                    j--;
                }
                if (j < 0) {
                    break;
                }
            }
            while (j >= 0) {
                mHistoryList.add(0, historyList.get(j));
                j--;
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mHistoryList == null ? 0 : mHistoryList.size();
    }

    @Override
    public Object getItem(int position) {
        return mHistoryList == null ? null : mHistoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // View recycling: a fresh row caches its child views in a ViewHolder tag, a recycled row
        // reuses them.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.ringout_history_item_layout, null);
            holder = new ViewHolder();
            holder.ivPhoto = (ImageView) convertView.findViewById(R.id.iv_photo);
            holder.tvContact = (TextView) convertView.findViewById(R.id.tv_contact);
            holder.ivType = (ImageView) convertView.findViewById(R.id.iv_type);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            holder.cbSelect = (CheckBox) convertView.findViewById(R.id.cb_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final RingOutHistoryBean history = (RingOutHistoryBean)mHistoryList.get(position);

        // Falls back to the number when there is no name.
        holder.tvContact.setText(TextUtils.isEmpty(history.name) ? history.number : history.name);
        // Codes 0 to 3 use VoIP strings, 10 to 12 local-call strings and 20 to 23 video strings,
        // mapping to incoming, missed, rejected and outbound icons in that order; any other code
        // shows the outbound icon with the local-call text.
        switch(history.type) {
        case 0:
            holder.ivType.setImageResource(R.drawable.icon_history_incoming);
            holder.tvContent.setText(R.string.whatsup_voip_call);
            break;
        case 1:
            holder.ivType.setImageResource(R.drawable.icon_history_missed);
            holder.tvContent.setText(R.string.whatsup_voip_call_missed);
            break;
        case 2:
            holder.ivType.setImageResource(R.drawable.icon_history_cancel);
            holder.tvContent.setText(R.string.whatsup_voip_call_rejected);
            break;
        case 3:
            holder.ivType.setImageResource(R.drawable.icon_history_outbound);
            holder.tvContent.setText(R.string.whatsup_voip_call);
            break;
        case 10:
            holder.ivType.setImageResource(R.drawable.icon_history_incoming);
            holder.tvContent.setText(R.string.whatsup_local_call);
            break;
        case 11:
            holder.ivType.setImageResource(R.drawable.icon_history_missed);
            holder.tvContent.setText(R.string.whatsup_local_call_missed);
            break;
        case 12:
            holder.ivType.setImageResource(R.drawable.icon_history_cancel);
            holder.tvContent.setText(R.string.whatsup_local_call_rejected);
            break;
        case 20:
            holder.ivType.setImageResource(R.drawable.icon_history_incoming);
            holder.tvContent.setText(R.string.whatsup_voip_call_video);
            break;
        case 21:
            holder.ivType.setImageResource(R.drawable.icon_history_missed);
            holder.tvContent.setText(R.string.whatsup_voip_call_missed_video);
            break;
        case 22:
            holder.ivType.setImageResource(R.drawable.icon_history_cancel);
            holder.tvContent.setText(R.string.whatsup_voip_call_rejected_video);
            break;
        case 23:
            holder.ivType.setImageResource(R.drawable.icon_history_outbound);
            holder.tvContent.setText(R.string.whatsup_voip_call_video);
            break;
        default:
            holder.ivType.setImageResource(R.drawable.icon_history_outbound);
            holder.tvContent.setText(R.string.whatsup_local_call);
            break;
        }

        if (mIsEdit) {
            holder.tvTime.setVisibility(View.GONE);
            holder.cbSelect.setVisibility(View.VISIBLE);
            // Checked state is recomputed from the set on every bind, so a recycled row never
            // keeps another row's tick.
            holder.cbSelect.setChecked(mSelectedNumbers.contains(new SelectedItem(history.number, history.isVoipCall, history._id)));
        } else {
            holder.cbSelect.setVisibility(View.GONE);
            holder.tvTime.setVisibility(View.VISIBLE);
            holder.tvTime.setText(DateTimeUtils.getRelativeDateLabel(history.date));
        }

        // A new listener is set on every bind so it refers to this position's history. The click
        // toggles the key in the set without notifyDataSetChanged, since the CheckBox already
        // shows its own new state.
        holder.cbSelect.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                SelectedItem selectedItem = new SelectedItem(history.number, history.isVoipCall, history._id);
                if (!mSelectedNumbers.contains(selectedItem)) {
                    mSelectedNumbers.add(selectedItem);
                } else {
                    mSelectedNumbers.remove(selectedItem);
                }
                if (mOnSelectListener != null) {
                    mOnSelectListener.onSelect();
                }
            }
        });
        
        mImageLoader.displayItem(history, holder.ivPhoto);

        return convertView;
    }

    private class ViewHolder{
        public ImageView ivPhoto;
        public TextView tvContact;
        public ImageView ivType;
        public TextView tvContent;
        public TextView tvTime;
        public CheckBox cbSelect;
    }
    
    /**
     * Identity of a selected row. id is stored for callers but left out of equals and hashCode;
     * null and empty numbers compare equal and both hash to 0, which keeps equals and hashCode
     * consistent.
     */
    public class SelectedItem {
        String number;
        boolean isVoipCall;
        long id;

        public SelectedItem(String number, boolean isVoipCall, long id) {
            this.number = number;
            this.isVoipCall = isVoipCall;
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            boolean isEqual = false;
            if (o instanceof SelectedItem) {
                SelectedItem item = (SelectedItem)o;
                isEqual = (isVoipCall == item.isVoipCall && (TextUtils.isEmpty(number) ? TextUtils.isEmpty(item.number) : number.equals(item.number)));
            }
            return isEqual;
        }

        @Override
        public int hashCode() {
            return TextUtils.isEmpty(number) ? 0 : number.hashCode();
        }
    }
}
