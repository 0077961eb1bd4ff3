/*
 * Deletes the files under a directory tree and leaves out any file or subtree whose absolute path
 * is in a skip set. DirectoryWalker calls handleDirectory and handleFile as it descends, and these
 * fill a results list. start then deletes each collected file and reports whether all deletions
 * succeeded.
 */
package com.company.product.installer.services.player;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.FileUtils;

/**
 * Walks the directory tree (using commons io) and deletes the files found, skipping the given absolute paths.
 */
public class DeleteWithSkipDirWalker extends DirectoryWalker {
    /**
     * Matched against getAbsolutePath() as exact strings with no normalisation, so entries must
     * use the same absolute form the walker produces.
     */
    private Set<String> skipAbsPaths;

    public DeleteWithSkipDirWalker(Set<String> skipAbsPaths) {
        this.skipAbsPaths = skipAbsPaths;
    }

    @Override
    protected boolean handleDirectory(File directory, int depth, Collection results) throws IOException {
        // Returning false makes the walker skip this directory and everything below it, so one
        // entry protects a whole subtree.
        return !skipAbsPaths.contains(directory.getAbsolutePath());
    }

    @Override
    protected void handleFile(File file, int depth, Collection results) {
        if (skipAbsPaths.contains(file.getAbsolutePath())) {
            return;
        }
        results.add(file);
    }

    /**
     * Collects all the files first and deletes them afterwards. Only files are deleted, and
     * directories stay in place even when they end up empty. A failed delete clears the flag but
     * the loop keeps going, so the other files are still removed. An empty tree returns true.
     */
    public boolean start(File target) throws IOException {
        List<File> results = new ArrayList<>();
        walk(target, results);
        boolean wasDeleted = true;
        for (File f : results) {
            if (!FileUtils.deleteQuietly(f)) {
                wasDeleted = false;
            }
        }
        return wasDeleted;
    }
}
