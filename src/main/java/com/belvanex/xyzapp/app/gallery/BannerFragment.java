/*
 * Shows an auto-scrolling banner strip above two tabbed gallery grids. onCreateView finds the
 * views and creates the Handler. Then, whenever checkNetwork() passes (at start or from the retry
 * button), loadBanners fetches the banner list and keeps the entries whose end time is still
 * ahead. showBanners then runs on the Handler, sorts the entries by bannerOrder and builds one
 * page per entry through createBannerView. Each page reports clicks, and each image group's first
 * display, to GalleryApi. The banner pager is a static field assigned in onCreateView, and
 * onDestroy stops its auto scroll.
 */
package com.belvanex.xyzapp.app.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.belvanex.xyzapp.app.NetworkErrorFragment;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.common.pager.FragmentListPagerAdapter;
import com.belvanex.xyzapp.app.common.pager.LoopViewPagerAdapter;
import com.belvanex.xyzapp.app.common.util.BitmapCache;
import com.belvanex.xyzapp.app.common.util.BitmapMemoryCache;
import com.belvanex.xyzapp.control.AutoScrollViewPager;
import com.belvanex.xyzapp.util.LocaleUtils;
import com.belvanex.xyzapp.webapi.BaseApiClient;
import com.belvanex.xyzapp.webapi.collection2.GalleryApi;
import com.belvanex.xyzapp.webapi.response.ApiResponse;
import com.belvanex.xyzapp.webapi.banner2.BannerImage;
import com.belvanex.xyzapp.webapi.banner2.BannerListResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class BannerFragment extends NetworkErrorFragment {
    private View rootView;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Assigned in onCreateView. createBannerView and showBanners both use it, so they must run
     * after onCreateView.
     */
    public static AutoScrollViewPager bannerPager;
    private Handler handler;
    /**
     * Replaced by the API result in loadBanners, or by an empty response when that result is not a
     * success.
     */
    private BannerListResponse bannerData = new BannerListResponse();
    /**
     * Created only when a banner image has to be fetched over the network. It is reused for later
     * images, and onDestroy stops and clears it.
     */
    private RequestQueue requestQueue;
    /**
     * Placeholder image, hidden as soon as showBanners builds at least one page.
     */
    private ImageView defaultBanner;
    /**
     * Holds the imageGroup values already reported through displaySoftwareBanner, so each group is
     * reported at most once per fragment instance.
     */
    private List<Integer> shownBannerIds = new ArrayList<Integer>();

    /**
     * position is the page's index in bannerOrder order. The view tag and the display report both
     * compare it with the ViewPager page index, so the two must match. Returns null when the
     * fragment has no activity.
     */
    private View createBannerView(final BannerImage bannerImage, final int position) {
        if (getActivity() == null) {
            return null;
        }

        View layout = getActivity().getLayoutInflater().inflate(
                R.layout.block_gallery_banner, new LinearLayout(getActivity()));
        layout.findViewById(R.id.galleryBannerItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click first reports the view to GalleryApi, then opens imageLink with
                // ACTION_VIEW. Any exception is only printed, including a null imageLink or no
                // activity able to open the link, so a failing click leaves the page as it is.
                try {
                    GalleryApi api = new GalleryApi(getActivity());
                    api.getViewSoftwareBanner(
                            "software",
                            LocaleUtils.getSoftwareBannerRegion(getActivity()),
                            bannerImage.imageGroup, null);

                    // Trimming and then replacing the remaining spaces lets a link with inner
                    // spaces parse: " a b " becomes "a%20b".
                    String linkUrl = bannerImage.imageLink.trim();
                    linkUrl = linkUrl.replace(" ", "%20");
                    Intent intentUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                    startActivity(intentUrl);
                } catch (NullPointerException ne) {
                    ne.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        final ImageView banner = (ImageView) layout.findViewById(R.id.banner);
        TreeMap<String, Bitmap> bitmaps = BitmapCache.getBitmaps();
        // If BitmapCache holds any bitmaps, the image is looked up by imageFile with no network
        // call. A key that isn't there gives a null bitmap and an empty image. Otherwise Volley
        // loads imageFile as a URL.
        if(bitmaps != null && bitmaps.size() != 0) {
            banner.setImageBitmap(bitmaps.get(bannerImage.imageFile));
        } else {
            BitmapMemoryCache cache = new BitmapMemoryCache();
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(getActivity());
            }
            ImageLoader imageLoader = new ImageLoader(requestQueue, cache);

            // Volley's listener shows banner_oops_img while the request is loading and
            // banner_default_img if it fails.
            ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(
                    banner, R.drawable.banner_oops_img, R.drawable.banner_default_img);
            imageLoader.get(bannerImage.imageFile, imageListener);
        }
        // The tag "view"+position lets onPageSelected find the selected page's image with
        // findViewWithTag.
        banner.setTag("view" + position);
        // Every built page adds its own listener, so with N pages, N listeners run on each page
        // change.
        bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Each listener dims its own banner to half alpha and sets the selected page back
                // to full. Whatever order the listeners run in, only the selected page ends
                // opaque: with three pages and page 1 selected, pages 0 and 2 end at 0.5.
                View view = bannerPager.findViewWithTag("view" + bannerPager.getCurrentItem());
                if (view != null) {
                    banner.setAlpha(0.5f);
                    if (i == bannerPager.getCurrentItem()) {
                        view.setAlpha(1.0f);
                    }
                }
                Log.e("Banner", "pos :" + i);
                // Only the listener of the selected page reports its banner, once per group.
                if (i == position && !isBannerShown(bannerImage.imageGroup)) {
                    // The group is recorded only after the call returns without throwing, so a
                    // failed report is tried again the next time the page is selected.
                    try {
                        new GalleryApi(getActivity()).displaySoftwareBanner("software",
                                LocaleUtils.getSoftwareBannerRegion(getActivity()), bannerImage.imageGroup, null);
                        shownBannerIds.add(bannerImage.imageGroup);
                    } catch (Exception e) {
                        //do nothing.
                    }
                }
            }
        });
        return layout;
    }

    private void showBanners(final BannerListResponse banners) {
        // The Handler was created in onCreateView(), so the pager is set up on that thread's
        // looper. getActivity() is checked again because the fragment can be detached by the time
        // this runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                // The TreeMap keyed by bannerOrder sorts the pages in ascending order, and only
                // the first BannerImage of each inner list is used. Two entries with the same
                // bannerOrder keep only the later one. For orders 5, 2, 9 the pages are built as
                // 2, 5, 9 with positions 0, 1, 2.
                Map<Integer, BannerImage> map = new TreeMap<>();
                List<View> viewList = new ArrayList<>();

                if (banners != null && banners.bannerImageList != null ) {
                    for ( int index = 0; index < banners.bannerImageList.size(); index++ ) {
                        map.put( banners.bannerImageList.get(index).get(0).bannerOrder ,
                                banners.bannerImageList.get(index).get(0) );
                    }
                    int index = 0;
                    for ( Map.Entry<Integer, BannerImage> entry : map.entrySet() ) {
                        viewList.add( createBannerView( entry.getValue() ,index) );
                        index++;
                    }
                }
                // An empty viewList still gets an adapter and the auto-scroll settings, and the
                // default banner then stays visible.
                bannerPager.setAdapter(new LoopViewPagerAdapter(getActivity() ,viewList).setInfinite(false));
                bannerPager.setInterval(3000);
                bannerPager.startAutoScroll();
                bannerPager.setDirection(1);
                bannerPager.setCycle(true);
                bannerPager.setAutoScrollDurationFactor(3);
                bannerPager.setBorderAnimation(true);
                bannerPager.setOffscreenPageLimit(3);

                Display display = getActivity().getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);

                float density  = getResources().getDisplayMetrics().density;
                // Width in dp: 1080 px at density 3.0 gives 360, which is over 320. Side padding
                // with clipToPadding off then lets the neighbouring pages show at the edges.
                float dpWidth  = outMetrics.widthPixels / density;

                if (dpWidth > 320) {
                    int padding = getResources().getDimensionPixelSize(R.dimen.banner_padding);
                    bannerPager.setClipToPadding(false);
                    bannerPager.setPadding(padding, 0, padding, 0);
                    // setPageMargin takes pixels, so this 20 px gap does not scale with density.
                    bannerPager.setPageMargin(20);
                }
                bannerPager.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.bannerBackground));
                if (viewList.size() != 0){
                    defaultBanner.setVisibility(View.GONE);
                }
            }


        });
    }

    /**
     * Builds NEW and POPULAR GalleryFragment tabs as children of this fragment. Each call creates
     * new fragments and a new adapter. The tab texts are set by index after setupWithViewPager, so
     * the list order must stay NEW at 0 and POPULAR at 1.
     */
    private void setupTabs() {
        // Setup tabs
        tabLayout = (TabLayout)rootView.findViewById(R.id.tabLayout);

        List<Fragment> tabFragments = new ArrayList<Fragment>();
        tabFragments.add(new GalleryFragment().setSortType(GalleryFragment.SortType.NEW));
        tabFragments.add(new GalleryFragment().setSortType(GalleryFragment.SortType.POPULAR));

        viewPager = (ViewPager)rootView.findViewById(R.id.modelListViewPager);
        viewPager.setAdapter(new FragmentListPagerAdapter(getChildFragmentManager() ,tabFragments));

        // Attach the ViewPager and TabLayout
        tabLayout.setupWithViewPager(viewPager);

        TabLayout.Tab tabNew = tabLayout.getTabAt(0);
        tabNew.setText(R.string.tab_new);

        TabLayout.Tab tabPopular = tabLayout.getTabAt(1);
        tabPopular.setText(R.string.tab_popular);
    }

    /**
     * Fetches the banner list from GalleryApi and passes on only the banners whose endDatetime is
     * later than the time taken when this method started.
     */
    private void loadBanners() {
        GalleryApi api = new GalleryApi(getActivity());
        SimpleDateFormat f;
        // endDatetime is read as GMT, so comparing it with the current instant doesn't depend on
        // the device's time zone.
        f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Taken once before the request, so the callback filters against the request time, not the
        // time the response arrives.
        Date currentTime = new Date();
        getResources().getBoolean(R.bool.landscape_only);
        api.getSoftwareBanner(LocaleUtils.getSoftwareBannerLocale(getActivity()),
                "software",
                LocaleUtils.getSoftwareBannerRegion(getActivity()),
                3,
                "CycleBanner",
                new BaseApiClient.ResultCallback() {
                    @Override
                    public void onResult(ApiResponse result) {
                        bannerData = (BannerListResponse) result;
                        if (bannerData.isSuccess()) {
                            BannerListResponse bannerListResponse = new BannerListResponse();
                            bannerListResponse.bannerImageList = new ArrayList<>();
                            // An entry with an empty inner list, or a missing or unparseable
                            // endDatetime, is logged and dropped, and the remaining entries are
                            // still checked.
                            for (int index = 0; index < bannerData.bannerImageList.size(); index++) {
                                try {
                                    BannerImage banner = bannerData.bannerImageList.get( index ).get( 0 );
                                    Date endDate = f.parse(banner.endDatetime);
                                    if (currentTime.before(endDate)) {
                                        // The whole inner list is kept, though only its first
                                        // image is checked here and shown later.
                                        bannerListResponse.bannerImageList.add(bannerData.bannerImageList.get(index));
                                    }
                                    Log.d("onBannerV2", "name: " + banner.imageFile + " order: " + banner.bannerOrder);
                                }catch (ParseException pe) {
                                    Log.e("end time", "index" + index + "==> the endDate parse error!!!");
                                }catch (Exception e) {
                                    Log.e("banner", "index" + index + "==> error!!!");
                                }
                            }
                            showBanners(bannerListResponse);
                        } else {
                            // Passing an empty response still makes showBanners set up the pager,
                            // and the default banner stays visible.
                            bannerData = new BannerListResponse();
                            showBanners(bannerData);
                        }
                    }
                });
    }

    private boolean isBannerShown(int group) {
        boolean isShown = false;
        for (int index = 0; index < shownBannerIds.size(); index++) {
            // The Integer element is unboxed to compare with the int, so values compare by number,
            // not by object.
            if (shownBannerIds.get(index) == group) {
                isShown = true;
                break;
            }
        }

        return isShown;
    }

    /**
     * The views and the Handler are set up before any load, because loadBanners' callback ends in
     * showBanners, which uses handler, bannerPager and defaultBanner.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.navigation_gallery, container, false);
        initNetworkErrorView(rootView);
        bannerPager = (AutoScrollViewPager) rootView.findViewById(R.id.bannerImageView);
        bannerPager.setVisibility(View.VISIBLE);
        defaultBanner = (ImageView) rootView.findViewById(R.id.default_banner);
        handler = new Handler();

        // Retry repeats the first load and tab setup, and only when checkNetwork() reports a
        // connection.
        rootView.findViewById(R.id.retryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkNetwork()) {
                    loadBanners();
                    setupTabs();
                }
            }
        });

        if (checkNetwork()) {
            loadBanners();
            setupTabs();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stops auto scroll and the Volley queue so they don't keep running after the fragment is
        // gone. Clearing requestQueue makes a later image load create a new one.
        bannerPager.stopAutoScroll();
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }
}
