/*
 * Shows the contents of one folder in two tabs, one for documents and one for 3D files, with the
 * folder's title and a back button that dismisses it. The folder path and title come from the
 * fragment arguments "folder" and "title", which must be set before the view is built. setupTabs
 * passes the same path to a FileListFragment and a ModelFileListFragment and then binds the pager
 * to the tab bar.
 */
package com.belvanex.xyzapp.app.ftp;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.ThemedFragment;
import com.belvanex.xyzapp.app.modelDetail.TabPagerAdapter;

public class PrintableFileFragment extends ThemedFragment {
    private static String tag = "SelectPrintableFile";
    private String folder;
    private String title;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;

    private void setupTabs(View views) {
        tabLayout = (TabLayout) views.findViewById(R.id.modelTabLayout1);
        viewPager = (ViewPager) views.findViewById(R.id.modelInfoFragmentPager1);

        // Uses the child fragment manager because the tab pages are fragments nested inside this
        // one.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        pagerAdapter.addFragment(new FileListFragment().setFolderPath(folder), getString(R.string.ftp_document));
        pagerAdapter.addFragment(new ModelFileListFragment().setFolderPath(folder), getString(R.string.ftp_3d));

        viewPager.setAdapter(pagerAdapter);
        // Must come after setAdapter, so that the tab bar builds one tab for each page title.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_printable_file_list,
                container);
        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        folder = getArguments().getString("folder");
        title = getArguments().getString("title");
        ((TextView) rootView.findViewById(R.id.folder_title)).setText(title);

        setupTabs(rootView);
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
