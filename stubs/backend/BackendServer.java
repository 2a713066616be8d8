/*
 * Stand-in for the app's backend server, which can't be had here: a small HTTP server on loopback
 * that serves the files of its folder (GET, with byte ranges) and answers the app's API calls
 * (form-encoded POSTs) from the data in the folder's data.json, keeping changes in memory.
 * Answers are JSON objects whose code is 1 on success and another number when refused.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    static final int UNKNOWN_USER = 1001;
    static final int WRONG_PASSWORD = 1002;
    static final int WRONG_CHECK_CODE = 1004;
    static final int UNKNOWN_FIELD = 1005;
    static final int KICKED = 1216;
    static final int PHONE_NOT_BOUND = 4013;
    static final int NOT_BOUND_TO_PROJECT = 1301;
    static final int UNKNOWN_PROJECT = 1302;
    static final int ACTIVATION_REFUSED = 2001;

    /** The user fields an edit may change, by edit type. */
    private static final String[] EDIT_FIELDS = {null, "nickName", "sex", "birthday", "provinceId", "cityId", "signature", "address"};

    private final HttpServer server;
    private final File folder;
    private final JSONObject data;
    private final Map<String, Integer> checkCodes = new HashMap<>();
    private final Random random = new Random();

    /** Starts on loopback at the port (0 for any free one), serving the folder. */
    public BackendServer(int port, File folder) throws IOException {
        this.folder = folder;
        File dataFile = new File(folder, "data.json");
        try {
            data = new JSONObject(dataFile.isFile() ? new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8) : "{}");
        } catch (JSONException e) {
            throw new IOException("bad " + dataFile, e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                answer(exchange);
            } else {
                serveFile(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = readForm(exchange);
        JSONObject answer;
        try {
            synchronized (this) {
                answer = api(exchange.getRequestURI().getPath(), params);
            }
        } catch (JSONException | RuntimeException e) {
            answer = null;
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer to one API call, or null for a call it doesn't know. */
    private JSONObject api(String path, Map<String, String> params) throws JSONException {
        JSONObject user;
        switch (path) {
            case "/index.php/user/checkUser":
                user = find("users", "email", params.get("account"));
                user = user != null ? user : find("users", "phone", params.get("account"));
                return ok().put("userId", user == null ? 0 : user.getInt("id"));
            case "/index.php/user/register":
                int checkCode = 100000 + random.nextInt(900000);
                checkCodes.put(params.get("phone"), checkCode);
                return ok().put("checkCode", checkCode);
            case "/index.php/user/modifyPassword":
                user = find("users", "id", params.get("userId"));
                if (user == null) {
                    return refused(UNKNOWN_USER);
                }
                if (!user.optString("password").equals(params.get("oldPassword"))) {
                    return refused(WRONG_PASSWORD);
                }
                user.put("password", params.get("newPassword"));
                return ok();
            case "/index.php/user/resetPassword":
                Integer issued = checkCodes.get(params.get("phone"));
                if (issued == null || !issued.toString().equals(params.get("checkCode"))) {
                    return refused(WRONG_CHECK_CODE);
                }
                user = find("users", "phone", params.get("phone"));
                if (user == null) {
                    return refused(UNKNOWN_USER);
                }
                checkCodes.remove(params.get("phone"));
                user.put("password", params.get("password"));
                return ok();
            case "/index.php/user/thirdLogin":
                user = find("users", "qqToken", params.get("accessToken"));
                if (user == null) {
                    return refused(PHONE_NOT_BOUND);
                }
                return (user.optBoolean("kicked") ? refused(KICKED) : ok()).put("user", publicUser(user));
            case "/index.php/user/editInfo":
                user = find("users", "id", params.get("userId"));
                int type = Integer.parseInt(params.get("type"));
                if (user == null || type < 1 || type >= EDIT_FIELDS.length) {
                    return refused(user == null ? UNKNOWN_USER : UNKNOWN_FIELD);
                }
                user.put(EDIT_FIELDS[type], params.get("value"));
                return ok().put("user", publicUser(user));
            case "/index.php/search/keywords":
            case "/index.php/search/books":
                String word = params.getOrDefault(path.endsWith("keywords") ? "keyword" : "query", "");
                JSONArray keywords = new JSONArray();
                JSONArray books = new JSONArray();
                JSONArray all = data.optJSONArray("books");
                for (int i = 0; all != null && i < all.length(); i++) {
                    if (all.getJSONObject(i).optString("name").contains(word)) {
                        keywords.put(all.getJSONObject(i).optString("name"));
                        books.put(all.getJSONObject(i));
                    }
                }
                return ok().put("keywords", keywords).put("books", books);
            case "/index.php/user/info":
                user = find("users", "id", params.get("userId"));
                if (user == null || !data.optString("appKey").equals(params.get("appKey"))) {
                    return refused(UNKNOWN_USER);
                }
                return ok().put("user", publicUser(user));
            case "/index.php/user/service":
                user = find("users", "bindId", params.get("bindId"));
                JSONArray projects = user == null ? null : user.optJSONArray("projects");
                for (int i = 0; projects != null && i < projects.length(); i++) {
                    if (String.valueOf(projects.get(i)).equals(params.get("projectId"))) {
                        return ok();
                    }
                }
                return refused(NOT_BOUND_TO_PROJECT);
            case "/index.php/message/personal":
            case "/index.php/message/group":
                boolean group = path.endsWith("group");
                boolean unreadOnly = Boolean.parseBoolean(params.get("filterNew"));
                int from = Integer.parseInt(params.get("from"));
                int step = Integer.parseInt(params.get("step"));
                JSONArray messages = new JSONArray();
                JSONArray stored = data.optJSONArray("messages");
                for (int i = 0, seen = 0; stored != null && i < stored.length() && messages.length() < step; i++) {
                    JSONObject message = stored.getJSONObject(i);
                    if (message.optBoolean("group") == group && message.optString("bindId").equals(params.get("bindId"))
                            && !(unreadOnly && message.optBoolean("read")) && seen++ >= from) {
                        messages.put(message);
                    }
                }
                return ok().put("messages", messages);
            case "/index.php/data/needsUpdate":
                JSONArray types = data.optJSONArray("updateTypes");
                boolean update = false;
                for (int i = 0; types != null && i < types.length(); i++) {
                    update |= String.valueOf(types.get(i)).equals(params.get("type"));
                }
                return ok().put("update", update);
            case "/index.php/data/project":
            case "/index.php/data/updated":
                JSONObject project = find("projects", "id", params.get("projectId"));
                if (project == null || !data.optString("appKey").equals(params.get("appKey"))) {
                    return refused(UNKNOWN_PROJECT);
                }
                long since = Long.parseLong(params.getOrDefault("updateTime", "0"));
                JSONArray items = new JSONArray();
                JSONArray allItems = project.optJSONArray("items");
                for (int i = 0; allItems != null && i < allItems.length(); i++) {
                    if (allItems.getJSONObject(i).optLong("updateTime") > since) {
                        items.put(allItems.getJSONObject(i));
                    }
                }
                return ok().put("items", items).put("updateTime", project.optLong("updateTime"));
            case "/index.php/user/activate":
            case "/index.php/manager/data/getAuthKey":
                // Licence checks: every activation code and every book key request is refused.
                return refused(ACTIVATION_REFUSED);
            default:
                return null;
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 1);
    }

    private static JSONObject refused(int code) throws JSONException {
        return new JSONObject().put("code", code);
    }

    /** The first object of the data's list whose field has that value. */
    private JSONObject find(String list, String field, String value) {
        JSONArray items = data.optJSONArray(list);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.has(field) && String.valueOf(item.opt(field)).equals(value)) {
                return item;
            }
        }
        return null;
    }

    /** A user as the server sends it: without its password, QQ token and kicked mark. */
    private static JSONObject publicUser(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        copy.remove("qqToken");
        copy.remove("kicked");
        return copy;
    }

    /** The form fields of a url-encoded or multipart body; file parts are left out. */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = new HashMap<>();
        if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = split < 0 ? null : PART_NAME.matcher(part.substring(0, split));
                if (name != null && name.find() && !part.substring(0, split).contains("filename=")) {
                    String value = part.substring(split + 4, part.length() - 2);
                    form.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return form;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(folder.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher != null && matcher.matches()) {
            start = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(matcher.group(2)));
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            int read;
            while (count > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, count))) != -1) {
                out.write(buffer, 0, read);
                count -= read;
            }
        }
    }

    /** Runs the server: {@code BackendServer <port> <folder>}. */
    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(Integer.parseInt(args[0]), new File(args[1]).getCanonicalFile());
        System.out.println("Backend stand-in at " + backend.url() + ", serving " + args[1]);
    }
}
