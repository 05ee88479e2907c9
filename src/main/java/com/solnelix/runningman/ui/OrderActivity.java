/*
 * Lists the courier's in-progress orders with pull-down refresh and pull-up paging, and links to
 * finished orders and to order detail. The first load appends page 1, pull-up appends page+1, and
 * pull-down replaces the list with page 1. The inner OrderCallback parses each JSON entry with
 * Order.load and either appends it or, for a refresh, puts it in a cleared list at pos.
 */
package com.solnelix.runningman.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solnelix.runningman.R;
import com.solnelix.runningman.service.api.impl.OrderApiImpl;
import com.solnelix.runningman.service.http.callback.RequestCallback;
import com.solnelix.runningman.service.pojo.Order;
import com.solnelix.runningman.util.TextUtil;
import com.solnelix.runningman.view.MyOrderListViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 订单列表
 */
public class OrderActivity extends RequireLoginActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

    private PullToRefreshListView orderListView;
    private MyOrderListViewAdapter adapter;
    private TextView emptyView;

    /**
     * Count of pages appended; pull-up asks for page + 1 and the counter rises only when that page
     * returns orders.
     */
    private int page = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        // The finished-orders row routes to onClick, which opens OrderFinishedActivity.
        findViewById(R.id.finishedOrderLayout).setOnClickListener(this);

        orderListView = (PullToRefreshListView) findViewById(R.id.orderListView);
        adapter = new MyOrderListViewAdapter(this);
        orderListView.setAdapter(adapter);
        orderListView.setOnRefreshListener(this);
        orderListView.setOnItemClickListener(this);

        emptyView = TextUtil.getEmptyView(this, "暂时没有任何订单");
        ((ViewGroup) orderListView.getParent()).addView(emptyView);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs immediately on the UI thread during onCreate; the callback has no position,
                // so the first page is appended and page becomes 1 if it has orders.
                OrderApiImpl.getInstance().inProgress(app.getUserContext().getToken(), 1, new OrderCallback(OrderActivity.this));
            }
        });
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Refetches page 1 and replaces the list with it, setting page back to 1.
        OrderApiImpl.getInstance().inProgress(app.getUserContext().getToken(), 1, new OrderCallback(this, 0));
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        OrderApiImpl.getInstance().inProgress(app.getUserContext().getToken(), (page + 1), new OrderCallback(this));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finishedOrderLayout: {
                forwardActivity(OrderFinishedActivity.class);
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // Subtracts one for the pull-to-refresh header row at the top of the inner list.
        intent.putExtra("order", adapter.getOrders().get(position - 1).getMeta());
        intent.setClass(this, OrderDetailActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }


    @Override
    public void onBackPressed() {
        // Both back and the action bar's home go to the user center instead of simply finishing
        // this screen.
        backActivity(UserCenterActivity.class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backActivity(UserCenterActivity.class);
        }
        return super.onOptionsItemSelected(item);
    }


    public class OrderCallback extends RequestCallback {

        /**
         * -1 selects append-and-advance-page; 0 or more selects insertion at that position.
         */
        private int pos = -1;

        public OrderCallback(Context context) {
            super(context);
        }

        /**
         * The constructor for positional insertion stores the context straight into the inherited
         * field.
         */
        public OrderCallback(Context context, int pos) {
            this.pos = pos;
            this.context = context;
        }

        @Override
        public void onFailure(Exception e) {
            orderListView.onRefreshComplete();
            Toast.makeText(OrderActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.i("rm", "" + e.getMessage());
        }

        @Override
        public void onSuccess(Object object) {
            JSONArray res = (JSONArray) object;
            // An empty page shows the empty view and ends the refresh; page is not advanced, so
            // pull-up retries the same page.
            if (res.length() == 0) {
                orderListView.setEmptyView(emptyView);
                orderListView.onRefreshComplete();
            } else {
                List<Order> orders = new ArrayList<>();
                // An entry that fails Order.load is logged and left out, so the inserted or
                // appended batch can be smaller than the response.
                for (int i = 0; i < res.length(); i++) {
                    Order order = new Order();
                    try {
                        if (order.load(res.getJSONObject(i))) {
                            orders.add(order);
                        }
                    } catch (Exception e) {
                        Log.i("rm", "解析订单数据异常:" + e.getMessage());
                    }
                }
                // A refresh callback (pos 0) replaces the list with the first page, since orders
                // leave it once finished; a paging callback appends its batch and counts the page.
                if (pos >= 0) {
                    adapter.getOrders().clear();
                    page = 1;
                    adapter.add(pos, orders);
                } else {
                    ++page;
                    adapter.add(orders);
                }

                orderListView.onRefreshComplete();

            }
        }
    }

}
