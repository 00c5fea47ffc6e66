/*
 * Hosts the model list for one category, with a toolbar search bar that opens
 * SearchModelByCategoryActivity. onCreate reads the category title, id and model count, which
 * CategoryFragment puts in the intent as strings, and stores them in the "KEY" shared preferences,
 * where the search activity reads the title back. Only after that does it build the toolbar, so
 * the search bar text can show the title.
 */
package com.belvanex.xyzapp.app.category;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.ToolbarActivity;

public class ModelListActivity extends ToolbarActivity {
    public int getViewMode() {
        return viewMode;
    }

    /**
     * Public and also read through getViewMode; it starts at 1, and nothing in this class changes
     * it.
     */
    public int viewMode = 1;

    private LinearLayout searchBar;

    private TextView searchText;

    private String categoryTitle = "";

    @Override
    protected void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("");

        searchBar = (LinearLayout) toolbar.findViewById(R.id.search_bar);
        searchText = (TextView) toolbar.findViewById(R.id.search_textview);

        // Needs categoryTitle already set, which is why onCreate calls initToolbar after reading
        // the intent; a missing extra leaves the title null, and String.format prints it as
        // "null".
        searchText.setText(String.format(getString(R.string.search_in), categoryTitle));

        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("", "search on ................................................... Category : " + categoryTitle);
                Intent intent = new Intent(getApplicationContext(), SearchModelByCategoryActivity.class);
                intent.putExtra("title", categoryTitle);
                startActivity(intent);
            }
        });

        toolbar.setNavigationIcon(R.drawable.btn_back);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_model_list);

        showFragment(new CategoryModelListFragment(), "2131427428", false);

        Intent intent = getIntent();
        categoryTitle = intent.getStringExtra("category_title");

        String categoryPos = intent.getStringExtra("category_position");
        String categoryModelCount = intent.getStringExtra("category_model_count");
        // Saved so SearchModelByCategoryActivity can read category_title from the same preferences
        // file; commit writes synchronously before the toolbar is built, and its boolean result is
        // not checked.
        SharedPreferences sharedPref = getSharedPreferences("KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("category_title", categoryTitle);
        editor.putString("category_position", categoryPos);
        editor.putString("category_model_count", categoryModelCount);
        editor.commit();

        initToolbar();

        showFragment(new CategoryModelListFragment(), "2131427428", false);

    }
}
