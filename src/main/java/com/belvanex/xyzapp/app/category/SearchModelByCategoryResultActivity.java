/*
 * Shows a paged grid of models found by a keyword within one category, with a bottom-sheet dialog
 * for choosing a sort order and a set of file-extension filters. onResume and swipe-to-refresh go
 * through reloadPage, while the scroll listener and the sheet's Done button go through loadPage.
 * Both call ModelApi.searchModelsByTag and feed the response into the shared
 * SearchResultListAdapter. Paging state lives in page, lastLoadedPage, pageLimit, totalCount and
 * the isRequesting and isFilterChanged flags, which these paths read and reset. Filter choices
 * persist across launches in two SharedPreferences files: one boolean per checked extension, and
 * the combined extension string sent as the request filter. Failed responses switch the screen to
 * an empty-result or network-error layout, and in reloadPage a return code above 1 can also raise
 * a dialog that logs the user out.
 */
package com.belvanex.xyzapp.app.category;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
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
import com.belvanex.xyzapp.app.common.util.ScreenUtils;
import com.belvanex.xyzapp.app.dialog.DialogFactory;
import com.belvanex.xyzapp.app.login.LoginActivity;
import com.belvanex.xyzapp.app.search.adapter.SearchResultListAdapter;
import com.belvanex.xyzapp.util.LocaleUtils;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.BaseApiClient;
import com.belvanex.xyzapp.webapi.collection2.ModelApi;
import com.belvanex.xyzapp.webapi.collection2.ModelApi.GalleryOrder;
import com.belvanex.xyzapp.webapi.response.ApiResponse;
import com.belvanex.xyzapp.webapi.membercollection.MemberCollectionResponse;
import com.belvanex.xyzapp.webapi.membercollection.MemberModel;

import java.util.ArrayList;
import java.util.List;

public class SearchModelByCategoryResultActivity extends NetworkErrorActivity {
    private SearchResultListAdapter modelAdapter;
    private RecyclerView recyclerView;
    private TextView partialCountView, totalCountView, searchText;
    private ImageView filterButton;
    /**
     * The product of rowCount and columnCount is the first page size. page is the page a reload
     * requests and goes up after each successful loadPage. lastLoadedPage is incremented by
     * loadPage before each request and sent as its page number.
     */
    private int rowCount, columnCount, pageSize, page, lastLoadedPage;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FrameLayout noDataLayout;
    private RelativeLayout countBar;
    private LinearLayout creationOption, ratingOption, downloadOption,
            allOption, stlOption, objOption, threeWOption, threeCpOption,
            searchBar;
    private RadioButton creationRadio, ratingRadio, downloadRadio;
    private CheckBox allCheck, stlCheck, objCheck, threeWCheck, threeCpCheck;
    private TextView doneSortView, cancelSortView;
    private BottomSheetBehavior bottomSheetBehavior;
    View sortView;
    private BottomSheetDialog sortDialog;
    protected LinearLayout networkErrorLayout;
    private String keyword;
    private SharedPreferences filterPrefs, categoryPrefs;
    private SharedPreferences.Editor filterPrefsEditor, categoryPrefsEditor;
    /**
     * Rows per request. reloadPage multiplies it by lastLoadedPage and stores the product back
     * here, so later loadPage calls ask for that larger count.
     */
    private int pageLimit = 50;
    /**
     * isRequesting starts true, so the scroll listener cannot ask for another page until the first
     * response arrives. isFilterChanged makes the next loadPage restart at page 1.
     */
    private boolean isFilterChanged = false, isLoading = false, isLoadingMore = false,
            isRequesting = true, isPaging;
    /**
     * Kept in a field so the dialog's own OK handler can dismiss it.
     */
    private AlertDialog tokenExpiredDialog;
    /**
     * The server's total for the current query. The scroll listener stops paging once the adapter
     * holds this many items.
     */
    private int totalCount = 0;
    private String categoryPosition;
    private int categoryId;
    private int sortIndex = 0;
    /**
     * Computed while sortIndex is still 0. Afterwards only the sort sheet's Done button assigns
     * sortOrder, and every request passes it.
     */
    private ModelApi.GalleryOrder sortOrder = ModelApi.GalleryOrder.fromValue(sortIndex);
    /**
     * The value getDefaultSort returns, which onCreate stores in sortIndex.
     */
    public int defaultSort = 1;

    /**
     * Extension filter string sent with every request. It is set from the sort sheet's checkboxes
     * and reloaded from categoryPrefs in onResume.
     */
    private String categoryFilter = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up and listeners wired here. The first data load is left to onResume,
        // which runs after onCreate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result_model_list);
        initToolbar();
        getSupportActionBar().setTitle("");

        searchText = (TextView) findViewById(R.id.search_textview);
        searchBar = (LinearLayout) findViewById(R.id.search_bar);
        // Null when the launching intent carries no "keyword" extra. It is sent unchanged as the
        // search text of each request.
        keyword = getIntent().getStringExtra("keyword");
        searchText.setText(keyword);
        // Keeps the keyboard closed on entry, because the search text here is only a label that
        // opens another screen.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Toggled by showListView and showEmptyOrError to switch between the list and the network
        // error screen.
        networkErrorLayout = ((LinearLayout) getWindow().getDecorView()
                .findViewById(R.id.networkError));
        partialCountView = (TextView) findViewById(R.id.partial_count);
        totalCountView = (TextView) findViewById(R.id.total_count);
        filterButton = (ImageView) findViewById(R.id.filter_button);
        noDataLayout = (FrameLayout) findViewById(R.id.noData);
        countBar = (RelativeLayout) findViewById(R.id.count_bar);
        // Both counters start at 1. onResume runs reloadPage with page 1, and the first scroll
        // load then raises lastLoadedPage to 2.
        page = 1;
        lastLoadedPage = 1;
        sortIndex = getDefaultSort();
        // The category comes from the "KEY" preferences file, not from the intent.
        // category_position must be a decimal integer string or parseInt throws
        // NumberFormatException. When it is absent, categoryId stays 0.
        SharedPreferences category = getApplicationContext().getSharedPreferences("KEY", Context.MODE_PRIVATE);
        String category_position = category.getString("category_position", null);
        final String category_title = category.getString("category_title", null);
        if (category_position != null) {
            categoryPosition = category_position;
            categoryId = Integer.parseInt(categoryPosition);
        }

        // filterPrefs holds one boolean per checked extension key ("all", "stl", "obj", "3w",
        // "3cp"), and unchecked keys are removed rather than set false. categoryPrefs holds the
        // joined filter string under "filtercategory".
        filterPrefs = getApplicationContext().getSharedPreferences("filter_category", Context.MODE_PRIVATE);
        filterPrefsEditor = filterPrefs.edit();

        categoryPrefs = getApplicationContext().getSharedPreferences("filter_pref_category", Context.MODE_PRIVATE);
        categoryPrefsEditor = categoryPrefs.edit();

        // Tapping the search label opens the category search screen with the title read above.
        // This activity is not finished, so back returns here.
        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SearchModelByCategoryActivity.class);
                intent.putExtra("category_title", category_title);
                startActivity(intent);
            }
        });

        // While the "first" flag in the default preferences is unset, "all" is checked and the
        // empty categoryFilter is stored, so onResume finds a saved filter string. The flag is
        // then cleared so this seeding runs once.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean firstLoad = preferences.getBoolean("first", true);

        if (firstLoad) {
            saveFilterPref("all", true);
            savePrefString("filtercategory", categoryFilter);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("first", false);
            editor.apply();
        }

        // The sheet and its views are rebuilt on each tap, so every field bound below points at
        // the newest dialog's views.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortDialog = new BottomSheetDialog(SearchModelByCategoryResultActivity.this);
                sortView = getLayoutInflater().inflate(R.layout.fragment_sort, null);
                sortDialog.setContentView(sortView);

                // The content view's parent is the sheet container inside the dialog's
                // CoordinatorLayout. Its behavior gets sheetCallback, so hiding the sheet
                // dismisses the dialog.
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) sortView.getParent()).getLayoutParams();
                CoordinatorLayout.Behavior behavior = params.getBehavior();

                if (behavior != null && behavior instanceof BottomSheetBehavior) {
                    ((BottomSheetBehavior) behavior).setBottomSheetCallback(sheetCallback);
                }

                final View bottomSheet = (View) sortView.getParent();
                sortView.setFitsSystemWindows(true);
                bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                sortView.measure(0, 0);

                // Peek height and layout height are both set to the full display height in pixels,
                // so the sheet opens at full height instead of a partial peek.
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int height = displaymetrics.heightPixels;

                bottomSheetBehavior.setPeekHeight(height);

                if (params.getBehavior() instanceof BottomSheetBehavior) {
                    ((BottomSheetBehavior) params.getBehavior()).setBottomSheetCallback(sheetCallback);
                }

                params.height = height;
                bottomSheet.setLayoutParams(params);

                // The views below are looked up after show(), through sortView, which was set as
                // the content above.
                sortDialog.show();

                doneSortView = (TextView) sortView.findViewById(R.id.button_done);
                cancelSortView = (TextView) sortView.findViewById(R.id.cancel_sort);
                creationOption = (LinearLayout) sortView.findViewById(R.id.linear_creation);
                ratingOption = (LinearLayout) sortView.findViewById(R.id.linear_rating);
                downloadOption = (LinearLayout) sortView.findViewById(R.id.linear_download);
                allOption = (LinearLayout) sortView.findViewById(R.id.all);
                stlOption = (LinearLayout) sortView.findViewById(R.id.stl);
                objOption = (LinearLayout) sortView.findViewById(R.id.obj);
                threeWOption = (LinearLayout) sortView.findViewById(R.id.l3w);
                threeCpOption = (LinearLayout) sortView.findViewById(R.id.l3cp);
                creationRadio = (RadioButton) sortView.findViewById(R.id.radio_creation);
                ratingRadio = (RadioButton) sortView.findViewById(R.id.radio_rating);
                downloadRadio = (RadioButton) sortView.findViewById(R.id.radio_download);
                allCheck = (CheckBox) sortView.findViewById(R.id.check_all);
                stlCheck = (CheckBox) sortView.findViewById(R.id.check_stl);
                objCheck = (CheckBox) sortView.findViewById(R.id.check_obj);
                threeWCheck = (CheckBox) sortView.findViewById(R.id.check_3w);
                threeCpCheck = (CheckBox) sortView.findViewById(R.id.check_3cp);

                // An empty filter file means nothing was saved yet, so "all" is written and
                // checked. Otherwise each checkbox mirrors its stored key, and absent keys read as
                // false.
                if (filterPrefs.getAll().size() == 0) {
                    saveFilterPref("all", true);
                    allCheck.setChecked(isFilterEnabled("all"));
                } else {
                    allCheck.setChecked(isFilterEnabled("all"));
                    stlCheck.setChecked(isFilterEnabled("stl"));
                    objCheck.setChecked(isFilterEnabled("obj"));
                    threeWCheck.setChecked(isFilterEnabled("3w"));
                    threeCpCheck.setChecked(isFilterEnabled("3cp"));
                }

                // If sortOrder matches none of the three orders, the radios keep their layout
                // defaults.
                if (sortOrder == GalleryOrder.ORDERBY_CREATE_DATE) {
                    creationRadio.setChecked(true);
                    ratingRadio.setChecked(false);
                    downloadRadio.setChecked(false);
                } else if (sortOrder == GalleryOrder.ORDERBY_RATING) {
                    creationRadio.setChecked(false);
                    ratingRadio.setChecked(true);
                    downloadRadio.setChecked(false);
                } else if (sortOrder == GalleryOrder.ORDERBY_DOWNLOAD) {
                    creationRadio.setChecked(false);
                    ratingRadio.setChecked(false);
                    downloadRadio.setChecked(true);
                }

                // Listeners are attached only after the saved states are restored, so the restore
                // does not fire the cross-clearing logic and change a saved combination.
                bindFilterListeners();

                creationOption.setOnClickListener(sortOptionClickListener);
                ratingOption.setOnClickListener(sortOptionClickListener);
                downloadOption.setOnClickListener(sortOptionClickListener);

                creationRadio.setOnCheckedChangeListener(sortRadioListener);
                ratingRadio.setOnCheckedChangeListener(sortRadioListener);
                downloadRadio.setOnCheckedChangeListener(sortRadioListener);

                doneSortView.setOnClickListener(doneSortListener);
                cancelSortView.setOnClickListener(cancelSortListener);
            }
        });

        // The ScreenUtils values serve as the grid span count and the row count. Their product is
        // the first-screen page size; for example, 3 columns by 5 rows gives 15.
        columnCount = ScreenUtils.getScreenWidthDp(getApplicationContext());
        rowCount = ScreenUtils.getScreenHeightDp(getApplicationContext());
        pageSize = columnCount * rowCount;
        recyclerView = (RecyclerView) findViewById(R.id.model_list_recycler);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), columnCount, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);
        modelAdapter = new SearchResultListAdapter(getApplicationContext(), recyclerView.getLayoutManager());
        recyclerView.setAdapter(modelAdapter);
        // Half of the card spacing dimension, in pixels, is the gap the decoration applies.
        int spacingInPixels = (int) getResources().getDimension(R.dimen.card_space) / 2;

        // Width in dp is widthPixels divided by density. For example, 1080 px at density 2.625 is
        // about 411.4, which rounds to 411 and falls in 405–415, so the 5inch spacing is used.
        DisplayMetrics displaymetrics = this.getApplicationContext().getResources().getDisplayMetrics();
        float screenWidthDp = displaymetrics.widthPixels / displaymetrics.density;
        if (Math.round(screenWidthDp) >= 405 && Math.round(screenWidthDp) <= 415) {
            spacingInPixels = (int) getResources().getDimension(R.dimen.card_space_5inch) / 2;
        }
        // Outer edges get spacing too. GridSpacingItemDecoration shows how each column's share is
        // computed.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(columnCount, spacingInPixels, true));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // pageSize is reused here as the number of items up to the last visible one; for
                // example, a last visible position of 14 gives 15.
                pageSize = ((GridLayoutManager) SearchModelByCategoryResultActivity.this.recyclerView.getLayoutManager()).findLastVisibleItemPosition() + 1;
                // 0 is RecyclerView.SCROLL_STATE_IDLE. The next page is asked for only when
                // scrolling has stopped, the last loaded item is visible, fewer than totalCount
                // items are loaded, no request is in flight and the adapter is not already
                // loading.
                if (newState == 0) {
                    if (pageSize == modelAdapter.getItemCount() && modelAdapter.getItemCount() < totalCount && !isRequesting && !modelAdapter.isLoading()) {
                        modelAdapter.setLoading(true);
                        isLoadingMore = true;
                        isPaging = true;
                        loadPage(categoryId, sortOrder, categoryFilter);
                    }
                }
                // After any scroll state change, the partial count shows how many items there are
                // up to the last visible one.
                partialCountView.setText(pageSize + "");
            }
        });

        // Calls onResume directly to rerun the reset-and-reload path, then shows the list in place
        // of the error layout.
        findViewById(R.id.retryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResume();
                showListView();
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.laySwipe2);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh always resets page to 1. The list is cleared and reloaded only when
                // the adapter is refreshable: a load has answered since onResume or a new filter.
                if (modelAdapter.isRefreshable()) {
                    modelAdapter.setLoading(true);
                    page = 1;
                    modelAdapter.setItems(new ArrayList<MemberModel>());
                    reloadPage(categoryId, sortOrder, categoryFilter);
                } else {
                    modelAdapter.setLoading(true);
                    page = 1;
                }
                // The spinner is stopped at once. The adapter's loading state, not the swipe
                // indicator, tracks the request.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Appends the next page of results. lastLoadedPage is incremented and sent as the page number
     * with pageLimit rows, except right after a filter change, when it is forced to 1 and the flag
     * is cleared. For example, after the initial reload at 1, the first scroll load asks for page
     * 2. On success the models are added after the existing ones, totalCount and its label are
     * updated and page advances. On failure the adapter stays loading and an error layout may be
     * shown.
     */
    private void loadPage(final int categoryIndex, final GalleryOrder orderBy, final String extension) {
        isRequesting = true;
        // The list is made visible before the request, so an earlier error layout does not hide
        // the incoming rows.
        showListView();

        final ModelApi searchApi = new ModelApi(getApplicationContext());
        lastLoadedPage++;
        if (isFilterChanged) {
            lastLoadedPage = 1;
            isFilterChanged = false;
        }
        searchApi.searchModelsByTag(lastLoadedPage, pageLimit, categoryIndex, orderBy, LocaleUtils.getLanguage(), keyword, extension, new BaseApiClient.ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                isRequesting = false;
                modelAdapter.setRefreshable(true);
                // This local product shadows the field the scroll listener overwrites, so the
                // first-load count uses the full screen capacity.
                int pageSize = columnCount * rowCount;
                MemberCollectionResponse res = (MemberCollectionResponse) response;

                if (res.isSuccess() && res.modelList != null) {
                    modelAdapter.addItems(res.modelList);
                    totalCount = res.totalCount;
                    totalCountView.setText(Integer.toString(totalCount));

                    // Before any scroll load, the partial count shows the smaller of totalCount
                    // and the screen capacity. With capacity 15, a totalCount of 8 shows 8 and one
                    // of 40 shows 15. Once isLoadingMore is set, the scroll listener's count is
                    // left in place.
                    if (totalCount < pageSize && !isLoadingMore) {
                        partialCountView.setText(totalCount + "");
                    } else if (totalCount >= pageSize && !isLoadingMore) {
                        partialCountView.setText(pageSize + "");
                    }

                    page++;
                    modelAdapter.setLoading(false);

                    if (modelAdapter.getItemCount() > totalCount) {
                        modelAdapter.setLoading(false);
                    }

                } else {
                    // Leaving the adapter loading stops the scroll listener from asking again
                    // after a failure.
                    modelAdapter.setLoading(true);

                    // Return codes -1, 20303001 and anything above 1 pick a layout through
                    // showEmptyOrError. Codes 0, 1 and negatives other than -1 change no layout.
                    if (res.returnCode == -1) {
                        showEmptyOrError(res.returnCode);
                    } else if (res.returnCode == 20303001) {
                        showEmptyOrError(res.returnCode);
                    } else if (res.returnCode > 1) {
                        showEmptyOrError(res.returnCode);
                    }
                }
            }
        });
    }

    /**
     * commit writes synchronously, so the value is in place before the next read, including the
     * one in onResume.
     */
    private void savePrefString(String key, String value) {
        categoryPrefsEditor.putString(key, value);
        categoryPrefsEditor.commit();
    }

    /**
     * The same synchronous commit as savePrefString, on the per-extension boolean file.
     */
    private void saveFilterPref(String key, boolean value) {
        filterPrefsEditor.putBoolean(key, value);
        filterPrefsEditor.commit();
    }

    /**
     * Absent keys read as false, which is how unchecked extensions are stored.
     */
    private boolean isFilterEnabled(String value) {
        return filterPrefs.getBoolean(value, false);
    }

    /**
     * Replaces the list with a single request from page, normally 1, for lastLoadedPage times
     * pageLimit rows. For example, after two pages of 50, a refresh asks page 1 for 100 rows. The
     * product is stored in pageLimit, so later calls start from it. On success lastLoadedPage is
     * set back to page. Failures choose a layout as in loadPage, and codes above 1 also raise the
     * token-expired dialog.
     */
    private void reloadPage(final int categoryIndex, final GalleryOrder orderBy, final String extensionName) {
        isRequesting = true;
        showListView();

        final ModelApi searchApi = new ModelApi(getApplicationContext());
        pageLimit = lastLoadedPage * pageLimit;
        searchApi.searchModelsByTag(page, pageLimit, categoryIndex, orderBy, LocaleUtils.getLanguage(), keyword, extensionName, new BaseApiClient.ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                isRequesting = false;
                modelAdapter.setRefreshable(true);
                MemberCollectionResponse res = (MemberCollectionResponse) response;
                List<MemberModel> modelList = new ArrayList<>();

                // addItems is followed by setItems with a copy of the same response, so after a
                // reload the adapter holds only this response's models.
                if (res.isSuccess() && res.modelList != null) {
                    modelAdapter.addItems(res.modelList);
                    totalCount = res.totalCount;
                    totalCountView.setText(Integer.toString(totalCount));

                    // Uses the pageSize field, which the scroll listener may have changed to the
                    // visible item count, not loadPage's screen capacity.
                    if (totalCount < pageSize && !isLoadingMore) {
                        partialCountView.setText(totalCount + "");
                    } else if (totalCount >= pageSize && !isLoadingMore) {
                        partialCountView.setText(pageSize + "");
                    }

                    // The outer check already passed, so this runs for every successful response.
                    // The copy of the models becomes the adapter's whole list.
                    if (res.isSuccess()) {
                        List<MemberModel> res_model = res.modelList;

                        for (MemberModel model : res_model) {
                            modelList.add(model);
                        }

                        modelAdapter.setItems(modelList);
                        modelAdapter.setLoading(false);
                    }

                    // The next loadPage increments this, so after a reload from page 1 the next
                    // scroll load asks for page 2.
                    lastLoadedPage = page;

                    if (modelAdapter.getItemCount() > totalCount) {
                        modelAdapter.setLoading(false);
                    }
                } else {
                    modelAdapter.setLoading(true);

                    if (res.returnCode == -1) {
                        showEmptyOrError(res.returnCode);
                    } else if (res.returnCode == 20303001) {
                        showEmptyOrError(res.returnCode);
                    } else if (res.returnCode > 1) {
                        showEmptyOrError(res.returnCode);
                        // The static MainActivity.tokenExpired flag, set by handleTokenExpired,
                        // stops later failures from opening a second dialog.
                        if (!MainActivity.tokenExpired) {
                            handleTokenExpired(true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Attached to the sheet's behavior each time the dialog is built. It dismisses the dialog once
     * the sheet is hidden, whether by a swipe or by the Done button setting state 5.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // 5: the sheet was swiped away (hidden)
            if (newState == 5) {
                sortDialog.dismiss();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Tapping a sort row checks its radio and clears the other two. Each setChecked also fires
     * sortRadioListener.
     */
    private View.OnClickListener sortOptionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.linear_creation:
                    creationRadio.setChecked(true);
                    ratingRadio.setChecked(false);
                    downloadRadio.setChecked(false);
                    break;

                case R.id.linear_rating:
                    creationRadio.setChecked(false);
                    ratingRadio.setChecked(true);
                    downloadRadio.setChecked(false);
                    break;

                case R.id.linear_download:
                    creationRadio.setChecked(false);
                    ratingRadio.setChecked(false);
                    downloadRadio.setChecked(true);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Keeps the three sort radios mutually exclusive. A radio turning on clears the others, and
     * the resulting off events return at once, so the clearing does not cascade.
     */
    private CompoundButton.OnCheckedChangeListener sortRadioListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            switch (compoundButton.getId()) {
                case R.id.radio_creation:
                    if (isChecked) {
                        ratingRadio.setChecked(false);
                        downloadRadio.setChecked(false);
                    } else {
                        return;
                    }
                    break;

                case R.id.radio_rating:
                    if (isChecked) {
                        creationRadio.setChecked(false);
                        downloadRadio.setChecked(false);
                    } else {
                        return;
                    }
                    break;

                case R.id.radio_download:
                    if (isChecked) {
                        ratingRadio.setChecked(false);
                        creationRadio.setChecked(false);
                    } else {
                        return;
                    }
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Closes the sheet without saving. Only Done reads the checkboxes and radios, and each open
     * rebuilds them from the preferences, so changes made here are dropped.
     */
    private View.OnClickListener cancelSortListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            sortDialog.dismiss();
        }
    };

    /**
     * Applies the sheet's choices. The checked radio sets sortOrder, which stays unchanged if none
     * is checked. The checked extensions' values are summed, each checked key is saved and each
     * unchecked key is removed. toExtensionNames turns the sum into the filter string that is
     * saved and sent. Paging is then reset, a new adapter replaces the old one so earlier rows
     * vanish, the sheet is hidden and loadPage fetches page 1.
     */
    private View.OnClickListener doneSortListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (creationRadio.isChecked()) {
                sortOrder = ModelApi.GalleryOrder.ORDERBY_CREATE_DATE;
            } else if (ratingRadio.isChecked()) {
                sortOrder = ModelApi.GalleryOrder.ORDERBY_RATING;
            } else if (downloadRadio.isChecked()) {
                sortOrder = ModelApi.GalleryOrder.ORDERBY_DOWNLOAD;
            }

            int extensionValue = 0;
            String extensionString = "";
            // "All" assigns rather than adds. It is checked first, so any values added below build
            // on it.
            if (allCheck.isChecked()) {
                extensionValue = ModelApi.ModelExtension.EXTENSION_NONE.getValue();
                saveFilterPref("all", true);
            } else {
                removeFilterPref("all");
            }

            if (stlCheck.isChecked()) {
                extensionValue += ModelApi.ModelExtension.EXTENSION_STL.getValue();
                saveFilterPref("stl", true);
            } else {
                removeFilterPref("stl");
            }

            if (objCheck.isChecked()) {
                extensionValue += ModelApi.ModelExtension.EXTENSION_OBJ.getValue();
                saveFilterPref("obj", true);
            } else {
                removeFilterPref("obj");
            }

            if (threeWCheck.isChecked()) {
                extensionValue += ModelApi.ModelExtension.EXTENSION_3W.getValue();
                saveFilterPref("3w", true);
            } else {
                removeFilterPref("3w");
            }

            if (threeCpCheck.isChecked()) {
                extensionValue += ModelApi.ModelExtension.EXTENSION_3CP.getValue();
                saveFilterPref("3cp", true);
            } else {
                removeFilterPref("3cp");
            }

            extensionString = ModelApi.ModelExtension.toExtensionNames(extensionValue);
            categoryFilter = extensionString;
            savePrefString("filtercategory", categoryFilter);

            // lastLoadedPage 0 together with isFilterChanged makes loadPage request page 1. The
            // flag forces 1 even if the increment would give another number.
            isPaging = false;
            partialCountView.setText("0");
            page = 1;
            lastLoadedPage = 0;
            totalCount = 0;
            isFilterChanged = true;
            // A fresh adapter is used instead of clearing the old one, so its refreshable and
            // loading states are those of a new instance.
            modelAdapter = new SearchResultListAdapter(getApplicationContext(), recyclerView.getLayoutManager());
            recyclerView.setAdapter(modelAdapter);
            // 5: hide the bottom sheet
            bottomSheetBehavior.setState(5);
            // Uses loadPage rather than reloadPage, so pageLimit is used as it stands, without
            // multiplying.
            loadPage(categoryId, sortOrder, categoryFilter);
        }
    };

    /**
     * Opens a fresh editor each time and stores it in filterPrefsEditor, so later saveFilterPref
     * calls write through this one.
     */
    private void removeFilterPref(String value) {
        filterPrefsEditor = filterPrefs.edit();
        filterPrefsEditor.remove(value);
        filterPrefsEditor.commit();
    }

    /**
     * Switches between two failure screens. For 20303001 it shows the no-data layout with its
     * image and message and hides the extras; for every other code it shows the network error
     * layout. The filter button is enabled on the empty screen.
     */
    private void showEmptyOrError(int errorCode) {
        // 20303001: no models for this query
        if (errorCode == 20303001) {
            totalCountView.setText("0");
            noDataLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.imageModel)).setImageResource(R.drawable.imgoops);
            ((ImageView) findViewById(R.id.collectionView)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textView)).setText(R.string.no_model);
            ((TextView) findViewById(R.id.textView)).setMaxLines(2);
            findViewById(R.id.layoutRating).setVisibility(View.GONE);
            findViewById(R.id.filter_button).setEnabled(true);
        } else {
            // The list is hidden in both cases, and showListView brings it back.
            noDataLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            networkErrorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps "all" exclusive of the four single extensions. Tapping a row toggles its checkbox;
     * checking "all" clears the others, and checking any single extension clears "all". Unchecking
     * never checks anything else, so all five can end up off, which gives an extension sum of 0 on
     * Done.
     */
    private void bindFilterListeners() {
        // Rows and checkboxes both carry listeners, so a row tap that checks a box also fires that
        // box's change listener. The further setChecked(false) calls then change nothing.
        allOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        stlOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stlCheck.isChecked()) {
                    stlCheck.setChecked(false);
                } else {
                    stlCheck.setChecked(true);
                    allCheck.setChecked(false);
                }
            }
        });

        objOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (objCheck.isChecked()) {
                    objCheck.setChecked(false);
                } else {
                    objCheck.setChecked(true);
                    allCheck.setChecked(false);
                }
            }
        });

        threeWOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (threeWCheck.isChecked()) {
                    threeWCheck.setChecked(false);
                } else {
                    threeWCheck.setChecked(true);
                    allCheck.setChecked(false);
                }
            }
        });

        threeCpOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (threeCpCheck.isChecked()) {
                    threeCpCheck.setChecked(false);
                } else {
                    threeCpCheck.setChecked(true);
                    allCheck.setChecked(false);
                }
            }
        });

        // Handles taps on the checkbox itself, not only on its row.
        allCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    stlCheck.setChecked(false);
                    objCheck.setChecked(false);
                    threeWCheck.setChecked(false);
                    threeCpCheck.setChecked(false);
                }
            }
        });

        stlCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    allCheck.setChecked(false);
                }
            }
        });

        objCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    allCheck.setChecked(false);
                }
            }
        });

        threeWCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    allCheck.setChecked(false);
                }
            }
        });

        threeCpCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    allCheck.setChecked(false);
                }
            }
        });
    }

    /**
     * Adds equal gaps between grid cells. With includeEdge the outer edges also get a full
     * spacing; otherwise only the inner gaps do. The column is the adapter position modulo
     * spanCount, which matches the grid only while each item spans one column.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        /**
         * With includeEdge, spanCount 3 and spacing 12: column 0 gets left 12 and right 4, column
         * 1 gets left 8 and right 8, and column 2 gets left 4 and right 12. Neighbouring right and
         * left insets sum to 12 and the outer edges get 12, so the cells stay equal in width. Only
         * the first row gets top spacing, and every row gets bottom spacing.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // For a view with no adapter position this is RecyclerView.NO_POSITION (-1), and
            // Java's remainder then gives column -1.
            int position = parent.getChildAdapterPosition(view);
            int column = position % spanCount;

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;
                if (position < spanCount) {
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            } else {
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                if (position >= spanCount) {
                    outRect.top = spacing;
                }
            }
        }
    }

    /**
     * Shows the list and hides both failure layouts. Every request calls it first.
     */
    private void showListView() {
        noDataLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        networkErrorLayout.setVisibility(View.GONE);
    }

    /**
     * With true, shows a one-button confirm dialog whose OK logs out, and sets the shared
     * MainActivity.tokenExpired flag so other failures skip the dialog. With false, logs out at
     * once. The Boolean parameter is unboxed, so null throws NullPointerException.
     */
    public void handleTokenExpired(Boolean isExpired) {
        if (isExpired) {
            if (getApplicationContext() == null) {
                return;
            }

            tokenExpiredDialog = new DialogFactory(SearchModelByCategoryResultActivity.this)
                    .createConfirmDialog(getString(R.string.message_server_token_expired),
                            getString(R.string.message_login_again),
                            getString(R.string.ok),
                            null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    logoutAndOpenLogin();
                                    tokenExpiredDialog.dismiss();
                                }
                            });
            tokenExpiredDialog.show();
            MainActivity.tokenExpired = true;
        } else {
            logoutAndOpenLogin();
        }
    }

    /**
     * Clears the stored session, opens the login screen and finishes this activity, so back does
     * not return to the result list.
     */
    protected void logoutAndOpenLogin() {
        new SessionStore(getApplicationContext()).clearSession();
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        finish();
    }

    /**
     * Runs on every return to the screen and from the retry button. page goes back to 1, the
     * adapter is marked not refreshable until a response arrives, and the saved filter string is
     * read again. If the string was never saved it defaults to null, and null is passed to the
     * request as is.
     */
    @Override
    protected void onResume() {
        super.onResume();
        page = 1;
        modelAdapter.setRefreshable(false);
        String extensionString = categoryPrefs.getString("filtercategory", null);
        categoryFilter = extensionString;
        reloadPage(categoryId, sortOrder, extensionString);
    }

    /**
     * Read once, in onCreate, into sortIndex.
     */
    public int getDefaultSort() {
        return defaultSort;
    }

    @Override
    protected void onDestroy() {
        // A sort dialog that is still showing is dismissed, so it does not outlive the activity's
        // window.
        super.onDestroy();
        if (sortDialog != null && sortDialog.isShowing()) {
            sortDialog.dismiss();
        }
    }
}
