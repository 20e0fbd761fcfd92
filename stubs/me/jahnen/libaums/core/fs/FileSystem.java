/* Stand-in for libaums' FileSystem: the USB drive stand-in's folder; its name is the volume label. */
package me.jahnen.libaums.core.fs;

import java.io.File;

public class FileSystem {

    private final File root;

    public FileSystem(File root) {
        this.root = root;
    }

    public String getVolumeLabel() {
        return root.getName();
    }

    public UsbFile getRootDirectory() {
        return new UsbFile(root);
    }
}
