/*
 * Launches MainActivity under Robolectric and talks to it over the prirario/native channel as the
 * Dart side would, both for the other tests and for a run by hand. intent chooses the launcher or
 * a VIEW intent, and launch builds and resumes the activity that intent names. call packs key and
 * value arguments, sends them, and pumps the main looper until the reply arrives.
 */
package com.prirario.prirario_web_browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Starts the app under Robolectric as Android would: from the launcher, or from a VIEW intent
 * with the link given as -Durl. As the Dart side, it then calls getInitialUrl and sdkInt.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static final String CHANNEL = "prirario/native";

    /** The intent the launcher sends, or a VIEW intent for url when it is given. */
    public static Intent intent(String url) {
        Context context = RuntimeEnvironment.getApplication();
        // A missing or empty -Durl both mean a launcher start.
        if (url == null || url.isEmpty()) {
            return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The activity that the manifest's VIEW filter names.
        return view.setComponent(context.getPackageManager().resolveActivity(view, 0).getComponentInfo().getComponentName());
    }

    /** Starts the activity that the intent names, through created, started and resumed. */
    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> launch(Intent intent) throws ClassNotFoundException {
        // The class comes from the resolved component, so a link start runs whatever activity the
        // VIEW filter names, cast to MainActivity.
        Class<MainActivity> activity = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup();
    }

    public static BinaryMessenger messenger(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Calls method with the given keys and values as the Dart side, and waits for the reply. */
    public static BinaryMessenger.Reply call(MainActivity activity, String method, Object... keysAndValues) throws InterruptedException {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException,
        // and a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        BinaryMessenger.Reply reply = messenger(activity).send(CHANNEL, method, arguments);
        // Work off the UI thread posts its reply to the main looper.
        for (int i = 0; i < 1000 && !reply.answered; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply;
    }

    @Test
    public void run() throws Exception {
        // With no url property set, the app starts from the launcher.
        MainActivity activity = launch(intent(System.getProperty("url"))).get();
        for (String method : new String[] {"getInitialUrl", "sdkInt"}) {
            System.out.println(method + " -> " + call(activity, method));
        }
    }
}
