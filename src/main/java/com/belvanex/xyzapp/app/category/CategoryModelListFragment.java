/*
 * Shows a paged grid of models for one category, fetched with ModelApi.getGalleryHome, plus a
 * bottom-sheet dialog for choosing sort order and file-type filters. onCreateView builds the grid,
 * reads the category id from the "KEY" preferences and wires up scroll paging, swipe refresh and
 * the dialog. onResume then calls reloadModels, which replaces the list, and a scroll that stops
 * on the last item calls loadModelPage, which appends the next page. The checkbox states are saved
 * as booleans in "filter_category", and the resulting extension string is saved in
 * "filter_pref_category". Both load paths share the loading, currentPage, nextPage, totalItems and
 * requestLimit fields with the UI callbacks.
 */
package com.belvanex.xyzapp.app.category;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.NetworkErrorFragment;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.category.adapter.ModelAdapter;
import com.belvanex.xyzapp.app.dialog.DialogFactory;
import com.belvanex.xyzapp.app.login.LoginActivity;
import com.belvanex.xyzapp.app.common.util.ScreenUtils;
import com.belvanex.xyzapp.util.LocaleUtils;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.BaseApiClient;
import com.belvanex.xyzapp.webapi.collection2.ModelApi;
import com.belvanex.xyzapp.webapi.response.ApiResponse;
import com.belvanex.xyzapp.webapi.membercollection.MemberCollectionResponse;
import com.belvanex.xyzapp.webapi.membercollection.MemberModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends NetworkErrorFragment, whose initNetworkErrorView, checkNetwork and networkErrorView
 * supply the offline view used by showErrorState and the retry button.
 */
public class CategoryModelListFragment extends NetworkErrorFragment {
    private RecyclerView recyclerView;
    private SharedPreferences filterPositionPrefs;
    private SharedPreferences.Editor filterPositionEditor;
    private SharedPreferences filterPrefs;
    private SharedPreferences.Editor filterPrefsEditor;
    /**
     * True from the start of each request until its callback runs. The scroll listener will not
     * page while it is set. It starts as true, so no scroll load can fire before the first
     * response arrives.
     */
    private boolean loading = true;
    private int pendingSelection = -1;
    /**
     * Set by Done. It makes the next loadModelPage request page 1 instead of currentPage + 1, and
     * loadModelPage clears it straight away.
     */
    private boolean resetRequested = false;
    /**
     * Assigned from ModelListActivity.getViewMode in onCreateView, after the field initializers
     * have run.
     */
    int loginPosition = 0;
    private int startOffset = 0;
    /**
     * The product of columns and rows is used as the count of items one screen holds. columns is
     * also the grid's span count.
     */
    private int columns;
    private int rows;
    private ImageView filterButton;
    private BottomSheetBehavior sortSheetBehavior;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The page that reloadModels requests. onResume, swipe refresh and Done reset it to 1, and
     * each successful loadModelPage adds 1.
     */
    private int nextPage;
    private ModelAdapter modelAdapter;
    /**
     * The page that loadModelPage last requested. reloadModels sets it back to nextPage after a
     * successful reload.
     */
    private int currentPage;
    /**
     * The server's totalCount from the last successful response. Scroll paging stops once the
     * adapter holds this many items.
     */
    private int totalItems = 0;
    /**
     * Only ever set to true, on the first scroll load. After that, the count-text branches that
     * require !appendMode are skipped.
     */
    private boolean appendMode = false;
    private Handler handler;
    private Boolean appendRequested;
    /**
     * Starts as columns * rows. The scroll listener overwrites it with the last visible position +
     * 1, and Done sets it back to columns * rows.
     */
    private int pageSize;
    /**
     * Page size sent with every request. reloadModels multiplies it by currentPage, so it grows
     * after deeper scrolling: with 50 and currentPage 3 it becomes 150.
     */
    private int requestLimit = 50;
    private TextView countText;
    private TextView totalCountText;
    private BottomSheetDialog sortDialog;
    View sortView;
    private AlertDialog tokenExpiredDialog;
    private boolean unusedFlag = false;
    private boolean unusedFlag2 = false;
    /**
     * Field initializers run before onCreateView, so this reads loginPosition's initial 0. The
     * later assignment from getViewMode does not change sortOrder.
     */
    private ModelApi.GalleryOrder sortOrder = ModelApi.GalleryOrder.fromValue(loginPosition);
    /**
     * The extension-name string built by Done, and "" until then. Scroll loads send this field,
     * but onResume reads the saved preference instead.
     */
    private String filterCategory = "";
    private Integer categoryId;
    /**
     * Taken from the "KEY" preference category_position, then parsed into categoryId.
     */
    String categoryPosition;
    String categoryModelCount;
    private View rootView;
    private LinearLayout allFilterRow;
    private LinearLayout stlFilterRow;
    private LinearLayout objFilterRow;
    private LinearLayout threeWFilterRow;
    private LinearLayout threeCpFilterRow;
    private CheckBox allCheck;
    private CheckBox stlCheck;
    private CheckBox objCheck;
    private CheckBox threeWCheck;
    private CheckBox threeCpCheck;
    private LinearLayout creationSortRow;
    private LinearLayout ratingSortRow;
    private LinearLayout downloadSortRow;
    private RadioButton creationRadio;
    private RadioButton ratingRadio;
    private RadioButton downloadRadio;
    private TextView doneButton;
    private TextView cancelSortButton;

    /**
     * Appends the next page to the adapter. On success it adds the models, updates both counters
     * and advances nextPage. On failure it sets the adapter's loading flag and passes codes -1 and
     * anything above 1 (20303001 included) to showErrorState. Other codes only set the flag.
     */
    private void loadModelPage(int categoryId, ModelApi.GalleryOrder order, String filter) {
        loading = true;
        showContent();

        ModelApi api = new ModelApi(getActivity());
        // Incremented before the reset check. After Done, which sets currentPage to 0 and
        // resetRequested to true, this gives 1, and the reset branch then sets 1 again.
        currentPage++;

        if (resetRequested) {
            currentPage = 1;
            resetRequested = false;
        }

        // requestLimit is sent as the page size, and the locale tag from LocaleUtils goes with it.
        api.getGalleryHome(currentPage, requestLimit, categoryId,
                order,
                LocaleUtils.getLocaleTag(),
                filter,
                new BaseApiClient.ResultCallback() {
                    @Override
                    public void onResult(ApiResponse apiResponse) {
                        loading = false;
                        // Items one screen holds. With 3 columns and 4 rows this is 12, so a
                        // totalItems of 8 shows 8 and a totalItems of 30 shows 12.
                        int visibleCount = columns * rows;
                        MemberCollectionResponse response = (MemberCollectionResponse) apiResponse;

                        if (response.isSuccess() && response.modelList != null) {
                            modelAdapter.addItems(response.modelList);
                            totalItems = response.totalCount;
                            totalCountText.setText(Integer.toString(totalItems));

                            if (totalItems < visibleCount && !appendMode) {
                                countText.setText("" + totalItems);
                            } else if (totalItems >= visibleCount && !appendMode) {
                                countText.setText("" + visibleCount);
                            }
                            int itemsPerRow = columns * rows;

                            // startOffset is never assigned in this class. So on page 1 this
                            // always runs and shows the full capacity, capped at totalItems.
                            if (startOffset == 0 && currentPage == 1) {
                                countText.setText("" + Math.min(itemsPerRow, totalItems));
                            }
                            // Keeps nextPage moving with loaded pages, so a later reloadModels
                            // call knows the depth. onResume resets it to 1 before reloading.
                            nextPage = nextPage + 1;
                            modelAdapter.setLoading(false);
                            // Here the adapter count includes anything beyond the server total.
                            // Loading is cleared again and a log line is written.
                            if (modelAdapter.getItemCount() > totalItems) {
                                modelAdapter.setLoading(false);
                                Log.i("ModelListFragment", "Remove footer of recycle view");
                            }
                        } else {
                            // The scroll listener also requires !modelAdapter.isLoading() before
                            // it pages.
                            modelAdapter.setLoading(true);
                            if (response.returnCode == -1) {
                                showErrorState(response.returnCode);
                            } else if (response.returnCode > 1) {
                                showErrorState(response.returnCode);
                            } else if (response.returnCode == 20303001) {
                                showErrorState(response.returnCode);
                            }
                        }
                    }
                });
    }

    /**
     * Writes to "filter_pref_category" with commit, which finishes synchronously. The next
     * onResume therefore reads the new filter string.
     */
    private void savePositionString(String key, String value) {
        filterPositionEditor.putString(key, value);
        filterPositionEditor.commit();
    }

    /**
     * Writes through the shared filterPrefsEditor. clearFilterFlag replaces that editor with a new
     * one, so both always point at filterPrefs.
     */
    private void saveFilterFlag(String key, boolean enabled) {
        filterPrefsEditor.putBoolean(key, enabled);
        filterPrefsEditor.commit();
    }

    /**
     * Keeps "All" exclusive of the four type boxes. Tapping a row toggles its box, checking All
     * unchecks the four others, and checking any type unchecks All. This must run each time the
     * dialog opens, after the fields are found again, because every opening creates new views.
     */
    private void bindFilterListeners() {
        allFilterRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unchecking All this way leaves all five boxes unchecked. Done then sends
                // filterType 0 and removes every key.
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
        stlFilterRow.setOnClickListener(new View.OnClickListener() {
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
        objFilterRow.setOnClickListener(new View.OnClickListener() {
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
        threeWFilterRow.setOnClickListener(new View.OnClickListener() {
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
        threeCpFilterRow.setOnClickListener(new View.OnClickListener() {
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
        // Row taps also trigger these change listeners through setChecked, and the listeners also
        // cover taps made on a checkbox itself. Unchecking only fires with isChecked false, which
        // does nothing, so the listeners do not loop.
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

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A failed network check calls initNetworkErrorView a second time.
        rootView = inflater.inflate(R.layout.fragment_model_list, container, false);

        initNetworkErrorView(rootView);
        if (!checkNetwork()) {
            initNetworkErrorView(rootView);
        }

        filterButton = (ImageView) rootView.findViewById(R.id.filterButton);

        // Both page counters start at 1. onResume then requests nextPage.
        nextPage = 1;
        currentPage = 1;

        // The host must be a ModelListActivity, or this cast throws a ClassCastException.
        ModelListActivity galleryActivity = (ModelListActivity) getActivity();
        loginPosition = galleryActivity.getViewMode();

        // Holds one boolean per checked filter box, under the keys all, stl, obj, 3w and 3cp.
        filterPrefs = getActivity().getSharedPreferences("filter_category", Context.MODE_PRIVATE);
        filterPrefsEditor = filterPrefs.edit();

        filterPositionPrefs = getActivity().getSharedPreferences("filter_pref_category", Context.MODE_PRIVATE);
        filterPositionEditor = filterPositionPrefs.edit();

        // The "first" key lives in the default preferences. The block below therefore runs once,
        // until those preferences are cleared, and saves All = true and an empty filter string.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // First launch, set default flag: "All"
        if (prefs.getBoolean("first", true)) {
            saveFilterFlag("all", true);

            savePositionString("filtercategory", filterCategory);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("first", false);
            editor.apply();
        }

        // Each tap builds a new BottomSheetDialog and inflates a new sort view. All the row, radio
        // and checkbox fields are then pointed at this newest dialog.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View parent;

                sortDialog = new BottomSheetDialog(
                        getContext());

                sortView = inflater.inflate(R.layout.fragment_sort, null);
                sortDialog.setContentView(sortView);
                // setContentView places sortView inside the dialog's sheet container. That
                // container's CoordinatorLayout params carry the BottomSheetBehavior used below.
                CoordinatorLayout.LayoutParams params =
                        (CoordinatorLayout.LayoutParams) ((View) sortView.getParent()).getLayoutParams();
                CoordinatorLayout.Behavior behavior = params
                        .getBehavior();

                if (behavior != null && behavior instanceof BottomSheetBehavior) {
                    ((BottomSheetBehavior) behavior).setBottomSheetCallback(sheetCallback);
                }
                parent = (View) sortView.getParent();
                sortView.setFitsSystemWindows(true);
                // BottomSheetBehavior.from returns the same behavior found in params, so the
                // STATE_HIDDEN set by Done reaches sheetCallback.
                sortSheetBehavior = BottomSheetBehavior
                        .from(parent);

                sortView.measure(
                        View.MeasureSpec
                                .makeMeasureSpec(0,
                                        View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec
                                .makeMeasureSpec(0,
                                        View.MeasureSpec.UNSPECIFIED));

                DisplayMetrics displaymetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay()
                        .getMetrics(displaymetrics);
                // Full display height in pixels. It is used both as the peek height and as the
                // sheet height, so the sheet opens at full height right away.
                int height = displaymetrics.heightPixels;

                sortSheetBehavior.setPeekHeight(height);

                if (params.getBehavior() instanceof BottomSheetBehavior) {
                    ((BottomSheetBehavior) params
                            .getBehavior()).setBottomSheetCallback(sheetCallback);
                }

                // 生成最大高度的View layout_height
                params.height = height;

                parent.setLayoutParams(params);

                sortDialog.show();

                // Lookups are made after show(). Every field below belongs to this dialog's view
                // tree.
                cancelSortButton = (TextView) sortView.findViewById(R.id.cancel_sort);

                creationSortRow = (LinearLayout) sortView.findViewById(R.id.linear_creation);
                ratingSortRow = (LinearLayout) sortView.findViewById(R.id.linear_rating);
                downloadSortRow = (LinearLayout) sortView.findViewById(R.id.linear_download);
                allFilterRow = (LinearLayout) sortView.findViewById(R.id.all);
                stlFilterRow = (LinearLayout) sortView.findViewById(R.id.stl);
                objFilterRow = (LinearLayout) sortView.findViewById(R.id.obj);
                threeWFilterRow = (LinearLayout) sortView.findViewById(R.id.l3w);
                threeCpFilterRow = (LinearLayout) sortView.findViewById(R.id.l3cp);
                creationRadio = (RadioButton) sortView.findViewById(R.id.radio_creation);
                ratingRadio = (RadioButton) sortView.findViewById(R.id.radio_rating);
                downloadRadio = (RadioButton) sortView.findViewById(R.id.radio_download);
                allCheck = (CheckBox) sortView.findViewById(R.id.check_all);
                stlCheck = (CheckBox) sortView.findViewById(R.id.check_stl);
                objCheck = (CheckBox) sortView.findViewById(R.id.check_obj);
                threeWCheck = (CheckBox) sortView.findViewById(R.id.check_3w);
                threeCpCheck = (CheckBox) sortView.findViewById(R.id.check_3cp);

                // When first time in filtering / sorting dialog, using the "All" flag
                if (filterPrefs.getAll().size() == 0) {
                    // Done removes the key of each unchecked box. So leaving all five unchecked
                    // empties the file too, and the next opening re-checks All.
                    saveFilterFlag("all", true);
                    allCheck.setChecked(readFilterFlag("all"));
                } else {
                    // Keys that are absent read as false through readFilterFlag.
                    allCheck.setChecked(readFilterFlag("all"));
                    stlCheck.setChecked(readFilterFlag("stl"));
                    objCheck.setChecked(readFilterFlag("obj"));
                    threeWCheck.setChecked(readFilterFlag("3w"));
                    threeCpCheck.setChecked(readFilterFlag("3cp"));
                }

                // The radios mirror the current sortOrder. If it is none of the three orders, no
                // radio is checked.
                if (sortOrder == ModelApi.GalleryOrder.ORDERBY_CREATE_DATE) {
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
                // Listeners are attached after the saved states are applied, so restoring those
                // states does not fire the cross-unchecking logic.
                bindFilterListeners();

                creationSortRow.setOnClickListener(sortRowClickListener);
                ratingSortRow.setOnClickListener(sortRowClickListener);
                downloadSortRow.setOnClickListener(sortRowClickListener);

                creationRadio.setOnCheckedChangeListener(sortRadioCheckListener);
                ratingRadio.setOnCheckedChangeListener(sortRadioCheckListener);
                downloadRadio.setOnCheckedChangeListener(sortRadioCheckListener);

                doneButton = (TextView) sortView.findViewById(R.id.button_done);
                doneButton.setOnClickListener(doneClickListener);

                cancelSortButton.setOnClickListener(cancelClickListener);
            }
        });

        countText = (TextView) rootView.findViewById(R.id.count);
        totalCountText = (TextView) rootView.findViewById(R.id.countTotal);

        // Both values come from ScreenUtils. Their product is the starting pageSize and the
        // capacity shown in the count text.
        columns = ScreenUtils.getScreenWidthDp(getActivity());
        rows = ScreenUtils.getScreenHeightDp(getActivity());
        pageSize = columns * rows;

        //RecyclerView
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                columns, GridLayoutManager.VERTICAL, false));

        // The adapter gets the grid layout manager. Done builds a new adapter in the same way when
        // filters change.
        modelAdapter = new ModelAdapter(getContext(), recyclerView.getLayoutManager());
        recyclerView.setAdapter(modelAdapter);
        // end recycleview

        // Card space, narrower on about 5 inch screens
        int spacing = (int) getResources().getDimension(R.dimen.card_space) / 2;
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();

        // Screen width in dp, rounded. For example, 1080 px at density 2.625 is 411, which falls
        // in 405–415 and so selects the 5-inch spacing.
        int dpWidth = Math.round(metrics.widthPixels / metrics.density);
        if (dpWidth >= 405 && dpWidth <= 415) {
            spacing = (int) getResources().getDimension(R.dimen.card_space_5inch) / 2;
        }

        // includeEdge true gives outer margins on both sides and on the top row.
        recyclerView.addItemDecoration(
                new ItemSpacingDecoration(columns, spacing,
                        true));

        //Scroll paging begin
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);

                //pageSize + 1 because first index is 0 on page size
                pageSize = ((GridLayoutManager) recyclerView
                        .getLayoutManager()).findLastVisibleItemPosition() + 1;
                Log.wtf("Last mItem ", "" + pageSize);

                // Pages only when scrolling has stopped, pageSize equals
                // modelAdapter.getItemCount(), fewer than totalItems are held, and neither this
                // fragment nor the adapter has a load in flight.
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        pageSize == modelAdapter.getItemCount() &&
                        modelAdapter.getItemCount() < totalItems &&
                        !loading &&
                        !modelAdapter.isLoading()) {
                    // The adapter flag and appendMode are set before the request is made, so the
                    // next idle event does not start a second load.
                    modelAdapter.setLoading(true);
                    appendMode = true;
                    appendRequested = true;
                    loadModelPage(categoryId, sortOrder, filterCategory);
                }
                // Shows last visible position + 1 as the viewed count. A value of 1 is shown as 0.
                countText.setText("" + pageSize);
                if (pageSize == 1) {
                    countText.setText("0");
                }
            }
        });
        //Scroll paging end

        handler = new Handler();
        SharedPreferences sharedPref = getActivity().getSharedPreferences
                ("KEY", Context.MODE_PRIVATE);
        String position = sharedPref.getString("category_position", null);
        String totalCount = sharedPref.getString("category_model_count", null);
        if (position != null) {
            categoryPosition = position;
        }
        if (totalCount != null) {
            categoryModelCount = totalCount;
            // totalItems is still 0 here, so the total text shows 0 until the first response
            // arrives.
            totalCountText.setText(Integer.toString(totalItems));
        }
        // category_position must already hold a number. Integer.parseInt throws a
        // NumberFormatException on null or on non-numeric text.
        categoryId = Integer.parseInt(categoryPosition);

        // Check network connection
        rootView.findViewById(R.id.retryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls onResume directly, which reloads from page 1 with the saved filter.
                if (checkNetwork()) {
                    // Network is enabled
                    onResume();
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.laySwipe2);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the list and both counts before onResume() reloads. The spinner is hidden
                // as soon as the request starts, not when it returns.
                modelAdapter.setLoading(true);
                nextPage = 1;
                // Empties the list first, so the reload does not show stale items.
                modelAdapter.setItems(new ArrayList<MemberModel>());
                countText.setText("0");
                totalCountText.setText("0");

                onResume();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    /**
     * Hides noData and networkErrorView and shows the list before each request. showErrorState
     * reverses this on failure.
     */
    private void showContent() {
        rootView.findViewById(R.id.noData).setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        networkErrorView.setVisibility(View.GONE);
    }

    /**
     * Reloads from nextPage with a limit that covers every page loaded so far. onResume() uses
     * this.
     */
    private void reloadModels(int categoryId,
                              ModelApi.GalleryOrder order, String filterCategory) {
        loading = true;
        showContent();

        ModelApi api = new ModelApi(getActivity());

        // The limit grows to cover every page already scrolled. With 50 and currentPage 3 it
        // becomes 150, so page 1 holds what three pages held before.
        requestLimit = currentPage * requestLimit;
        api.getGalleryHome(nextPage, requestLimit, categoryId,
                order,
                LocaleUtils.getLocaleTag(),
                filterCategory,
                new BaseApiClient.ResultCallback() {
                    @Override
                    public void onResult(ApiResponse apiResponse) {
                        loading = false;
                        MemberCollectionResponse response = (MemberCollectionResponse) apiResponse;
                        // Gathers only this response's models for setItems below, so the list ends
                        // up holding just this reload.
                        List<MemberModel> items = new ArrayList<>();

                        if (response.isSuccess() && response.modelList != null) {
                            modelAdapter.addItems(response.modelList);
                            totalItems = response.totalCount;
                            totalCountText.setText(Integer.toString(totalItems));

                            // pageSize here may be last visible + 1 from the scroll listener. With
                            // pageSize 24 and totalItems 10 the count shows 10; with totalItems 60
                            // it shows 24.
                            if (totalItems < pageSize && !appendMode) {
                                countText.setText("" + totalItems);
                            } else if (totalItems >= pageSize && !appendMode) {
                                countText.setText("" + pageSize);
                                // A pageSize of 1 comes from the scroll listener, and the screen
                                // capacity columns * rows is shown in its place.
                                if (pageSize == 1) {
                                    int itemsPerRow = columns * rows;
                                    countText.setText("" + itemsPerRow);
                                }
                            } else {
                                int itemsPerRow = columns * rows;
                                countText.setText("" + itemsPerRow);
                            }

                            if (response.isSuccess()) {
                                for (MemberModel model : response.modelList) {
                                    items.add(model);
                                }
                                modelAdapter.setItems(items);
                                modelAdapter.setLoading(false);
                            }

                            // From here currentPage equals nextPage, which onResume() sets to 1, so
                            // the next scroll load in loadModelPage asks for page 2.
                            currentPage = nextPage;

                            if (modelAdapter.getItemCount() > totalItems) {
                                modelAdapter.setLoading(false);
                                Log.i("ModelListFragment", "Remove footer of recycle view");
                            }
                        } else {
                            // Code -1 or 20303001 goes to showErrorState. Any other code above 1
                            // opens the token-expired dialog, but only while
                            // MainActivity.tokenExpired is false.
                            modelAdapter.setLoading(true);
                            // -1 or no model in server
                            if (response.returnCode == -1 || response.returnCode == 20303001) {
                                showErrorState(response.returnCode);
                            } else if (response.returnCode > 1) {
                                if (!MainActivity.tokenExpired) {
                                    showTokenExpiredDialog(true);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * A missing key returns false. This is why clearing a key has the same effect as unchecking
     * its box.
     */
    private boolean readFilterFlag(String key) {
        return filterPrefs.getBoolean(key, false);
    }

    /**
     * Removes the key instead of storing false. This lets filterPrefs become empty, which the
     * dialog reads as a request to default to All.
     */
    private void clearFilterFlag(String key) {
        filterPrefsEditor = filterPrefs.edit();

        filterPrefsEditor.remove(key);

        filterPrefsEditor.commit();
    }

    /**
     * 20303001 shows the "no model" view with both counts at 0 and keeps the filter button
     * enabled, so another filter can be picked. Every other code hides the list and makes
     * networkErrorView visible.
     */
    private void showErrorState(int returnCode) {
        if (returnCode == 20303001) {
            totalCountText.setText("0");
            countText.setText("0");
            rootView.findViewById(R.id.noData).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.recycler_view).setVisibility(View.GONE);
            ((ImageView) rootView.findViewById(R.id.imageModel)).setImageResource(R.drawable.imgoops);
            ((ImageView) rootView.findViewById(R.id.collectionView)).setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.textView)).setText(R.string.no_model);
            ((TextView) rootView.findViewById(R.id.textView)).setMaxLines(2);
            rootView.findViewById(R.id.layoutRating).setVisibility(View.GONE);
            rootView.findViewById(R.id.filterButton).setEnabled(true);
        } else {
            rootView.findViewById(R.id.noData).setVisibility(View.GONE);
            rootView.findViewById(R.id.recycler_view).setVisibility(View.GONE);
            initNetworkErrorView(rootView);
            networkErrorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the sort order from the radios and leaves it unchanged if none is checked. It then
     * adds up the extension values of the checked boxes and saves each box state. After that it
     * resets paging, installs a new adapter, hides the sheet and loads page 1.
     */
    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (creationRadio.isChecked()) {
                sortOrder = ModelApi.GalleryOrder.ORDERBY_CREATE_DATE;
            } else if (ratingRadio.isChecked()) {
                sortOrder = ModelApi.GalleryOrder.ORDERBY_RATING;
            } else if (downloadRadio.isChecked()) {
                sortOrder = ModelApi.GalleryOrder.ORDERBY_DOWNLOAD;
            }

            //Reset extension settings
            int filterType = 0;
            // All sets the total to EXTENSION_NONE's value, and each checked type then adds its
            // own value. If nothing is checked, the total stays 0.
            if (allCheck.isChecked()) {
                filterType = ModelApi.ModelExtension.EXTENSION_NONE.getValue();
                saveFilterFlag("all", true);
            } else {
                clearFilterFlag("all");
            }
            if (stlCheck.isChecked()) {
                filterType = filterType + ModelApi.ModelExtension.EXTENSION_STL.getValue();
                saveFilterFlag("stl", true);
            } else {
                clearFilterFlag("stl");
            }
            if (objCheck.isChecked()) {
                filterType = filterType + ModelApi.ModelExtension.EXTENSION_OBJ.getValue();
                saveFilterFlag("obj", true);
            } else {
                clearFilterFlag("obj");
            }
            if (threeWCheck.isChecked()) {
                filterType = filterType + ModelApi.ModelExtension.EXTENSION_3W.getValue();
                saveFilterFlag("3w", true);
            } else {
                clearFilterFlag("3w");
            }
            if (threeCpCheck.isChecked()) {
                filterType = filterType + ModelApi.ModelExtension.EXTENSION_3CP.getValue();
                saveFilterFlag("3cp", true);
            } else {
                clearFilterFlag("3cp");
            }

            // Turns the summed value into the filter string that is sent to the API. It is saved
            // so that onResume sends the same filter.
            filterCategory = ModelApi.ModelExtension.toExtensionNames(filterType);
            savePositionString("filtercategory",filterCategory);

            appendRequested = false;
            // Resets the viewed count to one screen of items, undoing the last visible + 1 set by
            // the scroll listener.
            pageSize = columns * rows;

            if (modelAdapter.getHasError() && !loading) {
                countText.setText("0");
                totalCountText.setText("0");
            } else {
                countText.setText("" + pageSize);
            }

            // currentPage 0 together with resetRequested makes loadModelPage ask for page 1.
            // totalItems 0 stops scroll paging until the response arrives.
            nextPage = 1;
            currentPage = 0;
            totalItems = 0;
            resetRequested = true;
            // A new adapter drops the old items and also the old adapter's loading and error
            // flags.
            modelAdapter = new ModelAdapter(getContext(), recyclerView.getLayoutManager());
            recyclerView.setAdapter(modelAdapter);

            // Hiding the sheet reaches sheetCallback, which dismisses the dialog.
            sortSheetBehavior.setState(BottomSheetBehavior
                    .STATE_HIDDEN);
            loadModelPage(categoryId, sortOrder, filterCategory);
        }
    };

    /**
     * Closes the dialog without saving anything. Any checkbox changes are lost, because the next
     * opening reads the saved flags again.
     */
    private View.OnClickListener cancelClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sortDialog.dismiss();
                }
            };

    /**
     * Spreads a fixed gap across the grid columns, so every cell gets equal width and the gaps
     * between columns are equal. Integer division is applied per item.
     */
    public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spanCount;

        private int spacing;

        private boolean includeEdge;

        public ItemSpacingDecoration(int spanCount, int spacing,
                                     boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View itemView, RecyclerView parent,
                                   RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(itemView); // item position
            int column = position % spanCount; // item column

            // Example with spanCount 3 and spacing 12: left insets are 12, 8 and 4, and right
            // insets are 4, 8 and 12. Each inner gap is then 4 + 8 = 12, and both outer edges are
            // 12.
            if (includeEdge) {
                // spacing - column * ((1f / spanCount) * spacing);
                outRect.left = spacing - column * spacing / spanCount;
                // (column + 1) * ((1f /    spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount;

                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // column * ((1f / spanCount) * spacing)
                outRect.left = column * spacing / spanCount;
                // spacing - (column + 1) * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * A row tap sets all three radios explicitly, so exactly one is checked afterward.
     */
    private View.OnClickListener sortRowClickListener =
            new View.OnClickListener() {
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
     * Keeps the radios exclusive when a radio is tapped directly. Calls to setChecked(false) fire
     * this listener with isChecked false, which does nothing, so the listener does not loop.
     */
    private CompoundButton.OnCheckedChangeListener sortRadioCheckListener =
            new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    switch (buttonView.getId()) {
                        case R.id.radio_creation:
                            if (isChecked) {
                                ratingRadio.setChecked(false);
                                downloadRadio.setChecked(false);
                            }
                            break;
                        case R.id.radio_rating:
                            if (isChecked) {
                                creationRadio.setChecked(false);
                                downloadRadio.setChecked(false);
                            }
                            break;
                        case R.id.radio_download:
                            if (isChecked) {
                                ratingRadio.setChecked(false);
                                creationRadio.setChecked(false);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };

    /**
     * Dismisses the dialog when the sheet reaches STATE_HIDDEN, whether the user swiped it down or
     * Done hid it.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback =
            new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onSlide(View bottomSheet, float slideOffset) {

                }

                @Override
                public void onStateChanged(View bottomSheet,
                                           int newState) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        sortDialog.dismiss();
                    }
                }
            };

    /**
     * With true, shows a confirm dialog whose OK logs out; with false, logs out at once. The
     * static flag is set after show, so reloadModels opens no further dialog until onDestroy()
     * clears it.
     */
    public void showTokenExpiredDialog(Boolean showDialog) {
        if (showDialog) {
            // The fragment may be detached by the time a response arrives. Without an activity, no
            // dialog is shown.
            if (getActivity() == null) {
                return;
            }

            tokenExpiredDialog = new DialogFactory(getActivity())
                    .createConfirmDialog(getString(R.string.message_server_token_expired),
                            getString(R.string.message_login_again),
                            getString(R.string.ok), null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Runs the logout first, then dismisses the dialog that was
                                    // kept in the field.
                                    logoutAndExit();
                                    tokenExpiredDialog.dismiss();
                                }
                            });
            tokenExpiredDialog.show();
            MainActivity.tokenExpired = true;
        } else {
            logoutAndExit();
        }
    }

    /**
     * Needs an attached activity. It clears the session through SessionStore, opens LoginActivity
     * and finishes the host activity.
     */
    protected void logoutAndExit() {
        SessionStore store = new SessionStore(getActivity());
        store.clearSession();
        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
        startActivity(loginIntent);
        getActivity().finish();
    }

    /**
     * Runs on every resume, and is also called from retry and from swipe refresh. It always
     * reloads from page 1.
     */
    @Override
    public void onResume() {
        super.onResume();
        nextPage = 1;
        modelAdapter.setHasError(false);
        // The local variable hides the field and holds the last filter string saved by Done or by
        // the first-launch block. It is null if neither has run.
        String filterCategory = filterPositionPrefs.getString("filtercategory", null);
        reloadModels(categoryId, sortOrder, filterCategory);
    }

    /**
     * Resets the static tokenExpired flag only when this fragment's dialog is still showing, so
     * that a later screen can show the dialog again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tokenExpiredDialog != null && tokenExpiredDialog.isShowing()) {
            MainActivity.tokenExpired = false;
            tokenExpiredDialog.dismiss();
        }
        if (sortDialog != null && sortDialog.isShowing()) {
            sortDialog.dismiss();
        }
    }
}
