/*
 * Lets the user email either the app's log file or a zipped copy of its database folder through a
 * chooser. Each button handler prepares a file in the app's directory on external storage, turns
 * it into a content URI with FileProvider under the app's provider authority, and passes that URI
 * to sendEmailWithFileAttachment. Failures are logged and their text is shown in a toast.
 */
package com.alvora.frontlinesync.activity.configure;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alvora.frontlinesync.R;
import com.alvora.frontlinesync.activity.LogActivity;
import com.alvora.frontlinesync.util.FileUtils;
import com.alvora.frontlinesync.util.ZipDirectoryUtil;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class ShareDataActivity  extends Activity {
    final String DATABASE_BACKUP_FOLDER_NAME = "frontlinesync_database_backup";
    private final Logger log = Logger.getLogger(LogActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_data);

        Button sendLogs = (Button) findViewById(R.id.uploadAndSendLogs);
        Button sendDatabase = (Button) findViewById(R.id.uploadAndSendDb);

        sendLogs.setOnClickListener(uploadAndSendLogs);
        sendDatabase.setOnClickListener(uploadAndSendDatabase);

    }

    private View.OnClickListener uploadAndSendLogs = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            System.out.println("Hello you clicked me logs");

            sendLogsAsAnEmailAttachment();
        }
    };

    private View.OnClickListener uploadAndSendDatabase = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            System.out.println("Hello you clicked database");

            sendDatabaseAsAnEmailAttachment();
        }
    };

    /**
     * The message/rfc822 type narrows the chooser to mail-capable apps. The read-permission flag
     * is needed because other apps cannot open a FileProvider content URI without a grant.
     */
    private void sendEmailWithFileAttachment(Uri fileUri, String[] recipients, String subject, String text){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "Send email..."));
    }

    private void sendDatabaseAsAnEmailAttachment() {
        //Write the database to a folder in the externally mounted sdcard
        try {
            // Makes sure the app's directory exists on external storage. mkdir creates only the
            // last path level.
            File dir = new File(Environment.getExternalStorageDirectory() + java.io.File.separator + FileUtils.FRONTLINE_SYNC_SDCARD_DIRECTORY_NAME);

            if (!dir.exists() || !dir.isDirectory()) {
                dir.mkdir();
            }

            String databaseBackup = new File(Environment.getExternalStorageDirectory() + File.separator + FileUtils.FRONTLINE_SYNC_SDCARD_DIRECTORY_NAME + File.separator + DATABASE_BACKUP_FOLDER_NAME).getPath();
            // The source is the parent of the database file, so the whole database directory is
            // copied, not just that one file.
            String copy_from_path = getApplicationContext().getDatabasePath("Sugar.db").getParentFile().getPath();

            // A failed copy only shows a toast; the method then goes on to zip and attach whatever
            // the backup folder holds.
            if (!FileUtils.copyFolder(copy_from_path, databaseBackup)) {
                Toast.makeText(getBaseContext(), "Copying the FrontlineSync Database has failed", Toast.LENGTH_LONG).show();
            }

            File databaseBackupFolder = new File(databaseBackup);
            // The zipped file, not the folder itself, is what gets attached.
            File folderFileAttachment = ZipDirectoryUtil.zip(databaseBackupFolder);
            Uri attachmentUri = FileProvider.getUriForFile(getApplicationContext(), "com.alvora.frontlinesync.provider", folderFileAttachment);

            sendEmailWithFileAttachment(attachmentUri, new String[]{"support@vendor.example"}, "FrontlineSync Database", getString(R.string.text_for_send_database_email));

        } catch (Exception e) {
            log.error(e);
            Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG).show();

        }
    }

    private void sendLogsAsAnEmailAttachment() {
        try {
            // The log is first copied from internal storage to the app's external directory, and
            // that copy is the one attached.
            FileUtils.copyInternalResourceFileToSdcard(FileUtils.FRONTLINE_SYNC_LOG_FILE_NAME, getApplicationContext());
            File logs = FileUtils.getFileFromFrontlineSdDirectory(FileUtils.FRONTLINE_SYNC_LOG_FILE_NAME);
            Uri attachmentUri = FileProvider.getUriForFile(getApplicationContext(), "com.alvora.frontlinesync.provider", logs);

            sendEmailWithFileAttachment(attachmentUri, new String[]{"support@vendor.example"}, "FrontlineSync Logs", getString(R.string.text_for_send_logs_email));
        } catch (IOException e) {
            // Only IOException is caught here, while the database path catches any Exception.
            log.error("could not send log file", e);
            Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG).show();

        }
    }
}
