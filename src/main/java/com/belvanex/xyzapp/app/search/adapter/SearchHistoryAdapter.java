/*
 * List adapter that shows one string per row in the search_history_name text of the
 * activity_search_model_list layout. It holds the caller's list itself rather than a copy. Item
 * ids are simply row positions, and getView inflates a fresh row on every call instead of reusing
 * the view it is passed.
 */
package com.belvanex.xyzapp.app.search.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvanex.xyzapp.app.R;

import java.util.List;

public class SearchHistoryAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<String> keywords;

    public SearchHistoryAdapter(Context context_, List<String> data){
        context = context_;
        keywords = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return keywords.size();
    }

    @Override
    public Object getItem(int position) {
        return keywords.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        v = inflater.inflate(R.layout.activity_search_model_list, parent, false);
        TextView textView = (TextView) v.findViewById(R.id.search_history_name);
        textView.setText(keywords.get(position));
        return v;
    }
}
