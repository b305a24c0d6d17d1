/*
 * Static helpers around network use. onErrorMessage turns a Volley failure into a French alert
 * through Alerte, and for a 401 or 403 it also calls tokenFailed, which opens the login screen for
 * the same clinic, removes that clinic's stored user and closes the calling activity. The other
 * methods lift the thread policy, convert HTML to styled text on old and new Android versions, and
 * probe a URL, the internet or a host and port, blocking the calling thread while they do.
 */
package com.ixsalin.clinisys.dispensation.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ixsalin.clinisys.dispensation.activity.LoginActivity;
import com.ixsalin.clinisys.dispensation.dao.UserDAO;
import com.ixsalin.clinisys.dispensation.model.Clinique;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

public class OtherFunction {



    /**
     * Checks the error type in the order written and stops at the first match, returning true once
     * an alert has been shown; an unlisted VolleyError subtype, or any exception thrown while
     * handling (for example a null networkResponse when the status code is read), gives false with
     * no alert.
     */
    public static Boolean onErrorMessage(Activity activity, Context context, VolleyError error, Clinique clinique, UserDAO userDAO) {
        try {
            if (error instanceof NetworkError) {
                Alerte.getAlerte(context, false, "Veuillez vérifier votre connexion !");
                return true;
            } else if (error instanceof ServerError) {
                // A 409 shows the server's own description, read from the JSON body by
                // VolleyFunction, instead of the generic server message.
                if(error.networkResponse.statusCode == 409){
                    Alerte.getAlerte(context, false, VolleyFunction.getResponseBodyFromVolleyError(error));
                    return true;
                }
                Alerte.getAlerte(context, false, "Le serveur ne répond pas. Veuillez réessayer !!");
                return true;
            } else if (error instanceof AuthFailureError) {
                // Only these two codes end the session; other auth failures just show the
                // connection message.
                if(error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403){
                    Alerte.getAlerte(context, false, VolleyFunction.getAuthenificationMessage(error.networkResponse.statusCode));
                    tokenFailed(activity, context, clinique, userDAO);
                    return  true;
                }
                Alerte.getAlerte(context, false, "Veuillez vérifier votre connexion !");
                return true;
            } else if (error instanceof ParseError) {
                Alerte.getAlerte(context, false, "Veuillez réessayer !!");
                return true;
            } else if (error instanceof NoConnectionError) {
                Alerte.getAlerte(context, false, "Veuillez vérifier votre connexion !");
                return true;
            } else if (error instanceof TimeoutError) {
                Alerte.getAlerte(context, false, "Délai de connection dépassé! Vérifiez votre connexion Internet.");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * The login screen starts first, then the stored user for the clinic's code is deleted, then
     * the caller finishes; an exception at any step is printed and the later steps are skipped.
     */
    public static void tokenFailed(Activity activity,  Context context, Clinique clinique, UserDAO userDAO){
        try{
            Intent intent = new Intent(context,LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("Clinique",clinique);
            context.startActivity(intent);
            userDAO.deleteUserByCodeCli(clinique.getCodCli());
            activity.finish();

        } catch (Exception e){
            e.printStackTrace();
        }
    }


    public static void strictMode(){
        // permitAll lifts every check for the calling thread, so the blocking probes below can run
        // on the main thread without a StrictMode violation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    public static Spanned fromHtml(String html){
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }


    public static boolean isConnectedToServer(String url) {
        try{
            URL myUrl = new URL(url);
            URLConnection connection = myUrl.openConnection();
            // The 5 s limit covers connecting only; any failure, including a malformed URL, is
            // logged and reported as false.
            connection.setConnectTimeout(5000);
            connection.connect();
            return true;
        } catch (Exception e) {
            MessageLog.CatchMessage(new Exception().getStackTrace(), e);
            return false;
        }
    }


    public static boolean isConnectToInternet(){
        boolean response = true;
        try
        {
            // Reachability is judged by name resolution alone and no connection is opened; a
            // failed lookup lands in the catch and gives false.
            InetAddress ipAddr = InetAddress.getByName("www.google.com");
            if (ipAddr.equals(""))
            {
                response = false;
            }else {
                response = true;
            }

        }
        catch (Exception e) {
            response = false;
            Log.d("TAGConnectNet","isConnectToInternet error:"+e);
        }
        return  response;
    }


    public static boolean telnetToHost(String address,int port) throws IOException {
        if (port==0){
            port=80;
        }

        // The constructor connects at once; a refused or unreachable host throws an IOException to
        // the caller rather than returning false, and no connect timeout is set.
        Socket skt = new Socket(address,port);
        // closing the streams also closes the socket
        try (PrintWriter out = new PrintWriter(skt.getOutputStream(), true)) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(skt.getInputStream()))) {
                Log.d("TAGfze", "Telnet Success");
                return true;
            }
        }

    }
}
