/*
 * Shows a model's comment thread and the signed-in member's own rating and avatar, and lets the
 * member post a comment, reply to a comment, or delete a comment they wrote. onCreateView wires
 * the views and starts three separate asynchronous loads: the avatar, the comment list and the
 * rating. A successful rating, comment or reply clears the shared comments list and calls
 * loadComments, which refills that same list the adapter holds. A successful delete removes only
 * the matching row locally. modelId comes from withModelId or, after the fragment is recreated,
 * from the saved "modelId" bundle entry.
 */
package com.belvanex.xyzapp.app.modelDetail.ModelInfoFragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.dialog.DialogFactory;
import com.belvanex.xyzapp.app.modelDetail.ModelInfoFragments.commentAdapter.CommentAdapter;
import com.belvanex.xyzapp.app.modelDetail.ModelInfoFragments.commentAdapter.CommentItem;
import com.belvanex.xyzapp.control.CircularImageView;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.BaseApiClient;
import com.belvanex.xyzapp.webapi.MemberApi;
import com.belvanex.xyzapp.webapi.cache.BitmapCache;
import com.belvanex.xyzapp.webapi.collection2.ModelApi;
import com.belvanex.xyzapp.webapi.response.ApiResponse;
import com.belvanex.xyzapp.webapi.member.MemberListResponse;
import com.belvanex.xyzapp.webapi.model.CommentReply;
import com.belvanex.xyzapp.webapi.model.ModelComment;
import com.belvanex.xyzapp.webapi.model.ModelCommentListResponse;
import com.belvanex.xyzapp.webapi.model.ModelRatingResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class is for
 * 1. allow member to delete a comment ( only for owner ).
 * 2. allow member to reply a question.
 */

public class ModelCommentFragment extends android.support.v4.app.Fragment implements CommentAdapter.CommentActionListener {

    /**
     * Created on first use and then shared by the rating and delete paths. loadComments and
     * postComment build their own ModelApi each call instead.
     */
    private ModelApi commentApi;
    /**
     * Both are read from SessionStore when the view is created. userId decides whether the delete
     * option appears, and requests read the token from SessionStore again when they run.
     */
    private String authToken, userId;
    private SimpleRatingBar ratingBar;
    private TextView leaveCommentText;
    private CircularImageView avatarView;
    private CommentAdapter commentAdapter;
    /**
     * The only list the adapter is given. It is cleared and refilled in place and never
     * reassigned, so the adapter always sees the current contents.
     */
    private List<CommentItem> comments = new ArrayList<>();
    private String modelId;
    /**
     * The last rating response that succeeded. It is assigned only when loadRating gets a
     * successful result.
     */
    private ModelRatingResponse ratingResponse;
    /**
     * Replaced each time an option sheet opens. It is taken from the sheet's container view.
     */
    private BottomSheetBehavior bottomSheetBehavior;
    private List<CommentReply> items = new ArrayList<>();
    /**
     * Holds the comment built by the most recent post or reply. Its fields are filled only after
     * the profile lookup for that request returns.
     */
    private ModelComment newComment;
    /**
     * A Volley request queue used to fetch the avatar image. It is created at most once per
     * fragment instance and stopped in onDestroy.
     */
    private RequestQueue imageManager;
    /**
     * Created on first use by loadAvatar and reused by later calls.
     */
    private MemberApi memberInfoApi;
    /**
     * Reassigned to the views of whichever option sheet opened last.
     */
    public LinearLayout deleteButton, replyButton;
    private RecyclerView commentList;
    /**
     * Hidden when loadComments gets a response, whether it succeeds or fails.
     */
    public ProgressBar loadingBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_model_info_comment, container, false);

        authToken = SessionStore.getAccessToken();
        userId = SessionStore.getMemberId();
        // A modelId set through withModelId takes priority. The bundle is read only when no id was
        // set, as after the system recreates the fragment.
        if( modelId == null && savedInstanceState != null ) {
            modelId = savedInstanceState.getString("modelId");
        }
        ratingBar = (SimpleRatingBar) view.findViewById(R.id.ratingBar);
        leaveCommentText = (TextView) view.findViewById(R.id.txtleavecomment);
        avatarView = (CircularImageView) view.findViewById(R.id.commentPicture);
        commentList = (RecyclerView) view.findViewById(R.id.commentView);
        loadingBar = (ProgressBar) view.findViewById(R.id.commentProgress);
        // The fragment's fields outlive its view, so items from an earlier view would still be in
        // the list. Clearing it before a new adapter is built keeps stale rows from showing until
        // the reload finishes.
        comments.clear();
        commentAdapter = new CommentAdapter(comments);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        commentList.setLayoutManager(layoutManager);
        commentList.setItemAnimator(new DefaultItemAnimator());
        commentList.setNestedScrollingEnabled(false);
        // RecyclerView throws if stable ids are switched while the adapter has observers, so this
        // call has to come before setAdapter on the next line.
        commentAdapter.setHasStableIds(true);
        commentList.setAdapter(commentAdapter);
        commentAdapter.setCommentActionListener(this);

        // define avatar image
        if( imageManager == null ) {
            imageManager = Volley.newRequestQueue(getContext());
        }
        // A cached bitmap avoids a network round trip. Otherwise loadAvatar fetches the profile,
        // stores it in the session and loads the image into avatarView.
        if(SessionStore.getCachedBitmap() != null) {
            avatarView.setImageBitmap(SessionStore.getCachedBitmap());
        } else {
            loadAvatar();
        }
        loadComments();

        // rating changed. update data.
        ratingBar.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                // Only changes made by the user are sent. When loadRating sets the bar from the
                // server, the new value is not posted back.
                if (fromUser) {
                    submitRating(rating);
                }
            }
        });

        loadRating();

        // add new comment.
        leaveCommentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a fresh dialog on every tap, so no text or state carries over from a
                // previous one.
                final Dialog dialog = new Dialog(getContext(), R.style.BottomOptionsDialogTheme);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.comment_add);

                CircularImageView leaveCommentAvatar = (CircularImageView) dialog.findViewById(R.id.leaveCommentAvatar);
                final ImageView sendButton = (ImageView) dialog.findViewById(R.id.btnSendComment);
                // Send starts disabled and is enabled only once the box holds non-blank text.
                sendButton.setEnabled(false);
                final EditText commentBox = (EditText) dialog.findViewById(R.id.edtCommentBox);

                if(SessionStore.getCachedBitmap() != null) {
                    leaveCommentAvatar.setImageBitmap(SessionStore.getCachedBitmap());
                } else {
                    loadAvatar();
                }

                commentBox.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // The check uses trimmed text. Typing only spaces keeps send disabled, and
                        // "hi " enables it.
                        sendButton.setEnabled(!commentBox.getText().toString().trim().equals(""));
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                });

                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The message is read before the box is cleared. postComment then posts it
                        // after a profile lookup, without waiting for this dialog.
                        String message = commentBox.getText().toString().trim();
                        postComment(message);
                        commentBox.setText("");
                        dialog.dismiss();
                    }
                });

                // The window attributes are copied, then widened to full width with wrapped height
                // and bottom gravity. This makes the dialog sit as a full-width bar along the
                // bottom of the screen.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.show();
            }
        });

        return view;
    }

    /**
     * Posts the user's rating for modelId and reloads the comment list on success. Failures are
     * only logged.
     */
    public void submitRating(float rating) {
        // Nothing is sent while getActivity() returns null, because the API client is built from it.
        if( getActivity() == null ) {
            return;
        }
        if (commentApi == null) {
            commentApi = new ModelApi(getActivity());
        }
        try {
            // The float from the bar is rounded half up before sending. For example, 3.5 becomes 4
            // and 3.4 becomes 3.
            commentApi.postRating(SessionStore.getAccessToken(), modelId, Math.round(rating), new BaseApiClient.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    if (response.isSuccess()) {
                        // The list is emptied at once, and loadComments refills it when its own
                        // request succeeds.
                        comments.clear();
                        loadComments();
                        Log.e("ModelInfoComment", "Rating Result Added");
                    } else {
                        Log.e("ModelInfoComment", "Adding Rating Result failed");
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Shows the delete / reply options for the clicked comment.
     */
    @Override
    public void onCommentOptionClick(final int position, View anchorView) {

        // A new sheet is built for each click, and position is resolved against comments while the
        // sheet is opening.
        final android.support.design.widget.BottomSheetDialog bottomSheetDialog = new android.support.design.widget.BottomSheetDialog(getActivity());

        View contentView = getActivity().getLayoutInflater().inflate(R.layout.comment_bottom_sheet, null);
        // set the layout into dialog.
        bottomSheetDialog.setContentView(contentView);

        // BottomSheetBehavior.from needs the container that BottomSheetDialog wraps around the
        // content. That container exists only after setContentView, so this order matters.
        View parent = (View) contentView.getParent();
        contentView.setFitsSystemWindows(true);

        bottomSheetBehavior = BottomSheetBehavior.from(parent);
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        // Using the full screen height as the peek height opens the sheet fully instead of partly
        // collapsed.
        bottomSheetBehavior.setPeekHeight(screenHeight);

        bottomSheetDialog.show();

        // assign the option button in the layout
        deleteButton = (LinearLayout) bottomSheetDialog.findViewById(R.id.comment_delete);
        replyButton = (LinearLayout) bottomSheetDialog.findViewById(R.id.comment_reply);

        // position indexes this fragment's comments list and is captured when the sheet opens. The
        // comment id is later used to find the row to remove after a delete succeeds.
        final String currentCommentMemberId = comments.get(position).memberId;
        final String currentCommentId = comments.get(position).commentId;

        // The delete option is shown only when the signed-in member id equals the comment's author
        // id.
        if( userId.equals(currentCommentMemberId)){
            deleteButton.setVisibility(View.VISIBLE);
        }
        else{
            deleteButton.setVisibility(View.GONE);
        }

        // always show reply button
        replyButton.setVisibility(View.VISIBLE);

        // delete a comment ( need show dialog dialog box to ask user )
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // show dialog to make sure user action.
                DialogFactory factory = new DialogFactory(getActivity());
                factory.createConfirmDialog(getString(R.string.delete_a_comment), getString(R.string.delete_a_comment_message),
                        getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // ready to delete a comment.
                                if( getActivity() == null ) {
                                    return;
                                }
                                if (commentApi == null) {
                                    commentApi = new ModelApi(getActivity());
                                }
                                try {
                                    commentApi.deleteComment(modelId, currentCommentId, new BaseApiClient.ResultCallback() {
                                        @Override
                                        public void onResult(ApiResponse response) {
                                            if (response.isSuccess()) {
                                                // remove delete comment message from the list.
                                                Log.e("ModelInfoComment", "Deleted comment");
                                                // The row holding the deleted comment's id is
                                                // removed locally instead of reloading the list.
                                                for (int i = 0; i < comments.size(); i++) {
                                                    if (currentCommentId.equals(comments.get(i).commentId)) {
                                                        commentAdapter.removeComment(i);
                                                        break;
                                                    }
                                                }
                                            } else {
                                                Log.e("ModelInfoComment", response.returnMessage);
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                }
                            }
                        }).show();
                // The option sheet closes as soon as the confirm dialog appears, whatever the user
                // picks next.
                bottomSheetDialog.dismiss();
            }
        });

        // reply a comment ( need show dialog box to ask user to reply message )
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reply dialog reuses the add-comment layout and the same non-blank rule for
                // enabling send.
                final Dialog dialog = new Dialog(getContext(), R.style.BottomOptionsDialogTheme);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.comment_add);

                CircularImageView leaveCommentAvatar = (CircularImageView) dialog.findViewById(R.id.leaveCommentAvatar);
                final ImageView sendButton = (ImageView) dialog.findViewById(R.id.btnSendComment);
                sendButton.setEnabled(false);
                final EditText commentBox = (EditText) dialog.findViewById(R.id.edtCommentBox);

                if(SessionStore.getCachedBitmap() != null) {
                    leaveCommentAvatar.setImageBitmap(SessionStore.getCachedBitmap());
                } else {
                    loadAvatar();
                }

                commentBox.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        if (commentBox.getText().toString().trim().equals("")) {
                            sendButton.setEnabled(false);
                        }else{
                            sendButton.setEnabled(true);
                        }

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                });

                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Captured before the box is cleared below, because the profile lookup and
                        // post finish later.
                        final String message = commentBox.getText().toString().trim();
                        if( getActivity() == null ) {
                            return;
                        }
                        final ModelApi modelApi = new ModelApi(getActivity());
                        newComment = new ModelComment();

                        MemberApi memberApi = new MemberApi(getActivity());
                        memberApi.findProfileByToken(SessionStore.getAccessToken(), new BaseApiClient.ResultCallback() {
                            @Override
                            public void onResult(ApiResponse response) {
                                MemberListResponse memberListResponse = (MemberListResponse) response;
                                if (!memberListResponse.isSuccess()) {

                                    Log.e("member null", memberListResponse.returnMessage);
                                    return;
                                }
                                // The first member in the profile response is taken as the author
                                // of the reply.
                                newComment.memberId = memberListResponse.members.get(0).memberId;
                                newComment.nickname = memberListResponse.members.get(0).nickname;
                                newComment.photoUrl = memberListResponse.members.get(0).profileImageUrl;
                                newComment.modelId = modelId;
                                // The timestamp uses the month abbreviation, day and year, then a
                                // hyphen and the 24-hour time. It uses the device's default zone
                                // and English month names.
                                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy-HH:mm:ss", Locale.US);
                                sdf.setTimeZone(TimeZone.getDefault());
                                final String createTime = sdf.format(new Date(System.currentTimeMillis()));
                                newComment.createTime = createTime;
                                newComment.message = message;
                                // This links the reply to the comment it answers. currentCommentId
                                // must be a decimal integer string, or Integer.parseInt throws
                                // inside this callback.
                                newComment.parentId = Integer.parseInt(currentCommentId);
                                modelApi.postComment(newComment, new BaseApiClient.ResultCallback() {
                                    @Override
                                    public void onResult(ApiResponse response) {
                                        if (response.isSuccess()) {
                                            comments.clear();
                                            loadComments();
                                        } else {
                                            Log.e("onAddModelComment", response.returnMessage);
                                        }
                                    }
                                });
                            }
                        });
                        // The dialog closes right away, before the lookup and post complete. A
                        // failed post is only logged.
                        commentBox.setText("");
                        dialog.dismiss();
                    }
                });

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.show();
                // The option sheet is dismissed after the reply dialog is shown on top of it.
                bottomSheetDialog.dismiss();
            }
        });
    }

    /**
     * Looks up the signed-in member's profile, stores it in SessionStore and loads its image into
     * avatarView. While loading, and if loading fails, the default avatar drawable is shown.
     * Nothing happens without a context.
     */
    public void loadAvatar() {
        if( getContext() == null ) {
            return;
        }
        if (memberInfoApi == null) {
            memberInfoApi = new MemberApi(getContext());
        }
        String auth = SessionStore.getAccessToken();
        memberInfoApi.findProfileByToken(auth, new BaseApiClient.ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                MemberListResponse memberListResponse = (MemberListResponse) response;
                if( ! memberListResponse.isSuccess() ) {
                    Log.e("TAG", memberListResponse.returnMessage);
                    return;
                } else {
                    // The first member of the response becomes the session's member info, even
                    // when it has no image.
                    SessionStore.setSessionInfo(memberListResponse.members.get(0));
                }
                // A null or empty image URL leaves the current avatar as it is.
                if( memberListResponse.members.get(0).profileImageUrl == null || "".equals(memberListResponse.members.get(0).profileImageUrl) ) {
                    return;
                }
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(avatarView,
                        R.drawable.avatar, R.drawable.avatar);
                int pos = memberListResponse.members.get(0).profileImageUrl.indexOf("://");
                String url = 0 <= pos ? memberListResponse.members.get(0).profileImageUrl : "http://" +
                        memberListResponse.members.get(0).profileImageUrl;
                ImageLoader iLoader = new ImageLoader(imageManager, new BitmapCache());
                iLoader.get(url, listener);
            }
        });
    }

    /**
     * Set model id
     *
     * @param modelId model id
     * @return this fragment
     */
    public ModelCommentFragment withModelId(final String modelId) {
        this.modelId = modelId;
        return this;
    }

    /**
     * Fetches every comment for modelId and rebuilds comments from the response. Nothing happens
     * without an activity.
     */
    public void loadComments() {
        if( getActivity() == null ) {
            return;
        }
        ModelApi modelApi = new ModelApi(getActivity());
        modelApi.getModelComments(modelId, new BaseApiClient.ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                ModelCommentListResponse comment_response = (ModelCommentListResponse) response;
                if( comment_response.isSuccess() ) {

                    // The list is cleared again inside the callback, so it always matches one full
                    // server response.
                    comments.clear();
                    loadingBar.setVisibility(View.GONE);
                    for(ModelComment comment : comment_response.modelCommentList) {
                        String timeString = null;
                        // Locale.US lets English month abbreviations parse on any device locale.
                        // parse reads only the leading "MMM dd, yyyy" part and ignores trailing
                        // text such as a time. The date is read and printed in the device
                        // zone with the same date-only pattern, so the time of day is dropped. On
                        // ParseException timeString stays null and the comment is still added.
                        SimpleDateFormat inputFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                        try {
                            inputFormat.setTimeZone(TimeZone.getDefault());
                            Date inputDate = inputFormat.parse(comment.createTime);
                            inputFormat.setTimeZone(TimeZone.getDefault());
                            timeString = inputFormat.format(inputDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // timeString is the date alone, or null if createTime could not be parsed.
                        // The row is built either way.
                        CommentItem commentItem = new CommentItem(comment.nickname, comment.message,
                                timeString, comment.photoUrl, comment.rating, comment.commentId, comment.memberId, comment.replies);
                        comments.add(commentItem);
                    }

                    // Setting the same adapter again makes RecyclerView drop its current views and
                    // bind every row again from the refilled list.
                    commentList.setAdapter(commentAdapter);
                    commentList.invalidate();
                } else {
                    loadingBar.setVisibility(View.GONE);
                    Log.e("onGetModelComment", comment_response.returnMessage);
                }
            }
        });
    }

    /**
     * Posts a top-level comment for modelId. It first looks up the profile to fill in the author
     * fields.
     */
    public void postComment(final String message) {
        if( getActivity() == null ) {
            return;
        }
        final ModelApi modelApi = new ModelApi(getActivity());
        newComment = new ModelComment();

        MemberApi memberApi = new MemberApi(getActivity());
        memberApi.findProfileByToken(SessionStore.getAccessToken(), new BaseApiClient.ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                MemberListResponse memberListResponse = (MemberListResponse) response;
                if (!memberListResponse.isSuccess()) {
                    Log.e("member null", memberListResponse.returnMessage);
                    return;
                }
                newComment.memberId = memberListResponse.members.get(0).memberId;
                newComment.nickname = memberListResponse.members.get(0).nickname;
                newComment.photoUrl = memberListResponse.members.get(0).profileImageUrl;
                newComment.modelId = modelId;
                // Uses the same timestamp pattern as replies. loadComments later shows only its
                // date part.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy-HH:mm:ss", Locale.US);
                sdf.setTimeZone(TimeZone.getDefault());
                final String createTime = sdf.format(new Date(System.currentTimeMillis()));
                newComment.createTime = createTime;
                newComment.message = message;
                // 0 is used for a top-level comment, while replies carry the id of the comment
                // they answer.
                newComment.parentId = 0;
                modelApi.postComment(newComment, new BaseApiClient.ResultCallback() {
                    @Override
                    public void onResult(ApiResponse response) {
                        if (response.isSuccess()) {
                            comments.clear();
                            loadComments();
                        } else {
                            Log.e("onAddModelComment", response.returnMessage);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the signed-in member's stored rating for modelId and shows it on the bar. Failures are
     * only logged.
     */
    public void loadRating() {
        if( getActivity() == null ) {
            return;
        }
        if (commentApi == null) {
            commentApi = new ModelApi(getActivity());
        }
        try {
            commentApi.getRating(SessionStore.getAccessToken(), modelId, new BaseApiClient.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    if( response.isSuccess()) {
                        ratingResponse = (ModelRatingResponse) response;
                        ratingBar.setRating(ratingResponse.rating);

                        Log.e("ModelInfoComment", "Rating result Displayed");
                    } else {
                        Log.e("ModelInfoComment", "Failed");
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving modelId here lets onCreateView restore it when the fragment is recreated without
        // withModelId.
        outState.putString("modelId", modelId);
    }

    /**
     * Clears the recycled views of the comment list.
     */
    @Override
    public void onResume() {
        super.onResume();
        // commentList is null until a view has been created. notifyDataSetChanged then rebinds
        // every row from the current comments list.
        if( commentList != null ) {
            commentList.setEnabled(true);
            commentList.getRecycledViewPool().clear();
            commentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the avatar image queue's dispatchers, so pending image requests are not delivered
        // after the fragment is gone.
        if( imageManager != null ) {
            imageManager.stop();
        }
    }
}
