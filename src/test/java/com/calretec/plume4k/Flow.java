package com.calretec.plume4k;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.nova4k.app.R;
import com.quanotec.flix.CustomerUpdates;

import java.lang.reflect.Field;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import provider.ProviderServer;

/** Drives the app as a user does, against the provider server stand-in. */
public final class Flow {
    /**
     * Starts the server and, since Robolectric makes a new Application per test while statics
     * stay, installs CustomerUpdates on this test's Application as the app's start does.
     */
    public static void server() throws Exception {
        try {
            ProviderServer.start(8089);
        } catch (java.net.BindException servedByAnotherSandbox) {
            // A test class in another Robolectric sandbox of this JVM started it already.
        }
        Field instance = CustomerUpdates.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field app = CustomerUpdates.class.getDeclaredField("app");
        app.setAccessible(true);
        if (app.get(instance.get(null)) == RuntimeEnvironment.getApplication()) return;
        instance.set(null, null);
        CustomerUpdates.install(RuntimeEnvironment.getApplication());
    }

    /** Lets main-looper time pass until the condition holds, for at most 20 s of real time. */
    public static void until(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    public static LoginActivity signIn(String user, String password) throws Exception {
        server();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in).performClick();
        return login;
    }

    /** Signs in as the data file's user and starts home until its startup completes. */
    public static ActivityController<HomeActivity> home() throws Exception {
        LoginActivity login = signIn("demo", "demo123");
        until(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        until(() -> !home.get().dynamicBusy);
        return home;
    }

    public static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(String.valueOf(intent), intent != null && intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
