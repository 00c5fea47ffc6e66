package com.belvanex.xyzapp.app.modelDetail.ModelInfoFragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvanex.xyzapp.app.R;

import java.io.Serializable;
import java.util.List;

/**
 * Lists a model's files in a vertical RecyclerView. The adapter must be passed through setAdapter
 * before the view is created, unless the fragment is restored from its saved state.
 */
public class ModelFileListFragment extends android.support.v4.app.Fragment {


    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_model_info_model, container, false);
        RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.stlFiles);
        // On restore, a new adapter is built from the saved list and member id. It uses the
        // constructor without a file-missing listener.
        if(savedInstanceState != null){
            printFiles = (List<PrintFileItem>) savedInstanceState.getSerializable("mSavePrintFile");
            // The member id was stored with putSerializable, so it is read back the same way and
            // cast to String.
            memberId = (String) savedInstanceState.getSerializable("newMemberId");
            adapter = new PrintFileAdapter(getContext(), memberId, printFiles);

            rv.setAdapter(adapter);
            LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            rv.setLayoutManager(llm);
        } else {
            rv.setAdapter(adapter);
            LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            rv.setLayoutManager(llm);
        }
        // The view cache is sized to the current item count, so bound rows keep their views
        // instead of being rebound. A restored fragment has its adapter only from the branch above.
        rv.setItemViewCacheSize(adapter.getItemCount());
        return rootView;
    }

    private List<PrintFileItem> printFiles;
    private String memberId;
    private PrintFileAdapter adapter;
    public ModelFileListFragment setAdapter(PrintFileAdapter adapter){
        this.adapter = adapter;

        return this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast needs the adapter's list implementation to be Serializable, for example
        // ArrayList. Otherwise it throws ClassCastException.
        outState.putSerializable("mSavePrintFile", (Serializable)adapter.printFiles);
        outState.putSerializable("newMemberId", adapter.memberId);

    }
}
