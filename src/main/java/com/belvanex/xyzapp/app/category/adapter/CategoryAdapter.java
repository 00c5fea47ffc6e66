/*
 * Adapter that shows category names in CategoryFragment's list, one block_gallery_category row per
 * name. getItem returns the name string itself, which CategoryFragment passes on as the title of
 * the tapped category.
 */
package com.belvanex.xyzapp.app.category.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvanex.xyzapp.app.R;

import java.util.List;

public class CategoryAdapter extends BaseAdapter {
    private Context context;
    private List<String> names;
    private LayoutInflater inflater;

    public CategoryAdapter(Context context, List<String> names, LayoutInflater inflater) {
        this.context = context;
        this.names = names;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int i) {
        return names.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so callers have to go by position, as CategoryFragment does.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on each call; the recycled view passed in is not reused.
        View itemView = inflater.inflate(R.layout.block_gallery_category, viewGroup, false);

        TextView nameView = (TextView) itemView.findViewById(R.id.categoryName);

        nameView.setText(names.get(i));

        return itemView;
    }
}
