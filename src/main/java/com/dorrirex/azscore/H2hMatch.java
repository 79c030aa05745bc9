/*
 * Holds one earlier head-to-head meeting's fields exactly as passed to the constructor and exposes
 * them through getters, with no setters, plus a score text derived from them.
 */
package com.dorrirex.azscore;

public class H2hMatch {

    private int position;
    private int serverId;
    /**
     * A boxed Long, so getTimestamp returns null if null was passed to the constructor.
     */
    private Long time;
    private int status;
    private int minute;
    private String score1;
    private String score2;
    private String leagueCode;
    private String team1;
    private String team2;

    /**
     * Stores each argument as given, without checking any value.
     */
    public H2hMatch(int position,
                    int serverId,
                    Long time,
                    int status,
                    int minute,
                    String leagueCode,
                    String team1,
                    String team2,
                    String score1,
                    String score2) {
        this.position = position;
        this.serverId = serverId;
        this.time = time;
        this.status = status;
        this.minute = minute;
        this.leagueCode = leagueCode;
        this.team1 = team1;
        this.team2 = team2;
        this.score1 = score1;
        this.score2 = score2;
    }

    public int getGameId() {
        return serverId;
    }

    public String getLeagueCode() {
        return leagueCode;
    }

    public int getMinute() {
        return minute;
    }

    public int getStatus() {
        return status;
    }

    public int getRowIndex() {
        return position;
    }

    /**
     * Returns "-" when the status is 0 (not started) and otherwise joins both scores with a dash, so
     * status 4 with scores "2" and "1" gives "2-1".
     */
    public String getScore() {

        if (status == 0) {
            return "-";
        } else {
            return score1 + "-" + score2;
        }
    }

    public String getTeam1Name() {
        return team1;
    }

    public String getTeam2Name() {
        return team2;
    }
    public Long getTimestamp() {
        return time;
    }

}
