/*
 * Keeps a WebSocket open to the active user's clinic and announces each newly pushed demand as a
 * notification, the same way MainServiceNotification does. Every start reloads the active user and
 * clinic, closes the previous socket and connects again. Messages are handled on the main thread.
 * Bon numbers are recorded in the list in Config that both services share, so a bon that either
 * service has already announced is not shown twice. Unlike MainServiceNotification, it creates no
 * notification channel and sends no broadcast when destroyed.
 */
package com.ixsalin.clinisys.dispensation.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixsalin.clinisys.dispensation.R;
import com.ixsalin.clinisys.dispensation.activity.DemandeActivity;
import com.ixsalin.clinisys.dispensation.dao.CliniqueDAO;
import com.ixsalin.clinisys.dispensation.dao.UserDAO;
import com.ixsalin.clinisys.dispensation.helper.Alerte;
import com.ixsalin.clinisys.dispensation.model.Clinique;
import com.ixsalin.clinisys.dispensation.model.ListDemandeRecuperation;
import com.ixsalin.clinisys.dispensation.model.User;
import com.ixsalin.clinisys.dispensation.param.Config;
import com.google.gson.Gson;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;

public class ServiceNotification extends Service {


    public final String TAG = "SocketNotification";


    CliniqueDAO cliniqueDAO;
    Clinique clinique = new Clinique();
    public User user = new User();
    URI uri;
    UserDAO userDAO;
    /**
     * Rebuilt on every start and closed on destroy; it stays null until connectWebSocket first
     * builds it.
     */
    WebSocketClient mWebSocketClient;
    final Gson gson = new Gson();
    /**
     * Set to the service itself in the constructor. It is used as the Context for notifications,
     * intents and vibration.
     */
    private Context context;

    public ServiceNotification() {
        super.onCreate();
        context = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("TimerTask", "onCreate");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("TimerTask", "onStartCommand");

        // The user and clinic are read again on each start command, so the socket follows whoever
        // is logged in at that moment.
        cliniqueDAO = new CliniqueDAO(getBaseContext());
        userDAO = new UserDAO(getBaseContext());
        user = userDAO.getUserActive();
        clinique = cliniqueDAO.getCliniqueByCodeCli(user.getCodeCli());

        // A repeated start replaces the client, so the previous one is closed first.
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
        }
        connectWebSocket();

        // START_STICKY asks the system to restart the service after it is killed. The intent may
        // then be null, which is fine because the method ignores it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("TimerTask", "onDestroyed");
        if (mWebSocketClient != null) {
            // Unlike MainServiceNotification, no broadcast is sent here, so destruction only
            // closes the socket.
            mWebSocketClient.close();
        }
    }


    private void connectWebSocket() {
        try {
            try {
                String urlWs = clinique.getUrlCli().replace("http", "ws");
                uri = new URI(urlWs + "/dispensation/notification");
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return;
            }

            // The callbacks below run on the socket library's own thread. Draft_17 selects the RFC
            // 6455 handshake.
            mWebSocketClient = new WebSocketClient(uri, new Draft_17()) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    Log.e("onOpen", "onOpen");
                }

                @Override
                public void onMessage(final String message) {
                    // Switching to the main thread means the shared list is read and written in
                    // turn with MainServiceNotification's handlers, never at the same time as
                    // them.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("onMessage", message);
                            try {
                                // notify only while a user is logged in
                                if (userDAO.getUserActive().getUserName().length() > 0) {
                                    // Text that is not a JSON array, or an element that is not an
                                    // object, throws JSONException. Elements already handled keep
                                    // their notifications, and the rest of the message is skipped.
                                    JSONArray jsonArray = new JSONArray(message);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        ListDemandeRecuperation demandeRecuperation =
                                                gson.fromJson(jsonArray.getJSONObject(i).toString(),
                                                        ListDemandeRecuperation.class);

                                        // The bon is added to the list before the next element is
                                        // checked, so a bon repeated within one message is
                                        // announced only once.
                                        if (!findNumbon(Config.demandeRecuperationsNotification,
                                                demandeRecuperation.getNumBon())) {

                                            // Marked as new before it is put into the intent
                                            // extra, so DemandeActivity receives the flag.
                                            demandeRecuperation.setNew_demande(true);
                                            Config.demandeRecuperationsNotification.add(demandeRecuperation.getNumBon());
                                            // The id is the bon's place in the list shared with
                                            // MainServiceNotification, which keeps the notifications
                                            // of both services visible instead of being replaced.
                                            sendNotification(Config.demandeRecuperationsNotification.size(), demandeRecuperation);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.e("onClose", "onClose");
                }

                @Override
                public void onError(Exception e) {
                    Log.e("Websocket", "Error " + e.getMessage());
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            // connect opens the socket in the background, so connection errors arrive in onError
            // rather than in this catch.
            mWebSocketClient.connect();
        } catch (Exception e) {
        }
    }

    private void sendNotification(int notificationId, ListDemandeRecuperation demandeRecuperation) {
        // The channel is the one MainServiceNotification creates; without one, Android 8 and
        // later show nothing.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "csys_disp_channel_id_01")
                        .setColor(0xFF008000)
                        .setSmallIcon(R.mipmap.eommerce)
                        .setContentTitle(demandeRecuperation.getNumBon())
                        .setContentText(demandeRecuperation.getNomPatient());

        Intent notificationIntent = new Intent(context, DemandeActivity.class);
        // NEW_TASK is required when a service starts an activity. CLEAR_TOP reuses an existing
        // DemandeActivity instead of stacking another.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("Demande", demandeRecuperation);
        // The notification id is the request code, so each tap opens the demand it announced.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // FLAG_UPDATE_CURRENT makes a reused request code carry the newest demand's extras.
        mBuilder.setContentIntent(contentIntent);

        //Set notification information:
        mBuilder.setAutoCancel(true);

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // On Android 8 and later this sound is ignored in favour of the channel's own sound
        // setting.
        mBuilder.setSound(notification);

        // Add as notification
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, mBuilder.build());

        Alerte.vibrate(this.context, 500);

    }


    /**
     * Linear, case-insensitive search: b12 matches an entry B12. A null numBon returns false.
     */
    public Boolean findNumbon(ArrayList<String> listNumBon, String numBon) {
        for (int i = 0; i < listNumBon.size(); i++) {
            if (listNumBon.get(i).equalsIgnoreCase(numBon)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so clients can only start this service.
        return null;
    }
}
