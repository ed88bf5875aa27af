/*
 * Launches the app's manifest launcher activity under Robolectric with native graphics, outside
 * the normal test run, and reports what it shows. main runs the single @Test method through
 * JUnitCore; start() prepares the emulated storage, builds and shows the activity, answers its
 * last permission request with a grant and idles the main looper. It then draws the window to a
 * PNG and prints the action bar, the visible texts and any open dialog, with printTexts walking
 * the view tree depth-first.
 */
package com.belmedex.raw2dng;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, the way the host would: resolves the manifest's launcher activity,
 * starts it and makes it visible, grants the storage permission it asks for as a user would, then
 * saves a screenshot to target/start-screen.png and prints what the screen shows.
 * Not a test: run it with `mvn test-compile exec:exec` (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Runs start() as a JUnit test so RobolectricTestRunner sets up the emulated Android
     * environment; after printing each failure's stack trace, the process exits with 1 if the test
     * failed and 0 otherwise.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // A phone's internal storage comes with these folders; Robolectric's starts empty.
        for (String dir : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_PICTURES}) {
            // mkdirs leaves folders that already exist as they are, so repeated runs do not fail
            // here.
            new File(Environment.getExternalStorageDirectory(), dir).mkdirs();
        }
        Context context = RuntimeEnvironment.getApplication();
        // Asks the package manager for this package's launch intent, so the activity started is
        // whichever one the manifest marks as launcher rather than a fixed class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible, so any
        // permission it requests on start is recorded by its shadow.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // Null when the activity asked for no permission; only the most recent request is
        // answered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // Grants in the shadow application first so later permission checks pass, then
            // delivers the result callback as the system would after the user allows.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            // One PERMISSION_GRANTED per requested permission, so both arrays passed to the
            // callback have the same length.
            int[] granted = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // Thirty rounds of idling with 100 ms pauses, about 3 s in total, give work posted back to
        // the main thread time to land before the screenshot.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        View root = activity.getWindow().getDecorView().getRootView();
        // The bitmap takes the root view's laid-out size, so drawing into it renders the whole
        // window rather than only the activity content.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getName() + ": " + activity.getActionBar().getTitle()
                + " - " + activity.getActionBar().getSubtitle());
        printTexts(root);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    /**
     * Prints the text of each visible TextView in depth-first order; a view that is not VISIBLE is
     * skipped together with its whole subtree, and a TextView with empty text prints nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
