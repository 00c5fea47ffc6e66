/*
 * Lets the user search inside the category chosen in ModelListActivity and shows a list of past
 * keywords. onCreate reads the category title from the "KEY" shared preferences for the field's
 * hint, sets up the search field, then asks the API for the history; that callback stores the
 * response and fills the list. A keyboard search and a history tap both open
 * SearchModelByCategoryResultActivity with the keyword. Only a keyboard search also sends the
 * keyword to the API, and it reloads the history once that call succeeds.
 */
package com.belvanex.xyzapp.app.category;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.ToolbarActivity;
import com.belvanex.xyzapp.app.search.adapter.SearchHistoryAdapter;
import com.belvanex.xyzapp.util.AppRegistry;
import com.belvanex.xyzapp.webapi.BaseApiClient;
import com.belvanex.xyzapp.webapi.collection2.ModelApi;
import com.belvanex.xyzapp.webapi.response.ApiResponse;
import com.belvanex.xyzapp.webapi.title.Title;
import com.belvanex.xyzapp.webapi.title.TitleListResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SearchModelByCategoryActivity extends ToolbarActivity {

    private TextView cancelButton;

    private EditText searchInput;

    private ListView historyList;

    /**
     * Holds the history response; showSearchHistory builds the list from it and does nothing while
     * it is null.
     */
    private TitleListResponse searchHistory;

    private String categoryTitle = "";

    private void loadSearchHistory() {
        ModelApi modelApi = new ModelApi(this);

        modelApi.searchKeyword("", new BaseApiClient.ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                searchHistory = (TitleListResponse) response;
                // The held response is replaced before this check; on failure only a log line is
                // written, and the list keeps whatever adapter it already had.
                if (searchHistory.isSuccess()) {
                    AppRegistry.saveSearchHistory(searchHistory);
                    showSearchHistory();
                } else {
                    Log.d("", "No Search History");
                }
            }
        });

    }

    private void showSearchHistory() {
        if (searchHistory != null) {
            List<String> keywords = new ArrayList<>();
            for (Title title : searchHistory.titles) {
                keywords.add(title.getTitle());
            }

            if (getApplicationContext() == null)
                return;
            SearchHistoryAdapter adapter = new SearchHistoryAdapter(getApplicationContext(), keywords);
            historyList.setAdapter(adapter);

            // A history tap copies the keyword into the field and opens the results, but unlike
            // onSearch it does not send the keyword to addSearchKeyword.
            historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    String keyword = adapterView.getItemAtPosition(position).toString();
                    searchInput.setText(keyword);

                    Intent intent = new Intent(getApplicationContext(), SearchModelByCategoryResultActivity.class);
                    intent.putExtra("keyword", keyword);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("");

        searchInput = (EditText) toolbar.findViewById(R.id.search_textview);
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);

        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        // Uses categoryTitle, so onCreate has to read the preferences before calling this method.
        searchInput.setHint(String.format(getString(R.string.search_in), categoryTitle));

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d("", "search on ................................................... : " + actionId + " , " + searchInput.getText());
                // Only the search action is handled: an empty field consumes the action without
                // searching, and any other action returns false so it is left to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchInput.getText().length() == 0)
                        return true;
                    onSearch(v);
                    return true;
                }
                return false;
            }
        });

        // Focusing the field together with SOFT_INPUT_STATE_VISIBLE asks for the keyboard to be
        // shown as soon as the screen opens.
        searchInput.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_model);

        cancelButton = (TextView) findViewById(R.id.search_cancel);
        historyList = (ListView) findViewById(R.id.list_view);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Context ctx = getApplicationContext();
        SharedPreferences sharedPref = ctx.getSharedPreferences("KEY", Context.MODE_PRIVATE);

        // Written by ModelListActivity.onCreate; if nothing was stored, the default null is used
        // for the hint.
        categoryTitle = sharedPref.getString("category_title", null);

        initToolbar();
        loadSearchHistory();

    }

    public void onSearch(View view) {
        Intent intent = new Intent(this, SearchModelByCategoryResultActivity.class);

        String keyword = searchInput.getText().toString();

        // The results screen gets the keyword exactly as typed; the encoding below applies only to
        // the copy sent to addSearchKeyword.
        intent.putExtra("keyword", keyword);

        startActivity(intent);

        // Add search keyword to history
        // Load new history

        try {
            // Uses form encoding, so "red car" is sent as "red+car". UTF-8 is always available on
            // the platform; if the catch ever ran, the keyword would be sent unencoded.
            keyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ModelApi modelApi = new ModelApi(this);

        modelApi.addSearchKeyword(keyword, new BaseApiClient.ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                // A successful add starts a fresh history load, which replaces searchHistory and
                // then the list's adapter.
                if (response.isSuccess()) {
                    loadSearchHistory();
                }
            }
        });

    }

}
