/*
 * Shows bank names, one row per string in the list, using the bank_item layout. An ArrayAdapter
 * given only a layout id expects that layout's root to be a TextView and sets each name as its
 * text.
 */
package com.solnelix.runningman.view;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.solnelix.runningman.R;

import java.util.List;

/**
 * 银行选择列表，每项是一个银行名称
 */
public class BankListViewAdapter extends ArrayAdapter<String> {

    public BankListViewAdapter(Context context, List<String> banks) {
        super(context, R.layout.bank_item, banks);
    }
}
