package com.ixsalin.clinisys.dispensation.model;

/**
 * One lot of a recorded quittance as the server lists it back.
 */
public class ArticleDto {
    private String code;
    private String designation;
    /**
     * Epoch milliseconds, the form DateFunction.getDate takes.
     */
    private long datePeremption;
    private int quantite;

    public String getCode() {
        return code;
    }

    public String getDesignation() {
        return designation;
    }

    public long getDatePeremption() {
        return datePeremption;
    }

    public int getQuantite() {
        return quantite;
    }
}
