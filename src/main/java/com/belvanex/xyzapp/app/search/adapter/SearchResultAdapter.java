/*
 * RecyclerView adapter that shows search results as model cards in a grid, with one optional
 * footer row at the end. The loading and reloadShown flags pick the footer: getItemCount adds one
 * row when either is set, getItemViewType marks that last row as type 1 (loading footer) or 2
 * (reload footer), and onCreateViewHolder makes footers span the whole grid row. Each card opens
 * ModelInfoActivity on tap and has a like button that flips its own display at once, then looks up
 * the member's collection folders through CollectionApi and adds or deletes the model, updating
 * the MemberModel only on success.
 */
package com.belvanex.xyzapp.app.search.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvanex.xyzapp.app.R;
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

public class SearchResultAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  public static class FooterViewHolder
      extends RecyclerView.ViewHolder {
    public FooterViewHolder(View itemView) {
      super(itemView);
    }
  }

  public static class ModelViewHolder
          extends RecyclerView.ViewHolder {
    public TextView titleView = null;

    public TextView reviewCountView = null;

    public TextView ratingCountView = null;

    public TextView collectionCountView = null;

    public ImageView imageView = null;

    public ImageView collectionButton = null;

    public ModelViewHolder(View itemView) {
      super(itemView);
      this.titleView = (TextView) itemView.findViewById(R.id.textView);
      this.reviewCountView = (TextView) itemView.findViewById(R.id.reviewCount);
      this.ratingCountView = (TextView) itemView.findViewById(R.id.ratingCount);
      this.imageView = (ImageView) itemView.findViewById(R.id.imageModel);
      this.collectionCountView = (TextView) itemView.findViewById(R.id.collectionCount);
      this.collectionButton = (ImageView) itemView.findViewById(R.id.collectionView);
    }
  }

  // Data
  private List<MemberModel> items = null;

  private Context context = null;

  /**
   * Must be a GridLayoutManager: onCreateViewHolder casts it to install the span lookup, and any
   * other manager throws ClassCastException.
   */
  private RecyclerView.LayoutManager layoutManager = null;

  /**
   * Starts true, so a new adapter shows the loading footer until setLoading(false) or
   * setReloadShown(true) is called.
   */
  private boolean loading = true;

  private boolean reloadShown = false;

  private boolean likeEnabled = true;

  private boolean pendingFlag = false;

  private View.OnClickListener reloadListener = null;

  /**
   * Replaced by a new CollectionApi on each onCreateViewHolder; every like-button listener calls
   * through whichever instance was created last.
   */
  private CollectionApi webApi;

  private View currentView = null;

  public SearchResultAdapter(Context context, RecyclerView.LayoutManager layoutManager) {
    this.context = context;
    this.layoutManager = layoutManager;

    items = new ArrayList<MemberModel>();
  }

  /**
   * Counts of 10000 and above are shown in thousands using integer division, so 12345 gives "12K"
   * and 10999 gives "10K"; smaller counts get grouping separators, so 9999 gives "9,999".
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
    // Example: 5 items while loading gives 6 rows, the sixth being the footer; with neither flag
    // set it gives 5.
    int itemCount = items.size();

    if (loading || reloadShown) {
      // Add last footer item (only one, otherwise footerView is adjusted accordingly)
      itemCount++;
    }

    return itemCount;
  }

  @Override public int getItemViewType(int position) {
    int result = 0;
    // Only the last position can be a footer. The setters clear one flag whenever the other is
    // turned on, so at most one applies. Example: 5 items with loading gives type 1 at position 5
    // and type 0 at positions 0 to 4.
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
    // The span lookup is installed again on every call: footer types take the full span count, so
    // in a 3-column grid a footer gets 3 spans and each card 1.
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
    if (viewType == 0) {
      currentView = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.model_card, parent, false);
      LinearLayout likeLayout = currentView.findViewById(R.id.layoutRating);
      // The layoutRating block is forced visible on every card this adapter creates.
      likeLayout.setVisibility(View.VISIBLE);
      final ModelViewHolder holder = new ModelViewHolder(currentView);
      currentView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent intent = new Intent(context, ModelInfoActivity.class);
          // Starting an activity from a Context that is not an Activity needs NEW_TASK, and this
          // uses the stored context.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          // The model id is looked up at click time through holder.getAdapterPosition(), not
          // captured at creation.
          int adapterPosition = holder.getAdapterPosition();
          // NO_POSITION is returned while the row is being removed or the adapter has pending
          // updates; the tap is then ignored.
          if (adapterPosition == RecyclerView.NO_POSITION) {
            return;
          }
          intent.putExtra("xyz-model-id", items.get(adapterPosition).modelId);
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
      // Attaches whatever reloadListener holds when this footer is inflated, which may be null.
      currentView.findViewById(R.id.reloadButton).setOnClickListener(reloadListener);

      result = new FooterViewHolder(currentView);
    }
    return result;
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
    if (viewHolder instanceof ModelViewHolder) {
      final ModelViewHolder holder = (ModelViewHolder)viewHolder;
      // Rounds to a whole number in the default locale, so an average of 3.6 shows as "4".
      String rating = String.format("%.0f", items.get(position).averageRate);
      // One-element array so the click listener can change the displayed count. items'
      // collectionCount is updated when the server call answers.
      final int[] likeCount = {items.get(position).collectionCount};
      final MemberModel model = items.get(position);
      // Locale.US grouping, so 1234 shows as "1,234" whatever the device locale.
      String count  = NumberFormat.getNumberInstance(Locale.US).format(likeCount[0]);
      // The tag records the shown state for the click handler: status 0 is shown unliked with tag
      // "dislike", any other status liked with tag "like".
      if(items.get(position).collectionStatus == 0){
        holder.collectionButton.setImageResource(R.drawable.likes_icon_2_unselected);
        holder.collectionButton.setTag("dislike");
      }else {
        holder.collectionButton.setImageResource(R.drawable.likes_icon_selected);
        holder.collectionButton.setTag("like");
      }
      holder.titleView.setText(items.get(position).modelName);
      holder.ratingCountView.setText(rating);
      // The views count goes through formatCount, so 15000 views show as "15K".
      holder.reviewCountView.setText(formatCount(items.get(position).viewedTimes));
      holder.collectionCountView.setText(count);
      ImageLoader loader = new ImageLoader(holder.imageView, AppRegistry.buildThumbnailUrl(context, items.get(position).memberId, items.get(position).thumbnailFilename));

      holder.collectionButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Icon, count and tag flip immediately. The stored status and count change only when the
          // server call answers.
          if(String.valueOf(holder.collectionButton.getTag()).equals("dislike")) {
            holder.collectionButton.setImageResource(R.drawable.likes_icon_selected);
            holder.collectionCountView.setText(NumberFormat.getNumberInstance(Locale.US).format(++likeCount[0]));
            holder.collectionButton.setTag("like");
            // The folders are fetched on every tap because the add needs a collectionId.
            webApi.getMemberCollectionFolders(SessionStore.getMemberId(), new BaseApiClient.ResultCallback() {
              @Override
              public void onResult(ApiResponse apiResponse) {
                // The response must be a CollectionListResponse, or this cast throws
                // ClassCastException.
                CollectionListResponse collectionListResponse = ((CollectionListResponse) apiResponse);
                if (collectionListResponse.isSuccess() && !collectionListResponse.collectionList.isEmpty()) {
                  CollectionItem collectionItem = new CollectionItem();
                  // model is the item captured at bind time, independent of later list
                  // changes.
                  collectionItem.setModelId(model.modelId);
                  collectionItem.memberId = SessionStore.getMemberId();
                  // Always uses the member's first folder. An empty folder list skips the add.
                  collectionItem.collectionId = collectionListResponse.collectionList.get(0).collectionId;
                  webApi.addModelToCollection(collectionItem, new BaseApiClient.ResultCallback() {
                    @Override
                    public void onResult(ApiResponse apiResponse) {
                      if (apiResponse.isSuccess()) {
                        // Only a successful answer changes the model, so a later bind shows the
                        // server's result rather than the optimistic display.
                        model.collectionStatus = 1;
                        model.collectionCount++;
                      }
                    }
                  });
                }
              }
            });
          }else {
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
                  // The delete is keyed by member id and model id; it is sent only after the
                  // folder lookup succeeds with a non-empty list.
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
    // A null list is ignored; otherwise the items are appended and every row, footer included, is
    // redrawn.
    if (addList == null) {
      return;
    }

    items.addAll(addList);
    notifyDataSetChanged();
  }

  public void setItems(List<MemberModel> newItems) {
    if (newItems != null) {
      // The adapter now holds the caller's list itself, so later addItems calls append into that
      // same list. Null keeps the current items.
      items = newItems;
      notifyDataSetChanged();
    }
  }

  public void setReloadListener(View.OnClickListener listener) {
    reloadListener = listener;
    notifyDataSetChanged();
  }

  public void setLoading(boolean state) {
    // Turning loading on hides the reload footer; turning it off leaves reloadShown as it is, so
    // with both false no footer row is counted.
    loading = state;

    if (loading) {
      reloadShown = false;
    }

    notifyDataSetChanged();
  }

  public boolean isReloadShown() {
    return reloadShown;
  }

  public void setReloadShown(boolean state) {
    // Showing the reload footer ends loading, so the single footer row switches from type 1 to
    // type 2.
    reloadShown = state;

    if (reloadShown) {
      loading = false;
    }

    notifyDataSetChanged();
  }

  /**
   * likeEnabled is set only by its initializer in this class, so this returns true.
   */
  public boolean isLikeEnabled() {
    return likeEnabled;
  }

}
