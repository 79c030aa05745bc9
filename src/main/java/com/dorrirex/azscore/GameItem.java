/*
 * Holds one listed game's fields exactly as passed to the constructor and exposes them through
 * getters, with no setters, plus a score text joined from both scores.
 */
package com.dorrirex.azscore;

public class GameItem {

    /**
     * The row index the game was given. It is kept apart from serverId, which names the game on
     * the server.
     */
    private int position;
    private int serverId;
    private String team1;
    private String team2;
    /**
     * A boxed Long, so getTime returns null if the constructor got null. GameRowTest passes the
     * kick-off in epoch seconds.
     */
    private Long time;
    /**
     * The game's status code. GameRowTest expects 10 to show the minute, 11 "HT", 12 "live", 13
     * the kick-off time, 14 an "F" prefix and 15 an "S" prefix.
     */
    private int part;
    /**
     * Text, not a number, so values such as "" or "null" are stored as they are given.
     */
    private String minutes;
    private String country;
    private String leagueName;
    private String score1;
    private String score2;
    private String halfScore1;
    private String halfScore2;
    /**
     * Card counts per side, where 1 is the first team and 2 the second. They are stored without
     * any check, so a negative count is kept as well.
     */
    private int red1;
    private int red2;
    private int yellow1;
    private int yellow2;

    public GameItem(int position,
                    int serverId,
                    String team1,
                    String team2,
                    Long time,
                    int part,
                    String minutes,
                    String country,
                    String leagueName,
                    String score1,
                    String score2,
                    String halfScore1,
                    String halfScore2,
                    int red1,
                    int red2,
                    int yellow1,
                    int yellow2) {
        this.position = position;
        this.serverId = serverId;
        this.team1 = team1;
        this.team2 = team2;
        this.time = time;
        this.part = part;
        this.minutes = minutes;
        this.country = country;
        this.leagueName = leagueName;
        this.score1 = score1;
        this.score2 = score2;
        this.halfScore1 = halfScore1;
        this.halfScore2 = halfScore2;
        this.red1 = red1;
        this.red2 = red2;
        this.yellow1 = yellow1;
        this.yellow2 = yellow2;
    }

    public int getPosition() {
        return position;
    }

    public int getServerId() {
        return serverId;
    }

    public String getLeagueName() {
        return leagueName;
    }

    public String getCountry() {
        return country;
    }

    public Long getTime() {
        return time;
    }

    public int getPart() {
        return part;
    }

    public String getMinutes() {
        return minutes;
    }

    /**
     * Joins both scores with a dash, so "2" and "1" give "2-1".
     */
    public String getScore() {
        // String concatenation turns a null score into the text "null", so two null scores give
        // "null-null".
        return score1 + "-" + score2;
    }

    public int getRed1() {
        return red1;
    }

    public int getRed2() {
        return red2;
    }

    public int getYellow1() {
        return yellow1;
    }

    public int getYellow2() {
        return yellow2;
    }

    public String getTeam1() {
        return team1;
    }

    public String getTeam2() {
        return team2;
    }
}
