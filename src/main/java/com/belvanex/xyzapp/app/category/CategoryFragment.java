/*
 * Shows the gallery categories in a list and opens ModelListActivity for the one tapped.
 * loadCategories requests the list for the current locale. Its callback stores the response in
 * categoryResponse and then takes one of two paths: on success it caches the response in
 * AppRegistry, hides the spinner and calls populateCategories; on failure it shows the network
 * error view. populateCategories fills the adapter with category names and keeps modelCounts
 * aligned with them by index, and the item click reads both categoryResponse and modelCounts at
 * the tapped position. rootView and categoryList are set in onCreateView, so every other method
 * relies on it having run first.
 */
package com.belvanex.xyzapp.app.category;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.belvanex.xyzapp.app.NetworkErrorFragment;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.XyzAnalyticsApplication;
import com.belvanex.xyzapp.app.category.adapter.CategoryAdapter;
import com.belvanex.xyzapp.util.AppRegistry;
import com.belvanex.xyzapp.util.LocaleUtils;
import com.belvanex.xyzapp.webapi.BaseApiClient;
import com.belvanex.xyzapp.webapi.GalleryCategoryApi;
import com.belvanex.xyzapp.webapi.response.ApiResponse;
import com.belvanex.xyzapp.webapi.category.Category;
import com.belvanex.xyzapp.webapi.category.CategoryListResponse;

import java.util.ArrayList;
import java.util.List;

public class CategoryFragment extends NetworkErrorFragment {
    private ListView categoryList;
    private CategoryListResponse categoryResponse;
    private View rootView;

    /**
     * Model count per category, in the same order as the names given to the adapter, so one list
     * position indexes both.
     */
    List<Integer> modelCounts = new ArrayList<Integer>();

    private void populateCategories() {
        if (categoryResponse != null) {
            List<String> categories = new ArrayList<String>();

            // Cleared before refilling so a repeated load does not append a second set of counts
            // and break the index match with the names.
            modelCounts.clear();
            for (Category category : categoryResponse.categoryList) {
                categories.add(category.getCategoryName());
                modelCounts.add((category.getModelCount()));
            }

            // The API callback can arrive after the fragment has left its activity; with no
            // activity there is no context for the adapter, so the list is left as it is.
            if (getActivity() == null)
                return;

            CategoryAdapter adapter = new CategoryAdapter(getActivity(), categories, getActivity().getLayoutInflater());
            categoryList.setAdapter(adapter);
        }

        // The listener is set even when no response is held; a tap reads categoryResponse at the
        // tapped position, so the rows shown and the held response have to come from the same
        // load.
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The row position maps straight into categoryResponse.categoryList because the
                // adapter rows were built from that list in the same order.
                trackCategorySelected(categoryResponse.categoryList.get(pos).id);
                Integer position = categoryResponse.categoryList.get(pos).id;

                String categoryTitle = adapterView.getItemAtPosition(pos).toString();

                // Extras travel as strings. For example, a category at row 0 with id 3 and 12
                // models sends "3" as category_position and "12" as category_model_count.
                // ModelListActivity reads both back with getStringExtra.
                String categoryPos = position.toString();
                String modelCount = modelCounts.get(pos).toString();

                Intent intent = new Intent(getActivity(), ModelListActivity.class);

                intent.putExtra("category_title", categoryTitle);
                intent.putExtra("category_position", categoryPos);
                intent.putExtra("category_model_count", modelCount);

                startActivity(intent);
            }
        });
    }

    private void loadCategories() {
        GalleryCategoryApi categoryApi = new GalleryCategoryApi(getActivity());

        categoryApi.getGalleryCategories(LocaleUtils.getLocaleTag(), new BaseApiClient.ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                // The response is cast without a check, and the held response is replaced whether
                // or not the call succeeded.
                categoryResponse = (CategoryListResponse) response;
                if (categoryResponse.isSuccess()) {
                    AppRegistry.cacheCategories(categoryResponse);
                    setProgressVisible(false);
                    populateCategories();
                } else {
                    setProgressVisible(false);
                    showNetworkError();
                }
            }
        });
    }

    /**
     * Looks the bar up in rootView on every call, so it only works after onCreateView has set
     * rootView; GONE also removes the bar from the layout space.
     */
    private void setProgressVisible(boolean visible) {
        View progressBar;
        int visibility;

        if (visible) {
            progressBar = rootView.findViewById(R.id.progressBar);
            visibility = ProgressBar.VISIBLE;
        } else {
            progressBar = rootView.findViewById(R.id.progressBar);
            visibility = ProgressBar.GONE;
        }

        progressBar.setVisibility(visibility);
    }

    private void trackCategorySelected(int categoryId) {
        Bundle bundle = new Bundle();

        String key = "";

        // Only ids 1 to 9, 52 and 53 have an event key; any other id returns early and logs
        // nothing. The bundle is always sent empty.
        switch (categoryId) {
            case 1: // 藝術
                key = "select_cate_art";
                break;
            case 2: // 時尚
                key = "select_cate_fashion";
                break;
            case 3: // 辦公
                key = "select_cate_office";
                break;
            case 4: // 科技
                key = "select_cate_gadgets";
                break;
            case 5: // 居家
                key = "select_cate_house";
                break;
            case 6: // 教育
                key = "select_cate_edu";
                break;
            case 7: // 工具
                key = "select_cate_tool";
                break;
            case 8: // 玩具
                key = "select_cate_toy";
                break;
            case 9: // 聯名
                key = "select_cate_duo";
                break;
            case 52: // 其他
                key = "select_cate_mix";
                break;
            case 53: // 3D筆
                key = "select_cate_3d_pen";
                break;
            default:
                return;
        }
        XyzAnalyticsApplication.logEvent(key, bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.navigation_category, container, false);
        initNetworkErrorView(rootView);

        categoryList = (ListView) rootView.findViewById(R.id.categories);

        categoryResponse = AppRegistry.getApiClient();

        View retryButton = rootView.findViewById(R.id.retryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoryResponse = null;

                // A retry does something only when checkNetwork returns true; it then empties the
                // list and shows the spinner until the new response arrives.
                if (checkNetwork()) {
                    if (categoryResponse == null) {
                        setProgressVisible(true);
                        categoryList.setAdapter(null);
                        loadCategories();
                    } else {
                        populateCategories();
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared on every resume with network so the categories are fetched again each time.
        // Without network, only the spinner is hidden.
        if (checkNetwork()) {
            categoryResponse = null;
            setProgressVisible(true);
            categoryList.setAdapter(null);
            loadCategories();
        } else {
            setProgressVisible(false);
        }
    }
}
