/*
 * Shows tag labels in a RecyclerView and opens a tag search screen when one is tapped.
 * RecyclerView calls onCreateViewHolder, which delegates to inflateViewHolder. It also calls
 * onBindViewHolder, which casts the holder and delegates to bindTag. The tag list is kept by
 * reference, so a caller that changes it has to notify the adapter.
 */
package com.belvanex.xyzapp.app.modelDetail.ModelInfoFragments;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.search.SearchModelByTagActivity;

import java.util.List;

/**
 * This adapter is for
 * 1. Create Tag view holder.
 * 2. Bind value to tag.
 */

public class TagAdapter extends RecyclerView.Adapter {

    private RecyclerView.LayoutManager layoutManager;
    private List<ValueHolder> tags;
    private Context context;

    public TagAdapter(List<ValueHolder> infoList, Context context, RecyclerView.LayoutManager layoutManager) {
        this.tags = infoList;
        this.context = context;
        this.layoutManager = layoutManager;
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    public TagViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.block_model_tags, parent, false);
        TagViewHolder viewHolder = new TagViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from inflateViewHolder, so the cast to TagViewHolder holds.
        TagViewHolder viewHolder = (TagViewHolder) holder;
        bindTag(viewHolder, position);
    }

    public void bindTag(TagViewHolder holder, int position) {
        ValueHolder valueHolder = tags.get(position);
        holder.tagView.setText(valueHolder.getText());

        // A new listener is set on every bind, so a recycled row searches for the tag it shows
        // now. The text is read from the tapped view, which holds the bound tag text.
        holder.tagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SearchModelByTagActivity.class);
                // The tag text is stored under "tagName" as a CharSequence extra.
                intent.putExtra("tagName", ((TextView)view).getText());
                context.startActivity(intent);
            }
        });
    }

    /**
     * Caches the tag label view so binding does not have to look it up again.
     */
    public static class TagViewHolder extends RecyclerView.ViewHolder {
        public TextView tagView;

        public TagViewHolder(View view) {
            super(view);
            tagView = (TextView) view.findViewById(R.id.modelTagView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
