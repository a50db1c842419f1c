/*
 * Blocking form POST over Apache HttpClient that returns the response body decoded as UTF-8.
 * Timeouts arrive in seconds and are converted to milliseconds. Encoding, protocol and I/O
 * failures are printed and swallowed, and an empty string is returned both on failure and for an
 * empty body.
 */
package com.xj.gamesir.sdk.floatwindow;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

public class HttpUtil {

    /**
     * Sent as the User-Agent header on every request.
     */
    private final static String userAgent = "xjappstore";

    public static String Post(String url,
                              List<? extends NameValuePair> nameValuePairs, int timeOutSeconds, int timeOutreadSeconds) {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("User-Agent", userAgent);
        // Stays empty unless the whole body has been read and decoded.
        String data = "";
        BasicHttpParams params = new BasicHttpParams();
        HttpClient httpclient = null;
        try {
            // With a null list no entity is attached and the POST has no body.
            if (nameValuePairs != null) {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                        "utf-8"));
            }
            // For example 10 and 30 give a 10000 ms connect and a 30000 ms read timeout; 0 means
            // no timeout for HttpConnectionParams.
            HttpConnectionParams.setConnectionTimeout(params,
                    timeOutSeconds * 1000);
            HttpConnectionParams.setSoTimeout(params, timeOutreadSeconds * 1000);
            httpclient = new DefaultHttpClient(params);
            HttpResponse response = httpclient.execute(httpPost);

            // The status code is not examined, so the body of any response, success or error, is
            // returned.
            InputStream is = response.getEntity().getContent();
            BufferedInputStream bis = new BufferedInputStream(is);
            // Starts at 50 bytes and grows as bytes are appended one at a time from the buffered
            // stream.
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;
            while ((current = bis.read()) != -1) {
                baf.append(current);
            }

            data = EncodingUtils.getString(baf.toByteArray(), "utf-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Shutting the client down closes its connection and the response stream with it.
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
        return data;
    }
}
