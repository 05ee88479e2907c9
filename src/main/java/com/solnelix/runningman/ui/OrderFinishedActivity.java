/*
 * Shows the signed-in user's finished orders in a pull-to-refresh list and opens a detail screen
 * for a tapped order. onCreate loads page 1 through OrderApiImpl with the user's token. Pulling up
 * asks for the page after `page`, and pulling down asks for page 1 again. Each request gets an
 * OrderCallback, which parses the JSON array into Order objects and hands them to the shared
 * adapter, either at a given position or appended. `page` counts appended pages and only appending
 * callbacks advance it.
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
import com.solnelix.runningman.view.MyFinishedOrderListViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class OrderFinishedActivity extends RequireLoginActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

    private PullToRefreshListView orderListView;
    private MyFinishedOrderListViewAdapter adapter;
    /**
     * Number of pages appended so far. The first load moves it from 0 to 1, so the next pull-up
     * requests page 2.
     */
    private int page = 0;
    private TextView emptyView;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // The clicked row position is reduced by one before indexing the adapter's orders, so row
        // 1 opens orders index 0. The order's meta value travels as the "order" extra.
        intent.putExtra("order", adapter.getOrders().get(position - 1).getMeta());
        intent.setClass(this, OrderDetailActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down always refetches page 1 and passes position 0, so the callback inserts at that
        // position and leaves `page` unchanged.
        OrderApiImpl.getInstance().finished(app.getUserContext().getToken(), 1, new OrderCallback(this, 0));
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        OrderApiImpl.getInstance().finished(app.getUserContext().getToken(), page + 1, new OrderCallback(this));
    }

    public class OrderCallback extends RequestCallback {
        /**
         * -1 marks an appending request. A value of 0 or more is the position handed to
         * adapter.add(pos, orders).
         */
        private int pos = -1;

        public OrderCallback(Context context) {
            super(context);
        }

        public OrderCallback(Context context, int pos) {
            this.pos = pos;
            // This constructor stores the context field directly instead of passing it to the
            // one-argument super constructor.
            this.context = context;
        }

        @Override
        public void onFailure(Exception exception) {
            // The refresh indicator is ended on the failure path as well as on both success paths.
            orderListView.onRefreshComplete();
            Toast.makeText(OrderFinishedActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
            Log.i("rm", "" + exception.getMessage());
        }

        @Override
        public void onSuccess(Object result) {
            JSONArray res = (JSONArray) result;
            // An empty array shows the empty-state text and changes neither the adapter nor
            // `page`.
            if (res.length() == 0) {
                orderListView.setEmptyView(emptyView);
                orderListView.onRefreshComplete();
            } else {
                List<Order> orders = new ArrayList<Order>();
                for (int i = 0; i < res.length(); i++) {
                    Order order = new Order();
                    try {
                        // Objects that fail to load or throw are skipped, so the list can receive
                        // fewer orders than the array holds.
                        if (order.load(res.getJSONObject(i))) {
                            orders.add(order);
                        }
                    } catch (Exception e) {
                        Log.i("rm", "解析订单数据异常:" + e.getMessage());
                    }
                }
                if (pos >= 0) {
                    adapter.add(pos, orders);
                } else {
                    // Only appending callbacks advance the page counter. For example, after the
                    // first load page is 1; a pull-up then fetches page 2, and page becomes 2.
                    ++page;
                    adapter.add(orders);
                }
                orderListView.onRefreshComplete();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_finished);
        orderListView = (PullToRefreshListView) findViewById(R.id.orderListView);
        adapter = new MyFinishedOrderListViewAdapter(this);
        orderListView.setAdapter(adapter);
        orderListView.setOnItemClickListener(this);
        orderListView.setOnRefreshListener(this);
        emptyView = TextUtil.getEmptyView(this, "暂时没有任何订单");
        ((ViewGroup) orderListView.getParent()).addView(emptyView);
        // onCreate already runs on the UI thread, so this Runnable runs at once. The first load
        // passes no position, so it appends and advances `page`.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OrderApiImpl.getInstance().finished(app.getUserContext().getToken(), 1, new OrderCallback(OrderFinishedActivity.this));
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        // The reverse slide animation is applied after finish, mirroring the animation used when
        // opening the detail screen.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // The Up button closes the screen the same way as Back, and the superclass handler's
            // result is still returned.
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
        return super.onOptionsItemSelected(item);
    }
}
