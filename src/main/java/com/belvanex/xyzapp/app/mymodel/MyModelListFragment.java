/*
 * Shows one of three member model lists (collection, history or uploads) as a grid of cards,
 * chosen by setListType and kept across recreation through the saved-state Bundle. onCreateView
 * builds the grid once and then reuses the same view. onResume fills it: the two server lists are
 * paged and fetched from their first page only while nothing is loaded, and history is read from
 * the local ModelCache. Scrolling to the last card asks for the next page while fewer than
 * totalCount cards are loaded, and swipe refresh resets the pages and the adapter. The loading
 * flag, the page counters and totalCount are shared by these callbacks, and a session-expiry
 * answer opens a dialog whose button logs out.
 */
package com.belvanex.xyzapp.app.mymodel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.common.util.ScreenUtils;
import com.belvanex.xyzapp.app.dialog.DialogFactory;
import com.belvanex.xyzapp.app.login.LoginActivity;
import com.belvanex.xyzapp.app.mymodel.adapter.ModelCardAdapter;
import com.belvanex.xyzapp.prefs.ModelCache;
import com.belvanex.xyzapp.util.LocaleUtils;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.BaseApiClient;
import com.belvanex.xyzapp.webapi.NetworkStatus;
import com.belvanex.xyzapp.webapi.CollectionApi;
import com.belvanex.xyzapp.webapi.collection2.ModelApi;
import com.belvanex.xyzapp.webapi.response.ApiResponse;
import com.belvanex.xyzapp.webapi.collection.CollectionListResponse;
import com.belvanex.xyzapp.webapi.membercollection.MemberCollectionResponse;
import com.belvanex.xyzapp.webapi.membercollection.MemberModel;
import com.belvanex.xyzapp.webapi.modelsearch.ModelSearchResponse;
import com.belvanex.xyzapp.webapi.modelsearch.ModelSummary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MyModelListFragment extends Fragment {

	/**
	 * Stored in the saved-state Bundle under the key MYMODEL.
	 */
	public enum ListType implements Serializable {
		COLLECTION, HISTORY, MY_UPLOAD
	}

	/**
	 * Pages start at 1; a page of 1 means nothing is loaded yet, and onResume() only fetches in that
	 * case.
	 */
	private int offset = 0;
	/**
	 * Sent with both server requests as the number of cards per page.
	 */
	private int pageSize = 50;
	/**
	 * The next collection page to request; it goes up by one after each successful answer.
	 */
	private int collectionPage = 1;
	/**
	 * The next upload page, kept apart from collectionPage so each list pages on its own.
	 */
	private int uploadPage = 1;
	private Boolean loadMoreRequested;
	/**
	 * Starts true and is cleared by the load callbacks when an answer arrives (loadUploads keeps it
	 * on a session-expiry answer); while set, scroll and refresh start no request.
	 */
	private boolean loading = true;
	private boolean scrolledToLoad = false;
	/**
	 * The total from the last successful answer. While it is 0, a scroll never starts a load,
	 * because any item count is at least 0.
	 */
	private int totalCount = 0;

	private RecyclerView recyclerView;
	private ListType listType;
	/**
	 * Built on the first onCreateView and kept, so the grid and its loaded cards survive when the
	 * view is created again.
	 */
	private View rootView;
	private ModelCardAdapter adapter;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Kept so that onCreateView can remove the previous listener before adding a new one, so one
	 * scroll does not start several page requests.
	 */
	private RecyclerView.OnScrollListener scrollListener;

	/**
	 * Looked up in the parent fragment's view, so this fragment must sit inside a fragment whose
	 * layout holds networkError.
	 */
	protected LinearLayout networkErrorView;

	public MyModelListFragment() {

	}

	/**
	 * Returns this so calls can be chained. It must be called before the first onResume unless the
	 * type is restored from saved state.
	 */
	public MyModelListFragment setListType (ListType listType) {
		Log.i("MyModelListFragment", "setArguments ==> " + listType);
		this.listType = listType;
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
							 Bundle savedInstanceState) {
		// Only the first call inflates; later calls detach the kept rootView from its old parent
		// and return it.
		if (rootView == null) {
			Log.i("MyModelListFragment", "==> onCreateView");
			// Calculate the maximum columns screen can have
			int screenColumns = ScreenUtils.getScreenWidthDp(getActivity());

			rootView = inflater.inflate(R.layout.fragment_my_model_list,
					container, false);
			recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
			// The orientation is 1 (vertical), not reversed. Example: a screen 720 px wide at
			// density 2 is 360 dp, which gives floor(360 / 175) = 2 columns.
			GridLayoutManager layoutManager = new GridLayoutManager(getContext(), screenColumns, 1, false);
			recyclerView.setLayoutManager(layoutManager);

			adapter = new ModelCardAdapter(getContext(), recyclerView.getLayoutManager());
			recyclerView.setAdapter(adapter);

			networkErrorView = (LinearLayout) getParentFragment().getView().findViewById(R.id.networkError);

			// Shows the grid and hides the no-data panel before any answer arrives.
			showData();

			// The decoration puts this whole amount between neighbouring cards and at the outer
			// edges, so cards end up half a card_space apart.
			int spacing = (int) getResources().getDimension(R.dimen.card_space) / 2;
			DisplayMetrics metrics = getActivity().getResources()
					.getDisplayMetrics();
			int screenWidthDp = Math.round(metrics.widthPixels / metrics.density);
			// Example: 1080 px at density 2.625 rounds to 411 dp, which falls in this range, so
			// the card_space_5inch dimension is used instead.
			if (screenWidthDp >= 405 && screenWidthDp <= 415) {
				spacing = (int) getResources().getDimension(R.dimen.card_space_5inch) / 2;
			}
			recyclerView.addItemDecoration(new GridSpacingDecoration(screenColumns, spacing, true));

			swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.laySwipe);
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Without a connection only the error panel is shown, and the current list
					// stays as it is.
					if (new NetworkStatus(getActivity()).isConnected()) {
						networkErrorView.setVisibility(View.GONE);
						adapter.setHasMore(true);
						// Resetting both pages and swapping in a fresh adapter drops loaded items,
						// so a following onResume() fetches from page 1 again.
						collectionPage = 1;
						uploadPage = 1;
						adapter = new ModelCardAdapter(getContext(), recyclerView.getLayoutManager());
						recyclerView.setAdapter(adapter);
						// A request is started only if none is pending. Calling onResume runs the
						// list-type switch again, and it now sees page 1, so it fetches.
						if (!loading && !adapter.isShowingReloader()) {
							onResume();
						}
					} else {
						networkErrorView.setVisibility(View.VISIBLE);
					}
					// The spinner stops at once in every case; a pending request is tracked by
					// loading, not by the spinner.
					swipeRefreshLayout.setRefreshing(false);
				}
			});
		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		}

		// The listener is swapped on every call, including when rootView is reused, so only one
		// stays attached.
		recyclerView.removeOnScrollListener(scrollListener);
		scrollListener = new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				GridLayoutManager gridLayoutManager = (GridLayoutManager) MyModelListFragment.this.recyclerView.getLayoutManager();
				// The last visible index plus one equals the item count only when the last card is
				// on screen. Example: with 50 cards, index 49 gives 50.
				final int lastItemPosition = (gridLayoutManager.findLastVisibleItemPosition() + 1);
				// 0 is the idle scroll state
				if (newState == 0) {
					// A page is asked for only at the end of the list and while fewer cards are
					// loaded than totalCount. Example: 50 of 120 loaded starts a load; 120 of 120
					// does not.
					if (lastItemPosition == adapter.getItemCount() && !(adapter.getItemCount() >= totalCount)) {
						if (loading || adapter.isShowingReloader()) return;
						adapter.setHasMore(true);
						scrolledToLoad = true;
						loadMoreRequested = true;
						showData();

						// HISTORY is not paged, so scrolling never fetches for it.
						if(listType.equals(MyModelListFragment.ListType.COLLECTION)) {
							loadCollection();
						} else if (listType.equals(MyModelListFragment.ListType.MY_UPLOAD)) {
							loadUploads(ModelApi.ArtistOrder.ORDERBY_NEWEST);
						}
					}
				}
			}
		};
		recyclerView.addOnScrollListener(scrollListener);
		return rootView;
	}

	/**
	 * Requests uploadPage of the member's uploads. A success advances the page, so the next call
	 * gets the following page, and the cards are appended to the adapter.
	 */
	private void loadUploads(ModelApi.ArtistOrder artistOrder) {
		loading = true;
		showData();
		new ModelApi(getActivity()).getArtistGallery(uploadPage, pageSize, offset, artistOrder,
				LocaleUtils.getLocaleTag(), new BaseApiClient.ResultCallback() {
					@Override
					public void onResult(ApiResponse response) {
						MemberCollectionResponse mcr = (MemberCollectionResponse)response;
						List<MemberModel> models = new ArrayList<>();
						if (mcr.isSuccess()) {
							uploadPage++;
							for (MemberModel rawModel : mcr.modelList) {
								models.add(rawModel);
							}
							loading = false;
							totalCount = mcr.totalCount;
							adapter.addItems(models);
							adapter.setHasMore(false);
						} else if (mcr.returnCode == -1 || mcr.returnCode == 20303001) {
								showNoData();
								loading = false;
						} else {
							// MainActivity.tokenExpired is shared, so only the first answer that
							// finds it false opens a dialog.
							if (!MainActivity.tokenExpired) {
								showTokenExpiredDialog(true);
							}
						}
					}
				});
	}

	/**
	 * Hides the grid and fills the empty-state panel with the no-model text and image, hiding its
	 * rating and collection parts.
	 */
	private void showNoData() {
		rootView.findViewById(R.id.noData).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.recycler_view).setVisibility(View.GONE);
		((ImageView)rootView.findViewById(R.id.imageModel)).setImageResource(R.drawable.imgoops);
		((ImageView)rootView.findViewById(R.id.collectionView)).setVisibility(View.GONE);
		((TextView)rootView.findViewById(R.id.textView)).setText(R.string.no_model);
		((TextView)rootView.findViewById(R.id.textView)).setMaxLines(2);
		rootView.findViewById(R.id.layoutRating).setVisibility(View.GONE);
	}

	/**
	 * Undoes only the visibility changes of showNoData; the panel keeps the text and image set
	 * there.
	 */
	private void showData() {
		rootView.findViewById(R.id.noData).setVisibility(View.GONE);
		recyclerView.setVisibility(View.VISIBLE);
	}

	private void loadCollection() {

		loading = true;
		showData();
		String memberId = SessionStore.getMemberId();
		final CollectionApi collectionApi = new CollectionApi(getActivity());
		// A new list is made on each call, so a successful answer appends only that page's cards.
		final List<MemberModel> models = new ArrayList<>();

		collectionApi.getMemberCollectionFolders(memberId, new BaseApiClient.ResultCallback() {
			@Override
			public void onResult(ApiResponse response) {
				CollectionListResponse clr = (CollectionListResponse)response;
				// Two steps: fetch the member's folders, then list the first one; a member with no
				// folder has no collection to show.
				if (clr.isSuccess() && !clr.collectionList.isEmpty()) {
					collectionApi.
							getMemberCollectionList(SessionStore.getMemberId(),
									clr.collectionList.get(0).collectionId,
									collectionPage, pageSize, offset,
									CollectionApi.OrderBy.ORDERBY_NEWEST,
									LocaleUtils.getLocaleTag(),
									new BaseApiClient.ResultCallback() {
										@Override
										public void onResult(ApiResponse response) {
											ModelSearchResponse msr = (ModelSearchResponse) response;
											if (msr.isSuccess()) {
												collectionPage++;
												for (ModelSummary rawModel : msr.modelCollectionList) {
													// Each summary is copied into a MemberModel so the
													// adapter gets one item type. The cast drops any
													// fraction of rating (4.7 becomes 4), and sourceType
													// is 1 for every card built here.
													MemberModel memberModel = new MemberModel();
													memberModel.artistId = rawModel.artistId;
													memberModel.modelId = rawModel.modelId;
													memberModel.artistName = rawModel.artistName;
													memberModel.modelName = rawModel.modelName;
													memberModel.createDate = rawModel.createDate;
													memberModel.rating = (int) rawModel.rating;
													memberModel.imageUrl = rawModel.imageUrl;
													memberModel.downloadCount = rawModel.downloadCount;
													memberModel.description = rawModel.description;
													memberModel.sourceType = 1;
													models.add(memberModel);
												}
												loading = false;
												totalCount = msr.totalCount;
												adapter.addItems(models);
												adapter.setHasMore(false);
											} else if (msr.returnCode == -1 || msr.returnCode == 20303001) {
												showNoData();
												loading = false;
											} else {
												// Unlike in loadUploads, loading is cleared here
												// before the expiry dialog, so scroll and refresh
												// can request again.
												loading = false;
												if (!MainActivity.tokenExpired) {
													showTokenExpiredDialog(true);
												}
											}
										}
									});
				} else {
					// A successful answer with no folders also ends here and shows the no-data
					// panel. A failure whose code is not -1 is treated as an expired session.
					loading = false;
					if(clr.returnCode == -1 || clr.isSuccess()){
						showNoData();
					} else if (!MainActivity.tokenExpired) {
						showTokenExpiredDialog(true);
					}
				}

			}
		});
	}

	/**
	 * With true, shows a dialog whose OK button logs out; with false, logs out at once.
	 */
	public void showTokenExpiredDialog (Boolean expired) {
		if (expired) {

			// An answer can arrive after the fragment is detached; then no dialog is shown.
			if (getActivity() == null) return;

			DialogFactory dialogFactory = new DialogFactory(getActivity());

			// Kept in a field so the click handler and onDestroy() can dismiss it.
			dialog = dialogFactory.createConfirmDialog(
					getString(R.string.message_server_token_expired),
					getString(R.string.message_login_again),
					getString(R.string.ok), null,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							logout();
							MyModelListFragment.this.dialog.dismiss();
						}
					});
			dialog.show();

			// Set after the dialog opens so that later answers skip their own dialog; onDestroy
			// clears it if this dialog is still showing.
			MainActivity.tokenExpired = true;
		} else {
			logout();
		}
	}

	/**
	 * Clears the stored session, opens the login screen and finishes the current activity, so Back
	 * does not return to it.
	 */
	protected void logout() {
		SessionStore sessionStore = new SessionStore(getActivity());
		sessionStore.clearSession();

		Intent intent = new Intent(getActivity(), LoginActivity.class);
		startActivity(intent);

		getActivity().finish();
	}

	private AlertDialog dialog;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(savedInstanceState != null) {
			// Restores the type saved in onSaveInstanceState(), so a recreated fragment keeps its list.
			listType = (ListType) savedInstanceState.getSerializable("MYMODEL");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same key that onActivityCreated reads.
		outState.putSerializable("MYMODEL", listType);
	}

	@Override
	public void onResume() {
		super.onResume();

		// listType must be set by setListType or restored in onActivityCreated(), or the switch throws.
		switch(listType) {
			case COLLECTION:
				// The adapter is told which list it shows before any items arrive.
				adapter.setSortType("COLLECTION");
				showData();
				// Fetched only when nothing is loaded yet, so coming back to the fragment keeps
				// the cards already shown.
				if (collectionPage == 1) {
					loadCollection();
				}
				break;
			case HISTORY:
				adapter.setSortType("HISTORY");
				// The cache is prepared for the current member before the recent models are read.
				ModelCache.init(SessionStore.getMemberId(), this.getActivity());
				List<MemberModel> models = ModelCache.getRecentModels();
				if (models == null || models.size() == 0) {
					showNoData();
				} else {
					adapter.setItems(models);
					showData();
				}
				// Runs after both branches, so a null or empty result from the cache also reaches
				// the adapter.
				adapter.setItems(models);
				adapter.setHasMore(false);
				// Nothing is requested, so a refresh may reload the list at once.
				loading = false;
				break;
			case MY_UPLOAD:
				adapter.setSortType("MY_UPLOAD");
				if (uploadPage == 1) {
					loadUploads(ModelApi.ArtistOrder.ORDERBY_NEWEST);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Spaces grid cells evenly. Each cell's left and right offsets are parts of the spacing, and
	 * each gap is made up of the offsets of the two neighbouring cells.
	 */
	public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
		private int spanCount;
		private int spacing;
		private boolean includeEdge;

		public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
			this.spanCount = spanCount;
			this.spacing = spacing;
			this.includeEdge = includeEdge;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			int position = parent.getChildAdapterPosition(view); // item position
			int column = position % spanCount; // item column

			if (includeEdge) {
				// Example: 2 columns, spacing 8. Column 0 gets left 8 and right 4, column 1 gets
				// left 4 and right 8, so the middle gap is 4 + 4 = 8 and both edges get 8.
				outRect.left = spacing - column * spacing / spanCount;
				outRect.right = (column + 1) * spacing / spanCount;

				// Only the first row gets a top offset; every cell gets a bottom offset, so rows
				// are also spacing apart.
				if (position < spanCount) { // top edge
					outRect.top = spacing;
				}
				outRect.bottom = spacing; // item bottom
			} else {
				// Without edges the outer sides get 0 (the last column's right is spacing minus
				// spanCount·spacing/spanCount), and the inner gaps still add up to spacing.
				outRect.left = column * spacing / spanCount;
				outRect.right = spacing - (column + 1) * spacing / spanCount;
				if (position >= spanCount) {
					outRect.top = spacing; // item top
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes an open expiry dialog and clears the shared flag, so a later expired answer can
		// show a dialog again.
		if(dialog != null && dialog.isShowing()){
			MainActivity.tokenExpired = false;
			dialog.dismiss();
		}
	}

}
