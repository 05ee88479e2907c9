/*
 * Backs a list of account statement rows. It holds Statement objects in a list and builds each row
 * from a reused view, showing the title, the amount with two decimals, the balance through the
 * money-unit string, and the time. setData replaces the list, add(pos, list) inserts only entries
 * newer than the current head, and add(list) appends. Each change that alters the list calls
 * notifyDataSetChanged.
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
import com.solnelix.runningman.service.pojo.Statement;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示帐号流水
 */
public class StatementViewAdapter extends BaseAdapter {

	private Activity activity;
	private List<Statement> data;
	

	public StatementViewAdapter(Activity activity) {
		this.activity = activity;
		data = new ArrayList<Statement>();
	}

	@Override
	public long getItemId(int position) {
		// The row id is the statement's own id, not its position.
		return data.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			// Freshly inflated rows get a holder attached with setTag, so recycled rows reach
			// their four TextViews through getTag without calling findViewById again.
			convertView = LayoutInflater.from(activity).inflate(R.layout.statement_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.titleTextView);
			holder.amount=(TextView) convertView.findViewById(R.id.amountTextView);
			holder.balance=(TextView) convertView.findViewById(R.id.balanceTextView);
			holder.ctime=(TextView) convertView.findViewById(R.id.ctimeTextView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Statement statement = data.get(position);
		holder.title.setText(statement.getTitle());
		holder.amount.setText(String.format("%1$.2f", statement.getAmount()));
		holder.balance.setText(activity.getResources().getString(R.string.moneyUnit,statement.getBalance()));
		// ctime is in seconds, so it is multiplied by 1000L into the milliseconds DateFormat
		// expects, e.g. 1500000000 becomes 1500000000000.
		holder.ctime.setText(DateFormat.format("yyyy.MM.dd HH:mm", statement.getCtime()*1000L));
		return convertView;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}


	public List<Statement> getData() {
		// Returns the live list, so changes made through it do not notify the view.
		return data;
	}

	public void setData(List<Statement> data) {
		// Keeps the caller's list itself rather than a copy.
		this.data = data;
		this.notifyDataSetChanged();
	}

	/**
	 * Example: the head ctime is 100 and the incoming ctimes are [130, 120, 100, 90], so only
	 * [130, 120] are inserted at pos; with no match the whole list goes in, and an empty list
	 * changes nothing.
	 */
	public void add(int pos,List<Statement> list) {
		if (!list.isEmpty()) {
			if (!this.data.isEmpty()) {
				// 只插入比当前第一条更新的记录，遇到已有记录即停止
				long ctime=this.data.get(0).getCtime();
				List<Statement> newList=new ArrayList<Statement>();
				for (Statement item : list) {
					if (ctime==item.getCtime()) {
						break;
					}
					newList.add(item);
				}
				this.data.addAll(pos, newList);
			}else {
				this.data.addAll(pos, list);
			}
			this.notifyDataSetChanged();
		}
	}

	public void add(List<Statement> list) {
		this.data.addAll(list);
		this.notifyDataSetChanged();
	}
	
	
	public static class ViewHolder{
		TextView title;
		TextView amount;
		TextView balance;
		TextView ctime;
	}
}
