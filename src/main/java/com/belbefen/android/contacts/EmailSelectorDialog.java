/*
 * Builds a list dialog of email addresses and, when one is tapped, closes the dialog and passes
 * that single address to EmailSender to start a message. The constructor does all the setup. It
 * copies the list, turns each entry into a two-field map for a SimpleAdapter, puts the ListView
 * into an EasiioAlertDialog, and wires the click and dismiss listeners. show() works only while
 * the dialog has rows and has not been dismissed, because dismissing clears mContext and mFillMaps
 * and show() returns early when mFillMaps is null.
 */
package com.belbefen.android.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.R;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.EmailSender;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Dialog listing a contact's email addresses. Picking one opens the mail app to write to it.
 */
public class EmailSelectorDialog {

    private static final String TAG = "[EASIIO] EmailSelectorDialog";

    /**
     * These map keys are shared by every row map and by the adapter's from-array, so the address
     * lands in text1 and the tag in text2.
     */
    private static final String DISPLAY_EMAIL = "DISPLAY_EMAIL";
    private static final String TYPE = "TYPE";
    private EasiioAlertDialog easiioAlertDialog;
    private List<EmailContact> mEmailList;
    private List<HashMap<String, String>> mFillMaps;
    private Context mContext;

    /**
     * The list position indexes mEmailList directly, which holds because mFillMaps is built from
     * mEmailList in the same order.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            EmailContact email = mEmailList.get(position);
            // The context is read into a local before dismissing, since the dismiss listener sets
            // mContext to null.
            Context context = mContext;
            easiioAlertDialog.dismiss();
            EmailSender.sendEmail(context, new String[] { email.emailAddress }, null, null);
        }
    };

    public EmailSelectorDialog(Context context, List<EmailContact> emailList) {
        mContext = context;
        // This is a copy, so later changes the caller makes to its own list cannot shift positions
        // against the rows built below.
        mEmailList = new ArrayList<EmailContact>(emailList);
        mFillMaps = new ArrayList<HashMap<String, String>>();
        for (EmailContact email : mEmailList) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(DISPLAY_EMAIL, email.emailAddress);
            map.put(TYPE, email.emailTag);
            mFillMaps.add(map);
        }

        SimpleAdapter adapter = new SimpleAdapter(context, mFillMaps,
                R.layout.dialog_phone_selector_item, new String[] { DISPLAY_EMAIL, TYPE },
                new int[] { android.R.id.text1, android.R.id.text2 });

        ListView listView = new ListView(context);
        listView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        listView.setAdapter(adapter);
        Drawable divider = mContext.getResources().getDrawable(R.drawable.bg_listview_divider);
        listView.setDivider(divider);
        listView.setOnItemClickListener(onItemClickListener);

        EasiioAlertDialog.Builder dialogBuilder = new EasiioAlertDialog.Builder(context);
        dialogBuilder.setIcon(R.drawable.icon_dialog_title_for_menu);
        dialogBuilder.setTitle(R.string.popup_send_email);
        dialogBuilder.setContentView(listView);

        easiioAlertDialog = dialogBuilder.create();
        // Dropping the context and row data on dismiss means any later show() on this object does
        // nothing.
        easiioAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                mContext = null;
                mFillMaps = null;
            }
        });
    }

    public void show() {
        if (mFillMaps == null || mFillMaps.isEmpty() || easiioAlertDialog == null) {
            return;
        }
        easiioAlertDialog.show();

        if (!(mContext instanceof Activity)) {
            MarketLog.e(TAG, "show: not an activity.");
            return;
        }
        DialogUtils.setDialogWidth(mContext, easiioAlertDialog);
    }
}
