package com.example.susuzhushou;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start, with Robolectric as its host: does what the launcher does, prints the main
 * screen and writes it to target/main-screen.png. Run: mvn -q test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample {

    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppDriver.idle(1500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Act act = Robolectric.buildActivity(Act.class, next).setup().get();

        // The update check that Act starts by itself runs on its own thread.
        AppDriver.awaitUpdateCheck(act);

        View screen = act.getWindow().getDecorView();
        int[] ids = {R.id.currentSelection, R.id.sizeTxt, R.id.alphaTxt, R.id.strokeTxt,
                R.id.tv_current_version, R.id.tv_last_check};
        for (int id : ids) {
            System.out.println(AppDriver.text(screen, id));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println(shadowOf(dialog).getTitle());
            System.out.println(shadowOf(dialog).getMessage());
        }

        Bitmap bitmap = AppDriver.render(screen);
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("画面: " + png.getAbsolutePath());
    }
}
