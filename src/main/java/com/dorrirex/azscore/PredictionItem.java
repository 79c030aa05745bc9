/*
 * Holds one prediction row's fields exactly as passed to the constructor and exposes them through
 * getters, with no setters.
 */
package com.dorrirex.azscore;

public class PredictionItem {

    /**
     * The position of the row in its list, kept apart from gameId, which is the game's id on the
     * server.
     */
    private int rowIndex;
    private int gameId;
    private String team1Name;
    private String team2Name;
    /**
     * A boxed Long, so getTimestamp returns null if the constructor got null.
     */
    private Long timestamp;
    private String countryCode;
    private String leagueName;
    /**
     * Three values in the order 1, X, 2. ListScreensTest expects 30, 30 and 40 to show as "30%",
     * "30%" and "40%", with the largest shown in green.
     */
    private int bet1;
    private int betX;
    private int bet2;

    public PredictionItem(int rowIndex,
                          int gameId,
                          String team1Name,
                          String team2Name,
                          Long timestamp,
                          String countryCode,
                          String leagueName,
                          int bet1,
                          int betX,
                          int bet2) {
        // The constructor has several parameters of the same type. Swapping two team names or two
        // bets still compiles and stores the swapped values as given.
        this.rowIndex = rowIndex;
        this.gameId = gameId;
        this.team1Name = team1Name;
        this.team2Name = team2Name;
        this.timestamp = timestamp;
        this.countryCode = countryCode;
        this.leagueName = leagueName;
        this.bet1 = bet1;
        this.betX = betX;
        this.bet2 = bet2;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getGameId() {
        return gameId;
    }

    public String getTeam1Name() {
        return team1Name;
    }

    public String getTeam2Name() {
        return team2Name;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getLeagueName() {
        return leagueName;
    }

    public int getBet1() {
        return bet1;
    }

    public int getBetX() {
        return betX;
    }

    public int getBet2() {
        return bet2;
    }
}
