/*
 * Plain holder for one coin's ranking row; every value, price included, is text.
 */
package com.obbero.sharedcode.rssreader.schema;

public class CryptoRank {

    public String name;
    public String symbol;
    public String rank;
    public String marketCapPercent;
    public String price;
    public String percent_change_24h;
}
