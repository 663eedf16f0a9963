// The stand-in host: Robolectric plays Android, the web runtime and the other apps. It boots the app
// from its launcher as Android would, prints what is on screen, then reads commands on standard input:
//   swipe | tap                               the guide: next page, tap the page
//   restart                                   a later launch from the launcher
//   <plug-in method> <JSON array of args>     a call of the page, as the runtime makes it
//   result <requestCode> <resultCode> <JSON>  another app's answer to the activity that started it
//   broadcast <action> <JSON>                 a broadcast, as the scanner sends it
//   wait <seconds>                            lets time pass, running the main looper
// After each line it runs the main looper and prints the intents that the app started for other apps.
package com.galnovex.uretail.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.HBuilder.integrate.SDK_WebView;
import com.galnovex.uretail.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

import io.dcloud.common.DHInterface.IWebview;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartHost {
    private Activity current;

    public static void main(String[] args) {
        boolean ok = JUnitCore.runClasses(StartHost.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                execute(line);
            } catch (Throwable e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                System.out.println("error: " + cause);
            }
            settle();
        }
    }

    /** Starts the launcher activity, as Android does when the app's icon is tapped. */
    private void launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        show(start(launcher));
        settle();
    }

    private void execute(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String command = words[0];
        String rest = words.length > 1 ? words[1].trim() : "";
        if (command.equals("swipe")) {
            ViewPager pager = pager();
            // Unlike a finger swipe, no touch events reach the pager, and the page changes without
            // the scroll animation; past the last page, ViewPager keeps the last one.
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            show(current);
        } else if (command.equals("tap")) {
            // performClick calls the page's click listener directly, so no touch events reach the
            // view as they would with a real tap.
            currentPage(pager()).performClick();
        } else if (command.equals("wait")) {
            settle((long) (Double.parseDouble(rest) * 1000));
        } else if (command.equals("restart")) {
            // Each restart builds a new instance of the launcher activity; the activities built
            // before stay alive and are not finished.
            launch();
        } else if (command.equals("result")) {
            String[] parts = rest.split("\\s+", 3);
            Intent data = new Intent();
            if (parts.length > 2) {
                data.putExtras(toBundle(new JSONObject(parts[2])));
            }
            // The result goes straight to onActivityResult of the activity now shown, whatever the
            // request code, without the pause and resume that Android puts around it.
            shadowOf(current).callOnActivityResult(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), data);
        } else if (command.equals("broadcast")) {
            String[] parts = rest.split("\\s+", 2);
            Intent intent = new Intent(parts[0]);
            if (parts.length > 1) {
                intent.putExtras(toBundle(new JSONObject(parts[1])));
            }
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        } else {
            SDK_WebView host = (SDK_WebView) current;
            JSONArray args = rest.isEmpty() ? new JSONArray() : new JSONArray(rest);
            host.getPlugin().getClass().getMethod(command, IWebview.class, JSONArray.class)
                    .invoke(host.getPlugin(), host.getPageWebview(), args);
        }
    }

    /** Runs what the app posted, lets background work finish, and follows the activities it started. */
    private void settle() {
        settle(500);
    }

    private void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Intents for other apps are only printed: nothing is launched, and none fails for
            // want of a matching app, as such a start would on a device.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (started.getComponent() != null
                        && started.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    show(start(started));
                } else {
                    ShadowActivity.IntentForResult forResult = shadowOf(current).getNextStartedActivityForResult();
                    System.out.println("started" + (forResult != null ? " for result " + forResult.requestCode : "")
                            + ": " + describe(started));
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes only the new activity through create, start and resume. Unlike
            // Android, the activity shown before is not paused or stopped, and the intent's flags
            // and the launch mode are not applied.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            if (!activity.isFinishing()) {
                current = activity;
            }
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void show(Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        String screen = "screen: " + activity.getClass().getSimpleName();
        if (activity instanceof SDK_WebView) {
            screen += " (the web page)";
        } else {
            ViewPager pager = pager();
            screen += ", guide page " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount()
                    + ": " + ((TextView) currentPage(pager)).getText() + "  " + dots();
        }
        System.out.println(screen);
    }

    private ViewPager pager() {
        return (ViewPager) ((ViewGroup) current.findViewById(R.id.contentFrameLayout)).getChildAt(0);
    }

    private static View currentPage(ViewPager pager) {
        try {
            Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
            position.setAccessible(true);
            for (int i = 0; i < pager.getChildCount(); i++) {
                View child = pager.getChildAt(i);
                if (position.getInt(child.getLayoutParams()) == pager.getCurrentItem()) {
                    return child;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no page shown");
    }

    private String dots() {
        ViewGroup indicator = (ViewGroup) ((ViewGroup) current.findViewById(R.id.contentFrameLayout)).getChildAt(1);
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < indicator.getChildCount(); i++) {
            int res = shadowOf(((ImageView) indicator.getChildAt(i)).getDrawable()).getCreatedFromResId();
            dots.append(res == R.drawable.banner_on ? "(o)" : " . ");
        }
        return dots.toString();
    }

    static String describe(Intent intent) {
        String target = intent.getComponent() != null ? intent.getComponent().flattenToShortString() : intent.getAction();
        return target + " " + describe(intent.getExtras());
    }

    static String describe(Bundle bundle) {
        if (bundle == null) {
            return "{}";
        }
        StringBuilder text = new StringBuilder("{");
        for (String key : new TreeSet<>(bundle.keySet())) {
            Object value = bundle.get(key);
            if (text.length() > 1) {
                text.append(", ");
            }
            text.append(key).append('=');
            if (value instanceof Bundle) {
                text.append(describe((Bundle) value));
            } else if (value instanceof byte[]) {
                text.append(new String((byte[]) value));
            } else if (value instanceof Object[]) {
                text.append(Arrays.toString((Object[]) value));
            } else {
                text.append(value);
            }
        }
        return text.append('}').toString();
    }

    /** JSON to extras: objects become Bundles, whole numbers longs. */
    static Bundle toBundle(JSONObject json) throws Exception {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                bundle.putBundle(key, toBundle((JSONObject) value));
            } else if (value instanceof Integer || value instanceof Long) {
                bundle.putLong(key, ((Number) value).longValue());
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }
}
