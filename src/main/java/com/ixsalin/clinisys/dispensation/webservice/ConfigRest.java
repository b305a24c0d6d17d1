/*
 * Builds the header map for REST requests from a server URL and auth token, logging each header.
 */
package com.ixsalin.clinisys.dispensation.webservice;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ConfigRest {

    public static Map<String, String> getHeaderRest(String url, String token) {
        Map<String, String> map = new HashMap<>();
        map.put("x-auth-token", token);
        map.put("Host", url.replaceAll("http://", "").replaceAll("https://", ""));
        for (Map.Entry<String, String> mapEntry : map.entrySet()) {
            // The auth token is masked so it never ends up in the logs
            String value = "x-auth-token".equals(mapEntry.getKey()) ? "****" : mapEntry.getValue();
            // Written to both logcat and standard output.
            Log.d("TAGfe55z2", "getHeaderTokenRest: " + mapEntry.getKey() + ": " + value);
            System.out.println(mapEntry.getKey() + ": " + value);
        }
        return map;
    }
}
