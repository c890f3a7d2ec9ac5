// Stand-in for the two outside servers the MIDlet talks to: the Siemens highscore server
// (/hs/user.asp registers nicks, /hs/hs.asp takes a score and answers the rank and the top four)
// and the price server (/otap/pd.asp answers the price text). It listens on 127.0.0.1 and is
// reached as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so the MIDlet's URLs stay as written.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {
    private final Map<String, String> owners = new HashMap<>();  // nick -> IMEI that registered it
    private final Map<String, Integer> best = new HashMap<>();   // nick -> best score
    private final HttpServer http;

    public StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String path = exchange.getRequestURI().getPath();
        String body;
        String type = "text/html";
        if (path.endsWith("/user.asp")) {
            body = register(fromHex(query.get("nick")), query.get("imei"));
        } else if (path.endsWith("/hs.asp")) {
            body = score(fromHex(query.get("nick")), query.get("hs"));
        } else if (path.endsWith("/pd.asp")) {
            type = "text/plain";
            body = "EuroSanta (" + query.get("appid") + "), Netz " + query.get("oper") + ": 1,99 EUR je SMS";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes("ISO-8859-1");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String register(String nick, String imei) {
        String owner = owners.get(nick);
        if (owner == null) {
            owners.put(nick, imei);
            return "registration successful";
        }
        if (owner.equals(imei)) return "nick exists";
        String stem = nick.length() > 11 ? nick.substring(0, 11) : nick;
        int n = 1;
        while (owners.containsKey(stem + n)) n++;
        return "nick taken, alternative nick:" + toHex(stem + n);
    }

    private synchronized String score(String nick, String hs) {
        int[] key = {0xA9, 0x43, 0x57, 0xFB};
        int score = 0;
        for (int i = 0; i < 4; i++)
            score = (score << 8) | (Integer.parseInt(hs.substring(i * 2, i * 2 + 2), 16) ^ key[i]);
        best.merge(nick, score, Math::max);
        List<Map.Entry<String, Integer>> table = new ArrayList<>(best.entrySet());
        table.sort((a, b) -> b.getValue() - a.getValue());
        int rank = 1;
        while (table.get(rank - 1).getValue() > best.get(nick)) rank++;
        StringBuilder out = new StringBuilder("OK").append(String.format("%08X", rank));
        for (int i = 0; i < Math.min(4, table.size()); i++) {
            StringBuilder name = new StringBuilder(toHex(table.get(i).getKey()));
            while (name.length() < 48) name.append('0');
            out.append(name).append(String.format("%08X", table.get(i).getValue()));
        }
        return out.toString();
    }

    // nicks travel as 4 hex digits a character, as the MIDlet writes them
    private static String toHex(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) out.append(String.format("%04X", (int) c));
        return out.toString();
    }

    private static String fromHex(String hex) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i + 4 <= hex.length(); i += 4) out.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
        return out.toString();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in servers on 127.0.0.1:" + server.port());
    }
}
