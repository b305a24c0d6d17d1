/*
 * Keeps one app-wide Volley request queue and turns error responses into messages for the user.
 */
package com.ixsalin.clinisys.dispensation.helper;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringUtils;

public class VolleyFunction {

    private static RequestQueue requestQueue;

    /**
     * The one request queue of the app: its threads are started once, and a tag cancels every
     * pending request that carries it.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        // Synchronized creation means concurrent first calls build only one queue, and the
        // application context keeps the queue from holding on to an activity.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Decodes the error body as UTF-8 and parses it into ResponseBody, returning its description
     * with the first letter upper-cased; a null body gives "Erreur !", while a null
     * networkResponse or malformed JSON throws out of this method, since only the encoding
     * exception is caught.
     */
    public static String getResponseBodyFromVolleyError(VolleyError error){
        Gson gson = new Gson();
        try{
            NetworkResponse networkResponse = error.networkResponse;
            if(networkResponse.data!=null) {
                String jsonBody = new String(networkResponse.data,"UTF-8");
                ResponseBody errorMessageFromServer =  gson.fromJson(jsonBody, ResponseBody.class);
                return StringUtils.capitalize(errorMessageFromServer.getDescription());
            }
        }catch (UnsupportedEncodingException exception){
            exception.printStackTrace();
        }
        return "Erreur !";
    }

    public static String getAuthenificationMessage(int statusCode){
        try{
            // Only 401 and 403 get their own text; any other code gives the generic "Erreur !".
            switch (statusCode){
                case 401:
                    return "Accès refusé !" ;
                case 403:
                    return  "Vous n'avez pas l'autorisation !" ;
                default:
                    return "Erreur !";
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return "Erreur !";
    }

}
