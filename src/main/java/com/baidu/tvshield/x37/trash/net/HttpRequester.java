/*
 * Performs blocking HTTP POST and file-download requests over HttpURLConnection, driven by one
 * HttpUtils.RequestConfig. Both entry points open the connection through openConnection, which
 * sets timeouts, Accept-Encoding, charset, custom headers, the method and an optional SSL socket
 * factory. post then writes the body, optionally gzipped, and download connects and checks for
 * status 200. After the response arrives, the listed headers are copied into config.multiHeaders,
 * and post records the status code in config, so the config is both input and output. Response
 * bodies are decoded as gzip or deflate by Content-Encoding, into a string for post or into a file
 * for download.
 */
package com.baidu.tvshield.x37.trash.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.baidu.tvshield.x37.trash.common.EnvConfig;
import com.baidu.tvshield.x37.trash.common.Logger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * http请求基础方法类
 */
@SuppressLint("NewApi")
class HttpRequester {

    private static final boolean DEBUG = EnvConfig.debug;

    /**
     * Private, so instances come only from create().
     */
    private HttpRequester() {
    }

    /**
     * 创建HttpRequester实例
     * @return HttpRequester
     */
    public static HttpRequester create() {
        return new HttpRequester();
    }

    /**
     * <p>发起post类型请求</p>
     * <p><strong>此方法运行在发起的线程内，请不要在UI线程中进行调用</strong></p>
     * @param context 上下文
     * @param urlString 请求地址url
     * @param postContent 请求的post数据
     * @param config 请求的一些配置信息
     * @return 响应内容
     * @throws java.io.IOException 请求失败，包含网络不可达和超时
     */
    public String post(Context context, String urlString,
                                byte[] postContent,
                                HttpUtils.RequestConfig config) throws IOException {
        /* 根据配置使用gzip压缩发送数据 */
        if (config.gzipBody) {
            // The body is gzipped whenever gzipBody is set. The Content-Encoding header
            // therefore goes into config.headers before openConnection copies them onto the
            // request. The map is created if absent, and it keeps the entry after this call.
            if (config.headers == null) {
                config.headers = new HashMap<String, String>();
            }
            config.headers.put("Content-Encoding", "gzip");
        }
        // true selects POST and enables output, which the getOutputStream call below requires.
        HttpURLConnection connection = openConnection(context, urlString, true, config);
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(connection.getOutputStream());
            // This must follow the same gzipBody test as the header above, or the body and its
            // declared encoding disagree.
            if (config.gzipBody) {
                out.write(GzipCompressor.gzip(postContent));
            } else {
                out.write(postContent);
            }
            out.flush();
            /* 填充响应头信息 */
            if (config.cookies != null && config.multiHeaders != null) {
                // Headers are copied only when both the name list and the target map are given;
                // getHeaderFields inside copyHeaders waits for the response, so they are available
                // before the status is read.
                copyHeaders(connection, config.cookies, config.multiHeaders);
            }
            // The status is stored before the body is read, so the caller still sees it when
            // readResponse throws. With keepAlive false an error status makes getInputStream
            // throw; with keepAlive true the error body is returned instead.
            config.statusCode = connection.getResponseCode();
            return readResponse(connection, config.keepAlive);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Any non-IO exception, including a runtime one from the connection, is wrapped so
            // callers handle only IOException; IOExceptions pass through unchanged.
            throw new IOException(e);
        } finally {
            IoUtils.closeQuietly(out);
            // Runs on every path, after the output stream is closed.
            connection.disconnect();
        }
    }

    /**
     * <p>发起下载文件类型的请求</p>
     * <p><strong>此方法运行在发起的线程内，请不要在UI线程中进行调用</strong></p>
     * @param context 上下文
     * @param urlString 请求地址url
     * @param outputFile 输出下载的文件对象
     * @param config 请求的一些配置信息
     * @param progressListener 进度监听器
     * @param cancelSignal 取消下载的信号提供类
     * @throws java.io.IOException 请求失败，包含网络不可达和超时
     */
    public void download(Context context, String urlString, File outputFile,
                                HttpUtils.RequestConfig config,
                                HttpUtils.ProgressListener progressListener,
                                HttpUtils.CancelSignal cancelSignal) throws IOException {
        // false selects GET with no request body.
        HttpURLConnection connection = openConnection(context, urlString, false, config);
        try {
            connection.connect();
            // A cancellation seen right after connecting reports onFinish without onStart and
            // returns normally, before the output file is created.
            if (cancelSignal != null && cancelSignal.isCancelled()) {
                if (progressListener != null) {
                    progressListener.onFinish();
                }
                return;
            }
            if (progressListener != null) {
                progressListener.onStart();
            }
            int statusCode = connection.getResponseCode();
            // Only exactly 200 is accepted; any other status, 204 or 206 included, raises
            // HttpStatusException carrying that code.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                throw new HttpUtils.HttpStatusException(statusCode);
            }
            /* 填充响应头信息 */
            if (config.cookies != null && config.multiHeaders != null) {
                copyHeaders(connection, config.cookies, config.multiHeaders);
            }
            writeToFile(connection, outputFile, progressListener, cancelSignal);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Same wrapping as in post: callers see only IOException.
            throw new IOException(e);
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection openConnection(Context context, String url, boolean postMethod,
           HttpUtils.RequestConfig config)
            throws IOException {
        HttpURLConnection conn = NetworkUtils.openConnection(context, url);
        // config.timeoutMillis bounds only establishing the connection; reading is bounded
        // separately below.
        conn.setConnectTimeout(config.timeoutMillis);
        // 0, the default, waits for data without limit.
        conn.setReadTimeout(config.readTimeoutMillis);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
        conn.setRequestProperty("Charset", config.charset);
        // Custom headers are added after the defaults with addRequestProperty, so a configured
        // Accept-Encoding or Charset adds a second value instead of replacing the default.
        if (config.headers != null) {
            applyHeaders(conn, config.headers);
        }
        if (postMethod) {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
        } else {
            conn.setRequestMethod("GET");
        }
        // The SSL context applies only to HTTPS connections; for plain http config.sslContext is
        // ignored.
        if (config.sslContext != null
                && (conn instanceof HttpsURLConnection)) {
            HttpsURLConnection sslConn = (HttpsURLConnection) conn;
            sslConn.setSSLSocketFactory(config.sslContext.getSocketFactory());
            conn = sslConn;
        }
        return conn;
    }

    /* 将配置的header添加到请求中 */
    private void applyHeaders(HttpURLConnection conn,
                                     HashMap<String, String> headers) {
        Iterator<Entry<String, String>> iter = headers.entrySet()
                .iterator();
        while (iter.hasNext()) {
            Entry<String, String> header = iter.next();
            conn.addRequestProperty(header.getKey(), header.getValue());
        }
    }

    /* 从响应中提取指定名称的header信息 */
    private void copyHeaders(HttpURLConnection conn,
                                    List<String> cookieNames,
                                    HashMap<String, List<String>> multiHeaders) {
        // Cleared first so the map holds only this response's headers; values from an earlier
        // request with the same config are dropped even when getHeaderFields returns null.
        multiHeaders.clear();
        Map<String, List<String>> headers = conn.getHeaderFields();
        if (headers == null) {
            return;
        }
        // Each name is looked up as given, and names missing from the response are skipped, so the
        // map gets at most one entry per listed name.
        for (String name : cookieNames) {
            /* API 11以下的系统跳过值为null的Header名 */
            if (Build.VERSION.SDK_INT < 11 && name == null) {
                continue;
            }
            List<String> list = headers.get(name);
            /* etag优先使用Header中的ETag，如果没有使用Custom-ETag */
            if ("ETag".equals(name) && (list == null || list.isEmpty())) {
                // The fallback is stored under "ETag", so callers read it the same way: a response
                // with only Custom-ETag: [abc] yields {"ETag": ["abc"]}.
                list = headers.get("Custom-ETag");
                if (DEBUG) {
                    Logger.logDebug("DxHttpClient", "null ETag, then get Custom-ETag");
                }
            }
            if (list != null && !list.isEmpty()) {
                multiHeaders.put(name, list);
            }
        }
    }

    /* 从响应中取得响应数据内容，根据响应编码进行解码 */
    private String readResponse(HttpURLConnection conn, boolean keepAlive)
            throws IOException {
        String contentEncoding = conn.getContentEncoding();
        if (DEBUG) {
            Logger.logDebug("DxHttpClient", "response code: "
                    + conn.getResponseCode() + ", encoding: "
                    + contentEncoding + ", method: "
                    + conn.getRequestMethod());
        }
        InputStream in = null;
        /* 忽略IllegalStateException，之后按输入流为空处理 */
        try {
            // With keepAlive, a failing getInputStream, as for error statuses, falls back to the
            // error stream so the error body becomes the result; without it the IOException
            // reaches post.
            if (keepAlive) {
                try {
                    in = conn.getInputStream();
                } catch (IOException e) {
                    if (DEBUG) {
                        Logger.logDebug("DxHttpClient", "failed to get input stream, to try error stream", e);
                    }
                    in = conn.getErrorStream();
                }
            } else {
                in = conn.getInputStream();
            }
        } catch (IllegalStateException ignored) {
        }
        // Both a null error stream and a swallowed IllegalStateException end here as an
        // IOException.
        if (in == null) {
            throw new IOException("HttpURLConnection.getInputStream() returned null");
        }
        // gzip is tested first, so a header such as "gzip, deflate" is decoded as gzip only; any
        // other or absent encoding reads the raw bytes.
        if (contentEncoding != null
                && contentEncoding.contains("gzip")) {
            in = new GZIPInputStream(in);
        } else if (contentEncoding != null
                && contentEncoding.contains("deflate")) {
            in = new InflaterInputStream(in);
        }
        try {
            byte[] buffer = StreamUtils.readAllBytes(in);
            // Decodes with the platform default charset; config.charset is not used here.
            return new String(buffer);
        } finally {
            // Closing the decoding wrapper also closes the connection stream beneath it.
            IoUtils.closeQuietly(in);
        }
    }

    /* 将响应内容写入到文件中，会根据响应编码进行解码 */
    private void writeToFile(HttpURLConnection conn, File outputFile,
                                   HttpUtils.ProgressListener progressListener,
                                   HttpUtils.CancelSignal cancelSignal)
            throws IOException {
        try {
            if (progressListener != null) {
                // Progress 0 is reported before any byte is read, whatever the content length.
                progressListener.onProgress(0);
            }
            String contentEncoding = conn.getContentEncoding();
            if (DEBUG) {
                Logger.logDebug("DxHttpClient", "response code: "
                        + conn.getResponseCode() + ", encoding: "
                        + contentEncoding + ", method: "
                        + conn.getRequestMethod());
            }
            InputStream in = null;
            /* 忽略IllegalStateException，之后按输入流为空处理 */
            try {
                in = conn.getInputStream();
            } catch (IllegalStateException ignored) {
            }
            if (in == null) {
                throw new IOException("HttpURLConnection.getInputStream() returned null");
            }
            if (contentEncoding != null
                    && contentEncoding.contains("gzip")) {
                in = new GZIPInputStream(in);
            } else if (contentEncoding != null
                    && contentEncoding.contains("deflate")) {
                in = new InflaterInputStream(in);
            }
            try {
                // -1 when the response gives no length, which turns off per-chunk progress below.
                long totalLen = conn.getContentLength();
                File parent = outputFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    // The mkdirs result is not checked; if the directories cannot be made, the
                    // FileOutputStream constructor throws instead.
                    parent.mkdirs();
                }
                // An existing file at this path is truncated and overwritten.
                FileOutputStream out = new FileOutputStream(outputFile);
                try {
                    byte[] b = new byte[32768]; // 32K
                    int len;
                    long totalRead = 0L;
                    int lastProgress = 0;
                    while ((len = in.read(b)) != -1) {
                        // Checked after each read, so the chunk just read is not written; the
                        // partial file stays on disk and the method returns normally.
                        if (cancelSignal != null && cancelSignal.isCancelled()) {
                            if (progressListener != null) {
                                progressListener.onFinish();
                            }
                            break;
                        }
                        out.write(b, 0, len);
                        /* 写入后更新进度 */
                        if (progressListener != null && totalLen > 0) {
                            totalRead += len;
                            // The multiply is done in long to avoid overflow on large files; e.g.
                            // totalLen 200000 after one 32768-byte chunk gives 3276800 / 200000 =
                            // 16, after two gives 32.
                            int progress = (int) (totalRead * 100 / totalLen);
                            // Only rises are reported, so several chunks landing on the same
                            // percentage produce one call.
                            if (progress > lastProgress) {
                                progressListener.onProgress(progress);
                                lastProgress = progress;
                            }
                        }
                    }
                    out.flush();
                    // Without a known length the listener sees only 0 at the start and 100 here,
                    // and this 100 also follows an onFinish from cancellation.
                    if (progressListener != null && totalLen <= 0) {
                        progressListener.onProgress(100);
                    }
                } finally {
                    IoUtils.closeQuietly(out);
                }
            } finally {
                IoUtils.closeQuietly(in);
            }
        } catch (IOException e) {
            throw e;
        }
    }
}
