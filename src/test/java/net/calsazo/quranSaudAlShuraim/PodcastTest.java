package net.calsazo.quranSaudAlShuraim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    @Test
    public void launcherListsSections() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView sections = launcher.findViewById(R.id.section_list);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < sections.getChildCount(); i++) {
            shown.append(((TextView) sections.getChildAt(i)).getText()).append('\n');
        }
        System.out.println("Launcher sections:\n" + shown);
        assertEquals("Podcast\nAl-Fatihah and Short Surahs\nYa-Sin, Ar-Rahman and Al-Mulk\nAl-Kahf and Maryam\nAl-Baqarah and An-Nas\n", shown.toString());
        sections.getChildAt(0).performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Podcast28666.class.getName(), next.getComponent().getClassName());
    }
}
