/*
 * Lists system messages with pagination and marks new messages as seen when opened. The first load
 * fetches page 1 and appends it; pull-up fetches page+1 and appends; pull-down fetches page 1
 * again and inserts it at position 0. The inner MessageCallback decides between appending and
 * inserting from its pos field, and only appending advances page. On the first appended page it
 * also stores the newest message id.
 */
package com.solnelix.runningman.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solnelix.runningman.R;
import com.solnelix.runningman.service.api.impl.UserApiImpl;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.service.pojo.Message;
import com.solnelix.runningman.service.storage.SPStorage;
import com.solnelix.runningman.util.TextUtil;
import com.solnelix.runningman.view.MessageListViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统消息页面
 */
public class MessageActivity extends RequireLoginActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {

    private PullToRefreshListView messageListView;
    private MessageListViewAdapter adapter;
    private TextView emptyView;

    /**
     * Number of pages appended so far; pull-up requests page + 1, so after the first load (page 1)
     * the next pull-up asks for page 2.
     */
    private int page = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        messageListView = (PullToRefreshListView) findViewById(R.id.messageListView);
        adapter = new MessageListViewAdapter(this);
        messageListView.setOnRefreshListener(this);
        messageListView.setAdapter(adapter);

        emptyView = TextUtil.getEmptyView(this, "暂时没有任何消息");
        ((ViewGroup) messageListView.getParent()).addView(emptyView);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears the stored new-message marker as soon as the list is opened, before the
                // fetch completes.
                SPStorage.setNewMessage(MessageActivity.this, false);
                UserApiImpl.getInstance().message(app.getUserContext().getToken(), 1, new MessageCallback(MessageActivity.this));
            }
        });

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Position 0 makes the callback insert results at the top without advancing page.
        UserApiImpl.getInstance().message(app.getUserContext().getToken(), 1, new MessageCallback(this, 0));
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // The default callback appends and increments page, but only when the response is
        // non-empty, so an empty page is requested again on the next pull-up.
        UserApiImpl.getInstance().message(app.getUserContext().getToken(), (page + 1), new MessageCallback(this));
    }

    @Override
    public void onBackPressed() {
        backActivity(UserCenterActivity.class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backActivity(UserCenterActivity.class);
        }
        return super.onOptionsItemSelected(item);
    }


    public class MessageCallback extends RequestCallback {

        /**
         * -1 means append the results as the next page; a value of 0 or more means insert at that
         * adapter position.
         */
        private int pos = -1;

        public MessageCallback(Context context) {
            super(context);
        }

        public MessageCallback(Context context, int pos) {
            super(context);
            this.pos = pos;

        }

        @Override
        public void onFailure(Exception e) {
            messageListView.onRefreshComplete();
            Toast.makeText(MessageActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.i("rm", "" + e.getMessage());
        }

        @Override
        public void onSuccess(Object object) {
            JSONArray res = (JSONArray) object;
            // An empty response only shows the empty view and stops the refresh animation; neither
            // the adapter nor page changes.
            if (res.length() == 0) {
                messageListView.setEmptyView(emptyView);
                messageListView.onRefreshComplete();
            } else {
                List<Message> messages = new ArrayList<>();
                for (int i = 0; i < res.length(); i++) {
                    Message message = new Message();
                    try {
                        // Each entry must have id, content and send_time; an entry missing any of
                        // them is logged and skipped.
                        JSONObject o = res.getJSONObject(i);
                        message.setId(o.getInt("id"));
                        message.setContent(o.getString("content"));
                        message.setSendTime(o.getLong("send_time"));
                        messages.add(message);
                    } catch (Exception e) {
                        Log.i("rm", e.toString());
                    }
                }

                //记录服务器最新的一条消息Id
                if (page == 0 && messages.size() > 0) {
                    SPStorage.setNewMessageId(MessageActivity.this, messages.get(0).getId());
                }
                if (pos >= 0) {
                    adapter.add(pos, messages);
                } else {
                    ++page;
                    adapter.add(messages);
                }
                messageListView.onRefreshComplete();

            }
        }
    }

}
