/*
 * Adapter that draws finished orders. Each row shows the order's sn, status name, a nested column
 * of goods with divider lines between them, and the order total. Rows are built from the internal
 * orders list, which only the two add methods change while notifying the list. add(pos, list)
 * inserts new orders up to the first one whose id matches the current head, and add(list) appends
 * without any check. Recycled rows keep their views in a ViewHolder stored as the row's tag.
 */
package com.solnelix.runningman.view;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solnelix.runningman.R;
import com.solnelix.runningman.service.pojo.Good;
import com.solnelix.runningman.service.pojo.Order;

import java.util.ArrayList;
import java.util.List;

public class MyFinishedOrderListViewAdapter extends BaseAdapter {
    private Activity            activity;
    private LayoutInflater      layoutInflater;

    /**
     * Owned by the adapter, and getOrders hands out this same list, so outside edits bypass
     * notifyDataSetChanged.
     */
    private List<Order>         orders;

    public MyFinishedOrderListViewAdapter(Activity activity) {
        this.activity = activity;
        this.orders = new ArrayList<Order>();
        this.layoutInflater = LayoutInflater.from(this.activity);
    }

    public static class ViewHolder{
        TextView            code;
        TextView            status;
        LinearLayout        goods;
        TextView            totalPrice;
    }

    @Override
    public long getItemId(int position) {
        // The order id from the server is used as the stable row id.
        return orders.get(position).getOrderInfo().getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // This fresh holder is only used for a new row; recycled rows replace it with the tagged
        // one.
        ViewHolder holder = new ViewHolder();

        // convertView为null的时候初始化convertView。

        if (convertView == null) {
            convertView = LayoutInflater.from(this.activity).inflate(R.layout.order_finished_item, null);
            holder.code = (TextView) convertView.findViewById(R.id.orderCodeTextView);
            holder.status = (TextView) convertView.findViewById(R.id.orderStatusTextView);
            holder.goods = (LinearLayout) convertView.findViewById(R.id.goodsLayout);
            holder.totalPrice = (TextView) convertView.findViewById(R.id.orderTotalPriceTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Order order = this.orders.get(position);
        Resources res = this.activity.getResources();

        holder.code.setText(order.getOrderInfo().getSn());
        holder.status.setText(order.getOrderInfo().getStatus().getName());
        // A recycled row still holds the previous order's goods, so they are cleared before
        // re-adding.
        holder.goods.removeAllViews();

        for (int i = 0; i < order.getGoods().size(); i++) {
            Good good = order.getGoods().get(i);

            // A divider is added before every good except the first, so 3 goods give 5 children: 3
            // items and 2 lines.
            if(i!=0){
                holder.goods.addView(layoutInflater.inflate(R.layout.line, null));
            }

            View goodsItemView = layoutInflater.inflate(R.layout.order_goods_item, null);
            ImageView cover = (ImageView) goodsItemView.findViewById(R.id.coverImageView);
            ImageLoader.getInstance().displayImage(good.getCover(), cover);
            TextView nameTextView = (TextView) goodsItemView.findViewById(R.id.nameTextView);
            nameTextView.setText(good.getName());
            TextView quantityTextView = (TextView) goodsItemView.findViewById(R.id.quantityTextView);
            // goodUnit is filled with quantity and amount as its first and second format
            // arguments.
            quantityTextView.setText(res.getString(R.string.goodUnit,good.getQuantity(),good.getAmount()));

            holder.goods.addView(goodsItemView);
        }

        holder.totalPrice.setText(res.getString(R.string.moneyUnit,order.getOrderInfo().getAmount()));

        return convertView;
    }

    @Override
    public int getCount() {
        return this.orders.size();
    }

    @Override
    public Object getItem(int position) {
        return this.orders.get(position);
    }

    public List<Order> getOrders() {
        return orders;
    }

    /**
     * This walks the incoming list until it meets the current head's id. With head id 7 and
     * incoming ids 9, 8, 7, 6, only 9 and 8 are inserted at pos. If the first incoming id is 7,
     * nothing is inserted. If 7 never appears, all incoming orders are inserted. An empty incoming
     * list returns without notifying.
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
                if(newOrders.size()>0){
                    this.orders.addAll(pos, newOrders);
                }
            }else{
                // With no current head there is nothing to compare against, so everything is
                // inserted.
                this.orders.addAll(pos,orders);
            }
            this.notifyDataSetChanged();
        }
    }

    /**
     * Appends without comparing ids, so repeated orders show twice.
     */
    public void add(List<Order> orders) {
        this.orders.addAll(orders);
        this.notifyDataSetChanged();
    }
}
