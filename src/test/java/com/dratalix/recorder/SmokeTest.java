package com.dratalix.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void splash() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("NEXT " + next);
        Robolectric.buildActivity(com.dratalix.recorder.ui.RecorderOptinActivity.class, next).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("SVC " + svc);
        RecorderService s = Robolectric.buildService(RecorderService.class, svc).create().startCommand(0, 1).get();
        System.out.println("SVC " + s.getOverlayController());
    }
}
