/*
 * Holds one signed-in account's JWT and the values taken from its claims, all fixed at
 * construction; only idmd5 is normalised.
 */
package com.pn.sdk.bean;

/**
 * The signed-in account, as the claims of its JWT give it.
 */
public class PnAccountInfo {
    private final String jwt;
    private final String uid;
    private final int age;
    private final String idmd5;
    private final int guest;

    public PnAccountInfo(String jwt, String uid, int age, String idmd5, int guest) {
        this.jwt = jwt;
        this.uid = uid;
        this.age = age;
        // A null idmd5 is stored as "", so getIdmd5 never returns null; the other strings are kept
        // exactly as given, null included.
        this.idmd5 = idmd5 == null ? "" : idmd5;
        this.guest = guest;
    }

    public String getJwt() {
        return jwt;
    }

    public String getUid() {
        return uid;
    }

    public int getAge() {
        return age;
    }

    public String getIdmd5() {
        return idmd5;
    }

    public int getGuest() {
        return guest;
    }
}
