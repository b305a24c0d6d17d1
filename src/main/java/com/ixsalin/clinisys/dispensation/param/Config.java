/*
 * Process-wide settings kept in static fields that other classes read and write directly. The
 * notification services use demandeRecuperationsNotification to record which bons they have
 * announced.
 */
package com.ixsalin.clinisys.dispensation.param;

import java.util.ArrayList;

public class Config {

    public static String SERVEUR_CSYS_CORE = "http://203.0.113.10:8000/dmi-core/DossierSoinWSService?wsdl";

    /**
     * Bon numbers already announced. Each service appends to this list on the main thread and uses
     * the new size as the notification id.
     */
    public static ArrayList<String> demandeRecuperationsNotification = new ArrayList<>();

    /**
     * preferences
     */

    public static final String PREFERENCES = "DispensationPrefs";

    public static final String DATEPLUSPROCHE = "DatePlusProche";
    public static final String VALIDATIONPARTIELLE = "ValidationPartielle";

    public static String codeDepot = "99";
    public static final Boolean IS_DEBUGGING = true;
    public static String MODULE = "Dispensation";
    public static int TempsActuSecondePrem= 60  ;
    public static int TempsActuSeconde= 60  ;

}
