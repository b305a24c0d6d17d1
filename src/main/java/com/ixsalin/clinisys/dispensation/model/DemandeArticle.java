/*
 * Serializable record of one requested article line: codes, designation, requested, invoiced and
 * remaining quantities, an expiry date held as a long, a validation flag and a list of child lines
 * of the same type. Every field has a non-null starting value, so a new instance prints and
 * serializes without nulls until a setter stores one. The details list lets one line carry nested
 * lines, and toString walks into them through the list's own string form.
 */
package com.ixsalin.clinisys.dispensation.model;

import java.io.Serializable;
import java.util.ArrayList;

public class DemandeArticle implements Serializable{
    private String ansCodArt = "";

    private String code = "";
    private String designation = "";

    private boolean perissable = true;

    private int quantiteDemande = 0;

    private int quantiteFacture = 0;
    private int quantiteRestante = 0;

    /**
     * Defaults to 0 until set, and is held as a long, unlike the text expiry date in Article.
     */
    private long datePeremption = 0;
    private boolean valide = false;


    /**
     * Starts empty rather than null, and getDetails hands back this same list, so items a caller
     * adds appear here and in toString.
     */
    private ArrayList<DemandeArticle> details = new ArrayList<>();


    public DemandeArticle() {
    }

    @Override
    public String toString() {
        return "DemandeArticle{" +
                "code='" + code + '\''+
                "ansCodArt='" + ansCodArt + '\'' +
                ", designation='" + designation + '\'' +
                ", perissable=" + perissable +
                ", quantiteDemande=" + quantiteDemande +
                ", quantiteRestante=" + quantiteRestante +
                ", quantiteFacture=" + quantiteFacture +
                ", datePeremption=" + datePeremption +
                ", valide=" + valide +
                ", details=" + details +
                '}';
    }

    public String getAnsCodArt() {
        return ansCodArt;
    }

    public void setAnsCodArt(String ansCodArt) {
        this.ansCodArt = ansCodArt;
    }

    /**
     * Boxed view of the primitive valide, so it never returns null.
     */
    public Boolean getValide() {
        return valide;
    }

    /**
     * Unboxes its argument, so passing null throws NullPointerException; setValide(boolean) below
     * writes the same field.
     */
    public void setValide(Boolean valide) {
        this.valide = valide;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public int getQuantiteDemande() {
        return quantiteDemande;
    }

    public void setQuantiteDemande(int quantiteDemande) {
        this.quantiteDemande = quantiteDemande;
    }

    public int getQuantiteFacture() {
        return quantiteFacture;
    }

    public void setQuantiteFacture(int quantiteFacture) {
        this.quantiteFacture = quantiteFacture;
    }

    public long getDatePeremption() {
        return datePeremption;
    }

    public void setDatePeremption(long datePeremption) {
        this.datePeremption = datePeremption;
    }

    public boolean isValide() {
        return valide;
    }

    public void setValide(boolean valide) {
        this.valide = valide;
    }

    public ArrayList<DemandeArticle> getDetails() {
        return details;
    }

    public void setDetails(ArrayList<DemandeArticle> details) {
        this.details = details;
    }

    public boolean isPerissable() {
        return perissable;
    }

    public void setPerissable(boolean perissable) {
        this.perissable = perissable;
    }

    public int getQuantiteRestante() {
        return quantiteRestante;
    }

    public void setQuantiteRestante(int quantiteRestante) {
        this.quantiteRestante = quantiteRestante;
    }
}
