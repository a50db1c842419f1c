package com.xj.gamesir.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.xj.gamesir.sdk.floatwindow.FloatWindowConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor's client API (FloatWindowConfig.SERVER_URL), which can't be had here.
 * It listens on a free loopback port and answers the forms the SDK posts, from its own data:
 * action=connectmodel gives the input mode of the posted package (the SDK's default, forbidden 2
 * and no connect list, for a package not in its table), the device list and limit_reconnect;
 * action=collect_joystick_active_sdk keeps the usage report; any other action gets status 0.
 * Only a caller's own call adds table entries, devices or a limit.
 */
public class VendorServer {

    private final HttpServer server;
    private final Map<String, String> modes = new HashMap<String, String>();
    private final List<Map<String, String>> posted = new ArrayList<Map<String, String>>();
    private String deviceList = FloatWindowConfig.GAMESIR_GAMESIRLIST_DEFAULT;
    private int limitReconnect = 0;

    public VendorServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/clientapi/", this::handle);
    }

    public VendorServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to give FloatWindowConfig.SERVER_URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/clientapi/";
    }

    /** The mode (forbidden) and connect list answered to one package. */
    public synchronized void setMode(String packageName, int forbidden, String... connect) {
        StringBuilder list = new StringBuilder();
        for (String c : connect) {
            list.append(list.length() == 0 ? "" : ",").append('"').append(c).append('"');
        }
        modes.put(packageName, "\"forbidden\":" + forbidden + ",\"connect\":[" + list + "]");
    }

    public synchronized void addDevice(String driveName, String keyName, String vid, String pid) {
        deviceList = deviceList.substring(0, deviceList.length() - 1) + ",{\"driveName\":\"" + driveName
                + "\",\"keyName\":\"" + keyName + "\",\"vid\":\"" + vid + "\",\"pid\":\"" + pid + "\"}]";
    }

    public synchronized void setLimitReconnect(int limit) {
        limitReconnect = limit;
    }

    /** The forms posted with this action, oldest first. */
    public synchronized List<Map<String, String>> posted(String action) {
        List<Map<String, String>> forms = new ArrayList<Map<String, String>>();
        for (Map<String, String> form : posted) {
            if (action.equals(form.get("action"))) {
                forms.add(form);
            }
        }
        return forms;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String answer;
        synchronized (this) {
            posted.add(form);
            if ("connectmodel".equals(form.get("action"))) {
                String mode = modes.get(form.get("package"));
                answer = "{\"status\":1," + (mode != null ? mode : "\"forbidden\":2,\"connect\":[]")
                        + ",\"gamesirList\":" + deviceList + ",\"limit_reconnect\":" + limitReconnect + "}";
            } else if ("collect_joystick_active_sdk".equals(form.get("action"))) {
                answer = "{\"status\":1}";
            } else {
                answer = "{\"status\":0}";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
