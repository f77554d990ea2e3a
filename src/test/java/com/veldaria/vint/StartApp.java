package com.veldaria.vint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as a tap on its icon does: the API replacement, then the application and the
 * launcher activity from the manifest, then each screen it starts, as the system would. Prints
 * each screen's visible texts and writes its screenshot to target/. Run: see README.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends VintTestCase {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = launch(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        waitFor(() -> server.requests().toString().contains("GET /v2/suggestions"));
        int n = 1;
        while (true) {
            waitFor(() -> true);
            show(screen, n++);
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null) break;
            screen = follow(screen);
        }
    }

    private void show(Activity screen, int n) throws Exception {
        View root = screen.getWindow().getDecorView();
        String file = "target/screen-" + n + "-" + screen.getClass().getSimpleName() + ".png";
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + "), " + file);
        for (String text : texts(root)) {
            System.out.println("  " + text);
        }
    }
}
