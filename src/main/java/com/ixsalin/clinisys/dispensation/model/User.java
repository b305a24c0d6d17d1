/*
 * Plain holder for one user row: name, password, clinic code, token and active flag. Every field
 * starts non-null ("" or false), so a freshly built User reads as nobody logged in. Getters return
 * null only if a setter was given null.
 */
package com.ixsalin.clinisys.dispensation.model;

/**
 * The user logged in to a clinic, with the token its server gave at login.
 */
public class User {
    private String userName = "";
    private String passWord = "";
    private String codeCli = "";
    private String token = "";
    private Boolean active = false;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public String getCodeCli() {
        return codeCli;
    }

    public void setCodeCli(String codeCli) {
        this.codeCli = codeCli;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
