/*
 * Adapter for active orders. Each row shows the ship avatar, name and mobile, plus the status,
 * total price and number of goods lines, and a per-row countdown built from the order's limit
 * time. Each ViewHolder owns at most one OrderTimer, which is cancelled and replaced whenever the
 * row is bound to another order. One click handler serves every row's call area and opens the
 * dialer with the number shown in that row. The orders list can be replaced with setOrders or
 * extended with the add methods, and each of these notifies the list.
 */
package com.solnelix.runningman.view;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solnelix.runningman.R;
import com.solnelix.runningman.service.pojo.Order;
import com.solnelix.runningman.service.pojo.OrderStatus;
import com.solnelix.runningman.ui.BaseActivity;
import com.solnelix.runningman.util.OrderTimer;
import com.solnelix.runningman.widget.CircularImageView;

import java.util.ArrayList;
import java.util.List;

public class OrderListViewAdapter extends BaseAdapter implements View.OnClickListener{
    private BaseActivity        activity;
    private LayoutInflater      layoutInflater;

    private List<Order>         orders;

    public OrderListViewAdapter(BaseActivity activity) {
        this.activity = activity;
        this.orders = new ArrayList<Order>();
        this.layoutInflater = LayoutInflater.from(this.activity);
    }

    public static class ViewHolder{
        CircularImageView   avatar;
        TextView            name;
        TextView            mobile;
        TextView            status;
        TextView            quantity;
        TextView            time;
        TextView            totalPrice;

        LinearLayout        callLayout;

        /**
         * The countdown currently driving this row's time text, kept here so a rebind can cancel
         * it.
         */
        OrderTimer          timer;
    }

    @Override
    public long getItemId(int position) {
        return orders.get(position).getOrderInfo().getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Only kept for a newly inflated row; a reused row swaps in its tagged holder.
        ViewHolder holder = new ViewHolder();

        // convertView为null的时候初始化convertView。

        if (convertView == null) {
            convertView = this.layoutInflater.inflate(R.layout.order_item, null);
            holder.avatar = (CircularImageView) convertView.findViewById(R.id.avatarImageView);
            holder.name = (TextView) convertView.findViewById(R.id.nameTextView);
            holder.mobile = (TextView) convertView.findViewById(R.id.mobileTextView);
            holder.status = (TextView) convertView.findViewById(R.id.statusTextView);
            holder.totalPrice = (TextView) convertView.findViewById(R.id.totalPriceTextView);
            holder.quantity = (TextView)convertView.findViewById(R.id.quantityTextView);
            holder.time = (TextView)convertView.findViewById(R.id.timeTextView);
            holder.callLayout = (LinearLayout)convertView.findViewById(R.id.callLayout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Order order = this.orders.get(position);
        Resources res = this.activity.getResources();

        ImageLoader.getInstance().displayImage(order.getOrderShip().getAvatar(), holder.avatar);
        holder.name.setText(order.getOrderShip().getName());
        holder.mobile.setText(order.getOrderShip().getMobile());
        holder.status.setText(order.getOrderInfo().getStatus().getName());
        holder.totalPrice.setText(res.getString(R.string.totalPriceWithColon,order.getOrderInfo().getAmount()));
        // This counts goods entries, not the sum of their quantities.
        holder.quantity.setText(res.getString(R.string.quantityWithColon, order.getGoods().size()));

        // a recycled view must not keep the previous order's countdown
        if (holder.timer != null) {
            holder.timer.cancel();
        }
        // Limit time is passed in seconds. Delivery orders end on the justComing text, and all
        // other statuses end on an empty string.
        holder.timer = new OrderTimer(holder.time
                , order.getOrderInfo().getLimitTime()
                , order.getOrderInfo().getStatus()== OrderStatus.DELIVERY ? R.string.justComing : R.string.emptyString);
        holder.timer.start();

        // All rows share this adapter as their listener, so the row's number is found from the
        // clicked view rather than from position.
        holder.callLayout.setOnClickListener(this);



        return convertView;
    }

    @Override
    public void onClick(View v) {
        // findViewById searches only v and its descendants, so mobileTextView must sit inside
        // callLayout or this returns null.
        TextView mobileTextView = (TextView)v.findViewById(R.id.mobileTextView);
        Uri uri = Uri.parse(String.format("tel:%s",mobileTextView.getText().toString()));
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call
        // itself.
        Intent intent=new Intent(Intent.ACTION_DIAL, uri);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        Log.i("rm",mobileTextView.getText().toString());
    }

    @Override
    public int getCount() {
        return this.orders.size();
    }

    @Override
    public Object getItem(int position) {
        return this.orders.get(position);
    }

    /**
     * This keeps the caller's list itself, so later add calls change that same list.
     */
    public void setOrders(List<Order> orders) {
        this.orders = orders;
        this.notifyDataSetChanged();
    }

    public List<Order> getOrders() {
        return orders;
    }

    /**
     * Inserts incoming orders up to the first one whose id equals the current head's id. With head
     * id 20 and incoming ids 22, 21, 20, only 22 and 21 are inserted at pos. If no match is found,
     * all of them are inserted. An empty incoming list skips the notify.
     */
    public void add(int pos, List<Order> orders) {
        if(!orders.isEmpty()){
            if(!this.orders.isEmpty()){
                List<Order> newOrders = new ArrayList<Order>();
                int id = this.orders.get(0).getOrderInfo().getId();
                for(Order order : orders){
                    if(id != order.getOrderInfo().getId()){
                        newOrders.add(order);
                    }else{
                        break;
                    }
                }
                // When newOrders is empty, this addAll changes nothing, but the list is still
                // notified.
                this.orders.addAll(pos, newOrders);
            }else{
                this.orders.addAll(pos,orders);
            }
            this.notifyDataSetChanged();
        }
    }

    /**
     * Plain append with no id comparison.
     */
    public void add(List<Order> orders) {
        this.orders.addAll(orders);
        this.notifyDataSetChanged();
    }
}
