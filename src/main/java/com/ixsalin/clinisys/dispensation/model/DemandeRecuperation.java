/*
 * Serializable state of one retrieval request: its list of DemandeArticle lines, voucher and
 * receipt numbers, the patient, and who validated or opened it and when. The open-state fields
 * (ouverte, ouvertePar, dateOuverture, adresseMac) sit beside the validation fields (valide,
 * validePar, dateValidation) and are set independently, with nothing here tying one group to the
 * other. Every field holds a Serializable type, so the whole graph, nested articles and patient
 * included, can be written out together.
 */
package com.ixsalin.clinisys.dispensation.model;

import java.io.Serializable;
import java.util.ArrayList;

public class DemandeRecuperation implements Serializable {
    /**
     * Stays null until setDemandes is called, so callers that iterate it must set it first or
     * check for null.
     */
    private ArrayList<DemandeArticle> demandes;
    private String numBon ="";
    private String numQuittance;
    private long dateValidation = 0;
    private String validePar = "";
    private Patient patient;
    /**
     * Boxed and left null by default, so a request that was never validated reads as null rather
     * than false.
     */
    private Boolean valide;
    /**
     * Unlike valide, starts at false, so getOuverte returns a non-null value unless a caller
     * stores null.
     */
    private Boolean ouverte = false ;
    private String ouvertePar = "" ;
    private long dateOuverture = 0;
    private String adresseMac = "";

    public DemandeRecuperation(){
        this.adresseMac = "";
    }
    /**
     * Falls back to an empty string when setAdresseMac stored null, so callers can compare the
     * result without a null check.
     */
    public String getAdresseMac() {
        if(adresseMac != null)
            return adresseMac;
        else
            return "";
    }

    @Override
    public String toString() {
        return "DemandeRecuperation{" +
                "demandes=" + demandes +
                ", numBon='" + numBon + '\'' +
                ", numQuittance='" + numQuittance + '\'' +
                ", dateValidation=" + dateValidation +
                ", validePar='" + validePar + '\'' +
                ", patient=" + patient +
                ", valide=" + valide +
                ", ouverte=" + ouverte +
                ", ouvertePar='" + ouvertePar + '\'' +
                ", dateOuverture=" + dateOuverture +
                ", adresseMac='" + adresseMac + '\'' +
                '}';
    }
    public void setAdresseMac(String adresseMac) {
        this.adresseMac = adresseMac;
    }

    public long getDateOuverture() {
        return dateOuverture;
    }

    public void setDateOuverture(long dateOuverture) {
        this.dateOuverture = dateOuverture;
    }

    public Boolean getOuverte() {
        return ouverte;
    }

    public void setOuverte(Boolean ouverte) {
        this.ouverte = ouverte;
    }

    public String getOuvertePar() {
        return ouvertePar;
    }

    public void setOuvertePar(String ouvertePar) {
        this.ouvertePar = ouvertePar;
    }

    public ArrayList<DemandeArticle> getDemandes() {
        return demandes;
    }

    public void setDemandes(ArrayList<DemandeArticle> demandes) {
        this.demandes = demandes;
    }

    public String getNumBon() {
        return numBon;
    }

    public void setNumBon(String numBon) {
        this.numBon = numBon;
    }

    public String getNumQuittance() {
        return numQuittance;
    }

    public void setNumQuittance(String numQuittance) {
        this.numQuittance = numQuittance;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public Boolean getValide() {
        return valide;
    }

    public void setValide(Boolean valide) {
        this.valide = valide;
    }

    public long getDateValidation() {
        return dateValidation;
    }

    public void setDateValidation(long dateValidation) {
        this.dateValidation = dateValidation;
    }

    public String getValidePar() {
        return validePar;
    }

    public void setValidePar(String validePar) {
        this.validePar = validePar;
    }
}
