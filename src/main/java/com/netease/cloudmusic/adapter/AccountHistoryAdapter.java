/*
 * Offers a saved email in a drop-down. The constructor reads at most one address from preferences
 * into history. The Filter keeps entries that start with the typed text, ignoring case, and swaps
 * the adapter's items for those matches.
 */
package com.netease.cloudmusic.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions for an email field: the email last used to log in or bind, as saved under
 * "login_record", when it starts with what was typed.
 */
public class AccountHistoryAdapter extends BaseListAdapter<String> implements Filterable {
    /**
     * Filled only in the constructor, so it holds zero or one address.
     */
    private final List<String> history = new ArrayList<String>();

    public AccountHistoryAdapter(Context context) {
        super(context);
        String email = context.getSharedPreferences("login_record", 0).getString("email", "");
        if (!TextUtils.isEmpty(email)) {
            history.add(email);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        ((TextView) convertView).setText(getItem(position));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<String> matched = new ArrayList<String>();
                // A null constraint becomes "", which every entry starts with, so clearing the
                // field offers the saved address again.
                String typed = constraint == null ? "" : constraint.toString().toLowerCase();
                for (String account : history) {
                    // The account itself is no suggestion once it is typed out in full.
                    if (account.toLowerCase().startsWith(typed) && !account.equalsIgnoreCase(typed)) {
                        matched.add(account);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matched;
                results.count = matched.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Android runs performFiltering on a worker thread and publishResults on the main
                // thread, so the adapter's items are replaced only here.
                replaceAll((List<String>) results.values);
            }
        };
    }
}
