/*
 * Holds a user name and password set once by the constructor, with no accessors.
 */
package com.ixsalin.clinisys.dispensation.model;

public class UserAuth {
    private String userName;
    private String passWord;

    public UserAuth(String userName, String passWord) {
        this.userName = userName;
        this.passWord = passWord;
    }
}
