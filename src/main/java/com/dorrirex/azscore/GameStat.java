/*
 * Holds one match statistic, an action label with each team's value, exactly as passed to the
 * constructor and exposes it through getters, with no setters.
 */
package com.dorrirex.azscore;

public class GameStat {

    private int position;
    private String action;
    private String value1;
    private String value2;

    public GameStat(int position, String action, String value1, String value2) {
        this.position = position;
        this.action = action;
        this.value1 = value1;
        this.value2 = value2;
    }

    public int getPosition() {
        return position;
    }

    public String getAction() {
        return action;
    }

    public String getValue1() {
        return value1;
    }

    public String getValue2() {
        return value2;
    }
}
