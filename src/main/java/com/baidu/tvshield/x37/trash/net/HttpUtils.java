/*
 * Builds request URLs and hands them to HttpRequester for a POST or a file download. Every request
 * passes through buildUrl, which either appends the caller's raw query or, when
 * RequestConfig.signed is set (the default), adds auth_ver, appkey, a millisecond nonce and the
 * common parameters, then an MD5 signature over the sorted parameters. The text helper and the
 * shorter download overload both supply a fresh RequestConfig, so they always sign with the
 * EnvConfig key and secret.
 */
package com.baidu.tvshield.x37.trash.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;

public class HttpUtils {

    private static final boolean DEBUG = EnvConfig.debug;

    /**
     * Returns whatever HttpRequester.post returns for the built URL; in debug builds data must be
     * non-null because its length is logged before posting.
     */
    public static String sendRequest(Context context, final String url, final byte[] data, 
            final RequestConfig config) throws IOException {
        HttpRequester httpRequester = HttpRequester.create();
        final String finalUrl = buildUrl(context, url, config);
        if (DEBUG) {
            Logger.logDebug("HttpUtils", "request: " + finalUrl + ", content size: " + data.length 
                    + ", content: " + data);
        }        
        return httpRequester.post(context, finalUrl, data, config);
    }

    /**
     * Encodes the text as UTF-8 whatever RequestConfig.charset says and posts it with default
     * options, so the URL is signed; a null data string throws NullPointerException.
     */
    public static String sendTextRequest(Context context, final String url, final String data) 
            throws IOException {
        RequestConfig defaultConfig = new RequestConfig();
        return sendRequest(context, url, data.getBytes("UTF-8"), defaultConfig);
    }

    /**
     * Builds the URL the same way as sendRequest and passes the output file, listener and cancel
     * signal unchanged to HttpRequester.download.
     */
    public static void downloadFile(Context context, final String url, final File output,
            final RequestConfig config, ProgressListener listener, CancelSignal cancelSignal)
            throws IOException {
        HttpRequester httpRequester = HttpRequester.create();
        final String finalUrl = buildUrl(context, url, config);
        httpRequester.download(context, finalUrl, output, config, listener, cancelSignal);
    }

    public static void downloadFile(Context context, final String url, final File output,
        ProgressListener listener, CancelSignal cancelSignal) throws IOException {
        downloadFile(context, url, output, new RequestConfig(), listener, cancelSignal);
    }

    /**
     * Flag read through isCancelled; a new instance reports false.
     */
    public static class CancelSignal {
        private boolean cancelled;

        public CancelSignal() {
            cancelled = false;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    public static interface ProgressListener {
        public void onStart();

        public void onProgress(int percentage);

        public void onFinish();
    }

    /**
     * Carries the HTTP status code in the message, so status 404 gives "Http status
     * exception-404".
     */
    public static class HttpStatusException extends IOException {
        private int statusCode;

        public HttpStatusException(int statusCode) {
            super("Http status exception-" + statusCode);
            this.statusCode = statusCode;
        }
    }

    public static String buildSignedUrl(Context context, final String url, final String query, 
            final String appKey, final String appSecret) throws IOException {
        final long now = System.currentTimeMillis();
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url);
        if (!url.contains("?")) {
            urlBuilder.append('?');
        } else if (!url.endsWith("?")) {
            urlBuilder.append("&");
        }
        urlBuilder.append("auth_ver=2");
        urlBuilder.append("&appkey=");
        urlBuilder.append(appKey != null ? appKey : "");
        urlBuilder.append("&nonce=");
        urlBuilder.append(now);
        urlBuilder.append("&");
        urlBuilder.append(AppInfo.getCommonParams(context));
        if (!TextUtils.isEmpty(query)) {
            urlBuilder.append("&");
            urlBuilder.append(query);
        }
        // The signature covers everything built so far, including parameters already present in
        // url, but not the s parameter appended next.
        final String queryForSign = urlBuilder.toString();
        final String sign = signParams(queryForSign, appSecret != null ? appSecret : "");
        urlBuilder.append("&s=").append(sign);
        return urlBuilder.toString();
    }

    /**
     * A null or empty query returns url unchanged; otherwise it uses the same separator rule as
     * buildSignedUrl.
     */
    private static String appendQuery(final String url, final String query) throws IOException {
        if (TextUtils.isEmpty(query)) {
            return url;
        }
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url);
        if (!url.contains("?")) {
            urlBuilder.append('?');
        } else if (!url.endsWith("?")) {
            urlBuilder.append("&");
        }
        urlBuilder.append(query);
        return urlBuilder.toString();
    }

    /**
     * config must be non-null; when unsigned, query is the only part of config that affects the
     * URL.
     */
    private static String buildUrl(Context context, final String url, final RequestConfig config) 
            throws IOException {
        if (config.signed) {
            return buildSignedUrl(context, url, config.query, config.appKey, config.appSecret);
        } else {
            return appendQuery(url, config.query);
        }
    }

    // Signature input: query parameters sorted by name, each name followed by its value
    // ("-" for an empty value), then the secret.
    private static String signParams(final String url, final String secret) throws IOException {
        List<Pair<String, String>> queryPairs = null;
        // The whole URL is parsed as a URI so UrlQueryParser can split its query into name/value
        // pairs using UTF-8; a syntax error becomes an IOException.
        try {
            URI uri = new URI(url);
            queryPairs = UrlQueryParser.parse(uri, "UTF-8");
        } catch (URISyntaxException e) {
            if (DEBUG) {
                Logger.logWarnWithException("HttpUtils", "failed to parse url: " + url, e);
            }
            throw new IOException("failed to parse url: " + url);
        }
        // TreeMap.put overwrites, so a repeated name keeps only the value of its later pair; for
        // pairs b= and a=1 with secret S the hashed string is "a1b-S".
        TreeMap<String, String> sortedMap = new TreeMap<String, String>();
        for (Pair<String, String> pair : queryPairs) {
            sortedMap.put(pair.first, pair.second);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> mapEntry : sortedMap.entrySet()) {
            sb.append(mapEntry.getKey());
            sb.append(TextUtils.isEmpty(mapEntry.getValue()) ? "-" : mapEntry.getValue());
        }
        sb.append(secret);
        return HexDigest.md5Utf8(sb.toString());
    }

    /**
     * Mutable per-request options with public fields. The defaults are a 20 s connect timeout, no
     * read timeout, UTF-8, a plain body and signing with the EnvConfig key and secret.
     */
    public static class RequestConfig {
        public HashMap<String, String> headers;
        public HashMap<String, List<String>> multiHeaders;
        public List<String> cookies;
        public int timeoutMillis = 20000;
        public String charset = "UTF-8";
        public int readTimeoutMillis;
        public boolean gzipBody = false;
        public boolean keepAlive = false;
        public SSLContext sslContext;

        /**
         * When true, query travels inside the signed string with appKey and appSecret; when false,
         * query is appended as given and the key and secret are unused.
         */
        public boolean signed = true;
        public String appKey = EnvConfig.appKey;
        public String appSecret = EnvConfig.appSecret;
        public String query;

        public int sizeLimit = -1;
        public int statusCode;

    }
}
