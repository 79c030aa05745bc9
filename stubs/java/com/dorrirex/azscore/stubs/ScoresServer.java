/*
 * Stand-in for the scores API that the app calls, which can't be reached here. A small HTTP server
 * on 127.0.0.1 that answers /app/api/get_games.php, game_info.php, h2h.php and prediction.php from
 * a games data file (JSON, see stubs/games.json), reread on every request so that a run can change
 * a score while the app runs.
 */
package com.dorrirex.azscore.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScoresServer {

    /** The list fields of a game, in the order they are sent. */
    private static final String[] LIST_FIELDS = {"id", "league", "country", "team1", "team2", "time",
            "pos", "part", "minutes", "score1", "score2", "half_score1", "half_score2",
            "red1", "red2", "yellow1", "yellow2", "bet1", "betx", "bet2"};

    private final HttpServer server;
    private final Path dataFile;
    /** Per uid, the list data last sent for each game id. */
    private final Map<String, Map<Integer, String>> sent = new HashMap<>();

    public ScoresServer(Path dataFile, int port) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/api/", this::handle);
        server.start();
    }

    /** The address to give the app's API setting. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = query(uri.getRawQuery());
        JSONObject answer;
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
            String name = uri.getPath().substring("/app/api/".length());
            if (name.equals("get_games.php")) {
                answer = games(data, query);
            } else {
                answer = details(name, data, game(data, query.get("id")));
            }
        } catch (IllegalArgumentException | JSONException e) {
            answer = null;
        }
        byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Every game the client hasn't had (id above last_id) as change_type 3, a game with a field
     * changed since it was last sent to this uid as 2, or as 1 when only part or minutes changed.
     */
    private JSONObject games(JSONObject data, Map<String, String> query) throws JSONException {
        int lastId = Integer.parseInt(query.getOrDefault("last_id", "0"));
        Map<Integer, String> known = sent.computeIfAbsent(query.get("uid"), uid -> new HashMap<>());
        JSONArray changes = new JSONArray();
        JSONArray games = data.getJSONArray("games");
        for (int i = 0; i < games.length(); i++) {
            JSONObject row = listData(data, games.getJSONObject(i));
            int id = row.getInt("id");
            String before = known.put(id, row.toString());
            int changeType;
            if (id > lastId || before == null) {
                changeType = 3;
            } else if (before.equals(row.toString())) {
                continue;
            } else {
                changeType = withoutProgress(before).equals(withoutProgress(row.toString())) ? 1 : 2;
            }
            changes.put(new JSONObject().put("change_type", changeType).put("data", row));
        }
        return new JSONObject().put("Games", changes);
    }

    private JSONObject details(String name, JSONObject data, JSONObject game) throws JSONException {
        JSONObject details = new JSONObject().put("GameGeneralInfo", generalInfo(game));
        if (name.equals("game_info.php")) {
            details.put("GameInfo", game.optJSONArray("events") == null ? new JSONArray() : game.getJSONArray("events"));
            details.put("GameInfoMore", game.optJSONArray("stats") == null ? new JSONArray() : game.getJSONArray("stats"));
        } else if (name.equals("h2h.php")) {
            details.put("H2h", earlierMeetings(data, game));
        } else if (name.equals("prediction.php")) {
            details.put("Prediction", new JSONObject().put("team1", game.getInt("bet1"))
                    .put("draw", game.getInt("betx")).put("team2", game.getInt("bet2")));
        } else {
            throw new IllegalArgumentException(name);
        }
        return new JSONObject().put("GameDetails", details);
    }

    /** The earlier games between the same two teams, newest first, in the detail screens' form. */
    private JSONArray earlierMeetings(JSONObject data, JSONObject game) throws JSONException {
        List<JSONObject> meetings = new ArrayList<>();
        JSONArray games = data.getJSONArray("games");
        for (int i = 0; i < games.length(); i++) {
            JSONObject other = games.getJSONObject(i);
            if (teams(other).equals(teams(game)) && time(other) < time(game)) {
                meetings.add(other);
            }
        }
        meetings.sort((a, b) -> Long.compare(time(b), time(a)));
        JSONArray h2h = new JSONArray();
        for (JSONObject meeting : meetings) {
            h2h.put(new JSONObject().put("data", generalInfo(meeting).put("id", meeting.getInt("id"))
                    .put("league_code", meeting.getString("league"))));
        }
        return h2h;
    }

    private static Set<String> teams(JSONObject game) throws JSONException {
        return Set.of(game.getString("team1"), game.getString("team2"));
    }

    private static JSONObject generalInfo(JSONObject game) throws JSONException {
        return new JSONObject()
                .put("team1", game.getString("team1"))
                .put("team2", game.getString("team2"))
                .put("score1", game.getString("score1"))
                .put("score2", game.getString("score2"))
                .put("part", detailPart(game.getInt("part")))
                .put("time", time(game))
                .put("minutes", game.opt("minutes"));
    }

    /**
     * The lists read part 10 and 12 as running, 11 as half time and 14 as finished; the detail
     * screens read those as 1 and 3, 2 and 4, and any other value as not running.
     */
    private static int detailPart(int listPart) {
        switch (listPart) {
            case 10: return 1;
            case 11: return 2;
            case 12: return 3;
            case 14: return 4;
            default: return 0;
        }
    }

    private static JSONObject listData(JSONObject data, JSONObject game) throws JSONException {
        JSONObject league = data.getJSONObject("leagues").getJSONObject(game.getString("league"));
        JSONObject row = new JSONObject();
        for (String field : LIST_FIELDS) {
            row.put(field, game.opt(field));
        }
        return row.put("league", league.getString("name")).put("country", league.getString("country"))
                .put("pos", league.getInt("pos")).put("time", time(game));
    }

    private static String withoutProgress(String row) throws JSONException {
        JSONObject game = new JSONObject(row);
        game.remove("part");
        game.remove("minutes");
        return game.toString();
    }

    /** The kick-off in epoch seconds: the data file gives a day offset from today and a local time. */
    private static long time(JSONObject game) {
        return LocalDate.now().plusDays(game.optInt("day")).atTime(LocalTime.parse(game.optString("kickoff")))
                .atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private static JSONObject game(JSONObject data, String id) throws JSONException {
        JSONArray games = data.getJSONArray("games");
        for (int i = 0; i < games.length(); i++) {
            if (String.valueOf(games.getJSONObject(i).getInt("id")).equals(id)) {
                return games.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("No game " + id);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
