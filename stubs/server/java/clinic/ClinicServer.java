// Stand-in for the clinic's dispensation server and the central clinic registry, for tests and the start; not part of the app.
package clinic;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import fi.iki.elonen.NanoWSD;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves on 127.0.0.1 the REST paths of the app's REST class (token in the x-auth-token header),
 * the WebSocket /dispensation/notification and the registry's SOAP call
 * ListCliniqueForAndroidByModule, from clinic-data.json. The state lives in memory: a fresh
 * instance starts from the data file again. Dates of the data file are offsets in days from now.
 */
public class ClinicServer extends NanoWSD {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String API = "/dispensation/api/";
    private static final String NOTIFICATION = "/dispensation/notification";
    private static final String REGISTRY = "/dmi-core/DossierSoinWSService";

    private final Gson gson = new Gson();
    private final Data data;
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();

    /** On a free port of 127.0.0.1 (see getListeningPort() once started). */
    public ClinicServer() {
        super("127.0.0.1", 0);
        data = load();
    }

    /** Without a read time-out, so that an idle notification socket stays open. */
    @Override
    public void start() throws IOException {
        // NanoHTTPD's own start() uses a read time-out of 5000 ms. The 0 here turns that time-out
        // off, and true keeps the server threads as daemons, as start() does.
        start(0, true);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    // ---------------------------------------------------------------- data

    static class Data {
        List<Clinic> clinics;
        List<User> users;
        List<Configuration> configurations;
        String depot;
        List<Art> articles;
        int nextQuittance;
        List<Demande> demandes;
    }

    static class Clinic {
        String nomCli, codCli;
    }

    static class User {
        String username, password, token;
    }

    static class Configuration {
        String code, valeur;
    }

    static class Art {
        String code, designation, barCode, ansCodArt = "";
        boolean perissable;
        List<Lot> lots;
    }

    static class Lot {
        long datePeremption;
        int quantite;
    }

    static class Patient {
        String nom, prenom;
        boolean sexe;
        long dateNaissance;
    }

    static class Ligne {
        String code;
        int quantite;
    }

    /** A quittance line: in the POST body, in the data file and, with its designation, in the answers. */
    static class Served {
        String code, designation;
        long datePeremption;
        int quantite;
    }

    static class Demande {
        String numBon, numAffiche, numDoss, numChambre, userCreate;
        long date;
        Patient patient;
        List<Ligne> lignes;
        String numQuittance;
        List<Served> quittance = new ArrayList<>();
        boolean valide;
        String validePar;
        long dateValidation;
        String supprimePar;
        long dateSup;
        String ouvertePar;
        long dateOuverture;
    }

    static class Quittance {
        String numDemande;
        List<Served> articles;
    }

    private Data load() {
        Reader reader = new InputStreamReader(ClinicServer.class.getResourceAsStream("/clinic-data.json"), StandardCharsets.UTF_8);
        JsonElement tree = JsonParser.parseReader(reader);
        toEpoch(tree, System.currentTimeMillis());
        return gson.fromJson(tree, Data.class);
    }

    /** Every "date..." number is a day offset: birth and expiry dates become local midnights, the others moments. */
    private static void toEpoch(JsonElement element, long now) {
        if (element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) {
                toEpoch(e, now);
            }
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                String name = e.getKey();
                if (name.startsWith("date") && e.getValue().isJsonPrimitive()) {
                    long t = now + Math.round(e.getValue().getAsDouble() * DAY);
                    boolean day = name.equals("dateNaissance") || name.equals("datePeremption");
                    e.setValue(new JsonPrimitive(day ? startOfDay(t) : t));
                } else {
                    toEpoch(e.getValue(), now);
                }
            }
        }
    }

    private static long startOfDay(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public Response serve(IHTTPSession session) {
        // NanoWSD itself answers a WebSocket upgrade on any path. This check limits upgrades to
        // the notification path and answers upgrades on other paths with the JSON 404 refusal.
        if (isWebsocketRequested(session) && !NOTIFICATION.equals(session.getUri())) {
            return error(Response.Status.NOT_FOUND, "Introuvable");
        }
        return super.serve(session);
    }

    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        // NanoHTTPD gzips text and JSON responses by default when the client accepts gzip.
        // Returning false sends every body uncompressed.
        return false;
    }

    @Override
    protected synchronized Response serveHttp(IHTTPSession session) {
        String uri = session.getUri();
        Method method = session.getMethod();
        String body;
        try {
            body = readBody(session);
        } catch (IOException e) {
            return error(Response.Status.BAD_REQUEST, "Requête illisible");
        }
        if (uri.equals("/") && method == Method.GET) {
            return text("ok");
        }
        if (uri.equals(REGISTRY) && method == Method.POST) {
            return registry(body);
        }
        if (uri.equals("/dispensation/login") && method == Method.POST) {
            // the credentials come in the form body, never in the URL; a wrong login gets an empty body
            Map<String, List<String>> form = decodeParameters(body);
            for (User u : data.users) {
                if (u.username.equals(param(form, "username")) && u.password.equals(param(form, "password"))) {
                    return text(u.token);
                }
            }
            return text("");
        }
        if (!uri.startsWith(API)) {
            return error(Response.Status.NOT_FOUND, "Introuvable");
        }
        String caller = null;
        for (User u : data.users) {
            if (u.token.equals(session.getHeaders().get("x-auth-token"))) {
                caller = u.username;
            }
        }
        if (caller == null) {
            return error(Response.Status.UNAUTHORIZED, "Accès refusé");
        }
        try {
            return api(session, method, uri.substring(API.length()), body, caller);
        } catch (JsonSyntaxException e) {
            return error(Response.Status.BAD_REQUEST, "JSON invalide");
        }
    }

    private Response api(IHTTPSession session, Method method, String path, String body, String caller) {
        String[] part = path.split("/");
        if (method == Method.GET && path.equals("configurations")) {
            return json(data.configurations);
        }
        if (method == Method.GET && path.equals("date")) {
            return text(String.valueOf(System.currentTimeMillis()));
        }
        if (method == Method.GET && part[0].equals("articles") && part.length <= 2) {
            return json(lots(param(session, "codeDepot"), part.length == 2 ? part[1] : null));
        }
        if (method == Method.GET && part[0].equals("barCode") && part.length == 2) {
            for (Art a : data.articles) {
                if (a.barCode.equals(part[1])) {
                    return text(a.code);
                }
            }
            return text("");
        }
        if (method == Method.GET && path.equals("demandes-recuperation")) {
            return json(rows("true".equals(param(session, "valide")) ? "valide" : "ouverte", param(session, "dateDebut")));
        }
        if (method == Method.GET && path.equals("demandes-recuperation-supprime")) {
            return json(rows("supprime", param(session, "dateDebut")));
        }
        if (method == Method.POST && path.equals("quittance")) {
            return postQuittance(gson.fromJson(body, Quittance.class), caller);
        }
        if (method == Method.GET && path.equals("quittance")) {
            return getQuittance(param(session, "numBon"), param(session, "codeArticle"));
        }
        if (part[0].equals("demandes-recuperation") && (part.length == 2 || part.length == 3)) {
            Demande d = demande(part[1]);
            if (d == null) {
                return error(Response.Status.NOT_FOUND, "Demande " + part[1] + " introuvable");
            }
            String action = part.length == 3 ? part[2] : "";
            if (method == Method.GET && action.isEmpty()) {
                return json(detail(d, caller));
            }
            if (method == Method.DELETE && action.isEmpty()) {
                return supprimer(d, caller);
            }
            if (method == Method.PUT && action.equals("fermer")) {
                if (caller.equals(d.ouvertePar)) {
                    d.ouvertePar = null;
                }
                return text("");
            }
            if (method == Method.PUT && action.equals("validation")) {
                return valider(d, caller);
            }
        }
        return error(Response.Status.NOT_FOUND, "Introuvable");
    }

    // ---------------------------------------------------------------- articles

    static class Article {
        String designation;
        long datePeremption;
        String code;
        boolean perissable;
        int quantite;
    }

    /** The depot's lots in stock, all of them or those of one article earliest expiry first. */
    private List<Article> lots(String codeDepot, String code) {
        List<Article> list = new ArrayList<>();
        if (!data.depot.equals(codeDepot)) {
            return list;
        }
        for (Art a : data.articles) {
            if (code != null && !a.code.equals(code)) {
                continue;
            }
            for (Lot l : a.lots) {
                if (l.quantite > 0) {
                    Article o = new Article();
                    o.designation = a.designation;
                    o.datePeremption = l.datePeremption;
                    o.code = a.code;
                    o.perissable = a.perissable;
                    o.quantite = l.quantite;
                    list.add(o);
                }
            }
        }
        if (code != null) {
            Collections.sort(list, (x, y) -> Long.compare(x.datePeremption, y.datePeremption));
        }
        return list;
    }

    private Art article(String code) {
        for (Art a : data.articles) {
            if (a.code.equals(code)) {
                return a;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- requests

    /** A row of ListDemandeRecuperation. */
    static class Row {
        String numDoss, numBon, numChambre, nomPatient;
        boolean valide, validPartielle;
        String numQuittance, dateNaissance, date;
        boolean sexe;
        String numAffiche, user, userCreate, dateSup;
    }

    static class DemandeArticle {
        String ansCodArt, code, designation;
        boolean perissable;
        int quantiteDemande, quantiteFacture, quantiteRestante;
        long datePeremption;
        boolean valide;
        List<Object> details = new ArrayList<>();
    }

    static class PatientOut {
        String dateNaissance, nom, numChambre, prenom;
    }

    static class DemandeRecuperation {
        List<DemandeArticle> demandes = new ArrayList<>();
        String numBon, numQuittance;
        long dateValidation;
        String validePar;
        PatientOut patient = new PatientOut();
        boolean valide, ouverte;
        String ouvertePar = "";
        long dateOuverture;
        String adresseMac = "";
    }

    private Demande demande(String numBon) {
        for (Demande d : data.demandes) {
            if (d.numBon.equals(numBon)) {
                return d;
            }
        }
        return null;
    }

    private int served(Demande d, String code) {
        int n = 0;
        for (Served s : d.quittance) {
            if (s.code.equals(code)) {
                n += s.quantite;
            }
        }
        return n;
    }

    private boolean nothingLeft(Demande d) {
        for (Ligne l : d.lignes) {
            if (l.quantite > served(d, l.code)) {
                return false;
            }
        }
        return true;
    }

    /** kind: "ouverte" (not validated), "valide" or "supprime"; dateDebut dd/MM/yyyy on the request, validation or deletion date. */
    private List<Row> rows(String kind, String dateDebut) {
        long from = 0;
        if (dateDebut != null && !dateDebut.isEmpty()) {
            try {
                from = new SimpleDateFormat("dd/MM/yyyy").parse(dateDebut).getTime();
            } catch (ParseException e) {
                from = 0;
            }
        }
        List<Row> rows = new ArrayList<>();
        for (Demande d : data.demandes) {
            boolean deleted = d.supprimePar != null;
            boolean keep = kind.equals("supprime") ? deleted && d.dateSup >= from
                    : kind.equals("valide") ? !deleted && d.valide && d.dateValidation >= from
                    : !deleted && !d.valide && d.date >= from;
            if (keep) {
                rows.add(row(d));
            }
        }
        return rows;
    }

    private Row row(Demande d) {
        Row r = new Row();
        r.numDoss = d.numDoss;
        r.numBon = d.numBon;
        r.numChambre = d.numChambre;
        r.nomPatient = d.patient.nom + " " + d.patient.prenom;
        r.valide = d.valide;
        r.validPartielle = !d.quittance.isEmpty() && !nothingLeft(d);
        r.numQuittance = d.numQuittance;
        r.dateNaissance = String.valueOf(d.patient.dateNaissance);
        r.date = String.valueOf(d.date);
        r.sexe = d.patient.sexe;
        r.numAffiche = d.numAffiche;
        r.user = d.supprimePar != null ? d.supprimePar : "";
        r.userCreate = d.userCreate;
        r.dateSup = d.supprimePar != null ? String.valueOf(d.dateSup) : "";
        return r;
    }

    /** Shows who else has it open, then marks it open by the caller. */
    private DemandeRecuperation detail(Demande d, String caller) {
        DemandeRecuperation o = new DemandeRecuperation();
        for (Ligne l : d.lignes) {
            Art a = article(l.code);
            DemandeArticle da = new DemandeArticle();
            da.ansCodArt = a.ansCodArt;
            da.code = a.code;
            da.designation = a.designation;
            da.perissable = a.perissable;
            da.quantiteDemande = l.quantite;
            da.quantiteRestante = l.quantite - served(d, l.code);
            o.demandes.add(da);
        }
        o.numBon = d.numBon;
        o.numQuittance = d.numQuittance;
        o.dateValidation = d.dateValidation;
        o.validePar = d.validePar;
        o.patient.dateNaissance = String.valueOf(d.patient.dateNaissance);
        o.patient.nom = d.patient.nom;
        o.patient.numChambre = d.numChambre;
        o.patient.prenom = d.patient.prenom;
        o.valide = d.valide;
        if (d.ouvertePar != null && !d.ouvertePar.equals(caller)) {
            o.ouverte = true;
            o.ouvertePar = d.ouvertePar;
            o.dateOuverture = d.dateOuverture;
        }
        if (!caller.equals(d.ouvertePar)) {
            d.ouvertePar = caller;
            d.dateOuverture = System.currentTimeMillis();
        }
        return o;
    }

    private Response valider(Demande d, String caller) {
        if (d.supprimePar != null) {
            return error(Response.Status.CONFLICT, "La demande " + d.numBon + " est supprimée");
        }
        if (d.valide) {
            return error(Response.Status.CONFLICT, "La demande " + d.numBon + " est déjà validée");
        }
        if (d.quittance.isEmpty()) {
            return error(Response.Status.CONFLICT, "Impossible de valider une demande sans aucune quittance");
        }
        d.valide = true;
        d.validePar = caller;
        d.dateValidation = System.currentTimeMillis();
        d.ouvertePar = null;
        broadcast();
        return text("");
    }

    private Response supprimer(Demande d, String caller) {
        if (d.supprimePar != null) {
            return error(Response.Status.CONFLICT, "La demande " + d.numBon + " est déjà supprimée");
        }
        if (d.valide) {
            return error(Response.Status.CONFLICT, "Impossible de supprimer une demande validée");
        }
        if (!d.quittance.isEmpty()) {
            return error(Response.Status.CONFLICT, "Impossible de supprimer une demande partiellement validée");
        }
        d.supprimePar = caller;
        d.dateSup = System.currentTimeMillis();
        d.ouvertePar = null;
        broadcast();
        return text("");
    }

    // ---------------------------------------------------------------- quittances

    /**
     * Checks every line first (remaining quantity, lot stock: the lot of the same expiry day, or for
     * an article that does not perish its first lot with enough stock), then records them all.
     */
    private Response postQuittance(Quittance q, String caller) {
        Demande d = q == null ? null : demande(q.numDemande);
        if (d == null) {
            return error(Response.Status.CONFLICT, "Demande inconnue");
        }
        if (d.supprimePar != null || d.valide) {
            return error(Response.Status.CONFLICT, "La demande " + d.numBon + " est déjà " + (d.valide ? "validée" : "supprimée"));
        }
        if (q.articles == null || q.articles.isEmpty()) {
            return error(Response.Status.CONFLICT, "Aucun article à enregistrer");
        }
        Map<String, Integer> perCode = new HashMap<>();
        Map<Lot, Integer> perLot = new IdentityHashMap<>();
        List<Lot> chosen = new ArrayList<>();
        for (Served s : q.articles) {
            Art a = article(s.code);
            Ligne ligne = null;
            for (Ligne l : d.lignes) {
                if (l.code.equals(s.code)) {
                    ligne = l;
                }
            }
            if (a == null || ligne == null || s.quantite <= 0) {
                return error(Response.Status.CONFLICT, "Article " + s.code + " invalide pour la demande " + d.numBon);
            }
            int total = perCode.getOrDefault(s.code, 0) + s.quantite;
            if (total > ligne.quantite - served(d, s.code)) {
                return error(Response.Status.CONFLICT, "Quantité supérieure à la quantité restante de " + a.designation);
            }
            perCode.put(s.code, total);
            Lot lot = null;
            for (Lot l : a.lots) {
                int free = l.quantite - perLot.getOrDefault(l, 0);
                boolean fits = a.perissable ? startOfDay(l.datePeremption) == startOfDay(s.datePeremption) : free >= s.quantite;
                if (lot == null && fits) {
                    lot = l;
                }
            }
            if (lot == null || lot.quantite - perLot.getOrDefault(lot, 0) < s.quantite) {
                return error(Response.Status.CONFLICT, "Stock insuffisant pour " + a.designation);
            }
            perLot.put(lot, perLot.getOrDefault(lot, 0) + s.quantite);
            chosen.add(lot);
        }
        for (int i = 0; i < q.articles.size(); i++) {
            Served s = q.articles.get(i);
            chosen.get(i).quantite -= s.quantite;
            Served line = new Served();
            line.code = s.code;
            line.datePeremption = s.datePeremption;
            line.quantite = s.quantite;
            d.quittance.add(line);
        }
        if (d.numQuittance == null) {
            d.numQuittance = "Q" + data.nextQuittance++;
        }
        if (nothingLeft(d)) {
            d.valide = true;
            d.validePar = caller;
            d.dateValidation = System.currentTimeMillis();
            d.ouvertePar = null;
        }
        broadcast();
        return text(d.numQuittance);
    }

    /** numBon: the request's number or its quittance number. */
    private Response getQuittance(String numBon, String codeArticle) {
        for (Demande d : data.demandes) {
            if (d.numBon.equals(numBon) || (d.numQuittance != null && d.numQuittance.equals(numBon))) {
                List<Served> list = new ArrayList<>();
                for (Served s : d.quittance) {
                    if (s.code.equals(codeArticle)) {
                        Served o = new Served();
                        o.code = s.code;
                        o.designation = article(s.code).designation;
                        o.datePeremption = s.datePeremption;
                        o.quantite = s.quantite;
                        list.add(o);
                    }
                }
                return json(list);
            }
        }
        return error(Response.Status.NOT_FOUND, "Demande " + numBon + " introuvable");
    }

    // ---------------------------------------------------------------- registry (SOAP)

    private Response registry(String body) {
        if (!Pattern.compile("<(\\w+:)?ListCliniqueForAndroidByModule[\\s/>]").matcher(body).find()) {
            return error(Response.Status.NOT_FOUND, "Introuvable");
        }
        Matcher m = Pattern.compile("<(?:\\w+:)?module(?:\\s[^>]*)?>([^<]*)</").matcher(body);
        String module = m.find() ? m.group(1).trim() : "";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                + "<ns2:ListCliniqueForAndroidByModuleResponse xmlns:ns2=\"http://webservice.registry/\">");
        if (module.equals("Dispensation")) {
            for (int i = 0; i < data.clinics.size(); i++) {
                Clinic c = data.clinics.get(i);
                xml.append("<return><idCli>").append(i + 1).append("</idCli>")
                        .append("<nomCli>").append(escape(c.nomCli)).append("</nomCli>")
                        .append("<codCli>").append(escape(c.codCli)).append("</codCli>")
                        .append("<urlCli>").append(getUrl()).append("</urlCli>")
                        .append("<urlLocalCli>").append(getUrl()).append("</urlLocalCli>")
                        .append("<isSSLEnabled>false</isSSLEnabled></return>");
            }
        }
        xml.append("</ns2:ListCliniqueForAndroidByModuleResponse></S:Body></S:Envelope>");
        return newFixedLengthResponse(Response.Status.OK, "text/xml; charset=utf-8", xml.toString());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    // ---------------------------------------------------------------- WebSocket

    @Override
    protected WebSocket openWebSocket(IHTTPSession session) {
        return new Notification(session);
    }

    /** Sends the open requests (not validated, not deleted) on connect and after every change. */
    private class Notification extends WebSocket {
        Notification(IHTTPSession session) {
            super(session);
        }

        @Override
        protected void onOpen() {
            synchronized (ClinicServer.this) {
                sockets.add(this);
                push(this, gson.toJson(rows("ouverte", null)));
            }
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            sockets.remove(this);
        }

        @Override
        protected void onMessage(WebSocketFrame message) {
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
            sockets.remove(this);
        }
    }

    private void broadcast() {
        String json = gson.toJson(rows("ouverte", null));
        for (WebSocket socket : sockets) {
            push(socket, json);
        }
    }

    private void push(WebSocket socket, String json) {
        try {
            socket.send(json);
        } catch (IOException e) {
            sockets.remove(socket);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static String param(IHTTPSession session, String name) {
        return param(session.getParameters(), name);
    }

    private static String param(Map<String, List<String>> parameters, String name) {
        List<String> values = parameters.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** Reads the whole body so that a kept-alive connection stays in step. */
    private static String readBody(IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        byte[] bytes = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
        new DataInputStream(session.getInputStream()).readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Response text(String body) {
        return newFixedLengthResponse(Response.Status.OK, "text/plain; charset=utf-8", body);
    }

    private Response json(Object body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", gson.toJson(body));
    }

    /** A refusal: {"description": "..."}. */
    private Response error(Response.Status status, String description) {
        Map<String, String> body = new HashMap<>();
        body.put("description", description);
        return newFixedLengthResponse(status, "application/json; charset=utf-8", gson.toJson(body));
    }
}
