/*
 * Stands in for the app's web service (app/android/v4/android_login.php, android.php,
 * android_gains.php, android_grouped_balance.php, android_coins.php, android_coins_history.php,
 * android_alerts.php) and the price service (min-api.cryptocompare.com/data/price), for the tests
 * and the start only. HTTPS on 127.0.0.1:443; stubs/hosts points the code's host names here.
 * Every reply is computed from the data file (stubs/server/data.txt) and the request. Replies are
 * compact, with keys in the order the app's substring cutting expects.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The constructor parses the data file's config, sym, user, acct and hold lines into maps, runs
 * keytool when the TLS stores are absent, and binds one HTTPS context on the loopback address at
 * port 443. handle merges query and form parameters and dispatches on the last path segment. It
 * answers an unknown name with an empty 404, a rejected alerts sync with 403, and a handler that
 * throws with 500 and the exception text. Sessions are keyed by the MD5 of the random hex token
 * that login returns, so handlers expect api_key to be that digest. A past day's price is
 * interpolated linearly between the symbol's dated points, then divided by the target currency's
 * USD price.
 */
public class ReplacementServer {

    /** Password of the key store and the trust store. */
    public static final String PASS = "changeit";

    private static ReplacementServer running;

    private record Sym(String kind, String name, String link, int image, double volume, double[] days, double[] usd) {}

    /** One symbol of an account: amount held, average cost per unit and realized gain. */
    private record Pos(String coin, double amount, double avg, double realized) {
        double base() {
            return amount * avg - realized;
        }
    }

    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, String> config = new HashMap<>();
    private final Map<String, Sym> syms = new LinkedHashMap<>();
    private final Map<String, String[]> users = new HashMap<>();          // name -> password, code
    private final Map<String, String[]> accts = new LinkedHashMap<>();    // id -> user, name, currency
    private final List<String[]> holds = new ArrayList<>();               // account, symbol, amount, cost, exchange, group, type
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // MD5 of session -> account id
    private final Map<String, String> alertsKept = new ConcurrentHashMap<>(); // account id -> last alerts, token
    private final SecureRandom random = new SecureRandom();
    private int maxDays;

    /** Starts the server (once per JVM) and returns the running instance. */
    public static synchronized ReplacementServer start() throws Exception {
        if (running == null) running = new ReplacementServer();
        return running;
    }

    public void stop() {
        synchronized (ReplacementServer.class) {
            server.stop(0);
            pool.shutdownNow();
            running = null;
        }
    }

    /** A new session for the user's first account, as a login gives it. */
    public String session(String user) {
        return newSession(firstAcct(user));
    }

    /** The alerts and push token the user's first account last synced ("[...] token"), null if none. */
    public String alertsKept(String user) {
        return alertsKept.get(firstAcct(user));
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Replacement server on https://127.0.0.1:443");
    }

    private ReplacementServer() throws Exception {
        for (String line : Files.readAllLines(Path.of(System.getProperty("stubs.data", "stubs/server/data.txt")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            switch (f[0]) {
                case "config" -> config.put(f[1], f[2]);
                case "sym" -> {
                    String[] a = f[7].split("\\s+");
                    double[] days = new double[a.length], usd = new double[a.length];
                    for (int i = 0; i < a.length; i++) {
                        days[i] = Double.parseDouble(a[i].split(":")[0]);
                        usd[i] = Double.parseDouble(a[i].split(":")[1]);
                    }
                    maxDays = Math.max(maxDays, (int) days[0]);
                    syms.put(f[1], new Sym(f[2], f[3], f[4], Integer.parseInt(f[5]), Double.parseDouble(f[6]), days, usd));
                }
                case "user" -> users.put(f[1], new String[]{f[2], f[3]});
                case "acct" -> accts.put(f[1], new String[]{f[2], f[3], f[4]});
                case "hold" -> holds.add(Arrays.copyOfRange(f, 1, 8));
            }
        }
        File dir = new File(System.getProperty("stubs.tls.dir", "target/tls"));
        ensureTls(dir);
        KeyStore ks = KeyStore.getInstance(new File(dir, "keystore.jks"), PASS.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    // ---------------------------------------------------------------------------------------------
    // TLS: a self-signed certificate for every host name of the hosts file

    /** Creates keystore.jks and truststore.jks (password PASS) in dir unless they exist. */
    public static void ensureTls(File dir) throws IOException, InterruptedException {
        File ks = new File(dir, "keystore.jks"), ts = new File(dir, "truststore.jks"), crt = new File(dir, "server.crt");
        if (ks.exists() && ts.exists()) return;
        dir.mkdirs();
        ks.delete();
        ts.delete();
        StringJoiner san = new StringJoiner(",", "SAN=", "");
        for (String line : Files.readAllLines(Path.of(System.getProperty("jdk.net.hosts.file", "stubs/hosts")))) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < f.length; i++) san.add("dns:" + f[i]);
        }
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=replacement server", "-ext", san.toString(),
                "-keystore", ks.getPath(), "-storepass", PASS, "-keypass", PASS);
        keytool("-exportcert", "-alias", "stub", "-keystore", ks.getPath(), "-storepass", PASS, "-file", crt.getPath());
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", crt.getPath(), "-keystore", ts.getPath(), "-storepass", PASS);
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + new String(p.getErrorStream().readAllBytes()));
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        int status = 200;
        String body;
        try {
            Map<String, String> p = new HashMap<>();
            params(x.getRequestURI().getRawQuery(), p);
            params(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            body = switch (name) {
                case "android_login.php" -> login(p);
                case "android.php" -> summary(p);
                case "android_gains.php" -> gains(p);
                case "android_grouped_balance.php" -> balance(p);
                case "android_coins.php" -> trends(p);
                case "android_coins_history.php" -> coinHistory(p);
                case "android_alerts.php" -> alerts(p);
                case "price" -> price(p);
                default -> null;
            };
            if (body == null) {
                status = "android_alerts.php".equals(name) ? 403 : 404;
                body = "";
            }
        } catch (RuntimeException e) {
            status = 500;
            body = e.toString();
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // Chunked, so a reply cut short by stop() reads as a failed request, not a short body.
        x.sendResponseHeaders(status, b.length == 0 ? -1 : 0);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }

    private static void params(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Endpoints

    /** login=true (ct_user, ct_pass, ct_2step), change_user=true (new_user), else checksession. */
    private String login(Map<String, String> p) {
        if ("true".equals(p.get("login"))) {
            String user = p.getOrDefault("ct_user", "");
            String[] u = users.get(user);
            if (u == null || !u[0].equals(p.get("ct_pass"))) return o("response_code", q("401"), "response", q("bad login"), "request", q("login"));
            if (!"-".equals(u[1])) {
                String code = p.getOrDefault("ct_2step", "");
                if (code.isEmpty()) return o("response_code", q("200"), "response", q("2step"), "request", q("login"));
                if (!code.equals(u[1])) return o("response_code", q("401"), "response", q("bad2step"), "request", q("login"));
            }
            return o("response_code", q("200"), "response", q("OK"), "request", q("login"), "session", q(session(user)));
        }
        String acct = sessions.get(p.getOrDefault("api_key", ""));
        if ("true".equals(p.get("change_user"))) {
            String to = p.getOrDefault("new_user", "");
            if (acct == null || !accts.containsKey(to) || !accts.get(to)[0].equals(accts.get(acct)[0])) {
                return o("response_code", q("403"), "response", q("bad session"), "request", q("change_user"));
            }
            return o("response_code", q("200"), "response", q("OK"), "request", q("change_user"), "session", q(newSession(to)));
        }
        if (acct == null) return o("response_code", q("403"), "response", q("bad session"), "request", q("checksession"),
                "reload_timeout", config.get("reload_timeout"), "app_msg", q(config.get("app_msg")));
        String[] a = accts.get(acct);
        Map<String, String> all = new LinkedHashMap<>();
        accts.forEach((id, b) -> {
            if (b[0].equals(a[0])) all.put(id, q(b[1]));
        });
        return o("response_code", q("200"), "response", q("OK"), "request", q("checksession"),
                "reload_timeout", config.get("reload_timeout"), "app_msg", q(config.get("app_msg")),
                "account_currency", q(a[2]), "current_user", map(Map.of(acct, q(a[1]))), "change_user", map(all));
    }

    /** android.php: api_key, btc (pie and history in BTC), all (whole history, else 365 days). */
    private String summary(Map<String, String> p) {
        String acct = sessions.get(p.getOrDefault("api_key", ""));
        if (acct == null) return o("response_code", q("403"));
        String cur = accts.get(acct)[2];
        boolean btc = "true".equals(p.get("btc"));
        int span = "true".equals(p.get("all")) ? maxDays : 365;
        double btcNow = price("BTC", cur, 0), value = 0, base = 0;
        List<Pos> ps = positions(acct);
        Map<String, String> details = new LinkedHashMap<>(), pie = new LinkedHashMap<>(), fiat = new LinkedHashMap<>();
        for (Pos x : ps) {
            double pc = price(x.coin, cur, 0), v = x.amount * pc;
            value += v;
            base += x.base();
            details.put(x.coin, o("coin", q(x.coin), "image", "" + syms.get(x.coin).image, "amount", n(x.amount),
                    "value_cur", n(v), "value_btc", n(v / btcNow), "price_cur", n(pc), "price_btc", n(pc / btcNow),
                    "price_change", n(change(x.coin, cur, 1))));
            if (x.amount > 0) pie.put(x.coin, n(btc ? v / btcNow : v));
            if ("fiat".equals(syms.get(x.coin).kind)) fiat.put(x.coin, "1");
        }
        List<String> kinds = List.of("coin", "fiat", "commodity");
        List<StringJoiner> series = new ArrayList<>();
        for (int i = 0; i < 4; i++) series.add(new StringJoiner(",", "{", "}"));
        for (int d = span; d >= 0; d--) {
            double[] s = new double[4];
            for (Pos x : ps) {
                double v = x.amount * price(x.coin, cur, d);
                s[kinds.indexOf(syms.get(x.coin).kind)] += v;
                s[3] += v;
            }
            s[3] -= base;
            double div = btc ? price("BTC", cur, d) : 1;
            for (int i = 0; i < 4; i++) series.get(i).add(q(String.valueOf(day(d))) + ":" + q(n(s[i] / div)));
        }
        return o("response_code", q("200"), "details", map(details),
                "summary", o("user_currency", q(cur), "time", "" + System.currentTimeMillis() / 1000, "btc_price", n(btcNow),
                        "value_cur", n(value), "profit_cur", n(value - base), "value_btc", n(value / btcNow),
                        "profit_btc", n((value - base) / btcNow)),
                "app_version", config.get("app_version"), "pie", map(pie),
                "historical", o("Coins", series.get(0).toString(), "Currencies", series.get(1).toString(),
                        "Commodities", series.get(2).toString(), "Total", series.get(3).toString()),
                "fiat_cur", map(fiat));
    }

    /** android_gains.php: api_key, btc. */
    private String gains(Map<String, String> p) {
        String acct = sessions.get(p.getOrDefault("api_key", ""));
        if (acct == null) return o("response_code", q("403"));
        String cur = accts.get(acct)[2];
        double div = "true".equals(p.get("btc")) ? price("BTC", cur, 0) : 1;
        Map<String, String> gains = new LinkedHashMap<>();
        for (Pos x : positions(acct)) {
            double pc = price(x.coin, cur, 0) / div, cpu = x.avg / div, cost = x.amount * cpu, v = x.amount * pc;
            gains.put(x.coin, o("coin", q(x.coin), "amount", n(x.amount), "image", "" + syms.get(x.coin).image,
                    "cost_per_unit", n(cpu), "current_price", n(pc), "change_percent", n(cpu > 0 ? (pc / cpu - 1) * 100 : 0),
                    "cost", n(cost), "current_value", n(v), "unrealized", n(v - cost), "realized", n(x.realized / div)));
        }
        return o("response_code", q("200"), "summary", o("time", "" + System.currentTimeMillis() / 1000, "user_currency", q(cur)),
                "gains", map(gains));
    }

    /** android_grouped_balance.php: api_key, group (exchange, group, type), exclude_dep_with. */
    private String balance(Map<String, String> p) {
        String acct = sessions.get(p.getOrDefault("api_key", ""));
        if (acct == null) return o("response_code", q("403"));
        String cur = accts.get(acct)[2], by = p.getOrDefault("group", "exchange");
        boolean exclude = "true".equals(p.get("exclude_dep_with"));
        double btcNow = price("BTC", cur, 0);
        Map<String, Map<String, Double>> groups = new TreeMap<>();
        for (String[] h : holds) {
            if (!h[0].equals(acct) || exclude && ("deposit".equals(h[6]) || "withdrawal".equals(h[6]))) continue;
            String g = switch (by) {
                case "group" -> "-".equals(h[5]) ? "Ungrouped balance" : h[5];
                case "type" -> Character.toUpperCase(h[6].charAt(0)) + h[6].substring(1) + " balance";
                default -> "-".equals(h[4]) ? "Manually balance" : h[4];
            };
            groups.computeIfAbsent(g, k -> new TreeMap<>()).merge(h[1], Double.parseDouble(h[2]), Double::sum);
        }
        Map<String, String> details = new LinkedHashMap<>();
        groups.forEach((g, coins) -> {
            Map<String, String> m = new LinkedHashMap<>();
            double totCur = 0, totBtc = 0;
            for (Map.Entry<String, Double> e : coins.entrySet()) {
                double amount = round8(e.getValue()), v = amount * price(e.getKey(), cur, 0);
                if (amount == 0) continue;
                totCur += v;
                totBtc += v / btcNow;
                m.put(e.getKey(), o("amount", q(n(amount)), "image", "" + syms.get(e.getKey()).image,
                        "value_cur", q(fixed(v, 2)), "value_btc", q(fixed(v / btcNow, 8))));
            }
            m.put("TOTAL_SUMMARY", o("value_cur", q(fixed(totCur, 2)), "value_btc", q(fixed(totBtc, 8))));
            details.put(g, map(m));
        });
        return details.isEmpty() ? o("response_code", q("200")) : o("response_code", q("200"), "details", map(details));
    }

    /** android_coins.php: currency (USD when empty); every coin, ranked by volume. */
    private String trends(Map<String, String> p) {
        String cur = p.getOrDefault("currency", "");
        if (cur.isEmpty()) cur = "USD";
        if (!known(cur)) return o("response_code", q("404"));
        List<String> coins = new ArrayList<>();
        syms.forEach((c, s) -> {
            if ("coin".equals(s.kind)) coins.add(c);
        });
        coins.sort((a, b) -> Double.compare(syms.get(b).volume, syms.get(a).volume));
        Map<String, String> m = new LinkedHashMap<>();
        for (String c : coins) {
            Sym s = syms.get(c);
            StringJoiner chart = new StringJoiner(",");
            double min = Double.MAX_VALUE, max = 0;
            for (int d = 30; d >= 0; d--) {
                double v = price(c, cur, d);
                chart.add(n(v));
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            m.put(c, o("coin", q(c), "coin_name", q(s.name), "image", "" + s.image,
                    "order_number", q(String.format(Locale.ROOT, "%03d", coins.indexOf(c) + 1)),
                    "price_cur", n(price(c, cur, 0)), "price_btc", n(price(c, "BTC", 0)),
                    "change_1d", n(change(c, cur, 1)), "change_7d", n(change(c, cur, 7)), "change_30d", n(change(c, cur, 30)),
                    "url", q(s.link), "chart", q(chart + "&chs=120x30&chds=" + n(min) + "," + n(max)), "volume_btc", n(s.volume)));
        }
        return o("response_code", q("200"), "app_version", config.get("app_version"), "coins", map(m));
    }

    /** android_coins_history.php: currency, coin; the whole daily history in the currency and in BTC. */
    private String coinHistory(Map<String, String> p) {
        String cur = p.getOrDefault("currency", ""), c = p.getOrDefault("coin", "");
        if (cur.isEmpty()) cur = "USD";
        if (!known(cur) || !syms.containsKey(c)) return o("response_code", q("404"));
        Sym s = syms.get(c);
        StringJoiner hc = new StringJoiner(",", "{", "}"), hb = new StringJoiner(",", "{", "}");
        for (int d = maxDays; d >= 0; d--) {
            hc.add(q(String.valueOf(day(d))) + ":" + n(price(c, cur, d)));
            hb.add(q(String.valueOf(day(d))) + ":" + n(price(c, "BTC", d)));
        }
        return o("response_code", q("200"), "coin", q(c), "coin_name", q(s.name), "image", "" + s.image,
                "change_1d", n(change(c, cur, 1)), "change_7d", n(change(c, cur, 7)), "change_30d", n(change(c, cur, 30)),
                "price_cur", n(price(c, cur, 0)), "price_btc", n(price(c, "BTC", 0)), "volume_btc", n(s.volume),
                "url", q(s.link), "coins_history_cur", hc.toString(), "coins_history_btc", hb.toString());
    }

    /** Alerts sync: api_key, alerts (JSON array), cttk, cttkold; the alerts whose condition holds now. */
    private String alerts(Map<String, String> p) {
        String acct = sessions.get(p.getOrDefault("api_key", ""));
        if (acct == null) return null;
        String list = p.getOrDefault("alerts", "[]");
        alertsKept.put(acct, list + " " + p.getOrDefault("cttk", ""));
        StringJoiner out = new StringJoiner(",", "[", "]");
        Pattern pair = Pattern.compile("\"(\\w+)\":\"((?:[^\"\\\\]|\\\\.)*)\"");
        for (String obj : list.split("}")) {
            Map<String, String> a = new HashMap<>();
            Matcher m = pair.matcher(obj);
            while (m.find()) a.put(m.group(1), m.group(2));
            String c = a.get("coin"), cur = a.get("currency");
            if (c == null || !syms.containsKey(c) || !known(cur)) continue;
            double now = price(c, cur, 0), target = Double.parseDouble(a.get("price"));
            if ("true".equals(a.get("greater_than")) ? now >= target : now <= target) {
                out.add(o("sent_alerts", o("coin", q(c), "price", q(a.get("price")), "greater", q(a.get("greater_than")),
                        "cur", q(cur), "acct", q(a.getOrDefault("acct", "")))));
            }
        }
        return out.toString();
    }

    /** /data/price: fsym, tsyms (comma-separated) -> {"TSYM":rate}. */
    private String price(Map<String, String> p) {
        String f = p.getOrDefault("fsym", "").toUpperCase(Locale.ROOT);
        Map<String, String> m = new LinkedHashMap<>();
        for (String t : p.getOrDefault("tsyms", "").split(",")) {
            if (known(f) && known(t.toUpperCase(Locale.ROOT))) m.put(t, n(price(f, t.toUpperCase(Locale.ROOT), 0)));
        }
        if (m.isEmpty()) return o("Response", q("Error"), "Message", q("There is no data for the symbol " + f + " or " + p.get("tsyms")));
        return map(m);
    }

    // ---------------------------------------------------------------------------------------------
    // Data

    private String firstAcct(String user) {
        for (Map.Entry<String, String[]> e : accts.entrySet()) if (e.getValue()[0].equals(user)) return e.getKey();
        return null;
    }

    private String newSession(String acct) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String s = hex(b);
        sessions.put(md5(s), acct);
        return s;
    }

    /** Per symbol of the account: amount, average cost of what came in, gain of trade sales. */
    private List<Pos> positions(String acct) {
        Map<String, double[]> m = new TreeMap<>(); // amount in, cost in, amount, amount sold, proceeds
        for (String[] h : holds) {
            if (!h[0].equals(acct)) continue;
            double amount = Double.parseDouble(h[2]), cost = Double.parseDouble(h[3]);
            double[] a = m.computeIfAbsent(h[1], k -> new double[5]);
            a[2] += amount;
            if (amount > 0) {
                a[0] += amount;
                a[1] += cost;
            } else if ("trade".equals(h[6])) {
                a[3] -= amount;
                a[4] += cost;
            }
        }
        List<Pos> ps = new ArrayList<>();
        m.forEach((c, a) -> {
            double avg = a[0] > 0 ? a[1] / a[0] : 0;
            ps.add(new Pos(c, round8(a[2]), avg, a[4] - avg * a[3]));
        });
        return ps;
    }

    private boolean known(String cur) {
        return "USD".equals(cur) || syms.containsKey(cur);
    }

    /** USD price of a symbol the given number of days before today. */
    private double usd(String c, int day) {
        if ("USD".equals(c)) return 1;
        double[] d = syms.get(c).days, u = syms.get(c).usd;
        if (day >= d[0]) return u[0];
        for (int i = 1; i < d.length; i++) {
            if (day >= d[i]) return u[i] + (u[i - 1] - u[i]) * (day - d[i]) / (d[i - 1] - d[i]);
        }
        return u[u.length - 1];
    }

    private double price(String c, String cur, int day) {
        return usd(c, day) / usd(cur, day);
    }

    private double change(String c, String cur, int days) {
        return (price(c, cur, 0) / price(c, cur, days) - 1) * 100;
    }

    /** Unix seconds of midnight UTC, the given number of days before today. */
    private static long day(int d) {
        return (LocalDate.now(ZoneOffset.UTC).toEpochDay() - d) * 86400L;
    }

    // ---------------------------------------------------------------------------------------------
    // Text

    private static double round8(double v) {
        return Math.round(v * 1e8) / 1e8;
    }

    private static String n(double v) {
        return BigDecimal.valueOf(v).setScale(8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static String fixed(double v, int decimals) {
        return String.format(Locale.ROOT, "%." + decimals + "f", v + 0.0);
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** A JSON object from keys and values that are already JSON text, in the given order. */
    private static String o(String... kv) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        for (int i = 0; i < kv.length; i += 2) j.add(q(kv[i]) + ":" + kv[i + 1]);
        return j.toString();
    }

    private static String map(Map<String, String> m) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        m.forEach((k, v) -> j.add(q(k) + ":" + v));
        return j.toString();
    }

    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }
}
