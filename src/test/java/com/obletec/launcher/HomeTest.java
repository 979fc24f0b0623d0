package com.obletec.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.obletec.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeIntentStartsTheGridWithItsTiles() {
        Application application = RuntimeEnvironment.getApplication();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo entry = application.getPackageManager().resolveActivity(home, 0);
        assertEquals(MainActivity.class.getName(), entry.activityInfo.name);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, home.setClassName(application, entry.activityInfo.name)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> texts = Host.texts(activity);
        assertTrue(texts.toString(), texts.containsAll(List.of("SOS", "Alarms", "Photos", "Medicine", "Messages", "Phone", "Settings", "Apps")));
        assertEquals(WizardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
