/*
 * An adapter over an in-memory message list that starts empty and grows only through the two add
 * methods. One appends a page at the end. The other inserts a page at a position, dropping
 * incoming messages from the first one whose id matches the current head. getView reuses row views
 * through a ViewHolder kept in the view's tag, and shows the content and a formatted send time.
 */
package com.solnelix.runningman.view;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solnelix.runningman.R;
import com.solnelix.runningman.service.pojo.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统消息列表，每行显示消息内容和发送时间
 */
public class MessageListViewAdapter extends BaseAdapter {
    private Activity            activity;
    private List<Message>       messages;

    public MessageListViewAdapter(Activity activity) {
        this.activity = activity;
        this.messages = new ArrayList<Message>();
    }

    public static class ViewHolder{
        TextView            content;
        TextView            sendTime;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the message's own id.
        return messages.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder is created on each call but is replaced by the tagged one when a row view
        // is reused.
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            // Inflating with a null parent means the layout_* attributes on the row layout's root
            // are not applied.
            convertView = LayoutInflater.from(this.activity).inflate(R.layout.message_item, null);
            holder.content = (TextView) convertView.findViewById(R.id.contentTextView);
            holder.sendTime = (TextView) convertView.findViewById(R.id.sendTimeTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Message message = this.messages.get(position);
        holder.content.setText(message.getContent());
        // send_time is in seconds.
        holder.sendTime.setText(DateFormat.format("yyyy.MM.dd HH:mm", message.getSendTime() * 1000L));
        return convertView;
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public Object getItem(int position) {
        return this.messages.get(position);
    }

    /**
     * Inserts a newer page at pos. Incoming messages are taken up to the first one whose id equals
     * the current head, so messages already shown are not repeated.
     */
    public void add(int pos, List<Message> messages) {
        if(!messages.isEmpty()){
            if(!this.messages.isEmpty()){
                List<Message> newMessages = new ArrayList<Message>();
                // Example: if the head id is 10 and the incoming ids are 12, 11, 10, 9, then only
                // 12 and 11 are inserted.
                int id = this.messages.get(0).getId();
                for(Message message : messages){
                    if(id != message.getId()){
                        newMessages.add(message);
                    }else{
                        break;
                    }
                }
                // pos must lie between 0 and the current size, or addAll throws
                // IndexOutOfBoundsException.
                this.messages.addAll(pos, newMessages);
            }else{
                // When nothing is shown yet, the whole page is inserted unfiltered.
                this.messages.addAll(pos, messages);
            }
            // An empty incoming page changes nothing and skips the refresh.
            this.notifyDataSetChanged();
        }
    }

    public void add(List<Message> messages) {
        // Appends with no duplicate check, unlike the positional add.
        this.messages.addAll(messages);
        this.notifyDataSetChanged();
    }
}
