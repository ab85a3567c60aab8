package com.alvora.frontlinesync;

import android.content.Context;

import com.alvora.frontlinesync.util.FileUtils;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;

public class ConfigureLog4J {

    public static void configure(Context context) {
        final LogConfigurator logConfigurator = new LogConfigurator();

        String logFilePath = context.getFilesDir() + File.separator + FileUtils.FRONTLINE_SYNC_LOG_FILE_NAME;

        logConfigurator.setFileName(logFilePath);
        logConfigurator.setRootLevel(Level.DEBUG);
        logConfigurator.configure();
        // Loggers under org.apache log only errors, while everything else logs from DEBUG up to a
        // file in the app's private files directory. Set after configure(), which resets levels.
        logConfigurator.setLevel("org.apache", Level.ERROR);
    }
}
