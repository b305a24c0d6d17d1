/*
 * Holds one clinic as read from the registry or from the local table. It is Serializable, so it
 * can travel in an Intent extra or a Bundle. Strings default to "" and flags to false, so an empty
 * Clinique() can stand for "none found" without null checks.
 */
package com.ixsalin.clinisys.dispensation.model;

import java.io.Serializable;

/**
 * A clinic of the central registry: its name, code and the URLs of its dispensation server.
 */
public class Clinique implements Serializable {
    private int idCli;
    private String nomCli = "";
    private String codCli = "";
    private String urlCli = "";
    private String urlLocalCli = "";
    /**
     * Set only by the full constructor. No getter exposes it here, and CliniqueDAO does not
     * persist it.
     */
    private Boolean isSSLEnabled = false;
    private Boolean active = false;

    public Clinique() {
    }

    public Clinique(int idCli, String nomCli, String codCli, String urlCli, String urlLocalCli, Boolean isSSLEnabled) {
        this.idCli = idCli;
        this.nomCli = nomCli;
        this.codCli = codCli;
        this.urlCli = urlCli;
        this.urlLocalCli = urlLocalCli;
        this.isSSLEnabled = isSSLEnabled;
    }

    public int getIdCli() {
        return idCli;
    }

    public String getNomCli() {
        return nomCli;
    }

    public String getCodCli() {
        return codCli;
    }

    public String getUrlCli() {
        return urlCli;
    }

    public String getUrlLocalCli() {
        return urlLocalCli;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
