package com.almero.app.calendar_extend;
import static com.almero.app.calendar_extend.MainScreenTest.*;
import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import com.almero.app.calendar_extend.selectdate.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchTest extends MainScreenTest {
    @Test public void shot() throws Exception {
        setUp();
        AllInOneActivity a = start(at(2024, 3, 31, 12, 0));
        shadowOf(a).clickMenuItem(R.id.month);
        Intent i = shadowOf(a).getNextStartedActivity();
        SelectMonthActivity m = Robolectric.buildActivity(SelectMonthActivity.class, i).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Start.save(m.getWindow().getDecorView(), "month");
        Intent y = new Intent(m, SelectYearActivity.class).putExtra("beginTime", at(2024, 3, 31, 12, 0));
        SelectYearActivity ya = Robolectric.buildActivity(SelectYearActivity.class, y).setup().get();
        ya.viewFling(false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Start.save(ya.getWindow().getDecorView(), "year");
        shadowOf(a).clickMenuItem(R.id.date);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        Start.save(d.getWindow().getDecorView(), "date");
    }
}
