/*
 * Holds one static flag, UseNewLogin, shared by all code and false until set.
 */
package com.ixsalin.clinisys.dispensation.model;

public class Jwt {

    public static Boolean UseNewLogin = false;
}
