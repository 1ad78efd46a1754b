/*
 * Shows a fixed grid of nine speed dial slots and lets the user add, edit or remove the number
 * bound to each slot. The grid is filled from the local speed dial store, then refreshed from the
 * server. Each change is sent to the server first; the local store and the in-memory slot list
 * change only on success. The slot list holds one bean per grid cell at index short number minus
 * one, and the adapter reads it directly. A progress dialog covers each change request, and
 * cancelling it cancels the queued request unless a response has already arrived.
 */
package com.belbefen.android.settings.speeddial;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.EasiioApp;
import com.belbefen.android.R;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.api.APIConstants;
import com.belbefen.android.api.IResponseListener;
import com.belbefen.android.api.SettingsAPI;
import com.belbefen.android.conference.ConferenceContactSelectorActivity;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.OnProgressDialogCancelListener;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen that edits the nine speed dial slots.
 */
public class SpeedDialActivity extends EasiioActivity{
    
    private static final String TAG = "[EASIIOPBX]" + SpeedDialActivity.class.getSimpleName();
    
    /**
     * Created in buildLayout, so code that can run before it (the server refresh) checks it for
     * null.
     */
    private SpeedDialAdapter mSpeedDialAdapter;
    private GridView mSpeedDialGridView;
    /**
     * Always nine entries once initAdapterData has run; the entry at index i is the slot with
     * short number i + 1.
     */
    private List<SpeedDialBean> mMemberList;
    
    /**
     * Cell size in pixels, set by initHandW before buildLayout hands it to the adapter.
     */
    private int mMemberWidth = 0;
    private int mMemberHeight = 0;
    
    // speed dial add
    private int mCurrentPosition;
    /**
     * Request code that onActivityResult matches to recognise the contact picker result.
     */
    private static final int REQUEST_CODE_OF_CHOOSE_CONTACT = 6;
    
    /**
     * Progress dialog of the change request in flight; each add, update or remove replaces it.
     */
    private Dialog mProcessDialog;
    /**
     * Shared by add, update and remove: reset before each request and set when its response
     * arrives, so a later cancel does not cancel a request that has already finished.
     */
    private boolean mHasResponse = false;

    /**
     * The order matters: the slot list and cell size must exist before buildLayout creates the
     * adapter, and the server refresh runs last because its callback notifies that adapter.
     */
    @Override
    public void onCreate(Bundle icicle) {
        
        super.onCreate(icicle);
        setContentView(R.layout.speed_dial_layout);
        
        initAdapterData();
        
        initHandW();
        
        buildLayout();
        
        updateSpeedDial();
    }
    
    /**
     * Sizes a cell at a quarter of the screen width and one and a half times as tall, e.g. a 1080
     * px wide screen gives 270 x 405 px.
     */
    private void initHandW() {
        
        WindowManager wManager = this.getWindowManager();
        Display display = wManager.getDefaultDisplay();
        mMemberWidth = display.getWidth() / 4;
        // Multiplying before dividing keeps precision: width 270 gives 810 / 2 = 405, not 270 / 2
        // * 3 = 405 only by luck for odd widths such as 271 (406 here, 405 the other way).
        mMemberHeight = (mMemberWidth * 3) / 2;
    }
    
    @Override
    public void onResume() {

        super.onResume();
        // Reports the page to the statistics library; paired with the call in onPause.
        StatService.onResume(this);
    }
    
    @Override
    public void onPause() {
        
        super.onPause();
        StatService.onPause(this);
    }
    
    @Override 
    public void onDestroy() { 
        
      super.onDestroy();  
    }
    
    /**
     * Rebuilds the slot list from the local store. It assigns a new list to mMemberList rather
     * than editing the old one; the adapter reads the field on each call, so a
     * notifyDataSetChanged afterwards shows the new list.
     */
    private void initAdapterData() {
        
        mMemberList = new ArrayList<SpeedDialBean>();
        
        List<SpeedDialBean> mList = SpeedDialDAO.getSpeedDialList(SpeedDialActivity.this);
        // Nine placeholder slots with short numbers "1" to "9" and empty numbers and names, so
        // every cell exists even when nothing is stored.
        for(int i=0; i<9; i++) {
            SpeedDialBean member = new SpeedDialBean();
            member.short_number = "" + (i + 1);
            member.dial_number = "";
            member.display_name = "";
            mMemberList.add(member);
        }
        
        // A null result from the store leaves all nine slots empty.
        if(mList != null) {
            for(int i=0; i<mList.size(); i++) {
                // Stored short numbers must parse as 1 to 9; "3" lands at index 2. If two stored
                // entries share a short number, the later one wins.
                int index = Integer.parseInt(mList.get(i).short_number);
                mMemberList.get(index - 1).short_number = String.valueOf(index);
                mMemberList.get(index - 1).dial_number = mList.get(i).dial_number;
                mMemberList.get(index - 1).display_name = mList.get(i).display_name;
            }
        }
    }
    
    /**
     * Wires the back button and binds the grid to an adapter sized by initHandW.
     */
    private void buildLayout() {
        
        findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
                SpeedDialActivity.this.finish();
            }
        });
        
        mSpeedDialAdapter = new SpeedDialAdapter(mMemberWidth, mMemberHeight);
        
        mSpeedDialGridView = (GridView) findViewById(R.id.speed_dial_num_gridview);
        
        mSpeedDialGridView.setAdapter(mSpeedDialAdapter);
        mSpeedDialGridView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showItemClickDialog(position);
            }
            
        });
    }
    
    /**
     * Offers add options for an empty slot and edit or remove for a filled one; every button
     * dismisses this dialog before starting the next step.
     */
    private void showItemClickDialog(final int position) {
        
        mCurrentPosition = position;
        
        // Read once when the dialog opens, so the edit button prefills the number the slot had at
        // that moment.
        final String dialNum = mMemberList.get(position).dial_number;
        LayoutInflater localLayout = LayoutInflater.from(SpeedDialActivity.this);
        View v = localLayout.inflate(R.layout.dialog_speed_dial_contact_layout, null);
        EasiioAlertDialog.Builder localBuilder = new EasiioAlertDialog.Builder(
                SpeedDialActivity.this);
        localBuilder.setIcon(R.drawable.icon_dialog_title_for_menu);
        localBuilder.setTitle(getString(R.string.contact_add));
        localBuilder.setContentView(v);
        final EasiioAlertDialog dialog = localBuilder.create();
        
        Button add_from_contacts_Btn = (Button) dialog.findViewById(R.id.add_from_contacts);
        Button manual_adding_Btn = (Button) dialog.findViewById(R.id.manual_adding);
        Button cancel_Btn = (Button) dialog.findViewById(R.id.button_cancel);
        
        Button editBtn = (Button) dialog.findViewById(R.id.speeddial_edit);
        Button removeBtn = (Button) dialog.findViewById(R.id.speeddial_remove);
        
        // A slot counts as empty when its dial number is empty, the same test the adapter uses to
        // draw the add icon.
        if(TextUtils.isEmpty(dialNum)) {
            add_from_contacts_Btn.setVisibility(View.VISIBLE);
            manual_adding_Btn.setVisibility(View.VISIBLE);
            editBtn.setVisibility(View.GONE);
            removeBtn.setVisibility(View.GONE);
        } else {
            add_from_contacts_Btn.setVisibility(View.GONE);
            manual_adding_Btn.setVisibility(View.GONE);
            editBtn.setVisibility(View.VISIBLE);
            removeBtn.setVisibility(View.VISIBLE);
        }
        
        add_from_contacts_Btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
                
                startToSelectContacts();
            }
            
        });
        manual_adding_Btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                
                dialog.dismiss();
                showSpeedDialNumberDialog(position, null, false);
            }
            
        });
        cancel_Btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                
                dialog.dismiss();
            }
            
        });
        editBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
                showSpeedDialNumberDialog(position, dialNum, true);
            }
            
        });
        removeBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
                removeSpeedDial(position);
            }
            
        });
        
        dialog.show();
        //set dialog window width
        DialogUtils.setDialogWidth(this, dialog);
    }

    /**
     * Asks for a number for the slot at position. With isUpdate, an empty entry removes the slot
     * and any other entry updates it; without it, an empty entry is ignored and any other entry
     * adds it.
     */
    public void showSpeedDialNumberDialog(final int position, String number, final boolean isUpdate) {

        View view = LayoutInflater.from(SpeedDialActivity.this).inflate(R.layout.dialog_speed_dial_mamul_edit, null);
        final EditText editText_number = (EditText) view.findViewById(R.id.digits_number);
        editText_number.setInputType(InputType.TYPE_CLASS_PHONE);
        // Prefills the existing number and puts the cursor at its end when editing.
        if (!TextUtils.isEmpty(number)) {
            editText_number.setText(number);
            editText_number.setSelection(number.length());
        }
        EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(SpeedDialActivity.this);
        builder.setContentView(view);
        builder.setTitle(R.string.dialog_speed_dial_title);
        builder.setIcon(R.drawable.icon_dialog_title_info);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String toNumber = editText_number.getText().toString();

                dialog.dismiss();
                if (isUpdate) {
                    if(TextUtils.isEmpty(toNumber)) {
                        removeSpeedDial(position);
                    } else {
                        // The short number is always the position plus one, e.g. position 4
                        // becomes "5".
                        updateSpeedDial(position, String.valueOf(position + 1), toNumber);
                    }
                } else {
                    if(!TextUtils.isEmpty(toNumber)) {
                        addSpeedDial(position, String.valueOf(position + 1), toNumber);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        EasiioAlertDialog dialog = builder.create();
        dialog.show();
        
        //set dialog window width
        DialogUtils.setDialogWidth(SpeedDialActivity.this, dialog);
    }
    
    /**
     * Opens the contact picker in single-select mode; the chosen number comes back through
     * onActivityResult.
     */
    private void startToSelectContacts() {
        
        Intent intent = new Intent(this, ConferenceContactSelectorActivity.class);
        intent.putExtra("com.belbefen.android.extra.EXTRA_SELECT_CONTACT_TYPE", 0);
        startActivityForResult(intent, REQUEST_CODE_OF_CHOOSE_CONTACT);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.keep_position);
    }
    
    /**
     * Adds the picked number to the slot saved in mCurrentPosition. Any other request, result code
     * or a null intent is ignored, and an empty number adds nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        if (requestCode == REQUEST_CODE_OF_CHOOSE_CONTACT
                && resultCode == ConferenceContactSelectorActivity.RESULT_CODE_SELECT_CONTACT && data != null) {
            try {
                String callNumber = data.getStringExtra("com.belbefen.android.EXTRA_SINGLE_SELECT_CONTACT");
                if (!TextUtils.isEmpty(callNumber)) {
                    addSpeedDial(mCurrentPosition, String.valueOf(mCurrentPosition + 1), callNumber);
                }
            } catch (Exception ex) {
                // Exceptions from reading the result are logged, not rethrown, so a bad result
                // leaves the grid unchanged.
                MarketLog.e(TAG, "set speeddial failed, ex : " + ex.getMessage());
            }
        }
    }
    
    /**
     * Sends the new slot to the server behind a cancellable progress dialog, then on success
     * writes it to the local store and copies the stored bean into the slot.
     */
    private void addSpeedDial(final int position, final String shortNumber, final String dialNumber) {
        
        mHasResponse = false;
        mProcessDialog = DialogUtils.showProgressDialog(SpeedDialActivity.this, R.string.submitting_dot, true,
                new OnProgressDialogCancelListener() {

                    @Override
                    public void onProgressDialogCancel() {

                        // Only a request still waiting for its response is cancelled, by its add
                        // tag in the shared request queue.
                        if (!mHasResponse) {
                            try {
                                EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.SPEED_DIAL_ADD_TAG);
                            } catch (Exception e) {
                            }
                        }
                    }
                });

        SettingsAPI.addSpeedDialAPI(this, shortNumber, dialNumber, new IResponseListener() {

            @Override
            public void onResponseResult(boolean isSuccess, int requestCode, String resultInfo) {
                
                // Set first so a cancel arriving while this callback runs no longer cancels the
                // request.
                mHasResponse = true;
                try {
                    // The dismiss is wrapped so a failure there does not stop the slot update
                    // below.
                    mProcessDialog.dismiss();
                } catch (Exception e1) {
                }
                if (isSuccess) {
                    SpeedDialDAO.updateSpeedDial(SpeedDialActivity.this, shortNumber, dialNumber);
                    // The slot is copied from what the store returns, not from the arguments, so
                    // display_name comes from the store.
                    SpeedDialBean bean = SpeedDialDAO.getSpeedDialBeanByShortNumber(SpeedDialActivity.this, shortNumber);
                    mMemberList.get(position).short_number = bean.short_number;
                    mMemberList.get(position).dial_number = bean.dial_number;
                    mMemberList.get(position).display_name = bean.display_name;
                } else {
                    showToast(R.string.speeddial_add_failed_toast, Toast.LENGTH_SHORT);
                }
                // The grid is redrawn on failure too, after the failure toast.
                if (mSpeedDialAdapter != null) {
                    mSpeedDialAdapter.notifyDataSetChanged();
                }
                
            }
        });
    }
    
    /**
     * Same flow as addSpeedDial but calls the server update and cancels with the update tag.
     */
    private void updateSpeedDial(final int position, final String shortNumber, final String dialNumber) {
        
        mHasResponse = false;
        mProcessDialog = DialogUtils.showProgressDialog(SpeedDialActivity.this, R.string.submitting_dot, true,
                new OnProgressDialogCancelListener() {

                    @Override
                    public void onProgressDialogCancel() {

                        if (!mHasResponse) {
                            try {
                                EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.SPEED_DIAL_UPDATE_TAG);
                            } catch (Exception e) {
                            }
                        }
                    }
                });
        
        SettingsAPI.updateSpeedDial(this, shortNumber, dialNumber, new IResponseListener() {

            @Override
            public void onResponseResult(boolean isSuccess, int requestCode, String resultInfo) {
  
                mHasResponse = true;
                try {
                    mProcessDialog.dismiss();
                } catch (Exception e1) {
                }
                if (isSuccess) {
                    SpeedDialDAO.updateSpeedDial(SpeedDialActivity.this, shortNumber, dialNumber);
                    SpeedDialBean bean = SpeedDialDAO.getSpeedDialBeanByShortNumber(SpeedDialActivity.this, shortNumber);
                    mMemberList.get(position).short_number = bean.short_number;
                    mMemberList.get(position).dial_number = bean.dial_number;
                    mMemberList.get(position).display_name = bean.display_name;
                } else {
                    // On failure the slot keeps its old number.
                    showToast(R.string.speeddial_alter_failed_toast, Toast.LENGTH_SHORT);
                }
                if (mSpeedDialAdapter != null) {
                    mSpeedDialAdapter.notifyDataSetChanged();
                }
            }
        });
    }
    
    /**
     * Removes the slot from the server, then from the local store, and clears the in-memory slot
     * only when the store reports the removal.
     */
    private void removeSpeedDial(final int position) {
        
        // Both values are read before the request so the callback works on the slot as it was when
        // removal started.
        final String shortNumber = mMemberList.get(position).short_number;
        String dialNumber = mMemberList.get(position).dial_number;
        mHasResponse = false;
        mProcessDialog = DialogUtils.showProgressDialog(SpeedDialActivity.this, R.string.submitting_dot, true,
                new OnProgressDialogCancelListener() {

                    @Override
                    public void onProgressDialogCancel() {

                        if (!mHasResponse) {
                            try {
                                EasiioApp.getQueue().cancelAll(APIConstants.REQUES_TAG.SPEED_DIAL_REMOVE_TAG);
                            } catch (Exception e) {
                            }
                        }
                    }
                });
        
        SettingsAPI.removeSpeedDialAPI(this, shortNumber, dialNumber, new IResponseListener() {

            @Override
            public void onResponseResult(boolean isSuccess, int requestCode, String resultInfo) {
  
                mHasResponse = true;
                try {
                    mProcessDialog.dismiss();
                } catch (Exception e1) {
                }
                if (isSuccess) {
                    boolean remove = SpeedDialDAO.removeSpeedDial(SpeedDialActivity.this, shortNumber);
                    if(remove) {
                        // An empty dial number is what makes the adapter draw this cell as an
                        // empty slot.
                        mMemberList.get(position).short_number = "";
                        mMemberList.get(position).dial_number = "";
                    }
                } else {
                    showToast(R.string.speeddial_delete_failed_toast, Toast.LENGTH_SHORT);
                }
                if (mSpeedDialAdapter != null) {
                    mSpeedDialAdapter.notifyDataSetChanged();
                }
            }
        });
    }
    
    /**
     * Fetches the speed dial list from the server on start. The callback reloads the slots from
     * the local store and redraws the grid whatever the result, so a failed fetch still shows the
     * stored slots.
     */
    private void updateSpeedDial() {
        
        SettingsAPI.getSpeedDialAPI(this, new IResponseListener() {

            @Override
            public void onResponseResult(boolean isSuccess, int requestCode, String resultInfo) {

                initAdapterData();
                if(mSpeedDialAdapter != null) {
                    mSpeedDialAdapter.notifyDataSetChanged();
                }
            }
        });
    }
    
    /**
     * Views of one grid cell, stored as the cell's tag so a recycled cell skips the lookups.
     */
    private class ViewHolder {
        
        public LinearLayout mLayout;
        public TextView nameView;
        public TextView numberView;
        public ImageView positionView;
        public ImageView addView;
    }
    
    /**
     * Draws each slot from mMemberList with a fixed cell size.
     */
    private class SpeedDialAdapter extends BaseAdapter {
        
        /**
         * Cell size given by the activity, applied once when a cell view is first created.
         */
        private int width;
        private int height;
        
        private LayoutInflater mInflater;
        
        public SpeedDialAdapter(int w, int h) {
            
            width = w;
            height = h;
            
            mInflater = LayoutInflater.from(SpeedDialActivity.this);
        }
        
        @Override
        public int getCount() {
            // Always nine after initAdapterData.
            return mMemberList.size();
        }

        @Override
        public SpeedDialBean getItem(int position) {
            return mMemberList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, as slots never move.
            return position;
        }
        
        /**
         * Reuses convertView when the grid passes one and fills it from the slot at position;
         * every visibility and text is set on both branches so recycled cells show no stale
         * content.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder mHolder;
            
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.speed_dial_member_item_layout, null);
                
                mHolder = new ViewHolder();
                
                mHolder.mLayout = (LinearLayout) convertView.findViewById(R.id.mlayout);
                // The size is set only on newly inflated cells; recycled cells keep the size they
                // were given then.
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(width, height);
                mHolder.mLayout.setLayoutParams(layoutParams);
                
                mHolder.nameView = (TextView) convertView.findViewById(R.id.speed_dial_name);
                mHolder.numberView = (TextView) convertView.findViewById(R.id.speed_dial_number);
                mHolder.positionView = (ImageView) convertView.findViewById(R.id.speed_dial_number_view);
                mHolder.addView = (ImageView) convertView.findViewById(R.id.speed_dial_add);
                
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            
            SpeedDialBean member = getItem(position);

            if(!TextUtils.isEmpty(member.dial_number)) {
                
                mHolder.numberView.setVisibility(View.VISIBLE);
                mHolder.nameView.setVisibility(View.VISIBLE);
                mHolder.addView.setVisibility(View.GONE);
                
                // Numbers recognised as user ids are shown as a cloud contact label rather than
                // the raw id.
                if (UserInfoUtils.isUserId(member.dial_number)) {
                    mHolder.numberView.setText(getString(R.string.cloud_contact));
                } else {
                    mHolder.numberView.setText(member.dial_number);
                }
                
                // With no display name the number takes the name line and the number line is
                // hidden; with a name both lines show.
                if (TextUtils.isEmpty(member.display_name)) {
                    mHolder.nameView.setText(member.dial_number);
                    mHolder.numberView.setVisibility(View.GONE);
                } else {
                    mHolder.nameView.setText(member.display_name);
                    mHolder.numberView.setVisibility(View.VISIBLE);
                }
            } else {
                
                // Empty slot: only the add icon shows, and texts are cleared so a recycled cell
                // shows no old number.
                mHolder.addView.setVisibility(View.VISIBLE);
                
                mHolder.nameView.setText("");
                mHolder.numberView.setText("");
                
                mHolder.nameView.setVisibility(View.GONE);
                mHolder.numberView.setVisibility(View.GONE);
            }
            
            // Picks the digit image for positions 0 to 8; any other position keeps whatever image
            // the cell already has.
            if(position == 0) {
                
                mHolder.positionView.setImageResource(R.drawable.speed_dial_icon_1);
            } else if(position == 1) {
                
                mHolder.positionView.setImageResource(R.drawable.speed_dial_icon_2);
            } else if(position == 2) {
                
                mHolder.positionView.setImageResource(R.drawable.speed_dial_icon_3);
            } else if(position == 3) {
                
                mHolder.positionView.setImageResource(R.drawable.speed_dial_icon_4);
            } else if(position == 4) {
                
                mHolder.positionView.setImageResource(R.drawable.speed_dial_icon_5);
            } else if(position == 5) {
                
                mHolder.positionView.setImageResource(R.drawable.speed_dial_icon_6);
            } else if(position == 6) {
                
                mHolder.positionView.setImageResource(R.drawable.speed_dial_icon_7);
            } else if(position == 7) {
                
                mHolder.positionView.setImageResource(R.drawable.speed_dial_icon_8);
            } else if(position == 8) {
                
                mHolder.positionView.setImageResource(R.drawable.speed_dial_icon_9);
            }
            
            return convertView;
        }
    }
}
