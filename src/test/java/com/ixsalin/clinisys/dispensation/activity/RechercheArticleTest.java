/*
 * Tests RechercheArticleActivity, the lot search opened from a request's Rechercher button. It
 * covers the rows listed, the result that a tap returns to DemandeActivity, the DatePlusProche
 * option that subtracts quantities already entered, the search box, and the adapter's quantity
 * format. The helpers follow the user's path. openRequest logs in and taps a request row, search
 * starts the search for a result and keeps its intent in searchIntent, and pick and enter tap a
 * lot and hand the search's result back to the request through Robolectric's receiveResult.
 */
package com.ixsalin.clinisys.dispensation.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ixsalin.clinisys.dispensation.AppTestBase;
import com.ixsalin.clinisys.dispensation.R;
import com.ixsalin.clinisys.dispensation.adapter.ArticleAdapter;
import com.ixsalin.clinisys.dispensation.helper.DispensationFunction;
import com.ixsalin.clinisys.dispensation.model.Article;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RechercheArticleTest extends AppTestBase {
    /**
     * Designations of the depot's articles as the rows print them, listed in the same alphabetical
     * order the search shows.
     */
    private static final String AMOX = "AMOXICILLINE 1G CP B/12", COMP = "COMPRESSE STERILE 10X10 B/10",
            INSUL = "INSULINE RAPIDE 100UI/ML FL 10ML", PARA = "PARACETAMOL 500MG CP B/20",
            SERING = "SERINGUE 5ML", SERUM = "SERUM PHYSIOLOGIQUE 0.9% 500ML";

    /**
     * The intent of the last search started from the request. pick passes it to receiveResult so
     * the result is delivered as the answer to that start, and tests reopen the search from it.
     */
    private Intent searchIntent;

    /** A lot's expiry as the screen shows it: days from today. */
    private static String day(int days) {
        // Adds days × 86,400,000 ms to now. For example, day(400) is the expiry printed for the
        // larger PARACETAMOL lot.
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    /** The request in this row of the request list, opened by a tap as the user does. */
    private DemandeActivity openRequest(int row, String numBon) throws Exception {
        loggedIn("amine", "amine123");
        ListDemandeActivity list = launch(ListDemandeActivity.class, new Intent());
        // Waits for both the rows and the DatePlusProche setting, because the search intent built
        // later carries that setting as its datePlusProche extra.
        waitFor(() -> list.demandeAdapter != null
                && DispensationFunction.getConfigurationByCode(app, "DatePlusProche").getValeur().equals("O"));
        row(list.rvDemande, row).findViewById(R.id.Lv_infoDem).performClick();
        DemandeActivity demande = launch(DemandeActivity.class, nextStartedActivity());
        // demandeRecuperation is a static field of DemandeActivity, and waiting for its number
        // shows that the tapped request has loaded.
        waitFor(() -> numBon.equals(DemandeActivity.demandeRecuperation.getNumBon()));
        return demande;
    }

    /** The search screen as the request's "Rechercher" button starts it, once its lots are loaded. */
    private RechercheArticleActivity search(DemandeActivity demande) {
        ArrayList<View> buttons = new ArrayList<>();
        // Finds the button by its visible text and taps the first match.
        demande.getWindow().getDecorView().findViewsWithText(buttons, "Rechercher", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(demande).getNextStartedActivityForResult();
        // The search must be started with request code 1, and this same intent is later given to
        // receiveResult.
        assertEquals(1, started.requestCode);
        searchIntent = started.intent;
        return open(searchIntent);
    }

    private RechercheArticleActivity open(Intent intent) {
        RechercheArticleActivity search = launch(RechercheArticleActivity.class, intent);
        waitFor(() -> search.articleAdapter != null);
        return search;
    }

    private static View row(RecyclerView list, int position) {
        // Measures and lays out the list at a fixed 1080×4000 before each lookup, so that a view
        // holder exists for the position. A position that does not fit returns null, and the
        // itemView access then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The rows shown: designation, quantity, expiry. */
    private static List<String> rows(RechercheArticleActivity search) {
        List<String> rows = new ArrayList<>();
        // Produces one entry per adapter item, joined as designation|quantity|expiry so that a
        // whole list compares in one assertion.
        for (int i = 0; i < search.articleAdapter.getItemCount(); i++) {
            View row = row(search.rvArticle, i);
            rows.add(text(row, R.id.txtDesignation) + "|" + text(row, R.id.txtQte) + "|" + text(row, R.id.txtdatePeremp));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the row of this designation (and expiry) and hands the result back to the request. */
    private void pick(DemandeActivity demande, RechercheArticleActivity search, String designation) {
        // Scans rows until the designation matches. With duplicate designations the first match is
        // taken, and a designation that is never found ends in an exception from row().
        for (int i = 0; ; i++) {
            View row = row(search.rvArticle, i);
            if (text(row, R.id.txtDesignation).equals(designation)) {
                row.performClick();
                break;
            }
        }
        // A tap finishes the search with RESULT_OK, and its result intent is delivered to the
        // request as the answer to searchIntent.
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        shadowOf(demande).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
    }

    /** Enters this quantity in the validation dialog the pick opened. */
    private void enter(DemandeActivity demande, RechercheArticleActivity search, String designation, int quantity) {
        pick(demande, search, designation);
        // The quantity goes into the dialog's quantity field first, and the positive button then
        // confirms it.
        demande.txtQteAFacture.setText(String.valueOf(quantity));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void theDepotsLotsAreListedByDesignationAndATapOpensTheValidationOfThatLine() throws Exception {
        DemandeActivity demande = openRequest(0, "B00101");
        RechercheArticleActivity search = search(demande);

        // Seven rows in all. The two PARACETAMOL lots are separate rows, each with its own
        // quantity and expiry, and quantities print without a trailing .0.
        assertEquals(Arrays.asList(AMOX + "|40|" + day(200), COMP + "|300|" + day(1800), INSUL + "|10|" + day(90),
                PARA + "|60|" + day(120), PARA + "|150|" + day(400), SERING + "|500|" + day(1800),
                SERUM + "|80|" + day(300)), rows(search));

        // Row 4 is the 150-unit PARACETAMOL lot. Its result carries the article code, that lot's
        // expiry and the quantity as the text of a double, "150.0".
        row(search.rvArticle, 4).performClick();
        Intent result = shadowOf(search).getResultIntent();
        assertEquals("PARA500", result.getStringExtra("code"));
        assertEquals(day(400), result.getStringExtra("date"));
        assertEquals("150.0", result.getStringExtra("qte"));
        assertTrue(search.isFinishing());

        shadowOf(demande).receiveResult(searchIntent, Activity.RESULT_OK, result);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Validation Article : PARA500", dialog.getTitleView().getText().toString());
        assertEquals(PARA, demande.txtDesignation.getText().toString());
        assertEquals(day(400), demande.txtdatePeremp.getText().toString());
        // The validation dialog is titled with the picked code and shows that lot's designation
        // and expiry, with 10 in the remaining-quantity field.
        assertEquals("10", demande.txtQteReste.getText().toString());
    }

    @Test
    public void withDatePlusProcheTheQuantitiesEnteredAreTakenOffTheLots() throws Exception {
        DemandeActivity demande = openRequest(2, "B00103");
        // Enters 10 INSULINE on B00103, the whole 10-unit lot, and then 5 COMPRESSE, before the
        // next search.
        enter(demande, search(demande), INSUL, 10);
        enter(demande, search(demande), COMP, 5);

        RechercheArticleActivity search = search(demande);
        assertTrue(searchIntent.getBooleanExtra("datePlusProche", false));
        // With datePlusProche on, the entered quantities are taken off the lots. INSULINE leaves
        // the list because 10 − 10 = 0, and COMPRESSE shows 295 because 300 − 5 = 295.
        assertEquals(Arrays.asList(AMOX + "|40|" + day(200), COMP + "|295|" + day(1800),
                PARA + "|60|" + day(120), PARA + "|150|" + day(400), SERING + "|500|" + day(1800),
                SERUM + "|80|" + day(300)), rows(search));

        // Reopening the same search with datePlusProche off lists the lots unchanged: INSULINE
        // back at 10 in row 2 and COMPRESSE at 300 in row 1.
        search = open(new Intent(searchIntent).putExtra("datePlusProche", false));
        assertEquals(INSUL + "|10|" + day(90), rows(search).get(2));
        assertEquals(COMP + "|300|" + day(1800), rows(search).get(1));
    }

    @Test
    public void theSearchBoxFiltersByCodeOrDesignationAndAnArticleOutsideTheRequestReopensTheSearch() throws Exception {
        DemandeActivity demande = openRequest(0, "B00101");
        RechercheArticleActivity search = search(demande);

        // Matching ignores case ("ser" and "SER" give the same rows). "x1g" appears in no
        // designation shown, so AMOXICILLINE is matched through another field, and an empty text
        // brings all seven rows back.
        type(search, "x1g", AMOX);
        type(search, "ser", SERING, SERUM);
        type(search, "", AMOX, COMP, INSUL, PARA, PARA, SERING, SERUM);
        type(search, "seringue", SERING);
        type(search, "SER", SERING, SERUM);

        // SERUM is not a line of B00101. The request toasts and starts the search again with
        // request code 1 and datePlusProche still true.
        pick(demande, search, SERUM);
        assertEquals("SERUM500", shadowOf(search).getResultIntent().getStringExtra("code"));
        assertEquals("Article n'exsite pas", toast());
        ShadowActivity.IntentForResult again = shadowOf(demande).getNextStartedActivityForResult();
        assertEquals(RechercheArticleActivity.class.getName(), again.intent.getComponent().getClassName());
        assertEquals(1, again.requestCode);
        assertTrue(again.intent.getBooleanExtra("datePlusProche", false));

        search = open(again.intent);
        // Leaving through the toolbar's navigation button finishes the search with
        // RESULT_CANCELED.
        navigation(search).performClick();
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
    }

    @Test
    public void aQuantityLosesOnlyATrailingPointZero() {
        // The adapter is built with null as its second argument and bound directly to one item.
        // 2.05 must stay 2.05, which shows that only a trailing .0 is dropped, as with 150.0
        // printed as 150.
        Article article = new Article();
        article.setDesignation(PARA);
        article.setDatePeremption("0");
        article.setQuantite(2.05);
        ArticleAdapter adapter = new ArticleAdapter(app, null, new ArrayList<>(Arrays.asList(article)));
        ArticleAdapter.MyViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(new ContextThemeWrapper(app, R.style.AppTheme)), 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("2.05", text(((RecyclerView.ViewHolder) holder).itemView, R.id.txtQte));
    }

    /**
     * Compares only the designation part of each row, in order, so the two PARACETAMOL lots must
     * both appear.
     */
    private void type(RechercheArticleActivity search, String text, String... designations) {
        search.search.setSearchString(text);
        waitFor(() -> {
            List<String> shown = new ArrayList<>();
            for (String row : rows(search)) {
                shown.add(row.split("\\|")[0]);
            }
            return shown.equals(Arrays.asList(designations));
        });
    }

    /**
     * The first ImageButton child of the toolbar is taken as its navigation button. If there is
     * none, the test fails.
     */
    private static View navigation(RechercheArticleActivity search) {
        ViewGroup toolbar = search.toolbar;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }
}
