/*
 * Sets up a screen for checking invitations. onCreate sets the layout and then calls buildLayout,
 * which makes the back button finish the activity. buildLayout also sets up a pull-to-refresh list
 * whose empty view shows the no-invitation text. Each lifecycle callback writes a MarketLog line,
 * and onResume and onPause also report to Baidu StatService.
 */
package com.belbefen.android.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belbefen.android.R;

public class CheckInviteActivity extends EasiioActivity {

    private static final String TAG = "[EASIIOPBX]CheckInviteActivity";

    private PullToRefreshListView mInvitationListView;

    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        MarketLog.i(TAG, "onCreate...");
        setContentView(R.layout.check_invite_layout);
        buildLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        MarketLog.i(TAG, "onResume...");
        // StatService.onResume and StatService.onPause are called as a pair from this activity, so
        // if one of them moves, the other should move with it.
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MarketLog.i(TAG, "onPause...");
        StatService.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MarketLog.i(TAG, "onDestroy...");
    }

    private void buildLayout() {
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mInvitationListView = (PullToRefreshListView)findViewById(R.id.invitation_listview);
        // The empty view is inflated with no parent, so layout params on its XML root are not
        // applied. Its text is then set to the no-invitation string.
        View empty_view = LayoutInflater.from(this).inflate(R.layout.empty_layout, null);
        ((TextView)empty_view.findViewById(R.id.empty_textview)).setText(R.string.no_invitation);
        // PULL_FROM_START means only a pull-down at the top of the list starts a refresh.
        mInvitationListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mInvitationListView.setEmptyView(empty_view);
        mInvitationListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
    }
}
