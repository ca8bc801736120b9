/*
 * Plain holder for one league-leader row; every value kept as text.
 */
package com.obbero.sharedcode.rssreader.schema;

public class NBALeagueLeader {
    public String name;
    public String teamAbbr;
    public String rank;
    public String average;
}
