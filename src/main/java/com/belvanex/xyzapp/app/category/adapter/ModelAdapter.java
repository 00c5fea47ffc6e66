/*
 * Feeds a grid of model cards to a RecyclerView, with an optional last row that is either a
 * loading footer or a reload prompt. items holds the models. isLoading and hasError decide whether
 * getItemCount adds that extra row and which type getItemViewType gives it. onCreateViewHolder
 * makes that extra row span the full grid width. Each bound card shows name, rating, view count
 * and like count. Its like button changes the screen at once, then asks CollectionApi for the
 * member's folders and adds or removes the model; showLikeState puts the old state back when a
 * step fails. Tapping a card logs an analytics event for its category and opens ModelInfoActivity.
 */
package com.belvanex.xyzapp.app.category.adapter;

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

public class ModelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Finds the card's views once per holder, so binding does not search the layout again.
     */
    public static class ModelViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView thumbnail;
        public TextView ratingView;
        public TextView reviewView;
        public TextView collectionView;
        public ImageView likeButton;

        public ModelViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.textView);
            thumbnail = (ImageView) itemView.findViewById(R.id.imageModel);
            ratingView = (TextView) itemView.findViewById(R.id.ratingCount);
            reviewView = (TextView) itemView.findViewById(R.id.reviewCount);
            collectionView = (TextView) itemView.findViewById(R.id.collectionCount);
            // The like icon is the view with id collectionView, while the field named
            // collectionView shows the text with id collectionCount.
            likeButton = (ImageView) itemView.findViewById(R.id.collectionView);

        }

    }

    /**
     * Used for both footer layouts, loading and reload, which have nothing to bind;
     * onBindViewHolder skips it.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    private Context context;
    private List<MemberModel> items;
    private CollectionApi likeApi;
    /**
     * Has to be a GridLayoutManager, because onCreateViewHolder casts it to set span sizes.
     */
    private RecyclerView.LayoutManager layoutManager;
    private View itemView;
    /**
     * Starts true, so a new adapter with no items has a count of 0 + 1 = 1, and that single row is
     * the loading footer.
     */
    private boolean isLoading = true;
    /**
     * setLoading(true) clears this flag and setHasError(true) clears isLoading, so through these
     * setters the two are never true together.
     */
    private boolean hasError = false;
    private boolean wasRefreshed = false;

    private View.OnClickListener reloadListener;
    private boolean enabled = true;

    public ModelAdapter(Context applicationContext, RecyclerView.LayoutManager layoutManager) {
        context = applicationContext;
        this.layoutManager = layoutManager;
        items = new ArrayList<MemberModel>();
    }

    /**
     * Maps ids 1 to 9, 52 and 53 to content event keys, with the model id in the bundle under
     * model_id; any other id returns before logging.
     */
    private void trackCategoryContent(int categoryId, String modelId) {
        Bundle bundle = new Bundle();
        String key = "";

        bundle.putString("model_id", modelId);

        switch (categoryId) {
            case 1: // 藝術
                key = "select_cate_art_content";
                break;
            case 2: // 時尚
                key = "select_cate_fashion_content";
                break;
            case 3: // 辦公
                key = "select_cate_office_content";
                break;
            case 4: // 科技
                key = "select_cate_gadgets_content";
                break;
            case 5: // 居家
                key = "select_cate_house_content";
                break;
            case 6: // 教育
                key = "select_cate_edu_content";
                break;
            case 7: // 工具
                key = "select_cate_tool_content";
                break;
            case 8: // 玩具
                key = "select_cate_toy_content";
                break;
            case 9: // 聯名
                key = "select_cate_duo_content";
                break;
            case 52: // 其他
                key = "select_cate_mix_content";
                break;
            case 53: // 3D筆
                key = "select_cate_3d_pen_content";
                break;
            default:
                return;
        }
        XyzAnalyticsApplication.logEvent(key, bundle);
    }

    /**
     * Counts of 10,000 and up are shown in thousands using integer division, so 12,345 becomes
     * "12K" and 10,999 becomes "10K". Below that, the pattern adds grouping with the default
     * locale's separator, so 9,999 stays "9,999".
     */
    private String formatCount(int viewedTimes) {
        DecimalFormat formatter = new DecimalFormat("#,###,###");

        if (viewedTimes >= 10000) {
            return viewedTimes / 1000 + "K";
        }

        return formatter.format(viewedTimes);
    }

    /**
     * Shows the given like state on the holder if it still shows the given model.
     */
    private void showLikeState(ModelViewHolder holder, MemberModel model, boolean liked, int count) {
        // The callbacks can finish after the holder was recycled for another row or the list was
        // replaced; the position and identity checks make the reset apply only when the holder
        // still shows this same model object.
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || position >= items.size() || items.get(position) != model) {
            return;
        }
        holder.likeButton.setImageResource(liked ? R.drawable.likes_icon_selected : R.drawable.likes_icon_2_unselected);
        holder.likeButton.setTag(liked ? "like" : "dislike");
        holder.collectionView.setText(NumberFormat.getNumberInstance(Locale.US).format(count));
    }

    @Override
    public int getItemCount() {
        // Adds one extra row while loading or in error: 20 models while loading gives 21, and the
        // last row is the footer.
        return (isLoading || hasError) ? items.size() + 1 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        if (holder instanceof ModelViewHolder) {
            final ModelViewHolder modelHolder = (ModelViewHolder) holder;
            final MemberModel model = items.get(pos);

            // Rounds the rating to a whole number using the default locale, so 3.6 shows as "4".
            String averageRate = String.format("%.0f", items.get(pos).averageRate);
            // A one-element array, so the click callbacks below can change the count after this
            // method returns; it starts again from the model's stored count on every bind.
            final int[] likeCount = {items.get(pos).collectionCount};
            String collectionCount = NumberFormat.getNumberInstance(Locale.US).format(likeCount[0]);

            // A status of 0 shows the unliked icon and any other value the liked one; the tag
            // records the same state for the click handler to read back.
            if (items.get(pos).collectionStatus == 0) {
                modelHolder.likeButton.setImageResource(R.drawable.likes_icon_2_unselected);
                modelHolder.likeButton.setTag("dislike");
            } else {
                modelHolder.likeButton.setImageResource(R.drawable.likes_icon_selected);
                modelHolder.likeButton.setTag("like");
            }

            modelHolder.titleView.setText(items.get(pos).modelName);
            modelHolder.ratingView.setText(averageRate);
            modelHolder.reviewView.setText(formatCount(items.get(pos).viewedTimes));
            modelHolder.collectionView.setText(collectionCount);

            // The ImageLoader is created with the target view and a URL built from the member id
            // and thumbnail file name, and is not stored.
            new ImageLoader(modelHolder.thumbnail, AppRegistry.buildThumbnailUrl(context, items.get(pos).memberId, items.get(pos).thumbnailFilename));

            modelHolder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Icon, tag and count change immediately. The stored status and count change
                    // only once the add or delete call succeeds; a failure restores icon, tag and
                    // count.
                    if (String.valueOf(modelHolder.likeButton.getTag()).equals("dislike")) {
                        // Tag "dislike" means the card shows the model as not liked, so this tap
                        // adds a like. For example, a count of 7 shows 8 at once, and if the
                        // folder request fails or returns no folders, it goes back to 7 with the
                        // unliked icon.
                        modelHolder.likeButton.setImageResource(R.drawable.likes_icon_selected);
                        modelHolder.collectionView.setText(NumberFormat.getNumberInstance(Locale.US).format(++likeCount[0]));
                        modelHolder.likeButton.setTag("like");
                        // add model to collection folder
                        likeApi.getMemberCollectionFolders(SessionStore.getMemberId(), new BaseApiClient.ResultCallback() {
                            @Override
                            public void onResult(ApiResponse response) {
                                CollectionListResponse collectionResponse = (CollectionListResponse) response;
                                // A failed request and an empty folder list are both treated as
                                // failure.
                                if (collectionResponse.isSuccess() && !collectionResponse.collectionList.isEmpty()) {

                                    CollectionItem item = new CollectionItem();
                                    String modelId = model.modelId;
                                    item.setModelId(modelId);
                                    item.memberId = SessionStore.getMemberId();
                                    // The first folder returned receives the model; a member
                                    // with no folder gets the like put back below.
                                    item.collectionId = collectionResponse.collectionList.get(0).collectionId;
                                    likeApi.addModelToCollection(item, new BaseApiClient.ResultCallback() {
                                        @Override
                                        public void onResult(ApiResponse response) {
                                            if (response.isSuccess()) {
                                                // Only on success does the stored model catch up
                                                // with the screen, so a later rebind shows the same
                                                // icon and count.
                                                model.collectionStatus = 1;
                                                model.collectionCount++;
                                            } else {
                                                showLikeState(modelHolder, model, false, --likeCount[0]);
                                            }
                                        }
                                    });

                                } else {
                                    showLikeState(modelHolder, model, false, --likeCount[0]);
                                }
                            }
                        });
                    } else {
                        // The reverse of the like path: the shown count drops by one at once. If
                        // either call fails, the count goes back up by one and the liked icon
                        // returns.
                        modelHolder.likeButton.setImageResource(R.drawable.likes_icon_2_unselected);
                        modelHolder.collectionView.setText(NumberFormat.getNumberInstance(Locale.US).format(--likeCount[0]));
                        modelHolder.likeButton.setTag("dislike");

                        // delete model from collection folder
                        likeApi.getMemberCollectionFolders(SessionStore.getMemberId(), new BaseApiClient.ResultCallback() {
                            @Override
                            public void onResult(ApiResponse response) {
                                CollectionListResponse collectionResponse = (CollectionListResponse) response;
                                if (collectionResponse.isSuccess() && !collectionResponse.collectionList.isEmpty()) {
                                    String modelId = model.modelId;
                                    CollectionItem item = new CollectionItem();
                                    item.setModelId(modelId);
                                    item.memberId = SessionStore.getMemberId();
                                    item.collectionId = collectionResponse.collectionList.get(0).collectionId;
                                    likeApi.deleteModelFromCollection(item.memberId, modelId, new BaseApiClient.ResultCallback() {
                                        @Override
                                        public void onResult(ApiResponse response) {
                                            if (response.isSuccess()) {
                                                model.collectionStatus = 0;
                                                model.collectionCount--;
                                            } else {
                                                showLikeState(modelHolder, model, true, ++likeCount[0]);
                                            }
                                        }
                                    });
                                } else {
                                    showLikeState(modelHolder, model, true, ++likeCount[0]);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Appends to the current list and redraws every row; null is ignored, and an empty list only
     * triggers a redraw.
     */
    public void addItems(List<MemberModel> newItems) {
        if (newItems == null)
            return;

        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Starting a load clears any error, so the last row switches from the reload prompt to the
     * loading footer.
     */
    public void setLoading(boolean loading) {
        this.isLoading = loading;

        if (loading) {
            this.hasError = false;
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position can be a footer: type 2 in error, type 1 while loading; every
        // other row is type 0. For example, 5 models while loading give a count of 6, position 5
        // gets type 1 and positions 0 to 4 get type 0.
        return (hasError && position + 1 == getItemCount()) ? 2 : (isLoading && position + 1 == getItemCount()) ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Any footer type takes the whole span count and cards take one cell, so with a
                // span count of 2 the cards sit two per row and the footer fills a row alone.
                return (getItemViewType(position) != 0) ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
            }
        });

        // Recreated on each holder creation, so the like handlers bound afterwards use the
        // instance from the latest call.
        likeApi = new CollectionApi(context);

        if (viewType == 0) {
            itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.model_card, parent, false);

            LinearLayout layoutRating = (LinearLayout) itemView.findViewById(R.id.layoutRating);
            layoutRating.setVisibility(View.VISIBLE);

            final ModelViewHolder holder = new ModelViewHolder(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time rather than at creation, since holders are
                    // reused for other rows; NO_POSITION means the row is gone or not yet laid
                    // out, and the tap is ignored.
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    trackCategoryContent(items.get(position).categoryId, items.get(position).modelId);

                    Intent intent = new Intent(context, ModelInfoActivity.class);
                    intent.putExtra("xyz-model-id", items.get(position).modelId);
                    context.startActivity(intent);

                }
            });

            return holder;
        } else if (viewType == 1) {
            itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_recycler_footer_view, parent, false);

            return new FooterViewHolder(itemView);
        } else if (viewType == 2) {
            itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_recycler_reloader_view, parent, false);

            TextView reloadMessage = (TextView) itemView.findViewById(R.id.reloadMessage);
            // The reload row always shows the network error message.
            reloadMessage.setText(context.getString(R.string.message_network_io_error));

            View reloadButton = itemView.findViewById(R.id.reloadButton);
            reloadButton.setOnClickListener(reloadListener);

            return new FooterViewHolder(itemView);
        }

        // Reached only for a view type other than 0, 1 or 2, which getItemViewType never returns.
        return null;
    }

    /**
     * Keeps the caller's own list object rather than a copy, so later changes the caller makes to
     * it show here; null leaves the current list in place.
     */
    public void setItems(List<MemberModel> models) {
        if (models != null) {
            items = models;
            notifyDataSetChanged();
        }
    }

    public boolean getHasError() {
        return this.hasError;
    }

    public boolean isLoading() {
        return this.isLoading;
    }

    /**
     * Setting an error stops loading so the last row becomes the reload prompt; clearing the error
     * leaves isLoading unchanged, so if it is false the extra row disappears.
     */
    public void setHasError(boolean value) {
        this.hasError = value;
        this.isLoading = value ? false : this.isLoading;

        notifyDataSetChanged();
    }

    public boolean isEnabled() {
        return enabled;
    }
}
