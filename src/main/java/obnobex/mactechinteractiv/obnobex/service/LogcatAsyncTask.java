/*
 * Dumps the device log to a timestamped text file, then opens a chooser to send that file as an
 * email attachment. The constructor picks the directory, and doInBackground writes the file, waits
 * for the logcat process to finish and builds the send intent. The context is held weakly, and the
 * chooser is skipped once the context has been collected.
 */
package obnobex.mactechinteractiv.obnobex.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LogcatAsyncTask extends AsyncTask {
    private static final String LOG_APP_NAME = "logcat_%s.txt";

    /**
     * Held weakly so a pending task does not keep the context alive.
     */
    private final WeakReference<Context> mContext;
    private String mPath;

    public LogcatAsyncTask(Context context) {
        this.mContext = new WeakReference<Context>(context);
        // By operator precedence the subdirectory suffix applies only to the internal files-dir
        // branch, so with mounted external storage the file goes straight into that storage's
        // root.
        this.mPath = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) ? Environment
                .getExternalStorageDirectory().toString() : context.getApplicationContext().getFilesDir()
                .toString()
                + "/com.newradio.casabertallot/";
    }

    @Override
    protected Void doInBackground(Object[] objects) {
        // The boolean result is ignored; it is false when the directory already exists.
        new File(mPath).mkdirs();
        // The name uses seconds since the epoch, so 1234 seconds gives logcat_1234.txt.
        File outputFile = new File(mPath, String.format(LOG_APP_NAME,
                (System.currentTimeMillis() / 1000)));
        try {
            // -d dumps the buffer and exits, and -f writes it to the file. The process is awaited,
            // so the file is complete before it is attached.
            Runtime.getRuntime().exec(
                    "logcat -v time -d -f " + outputFile.getAbsolutePath()).waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

        // The intent is built even when the dump failed, in which case the attached file may not
        // exist.
        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType("vnd.android.cursor.dir/email");

        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@example.com", "support@example.com"});
        ArrayList<Uri> files = new ArrayList<Uri>();
        files.add(Uri.parse("file://" + outputFile.getAbsolutePath()));
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback info");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "VERSION_CODE: 8");

        Context context = mContext.get();
        if (context != null)
            context.startActivity(Intent.createChooser(sendIntent, "Send Email"));
        return null;
    }
}
