/*
 * Drives HttpTask end to end against a local MockWebServer. Each case builds a Req around a
 * BaseResult and hands it to TaskDispatcher through run. It then spins the paused main looper
 * until the Outcome callback fires. Outcome records which of the three callbacks ran and whether
 * it ran on the main thread, so every case also checks main-thread delivery. The server's response
 * queue and request count carry across the steps of one test, so steps must enqueue and assert in
 * this order.
 */
package com.sky.clientcommon;

import android.content.Context;
import android.os.Looper;
import android.support.v4.util.ArrayMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
    /**
     * One server per test instance, shut down in tearDown; each enqueued response goes to the next
     * request that arrives.
     */
    private final MockWebServer server = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    static class Outcome implements HttpCallback {
        /**
         * Written last in done, so once MainLooper sees it non-null, the earlier writes to onMain
         * and result are visible to the test thread.
         */
        volatile String kind;
        boolean onMain;
        BaseResult result;

        public void onRequestSuccess(int id, BaseResult r) { done("success", r); }
        public void onRequestFail(int id, BaseResult r) { done("fail", r); }
        public void onRequestCancel(int id) { done("cancel", null); }

        private void done(String k, BaseResult r) {
            onMain = Looper.myLooper() == Looper.getMainLooper();
            result = r;
            kind = k;
        }
    }

    /** Succeeds only on the body "ok". */
    static class OkResult extends BaseResult {
        OkResult(Context context) { super(context); }

        protected boolean parseResponse(InputStream is) throws Exception {
            return "ok".equals(CommonUtils.readStream(is, false));
        }
    }

    static class Req extends BaseRequest {
        final String url;
        /**
         * One attempt by default; the retry case raises it to three.
         */
        int retries = 1;
        /**
         * Live maps returned by the getters, so a test can fill them after construction and the
         * request reads them when it is sent.
         */
        final ArrayMap<String, String> common = new ArrayMap<>();
        final ArrayMap<String, String> segments = new ArrayMap<>();
        final ArrayMap<String, String> headers = new ArrayMap<>();

        Req(Context c, BaseResult r, String url) { super(c, r); this.url = url; }

        protected ArrayMap<String, String> getHeaders() { return headers; }
        protected RequestType getMethod() { return RequestType.GET; }
        protected ArrayMap<String, String> appendUrlSegment() { return segments; }
        protected ArrayMap<String, String> getCommonUrlSegments() { return common; }
        protected String getUrl() { return url; }
        protected int getRetryTimes() { return retries; }
    }

    private Req req(BaseResult result) {
        return new Req(context, result, server.url("/api").toString());
    }

    private Outcome run(Req req, boolean cancel) throws Exception {
        final Outcome outcome = new Outcome();
        int id = RequestIdGenFactory.gen();
        TaskDispatcher.getInstance().dispatch(new HttpTask(context, req, outcome, id));
        // Cancelled right after dispatch, before the delayed response can arrive, so the cancel
        // callback is the one reported.
        if (cancel) TaskDispatcher.getInstance().cancel(id);
        MainLooper.idleUntil(() -> outcome.kind != null);
        assertTrue("callback on the main thread", outcome.onMain);
        return outcome;
    }

    @Test
    public void requestReachesMainThreadAsSuccessFailureOrCancel() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        SimpleResult simple = new SimpleResult(context);
        Req r = req(simple);
        // Leading and trailing spaces are expected to be trimmed and the inner one sent as '+',
        // giving /api?q=a+b.
        r.segments.put("q", " a b ");
        assertEquals("success", run(r, false).kind);
        assertEquals("hello", simple.getRespondText());
        assertEquals("/api?q=a+b", server.takeRequest().getPath());

        server.enqueue(new MockResponse().setResponseCode(500).setBody("boom"));
        Outcome failed = run(req(new SimpleResult(context)), false);
        assertEquals("fail", failed.kind);
        // A 500 fails the request, and the result keeps both the HTTP status and the body text.
        assertEquals(500, failed.result.getServerCode());
        assertEquals("boom", failed.result.getMessage());

        // Headers held back 300 ms, so the cancel issued in run lands while the call is still
        // waiting.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(300, MILLISECONDS));
        assertEquals("cancel", run(req(new SimpleResult(context)), true).kind);
    }

    @Test
    public void parseRuleRetriesAndKeyConflict() throws Exception {
        // 400 bodies are parsed like 200 ones; a body the result rejects fails the request
        server.enqueue(new MockResponse().setResponseCode(400).setBody("ok"));
        assertEquals("success", run(req(new OkResult(context)), false).kind);
        server.enqueue(new MockResponse().setBody("bad"));
        assertEquals("fail", run(req(new OkResult(context)), false).kind);

        // three attempts, the last one succeeds
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setBody("ok"));
        Req retried = req(new OkResult(context));
        retried.retries = 3;
        assertEquals("success", run(retried, false).kind);
        // The two requests from the parse checks plus three attempts here make five.
        assertEquals(5, server.getRequestCount());

        // a user segment repeating a common key fails before any call
        Req conflict = req(new OkResult(context));
        conflict.common.put("k", "1");
        conflict.segments.put("k", "2");
        assertEquals("fail", run(conflict, false).kind);
        // The count is unchanged because the key clash is caught before anything is sent.
        assertEquals(5, server.getRequestCount());
    }

    @Test
    public void sameRequestSendsAgainWithHeaderValuesVerbatim() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        server.enqueue(new MockResponse().setBody("ok"));
        Req r = req(new OkResult(context));
        r.segments.put("q", "a b");
        r.headers.put("Authorization", "Bearer a+b/c=");
        // The same Req is sent twice, and both recorded paths must match, so sending does not add
        // the segment a second time.
        assertEquals("success", run(r, false).kind);
        assertEquals("success", run(r, false).kind);
        for (int i = 0; i < 2; i++) {
            RecordedRequest sent = server.takeRequest();
            assertEquals("/api?q=a+b", sent.getPath());
            // The header value is expected byte for byte, with '+', '/' and '=' left as written,
            // unlike the query value whose space became '+'.
            assertEquals("Bearer a+b/c=", sent.getHeader("Authorization"));
        }
    }
}
