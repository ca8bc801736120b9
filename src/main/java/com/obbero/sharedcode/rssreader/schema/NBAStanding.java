/*
 * Plain holder for one team's standings row; all stats are text, playoffsClinched a boolean.
 */
package com.obbero.sharedcode.rssreader.schema;

public class NBAStanding {

    public String team;
    public String confRank;
    public String win;
    public String loss;
    public String winPct;
    public String streak;
    public String gamesBehind;
    public boolean playoffsClinched;
}
