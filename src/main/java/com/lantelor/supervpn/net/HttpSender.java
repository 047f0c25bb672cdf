/*
 * Wraps an Apache DefaultHttpClient for a single URL. The caller creates an instance, adds form
 * parameters, optionally switches on encryption, and then calls send, postRequest, postEncrypted
 * or downloadFile. Each of these request methods shuts down the client's connection manager when
 * it finishes, so an instance serves one request and a new one should be created per call. In
 * plain mode the parameters are posted as a url-encoded form. In encrypted mode the URL path and
 * the parameters are packed into padded JSON, encoded with PayloadCodec, posted to the host root,
 * and the reply is decoded. Errors come back as null or false rather than as exceptions.
 */
package com.lantelor.supervpn.net;

import com.lantelor.supervpn.exception.UnauthorizedException;
import com.lantelor.supervpn.exception.HttpStatusException;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * HttpClient的封装
 */
public class HttpSender {
    /**
     * Configured with the two timeouts in the constructor and shut down after its first request.
     */
    private DefaultHttpClient httpClient;
    /**
     * Keeps insertion order and allows duplicates; buildJsonBody shuffles this list in place.
     */
    private List<BasicNameValuePair> formParams;
    /**
     * Copied onto every request in insertion order.
     */
    private Map<String, String> headers;
    private String url;
    /**
     * Only postRequest adds these, as a Basic Authorization header.
     */
    private UsernamePasswordCredentials credentials;
    private Random random = new Random();
    /**
     * Chooses the encrypted or the plain path in send.
     */
    private boolean encrypted = false;//非加密传输

    private HttpSender(String url, int connTimeout, int readTimeout) {
        HttpParams httpParams = new BasicHttpParams();
        // Both timeouts are in milliseconds; the one-argument constructor passes 8000 for
        // connecting and 10000 for reads.
        HttpConnectionParams.setConnectionTimeout(httpParams, connTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, readTimeout);

        httpClient = new DefaultHttpClient(httpParams);
        formParams = new ArrayList<BasicNameValuePair>();
        headers = new LinkedHashMap<String, String>();

        this.url = url;
    }

    private HttpSender(String url) {
        this(url, 8000, 10000);
    }

    public synchronized static HttpSender create(String url) {
        return new HttpSender(url);
    }

    /**
     * After shutdown, the client's pooled connections are closed and the client cannot send
     * another request.
     */
    private void shutdownConnections() {
        if (httpClient != null) {
            ClientConnectionManager connectionManager = httpClient.getConnectionManager();
            connectionManager.shutdown();
        }
    }

    /**
     * 设置加密传输
     */
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    private void closeQuietly(Closeable resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void consumeEntity(HttpEntity entity) {
        try {
            if (entity != null) {
                entity.consumeContent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 200 and 201 pass. A 401 throws UnauthorizedException only when it has a reason phrase;
     * otherwise it passes like a success. Every other code throws HttpStatusException, and a null
     * status line passes. The calling methods catch these, so they end up as null or false
     * returns.
     */
    private void checkStatus(StatusLine status, HttpEntity entity) {
        if (status == null) {
            return;
        }
        if (status.getStatusCode() == HttpStatus.SC_OK || status.getStatusCode() == HttpStatus.SC_CREATED) {
            ;
        } else if (status.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            if (status.getReasonPhrase() != null) {
                throw new UnauthorizedException(status.getReasonPhrase());
            }
        } else {
            throw new HttpStatusException(status.getReasonPhrase());
        }
    }

    /**
     * Both paths get a null body, so plain mode posts formParams as a form and encrypted mode uses
     * a null content type.
     */
    public String send() {
        try {
            String response = null;
            if (encrypted) {
                response = postEncrypted(null, null);
            } else {
                response = postRequest(null, null);
            }
            return response;
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return postRequest(null, null);
        }
    }

    /**
     * Returns the response body as text, or null on any exception, including a status rejected by
     * checkStatus.
     */
    public String postRequest(String contentType, String postBody) {
        try {
            String response = null;
            HttpPost httpPost = new HttpPost(url);
            HttpEntity entity = null;
            Iterator<String> headerNames = headers.keySet().iterator();
            while (headerNames.hasNext()) {
                String headerName = headerNames.next();
                httpPost.addHeader(headerName, headers.get(headerName));
            }

            if (credentials != null) {
                // Builds a non-proxy Basic Authorization header with the credentials encoded as
                // US-ASCII.
                httpPost.addHeader(BasicScheme.authenticate(credentials, "US-ASCII", false));
            }

            if (postBody != null) {
                StringEntity stringEntity = new StringEntity(postBody, "UTF-8");
                stringEntity.setContentType(contentType);
                httpPost.setEntity(stringEntity);
            } else {
                // setHeader replaces any Content-Type that was copied from headers.
                httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
                httpPost.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));
            }
            HttpResponse httpResponse = httpClient.execute(httpPost);
            entity = httpResponse.getEntity();

            checkStatus(httpResponse.getStatusLine(), entity);

            // The body is read into the string before consumeEntity releases the stream.
            response = EntityUtils.toString(entity);

            consumeEntity(entity);
            shutdownConnections();

            return response;
        } catch (Exception ex) {
            shutdownConnections();
            return null;
        }
    }

    public String postEncrypted(String contentType, String orginText) {
        try {
            String response = null;

            int index = url.indexOf("/", url.indexOf("://") + "://".length());
            String path = url.substring(index, url.length());
            String base = url.substring(0, index);


            String jsonText = buildJsonBody(path);
            String encryptText = PayloadCodec.encode(jsonText);

            // The request goes to the host root; the real path travels only inside the encoded
            // JSON.
            HttpPost httpRequest = new HttpPost(base);
            Iterator<String> headerNames = headers.keySet().iterator();
            while (headerNames.hasNext()) {
                String headerName = headerNames.next();
                httpRequest.addHeader(headerName, headers.get(headerName));
            }
            StringEntity stringEntity = new StringEntity(encryptText, "UTF-8");
            stringEntity.setContentType(contentType);
            httpRequest.setEntity(stringEntity);

            HttpResponse httpResponse = httpClient.execute(httpRequest);
            HttpEntity entity = httpResponse.getEntity();

            checkStatus(httpResponse.getStatusLine(), entity);

            response = EntityUtils.toString(entity);

            consumeEntity(entity);
            shutdownConnections();

            // Returns the decoded reply, or null if any step above threw.
            return PayloadCodec.decode(response);
        } catch (Exception ex) {
            shutdownConnections();
            return null;
        }
    }

    /**
     * Builds a JSON object containing "path", every form parameter, and random numeric keys in the
     * range 0 to 99999999 with random values between them. A random key that equals a parameter
     * name overwrites that entry, and a repeated parameter name keeps only its last value. Returns
     * null if JSON building throws.
     */
    public String buildJsonBody(String path) {
        try {
            // 参数顺序打乱，并夹杂随机键值对
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(random.nextInt(100000000) + "", random.nextInt(100000000) + "");
            jsonObject.put("path", path);
            jsonObject.put(random.nextInt(100000000) + "", random.nextInt(100000000) + "");
            // Shuffles formParams itself, so later calls on this instance see the new order.
            Collections.shuffle(formParams);
            for (BasicNameValuePair param : formParams) {
                jsonObject.put(param.getName(), param.getValue());
                jsonObject.put(random.nextInt(100000000) + "", random.nextInt(100000000) + "");
            }
            return jsonObject.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void addParam(String name, String value) {
        formParams.add(new BasicNameValuePair(name, value));
    }

    /**
     * Streams the GET response into destFile and returns true when the stream ends or the listener
     * cancels. It returns false on any exception, including a rejected status. Headers are copied,
     * but credentials are not sent.
     */
    public boolean downloadFile(File destFile, ProgressListener progressListener) {
        HttpGet httpGet = new HttpGet(url);
        HttpEntity entity = null;
        int currentFileSize = 0;

        Iterator<String> headerNames = headers.keySet().iterator();
        while (headerNames.hasNext()) {
            String headerName = headerNames.next();
            httpGet.addHeader(headerName, headers.get(headerName));
        }

        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);

            entity = httpResponse.getEntity();

            checkStatus(httpResponse.getStatusLine(), entity);

            InputStream in = entity.getContent();
            byte[] buffer = new byte[1024];

            // Read bytes to the Buffer until there is nothing more to read(-1) or the download is cancelled.
            int ByteRead = 0;
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(destFile);
                // Cancellation is checked after each read, so the chunk read at that moment is not
                // written.
                while ((ByteRead = in.read(buffer)) != -1 && progressListener.isCancelled() != true) {
                    os.write(buffer, 0, ByteRead);
                    currentFileSize += ByteRead;
                    // The total is the response's content length (-1 when it has none); the int
                    // counts wrap past 2 GiB.
                    progressListener.onProgress(currentFileSize, (int) entity.getContentLength());
                }

                closeQuietly(os);
            } finally {
                if (os != null) {
                    os.close();
                }
            }
        } catch (Exception ex) {

            return false;
        } finally {
            // Runs on success and on failure, releasing the entity and shutting down the client
            // either way.
            consumeEntity(entity);
            shutdownConnections();
        }
        return true;
    }

    /**
     * Receives the cumulative byte count after each written chunk and is asked before each write
     * whether to stop.
     */
    public interface ProgressListener {

        public void onProgress(int currentSize, int totalSize);

        public boolean isCancelled();
    }
}
