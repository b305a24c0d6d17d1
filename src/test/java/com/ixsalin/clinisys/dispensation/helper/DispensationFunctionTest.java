/*
 * Exercises two dispensation helpers. The first keeps the server's configuration values in the app
 * preferences and reads them back by code. The second reduces the stock lots by what the request
 * lines already hold for the same article and expiry day. Lots and lines are built by two small
 * factories, so each test reads as plain data.
 */
package com.ixsalin.clinisys.dispensation.helper;

import android.content.Context;

import com.ixsalin.clinisys.dispensation.model.Article;
import com.ixsalin.clinisys.dispensation.model.Configuration;
import com.ixsalin.clinisys.dispensation.model.DemandeArticle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DispensationFunctionTest {

    @Test
    public void theServersConfigurationsAreKeptAndAMissingOneReadsEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        DispensationFunction.setPreferenceConfigurations(context, new ArrayList<>(Arrays.asList(
                new Configuration("ValidationPartielle", "O"), new Configuration("DatePlusProche", "N"))));
        assertEquals("O", DispensationFunction.getConfigurationByCode(context, "ValidationPartielle").getValeur());
        assertEquals("N", DispensationFunction.getConfigurationByCode(context, "DatePlusProche").getValeur());

        // Each save replaces the whole stored list. After this call the first code is gone, and
        // its lookup yields a Configuration whose value is the empty string rather than null.
        DispensationFunction.setPreferenceConfigurations(context, new ArrayList<>(Arrays.asList(new Configuration("DatePlusProche", "O"))));
        assertEquals("", DispensationFunction.getConfigurationByCode(context, "ValidationPartielle").getValeur());
    }

    private static Article lot(String code, String date, double quantite) {
        Article article = new Article();
        article.setCode(code);
        // The nine-hour offset places the lot's expiry inside the day, while a line holds the bare
        // midnight. A match therefore has to compare calendar days, not exact timestamps.
        article.setDatePeremption(String.valueOf(DateFunction.convertStringToTimestamp(date) + 9 * 3600000L));
        article.setQuantite(quantite);
        return article;
    }

    private static DemandeArticle ligne(String code, String date, int... saisies) {
        DemandeArticle demande = new DemandeArticle();
        demande.setCode(code);
        for (int saisie : saisies) {
            DemandeArticle detail = new DemandeArticle();
            // The detail's code is lower-cased while the lot's is not, yet the quantity is still
            // subtracted below.
            detail.setCode(code.toLowerCase());
            detail.setDatePeremption(DateFunction.convertStringToTimestamp(date));
            // Each entered quantity becomes one detail, and several details on one line add up, as
            // 10 + 5 does below.
            detail.setQuantiteFacture(saisie);
            demande.getDetails().add(detail);
        }
        return demande;
    }

    @Test
    public void theLotsRemainLessWhatWasEnteredForTheSameCodeAndExpiryDay() {
        ArrayList<Article> lots = new ArrayList<>(Arrays.asList(
                lot("PARA500", "01/06/2030", 60), lot("PARA500", "01/06/2031", 150), lot("AMOX1G", "01/03/2030", 40)));
        ArrayList<DemandeArticle> demandes = new ArrayList<>(Arrays.asList(
                ligne("PARA500", "01/06/2030", 10, 5), ligne("AMOX1G", "01/03/2030", 40)));

        // For the PARA500 2030 lot, 60 − (10 + 5) = 45 remains. The 2031 lot shares the code but
        // not the day, so it keeps 150. For AMOX1G, 40 − 40 = 0 and that lot drops out, leaving
        // two lots in their original order.
        ArrayList<Article> restants = DispensationFunction.filtreArticleParArticleSaisie(lots, demandes);

        assertEquals(2, restants.size());
        assertEquals(45, restants.get(0).getQuantite(), 0);
        assertEquals(150, restants.get(1).getQuantite(), 0);
    }
}
