/*
 * Search screen: shows a list of past search keywords, lets the user type a new one, and opens
 * SearchModelResultActivity with the chosen text. onCreate wires the views, initToolbar sets up
 * the search field in the toolbar, and loadSearchHistory fetches the list through ModelApi; its
 * callback stores the response in searchHistory and hands it to showSearchHistory. A typed keyword
 * goes through onSearch, which opens the results, saves the keyword in the default
 * SharedPreferences, sends it to the server with addSearchKeyword and, when that succeeds, reloads
 * the history so the new entry appears.
 */
package com.belvanex.xyzapp.app.search;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.Toast;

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

public class SearchModelActivity extends ToolbarActivity {
    private ListView resultListView;
    private EditText searchEditText;
    private TextView searchCancelView;
    /**
     * Seeded from AppRegistry in onCreate and replaced by every loadSearchHistory answer; each
     * Title in it becomes one row.
     */
    private TitleListResponse searchHistory;

    /**
     * Does nothing while searchHistory is null. Each call builds a fresh adapter and click
     * listener from the current response.
     */
    private void showSearchHistory(){
        if(searchHistory != null){
            List<String> data = new ArrayList<>();
            for (Title title: searchHistory.titles){
                data.add(title.getTitle());
            }
            if(getApplicationContext() == null){
                return;
            }
            SearchHistoryAdapter adapter = new SearchHistoryAdapter(getApplicationContext(), data);
            this.resultListView.setAdapter(adapter);
            this.resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping a row copies its text into the search field and opens the results
                    // directly; unlike onSearch, it neither saves the keyword in preferences nor
                    // sends it to the server.
                    String data = parent.getItemAtPosition(position).toString();
                    searchEditText.setText(data);
                    Intent intent = new Intent(getApplicationContext(), SearchModelResultActivity.class);
                    intent.putExtra("keyword", data);
                    startActivity(intent);
                }
            });
        }
    }

    private void loadSearchHistory(){
        ModelApi api = new ModelApi(this);
        api.searchKeyword(
                "",
                new BaseApiClient.ResultCallback() {
                    @Override
                    public void onResult(ApiResponse apiResponse) {
                        // The response must be a TitleListResponse, or this cast throws
                        // ClassCastException. The field is replaced even when the call fails,
                        // while the list keeps its previous adapter.
                        searchHistory = (TitleListResponse) apiResponse;
                        if(searchHistory.isSuccess()){
                            // A successful response is stored in AppRegistry, which onCreate reads
                            // back the next time the screen opens.
                            AppRegistry.setAccountApi(searchHistory);
                            showSearchHistory();
                        }else {
                            Toast.makeText(getApplicationContext(),"No Search History",Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
    }

    /**
     * Needs setContentView to have run first, because the toolbar is looked up in the inflated
     * layout. It replaces the searchEditText found in onCreate with the field inside the toolbar
     * and shows the soft keyboard on it.
     */
    @Override
    protected void initToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        searchEditText = toolbar.findViewById(R.id.search_textview);
        searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d("", "search on ................................................... : " + actionId + " , " + searchEditText.getText());
                // The search key is always consumed, but an empty field starts no search; other
                // editor actions return false so their default handling still runs.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    if(searchEditText.getText().length() != 0){
                        onSearch(v);
                        return true;
                    }
                    return true;
                }
                return false;
            }
        });
        searchEditText.requestFocus();
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_model);
        searchEditText = (EditText) findViewById(R.id.search_textview);
        searchCancelView = (TextView) findViewById(R.id.search_cancel);
        resultListView = findViewById(R.id.list_view);
        searchHistory = AppRegistry.getAccountApi();
        searchCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Order matters: initToolbar needs the inflated layout, and the history callback uses
        // resultListView, which is assigned above.
        initToolbar();
        loadSearchHistory();
    }

    public void onSearch(View view){
        Intent intent = new Intent(this, SearchModelResultActivity.class);
        String keyword = searchEditText.getText().toString();
        intent.putExtra("keyword", keyword);
        startActivity(intent);
        // Each search overwrites the same preference key, so only the most recent keyword is kept.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("keyword", keyword);
        editor.apply();
        try {
            // Only the server call gets the encoded form; the results screen and preferences get
            // the raw text. For example "red car" becomes "red+car".
            keyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ModelApi api = new ModelApi(this);
        api.addSearchKeyword(
                keyword,
                new BaseApiClient.ResultCallback() {
                    @Override
                    public void onResult(ApiResponse apiResponse) {
                        if(apiResponse.isSuccess()) {
                            // Reloading after a successful add puts the new keyword into the
                            // history list.
                            loadSearchHistory();
                        }
                    }
                }
        );
    }

}
