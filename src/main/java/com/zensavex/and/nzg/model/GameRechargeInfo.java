/*
 * Keeps one product's price, product id, amount, currency code and symbol, all as strings, in
 * final fields set once by the constructor. The class declares no getters.
 */
package com.zensavex.and.nzg.model;

/**
 * One product's price, as the game reads it in JSON.
 */
public class GameRechargeInfo {
    private final String price;
    private final String productId;
    private final String amount;
    private final String currencyCode;
    private final String currencySymbol;

    public GameRechargeInfo(String price, String productId, String amount, String currencyCode, String currencySymbol) {
        this.price = price;
        this.productId = productId;
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.currencySymbol = currencySymbol;
    }
}
