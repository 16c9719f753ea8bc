/*
 * Reports crashes as an uncaught-exception handler. On a crash it shows a toast, then writes the
 * current logcat buffer and details of the throwable to a file on external storage. Last, it hands
 * the exception to the handler that was the default when this object was built. The version name
 * is read from BuildConfig at construction and kept in a static field for the report.
 */
package com.alnenix.hpchydraulics.activity;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.alnenix.hpchydraulics.BuildConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStreamReader;

class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultUEH;
    private Activity app = null;
    private static String appVersion = null;

    ExceptionHandler(Activity app) {
        Log.d("ExceptionHandler", "                            ExceptionHandler");
        // The handler that is the default at this moment is kept and called last in
        // uncaughtException, so the normal crash handling still follows the report.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.app = app;

        appVersion = BuildConfig.VERSION_NAME;
    }

    public void uncaughtException(Thread t, Throwable e) {
        Log.d("ExceptionHandler", "                            uncaughtException");

        StringBuilder totalLogging = new StringBuilder();

        new Thread() {
            @Override
            public void run() {
                // Toast needs a thread with a Looper; prepare creates one for this new thread, and
                // loop keeps it running so the toast can show while the report is written.
                Looper.prepare();
                Toast toast = Toast.makeText(app, "Unhandled exception.\n\n App will shut down....", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 50);
                toast.show();
                Looper.loop();
            }
        }.start();

        try {
            // logcat -d prints the buffered log and exits, so the read loop ends at end of stream;
            // each line is followed by a blank line.
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                totalLogging.append(line).append("\n\n");
            }

            // FileWriter without the append flag replaces any earlier report at this path.
            FileWriter fileWriter = new FileWriter(Environment.getExternalStorageDirectory().getAbsolutePath() + "/HPClevelingV2/LOG.IBtxt");
            BufferedWriter out;
            out = new BufferedWriter(fileWriter);
            out.append(totalLogging.toString());
            out.append("Line Message = ").append(e.getMessage()).append("\n\n");
            out.append(e.toString()).append("\n\n");
            // Class, method and line number come from the top stack frame.
            out.append("ClassName = ").append(e.getStackTrace()[0].getClassName()).append("\n\n");
            out.append("MethodName = ").append(e.getStackTrace()[0].getMethodName()).append("\n\n");
            out.append("Line number = ").append(String.valueOf(e.getStackTrace()[0].getLineNumber())).append("\n\n");
            out.append("exception Cause = ").append(String.valueOf(e.getCause())).append("\n\n");
            out.append("Version = ").append(appVersion).append("\n\n");
            out.append("=============================================================================================================================" + "\n\n");
            out.close();
        } catch (Exception ex) {
            Log.e("ExceptionHandler", "Exception: " + ex.toString());
        }

        // call original handler
        defaultUEH.uncaughtException(t, e);
        Log.d("ExceptionHandler", "                            Done");
    }
}
