// Stand-in for the app's backend HTTP API (pay API, client-log ingest and the payment status
// page), served on 127.0.0.1 at an ephemeral port for host-side tests. State lives in memory.
package com.mivano.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers the ApiService paths the app calls (activation, user config, subscription, payments,
 * auto-renew, VPN status, rotation, mirrors, device unbinding, health, update, broadcast),
 * {@code api/payment-result-status} and the log ingest from its own tables. Activation (a licence
 * check) always refuses, payments stay unpaid, and a subscription turns active only through
 * {@link #activateSubscription}, a call a test makes.
 */
public final class BackendStandIn implements AutoCloseable {

  /** A VPN node of the endpoint table; share links are built from it. */
  public static final class Endpoint {
    public final String nodeId;
    public final String host;
    public final int port;
    public final String sni;

    public Endpoint(String nodeId, String host, int port, String sni) {
      this.nodeId = nodeId;
      this.host = host;
      this.port = port;
      this.sni = sni;
    }
  }

  private static final class User {
    final String uuid = UUID.randomUUID().toString();
    final String email;
    final Set<String> devices = Collections.synchronizedSet(new LinkedHashSet<>());
    volatile String plan = "none";
    volatile long expiresAtMs;
    volatile boolean autoRenew;
    volatile int endpointIndex;
    volatile int configEpoch = 1;

    User(String email) {
      this.email = email;
    }

    boolean active() {
      return expiresAtMs > System.currentTimeMillis();
    }
  }

  private static final class Payment {
    final String id = UUID.randomUUID().toString();
    final String email;
    final String plan;
    final int amountRub;
    final long createdMs = System.currentTimeMillis();
    volatile boolean paid;

    Payment(String email, String plan, int amountRub) {
      this.email = email;
      this.plan = plan;
      this.amountRub = amountRub;
    }
  }

  /** plan -> price in roubles. */
  private static final Map<String, Integer> PLANS = new LinkedHashMap<>();

  static {
    PLANS.put("month", 199);
    PLANS.put("year", 1990);
  }

  private static final long DAY_MS = 86_400_000L;

  private final Gson gson = new Gson();
  private final HttpServer server;
  private final Map<String, User> users = new ConcurrentHashMap<>();
  private final List<Payment> payments = new CopyOnWriteArrayList<>();
  private final List<Endpoint> endpoints = new CopyOnWriteArrayList<>();
  private final List<String> mirrors = new CopyOnWriteArrayList<>();
  private final List<JsonObject> ingestedEvents = new CopyOnWriteArrayList<>();
  /** payment id -> how often its status was asked for. */
  private final Map<String, Integer> statusQueries = new ConcurrentHashMap<>();
  private volatile JsonObject announcement;
  private volatile int latestVersionCode = 193;
  private volatile String downloadUrl;

  public BackendStandIn() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
    mirrors.add(baseUrl());
    downloadUrl = baseUrl() + "download/app.apk";
    endpoints.add(new Endpoint("node-a", "198.51.100.10", 443, "a.node.test"));
    endpoints.add(new Endpoint("node-b", "198.51.100.20", 443, "b.node.test"));
    endpoints.add(new Endpoint("node-c", "198.51.100.30", 443, "c.node.test"));
  }

  /** Base URL with a trailing slash, for the app's API mirror list. */
  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  /** A new user with no subscription; returns its uuid. */
  public String addUser(String email) {
    User u = new User(email);
    users.put(u.uuid, u);
    return u.uuid;
  }

  /** Billing stand-in: the only way a subscription becomes active. */
  public void activateSubscription(String uuid, String plan, int days) {
    User u = requireUser(uuid);
    u.plan = plan;
    u.expiresAtMs = Math.max(u.expiresAtMs, System.currentTimeMillis()) + days * DAY_MS;
  }

  /** Billing stand-in: a recurring card payment turns auto-renew on. */
  public void enableAutoRenew(String uuid) {
    requireUser(uuid).autoRenew = true;
  }

  public boolean autoRenew(String uuid) {
    return requireUser(uuid).autoRenew;
  }

  /** The binding a successful activation of this device would have recorded. */
  public void bindDevice(String uuid, String deviceId) {
    requireUser(uuid).devices.add(deviceId);
  }

  public Set<String> devices(String uuid) {
    return Set.copyOf(requireUser(uuid).devices);
  }

  /** How often the status of this payment was asked for. */
  public int statusQueries(String paymentId) {
    return statusQueries.getOrDefault(paymentId, 0);
  }

  /** Host of the endpoint the server currently gives this user. */
  public String currentEndpointHost(String uuid) {
    return endpointFor(requireUser(uuid)).host;
  }

  /** Sets the announcement the subscription, VPN status and broadcast answers carry. */
  public void announce(String id, String text) {
    JsonObject o = new JsonObject();
    o.addProperty("id", id);
    o.addProperty("text", text);
    announcement = o;
  }

  /** Publishes a build for the update check. */
  public void publishUpdate(int versionCode, String url) {
    latestVersionCode = versionCode;
    downloadUrl = url;
  }

  public List<JsonObject> ingestedEvents() {
    return Collections.unmodifiableList(ingestedEvents);
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private User requireUser(String uuid) {
    User u = users.get(uuid);
    if (u == null) throw new IllegalArgumentException("unknown user " + uuid);
    return u;
  }

  private Endpoint endpointFor(User u) {
    return endpoints.get(Math.floorMod(u.endpointIndex, endpoints.size()));
  }

  // ---- HTTP ----

  private static final class Reply {
    final int code;
    final Object body;

    Reply(int code, Object body) {
      this.code = code;
      this.body = body;
    }
  }

  private static Reply ok(Object body) {
    return new Reply(200, body);
  }

  private static Reply error(int code, String errorCode, String message) {
    JsonObject o = new JsonObject();
    o.addProperty("code", errorCode);
    o.addProperty("message", message);
    return new Reply(code, o);
  }

  private void handle(HttpExchange ex) throws IOException {
    Reply reply;
    try {
      String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
      Map<String, String> q = query(ex.getRequestURI().getRawQuery());
      JsonObject body = "POST".equals(ex.getRequestMethod()) ? readBody(ex) : new JsonObject();
      reply = route(ex.getRequestMethod(), path.split("/"), q, body);
    } catch (RuntimeException e) {
      reply = error(400, "BAD_REQUEST", String.valueOf(e.getMessage()));
    }
    byte[] out = gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(reply.code, out.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(out);
    }
  }

  private Reply route(String method, String[] p, Map<String, String> q, JsonObject body) {
    String path = String.join("/", p);
    boolean get = "GET".equals(method);
    if (!get && path.equals("api/create-payment")) return createPayment(q, body);
    if (!get && path.equals("api/activate")) return error(403, "LICENSE_REQUIRED", "activation is refused");
    if (get && path.equals("api/v1/vpn/status")) return vpnStatus(q.get("user_uuid"));
    if (!get && (path.equals("api/v1/vpn/rotate-vless-endpoint") || path.equals("api/rotate-vless-endpoint"))) {
      return rotate(body);
    }
    if (get && path.equals("api/mirrors")) {
      JsonObject o = new JsonObject();
      o.addProperty("status", "ok");
      o.add("api_mirrors", gson.toJsonTree(mirrors));
      return ok(o);
    }
    if (get && p.length == 3 && path.startsWith("api/user-config/")) return userConfig(p[2], q);
    if (get && p.length == 3 && path.startsWith("api/subscription/")) return subscription(p[2]);
    if (get && p.length == 4 && path.startsWith("api/subscription/") && p[3].equals("payments")) {
      return paymentsOf(p[2]);
    }
    if (!get && p.length == 4 && path.startsWith("api/subscription/") && p[3].equals("cancel-auto-renew")) {
      return cancelAutoRenew(p[2]);
    }
    if (!get && path.equals("api/deactivate")) return deactivate(body);
    if (get && path.equals("api/health")) {
      JsonObject o = new JsonObject();
      o.addProperty("status", "ok");
      o.addProperty("db", true);
      return ok(o);
    }
    if (get && path.equals("api/app/update")) {
      JsonObject o = new JsonObject();
      o.addProperty("latest_version_code", latestVersionCode);
      o.addProperty("download_url", downloadUrl);
      o.addProperty("force_update", false);
      return ok(o);
    }
    if (get && path.equals("api/app/broadcast")) return broadcast();
    if (!get && path.equals("api/v1/client-logs/ingest")) return ingest(body);
    if (get && path.equals("api/payment-result-status")) return paymentStatus(q.get("payment_id"));
    return error(404, "NOT_FOUND", "no route " + method + " /" + path);
  }

  private Reply createPayment(Map<String, String> q, JsonObject body) {
    String email = q.getOrDefault("email", str(body, "email"));
    String plan = q.getOrDefault("plan", str(body, "plan"));
    Integer price = PLANS.get(plan);
    if (price == null || email == null || email.isBlank()) {
      return error(422, "INVALID_PLAN_OR_EMAIL", "plan and email are required");
    }
    Payment pay = new Payment(email.trim(), plan, price);
    payments.add(pay);
    JsonObject o = new JsonObject();
    o.addProperty("confirmation_url", baseUrl() + "pay/checkout?InvoiceId=" + pay.id);
    o.addProperty("invoice_id", pay.id);
    o.addProperty("amount", pay.amountRub);
    return ok(o);
  }

  private Reply paymentStatus(String id) {
    statusQueries.merge(String.valueOf(id), 1, Integer::sum);
    Payment pay = payments.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
    if (pay == null) return error(404, "PAYMENT_NOT_FOUND", "unknown payment");
    JsonObject o = new JsonObject();
    o.addProperty("issued", pay.paid);
    o.addProperty("ok", pay.paid);
    o.addProperty("status", pay.paid ? "paid" : "pending");
    return ok(o);
  }

  private Reply paymentsOf(String uuid) {
    User u = users.get(uuid);
    if (u == null) return error(404, "USER_NOT_FOUND", "user not found");
    JsonArray arr = new JsonArray();
    for (Payment pay : payments) {
      if (!pay.email.equalsIgnoreCase(u.email)) continue;
      JsonObject o = new JsonObject();
      o.addProperty("id", pay.id);
      o.addProperty("date", Instant.ofEpochMilli(pay.createdMs).toString());
      o.addProperty("amount", pay.amountRub);
      o.addProperty("status", pay.paid ? "paid" : "pending");
      arr.add(o);
    }
    return ok(arr);
  }

  private JsonArray endpointsJson() {
    JsonArray arr = new JsonArray();
    for (Endpoint e : endpoints) {
      JsonObject o = new JsonObject();
      o.addProperty("nodeId", e.nodeId);
      o.addProperty("host", e.host);
      arr.add(o);
    }
    return arr;
  }

  private Reply subscription(String uuid) {
    User u = users.get(uuid);
    if (u == null) return error(404, "USER_NOT_FOUND", "user not found");
    long left = u.expiresAtMs - System.currentTimeMillis();
    JsonObject o = new JsonObject();
    o.addProperty("userUuid", u.uuid);
    o.addProperty("plan", u.plan);
    o.addProperty("expiresAt", Instant.ofEpochMilli(u.expiresAtMs).toString());
    o.addProperty("daysLeft", left > 0 ? (int) ((left + DAY_MS - 1) / DAY_MS) : 0);
    o.addProperty("autoRenew", u.autoRenew);
    o.addProperty("isActive", u.active());
    o.addProperty("email", u.email);
    o.add("vpn_endpoints", endpointsJson());
    if (announcement != null) o.add("announcement", announcement);
    return ok(o);
  }

  private Reply cancelAutoRenew(String uuid) {
    User u = users.get(uuid);
    if (u == null) return error(404, "USER_NOT_FOUND", "user not found");
    u.autoRenew = false;
    JsonObject o = new JsonObject();
    o.addProperty("status", "success");
    o.addProperty("message", "auto-renew is off");
    return ok(o);
  }

  private Reply vpnStatus(String uuid) {
    User u = uuid == null ? null : users.get(uuid);
    if (u == null) return error(404, "USER_NOT_FOUND", "user not found");
    JsonObject o = new JsonObject();
    o.addProperty("ok", true);
    o.addProperty("user_uuid", u.uuid);
    o.addProperty("is_active", u.active());
    o.addProperty("expires_at", Instant.ofEpochMilli(u.expiresAtMs).toString());
    o.addProperty("vless_rotation_available", u.active() && endpoints.size() > 1);
    o.addProperty("vless_current_host", endpointFor(u).host);
    o.add("vpn_endpoints", endpointsJson());
    o.addProperty("selected_outbound_host", endpointFor(u).host);
    if (announcement != null) o.add("announcement", announcement);
    return ok(o);
  }

  /** Share link of the user's current endpoint for the transport ("tcp" or xhttp). */
  private String shareLink(User u, String transport) {
    Endpoint e = endpointFor(u);
    String type = "tcp".equals(transport) ? "tcp" : "xhttp";
    String query = "type=" + type + "&security=tls&sni=" + e.sni + "&encryption=none"
        + ("xhttp".equals(type) ? "&host=" + e.sni + "&path=%2Fx&mode=auto" : "");
    return "vless://" + u.uuid + "@" + e.host + ":" + e.port + "?" + query + "#" + enc(e.nodeId);
  }

  /** Unknown user 404; not active 403; otherwise the user's current profile. */
  private Reply userConfig(String uuid, Map<String, String> q) {
    User u = users.get(uuid);
    if (u == null) return error(404, "USER_NOT_FOUND", "user not found");
    if (!u.active()) return error(403, "SUBSCRIPTION_INACTIVE", "subscription is not active");
    String transport = "tcp".equals(q.get("transport")) ? "tcp" : "xhttp";
    return ok(configBody(u, transport, null));
  }

  private JsonObject configBody(User u, String transport, String previousHost) {
    JsonObject o = new JsonObject();
    o.addProperty("config", shareLink(u, transport));
    o.addProperty("config_format", "vless_uri");
    o.addProperty("transport", transport);
    o.addProperty("requested_transport", transport);
    o.addProperty("selected_transport", transport);
    o.add("api_mirrors", gson.toJsonTree(mirrors));
    o.add("vpn_endpoints", endpointsJson());
    o.addProperty("selected_outbound_host", endpointFor(u).host);
    o.addProperty("profile_address_host", endpointFor(u).host);
    o.addProperty("config_epoch", "e" + u.configEpoch);
    if (previousHost != null) {
      o.addProperty("previous_host", previousHost);
      o.addProperty("preferred_host", endpointFor(u).host);
    }
    return o;
  }

  /** Hands out the next endpoint of the table to an active user. */
  private Reply rotate(JsonObject body) {
    User u = users.get(String.valueOf(str(body, "user_uuid")));
    if (u == null) return error(404, "USER_NOT_FOUND", "user not found");
    if (!u.active()) return error(403, "SUBSCRIPTION_INACTIVE", "subscription is not active");
    if (endpoints.size() < 2) return error(409, "NO_ALTERNATIVE_ENDPOINT", "only one endpoint");
    String previous = endpointFor(u).host;
    u.endpointIndex++;
    u.configEpoch++;
    String transport = "tcp".equals(str(body, "transport")) ? "tcp" : "xhttp";
    return ok(configBody(u, transport, previous));
  }

  private Reply deactivate(JsonObject body) {
    User u = users.get(String.valueOf(str(body, "user_uuid")));
    if (u == null) return error(404, "USER_NOT_FOUND", "user not found");
    boolean removed = u.devices.remove(String.valueOf(str(body, "device_id")));
    JsonObject o = new JsonObject();
    o.addProperty("status", "success");
    o.addProperty("message", removed ? "device unbound" : "device was not bound");
    return ok(o);
  }

  private Reply broadcast() {
    JsonObject o = new JsonObject();
    if (announcement != null) o.add("announcement", announcement);
    o.add("api_mirrors", gson.toJsonTree(mirrors));
    o.addProperty("payment_web_requires_direct", false);
    o.addProperty("payment_web_base_url", baseUrl());
    return ok(o);
  }

  private Reply ingest(JsonObject body) {
    JsonElement events = body.get("events");
    int n = 0;
    if (events != null && events.isJsonArray()) {
      for (JsonElement e : events.getAsJsonArray()) {
        if (!e.isJsonObject()) continue;
        JsonObject ev = e.getAsJsonObject().deepCopy();
        ev.addProperty("device_id", str(body, "device_id"));
        ingestedEvents.add(ev);
        n++;
      }
    }
    JsonObject o = new JsonObject();
    o.addProperty("status", n > 0 ? "ok" : "empty");
    o.addProperty("accepted", n);
    return ok(o);
  }

  // ---- helpers ----

  private JsonObject readBody(HttpExchange ex) throws IOException {
    try (InputStreamReader r = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
      JsonElement e = gson.fromJson(r, JsonElement.class);
      return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }
  }

  private static String str(JsonObject o, String key) {
    JsonElement e = o.get(key);
    return e == null || e.isJsonNull() ? null : e.getAsString();
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> out = new LinkedHashMap<>();
    if (raw == null || raw.isEmpty()) return out;
    for (String pair : raw.split("&")) {
      int i = pair.indexOf('=');
      String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
      String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
      out.putIfAbsent(k, v);
    }
    return out;
  }

  private static String enc(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }
}
