/*
 * Runs DealChecker against a HashMap store and a loopback HTTP server, and checks what each pass
 * posts, returns and stores. The static block starts the server and points the torlatro.* system
 * properties at it before DealChecker is first used. Each test then fills `served` with response
 * bodies keyed by URL fragments. setUp resets DealChecker's static hooks (skipFeeds, gridJson,
 * priceFn) and builds a fresh instance whose prices come from `prices` and whose notifications
 * land in `posts` as "title | body". Tests change prices or stored keys between calls to pass(),
 * then assert on posts, the returned array or the `kv` map.
 */
package com.torlatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class DealCheckerTest {
  /**
   * One hour in milliseconds; sale end times and timestamps are built as multiples of it, counted
   * from `now`.
   */
  static final long H = 3_600_000L;
  /** What the loopback server answers: the body whose key the decoded request URL contains. */
  static final Map<String, String> served = new ConcurrentHashMap<>();

  // Runs before DealChecker is first used, so its endpoint settings point at this server.
  static {
    try {
      // Port 0 lets the system pick a free port; the real one is read back when the base URL is
      // built.
      HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      s.createContext("/", ex -> {
        // The URI is decoded first, so a key written in plain text, such as a JSON fragment, still
        // matches when the request carries it percent-encoded.
        String url = URLDecoder.decode(ex.getRequestURI().toString(), StandardCharsets.UTF_8), body = null;
        // Every entry is tested and the last match iterated wins, and ConcurrentHashMap gives no
        // fixed order, so a request should match at most one key.
        for (Map.Entry<String, String> e : served.entrySet()) if (url.contains(e.getKey())) body = e.getValue();
        byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        // With no match the server answers 404 and a length of -1, which means no body; with a
        // match it answers 200 and the exact byte count.
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
      });
      s.start();
      String base = "http://127.0.0.1:" + s.getAddress().getPort();
      System.setProperty("torlatro.op", base + "/op");
      // The URL ends in "categoryList=", so the list name that is appended lands in the query,
      // where keys such as "plus-games-list" match it.
      System.setProperty("torlatro.listUrl", base + "/list?categoryList=");
      System.setProperty("torlatro.blogFeed", base + "/feed");
    } catch (Exception e) { throw new RuntimeException(e); }
  }

  /**
   * Backs DealChecker's store. The tests read and write the keys watch, st, sent, settings,
   * pending, alerts, lastRun and hugeInit.
   */
  final Map<String, String> kv = new HashMap<>();
  final List<String> posts = new ArrayList<>();
  final Map<String, JSONObject> prices = new HashMap<>();
  /**
   * Taken once per test instance, so every end time and timestamp in a test is measured from that
   * test's start.
   */
  final long now = System.currentTimeMillis();
  DealChecker dc;

  @Before
  public void setUp() {
    served.clear();
    // These hooks are static and outlast a test, so each one is reset here. skipFeeds keeps passes
    // off the list and feed endpoints unless a test turns it off, and gridJson starts as an empty
    // grid.
    DealChecker.skipFeeds = true;
    DealChecker.gridJson = grid();
    // A key with no entry in `prices` throws "no price". historyLastRunAndReturnedAlerts expects
    // that message in lastRun's errors as "b: no price".
    DealChecker.priceFn = w -> {
      JSONObject c = prices.get(w.getString("key"));
      if (c == null) throw new Exception("no price");
      return c;
    };
    dc = new DealChecker(new DealChecker.KV() {
      public String get(String k) { return kv.get(k); }
      public void put(String k, String v) { kv.put(k, v); }
    }, (channel, nid, title, body, link) -> posts.add(title + " | " + body));
  }

  /**
   * Turns every single quote into a double quote, so JSON can be written inside Java strings
   * without escapes.
   */
  static String q(String s) { return s.replace('\'', '"'); }

  /** The priceOf shape: on sale when the price is below the base. */
  static JSONObject cur(double price, double base, long end) {
    // The tests use end 0 for a price with no end time, as the stored concept state in
    // storePricesProductsAndConceptsThroughOp shows.
    return new JSONObject().put("price", price).put("base", base).put("onSale", price < base).put("end", end);
  }

  void watch(String... keys) {
    JSONArray a = new JSONArray();
    for (String k : keys) a.put(new JSONObject().put("key", k).put("name", "Game " + k));
    // Alert titles use the name "Game <key>", for example "Game a is on sale".
    kv.put("watch", a.toString());
  }

  /** Stores a confirmed last state for each key. */
  void seed(double price, double base, long end, String... keys) {
    JSONObject st = new JSONObject();
    for (String k : keys) st.put(k, cur(price, base, end).put("conf", price < base));
    // Replaces the whole st object, so a key that is not listed has no prior state.
    kv.put("st", st.toString());
  }

  JSONArray pass() throws Exception {
    // Cleared first, so each assertion sees only the notifications from this pass.
    posts.clear();
    return dc.run();
  }

  static String grid(JSONObject... products) {
    return new JSONObject().put("data", new JSONObject().put("categoryGridRetrieve",
        new JSONObject().put("products", new JSONArray(products)))).toString();
  }

  /**
   * Prices are strings in the store's display form. The name is the id upper-cased, so alerts for
   * id "b" read "B".
   */
  static JSONObject prod(String id, String base, String disc, String text) {
    return new JSONObject().put("id", id).put("name", id.toUpperCase())
        .put("price", new JSONObject().put("basePrice", base).put("discountedPrice", disc).put("discountText", text));
  }

  static String list(String... names) {
    JSONArray g = new JSONArray();
    for (String n : names) g.put(new JSONObject().put("conceptId", "c-" + n).put("name", n));
    return new JSONArray().put(new JSONObject().put("games", g)).toString();
  }

  static String feed(String... titles) {
    StringBuilder sb = new StringBuilder("<rss><channel>");
    // Titles go into the XML unescaped, so tests pass text that is already escaped, such as
    // "&amp;".
    for (String t : titles) sb.append("<item><title>").append(t).append("</title><link>l/").append(t).append("</link></item>");
    return sb.append("</channel></rss>").toString();
  }

  // ---- one test a job ----

  @Test
  public void watchedGameGoesOnSale() throws Exception {
    watch("a");
    prices.put("a", cur(59.99, 59.99, 0));
    // On the first pass the game is at full price, which gives no alert. The drop on the next pass
    // does: 29.99 against 59.99 is 1 - 0.49992 ≈ 50% off.
    pass();
    long end = now + 72 * H;
    prices.put("a", cur(29.99, 59.99, end));
    pass();
    assertEquals(List.of("Game a is on sale | $29.99 (was $59.99, -50%). Ends " + DealChecker.endText(end)), posts);
  }

  @Test
  public void furtherDropWithinSaleAlertsDroppedAgain() throws Exception {
    watch("a");
    seed(29.99, 59.99, 0, "a");
    prices.put("a", cur(28.99, 59.99, 0));
    // A one-dollar drop within a sale stays quiet. The later drop to 19.99 alerts and quotes the
    // previous price, 28.99, not the seeded 29.99.
    pass();
    assertEquals(List.of(), posts);
    prices.put("a", cur(19.99, 59.99, 0));
    pass();
    assertEquals(List.of("Game a dropped again | Now $19.99 (was $28.99, regular $59.99)"), posts);
  }

  @Test
  public void saleWithPastEndTimeEndsAtOnce() throws Exception {
    watch("a");
    seed(29.99, 59.99, now - H, "a");
    prices.put("a", cur(59.99, 59.99, 0));
    // Because the seeded end time has passed, a single full-price pass is enough to post the end,
    // unlike the two off-sale passes needed in the next test.
    pass();
    assertEquals(List.of("Game a is back to full price | The sale ended. Now $59.99."), posts);
  }

  @Test
  public void saleResumingAfterHoldRunIsQuietAndTwoOffRunsEndIt() throws Exception {
    watch("a", "b");
    prices.put("a", cur(29.99, 59.99, 0));
    prices.put("b", cur(29.99, 59.99, 0));
    pass();
    prices.put("a", cur(59.99, 59.99, 0));
    prices.put("b", cur(59.99, 59.99, 0));
    // The first full-price run after a sale only holds. The third pass shows that a's return to
    // sale stays silent, and that b's second full-price run is what ends its sale.
    pass();
    assertEquals(List.of(), posts);
    prices.put("a", cur(29.99, 59.99, 0));
    pass();
    assertEquals(List.of("Game b is back to full price | The sale ended. Now $59.99."), posts);
  }

  @Test
  public void saleEndingSoonAlertsOnce() throws Exception {
    watch("a");
    long end = now + 5 * H;
    prices.put("a", cur(29.99, 59.99, end));
    pass();
    assertEquals(List.of("Sale ending soon: Game a | Only $29.99 for about 5 hours more. Ends "
        + DealChecker.endText(end) + "."), posts);
    // Even with the record of sent alerts cleared, the second pass must stay quiet.
    kv.put("sent", "{}");
    pass();
    assertEquals(List.of(), posts);
  }

  @Test
  public void targetPriceAlertsOnceUntilThePriceRisesAboveIt() throws Exception {
    kv.put("watch", q("[{'key':'a','name':'Game a','target':20}]"));
    prices.put("a", cur(19.99, 19.99, 0));
    pass();
    assertEquals(List.of("Game a hit your target price | $19.99 is at or below your $20.00 target."), posts);
    kv.put("sent", "{}");
    pass();
    assertEquals(List.of(), posts);
    // At 24.99 the price is above the $20 target. This rearms the target alert, so the next drop
    // to 19.99 posts once more.
    prices.put("a", cur(24.99, 24.99, 0));
    pass();
    prices.put("a", cur(19.99, 19.99, 0));
    kv.put("sent", "{}");
    pass();
    assertEquals(1, posts.size());
  }

  @Test
  public void hugeDealsAlertEachUpToThreeThenOneSummary() throws Exception {
    watch("p:w");
    prices.put("p:w", cur(6, 60, 0));
    DealChecker.gridJson = grid(prod("a", "$60.00", "$6.00", "-90%"));
    // The first grid pass only sets a baseline, so a at 90% off posts nothing.
    pass();
    assertEquals(List.of(), posts);
    JSONObject w = prod("w", "$60.00", "$3.00", "-95%"), b = prod("b", "$60.00", "$12.00", "-80%");
    DealChecker.gridJson = grid(prod("a", "$60.00", "$6.00", "-90%"), w, b);
    pass();
    // a was already seen, and w matches the watched key "p:w", so only the new b is alerted.
    assertEquals(List.of("Huge deal: B is 80% off | $12.00 (was $60.00)"), posts);
    DealChecker.gridJson = grid(w, b, prod("c", "$60", "$9", "-85%"), prod("d", "$60", "$3", "-95%"),
        prod("e", "$60", "$6", "-90%"), prod("f", "$60", "$15", "-75%"));
    pass();
    // There are four new deals at 70% or more: c, d, e and f at 75%. With more than three, one
    // summary names the top three by discount and counts the rest.
    assertEquals(List.of("4 huge deals at 70% off or more | D -95%, E -90%, C -85% and 1 more"), posts);
  }

  @Test
  public void newPlusGamesAlertAfterTheFirstSightOfEachList() throws Exception {
    DealChecker.skipFeeds = false;
    served.put("plus-monthly-games-list", list("One"));
    served.put("plus-games-list", list("Two"));
    served.put("plus-classics-list", list("Three"));
    // The first read of each list only records it. Later passes post one alert per list, in the
    // order monthly, Extra, Classics.
    pass();
    assertEquals(List.of(), posts);
    served.put("plus-monthly-games-list", list("One", "Four"));
    served.put("plus-games-list", list("Two", "Five", "Six"));
    served.put("plus-classics-list", list("Three", "Seven"));
    pass();
    assertEquals(List.of("New PS Plus Essential monthly games | Four is ready to claim.",
        "2 new games in the PS Plus Extra catalog | Five, Six", "1 new Premium Classic | Seven"), posts);
  }

  @Test
  public void blogSalePostAlertsAfterTheFirstRead() throws Exception {
    DealChecker.skipFeeds = false;
    served.put("/feed", feed("Welcome"));
    pass();
    assertEquals(List.of(), posts);
    served.put("/feed", feed("Welcome", "Holiday deals &amp; more", "A studio tour"));
    pass();
    // The expected title shows the feed's "&amp;" decoded to "&".
    assertEquals(List.of("New PlayStation sale news | Holiday deals & more"), posts);
  }

  @Test
  public void quietHoursHoldAlertsUntilTheNextRunOutsideThem() throws Exception {
    Calendar c = Calendar.getInstance();
    int m = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    // (m + 1380) % 1440 is m - 60 minutes, wrapped past midnight, and the window ends at m + 60,
    // so the run falls one hour inside quiet time.
    kv.put("settings", new JSONObject().put("quietOn", true).put("quietFrom", (m + 1380) % 1440)
        .put("quietTo", (m + 60) % 1440).toString());
    watch("a", "b", "c", "d");
    seed(59.99, 59.99, 0, "a", "b", "c", "d");
    for (String k : new String[] {"a", "b", "c", "d"}) prices.put(k, cur(29.99, 59.99, 0));
    pass();
    assertEquals(List.of(), posts);
    JSONArray pending = new JSONArray(kv.get("pending"));
    assertEquals(4, pending.length());
    // An entry 37 hours old is added. The summary still counts 4, so that entry is dropped rather
    // than posted.
    kv.put("pending", pending.put(new JSONObject().put("title", "old").put("ts", now - 37 * H)).toString());
    kv.put("settings", "{}");
    pass();
    assertEquals(List.of("4 deal alerts while you were away | Game a is on sale; Game b is on sale; Game c is on sale"
        + " and 1 more"), posts);
    // Once posted, the held alerts are emptied to "[]".
    assertEquals("[]", kv.get("pending"));
  }

  @Test
  public void settingsGateTheRunAndEachType() throws Exception {
    watch("a");
    seed(59.99, 59.99, 0, "a");
    prices.put("a", cur(29.99, 59.99, 0));
    kv.put("settings", q("{'master':false}"));
    Map<String, String> before = new HashMap<>(kv);
    assertEquals(0, pass().length());
    // With master off, the run returns nothing and changes no key, checked against a full copy of
    // the map.
    assertEquals(before, kv);
    kv.put("settings", q("{'saleStart':false}"));
    pass();
    assertEquals(List.of(), posts);
    // With sale alerts off, nothing is posted, yet the state still records the sale.
    assertTrue(new JSONObject(kv.get("st")).getJSONObject("a").getBoolean("onSale"));
  }

  @Test
  public void sameAlertIsNotPostedAgain() throws Exception {
    watch("a");
    seed(59.99, 59.99, 0, "a");
    prices.put("a", cur(29.99, 59.99, now - H));
    pass();
    prices.put("a", cur(59.99, 59.99, 0));
    pass();
    assertEquals(1, posts.size());
    prices.put("a", cur(29.99, 59.99, now - H));
    pass();
    // The third pass repeats the first pass's alert at the same price and end, and it is not
    // posted again.
    assertEquals(List.of(), posts);
  }

  @Test
  public void historyLastRunAndReturnedAlerts() throws Exception {
    DealChecker.skipFeeds = false;
    watch("a", "b", "c");
    seed(59.99, 59.99, 0, "a", "b", "c");
    JSONArray old = new JSONArray();
    for (int i = 0; i < 100; i++) old.put(new JSONObject().put("title", "old " + i));
    kv.put("alerts", old.toString());
    prices.put("a", cur(29.99, 59.99, 0));
    prices.put("c", cur(29.99, 59.99, 0));
    JSONArray out = pass();
    assertEquals(2, out.length());
    // The returned array holds only this pass's two alerts, in watch order. The stored history
    // keeps the newest first and is cut back to 100 entries.
    assertEquals("Game a is on sale", out.getJSONObject(0).getString("title"));
    JSONArray alerts = new JSONArray(kv.get("alerts"));
    assertEquals(100, alerts.length());
    assertEquals("Game c is on sale", alerts.getJSONObject(0).getString("title"));
    assertEquals("old 0", alerts.getJSONObject(2).getString("title"));
    JSONObject last = new JSONObject(kv.get("lastRun"));
    assertEquals(3, last.getInt("watched"));
    assertTrue(last.getJSONArray("errors").toList().contains("b: no price"));
    // When b's price lookup fails, b's stored state keeps its seeded price.
    assertEquals(59.99, new JSONObject(kv.get("st")).getJSONObject("b").getDouble("price"), 0);
  }

  @Test
  public void storePricesProductsAndConceptsThroughOp() throws Exception {
    // With no priceFn, prices are read from the op endpoint. Each served key matches the decoded
    // variables JSON in the request.
    DealChecker.priceFn = null;
    kv.put("watch", q("[{'key':'p:P1','type':'p','id':'P1'},{'key':'c:C1','type':'c','id':'C1'}]"));
    long end = now + 72 * H;
    served.put(q("{'productId':'P1'}"), q("{'data':{'productRetrieve':{'webctas':["
        + "{'type':'ADD_TO_CART','price':{'basePrice':'$59.99','discountedPrice':'$29.99','endTime':'" + end + "'}},"
        + "{'type':'UPSELL_PS_PLUS_DISCOUNT','price':{'basePrice':'$59.99','discountedPrice':'$24.99'}}]}}}"));
    served.put(q("{'conceptId':'C1'}"), q("{'data':{'conceptRetrieve':{'defaultProduct':{'webctas':["
        + "{'type':'ADD_TO_CART','price':{'basePrice':'$39.99','discountedPrice':'$39.99'}}]}}}}"));
    pass();
    JSONObject st = new JSONObject(kv.get("st")), p = st.getJSONObject("p:P1"), c = st.getJSONObject("c:C1");
    // Price and end come from the ADD_TO_CART offer, and the plus price from the
    // UPSELL_PS_PLUS_DISCOUNT offer.
    assertEquals("[29.99,59.99,true," + end + ",24.99]",
        new JSONArray(List.of(p.get("price"), p.get("base"), p.get("onSale"), p.get("end"), p.get("plus"))).toString());
    assertEquals("[39.99,false,0]", new JSONArray(List.of(c.get("price"), c.get("onSale"), c.get("end"))).toString());
  }

  // ---- rules ----

  @Test
  public void moneyReadsStoreFormats() {
    assertEquals(1299.99, DealChecker.money("$1,299.99"), 0);
    // Either comma or period can be the thousands or the decimal mark, and a no-break space before
    // the currency sign is allowed.
    assertEquals(1299.99, DealChecker.money("1.299,99\u00a0€"), 0);
    assertEquals(12.99, DealChecker.money("12,99 €"), 0);
    assertEquals(5280, DealChecker.money("¥5,280"), 0);
    assertEquals(0, DealChecker.money("Free"), 0);
    // "Free" reads as 0, but text without a number gives null.
    assertNull(DealChecker.money("Included"));
  }

  @Test
  public void fmtFollowsTheWatchCurrency() {
    assertEquals("5.280,50\u00a0€", DealChecker.fmt(5280.5, new JSONObject(q("{'loc':'de-DE','cur':'EUR'}"))));
    assertEquals("$9.99 USD", DealChecker.fmt(9.99, new JSONObject(q("{'loc':'en-GB','cur':'USD'}"))));
    assertEquals("￥5,280", DealChecker.fmt(5280, new JSONObject(q("{'loc':'ja-JP','cur':'JPY'}"))));
  }

  @Test
  public void inQuietWrapsPastMidnightAndEqualBoundsMeanNone() {
    // 1320 is 22:00 and 480 is 08:00, so the window wraps past midnight. 7:59 is inside and 8:00
    // is outside, so the end is exclusive.
    JSONObject p = new JSONObject(q("{'quietOn':true,'quietFrom':1320,'quietTo':480}"));
    Calendar c = Calendar.getInstance();
    int[][] times = {{23, 30, 1}, {7, 59, 1}, {8, 0, 0}, {12, 0, 0}};
    for (int[] t : times) {
      c.set(Calendar.HOUR_OF_DAY, t[0]);
      c.set(Calendar.MINUTE, t[1]);
      assertEquals(t[0] + ":" + t[1], t[2] == 1, DealChecker.inQuiet(p, c));
    }
    // c was last set to 12:00. Equal bounds (1320 to 1320) give no quiet time at all.
    assertFalse(DealChecker.inQuiet(p.put("quietTo", 1320), c));
  }

  @Test
  public void hugeThresholdIsClampedAndDiscountTextWinsOverPrices() throws Exception {
    // A stored hugeInit skips the baseline pass, so this first pass alerts.
    kv.put("hugeInit", "1");
    kv.put("settings", q("{'hugePct':10}"));
    DealChecker.gridJson = grid(prod("a", "$60", "$45", ""), prod("b", "$60", "$36", ""),
        prod("c", "$60", "$30", "-80%"), prod("d", "$60", "$60", "-90%"));
    pass();
    // The 10% setting is clamped: a at 25% off is not alerted, but b at 40% is. C's 80% comes from
    // its text, while B's comes from its prices. d has "-90%" text at full price and gets no
    // alert. Deals are posted highest first.
    assertEquals(List.of("Huge deal: C is 80% off | $30 (was $60)", "Huge deal: B is 40% off | $36 (was $60)"), posts);
  }

  @Test
  public void allowedBlocksTheSameSignatureForAWeekAndOthersByCooldown() throws Exception {
    kv.put("sent", new JSONObject()
        .put("saleStart|a", new JSONObject().put("ts", now - 13 * H).put("sig", "1"))
        .put("saleStart|b", new JSONObject().put("ts", now - H).put("sig", "1")).toString());
    // The pass loads the stored `sent` record that allowed() reads.
    pass();
    assertFalse(dc.allowed("saleStart", "a", "1"));
    // a's same signature is blocked within a week, but a new signature after 13 hours is allowed.
    // b's new signature one hour later is blocked, so the cooldown is more than 1 hour and at most
    // 13. c has no record and is allowed.
    assertTrue(dc.allowed("saleStart", "a", "2"));
    assertFalse(dc.allowed("saleStart", "b", "2"));
    assertTrue(dc.allowed("saleStart", "c", "1"));
  }
}
