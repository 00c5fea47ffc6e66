/*
 * Hosts the maintenance screen and controls when the user may navigate back. setBackAllowed
 * disables the list fragment's buttons, makes onKeyDown swallow the hardware back key, and,
 * through the handler, hides or restores the toolbar's back icon. In landscape, back from either
 * the toolbar or the key finishes the activity instead of stepping back one fragment.
 */
package com.belvanex.dashboard;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.belvanex.dashboard.fragment.maintenance.MaintainContainerLandscape;
import com.belvanex.dashboard.fragment.maintenance.MaintainListFragment;

public class MaintenanceActivity extends AppCompatActivity {
    private boolean backAllowed = true;

    private Toolbar toolbar;
    private MaintainListFragment listFragment;
    private MaintainContainerLandscape containerFragment;

    /**
     * Message 1 restores the toolbar back icon and message 2 removes it; other codes are ignored.
     * The handler is created with the activity on its thread, so handleMessage runs there even if
     * setBackAllowed is called from another thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    toolbar.setNavigationIcon(AppResources.Drawables.toolbar_back_btn);
                    break;
                case 2:
                    toolbar.setNavigationIcon(null);
                    break;
            }
        }
    };

    public void setBackAllowed(boolean isBackAllowed) {
        backAllowed = isBackAllowed;

        // listFragment stays null when the lookup in onCreate failed, so the buttons are toggled
        // only when the fragment was found.
        if (listFragment != null)
            listFragment.setButtonsEnabled(isBackAllowed);

        // The icon change is posted to the handler rather than applied here; true maps to 1 (icon
        // shown) and false to 2 (icon removed).
        Message message = new Message();
        message.what = (isBackAllowed) ? 1 : 2;
        handler.sendMessage(message);
    }

    protected void initToolbar() {
        toolbar = findViewById(AppResources.Ids.toolBar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(getString(AppResources.Strings.title_maintenance));
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(AppResources.Drawables.toolbar_back_btn);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In landscape the toolbar arrow closes the whole activity; in portrait it goes
                // through onBackPressed, which resets the title and steps back one entry.
                if (MaintenanceActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    MaintenanceActivity.this.finish();
                else
                    onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        toolbar.setTitle(getString(AppResources.Strings.title_maintenance));

        super.onBackPressed();

        // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE; with a null name it pops every
        // back-stack entry, so nothing stays on the stack in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            getSupportFragmentManager().popBackStack(null, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layouts.activity_maintance);
        initToolbar();

        // Any failure here, such as a missing container fragment or one of another type, is only
        // printed and leaves listFragment null.
        try {
            containerFragment = (MaintainContainerLandscape) getSupportFragmentManager().findFragmentById(AppResources.Ids.fragment_maintain_container_landscape);
            listFragment = (MaintainListFragment) containerFragment.getChildFragmentManager().findFragmentById(AppResources.Ids.fragment_maintain_list_landscape);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While back is disallowed the key is consumed and the activity stays; otherwise landscape
        // finishes at once, and portrait falls through to the framework's default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && backAllowed == false) {
            Log.i("MaintenanceActivity", "Now can not BACK, because maintenance is running!!!");
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
