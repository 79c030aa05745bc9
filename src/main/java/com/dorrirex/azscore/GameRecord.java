/*
 * Holds one game's fields exactly as passed to the constructor and exposes them through getters,
 * with no setters, plus a score text derived from them.
 */
package com.dorrirex.azscore;

public class GameRecord {

    private int position;
    private int serverId;
    /**
     * A boxed Long, so getTime returns null if null was passed to the constructor.
     */
    private Long time;
    private int redCount;
    private int part;
    private String score1;
    private String score2;
    private String leagueName;
    private String team1;
    private String team2;

    /**
     * Stores each argument as given, without checking any value.
     */
    public GameRecord(int position,
                    int serverId,
                    Long time,
                    int redCount,
                    int part,
                    String leagueName,
                    String team1,
                    String team2,
                    String score1,
                    String score2) {
        this.position = position;
        this.serverId = serverId;
        this.time = time;
        this.redCount = redCount;
        this.part = part;
        this.leagueName = leagueName;
        this.team1 = team1;
        this.team2 = team2;
        this.score1 = score1;
        this.score2 = score2;
    }

    public int getServerId() {
        return serverId;
    }

    public String getLeagueName() {
        return leagueName;
    }

    public int getPart() {
        return part;
    }

    public int getRedCount() {
        return redCount;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Returns "-" when redCount is 0 and otherwise joins both scores with a dash, so redCount 1
     * with scores "2" and "1" gives "2-1".
     */
    public String getScoreText() {

        if (redCount == 0) {
            return "-";
        } else {
            return score1 + "-" + score2;
        }
    }

    public String getTeam1() {
        return team1;
    }

    public String getTeam2() {
        return team2;
    }
    public Long getTime() {
        return time;
    }

}
