/*
 * Answers Sugar ORM's class scan with every compiled class found under the folder that holds the
 * application class. It locates that class file through the class loader, climbs to the root of
 * the folder, and turns each .class path found below it into a dotted class name.
 */
package com.alvora.frontlinesync;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Robolectric has no dex file to list, so Sugar ORM's scan for its record classes finds nothing.
 * This lists the classes of the app's compiled classes folder instead.
 */
@Implements(className = "dalvik.system.DexFile", isInAndroidSdk = false)
public class ShadowDexFile {

    @Implementation
    protected static String[] getClassNameList(Object cookie) {
        // This resource path has one segment per package part plus the file name, four in all.
        String anchor = FrontlineSyncApplication.class.getName().replace('.', '/') + ".class";
        try {
            Path anchorPath = Paths.get(ShadowDexFile.class.getClassLoader().getResource(anchor).toURI());
            Path root = anchorPath;
            // Climbing one parent per segment leads from the class file up to the root of the
            // classes folder; with four segments that means four getParent calls.
            for (int i = 0; i < anchor.split("/").length; i++) {
                root = root.getParent();
            }
            Path classesRoot = root;
            try (Stream<Path> files = Files.walk(classesRoot)) {
                // Each path relative to the root becomes a class name: separators turn into dots
                // and the .class suffix is dropped, so nested classes keep their $ names.
                return files.map(path -> classesRoot.relativize(path).toString())
                        .filter(name -> name.endsWith(".class"))
                        .map(name -> name.substring(0, name.length() - ".class".length()).replace(File.separatorChar, '.'))
                        .collect(Collectors.toList()).toArray(new String[0]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
