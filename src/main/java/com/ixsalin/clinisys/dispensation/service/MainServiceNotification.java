/*
 * Runs as a started service that keeps a WebSocket open to the active user's clinic and turns
 * pushed demands into system notifications. Each start reads the active user and their clinic from
 * the DAOs, closes any earlier socket and opens a new one at the clinic URL with the scheme
 * switched to ws. Incoming text is parsed on the main thread as a JSON array of demands. Each
 * demand whose bon number is not yet in the list kept in Config is recorded there and announced,
 * and tapping the notification opens DemandeActivity on that demand. On destruction the socket is
 * closed and a broadcast is sent to NotificationBroadCastReceiver.
 */
package com.ixsalin.clinisys.dispensation.service;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixsalin.clinisys.dispensation.R;
import com.ixsalin.clinisys.dispensation.activity.DemandeActivity;
import com.ixsalin.clinisys.dispensation.activity.NotificationBroadCastReceiver;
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

public class MainServiceNotification extends Service {
    public final String TAG = "SocketNotification";
    CliniqueDAO cliniqueDAO;
    Clinique clinique = new Clinique();
    public User user = new User();
    URI uri;
    UserDAO userDAO;
    /**
     * Replaced on every start and closed on destroy; it stays null until connectWebSocket first
     * builds it.
     */
    WebSocketClient mWebSocketClient;
    final Gson gson = new Gson();
    /**
     * Set to the service itself in the constructor. It is used as the Context for the builder, the
     * intents and the vibration.
     */
    private Context context;

    public MainServiceNotification() {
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
        // The DAOs and the user and clinic pair are reloaded on every start command, so a change
        // of logged-in user or clinic takes effect at the next start.
        cliniqueDAO = new CliniqueDAO(getBaseContext());
        userDAO = new UserDAO(getBaseContext());
        user = userDAO.getUserActive();
        clinique = cliniqueDAO.getCliniqueByCodeCli(user.getCodeCli());
        // A repeated start replaces the client, so the previous one is closed first.
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
        }
        connectWebSocket();
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, which does no harm because it is never read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("TimerTask", "onDestroyed");
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
        }
        // The broadcast is explicit, carries no extras and is sent only after the socket has been
        // closed.
        sendBroadcast(new Intent(this, NotificationBroadCastReceiver.class));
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

            // Draft_17 selects the RFC 6455 handshake. These callbacks run on the client's own
            // thread, not on the main thread.
            mWebSocketClient = new WebSocketClient(uri, new Draft_17()) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    Log.e("onOpen", "onOpen");
                }

                @Override
                public void onMessage(final String message) {
                    // In both services every read and write of the shared Config list happens
                    // inside such a main-thread post. Their handlers therefore never touch the
                    // list or the DAO at the same time.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("onMessage", message);
                            try {
                                // notify only while a user is logged in
                                if (userDAO.getUserActive().getUserName().length() > 0) {
                                    // If the text is not a JSON array, or an element is not an
                                    // object, a JSONException ends the loop. Elements before the
                                    // bad one have already been notified, and those after it are
                                    // dropped.
                                    JSONArray jsonArray = new JSONArray(message);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        ListDemandeRecuperation demandeRecuperation =
                                                gson.fromJson(jsonArray.getJSONObject(i).toString(), ListDemandeRecuperation.class);

                                        // A bon that appears twice in one message is notified
                                        // once, because its first occurrence is added to the list
                                        // before the next element is checked.
                                        if (!findNumbon(Config.demandeRecuperationsNotification,
                                                demandeRecuperation.getNumBon())) {

                                            // The flag is set before the demand goes into the
                                            // intent extra, so the opened activity receives it as
                                            // new.
                                            demandeRecuperation.setNew_demande(true);
                                            Config.demandeRecuperationsNotification.add(demandeRecuperation.getNumBon());
                                            // The id is the bon's place in the list both services
                                            // share, so each bon gets its own entry instead of
                                            // replacing one this service or ServiceNotification
                                            // showed before.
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
            // connect returns at once and opens the socket on a background thread. Connection
            // failures therefore reach onError rather than this catch.
            mWebSocketClient.connect();
        } catch (Exception e) {
        }
    }

    /**
     * TargetApi only silences the lint check on the channel calls. The runtime version check below
     * keeps those calls off devices older than Android 8.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void sendNotification(int notificationId, ListDemandeRecuperation demandeRecuperation) {
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "csys_disp_channel_id_01";
            // Creating a channel with an ID that already exists only updates its name and
            // description, so repeating this for each notification changes nothing else.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "My Notifications", NotificationManager.IMPORTANCE_MAX);

            notificationChannel.setDescription("Channel description");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            // Entries alternate off and on times in milliseconds: vibrate at once for 1000 ms,
            // pause 500 ms, then vibrate another 1000 ms.
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            mNotifyMgr.createNotificationChannel(notificationChannel);
        }

        // The channel ID must match the one created above. The colour 0xFF008000 is opaque green
        // in ARGB.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "csys_disp_channel_id_01")
                        .setColor(0xFF008000)
                        .setSmallIcon(R.mipmap.eommerce)
                        .setContentTitle(demandeRecuperation.getNumBon())
                        .setContentText(demandeRecuperation.getNomPatient());

        Intent notificationIntent = new Intent(context, DemandeActivity.class);
        // NEW_TASK is required to start an activity from a service context. CLEAR_TOP removes the
        // activities above an existing DemandeActivity instead of stacking another copy.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("Demande", demandeRecuperation);
        // The notification id is the request code, so each notification keeps its own
        // PendingIntent and a tap opens the demand it announced.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // With FLAG_UPDATE_CURRENT, a PendingIntent that reuses a request code takes the newest
        // extras, so a repeated id points at the latest demand.
        mBuilder.setContentIntent(contentIntent);

        //Set notification information:  
        mBuilder.setAutoCancel(true);

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // On Android 8 and later the channel's settings decide the sound, and this value applies
        // only on older versions.
        mBuilder.setSound(notification);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, mBuilder.build());

        Alerte.vibrate(this.context, 500);

    }

    /**
     * Case-insensitive linear scan: with the list holding B12, a numBon of b12 returns true. A
     * null numBon never matches.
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
