/*
 * Pairs a local file or folder with an integer mark that a sync sets to show it still exists on
 * the server, so unmarked entries can be picked out for deletion.
 */
package com.belvanex.xyzapp.service;

import java.io.File;

public class FileEntry {
    private int state = 0;
    private File file;

    public FileEntry(File file) {
        this.file = file;
    }
    
    public void setState(int state) {
        this.state = state;
    }
    
    // Entries never marked during a sync (state 0) are deleted
    public boolean isRemovable() {
        return (this.state == 0 ? true : false);
    }
    
    public File getFile() {
        return this.file;
    }
}
