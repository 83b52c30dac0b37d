/*
 * Holds everything for one HTTP call (URL, headers, body variants, timeouts, id) and executes it
 * through Apache HttpClient. Subclasses only build the method-specific HttpUriRequest.
 * executeWithRetry builds that request once, then tries up to three times, each time with a new
 * client: a TLS client for https URLs, a plain one otherwise. The constructor picks the scheme
 * from the URL and adds the default headers, so headers and bodies are set afterwards, as the
 * builder does. Timeouts are read only when a client is created.
 */
package com.dordavia.sling.api;

import core.framework.common.logging.Logger;
import android.net.Uri;
import android.util.Log;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.util.AppConstants;
import com.dordavia.sling.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebServiceRequest implements Serializable {

    protected String url;
    protected String body;
    protected int requestId;
    protected HttpEntity entity;
    /**
     * Initialized at declaration, so the map already exists when the constructor calls
     * addDefaultHeaders.
     */
    protected HashMap<String, String> headers = new HashMap<>();
    protected List<NameValuePair> formParams;
    protected HashMap<String, Object> params;
    protected HashMap<String, Object> jsonBody;
    /**
     * In milliseconds: 60000 is 60 seconds for connecting and for each socket read;
     * setLongResponseTimeout raises only the read timeout.
     */
    protected int connectTimeout = 60000;
    protected int readTimeout = 60000;

    private String username;
    private String password;
    private boolean useCredentials = false;
    private boolean useHttps = false;
    private boolean verbose;

    public WebServiceRequest(String url) {
        this.url = url;
        setHttps(url.toLowerCase().startsWith("https://"));
        addDefaultHeaders();
    }

    private DefaultHttpClient createHttpClient() {
        BasicHttpParams params = new BasicHttpParams();
        // Timeouts come from the fields at call time, so setLongResponseTimeout must run before
        // executeWithRetry to take effect.
        HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
        HttpConnectionParams.setSoTimeout(params, readTimeout);
        return new DefaultHttpClient(params);
    }

    private DefaultHttpClient createTlsClient() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // platform default trust managers validate the server certificate chain
            context.init(null, null, null);
            BasicHttpParams httpParams = new BasicHttpParams();
            // Turning off Expect: 100-continue sends the body at once instead of waiting for the
            // server to allow it.
            HttpProtocolParams.setUseExpectContinue(httpParams, false);
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
            HttpConnectionParams.setSoTimeout(httpParams, readTimeout);
            SSLSocketFactory sslFactory = new TlsSocketFactory(context);
            sslFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            SchemeRegistry registry = new SchemeRegistry();
            // Only the https scheme on port 443 is registered, so this client cannot serve plain
            // http URLs.
            registry.register(new Scheme("https", sslFactory, 443));
            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
            ccm.closeExpiredConnections();
            ccm.closeIdleConnections(3000, TimeUnit.MILLISECONDS);
            return new DefaultHttpClient(ccm, httpParams);
        } catch (Exception e) {
        }
        // Any setup failure ends here as null without being logged, and executeWithRetry treats
        // that as final and does not retry.
        return null;
    }

    /**
     * Creates an HttpUriRequest, sets all headers and configuration settings.
     *
     * @return an HttpUriRequest for the actual request type
     */
    protected abstract HttpUriRequest createHttpRequest();

    @Deprecated
    public static <T> T parseJson(Class<T> clazz, String responseString) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Lenient parsing accepts relaxed JSON, such as unquoted names or single-quoted strings.
        gsonBuilder.setLenient();
        Gson gson = gsonBuilder.create();
        Reader reader = new InputStreamReader(new ByteArrayInputStream(responseString.getBytes()));
        return gson.fromJson(reader, clazz);
    }

    /**
     * Copies each jsonBody entry into a JSONObject and wraps its text as a UTF-8 entity, so the
     * map {"a": 1} becomes the body {"a":1} and a null map gives {}. A JSONException from put
     * reaches the caller.
     */
    protected HttpEntity buildJsonEntity() throws JSONException, UnsupportedEncodingException {
        JSONObject jsonObject = new JSONObject();
        StringEntity entity = null;
        if (jsonBody != null) {
            Iterator<String> it = jsonBody.keySet().iterator();
            String key;
            while (it.hasNext()) {
                key = it.next();
                jsonObject.put(key, jsonBody.get(key));
            }
        }
        entity = new StringEntity(jsonObject.toString(), "UTF-8");
        return entity;
    }

    public HashMap<String, Object> getParams() {
        return params;
    }

    public int getRequestId() {
        return requestId;
    }

    /**
     * Null or empty params give "". Otherwise keys are appended raw and values go through
     * String.valueOf and Uri.encode, so {q="a b"} gives "?q=a%20b". Pair order follows HashMap
     * iteration, not insertion order.
     */
    protected String buildQueryString(HashMap<String, Object> params) {
        if (params == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (params != null && !params.isEmpty()) {
            String prefix = "?";
            Iterator it = params.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                sb.append(prefix);
                sb.append(key);
                sb.append("=");
                sb.append(Uri.encode(String.valueOf(params.get(key))));
                prefix = "&";
            }
        }
        return sb.toString();
    }

    public boolean isVerbose() {
        return verbose;
    }

    protected HttpResponse executeWithRetry() {
        final int NUM_RETRY = 3;
        // The request is built once and reused for every attempt, so its headers and entity are
        // fixed at this point.
        HttpUriRequest request = createHttpRequest();
        // There is no delay between attempts; only IOException and IllegalStateException lead to
        // another try, and other exceptions propagate.
        for (int counter = 1; counter <= NUM_RETRY; counter++) {
            Logger.log(Log.DEBUG, "WebServiceHttpRequest", "Requesting server " + counter + " times");
            DefaultHttpClient httpClient = null;
            try {
                if (useHttps) {
                    httpClient = createTlsClient();
                    if (useCredentials) {
                        httpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, -1), new UsernamePasswordCredentials(username, password));
                    }
                } else {
                    httpClient = createHttpClient();
                }
                // A null client returns null at once, without further attempts.
                if (httpClient == null) {
                    Logger.log(Log.ERROR, "WebServiceHttpRequest", "Failed to set either of HTTP / HTTPS client");
                    return null;
                }
                // The first response of any status is returned, and the client stays open so the
                // caller can still read the entity from its connection.
                return httpClient.execute(request);
            } catch (IOException e) {
                Logger.log(Log.ERROR, "WebServiceHttpRequest", "Webservice IOException " + e.getMessage());
            } catch (IllegalStateException e) {
                Logger.log(Log.ERROR, "WebServiceHttpRequest", "Webservice IllegalStateException " + e.getMessage());
            }
            // Reached only after a failed attempt: its client is shut down before the next one.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        // Reached after three failed attempts; this null makes WebServiceJob call onRequestFailed.
        Logger.log(Log.ERROR, "WebServiceHttpRequest", "Failed to communicate to remote server after " + NUM_RETRY + " tries");
        return null;
    }

    protected void addDefaultHeaders() {
        // Both version headers are always set, and uid only when the session has a non-blank user
        // name; put overwrites earlier values for the same keys.
        headers.put("app_ver_code", String.valueOf(UtterApp.getVersionCode()));
        headers.put("sling_app_id", String.valueOf(AppConstants.getVersionCode()));
        String username = UserSessionManager.getInstance().getUserName();
        if (StringUtils.isNotBlank(username)) {
            headers.put("uid", username);
        }
    }

    public void setParams(HashMap<String, Object> params) {
        this.params = params;
    }

    protected final void setHttps(boolean useHttps) {
        this.useHttps = useHttps;
    }

    public void setLongResponseTimeout() {
        // 240000 ms is 4 minutes; the connect timeout stays at 60 seconds.
        readTimeout = 240000;
        Logger.log(Log.INFO, "WebServiceHttpRequest", "Response Timeout Set : " + readTimeout);
    }

    public void setFormParams(List<NameValuePair> params) {
        this.formParams = params;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public void addHeaders(HashMap<String, String> newHeaders) {
        if (newHeaders != null) {
            // Merged over the default headers added in the constructor, so a caller header with
            // the same key replaces the default; a null map is ignored.
            this.headers.putAll(newHeaders);
        }
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setJsonBody(HashMap<String, Object> jsonBody) {
        this.jsonBody = jsonBody;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    private class TlsSocketFactory extends SSLSocketFactory {
        /**
         * Replaced in the constructor by the context passed in.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public TlsSocketFactory(SSLContext context)
                throws KeyManagementException, KeyStoreException,
                NoSuchAlgorithmException, UnrecoverableKeyException {
            // Both createSocket overrides below take their sockets from the given context rather
            // than from the one the superclass builds.
            super((KeyStore) null);
            this.sslContext = context;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port,
                                   boolean autoClose) throws IOException {
            return sslContext.getSocketFactory().createSocket(socket, host,
                    port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
