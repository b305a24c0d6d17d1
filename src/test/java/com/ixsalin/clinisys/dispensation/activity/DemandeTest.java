/*
 * Drives ListDemandeActivity and DemandeActivity against the test server through one user's
 * session. It covers opening a request, entering lots by typing "code;date" into txtCodeBarre and
 * confirming the MaterialDialog, the local draft, saving a quittance, the request menu and
 * read-only consultation. The helpers build on each other: list() logs in, open() builds the
 * activity from the intent its row starts, and scan() and enter() go through the dialog. The
 * controllers are kept so a test can later pause or destroy the activities, and server state is
 * read by reflection or over HTTP as other users.
 */
package com.ixsalin.clinisys.dispensation.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.ixsalin.clinisys.dispensation.AppTestBase;
import com.ixsalin.clinisys.dispensation.R;
import com.ixsalin.clinisys.dispensation.dao.DemandeDAO;
import com.ixsalin.clinisys.dispensation.helper.DateFunction;
import com.ixsalin.clinisys.dispensation.helper.DispensationFunction;
import com.ixsalin.clinisys.dispensation.helper.LogFile;
import com.ixsalin.clinisys.dispensation.model.Clinique;
import com.ixsalin.clinisys.dispensation.model.DemandeArticle;
import com.ixsalin.clinisys.dispensation.model.DemandeRecuperation;
import com.ixsalin.clinisys.dispensation.model.ListDemandeRecuperation;
import com.ixsalin.clinisys.dispensation.param.Config;
import com.ixsalin.clinisys.dispensation.webservice.REST;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** On a phone of 360 x 640 dp: the 470 dp of Robolectric's default leave no room for the lines under the notice of another user. */
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
public class DemandeTest extends AppTestBase {
    /**
     * Tokens of two other users for http() calls, so that reads made during a test are not made as
     * the app's user.
     */
    private static final String SAMI = "token-sami-41c9", NADIA = "token-nadia-9b02";
    /**
     * Kept so a test can run later lifecycle steps: destroying the request releases it on the
     * server, and resuming the list lets it show a draft's alert.
     */
    private ActivityController<ListDemandeActivity> listCtl;
    private ActivityController<DemandeActivity> ctl;

    /** The request list of amine, loaded with the server's configurations. */
    private ListDemandeActivity list() throws IOException {
        loggedIn("amine", "amine123");
        listCtl = Robolectric.buildActivity(ListDemandeActivity.class).setup();
        ListDemandeActivity l = listCtl.get();
        // The configuration DatePlusProche arrives from the server after the list appears, which
        // is why the wait also checks for it.
        waitFor(() -> l.demandeAdapter != null && !DispensationFunction.getConfigurationByCode(app, "DatePlusProche").getValeur().isEmpty());
        return l;
    }

    /** Taps the request's row and opens the Intent it starts; waits for its lines and the server's date. */
    private DemandeActivity open(ListDemandeActivity l, String numBon) {
        List<ListDemandeRecuperation> rows = l.demandeAdapter.getItems();
        int i = 0;
        // A linear search by numBon; a number that is not in the list runs past the end and throws
        // IndexOutOfBoundsException.
        while (!rows.get(i).getNumBon().equals(numBon)) {
            i++;
        }
        View row = rowOf(l, i);
        // Robolectric records the intent this tap starts without launching it, so the activity is
        // built from that intent on the next line.
        row.findViewById(R.id.Lv_infoDem).performClick();
        ctl = Robolectric.buildActivity(DemandeActivity.class, nextStartedActivity()).setup();
        DemandeActivity a = ctl.get();
        waitFor(() -> a.lvDetails.getChildCount() > 0 && a.dateServer != 12345678910L);
        return a;
    }

    private DemandeActivity open(String numBon) throws IOException {
        return open(list(), numBon);
    }

    private View rowOf(ListDemandeActivity l, int i) {
        // RecyclerView binds only the rows in view, and the scroll takes effect in a later layout
        // pass run by the looper, hence the wait.
        l.rvDemande.scrollToPosition(i);
        waitFor(() -> l.rvDemande.findViewHolderForAdapterPosition(i) != null);
        return l.rvDemande.findViewHolderForAdapterPosition(i).itemView;
    }

    /** A view of a line of the request, by its holder's field (the adapter renumbers their ids). */
    private <T extends View> T cell(DemandeActivity a, int line, String field) {
        waitFor(() -> a.lvDetails.findViewHolderForAdapterPosition(line) != null);
        // The holder exists only once its line has been laid out; its private field is read by
        // name, so renaming that field breaks this helper.
        return ReflectionHelpers.getField(a.lvDetails.findViewHolderForAdapterPosition(line), field);
    }

    private static String day(int days) {
        // 86400000L makes the product a long, so day(400) does not overflow an int; day(0) is
        // today and day(-1) is yesterday, both in DateFunction's format.
        return DateFunction.getDate(System.currentTimeMillis() + days * 86400000L);
    }

    private MaterialDialog scan(DemandeActivity a, String text) {
        // The earlier dialog is remembered so that only a new, showing one counts. A scan the
        // activity rejects shows a toast and opens no dialog, so the wait would fail; that is why
        // rejected scans set the text directly.
        Object before = ShadowDialog.getLatestDialog();
        a.txtCodeBarre.setText(text);
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private void ok(MaterialDialog d) {
        d.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private void enter(DemandeActivity a, String scan, String quantity) {
        MaterialDialog d = scan(a, scan);
        a.txtQteAFacture.setText(quantity);
        ok(d);
        // The dialog closes only when every check passed and the lot was taken.
        assertFalse(d.isShowing());
    }

    private void menu(DemandeActivity a, int item) {
        a.findViewById(R.id.btnMenuDemande).performClick();
        // Fails with AssertionError when the menu lacks the item, which one test catches to show
        // that an item is hidden.
        clickPopupItem(item);
    }

    /**
     * Expects the latest dialog to be a support AlertDialog; if a MaterialDialog is latest, the
     * cast fails.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The lots a detail dialog lists: "quantity date;" each. */
    private String lots(MaterialDialog d) {
        RecyclerView rv = d.getView().findViewById(R.id.rvArticleDetails);
        // Lots load asynchronously; only the rows the RecyclerView has laid out are read, in
        // display order.
        waitFor(() -> rv.getChildCount() > 0);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            s.append(text(rv.getChildAt(i).findViewById(R.id.txtQte))).append(' ')
                    .append(text(rv.getChildAt(i).findViewById(R.id.txtdatePeremp))).append(';');
        }
        return s.toString();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private DemandeRecuperation draft(String numBon) {
        // Looks up the draft stored locally for the user and clinic code set up by loggedIn. Once
        // the request is saved or cancelled, this returns an object with an empty numBon, which
        // the tests check for.
        return new DemandeDAO(app).getDemandeByNumBonAndUserAndCodCli(numBon, "amine", "OLI");
    }

    private DemandeRecuperation get(String numBon, String token) throws IOException {
        // The request as the server shows it to the token's user, parsed from JSON with Gson.
        return new Gson().fromJson(http("GET", REST.DEMANDES_RECUPERATION_BYNUMBON + numBon, token), DemandeRecuperation.class);
    }

    /** Who the stand-in has the request open by (read, not changed, unlike a GET). */
    private String openedBy(String numBon) {
        // Walks the server's private data.demandes list by reflection; returns null when no entry
        // has that numBon or nobody has the request open.
        for (Object d : (List<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(server, "data"), "demandes")) {
            if (numBon.equals(ReflectionHelpers.getField(d, "numBon"))) {
                return ReflectionHelpers.getField(d, "ouvertePar");
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ dispensing a request

    @Test
    public void aRequestIsDispensedByScansSavedAsAQuittanceAndClosedOnLeaving() throws IOException {
        // Opening the request is enough for the server to record the app's user as the one who has
        // it open.
        DemandeActivity a = open("B00101");
        assertEquals("amine", openedBy("B00101"));

        // Each scan gives a line's code and an expiry; 10 units go to the first line and 2 to the
        // second.
        enter(a, "PARA500;" + day(120), "10");
        enter(a, "AMOX1G;" + day(200), "2");
        assertEquals("2", text(cell(a, 1, "txtQteAFacture")));
        a.findViewById(R.id.btnValider).performClick();
        waitFor(a::isFinishing);

        assertEquals("Enregistrement effectué avec succès ", toast());
        // Saving removes the local draft.
        assertEquals("", draft("B00101").getNumBon());
        // Only destroying the activity releases the request, and the release is a network call,
        // hence the wait.
        ctl.pause().stop().destroy();
        waitFor(() -> openedBy("B00101") == null);
        // Read with another user's token after the release, so the check sees the closed state.
        DemandeRecuperation seen = get("B00101", SAMI);
        assertFalse(seen.getOuverte());
        assertEquals("Q504", seen.getNumQuittance());
        // The first line is fully served by its 10 units; the 2 units given to the second line
        // leave it with 4 still to serve.
        assertEquals(0, seen.getDemandes().get(0).getQuantiteRestante());
        assertEquals(4, seen.getDemandes().get(1).getQuantiteRestante());
    }

    @Test
    public void openingShowsWhoElseHasItOpenAndTakesTheServersDate() throws IOException {
        DemandeActivity a = open("B00105");

        // The server already had this request open by another user, and the notice reports that
        // user.
        assertTrue(a.txtOuverte.getText().toString().startsWith("Demande ouverte par sami le "));
        // WRAP_CONTENT means the notice area is expanded so its text shows.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, a.topNotif.getLayoutParams().height);
        // Opening took the request over: the server now names the app's user.
        assertEquals("amine", get("B00105", NADIA).getOuvertePar());
        // The server and the test run on the same machine, so the server's date is within a minute
        // of the local clock.
        assertTrue(Math.abs(a.dateServer - System.currentTimeMillis()) < 60000);

        // Each call toggles whether the lines are visible: hidden first, then shown again.
        a.getExpandableDetail(null);
        assertFalse(a.lvDetails.isShown());
        a.getExpandableDetail(null);
        assertTrue(a.lvDetails.isShown());
    }

    @Test
    public void aScanIsCheckedAgainstTheServersDateAndTheLinesAndACodeAloneIsLookedUp() throws IOException {
        ListDemandeActivity l = list();
        DemandeActivity a = open(l, "B00101");
        // Set directly rather than through scan(), because rejected scans open no dialog, only a
        // toast. Yesterday's date counts as expired.
        a.txtCodeBarre.setText("PARA500;" + day(-1));
        assertEquals("Article Périmé", toast());
        // February has no 31st, so this date fails to parse.
        a.txtCodeBarre.setText("PARA500;31/02/2030");
        assertEquals("Date Invalide", toast());
        // SERING5 is not one of this request's lines.
        a.txtCodeBarre.setText("SERING5;" + day(30));
        assertEquals("Article n'existe pas", toast());
        // A full emulated second shows that none of the three scans opened a dialog late.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowDialog.getLatestDialog());

        ((ViewGroup) a.findViewById(R.id.lvCodeBarre)).getChildAt(1).performClick();
        // The second child of the scan bar starts the article search, with datePlusProche set.
        Intent search = nextStartedActivity();
        assertEquals(RechercheArticleActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("datePlusProche", false));

        DemandeActivity b = open(l, "B00102");
        // Threads are counted before the lookups so that the last assert can show the lookups
        // reused an existing Volley queue.
        long threads = volleyThreads();
        // Clears the earlier toast, which has the same text the next wait looks for.
        ShadowToast.reset();
        // A barcode without ";" is looked up on the server; an unknown one produces the toast once
        // the answer comes back.
        b.txtCodeBarre.setText("6191234500017");
        waitFor(() -> "Article n'existe pas".equals(toast()));
        MaterialDialog d = scan(b, "3401234500055");
        assertEquals("Validation Article : SERING5", d.getTitleView().getText().toString());
        Calendar month = Calendar.getInstance();
        // With no date scanned, the expiry is filled in as one month after the server's date and
        // hidden. For example, from a server date of 31 January, Calendar.add gives the last day
        // of February.
        month.setTimeInMillis(b.dateServer);
        month.add(Calendar.MONTH, 1);
        assertEquals(DateFunction.getDate(month.getTimeInMillis()), text(b.txtdatePeremp));
        assertEquals(View.INVISIBLE, b.txtdatePeremp.getVisibility());
        d.getActionButton(DialogAction.NEGATIVE).performClick();
        // A code given alone that is not one of the lines' codes is also looked up; here it
        // resolves to a line's article.
        d = scan(b, "SP500;" + day(300));
        assertEquals("Validation Article : SERUM500", d.getTitleView().getText().toString());
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void theDialogChecksQuantityDateExpiryAndTheEarliestLotInThatOrder() throws IOException {
        DemandeActivity a = open("B00103");
        MaterialDialog d = scan(a, "INSUL10;" + day(90));
        // minDatePerempQte loads after the dialog opens: 10 units of the article are available at
        // the scanned expiry.
        waitFor(() -> a.minDatePerempQte == 10);
        // An invalid date is set first so the loop below can show the order of the checks: each
        // message appears only when all the earlier checks pass.
        a.txtdatePeremp.setText("31/02/2030");
        // The steps are an empty quantity, then 16 (more than the line has left), then 0, then a
        // valid 12 that goes on to reach the date check.
        String[][] steps = {{"", "Veuillez saisir une quantité"},
                {"16", "Veuillez saisir une quantité inférieure ou égale à la quantité restante"},
                {"0", "Veuillez saisir une quantité supérieure à Zéro"},
                {"12", "Date Invalide !!"}};
        for (String[] step : steps) {
            a.txtQteAFacture.setText(step[0]);
            ok(d);
            assertEquals(step[1], toast());
        }
        // With a valid date, today's date still counts as expired.
        a.txtdatePeremp.setText(day(0));
        ok(d);
        assertEquals("Article Périmé", toast());
        // A valid future date reaches the last check: 12 is more than the 10 available at that
        // date, and the dialog stays open.
        a.txtdatePeremp.setText(day(90));
        ok(d);
        assertEquals("Veuillez saisir une quantité inférieure ou égale à 10 à la date " + day(90), toast());
        assertTrue(d.isShowing());

        a.txtQteAFacture.setText("4");
        ok(d);
        // Scanning the same lot again: the line has 11 left after the 4 just taken, and the lot
        // now offers 10 - 4 = 6.
        d = scan(a, "INSUL10;" + day(90));
        assertEquals("11", text(a.txtQteReste));
        waitFor(() -> a.minDatePerempQte == 6);
        a.txtQteAFacture.setText("7");
        ok(d);
        assertEquals("Veuillez saisir une quantité inférieure ou égale à 6 à la date " + day(90), toast());
    }

    @Test
    public void okMergesLotsOfOneExpiryWarnsOfEarlierOnesAndKeepsTheDraft() throws IOException {
        ListDemandeActivity l = list();
        DemandeActivity a = open(l, "B00101");
        MaterialDialog d = scan(a, "PARA500;" + day(400));
        // The warning about earlier expiries loads asynchronously.
        waitFor(() -> a.txtminDatePeremp.getText().length() > 0);
        // 60 units of this article expire sooner than the scanned lot, on day(120).
        assertEquals("60 unité(s) avec une date plus proche " + day(120), text(a.txtminDatePeremp));
        a.txtQteAFacture.setText("3");
        ok(d);
        // The 3 and 2 units at the same expiry merge into one lot of 5, and the 1 unit at the
        // earlier date forms a second lot, so the line holds 6 units in 2 details.
        enter(a, "PARA500;" + day(400), "2");
        enter(a, "PARA500;" + day(120), "1");

        // Each confirmed lot is written to the local draft straight away, before any save.
        DemandeArticle line = draft("B00101").getDemandes().get(0);
        assertEquals(6, line.getQuantiteFacture());
        assertEquals(2, line.getDetails().size());
        assertEquals(5, line.getDetails().get(0).getQuantiteFacture());
        ctl.pause().stop().destroy();
        // Pausing and resuming the list makes it show the alert on the first row, which has a
        // draft.
        listCtl.pause().resume();
        waitFor(() -> rowOf(l, 0).findViewById(R.id.alerte).getVisibility() == View.VISIBLE);

        // Reopening restores the draft: its quantity, its checked state and both lots;
        // demandeRecuperation is a static field of DemandeActivity.
        DemandeActivity b = open(l, "B00101");
        assertEquals("6", text(cell(b, 0, "txtQteAFacture")));
        assertTrue(((CheckBox) cell(b, 0, "checkValide")).isChecked());
        assertEquals(2, DemandeActivity.demandeRecuperation.getDemandes().get(0).getDetails().size());
    }

    @Test
    public void aLinesDesignationShowsItsLotsOrItsCodeAndItsCheckBoxResetsIt() throws IOException {
        DemandeActivity a = open("B00101");
        // Tapping the designation of a line with no lots entered shows a popup containing its
        // code.
        cell(a, 1, "txtDesignation").performClick();
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
        PopupWindow tooltip = shadowOf(app).getLatestPopupWindow();
        ArrayList<View> found = new ArrayList<>();
        tooltip.getContentView().findViewsWithText(found, "AMOX1G", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());

        enter(a, "PARA500;" + day(120), "2");
        enter(a, "PARA500;" + day(400), "3");
        // Once lots are entered, the same tap opens a dialog titled with the designation and code
        // that lists both lots.
        cell(a, 0, "txtDesignation").performClick();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("PARACETAMOL 500MG CP B/20 (PARA500)", d.getTitleView().getText().toString());
        assertEquals("2 " + day(120) + ";3 " + day(400) + ";", lots(d));

        // Unchecking a line that has lots resets it to not valid, 0 units and no lots; checking a
        // line with none marks it valid with nothing served. Both changes reach the draft at once.
        cell(a, 0, "checkValide").performClick();
        cell(a, 1, "checkValide").performClick();
        DemandeRecuperation saved = draft("B00101");
        assertFalse(saved.getDemandes().get(0).getValide());
        assertEquals(0, saved.getDemandes().get(0).getQuantiteFacture());
        assertTrue(saved.getDemandes().get(0).getDetails().isEmpty());
        assertTrue(saved.getDemandes().get(1).getValide());
        assertEquals("0", text(cell(a, 0, "txtQteAFacture")));
    }

    @Test
    public void anEmptyAnswerForALinesLotsSaysThereAreNone() throws IOException {
        DemandeActivity a = open("B00101");
        // A path of the stand-in that answers an empty body; the '#' leaves the rest out.
        a.clinique = new Clinique(1, "Oliviers", "OLI", url + "/dispensation/api/barCode/AUCUN#", url, false);
        // Called directly on the adapter; the third argument is the designation that the toast
        // names.
        a.demandeArticleAdapter.getListDetailsArticle("B00101", "PARA500", "PARACETAMOL");
        waitFor(() -> "Pas de Détails pour PARACETAMOL".equals(toast()));
    }

    @Test
    public void savingWaitsForEveryLineAndAFailureGivesTheButtonBackAndLogsTheQuittance() throws IOException {
        DemandeActivity a = open("B00101");
        // Only the first line gets a lot; the second stays unchecked, which blocks the save.
        enter(a, "PARA500;" + day(120), "3");
        View save = a.findViewById(R.id.btnValider);
        save.performClick();
        assertEquals("Veuillez valider tous les articles !", toast());
        assertTrue(save.isEnabled());

        cell(a, 1, "checkValide").performClick();
        // With the server stopped, the save request fails.
        server.stop();
        save.performClick();
        // The button is disabled while the request runs and enabled again when it fails.
        assertFalse(save.isEnabled());
        waitFor(save::isEnabled);
        assertFalse(a.isFinishing());
        assertEquals("Veuillez vérifier votre connexion !", toast());
        // The body of the failed quittance is found in the app's log file, with the expiry given
        // as DateFunction's timestamp.
        String json = "{\"numDemande\":\"B00101\",\"articles\":[{\"code\":\"PARA500\",\"datePeremption\":"
                + DateFunction.convertStringToTimestamp(day(120)) + ",\"quantite\":3}]}";
        assertTrue(new String(Files.readAllBytes(LogFile.getFile(app).toPath()), "UTF-8").contains(json));
        // The draft keeps the 3 entered units after the failure.
        assertEquals(3, draft("B00101").getDemandes().get(0).getQuantiteFacture());

        // Cancelling finishes the activity and drops the draft.
        a.findViewById(R.id.btnAnnuler).performClick();
        assertTrue(a.isFinishing());
        assertEquals("", draft("B00101").getNumBon());
    }

    // ------------------------------------------------------------------ the request menu

    @Test
    public void theMenuDeletesARequestOrForcesTheValidationOfAPartlyServedOne() throws IOException {
        ListDemandeActivity l = list();
        DemandeActivity a = open(l, "B00101");
        // Deleting asks for confirmation in an AlertDialog before the request is sent.
        menu(a, R.id.btnSupprimer);
        confirm();
        waitFor(a::isFinishing);
        assertEquals("Demande supprimée avec succès ", toast());
        // Matching the number with its quotes keeps a longer number that contains B00101 from
        // matching.
        assertTrue(http("GET", REST.DEMANDES_RECUPERATION_SUPPRIME, SAMI).contains("\"B00101\""));

        DemandeActivity b = open(l, "B00104");
        // B00104 is partly served, so validating it is allowed once confirmed.
        menu(b, R.id.btnValider);
        confirm();
        waitFor(b::isFinishing);
        assertEquals("Demande validée avec succès ", toast());
        assertTrue(http("GET", REST.DEMANDES_RECUPERATION + "valide=true", SAMI).contains("\"B00104\""));
    }

    @Test
    public void theMenuRefusesWhatTheRequestsStateForbids() throws IOException {
        ListDemandeActivity l = list();
        DemandeActivity a = open(l, "B00101");
        // With nothing served yet, validation is refused.
        menu(a, R.id.btnValider);
        assertEquals("Impossible de valider une demande sans aucune quittance!", toast());
        enter(a, "PARA500;" + day(120), "1");
        // With a lot entered but not saved, the request counts as in progress, and validation is
        // refused again.
        menu(a, R.id.btnValider);
        assertEquals("Impossible de valider une demande encours de traitement!", toast());

        DemandeActivity b = open(l, "B00104");
        // A partly validated request cannot be deleted, and no confirmation dialog opens.
        menu(b, R.id.btnSupprimer);
        assertEquals("Impossible de supprimer une demande partiellement validée!", toast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // Written before opening, so the activity reads ValidationPartielle as N and leaves the
        // validate item out of its menu; clickPopupItem then fails, and the catch records that
        // failure.
        app.getSharedPreferences(Config.PREFERENCES, 0).edit().putString("ValidationPartielle", "N").commit();
        DemandeActivity c = open(l, "B00102");
        boolean shown = true;
        try {
            menu(c, R.id.btnValider);
        } catch (AssertionError e) {
            shown = false;
        }
        assertFalse(shown);
    }

    // ------------------------------------------------------------------ consultation of a validated request

    @Test
    public void aValidatedRequestOpensReadOnlyWithItsQuittanceValidatorAndLots() throws IOException {
        ListDemandeActivity l = list();
        // The filter popup switches the list to validated requests; isValide is static.
        l.findViewById(R.id.btnFilter).performClick();
        clickPopupItem(R.id.valide);
        waitFor(() -> ListDemandeActivity.isValide && l.demandeAdapter.getItemCount() > 0);
        // Tapping the start date opens a DatePickerDialog fragment. Pending transactions are run
        // so the fragment can be found by its tag, and the picker is then cancelled without
        // picking a date.
        l.findViewById(R.id.textdatedu).performClick();
        l.getFragmentManager().executePendingTransactions();
        ((DatePickerDialog) l.getFragmentManager().findFragmentByTag("DatePickerDialog")).getDialog().cancel();
        // Two validated requests must be listed before a row is tapped.
        waitFor(() -> l.demandeAdapter.getItemCount() == 2);
        DemandeActivity a = open(l, "B00107");

        // The request opens outside validation mode: the scan bar has no height, the save button
        // is hidden and the checkboxes are disabled.
        assertFalse(a.modeValidation);
        assertEquals("Q503", text(a.findViewById(R.id.txtNumQuittance)));
        assertTrue(text(a.findViewById(R.id.txtUserValidation)).startsWith("Validée par nadia le "));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btnValider).getVisibility());
        assertEquals(0, a.findViewById(R.id.lvCodeBarre).getLayoutParams().height);
        assertFalse(cell(a, 0, "checkValide").isEnabled());

        // The lots of a validated request load from the server, hence the wait for the dialog.
        cell(a, 0, "txtDesignation").performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("PARACETAMOL 500MG CP B/20 (PARA500)", d.getTitleView().getText().toString());
        assertEquals("4 " + day(120) + ";2 " + day(400) + ";", lots(d));
    }
}
