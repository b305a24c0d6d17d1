/*
 * Base for the Robolectric tests. Before each test it starts a fresh ClinicServer, points
 * Config.SERVEUR_CSYS_CORE at it and clears static notification state, and it stops the server
 * after the test. Subclasses put the app into the state they want through the DAOs (loggedIn) and
 * call the server over HTTP as another client would (http). They launch activities and poll with
 * waitFor, which takes turns advancing the emulated main looper and sleeping for a short real
 * time, so that Volley's threads and the server can answer. clickPopupItem and volleyThreads look
 * into the running framework and its threads where Robolectric offers no shadow.
 */
package com.ixsalin.clinisys.dispensation;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.ixsalin.clinisys.dispensation.dao.CliniqueDAO;
import com.ixsalin.clinisys.dispensation.dao.UserDAO;
import com.ixsalin.clinisys.dispensation.model.Clinique;
import com.ixsalin.clinisys.dispensation.model.User;
import com.ixsalin.clinisys.dispensation.param.Config;
import com.ixsalin.clinisys.dispensation.webservice.REST;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import clinic.ClinicServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stand-in server for each test and sets the emulated phone up as at the clinic.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Both are set in startServer for every test; url is the base that http() appends REST paths
     * to, and clinique() gives it as both of its addresses.
     */
    protected ClinicServer server;
    protected String url;
    protected Application app;

    @Before
    public void startServer() throws IOException {
        server = new ClinicServer();
        server.start();
        url = server.getUrl();
        // Sends the app's registry calls to this server. The field is static, so it is set again
        // for each test, and a test may overwrite it afterwards, as the unreachable-registry test
        // does.
        Config.SERVEUR_CSYS_CORE = url + "/dmi-core/DossierSoinWSService?wsdl";
        // A static list: without clearing it, it would keep entries that an earlier test added in
        // the same JVM.
        Config.demandeRecuperationsNotification.clear();
        app = RuntimeEnvironment.getApplication();
        Start.wifiOnly(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper, on the emulated clock too, until the condition holds (10 s at most).
     */
    protected void waitFor(BooleanSupplier condition) {
        // The deadline is real time, so emulated time runs ahead of it: each round sleeps about 10
        // ms of real time but advances the main looper by 20 ms, running whatever is posted or
        // falls due in that span.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            // The condition is checked after the looper step, so results the main thread posts
            // during that step count at once.
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The real sleep gives Volley's threads and the server time to work, because
                // idling the looper only runs main-thread tasks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws AssertionError, which ends the test unless a caller catches it.
        fail("condition not met in time");
    }

    /**
     * Lets pending answers arrive for a while when nothing specific is awaited.
     */
    protected void settle(long millis) {
        // The same loop as waitFor but with no condition: it always uses the whole span and never
        // fails.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected Clinique clinique() {
        // Both address arguments are the server's url, so every path the app appends to either one
        // reaches the local server; code OLI is the one the tests look drafts up by.
        return new Clinique(1, "Clinique Les Oliviers", "OLI", url, url, false);
    }

    /**
     * The state LoginActivity leaves after a good login: the clinic active, the user and the
     * server's token stored.
     */
    protected User loggedIn(String userName, String password) throws IOException {
        Clinique clinique = clinique();
        // Stored active so that the app treats it as the chosen clinic, which is how the test that
        // skips straight to the login uses it.
        clinique.setActive(true);
        new CliniqueDAO(app).addListClinique(new ArrayList<>(Collections.singletonList(clinique)));
        User user = new User();
        user.setUserName(userName);
        user.setPassWord(password);
        user.setCodeCli(clinique.getCodCli());
        // A real login against the server, whose raw answer body becomes the token. The form
        // values are sent unencoded, so names and passwords must not contain & or =.
        user.setToken(http("POST", REST.LOGIN, null, "username=" + userName + "&password=" + password));
        user.setActive(true);
        new UserDAO(app).addUser(user);
        return user;
    }

    /**
     * A call to the stand-in server, as another client would make it; the body of its answer.
     */
    protected String http(String method, String path, String token) throws IOException {
        return http(method, path, token, null);
    }

    /** The same, with a form body. */
    protected String http(String method, String path, String token, String form) throws IOException {
        // The path is appended to url unchanged, so any query string must already be part of it.
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("x-auth-token", token);
        }
        // The body is written before getResponseCode, so it goes out with the request; with no
        // form, nothing is written.
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes("UTF-8"));
        }
        // HttpURLConnection throws from getInputStream for codes of 400 and above, so the error
        // stream is read instead. That stream can be null when there is no body, and
        // try-with-resources skips closing a null resource.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // A null stream gives an empty string; read returns -1 at the end of the stream, which
            // stops the loop.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** The dispatcher threads of every Volley queue started so far: five more for each new queue. */
    protected static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof NetworkDispatcher || t instanceof CacheDispatcher).count();
    }

    protected <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist when this returns; intents it starts are queued for nextStartedActivity
        // rather than launched.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    protected Intent nextStartedActivity() {
        // Removes and returns the oldest intent not yet taken, or null if there is none, so each
        // call consumes one in the order they were started.
        return shadowOf(app).getNextStartedActivity();
    }

    protected String toast() {
        // Null when no toast has been shown since the last reset.
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Clicks the item of the popup menu shown last (a support PopupMenu, which has no shadow).
     */
    protected void clickPopupItem(int itemId) {
        // mViews is the framework's private list of window root views, in the order they were
        // added. The last one is taken as the popup's window, so no other window may open after
        // the menu.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView list = findListView(roots.get(roots.size() - 1));
        ListAdapter adapter = list.getAdapter();
        // The first item whose MenuItem id matches is clicked. No match fails with AssertionError,
        // which a test can catch to check that an item is absent.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((android.view.MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        fail("no such menu item");
    }

    private ListView findListView(View view) {
        // Searches depth-first, visiting children in index order; the first ListView found wins,
        // and null means the tree contains none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
