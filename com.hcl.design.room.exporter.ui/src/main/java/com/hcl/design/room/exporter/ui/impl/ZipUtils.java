package com.hcl.design.room.exporter.ui.impl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A simple utility to create zip files
 */
public class ZipUtils {

    /**
     * Generates a ZIP file from the provided list of roots
     * 
     * @throws IOException
     */
    public static void makeZip(IProgressMonitor monitor, File zipFile, Collection<File> roots) throws IOException {
        ZipOutputStream zout = null;

        try {
            // First, open the ZIP file
            FileOutputStream fout = new FileOutputStream(zipFile);
            zout = new ZipOutputStream(new BufferedOutputStream(fout));
            // Compression level 5 of the 0 to 9 range.
            zout.setLevel(5);

            for (File file : roots) {
                // Abort if canceled
                if (monitor.isCanceled()) {
                    // On cancel the method returns early; finally still closes the stream, leaving
                    // a partial archive.
                    return;
                }

                // Ignore everything but directories
                if (!file.isDirectory()) {
                    continue;
                }

                // Process the subtree
                addDirectory(monitor, file, zout, file);

                // One unit per root here plus one per file in addDirectory, so the total work
                // should count both.
                monitor.worked(1);
            }
        } finally {
            // Close the ZIP file
            if (null != zout) {
                try {
                    zout.flush();
                } finally {
                    zout.close();
                }
            }
        }
    }

    /**
     * Recursive function to build the archive
     * 
     * @throws IOException
     */
    static void addDirectory(IProgressMonitor monitor, File root, ZipOutputStream zout, File dir) throws IOException {
        // listFiles returns null for an unreadable directory, which would throw here.
        for (File file : dir.listFiles()) {
            // Abort if canceled
            if (monitor.isCanceled()) {
                return;
            }

            // Recurse into sub-directories
            if (file.isDirectory()) {
                addDirectory(monitor, root, zout, file);
            } else {
                // Compute the relative path name
                String entryName = getEntryName(root, file);

                // Actually copy the file
                zout.putNextEntry(new ZipEntry(entryName));
                // Flushing before closeEntry pushes each file's bytes out as it finishes.
                Files.copy(file.toPath(), zout);
                zout.flush();
                monitor.worked(1);
                zout.closeEntry();
            }
        }
    }

    /**
     * Builds a slash-separated path starting with the root's own name; for root "out" and file
     * out/a/b.txt this gives "out/a/b.txt". The file must lie under root or the walk reaches a
     * null parent.
     */
    static String getEntryName(File root, File file) {
        if (root.equals(file)) {
            return file.getName();
        } else {
            return getEntryName(root, file.getParentFile()) + "/" + file.getName(); //$NON-NLS-1$
        }
    }
}
