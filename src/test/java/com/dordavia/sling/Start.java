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
import android.widget.Toast;

import com.dordavia.sling.model.ServerBaseUrls;
import com.dordavia.sling.util.SettingsManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubserver.StubServer;
import stubserver.TestServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

    /** The stub server's address, as firebase_database_url names it. */
    public static final String SERVER = "http://localhost:" + SERVER_PORT;

    @Test
    public void start() {
        List<Activity> screens = launch(screen -> {
            System.out.println("Screen " + screen.getClass().getSimpleName() + ": " + visibleTexts(screen.getWindow().getDecorView()));
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && shownOn(dialog, screen)) {
                    System.out.println("  Dialog: " + visibleTexts(dialog.getWindow().getDecorView()));
                }
            }
            if (screen.getWindow().getDecorView().getWidth() > 0) {
                File png = new File("target/start", screen.getClass().getSimpleName() + ".png");
                screenshot(screen, png);
                System.out.println("  Screenshot: " + png);
            }
        });
        assertFalse(screens.isEmpty());
    }

    /** As launch(whenIdle), handing the screens to nobody. */
    public static List<Activity> launch() {
        return launch(screen -> {
        });
    }

    /**
     * Starts the launcher activity as the home screen does, then each screen the app opens in
     * turn, through the lifecycle Android gives them; returns them in order. Each one runs until
     * the app is idle or opens the next; then it is handed to whenIdle.
     */
    public static List<Activity> launch(Consumer<Activity> whenIdle) {
        // Frames come at the display's pace as the clock runs, as on a phone; Robolectric would
        // otherwise run each frame at once, and the splash's reveal animation never ends then.
        ShadowChoreographer.setPaused(true);
        // The backend address built into the app is a placeholder; the one it loads at start, once
        // signed in (UtterApp.eventNotify), points at the stub server. The user opens the app when
        // that is done, so that the first screen's requests reach the backend.
        for (int step = 0; step < 100 && SettingsManager.getInstance().getObject("BASE_URLS", ServerBaseUrls.class) == null; step++) {
            runFor(Duration.ofMillis(100));
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<Activity> screens = new ArrayList<>();
        ActivityController<? extends Activity> previous = null;
        while (intent != null && screens.size() < 10) {
            if (previous != null && previous.get().isDestroyed()) {
                previous = null;
            }
            if (previous != null) {
                previous.pause();
            }
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(screenClass(intent), intent).create();
            // A screen that finishes in onCreate is destroyed at once, never shown.
            if (screen.get().isFinishing()) {
                screen.destroy();
            } else {
                screen.start().postCreate(null).resume().visible();
            }
            if (previous != null) {
                previous.stop();
                if (previous.get().isFinishing()) {
                    previous.destroy();
                }
            }
            screens.add(screen.get());
            intent = runUntilIdle();
            whenIdle.accept(screen.get());
            previous = screen;
        }
        return screens;
    }

    private static Class<? extends Activity> screenClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("No screen " + intent.getComponent(), e);
        }
    }

    /**
     * Runs the main looper, 10 s of the app's time at most, while background threads answer;
     * returns the next screen the app starts, or null when it starts none.
     */
    public static Intent runUntilIdle() {
        Application app = RuntimeEnvironment.getApplication();
        for (int step = 0; step < 100; step++) {
            runFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                shadowOf(Looper.getMainLooper()).idle();
                return next;
            }
        }
        return null;
    }

    /** Runs the main looper for that long of the app's time, and gives background threads a moment. */
    private static void runFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the main looper until the condition holds, 10 s of the app's time at most; whether it holds. */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, Duration.ofMillis(20));
    }

    /** As waitFor(condition), giving background threads that long of real time at each 100 ms step. */
    public static boolean waitFor(BooleanSupplier condition, Duration pause) {
        for (int step = 0; step < 100 && !condition.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(pause.toMillis());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** What the stub server answers to a GET of the path, or "" when it answers with an error. */
    public static String get(String path) {
        try (Scanner in = new Scanner(new URL(SERVER + path).openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        } catch (IOException e) {
            return "";
        }
    }

    /** Posts the JSON body to the stub server, as another phone or the backend's own tools would; returns its answer. */
    public static String post(String path, String body) throws IOException {
        return send("POST", path, body);
    }

    /** Sends the JSON body to the stub server with the method; returns its answer. */
    public static String send(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    /** The texts of the shown text views and buttons under the view, top to bottom. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        for (TextView text : views(view, TextView.class)) {
            if (text.getText().length() > 0) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** The shown text view under the view (itself included) holding the text, or null. */
    public static View find(View view, String text) {
        if (!view.isShown())
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Clicks the shown text view under the root holding the text, and runs the main looper. */
    public static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the last toast, or null. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** The shown views of the type under the view (itself included), top to bottom. */
    public static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> views = new ArrayList<>();
        if (!view.isShown() || view.getAlpha() == 0) {
            return views;
        }
        if (type.isInstance(view)) {
            views.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return views;
    }

    static boolean shownOn(Dialog dialog, Activity screen) {
        Context context = dialog.getContext();
        while (context != screen && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == screen;
    }

    static void screenshot(Activity screen, File png) {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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

        /**
         * Gives each test a sandbox of its own, as each start of the app on a phone is a process
         * of its own: no static state of an earlier start is left. The stub server's classes
         * stay the runner's, so that a test reaches the server it started (TestServer).
         */
        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass(method.getDeclaringClass().getName() + "#" + method.getName())
                    .doNotAcquirePackage("stubserver")
                    .build();
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            server = TestServer.start(SERVER_PORT);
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
