package com.ixsalin.clinisys.dispensation.model;

/**
 * One lot of a quittance as it is posted: article code, expiry in epoch milliseconds, quantity.
 */
public class ArticlePost {
    private String code;
    private long datePeremption;
    /**
     * A whole number, unlike the double quantity of Article.
     */
    private int quantite;

    public void setCode(String code) {
        this.code = code;
    }

    public void setDatePeremption(long datePeremption) {
        this.datePeremption = datePeremption;
    }

    public void setQuantite(int quantite) {
        this.quantite = quantite;
    }
}
