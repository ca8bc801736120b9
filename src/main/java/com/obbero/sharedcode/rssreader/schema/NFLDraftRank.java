/*
 * Plain holder for one player's draft ranking row, all fields text.
 */
package com.obbero.sharedcode.rssreader.schema;

public class NFLDraftRank {

    public String firstName;
    public String lastName;
    public String position;
    public String teamAbbr;
    public String auction;
}
