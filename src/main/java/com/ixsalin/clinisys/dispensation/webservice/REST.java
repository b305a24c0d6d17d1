/*
 * Holds the relative endpoint paths of the dispensation REST API, each appended to a server base
 * URL.
 */
package com.ixsalin.clinisys.dispensation.webservice;

/**
 * Paths ending in "?" expect a query string next; those ending in "/" expect an identifier or
 * further segment.
 */
public class REST {
    public static String LOGIN = "/dispensation/login?";
    public static String CONFIGURATIONS = "/dispensation/api/configurations";
    public static String ARTICLES = "/dispensation/api/articles?";
    public static String ARTICLES_CODE = "/dispensation/api/barCode/";
    public static String DATEPEREMPTION = "/dispensation/api/articles/";
    public static String DEMANDES_RECUPERATION = "/dispensation/api/demandes-recuperation?";
    /**
     * This path, the next one and FERMER_DEMANDE are identical; only what callers append tells
     * them apart.
     */
    public static String DEMANDES_RECUPERATION_VALIDATION = "/dispensation/api/demandes-recuperation/";
    public static String DEMANDES_RECUPERATION_BYNUMBON = "/dispensation/api/demandes-recuperation/";
    public static String DEMANDES_RECUPERATION_SUPPRIME = "/dispensation/api/demandes-recuperation-supprime";
    public static String FERMER_DEMANDE = "/dispensation/api/demandes-recuperation/";
    public static String QUITTANCE = "/dispensation/api/quittance";
    public static String DATE = "/dispensation/api/date";
}
