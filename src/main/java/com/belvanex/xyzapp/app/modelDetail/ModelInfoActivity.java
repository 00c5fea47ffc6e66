/*
 * Shows one gallery model's details: a thumbnail carousel, a tag strip, counters, and a pager with
 * detail, file and comment tabs. onCreate checks the network and calls fetchModelDetail, whose
 * callback fills every part of the screen from the response and enables the collection menu item.
 * Toggling that item flips the collected flag and changes the shown count locally. Only onDestroy
 * sends the final state to the server, adding the model to the member's first collection folder or
 * removing it. Tapping a carousel image opens ThumbnailPreview at that image.
 */
package com.belvanex.xyzapp.app.modelDetail;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.belvanex.xyzapp.app.NetworkErrorActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.XyzAnalyticsApplication;
import com.belvanex.xyzapp.app.modelDetail.ModelInfoFragments.ModelCommentFragment;
import com.belvanex.xyzapp.app.modelDetail.ModelInfoFragments.ModelFileListFragment;
import com.belvanex.xyzapp.app.modelDetail.ModelInfoFragments.ModelInfoDetailFragment;
import com.belvanex.xyzapp.app.modelDetail.ModelInfoFragments.PrintFileAdapter;
import com.belvanex.xyzapp.app.modelDetail.ModelInfoFragments.PrintFileItem;
import com.belvanex.xyzapp.app.modelDetail.ModelInfoFragments.TagAdapter;
import com.belvanex.xyzapp.app.modelDetail.ModelInfoFragments.ValueHolder;
import com.belvanex.xyzapp.util.AppRegistry;
import com.belvanex.xyzapp.util.FileUtils;
import com.belvanex.xyzapp.util.LocaleUtils;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.prefs.ModelCache;
import com.belvanex.xyzapp.webapi.BaseApiClient;
import com.belvanex.xyzapp.webapi.FileDownloader;
import com.belvanex.xyzapp.webapi.collection.CollectionItem;
import com.belvanex.xyzapp.webapi.collection.CollectionListResponse;
import com.belvanex.xyzapp.webapi.CollectionApi;
import com.belvanex.xyzapp.webapi.collection2.ModelApi;
import com.belvanex.xyzapp.webapi.model.ColourModelFile;
import com.belvanex.xyzapp.webapi.model.Dot3cpFile;
import com.belvanex.xyzapp.webapi.model.Dot3wFile;
import com.belvanex.xyzapp.webapi.model.Model;
import com.belvanex.xyzapp.webapi.model.ModelDetailResponse;
import com.belvanex.xyzapp.webapi.model.ModelTag;
import com.belvanex.xyzapp.webapi.model.Stl;
import com.belvanex.xyzapp.webapi.response.ApiResponse;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ModelInfoActivity extends NetworkErrorActivity implements ModelImageAdapter.ItemClickListener {
    private RecyclerView tagRecyclerView;
    private RecyclerView.Adapter tagAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private LinearLayout progressLayout;
    private Button retryButton;

    /**
     * Last detail response; onDestroy and the share action read it, and it stays null until the
     * first result arrives.
     */
    private ModelDetailResponse modelDetail;
    /**
     * Holds the built thumbnail URLs; it is an ArrayList so onItemClick can pass it as a string
     * array list extra.
     */
    private List<String> thumbnailUrls = new ArrayList<>();
    private List<ValueHolder> tags;

    private TextView designerNameView;
    private TextView createdDateView;
    private TextView ratingView;
    private TextView collectionCountView;
    private TextView designerNameText;
    private TextView viewCountView;

    /**
     * Holds the model's collection count, set in bindModelDetail and shown by updateViewCount.
     */
    private int modelViews;
    /**
     * Baseline for the local plus or minus one when the collection item is toggled;
     * updateViewCount resets it to modelViews.
     */
    private int collectionCount;

    private String modelId;
    private String userToken;
    private String thumbnailPath;
    /**
     * True when the current member has collected the model; set from collectionStatus, flipped by
     * the menu and read by onDestroy.
     */
    private boolean collected = false;
    /**
     * Read by onPrepareOptionsMenu; it is set true only after a successful load.
     */
    private Boolean menuEnabled = false;

    private void setupTags(Model model) {
        if (getApplicationContext() == null) {
            return;
        }

        tagRecyclerView = (RecyclerView) findViewById(R.id.modelTag);
        tagRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        tagRecyclerView.setLayoutManager(layoutManager);

        tags = new ArrayList<>();
        // Each tag name becomes a ValueHolder, in the same order as model.modelTags.
        for (ModelTag tag : model.modelTags) {
            ValueHolder holder = new ValueHolder(tag.tagName);
            tags.add(holder);
        }

        tagAdapter = new TagAdapter(tags, this, tagRecyclerView.getLayoutManager());
        tagRecyclerView.setAdapter(tagAdapter);
    }

    /**
     * Shortens large counts: at 10000 and above it divides by 1000 with integer division, so 12345
     * gives "12K" and 10999 gives "10K"; smaller values only get grouping separators, so 9876
     * gives "9,876".
     */
    private String formatCount(int count) {

        DecimalFormat decimalFormat = new DecimalFormat("#,###,###");

        if (count >= 10000) {
            count /= 1000;
            return count + "K";
        } else {
            return "" + decimalFormat.format(count);
        }
    }

    /**
     * Fills the header text views; a null model leaves them as they are.
     */
    private void bindModelDetail(Model model) {
        if (model == null) {
            return;
        }

        String createDateStr = model.createTime;
        // createTime is parsed as a US month name, day, year and time, then shown as
        // year/month/day.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.US);
        String createdDate = null;

        try {
            Date date = sdf.parse(createDateStr);
            SimpleDateFormat tempsdf = new SimpleDateFormat("yyyy/MM/dd");
            createdDate = tempsdf.format(date);
        } catch (ParseException e) {
            // On a parse failure createdDate stays null, and that null is what the date view is
            // given.
            e.printStackTrace();
        }

        designerNameText.setText(model.authorName);
        designerNameView.setText(model.modelName);
        createdDateView.setText(createdDate);
        viewCountView.setText(formatCount(model.viewedTimes));
        ratingView.setText("" + model.averageScore);
        modelViews = model.collectionCount;
        // A collectionStatus of 1 means collected; any other value means not collected.
        collected = model.collectionStatus == 1;
        // Shows the collection count just stored and makes it the baseline for later toggles.
        updateViewCount();
    }

    private void setupTabs(Model model) {
        tabLayout = (TabLayout) findViewById(R.id.modelTabLayout);
        viewPager = (ViewPager) findViewById(R.id.modelInfoFragmentPager);
        // Three pages are added below, so a limit of 3 keeps every tab's fragment alive while
        // switching tabs.
        viewPager.setOffscreenPageLimit(3);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new ModelInfoDetailFragment().setModelInfo(model), getString(R.string.tab_detail));

        List<PrintFileItem> filesList = new ArrayList<>();
        //将model下files加入到filesList中
        if (model.stls != null) {
            for (Stl stl : model.stls) {
                filesList.add(new PrintFileItem(stl, model.category.id, model.modelId));
            }
        }
        //添加dot3w
        if (model.dot3ws != null) {
            for (Dot3wFile file : model.dot3ws) {
                //filter out full package
                if (file.fullPackage != 1) {
                    // For a priced model the boolean passed is true only when the file is both
                    // purchased and ready to download; for a model with price 0 or less it is
                    // always true.
                    if (model.price > 0) {
                        if (file.purchased == 0 || file.readyToDownload == 0) {
                            filesList.add(new PrintFileItem(file, false));
                        } else {
                            filesList.add(new PrintFileItem(file, true));
                        }
                    } else {
                        filesList.add(new PrintFileItem(file, true));
                    }
                }
            }
        }
        // Dot3cp and colour model files take the same category and model ids as STL files.
        if (model.dot3cps != null) {
            for (Dot3cpFile file : model.dot3cps) {
                filesList.add(new PrintFileItem(file, model.category.id, model.modelId));
            }
        }
        if (model.colourModels != null) {
            for (ColourModelFile file : model.colourModels) {
                filesList.add(new PrintFileItem(file, model.category.id, model.modelId));
            }
        }

        // When the file adapter reports a missing file, the first thumbnail is downloaded into the
        // model's gallery folder.
        pagerAdapter.addFragment(new ModelFileListFragment().setAdapter(new PrintFileAdapter(this, model.memberId, filesList, new PrintFileAdapter.OnFileMissingListener() {
            @Override
            public void onFileMissing() {
                downloadModelImage();
            }
        })), getString(R.string.tab_model));

        // The comment tab gets the model id from the intent, not from the response.
        pagerAdapter.addFragment(new ModelCommentFragment().withModelId(modelId), getString(R.string.tab_comment));

        // The adapter is set only after all three fragments are added, and the tab layout takes
        // its titles from getPageTitle.
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void fetchModelDetail() {

        // Requests the model for the signed-in member in the current locale tag; this callback
        // drives the whole screen.
        new ModelApi(this).getGalleryDetail(SessionStore.getMemberId(), modelId, LocaleUtils.getLocaleTag(), new BaseApiClient.ResultCallback() {
            @Override
            public void onResult(ApiResponse result) {
                modelDetail = (ModelDetailResponse) result;
                if (modelDetail.isSuccess()) {
                    // bindModelDetail runs first so collected is set before invalidateOptionsMenu
                    // rebuilds the menu icon; the following steps fill the carousel, tags, tabs
                    // and recent-model cache, then hide the progress layout.
                    bindModelDetail(modelDetail.model);
                    setupCarousel(modelDetail.model);
                    setupTags(modelDetail.model);
                    setupTabs(modelDetail.model);
                    trackModelInfo(modelDetail);
                    progressLayout.setVisibility(View.GONE);
                    menuEnabled = true;
                } else {
                    // On failure the error view is set up again and the collection item stays
                    // disabled.
                    initNetworkErrorView();
                    menuEnabled = false;
                }
                // Makes the framework rebuild the menu, so onCreateOptionsMenu picks the icon from
                // collected and onPrepareOptionsMenu applies menuEnabled.
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * Shows modelViews with US grouping, so 1234 shows as "1,234", and resets collectionCount so
     * later toggles count from that value.
     */
    private void updateViewCount() {
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
        String displayViews = numberFormat.format(modelViews);
        collectionCountView.setText(displayViews);
        collectionCount = modelViews;
    }

    private void downloadModelImage() {
        // With no thumbnails nothing is downloaded; otherwise the first one is saved as the model
        // id plus ".jpg" under the model's gallery directory path.
        if (thumbnailUrls.size() > 0) {
            downloadFile(thumbnailUrls.get(0), new File(FileUtils.getGalleryDirPath(modelId) + modelId + ".jpg"));
        }
    }

    @Override
    public void onItemClick(int position, View view) {
        Intent intent = new Intent(view.getContext(), ThumbnailPreview.class);
        // The preview receives every URL and the tapped index, so it can page through all images
        // starting at the one tapped.
        intent.putStringArrayListExtra("thumbnail_url", (ArrayList<String>) thumbnailUrls);
        intent.putExtra("thumbnail_position", position);
        view.getContext().startActivity(intent);
    }

    public void setupCarousel(Model model) {
        // Each thumbnail file name becomes a URL built with the last three characters of the model
        // owner's member id; for a member id ending in "789", "789" is passed.
        for (int i = 0; i < model.thumbnails.size(); i++) {
            String memberId = model.memberId;

            // This replaces the member id that onCreate stored in userToken.
            userToken = memberId.substring(memberId.length() - 3);
            thumbnailPath = AppRegistry.buildThumbnailUrl(this, userToken, model.thumbnails.get(i).thumbnailFilename);
            // Appends to thumbnailUrls in thumbnail order; the list is not cleared first.
            thumbnailUrls.add(thumbnailPath);
        }

        ModelImageAdapter adapter = new ModelImageAdapter(thumbnailUrls);
        CarouselLayoutManager layoutManager = new CarouselLayoutManager(CarouselLayoutManager.HORIZONTAL);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Library listeners that settle scrolling on a centred item and zoom items around the
        // centre.
        recyclerView.addOnScrollListener(new com.azoft.carousellayoutmanager.CenterScrollListener());
        layoutManager.setPostLayoutListener(new com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener());
        recyclerView.setAdapter(adapter);
        // Image taps reach this activity's onItemClick through the adapter's static listener.
        adapter.setClickListener(this);
    }

    public void trackModelInfo(ModelDetailResponse modelDetail) {
        // The cache is initialised for the current member before the model is added. The thumbnail
        // is the first one's file name, or null when there are none.
        ModelCache.init(SessionStore.getMemberId(), this);
        ModelCache.addRecentModel(modelDetail.model.modelId,
                modelDetail.model.memberId,
                modelDetail.model.modelName,
                modelDetail.model.thumbnails.size() > 0 ? modelDetail.model.thumbnails.get(0).thumbnailFilename : null,
                modelDetail.model.averageScore,
                modelDetail.model.viewedTimes,
                modelDetail.model.collectionCount,
                modelDetail.model.authorName,
                modelDetail.model.collectionStatus);
    }

    public void downloadFile(String url, File file) {
        // The listener ignores total size, progress and result, so the download runs without
        // feedback to the screen.
        FileDownloader downloader = new FileDownloader(new FileDownloader.DownloadListener() {
            @Override
            public void onTotalSize(long totalSize) {

            }

            @Override
            public void onFinished(boolean success) {

            }

            @Override
            public void onProgress(long bytes) {

            }
        }, file);
        // The URL is passed as the only element of the execute arguments.
        downloader.execute(new String[]{url});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_model_info);
        initNetworkErrorView();

        // The model id comes from the "xyz-model-id" extra; every request and file path on this
        // screen uses it.
        modelId = getIntent().getStringExtra("xyz-model-id");
        userToken = SessionStore.getMemberId();

        initToolbarWithSearch(false);
        getSupportActionBar().setTitle(R.string.title_model_information);
        designerNameText = (TextView) findViewById(R.id.designerName);
        designerNameView = (TextView) findViewById(R.id.modelName);
        createdDateView = (TextView) findViewById(R.id.createdDate);
        viewCountView = (TextView) findViewById(R.id.modelViewInfoValue);
        ratingView = (TextView) findViewById(R.id.modelRatingInfoValue);
        collectionCountView = (TextView) findViewById(R.id.modelCollectionInfoValue);
        progressLayout = (LinearLayout) findViewById(R.id.reloadProgressBar);
        retryButton = (Button) findViewById(R.id.retryButton);
        // Retry repeats the initial load sequence, and only when checkNetwork passes.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkNetwork()) {
                    progressLayout.setVisibility(View.VISIBLE);
                    menuEnabled = false;
                    invalidateOptionsMenu();
                    fetchModelDetail();
                    // Runs right after the request is started, so it shows whatever modelViews
                    // holds at that moment (0 before any successful load); bindModelDetail calls
                    // it again with the loaded count.
                    updateViewCount();
                }
            }
        });

        // With no network nothing is requested, and menuEnabled keeps its false default.
        if (checkNetwork()) {
            progressLayout.setVisibility(View.VISIBLE);
            menuEnabled = false;
            invalidateOptionsMenu();
            fetchModelDetail();
            updateViewCount();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The collection menu is inflated into the toolbar, and toolbar item clicks go through the
        // listener below.
        myToolbar.inflateMenu(R.menu.collection_menu);

        final MenuItem item = menu.findItem(R.id.model_collection);
        myToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.model_collection) {
                    // The flag is flipped before delegating, so onOptionsItemSelected sees the new
                    // state.
                    if (!collected) {
                        collected = true;
                    } else {
                        collected = false;
                    }
                }
                return onOptionsItemSelected(menuItem);
            }
        });

        // The icon reflects collected each time the menu is built, which happens again after every
        // invalidateOptionsMenu.
        if (!collected) {
            item.setIcon(getResources().getDrawable(R.drawable.collect_icon_off));
        } else {
            item.setIcon(getResources().getDrawable(R.drawable.collect_icon_on));
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Nothing is sent if the model never loaded successfully.
        if (modelDetail == null || !modelDetail.isSuccess()) {
            return;
        }
        // The final collected state is sent on leaving, whether or not it changed. Both branches
        // first list the member's collection folders and act only if that call succeeds and at
        // least one folder exists.
        final CollectionApi collectionApi = new CollectionApi(this);
        if (!collected) {
            collectionApi.getMemberCollectionFolders(SessionStore.getMemberId(),
                    new BaseApiClient.ResultCallback() {
                        @Override
                        public void onResult(ApiResponse apiResponse) {
                            CollectionListResponse collectionList = (CollectionListResponse) apiResponse;
                            if (collectionList.isSuccess() && !collectionList.collectionList.isEmpty()) {
                                CollectionItem collectionItem = new CollectionItem();
                                collectionItem.setModelId(modelId);
                                collectionItem.memberId = SessionStore.getMemberId();
                                collectionItem.collectionId = collectionList.collectionList.get(0).collectionId;
                                // Removal uses only the member id and model id.
                                collectionApi.deleteModelFromCollection(collectionItem.memberId, modelId, new BaseApiClient.ResultCallback() {
                                    @Override
                                    public void onResult(ApiResponse apiResponse) {
                                        // Refreshes the counter text from modelViews after the
                                        // server replies.
                                        updateViewCount();
                                    }
                                });
                            }
                        }
                    });
        } else {
            collectionApi.getMemberCollectionFolders(SessionStore.getMemberId(),
                    new BaseApiClient.ResultCallback() {
                        @Override
                        public void onResult(ApiResponse apiResponse) {
                            CollectionListResponse collectionList = (CollectionListResponse) apiResponse;
                            if (collectionList.isSuccess() && !collectionList.collectionList.isEmpty()) {
                                CollectionItem collectionItem = new CollectionItem();
                                collectionItem.setModelId(modelId);
                                collectionItem.memberId = SessionStore.getMemberId();
                                collectionItem.collectionId = collectionList.collectionList.get(0).collectionId;
                                // The model is added to the first folder in the returned list.
                                collectionApi.addModelToCollection(collectionItem, new BaseApiClient.ResultCallback() {
                                    @Override
                                    public void onResult(ApiResponse apiResponse) {
                                        updateViewCount();
                                    }
                                });
                            }
                        }
                    });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.model_collection) {

            // collected has already been flipped by the toolbar listener. False now means it was
            // just uncollected, so the count drops by one (42 becomes 41); true means it rises by
            // one.
            if (!collected) {
                collectionCount -= 1;
                // Written as a plain number without grouping, unlike updateViewCount.
                collectionCountView.setText(collectionCount + "");
                item.setIcon(R.drawable.collect_icon_off);
            } else {
                collectionCount += 1;
                collectionCountView.setText(collectionCount + "");
                item.setIcon(R.drawable.collect_icon_on);
            }
        }

        // Logs an analytics event with the model id. Once the detail exists, it sends a plain-text
        // share whose subject is the model name and whose text is a tracking URL built from the
        // gallery URL, the model id and the device string.
        if (id == R.id.model_share) {
            Bundle params = new Bundle();
            params.putString("model_id", modelId);
            XyzAnalyticsApplication.logEvent("select_content_share_btn", params);

            // share
            if (modelDetail != null) {
                String url = LocaleUtils.buildUtmUrl(getString(R.string.belvanex_3dgallery_url),
                        modelId, getString(R.string.share_device));

                Intent msg = new Intent(Intent.ACTION_SEND);
                msg.setType("text/plain");
                msg.putExtra(Intent.EXTRA_SUBJECT, modelDetail.model.modelName);
                msg.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(Intent.createChooser(msg, getString(R.string.share)));
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the collection item disabled until a successful load.
        menu.findItem(R.id.model_collection).setEnabled(menuEnabled);
        return super.onPrepareOptionsMenu(menu);
    }
}
