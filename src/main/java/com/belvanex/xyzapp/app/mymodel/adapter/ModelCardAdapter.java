/*
 * Feeds a grid RecyclerView with model cards plus an optional footer row at the end, and lets each
 * card add the model to, or remove it from, the member's collection. Items arrive through setItems
 * or addItems. hasMore and showReloader decide whether getItemCount adds the footer row and
 * whether getItemViewType makes it type 1 (loading footer) or type 2 (reloader with a retry
 * button); cards are type 0. onCreateViewHolder installs a span lookup that stretches footers
 * across the grid and creates the CollectionApi that the like buttons use. Tapping a card logs an
 * analytics event chosen by sortType and opens ModelInfoActivity with the model id.
 */
package com.belvanex.xyzapp.app.mymodel.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.XyzAnalyticsApplication;
import com.belvanex.xyzapp.app.modelDetail.ModelInfoActivity;
import com.belvanex.xyzapp.util.AppRegistry;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.BaseApiClient;
import com.belvanex.xyzapp.webapi.CollectionApi;
import com.belvanex.xyzapp.webapi.ImageLoader;
import com.belvanex.xyzapp.webapi.response.ApiResponse;
import com.belvanex.xyzapp.webapi.collection.CollectionItem;
import com.belvanex.xyzapp.webapi.collection.CollectionListResponse;
import com.belvanex.xyzapp.webapi.membercollection.MemberModel;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ModelCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Starts true, so a new empty adapter reports one row, the loading footer.
     */
    private boolean hasMore = true;
    private View currentView;
    private String sortType;

    private RecyclerView.LayoutManager layoutManager;
    private Context context;
    private List<MemberModel> items;
    /**
     * Assigned in onCreateViewHolder; a holder is always created before it is bound, so the like
     * listeners set up in onBindViewHolder find it assigned.
     */
    private CollectionApi modelApi;
    private boolean showReloader = false;
    private View.OnClickListener reloadListener;
    private boolean loading = false;

    public static class ModelViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView imageView;
        public TextView ratingView;
        public TextView reviewView;
        public TextView collectionCountView;

        public ImageView collectionButton;

        public ModelViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.textView);
            imageView = (ImageView) view.findViewById(R.id.imageModel);
            ratingView = (TextView) view.findViewById(R.id.ratingCount);
            reviewView = (TextView) view.findViewById(R.id.reviewCount);
            collectionCountView = (TextView) view.findViewById(R.id.collectionCount);
            collectionButton = (ImageView) view.findViewById(R.id.collectionView);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }
    }

    public ModelCardAdapter(Context context, RecyclerView.LayoutManager layoutManager) {
        this.context = context;
        this.layoutManager = layoutManager;
        this.items = new ArrayList<>();
    }

    /**
     * From 10000 up, integer division gives whole thousands with a K and no rounding, e.g. 12345
     * becomes "12K" and 10999 becomes "10K". Below that, the count gets the default locale's
     * grouping, e.g. 9999 becomes "9,999".
     */
    private String formatCount(int count) {
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        return count >= 10000 ? count / 1000 + "K" : "" + formatter.format(count);
    }

    @Override
    public int getItemCount() {
        // Adds one row for the footer whenever more pages are expected or the reloader is wanted.
        // For example, 10 items with hasMore true give 11 rows, and the last one is at position
        // 10.
        return (hasMore || showReloader) ? items.size() + 1 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ModelViewHolder) {
            final ModelViewHolder modelHolder = (ModelViewHolder) holder;
            // averageRate is printed rounded with no decimal places, e.g. 3.6 shows as "4".
            String rating = String.format("%.0f", items.get(position).averageRate);
            // A one-element array, so the anonymous listener and callbacks below can change the
            // count shown on this card. It restarts from the stored collectionCount on every bind.
            final int[] likeCount = {items.get(position).collectionCount};
            final String likeCountText = NumberFormat.getNumberInstance(Locale.US).format(likeCount[0]);
            // The tag records what the icon shows. The click handler reads the tag rather than
            // collectionStatus, because the stored status changes only after the server confirms.
            if (items.get(position).collectionStatus == 0) {
                modelHolder.collectionButton.setImageResource(R.drawable.likes_icon_2_unselected);
                modelHolder.collectionButton.setTag("dislike");
            } else {
                modelHolder.collectionButton.setImageResource(R.drawable.likes_icon_selected);
                modelHolder.collectionButton.setTag("like");
            }

            modelHolder.titleView.setText(items.get(position).modelName);
            modelHolder.ratingView.setText(rating);
            modelHolder.reviewView.setText(formatCount(items.get(position).viewedTimes));
            modelHolder.collectionCountView.setText(likeCountText);

            // Collection items (sourceType 1) come with the thumbnail's whole address and no member id
            new ImageLoader(modelHolder.imageView, items.get(position).sourceType == 1 ? items.get(position).imageUrl :
                            AppRegistry.buildThumbnailUrl(context, items.get(position).memberId, items.get(position).thumbnailFilename));

            modelHolder.collectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Icon, tag and count flip at once, before any request. The stored status and
                    // count change only in the final add or delete callback.
                    final MemberModel model = items.get(position);
                    // The card was showing unliked, so the click adds the model. Both branches
                    // first fetch the member's folders. A failed fetch or an empty folder list
                    // puts the previous icon and count back.
                    if (String.valueOf(modelHolder.collectionButton.getTag()).equals("dislike")) {
                        modelHolder.collectionButton.setImageResource(R.drawable.likes_icon_selected);
                        modelHolder.collectionCountView.setText(NumberFormat.getNumberInstance(Locale.US).format(++likeCount[0]));
                        modelHolder.collectionButton.setTag("like");
                        modelApi.getMemberCollectionFolders(SessionStore.getMemberId(), new BaseApiClient.ResultCallback() {
                            @Override
                            public void onResult(ApiResponse R) {
                                CollectionListResponse response = (CollectionListResponse)R;
                                if (response.isSuccess() && !response.collectionList.isEmpty()) {
                                    CollectionItem item = new CollectionItem();
                                    item.setModelId(model.modelId);
                                    item.memberId = SessionStore.getMemberId();
                                    // The model goes into the member's first collection folder; a
                                    // member with no folder gets the like put back below.
                                    item.collectionId = response.collectionList.get(0).collectionId;

                                    // On success the stored model catches up with the screen, so
                                    // the next bind shows it liked with the raised count. On
                                    // failure showLikeState undoes the early flip, e.g. a count
                                    // shown as 42 goes back to 41.
                                    modelApi.addModelToCollection(item, new BaseApiClient.ResultCallback() {
                                        @Override
                                        public void onResult(ApiResponse R) {
                                            if (R.isSuccess()) {
                                                model.collectionStatus = 1;
                                                model.collectionCount++;
                                            } else {
                                                showLikeState(modelHolder, false, --likeCount[0]);
                                            }
                                        }
                                    });
                                } else {
                                    showLikeState(modelHolder, false, --likeCount[0]);
                                }
                            }
                        });
                    } else {
                        modelHolder.collectionButton.setImageResource(R.drawable.likes_icon_2_unselected);
                        modelHolder.collectionCountView.setText(NumberFormat.getNumberInstance(Locale.US).format(--likeCount[0]));
                        modelHolder.collectionButton.setTag("dislike");
                        modelApi.getMemberCollectionFolders(SessionStore.getMemberId(), new BaseApiClient.ResultCallback() {
                            @Override
                            public void onResult(ApiResponse R) {
                                CollectionListResponse response = (CollectionListResponse)R;
                                if (response.isSuccess() && !response.collectionList.isEmpty()) {
                                    CollectionItem item = new CollectionItem();
                                    String modelId = model.modelId;
                                    item.setModelId(modelId);
                                    item.memberId = SessionStore.getMemberId();
                                    item.collectionId = response.collectionList.get(0).collectionId;

                                    // Mirror of the add path: success lowers the stored status and
                                    // count, and failure puts the like back and raises the count
                                    // again.
                                    modelApi.deleteModelFromCollection(item.memberId, modelId, new BaseApiClient.ResultCallback() {
                                        @Override
                                        public void onResult(ApiResponse R) {
                                            if (R.isSuccess()) {
                                                model.collectionStatus = 0;
                                                model.collectionCount--;
                                            } else {
                                                showLikeState(modelHolder, true, ++likeCount[0]);
                                            }
                                        }
                                    });
                                } else {
                                    showLikeState(modelHolder, true, ++likeCount[0]);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Sets the icon, tag and count text together, so the tag the click handler reads always
     * matches the icon. Used to undo an early toggle.
     */
    private void showLikeState(ModelViewHolder holder, boolean liked, int count) {
        holder.collectionButton.setImageResource(liked ? R.drawable.likes_icon_selected : R.drawable.likes_icon_2_unselected);
        holder.collectionButton.setTag(liked ? "like" : "dislike");
        holder.collectionCountView.setText(NumberFormat.getNumberInstance(Locale.US).format(count));
    }

    /**
     * Appends to the adapter's own list and refreshes all rows; a null list is ignored.
     */
    public void addItems(List<MemberModel> items) {
        if (items == null) {
            return;
        }
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * The listener reaches a reloader row only when that row is created in onCreateViewHolder, so
     * it should be set before the reloader appears.
     */
    public void setReloadListener(View.OnClickListener reloadListener) {
        this.reloadListener = reloadListener;
        notifyDataSetChanged();
    }

    // List type, used to choose the analytics event logged when a card is opened.
    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    /**
     * Setting hasMore to false removes the loading footer unless the reloader is on. Setting it to
     * true also turns the reloader off, so the last row becomes the loading footer.
     */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        if (hasMore) {  // There hasMore is true,  let the view show loading spinner
            this.showReloader = false;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The reloader wins when both flags are set, and only the last position can be a footer.
        // For example, with 10 items and showReloader true, position 10 is type 2.
        if (showReloader && (position + 1) == getItemCount()) {
            return  2;
        } else if (hasMore &&  (position + 1) == getItemCount()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // footer rows span the full width of the grid
        ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (ModelCardAdapter.this.getItemViewType(position) == 0) ? 1 : ((GridLayoutManager)layoutManager).getSpanCount();
            }
        });

        modelApi = new CollectionApi(context);

        if (viewType == 0) {
            currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.model_card, parent, false);

            LinearLayout linearLayout;
            linearLayout = (LinearLayout) currentView.findViewById(R.id.layoutRating);

            final ModelViewHolder holder = new ModelViewHolder(currentView);
            // The position is read from the holder at click time, so the tap opens the model now
            // bound to that row, not the one the holder was created for.
            currentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("model_id", items.get(holder.getAdapterPosition()).modelId);

                    // An unknown or null sortType logs nothing, but the card still opens.
                    if ("NEW".equals(sortType)) {
                        XyzAnalyticsApplication.logEvent("select_content_home_new", bundle);
                    } else if("POPULAR".equals(sortType)) {
                        XyzAnalyticsApplication.logEvent("select_content_home_popular", bundle);
                    } else if ("COLLECTION".equals(sortType)) {
                        XyzAnalyticsApplication.logEvent("select_content_collect", bundle);
                    } else if ("HISTORY".equals(sortType)) {
                        XyzAnalyticsApplication.logEvent("select_content_hisotry", bundle);
                    } else if ("MY_UPLOAD".equals(sortType)) {
                        XyzAnalyticsApplication.logEvent("select_content_upload", bundle);
                    }

                    Intent intent = new Intent(context, ModelInfoActivity.class);
                    intent.putExtra("xyz-model-id", items.get(holder.getAdapterPosition()).modelId);
                    context.startActivity(intent);
                }
            });
            return  holder;
        } else if (viewType == 1) {
            currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_footer_view, parent, false);
            return new FooterViewHolder(currentView);

        } else if (viewType == 2) {
            // The retry button gets whatever reloadListener is set at the moment this row is
            // created.
            currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_reloader_view, parent, false);

            TextView reloadMessage = (TextView) currentView.findViewById(R.id.reloadMessage);
            reloadMessage.setText(context.getString(R.string.message_network_io_error));

            View reloadButton = currentView.findViewById(R.id.reloadButton);
            reloadButton.setOnClickListener(reloadListener);

            return new FooterViewHolder(currentView);
        } else {
            return null;
        }
    }

    /**
     * Keeps the caller's own list object, so later changes the caller makes to it show up here. A
     * null list leaves the current items in place.
     */
    public void setItems(List<MemberModel> items) {
        if(items != null) {
            this.items = items;
            notifyDataSetChanged();
        }
        notifyDataSetChanged();
    }

    public boolean isShowingReloader() {
        return showReloader;
    }
}
