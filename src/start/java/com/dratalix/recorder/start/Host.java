package com.dratalix.recorder.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.dratalix.recorder.RecorderService;
import com.dratalix.recorder.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Android's part, in Robolectric: launches the app as the launcher does, then starts each activity
 * and service the app starts, delivers results, new intents and bound services, and stops where
 * the app waits for the user (a permission dialog, a system screen, a tap). The user's answers are
 * its public methods.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's activities, the top last.
     */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Screens of other apps or of the system that the app opened (consent, overlay settings, a
     * viewer, a chooser), with the activity that opened each.
     */
    public final List<Intent> systemScreens = new ArrayList<>();
    private final List<Activity> systemScreenRequesters = new ArrayList<>();
    private final List<Activity> resultRequesters = new ArrayList<>();
    /**
     * 4 GiB in blocks of ShadowStatFs.BLOCK_SIZE.
     */
    private static final int FREE_BLOCKS = 1 << 20;
    private ServiceController<RecorderService> service;
    private int startId;
    private Activity lastShown;
    private Consumer<Activity> onScreen = activity -> { };

    /**
     * The service is created before anything binds to it, because Robolectric connects a bind only
     * to a service set up beforehand.
     */
    public Host() {
        // The device: its shared Movies and DCIM folders, at the root of its shared storage as on a
        // phone, with free space for recordings, and an accelerometer for the shake to stop.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // Each run is a new process of the app's, as on a device: FileProvider forgets the storage
        // roots it read in an earlier run.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).mkdirs();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        ShadowStatFs.registerStats(app.getExternalFilesDir(Environment.DIRECTORY_DCIM), FREE_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        createService();
    }

    /**
     * Opens the app as the launcher does.
     */
    public Host launch() {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class));
        return this;
    }

    /**
     * Called with each activity that comes to the top.
     */
    public Host onScreen(Consumer<Activity> onScreen) {
        this.onScreen = onScreen;
        return this;
    }

    private void createService() {
        Intent intent = new Intent(app, RecorderService.class);
        service = Robolectric.buildService(RecorderService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecorderService.class),
                service.get().onBind(intent));
    }

    public RecorderService service() {
        return service.get();
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /**
     * Runs what is due on the main thread and does the host's part, until the app waits.
     */
    public Host settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = deliverServices() | deliverActivities() | finishActivities();
        }
        if (top() != null && top() != lastShown) {
            lastShown = top();
            onScreen.accept(lastShown);
        }
        return this;
    }

    /**
     * Lets time pass on the main thread, as the countdown and delayed captures need.
     */
    public Host advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        return settle();
    }

    /**
     * A service that stopped itself is destroyed, and a later start creates it again.
     */
    private boolean deliverServices() {
        boolean busy = false;
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            createService();
            busy = true;
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, ++startId);
            busy = true;
        }
        return busy;
    }

    private boolean deliverActivities() {
        boolean busy = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            Activity requester = top();
            if (!app.getPackageName().equals(intent.getComponent() == null ? null : intent.getComponent().getPackageName())) {
                systemScreens.add(intent);
                systemScreenRequesters.add(requester);
            } else {
                start(intent, requester);
            }
            busy = true;
        }
        return busy;
    }

    private void start(Intent intent) {
        start(intent, null);
        settle();
    }

    private void start(Intent intent, Activity requester) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            for (int i = 0; i < activities.size(); i++) {
                ActivityController<? extends Activity> controller = activities.get(i);
                if (controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    pauseTop();
                    activities.add(activities.remove(i));
                    resultRequesters.add(resultRequesters.remove(i));
                    controller.newIntent(intent).resume();
                    return;
                }
            }
        }
        pauseTop();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            activities.add(controller);
            resultRequesters.add(requester);
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void pauseTop() {
        if (top() != null && !top().isFinishing()) {
            activities.get(activities.size() - 1).pause();
        }
    }

    /**
     * A finished activity is destroyed, its result goes to the activity that asked for it, and the
     * one beneath is resumed.
     */
    private boolean finishActivities() {
        boolean busy = false;
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (!controller.get().isFinishing()) {
                continue;
            }
            boolean wasTop = i == activities.size() - 1;
            activities.remove(i);
            Activity requester = resultRequesters.remove(i);
            controller.pause().stop().destroy();
            ShadowActivity shadow = shadowOf(controller.get());
            if (requester != null && !requester.isDestroyed()) {
                try {
                    shadowOf(requester).receiveResult(controller.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
                } catch (RuntimeException notForResult) {
                    // The activity was started without asking for a result.
                }
            }
            if (wasTop && top() != null) {
                activities.get(activities.size() - 1).resume();
            }
            busy = true;
        }
        return busy;
    }

    /**
     * The user answers the permission dialog of the top activity.
     */
    public Host answerPermissions(boolean grant) {
        Activity activity = top();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
        }
        // The permission dialog is the system's screen; it closes with the answer.
        for (int i = systemScreens.size() - 1; i >= 0; i--) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(systemScreens.get(i).getAction())) {
                systemScreens.remove(i);
                systemScreenRequesters.remove(i);
            }
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return settle();
    }

    /**
     * The user leaves the last system screen; its result goes to the activity that opened it.
     */
    public Host answerSystemScreen(int resultCode) {
        Intent intent = systemScreens.remove(systemScreens.size() - 1);
        Activity requester = systemScreenRequesters.remove(systemScreenRequesters.size() - 1);
        if (requester != null && !requester.isDestroyed()) {
            try {
                shadowOf(requester).receiveResult(intent, resultCode, new Intent());
            } catch (RuntimeException notForResult) {
                // Opened without asking for a result: the user only comes back.
            }
            if (requester == top()) {
                activities.get(activities.size() - 1).pause().resume();
            }
        }
        return settle();
    }

    /**
     * The back button on the top activity.
     */
    public Host back() {
        top().onBackPressed();
        return settle();
    }
}
