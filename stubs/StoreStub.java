// Stand-in for the three servers DealChecker calls, which can't be reached here: the store's
// GraphQL endpoint (OP), the PS Plus games lists (LIST_URL) and the blog feed (BLOG_FEED).
// It is not the real service: it builds every answer from the request and a JSON data file,
// read afresh on each request, so prices can be edited between two runs.
// Run: java -cp "target/lib/*" stubs/StoreStub.java PORT [stubs/data.json]

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers three local HTTP paths whose handlers all go through answer(), which splits the raw
 * query into a decoded map, rereads the data file and passes both to a Page function. Any
 * exception raised there becomes a 500 reply whose plain-text body is the exception's text. op
 * picks its reply by operationName: product and concept lookups build webctas through product(),
 * and category lookups build grid entries with a discount percentage. list wraps one named games
 * list, and feed renders the blog entries as RSS items with escaped titles.
 */
public class StoreStub {
  static Path data;

  interface Page { String make(JSONObject d, Map<String, String> q) throws Exception; }

  public static void main(String[] args) throws Exception {
    data = Path.of(args.length > 1 ? args[1] : "stubs/data.json");
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    s.createContext("/op", ex -> answer(ex, "application/json", StoreStub::op));
    s.createContext("/gameslist", ex -> answer(ex, "application/json", StoreStub::list));
    s.createContext("/feed", ex -> answer(ex, "application/rss+xml", StoreStub::feed));
    s.start();
    System.out.println("Stand-in servers on http://127.0.0.1:" + args[0] + "/op, /gameslist and /feed, data " + data);
  }

  static void answer(HttpExchange ex, String type, Page page) throws IOException {
    byte[] b;
    int code = 200;
    try {
      Map<String, String> q = new HashMap<>();
      String raw = ex.getRequestURI().getRawQuery();
      if (raw != null) for (String kv : raw.split("&")) {
        int i = kv.indexOf('=');
        if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
      }
      b = page.make(new JSONObject(Files.readString(data)), q).getBytes(UTF_8);
    } catch (Exception e) {
      code = 500; type = "text/plain"; b = String.valueOf(e).getBytes(UTF_8);
    }
    ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
    ex.sendResponseHeaders(code, b.length);
    ex.getResponseBody().write(b);
    ex.close();
  }

  static String op(JSONObject d, Map<String, String> q) {
    String name = q.get("operationName");
    JSONObject v = new JSONObject(q.getOrDefault("variables", "{}")), out = new JSONObject();
    if ("productRetrieveForCtasWithPrice".equals(name)) {
      out.put("productRetrieve", product(d, v.optString("productId")));
    } else if ("conceptRetrieveForCtasWithPrice".equals(name)) {
      Object p = product(d, d.optJSONObject("concepts", new JSONObject()).optString(v.optString("conceptId")));
      out.put("conceptRetrieve", p == JSONObject.NULL ? p : new JSONObject().put("defaultProduct", p));
    } else if ("categoryGridRetrieve".equals(name)) {
      JSONArray ids = d.optJSONObject("categories", new JSONObject()).optJSONArray(v.optString("id"), new JSONArray());
      JSONArray prods = new JSONArray();
      for (int i = 0; i < ids.length(); i++) {
        JSONObject p = d.getJSONObject("products").optJSONObject(ids.getString(i));
        if (p == null) continue;
        double base = p.getDouble("base"), price = p.getDouble("price");
        JSONObject pp = price(base, price);
        if (price < base) pp.put("discountText", "-" + Math.round((1 - price / base) * 100) + "%");
        prods.put(new JSONObject().put("id", ids.getString(i)).put("name", p.optString("name")).put("price", pp));
      }
      out.put("categoryGridRetrieve", new JSONObject().put("products", prods));
    } else {
      throw new IllegalArgumentException("unknown operationName " + name);
    }
    return new JSONObject().put("data", out).toString();
  }

  /** The product's webctas: the cart offer and, where the data has a Plus price, the Plus upsell. */
  static Object product(JSONObject d, String id) {
    JSONObject p = d.getJSONObject("products").optJSONObject(id);
    if (p == null) return JSONObject.NULL;
    JSONObject cart = price(p.getDouble("base"), p.getDouble("price"));
    if (p.has("endTime")) cart.put("endTime", p.optString("endTime"));
    JSONArray ctas = new JSONArray().put(new JSONObject().put("type", "ADD_TO_CART").put("price", cart));
    if (p.has("plus")) {
      ctas.put(new JSONObject().put("type", "UPSELL_PS_PLUS_DISCOUNT")
          .put("price", price(p.getDouble("base"), p.getDouble("plus"))));
    }
    return new JSONObject().put("id", id).put("name", p.optString("name")).put("webctas", ctas);
  }

  static JSONObject price(double base, double price) {
    return new JSONObject().put("basePrice", String.format(Locale.US, "$%.2f", base))
        .put("discountedPrice", String.format(Locale.US, "$%.2f", price));
  }

  static String list(JSONObject d, Map<String, String> q) {
    JSONArray games = d.optJSONObject("lists", new JSONObject()).optJSONArray(q.get("categoryList"));
    return (games == null ? new JSONArray() : new JSONArray().put(new JSONObject().put("games", games))).toString();
  }

  static String feed(JSONObject d, Map<String, String> q) {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n");
    JSONArray posts = d.optJSONArray("blog", new JSONArray());
    for (int i = 0; i < posts.length(); i++) {
      JSONObject p = posts.getJSONObject(i);
      String title = p.optString("title").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
      sb.append("<item><title>").append(title).append("</title><link>").append(p.optString("link")).append("</link></item>\n");
    }
    return sb.append("</channel></rss>\n").toString();
  }
}
