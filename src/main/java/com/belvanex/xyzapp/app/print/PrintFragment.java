/*
 * Lets the user pick a .stl, .3w or .3cp model from Drive, Dropbox or the in-app downloads list,
 * then opens it. Each row first records its view id in selectedViewId. It then either asks for
 * storage access with request code 124 or launches its picker directly, and
 * onRequestPermissionsResult reads selectedViewId to reopen the same source once access is
 * granted. Drive and Dropbox picks return to onActivityResult with code 1, which turns the Uri
 * into a local path, going through resolveFilePath when the Uri path shows no model extension.
 * Picked .3w and .3cp files go to SendFileToPrinterActivity and all others to
 * SliceAnd3DViewerActivity.
 */
package com.belvanex.xyzapp.app.print;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belvanex.dashboard.permissions.DocumentUriUtils;
import com.belvanex.xyzapp.app.MainActivity;
import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.XyzAnalyticsApplication;
import com.belvanex.xyzapp.app.dashboard.SendFileToPrinterActivity;
import com.belvanex.xyzapp.app.viewer3D.SliceAnd3DViewerActivity;
import com.belvanex.xyzapp.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * A {@link Fragment} subclass that lets the user pick a model file from Drive,
 * Dropbox or My Download.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface.
 */
public class PrintFragment extends Fragment {
    /**
     * Keys read back in onCreate(Bundle); arguments must be built with the same strings.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private View rootView;
    private LinearLayout linearDrive;
    private LinearLayout linearDropbox;
    private LinearLayout linearMyDownload;

    private OnFragmentInteractionListener listener;
    private final int myDownloadRequestCode=14;
    private String TAG="PrintFragment";

    /**
     * Set by onActivityResult from the picked Uri; its absolute path is what the next screen
     * receives as "Stl_File_AbsolutePath".
     */
    private File selectedFile;
    /**
     * Id of the row tapped last; it lasts across the permission dialog, so the permission callback
     * and the result handler both know which source was used.
     */
    private int selectedViewId;

    /**
     * Used to check that the app is installed and to search the store; the picker intents repeat
     * the same package as a literal, so the two must change together.
     */
    private String driveAppPackage = "com.google.android.apps.docs";
    private String dropboxAppPackage = "com.dropbox.android";


    /**
     * Turns a picked document Uri into a file path: external-storage documents are mapped straight
     * onto the filesystem, other providers' content is copied into a temp file. Returns "" when a
     * secondary volume can't be found, and null when the copy fails.
     */
    private String resolveFilePath(Context context, Uri uri){
        String path = "";
        if(DocumentUriUtils.isExternalStorageDocument(uri)){
            String documentId = DocumentsContract.getDocumentId(uri);
            // Document ids have the form volume:relative path, e.g. "primary:Download/part.stl"
            // splits into "primary" and "Download/part.stl", giving the external storage directory
            // plus "/Download/part.stl".
            String[] split = documentId.split(":");
            String type = split[0];
            if("primary".equalsIgnoreCase(type)){
                path =  Environment.getExternalStorageDirectory() + "/" + split[1];
            }else{

                if(Build.VERSION.SDK_INT >= 21){
                    final File[] files = context.getExternalMediaDirs();
                    // For a secondary volume the second media dir lies on that volume, and its
                    // path is cut just before "Android" to get the volume root, e.g.
                    // "/storage/1A2B-3C4D/Android/media/pkg" gives "/storage/1A2B-3C4D/" plus the
                    // relative path; with one media dir or none, path stays "".
                    if(files.length > 1) {
                        String realPath = files[1].getAbsolutePath();
                        path = realPath.substring(0, realPath.indexOf("Android")) + split[1];
                    }
                } else {
                    // Below API 21 the volume name from the id is used as the mount directory
                    // under /storage.
                    path = "/storage/" + type + "/" + split[1];
                }
            }
        }else{
            // Other providers: copy the content into a temp file; null if that fails.
            path = null;
            // try-with-resources closes the input stream on every exit, including when the copy
            // throws.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                File file = null;
                // The display name picks the temp file suffix. A name holding ".stl" gets ".stl",
                // because that check comes last. A name with none of the three leaves file null,
                // the stream constructor throws, and the method returns null.
                String filename = android.support.v4.provider.DocumentFile.fromSingleUri(context,uri).getName();
                if (filename.contains(".3w")) {
                    file = File.createTempFile("temp", ".3w");
                }
                if (filename.contains(".3cp")) {
                    file = File.createTempFile("temp", ".3cp");
                }
                if (filename.contains(".stl")) {
                    file = File.createTempFile("temp", ".stl");
                }
                // The temp file goes to the default temp directory, and its chosen suffix is what
                // lets the caller's extension check accept this path.
                try (FileOutputStream os = new FileOutputStream(file)) {
                    FileUtils.copy(in, os);
                }
                path = file.getAbsolutePath();
            }catch (Exception e){

            }
        }
        return path;
    }


    public PrintFragment() {
        // Required empty public constructor
    }

    /**
     * Inflates the layout and wires one click handler per source; handlers only start pickers or
     * permission requests, and their outcomes come back through onActivityResult and
     * onRequestPermissionsResult.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.fragment_print,container,false);
        linearDrive=(LinearLayout) rootView.findViewById(R.id.linear_drive);
        linearDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded before any permission request, so the grant callback can reopen this
                // same source.
                selectedViewId = v.getId();
                PackageManager packageManager=PrintFragment.this.getActivity().getPackageManager();
                // Null when Drive is not installed or has no launcher entry; the user is then sent
                // to a store search instead of the picker.
                Intent launchIntent=packageManager.getLaunchIntentForPackage(driveAppPackage);
                if(launchIntent!=null){
                    try {
                        // A request is made only when both storage permissions are denied; holding
                        // either one opens the picker directly.
                        if (android.support.v4.app.ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                                android.support.v4.app.ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                            // Code 124 is shared by all three rows; selectedViewId tells them
                            // apart in onRequestPermissionsResult.
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 124);
                        }else {
                            Intent intent;
                            intent = new Intent(Intent.ACTION_GET_CONTENT);
                            // The picker is scoped to one app's package. The result handler
                            // accepts the pick by ".stl", ".3w" or ".3cp" in the path, not by this MIME
                            // type.
                            intent.setType("application/zip");
                            intent.setPackage("com.google.android.apps.docs");
                            // Code 1 is the only request code onActivityResult acts on.
                            startActivityForResult(intent, 1);
                        }
                    }catch (Exception e){
                        // Any exception while starting the picker lands here, such as no activity
                        // in that package handling the intent, and is reported to the user as an
                        // old Drive version.
                        Log.e("Drive","out-of-date");
                        Toast.makeText(getActivity(),"Please update Drive installed on your device",Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse( "market://search?q=pname:" + driveAppPackage ) );
                    startActivity(intent);
                }
            }
        });
        linearDropbox=(LinearLayout) rootView.findViewById(R.id.linear_dropbox);
        linearDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedViewId = v.getId();
                PackageManager packageManager=PrintFragment.this.getActivity().getPackageManager();
                // Same flow as the Drive row, with the picker scoped to the Dropbox package.
                Intent launchIntent=packageManager.getLaunchIntentForPackage(dropboxAppPackage);
                if(launchIntent!=null){
                    if (android.support.v4.app.ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                            android.support.v4.app.ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 124);
                    }else {
                        Intent intent;
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("application/zip");
                        intent.setPackage("com.dropbox.android");
                        startActivityForResult(intent, 1);
                    }

                }else{
                    Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse( "market://search?q=pname:" + dropboxAppPackage ) );
                    startActivity(intent);
                }

            }
        });
        linearMyDownload=(LinearLayout) rootView.findViewById(R.id.linear_Mydownload);
        linearMyDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged on every tap, before the permission check; the Drive and Dropbox events
                // are logged only after a file has been opened.
                XyzAnalyticsApplication.logEvent("Open_my_download", new Bundle());
                selectedViewId = v.getId();
                if (android.support.v4.app.ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.app.ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 124);
                }else {
                    Intent downloadsIntent = new Intent(getContext(), MyDownloadActivity.class);
                    Bundle parentExtra = new Bundle();
                    parentExtra.putString("Parent", "MyDownload");
                    downloadsIntent.putExtras(parentExtra);
                    // Started through the MainActivity instance with code 14, so the result goes
                    // to that activity's onActivityResult, not through this fragment's code-1
                    // path.
                    MainActivity.instance.startActivityForResult(downloadsIntent, myDownloadRequestCode);
                }
            }
        });
        return rootView;
    }


    /**
     * Handles Drive and Dropbox picks. Canceled results are ignored, and any exception in the
     * body, such as a null Uri or a null resolved path, is caught and only has its stack trace
     * printed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK)
            return;

        if (requestCode == 1) {
            try
            {
                Uri selectedFilePath = data.getData();
                String filePath = "";
                String fileName = "";
                // When the Uri path already shows a model extension, it is used as the file path
                // as is and the name is its last segment; otherwise the Uri goes through
                // resolveFilePath.
                if(selectedFilePath.getPath().contains(".stl") ||
                        selectedFilePath.getPath().contains(".3w") || selectedFilePath.getPath().contains(".3cp")) {
                    selectedFile = new File(selectedFilePath.getPath());
                    filePath = selectedFilePath.getPath();
                    fileName = selectedFile.getName();
                }else {
                    String path = this.resolveFilePath(getContext(), selectedFilePath);
                    filePath = path;
                    // A null path throws here and lands in the catch; an empty path from an
                    // unresolved secondary volume fails the check and the method returns without
                    // opening anything.
                    if (path.contains(".stl") || path.contains(".3w") || path.contains(".3cp")) {
                        selectedFile=new File(path);
                        // The name comes from the provider, since a temp copy is named "temp" plus
                        // random digits.
                        fileName = android.support.v4.provider.DocumentFile.fromSingleUri(getContext(),selectedFilePath).getName();
                    } else {
                        return;
                    }
                }

                // ".3w" and ".3cp" go straight to the send-to-printer screen, which also gets the
                // display name. Everything else, ".stl" included, goes to the viewer.
                if (filePath.contains(".3w") || filePath.contains(".3cp")) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SendFileToPrinterActivity.class);
                    intent.putExtra("Stl_File_Name", fileName);
                    intent.putExtra("Stl_File_AbsolutePath", selectedFile.getAbsolutePath());
                    // Category and model ids are fixed at "0" for every file picked here.
                    intent.putExtra("Stl_File_CategoryID","0");
                    intent.putExtra("Stl_File_ModelID","0");
                    getActivity().startActivity(intent);
                }else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SliceAnd3DViewerActivity.class);
                    intent.putExtra("Stl_File_AbsolutePath", selectedFile.getAbsolutePath());
                    intent.putExtra("Stl_File_CategoryID","0");
                    intent.putExtra("Stl_File_ModelID","0");
                    getActivity().startActivity(intent);
                }

                // The event carries an empty bundle; only the event name changes with the source.
                Bundle fileType = new Bundle();
                String event_file;
                if(selectedViewId == R.id.linear_dropbox){
                    event_file = "Open_file_dropbox";
                } else {
                    if(selectedViewId == R.id.linear_drive){
                        event_file = "Open_file_drive";
                    }else{
                        // Results from any other selectedViewId open their screen but are not
                        // logged.
                        return;
                    }
                 }
                XyzAnalyticsApplication.logEvent(event_file, fileType);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reopens the source that asked for storage access. Only grantResults[0], the write permission
     * as ordered in the request, decides success; a denial shows the access-denied toast and
     * launches nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[],
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 124) {
            if ( grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED  ) {
                Toast.makeText( getActivity() , getResources().getText( R.string.message_access_denied ) , Toast.LENGTH_LONG).show();
            } else {
                try {
                    // selectedViewId was set by the tap that started the request, so the same
                    // source opens now without a second tap.
                    if(selectedViewId==R.id.linear_Mydownload){
                        Intent downloadsIntent = new Intent(getContext(), MyDownloadActivity.class);
                        Bundle parentExtra = new Bundle();
                        parentExtra.putString("Parent", "MyDownload");
                        downloadsIntent.putExtras(parentExtra);
                        MainActivity.instance.startActivityForResult(downloadsIntent, myDownloadRequestCode);
                    }else{
                        Intent intent;
                        if(selectedViewId==R.id.linear_dropbox){
                            intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("application/zip");
                            intent.setPackage("com.dropbox.android");
                            startActivityForResult(intent, 1);
                        }else if(selectedViewId==R.id.linear_drive){
                            intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("application/zip");
                            intent.setPackage("com.google.android.apps.docs");
                            startActivityForResult(intent, 1);
                        }else{
                            return;
                        }
                    }
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is checked here, so a host that lacks the interface fails at attach with a
        // RuntimeException naming the context.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity after detaching.
        listener = null;
    }

    /**
     * Must be implemented by activities that contain this fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
