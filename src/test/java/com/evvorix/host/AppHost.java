package com.evvorix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvorix.backend.BackendServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part, for tests and the start command: starts the backend replacement, builds the
 * activities and services that the app starts, and runs the main looper while Volley works.
 * Everything it reaches is the app's own code.
 */
public final class AppHost {

    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    /** The intents the app sent to outside apps (a browser, a PDF viewer), oldest first. */
    public final List<Intent> outside = new ArrayList<>();

    public AppHost() {
        BackendServer.start();
        BackendServer.reset();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Forgets what the app keeps in static fields, as a new process would: an earlier test's requests
     * in the shared Volley queue, the login token SXAuth caches, and the push helper holding an earlier
     * test's application (each would read that application's stored login).
     */
    public static void freshProcess() {
        com.evvorix.stdlib.volley.RequestManager.getRequestQueue(app()).cancelAll(request -> true);
        com.evvorix.lastdlib.SXAuth.logout(app());
        try {
            java.lang.reflect.Field helper = com.evvorix.lastdlib.gms.GcmHelper.class.getDeclaredField("mGcmHelper");
            helper.setAccessible(true);
            helper.set(null, null);
            // The local broadcasts still reach an earlier test's activities, which then read that
            // test's stored login back into SXAuth.
            java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs in through the app's own login code: the error it reports, or "" when logged in. */
    public String login(String user, String password) {
        String[] result = {null};
        new com.evvorix.loyaltyapp.account.Account(app()).loginUser(user, password,
                new com.evvorix.lastdlib.SXAuth.SXAuthResponse() {
                    public void onLoginFailed(String message) {
                        result[0] = message;
                    }

                    public void onUserLoggedIn() {
                        result[0] = "";
                    }
                });
        runUntil(() -> result[0] != null, 20000);
        return result[0];
    }

    /** Builds an activity the way the host starts it: create, start, resume and show. */
    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    public <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app(), type));
    }

    /** The front activity: the last one built that is not finishing. */
    public Activity front() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity activity = controllers.get(i).get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Runs the main looper, the services and the activities the app starts, until the condition
     * holds or the time is up. Returns whether it held. The looper's clock keeps up with the real
     * one, so that delayed posts (the login's wait, polls, countdowns) run as on a device.
     */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long last = System.currentTimeMillis();
        long end = last + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            step(now - last);
            last = now;
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Lets pending network answers and posted work land, for a short while. */
    public void settle() {
        runUntil(() -> false, 600);
    }

    /** Runs until an activity of this type is in front, and returns it. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> type, long timeoutMillis) {
        runUntil(() -> type.isInstance(front()), timeoutMillis);
        Activity activity = front();
        return type.isInstance(activity) ? (T) activity : null;
    }

    public void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
    }

    private void step(long elapsedMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsedMillis));
        Application app = app();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startService(service);
        }
        // Robolectric hands out the last started first: build them in the order the app started
        // them (a TaskStackBuilder's stack ends with its top activity in front).
        List<Intent> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(0, next);
        }
        for (Intent intent : started) {
            startActivity(intent);
        }
        idle();
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            outside.add(intent);
            return; // an outside app (browser, market): not this host's
        }
        try {
            launch((Class<? extends Activity>) Class.forName(component.getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent)
                        .create().startCommand(0, 1);
            } else {
                Robolectric.buildService((Class<? extends Service>) type, intent)
                        .create().startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android's return to an activity once those started over it have finished: stopped while
     * they covered it, it now restarts, starts and resumes.
     */
    public void returnTo(Activity activity) {
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get() == activity) {
                controller.pause().stop().restart().start().resume();
            }
        }
        idle();
    }

    /** A configuration change: the activity is torn down and built again from its saved state. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T recreate(T activity) {
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get() == activity) {
                controller.recreate();
                idle();
                return (T) controller.get();
            }
        }
        throw new IllegalArgumentException("not built by the host: " + activity);
    }

    /** The dialog in front, if one is showing (android or support AlertDialog). */
    public static android.app.Dialog dialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog in front. */
    public void press(int which) {
        android.app.Dialog dialog = dialog();
        View button = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }

    /**
     * The system's permission dialog: answers the front activity's last permission request,
     * granting or denying all that it asked for.
     */
    public void answerPermissions(boolean grant) {
        Activity activity = front();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? android.content.pm.PackageManager.PERMISSION_GRANTED
                : android.content.pm.PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /**
     * A field of the running backend replacement's state (BackendState, e.g. "measurements",
     * "pushes"), to check what the app's calls left there.
     */
    @SuppressWarnings("unchecked")
    public static <T> T backendState(String field) {
        try {
            java.lang.reflect.Field running = BackendServer.class.getDeclaredField("running");
            running.setAccessible(true);
            Object server = running.get(null);
            java.lang.reflect.Field state = BackendServer.class.getDeclaredField("state");
            state.setAccessible(true);
            Object backend = state.get(server);
            java.lang.reflect.Field value = backend.getClass().getDeclaredField(field);
            value.setAccessible(true);
            return (T) value.get(backend);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
