/*
 * Base for HTTP requests run synchronously through a shared OkHttp client: subclasses supply the
 * url, method, headers, query segments and optional POST body, and a BaseResult receives the
 * outcome. send() rebuilds the header and query maps, common entries first and then the subclass's
 * own, and calls http() up to getRetryTimes() times until one attempt succeeds or the request is
 * cancelled. http() builds the url and request, executes it, records the server code and hands the
 * body to the result for parsing. cancel() clears the result's parse-needed flag, which isAlive()
 * reads to stop retries and to drop a late response.
 */
package com.sky.clientcommon;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class BaseRequest {
	public enum RequestType {
		GET,
		POST
	}

	/**
	 * Url with query segments of the last call that returned; an attempt whose execute() throws
	 * leaves the previous value, and it stays null before any call returns.
	 */
	private String finalUrl;
	/** 请求参数（url param） */
	protected ArrayMap<String, String> reqUrlSegments = new ArrayMap<String, String>();
	/** 请求头（http header） */
	protected ArrayMap<String, String> reqHeaders = new ArrayMap<String, String>();
	/** 后台接口返回结果 */
	protected BaseResult result;
    protected Context context;
	protected final String TAG = getClass().getSimpleName();

	/**
	 * @param result receives the parsed response; must not be null.
	 */
	public BaseRequest(Context context, BaseResult result) {
        // Keeps the application context rather than the given one; a null context throws here,
        // before the result is checked.
        this.context = context.getApplicationContext();
		if (result == null) {
			throw new NullPointerException("BaseResult must not be null !!!");
		}
		this.result = result;
	}

	public String getFinalUrl() {
		return finalUrl;
	}

	/**
	 * Alive while the result still wants parsing; once cancel() turns this false, send() stops
	 * retrying and http() drops a response it already received.
	 */
	public boolean isAlive() {
		return this.result.isParseNeeded();
	}

    public BaseResult getResult() {
        return this.result;
    }

	/**
	 * this request were canceled. Not care result
	 */
	public void cancel() {
		this.result.setParseNeeded(false);
	}

	/**
	 * Direct request to server.
	 */
	public boolean directSend() {
		return this.send();
	}

	/**
	 * Send request.
	 */
	public boolean send() {
		boolean ret = false;

		// Checked before the maps are filled, so an invalid url returns false without touching the
		// result.
		if (!InternalUtils.isValidHttpUrl(this.getUrl())) {
			Log.w(TAG, "send http request failed. invalid http url: " + getUrl());
			return false;
		}

		try {
			// Filled anew on each send(), so sending this request again meets none of its own keys.
			this.reqHeaders.clear();
			this.reqUrlSegments.clear();
			// Headers are filled before segments; a failure in either, such as a duplicate key,
			// ends send() with false and no network call.
			if (!this.fillRequestHeaders(this.reqHeaders)) {
				return false;
			}

			if (!this.fillRequestUrlSegments(this.reqUrlSegments)) {
				return false;
			}

			// Attempts stop at the first success, on cancellation, or after getRetryTimes() tries;
			// a count of zero or less sends nothing and returns false. E.g. with 3 and two
			// failures, http() runs three times.
			for (int i = 0; !ret && isAlive() && i < this.getRetryTimes(); i++) {
				if (i > 0) {
					Log.w(TAG, "send http request failed. try again. times: " + i + ", url: " + getUrl() + ", finalUrl: " + this.finalUrl);
				}
				ret = http();
			}

			if (ret) {
				// doExtraJob() runs once, only after a successful attempt, and its outcome becomes
				// send()'s return value.
				ret = this.result.doExtraJob();
				if(!ret) {
					Log.e(TAG, "doExtraJob failed. status code: " + this.result.getStatusCode() + ", message: " + this.result.getMessage());
				}
			}
		} catch (Exception e) {
            // Any exception here, including one from subclass callbacks or doExtraJob(), ends as
            // server code 0 and a false return.
            MLog.e(TAG, "send. exception: " + e.getClass().getName() + ", message: " + e.getMessage());
			e.printStackTrace();
			this.result.setServerCode(0);
			ret = false;
		}

		return ret;
	}

	protected abstract ArrayMap<String, String> getHeaders();

	protected abstract RequestType getMethod();

	protected abstract ArrayMap<String, String> appendUrlSegment();

	protected abstract String getUrl();

	/**
	 * you can override this.
	 */
	protected RequestBody getPostBody() {
		return null;
	}

	/**
	 * you can override this.
	 */
	protected ArrayMap<String, String> getCommonHeaders() {
		return new ArrayMap<String, String>();
	}

	/**
	 * you can override this.
	 */
	protected ArrayMap<String, String> getCommonUrlSegments() {
		return new ArrayMap<String, String>();
	}

	/**
	 * Total number of http() attempts, the first one included; override to change.
	 */
	protected int getRetryTimes() {
		return InternalUtils.DEF_HTTP_RETRY_TIMES;
	}

	private boolean http() {
        // The url is parsed again on each attempt, and the segments, already encoded by joinMap(),
        // are added with addEncodedQueryParameter so they are not encoded twice.
        HttpUrl httpUrl = HttpUrl.parse(getUrl()).newBuilder().build();
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();

        Iterator<Map.Entry<String, String>> iterator = reqUrlSegments.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, String> entry = iterator.next();
            urlBuilder.addEncodedQueryParameter(entry.getKey(), entry.getValue());
        }
        httpUrl = urlBuilder.build();

		Log.i(TAG, "test:" + httpUrl.url().toString());
		Response response = null;
		Headers headers = Headers.of(reqHeaders);
		Request request = generateRequest(httpUrl, headers);
		// A POST without a body or an unmatched method yields null; this attempt fails and send()
		// may try again with the same outcome.
		if (request == null) {
			Log.w(TAG, "http request failed. url: " + getUrl() + ", httpUrl: " + httpUrl);
			return false;
		}

		try {
            OkHttpClient okHttpClient = TaskDispatcher.getInstance().httpClient();
			response = okHttpClient.newCall(request).execute();

            // Recorded only after execute() returns, so an IOException leaves the previous value
            // in place.
            finalUrl = httpUrl.toString();
			MLog.d(TAG,  "finalUrl: " + finalUrl + ", httpServerCode: " + response.code());
			result.setServerCode(response.code());

			// A cancel during the call still records the server code but skips parsing.
			if (!isAlive()) { // 已经无意义.
				MLog.d(TAG, "isAlive: false, url: " + getUrl());
				return false;
			}

			// Only 200 and 400 reach parseResponse(), so a 400 body is parsed like a success body;
			// any other code stores the raw body text, or "null" without a body, as the message.
			if (200 != result.getServerCode() && 400 != result.getServerCode()) {
				String bodyText = "null";
				if(response.body() != null){
					bodyText = response.body().string();
				}
				result.setMessage(bodyText);
				Log.w(TAG, "http request. url: " + getUrl() + ", server message: " + response.message() + ", body: " + bodyText);
				return false;
			}

			// The body stream is read here, before finally closes the response.
			if (result.parseResponse(response.body().byteStream())) {
				return true;
			} else {
				MLog.i(TAG, "parseResponse failed. url: " + getUrl() + ", status code: " + result.getStatusCode() + ", message: " + result.getMessage());
				return false;
			}
		} catch (IOException e){
			Log.w(TAG, "http request failed. exception: " + e.getClass().getName() + ", message: " + e.getMessage() + ", url: " + getUrl() + ", finalUrl: " + finalUrl);
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			Log.w(TAG, "http request failed. exception: " + e.getClass().getName() + ", message: " + e.getMessage() + ", url: " + getUrl() + ", finalUrl: " + finalUrl);
			e.printStackTrace();
			return false;
		} finally {
			// Runs on every return path, with response still null when execute() threw.
			CommonUtils.silentClose(response);
		}
	}

	private Request generateRequest(HttpUrl httpUrl, Headers headers) {
		Request request = null;
		Request.Builder reqBuilder = new Request.Builder().url(httpUrl).headers(headers);

		// GET builds a bodiless request, POST needs a non-null getPostBody(), and anything else, a
		// null method included, gives null.
		if (RequestType.GET == getMethod()) {
			request = reqBuilder.get().build();
		} else if (RequestType.POST == getMethod()) {
			RequestBody postBody = getPostBody();
			if (postBody == null) {
				Log.w(TAG, "generate request. post http. but post body is null, url: " + getUrl());
			} else {
				request = reqBuilder.post(postBody).build();
			}
		} else {
			Log.w(TAG, "generate request. no match http method: " + getMethod());
		}
		return request;
	}

    /** fails if getHeaders() repeats a key already given by getCommonHeaders() */
	private boolean fillRequestHeaders(ArrayMap<String, String> headers) {
		boolean ret = true;
		// 公有
		ret = joinMap(headers, getCommonHeaders(), "fillRequestHeaders common headers.", false);
		if (!ret) {
			return false;
		}

		// 私有
		ret = joinMap(headers, getHeaders(), "fillRequestHeaders user headers.", false);
		if (!ret) {
			return false;
		}

		return true;
	}

    /** fails if appendUrlSegment() repeats a key already given by getCommonUrlSegments() */
	private boolean fillRequestUrlSegments(ArrayMap<String, String> segments) {
		boolean ret = true;
		// 公有
		ret = joinMap(segments, getCommonUrlSegments(), "fillRequestUrlSegments common segments.", true);
		if (!ret) {
			return false;
		}

		// 私有
		ret = joinMap(segments, appendUrlSegment(), "fillRequestUrlSegments user segments.", true);
		if (!ret) {
			return false;
		}

		return true;
	}

	/**
	 * Trims each key and value, skips pairs judged invalid, URL-encodes them when urlEncode is set,
	 * and fails on a key already in destMap; a null source map counts as success.
	 */
	private boolean joinMap(ArrayMap<String, String> destMap, ArrayMap<String, String> sourceMap, String logIndicate, boolean urlEncode) {
		if (sourceMap == null) {
			Log.w(TAG, logIndicate + " url: " + getUrl() + ", sourceMap is null and return true.");
			return true;
		}

		try {
			Iterator<Map.Entry<String, String>> it = sourceMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();

				// trim() maps a null key or value to an empty string, so no null reaches
				// isStringInvalid().
				String key = trim("entry.getKey()", entry.getKey());
				String value = trim("entry.getValue()", entry.getValue());

				// An invalid pair is skipped rather than failed, so the rest of the map is still
				// copied.
				if (CommonUtils.isStringInvalid(key) || CommonUtils.isStringInvalid(value)) {
					Log.w(TAG, logIndicate + " url: " + getUrl() + ". user url parameter invalid parameter. key: " + key + ", value: " + value);
					continue;
				}

				// key 与 value 按 'UTF_8' 编码; headers stay as given
				String encodeKey = urlEncode ? URLEncoder.encode(key, "UTF-8") : key;
				String encodeValue = urlEncode ? URLEncoder.encode(value, "UTF-8") : value;

				// key区分大小写, compared as stored, so two keys that encode alike conflict
				if (destMap.containsKey(encodeKey)) {
					Log.e(TAG, logIndicate + " url: " + getUrl() + ", conflict key: " + key);
					return false;
				}

				MLog.d(TAG, logIndicate + "  , key: " + key + ", value: " + value + ", encodeKey: " + encodeKey + ", encodeValue: " + encodeValue);
				// Url parameters are stored encoded, e.g. "a b" becomes "a+b"; headers are stored as
				// given, since OkHttp sends them as they are.
				destMap.put(encodeKey, encodeValue);
			}
		} catch (UnsupportedEncodingException e) {
			Log.w(TAG, logIndicate + " url: " + getUrl() + ", UnsupportedEncodingException.");
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private boolean isZipStream(HttpURLConnection connection) {
		String value = connection.getHeaderField(InternalUtils.HEADER_CONTENT_ENCODING);
		if (value == null) {
			return false;
		}

		return value.contains(InternalUtils.STRING_GZIP) ? true : false;
	}

	/**
	 * Returns the trimmed text, or an empty string for null, logging only when text is null or
	 * trimming changed it; e.g. " id " gives "id" with a warning.
	 */
	private String trim(String tag, String text) {
		String newText = "";
		if (text == null) {
			Log.w(TAG, "trim() textName: " + tag + ", text: [" + text + "], newText[" + newText + "]");
		} else {
			newText = text.trim();
			if (!TextUtils.equals(newText, text)) {
				Log.w(TAG, "trim() textName: " + tag + ", text: [" + text + "], newText[" + newText + "]");
			}

		}
		return newText;
	}
}
