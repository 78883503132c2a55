package omms.com.hamoride;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import omms.com.hamoride.entity.GlobalConfigurationZone;
import omms.com.hamoride.model.AppModel;
import stub.server.StubApiServer;

/**
 * Drives the app as Android would under Robolectric: starts the stand-in server, launches the
 * launcher activity, lets the main looper and the app's AsyncTasks run, and follows the
 * activities the app starts.
 */
public final class AppDriver {

    /** The controller of the activity that {@link #follow} started last (to pause, stop, resume it). */
    public static ActivityController<? extends Activity> lastController;

    private AppDriver() {
    }

    /** The stand-in server, running and reset to its seed state. */
    public static StubApiServer server() {
        StubApiServer server = StubApiServer.start();
        server.reset();
        return server;
    }

    /** Runs the main looper (and lets background tasks finish) until the condition holds. */
    public static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the main looper and background tasks settle for a while. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the app to start an activity of the given class, and starts it. */
    public static <T extends Activity> T follow(final Class<T> cls) {
        final Intent[] started = new Intent[1];
        waitUntil("start of " + cls.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent() != null
                        && next.getComponent().getClassName().equals(cls.getName())) {
                    started[0] = next;
                }
                return started[0] != null;
            }
        });
        ActivityController<T> controller = Robolectric.buildActivity(cls, started[0]).setup();
        lastController = controller;
        T activity = controller.get();
        settle();
        return activity;
    }

    /** Launches the app from its launcher activity up to its main screen. */
    public static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        return follow(MainActivity.class);
    }

    /** Opens the login form from the logged-out drawer and logs in; returns the login form. */
    public static View login(final MainActivity main, String id, String password, int zoneIndex) {
        dismissDialogs();
        main.findViewById(R.id.option_menu_login).performClick();
        settle();
        View form = main.getFragmentManager().findFragmentByTag(LoginFragment.TAG).getView();
        ((Spinner) form.findViewById(R.id.login_zone_spinner)).setSelection(zoneIndex);
        ((EditText) form.findViewById(R.id.idEdit)).setText(id);
        ((EditText) form.findViewById(R.id.passwdEdit)).setText(password);
        form.findViewById(R.id.login_button).performClick();
        settle();
        return form;
    }

    /** Logs the seed user in and waits for the logged-in main screen. */
    public static void loginAs(final MainActivity main, String id, String password) {
        List<GlobalConfigurationZone> zones = AppModel.getGlobalConfigurationZone(main);
        int zoneIndex = 0;
        while (zones.get(zoneIndex).isZoneIdEmpty()) {
            zoneIndex++;
        }
        login(main, id, password, zoneIndex);
        waitUntil("logged-in main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppModel.isLogin(main) && main.findViewById(R.id.tablayout).getVisibility() == View.VISIBLE
                        && main.getFragmentManager().findFragmentByTag(LoginFragment.TAG) == null;
            }
        });
    }

    /** The text of the TextView with the given id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The showing dialog (the newest, if several) that holds a TextView with exactly the given text; null if none. */
    public static Dialog showingDialog(String text) {
        Dialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                for (TextView view : textViews(dialog.getWindow().getDecorView())) {
                    if (text.equals(view.getText().toString())) {
                        shown = dialog;
                    }
                }
            }
        }
        return shown;
    }

    /** Waits until a showing dialog holds a TextView with exactly the given text, and returns that dialog. */
    public static Dialog dialog(final String text) {
        waitUntil("dialog " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return showingDialog(text) != null;
            }
        });
        return showingDialog(text);
    }

    /** The TextViews in the tree under view, in layout order. */
    public static List<TextView> textViews(View view) {
        List<TextView> found = new ArrayList<TextView>();
        if (view instanceof TextView) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(textViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /** Closes the dialogs that are showing, as a tap outside or on close would. */
    public static void dismissDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        settle();
    }

    /** The Google map that the fragment with the given id hands to the app. */
    public static GoogleMap map(Activity activity, int id) {
        Fragment fragment = activity.getFragmentManager().findFragmentById(id);
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) fragment).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        waitUntil("map", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map[0] != null;
            }
        });
        return map[0];
    }
}
