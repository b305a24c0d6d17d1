/*
 * Serializable summary row for one request in a listing: file, voucher, room and receipt numbers,
 * patient name and birth date, dates, users and status flags. Most members just store and return a
 * field; the exception is getIcon, which turns the sex flag and the patient's birth date into a
 * drawable resource id for display. The birth date is kept as a string that getIcon parses as a
 * long before asking DateFunction for an age.
 */
package com.ixsalin.clinisys.dispensation.model;

import com.ixsalin.clinisys.dispensation.R;
import com.ixsalin.clinisys.dispensation.helper.DateFunction;

import java.io.Serializable;

public class ListDemandeRecuperation implements Serializable{
    private String numDoss;
    private String numBon;
    private String numChambre;
    private String nomPatient;
    /**
     * valide and validPartielle are separate flags, and nothing here keeps them consistent.
     */
    private boolean valide;
    private boolean validPartielle;
    private String numQuittance;
    private String dateNaissance;
    private String date;
    private boolean sexe;
    private String numAffiche;
    /**
     * Defaults to false; dateSup, user and userCreate default to empty strings while the other
     * strings start null.
     */
    private boolean new_demande = false;
    private String dateSup = "";
    private String user = "";
    private String userCreate = "";

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getDateSup() {
        return dateSup;
    }

    public void setDateSup(String dateSup) {
        this.dateSup = dateSup;
    }

    public boolean isNew_demande() {
        return new_demande;
    }

    public boolean isValidPartielle() {
        return validPartielle;
    }

    public void setValidPartielle(boolean validPartielle) {
        this.validPartielle = validPartielle;
    }

    public void setNew_demande(boolean new_demande) {
        this.new_demande = new_demande;
    }

    /**
     * isSex/setSex and isSexe/setSexe read and write the same sexe field, so either pair can be
     * used.
     */
    public boolean isSex() {
        return sexe;
    }

    public void setSex(boolean sex) {
        this.sexe = sex;
    }

    public boolean isSexe() {
        return sexe;
    }

    public void setSexe(boolean sexe) {
        this.sexe = sexe;
    }

    public String getUserCreate() {
        return userCreate;
    }

    public void setUserCreate(String userCreate) {
        this.userCreate = userCreate;
    }

    public String getDateNaissance() {
        return dateNaissance;
    }

    public void setDateNaissance(String dateNaissance) {
        this.dateNaissance = dateNaissance;
    }

    public String getNumBon() {
        return numBon;
    }

    public void setNumBon(String numBon) {
        this.numBon = numBon;
    }

    public String getNumAffiche() {
        return numAffiche;
    }

    public void setNumAffiche(String numAffiche) {
        this.numAffiche = numAffiche;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getNumDoss() {
        return numDoss;
    }

    public void setNumDoss(String numDoss) {
        this.numDoss = numDoss;
    }

    public String getNumChambre() {
        return numChambre;
    }

    public void setNumChambre(String numChambre) {
        this.numChambre = numChambre;
    }

    public String getNomPatient() {
        return nomPatient;
    }

    public void setNomPatient(String nomPatient) {
        this.nomPatient = nomPatient;
    }

    public boolean isValide() {
        return valide;
    }

    public void setValide(boolean valide) {
        this.valide = valide;
    }

    public String getNumQuittance() {
        return numQuittance;
    }

    public void setNumQuittance(String numQuittance) {
        this.numQuittance = numQuittance;
    }
    /**
     * Chooses an icon from sexe and the age returned by DateFunction.getAgeEnJours_, which is
     * recomputed for each test. With sexe true, age below ageLimit is tested first and gives
     * babyboy, age at or above 21900 gives matureman, and anything between gives imagem. With sexe
     * false the same bands give babygirl, imagef and maturewoman. Example with ageLimit 365: an
     * age of 100 yields babyboy or babygirl, 10000 yields imagem or imagef, and 30000 yields
     * matureman or maturewoman. dateNaissance must parse as a long, because null or non-numeric
     * text makes Long.parseLong throw NumberFormatException.
     */
    public int getIcon(int ageLimit){
        int icon;
        if(this.sexe){
            if(Integer.valueOf(DateFunction.getAgeEnJours_(DateFunction.getDate_(Long.parseLong(dateNaissance)))) < ageLimit)
                icon= R.drawable.babyboy;
            else if(Integer.valueOf(DateFunction.getAgeEnJours_(DateFunction.getDate_(Long.parseLong(dateNaissance)))) < ageLimit || Integer.valueOf(DateFunction.getAgeEnJours_(DateFunction.getDate_(Long.parseLong(dateNaissance)))) >= 21900)
                if(Integer.valueOf(DateFunction.getAgeEnJours_(DateFunction.getDate_(Long.parseLong(dateNaissance)))) >= 21900)
                    icon= R.drawable.matureman;
                else
                    icon= R.drawable.imagem;
            else
                icon= R.drawable.imagem;
        }else {
            if(Integer.valueOf(DateFunction.getAgeEnJours_(DateFunction.getDate_(Long.parseLong(dateNaissance)))) < ageLimit)
                icon = R.drawable.babygirl;
            else if (Integer.valueOf(DateFunction.getAgeEnJours_(DateFunction.getDate_(Long.parseLong(dateNaissance)))) >= ageLimit
                    && Integer.valueOf(DateFunction.getAgeEnJours_(DateFunction.getDate_(Long.parseLong(dateNaissance)))) < 21900)
                icon= R.drawable.imagef;
            else if(Integer.valueOf(DateFunction.getAgeEnJours_(DateFunction.getDate_(Long.parseLong(dateNaissance)))) >= 21900)
                icon = R.drawable.maturewoman;
            else
                icon= R.drawable.imagem;
        }
        return icon;
    }
}
