/*
 * Stand-in for the app's backend: a small HTTP server that answers every request of the app from
 * its data file (stubs/backend/data.json) and the request. Comments posted are kept and listed
 * back; registrations, unregistrations, reads and shares are kept and printed. It also serves the
 * team crests (asked for through it as a proxy, at /tfn//img/<key>_scud.png) and the news images.
 * Start it with: mvn -q compile exec:java -Dexec.mainClass=backend.Backend -Dexec.classpathScope=compile -Dexec.args=PORT
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend implements HttpHandler {
  /**
   * Every answer is built from the data file, which is read once when the server is built, so
   * scores, live minutes and news stay fixed while the server runs.
   */
  private final JSONObject data;
  private final List<String> imageKeys;
  private final HttpServer server;
  /**
   * Posted comments are held only in this map, one list per league, so they are lost when the
   * server stops.
   */
  private final Map<String, JSONArray> comments = new HashMap<String, JSONArray>();
  public final List<String> registrations = Collections.synchronizedList(new ArrayList<String>());
  public final List<String> unregistrations = Collections.synchronizedList(new ArrayList<String>());
  public final List<Map<String, String>> reads = Collections.synchronizedList(new ArrayList<Map<String, String>>());
  public final List<Map<String, String>> shares = Collections.synchronizedList(new ArrayList<Map<String, String>>());

  /**
   * Serves on the given port of this machine, 0 for a free one.
   */
  public Backend(int port) throws IOException, JSONException {
    data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8));
    imageKeys = imageKeys(data);
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", this);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    Backend backend = new Backend(Integer.parseInt(args[0]));
    System.out.println("Backend on http://localhost:" + backend.port() + "/");
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    try {
      Map<String, String> q = params(exchange.getRequestURI().getRawQuery());
      if ("POST".equals(exchange.getRequestMethod()))
        q.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
      String path = exchange.getRequestURI().getPath();
      if (path.startsWith("/tfn//img/") || path.startsWith("/news/")) {
        image(exchange, path);
        return;
      }
      JSONObject league = data.optJSONObject(String.valueOf(q.get("campionato")));
      Object body = league == null ? null : answer(path.substring(1), league, q, exchange);
      byte[] bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
      exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
      exchange.getResponseBody().write(bytes);
    } catch (JSONException e) {
      exchange.sendResponseHeaders(500, -1);
    } finally {
      exchange.close();
    }
  }

  private Object answer(String path, JSONObject league, Map<String, String> q, HttpExchange exchange) throws JSONException {
    String campionato = q.get("campionato");
    JSONArray matches = league.getJSONArray("matches");
    switch (path) {
    case "news": {
      JSONArray items = new JSONArray();
      JSONArray news = league.getJSONArray("news");
      for (int i = 0; i < news.length(); i++) {
        JSONObject n = news.getJSONObject(i);
        if ("news".equals(q.get("squadra")) || n.getString("team").equalsIgnoreCase(q.get("squadra"))) {
          JSONObject item = new JSONObject().put("title", n.getString("title"))
              .put("description", n.getString("description")).put("link", n.getString("link"));
          if (n.has("img"))
            item.put("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/news/" + n.getString("img") + ".png");
          items.put(item);
        }
      }
      return new JSONObject().put("item", items);
    }
    case "squadre": {
      JSONArray squadre = new JSONArray();
      for (Iterator<String> names = league.getJSONObject("teams").keys(); names.hasNext();)
        squadre.put(new JSONObject().put("nome", names.next()));
      return new JSONObject().put("squadre", squadre);
    }
    case "live": {
      JSONArray live = new JSONArray();
      for (int i = 0; i < matches.length(); i++) {
        JSONObject m = matches.getJSONObject(i);
        if (m.has("minute"))
          live.put(row(campionato, i, m).put("data", m.getString("date").substring(11)).put("orario", score(m)));
      }
      return live;
    }
    case "match": {
      int id = Integer.parseInt(q.get("id"));
      JSONObject m = matches.getJSONObject(id);
      String date = m.getString("date");
      String time = m.has("minute") ? m.getString("minute") : m.has("goals") ? "finished" : date.length() > 10 ? date.substring(11) : "00:00";
      JSONObject info = new JSONObject().put("competition", league.getString("name")).put("home", m.getString("home"))
          .put("away", m.getString("away")).put("score", score(m))
          .put("status", date.length() > 10 ? date : date + " 00:00").put("time", time);
      JSONArray actions = new JSONArray();
      JSONArray events = m.optJSONArray("events");
      for (int i = 0; events != null && i < events.length(); i++) {
        JSONArray e = events.getJSONArray(i);
        actions.put(new JSONObject().put("club", e.getString(0)).put("player", e.getString(1))
            .put("action", e.getString(2)).put("time", e.getString(3)));
      }
      JSONArray home = league.getJSONObject("teams").getJSONArray(m.getString("home"));
      JSONArray away = league.getJSONObject("teams").getJSONArray(m.getString("away"));
      JSONArray formazione = new JSONArray();
      for (int i = 0; i < Math.min(home.length(), away.length()); i++) {
        String h = home.getString(i), a = away.getString(i);
        formazione.put(new JSONObject().put("playerH", h.substring(0, h.lastIndexOf(' ')))
            .put("numbH", h.substring(h.lastIndexOf(' ') + 1)).put("playerA", a.substring(0, a.lastIndexOf(' ')))
            .put("numbA", a.substring(a.lastIndexOf(' ') + 1)));
      }
      return new JSONObject().put("info", info).put("action", actions).put("formazione", formazione);
    }
    case "fixtures": {
      JSONArray items = new JSONArray();
      for (int i = 0; i < matches.length(); i++) {
        JSONObject m = matches.getJSONObject(i);
        if (!m.has("goals"))
          items.put(row(campionato, i, m).put("data", m.getString("date")).put("result", score(m)));
      }
      return new JSONObject().put("items", items);
    }
    case "score": {
      int giornata = Integer.parseInt(q.get("giornata")), current = 1;
      for (int i = 0; i < matches.length(); i++)
        if (matches.getJSONObject(i).has("goals"))
          current = Math.max(current, matches.getJSONObject(i).getInt("g"));
      giornata = giornata == 0 ? current : giornata;
      JSONArray items = new JSONArray();
      for (int i = 0; i < matches.length(); i++) {
        JSONObject m = matches.getJSONObject(i);
        if (m.getInt("g") == giornata)
          items.put(row(campionato, i, m).put("data", m.getString("date").substring(0, Math.min(10, m.getString("date").length()))).put("result", score(m)));
      }
      return new JSONObject().put("giornata", giornata).put("items", items);
    }
    case "classifica":
      return table(league);
    case "commenti":
      synchronized (comments) {
        if (!comments.containsKey(campionato))
          comments.put(campionato, new JSONArray());
        JSONArray list = comments.get(campionato);
        if (!"POST".equals(exchange.getRequestMethod()))
          return new JSONObject().put("commenti", list);
        list.put(new JSONObject().put("user", q.get("user")).put("title", q.get("title"))
            .put("data", new SimpleDateFormat("dd MM y HH:mm").format(new Date())));
        return record("comment", list.getJSONObject(list.length() - 1).toString());
      }
    case "video":
      return new JSONObject().put("url", league.getString("video"));
    case "register":
      registrations.add(q.get("regId"));
      return record(path, q.get("regId"));
    case "unregister":
      unregistrations.add(q.get("regId"));
      return record(path, q.get("regId"));
    case "read":
      reads.add(q);
      return record(path, q.toString());
    case "share":
      shares.add(q);
      return record(path, q.toString());
    default:
      return null;
    }
  }

  private static JSONObject record(String what, String value) throws JSONException {
    System.out.println("backend " + what + ": " + value);
    return new JSONObject().put("ok", true);
  }

  private static JSONObject row(String campionato, int id, JSONObject m) throws JSONException {
    return new JSONObject().put("nome", m.getString("home")).put("avversario", m.getString("away"))
        .put("infoUrl", "match?campionato=" + campionato + "&id=" + id);
  }

  private static String score(JSONObject m) {
    JSONArray goals = m.optJSONArray("goals");
    return goals == null ? "-" : goals.optInt(0) + " - " + goals.optInt(1);
  }

  /**
   * The table from the finished matches: 3 points a win, 1 a draw; ties by goal difference, then
   * goals scored.
   */
  private static JSONArray table(JSONObject league) throws JSONException {
    Map<String, int[]> rows = new HashMap<String, int[]>();
    for (Iterator<String> names = league.getJSONObject("teams").keys(); names.hasNext();)
      rows.put(names.next(), new int[5]);
    JSONArray matches = league.getJSONArray("matches");
    for (int i = 0; i < matches.length(); i++) {
      JSONObject m = matches.getJSONObject(i);
      if (!m.has("goals") || m.has("minute"))
        continue;
      int h = m.getJSONArray("goals").getInt(0), a = m.getJSONArray("goals").getInt(1);
      add(rows.get(m.getString("home")), h, a);
      add(rows.get(m.getString("away")), a, h);
    }
    List<String> order = new ArrayList<String>(rows.keySet());
    Collections.sort(order, new Comparator<String>() {
      public int compare(String x, String y) {
        int[] a = rows.get(x), b = rows.get(y);
        int byPoints = points(b) - points(a), byDiff = (b[3] - b[4]) - (a[3] - a[4]);
        return byPoints != 0 ? byPoints : byDiff != 0 ? byDiff : b[3] != a[3] ? b[3] - a[3] : x.compareTo(y);
      }
    });
    JSONArray table = new JSONArray();
    for (String name : order) {
      int[] r = rows.get(name);
      table.put(new JSONObject().put("nome", name).put("punti", points(r)).put("giocate", r[0] + r[1] + r[2])
          .put("vinte", r[0]).put("nulle", r[1]).put("perse", r[2]).put("goalF", r[3]).put("goalS", r[4]));
    }
    return table;
  }

  /** Row counts: won, drawn, lost, goals for, goals against. */
  private static void add(int[] row, int scored, int conceded) {
    row[scored > conceded ? 0 : scored == conceded ? 1 : 2]++;
    row[3] += scored;
    row[4] += conceded;
  }

  private static int points(int[] row) {
    return row[0] * 3 + row[1];
  }

  /**
   * A crest for each team of the data and an image for each news image it names: a square in a
   * colour of its own. Anything else is not found.
   */
  private void image(HttpExchange exchange, String path) throws IOException {
    String key = path.substring(path.lastIndexOf('/') + 1).replace("_scud.png", "").replace(".png", "");
    if (!imageKeys.contains(key)) {
      exchange.sendResponseHeaders(404, -1);
      return;
    }
    BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
    // Each crest or news image is a flat 48 by 48 square whose hue comes from the low eight bits
    // of the key's hash code, not a real picture.
    int rgb = Color.HSBtoRGB((key.hashCode() & 0xff) / 255f, 0.7f, 0.8f);
    for (int x = 0; x < 48; x++)
      for (int y = 0; y < 48; y++)
        image.setRGB(x, y, rgb);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    exchange.getResponseHeaders().set("Content-Type", "image/png");
    exchange.sendResponseHeaders(200, png.size());
    OutputStream out = exchange.getResponseBody();
    png.writeTo(out);
  }

  private static List<String> imageKeys(JSONObject data) {
    List<String> keys = new ArrayList<String>();
    for (Iterator<String> leagues = data.keys(); leagues.hasNext();) {
      JSONObject league = data.optJSONObject(leagues.next());
      for (Iterator<String> names = league.optJSONObject("teams").keys(); names.hasNext();)
        keys.add(names.next().toLowerCase().replace(" ", "_").replace("ü", "u").replace("ö", "o"));
      JSONArray news = league.optJSONArray("news");
      for (int i = 0; i < news.length(); i++)
        keys.add(news.optJSONObject(i).optString("img"));
    }
    return keys;
  }

  private static Map<String, String> params(String query) throws IOException {
    Map<String, String> params = new HashMap<String, String>();
    for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
      int eq = pair.indexOf('=');
      params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    return params;
  }
}
