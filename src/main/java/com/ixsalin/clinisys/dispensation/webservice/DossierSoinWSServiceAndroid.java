/*
 * Calls the registry's ListCliniqueForAndroidByModule operation by POSTing a SOAP envelope built
 * by hand over HttpURLConnection, then parses the reply with an XmlPullParser. Connection() must
 * run first, because it sets the static url every request uses; before that the url is empty,
 * opening it throws and the result is an empty list. Each <return> element of the reply becomes
 * one Clinique, built from the text of its child elements looked up by tag name.
 */
package com.ixsalin.clinisys.dispensation.webservice;

import android.util.Xml;

import com.ixsalin.clinisys.dispensation.helper.MessageLog;
import com.ixsalin.clinisys.dispensation.model.Clinique;
import com.ixsalin.clinisys.dispensation.param.Config;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * SOAP client of the central clinic registry at Config.SERVEUR_CSYS_CORE.
 */
public class DossierSoinWSServiceAndroid {

    /**
     * Shared by every call and rewritten by each Connection() call.
     */
    private static String url = "";

    /**
     * Takes the registry's address from Config.SERVEUR_CSYS_CORE, without its "?wsdl".
     */
    public static void Connection() {
        // The WSDL address and the endpoint differ only by the "?wsdl" query, so dropping it gives
        // the URL to POST to.
        url = Config.SERVEUR_CSYS_CORE.replace("?wsdl", "");
    }

    /**
     * The clinics that use the given module; an empty list when the registry can't be reached
     * or answers something else.
     */
    public static ArrayList<Clinique> ListCliniqueForAndroidByModule(String module) {
        ArrayList<Clinique> cliniques = new ArrayList<>();
        // The module text is escaped for & and < so the value cannot end the <module> element
        // early. For example, "a<b" is sent as "a&lt;b".
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body><ListCliniqueForAndroidByModule><module>"
                + module.replace("&", "&amp;").replace("<", "&lt;")
                + "</module></ListCliniqueForAndroidByModule></soapenv:Body></soapenv:Envelope>";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Waits 5 s to connect and 10 s to read, so an unreachable registry ends in the empty
            // list instead of blocking the calling thread indefinitely.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // SOAP 1.1 requests carry a SOAPAction header. The empty quoted value names no
            // specific action.
            connection.setRequestProperty("SOAPAction", "\"\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(envelope.getBytes("UTF-8"));
            }
            // Any status other than 200, such as the 500 that carries a SOAP fault, returns the
            // empty list without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return cliniques;
            }
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                Map<String, String> champs = null;
                String nom = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        // Each <return> opens a fresh map for one clinic. Text under tags outside
                        // any <return> is ignored because champs is null there.
                        if ("return".equals(parser.getName())) {
                            champs = new HashMap<>();
                        }
                        nom = parser.getName();
                    } else if (event == XmlPullParser.TEXT && champs != null && nom != null) {
                        // Files the text under the name of the most recently opened tag. The
                        // END_TAG branch clears nom, so whitespace after a closing tag is not
                        // stored.
                        champs.put(nom, parser.getText());
                    } else if (event == XmlPullParser.END_TAG) {
                        nom = null;
                        if ("return".equals(parser.getName()) && champs != null) {
                            // Integer.parseInt throws on a missing or non-numeric idCli, and
                            // Boolean.parseBoolean gives false for a missing isSSLEnabled.
                            cliniques.add(new Clinique(Integer.parseInt(champs.get("idCli")), champs.get("nomCli"), champs.get("codCli"),
                                    champs.get("urlCli"), champs.get("urlLocalCli"), Boolean.parseBoolean(champs.get("isSSLEnabled"))));
                            champs = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            MessageLog.CatchMessage(new Exception().getStackTrace(), e);
            // Emptying the list means a reply that fails part way yields no clinics at all, rather
            // than the ones parsed before the error.
            cliniques.clear();
        }
        return cliniques;
    }
}
