package com.evvorix.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.evvorix.fcframework.LoadingActivity;
import com.evvorix.loyaltyapp.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does (README: "Start the app"): the backend replacement, then the
 * manifest's launcher activity under the manifest's application, run to the home screen. Prints
 * what that screen shows and saves a picture of it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.launch(LoadingActivity.class);
        // The location offer's explanation: the user agrees, and the system grants the permission.
        if (host.runUntil(() -> AppHost.dialog() != null || host.front() instanceof HomeActivity, 20000)
                && AppHost.dialog() != null) {
            host.press(android.content.DialogInterface.BUTTON_POSITIVE);
            host.answerPermissions(true);
        }
        // On the first start Home opens the tutorial: the user skips it.
        if (host.waitFor(com.evvorix.fcframework.OnboardingActivity.class, 5000) != null) {
            host.front().findViewById(com.evvorix.stdlib.R.id.std_learn_skip_button).performClick();
        }
        Activity home = host.waitFor(HomeActivity.class, 20000);
        host.settle();
        Activity screen = home != null ? home : host.front();

        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/start-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Activity: " + screen.getClass().getName());
        System.out.println("Title: " + screen.getTitle());
        System.out.println("Texts: " + AppHost.texts(decor));
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
