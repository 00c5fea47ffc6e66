/*
 * Binds MemberModel search results to model cards in a RecyclerView grid and appends at most one
 * footer row, a loading row or a reload row, chosen by the loading and reloadShown flags. Tapping
 * a card logs a select_content_search analytics event with the model id and opens
 * ModelInfoActivity. The like button updates its icon and count immediately, then fetches the
 * member's collection folders and adds or deletes the model through CollectionApi, writing the new
 * status and count into the MemberModel only when the server reports success. A separate
 * pendingFlag is only stored and returned through the refreshable accessors.
 */
package com.belvanex.xyzapp.app.search.adapter;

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

public class SearchResultListAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  public static class FooterViewHolder
      extends RecyclerView.ViewHolder {
    public FooterViewHolder(View itemView) {
      super(itemView);
    }
  }

  public static class ModelViewHolder
          extends RecyclerView.ViewHolder {

    public ImageView imageView;

    public TextView ratingCountView;

    public TextView reviewCountView;

    public TextView collectionCountView;

    public TextView titleView;

    public ImageView collectionButton;

    public ModelViewHolder(View itemView) {
      super(itemView);
      this.titleView = (TextView) itemView.findViewById(R.id.textView);
      this.imageView = (ImageView) itemView.findViewById(R.id.imageModel);
      this.ratingCountView = (TextView) itemView.findViewById(R.id.ratingCount);
      this.reviewCountView = (TextView) itemView.findViewById(R.id.reviewCount);
      this.collectionCountView = (TextView) itemView.findViewById(R.id.collectionCount);
      this.collectionButton = (ImageView) itemView.findViewById(R.id.collectionView);
    }
  }

  /**
   * A new instance is made in each onCreateViewHolder call; all like listeners use the latest one
   * through this field.
   */
  private CollectionApi webApi;

  private View currentView = null;

  private Context context = null;

  /**
   * Has to be a GridLayoutManager, since onCreateViewHolder casts it to set the span lookup;
   * another type throws ClassCastException.
   */
  private RecyclerView.LayoutManager layoutManager = null;

  private List<MemberModel> items = null;

  private View.OnClickListener reloadListener = null;

  /**
   * True at start, so the footer row counts until loading is switched off or the reload footer is
   * shown.
   */
  private boolean loading = true;

  private boolean reloadShown = false;

  /**
   * Read and written only through isRefreshable and setRefreshable; no other method in this
   * adapter looks at it.
   */
  private boolean pendingFlag = false;

  private boolean likeEnabled = true;

  public SearchResultListAdapter(Context context, RecyclerView.LayoutManager layoutManager) {
    this.context = context;
    this.layoutManager = layoutManager;

    items = new ArrayList<MemberModel>();
  }

  /**
   * Values from 10000 up are truncated to whole thousands, so 25999 becomes "25K"; values below
   * keep full digits with separators, so 4321 becomes "4,321".
   */
  private String formatCount(int collection_count){
    DecimalFormat myFormatter = new DecimalFormat("#,###,###");
    String count = "";
    if(collection_count >= 10000){
      count = "" + collection_count/1000 + "K";
    }else {
      count = myFormatter.format(collection_count);
    }
    return count;
  }

  @Override
  public int getItemCount() {
    // For example, 8 results with reloadShown set give 9 rows; the last row is the reload footer.
    int itemCount = items.size();

    if (loading || reloadShown) {
      // Add last footer item (only one, otherwise footerView is adjusted accordingly)
      itemCount++;
    }

    return itemCount;
  }

  @Override public int getItemViewType(int position) {
    int result = 0;
    // A footer can only sit at the last position. Because setLoading(true) and
    // setReloadShown(true) each clear the other flag, at most one footer type applies. With 3
    // items and reloadShown, position 3 is type 2.
    if (reloadShown && ((position+1) == getItemCount())) {
      // Last item is footer
      result = 2;
    } else if (loading && ((position+1) == getItemCount())) {
      // Last item is footer
      result = 1;
    } else {
      result = 0;
    }

    return result;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Each call resets the span lookup so that footer rows take every column and cards take one,
    // for example 2 columns for a footer in a 2-column grid.
    RecyclerView.ViewHolder result = null;

    ((GridLayoutManager) this.layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        if (getItemViewType(position) != 0)
          return ((GridLayoutManager) layoutManager).getSpanCount();
        else
          return 1;
      }
    });
    webApi = new CollectionApi(context);
    // Type 0 inflates a model card; types 1 and 2 inflate the two footer layouts.
    if (viewType == 0) {
      currentView = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.model_card, parent, false);
      LinearLayout likeLayout = currentView.findViewById(R.id.layoutRating);
      final ModelViewHolder holder = new ModelViewHolder(currentView);
      currentView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Bundle bundle = new Bundle();
          // The model id is read through holder.getAdapterPosition() at click time, not at
          // creation.
          int adapterPosition = holder.getAdapterPosition();
          // The row may have no adapter position while it is being removed or updates are pending;
          // such taps do nothing.
          if (adapterPosition == RecyclerView.NO_POSITION) {
            return;
          }
          bundle.putString("model_id", items.get(adapterPosition).modelId);
          // The analytics event is logged before the detail screen starts, with the model id under
          // the key model_id.
          XyzAnalyticsApplication.logEvent("select_content_search", bundle);
          Intent intent = new Intent(context, ModelInfoActivity.class);
          intent.putExtra("xyz-model-id", items.get(adapterPosition).modelId);
          // Starting from a Context that is not an Activity needs NEW_TASK on Android, and the
          // stored context is used here.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
        }
     });
      result = holder;
    } else if (viewType == 1) {
      // Footer view
      currentView = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_recycler_footer_view, parent, false);
      result = new FooterViewHolder(currentView);
    } else if (viewType == 2) {
      // Reload footer view
      currentView = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_recycler_reloader_view, parent, false);

      // Set message and click handler
      TextView reloadButton = (TextView) currentView.findViewById(R.id.reloadMessage);
      reloadButton.setText(context.getString(R.string.message_network_io_error));
      // Whatever reloadListener holds when this footer is created is attached, null included.
      currentView.findViewById(R.id.reloadButton).setOnClickListener(reloadListener);

      result = new FooterViewHolder(currentView);
    }
    return result;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
    if (viewHolder instanceof ModelViewHolder) {
      final ModelViewHolder holder = (ModelViewHolder)viewHolder;
      // Rounded in the default locale, so an average of 4.5 is shown as a whole number.
      String rating = String.format("%.0f", items.get(position).averageRate);
      // Mutable holder for the displayed like count. The model's collectionCount is updated when
      // the server call answers.
      final int[] likeCount = {items.get(position).collectionCount};
      final MemberModel model = items.get(position);
      // US grouping regardless of device locale, so 12000 shows as "12,000".
      String count  = NumberFormat.getNumberInstance(Locale.US).format(likeCount[0]);
      // Status 0 shows the unliked icon with tag "dislike"; any other value shows the liked icon
      // with tag "like". The click handler reads the tag, not the model.
      if(items.get(position).collectionStatus == 0){
        holder.collectionButton.setImageResource(R.drawable.likes_icon_2_unselected);
        holder.collectionButton.setTag("dislike");
      }else {
        holder.collectionButton.setImageResource(R.drawable.likes_icon_selected);
        holder.collectionButton.setTag("like");
      }
      holder.titleView.setText(items.get(position).modelName);
      holder.ratingCountView.setText(rating);
      // Viewed times go through formatCount, so 20500 appears as "20K".
      holder.reviewCountView.setText(formatCount(items.get(position).viewedTimes));
      holder.collectionCountView.setText(count);
      ImageLoader loader = new ImageLoader(holder.imageView, AppRegistry.buildThumbnailUrl(context, items.get(position).memberId, items.get(position).thumbnailFilename));

      holder.collectionButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The UI toggles before the server answers. The stored status and count follow only in
          // the add or delete callback.
          if(String.valueOf(holder.collectionButton.getTag()).equals("dislike")) {
            holder.collectionButton.setImageResource(R.drawable.likes_icon_selected);
            holder.collectionCountView.setText(NumberFormat.getNumberInstance(Locale.US).format(++likeCount[0]));
            holder.collectionButton.setTag("like");
            // The add needs a collectionId, so the folders are looked up on each tap first.
            webApi.getMemberCollectionFolders(SessionStore.getMemberId(), new BaseApiClient.ResultCallback() {
              @Override
              public void onResult(ApiResponse apiResponse) {
                // The cast requires a CollectionListResponse; any other response type throws
                // ClassCastException.
                CollectionListResponse collectionListResponse = ((CollectionListResponse) apiResponse);
                if (collectionListResponse.isSuccess() && !collectionListResponse.collectionList.isEmpty()) {
                  CollectionItem collectionItem = new CollectionItem();
                  // Uses the model captured at bind time, not a position into items.
                  collectionItem.setModelId(model.modelId);
                  collectionItem.memberId = SessionStore.getMemberId();
                  // The first folder is always chosen. An empty folder list skips the add.
                  collectionItem.collectionId = collectionListResponse.collectionList.get(0).collectionId;
                  webApi.addModelToCollection(collectionItem, new BaseApiClient.ResultCallback() {
                    @Override
                    public void onResult(ApiResponse apiResponse) {
                      if (apiResponse.isSuccess()) {
                        // Updated only on success, so a rebind after a failure reverts to the
                        // earlier state.
                        model.collectionStatus = 1;
                        model.collectionCount++;
                      }
                    }
                  });
                }
              }
            });
          }else {
            // The unlike path mirrors the like path, lowering the displayed count right away.
            holder.collectionButton.setImageResource(R.drawable.likes_icon_2_unselected);
            holder.collectionCountView.setText(NumberFormat.getNumberInstance(Locale.US).format(--likeCount[0]));
            holder.collectionButton.setTag("dislike");
            webApi.getMemberCollectionFolders(SessionStore.getMemberId(), new BaseApiClient.ResultCallback() {
              @Override
              public void onResult(ApiResponse apiResponse) {
                CollectionListResponse collectionListResponse = ((CollectionListResponse) apiResponse);
                if (collectionListResponse.isSuccess() && !collectionListResponse.collectionList.isEmpty()) {
                  CollectionItem collectionItem = new CollectionItem();
                  String modelId = model.modelId;
                  collectionItem.setModelId(modelId);
                  collectionItem.memberId = SessionStore.getMemberId();
                  collectionItem.collectionId = collectionListResponse.collectionList.get(0).collectionId;
                  // Sent only when the folder lookup succeeded with a non-empty list; the delete
                  // itself uses only the member id and model id.
                  webApi.deleteModelFromCollection(collectionItem.memberId, modelId, new BaseApiClient.ResultCallback() {
                    @Override
                    public void onResult(ApiResponse apiResponse) {
                      if (apiResponse.isSuccess()) {
                        model.collectionStatus = 0;
                        model.collectionCount--;
                      }
                    }
                  });
                }
              }
            });
          }
        }
      });
    }
  }

  /**
   * Add items to list.
   */
  public void addItems(List<MemberModel> addList) {
    // Null is ignored; otherwise the new results are appended and every row is redrawn.
    if (addList == null) {
      return;
    }

    items.addAll(addList);
    notifyDataSetChanged();
  }

  public void setItems(List<MemberModel> newItems) {
    if (newItems != null) {
      // The caller's list object becomes the adapter's list rather than a copy, so addItems later
      // appends into it.
      items = newItems;
      notifyDataSetChanged();
    }
    // Runs even when newItems is null, redrawing the current items unchanged.
    notifyDataSetChanged();
  }

  public void setLoading(boolean state) {
    // Turning loading on clears reloadShown; turning it off leaves reloadShown as it is, so both
    // may be false and no footer row is counted.
    loading = state;

    if (loading) {
      reloadShown = false;
    }
    notifyDataSetChanged();
  }

  public boolean isLoading() {
    return loading;
  }

  public boolean isRefreshable() {
    return pendingFlag;
  }

  public void setRefreshable(boolean state) {
    pendingFlag = state;
  }

  public boolean isReloadShown() {
    return reloadShown;
  }

  public void setReloadShown(boolean state) {
    // Showing the reload footer turns loading off, so the one footer row changes from type 1 to
    // type 2.
    reloadShown = state;

    if (reloadShown) {
      loading = false;
    }

    notifyDataSetChanged();
  }
  /**
   * Only the initializer sets likeEnabled in this class, so this returns true.
   */
  public boolean isLikeEnabled() {
    return likeEnabled;
  }

}
