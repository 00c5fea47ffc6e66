/*
 * Turns a set of error codes into message strings once, in the constructor, and shows one per row
 * with a divider between rows. The list is fixed after construction, and its order is the set's
 * iteration order, not numeric code order.
 */
package com.belvanex.dashboard.fragment.dialog;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvanex.dashboard.AppResources;
import com.belvanex.dashboard.messages.StatusMessages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ErrorListAdapter extends RecyclerView.Adapter {

    private List<String> messages;

    public ErrorListAdapter(Context context, HashSet<Integer> errorCodes) {
        messages = new ArrayList<>();
        // errorCodes must not be null; an empty set gives zero rows. Two codes that map to the
        // same text each still get their own row.
        for (Integer errorCode : errorCodes) {
            messages.add(StatusMessages.getErrorMessage(context, errorCode));
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public ErrorViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(AppResources.Layouts.row_error_list, parent, false);
        return new ErrorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Assumes every holder passed in was created by inflateViewHolder, so the cast holds.
        bindRow((ErrorViewHolder) viewHolder, position);
    }

    /**
     * Both branches are needed because holders are recycled: a holder that showed the last row may
     * be reused for a middle one. With three messages, positions 0 and 1 show the divider and
     * position 2 hides it.
     */
    public void bindRow(ErrorViewHolder viewHolder, int position) {
        // The last row has no divider below it
        if (position == (messages.size() -1)) {
            viewHolder.dividerLine.setVisibility(View.GONE);
        } else {
            viewHolder.dividerLine.setVisibility(View.VISIBLE);
        }
        viewHolder.messageText.setText(messages.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    public static class ErrorViewHolder extends RecyclerView.ViewHolder {
        public TextView messageText;
        public View dividerLine;


        public ErrorViewHolder(View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(AppResources.Ids.errorMessage);
            dividerLine = itemView.findViewById(AppResources.Ids.divider_line);
        }
    }

}
