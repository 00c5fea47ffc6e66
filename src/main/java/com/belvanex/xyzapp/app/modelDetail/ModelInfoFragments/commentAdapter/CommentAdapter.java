/*
 * Binds a list of comment items to RecyclerView rows inflated from block_model_comment.
 * onBindViewHolder fills each row from its CommentItem and rebuilds the reply views inside the
 * row's LinearLayout on every bind. showAvatar either loads a photo through ImageLoader or shows
 * the default avatar. The adapter works on the caller's list: removeComment deletes from it and
 * reports the removal to RecyclerView. The option button reports its row's current position to the
 * listener set by setCommentActionListener.
 */
package com.belvanex.xyzapp.app.modelDetail.ModelInfoFragments.commentAdapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.webapi.ImageLoader;
import com.belvanex.xyzapp.webapi.model.CommentReply;

import java.util.List;

/**
 * Comment rows of a model: avatar, nickname, date, rating and message, with the replies listed
 * under each comment. The option button of a row reports its position to the listener.
 */
public class CommentAdapter extends RecyclerView.Adapter {

    /**
     * The same list object the caller passed in, so removeComment changes the caller's list too.
     */
    private List<CommentItem> comments;
    /**
     * May be null; the click handler checks for that before calling it.
     */
    private CommentActionListener listener;

    public interface CommentActionListener {
        void onCommentOptionClick(int position, View anchorView);
    }

    public CommentAdapter(List<CommentItem> comments) {
        this.comments = comments;
    }

    public void setCommentActionListener(CommentActionListener listener) {
        this.listener = listener;
    }

    /**
     * Removes the item and notifies with the same position, so the following rows shift up by one
     * without a full rebind. The position must be within the list's range.
     */
    public void removeComment(int position) {
        comments.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Comment ids are decimal numbers, so they serve as the stable ids.
     */
    @Override
    public long getItemId(int position) {
        // parseLong throws on a null or non-numeric id. For example, "12" gives 12.
        return Long.parseLong(comments.get(position).commentId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
        // the layout params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.block_model_comment, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CommentViewHolder viewHolder = (CommentViewHolder) holder;
        CommentItem item = comments.get(position);

        showAvatar(viewHolder.avatarView, item.photoUrl);
        viewHolder.nicknameView.setText(item.nickname);
        viewHolder.timeView.setText(item.time);
        viewHolder.messageView.setText(item.message);
        // Replies and comments left without a rating carry 0, which shows no stars.
        viewHolder.ratingView.setRating(item.rating);
        // GONE also removes the space the stars take up. For example, a rating of 0 hides the bar,
        // while 3.5 shows it.
        viewHolder.ratingView.setVisibility(item.rating > 0 ? View.VISIBLE : View.GONE);

        // Rows are recycled, so the replies of the row's previous comment must be removed before
        // this comment's replies are added.
        viewHolder.replyList.removeAllViews();
        if (item.replies != null) {
            LayoutInflater inflater = LayoutInflater.from(viewHolder.itemView.getContext());
            for (CommentReply reply : item.replies) {
                // Inflates a new view for each reply on every bind, including when a recycled row
                // scrolls back into view.
                View replyView = inflater.inflate(R.layout.block_comment_reply, viewHolder.replyList, false);
                showAvatar((ImageView) replyView.findViewById(R.id.replyAvatar), reply.photoUrl);
                ((TextView) replyView.findViewById(R.id.replyNickname)).setText(reply.nickname);
                ((TextView) replyView.findViewById(R.id.replyTime)).setText(reply.createTime);
                ((TextView) replyView.findViewById(R.id.replyMessage)).setText(reply.message);
                viewHolder.replyList.addView(replyView);
            }
        }
    }

    /**
     * Photo addresses may come without a scheme; those are fetched over http, as the member avatar
     * is.
     */
    private static void showAvatar(ImageView view, String photoUrl) {
        // A null or empty address falls back to the bundled avatar. Setting it also replaces any
        // photo left over from the recycled row.
        if (photoUrl == null || photoUrl.isEmpty()) {
            view.setImageResource(R.drawable.avatar);
            return;
        }
        new ImageLoader(view, photoUrl.contains("://") ? photoUrl : "http://" + photoUrl);
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatarView;
        public TextView nicknameView;
        public TextView timeView;
        public RatingBar ratingView;
        public TextView messageView;
        public LinearLayout replyList;

        public CommentViewHolder(View view) {
            super(view);
            avatarView = (ImageView) view.findViewById(R.id.commentAvatar);
            nicknameView = (TextView) view.findViewById(R.id.commentNickname);
            timeView = (TextView) view.findViewById(R.id.commentTime);
            ratingView = (RatingBar) view.findViewById(R.id.commentRating);
            messageView = (TextView) view.findViewById(R.id.commentMessage);
            replyList = (LinearLayout) view.findViewById(R.id.commentReplies);
            view.findViewById(R.id.commentOption).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than bind time, so it stays
                    // correct after removals. NO_POSITION, which is reported while a layout change
                    // is pending, skips the click.
                    if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onCommentOptionClick(getAdapterPosition(), v);
                    }
                }
            });
        }
    }
}
