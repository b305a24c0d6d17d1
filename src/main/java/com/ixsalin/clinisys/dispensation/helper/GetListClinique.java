/*
 * Builds a fixed, in-code catalogue of clinics: one static method creates a new list, fills it
 * with Clinique objects from literal values and returns it. No network or storage is read, so the
 * result is the same on every call and changes only when this source is edited. Each entry passes,
 * in this order, a number, a display name, a short code, two http base URLs and one shared SSL
 * flag to the Clinique constructor, which gives each argument its meaning.
 */
package com.ixsalin.clinisys.dispensation.helper;

import com.ixsalin.clinisys.dispensation.model.Clinique;

import java.util.ArrayList;

/**
 * Holds no state; all its data lives inside the one static method, so there is nothing to
 * initialise before calling it.
 */
public class GetListClinique {


    /**
     * Returns 39 entries in insertion order, which here runs by ascending first argument, from 44
     * up to 800. A fresh ArrayList and fresh Clinique objects are built on every call, so a caller
     * that sorts, filters or removes entries affects only its own copy.
     */
    public static ArrayList<Clinique> getListCliniqueStatique(){
        ArrayList<Clinique> listCliniques = new ArrayList<>();

         // One flag shared by every entry: setting it to true here switches all 39 clinics at
         // once, while the URLs themselves keep their http scheme and ports.
         Boolean isSSLEnabled = false;

        // Most entries repeat the same URL for both URL arguments; adding a clinic means one more
        // add call in the same argument order as the lines around it.
        listCliniques.add(new Clinique(44, "Sample Clinic 1","EZ01","http://203.0.113.1:8046","http://203.0.113.1:8046", isSSLEnabled));
        listCliniques.add(new Clinique(50,"Sample Clinic 2","CAR01", "http://203.0.113.2:7041", "http://203.0.113.2:7041", isSSLEnabled));
        listCliniques.add(new Clinique(65, "Sample Clinic 3","GAB01","http://203.0.113.3:7070","http://203.0.113.3:7070", isSSLEnabled));
        listCliniques.add(new Clinique(72, "Sample Clinic 4", "Chif01","http://203.0.113.4:7070","http://203.0.113.4:7070", isSSLEnabled));
        listCliniques.add(new Clinique(94,"Sample Clinic 5","MED01","http://203.0.113.5:7078","http://203.0.113.5:7078", isSSLEnabled));
        listCliniques.add(new Clinique(113, "Sample Clinic 6", "CG01", "http://203.0.113.6:7074", "http://203.0.113.6:7074", isSSLEnabled));
        listCliniques.add(new Clinique(119, "Sample Clinic 7","DEM02","http://203.0.113.7:9101","http://203.0.113.7:9101", isSSLEnabled));
        listCliniques.add(new Clinique(155, "Sample Clinic 8","BAR01","http://203.0.113.8:9003","http://203.0.113.9:9003", isSSLEnabled));
        listCliniques.add(new Clinique(171, "Sample Clinic 9", "MYR12", "http://203.0.113.10:7070", "http://203.0.113.10:7070", isSSLEnabled));
        listCliniques.add(new Clinique(187, "Sample Clinic 10","PBL01","http://203.0.113.11:9001","http://203.0.113.11:9001", isSSLEnabled));
        listCliniques.add(new Clinique(195, "Sample Clinic 11","FAR02","http://203.0.113.12:9001","http://203.0.113.12:9001", isSSLEnabled));
        listCliniques.add(new Clinique(218, "Sample Clinic 12", "Arij", "http://203.0.113.13:7073", "http://203.0.113.13:7073", isSSLEnabled));
        listCliniques.add(new Clinique(223, "Sample Clinic 13", "AMRS", "http://203.0.113.14:9001", "http://203.0.113.14:9001", isSSLEnabled));
        listCliniques.add(new Clinique(224, "Sample Clinic 14" ,"PAS22","http://203.0.113.15:9001","http://203.0.113.15:9001", isSSLEnabled));
        listCliniques.add(new Clinique(228, "Sample Clinic 15" ,"OLI03","http://203.0.113.16:7073","http://203.0.113.16:7073", isSSLEnabled));
        listCliniques.add(new Clinique(242, "Sample Clinic 16", "HOR3", "http://203.0.113.17:7073", "http://203.0.113.17:7073", isSSLEnabled));
        listCliniques.add(new Clinique(244, "Sample Clinic 17", "ESS45", "http://203.0.113.18:7073", "http://203.0.113.18:7073", isSSLEnabled));
        listCliniques.add(new Clinique(245, "Sample Clinic 18" ,"JERRB","http://203.0.113.19:7073","http://203.0.113.19:7073", isSSLEnabled));
        listCliniques.add(new Clinique(253, "Sample Clinic 19", "JAS03", "http://203.0.113.20:7074", "http://203.0.113.20:7074", isSSLEnabled));
        listCliniques.add(new Clinique(272, "Sample Clinic 20", "COND5", "http://203.0.113.21:7070", "http://203.0.113.21:7070", isSSLEnabled));
        listCliniques.add(new Clinique(278, "Sample Clinic 21" ,"ESP02" ,"http://203.0.113.22:9001","http://203.0.113.22:9001", isSSLEnabled));
        listCliniques.add(new Clinique(304 , "Sample Clinic 22", "CON3", "http://203.0.113.23:7078", "http://203.0.113.23:7078", isSSLEnabled));
        listCliniques.add(new Clinique(330, "Sample Clinic 23", "BEJA2", "http://203.0.113.24:7073","\thttp://203.0.113.24:7073", isSSLEnabled));
        listCliniques.add(new Clinique(338, "Sample Clinic 24","MUTUC","http://203.0.113.25:9001","http://203.0.113.25:9001", isSSLEnabled));
        listCliniques.add(new Clinique(349, "Sample Clinic 25","JUG01","http://203.0.113.26:9001" ,"http://203.0.113.26:9001", isSSLEnabled));
        listCliniques.add(new Clinique(351, "Sample Clinic 26", "AMBZ", "http://203.0.113.27:7078", "http://203.0.113.27:7078", isSSLEnabled));
        // This entry uses the same host address as the entry with first argument 94 but a
        // different port, 7073 instead of 7078, so the two clinics differ only by port.
        listCliniques.add(new Clinique(354, "Sample Clinic 27" ,"JERB","http://203.0.113.5:7073","http://203.0.113.5:7073", isSSLEnabled));
        listCliniques.add(new Clinique(369, "Sample Clinic 28" ,"AMNB", "http://203.0.113.28:7078","http://203.0.113.28:7078", isSSLEnabled));
        listCliniques.add(new Clinique(383, "Sample Clinic 29" , "GAFS2", "http://203.0.113.29:7078", "http://203.0.113.29:7078", isSSLEnabled));
        listCliniques.add(new Clinique(415, "Sample Clinic 30" , "MEDTES" ,"http://203.0.113.30:7078","http://203.0.113.30:7078", isSSLEnabled));
        listCliniques.add(new Clinique(416, "Sample Clinic 31", "OHT353","http://203.0.113.31:9001","http://203.0.113.31:9001", isSSLEnabled));
        listCliniques.add(new Clinique(430 , "Sample Clinic 32", "MEDI9", "http://203.0.113.32:7078","http://203.0.113.32:7078", isSSLEnabled));
        listCliniques.add(new Clinique(571, "Sample Clinic 33", "PARC03",  "http://203.0.113.33:7078","http://203.0.113.33:7078", isSSLEnabled));
        listCliniques.add(new Clinique(657, "Sample Clinic 34", "disp01", "http://203.0.113.34:7072", "http://203.0.113.34:7072", isSSLEnabled));
        listCliniques.add(new Clinique(678, "Sample Clinic 35", "MAJD01", "http://203.0.113.35:7078", "http://203.0.113.35:7078", isSSLEnabled));
        listCliniques.add(new Clinique(705, "Sample Clinic 36", "CIB03","http://203.0.113.36:7078","http://203.0.113.36:7078", isSSLEnabled));
        listCliniques.add(new Clinique(749, "Sample Clinic 37", "OPHA2", "http://203.0.113.37:9001","http://203.0.113.37:9001", isSSLEnabled));
        listCliniques.add(new Clinique(788, "Sample Clinic 38", "IHC04",  "http://203.0.113.38:8002","http://203.0.113.38:8002", isSSLEnabled));
        // Highest first argument in the list, 800; the order up to here is ascending, but nothing
        // in the method sorts or checks it.
        listCliniques.add(new Clinique(800, "Sample Clinic 39", "HPIC06",  "http://203.0.113.39:7078","http://203.0.113.39:7078", isSSLEnabled));


        // The list is returned without copying or wrapping, so it stays modifiable for the caller.
        return listCliniques;
    }
}
