// Stand-in for the wallet app's backend, which can't be had here: an HTTP server on the JDK alone that answers
// the three form posts of the Withdraw screen (Config.kt names their paths), keeping in memory, for each phone
// number, a whole-rupee balance and its withdraw requests.
// Start: java stubs/Backend.java [port, 8080 by default, 0 for any free one] [phone=wallet ...]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.*;

public class Backend {
    static final int MIN_WITHDRAW = 100, MAX_WITHDRAW = 10000;
    static final Map<String, Integer> wallets = new HashMap<>();
    static final Map<String, List<String>> requests = new HashMap<>();

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) {
            String[] entry = args[i].split("=");
            wallets.put(entry[0], Integer.parseInt(entry[1]));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 8080), 0);
        server.createContext("/wallet", exchange -> answer(exchange, "{\"data\":{\"wallet\":\""
                + wallets.getOrDefault(phone(form(exchange)), 0) + "\"}}"));
        server.createContext("/withdraw", exchange -> {
            Map<String, String> form = form(exchange);
            String phone = phone(form), success = "0", msg;
            int wallet = wallets.getOrDefault(phone, 0), amount = 0;
            try {
                amount = Integer.parseInt(form.getOrDefault("amount", ""));
            } catch (NumberFormatException e) {
                // stays 0, out of range below
            }
            if (amount < MIN_WITHDRAW || amount > MAX_WITHDRAW) {
                msg = "Withdraw between ₹" + MIN_WITHDRAW + " and ₹" + MAX_WITHDRAW + ".";
            } else if (amount > wallet) {
                msg = "Your balance is ₹" + wallet + ".";
            } else {
                wallets.put(phone, wallet - amount);
                String remark = form.getOrDefault("remark", "").replace("\\", "\\\\").replace("\"", "\\\"");
                requests.computeIfAbsent(phone, k -> new ArrayList<>()).add("{\"amount\":\"" + amount
                        + "\",\"remark\":\"" + remark + "\",\"date\":\"" + LocalDate.now() + "\"}");
                success = "1";
                msg = "Withdraw request of ₹" + amount + " sent.";
            }
            answer(exchange, "{\"success\":\"" + success + "\",\"msg\":\"" + msg + "\"}");
        });
        server.createContext("/withdraw_request", exchange -> answer(exchange, "{\"result\":["
                + String.join(",", requests.getOrDefault(phone(form(exchange)), List.of())) + "]}"));
        server.start();
        System.out.println("Backend stand-in on http://localhost:" + server.getAddress().getPort() + "/");
    }

    static String phone(Map<String, String> form) {
        return form.getOrDefault("phone_number", "");
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
