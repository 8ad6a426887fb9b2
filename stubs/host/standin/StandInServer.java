/*
 * Keeps one HttpServer per JVM, created by the first start() and reset on every call. reset
 * reloads the properties and forgets all registered keys and log lines. A serial_id of "new"
 * registers the next FC%06d serial (FC000001 first) with a random key. After that, each request
 * must carry chk, the generateSHA256Checksum of serial plus key, or it is refused. fc_process.php
 * passes card_id through decryptString with that key and looks the card up under card.<id>.
 * properties. It checks app_chk and lock first; then, for a sum_sale, it checks PIN, balance and
 * max_price in that order and debits the balance in memory, so later lookups see the debit. A
 * server.down or server.page property overrides every POST with a 503 or that fixed page.
 */
package standin;

import com.example.FC_Terminal.SecureStorageManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the terminal's server, which can't be had here. It speaks the app's protocol
 * (form-encoded POST, JSON reply) on a free port of 127.0.0.1, from the data in server.properties:
 * check_serial.php registers and checks terminals, fc_process.php looks cards up and charges
 * them, and /app/uploads/advert*.gif is a plain placeholder image. It prints one line a request.
 */
public final class StandInServer {
    private static StandInServer running;
    public final Properties data = new Properties();
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> keys = new HashMap<>();
    private final HttpServer http;

    /**
     * Starts the one server of this JVM, points the app at it, and gives it fresh data.
     */
    public static synchronized StandInServer start() throws IOException {
        if (running == null) {
            running = new StandInServer();
            System.setProperty("fc.server", "http://127.0.0.1:" + running.http.getAddress().getPort());
        }
        running.reset();
        return running;
    }

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/app/check_serial.php", post(this::checkSerial));
        http.createContext("/app/fc_process.php", post(this::fcProcess));
        http.createContext("/app/uploads/", this::advert);
        http.start();
    }

    public synchronized void reset() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("server.properties")) {
            data.clear();
            data.load(in);
        }
        keys.clear();
        log.clear();
    }

    private synchronized String checkSerial(Map<String, String> p) throws JSONException {
        String serial = p.getOrDefault("serial_id", "");
        JSONObject reply = new JSONObject().put("serial_id", serial);
        if (serial.equals("new")) {
            serial = String.format("FC%06d", keys.size() + 1);
            keys.put(serial, UUID.randomUUID().toString().replace("-", ""));
            reply.put("serial_id", serial).put("enc_key", keys.get(serial));
        } else if (checked(serial, p.get("chk"))) {
            reply.put("enc_key", "renew");
        } else {
            return reply.put("enc_key", "").put("error", "Unknown terminal").toString();
        }
        reply.put("error", "");
        for (String name : new String[]{"user", "active", "name", "def_price", "off_price", "sys_cur", "dev_mode", "sys_comm", "def_retry", "lock_dev"}) {
            reply.put(name, data.getProperty("terminal." + name, ""));
        }
        return reply.toString();
    }

    private synchronized String fcProcess(Map<String, String> p) throws JSONException {
        String serial = p.getOrDefault("dID", "");
        if (!checked(serial, p.get("chk"))) {
            return "ERR: unknown terminal";
        }
        String key = keys.get(serial);
        String id = decrypt(p.get("card_id"), key);
        String card = "card." + id + ".";
        JSONObject reply = new JSONObject().put("active", data.getProperty("terminal.active"))
                .put("card_id", "").put("balance", "0.00").put("isLock", 0).put("isPIN", 0)
                .put("max_price", "0").put("sale_ok", 0).put("status", "");
        if (id == null || data.getProperty(card + "balance") == null) {
            return reply.put("status", "Unknown card").toString();
        }
        double balance = Double.parseDouble(data.getProperty(card + "balance"));
        double maxPrice = Double.parseDouble(data.getProperty(card + "max_price", "0"));
        String pin = data.getProperty(card + "pin", "");
        int lock = Integer.parseInt(data.getProperty(card + "lock", "0"));
        String status = "";
        if (p.containsKey("app_chk") && !p.get("app_chk").equals(data.getProperty(card + "app_chk"))) {
            status = "App check failed";
        } else if (lock > 0) {
            status = "Card locked";
        } else if (p.containsKey("sum_sale")) {
            double sale = Double.parseDouble(p.get("sum_sale"));
            if (!pin.isEmpty() && !pin.equals(decrypt(p.get("PIN"), key))) {
                status = "Wrong PIN";
            } else if (sale > balance) {
                status = "Insufficient balance";
            } else if (maxPrice > 0 && sale > maxPrice) {
                status = "Sale over the card's limit";
            } else {
                balance -= sale;
                data.setProperty(card + "balance", money(balance));
                reply.put("sale_ok", 1);
            }
        }
        return reply.put("card_id", SecureStorageManager.encryptString(id, key)).put("balance", money(balance))
                .put("isLock", lock).put("isPIN", pin.isEmpty() ? 0 : 1).put("max_price", money(maxPrice))
                .put("status", status).toString();
    }

    private boolean checked(String serial, String chk) {
        String key = keys.get(serial);
        return key != null && SecureStorageManager.generateSHA256Checksum(serial + key).equals(chk);
    }

    /**
     * The app URL-encodes the encrypted values before Volley form-encodes them again.
     */
    private static String decrypt(String value, String key) {
        return value == null ? null : SecureStorageManager.decryptString(URLDecoder.decode(value, StandardCharsets.UTF_8), key);
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    private interface Handler {
        String reply(Map<String, String> params) throws JSONException;
    }

    /**
     * Reads the form-encoded body, answers it, and prints the request and the reply on one line.
     */
    private HttpHandler post(Handler handler) {
        return exchange -> {
            Map<String, String> params = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            if (data.getProperty("server.down") != null) {
                print(exchange.getRequestURI().getPath() + " -> 503, the server is down");
                send(exchange, 503, "text/plain", new byte[0]);
                return;
            }
            if (data.getProperty("server.page") != null) {
                print(exchange.getRequestURI().getPath() + " -> the page " + data.getProperty("server.page"));
                send(exchange, 200, "text/html", data.getProperty("server.page").getBytes(StandardCharsets.UTF_8));
                return;
            }
            try {
                String reply = handler.reply(params);
                print(exchange.getRequestURI().getPath() + " " + params + " -> " + reply);
                send(exchange, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        };
    }

    private void print(String line) {
        log.add(line);
        System.out.println("stand-in server: " + line);
    }

    private void advert(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/app/uploads/".length());
        print(exchange.getRequestURI().getPath());
        if (!name.startsWith("advert") || !name.endsWith(".gif")) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(255, 160, 0));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        send(exchange, 200, "image/gif", out.toByteArray());
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
