/*
 * Starts the app under Robolectric the way an install would, then reports its first screen. It
 * copies the seed dispatch data into target so the server writes to the copy, starts DispatchStub
 * on that copy, and publishes its URL in the dispatch.host system property before any activity is
 * built. It then grants every permission the package requests and launches the launcher activity.
 * It prints the visible text of its views and of any shown dialog fragment, renders them into one
 * PNG, and stops the server.
 */
package com.evnotro.android.driver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnotro.dispatchstub.DispatchStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the app (README: mvn -B test -Dtest=StartApp). Robolectric is the host: it creates
 * DriverApp and the launcher activity from the manifest. This brings the dispatch-server stand-in
 * up first, points the app at it, grants what the manifest asks for as an install would, then
 * prints the first screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File data = new File("target/dispatch-data.json");
        // REPLACE_EXISTING resets any data that a previous run left in target.
        Files.copy(new File("stubs/dispatch-data.json").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        DispatchStub server = DispatchStub.start(data);
        // The property is set before any activity is built.
        System.setProperty("dispatch.host", server.url());
        System.out.println("Dispatch server stand-in: " + server.url() + " (data: " + data + ")");

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
        // GET_PERMISSIONS fills requestedPermissions, and granting all of them mirrors an install
        // that accepted every request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);

        // The launch intent names the launcher activity, whose class is loaded by name and checked
        // to be an Activity.
        Intent launch = pm.getLaunchIntentForPackage(pkg);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs posted work, such as dialogs shown after setup, before the screen is read.
        ShadowLooper.idleMainLooper();

        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " - title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        // Math.max keeps the bitmap at least 1 by 1, because createBitmap rejects a zero size,
        // which a view that was never laid out reports.
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // Dialogs draw in their own windows, so each shown DialogFragment's decor view is printed
        // and drawn over the shot, centred by shifting it by half the size difference. For
        // example, a 1080-wide root and an 800-wide dialog shift by 140.
        if (activity instanceof AppCompatActivity) {
            for (Fragment f : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                    Dialog dialog = ((DialogFragment) f).getDialog();
                    System.out.println("Dialog \"" + f.getTag() + "\":");
                    View dv = dialog.getWindow().getDecorView();
                    print(dv, "  ");
                    Canvas canvas = new Canvas(shot);
                    canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
                    dv.draw(canvas);
                }
            }
        }
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
        server.stop();
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextViews with text are printed, and every line gets the same indent, so the output
        // is flat rather than nested.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
