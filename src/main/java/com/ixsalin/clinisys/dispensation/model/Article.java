/*
 * Plain data holder for one article: designation, code, expiry date kept as text, a perishable
 * flag and a quantity. Fields start at Java defaults (null strings, false, 0.0) and change only
 * through the setters, and toString prints all five for logging.
 */
package com.ixsalin.clinisys.dispensation.model;

public class Article {
    private String designation;
    private String datePeremption;
    private String code;
    private boolean perissable;
    private double quantite;

    @Override
    public String toString() {
        return "Article{" +
                "designation='" + designation + '\'' +
                ", datePeremption='" + datePeremption + '\'' +
                ", code='" + code + '\'' +
                ", perissable=" + perissable +
                ", quantite=" + quantite +
                '}';
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getDatePeremption() {
        return datePeremption;
    }

    public void setDatePeremption(String datePeremption) {
        this.datePeremption = datePeremption;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public double getQuantite() {
        return quantite;
    }

    /**
     * Accepts a whole-number quantity and widens it to double, so setQuantite(3) stores 3.0 and
     * getQuantite returns 3.0; the double overload below writes the same field.
     */
    public void setQuantite(int quantite) {
        this.quantite = quantite;
    }

    public boolean isPerissable() {
        return perissable;
    }

    public void setPerissable(boolean perissable) {
        this.perissable = perissable;
    }

    public void setQuantite(double quantite) {
        this.quantite = quantite;
    }
}
