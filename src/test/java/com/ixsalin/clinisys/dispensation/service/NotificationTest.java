/*
 * Drives the two notification services through a logged-in session on the test base. Opening the
 * request list starts MainServiceNotification, and each service's WebSocket client announces open
 * requests as notifications, titled with the request number and texted with the patient. The tests
 * feed messages straight into the clients' onMessage, then idle the main looper before checking.
 * They read the notifications through the shadow NotificationManager and follow a tap through its
 * saved PendingIntent to DemandeActivity. Together they cover duplicate announcements, the
 * logged-in requirement, socket closing on restart or destroy, and the handover to
 * ServiceNotification.
 */
package com.ixsalin.clinisys.dispensation.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixsalin.clinisys.dispensation.AppTestBase;
import com.ixsalin.clinisys.dispensation.activity.DemandeActivity;
import com.ixsalin.clinisys.dispensation.activity.ListDemandeActivity;
import com.ixsalin.clinisys.dispensation.dao.UserDAO;
import com.ixsalin.clinisys.dispensation.model.ListDemandeRecuperation;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends AppTestBase {
    /**
     * Every notification from either service is expected on this channel id.
     */
    private static final String CHANNEL = "csys_disp_channel_id_01";

    /** The open requests of the stand-in, numBon to patient. */
    private static Map<String, String> open() {
        // These are the five requests the services are expected to announce when they start. The
        // map is sorted by number so a failing comparison prints in a stable order.
        Map<String, String> open = new TreeMap<>();
        open.put("B00101", "TRABELSI Leila");
        open.put("B00102", "GHARBI Youssef");
        open.put("B00103", "MEJRI Fatma");
        open.put("B00104", "HAMMAMI Hedi");
        open.put("B00105", "BEN SALEM Karim");
        return open;
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notifications shown, title to text. */
    private Map<String, String> shown() {
        Map<String, String> shown = new TreeMap<>();
        // A second notification with the same title overwrites its entry, so the map's size counts
        // distinct request numbers.
        for (Notification n : shadowOf(manager()).getAllNotifications()) {
            shown.put(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)),
                    String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return shown;
    }

    /** What a tap on the notification of this request opens. */
    private Intent tap(String numBon) {
        for (Notification n : shadowOf(manager()).getAllNotifications()) {
            if (numBon.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                // The content intent is read back from the shadow PendingIntent, and it must
                // target DemandeActivity.
                Intent intent = shadowOf(n.contentIntent).getSavedIntent();
                assertEquals(DemandeActivity.class.getName(), intent.getComponent().getClassName());
                return intent;
            }
        }
        // Fails the test when no notification carries this number.
        throw new AssertionError("no notification " + numBon);
    }

    private static String request(Intent intent) {
        return ((ListDemandeRecuperation) intent.getSerializableExtra("Demande")).getNumBon();
    }

    private void idle() {
        // Runs the tasks waiting on the main looper, so anything the message handling posted there
        // has happened before the checks.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void theServiceTheRequestListStartsAnnouncesEachOpenRequestAndATapOpensIt() throws Exception {
        loggedIn("amine", "amine123");
        launch(ListDemandeActivity.class, new Intent());
        // Opening the request list must have started MainServiceNotification. The captured intent
        // is reused to build that service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainServiceNotification.class.getName(), started.getComponent().getClassName());

        // Runs onStartCommand with no flags and start id 1.
        Robolectric.buildService(MainServiceNotification.class, started).create().startCommand(0, 1);
        // The announcements arrive from the service's own work, so the test polls until all five
        // are shown.
        waitFor(() -> shown().size() == 5);
        assertEquals(open(), shown());
        assertNotNull(manager().getNotificationChannel(CHANNEL));

        assertEquals("B00103", request(tap("B00103")));
        // A tap opens the request it names. Loading it marks the request on the server as opened
        // by the logged-in user, which is then checked through the API.
        DemandeActivity demande = launch(DemandeActivity.class, tap("B00102"));
        assertEquals("B00102", demande.demande.getNumBon());
        waitFor(() -> "B00102".equals(DemandeActivity.demandeRecuperation.getNumBon()));
        assertTrue(http("GET", "/dispensation/api/demandes-recuperation/B00102", "token-sami-41c9")
                .contains("\"ouvertePar\":\"amine\""));
    }

    @Test
    public void onlyArraysOfRequestsNotYetAnnouncedByEitherServiceAreAnnouncedWhileAUserIsLoggedIn() throws Exception {
        loggedIn("amine", "amine123");
        MainServiceNotification main = Robolectric.buildService(MainServiceNotification.class).create().startCommand(0, 1).get();
        waitFor(() -> shown().size() == 5);

        // Only B00199 is announced from this array; the lower-case b00101 and the second B00199
        // add nothing.
        main.mWebSocketClient.onMessage("[{\"numBon\":\"B00199\",\"nomPatient\":\"NOUVEAU Nabil\"},{\"numBon\":\"b00101\"},{\"numBon\":\"B00199\"}]");
        // A lone object and text that is not JSON are both ignored, so only arrays are read.
        main.mWebSocketClient.onMessage("{\"numBon\":\"B00200\",\"nomPatient\":\"OBJET Seul\"}");
        main.mWebSocketClient.onMessage("pas du JSON");
        idle();
        Map<String, String> expected = open();
        expected.put("B00199", "NOUVEAU Nabil");
        assertEquals(expected, shown());

        // ServiceNotification does not repeat B00199, which the other service already announced,
        // and adds only B00300.
        ServiceNotification other = Robolectric.buildService(ServiceNotification.class).create().startCommand(0, 1).get();
        other.mWebSocketClient.onMessage("[{\"numBon\":\"B00199\"},{\"numBon\":\"B00300\",\"nomPatient\":\"AUTRE Ali\"}]");
        idle();
        expected.put("B00300", "AUTRE Ali");
        assertEquals(expected, shown());
        // Taps still open the right request for notifications from either service.
        assertEquals("B00101", request(tap("B00101")));
        assertEquals("B00300", request(tap("B00300")));

        // With the clinic's user deleted, a new array is ignored. Logging in again lets the same
        // message through.
        new UserDAO(app).deleteUserByCodeCli("OLI");
        main.mWebSocketClient.onMessage("[{\"numBon\":\"B00400\",\"nomPatient\":\"SANS Utilisateur\"}]");
        idle();
        assertEquals(expected, shown());

        loggedIn("amine", "amine123");
        main.mWebSocketClient.onMessage("[{\"numBon\":\"B00400\",\"nomPatient\":\"SANS Utilisateur\"}]");
        idle();
        assertEquals("SANS Utilisateur", shown().get("B00400"));
    }

    @Test
    public void aRepeatedStartAndTheEndOfEitherServiceCloseTheSocketItLeaves() throws Exception {
        loggedIn("amine", "amine123");
        for (ServiceController<?> c : Arrays.asList(Robolectric.buildService(MainServiceNotification.class),
                Robolectric.buildService(ServiceNotification.class))) {
            // Reads the private client field, because a second start may replace it.
            WebSocketClient first = ReflectionHelpers.getField(c.create().startCommand(0, 1).get(), "mWebSocketClient");
            waitFor(() -> first.getReadyState() == WebSocket.READYSTATE.OPEN);
            // A second start on the same service opens a new socket and closes the first one.
            WebSocketClient second = ReflectionHelpers.getField(c.startCommand(0, 2).get(), "mWebSocketClient");
            // close() leaves OPEN at once; the handshake's end is up to the library.
            waitFor(() -> first.getReadyState() != WebSocket.READYSTATE.OPEN
                    && second.getReadyState() == WebSocket.READYSTATE.OPEN);
            // Destroying the service closes the socket it still holds.
            c.destroy();
            assertNotEquals(WebSocket.READYSTATE.OPEN, second.getReadyState());
        }
    }

    @Test
    public void whenTheServiceTheRequestListStartedIsDestroyedServiceNotificationTakesOverOnTheSameChannel() throws Exception {
        loggedIn("amine", "amine123");
        launch(ListDemandeActivity.class, new Intent());
        // Destroying the service that the list started makes the app start ServiceNotification in
        // its place.
        Robolectric.buildService(MainServiceNotification.class, shadowOf(app).getNextStartedService()).create().destroy();
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceNotification.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(ServiceNotification.class, started).create().startCommand(0, 1);
        // The replacement announces the same five open requests, all on the same channel id.
        waitFor(() -> shown().size() == 5);
        assertEquals(open(), shown());
        for (Notification n : shadowOf(manager()).getAllNotifications()) {
            assertEquals(CHANNEL, n.getChannelId());
        }
        assertEquals("B00104", request(tap("B00104")));
        assertEquals("B00105", request(tap("B00105")));
    }
}
