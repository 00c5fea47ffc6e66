/*
 * Shows one grid of gallery models from ModelApi, one fragment per sort order, as a child of a
 * parent fragment whose view holds the shared network-error layout. Each onResume maps sortType to
 * a GalleryOrder and loads the gallery, and the result replaces the adapter's items.
 * Pull-to-refresh and the adapter's reload button both reset state and call onResume() again. A
 * failed load shows the error layout for some codes and opens a token-expired dialog for the
 * others above 1. The static MainActivity.tokenExpired flag limits that dialog to one at a time,
 * and its OK button logs out to LoginActivity.
 */
package com.belvanex.xyzapp.app.gallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.dialog.DialogFactory;
import com.belvanex.xyzapp.app.common.util.ScreenUtils;
import com.belvanex.xyzapp.app.login.LoginActivity;
import com.belvanex.xyzapp.app.mymodel.adapter.ModelCardAdapter;
import com.belvanex.xyzapp.util.LocaleUtils;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.BaseApiClient;
import com.belvanex.xyzapp.webapi.collection2.ModelApi;
import com.belvanex.xyzapp.webapi.response.ApiResponse;
import com.belvanex.xyzapp.webapi.membercollection.MemberCollectionResponse;
import com.belvanex.xyzapp.webapi.membercollection.MemberModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one grid of gallery models for a single SortType. sortType must be set through
 * setSortType, or restored from saved state, before onResume() runs, because a switch on a null
 * enum throws.
 */
public class GalleryFragment extends Fragment {

    private SortType sortType;
    private View rootView;
    private ModelCardAdapter adapter;
    private RecyclerView recyclerView;
    private int page = 1;
    /**
     * Kept so onPause and onDestroy can close it and reset the shared flag, and so its OK listener
     * can dismiss it.
     */
    private AlertDialog tokenDialog;

    /**
     * Found in the parent fragment's view, so showing it affects the area both tabs share.
     */
    protected LinearLayout networkErrorLayout;
    private SwipeRefreshLayout refreshLayout;

    public enum SortType implements Serializable {
        NEW,
        POPULAR
    }

    /**
     * On success the models replace the adapter's items and setHasMore(false) is called. A failure
     * leaves the current items in place.
     */
    private void loadGallery(ModelApi.GalleryOrder order, String extension) {
        ModelApi modelApi = new ModelApi(getActivity());
        modelApi.getGalleryHome(1, 20, 0, order, LocaleUtils.getLocaleTag(),
                extension,
                new BaseApiClient.ResultCallback() {
                    @Override
                    public void onResult(ApiResponse result) {
                        MemberCollectionResponse response = (MemberCollectionResponse) result;
                        List<MemberModel> memberModelList = new ArrayList<>();
                        if (response.isSuccess()) {
                            for (MemberModel model : response.modelList) {
                                memberModelList.add(model);
                            }
                            adapter.setItems(memberModelList);
                            adapter.setHasMore(false);
                        } else {
                            Log.e("GalleryMainFragment", "Code: " + response.returnCode + " , msg: " + response.returnMessage);

                            // Codes -1, 1 and 20303001 show the error layout. Any other code above
                            // 1 opens the token dialog, unless the flag shows one is already open.
                            // 0 and codes below -1 change nothing.
                            if (response.returnCode == -1 || response.returnCode == 1 || response.returnCode == 20303001) {
                                adapter.setHasMore(true);
                                networkErrorLayout.setVisibility(View.VISIBLE);
                            } else if (response.returnCode > 1) {
                                if (!MainActivity.tokenExpired) {
                                    handleTokenExpired(true);
                                }
                            }
                        }
                    }
                }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // rootView is kept across view recreation, so this setup runs once per fragment instance,
        // and later calls return the same view.
        if (rootView == null) {
            Log.i("GalleryMainFragment", "==> onCreateView");

            int spanCount = ScreenUtils.getScreenWidthDp(getActivity());
            // The cast binds before the division, so it is whole-pixel integer halving: a
            // card_space of 25.5 px becomes 25 and then 12.
            int columnSpacing = (int) getResources().getDimension(R.dimen.card_space) / 2;
            rootView = inflater.inflate(R.layout.fragment_gallery_main, container, false);

            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext() , spanCount, GridLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(gridLayoutManager);
            adapter = new ModelCardAdapter(getContext() , recyclerView.getLayoutManager());
            recyclerView.setAdapter(adapter);

            // getParentFragment() must be non-null and already have a view, so this fragment only
            // works as a child fragment.
            networkErrorLayout = (LinearLayout) getParentFragment().getView()
                    .findViewById(R.id.networkError);

            //set Error View Listener
            adapter.setReloadListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reruns the load through onResume(), which reads sortType again. The refresh
                    // spinner is cleared at once, not when the load finishes.
                    adapter.setHasMore(true);
                    onResume();
                    refreshLayout.setRefreshing(false);
                }
            });

            float dpi = getActivity().getResources().getDisplayMetrics().density;
            int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
            // Screen width in dp, rounded: 1080 px at density 2.625 gives 411, which falls inside
            // 405 to 415, so card_space_5inch is used for the spacing.
            int screenDpiValue = Math.round(screenWidth / dpi);
            if (screenDpiValue >= 405 && screenDpiValue <= 415) {
                columnSpacing = (int) getResources().getDimension(R.dimen.card_space_5inch) / 2;
            }
            recyclerView.addItemDecoration(new GridSpacingDecoration(spanCount, columnSpacing, true));

            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.laySwipe);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    // Clearing the items and resetting page before onResume() makes the refresh
                    // show only freshly loaded models.
                    adapter.setHasMore(true);
                    page = 1;
                    List<MemberModel> memberModels = new ArrayList<>();
                    adapter.setItems(memberModels);
                    onResume();
                    refreshLayout.setRefreshing(false);
                }
            });
        }

        return rootView;
    }

    /**
     * Returns this so it can be chained onto the constructor when building tabs.
     */
    public GalleryFragment setSortType(SortType sortType) {
        Log.i("GalleryMainFragment", "setArguments ==> " + sortType);
        this.sortType = sortType;
        return this;
    }

    /**
     * false logs out at once. true asks first and logs out on OK. Nothing is shown if
     * getActivity() is null.
     */
    public void handleTokenExpired(Boolean tokenExpired) {
        if(tokenExpired) {
            if (getActivity() == null) {
                return;
            }
            // createConfirmDialog makes the dialog non-cancelable, so only its buttons close it.
            DialogFactory dialogFactory = new DialogFactory(getActivity());

            tokenDialog = dialogFactory.createConfirmDialog(this.getString(R.string.message_server_token_expired),
                    this.getString(R.string.message_login_again),
                    this.getString(R.string.ok), null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logout();
                            tokenDialog.dismiss();
                        }
                    });
            tokenDialog.show();
            // The flag is set after show, so later failed loads don't open a second dialog until
            // onPause() or onDestroy() resets it.
            MainActivity.tokenExpired = true;
        } else {
            logout();
        }
    }

    /**
     * The session is cleared before LoginActivity starts, and getActivity() is finished
     * afterwards.
     */
    protected void logout() {
        new SessionStore(getActivity()).clearSession();
        startActivity(new Intent(getActivity(), LoginActivity.class));
        getActivity().finish();
    }

    /**
     * Spaces grid items by column so that every column keeps the same width.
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
            int position = parent.getChildAdapterPosition(view);
            int column = position % spanCount;

            // With edges, each item gets spacing + spacing/spanCount in total. For spanCount 3 and
            // spacing 30, left/right are 30/10, 20/20 and 10/30, so every inner gap and outer edge
            // is 30.
            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                // Only the first row gets top spacing, and every row gets bottom spacing, so rows
                // are separated by exactly spacing.
                if (position < spanCount) {
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            } else {
                // Without edges the outer sides get 0 and inner gaps still total spacing:
                // spanCount 3 and spacing 30 give 0/20, 10/10 and 20/0.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;

                // Every row after the first gets top spacing, and no row gets bottom spacing.
                if (position >= spanCount) {
                    outRect.top = spacing;
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the value saved in onSaveInstanceState(), so the "GALLERYSET" key must
            // match there.
            sortType = (SortType) savedInstanceState.getSerializable("GALLERYSET");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("GALLERYSET", sortType);
    }

    @Override
    public void onResume() {
        super.onResume();
        ModelApi.GalleryOrder sortOrder = null;
        // Every load asks for the name of the EXTENSION_NONE extension.
        final String extension_none = ModelApi.ModelExtension.toExtensionNames(ModelApi.ModelExtension.EXTENSION_NONE.getValue());
        // The adapter is told the sort name before the request, so it holds the tab's sort even
        // while the load is still pending.
        switch (this.sortType) {
            case NEW:
                adapter.setSortType("NEW");
                sortOrder = ModelApi.GalleryOrder.ORDERBY_CREATE_DATE;
                break;
            case POPULAR:
                adapter.setSortType("POPULAR");
                sortOrder = ModelApi.GalleryOrder.ORDERBY_DOWNLOAD;
                break;
            default:
                return;
        }
        loadGallery(sortOrder, extension_none);
    }

    @Override
    public void onPause() {
        super.onPause();
        // If the token dialog is still open when the fragment pauses, it is closed and the flag is
        // reset, so a later failed load can ask again.
        if (tokenDialog != null && tokenDialog.isShowing()) {
            MainActivity.tokenExpired = false;
            tokenDialog.dismiss();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Does the same cleanup as onPause, for a dialog still showing when the fragment is
        // destroyed.
        if (tokenDialog != null && tokenDialog.isShowing()) {
            MainActivity.tokenExpired = false;
            tokenDialog.dismiss();
        }

    }
}
