/*
 * Shows a model's HTML description, its length, width and height in the millimeter unit, and the
 * settings of its first print configuration, in the text views of one inflated layout. On a first
 * creation the values come from the Model passed through setModelInfo, which must be set before
 * the view is built. Each shown value is also kept as a string field, so onSaveInstanceState can
 * write those strings and a recreated fragment can redraw the same text from the Bundle without
 * the Model.
 */
package com.belvanex.xyzapp.app.modelDetail.ModelInfoFragments;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.webapi.model.Model;
import com.belvanex.xyzapp.webapi.model.ModelConfig;

import java.util.List;

public class ModelInfoDetailFragment extends android.support.v4.app.Fragment {

    /**
     * These string fields hold the text as it was worked out for display, and they are the only
     * state written to and read back from the saved Bundle.
     */
    String description;
    String modelLength;
    String modelWidth;
    String modelHeight;
    String shells;
    String density;
    String resolution;
    String speed;
    String supports;
    String raft;
    String printTime;


    private View rootView;

    /**
     * Not saved with the instance state; after recreation only the string fields are available.
     */
    private Model modelInfo;
    private List<ModelConfig> printParams;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_model_info_detail, container, false);

        // The fresh path needs both no saved state and a model; with saved state the strings are
        // read back instead, even if a model is set.
        if(savedInstanceState == null && modelInfo != null){
            // An empty description is replaced by the placeholder resource text, and that replaced
            // text is what gets saved; the isEmpty call needs a non-null description.
            description = modelInfo.description.isEmpty() ? getString(R.string.no_description_model) : modelInfo.description;
            // On API 24 and up the overload with flags is used in compact mode; older versions
            // only have the single-argument form.
            if (Build.VERSION.SDK_INT >= 24)  {
                ((TextView) rootView.findViewById(R.id.descriptionValue)).setText(Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT));
            }
            else  {
                ((TextView) rootView.findViewById(R.id.descriptionValue)).setText(Html.fromHtml(description));
            }

            // The raw dimension strings are stored without the unit; the unit is added only when
            // shown, so "120" is shown as "120 " followed by the millimeter string.
            modelLength = modelInfo.modelLength;
            modelWidth = modelInfo.modelWidth;
            modelHeight = modelInfo.modelHeight;

            // A missing dimension shows just the unit string, while the field stays null and is
            // saved as null.
            if (modelLength != null)
                ((TextView) rootView.findViewById(R.id.modelLengthValue)).setText(modelLength + " " + getResources().getString(R.string.millimeter));
            else
                ((TextView) rootView.findViewById(R.id.modelLengthValue)).setText(getResources().getString(R.string.millimeter));
            if (modelWidth != null)
                ((TextView) rootView.findViewById(R.id.modelWidthValue)).setText(modelWidth + " " + getResources().getString(R.string.millimeter));
            else
                ((TextView) rootView.findViewById(R.id.modelWidthValue)).setText(getResources().getString(R.string.millimeter));
            if (modelHeight != null)
                ((TextView) rootView.findViewById(R.id.modelHeightValue)).setText(modelHeight + " " + getResources().getString(R.string.millimeter));
            else
                ((TextView) rootView.findViewById(R.id.modelHeightValue)).setText(getResources().getString(R.string.millimeter));

            // Replaces any list given earlier through setPrintParams with the model's own
            // configurations.
            setPrintParams(modelInfo.modelConfigs);

            // Only the first configuration is shown; with a null or empty list those views keep
            // their layout text and the matching fields stay null.
            if(printParams!=null && printParams.size()>0){
                ModelConfig printParam = printParams.get(0);

                shells = printParam.shell;
                density = printParam.density;
                speed = printParam.speed;
                supports = printParam.support;
                raft = printParam.raft;

                ((TextView) rootView.findViewById(R.id.modelShellValue)).setText(printParam.shell);
                ((TextView) rootView.findViewById(R.id.modelDensityValue)).setText(printParam.density);

                // Unlike the dimensions, resolution is stored with the unit already appended, so
                // the restore path can show it unchanged.
                if(printParam.layerHeight == null) {
                    resolution = getString(R.string.millimeter);
                    ((TextView) rootView.findViewById(R.id.modelResolutionValue)).setText(getResources().getString(R.string.millimeter));
                }
                else {
                    resolution = printParam.layerHeight + " " + getResources().getString(R.string.millimeter);
                    ((TextView) rootView.findViewById(R.id.modelResolutionValue)).setText(printParam.layerHeight + " " + getResources().getString(R.string.millimeter));
                }

                ((TextView) rootView.findViewById(R.id.modelSpeedValue)).setText(printParam.speed);
                ((TextView) rootView.findViewById(R.id.modelSupportValue)).setText(printParam.support);
                ((TextView) rootView.findViewById(R.id.modelRaftValue)).setText(printParam.raft);

                // A cost time of "0:0:0" is handled like a missing one and shows the no-suggestion
                // text, which is also what gets saved.
                if(printParam.costTime != null && !printParam.costTime.equals("0:0:0"))
                {
                    printTime = printParam.costTime;
                    ((TextView) rootView.findViewById(R.id.modelPrintTimeValue)).setText(printParam.costTime);
                }
                else
                {
                    printTime = getString(R.string.no_suggestion);
                    ((TextView) rootView.findViewById(R.id.modelPrintTimeValue)).setText(getString(R.string.no_suggestion));
                }
            }

        }
        else {
            // Keys here must match the ones written in onSaveInstanceState. A missing key reads back as
            // null.
            description = savedInstanceState.getString("mModelDescription");
            // Dimensions come back without the unit and get it added again below, matching how the
            // fresh path shows them.
            modelLength = savedInstanceState.getString("mModelLength");
            modelWidth = savedInstanceState.getString("mModelWidth");
            modelHeight = savedInstanceState.getString("mModelHeight");
            shells = savedInstanceState.getString("mModelShells");
            density = savedInstanceState.getString("mModelDensity");
            resolution = savedInstanceState.getString("mModelResolution");
            speed = savedInstanceState.getString("mModelSpeed");
            supports = savedInstanceState.getString("mModelSupports");
            raft = savedInstanceState.getString("mModelRaft");
            printTime = savedInstanceState.getString("mModelPrintTime");

            // The description read back is the text after any placeholder substitution, so it is
            // parsed as HTML again in the same way.
            if (Build.VERSION.SDK_INT >= 24)
                ((TextView) rootView.findViewById(R.id.descriptionValue)).setText(Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT));
            else
                ((TextView) rootView.findViewById(R.id.descriptionValue)).setText(Html.fromHtml(description));
            ((TextView) rootView.findViewById(R.id.modelLengthValue)).setText((modelLength != null ? modelLength + " " : "") + getResources().getString(R.string.millimeter));
            ((TextView) rootView.findViewById(R.id.modelWidthValue)).setText((modelWidth != null ? modelWidth + " " : "") + getResources().getString(R.string.millimeter));
            ((TextView) rootView.findViewById(R.id.modelHeightValue)).setText((modelHeight != null ? modelHeight + " " : "") + getResources().getString(R.string.millimeter));
            ((TextView) rootView.findViewById(R.id.modelShellValue)).setText(shells);
            ((TextView) rootView.findViewById(R.id.modelDensityValue)).setText(density);

            if(resolution != null)
                ((TextView) rootView.findViewById(R.id.modelResolutionValue)).setText(resolution);
            else
                ((TextView) rootView.findViewById(R.id.modelDensityValue)).setText(resolution);

            ((TextView) rootView.findViewById(R.id.modelSpeedValue)).setText(speed);
            ((TextView) rootView.findViewById(R.id.modelSupportValue)).setText(supports);
            ((TextView) rootView.findViewById(R.id.modelRaftValue)).setText(raft);

            ((TextView) rootView.findViewById(R.id.modelPrintTimeValue)).setText(printTime);
        }

        return rootView;
    }

    /**
     * Returns this so it can be chained after construction; it has to run before onCreateView for
     * the fresh path to fill any views.
     */
    public ModelInfoDetailFragment setModelInfo(Model modelInfo){
        this.modelInfo = modelInfo;
        return this;
    }

    /**
     * Also called from onCreateView with the model's configurations, so a value set from outside
     * lasts only until the view is created.
     */
    public ModelInfoDetailFragment setPrintParams(List<ModelConfig> printParams){
        this.printParams = printParams;
        return this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The superclass state is written first, then the display strings under the keys the
        // restore branch reads.
        super.onSaveInstanceState(outState);

        // If the fresh branch never ran, these fields are still null and are saved as null.
        outState.putString("mModelDescription", description);
        outState.putString("mModelLength", modelLength);
        outState.putString("mModelWidth", modelWidth);
        outState.putString("mModelHeight", modelHeight);
        outState.putString("mModelShells", shells);
        outState.putString("mModelDensity", density);
        outState.putString("mModelResolution", resolution);
        outState.putString("mModelSpeed", speed);
        outState.putString("mModelSupports", supports);
        outState.putString("mModelRaft", raft);
        outState.putString("mModelPrintTime", printTime);
    }
}
