package com.solnelix.runningman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.solnelix.runningman.ui.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import server.DeliveryServer;

/**
 * Runs the app under Robolectric against the server stand-in: a fresh server from the seed for
 * each test, reached through the JVM's proxy settings, and a main looper driven while the app's
 * requests run on OkHttp's threads.
 */
public abstract class AppHarness {
    protected DeliveryServer server;

    @Before
    public void startServer() throws Exception {
        server = DeliveryServer.start(0, new File(System.getProperty("seed.file", "stubs/server/seed.json")));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Stands in for the platform's media scanner, which Robolectric lacks: starting a camera intent
     * with a file:// output (targetSdk 22) scans that file; this answers with the file's own address,
     * so the intent keeps it.
     */
    public static class MediaScanner extends android.content.ContentProvider {
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void installMediaScanner() {
        Robolectric.setupContentProvider(MediaScanner.class, android.provider.MediaStore.AUTHORITY);
    }

    protected App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    protected <T extends Activity> T launch(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen the app started, waited for. */
    protected Intent nextStarted() {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    protected void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        view.performClick();
    }

    /** Logs in on the login screen as a courier does and returns the screen it routes to. */
    protected Intent login(String mobile, String password) {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.mobileEditText, mobile);
        type(login, R.id.passwordEditText, password);
        click(login, R.id.loginSubmitButton);
        return nextStarted();
    }
}
