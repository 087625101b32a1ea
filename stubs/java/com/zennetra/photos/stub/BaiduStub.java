package com.zennetra.photos.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * A stand-in of the Baidu API for runs and tests: the part of openapi.baidu.com and pan.baidu.com
 * that the app calls, answered from real state kept here.
 *
 * <p>It is an HTTPS CONNECT tunnel proxy on 127.0.0.1, port {@code https.proxyPort}, serving
 * HTTP/1.1 with the key of the store named by {@code javax.net.ssl.trustStore} (alias "stub",
 * password {@code javax.net.ssl.trustStorePassword} or "changeit"). Pointing a JVM at it takes
 * {@code -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT -Djavax.net.ssl.trustStore=STORE
 * -Djavax.net.ssl.trustStoreType=PKCS12 -Djavax.net.ssl.trustStorePassword=changeit}. The
 * accounts and their photos come from {@code stubs/accounts.json} (or {@code -Dbaidu.stub.data}).
 *
 * <p>API for tests and runs:
 * <ul>
 * <li>{@link #start()}: starts once per JVM (later calls do nothing), so every test class may
 * call it; under Robolectric call it inside the test (e.g. in {@code @Before}).
 * {@link #main(String[])} starts it and keeps the JVM running.</li>
 * <li>{@link #authorize(String)}: plays the browser for an OAuth authorize URL: fetches it through
 * the proxy and returns the redirect (redirect_uri#access_token=..&expires_in=..&scope=..).</li>
 * <li>{@link #signInNext(String)}: which account (uid) the authorize page signs in next; it
 * starts at the first account of the data file, and each sign-in moves it to the account after
 * the one signed in (back to the first after the last).</li>
 * <li>{@link #expireToken(String)}, {@link #dropBinding(String)}: state changes for error paths;
 * {@link #registeredDevices()} counts the register calls that were answered with an id.</li>
 * </ul>
 *
 * <p>Endpoints and replies:
 * <ul>
 * <li>GET openapi /oauth/2.0/authorize (response_type=token, client_id, redirect_uri, scope):
 * 302 to redirect_uri with a fresh token, valid for 30 days, of the next account in turn.</li>
 * <li>GET openapi /rest/2.0/passport/users/getLoggedInUser?access_token: {uid, uname, portrait};
 * a bad or expired token gets HTTP 400 {error_code, error_msg}.</li>
 * <li>pan /rest/2.0/xpan/device, query method=register|bind|unbind, access_token, device_id;
 * register and bind POST JSON with device_type (bind must repeat the registered one):
 * {errno, errmsg} plus device_id for register.</li>
 * <li>GET pan /rest/2.0/xpan/multimedia?method=itemlist&start&limit&access_token&device_id: the
 * device must be bound to the token's account: {errno, errmsg, list: [{fs_id, server_filename,
 * category, thumbs: {url1}}]}, url1 carrying size= and dp-logid= query parameters.</li>
 * </ul>
 * Pan errors: errno -6 bad or expired token, 42001 unknown device, 42002 device not bound to the
 * account, 42003 device_type differs from the registered one, 2 bad parameter.
 */
public final class BaiduStub {
    private static final long TOKEN_SECONDS = 30L * 24 * 3600;

    private static MockWebServer server;
    private static OkHttpClient browser;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    /** token -> holder */
    private static final Map<String, Token> tokens = new HashMap<>();
    /** device id -> device_type given at registration */
    private static final Map<String, String> devices = new HashMap<>();
    /** device id -> uids of the accounts it is bound to */
    private static final Map<String, Set<String>> bindings = new HashMap<>();
    private static String nextUid;
    private static int serial;

    private BaiduStub() {
    }

    static final class Account {
        String uid;
        String uname;
        String portrait;
        Photos photos;
    }

    static final class Photos {
        String prefix;
        int count;
    }

    static final class Token {
        final String uid;
        long expiresAt;

        Token(String uid, long expiresAt) {
            this.uid = uid;
            this.expiresAt = expiresAt;
        }
    }

    public static synchronized int start() throws Exception {
        if (server != null) {
            return server.getPort();
        }
        try (Reader reader = new FileReader(System.getProperty("baidu.stub.data", "stubs/accounts.json"))) {
            List<Account> list = GSON.fromJson(reader, new TypeToken<List<Account>>() { }.getType());
            for (Account account : list) {
                accounts.put(account.uid, account);
            }
        }
        nextUid = accounts.keySet().iterator().next();

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        // An engine made now keeps the JDK's TLS working after Robolectric puts Conscrypt first.
        sslContext.createSSLEngine();

        MockWebServer s = new MockWebServer();
        s.useHttps(sslContext.getSocketFactory(), true);
        s.setProtocolNegotiationEnabled(false);
        s.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("CONNECT".equals(request.getMethod())) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
                }
                return answer(request);
            }

            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        s.start(Integer.getInteger("https.proxyPort"));
        server = s;
        return s.getPort();
    }

    /** Fetches an authorize URL through the proxy, as the dialog's browser would; returns the redirect. */
    public static String authorize(String url) throws IOException {
        synchronized (BaiduStub.class) {
            if (browser == null) {
                browser = new OkHttpClient.Builder().followRedirects(false).build();
            }
        }
        try (Response response = browser.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.header("Location");
        }
    }

    public static synchronized void signInNext(String uid) {
        nextUid = uid;
    }

    public static synchronized void expireToken(String token) {
        tokens.get(token).expiresAt = System.currentTimeMillis() - 1;
    }

    /** Unbinds every device from the account. */
    public static synchronized void dropBinding(String uid) {
        for (Set<String> uids : bindings.values()) {
            uids.remove(uid);
        }
    }

    public static synchronized int registeredDevices() {
        return devices.size();
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Baidu API stand-in on port " + start());
        Thread.currentThread().join();
    }

    private static synchronized MockResponse answer(RecordedRequest request) {
        String host = request.getHeader("Host").replaceFirst(":\\d+$", "");
        HttpUrl url = HttpUrl.parse("https://" + host + request.getPath());
        String route = host + url.encodedPath();
        String method = url.queryParameter("method");
        if ("openapi.baidu.com/oauth/2.0/authorize".equals(route)) {
            return authorizePage(url);
        } else if ("openapi.baidu.com/rest/2.0/passport/users/getLoggedInUser".equals(route)) {
            Token token = tokens.get(url.queryParameter("access_token"));
            if (token == null || token.expiresAt < System.currentTimeMillis()) {
                JsonObject error = new JsonObject();
                error.addProperty("error_code", token == null ? 110 : 111);
                error.addProperty("error_msg", token == null ? "Access token invalid or no longer valid"
                        : "Access token expired");
                return json(400, error);
            }
            Account account = accounts.get(token.uid);
            JsonObject user = new JsonObject();
            user.addProperty("uid", account.uid);
            user.addProperty("uname", account.uname);
            user.addProperty("portrait", account.portrait);
            return json(200, user);
        } else if ("pan.baidu.com/rest/2.0/xpan/device".equals(route) && "register".equals(method)) {
            String type = deviceType(request);
            if (type == null) {
                return panError(2, "device_type missing");
            }
            String deviceId = "stubdev" + (++serial);
            devices.put(deviceId, type);
            bindings.put(deviceId, new HashSet<String>());
            JsonObject reply = panReply(0, "succ");
            reply.addProperty("device_id", deviceId);
            return json(200, reply);
        } else if ("pan.baidu.com/rest/2.0/xpan/device".equals(route)
                && ("bind".equals(method) || "unbind".equals(method))) {
            String uid = tokenAccount(url);
            String deviceId = url.queryParameter("device_id");
            if (uid == null) {
                return panError(-6, "access token invalid or expired");
            } else if (!devices.containsKey(deviceId)) {
                return panError(42001, "device not registered");
            } else if ("bind".equals(method)) {
                if (!devices.get(deviceId).equals(deviceType(request))) {
                    return panError(42003, "device_type differs from registration");
                }
                bindings.get(deviceId).add(uid);
            } else if (!bindings.get(deviceId).remove(uid)) {
                return panError(42002, "device not bound to this account");
            }
            return json(200, panReply(0, "succ"));
        } else if ("pan.baidu.com/rest/2.0/xpan/multimedia".equals(route) && "itemlist".equals(method)) {
            return itemList(url);
        }
        return json(404, panReply(2, "no such api: " + route + " method=" + method));
    }

    private static MockResponse authorizePage(HttpUrl url) {
        String redirect = url.queryParameter("redirect_uri");
        if (!"token".equals(url.queryParameter("response_type")) || redirect == null
                || url.queryParameter("client_id") == null) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "invalid_request");
            error.addProperty("error_description", "response_type=token, client_id and redirect_uri are required");
            return json(400, error);
        }
        String token = "stubtoken" + (++serial) + "." + nextUid;
        tokens.put(token, new Token(nextUid, System.currentTimeMillis() + TOKEN_SECONDS * 1000));
        List<String> uids = new ArrayList<>(accounts.keySet());
        nextUid = uids.get((uids.indexOf(nextUid) + 1) % uids.size());
        String scope = url.queryParameter("scope");
        return new MockResponse().setResponseCode(302).setHeader("Location", redirect + "#access_token=" + token
                + "&expires_in=" + TOKEN_SECONDS + (scope == null ? "" : "&scope=" + scope.replace(' ', '+')));
    }

    private static MockResponse itemList(HttpUrl url) {
        String uid = tokenAccount(url);
        Set<String> bound = bindings.get(url.queryParameter("device_id"));
        if (uid == null) {
            return panError(-6, "access token invalid or expired");
        } else if (bound == null || !bound.contains(uid)) {
            return panError(42002, "device not bound to this account");
        }
        int start;
        int limit;
        try {
            start = Integer.parseInt(url.queryParameter("start"));
            limit = Integer.parseInt(url.queryParameter("limit"));
        } catch (NumberFormatException e) {
            return panError(2, "start and limit must be numbers");
        }
        Photos photos = accounts.get(uid).photos;
        long logId = ++serial;
        JsonArray list = new JsonArray();
        for (int i = Math.max(start, 0); i < Math.min(photos.count, start + limit); i++) {
            long fsId = Long.parseLong(uid) * 100000 + i + 1;
            JsonObject thumbs = new JsonObject();
            thumbs.addProperty("url1", "https://thumbnail0.baidupcs.com/thumbnail/" + fsId + "?fid=" + fsId
                    + "&size=c140_u90&quality=100&dp-logid=" + logId);
            JsonObject item = new JsonObject();
            item.addProperty("fs_id", fsId);
            item.addProperty("server_filename", photos.prefix + String.format("%04d.jpg", i + 1));
            item.addProperty("category", 3);
            item.add("thumbs", thumbs);
            list.add(item);
        }
        JsonObject reply = panReply(0, "succ");
        reply.add("list", list);
        return json(200, reply);
    }

    /** The uid behind the request's access_token, or null when it is unknown or expired. */
    private static String tokenAccount(HttpUrl url) {
        Token token = tokens.get(url.queryParameter("access_token"));
        return token == null || token.expiresAt < System.currentTimeMillis() ? null : token.uid;
    }

    private static String deviceType(RecordedRequest request) {
        try {
            JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
            return body.has("device_type") ? body.get("device_type").getAsString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject panReply(int errno, String errmsg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errno", errno);
        reply.addProperty("errmsg", errmsg);
        return reply;
    }

    private static MockResponse panError(int errno, String errmsg) {
        return json(200, panReply(errno, errmsg));
    }

    private static MockResponse json(int code, JsonObject body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(GSON.toJson(body));
    }
}
