package com.dordavia.sling;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part of starting the app, as Android does on a phone. It starts the
 * stub server (the backend, at the address the app's Firebase settings name), creates the app from
 * the manifest with its content providers, starts the launcher activity and follows each screen
 * the app opens, printing each screen's name and visible texts and saving a screenshot of each
 * under target/start. Run it with {@code mvn -q test -Dtest=Start}.
 */
@RunWith(Start.Host.class)
@Config(shadows = Start.PlayServices.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** The port of firebase_database_url in src/main/res/values/firebase.xml. */
    static final int SERVER_PORT = 8089;

    @Test
    public void start() throws IOException {
        List<Activity> screens = launch();
        for (int i = 0; i < screens.size(); i++) {
            Activity screen = screens.get(i);
            System.out.println("Screen " + screen.getClass().getSimpleName() + ": " + visibleTexts(screen.getWindow().getDecorView()));
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && shownOn(dialog, screen)) {
                    System.out.println("  Dialog: " + visibleTexts(dialog.getWindow().getDecorView()));
                }
            }
            System.out.println("  Screenshot: " + screenshot(screen, new File("target/start", (i + 1) + "-" + screen.getClass().getSimpleName() + ".png")));
        }
        assertFalse(screens.isEmpty());
    }

    /**
     * Starts the launcher activity as the home screen does, then each screen the app opens in
     * turn; returns them in order. Each one runs until the app is idle or opens the next.
     */
    public static List<Activity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<Activity> screens = new ArrayList<>();
        while (intent != null && screens.size() < 10) {
            Class<? extends Activity> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError("No screen " + intent.getComponent(), e);
            }
            screens.add(Robolectric.buildActivity(type, intent).setup().get());
            intent = runUntilIdle();
        }
        return screens;
    }

    /**
     * Runs the main looper, 10 s of the app's time at most, while background threads answer;
     * returns the next screen the app starts, or null when it starts none.
     */
    public static Intent runUntilIdle() {
        Application app = RuntimeEnvironment.getApplication();
        for (int step = 0; step < 100; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                shadowOf(Looper.getMainLooper()).idle();
                return next;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    /** The texts of the shown text views and buttons under the view, top to bottom. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown() || view.getAlpha() == 0) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static boolean shownOn(Dialog dialog, Activity screen) {
        Context context = dialog.getContext();
        while (context != screen && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == screen;
    }

    static File screenshot(Activity screen, File png) throws IOException {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /** The phone has Google Play services, which Robolectric's device lacks. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * Runs each test as Android starts the app: with the stub server up, and the app's content
     * providers (the Firebase and WorkManager initialisers of the manifest) created before
     * Application.onCreate, which Robolectric skips unless told.
     */
    public static class Host extends RobolectricTestRunner {

        private StubServer server;

        public Host(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            server = StubServer.start(SERVER_PORT);
            Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
            Method installContentProviders = environment.getClass().getMethod("setInstallContentProviders", boolean.class);
            installContentProviders.invoke(environment, true);
            try {
                super.beforeTest(sandbox, method, bootstrappedMethod);
            } finally {
                installContentProviders.invoke(environment, false);
            }
        }

        @Override
        protected void finallyAfterTest(FrameworkMethod method) {
            try {
                super.finallyAfterTest(method);
            } finally {
                if (server != null) {
                    server.stop();
                }
            }
        }
    }
}
