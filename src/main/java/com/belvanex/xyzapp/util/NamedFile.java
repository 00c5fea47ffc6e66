package com.belvanex.xyzapp.util;

import java.io.File;

/**
 * A list entry that stands for a label rather than a file on disk, e.g. a section header in a
 * file list. getName() returns the label.
 */
public class NamedFile extends File {

    public NamedFile(String label) {
        super(label);
    }
}
