/*
 * Shows the models that match one tag, passed in the "tagName" intent extra, as a paged grid with
 * a visible count and a total count. A bottom sheet lets the user change the sort order and the
 * file-type filter. Requests go through ModelApi.searchModelsByTag. onResume sets pageToRequest to
 * 1 and calls fetchMoreModels, and the reload footer also calls fetchMoreModels. Settling the
 * scroll on the last item calls fetchModels for the next page, and the sheet's Done button resets
 * paging, swaps in a new adapter and calls fetchModels. Both fetch methods share currentPage,
 * pageToRequest, pageSize, totalCount and the loading flags, and each drops a response whose
 * adapter has since been replaced. Chosen file types persist as booleans in the "filter_tag"
 * preferences and as one combined string in "filter_pref_tag", so the filter outlives the
 * activity.
 */
package com.belvanex.xyzapp.app.search;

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
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.NetworkErrorActivity;
import com.belvanex.xyzapp.app.R;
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

public class SearchModelByTagActivity extends NetworkErrorActivity {
  private SwipeRefreshLayout swipeRefresh;
  private LinearLayout reloadProgress;
  private ImageView filterButton;
  /**
   * Search tag read from the "tagName" intent extra in onCreate and sent with every request; it
   * replaces the empty default, so it is null when the extra is missing.
   */
  public String tagName = "";
  public TextView searchTextView;
  public TextView countView;
  public TextView totalCountView;
  /**
   * Page size sent with each request. fetchMoreModels overwrites it with currentPage * pageSize,
   * and from then on fetchModels sends the enlarged size too.
   */
  public int pageSize = 20;
  /**
   * Read as the seed for sortOrder through GalleryOrder.fromValue, and in fetchModels as a
   * condition for the first-page count reset; at 0 both apply.
   */
  public int resultOffset = 0;
  /**
   * Page last sent by fetchModels. It is incremented before each request, forced to 1 after a
   * filter change, and set to pageToRequest when fetchMoreModels succeeds, which also uses it to
   * size its single request.
   */
  public int currentPage;
  /**
   * Page that fetchMoreModels asks for. onResume, swipe refresh and Done set it to 1, and each
   * successful fetchModels response advances it by one.
   */
  public int pageToRequest;
  /**
   * Total number of matches reported by the last successful response; scrolling requests another
   * page only while the adapter holds fewer items than this.
   */
  private int totalCount = 0;
  /**
   * Evaluated at construction, when resultOffset is still 0; afterwards it changes only when Done
   * is pressed with a sort radio checked.
   */
  private ModelApi.GalleryOrder sortOrder = ModelApi.GalleryOrder.fromValue(resultOffset);
  /**
   * Set by Done so that the next fetchModels asks for page 1 whatever currentPage held; cleared as
   * soon as it is used.
   */
  private boolean resetPage = false;
  /**
   * True while a scroll-triggered page is pending. It stops fetchModels from overwriting the
   * visible count and is cleared when that response is handled.
   */
  private boolean loadingMore = false;
  /**
   * True from the start of each request until a handled response clears it; the scroll listener
   * starts no page load while it is set.
   */
  private boolean loading = true;
  private boolean pending = false;
  private List<MemberModel> models = new ArrayList<>();
  private Button retryButton;
  private FrameLayout noDataLayout;
  private LinearLayout networkErrorLayout;
  private RecyclerView recyclerView;
  private RecyclerView.LayoutManager layoutManager;
  private com.belvanex.xyzapp.app.search.adapter.SearchResultAdapter adapter;
  private Handler uiHandler;
  private Context context;
  private String filterTag = "";
  private boolean scrollLoading;
  private BottomSheetBehavior bottomSheet;
  private LinearLayout searchBarLayout;
  View sortView;
  private int itemsPerScreen;
  private int columnCount;
  private int rowCount;
  private AlertDialog tokenDialog;
  private TextView doneButton;
  private TextView cancelButton;
  private LinearLayout creationLayout;
  private LinearLayout ratingLayout;
  private LinearLayout downloadLayout;
  private LinearLayout allLayout;
  private LinearLayout stlLayout;
  private LinearLayout objLayout;
  private LinearLayout l3wLayout;
  private LinearLayout l3cpLayout;
  private RadioButton creationRadio;
  private RadioButton ratingRadio;
  private RadioButton downloadRadio;
  private CheckBox allCheck;
  private CheckBox stlCheck;
  private CheckBox objCheck;
  private CheckBox l3wCheck;
  private CheckBox l3cpCheck;
  private BottomSheetDialog sortDialog;
  /**
   * Holds one boolean per checked file type under the keys "all", "stl", "obj", "3w" and "3cp";
   * unchecked types are removed rather than stored as false.
   */
  private SharedPreferences filterTagPrefs;
  private SharedPreferences.Editor filterTagEditor;
  /**
   * Holds the combined filter string under "filter_tag", the value that onResume sends.
   */
  private SharedPreferences filterPrefTagPrefs;
  private SharedPreferences.Editor filterPrefTagEditor;

  /**
   * Closes the sort dialog once its sheet reaches the hidden state, which Done causes by hiding
   * the sheet; it is registered each time the filter button builds a new dialog.
   */
  private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
    @Override
    public void onSlide(View bottomSheet, float slideOffset) {

    }

    @Override
    public void onStateChanged(View bottomSheet, int newState) {
      switch (newState) {
        case BottomSheetBehavior.STATE_HIDDEN:
          sortDialog.dismiss();
          break;
      }

    }
  };

  private View.OnClickListener cancelClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          sortDialog.dismiss();
        }
      };

  /**
   * Turns the sheet's choices into a new query. It takes the sort order from the checked radio,
   * persists each file-type flag, rebuilds the filter string, resets paging and swaps in a fresh
   * adapter before loading page 1. If no radio is checked, sortOrder keeps its old value.
   */
  private View.OnClickListener doneClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Extension values are summed as flags. "all" assigns EXTENSION_NONE's value instead of
          // adding it, and because checking "all" clears the other boxes, that value is then the
          // whole sum. With no box checked the sum stays 0, and 0 is what reaches
          // toExtensionNames.
          int extension = 0;
          if (creationRadio.isChecked()) {
            sortOrder = ModelApi.GalleryOrder.ORDERBY_CREATE_DATE;
          } else if (ratingRadio.isChecked()) {
            sortOrder = ModelApi.GalleryOrder.ORDERBY_RATING;
          } else if (downloadRadio.isChecked()) {
            sortOrder = ModelApi.GalleryOrder.ORDERBY_DOWNLOAD;
          }

          if (allCheck.isChecked()) {
            extension = ModelApi.ModelExtension.EXTENSION_NONE.getValue();
            saveFilterFlag("all", true);
          } else {
            removeFilterFlag("all");
          }

          if (stlCheck.isChecked()) {
            extension += ModelApi.ModelExtension.EXTENSION_STL.getValue();
            saveFilterFlag("stl", true);
          } else {
            removeFilterFlag("stl");
          }

          if (objCheck.isChecked()) {
            extension += ModelApi.ModelExtension.EXTENSION_OBJ.getValue();
            saveFilterFlag("obj", true);
          } else {
            removeFilterFlag("obj");
          }

          if (l3wCheck.isChecked()) {
            extension += ModelApi.ModelExtension.EXTENSION_3W.getValue();
            saveFilterFlag("3w", true);
          } else {
            removeFilterFlag("3w");
          }

          if (l3cpCheck.isChecked()) {
            extension += ModelApi.ModelExtension.EXTENSION_3CP.getValue();
            saveFilterFlag("3cp", true);
          } else {
            removeFilterFlag("3cp");
          }
          // The summed value becomes the filter string that is sent and saved, so onResume and
          // later launches reuse it.
          filterTag = ModelApi.ModelExtension.toExtensionNames(extension);
          saveFilterString("filter_tag", filterTag);
          scrollLoading = false;
          // Restores itemsPerScreen to a full screen of cells, because the scroll listener
          // overwrites it with the last visible position plus one; for example, 2 columns by 3
          // rows gives 6.
          itemsPerScreen = columnCount * rowCount;
          // This test reads the adapter in use before the swap below. With likes enabled and no
          // load marked as running, both counts are zeroed; otherwise the visible count shows a
          // full screen.
          if (adapter.isLikeEnabled() && loading == false) {
            countView.setText("0");
            totalCountView.setText("0");
          } else {
            countView.setText("" + itemsPerScreen);
          }
          // Paging restarts here: currentPage is cleared, and resetPage makes fetchModels request
          // page 1 whatever the increment gives.
          pageToRequest = 1;
          currentPage = 0;
          totalCount = 0;
          resetPage = true;
          // Responses to requests issued for the old adapter now fail their identity check and are
          // ignored, so results from the previous filter never mix in.
          adapter = new com.belvanex.xyzapp.app.search.adapter.SearchResultAdapter(getApplicationContext(), recyclerView.getLayoutManager());
          recyclerView.setAdapter(adapter);
          // Hiding the sheet fires sheetCallback, which dismisses the dialog.
          bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
          fetchModels(sortOrder, filterTag);
        }
      };

  // Requests the next page and appends it to the list.
  private void fetchModels(ModelApi.GalleryOrder galleryOrder, String filter_tag) {
    // Marks a request as running and brings the grid back in case an error view was shown. The
    // response handler works on whatever the fields hold when it runs, not on their values at call
    // time.
    loading = true;
    showContentView();
    final ModelApi modelApi = new ModelApi(getApplicationContext());
    // Captured so the response can tell whether Done replaced the adapter while this request was
    // in flight.
    final com.belvanex.xyzapp.app.search.adapter.SearchResultAdapter requestAdapter = adapter;
    int loadCount = 0;

    // Advances to the next page. After onResume's reload has set currentPage to 1, the first
    // scroll load asks for page 2.
    currentPage++;

    if (resetPage) {
      currentPage = 1;
      resetPage = false;
    }
    modelApi.searchModelsByTag(currentPage, pageSize, loadCount, galleryOrder, LocaleUtils.getLocaleTag(), tagName, filter_tag,
        new BaseApiClient.ResultCallback() {
      @Override
      public void onResult(ApiResponse response) {
        // The adapter was replaced, so this page belongs to an older query and is dropped before
        // any state changes.
        if (requestAdapter != adapter) return;
        loading = false;
        MemberCollectionResponse modelsResponse = (MemberCollectionResponse) response;
        int screenCount = columnCount * rowCount;
        if (modelsResponse.isSuccess() && modelsResponse.modelList != null) {
          adapter.addItems(modelsResponse.modelList);
          totalCount = modelsResponse.totalCount;
          totalCountView.setText(String.valueOf(totalCount));

          // With 2 columns and 3 rows, screenCount is 6. A total of 4 shows 4, and a total of 40 shows 6.
          // Skipped while a scroll load is in progress.
          if (totalCount < screenCount && !loadingMore)
            countView.setText("" + totalCount);
          else if (totalCount >= screenCount && !loadingMore)
            countView.setText("" + screenCount);

          int visibleCount = columnCount * rowCount;
          // On the first page with no offset, the count is set back to a full screen, or to
          // totalCount when fewer results exist.
          if (resultOffset == 0 && currentPage == 1) {
            countView.setText(Math.min(visibleCount, totalCount) + "");
          }
          // The next reload-footer call to fetchMoreModels requests this page number, unless
          // onResume first resets it to 1.
          pageToRequest++;
          // Turns off the adapter's loading state once its item count exceeds totalCount.
          if (adapter.getItemCount() > totalCount) {
            adapter.setLoading(false);
            Log.i("Tag Search", "Remove footer of recycle view");
          }


        } else {
          // A failed page leaves the adapter in its loading state. Codes -1 and 20303001, and any
          // code above 1, switch to an error view; 0, 1 and other negative codes change nothing
          // further.
          adapter.setLoading(true);
          if (response.returnCode == -1
              || response.returnCode == 20303001) {
            showErrorState(response.returnCode);
          } else if (response.returnCode > 1) {
            showErrorState(response.returnCode);
          }
        }
        // Cleared on success and on failure, so the next settled scroll at the end can try again;
        // a dropped stale response returns before reaching this line.
        loadingMore = false;
      }
    });
  }

  // Reloads every page loaded so far in a single request.
  private void fetchMoreModels(ModelApi.GalleryOrder galleryOrder, String filter_tag) {
    // Unlike fetchModels, this asks for page pageToRequest without advancing it, and sizes the
    // request to cover every page loaded so far.
    loading = true;
    showContentView();
    final ModelApi modelApi = new ModelApi(this);
    final com.belvanex.xyzapp.app.search.adapter.SearchResultAdapter requestAdapter = adapter;
    int loadCount = 0;
    // The product is written back to the field. With currentPage 2 and pageSize 20 the request
    // asks for 40 items; the next call starts from 40, so with currentPage still 2 it asks for 80.
    pageSize = currentPage * pageSize;

    modelApi.searchModelsByTag(pageToRequest, pageSize, loadCount, galleryOrder, LocaleUtils.getLocaleTag(), tagName, filter_tag,
        new BaseApiClient.ResultCallback() {
      @Override
      public void onResult(ApiResponse response) {
        // Same identity check as in fetchModels: a response for a replaced adapter is ignored.
        if (requestAdapter != adapter) return;
        loading = false;
        MemberCollectionResponse modelsResponse = (MemberCollectionResponse) response;
        List<MemberModel> list = new ArrayList<MemberModel>();
        if (modelsResponse.isSuccess() && modelsResponse.modelList != null) {
          adapter.addItems(modelsResponse.modelList);
          totalCount = modelsResponse.totalCount;
          totalCountView.setText(String.valueOf(totalCount));
          // With no scroll load pending, shows the smaller of totalCount and itemsPerScreen.
          // itemsPerScreen is a full screen after onCreate or Done, and the last visible position
          // plus one after any scroll; when it is 1, the full-screen product is shown instead.
          if (totalCount < itemsPerScreen && !loadingMore) {
            countView.setText("" + totalCount);

          } else if (totalCount >= itemsPerScreen && !loadingMore) {
            countView.setText("" + itemsPerScreen);

            if (itemsPerScreen == 1) {
              int visibleCount = columnCount * rowCount;

              countView.setText(visibleCount + "");
            }

          } else {
            // Reached only while loadingMore is set, that is while a scroll load is pending; it
            // shows a full screen of cells.
            int visibleCount = columnCount * rowCount;
            countView.setText(visibleCount + "");
          }
          if (modelsResponse.isSuccess()) {
            for (MemberModel item : modelsResponse.modelList) {
              list.add(item);
            }
            adapter.setItems(list);
            adapter.setLoading(false);
          }

          // Records the requested page as the current one, so the next scroll load through
          // fetchModels asks for the page after it; after onResume that is page 2.
          currentPage = pageToRequest;
          if (adapter.getItemCount() > totalCount) {
            adapter.setLoading(false);
            Log.i("Tag Search", "Remove footer of recycle view");
          }

        } else {
          // As in fetchModels, a failure leaves the adapter loading. Here a code above 1 other
          // than 20303001 also raises the token-expired dialog, unless MainActivity.tokenExpired
          // is already true.
          adapter.setLoading(true);
          if (response.returnCode == -1
              || response.returnCode == 20303001) {
            showErrorState(response.returnCode);
          } else if (response.returnCode > 1) {
            showErrorState(response.returnCode);
            if (MainActivity.tokenExpired == false) {
              showTokenExpiredDialog(true);
            }
          }
        }
      }
    });

  }

  /**
   * Drops one file-type flag from the "filter_tag" preferences; commit writes synchronously before
   * the next flag is handled.
   */
  private void removeFilterFlag(String key) {
    filterTagEditor = filterTagPrefs.edit();
    filterTagEditor.remove(key);
    filterTagEditor.commit();
  }

  /**
   * Code 20303001 is treated as an empty result: the counts go to 0 and the no-data layout
   * replaces the grid with its image and message, while the toolbar and filter button stay usable
   * so another filter can be tried. Any other code hides the grid behind the network-error layout,
   * whose retry button reloads.
   */
  private void showErrorState(int returnCode) {
    if (returnCode == 20303001) {
      totalCountView.setText("0");
      countView.setText("0");
      noDataLayout.setVisibility(View.VISIBLE);
      findViewById(R.id.recycler_view_modeltags).setVisibility(View.GONE);
      ((ImageView) findViewById(R.id.imageModel)).setImageResource(R.drawable.imgoops);
      ((ImageView) findViewById(R.id.collectionView)).setVisibility(View.GONE);
      ((TextView) findViewById(R.id.textView)).setText(R.string.no_model);
      ((TextView) findViewById(R.id.textView)).setMaxLines(2);
      findViewById(R.id.layoutRating).setVisibility(View.GONE);
      findViewById(R.id.toolbar).setVisibility((View.VISIBLE));
      findViewById((R.id.btnFilter)).setEnabled(true);
    } else {
      noDataLayout.setVisibility(View.GONE);
      findViewById(R.id.recycler_view_modeltags).setVisibility(View.GONE);
      networkErrorLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Makes a whole sort row clickable: tapping it checks that row's radio and unchecks the other
   * two.
   */
  private View.OnClickListener sortClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          switch (v.getId()) {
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
          }
        }
      };

  /**
   * Keeps the three sort radios exclusive when one is checked directly. The setChecked(false)
   * calls re-enter this listener but change nothing, because isChecked is then false.
   */
  private CompoundButton.OnCheckedChangeListener sortCheckListener =
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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
   * Uses the editor created in onCreate; commit writes synchronously, so a later read in onResume
   * sees the new string.
   */
  private void saveFilterString(String key, String value) {
    filterPrefTagEditor.putString(key, value);
    filterPrefTagEditor.commit();
  }

  /**
   * The checkbox listeners make "all" exclusive with the four specific types: checking a type
   * clears "all", and checking "all" clears every type. Unchecking them all is allowed and reaches
   * Done as an empty selection.
   */
  private void bindFilterListeners() {
    allLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Tapping a checked "all" only unchecks it. Tapping an unchecked one checks it and clears
        // the four types, which the checkbox listener below also does.
        if (allCheck.isChecked())
          allCheck.setChecked(false);
        else {
          allCheck.setChecked(true);
          stlCheck.setChecked(false);
          objCheck.setChecked(false);
          l3wCheck.setChecked(false);
          l3cpCheck.setChecked(false);
        }
      }
    });

    stlLayout.setOnClickListener(new View.OnClickListener() {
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

    objLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (objCheck.isChecked())
          objCheck.setChecked(false);
        else {
          objCheck.setChecked(true);
          allCheck.setChecked(false);
        }
      }
    });

    l3wLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (l3wCheck.isChecked())
          l3wCheck.setChecked(false);
        else {
          l3wCheck.setChecked(true);
          allCheck.setChecked(false);
        }
      }
    });

    l3cpLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (l3cpCheck.isChecked())
          l3cpCheck.setChecked(false);
        else {
          l3cpCheck.setChecked(true);
          allCheck.setChecked(false);
        }
      }
    });

    allCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (b == true) {
          stlCheck.setChecked(false);
          objCheck.setChecked(false);
          l3wCheck.setChecked(false);
          l3cpCheck.setChecked(false);
        }
      }
    });

    stlCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (b == true) {
          allCheck.setChecked(false);
        }
      }
    });

    objCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (b == true) {
          allCheck.setChecked(false);
        }
      }
    });

    l3wCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (b == true) {
          allCheck.setChecked(false);
        }
      }
    });

    l3cpCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (b == true) {
          allCheck.setChecked(false);
        }
      }
    });
  }

  /**
   * Shows the grid and hides both the no-data and the network-error layouts; each fetch calls it
   * first, so an earlier error view does not stay up.
   */
  private void showContentView() {
    noDataLayout.setVisibility(View.GONE);
    recyclerView.setVisibility(View.VISIBLE);
    networkErrorLayout.setVisibility(View.GONE);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // If the token dialog is still showing, the shared MainActivity.tokenExpired flag is cleared
    // so a later screen can show the dialog again, and then the dialog is dismissed.
    if (tokenDialog != null && tokenDialog.isShowing() == true) {
      MainActivity.tokenExpired = false;
      tokenDialog.dismiss();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads from page 1 each time the activity comes to the foreground, including right after
    // onCreate. It uses the saved filter string, null if none was ever saved, rather than the
    // filterTag field; Retry and one swipe-refresh path call it directly.
    pageToRequest = 1;
    adapter.setReloadShown(false);
    String filter_tag = filterPrefTagPrefs.getString("filter_tag", null);
    fetchMoreModels(sortOrder, filter_tag);
  }

  /**
   * Stores one file-type flag with a fresh editor; every caller in this file passes true.
   */
  private void saveFilterFlag(String key, boolean value) {
    filterTagEditor = filterTagPrefs.edit();
    filterTagEditor.putBoolean(key, value);
    filterTagEditor.commit();
  }

  private boolean getFilterFlag(String key) {
    // A missing key reads as false, which is how removed flags show as unchecked.
    return filterTagPrefs.getBoolean(key, false);
  }

  public void showTokenExpiredDialog(Boolean tokenExpired) {
    // With true, shows a one-button dialog whose OK logs out, and sets MainActivity.tokenExpired
    // so fetchMoreModels does not raise a second dialog; with false, logs out at once.
    if (tokenExpired) {
      if (getApplicationContext() == null) {
        return;
      }
      DialogFactory dialogFactory = new DialogFactory(this);
      tokenDialog =
          dialogFactory.createConfirmDialog(
              getString(R.string.message_server_token_expired),
              getString(R.string.message_login_again),
              getString(R.string.ok),
              null,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  logout();
                  tokenDialog.dismiss();
                }
              }
          );
      tokenDialog.show();
      MainActivity.tokenExpired = true;
    } else {
      logout();
    }
  }

  protected void logout() {
    // Clears the stored session, opens the login screen and finishes this activity, so Back does
    // not return here.
    SessionStore sessionStore = new SessionStore(getApplicationContext());
    sessionStore.clearSession();
    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
    finish();
  }

  /**
   * Adds gaps between grid cells. With includeEdge, every gap, outer edges included, is spacing
   * wide; without it, only the inner gaps get spacing.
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
        // Example with spanCount 3 and spacing 12: columns 0, 1 and 2 get left/right insets of
        // 12/4, 8/8 and 4/12, so each inner gap is 4+8 = 12 and both outer edges are 12.
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;

        // Only the first row gets a top inset, while every row gets a bottom one, so each row
        // boundary is spaced once.
        if (position < spanCount) { // top edge
          outRect.top = spacing;
        }
        outRect.bottom = spacing; // item bottom
      } else {
        // Same example without edges: the insets are 0/8, 4/4 and 8/0, so inner gaps are 12 and
        // outer edges 0; rows after the first get a top inset instead.
        outRect.left = column * spacing / spanCount;
        outRect.right = spacing - (column + 1) * spacing / spanCount;
        if (position >= spanCount) {
          outRect.top = spacing; // item top
        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Wires the toolbar, error views, search bar, preference stores, filter sheet, grid and
    // listeners. tagName, columnCount and rowCount are set before the grid and adapter are built,
    // and the first request is left to onResume, which runs after this.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search_tag_model_list);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setTitle("");
    toolbar.setNavigationIcon(R.drawable.btn_back);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    initNetworkErrorView();
    if (!checkNetwork())
      initNetworkErrorView();

    pageToRequest = 1;
    currentPage = 1;
    context = getApplicationContext();
    searchTextView = (TextView) findViewById(R.id.search_textview);
    totalCountView = (TextView) findViewById(R.id.countTotal);
    countView = (TextView) findViewById(R.id.count);
    reloadProgress = (LinearLayout) findViewById(R.id.reloadProgressBar);
    filterButton = (ImageView) findViewById(R.id.btnFilter);
    retryButton = (Button) findViewById(R.id.retryButton);
    noDataLayout = (FrameLayout) findViewById(R.id.noData);
    networkErrorLayout = (LinearLayout) getWindow().getDecorView().findViewById(R.id.networkError);
    searchBarLayout = (LinearLayout) findViewById(R.id.search_bar);
    // Retry runs the same reload as onResume and then brings the grid back.
    retryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onResume();
        showContentView();
      }
    });

    // The search bar opens SearchModelActivity on top of this screen.
    searchBarLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(getApplicationContext(), SearchModelActivity.class);
        startActivity(intent);
      }
    });

    filterTagPrefs = getApplicationContext().getSharedPreferences("filter_tag", Context.MODE_PRIVATE);
    filterTagEditor = filterTagPrefs.edit();

    filterPrefTagPrefs = getApplicationContext().getSharedPreferences("filter_pref_tag", Context.MODE_PRIVATE);
    filterPrefTagEditor = filterPrefTagPrefs.edit();
    // The saved filter string, or the empty default, is what scroll loads and the reload footer
    // send until Done changes it.
    filterTag = filterPrefTagPrefs.getString("filter_tag", filterTag);

    // The "all_tag" key in the default preferences reads true only until this block has run once.
    // The first launch therefore marks the "all" flag and saves the current filter string, and
    // later launches skip the block.
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    if (pref.getBoolean("all_tag", true)) {
      saveFilterFlag("all", true);
      saveFilterString("filter_tag", filterTag);
      SharedPreferences.Editor editor = pref.edit();
      editor.putBoolean("all_tag", false);
      editor.apply();
    }

    filterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Builds a new sheet dialog on every tap, so each view reference below is refreshed from
        // the newly inflated layout and the listeners are bound again.
        sortDialog = new BottomSheetDialog(SearchModelByTagActivity.this);
        sortView = getLayoutInflater().inflate(R.layout.fragment_sort, null);
        sortDialog.setContentView(sortView);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) sortView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
          ((BottomSheetBehavior) behavior).setBottomSheetCallback(sheetCallback);
        }

        View parent = (View) sortView.getParent();
        sortView.setFitsSystemWindows(true);
        bottomSheet = BottomSheetBehavior.from(parent);
        sortView.measure(0, 0);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The peek height and the container height are both set to the full screen height, so the
        // sheet is screen-tall when it opens.
        int screenHeight = displayMetrics.heightPixels;
        bottomSheet.setPeekHeight(screenHeight);

        if (params.getBehavior() instanceof BottomSheetBehavior) {
          ((BottomSheetBehavior) params.getBehavior()).setBottomSheetCallback(sheetCallback);
        }
        params.height = screenHeight;
        parent.setLayoutParams(params);
        sortDialog.show();

        cancelButton = (TextView) sortView.findViewById(R.id.cancel_sort);
        creationLayout = (LinearLayout) sortView.findViewById(R.id.linear_creation);
        ratingLayout = (LinearLayout) sortView.findViewById(R.id.linear_rating);
        downloadLayout = (LinearLayout) sortView.findViewById(R.id.linear_download);
        allLayout = (LinearLayout) sortView.findViewById(R.id.all);
        stlLayout = (LinearLayout) sortView.findViewById(R.id.stl);
        objLayout = (LinearLayout) sortView.findViewById(R.id.obj);
        l3wLayout = (LinearLayout) sortView.findViewById(R.id.l3w);
        l3cpLayout = (LinearLayout) sortView.findViewById(R.id.l3cp);

        creationRadio = (RadioButton) sortView.findViewById(R.id.radio_creation);
        ratingRadio = (RadioButton) sortView.findViewById(R.id.radio_rating);
        downloadRadio = (RadioButton) sortView.findViewById(R.id.radio_download);
        allCheck = (CheckBox) sortView.findViewById(R.id.check_all);
        stlCheck = (CheckBox) sortView.findViewById(R.id.check_stl);
        objCheck = (CheckBox) sortView.findViewById(R.id.check_obj);
        l3wCheck = (CheckBox) sortView.findViewById(R.id.check_3w);
        l3cpCheck = (CheckBox) sortView.findViewById(R.id.check_3cp);

        // With no flags stored, which covers the first opening and a Done with every type
        // unchecked (that removes all keys), the sheet saves and checks "all". Otherwise each box
        // reflects its stored flag.
        if (filterTagPrefs.getAll().size() == 0) {
          saveFilterFlag("all", true);
          allCheck.setChecked(getFilterFlag("all"));
        } else {
          allCheck.setChecked(getFilterFlag("all"));
          stlCheck.setChecked(getFilterFlag("stl"));
          objCheck.setChecked(getFilterFlag("obj"));
          l3wCheck.setChecked(getFilterFlag("3w"));
          l3cpCheck.setChecked(getFilterFlag("3cp"));
        }

        // The radios mirror sortOrder; if it matches none of the three, they keep their layout
        // defaults.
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

        // Listeners are attached only after the saved states are applied, so restoring those
        // states does not trigger the exclusion logic.
        bindFilterListeners();
        creationLayout.setOnClickListener(sortClickListener);
        ratingLayout.setOnClickListener(sortClickListener);
        downloadLayout.setOnClickListener(sortClickListener);

        creationRadio.setOnCheckedChangeListener(sortCheckListener);
        ratingRadio.setOnCheckedChangeListener(sortCheckListener);
        downloadRadio.setOnCheckedChangeListener(sortCheckListener);

        doneButton = (TextView) sortView.findViewById(R.id.button_done);
        doneButton.setOnClickListener(doneClickListener);
        cancelButton.setOnClickListener(cancelClickListener);
      }
    });

    tagName = getIntent().getStringExtra("tagName");
    searchTextView.setText(tagName);
    // The two ScreenUtils values serve as the grid's column and row counts, and their product is
    // itemsPerScreen; for example, 2 columns and 3 rows give 6.
    columnCount = ScreenUtils.getScreenWidthDp(getApplicationContext());
    rowCount = ScreenUtils.getScreenHeightDp(getApplicationContext());
    itemsPerScreen = columnCount * rowCount;
    recyclerView = (RecyclerView) findViewById(R.id.recycler_view_modeltags);
    layoutManager = new GridLayoutManager(context, columnCount, GridLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(layoutManager);
    adapter = new com.belvanex.xyzapp.app.search.adapter.SearchResultAdapter(context, layoutManager);
    recyclerView.setAdapter(adapter);
    // Reload uses filterTag: the saved filter, or the one applied with Done.
    adapter.setReloadListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        adapter.setLoading(true);
        fetchMoreModels(sortOrder, filterTag);
        swipeRefresh.setRefreshing(false);
      }
    });

    uiHandler = new Handler();

    // Each decoration inset is half the card spacing, and screens 405 to 415 dp wide use the
    // 5-inch dimension instead. For example, 1080 pixels at density 2.625 rounds to 411 dp and
    // takes that branch.
    int cardSpacing = (int) getResources().getDimension(R.dimen.card_space) / 2;
    DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
    final int widthDp = Math.round(displayMetrics.widthPixels / displayMetrics.density);
    if (widthDp >= 405 && widthDp <= 415) {
      cardSpacing = (int) getResources().getDimension(R.dimen.card_space_5inch) / 2;
    }
    recyclerView.addItemDecoration(new GridSpacingDecoration(columnCount, cardSpacing, true));

    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // After every scroll state change, itemsPerScreen becomes the last visible position plus
        // one, which the count view then shows; with item 17 last visible it shows 18.
        itemsPerScreen = ((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() + 1;

        // Load the next page once the list settles on its last item
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
          // Requires that the last visible position is the adapter's last item, that more results
          // exist than are held, that no load is marked as running and that the reload footer is
          // hidden. loadingMore then keeps fetchModels from overwriting the count.
          if (itemsPerScreen == adapter.getItemCount() && adapter.getItemCount() < totalCount && loading == false && adapter.isReloadShown() == false) {
            adapter.setLoading(true);
            loadingMore = true;
            scrollLoading = true;
            fetchModels(sortOrder, filterTag);
          }
        }

        countView.setText("" + itemsPerScreen);
        // A value of 1 is displayed as 0.
        if (itemsPerScreen == 1) {
          countView.setText("0");
        }
      }
    });

    uiHandler = new Handler();
    swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.laySwipe2);
    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // With likes enabled, the list and counts are cleared and onResume reloads from page 1.
        // Otherwise only the loading state and pageToRequest are reset and no request is sent.
        // Either way the spinner is stopped at once rather than when a response arrives.
        if (adapter.isLikeEnabled()) {
          adapter.setLoading(true);
          pageToRequest = 1;
          adapter.setItems(new ArrayList<MemberModel>());
          countView.setText("0");
          totalCountView.setText("0");
          onResume();

        } else {
          adapter.setLoading(true);
          pageToRequest = 1;
        }
        swipeRefresh.setRefreshing(false);
      }
    });
  }
}
