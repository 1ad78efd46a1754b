/*
 * Shows a dialog listing a contact's phone numbers. When one is tapped it places a call, starts a
 * message, or returns the name and number to the calling activity as its result. The constructor
 * turns the given numbers into adapter rows and keeps mPhoneList in step with those rows, so a
 * list position maps to the same number. It then builds the dialog around a ListView. The click
 * listener and show() cast the stored context to Activity, so the context passed in must be an
 * Activity.
 */
package com.belbefen.android.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.messages.NewMessageAgent;
import com.belbefen.android.ringout.RingOutAgent;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.widgets.ContactInfoItem;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhoneSelectorDialog {
    
    /**
     * These values of mType choose what a tap does; any other value makes a tap only dismiss the
     * dialog.
     */
    public static final int TYPE_CALL = 0;
    public static final int TYPE_MESSAGE = 1;
    public static final int TYPE_SELECT_CONTACT = 2;
    
    private static final String TAG = "[EASIIO] PhoneSelectorDialog";

    /**
     * Keys of each row map: the adapter binds DISPLAY_NUMBER to text1 and TYPE to text2 of the
     * item layout.
     */
    private static final String DISPLAY_NUMBER = "DISPLAY_NUMBER";
    private static final String TYPE = "TYPE";
    private EasiioAlertDialog easiioAlertDialog;
    private List<TaggedContactPhoneNumber> mPhoneList;
    private String mCallName;
    
    private List<HashMap<String, String>> mFillMaps;
    
    private SimpleAdapter mPhonesAdapter;
    private int mType;
    
    private Context mContext;
    
    /**
     * Dismisses the dialog, then looks up the tapped number by position in mPhoneList, which lines
     * up row for row with mFillMaps.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
            easiioAlertDialog.dismiss();
            TaggedContactPhoneNumber callnumber = mPhoneList.get(position);
            // The null check only catches a context that was already cleared; a context that is
            // not an Activity fails at the cast instead.
            Activity mActivity = (Activity) mContext;
            if (mActivity == null) {
                MarketLog.e(TAG, "onClick activity is null.");
                return;
            }
            
            if (mType == TYPE_CALL) {
                RingOutAgent mRingOutAgent = new RingOutAgent(mActivity);
                mRingOutAgent.call(callnumber.originalNumber, mCallName,0);
            } else if (mType == TYPE_MESSAGE) {
                NewMessageAgent mNewMessageAgent = new NewMessageAgent(mActivity);
                mNewMessageAgent.sendMessage(callnumber.originalNumber);
            } else if (mType == TYPE_SELECT_CONTACT) {
                // For a selection, the chosen name and original number go back as the activity's
                // result with RESULT_OK, and the activity is finished.
                Intent intent = new Intent("com.belbefen.android.action.ACTION_SELECT_CONTACT");
                intent.putExtra("com.belbefen.android.extra.EXTRA_SELECT_NAME", mCallName);
                intent.putExtra("com.belbefen.android.extra.EXTRA_SELECT_NUMBER", callnumber.originalNumber);
                mActivity.setResult(Activity.RESULT_OK, intent);
                mActivity.finish();
            }
        }
    };
    
    /**
     * Each kept number becomes one row. Tags equal to "ext" are skipped. A "userid" entry shows
     * the hd_call string with an empty type. Any other number shows its original text with either
     * the raw tag or, for company contacts, a localized tag. numberTag must be non-null, since
     * equals is called on it. Example: tags home, ext, userid give two rows, home then the hd_call
     * row, and mPhoneList holds those two entries in the same order.
     */
    public PhoneSelectorDialog(Context context,List<TaggedContactPhoneNumber> phoneList,String callname, int type,boolean isCompanyContact) {

        mContext = context;
        // Holds only the numbers that are listed, so positions match the adapter.
        mPhoneList = new ArrayList<TaggedContactPhoneNumber>();
        mType = type;
        mCallName = callname;
        mFillMaps = new ArrayList<HashMap<String,String>>();
        for (TaggedContactPhoneNumber contact_phone_number : phoneList) {
            HashMap<String, String> my_contcats_map = new HashMap<String, String>();
            
            //Extensions are not listed.
            if (contact_phone_number.numberTag.equals("ext")){
                continue;
            }else if(contact_phone_number.numberTag.equals("userid")){
                my_contcats_map.put(DISPLAY_NUMBER, mContext.getString(R.string.hd_call));
                my_contcats_map.put(TYPE, "");
                mFillMaps.add(my_contcats_map);
                mPhoneList.add(contact_phone_number);
                continue;
            }
            
            my_contcats_map.put(DISPLAY_NUMBER, contact_phone_number.originalNumber);
            if (isCompanyContact) {
                // getCompanyContactTypeId maps the tag to a string resource id, which is resolved
                // here into the displayed text.
                my_contcats_map.put(TYPE, mContext.getString(ContactInfoItem.getCompanyContactTypeId(contact_phone_number.numberTag)));
            } else {
                my_contcats_map.put(TYPE, contact_phone_number.numberTag);
            }
            mFillMaps.add(my_contcats_map);
            mPhoneList.add(contact_phone_number);
        }

        String[] mFillFrom = {DISPLAY_NUMBER,TYPE};
        mPhonesAdapter = new SimpleAdapter(context,
                               mFillMaps, 
                               R.layout.dialog_phone_selector_item, 
                               mFillFrom,
                               new int[]{
                                   android.R.id.text1,
                                   android.R.id.text2,
                               });


        // The ListView is built in code. It fills the dialog's width, wraps its height and uses a
        // custom divider.
        ListView mListView = new ListView(context);
        android.widget.LinearLayout.LayoutParams itemParm =
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        mListView.setLayoutParams(itemParm);
        mListView.setAdapter(mPhonesAdapter);
        
        Drawable mDividerDrawable = mContext.getResources().getDrawable(R.drawable.bg_listview_divider);
        mListView.setDivider(mDividerDrawable);
        
        mListView.setOnItemClickListener(onItemClickListener);
        EasiioAlertDialog.Builder dialogBuilder = new EasiioAlertDialog.Builder(context);
        dialogBuilder.setIcon(R.drawable.icon_dialog_title_for_menu);
        dialogBuilder.setTitle(R.string.select_phone_number);
        dialogBuilder.setContentView(mListView);
        
        easiioAlertDialog = dialogBuilder.create();
        // Releasing the context and lists on dismiss makes any later show() return early, because
        // mFillMaps is then null, so each instance is shown at most once.
        easiioAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                mContext = null;
                mFillMaps = null;
                mPhoneList = null;
            }
        });
    }
    
    /**
     * Nothing appears when no row survived filtering (for example, a list of only extension
     * numbers) or after dismissal. The width is adjusted after show(), and only while the Activity
     * context is still held.
     */
    public void show() {
        if (mFillMaps == null || mFillMaps.isEmpty()) {
            return;
        }
        
        if (easiioAlertDialog == null) {
            return;
        }
        easiioAlertDialog.show();
        
        Activity mActivity = (Activity) mContext;
        if (mActivity == null) {
            MarketLog.e(TAG, "onClick activity is null.");
            return;
        }
        DialogUtils.setDialogWidth(mActivity, easiioAlertDialog);
    }
}
