// Stand-in for the game's server and its PHP endpoints (/tajniacy/*.php), which are not here: a small
// HTTP server on this machine that keeps each game in memory and answers every endpoint in the
// form NetworkConnection reads. An error is a reply starting with "e:" and its message.
// The app keeps its own URLs: point the JVM at this server as its HTTP proxy
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), which OkHttp honours.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer {
    // Roles and card types as the app numbers them (GlobalData).
    private static final int PINK_GUESSER = 0, BLUE_GUESSER = 1, PINK_CAPTAIN = 2, BLUE_CAPTAIN = 3, NO_TEAM = -1;
    private static final int LOBBY = 0, GAME = 1;
    // No 'e': the app reads a reply that starts with it as an error. Nor letters easily confused.
    private static final String CODE_LETTERS = "abcdfghjkmnpqrstuvwxyz";

    private static class Game {
        final List<String> users = new ArrayList<>();
        final List<Integer> roles = new ArrayList<>();
        int mode = LOBBY;
        String turn = "", cards = "", cardsType = "", selected = "", cardToConfirm = "";
    }

    private final Map<String, Game> games = new HashMap<>();
    private final Random random = new Random();
    private final HttpServer server;

    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tajniacy/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GameServer gameServer = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("game server stand-in on 127.0.0.1:" + gameServer.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
        String reply;
        synchronized (this) {
            reply = answer(endpoint, form);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String endpoint, Map<String, String> form) {
        if (endpoint.equals("newGame")) {
            String name;
            do {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < 5; i++) builder.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
                name = builder.toString();
            } while (games.containsKey(name));
            Game game = new Game();
            game.users.add(form.getOrDefault("user", ""));
            game.roles.add(freeRole(game.roles));
            games.put(name, game);
            return name;
        }
        Game game = games.get(form.getOrDefault("game_name", ""));
        if (game == null) return "e:no game with this code";
        switch (endpoint) {
            case "joinGame": {
                String user = form.getOrDefault("user", "");
                if (game.users.contains(user)) return "e:this name is taken";
                if (game.mode == GAME) {
                    String taken = join(game.roles);
                    game.users.add(user);
                    game.roles.add(NO_TEAM);
                    return "j" + taken;
                }
                game.users.add(user);
                game.roles.add(freeRole(game.roles));
                return "ok";
            }
            case "getData":
                return "d" + form.get("game_name") + "\n1" + String.join(",", game.users) + "\n2" + join(game.roles)
                        + "\n3" + game.mode + "\n4" + game.turn + "\n5" + game.cards + "\n6" + game.cardsType
                        + "\n7" + game.selected + "\n8" + game.cardToConfirm;
            case "startGame":
                game.cards = form.getOrDefault("cards", "");
                game.cardsType = form.getOrDefault("cards_type", "");
                game.turn = form.getOrDefault("turn", "");
                game.selected = "";
                game.cardToConfirm = "";
                game.mode = GAME;
                return "ok";
            case "restartGame":
                game.mode = LOBBY;
                game.turn = game.cards = game.cardsType = game.selected = game.cardToConfirm = "";
                return "ok";
            case "changeRole":
                return setRole(game, form.get("user_name"), form.get("role"));
            case "changeRoles": {
                String reply = setRole(game, form.get("user_name"), form.get("role"));
                return reply.startsWith("e") ? reply : setRole(game, form.get("user_name2"), form.get("role2"));
            }
            case "selectCard":
                game.cardToConfirm = form.getOrDefault("card_to_confirm", "");
                return "ok";
            case "confirmCard":
                return confirmCard(game);
            case "setTurn":
                game.turn = form.getOrDefault("turn", "");
                return "ok";
            case "disconnect": {
                int index = game.users.indexOf(form.get("user_name"));
                if (index < 0) return "e:no such player";
                game.users.remove(index);
                game.roles.remove(index);
                if (game.users.isEmpty()) games.values().remove(game);
                return "ok";
            }
            default:
                return "e:unknown request";
        }
    }

    /** The selected card joins the picks; a card of another colour than the team's hands the turn over. */
    private String confirmCard(Game game) {
        if (game.cardToConfirm.isEmpty()) return "e:no card to confirm";
        List<String> types = Arrays.asList(game.cardsType.split(","));
        int card = Integer.parseInt(game.cardToConfirm);
        if (card < 0 || card >= types.size()) return "e:no such card";
        List<String> selected = new ArrayList<>(game.selected.isEmpty() ? Collections.emptyList() : Arrays.asList(game.selected.split(",")));
        if (!selected.contains(game.cardToConfirm)) selected.add(game.cardToConfirm);
        game.selected = String.join(",", selected);
        if (!types.get(card).equals(game.turn)) {
            game.turn = String.valueOf(game.turn.equals(String.valueOf(BLUE_GUESSER)) ? PINK_GUESSER : BLUE_GUESSER);
        }
        game.cardToConfirm = "";
        return "ok";
    }

    private String setRole(Game game, String user, String role) {
        int index = game.users.indexOf(user);
        if (index < 0 || role == null) return "e:no such player";
        game.roles.set(index, Integer.parseInt(role));
        return "ok";
    }

    /** Captains first, then a guesser on the side with fewer guessers (pink on a tie). */
    private static int freeRole(List<Integer> roles) {
        if (!roles.contains(PINK_CAPTAIN)) return PINK_CAPTAIN;
        if (!roles.contains(BLUE_CAPTAIN)) return BLUE_CAPTAIN;
        return Collections.frequency(roles, BLUE_GUESSER) >= Collections.frequency(roles, PINK_GUESSER) ? PINK_GUESSER : BLUE_GUESSER;
    }

    private static String join(List<Integer> values) {
        StringBuilder builder = new StringBuilder();
        for (Integer value : values) {
            if (builder.length() > 0) builder.append(',');
            builder.append(value);
        }
        return builder.toString();
    }
}
