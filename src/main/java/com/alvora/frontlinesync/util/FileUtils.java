/*
 * File helpers for the app's folder on external storage. copyInternalResourceFileToSdcard copies a
 * file from the app's internal files directory into that folder through copyFile. copyFolder
 * recursively copies a whole directory tree and reports success as a Boolean instead of throwing.
 */
package com.alvora.frontlinesync.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.log4j.Logger;

public class FileUtils {

    private static final Logger log = Logger.getLogger(FileUtils.class);

    /**
     * Name of the single directory created directly under the external storage root. All paths
     * built here put files inside it.
     */
    public static final String FRONTLINE_SYNC_SDCARD_DIRECTORY_NAME = "FrontlineSync";
    public static final String FRONTLINE_SYNC_LOG_FILE_NAME = "frontlinesync.log";
    /**
     * service class should call this method out of the main thread to avoid exceptions during IO exceptions and other heavy operations.
     */
    public static void copyInternalResourceFileToSdcard (String internalResourceFileToCopy, Context context) throws IOException {
        // The name is resolved relative to getFilesDir, so it may contain subfolders, but only the
        // top-level external folder is created below.
        File from = new File(context.getFilesDir()+File.separator +internalResourceFileToCopy);
        if (!from.exists()) {
            throw new FileNotFoundException("could not find resource file: "+from.getAbsolutePath());
        }
        String sdFilePath = Environment.getExternalStorageDirectory() + File.separator + FRONTLINE_SYNC_SDCARD_DIRECTORY_NAME;
        File sdFileDirectory = new File(sdFilePath);
        if (!sdFileDirectory.exists() || !sdFileDirectory.isDirectory()) {
            // mkdir creates one level only and its result is ignored. If the folder can't be made,
            // the failure surfaces later when the destination file is created or opened.
            sdFileDirectory.mkdir();
        }
        File destinationFile = getFileFromFrontlineSdDirectory (internalResourceFileToCopy);
        if (!destinationFile.exists()) {
            destinationFile.createNewFile();
        }
        copyFile(from, destinationFile);
    }


    /**
     * Overwrites the destination: FileOutputStream truncates an existing file before the whole
     * source is transferred from offset 0.
     */
    public static void copyFile(File from, File to) throws IOException {
        FileChannel src  = new FileInputStream(from).getChannel();
        FileChannel dst = null;
        try {
            //android automatically creates the file if not found
            dst = new FileOutputStream(to).getChannel();
            src.transferTo(0, src.size(), dst);
        } finally {
            // Both channels are closed even if the transfer throws. If opening the output stream
            // fails, dst stays null and only src is closed.
            if (src != null) {
                src.close();
            }
            if (dst != null) {
                dst.close();
            }
        }


    }

    public static File getFileFromFrontlineSdDirectory (String fileName) {
        return new File(Environment.getExternalStorageDirectory() + File.separator + FRONTLINE_SYNC_SDCARD_DIRECTORY_NAME + File.separator + fileName);
    }


    /**
     * Returns false when the source doesn't exist or an IOException occurs during the copy, and
     * true otherwise. A failure partway through can leave some files already copied.
     */
    public static Boolean copyFolder(String sourcePath, String destinationPath) {
        Boolean hasCopiedSuccessfully = false;
        log.info("Copying " + sourcePath + " to "+ destinationPath);
        File sourceFile = new File(sourcePath);
        File destinationFile = new File(destinationPath);
        if(!sourceFile.exists()) {
            log.info("source directory " + sourcePath + " does not exist");
            return hasCopiedSuccessfully;
        }
        if (!destinationFile.exists()){
            log.info("creating directory "+  destinationPath);
            // Creates only the last path element. A destination whose parent is missing is left
            // uncreated, and the recursive copy then fails with an IOException.
            destinationFile.mkdir();
        }
        try {
            doCopyFolder(sourceFile, destinationFile);
        } catch(IOException io) {
            io.printStackTrace();
            log.error(io);
            return hasCopiedSuccessfully;
        }
        hasCopiedSuccessfully = true;
        return hasCopiedSuccessfully;
    }

    /**
     * Directories are recreated and walked entry by entry. Plain files are copied byte for byte
     * with each channel closed by try-with-resources. Example: copying dir/a.txt and dir/sub/b.txt
     * creates dest/sub and writes dest/a.txt and dest/sub/b.txt.
     */
    static void doCopyFolder( File sourceFile, File destinationFile)  throws IOException {
        if (sourceFile.isDirectory()) {
            log.info("Entering directory to copy "+ sourceFile);
            destinationFile.mkdir();
            String files[] = sourceFile.list();
            for (int i = 0; i < files.length; i++) {
                // construct the src and dest file structure
                File srcFile = new File(sourceFile, files[i]);
                File destFile = new File(destinationFile, files[i]);
                //recursive copy
                doCopyFolder(srcFile, destFile);
            }
        } else {
            // if file, then copy it
            try (FileChannel src = new FileInputStream(sourceFile).getChannel();
                 FileChannel dst = new FileOutputStream(destinationFile).getChannel()) {
                // A single transferFrom call is relied on to move src.size() bytes, starting at
                // position 0 of the destination.
                dst.transferFrom(src, 0, src.size());
            }
            log.info("File copied from " + sourceFile + " to " + destinationFile);
        }
    }


}
