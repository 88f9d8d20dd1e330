/*
 * Stand-in for the app's web service (the server behind R.string.sydavia_json_webservice_url): a
 * small HTTP server on this machine that answers each request of the app from its data folder
 * (apps/<applicationId>.json, script.json, alerts.json) and keeps what it is sent in memory.
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer implements HttpHandler {

    private static StandInServer sRunning;

    private final File mData;
    /** Each request as "Endpoint?query", in the order they came. */
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    /** Registered push tokens, each with its application id. */
    private final Map<String, String> mDevices = Collections.synchronizedMap(new HashMap<String, String>());
    /** Alert groups chosen, by "applicationId|deviceId". */
    private final Map<String, List<String>> mGroups = Collections.synchronizedMap(new HashMap<String, List<String>>());
    /** Notifications opened, as "deviceId|broadcastId". */
    private final List<String> mOpened = Collections.synchronizedList(new ArrayList<String>());

    private StandInServer(File data) {
        mData = data;
    }

    /** Starts the server on localhost:port once; later calls give the running one. */
    public static synchronized StandInServer start(int port, File data) throws IOException {
        if (sRunning == null) {
            StandInServer standIn = new StandInServer(data);
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            server.createContext("/", standIn);
            server.start();
            sRunning = standIn;
        }
        return sRunning;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, List<String>> params = parse(query);
        String answer;
        try {
            answer = answer(endpoint, params);
        } catch (Exception e) {
            answer = null;
        }
        mRequests.add(endpoint + "?" + (query == null ? "" : query));
        byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String endpoint, Map<String, List<String>> params) throws IOException {
        String appId = param(params, "applicationId");
        String deviceId = param(params, "deviceId");
        switch (endpoint) {
            case "CheckScriptUpdate":
                return String.valueOf(!read("script.json").getAsJsonObject().get("version").getAsString()
                        .equals(param(params, "version")));
            case "GetScript":
                return read("script.json").toString();
            case "CheckForUpdate":
                return String.valueOf(!app(appId).getAsJsonObject("Configuration").get("ModifiedOn").getAsString()
                        .equals(param(params, "lastUpdated")));
            case "GetAppConfig":
                return app(appId).toString();
            case "GetAppsByName":
                return appsByName(param(params, "nameStart"), Integer.parseInt(param(params, "page")),
                        Integer.parseInt(param(params, "pageSize"))).toString();
            case "GetAlertHistory":
                return alertHistory(appId, param(params, "deviceToken")).toString();
            case "GetSiteMenu":
                JsonElement menu = app(appId).get("SiteMenu");
                return menu == null ? "[]" : menu.toString();
            case "UpdateAlertSettings":
                app(appId);
                List<String> groups = params.get("groups");
                mGroups.put(appId + "|" + deviceId, groups == null ? new ArrayList<String>() : groups);
                return "true";
            case "RegisterDevice":
                app(appId);
                mDevices.put(deviceId, appId);
                return "true";
            case "LogOpenedGcm":
                mOpened.add(deviceId + "|" + param(params, "broadcastId"));
                return "true";
            default:
                return null;
        }
    }

    private JsonArray appsByName(String nameStart, int page, int pageSize) throws IOException {
        List<JsonObject> found = new ArrayList<>();
        for (File file : new File(mData, "apps").listFiles()) {
            JsonObject app = read("apps/" + file.getName()).getAsJsonObject();
            if (app.get("Name").getAsString().toLowerCase().startsWith(nameStart.toLowerCase())) {
                JsonObject result = new JsonObject();
                result.add("ApplicationId", app.get("ApplicationId"));
                result.add("Name", app.get("Name"));
                result.add("IconUrl", app.get("IconUrl"));
                found.add(result);
            }
        }
        Collections.sort(found, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return a.get("Name").getAsString().compareToIgnoreCase(b.get("Name").getAsString());
            }
        });
        JsonArray answer = new JsonArray();
        for (int i = page * pageSize; i < found.size() && i < (page + 1) * pageSize; i++) {
            answer.add(found.get(i));
        }
        return answer;
    }

    /** The app's alerts that go to every device, and those of the groups that the device chose. */
    private JsonArray alertHistory(String appId, String deviceToken) throws IOException {
        List<String> groups = mGroups.get(appId + "|" + deviceToken);
        JsonArray answer = new JsonArray();
        for (JsonElement element : read("alerts.json").getAsJsonArray()) {
            JsonObject alert = element.getAsJsonObject();
            JsonElement group = alert.get("Group");
            if (alert.get("ApplicationId").getAsString().equals(appId)
                    && (group == null || (groups != null && groups.contains(group.getAsString())))) {
                JsonObject sent = new JsonObject();
                sent.add("Message", alert.get("Message"));
                sent.add("SendOn", alert.get("SendOn"));
                sent.add("TargetedModule", alert.get("TargetedModule"));
                answer.add(sent);
            }
        }
        return answer;
    }

    /** The app's config; throws for an unknown app, which answers 404. */
    private JsonObject app(String appId) throws IOException {
        if (appId == null || !appId.matches("[0-9a-f-]+")) {
            throw new IOException("Unknown app " + appId);
        }
        return read("apps/" + appId + ".json").getAsJsonObject();
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(mData, name).toPath()), StandardCharsets.UTF_8));
    }

    private static String param(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    private static Map<String, List<String>> parse(String query) throws IOException {
        Map<String, List<String>> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (!params.containsKey(name)) {
                    params.put(name, new ArrayList<String>());
                }
                params.get(name).add(value);
            }
        }
        return params;
    }

    public List<String> getRequests() {
        return mRequests;
    }

    public String getDeviceApp(String deviceId) {
        return mDevices.get(deviceId);
    }

    public List<String> getGroups(String appId, String deviceId) {
        return mGroups.get(appId + "|" + deviceId);
    }

    public List<String> getOpened() {
        return mOpened;
    }
}
