package com.lorvitec.cpit.util.io;

import com.lorvitec.cpit.logger.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;

/**
 * File helpers. Symbolic links are deleted as links, never followed.
 */
public class FileTools {

    /**
     * Deletes the file at path, or the content of the folder at path (the folder itself stays).
     * A missing path is only logged.
     * @param logger the logger of the caller
     * @param path a file or a folder
     * @param filter selects the files and folders to delete; null selects all
     * @param recursive true to descend into sub folders
     * @param deleteFiles true to delete the selected files
     * @param deleteDirs true to delete the selected sub folders (they must be empty by then)
     * @throws IOException if a deletion fails; the remaining files are not deleted
     */
    public static void delete(Logger logger, String path, FileFilter filter, boolean recursive, boolean deleteFiles, boolean deleteDirs) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            logger.warn("Nothing to delete, not found: " + path);
        } else if (isDirectory(file)) {
            deleteContent(logger, file, filter, recursive, deleteFiles, deleteDirs);
        } else if (deleteFiles && (filter == null || filter.accept(file))) {
            deleteOne(logger, file);
        }
    }

    /**
     * Deletes f; a folder is deleted with all its content. A missing file is only logged.
     * @throws IOException if a deletion fails
     */
    public static void delete(Logger logger, File f) throws IOException {
        if (!f.exists()) {
            logger.warn("Nothing to delete, not found: " + f.getPath());
            return;
        }
        if (isDirectory(f)) {
            deleteContent(logger, f, null, true, true, true);
        }
        deleteOne(logger, f);
    }

    private static void deleteContent(Logger logger, File dir, FileFilter filter, boolean recursive, boolean deleteFiles, boolean deleteDirs) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            throw new IOException("Cannot list folder " + dir.getPath());
        }
        for (File child : children) {
            boolean selected = filter == null || filter.accept(child);
            if (isDirectory(child)) {
                if (recursive) {
                    deleteContent(logger, child, filter, recursive, deleteFiles, deleteDirs);
                }
                if (deleteDirs && selected) {
                    deleteOne(logger, child);
                }
            } else if (deleteFiles && selected) {
                deleteOne(logger, child);
            }
        }
    }

    private static void deleteOne(Logger logger, File f) throws IOException {
        Files.delete(f.toPath());
        logger.debug("Deleted " + f.getPath());
    }

    private static boolean isDirectory(File f) {
        return Files.isDirectory(f.toPath(), LinkOption.NOFOLLOW_LINKS);
    }
}
