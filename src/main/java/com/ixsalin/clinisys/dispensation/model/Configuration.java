package com.ixsalin.clinisys.dispensation.model;

/**
 * A setting of the clinic's server, such as ValidationPartielle or DatePlusProche, and its value.
 */
public class Configuration {
    private String code;
    private String valeur;

    /**
     * getConfigurationByCode builds one with valeur "" when the code was never sent.
     */
    public Configuration(String code, String valeur) {
        this.code = code;
        this.valeur = valeur;
    }

    public String getCode() {
        return code;
    }

    public String getValeur() {
        return valeur;
    }
}
