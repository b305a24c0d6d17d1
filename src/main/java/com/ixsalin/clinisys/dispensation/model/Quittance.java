/*
 * Pairs a request number with a list of ArticlePost items. Both fields are package-private and
 * start null, and the class is not Serializable.
 */
package com.ixsalin.clinisys.dispensation.model;

import java.util.ArrayList;

public class Quittance {
    String numDemande;

    public String getNumDemande() {
        return numDemande;
    }

    public void setNumDemande(String numDemande) {
        this.numDemande = numDemande;
    }

    ArrayList<ArticlePost> articles;

    public ArrayList<ArticlePost> getArticles() {
        return articles;
    }

    public void setArticles(ArrayList<ArticlePost> articles) {
        this.articles = articles;
    }
}
