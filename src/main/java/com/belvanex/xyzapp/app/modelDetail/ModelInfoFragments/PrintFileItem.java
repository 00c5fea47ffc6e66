/*
 * Flattens four kinds of web API file records into one Serializable row type that PrintFileAdapter
 * shows and that the list fragment saves into its instance state. Each constructor copies the file
 * name, size string and thumbnail name, and sets printable from the file kind. For STL, .3cp and
 * colour model files the display name falls back to the file name when the show name is null or
 * empty.
 */
package com.belvanex.xyzapp.app.modelDetail.ModelInfoFragments;

import android.graphics.Bitmap;

import com.belvanex.xyzapp.webapi.model.ColourModelFile;
import com.belvanex.xyzapp.webapi.model.Dot3cpFile;
import com.belvanex.xyzapp.webapi.model.Dot3wFile;
import com.belvanex.xyzapp.webapi.model.Stl;

import java.io.Serializable;

public class PrintFileItem implements Serializable {
    public String fileName;
    /**
     * Size as text from the API; matchesSize reads the digit count after its last dot to pick the
     * unit.
     */
    public String sizeMb;
    public String displayName;
    public String thumbnailName;
    public Bitmap thumbnail;
    public boolean printable;
    /**
     * Set only from colour model files and used to build the web viewer address.
     */
    public String downloadUrl;
    /**
     * Set only for .3w files, where it is the name used to find or download the file in the cache.
     */
    public String downloadName;
    public String note;
    public int categoryId;
    public String modelId;


    public PrintFileItem(Stl stl, int categoryId, String modelId) {
        this.fileName = stl.stlFilename;
        this.sizeMb = stl.fileSize;
        this.displayName = stl.stlShowName;
        this.thumbnailName = stl.thumbnailFilename;
        // STL rows are never printable; they open the 3D viewer instead.
        this.printable = false;
        this.downloadName = null;
        this.note = null;
        this.categoryId = categoryId;
        this.modelId = modelId;
        if(stl.stlShowName == null || (stl.stlShowName != null && stl.stlShowName.compareTo("") == 0))
            this.displayName = stl.stlFilename;
    }

    public PrintFileItem(Dot3cpFile dot3cpFile, int categoryId, String modelId) {
        this.fileName = dot3cpFile.dot3cpFilename;
        this.sizeMb = dot3cpFile.fileSize;
        this.displayName = dot3cpFile.dot3cpShowName;
        this.thumbnailName = dot3cpFile.thumbnailFilename;
        this.printable = true;
        this.downloadName = null;
        this.note = null;
        this.categoryId = categoryId;
        this.modelId = modelId;
        if(dot3cpFile.dot3cpShowName == null || (dot3cpFile.dot3cpShowName != null && dot3cpFile.dot3cpShowName.compareTo("") == 0))
            this.displayName = dot3cpFile.dot3cpFilename;
    }

    /**
     * Here fileName takes the show name and downloadName the real file name. Category id stays 0
     * and model id null, and printable comes from the flag passed in.
     */
    public PrintFileItem(Dot3wFile dot3wFile, boolean isThumbnailAvailable) {
        this.fileName = dot3wFile.dot3wShowName;
        this.sizeMb = dot3wFile.fileSize;
        this.displayName = dot3wFile.dot3wShowName;
        this.thumbnailName = dot3wFile.thumbnailFilename;
        this.printable = isThumbnailAvailable;
        this.downloadName = dot3wFile.dot3wFilename;
        this.note = dot3wFile.fileHeader;

    }

    public PrintFileItem(ColourModelFile cmFile, int categoryId, String modelId) {
        this.fileName = cmFile.fileName;
        this.sizeMb = cmFile.fileSize;
        this.displayName = cmFile.showName;
        this.downloadUrl = cmFile.objUrl;
        // Colour model files have no thumbnail name, so their rows show the placeholder image.
        this.thumbnailName = null;
        this.printable = true;
        this.downloadName = null;
        this.note = null;
        this.categoryId = categoryId;
        this.modelId = modelId;
        if(cmFile.showName == null || (cmFile.showName != null && cmFile.showName.compareTo("") == 0))
            this.displayName = cmFile.fileName;
    }
}
