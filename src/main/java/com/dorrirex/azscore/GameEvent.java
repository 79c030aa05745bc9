/*
 * Holds one match event (goal, card, substitution) exactly as passed to the constructor and exposes
 * it through getters, with no setters. The action names the event's icon.
 */
package com.dorrirex.azscore;

public class GameEvent {

    private int position;
    private String action;
    private String time;
    private String name;
    private int team;

    public GameEvent(int position, String action, String time, String name, int team) {
        this.position = position;
        this.action = action;
        this.time = time;
        this.name = name;
        this.team = team;
    }

    public int getPosition() {
        return position;
    }

    public String getImageName() {
        return action;
    }

    public String getMinute() {
        return time;
    }

    public String getTeamName() {
        return name;
    }

    /**
     * 1 for the first (home) team, any other value for the second.
     */
    public int getTeamSide() {
        return team;
    }
}
