/*
 * Runs a Robolectric session that launches the app's launcher activity against ClinicServer on the
 * local machine and reports what its list shows. main runs the single test method through
 * JUnitCore and turns success or failure into exit code 0 or 1. start starts the server and writes
 * its port into Config.SERVEUR_CSYS_CORE before the activity is built. It then sets the network to
 * Wi-Fi only, launches the activity, drains the main looper, prints the clinic rows and saves a
 * screenshot. The server is stopped in a finally block, whichever step fails.
 */
package com.ixsalin.clinisys.dispensation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import com.ixsalin.clinisys.dispensation.model.Clinique;
import com.ixsalin.clinisys.dispensation.param.Config;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import clinic.ClinicServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host's part, done by Robolectric on this machine. It runs the stand-in server of
 * stubs/server on 127.0.0.1, points Config.SERVEUR_CSYS_CORE at it, puts the emulated device on
 * Wi-Fi, launches the launcher activity as the system does, prints the clinics shown and saves a
 * screenshot to target/start-MainActivity.png. Not a test: `mvn -B -q test-compile exec:exec@start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // JUnitCore with no listener prints nothing, so each failure's trace is printed here. The
        // exit status lets a shell or build tool see the outcome.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ClinicServer server = new ClinicServer();
        server.start();
        try {
            // Assigned before the activity is built, so anything reading it during startup sees
            // the local port. The path ends in "?wsdl", which
            // DossierSoinWSServiceAndroid.Connection strips to get the endpoint.
            Config.SERVEUR_CSYS_CORE = "http://127.0.0.1:" + server.getListeningPort() + "/dmi-core/DossierSoinWSService?wsdl";
            Context context = RuntimeEnvironment.getApplication();
            wifiOnly(context);

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            // Resolves the launcher activity from the manifest instead of naming a class. get(0)
            // throws when no activity declares MAIN with LAUNCHER, which fails the run.
            ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
            launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // setup() drives create, start, post-create, resume and visible, in the order the
            // system would.
            Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
            // Runs whatever the activity posted to the main looper during startup, so the list
            // reflects it before it is counted.
            shadowOf(getMainLooper()).idle();

            // A layout without lvClinique makes findViewById return null, which ends the run with
            // a NullPointerException on the next line.
            ListView list = activity.findViewById(R.id.lvClinique);
            System.out.println(activity.getClass().getSimpleName() + " shows " + list.getAdapter().getCount() + " clinics:");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // The cast relies on the adapter's items being Clinique objects, as
                // CliniqueAdapter supplies.
                Clinique clinique = (Clinique) list.getAdapter().getItem(i);
                System.out.println("  " + clinique.getNomCli() + " (" + clinique.getCodCli() + ") " + clinique.getUrlCli());
            }
            File file = new File("target/start-" + activity.getClass().getSimpleName() + ".png");
            screenshot(activity.getWindow().getDecorView(), file);
            System.out.println("screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * The phone at the clinic: Wi-Fi connected, no mobile network (LoginActivity refuses a local
     * address over the mobile network).
     */
    public static void wifiOnly(Context context) {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Drops Robolectric's default networks, so only the two set below exist.
        connectivity.clearAllNetworks();
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", true);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Making Wi-Fi the active network means getActiveNetworkInfo reports a connected Wi-Fi
        // link.
        connectivity.setActiveNetworkInfo(wifi);
    }

    public static NetworkInfo network(int type, String typeName, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // ShadowNetworkInfo.newInstance takes no type name, so mTypeName is set by reflection for
        // code that calls getTypeName.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    /**
     * Draws the view as the screen would show it (1080x1920) into a PNG file.
     */
    public static void screenshot(View view, File file) throws IOException {
        // draw needs a measured and laid-out view. Exact specs fix the size at 1080 by 1920,
        // whatever the emulated screen is.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates target and any missing parents. The boolean result is ignored, and a folder that
        // still cannot be created shows up as an IOException from the stream.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
