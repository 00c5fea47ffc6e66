/*
 * Shows the models found for a search keyword in a paged grid, with a bottom sheet for choosing
 * the sort order and the file formats to filter by. onCreate reads the keyword, sets up the grid
 * and its listeners, and onResume then loads the first page through loadMoreModels. Scrolling to
 * the end of the grid fetches the next page through loadModels. The sheet's done button saves the
 * filter, swaps in a new adapter and reloads from page 1. The two loaders share the paging fields
 * currentPage, nextPage, totalCount, requestInFlight and appendingPage, and each callback ignores
 * its response if the adapter it started with has since been replaced.
 */
package com.belvanex.xyzapp.app.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.NetworkErrorActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.dialog.DialogFactory;
import com.belvanex.xyzapp.app.login.LoginActivity;
import com.belvanex.xyzapp.app.search.adapter.SearchResultListAdapter;
import com.belvanex.xyzapp.app.common.util.ScreenUtils;
import com.belvanex.xyzapp.util.LocaleUtils;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.BaseApiClient;
import com.belvanex.xyzapp.webapi.collection2.ModelApi;
import com.belvanex.xyzapp.webapi.membercollection.MemberCollectionResponse;
import com.belvanex.xyzapp.webapi.membercollection.MemberModel;
import com.belvanex.xyzapp.webapi.response.ApiResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter choices are kept in two SharedPreferences files: one holds a boolean flag for each format
 * box, and one holds the combined extension string that is sent with each request.
 */
public class SearchModelResultActivity extends NetworkErrorActivity {
    /**
     * Shows the keyword this screen was opened with; tapping the search bar around it opens a new
     * search.
     */
    private TextView searchText;

    private RecyclerView recyclerView;
    private SearchResultListAdapter adapter;
    private ImageView filterButton;
    private RelativeLayout countBar;
    private LinearLayout searchBar;

    /**
     * Made visible by showErrorState only for return code 20303001, with the image and text
     * switched to the no-model message.
     */
    private FrameLayout noDataView;
    private AlertDialog tokenDialog;

    private TextView partialCountView;
    private TextView totalCountView;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Found through the window's decor view; shown by showErrorState for every return code other
     * than 20303001 and hidden again by showListState.
     */
    protected LinearLayout networkErrorView2;
    private String keyword;
    /**
     * columnCount and rowCount come from ScreenUtils in onCreate; columnCount is the grid's span
     * count, and their product is the grid size used for the partial count.
     */
    private int columnCount;
    private int rowCount;
    /**
     * Page number sent by loadMoreModels. Each successful loadModels response advances it, and
     * onResume, pull-to-refresh and the done button reset it to 1.
     */
    private int nextPage;
    /**
     * Starts as the grid size; the scroll listener then overwrites it with the number of items up
     * to the last visible one, so it tracks how far the user has scrolled.
     */
    private int itemsPerPage;
    /**
     * True only while a scroll-triggered page is being fetched; while it is set, the callbacks
     * leave the partial count to the scroll listener.
     */
    private boolean appendingPage = false;
    /**
     * Starts true so the scroll listener cannot request a page before the first response arrives;
     * each request sets it, and the matching callback clears it.
     */
    private boolean requestInFlight = true;
    /**
     * Total number of matches reported by the server; the scroll listener only asks for more while
     * fewer items than this are loaded.
     */
    private int totalCount = 0;
    private boolean pendingReload;
    private int countMode = 0;
    /**
     * Page size sent with each request; loadMoreModels multiplies it in place, so it can grow over
     * the activity's life.
     */
    private int pageLimit = 50;
    /**
     * Set by the done button so that the next loadModels call asks for page 1 and not for
     * currentPage + 1.
     */
    private boolean firstPageRequest = false;
    private BottomSheetBehavior sortSheetBehavior;
    private int sortTypeIndex = 0;
    /**
     * Evaluated once at field initialisation from index 0; afterwards only the done button changes
     * it, and every request passes it as the sort order.
     */
    private ModelApi.GalleryOrder sortOrder = ModelApi.GalleryOrder.fromValue(sortTypeIndex);
    /**
     * Comma-free extension string built by ModelExtension.toExtensionNames; loaded from
     * filter_pref under "filter_search" in onCreate and rebuilt by the done button.
     */
    private String filterExtensions = "";
    private TextView cancelButton;
    private TextView doneButton;
    private CheckBox allCheck;
    private CheckBox stlCheck;
    private CheckBox objCheck;
    private CheckBox threeCpCheck;
    private CheckBox threeWCheck;
    private RadioButton creationRadio;
    private RadioButton ratingRadio;
    private RadioButton downloadRadio;
    private LinearLayout allLayout;
    private LinearLayout stlLayout;
    private LinearLayout objLayout;
    private LinearLayout threeWLayout;
    private LinearLayout threeCpLayout;
    private LinearLayout creationLayout;
    private LinearLayout ratingLayout;
    private LinearLayout downloadLayout;
    /**
     * Page number used by loadModels, which increments it before each request; loadMoreModels sets
     * it to nextPage after success.
     */
    private int currentPage;
    private boolean loadDisabled = false;
    /**
     * Holds one boolean per format key ("all", "stl", "obj", "3w", "3cp"); unchecked formats are
     * removed, not stored as false.
     */
    private SharedPreferences searchResultPrefs;
    /**
     * Holds the combined extension string under "filter_search", which onResume reads back for its
     * reload.
     */
    private SharedPreferences filterPrefs;
    private SharedPreferences.Editor searchResultEditor;
    private SharedPreferences.Editor filterEditor;
    /**
     * Public default read by getSortType; onCreate copies it into sortTypeIndex.
     */
    public int sortType = 1;

    /**
     * Built anew on each filter button click, so this and the sheet's view fields always refer to
     * the most recently opened sheet.
     */
    private BottomSheetDialog sortDialog;
    View sortView;


    //load models from server
    private void loadModels(ModelApi.GalleryOrder sort, String extensions) {
        // Fetches one page and appends it to the current adapter; it is used for scroll-to-end
        // paging and by the done button. Setting requestInFlight first stops the scroll listener
        // from starting a second request before this one answers.
        requestInFlight = true;
        showListState();

        ModelApi modelCollectionApi = new ModelApi(getApplicationContext());
        // Captured so the callback can tell whether the done button replaced the adapter
        // meanwhile; a response for an old adapter is dropped at the top of the callback.
        final SearchResultListAdapter requestAdapter = adapter;

        // Incremented before the request, so after onCreate's value of 1 the first
        // scroll-triggered request asks for page 2.
        currentPage++;

        // After the done button sets currentPage to 0 the increment already yields 1; this branch
        // pins it to 1 and clears the flag so that later calls page normally.
        if (firstPageRequest == true) {
            currentPage = 1;
            firstPageRequest = false;
        }

        // Page and page size come first, then a fixed 0, the sort order, the locale tag, the
        // keyword and the extension string; the callback runs when the API answers.
        modelCollectionApi.searchModelsByTag(
                currentPage, pageLimit, 0, sort, LocaleUtils.getLocaleTag(), keyword, extensions,
                new BaseApiClient.ResultCallback() { //listener for getting response
                    @Override
                    public void onResult(ApiResponse response) {
                        // Stale responses also skip clearing requestInFlight and appendingPage, so
                        // those stay as the newer request left them.
                        if (requestAdapter != adapter) return;
                        requestInFlight = false;
                        // Grid size: for example, 3 columns and 4 rows give 12.
                        int partialMaxCount = columnCount * rowCount;
                        MemberCollectionResponse memberCollectionResponse = (MemberCollectionResponse) response;

                        if (memberCollectionResponse.isSuccess() && memberCollectionResponse.modelList != null) {

                            adapter.addItems(memberCollectionResponse.modelList);

                            totalCount = memberCollectionResponse.totalCount;
                            totalCountView.setText(Integer.toString(totalCount));

                            // On a fresh load the partial count shows the smaller of the total and
                            // the grid size: a total of 5 with a grid of 12 shows 5, and a total
                            // of 40 shows 12.
                            if (totalCount < partialMaxCount && appendingPage != true)
                                partialCountView.setText("" + totalCount);
                            else if (totalCount >= partialMaxCount && appendingPage != true)
                                partialCountView.setText("" + partialMaxCount);

                            int thisPageMax = columnCount * rowCount;
                            // countMode is never changed from 0 here, so on page 1 this always
                            // replaces the value above with the grid size, capped at totalCount.
                            if (countMode == 0 && currentPage == 1) {
                                partialCountView.setText("" + Math.min(thisPageMax, totalCount));
                            }

                            // Only successful responses advance nextPage, so a failed page is
                            // asked for again by the next loadMoreModels call.
                            nextPage++;


                            // The count includes the loading footer, so once every model is
                            // loaded it exceeds totalCount and the footer is removed.
                            if (adapter.getItemCount() > totalCount) {
                                adapter.setLoading(false); // already loaded enough
                            }


                        } else {

                            // Return codes -1, 20303001 or anything above 1 switch to an error
                            // view; 0, 1 and other negative codes leave the current views as they
                            // are.
                            adapter.setLoading(true);

                            // show the error or empty result state
                            if (memberCollectionResponse.returnCode == -1 ||
                                    memberCollectionResponse.returnCode == 20303001 || memberCollectionResponse.returnCode > 1) {
                                showErrorState(memberCollectionResponse.returnCode);
                            }
                        }
                        // Cleared after both success and failure, so a failed scroll load does not
                        // block the partial count updates of later loads.
                        appendingPage = false;
                    }
                });
    }

    private void loadMoreModels(ModelApi.GalleryOrder sort, String extensions) {
        // Reloads from page nextPage, which onResume resets to 1; it is reached through onResume,
        // the retry button and pull-to-refresh. Unlike loadModels, it hands the response to
        // setItems and does not clear appendingPage.
        requestInFlight = true;
        showListState();

        ModelApi modelApi = new ModelApi(this);
        final SearchResultListAdapter requestAdapter = adapter;
        // Multiplies in place: with currentPage 1 the limit stays 50, and after a scroll load sets
        // currentPage to 2 the next call sends 100 and keeps that value for later calls.
        pageLimit = currentPage * pageLimit;

        modelApi.searchModelsByTag(nextPage, pageLimit, 0, sort, LocaleUtils.getLocaleTag(), keyword, extensions,
                new BaseApiClient.ResultCallback() { //listener for getting response
                    @Override
                    public void onResult(ApiResponse response) {
                        if (requestAdapter != adapter) return;
                        requestInFlight = false;
                        MemberCollectionResponse memberCollectionResponse = (MemberCollectionResponse) response;
                        List<MemberModel> moreItems = new ArrayList<MemberModel>();

                        if (memberCollectionResponse.isSuccess() && memberCollectionResponse.modelList != null) {

                            // The same models are also copied into moreItems below and passed to
                            // setItems.
                            adapter.addItems(memberCollectionResponse.modelList);

                            totalCount = memberCollectionResponse.totalCount;
                            totalCountView.setText(Integer.toString(totalCount));

                            // Not appending: shows the total if it is below itemsPerPage,
                            // otherwise itemsPerPage; an itemsPerPage of 1 (only index 0 visible)
                            // is replaced by the grid size. While appending, the grid size is
                            // shown.
                            if (totalCount < itemsPerPage && appendingPage != true)
                                partialCountView.setText("" + totalCount);
                            else if (totalCount >= itemsPerPage && appendingPage != true) {
                                partialCountView.setText("" + itemsPerPage);
                                if (itemsPerPage == 1)
                                    partialCountView.setText("" + (columnCount * rowCount));
                            } else {
                                partialCountView.setText("" + (columnCount * rowCount));
                            }


                            if (memberCollectionResponse.isSuccess()) {
                                for (MemberModel memberModel : memberCollectionResponse.modelList) {
                                    moreItems.add(memberModel);
                                }
                                adapter.setItems(moreItems);
                                adapter.setLoading(false);
                            }

                            // Because onResume sets nextPage to 1, currentPage becomes 1 here, and
                            // the next scroll load asks for page 2.
                            currentPage = nextPage;


                            if (adapter.getItemCount() > totalCount) {
                                adapter.setLoading(false); // already loaded enough
                            }


                        } else {
                            adapter.setLoading(true);
                            // Return codes -1 and 20303001 only show the error view. Other codes
                            // above 1 also open the session-expired dialog, but only while the
                            // static MainActivity.tokenExpired flag is unset, so at most one such
                            // dialog is raised until that flag is cleared.
                            if (memberCollectionResponse.returnCode == -1 ||
                                    memberCollectionResponse.returnCode == 20303001) {
                                showErrorState(memberCollectionResponse.returnCode);
                            } else if (memberCollectionResponse.returnCode > 1) {
                                showErrorState(memberCollectionResponse.returnCode);

                                if (!MainActivity.tokenExpired)
                                    handleSessionExpired(true);
                            }
                        }
                    }
                });
    }


    //GridSpacingItemDecorator
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        /**
         * Sets cell offsets so that the gaps between columns are equal in width; spanCount must
         * match the grid's span count, which is why onCreate passes columnCount.
         */
        private boolean includeEdge;
        private int spacing;
        private int spanCount;

        public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Each item is taken to fill exactly one column, so the column is the adapter position
            // modulo spanCount.
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With spanCount 3 and spacing 12, columns 0, 1 and 2 get left/right offsets of
                // 12/4, 8/8 and 4/12; neighbouring cells add up to 4+8 = 12, and the outer edges
                // get 12 as well. Integer division rounds down when spacing does not divide
                // evenly.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets a top offset; together with every item's bottom offset,
                // this makes each vertical gap equal to the spacing.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, the same 3 columns with spacing 12 get 0/8, 4/4 and 8/0, so the
                // inner gaps stay 12 and the outer edges get nothing.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // Here the top offset goes on every row after the first, so no space is added
                // above the grid.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }


    }

    // save sharedPref value
    private void saveFilterValue(String val, String value) {
        // Writes to filter_pref through the editor made in onCreate; commit writes synchronously,
        // so onResume reads the new string right away.
        filterEditor.putString(val, value);
        filterEditor.commit();

    }

    private void saveFilterFlag(String val, boolean isChecked) {
        // Uses the searchResultEditor field, which removeFilterValue may have replaced with a
        // fresh editor on the same file.
        searchResultEditor.putBoolean(val, isChecked);
        searchResultEditor.commit();

    }

    private boolean readFilterFlag(String val) {
        // A missing key reads as false, so a flag removed by removeFilterValue shows as an
        // unchecked box.
        return searchResultPrefs.getBoolean(val, false);
    }


    private void showErrorState(int returnCode) {
        // Return code 20303001 shows the no-data view with zero counts and the no-model message,
        // and enables the filter button so the user can widen the filter from there.
        if (returnCode == 20303001){
            totalCountView.setText("0");
            partialCountView.setText("0");
            noDataView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.imageModel)).setImageResource(R.drawable.imgoops);
            ((ImageView) findViewById(R.id.collectionView)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textView)).setText(R.string.no_model);
            ((TextView) findViewById(R.id.textView)).setMaxLines(2);
            findViewById(R.id.layoutRating).setVisibility(View.GONE);
            findViewById(R.id.filter_button).setEnabled(true);

        } else {

            // Every other code hides both the list and the no-data view and shows the network
            // error view; the retry button restores the list.
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            networkErrorView2.setVisibility(View.VISIBLE);
        }
    }

    //remove sharedPref value for specific config
    private void removeFilterValue(String val) {
        // Replaces the shared editor field before removing the key; later saveFilterFlag calls
        // keep using this new editor.
        searchResultEditor = searchResultPrefs.edit();
        searchResultEditor.remove(val);
        searchResultEditor.commit();

    }

    // clicking a filter row toggles its check box; "all" and the single formats exclude each other
    private void bindFilterListeners() {
        // Called each time the sheet opens, because each opening inflates new views that need
        // their own listeners. A row click toggles its box, and the check listeners below enforce
        // the rule that "all" and the formats exclude each other, even when a box is tapped
        // directly. Unchecking "all" checks nothing else, so all five boxes can end up unchecked.
        allLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking "all" from its row also clears the four formats; the allCheck listener
                // below would do the same, so the result does not depend on which one runs.
                if (allCheck.isChecked()) {
                    allCheck.setChecked(false);
                } else {
                    allCheck.setChecked(true);
                    stlCheck.setChecked(false);
                    objCheck.setChecked(false);
                    threeWCheck.setChecked(false);
                    threeCpCheck.setChecked(false);
                }
            }
        });

        stlLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stlCheck.isChecked()) {
                    stlCheck.setChecked(false);
                } else {
                    stlCheck.setChecked(true);
                    allCheck.setChecked(false);
                }
            }
        });

        objLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (objCheck.isChecked()) {
                    objCheck.setChecked(false);
                } else {
                    objCheck.setChecked(true);
                    allCheck.setChecked(false);
                }
            }
        });

        threeWLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (threeWCheck.isChecked()) {
                    threeWCheck.setChecked(false);
                } else {
                    threeWCheck.setChecked(true);
                    allCheck.setChecked(false);
                }
            }
        });

        threeCpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (threeCpCheck.isChecked()) {
                    threeCpCheck.setChecked(false);
                } else {
                    threeCpCheck.setChecked(true);
                    allCheck.setChecked(false);
                }
            }
        });

        // The four unchecks re-enter their own listeners with isChecked false, which does nothing,
        // so no loop forms.
        allCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    stlCheck.setChecked(false);
                    objCheck.setChecked(false);
                    threeWCheck.setChecked(false);
                    threeCpCheck.setChecked(false);
                }
            }
        });

        // Checking a single format clears "all"; the allCheck listener then receives false and
        // changes nothing further.
        stlCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    allCheck.setChecked(false);
                }
            }
        });

        objCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    allCheck.setChecked(false);
                }

            }
        });

        threeWCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    allCheck.setChecked(false);
                }

            }
        });

        threeCpCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    allCheck.setChecked(false);
                }
            }
        });
    }

    /**
     * Called at the start of every request, so an earlier error or empty view is cleared before
     * the new response arrives.
     */
    private void showListState() {
        noDataView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        networkErrorView2.setVisibility(View.GONE);
    }


    /**
     * True shows a confirm dialog whose OK button logs out, and marks the static
     * MainActivity.tokenExpired flag so that loadMoreModels does not open it again; false logs out
     * at once.
     */
    public void handleSessionExpired(Boolean state) {
        // Token Expired
        if (state) {
            // Skips the dialog entirely when no application context is available.
            if (this.getApplicationContext() == null)
                return;

            tokenDialog = new DialogFactory(this).createConfirmDialog(getString(R.string.message_server_token_expired),
                    getString(R.string.message_login_again), getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logout();
                            tokenDialog.dismiss();
                        }
                    });

            tokenDialog.show();
            // Set after show(), so the flag is already true by the time a later failed response
            // checks it.
            MainActivity.tokenExpired = true;
        } else {
            logout();
        }
    }

    protected void logout() {
        // Clears the stored session, opens the login screen and finishes this activity, so that
        // Back does not return to a result list whose session has ended.
        SessionStore session = new SessionStore(getApplicationContext());
        session.clearSession();

        startActivity(new Intent(getApplicationContext(), LoginActivity.class));

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // Sets up the views, the grid and all listeners; no data is requested here, because
        // onResume runs next and performs the first load.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result_model_list);

        initToolbar();
        getSupportActionBar().setTitle("");

        searchBar = (LinearLayout) findViewById(R.id.search_bar);
        searchText = (TextView) findViewById(R.id.search_textview);
        // Read from the "keyword" intent extra; getStringExtra returns null when the extra is
        // absent, and that null would then be shown and sent.
        keyword = getIntent().getStringExtra("keyword");
        searchText.setText(keyword);


        // Looked up through the window's decor view and not the content view.
        networkErrorView2 = (LinearLayout) getWindow().getDecorView().findViewById(R.id.networkError);
        partialCountView = (TextView) findViewById(R.id.partial_count);
        totalCountView = (TextView) findViewById(R.id.total_count);
        filterButton = (ImageView) findViewById(R.id.filter_button);
        noDataView = (FrameLayout) findViewById(R.id.noData);
        countBar = (RelativeLayout) findViewById(R.id.count_bar);

        // Both page counters start at 1; onResume's first load keeps currentPage at 1, so the
        // first scroll load asks for page 2.
        nextPage = 1;
        currentPage = 1;
        // sortOrder was already fixed from index 0 at field initialisation and is not recomputed
        // from this value.
        sortTypeIndex = getSortType();

        searchResultPrefs = getApplicationContext().getSharedPreferences("filter_search_result", Context.MODE_PRIVATE);
        searchResultEditor = searchResultPrefs.edit();

        filterPrefs = getApplicationContext().getSharedPreferences("filter_pref", Context.MODE_PRIVATE);
        filterEditor = filterPrefs.edit();
        // Falls back to the field's empty string when no extension string has been saved yet.
        filterExtensions = filterPrefs.getString("filter_search", filterExtensions);

        //first time opening search activity. Default val all button is set for Search filter
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The "all_search" flag in the default preferences defaults to true, so this block runs on
        // the first launch only: it stores the "all" flag and the current extension string, then
        // sets the flag to false.
        if (sharedPref.getBoolean("all_search", true)) {
            saveFilterFlag("all", true);
            saveFilterValue("filter_search", filterExtensions);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("all_search", false);
            editor.apply();
        }

        // Opens the search entry screen for a new keyword without finishing this one; returning
        // here triggers onResume and a reload.
        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent list = new Intent(getApplicationContext(), SearchModelActivity.class);
                startActivity(list);
            }
        });

        //Set filter button listener
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each click builds a new dialog and a new view tree, and the fields below are
                // rebound to that tree before the sheet is used.
                sortDialog = new BottomSheetDialog(SearchModelResultActivity.this);
                sortView = getLayoutInflater().inflate(R.layout.fragment_sort, null);
                sortDialog.setContentView(sortView);

                // The inflated view's parent is the sheet container, whose CoordinatorLayout
                // params carry the BottomSheetBehavior; registering sheetCallback lets hiding the
                // sheet dismiss the dialog.
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)
                        ((View) sortView.getParent()).getLayoutParams();
                CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
                if (behavior != null && behavior instanceof BottomSheetBehavior) {
                    ((BottomSheetBehavior) behavior).setBottomSheetCallback(sheetCallback);
                }

                View parent = (View) sortView.getParent();
                sortView.setFitsSystemWindows(true);
                sortSheetBehavior = BottomSheetBehavior.from(parent);
                sortView.measure(0, 0);

                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int screenH = dm.heightPixels;

                // The peek height and the container height are both set to the full screen height
                // in pixels, so the sheet opens at full height instead of half-peeking.
                sortSheetBehavior.setPeekHeight(screenH);

                if (layoutParams.getBehavior() instanceof BottomSheetBehavior) {
                    BottomSheetBehavior behavior2 = (BottomSheetBehavior) layoutParams.getBehavior();
                    behavior2.setBottomSheetCallback(sheetCallback);
                }
                layoutParams.height = screenH;
                parent.setLayoutParams(layoutParams);

                // The dialog is shown before the views are looked up and bound; they already exist
                // from inflation, so the lookups still succeed.
                sortDialog.show();
                doneButton = (TextView) sortView.findViewById(R.id.button_done);
                cancelButton = (TextView) sortView.findViewById(R.id.cancel_sort);
                creationLayout = (LinearLayout) sortView.findViewById(R.id.linear_creation);
                ratingLayout = (LinearLayout) sortView.findViewById(R.id.linear_rating);
                downloadLayout = (LinearLayout) sortView.findViewById(R.id.linear_download);
                allLayout = (LinearLayout) sortView.findViewById(R.id.all);
                stlLayout = (LinearLayout) sortView.findViewById(R.id.stl);
                objLayout = (LinearLayout) sortView.findViewById(R.id.obj);
                threeWLayout = (LinearLayout) sortView.findViewById(R.id.l3w);
                threeCpLayout = (LinearLayout) sortView.findViewById(R.id.l3cp);
                creationRadio = (RadioButton) sortView.findViewById(R.id.radio_creation);
                ratingRadio = (RadioButton) sortView.findViewById(R.id.radio_rating);
                downloadRadio = (RadioButton) sortView.findViewById(R.id.radio_download);
                allCheck = (CheckBox) sortView.findViewById(R.id.check_all);
                stlCheck = (CheckBox) sortView.findViewById(R.id.check_stl);
                objCheck = (CheckBox) sortView.findViewById(R.id.check_obj);
                threeWCheck = (CheckBox) sortView.findViewById(R.id.check_3w);
                threeCpCheck = (CheckBox) sortView.findViewById(R.id.check_3cp);

                //If no filter is saved yet, "all" is stored and checked. Else load the last chosen filter values.
                if (searchResultPrefs.getAll().size() == 0) {
                    // An empty file also happens after done is pressed with every box unchecked,
                    // because each flag is then removed; the next opening therefore shows "all"
                    // checked again.
                    saveFilterFlag("all", true);
                    allCheck.setChecked(readFilterFlag("all"));
                } else {
                    allCheck.setChecked(readFilterFlag("all"));
                    stlCheck.setChecked(readFilterFlag("stl"));
                    objCheck.setChecked(readFilterFlag("obj"));
                    threeWCheck.setChecked(readFilterFlag("3w"));
                    threeCpCheck.setChecked(readFilterFlag("3cp"));
                }

                //set creation, rating and download radio button checked
                if (sortOrder == ModelApi.GalleryOrder.ORDERBY_CREATE_DATE) {
                    // The radios mirror the last applied sortOrder; if it matches none of the
                    // three, no radio starts checked.
                    creationRadio.setChecked(true);
                    ratingRadio.setChecked(false);
                    downloadRadio.setChecked(false);

                } else if (sortOrder == ModelApi.GalleryOrder.ORDERBY_RATING) {
                    creationRadio.setChecked(false);
                    ratingRadio.setChecked(true);
                    downloadRadio.setChecked(false);

                } else if (sortOrder == ModelApi.GalleryOrder.ORDERBY_DOWNLOAD) {
                    creationRadio.setChecked(false);
                    ratingRadio.setChecked(false);
                    downloadRadio.setChecked(true);
                }

                //bind the filter row and check box listeners
                bindFilterListeners();

                // All three sort rows share one click listener that switches on the view id, and
                // the radios share one change listener.
                creationLayout.setOnClickListener(sortOptionClickListener);
                ratingLayout.setOnClickListener(sortOptionClickListener);
                downloadLayout.setOnClickListener(sortOptionClickListener);
                creationRadio.setOnCheckedChangeListener(sortRadioListener);
                ratingRadio.setOnCheckedChangeListener(sortRadioListener);
                downloadRadio.setOnCheckedChangeListener(sortRadioListener);
                doneButton.setOnClickListener(doneClickListener);
                cancelButton.setOnClickListener(cancelClickListener);
            }
        });

        // columnCount becomes the span count of both the layout manager and the spacing
        // decoration, and its product with rowCount seeds itemsPerPage.
        columnCount = ScreenUtils.getScreenWidthDp(getApplicationContext());
        rowCount = ScreenUtils.getScreenHeightDp(getApplicationContext());
        itemsPerPage = columnCount * rowCount;


        recyclerView = (RecyclerView) findViewById(R.id.model_list_recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), columnCount,
                GridLayoutManager.VERTICAL, false));

        // The adapter is given the grid's layout manager; the done button later replaces the
        // adapter with a new one built the same way.
        adapter = new SearchResultListAdapter(getApplicationContext(), recyclerView.getLayoutManager());
        recyclerView.setAdapter(adapter);
        // Half the card spacing goes on each side of a cell. Screens 405 to 415 dp wide use
        // card_space_5inch instead: for example, 1080 px at density 2.625 rounds to 411 dp.
        int divider = (int) getResources().getDimension(R.dimen.card_space) / 2;
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        int currentDp = Math.round(displayMetrics.widthPixels / displayMetrics.density);
        if (currentDp >= 405 && currentDp <= 415)
            divider = (int) getResources().getDimension(R.dimen.card_space_5inch) / 2;

        // With includeEdge true, the outer columns and the first row get spacing as well.
        recyclerView.addItemDecoration(new GridSpacingDecoration(columnCount, divider, true));


        // On every scroll state change, this updates the visible count and, once scrolling has
        // stopped at the last loaded item, requests the next page.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
                int pos = manager.findLastVisibleItemPosition();
                // Turns the zero-based index into a count: a last visible index of 11 gives 12,
                // and RecyclerView.NO_POSITION (-1) gives 0.
                pos++;

                itemsPerPage = pos;


                // load the next page once scrolling stops at the end of the loaded items
                if (newState == recyclerView.SCROLL_STATE_IDLE &&
                        itemsPerPage == adapter.getItemCount() &&
                        adapter.getItemCount() < totalCount &&
                        !requestInFlight && !adapter.isReloadShown()) {

                    // For example, with 24 items loaded, a total of 60 and index 23 last visible,
                    // pos is 24, which equals the item count, so page currentPage + 1 is
                    // requested, provided no request is running and the adapter is not showing its
                    // reload state.
                    adapter.setLoading(true);
                    appendingPage = true;
                    pendingReload = true;
                    loadModels(sortOrder, filterExtensions);
                }

                // Runs on every state change, so the partial count follows the scroll position; a
                // single visible item is shown as 0.
                partialCountView.setText("" + pos);
                if (itemsPerPage == 1)
                    partialCountView.setText("0");
            }
        });

        findViewById(R.id.retryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls onResume directly to reload from page 1, then switches back to the list
                // view.
                onResume();
                showListState();
            }
        });

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.laySwipe2);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only when the adapter's isLikeEnabled returns true are the list and counts
                // emptied and reloaded through onResume; otherwise just the loading flag and
                // nextPage are reset.
                if (adapter.isLikeEnabled()) {
                    adapter.setLoading(true);
                    nextPage = 1;
                    adapter.setItems(new ArrayList<MemberModel>());
                    partialCountView.setText("0");
                    totalCountView.setText("0");
                    onResume();
                } else {
                    adapter.setLoading(true);
                    nextPage = 1;
                }
                // The spinner is stopped at once, because the reload is asynchronous and never
                // touches swipeLayout.
                swipeLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Registered on each new sheet; hiding it, by swiping it down or through the done button's
     * setState, dismisses the dialog, and all other states are ignored.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // when user slide the bottomSheet down, dismiss it
            switch (newState) {
                case BottomSheetBehavior.STATE_COLLAPSED:
                    break;
                case BottomSheetBehavior.STATE_DRAGGING:
                    break;
                case BottomSheetBehavior.STATE_EXPANDED:
                    break;
                case BottomSheetBehavior.STATE_HIDDEN:
                    // sortDialog is the most recently built dialog, which is the one this
                    // callback's sheet belongs to.
                    sortDialog.dismiss();
                    break;
                case BottomSheetBehavior.STATE_SETTLING:
                    break;
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    @Override
    protected void onResume() {
        // Runs on first display and on every return to this screen, and is also called directly by
        // retry and refresh; each run reloads page 1 with the saved extension string.
        super.onResume();
        nextPage = 1;
        adapter.setReloadShown(false);

        // getString returns null when no extension string has been saved, and that null is passed
        // through to the request.
        String filterValue = filterPrefs.getString("filter_search", null);
        loadMoreModels(sortOrder, filterValue);
    }

    public int getSortType(){
        // Returns the public sortType field, 1 unless changed from outside.
        return sortType;
    }

    // sort layout click event
    private View.OnClickListener sortOptionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tapping a row checks its radio and clears the other two; sortRadioListener would
            // clear them too, so either path leaves one radio checked.
            switch (view.getId()) {
                case R.id.linear_creation:
                    creationRadio.setChecked(true);
                    ratingRadio.setChecked(false);
                    downloadRadio.setChecked(false);
                    break;
                case R.id.linear_download:
                    creationRadio.setChecked(false);
                    ratingRadio.setChecked(false);
                    downloadRadio.setChecked(true);
                    break;
                case R.id.linear_rating:
                    creationRadio.setChecked(false);
                    ratingRadio.setChecked(true);
                    downloadRadio.setChecked(false);
                    break;
            }
        }
    };

    //radio button change listener
    private CompoundButton.OnCheckedChangeListener sortRadioListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            switch (button.getId()) {

                case R.id.radio_creation:
                    // Unchecking the other two keeps at most one sort option checked. Those
                    // unchecks re-enter this listener with isChecked false, which does nothing, so
                    // the chain stops.
                    if (isChecked == true) {
                        ratingRadio.setChecked(false);
                        downloadRadio.setChecked(false);
                    }
                    break;
                case R.id.radio_rating:
                    if (isChecked == true) {
                        creationRadio.setChecked(false);
                        downloadRadio.setChecked(false);
                    }
                    break;
                case R.id.radio_download:
                    if (isChecked == true) {
                        ratingRadio.setChecked(false);
                        creationRadio.setChecked(false);
                    }
                    break;
            }
        }
    };

    //cancel button listener
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes without saving; the next opening rebuilds the sheet from the saved flags and
            // sortOrder, so unsaved choices are discarded.
            sortDialog.dismiss();
        }
    };

    //done button listener
    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the sheet's choices, saves them, resets paging and reloads page 1 into a new
            // adapter. Each checked format adds its ModelExtension value to extensionValue, and
            // toExtensionNames turns that sum into the string sent with requests.
            int extensionValue = 0;

            //sort
            if (creationRadio.isChecked()) {
                // If no radio is checked, none of these branches runs and the previous sortOrder
                // stays in effect.
                sortOrder = ModelApi.GalleryOrder.ORDERBY_CREATE_DATE;
            } else if (ratingRadio.isChecked()) {
                sortOrder = ModelApi.GalleryOrder.ORDERBY_RATING;
            } else if (downloadRadio.isChecked()) {
                sortOrder = ModelApi.GalleryOrder.ORDERBY_DOWNLOAD;
            }

            //filter
            if (allCheck.isChecked()) {
                // When "all" is checked, the sum starts from EXTENSION_NONE's value. The check
                // listeners keep "all" and the formats exclusive, so normally only one of the two
                // paths adds anything.
                extensionValue = ModelApi.ModelExtension.EXTENSION_NONE.getValue();
                saveFilterFlag("all", true);
            } else {
                removeFilterValue("all");
            }

            // Checked formats are stored as true and unchecked ones are removed, so the flags file
            // holds only the checked keys.
            if (stlCheck.isChecked()) {
                extensionValue += ModelApi.ModelExtension.EXTENSION_STL.getValue();
                saveFilterFlag("stl", true);
            } else {
                removeFilterValue("stl");
            }

            if (objCheck.isChecked()) {
                extensionValue += ModelApi.ModelExtension.EXTENSION_OBJ.getValue();
                saveFilterFlag("obj", true);
            } else {
                removeFilterValue("obj");
            }

            if (threeWCheck.isChecked()) {
                extensionValue += ModelApi.ModelExtension.EXTENSION_3W.getValue();
                saveFilterFlag("3w", true);
            } else {
                removeFilterValue("3w");
            }

            if (threeCpCheck.isChecked()) {
                extensionValue += ModelApi.ModelExtension.EXTENSION_3CP.getValue();
                saveFilterFlag("3cp", true);
            } else {
                removeFilterValue("3cp");
            }

            //reset the value
            filterExtensions = ModelApi.ModelExtension.toExtensionNames(extensionValue);
            // Saved so that onResume's reload uses the same filter as this load.
            saveFilterValue("filter_search", filterExtensions);

            pendingReload = false;
            // Resets the visible count base to the full grid size, replacing the scroll-derived
            // value.
            itemsPerPage = columnCount * rowCount;

            // The counts are zeroed only when the adapter's isLikeEnabled returns true and no
            // request is running; otherwise the grid size is shown until the response arrives.
            if (adapter.isLikeEnabled() && requestInFlight == false){
                partialCountView.setText("0");
                totalCountView.setText("0");
            }else{
                partialCountView.setText("" + itemsPerPage);
            }
            // currentPage 0 together with firstPageRequest makes loadModels ask for page 1, and
            // totalCount 0 blocks scroll loads until the response reports the new total.
            nextPage = 1;
            currentPage = 0;
            totalCount = 0;
            firstPageRequest = true;
            // A fresh adapter empties the grid, and any response still in flight for the old
            // adapter is dropped by the requestAdapter check in the callbacks.
            adapter = new SearchResultListAdapter(getApplicationContext(), recyclerView.getLayoutManager());
            recyclerView.setAdapter(adapter);

            // Hiding the sheet fires sheetCallback's STATE_HIDDEN case, which dismisses the
            // dialog.
            sortSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);


            // loadModels appends to the empty new adapter and advances nextPage to 2 on success,
            // so later scroll loads continue from there.
            loadModels(sortOrder, filterExtensions);

        }
    };

}
