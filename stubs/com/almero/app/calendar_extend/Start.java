package com.almero.app.calendar_extend;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

/**
 * The start: does the phone's part under Robolectric. It registers the stand-in providers, launches
 * AllInOneActivity (on -Dbegin=yyyy-MM-dd when given, as the beginTime extra), lets the event
 * loader finish, saves the window as target/screen-main.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StubProvider.registerAll();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllInOneActivity.class);
        String begin = System.getProperty("begin");
        if (begin != null && !begin.isEmpty()) {
            intent.putExtra("beginTime", new SimpleDateFormat("yyyy-MM-dd").parse(begin).getTime());
        }
        AllInOneActivity activity = Robolectric.buildActivity(AllInOneActivity.class, intent).setup().get();
        waitForList(activity);
        System.out.println("Saved " + save(activity.getWindow().getDecorView(), "main"));
        printTexts(activity.getWindow().getDecorView());
    }

    /** Runs the main looper until the event loader has delivered the day's list. */
    public static void waitForList(AllInOneActivity activity) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TextView header = activity.findViewById(R.id.focus_date);
            View list = activity.findViewById(R.id.events_list);
            if (header != null && header.length() > 0 && list.getHeight() > 0) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /** Draws the view into target/screen-NAME.png. */
    public static File save(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
