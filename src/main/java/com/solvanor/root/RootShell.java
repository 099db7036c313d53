/*
 * Holds static helpers. One turns the screen width into a column count. Two start a su process,
 * feed it commands through its standard input and judge the result by its exit value. Both shell
 * helpers block the calling thread until the shell ends, and they always destroy the process
 * afterwards.
 */
package com.solvanor.root;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.DataOutputStream;
import java.util.ArrayList;

/**
 * Provides helper functions, including a simple way to execute shell commands with root access
 */
public final class RootShell {

    public static final RootShell INSTANCE = new RootShell();


    private RootShell() {
    }

    /**
     * Width in dp is pixels divided by density, rounded, then divided by the column width and
     * rounded again. For example, 1080 px at density 2.75 gives 393 dp, and 120 dp columns give
     * 3.275, so 3. A column width of 0 gives Integer.MAX_VALUE.
     */
    public static int calculateColumns(Context context, float columnWidthDp) {
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        float dpWidth = Math.round(metrics.widthPixels / metrics.density);
        return Math.round(dpWidth / columnWidthDp);
    }

    public static boolean isRooted() {
        Log.i("Funcs.checkRootAccess", "Root check started");
        boolean found = false;
        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(proc.getOutputStream());
            // The probe writes a marker file under /system/etc, then exit ends the root shell so
            // that waitFor can return.
            os.writeBytes("echo \"YES\" > /system/etc/autotiles-root-check.txt\n");
            os.writeBytes("exit\n");
            os.flush();
            proc.waitFor();

            int r = proc.exitValue();
            Log.d("Funcs.checkRootAccess", "Process returned exitValue=" + r);
            // Any exit value except 255 counts as root; an exception, such as su being absent,
            // leaves found false.
            found = r != 255;

            os.close();
        } catch (Exception e) {
            Log.wtf("Funcs.checkRootAccess", "Impossible to execute root command");
            e.printStackTrace();
        } finally {
            if (proc != null) {
                proc.destroy();
            }
        }
        return found;
    }


    /**
     * Executes the commands by elevating privileges
     *
     * @param commands A listing of commands that must be executed one by one
     * @return True if the all the commands were executed successfully
     */
    private static boolean executeAsRoot(ArrayList<String> commands) {
        Log.i("Funcs.runAsRoot", "Iniciando");
        Log.d("Funcs.runAsRoot", "Los comandos son: " + commands);
        boolean success = false;
        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(proc.getOutputStream());
            for (String command : commands) {
                // All commands run in one shell session, so earlier commands such as a cd affect
                // later ones.
                os.writeBytes(command + "\n");
            }
            os.writeBytes("exit\n");
            os.flush();
            proc.waitFor();

            int r = proc.exitValue();
            Log.i("Funcs.runAsRoot", "exit=" + r);
            // Success means the shell's exit value is 0; an empty list still writes exit and so
            // counts as success.
            success = r == 0;

            os.close();
        } catch (Exception e) {
            Log.wtf("Funcs.runAsRoot", "Imposible", e);
            e.printStackTrace();
        } finally {
            if (proc != null) {
                proc.destroy();
            }
        }
        return success;
    }

    /**
     * Public entry point that passes the list straight to executeAsRoot.
     */
    public static boolean runAsRoot(ArrayList<String> commands) {
        return executeAsRoot(commands);
    }
}
