// Stand-in for the story service, which can't be reached here: a small HTTP server on 127.0.0.1 that
// answers the login form, a user's story feed and the media bytes, from only what its caller added.
package storyservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StoryService implements HttpHandler {
    private final HttpServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONArray> stories = new ConcurrentHashMap<>();
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();

    public StoryService() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void addAccount(String username, String password) {
        passwords.put(username, password);
    }

    public String addMedia(String name, byte[] bytes) {
        media.put("/media/" + name, bytes);
        return origin() + "/media/" + name;
    }

    public void addStory(String userId, String storyId, String imageUrl, String videoUrl) throws JSONException {
        JSONObject item = new JSONObject().put("id", storyId);
        if (imageUrl != null) {
            item.put("image_versions2", new JSONObject().put("candidates", new JSONArray().put(new JSONObject().put("url", imageUrl))));
        }
        if (videoUrl != null) {
            item.put("video_versions", new JSONArray().put(new JSONObject().put("url", videoUrl)));
        }
        stories.putIfAbsent(userId, new JSONArray());
        stories.get(userId).put(item);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = media.get(path);
        JSONObject json = new JSONObject();
        try {
            json.put("status", "fail");
            if (path.equals("/api/v1/accounts/login/")) {
                String[] form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("[&=]", -1);
                String password = passwords.get(URLDecoder.decode(form[1], "UTF-8"));
                if (form.length == 4 && password != null && password.equals(URLDecoder.decode(form[3], "UTF-8"))) {
                    String session = "sessionid=" + UUID.randomUUID();
                    sessions.add(session);
                    exchange.getResponseHeaders().add("Set-Cookie", session + "; Path=/");
                    json.put("status", "ok");
                } else {
                    json.put("message", "The user name or password you entered is incorrect.");
                }
            } else if (path.matches("/api/v1/feed/user/[^/]+/reel_media/")) {
                if (sessions.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")))) {
                    JSONArray items = stories.get(path.split("/")[5]);
                    json.put("status", "ok").put("items", items != null ? items : new JSONArray());
                } else {
                    json.put("message", "login_required");
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (body == null) {
            body = json.toString().getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
