package com.ixsalin.clinisys.dispensation.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixsalin.clinisys.dispensation.model.Article;
import com.ixsalin.clinisys.dispensation.model.Configuration;
import com.ixsalin.clinisys.dispensation.model.DemandeArticle;
import com.ixsalin.clinisys.dispensation.param.Config;

import java.util.ArrayList;

/**
 * Rules of the dispensation shared by the screens: the server's configurations and the lots that
 * remain once the quantities already entered are taken off.
 */
public class DispensationFunction {

    /**
     * Keeps the server's configurations, code to value, in the Config.PREFERENCES preferences.
     */
    public static void setPreferenceConfigurations(Context context, ArrayList<Configuration> configurations) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Config.PREFERENCES, Context.MODE_PRIVATE).edit();
        // Cleared first, so codes the server no longer sends don't linger. apply writes to disk in
        // the background.
        editor.clear();
        for (Configuration configuration : configurations) {
            editor.putString(configuration.getCode(), configuration.getValeur());
        }
        editor.apply();
    }

    /**
     * The kept configuration, or one whose value is "" when the server sent none of that code.
     */
    public static Configuration getConfigurationByCode(Context context, String code) {
        SharedPreferences preferences = context.getSharedPreferences(Config.PREFERENCES, Context.MODE_PRIVATE);
        // A missing code gives "", so callers need no null check.
        return new Configuration(code, preferences.getString(code, ""));
    }

    /**
     * Takes off each lot the quantities already entered in the request's details with the same
     * code and the same expiry day; lots used up are left out. For example, a lot of 5 with 2
     * entered on its expiry day remains as 3.
     */
    public static ArrayList<Article> filtreArticleParArticleSaisie(ArrayList<Article> articles, ArrayList<DemandeArticle> demandes) {
        ArrayList<Article> restants = new ArrayList<>();
        for (Article article : articles) {
            // The expiry is epoch milliseconds as text. A non-number throws NumberFormatException
            // out of this method.
            String jourPeremption = DateFunction.getDate(Long.parseLong(article.getDatePeremption()));
            double quantite = article.getQuantite();
            for (DemandeArticle demande : demandes) {
                for (DemandeArticle detail : demande.getDetails()) {
                    // Compares days, not milliseconds, so a lot and a detail with different times
                    // on the same day still match.
                    if (detail.getCode().equalsIgnoreCase(article.getCode())
                            && DateFunction.getDate(detail.getDatePeremption()).equals(jourPeremption)) {
                        // Sums over the details of every request passed in.
                        quantite -= detail.getQuantiteFacture();
                    }
                }
            }
            // Lots at zero or below are dropped. The kept objects are the ones passed in, with
            // their quantity changed.
            if (quantite > 0) {
                article.setQuantite(quantite);
                restants.add(article);
            }
        }
        return restants;
    }
}
