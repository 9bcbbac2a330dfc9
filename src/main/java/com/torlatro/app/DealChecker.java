/*
 * Runs one background pass over watched games and store feeds, using a KV for all state and a
 * Notifier for posting. runLocked loads the settings and the dedupe, queue and price state, prices
 * each watch item with priceOf (or the priceFn hook), and compares the result with the stored
 * per-key state to raise sale, drop, ending, ended and target alerts. It then scans a deals grid,
 * three Plus lists and a blog RSS feed for new entries. Every alert passes through alert, which
 * checks and records the "sent" map, then posts now or queues in "pending" during quiet hours. The
 * fields sent, pending and quietNow are only loaded inside runLocked, so alert, hugeDeals and
 * flushPending depend on being called from a run.
 */
package com.torlatro.app;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The whole background check, as a plain Java class. It knows nothing about
 * Android: storage is a KV, and posting a notification is the Notifier's problem.
 */
public class DealChecker {

  /**
   * String store holding every piece of state as JSON text; obj and arr turn a missing or
   * unparseable value into an empty object or array.
   */
  public interface KV {
    String get(String k); // null if absent
    void put(String k, String v);
  }

  /**
   * Receives each posted alert; nid comes from notifId, so repeat alerts of one type and key reuse
   * the same id.
   */
  public interface Notifier {
    /** Channel key: "watch", "plus", "huge" or "sales". Nid is stable per alert type and key. */
    void post(String channel, int nid, String title, String body, String dealUrl);
  }

  /**
   * A system property can redirect this endpoint, as it can LIST_URL and BLOG_FEED.
   */
  static final String OP = System.getProperty("torlatro.op", "https://web.np.playstation.com/api/graphql/v1/op");
  /**
   * Persisted-query hashes: gql sends only the hash in the extensions parameter, never query text,
   * so each must be paired with its own operation name.
   */
  static final String H_PRODPRICE = "911a43f47dbbf7b2f3d513d6237dedfd679e57af3f34787667a22ecad6a249cd";
  static final String H_CONCEPTPRICE = "d7991383f7921f4bb3c570941efd33a2b2f93038627d7ece013158ea3441f456";
  static final String H_GRID = "9845afc0dbaab4965f6563fffc703f588c8e76792000e8610843b8d3ee9c4c09";
  /**
   * Category id sent as the grid query's id variable in hugeDeals.
   */
  static final String DEALS_CAT = "3f772501-f6f8-49b7-abac-874a88ca4897";
  /**
   * gameList appends a list name to this URL.
   */
  static final String LIST_URL = System.getProperty("torlatro.listUrl", "https://www.playstation.com/bin/imagic/gameslist?locale=en-us&categoryList=");
  static final String BLOG_FEED = System.getProperty("torlatro.blogFeed", "https://blog.playstation.com/feed/");
  /**
   * Sent as the User-Agent on every request made by http.
   */
  static final String UA =
      "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko)"
          + " Chrome/130.0.0.0 Mobile Safari/537.36";

  /**
   * One hour in milliseconds; cooldowns, the pending expiry and the ending-soon window are all
   * multiples of it.
   */
  static final long H = 3_600_000L;
  /**
   * Matches the first run of digits, allowing dots, commas and spaces inside, so "€1.299,99"
   * yields "1.299,99"; the lone \d branch covers single-digit prices such as "5".
   */
  static final Pattern MONEY = Pattern.compile("\\d[\\d.,\\u202f ]*\\d|\\d");
  /**
   * Blog titles must match one of these to alert; the word boundaries keep "sale" from matching
   * inside "wholesale".
   */
  static final Pattern SALE_TITLE = Pattern.compile(
      "black friday|cyber monday|days of play|\\bsale\\b|\\bdeals?\\b|discount|savings|holiday offers",
      Pattern.CASE_INSENSITIVE);

  /** Prices one watch item; returns the same shape as priceOf. */
  public interface PriceFn {
    /**
     * Must return null or an object with price, base and onSale, since runLocked reads those with
     * getters that throw when a key is absent.
     */
    JSONObject get(JSONObject w) throws Exception;
  }

  /** Set true to skip the Plus list and blog feed fetches. */
  public static boolean skipFeeds = false;
  /** When set, used as the categoryGridRetrieve response instead of fetching it. */
  public static String gridJson = null;
  /** When set, used to price a watch instead of calling the store. */
  public static PriceFn priceFn = null;

  private final KV kv;
  private final Notifier notifier;
  /** Alerts posted during the current run, returned to the caller. */
  private final List<JSONObject> fresh = new ArrayList<>();

  /**
   * notifier may be null; alerts are then still recorded and returned, just not posted.
   */
  public DealChecker(KV kv, Notifier notifier) {
    this.kv = kv;
    this.notifier = notifier;
  }

  // ---- HTTP / PSN ----

  /** GET body as string; throws on non-2xx. */
  static String http(String urlStr) throws Exception {
    return http(urlStr, "en-US");
  }

  /**
   * Sends one GET with 15 s connect and 30 s read timeouts; a non-2xx status throws before the
   * body is read, e.g. "HTTP 404", and the body is read as UTF-8 in 8 KB chunks.
   */
  static String http(String urlStr, String locale) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(30000);
    c.setRequestProperty("User-Agent", UA);
    c.setRequestProperty("Accept", "*/*");
    c.setRequestProperty("Content-Type", "application/json");
    // The override makes the store answer in the given locale.
    c.setRequestProperty("x-psn-store-locale-override",
        locale == null || locale.length() == 0 ? "en-US" : locale);
    int code = c.getResponseCode();
    if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
    InputStream in = c.getInputStream();
    BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    StringBuilder sb = new StringBuilder();
    char[] buf = new char[8192];
    int n;
    // read returns -1 at end of stream, ending the loop; the finally closes the reader even if a
    // read throws.
    try {
      while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
    } finally {
      r.close();
    }
    return sb.toString();
  }

  /** GraphQL persisted-query GET; returns the response body. */
  static String gql(String opName, String varsJson, String hash) throws Exception {
    return gql(opName, varsJson, hash, "en-US");
  }

  /**
   * Builds a persisted-query GET: operationName, variables and extensions are each URL-encoded
   * into the query string of OP, and the result goes through http with the given locale.
   */
  static String gql(String opName, String varsJson, String hash, String locale) throws Exception {
    String ext = "{\"persistedQuery\":{\"version\":1,\"sha256Hash\":\"" + hash + "\"}}";
    String url = OP + "?operationName=" + URLEncoder.encode(opName, "UTF-8")
        + "&variables=" + URLEncoder.encode(varsJson, "UTF-8")
        + "&extensions=" + URLEncoder.encode(ext, "UTF-8");
    return http(url, locale);
  }

  // ---- pricing ----

  /** Extract a numeric price from store money text (US or EU formats). */
  static Double money(String s) {
    // A null text gives null, which callers treat as no price.
    if (s == null) return null;
    // No-break spaces become plain spaces so MONEY can span them, as in "1 299,00".
    s = s.replace('\u00a0', ' ');
    Matcher m = MONEY.matcher(s);
    // Text with no digits is 0.0 only when it names a free price; anything else, including an
    // empty string, is null.
    if (!m.find()) {
      String l = s.toLowerCase(Locale.US);
      // Only an explicit free-price word.
      if (l.matches(".*(free|gratis|kostenlos|gratuit).*")) return 0.0;
      return null;
    }
    // Grouping spaces are removed so only separators and digits remain.
    String t = m.group().replace(" ", "").replace("\u202f", "");
    // Decimal separator is whichever of , or . comes last.
    int lastC = t.lastIndexOf(','), lastD = t.lastIndexOf('.');
    // With both separators, "1.299,99" has the comma last and becomes "1299.99", while "1,299.99"
    // becomes "1299.99" by dropping the commas.
    if (lastC >= 0 && lastD >= 0) {
      if (lastC > lastD) t = t.replace(".", "").replace(',', '.'); else t = t.replace(",", "");
    } else if (lastC >= 0) {
      // JPY has comma thousands and no decimals: 5,280 would read as 5.28 here
      // without this check.
      if (((t.length() - lastC - 1 == 3 && count(t, ',') == 1 && lastC > 0) ||
          count(t, ',') > 1)) t = t.replace(",", ""); else t = t.replace(',', '.');
    } else if (lastD >= 0 && ((t.length() - lastD - 1 == 3 && count(t, '.') == 1 && lastD > 0 && !t.startsWith("0.")) ||
        count(t, '.') > 1)) {
      t = t.replace(".", "");
    }
    // Anything still unparseable gives null rather than throwing.
    try { return Double.parseDouble(t); } catch (Exception e) { return null; }
  }

  /**
   * Counts occurrences of ch; money uses it to tell a thousands mark from a decimal point.
   */
  static int count(String s, char ch) {
    int n = 0; for (int i = 0; i < s.length(); i++) if (s.charAt(i) == ch) n++; return n;
  }

  /**
   * Plain US-style fallback, used when locale formatting fails.
   */
  static String fmt(double p) { return String.format(Locale.US, "$%.2f", p); }

  /** Locale aware price text in the watch's own currency. */
  static String fmt(double p, JSONObject w) {
    try {
      String loc = w.optString("loc", "en-US"), cur = w.optString("cur", "USD");
      // USD in a non-US locale is formatted with en-US rules and then tagged, so es-MX with USD
      // reads "$19.99 USD".
      boolean foreignUsd = "USD".equals(cur) && !loc.endsWith("-US");
      NumberFormat nf =
          NumberFormat.getCurrencyInstance(Locale.forLanguageTag(foreignUsd ? "en-US" : loc));
      nf.setCurrency(Currency.getInstance(cur));
      // These currencies print with no fraction, so 5280.0 shows without decimals.
      if (cur.matches("JPY|INR|KRW|IDR|HUF")) { nf.setMaximumFractionDigits(0); nf.setMinimumFractionDigits(0); }
      String s = nf.format(p);
      // Currencies sharing a symbol like "$" get their code appended, as does
      // USD shown outside a US locale.
      if (cur.matches("CAD|AUD|MXN|NZD|HKD|SGD|TWD|NIO") || foreignUsd) {
        s = s + " " + cur;
      }
      return s;
    } catch (Exception e) { return fmt(p); }
  }

  // ---- prefs and state ----

  JSONObject obj(String k) {
    // A corrupt stored value resets that piece of state rather than failing the run.
    try { String v = kv.get(k); return v == null ? new JSONObject() : new JSONObject(v); }
    catch (Exception e) { return new JSONObject(); }
  }

  JSONArray arr(String k) {
    try { String v = kv.get(k); return v == null ? new JSONArray() : new JSONArray(v); }
    catch (Exception e) { return new JSONArray(); }
  }

  /**
   * Tolerates a null array; duplicates collapse into one entry.
   */
  static Set<String> strSet(JSONArray a) {
    Set<String> s = new HashSet<>();
    if (a != null) for (int i = 0; i < a.length(); i++) s.add(a.optString(i));
    return s;
  }

  /**
   * Order follows HashSet iteration, so the stored array order is not stable between runs.
   */
  static JSONArray toArr(Set<String> s) {
    JSONArray a = new JSONArray(); for (String x : s) a.put(x); return a;
  }

  /**
   * An alert type is on unless master or its own flag is explicitly false; missing keys count as
   * enabled.
   */
  static boolean on(JSONObject p, String type) {
    return p.optBoolean("master", true) && p.optBoolean(type, true);
  }

  // ---- price lookup for one watch item ----

  /** Returns {price, base, onSale, end, plus?} or null. */
  static JSONObject priceOf(JSONObject w) throws Exception {
    // Type "p" queries a product directly; any other type queries a concept and reads its default
    // product, both in the watch's locale.
    String type = w.optString("type"), id = w.optString("id");
    JSONArray ctas = null;
    if ("p".equals(type)) {
      JSONObject res = new JSONObject(gql("productRetrieveForCtasWithPrice",
          new JSONObject().put("productId", id).toString(), H_PRODPRICE, w.optString("loc", "en-US")));
      JSONObject pr = res.optJSONObject("data") == null ? null
          : res.getJSONObject("data").optJSONObject("productRetrieve");
      if (pr != null) ctas = pr.optJSONArray("webctas");
    } else {
      JSONObject res = new JSONObject(gql("conceptRetrieveForCtasWithPrice",
          new JSONObject().put("conceptId", id).toString(), H_CONCEPTPRICE, w.optString("loc", "en-US")));
      JSONObject cr = res.optJSONObject("data") == null ? null
          : res.getJSONObject("data").optJSONObject("conceptRetrieve");
      JSONObject dp = cr == null ? null : cr.optJSONObject("defaultProduct");
      if (dp != null) ctas = dp.optJSONArray("webctas");
    }
    // No ctas array at all, e.g. an unknown id, gives null, so runLocked keeps the previous state
    // and raises nothing.
    if (ctas == null) return null;
    JSONObject cta = null; Double plus = null; long end = 0;
    // A buy or preorder cta with a discountedPrice sets the main price, and a later such cta
    // overwrites an earlier one; a Plus upsell cta only sets the member price.
    for (int i = 0; i < ctas.length(); i++) {
      JSONObject c = ctas.getJSONObject(i), pp = c.optJSONObject("price");
      String ct = c.optString("type");
      if (pp == null) continue;
      if ("ADD_TO_CART".equals(ct) || "PREORDER".equals(ct)) {
        if (pp.optString("discountedPrice", "").length() > 0) {
          Double base = money(pp.optString("basePrice", null));
          Double disc = money(pp.optString("discountedPrice", null));
          if (disc != null) {
            // A missing or unparseable basePrice makes base equal the price, so that entry never
            // counts as on sale.
            cta = new JSONObject().put("price", disc.doubleValue())
                .put("base", base == null ? disc.doubleValue() : base.doubleValue());
            // The sale's own end time wins over the PS Plus upsell's.
            String e = pp.optString("endTime", "");
            if (e.length() > 0) { try { end = Long.parseLong(e); } catch (Exception ignore) {} }
          }
        }
      } else if ("UPSELL_PS_PLUS_DISCOUNT".equals(ct)) {
        plus = money(pp.optString("discountedPrice", null));
        String e = pp.optString("endTime", "");
        // The upsell end time only fills an empty end; a purchase cta read later still overwrites
        // it.
        if (e.length() > 0 && end == 0) { try { end = Long.parseLong(e); } catch (Exception ignore) {} }
      }
    }
    // Without a priced buy or preorder cta there is no result, even if a Plus price was found.
    if (cta == null) return null;
    // The 0.001 margin absorbs float noise: 19.99 against 39.99 is on sale, 19.99 against 19.99 is
    // not.
    boolean onSale = cta.getDouble("price") < cta.getDouble("base") - 0.001;
    // end is zeroed when not on sale, and 0 elsewhere means no known end.
    cta.put("onSale", onSale).put("end", onSale ? end : 0L);
    if (plus != null) cta.put("plus", plus);
    return cta;
  }

  /** One game off a Plus catalogue list: concept id and name. */
  static class PlusGame { String id; String name; }

  /**
   * The list body is a JSON array of sections whose optional games arrays are flattened in order;
   * a missing conceptId or name becomes an empty string.
   */
  static List<PlusGame> gameList(String axis) throws Exception {
    List<PlusGame> out = new ArrayList<>();
    JSONArray body = new JSONArray(http(LIST_URL + axis));
    for (int i = 0; i < body.length(); i++) {
      JSONObject entry = body.getJSONObject(i);
      JSONArray g = entry.optJSONArray("games");
      if (g == null) continue;
      for (int j = 0; j < g.length(); j++) {
        JSONObject x = g.getJSONObject(j);
        PlusGame e = new PlusGame(); e.id = x.optString("conceptId"); e.name = x.optString("name");
        out.add(e);
      }
    }
    return out;
  }

  /**
   * With six names and max 4 this gives "A, B, C, D and 2 more".
   */
  static String names(List<String> list, int max) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < list.size() && i < max; i++) { if (i > 0) sb.append(", "); sb.append(list.get(i)); }
    if (list.size() > max) sb.append(" and ").append(list.size() - max).append(" more");
    return sb.toString();
  }

  // ---- dedupe ----

  /** Cooldown in ms by alert type. */
  static long cooldown(String type) {
    if ("saleStart".equals(type) || "saleEnded".equals(type)) return 12 * H;
    if ("dropAgain".equals(type)) return 12 * H;
    if ("target".equals(type)) return 24 * H;
    if ("saleEnding".equals(type)) return 20 * H;
    return 7 * 24 * H;
  }

  /**
   * No record means allowed. A matching non-null sig within seven days is blocked whatever the
   * cooldown; otherwise the cooldown decides. E.g. saleStart sent 13 h ago with sig "19.99": a new
   * "19.99" is blocked, "14.99" passes.
   */
  boolean allowed(String type, String ref, String sig) {
    try {
      JSONObject s = sent.optJSONObject(type + "|" + ref);
      long now = System.currentTimeMillis();
      if (s == null) return true;
      // Same signature already alerted within a week: skip.
      if (sig != null && sig.equals(s.optString("sig")) && now - s.optLong("ts") < 7L * 24 * H) return false;
      return now - s.optLong("ts") >= cooldown(type);
    } catch (Exception e) { return true; }
  }

  /**
   * Overwrites the previous record, so both the cooldown and the sig window restart from this
   * alert.
   */
  void remember(String type, String ref, String sig) throws Exception {
    sent.put(type + "|" + ref, new JSONObject().put("ts", System.currentTimeMillis()).put("sig", sig == null ? "" : sig));
  }

  /**
   * The mask clears the sign bit, giving a non-negative id that is the same for every alert of one
   * type and ref.
   */
  static int notifId(String type, String ref) { return (type + "|" + ref).hashCode() & 0x7fffffff; }

  // ---- quiet hours ----

  /** True if now (Calendar.HOUR_OF_DAY/MINUTE) is inside the quiet window. */
  public static boolean inQuiet(JSONObject p, Calendar cal) {
    if (!p.optBoolean("quietOn", false)) return false;
    int from = p.optInt("quietFrom", 22 * 60), to = p.optInt("quietTo", 8 * 60);
    int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    if (from == to) return false;
    return from < to ? now >= from && now < to : now >= from || now < to;
  }

  /** Where a notification should take you. One deep link per alert type. */
  static String linkFor(String type, String ref) {
    try {
      if ("monthly".equals(type) || "catalog".equals(type))
        return "torlatro://tab?name=plus";
      if ("bigSales".equals(type))
        return "torlatro://tab?name=sales";
      // Everything else links to the game by key.
      return "torlatro://game?key=" +
          URLEncoder.encode(ref, "UTF-8");
    } catch (Exception e) {
      return "torlatro://tab?name=home";
    }
  }

  /**
   * Uses type as its own dedupe bucket with no sig, so only the cooldown limits repeats.
   */
  void alert(String type, String channel, String title, String body, String ref) throws Exception {
    alert(type, type, channel, title, body, ref, null);
  }

  /** Post and record. type drives the link and the record's type; sentType is
   *  the dedupe and cooldown bucket. */
  void alert(String type, String sentType, String channel, String title, String body, String ref, String sig) throws Exception {
    // The check and the record come before posting, so a queued alert still counts for dedupe and
    // cannot be queued twice.
    if (!allowed(sentType, ref, sig)) return;
    remember(sentType, ref, sig);
    long now = System.currentTimeMillis();
    String link = linkFor(type, ref);
    JSONObject rec = new JSONObject()
        .put("id", type + ":" + ref + ":" + now).put("type", type)
        .put("title", title).put("body", body)
        .put("ts", now).put("key", ref).put("link", link).put("channel", channel)
        .put("nid", notifId(type, ref));
    fresh.add(rec);
    // During quiet hours the full record is kept so flushPending can post it later with the same
    // channel, nid and link.
    if (quietNow) { pending.put(rec); } else if (notifier != null) {
      notifier.post(channel, notifId(type, ref), title, body, link);
    }
  }

  /**
   * Loaded by runLocked at the start of each run and read by alert, hugeDeals and flushPending.
   */
  private boolean quietNow;
  private JSONArray pending;
  private JSONObject sent;

  void flushPending() throws Exception {
    // With no notifier this returns before the queue is cleared, so queued alerts stay stored.
    if (pending.length() == 0 || notifier == null) return;
    long now = System.currentTimeMillis();
    List<JSONObject> recent = new ArrayList<>();
    for (int i = 0; i < pending.length(); i++) {
      JSONObject p = pending.getJSONObject(i);
      // Queued alerts older than 36 hours are dropped unposted.
      if (now - p.optLong("ts") < 36L * H) recent.add(p);
    }
    // The queue is emptied before posting; runLocked saves it later in the run.
    pending = new JSONArray();
    if (recent.size() <= 3) {
      for (JSONObject p : recent)
        notifier.post(p.optString("channel", "watch"), p.optInt("nid"),
            p.optString("title"), p.optString("body"), p.optString("link"));
    } else {
      // More than three recent alerts collapse into one summary, e.g. five give the first three
      // titles joined by "; " and "and 2 more".
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < 3; i++) { if (i > 0) sb.append("; "); sb.append(recent.get(i).optString("title")); }
      sb.append(" and ").append(recent.size() - 3).append(" more");
      notifier.post("watch", notifId("summary", "quiet"), recent.size() + " deal alerts while you were away",
          sb.toString(), "torlatro://tab?name=alerts");
    }
  }

  // ---- huge deals ----

  void hugeDeals(JSONObject p, JSONArray watch) throws Exception {
    // Clamped to 30 through 95: 20 becomes 30, 99 becomes 95, and a missing value is 70.
    int pct = Math.max(30, Math.min(95, p.optInt("hugePct", 70)));
    // The grid query uses the locale from the settings.
    String loc = p.optString("loc", "en-US");
    // gridJson, when set, replaces the fetch entirely.
    JSONObject pg = new JSONObject(gridJson != null ? gridJson
        : gql("categoryGridRetrieve",
            "{\"id\":\"" + DEALS_CAT + "\",\"pageArgs\":{\"size\":100,\"offset\":0},\"sortBy\":null,\"filterBy\":[\"storeDisplayClassification:FULL_GAME\"],\"facetOptions\":[]}",
            H_GRID, loc));
    // A missing data or categoryGridRetrieve object throws here, which runLocked records as a
    // "huge" error.
    JSONArray prods = pg.getJSONObject("data").getJSONObject("categoryGridRetrieve").optJSONArray("products");
    if (prods == null) return;
    Set<String> watched = new HashSet<>();
    // Watched games are skipped so they only raise their own watch alerts.
    for (int i = 0; i < watch.length(); i++) watched.add(watch.getJSONObject(i).optString("key"));
    // Before hugeInit exists, every current hit is recorded without alerting, so an existing
    // backlog never fires at once.
    boolean first = kv.get("hugeInit") == null;
    List<JSONObject> hits = new ArrayList<>();
    for (int i = 0; i < prods.length(); i++) {
      JSONObject pr = prods.getJSONObject(i), price = pr.optJSONObject("price");
      if (price == null) continue;
      String id = pr.optString("id"), key = "p:" + id;
      if (id.length() == 0 || watched.contains(key)) continue;
      Double base = money(price.optString("basePrice", null)), disc = money(price.optString("discountedPrice", null));
      // The first number in discountText wins; otherwise it is computed, e.g. base 60 and price 15
      // give round(75) = 75.
      Matcher mx = Pattern.compile("(\\d+)").matcher(price.optString("discountText", ""));
      int d = mx.find() ? Integer.parseInt(mx.group(1))
          : (base != null && disc != null && base > disc ? (int) Math.round((1 - disc / base) * 100) : 0);
      // A hit also needs both prices parsed and a price below base.
      if (d < pct || disc == null || base == null || disc >= base) continue;
      hits.add(new JSONObject().put("key", key).put("name", pr.optString("name", "A game")).put("pct", d)
          .put("price", price.optString("discountedPrice")).put("base", price.optString("basePrice")));
    }
    // Sorted by percent, highest first, so the summary names the biggest discounts.
    Collections.sort(hits, new Comparator<JSONObject>() {
      @Override
      public int compare(JSONObject a, JSONObject b) { return b.optInt("pct") - a.optInt("pct"); }
    });
    List<JSONObject> unsent = new ArrayList<>();
    for (JSONObject h : hits) {
      String ref = h.optString("key"), sig = h.optString("price");
      // sig is the discounted price text, so one price repeats only after a week, while a new
      // price waits out the seven-day cooldown.
      if (allowed("huge", ref, sig)) unsent.add(h);
    }
    if (first) {
      for (JSONObject h : unsent) remember("huge", h.optString("key"), h.optString("price"));
      kv.put("hugeInit", "1");
      return;
    }
    // Up to three hits alert one by one through alert, which checks allowed again.
    if (unsent.size() <= 3) {
      for (JSONObject h : unsent) {
        alert("huge", "huge", "huge", "Huge deal: " + h.optString("name") + " is " + h.optInt("pct") + "% off",
            h.optString("price") + " (was " + h.optString("base") + ")", h.optString("key"), h.optString("price"));
      }
    } else {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < 3; i++) {
        if (i > 0) sb.append(", ");
        JSONObject h = unsent.get(i);
        sb.append(h.optString("name")).append(" -").append(h.optInt("pct")).append("%");
      }
      sb.append(" and ").append(unsent.size() - 3).append(" more");
      // Every hit is recorded so none alerts alone later, but the summary record itself skips
      // allowed and always reuses one nid.
      for (JSONObject h : unsent) remember("huge", h.optString("key"), h.optString("price"));
      long now = System.currentTimeMillis();
      String title = unsent.size() + " huge deals at " + pct + "% off or more";
      JSONObject rec = new JSONObject().put("id", "huge:summary:" + now).put("type", "huge")
          .put("title", title).put("body", sb.toString()).put("ts", now).put("key", "")
          .put("link", "torlatro://tab?name=deals").put("channel", "huge").put("nid", notifId("huge", "summary"));
      fresh.add(rec);
      if (quietNow) { pending.put(rec); } else if (notifier != null)
        notifier.post("huge", notifId("huge", "summary"), title, sb.toString(), "torlatro://tab?name=deals");
    }
  }

  // ---- one pass ----

  /** Serialises the whole pass, so two overlapping runs can't both read the
   *  same state and alert twice. */
  static final Object LOCK = new Object();

  public JSONArray run() throws Exception {
    // The lock is static, so runs from different instances over the same store are serialised too.
    synchronized (LOCK) { return runLocked(); }
  }

  JSONArray runLocked() throws Exception {
    fresh.clear();
    JSONObject p = obj("settings");
    // With master off nothing is read or written and the result is empty.
    if (!p.optBoolean("master", true)) return new JSONArray();
    sent = obj("sent");
    pending = arr("pending");

    // Prune dedupe entries older than eight days
    long cutoff = System.currentTimeMillis() - 8L * 24 * H;
    Iterator<String> keys = sent.keys(); List<String> drop = new ArrayList<>();
    while (keys.hasNext()) {
      String k = keys.next(); JSONObject s = sent.optJSONObject(k);
      if (s == null || s.optLong("ts") < cutoff) drop.add(k);
    }
    for (String k : drop) sent.remove(k);

    // Quiet hours: if the run lands inside them, alerts queue instead of posting.
    quietNow = inQuiet(p, Calendar.getInstance());
    // Queued alerts post before this run adds any; while quiet, the queue only grows.
    if (!quietNow) flushPending();

    JSONArray watch = arr("watch");
    // newSt is rebuilt from scratch, so state for items removed from the watch list is dropped.
    JSONObject st = obj("st"), newSt = new JSONObject();
    List<String> errs = new ArrayList<>();

    for (int i = 0; i < watch.length(); i++) {
      JSONObject w = watch.getJSONObject(i);
      String key = w.optString("key"), name = w.optString("name", "A game");
      JSONObject prev = st.optJSONObject(key);
      // One-time migration from old flat state
      if (prev == null && w.has("lastPrice")) {
        prev = new JSONObject().put("price", w.optDouble("lastPrice")).put("onSale", w.optBoolean("wasOnSale", false)).put("end", 0);
      }
      JSONObject cur = null;
      try { cur = priceFn != null ? priceFn.get(w) : priceOf(w); }
      catch (Exception e) { errs.add(key + ": " + e.getMessage()); }
      // On a failed or empty lookup the previous state is kept as is and no alert fires; only a
      // thrown exception is listed in errors.
      if (cur == null) { if (prev != null) newSt.put(key, prev); continue; }

      double price = cur.getDouble("price"), base = cur.getDouble("base");
      boolean onSale = cur.getBoolean("onSale");
      long end = cur.optLong("end", 0);
      JSONObject next = new JSONObject().put("price", price).put("base", base).put("onSale", onSale).put("end", end);
      if (cur.has("plus")) next.put("plus", cur.getDouble("plus"));
      long now = System.currentTimeMillis();
      // The confirmed flag is preferred so a held sale still counts as running; older state
      // without it falls back to onSale.
      boolean wasSale = prev != null && prev.optBoolean("conf", prev.optBoolean("onSale", false));
      // A sale that seems to end is held for one more run before it counts as
      // ended, unless its stored end time is within the hour or already past.
      boolean conf = onSale, endPending = false;
      // Trace: a sale vanishes, so this run holds it with conf true and raises nothing. If the
      // next run also sees no sale, endPending is set, conf turns false and saleEnded fires. If
      // the sale is back, it continues as the same sale.
      if (!onSale && wasSale) {
        // A stored end time that is past or within the hour is trusted, so the sale ends without a
        // hold.
        boolean dropped = prev.optLong("end", 0) > 0 && prev.optLong("end", 0) <= now + H;
        if (!prev.optBoolean("endPending", false) && !dropped) {
          conf = true; endPending = true; // hold it out; re-read next run
        }
      }
      next.put("conf", conf).put("endPending", endPending);
      if (prev != null) {
        // These flags carry over so ending-soon and target alerts are not repeated.
        next.put("endNotified", prev.optLong("endNotified", 0)).put("tgtHit", prev.optBoolean("tgtHit", false));
        // A hold run stores the full price, so a sale that resumes after it is measured from its
        // own price and gives no drop-again alert.
        double prevPrice = prev.optBoolean("endPending", false) ? price : prev.optDouble("price", price);
        // Price 19.99 on base 39.99 gives round(50.01) = 50.
        int pctOff = base > 0 ? (int) Math.round((1 - price / base) * 100) : 0;

        // Only runs with a previous state, so the first sighting of a game sets a baseline without
        // sale alerts.
        if (onSale && !wasSale) {
          // New sale.
          if (on(p, "saleStart")) {
            // The sale price is the sig, so the same sale price cannot alert again within a week.
            alert("saleStart", "saleStart", "watch", name + " is on sale",
                fmt(price, w) + " (was " + fmt(base, w) + ", -" + pctOff + "%)" + (end > 0 ? ". Ends " + endText(end) : ""),
                key, String.valueOf(price));
          }
        } else if (onSale && wasSale && price < prevPrice * 0.95 - 0.001) {
          // Fell at least another 5 percent during the same sale.
          if (on(p, "saleStart")) {
            // The threshold for a previous price of 20.00 is 18.999: 18.99 alerts, 19.00 does not.
            alert("saleStart", "dropAgain", "watch", name + " dropped again",
                "Now " + fmt(price, w) + " (was " + fmt(prevPrice, w) + ", regular " + fmt(base, w) + ")",
                key, String.valueOf(price));
          }
        }
        // conf is false only once a hold has passed or the end was trusted, so a held run never
        // alerts here.
        if (!onSale && wasSale && !conf && on(p, "saleEnded")) {
          alert("saleEnded", "saleEnded", "watch", name + " is back to full price",
              "The sale ended. Now " + fmt(price, w) + ".", key, String.valueOf(price));
        }
      }

      // Ending soon: once, ~24h out, if the record carries an end time.
      if (onSale && end > now && end - now <= 24 * H && next.optLong("endNotified", 0) != end) {
        // endNotified holds the end time already warned about, so each distinct end time warns
        // once, and an extended sale with a new end warns again.
        if (on(p, "saleEnding")) {
          alert("saleEnding", "saleEnding", "watch", "Sale ending soon: " + name,
              "Only " + fmt(price, w) + " for about " + hoursLeft(end - now) + " more. Ends " + endText(end) + ".", key, String.valueOf(end));
        }
        // Set even when saleEnding is off, so turning it on later does not warn for this end time.
        next.put("endNotified", end);
      }

      // A zero or missing target turns the check off and clears tgtHit.
      double target = w.optDouble("target", 0);
      if (target > 0) {
        // Alerts only on the move from not hit to hit; rising above the target resets the flag so
        // a later drop alerts again.
        boolean hit = price <= target + 0.001;
        boolean was = next.optBoolean("tgtHit", false);
        if (hit && !was && on(p, "target")) {
          alert("target", "target", "watch", name + " hit your target price",
              fmt(price, w) + " is at or below your " + fmt(target, w) + " target.", key, String.valueOf(target));
        }
        next.put("tgtHit", hit);
      } else {
        next.put("tgtHit", false);
      }

      newSt.put(key, next);
    }
    // Price state is saved before the feed steps.
    kv.put("st", newSt.toString());

    if (on(p, "huge")) {
      // A grid failure is only recorded, so the rest of the run still happens.
      try { hugeDeals(p, watch); } catch (Exception e) { errs.add("huge: " + e.getMessage()); }
    }

    // When set, skip the Plus list and blog feed fetches.
    if (skipFeeds) {
      // seen is not written on this path, so the Plus and blog baselines stay unchanged.
      kv.put("sent", sent.toString());
      kv.put("pending", pending.toString());
      // This run's alerts still go into the stored feed, as on the full path.
      JSONArray prevAlerts = arr("alerts"), merged = new JSONArray();
      // fresh is reversed so the newest comes first; e.g. 3 new and 120 stored keep the 3 plus the
      // first 97 stored.
      for (int i = fresh.size() - 1; i >= 0; i--) merged.put(fresh.get(i));
      for (int i = 0; i < prevAlerts.length() && merged.length() < 100; i++) merged.put(prevAlerts.get(i));
      kv.put("alerts", merged.toString());
      // lastRun holds the time, each error message and the watch count.
      kv.put("lastRun", new JSONObject().put("ts", System.currentTimeMillis()).put("errors", new JSONArray(errs)).put("watched", watch.length()).toString());
      JSONArray rOut = new JSONArray(); for (JSONObject f : fresh) rOut.put(f);
      return rOut;
    }

    // Plus catalogue diffs
    JSONObject seen = obj("seen"), newSeen = new JSONObject();
    // Each row gives the seen key, the list name for the URL and the alert type, whose switch is
    // read with on.
    String[][] axes = {{"monthly", "plus-monthly-games-list", "monthly"}, {"extra", "plus-games-list", "catalog"}, {"classics", "plus-classics-list", "catalog"}};
    for (String[] ax : axes) {
      try {
        List<PlusGame> games = gameList(ax[1]);
        // An empty list keeps the stored ids, so a blank reply cannot make every game look new
        // next run.
        if (games.isEmpty()) { if (seen.has(ax[0])) newSeen.put(ax[0], seen.getJSONArray(ax[0])); continue; }
        Set<String> ids = new HashSet<>();
        for (PlusGame g : games) ids.add(g.id);
        // The first fetch of a list only stores its ids.
        if (seen.has(ax[0])) {
          Set<String> old = strSet(seen.getJSONArray(ax[0]));
          List<String> added = new ArrayList<>();
          // Games are matched by id and reported by name; since ref is fixed per list, additions
          // within seven days of that list's last alert are stored but not alerted.
          for (PlusGame g : games) if (!old.contains(g.id)) added.add(g.name);
          if (!added.isEmpty()) {
            if ("monthly".equals(ax[0]) && on(p, "monthly")) {
              alert("monthly", "plus", "New PS Plus Essential monthly games",
                  names(added, 4) + " " + (added.size() == 1 ? "is" : "are") + " ready to claim.", "plus:monthly");
            }
            if ("extra".equals(ax[0]) && on(p, "catalog")) {
              alert("catalog", "plus", added.size() + " new game" + (added.size() == 1 ? "" : "s") + " in the PS Plus Extra catalog", names(added, 4), "plus:extra");
            }
            if ("classics".equals(ax[0]) && on(p, "catalog")) {
              alert("catalog", "plus", added.size() + " new Premium Classic" + (added.size() == 1 ? "" : "s"), names(added, 4), "plus:classics");
            }
          }
        }
        // The new set replaces the old, so a game that leaves and later returns counts as new.
        newSeen.put(ax[0], toArr(ids));
      } catch (Exception e) {
        errs.add(ax[0] + ": " + e.getMessage());
        if (seen.has(ax[0])) newSeen.put(ax[0], seen.getJSONArray(ax[0]));
      }
    }

    // PlayStation Blog sale news. First run only remembers.
    try {
      String xml = http(BLOG_FEED);
      Matcher im = Pattern.compile("<item>([\\s\\S]*?)</item>").matcher(xml);
      // Without stored links the feed is only recorded, as in the first run.
      boolean first = !seen.has("blog");
      Set<String> known = first ? null : strSet(seen.getJSONArray("blog"));
      Set<String> now = new HashSet<>();
      while (im.find()) {
        String it = im.group(1);
        Matcher tm = Pattern.compile("<title>([\\s\\S]*?)</title>").matcher(it);
        Matcher lm = Pattern.compile("<link>([\\s\\S]*?)</link>").matcher(it);
        if (!tm.find() || !lm.find()) continue;
        // Strips a CDATA wrapper and a few common entities before matching SALE_TITLE.
        String title = tm.group(1).replace("<![CDATA[", "").replace("]]>", "")
            .replace("&#8217;", "'").replace("&#038;", "&").replace("&amp;", "&").trim();
        String link = lm.group(1).trim();
        // The link is each item's identity in seen and in the alert ref.
        now.add(link);
        if (!first && !known.contains(link) && SALE_TITLE.matcher(title).find() && on(p, "bigSales")) {
          alert("bigSales", "sales", "New PlayStation sale news", title, "blog:" + link);
        }
      }
      // An empty feed keeps the last known links, so old headlines don't alert
      // again when the feed comes back.
      if (!now.isEmpty()) newSeen.put("blog", toArr(now));
      else if (seen.has("blog")) newSeen.put("blog", seen.getJSONArray("blog"));
    } catch (Exception e) {
      errs.add("blog: " + e.getMessage());
      if (seen.has("blog")) newSeen.put("blog", seen.getJSONArray("blog"));
    }

    // Feed baselines, dedupe records and the queue are written together at the end.
    kv.put("seen", newSeen.toString());
    kv.put("sent", sent.toString());
    kv.put("pending", pending.toString());

    // Merge fresh alerts into the stored feed (newest first, cap 100)
    JSONArray prevAlerts = arr("alerts"), merged = new JSONArray();
    for (int i = fresh.size() - 1; i >= 0; i--) merged.put(fresh.get(i));
    for (int i = 0; i < prevAlerts.length() && merged.length() < 100; i++) merged.put(prevAlerts.get(i));
    kv.put("alerts", merged.toString());

    kv.put("lastRun", new JSONObject().put("ts", System.currentTimeMillis()).put("errors", new JSONArray(errs)).put("watched", watch.length()).toString());

    JSONArray out = new JSONArray();
    for (JSONObject f : fresh) out.put(f);
    return out;
  }

  /**
   * Rounded to whole hours with a floor of one: 90 minutes gives "2 hours", 10 minutes gives "1
   * hour".
   */
  static String hoursLeft(long ms) { long h = Math.max(1, Math.round(ms / (double) H)); return h + (h == 1 ? " hour" : " hours"); }
  /**
   * Month abbreviation, day and 12-hour time in the JVM's default time zone.
   */
  static String endText(long ms) { return new SimpleDateFormat("MMM d, h:mm a", Locale.US).format(new Date(ms)); }
}
