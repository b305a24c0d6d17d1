/*
 * Carries a voucher number, open flag, address and user name, the same open-state fields
 * DemandeRecuperation holds plus user. Every field starts null, including the boxed ouverte, so
 * readers must handle null.
 */
package com.ixsalin.clinisys.dispensation.model;

public class SendSocket {

    private String numBon;
    private Boolean ouverte;
    private String adresseMac;
    private String user;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getNumBon() {
        return numBon;
    }

    public void setNumBon(String numBon) {
        this.numBon = numBon;
    }

    public Boolean getOuverte() {
        return ouverte;
    }

    public void setOuverte(Boolean ouverte) {
        this.ouverte = ouverte;
    }

    public String getAdresseMac() {
        return adresseMac;
    }

    public void setAdresseMac(String adresseMac) {
        this.adresseMac = adresseMac;
    }
}
