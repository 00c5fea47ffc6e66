/*
 * Hosts the drawer-based main screen, swapping one of several screens into the container through
 * showFragment from the drawer menu, the drawer header or an intent extra. navItemId records the
 * selected menu id, survives recreation through the saved state, and stops a repeated selection
 * from replacing the screen. The drawer header shows the member profile, fetched with the stored
 * access token. An access-denied reply opens a dialog whose OK leads to logout, which clears the
 * session and goes to the login screen. onCreate must create networkStatus and run initToolbar
 * before selectNavItem, which needs searchBar.
 */
package com.belvanex.xyzapp.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.belvanex.xyzapp.app.category.CategoryFragment;
import com.belvanex.xyzapp.app.dashboard.DashboardNavigationFragment;
import com.belvanex.xyzapp.app.dialog.DialogFactory;
import com.belvanex.xyzapp.app.ftp.FolderNavigationFragment;
import com.belvanex.xyzapp.app.ftp.FtpSettingsDialog;
import com.belvanex.xyzapp.app.gallery.BannerFragment;
import com.belvanex.xyzapp.app.login.LoginActivity;
import com.belvanex.xyzapp.app.mymodel.MyModelFragment;
import com.belvanex.xyzapp.app.print.PrintFragment;
import com.belvanex.xyzapp.app.settings.SettingsFragment;
import com.belvanex.xyzapp.control.CircularImageView;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.BaseApiClient;
import com.belvanex.xyzapp.webapi.MemberApi;
import com.belvanex.xyzapp.webapi.NetworkStatus;
import com.belvanex.xyzapp.webapi.cache.BitmapCache;
import com.belvanex.xyzapp.webapi.response.ApiResponse;
import com.belvanex.xyzapp.webapi.member.MemberListResponse;

import me.grantland.widget.AutofitTextView;

public class MainActivity extends ToolbarActivity implements PrintFragment.OnFragmentInteractionListener {
    /**
     * Key under which navItemId is written in onSaveInstanceState and read back in onCreate.
     */
    private static String fragmentKey = "current_fragment";
    /**
     * Menu id of the screen now shown; zero until the first selectNavItem stores one.
     */
    private int navItemId;
    private CircularImageView profileImage;
    private TextView nameText;
    private TextView emailText;
    /**
     * Time of the last back press that showed the exit snackbar; starting at 0 makes the first
     * press always show it.
     */
    private long lastBackPressMillis = 0;
    private DrawerLayout drawerLayout;
    private LinearLayout searchBar;
    private RequestQueue requestQueue;

    /**
     * Written by selectNavItem and read by onCreateOptionsMenu, so the address action appears only
     * on the folder screen.
     */
    private Boolean showIpSetting;
    /**
     * Kept as a field so both the OK handler and onDestroy can dismiss the expired-token dialog.
     */
    private AlertDialog tokenDialog;
    private NetworkStatus networkStatus;
    public static MainActivity instance;
    /**
     * Static, so it outlives one activity object; it stops a second expired-token dialog from
     * stacking, and onCreate resets it for each new activity.
     */
    public static Boolean tokenExpired = false;

    /**
     * Maps a menu id to its analytics event, toolbar title, new screen and search bar visibility.
     * An id not in the switch leaves fragment null, which showFragment ignores, though navItemId
     * still takes the id.
     */
    private void selectNavItem(int id) {
        Fragment fragment = null;
        Bundle bundle = new Bundle();
        // Reset first, so only the folder case turns the address action on.
        showIpSetting = false;

        switch (id) {
            case R.id.nav_best_for_you:
                XyzAnalyticsApplication.logEvent("select_home", bundle);
                getSupportActionBar().setTitle("");
                fragment = new BannerFragment();
                searchBar.setVisibility(View.VISIBLE);
                break;
            case R.id.nav_print:
                XyzAnalyticsApplication.logEvent("select_print", bundle);
                getSupportActionBar().setTitle(R.string.title_print);
                fragment = new PrintFragment();
                searchBar.setVisibility(View.GONE);
                break;
            case R.id.my_models:
                XyzAnalyticsApplication.logEvent("select_profile", bundle);
                getSupportActionBar().setTitle("");
                fragment = new MyModelFragment();
                searchBar.setVisibility(View.GONE);
                break;
            case R.id.nav_folder:
                XyzAnalyticsApplication.logEvent("select_folder", bundle);
                getSupportActionBar().setTitle(R.string.title_ftp);
                fragment = new FolderNavigationFragment();
                showIpSetting = true;
                searchBar.setVisibility(View.GONE);
                break;
            case R.id.nav_dashboard:
                XyzAnalyticsApplication.logEvent("select_dashboard", bundle);
                getSupportActionBar().setTitle(R.string.title_dashboard);
                fragment = new DashboardNavigationFragment();
                searchBar.setVisibility(View.GONE);
                break;
            case R.id.nav_settings:
                XyzAnalyticsApplication.logEvent("select_settings", bundle);
                getSupportActionBar().setTitle(R.string.title_settings);
                fragment = new SettingsFragment();
                searchBar.setVisibility(View.GONE);
                break;
            case R.id.nav_category:
                XyzAnalyticsApplication.logEvent("select_category", bundle);
                getSupportActionBar().setTitle("");
                fragment = new CategoryFragment();
                searchBar.setVisibility(View.VISIBLE);
                break;
        }
        // A repeated id skips the replacement, so tapping the current item only refreshes the
        // title and menu. Example: selecting the print item twice builds the print screen once.
        if(navItemId != id) {
            showFragment(fragment, id+"",false);
            navItemId = id;
        }
        // Rebuilds the options menu so onCreateOptionsMenu reads the showIpSetting just set.
        invalidateOptionsMenu();
    }

    /**
     * Binds the header views, fills the email from SessionStore at once, and routes menu taps.
     */
    private void initDrawer() {
        final NavigationView navigationView = (NavigationView) findViewById(R.id.slice_drawer);
        profileImage = (CircularImageView) navigationView.getHeaderView(0).findViewById(R.id.profile_image);
        nameText = (AutofitTextView)navigationView.getHeaderView(0).findViewById(R.id.profile_Name);
        emailText = (AutofitTextView)navigationView.getHeaderView(0).findViewById(R.id.txtUserEmail);
        emailText.setText(SessionStore.getEmail());
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(final MenuItem menuItem) {
                        int id = menuItem.getItemId();
                        // The log out item changes no selection; logout runs only after the user
                        // confirms with yes.
                        if(id == R.id.nav_log_out) {
                            XyzAnalyticsApplication.logEvent("Log_out", new Bundle());
                            DialogFactory dialogFactory = new DialogFactory(MainActivity.this);
                            dialogFactory.createConfirmDialog(getString(R.string.log_out),
                                    getString(R.string.message_log_out),
                                    getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            logout();
                                        }
                                    }).show();
                        }
                        else {
                            menuItem.setChecked(true);
                            selectNavItem(id);
                        }
                        // The drawer closes in both branches, so it is already shut while the
                        // confirm dialog is up.
                        MainActivity.this.drawerLayout.closeDrawer(Gravity.START);
                        return true;
                    }
                }
        );
        // The header entry for my models goes through the same selectNavItem path as the menu
        // items.
        navigationView.getHeaderView(0).findViewById(R.id.my_models).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking then unchecking the first item clears any menu highlight in a
                // single-choice group, since this screen is opened from the header.
                navigationView.getMenu().getItem(0).setChecked(true);
                navigationView.getMenu().getItem(0).setChecked(false);
                selectNavItem(R.id.my_models);
                MainActivity.this.drawerLayout.closeDrawer(Gravity.START);
            }
        });
    }
    /**
     * true shows a dialog with only an OK button, whose handler logs out; false logs out at once
     * with no dialog.
     */
    public void handleTokenExpired(Boolean isAccessDenied){
        if(isAccessDenied) {
            DialogFactory dialogFactory = new DialogFactory(MainActivity.this);
            tokenDialog = dialogFactory.createConfirmDialog(getString(R.string.message_server_token_expired),
                    getString(R.string.message_login_again),
                    getString(R.string.ok), null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logout();
                            tokenDialog.dismiss();
                        }
                    });
            tokenDialog.show();
            tokenExpired = true;
        }else
            logout();
    }
    /**
     * Asks MemberApi for the profile behind the stored access token. On success it fills the
     * header from the first member, stores that member as session info, and loads the avatar
     * through Volley. On failure it logs the message and, if access was denied and no dialog is
     * shown yet, starts handleTokenExpired.
     */
    public void loadUserInfo() {
        MemberApi api = new MemberApi(getApplicationContext());
        api.findProfileByToken(SessionStore.getAccessToken(), new BaseApiClient.ResultCallback() {
            @Override
            public void onResult(ApiResponse response) {
                MemberListResponse listResponse = (MemberListResponse) response;
                if (listResponse.isSuccess()) {
                    // Relies on a successful reply holding at least one member.
                    nameText.setText(listResponse.members.get(0).nickname);
                    emailText.setText(listResponse.members.get(0).email);
                    SessionStore.setSessionInfo(listResponse.members.get(0));

                    if (listResponse.members.get(0).profileImageUrl != null && !"".equals(listResponse.members.get(0).profileImageUrl)) {
                        // The queue is made once and reused on later calls; onDestroy stops it.
                        if (requestQueue == null)
                            requestQueue = Volley.newRequestQueue(getApplicationContext());
                        ImageLoader imageLoader = new ImageLoader(requestQueue, new BitmapCache());
                        // The avatar placeholder shows while loading and again if the load fails.
                        ImageLoader.ImageListener listener = ImageLoader.getImageListener(profileImage, R.drawable.avatar_icon, R.drawable.avatar_icon);
                        // prepend the scheme when the avatar address has none
                        String path = (listResponse.members.get(0).profileImageUrl.indexOf("://") >= 0)? listResponse.members.get(0).profileImageUrl : "https://" + listResponse.members.get(0).profileImageUrl;

                        imageLoader.get(path, listener);
                    }
                } else {
                    // The tokenExpired check keeps overlapping profile calls from opening a dialog
                    // each.
                    if(listResponse.isAccessDenied() && !tokenExpired){
                        handleTokenExpired(true);
                    }
                    Log.e("TAG", listResponse.returnMessage);
                }
            }
        });
    }
    /**
     * Finishing after starting the login screen keeps back from returning to this signed-out
     * screen.
     */
    protected void logout() {
        SessionStore sessionStore = new SessionStore(this);
        sessionStore.clearSession();

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        searchBar = (LinearLayout) toolbar.findViewById(R.id.search_bar);
        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("", "search...................................................");
                openSearch();
            }
        });

        toolbar.setNavigationIcon(R.drawable.toolbar_navigation_btn);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(drawerLayout.isDrawerOpen(Gravity.START))
                    drawerLayout.closeDrawers();
                else
                    drawerLayout.openDrawer(Gravity.START);

                // Opening or closing the drawer retries the profile load when no session info is
                // stored and a network is up. networkStatus is set in onCreate before this
                // listener can fire.
                if(SessionStore.getSessionInfo() == null && networkStatus.isNetworkAvailable()) {
                    loadUserInfo();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first. Otherwise, when the back stack is empty, two presses within 2000 ms
        // exit and a slower press only shows the snackbar. Example: presses at 0 ms and 1500 ms
        // exit; presses at 0 ms and 2500 ms show the snackbar twice.
        if(drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
        else if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
            long millis = System.currentTimeMillis();
            if(millis - lastBackPressMillis > 2000) {
                View view = findViewById(R.id.drawer_layout);
                Snackbar.make(view, getString(R.string.exit_app), Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                lastBackPressMillis = millis;
            }
            else {
                Log.d("MainActivity", "exit application");
                finish();
            }
        }
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.instance = this;
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        networkStatus = new NetworkStatus(this);
        // The static flag may still be true from an earlier activity, so each new one starts
        // clear.
        tokenExpired = false;

        initToolbar();
        initDrawer();

        int id = R.id.nav_best_for_you;
        // navItemId gets the restored id too, so selectNavItem keeps the screen the fragment
        // manager restored and only resets title, search bar and menu.
        if(savedInstanceState != null)
            navItemId = id = savedInstanceState.getInt(fragmentKey);

        selectNavItem(id);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is always inflated; only on the folder screen is the address item shown, and
        // tapping it opens FtpSettingsDialog.
        getMenuInflater().inflate(R.menu.ip_setting_menu, menu);
        if(showIpSetting) {
            MenuItem item = menu.findItem(R.id.menu_ip_setting);
            item.setVisible(true);
            item.setActionView(R.layout.custom_text_ip_address);
            ((LinearLayout)item.getActionView()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FtpSettingsDialog settingDialog = new FtpSettingsDialog(MainActivity.this, R.style.Dialog);
                    settingDialog.show();
                }
            });
        }
        return true;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A still-showing expired-token dialog is dismissed along with the activity.
        if(tokenDialog!= null && tokenDialog.isShowing())
            tokenDialog.dismiss();
        if(requestQueue != null)
            requestQueue.stop();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent lets onResume see an open_dashboard_fragment extra sent to the
        // running activity.
        setIntent(intent);
    }
    @Override
    public void onResume() {
        super.onResume();
        // The profile is reloaded on resume only while the home or my-models screen is selected.
        if(navItemId == R.id.nav_best_for_you || navItemId == R.id.my_models ){
            loadUserInfo();
        }
        if (getIntent().getBooleanExtra("open_dashboard_fragment", false)) {
            selectNavItem(R.id.nav_dashboard);
            // The extra is removed so later resumes don't switch to the dashboard again.
            getIntent().removeExtra("open_dashboard_fragment");
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity reopens the same menu selection.
        outState.putInt(fragmentKey, navItemId);
    }

}
