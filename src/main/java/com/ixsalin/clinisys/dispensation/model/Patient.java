/*
 * Serializable patient identity: first and last name, room number and birth date, all kept as
 * strings that start null. Being Serializable lets it travel inside a serialized
 * DemandeRecuperation, and toString prints every field, showing null for any never set.
 */
package com.ixsalin.clinisys.dispensation.model;

import java.io.Serializable;

/**
 * dateNaissance is declared on the class line itself and is an ordinary private field like the
 * others.
 */
public class Patient implements Serializable {private String dateNaissance;
    private String nom;
    private String numChambre;
    private String prenom;

    @Override
    public String toString() {
        return "Patient{" +
                "dateNaissance='" + dateNaissance + '\'' +
                ", nom='" + nom + '\'' +
                ", numChambre='" + numChambre + '\'' +
                ", prenom='" + prenom + '\'' +
                '}';
    }

    public String getDateNaissance() {
        return dateNaissance;
    }

    public void setDateNaissance(String dateNaissance) {
        this.dateNaissance = dateNaissance;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getNumChambre() {
        return numChambre;
    }

    public void setNumChambre(String numChambre) {
        this.numChambre = numChambre;
    }

    public String getPrenom() {
        return prenom;
    }

    public void setPrenom(String prenom) {
        this.prenom = prenom;
    }
}
