package net.zalsarix.util;

import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backend Util, uses OkHttp 3 Client
 */
public class Backend {

    /**
     * Tag passed to every Log call in this class.
     */
    private final static String     TAG             = "Backend";

    private static final int        CONNECT_TIMEOUT = 20;
    private static final int        WRITE_TIMEOUT   = 20;
    private static final int        READ_TIMEOUT    = 20;

    /**
     * Built on the first getClient() call and then shared by every request, so the interceptor and
     * timeouts below apply to all calls.
     */
    private static OkHttpClient client;

    /**
     * Backend Callback
     */
    public interface BackendCallback 
    {
        void onResponse(Call call, Response response, HashMap<String, Object> bodyMap, String bodyString);
        void onFailure(Call call, Exception e);
    }

    /**
     * Returns the OkHttp Client singleton
     * @return OkHttpClient
     */
    public static OkHttpClient getClient() 
    {
        if (client == null) {
            Log.v(TAG, "getClient, create client singleton");
            // A network interceptor sees each request as it goes over the wire, so redirects and
            // retries each produce their own log entry.
            client = new OkHttpClient.Builder()
                    .addNetworkInterceptor(new LogInterceptor())
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * GET helper
     * @param url       uri with parameters in query string
     * @param callback  the backend callback
     * @return Call     the OkHttp Call
     */
    public static Call call(String url, BackendCallback callback){
        return call(url, "GET", null, null, callback, false);
    }

    /**
     * POST helper
     * @param url       uri of backend
     * @param method    GET, POST, PUT, DELETE etc.
     * @param postData  the post data
     * @param callback  the backend callback
     * @return Call     the OkHttp Call
     */
    public static Call call(
            String url, String method, HashMap<String, Object> postData,
            BackendCallback callback)
    {
        return call(url, method, postData, null, callback, false);
    }

    /**
     * POST helper, with file attachments
     * @param url           uri of backend
     * @param method        GET, POST, PUT, DELETE etc.
     * @param postData      the post data
     * @param formAttach    file attachments in HttpPost request
     * @param callback      the backend callback
     * @return Call         the OkHttp Call
     */
    public static Call call(
            String url, String method, HashMap<String, Object> postData,
            Formattach formAttach, BackendCallback callback)
    {
        return call(url, method, postData, formAttach, callback, false);
    }

    /**
     * POST helper, with file attachments
     * @param url               uri of backend
     * @param method            GET, POST, PUT, DELETE etc.
     * @param postData          the post data (could be null)
     * @param formAttach        file attachments in HttpPost request (could be null)
     * @param callback          the backend callback
     * @param wantBodyAsString  true to expect the response body as string instead of a map
     * @return Call             the OkHttp Call
     */
    public static Call call(
            String url, String method, HashMap<String, Object> postData,
            Formattach formAttach, BackendCallback callback, boolean wantBodyAsString)
    {
        // A null URL returns null without starting a task, so the callback is never invoked.
        if (url == null) return null;

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        // OkHttp rejects a body on GET, so a GET sends none; POST or PUT require postData or
        // formAttach, or this line throws.
        String verb = method==null?"GET":method;
        requestBuilder.method(verb, verb.equals("GET") ? null : createRequestBody(postData, formAttach));

        // Cookies come from the WebView cookie store, so these requests send the same cookies as
        // pages loaded in the WebView.
        addCookies(requestBuilder, url);

        Call call = getClient().newCall(requestBuilder.build());
        // The thread pool runs calls in parallel instead of on AsyncTask's default serial
        // executor. The callback still runs on the main thread in onPostExecute.
        new BackendTask(call, callback, wantBodyAsString).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Cancelling this Call makes execute() throw an IOException in the task, and the callback
        // then receives onFailure.
        return call;
    }

    private static void addCookies(Request.Builder requestBuilder, String url)
    {
        // The lookup key is built by getBaseUrl. parseReceivedCookies stores cookies under a key
        // from getCallBaseUrl, which uses the same format, so reads and writes match.
        String cookie = CookieManager.getInstance().getCookie(getBaseUrl(url));
        if (cookie != null) {
            Log.v(TAG, "addCookies: "+cookie);
            // header() replaces any Cookie header already set on the builder.
            requestBuilder.header("Cookie", cookie);
        }
    }

    /**
     * Create OkHttp RequestBody
     * @param postData    the post data (could be null)
     * @param formAttach  the form attachments (could be null)
     * @return RequestBody, null if there is nothing to send
     */
    private static RequestBody createRequestBody(
            HashMap<String, Object> postData, Formattach formAttach)
    {
        // Stays null unless there is post data or form fields, and a null result means the request
        // has no body.
        MultipartBody.Builder requestBodyBuilder = null;

        // post data
        if (postData != null) {
            requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (String k: postData.keySet()) {
                // Collection values become indexed keys. For example, "ids" => [4, 7] sends
                // ids[0]=4 and ids[1]=7, and an empty collection sends nothing.
                if (postData.get(k) instanceof Collection) {
                    int c = 0;
                    for (Object v: (Collection)postData.get(k)) {
                        String k_ = k+"["+c+"]";
                        requestBodyBuilder.addFormDataPart(k_, ""+v);
                        c++;
                        Log.v(TAG, "createRequestBody, postData, added: "+k_+" => "+v);
                    }
                    continue;
                }

                // Every non-collection value must be a String, or this cast throws
                // ClassCastException.
                String v = (String)postData.get(k);
                requestBodyBuilder.addFormDataPart(k, v);
                Log.v(TAG, "createRequestBody, postData, added: "+k+" => "+v);
            }
        }

        // formAttach
        if (formAttach != null) {
            HashMap<String, Object> formFields = formAttach.getFormFields();
            if (formFields != null) {
                if (requestBodyBuilder == null) {
                    requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                }
                for (HashMap.Entry<String, Object> formField : formFields.entrySet()) {
                    String k = formField.getKey();
                    // Each form field value must be a HashMap with a String "type". Types other
                    // than "file" and "field" are skipped.
                    HashMap m = (HashMap)formField.getValue();
                    String type = (String)m.get("type");
                    if (type.equals("file")) {
                        File file = formAttach.file(k);
                        // A field whose file is not available is left out without an error.
                        if (file != null) {
                            String path = file.getPath();
                            // Sends only the last path segment. For example, "/sdcard/a/pic.jpg"
                            // is sent as "pic.jpg".
                            String filename = path.substring(path.lastIndexOf("/") + 1);
                            // Every file is sent as octet-stream, whatever its extension.
                            MediaType mimeType = MediaType.parse("application/octet-stream");
                            requestBodyBuilder.addFormDataPart(k, filename, RequestBody.create(mimeType, file));
                            Log.v(TAG, "createRequestBody, formattach, file: "+k+" => "+filename);
                        }
                    }
                    else if (type.equals("field")) {
                        String v = (String) m.get("value");
                        requestBodyBuilder.addFormDataPart(k, v);
                        Log.v(TAG, "createRequestBody, formattach, field: "+k+" => "+v);
                    }
                }
            }
        }

        // OkHttp's MultipartBody.build() throws when no part was added, so a postData or
        // formFields map that is non-null but empty fails here.
        if (requestBodyBuilder != null) {
            return requestBodyBuilder.build();
        }

        return null;
    }

    /**
     * Parse JSON response body to Map or String
     * @param jo  the response JSON
     * @return the result Map or String
     * @throws Exception if the response is invalid or its head status is not ok
     */
    private static Object parseJsonResponse(JSONObject jo)
            throws Exception
    {
        if (jo == null) {
            return null;
        }

        // validate response
        if (jo.toString().equals("{}"))
            throw new Exception("Empty JSON {}");
        // The expected envelope is {"head":{"status":"ok"},"body":...}.
        if (!jo.has("head"))
            throw new Exception("Missing 'head' in response");
        JSONObject head = jo.getJSONObject("head");
        if (!head.has("status"))
            throw new Exception("Missing 'head'=>'status' in response");
        Object headStatus = head.get("status");
        // Only the string "ok" passes. Any other status fails, and the body, if present, goes into
        // the exception message.
        if (!"ok".equals(headStatus)) {
            if (!jo.has("body"))
                throw new Exception("Response in head status: "+headStatus+", no body");
            throw new Exception("Response in head status: "+headStatus+", body: "+jo.get("body"));
        }
        if (!jo.has("body"))
            throw new Exception("Missing 'body' in response");
        Object body = jo.get("body");

        // JSONObject
        if (body instanceof JSONObject) {
            HashMap<String, Object> hm = new HashMap<>();
            JSONObject json = (JSONObject) body;
            for (Iterator keys = json.keys(); keys.hasNext();) {
                String key = (String)keys.next();
                Object val;
                if (json.get(key) instanceof JSONObject) {
                    val = HJSONfunctions.objectToMap(json.getJSONObject(key));
                }
                else if (json.get(key) instanceof JSONArray) {
                    JSONArray ja = json.getJSONArray(key);
                    // Empty arrays go through arrayToMap and non-empty ones through arrayToList,
                    // so callers must not expect a single type for array values.
                    if (ja.length() == 0) {
                        val = HJSONfunctions.arrayToMap(ja);
                    } else {
                        val = HJSONfunctions.arrayToList(ja);
                    }
                }
                else {
                    // Numbers and booleans are turned into strings. For example, 3 becomes "3".
                    val = json.getString(key);
                }
                hm.put(key, val);
            }
            return hm;
        }

        // String
        if (body instanceof String) {
            return body;
        }

        // A body of any other type, such as a top-level array, ends up as the failure "Response
        // JSON result is null".
        return null;
    }

    /**
     * Backend Task
     */
    static class BackendTask extends AsyncTask<Void, Void, Void>
    {
        private final static String TAG = "BackendTask";

        private Call                call;
        private Response            response;
        private HashMap<String, Object> bodyAsMap;
        private String              bodyAsString;
        /**
         * Null after doInBackground means success. onPostExecute reads these fields on the main
         * thread.
         */
        private Exception           exception;
        private BackendCallback     callback;
        private boolean             wantBodyAsString;

        /**
         * The async task constructor
         * @param call              the OkHttp call to execute
         * @param callback          the backend callback
         * @param wantBodyAsString  true to expect the response body as string instead of a map
         */
        public BackendTask(Call call, BackendCallback callback, boolean wantBodyAsString)
        {
            this.call = call;
            this.callback = callback;
            this.wantBodyAsString = wantBodyAsString;
        }

        /**
         * The background processing
         * @return Void
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            Log.v(TAG, "doInBackground: "+getCallRequestString());

            if (call == null) {
                exception = new Exception("Call is null");
                return null;
            }

            // try/catch for OkHttp call
            try {
                response = call.execute();
            } catch (IOException e) {
                exception = e;
                return null;
            }
            // A non-2xx status fails without reading the body, which is closed.
            if (!response.isSuccessful()) {
                exception = new IOException("Unexpected code " + response);
                response.close();
                return null;
            }

            // try/catch for OkHttp response body
            String bodyString;
            try {
                // string() reads the whole body and closes it, so it can only be called once per
                // response.
                bodyString = response.body().string();
            } catch (IOException e) {
                exception = e;
                return null;
            }
            if (bodyString == null) {
                exception = new Exception("Body string is null");
                return null;
            }

            // try/catch for parsing response body
            try {
                // A body that is not a JSON object, such as plain text or "[]", makes the
                // constructor throw, and that is reported as a failure.
                Object o = parseJsonResponse(new JSONObject(bodyString));
                if (o == null) {
                    exception = new Exception("Response JSON result is null");
                    return null;
                }
                if (o instanceof String) {
                    bodyAsString = (String) o;
                } else if (o instanceof HashMap) {
                    bodyAsMap = (HashMap<String, Object>) o;
                }
            } catch (Exception e) {
                exception = e;
                return null;
            }

            // Cookies are stored only after the body has parsed, so failed responses never change
            // the cookie store.
            parseReceivedCookies();

            // The body type must match wantBodyAsString. A map body with wantBodyAsString true
            // fails, and so does a string body with it false.
            if (wantBodyAsString) {
                if (bodyAsString == null)
                    exception = new Exception("Response body string is null");
            }
            else if (bodyAsMap == null)
                exception = new Exception("Response body map is null");

            return null;
        }

        /**
         * Parse Received backend Cookies and store them
         */
        private void parseReceivedCookies()
        {
            if (response == null) {
                return;
            }

            if (response.headers("Set-Cookie").isEmpty() == false) {
                // Cookies are stored under protocol and authority only, the same key that
                // addCookies reads.
                String url = getCallBaseUrl();
                CookieManager cookieManager = CookieManager.getInstance();
                for (String c : response.headers("Set-Cookie")) {
                    // only the first cookie of each header is stored
                    HttpCookie cookie = HttpCookie.parse(c).get(0);
                    if (cookie != null) {
                        long maxAgeSec = cookie.getMaxAge();
                        String path = cookie.getPath();
                        String domain = cookie.getDomain();

                        String cookieString = cookie.getName() + "=" + cookie.getValue();
                        // getMaxAge() is -1 when no expiry was given, which keeps the cookie a
                        // session cookie. Otherwise it becomes an absolute time. For example, a
                        // max-age of 3600 gives now + 3,600,000 ms.
                        if (maxAgeSec > -1L) {
                            cookieString += "; expires=" + HTime.ms2gmt(System.currentTimeMillis() + maxAgeSec * 1000L);
                        }
                        if (path != null) {
                            cookieString += "; path=" + path;
                        }
                        if (domain != null) {
                            cookieString += "; domain=" + domain;
                        }

                        Log.v(TAG, "parseReceivedCookies, cookie to set in manager: "+cookieString);
                        cookieManager.setCookie(url, cookieString);
                    }
                }
                // flush() persists the store from API 22. Older versions need CookieSyncManager,
                // whose getInstance() throws unless createInstance() ran first, and that exception
                // is ignored here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    cookieManager.flush();
                }
                else {
                    try {
                        CookieSyncManager.getInstance().sync();
                    } catch (Exception e) {/**/}
                }
            }
        }

        /**
         * Processing after backend processing
         */
        @Override
        protected void onPostExecute(Void result)
        {
            // Exactly one of onResponse or onFailure runs for each task, and it runs on the main
            // thread.
            if (exception == null) {
                Log.v(TAG, "onPostExecute: backend response is OK, for: "+getCallRequestString());
                if (callback != null) {
                    callback.onResponse(call, response, bodyAsMap, bodyAsString);
                }
            }
            else {
                Log.e(TAG, "onPostExecute: FAILURE"
                        +(exception==null?"" : ", "+exception.getClass().getSimpleName()+": "+exception.getMessage())
                        +", for: "+getCallRequestString());
                if (callback != null) {
                    callback.onFailure(call, exception);
                }
            }

            if (callback == null) {
                Log.w(TAG, "onPostExecute: callback is null, do nothing, for: "+getCallRequestString());
            }
        }

        /**
         * Return request string for logging errors
         * @return String
         */
        private String getCallRequestString()
        {
            if (call == null) return null;
            if (call.request() == null) return null;
            return call.request().toString();
        }

        /**
         * Return base URI for backend call
         * @return String
         */
        private String getCallBaseUrl()
        {
            URL url = null;
            if (call == null) return null;
            if (call.request() == null) return null;
            try {
                url = call.request().url().url();
            }
            catch (Exception e) {
                Log.e(TAG, "getCallBaseUrl, Exception: "+e.getMessage());
            }
            if (url == null) {
                return null;
            }
            return url.getProtocol()+"://"+url.getAuthority();
        }
    }

    /**
     * Helper to return base URL (with protocol and authority)
     * @param url  the full URL
     * @return the base URL, null if the URL is invalid
     */
    private static String getBaseUrl(String url)
    {
        URL u = null;
        try {
            u = new URL(url);
        }
        catch (Exception e) {
            Log.e(TAG, "getBaseUrl, Exception: "+e.getMessage());
        }
        if (u == null) {
            return null;
        }
        return u.getProtocol()+"://"+u.getAuthority();
    }

    /**
     * Log interceptor to show request and response informations
     */
    static class LogInterceptor implements Interceptor {

        private static final String TAG = "Backend > LogInterceptor";

        /**
         * The User-Agent header becomes the system http.agent value, replacing OkHttp's default.
         */
        @Override public Response intercept(Chain chain) throws IOException {
            // REQUEST
            Request original = chain.request();

            // Request customization: add custom headers
            Request.Builder requestBuilder = original.newBuilder()
                    .header("User-Agent", System.getProperty("http.agent"));

            Request request = requestBuilder.build();

            long t = System.nanoTime();
            // Elapsed time is measured in nanoseconds and logged in milliseconds. For example,
            // 1,500,000 ns is logged as 1.5 ms.
            Log.v(TAG, String.format("SENDING: request %s on %s%n%s",
                    request.url(), chain.connection(), request.headers()));

            // SEND REQUEST, get RESPONSE
            Response response = chain.proceed(request);

            // LOG
            String m = String.format(
                    "RECEIVED: response for %s%nCODE: %s, protocol: %s, in: %.1f ms%n%s",
                    response.request().url(), response.code(), response.protocol(),
                    (System.nanoTime()-t)/1e6d, response.headers());
            // Non-2xx responses are logged at error level, and the response is passed on unchanged
            // either way.
            if (response.isSuccessful()) {
                Log.v(TAG, m);
            }
            else {
                Log.e(TAG, m);
            }

            return response;
        }
    }
}
