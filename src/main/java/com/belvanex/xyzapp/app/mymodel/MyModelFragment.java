/*
 * Shows the signed-in member's profile header above three tabbed model lists, and sends the user
 * back to the login screen when the server rejects the session token. onCreateView fills the email
 * and nickname from SessionStore, uses the cached avatar bitmap when there is one, and otherwise
 * calls fetchUserProfile. A successful fetch goes on to updateProfile, and an access-denied result
 * goes on to handleTokenExpiry. The tabs are built only after checkNetwork() passes, either at
 * creation or from the retry button. The static MainActivity.tokenExpired flag is set by
 * handleTokenExpiry and cleared by onDestroy while the expiry dialog is still showing.
 */
package com.belvanex.xyzapp.app.mymodel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.NetworkErrorFragment;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.dialog.DialogFactory;
import com.belvanex.xyzapp.app.login.LoginActivity;
import com.belvanex.xyzapp.app.mymodel.adapter.ModelPagerAdapter;
import com.belvanex.xyzapp.control.CircularImageView;
import com.belvanex.xyzapp.util.SessionStore;
import com.belvanex.xyzapp.webapi.BaseApiClient;
import com.belvanex.xyzapp.webapi.MemberApi;
import com.belvanex.xyzapp.webapi.cache.BitmapCache;
import com.belvanex.xyzapp.webapi.response.ApiResponse;
import com.belvanex.xyzapp.webapi.member.MemberListResponse;

import java.util.ArrayList;
import java.util.List;

public class MyModelFragment extends NetworkErrorFragment {
    /**
     * The inflated layout that every view lookup searches, so it must be set in onCreateView
     * before setupTabs or the retry button runs.
     */
    private View rootView;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private AlertDialog logoutDialog;

    private TextView emailView;
    private TextView nicknameView;
    private CircularImageView avatarView;
    /**
     * Created on the first avatar download and reused after that; onDestroy stops it and sets it
     * to null, so a later updateProfile builds a new one.
     */
    private RequestQueue requestQueue;

    /**
     * Creates a fresh pager adapter with one list fragment per ListType, in the order collection,
     * history, upload. setupWithViewPager makes one tab per page, so getTabAt(0..2) exist only
     * once the adapter is set, and the icon indexes must follow the fragment order. The retry
     * button calls this again, which replaces the adapter each time.
     */
    private void setupTabs() {
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);

        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new MyModelListFragment().setListType(MyModelListFragment.ListType.COLLECTION));
        fragments.add(new MyModelListFragment().setListType(MyModelListFragment.ListType.HISTORY));
        fragments.add(new MyModelListFragment().setListType(MyModelListFragment.ListType.MY_UPLOAD));

        viewPager = (ViewPager) rootView.findViewById(R.id.modelListViewPager);
        ModelPagerAdapter pagerAdapter = new ModelPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setIcon(R.drawable.favorite_icon);
        tabLayout.getTabAt(1).setIcon(R.drawable.history_icon);
        tabLayout.getTabAt(2).setIcon(R.drawable.upload_icon);
    }

    /**
     * Asks MemberApi for the profile that belongs to the current access token. A success goes to
     * updateProfile and access-denied opens the expiry dialog; any other result changes nothing on
     * screen.
     */
    private void fetchUserProfile() {
        MemberApi memberApi = new MemberApi(getActivity());
        memberApi.findProfileByToken(SessionStore.getAccessToken(), new BaseApiClient.ResultCallback() {
            @Override
            public void onResult(ApiResponse R) {
                MemberListResponse listResponse = (MemberListResponse) R;

                if (listResponse.isSuccess()) {
                    updateProfile(listResponse);
                } else if (listResponse.isAccessDenied()) {
                    // The flag stops a second expiry dialog from opening while one is up.
                    // handleTokenExpiry sets it and onDestroy() clears it.
                    if (!MainActivity.tokenExpired)
                        handleTokenExpiry(true);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.navigation_my_model, container, false);

        initNetworkErrorView(rootView);

        emailView = (TextView) rootView.findViewById(R.id.email);
        nicknameView = (TextView) rootView.findViewById(R.id.nickNameTextView);
        avatarView = (CircularImageView) rootView.findViewById(R.id.head);

        // A cached bitmap skips the network fetch, so in that case the email and nickname come
        // only from SessionStore.
        if (SessionStore.getCachedBitmap() != null) {
            avatarView.setImageBitmap(SessionStore.getCachedBitmap());
        } else {
            fetchUserProfile();
        }

        emailView.setText(SessionStore.getEmail());
        if (SessionStore.getSessionInfo() != null) {
            nicknameView.setText(SessionStore.getSessionInfo().nickname);
        }

        // The retry button both builds the tabs and fetches the profile, because either one may
        // have been skipped while the network was down.
        View retryButton = rootView.findViewById(R.id.retryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkNetwork()) {
                    setupTabs();
                    fetchUserProfile();
                }
            }
        });

        if (checkNetwork()) {
            setupTabs();
        }

        return rootView;
    }

    //update member Info
    public void updateProfile(MemberListResponse respresult) {
        // The callback can run after getActivity() has become null. In that case the views and SessionStore
        // are left untouched.
        if (getActivity() == null)
            return;

        // Only the first entry of members is read, so the response must hold at least one member.
        // That member also replaces the session info in SessionStore.
        emailView.setText(respresult.members.get(0).email);
        nicknameView.setText(respresult.members.get(0).nickname);

        SessionStore.setSessionInfo(respresult.members.get(0));

        //update member avatar
        if (respresult.members.get(0).profileImageUrl != null
                && !"".equals(respresult.members.get(0).profileImageUrl)) {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(getActivity());
            }
            ImageLoader imageLoader = new ImageLoader(requestQueue, new BitmapCache());

            // avatar_icon_profile serves as both the placeholder and the error image.
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(avatarView,
                    R.drawable.avatar_icon_profile,
                    R.drawable.avatar_icon_profile);
            String imageURI = respresult.members.get(0).profileImageUrl;
            if (respresult.members.get(0).profileImageUrl.indexOf("http://") < 0
                    && respresult.members.get(0).profileImageUrl.indexOf("https://") < 0) {
                imageURI = "http://" + respresult.members.get(0).profileImageUrl;
            }
            imageLoader.get(imageURI, listener);
        }
    }

    /**
     * With manual true the user gets a confirm dialog whose OK button calls logout; with false,
     * logout runs at once. The flag is set only after the dialog is shown. A detached fragment
     * shows nothing and leaves the flag unchanged.
     */
    public void handleTokenExpiry(Boolean manual) {
        if (manual) {
            if (getActivity() == null) {
                return;
            }

            DialogFactory dialogFactory = new DialogFactory(getActivity());

            logoutDialog = dialogFactory.createConfirmDialog
                    (getString(R.string.message_server_token_expired),
                            getString(R.string.message_login_again),
                            getString(R.string.ok),
                            null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    logout();
                                }
                            });

            logoutDialog.show();
            MainActivity.tokenExpired = true;
        } else {
            logout();
        }
    }

    /**
     * The session is cleared before the login screen opens. The activity returned by getActivity() is then
     * finished.
     */
    protected void logout() {
        // getActivity() must be non-null here, because the session store, the intent and finish()
        // all use it.
        new SessionStore(getActivity()).clearSession();
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is reset only when the dialog is still on screen at destruction, so a later
        // screen can show its own expiry dialog.
        if (logoutDialog != null && logoutDialog.isShowing()) {
            MainActivity.tokenExpired = false;
            logoutDialog.dismiss();
        }
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }
}
