/*
 * Drives ListDemandeActivity under Robolectric against the AppTestBase test server and checks the
 * request rows, the filters and start date, the search box, the reloads, logout and error
 * handling. Each test first logs in, either through the real screens or with loggedIn, then opens
 * the list. It waits until the adapter holds the expected request numbers before it acts on any
 * row. The list field holds the activity instance currently under test. open and launch reassign
 * it, so every helper reads that current instance.
 */
package com.ixsalin.clinisys.dispensation.activity;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.ixsalin.clinisys.dispensation.AppTestBase;
import com.ixsalin.clinisys.dispensation.R;
import com.ixsalin.clinisys.dispensation.dao.DemandeDAO;
import com.ixsalin.clinisys.dispensation.dao.UserDAO;
import com.ixsalin.clinisys.dispensation.helper.DispensationFunction;
import com.ixsalin.clinisys.dispensation.helper.LogFile;
import com.ixsalin.clinisys.dispensation.model.Clinique;
import com.ixsalin.clinisys.dispensation.model.DemandeRecuperation;
import com.ixsalin.clinisys.dispensation.model.ListDemandeRecuperation;
import com.ixsalin.clinisys.dispensation.model.User;
import com.ixsalin.clinisys.dispensation.service.MainServiceNotification;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 1400dp-high screen gives the RecyclerView room to lay out all five open requests at once, so
 * row() can find each one among the attached children.
 */
@Config(qualifiers = "w400dp-h1400dp")
public class ListDemandeTest extends AppTestBase {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is the unit of offset passed
     * to day().
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Numbers of the requests listed before any filter, in the order expected on screen. waitRows
     * compares in order, so the same rows in another order keep it waiting.
     */
    private static final String[] OPEN = {"B00101", "B00102", "B00103", "B00104", "B00105"};
    private ListDemandeActivity list;

    /**
     * Runs the full create, start and resume setup and stores the activity in list for the
     * helpers. It returns the controller so a test can drive later lifecycle steps such as pause
     * and resume.
     */
    private ActivityController<ListDemandeActivity> open() {
        ActivityController<ListDemandeActivity> c = Robolectric.buildActivity(ListDemandeActivity.class).setup();
        list = c.get();
        return c;
    }

    /**
     * Reads the request numbers from the adapter's items rather than from the views, so it also
     * sees rows that are not laid out. It needs demandeAdapter to be set, and waitRows checks that
     * first.
     */
    private List<String> rows() {
        List<String> numBons = new ArrayList<>();
        for (ListDemandeRecuperation d : list.demandeAdapter.getItems()) {
            numBons.add(d.getNumBon());
        }
        return numBons;
    }

    /**
     * The null check comes first, so the condition stays false instead of throwing until the
     * activity has built its adapter. The match is exact and ordered, so an extra, missing or
     * moved row keeps it waiting.
     */
    private void waitRows(String... numBons) {
        waitFor(() -> list.demandeAdapter != null && rows().equals(Arrays.asList(numBons)));
    }

    /** The row shown on screen for this request. */
    private View row(String numBon) {
        // Looks only at children the RecyclerView has laid out, matched by the text of their
        // request-number view rather than by position.
        waitFor(() -> {
            for (int i = 0; i < list.rvDemande.getChildCount(); i++) {
                if (text(list.rvDemande.getChildAt(i), R.id.NumDemande).equals(numBon)) {
                    return true;
                }
            }
            return false;
        });
        // There is no upper bound because the wait above has just proved that a matching child
        // exists, so the scan always ends by returning it.
        for (int i = 0; ; i++) {
            if (text(list.rvDemande.getChildAt(i), R.id.NumDemande).equals(numBon)) {
                return list.rvDemande.getChildAt(i);
            }
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns the drawable resource id that Robolectric's shadow records for the row's image. The
     * test can then compare icons against R.drawable constants instead of bitmaps.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.img)).getDrawable()).getCreatedFromResId();
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Formats now plus the offset as dd/MM/yyyy in the default time zone, the same way the list
     * prints dates. For example, day(-DAY) is yesterday and day(0) is today.
     */
    private static String day(long offset) {
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + offset));
    }

    /**
     * Waiting for the title label shows that the activity has handled the popup choice before any
     * rows are checked. Without this wait, the old filter's rows could still be in place.
     */
    private void filter(int item, String title) {
        list.btnFilter.performClick();
        clickPopupItem(item);
        waitFor(() -> title.equals(list.txtTitleFilter.getText().toString()));
    }

    /**
     * Taps the start-date field and waits until a fragment tagged DatePickerDialog is attached. It
     * then returns that picker so the test can select a day or press its buttons.
     */
    private DatePickerDialog datePicker() {
        list.textdateDu.performClick();
        waitFor(() -> list.getFragmentManager().findFragmentByTag("DatePickerDialog") != null);
        return (DatePickerDialog) list.getFragmentManager().findFragmentByTag("DatePickerDialog");
    }

    /**
     * Checks the effects of leaving for the login screen. LoginActivity must start with the clinic
     * whose code is OLI, the list must be finishing, and the stored user must no longer be active.
     */
    private void assertStartsLogin() {
        Intent login = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("OLI", ((Clinique) login.getSerializableExtra("Clinique")).getCodCli());
        assertTrue(list.isFinishing());
        assertFalse(new UserDAO(app).getUserActive().getActive());
    }

    @Test
    public void afterLoginTheOpenRequestsAreListedAndATapOpensOne() {
        // Taps the first clinic on the start screen and logs in through the real form, so the list
        // is reached by the same path a user takes.
        launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)).lvClinique.performItemClick(null, 0, 0);
        LoginActivity login = launch(LoginActivity.class, nextStartedActivity());
        login.txtUserName.setText("amine");
        login.txtPassWord.setText("amine123");
        login.btnValider.performClick();
        waitFor(login::isFinishing);
        // A local draft for B00103 is stored for this user and clinic before the list opens.
        // B00103 is the row later expected to show the alert view.
        DemandeRecuperation draft = new DemandeRecuperation();
        draft.setNumBon("B00103");
        new DemandeDAO(app).addDemande(draft, "amine", "OLI");
        // Uses reflection to reverse, in place, the request list the test server holds, before the
        // activity fetches it. waitRows(OPEN) still expects the same ascending order afterwards.
        Collections.reverse(ReflectionHelpers.getField(ReflectionHelpers.getField(server, "data"), "demandes"));

        list = launch(ListDemandeActivity.class, nextStartedActivity());
        waitRows(OPEN);
        // Opening the list also loads configuration values. Waiting for ValidationPartielle to be
        // stored lets the DatePlusProche check that follows read a loaded value.
        waitFor(() -> "O".equals(DispensationFunction.getConfigurationByCode(app, "ValidationPartielle").getValeur()));
        assertEquals("O", DispensationFunction.getConfigurationByCode(app, "DatePlusProche").getValeur());
        assertEquals(MainServiceNotification.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // B00102 is checked field by field: the client name, the request date printed as "le : "
        // plus yesterday, the dossier and room line, and a baby icon. The other rows check only
        // their icon, alert and progress views.
        View baby = row("B00102");
        assertEquals("GHARBI Youssef", text(baby, R.id.nomClient));
        assertEquals("le : " + day(-DAY), text(baby, R.id.DateDemande));
        assertEquals("N° Dossier : D23002 CH : 3", text(baby, R.id.description));
        assertEquals(R.drawable.babyboy, icon(baby));
        assertEquals(R.drawable.imagef, icon(row("B00101")));
        assertEquals(R.drawable.maturewoman, icon(row("B00103")));
        assertEquals(R.drawable.matureman, icon(row("B00104")));
        assertEquals(R.drawable.imagem, icon(row("B00105")));
        assertTrue(shown(row("B00103"), R.id.alerte));
        assertFalse(shown(baby, R.id.alerte));
        assertTrue(shown(row("B00104"), R.id.iconProgress));
        assertFalse(shown(baby, R.id.iconProgress));

        // A tap on the row's info area starts DemandeActivity with the whole
        // ListDemandeRecuperation as the serialized Demande extra.
        baby.findViewById(R.id.Lv_infoDem).performClick();
        Intent demande = nextStartedActivity();
        assertEquals(DemandeActivity.class.getName(), demande.getComponent().getClassName());
        assertEquals("B00102", ((ListDemandeRecuperation) demande.getSerializableExtra("Demande")).getNumBon());
    }

    @Test
    public void theFiltersAndTheDateReloadValidatedDeletedAndOpenRequests() throws Exception {
        loggedIn("amine", "amine123");
        open();
        waitRows(OPEN);

        // Choosing the validated filter also fills the start date with today, and with that date
        // only B00106 is listed.
        filter(R.id.valide, "Validées");
        assertEquals(day(0), list.textdateDu.getText().toString());
        waitRows("B00106");
        assertEquals(R.drawable.babygirl, icon(row("B00106")));
        assertFalse(shown(row("B00106"), R.id.iconProgress));

        DatePickerDialog picker = datePicker();
        Dialog dialog = picker.getDialog();
        TextView vider = dialog.findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_cancel);
        assertEquals("Vider", vider.getText().toString());
        // The picker's cancel button is relabelled Vider, and pressing it clears the date. The
        // reload then lists both validated requests, B00106 and B00107, and leaves the field
        // empty.
        vider.performClick();
        waitRows("B00106", "B00107");
        assertEquals("", list.textdateDu.getText().toString());

        // With a start date two days back, the validated list reloads to B00106 alone and the
        // field shows that date.
        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DAY_OF_MONTH, -2);
        picker = datePicker();
        picker.onDayOfMonthSelected(twoDaysAgo.get(Calendar.YEAR), twoDaysAgo.get(Calendar.MONTH), twoDaysAgo.get(Calendar.DAY_OF_MONTH));
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        waitRows("B00106");
        assertEquals(day(-2 * DAY), list.textdateDu.getText().toString());

        // Switching to deleted requests empties the date field, so the date picked earlier does
        // not limit this list.
        filter(R.id.supprime, "Supprimées");
        waitRows("B00108");
        assertEquals("", list.textdateDu.getText().toString());
        View deleted = row("B00108");
        assertTrue(shown(deleted, R.id.info_supp));
        // Deleted rows show an extra line with who deleted the request and when, in this case
        // yesterday.
        assertEquals("Supprimée par : sami le : " + day(-DAY), text(deleted, R.id.info_supp));
        deleted.findViewById(R.id.Lv_infoDem).performClick();
        // Drains every activity started after the tap and checks that none is DemandeActivity, so
        // a deleted request does not open.
        for (Intent started; (started = nextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(started.getComponent()).contains("DemandeActivity"));
        }

        // validated, then open at once: the first list, still pending, must not replace the second
        list.btnFilter.performClick();
        // Two filter choices follow each other, with a short pause after each so that the first
        // load is under way when the second is made.
        clickPopupItem(R.id.valide);
        Thread.sleep(100);
        list.btnFilter.performClick();
        clickPopupItem(R.id.non_valide);
        Thread.sleep(100);
        // Runs main-looper tasks one at a time, at most 50, until strReq differs from the request
        // held after both taps. The request that replaces it is then kept as pending.
        StringRequest shown = list.strReq;
        for (int i = 0; i < 50 && list.strReq == shown; i++) {
            shadowOf(getMainLooper()).runOneTask();
        }
        StringRequest pending = list.strReq;
        // Once the activity moves on past that request, the held request must be cancelled. The
        // rows must end as the open requests, and the deleted-request line must be hidden again.
        waitFor(() -> list.strReq != pending);
        assertTrue(pending.isCanceled());
        waitRows(OPEN);
        assertFalse(shown(row("B00101"), R.id.info_supp));
    }

    @Test
    public void theSearchBoxFiltersByNameRoomDossierOrNumberAndShorteningBringsRowsBack() throws Exception {
        loggedIn("amine", "amine123");
        open();
        waitRows(OPEN);
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        assertEquals(View.VISIBLE, list.search.getVisibility());

        // Each step holds a search text followed by the rows it must leave, and a step with only a
        // text expects all of OPEN. The steps show that the match ignores case ("d23005",
        // "b00104"), and that shortening "d23005" to "d2300" brings every row back.
        String[][] steps = {{"GHARBI", "B00102"}, {""}, {"21", "B00103"}, {""}, {"d23005", "B00105"}, {"b00104", "B00104"},
                {"d2300", "B00101", "B00102", "B00103", "B00104", "B00105"}, {"b00104", "B00104"}, {""}};
        for (String[] step : steps) {
            list.search.setSearchString(step[0]);
            // copyOfRange drops the search text and keeps only the expected request numbers.
            waitRows(step.length > 1 ? Arrays.copyOfRange(step, 1, step.length) : OPEN);
        }
    }

    @Test
    public void pullToRefreshAndEachResumeReloadAndResumesStartTheNotifications() throws Exception {
        loggedIn("amine", "amine123");
        ActivityController<ListDemandeActivity> controller = open();
        waitRows(OPEN);
        assertEquals(MainServiceNotification.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Counts the Volley threads before the reloads. The last assertion requires that neither
        // the pull-to-refresh nor the resume leaves extra threads behind.
        long threads = volleyThreads();

        // Another user deletes B00101 on the server, so the next reload must drop that row.
        http("DELETE", "/dispensation/api/demandes-recuperation/B00101", "token-sami-41c9");
        // The listener is read from SwipeRefreshLayout's private mListener field and called
        // directly, in the same way a pull gesture would trigger it.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(list.swipeRefreshLayout, "mListener");
        refresh.onRefresh();
        waitRows("B00102", "B00103", "B00104", "B00105");
        // The refresh spinner must be off once the reload has finished.
        assertFalse(list.swipeRefreshLayout.isRefreshing());

        http("DELETE", "/dispensation/api/demandes-recuperation/B00102", "token-sami-41c9");
        // One pause and resume cycle both reloads the list, which now lacks B00102, and starts the
        // notification service again.
        controller.pause().resume();
        waitRows("B00103", "B00104", "B00105");
        assertEquals(MainServiceNotification.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void logoutFromTheDrawerRemovesTheUserAndOpensTheLogin() throws Exception {
        loggedIn("amine", "amine123");
        open();
        waitRows(OPEN);

        // Selects drawer position 1 with its listener fired, which the test expects to log the
        // user out.
        list.drawer.setSelection(1, true);

        assertStartsLogin();
    }

    @Test
    public void aRefusedTokenGoesBackToTheLoginAndOtherErrorsGiveTheirAlertAndALogLine() throws Exception {
        // Replaces the stored user with one whose token the test server refuses, so the list's
        // first fetch is rejected.
        User user = loggedIn("amine", "amine123");
        UserDAO users = new UserDAO(app);
        users.deleteAllUser();
        user.setToken("token-expired");
        users.addUser(user);
        open();
        // A refused token shows "Accès refusé !" and finishes the list on the way to the login
        // screen.
        waitFor(list::isFinishing);
        assertEquals("Accès refusé !", toast());
        assertStartsLogin();

        // Restores a token the server accepts and then stops the server, so the next fetch fails
        // to connect instead of being refused.
        user.setToken("token-amine-7f3a");
        users.addUser(user);
        server.stop();
        open();
        waitFor(() -> "Veuillez vérifier votre connexion !".equals(toast()));
        // The failure is written to the log file together with the call and its arguments.
        waitFor(() -> new String(readLog()).contains("getDemandesRecuperation(false,)"));
        // Unlike a refused token, a connection failure keeps the list open.
        assertFalse(list.isFinishing());
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        list.search.setSearchString("GHARBI");
        // With no rows loaded the adapter stays null, and typing in the search box must neither
        // create it nor throw.
        assertNull(list.demandeAdapter);
    }

    /**
     * Returns the log file's bytes, or an empty array if the file cannot be read yet, so the wait
     * above keeps polling instead of failing.
     */
    private byte[] readLog() {
        try {
            return Files.readAllBytes(LogFile.getFile(app).toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
