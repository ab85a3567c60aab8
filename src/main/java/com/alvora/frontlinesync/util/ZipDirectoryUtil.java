/*
 * Packs a directory tree into a zip file written beside it. zip first collects every file and
 * subdirectory depth-first. writeZipFile then adds each regular file as an entry named by its path
 * relative to the directory. Directories get no entries of their own, so empty ones are left out.
 * IO failures are logged and make writeZipFile return null.
 */
package com.alvora.frontlinesync.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class ZipDirectoryUtil {
    private static final Logger log = Logger.getLogger(ZipDirectoryUtil.class);

    public static File zip(File file) {
        List<File> fileList = new ArrayList<File>();
        getAllFiles(file, fileList);
        return writeZipFile(file, fileList);
    }

    public static void getAllFiles(File dir, List<File> fileList) {
        try {
            File[] files = dir.listFiles();
            for (File file : files) {
                fileList.add(file);
                if (file.isDirectory()) {
                    System.out.println("directory:" + file.getCanonicalPath());
                    getAllFiles(file, fileList);
                } else {
                    System.out.println("     file:" + file.getCanonicalPath());
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
            log.error(e);
        }
    }

    public static File writeZipFile(File directoryToZip, List<File> fileList) {
        try {
            // The archive sits next to the directory, not inside it: /data/logs becomes
            // /data/logs.zip.
            String zipName = directoryToZip.getPath() + ".zip";

            log.info("Creating ZIP "+zipName);
            // Both are closed whether or not every file could be read.
            try (FileOutputStream fos = new FileOutputStream(zipName);
                 ZipOutputStream zos = new ZipOutputStream(fos)) {

                for (File file : fileList) {
                    if (!file.isDirectory()) {
                        // Ignore directories
                        addToZip(directoryToZip, file, zos);
                    }
                }
            }

            return new File(zipName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            log.error(e);
        } catch (IOException e) {
            e.printStackTrace();
            log.error(e);
        }
        return null;
    }

    public static void addToZip(File directoryToZip, File file, ZipOutputStream zos) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {

            // Strips the directory's canonical path and the separator after it, so
            // /data/logs/a/b.txt under /data/logs becomes the entry name a/b.txt, keeping
            // subfolders in the archive.
            String name = file.getCanonicalPath().substring(directoryToZip.getCanonicalPath().length()+1);
            log.debug("Writing '" + name + "' to zip file");
            ZipEntry zipEntry = new ZipEntry(name);
            zos.putNextEntry(zipEntry);

            byte[] bytes = new byte[1024];
            int length;
            // Copies in 1 KB chunks until read returns -1 at end of file.
            while((length = fis.read(bytes)) >= 0) {
                zos.write(bytes,0, length);
            }

            zos.closeEntry();
        }
    }
}
