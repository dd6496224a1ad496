/*
 * Wraps one OkHttp client bound to a single server host and exposes the survey app's server calls:
 * login, fetching survey lists and preferences, submitting form responses and photos, and listing
 * point-of-interest groups and paged points. All calls share one client whose cookie jar keeps the
 * session cookie set by the login POST, so later requests reuse it. The getWithLoginRetry and
 * postWithLoginRetry helpers resend a request once after a 401, calling login() first, which reads
 * stored credentials from the application object. okHttpGet and okHttpPost do not retry. Responses
 * are parsed with org.json, and several public methods turn network or parse failures into null,
 * false, an empty list or an unsuccessful result instead of throwing.
 */
package info.obvobex.surveyapp.data.api;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import info.obvobex.formslib.models.FormResponseDAO;
import info.obvobex.formslib.models.FormSummary;
import info.obvobex.formslib.models.PictureResponseLocator;
import info.obvobex.lib.pois.network.ApiPoi;
import info.obvobex.lib.pois.network.ApiPoiGroup;
import info.obvobex.lib.pois.utils.PoiUtils;
import info.obvobex.surveyapp.BuildConfig;
import info.obvobex.surveyapp.R;
import info.obvobex.surveyapp.app.SurveyApp;
import info.obvobex.surveyapp.utils.FormsUtils;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {

    /**
     * Hosts are stored without a scheme, matching mServer, because every URL is built as HTTPS +
     * host + path.
     */
    public static final String DEFAULT_NAME = "Trackwise";
    public static final String DEFAULT_URL = "staging.tracking.example";
    public static final String DEFAULT_URL_DEBUG = "dev.tracking.example";

    /**
     * Paths appended to HTTPS + mServer; several already carry a query string, so extra parameters
     * must start with & (as getPoiGroups does).
     */
    private static final String URL_LOGIN = "/login.php";
    private static final String URL_REQUEST_SURVEYS = "/ajax/surveys.php?cmd=list";
    private static final String URL_SUBMIT_SURVEY = "/ajax/surveyResponses.php?cmd=respond";
    private static final String URL_SUBMIT_PHOTO = "/ajax/surveyResponses.php?cmd=uploadPhoto";
    private static final String URL_PREFS = "/ajax/prefs.php?mobile=1";
    private static final String URL_POI_GROUPS_LIST = "/ajax/namedPlaceGroups.php?cmd=list";
    private static final String HTTPS = "https://";

    private final String mServer;
    private final Context mContext;

    private OkHttpClient okHttpClient;

    public Api(Context context, String server) {
        mServer = server;
        mContext = context;

        // ACCEPT_ALL keeps every cookie the server sets, including the login session cookie, in
        // this instance's cookie manager, so a new Api starts with no session.
        CookieManager cm = new CookieManager();
        cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        JavaNetCookieJar cookieJar = new JavaNetCookieJar(cm);
        okHttpClient = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor( new Interceptor() {
                    // Tags every request with the app code name and version
                    @Override
                    public Response intercept(Chain chain) throws IOException {

                        // Runs for every call made through this client, POSTs and login included;
                        // addQueryParameter appends even when a query string exists, e.g. with
                        // app_code_name abc the URL gains via=android-abc-3.6.6.
                        Request request = chain.request();

                        String app_version = mContext.getString(R.string.app_code_name) + "-"+BuildConfig.VERSION_NAME;
                        String param = "android-" + app_version;

                        HttpUrl urlVia = request.url().newBuilder().addQueryParameter("via", param).build();

                        request = request.newBuilder().url(urlVia).build();

                        return chain.proceed(request);
                    }
                })
                .build();
    }

    private String getSurveysListUrl() {
        return (HTTPS + mServer + URL_REQUEST_SURVEYS);
    }

    private String okHttpGet(String URL) throws IOException {

        // Only spaces are escaped, so "a b" becomes "a%20b"; other characters are passed to the
        // request builder as given.
        URL = URL.replace(" ", "%20");

        Request request = new Request.Builder()
                .url(URL)
                .build();

        Log.d("GET_REQUEST", "URL: "+URL);

        // execute() blocks the calling thread until the response headers arrive, so callers must
        // run this off the Android main thread.
        Response response = okHttpClient.newCall(request).execute();

        if (response.isSuccessful()) {
            String responseString = response.body().string();

            Log.d("GET_REQUEST","Get Response: "+responseString);

            return responseString;
        } else {
            // Closing releases the connection before throwing; the message carries the status code
            // through Response.toString.
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * Sends the same GET at most twice: login() runs only after a 401 on the first attempt, and a
     * 401 on the second attempt or any other failing status throws. Each pass returns, throws or
     * increments retryCount, so the loop ends through a return or a throw.
     */
    public String getWithLoginRetry(String url) throws IOException {

        url = url.replace(" ", "%20");

        Request request = new Request.Builder()
                .url(url)
                .build();

        int maxRetries = 1;
        int retryCount = 0;
        String getResponse = null;

        while (retryCount <= maxRetries) {
            Response response = okHttpClient.newCall(request).execute();
            ResponseBody responseBody = response.body();
            // The body is read and closed before the status check so the connection is released
            // even on the 401 attempt. The reused Request picks up the new session cookie because
            // the cookie jar is consulted on each call.
            if (responseBody != null) {
                getResponse = responseBody.string();
                responseBody.close();
            }
            if (response.isSuccessful()) {
                return getResponse;
            } else if (response.code() == 401 && retryCount < maxRetries) {
                login();
                retryCount++;
            } else {
                throw new IOException("Unexpected code " + response);
            }
        }
        return getResponse;
    }

    /**
     * Same one-retry rule as getWithLoginRetry; the form body is built once and resent unchanged.
     * ContentValues.getAsString turns numbers into text, e.g. id 42 is sent as "42".
     */
    private String postWithLoginRetry(String url, ContentValues values) throws IOException {
        FormBody.Builder builder = new FormBody.Builder();
        for (String name : values.keySet())
            builder.add(name, values.getAsString(name));
        FormBody formBody = builder.build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        int maxRetries = 1;
        int retryCount = 0;
        String postResponse = null;

        while (retryCount <= maxRetries) {
            Response response = okHttpClient.newCall(request).execute();
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                postResponse = responseBody.string();
                responseBody.close();
            }
            if (response.isSuccessful()) {
                return postResponse;
            } else if (response.code() == 401 && retryCount < maxRetries) {
                login();
                retryCount++;
            } else {
                throw new IOException("Unexpected code " + response);
            }
        }
        return postResponse;
    }

    /**
     * Single attempt with no login retry; the status code is logged before the success check.
     */
    private String okHttpPost(String URL, ContentValues values) throws IOException {

        URL = URL.replace(" ", "%20");

        FormBody.Builder builder = new FormBody.Builder();

        for (String name : values.keySet())
            builder.add(name, values.getAsString(name));

        FormBody formBody = builder.build();

        Request request = new Request.Builder()
                .url(URL)
                .post(formBody)
                .build();

        Response response = okHttpClient.newCall(request).execute();

        Log.d("POST_REQUEST", "code: "+response.code());


        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }

    /**
     * Success is judged only by HTTP status; the session cookie the server returns is stored by
     * the cookie jar. An IOException, including the one thrown here for a failing status, is
     * printed and not rethrown, so callers learn nothing about the outcome. try-with-resources
     * closes the response on both paths.
     */
    public void sendLoginRequest(String client, String user, String password) {
        Log.d("LOGIN", "Client: "+client+" User: "+user);

        FormBody formBody = new FormBody.Builder()
                .add("client", client)
                .add("username", user)
                .add("password", password)
                .add("rememberMe", "1")
                .add("retcode", "1")
                .build();

        String url = (HTTPS + mServer + URL_LOGIN);

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        Log.d("LOGIN", "URL: "+url);


        try (Response response = okHttpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                return;
            } else {
                throw new IOException("Unexpected code " + response);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a full URL from the caller, not a path, so mServer is not prepended; any IOException
     * gives null.
     */
    public String getSurveysByURL(String url) {

        try {
            Log.d("SURVEYBYURL", "getSurveyByURL: "+url);
            return okHttpGet(url);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Uses okHttpGet, so there is no login retry and IOExceptions reach the caller.
     */
    public ArrayList<FormSummary> getSurveys() throws IOException {

        String url = getSurveysListUrl();

        Log.d("SURVEYBYURL", "getSurveyByURL: " + url);
        String response = okHttpGet(url);

        if (response != null) {
            return FormSummary.Companion.fromJsonSummarized(response);
        } else {
            return null;
        }
    }

    /**
     * Sends the survey ID and response JSON as form fields; a non-null poiId is written both
     * inside the JSON and as a separate poi_id field. A reply without success=true gives an
     * unsuccessful result. A duplicate is detected only when success is true and errorMsg matches
     * "duplicate response" ignoring case; otherwise the returned picture locators are grouped
     * using the tuple's name and timestamp.
     */
    public FormUploadResponse submitResponse(FormResponseDAO tuple, Long poiId) throws DuplicateResponseException {

        long id = tuple.getSurveyID();
        String json = tuple.getResponse();
        json = addPoiIdToJsonResponse(json, poiId);
        // 2 is only the initial capacity; the optional third entry grows the map.
        ContentValues values = new ContentValues(2);
        values.put("id", id);
        values.put("json", json);
        if (poiId != null) values.put("poi_id", poiId);

        Log.d("SUBMIT_RESPONSE", "id: " + id);
        Log.d("SUBMIT_RESPONSE", "json: "+json);

        String url = (HTTPS+mServer+URL_SUBMIT_SURVEY);

        try {
            Log.d("SURVEYSURL", "url: " + url);
            String response = postWithLoginRetry(url, values);
            Log.d("SENDSURVEYS", "Response: "+response);

            // Reply text that is not a JSON object throws JSONException, which the catch below
            // turns into an unsuccessful result.
            JSONObject jsonResponse = new JSONObject(response);

            if (! jsonResponse.optBoolean("success")) return new FormUploadResponse(false, null);

            // optString returns an empty string when errorMsg is missing, so this comparison never
            // meets null.
            if (jsonResponse.optString("errorMsg").equalsIgnoreCase("duplicate response")) {
                throw new DuplicateResponseException();
            }
            JSONArray array = jsonResponse.optJSONArray("pictureResponseLocators");
            Map<Long, List<PictureResponseLocator>> map = FormsUtils.mapOfPictureRespondLocators(
                    tuple.getName(), tuple.getTimestamp(), array);
            return new FormUploadResponse(true, map);
        }catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return new FormUploadResponse(false, null);
    }

    /**
     * Result of submitResponse; pictureResponseLocators is always null when success is false.
     */
    public static class FormUploadResponse {
        public boolean success;
        public Map<Long, List<PictureResponseLocator>> pictureResponseLocators;

        FormUploadResponse(boolean success, Map<Long, List<PictureResponseLocator>> pictureResponseLocators) {
            this.success = success;
            this.pictureResponseLocators = pictureResponseLocators;
        }
    }

    /**
     * Inner, non-static class, so each instance is tied to an Api object; submitResponse creates
     * it through this.
     */
    public class DuplicateResponseException extends Exception{
    }

    /**
     * Returns the JSON with poi_id added, e.g. {"a":1} with poiId 7 gains "poi_id":7. A null poiId
     * or unparsable JSON returns the input string unchanged.
     */
    private String addPoiIdToJsonResponse(String json, Long poiId) {
        if (poiId == null) return json;

        try {
            JSONObject object = new JSONObject(json);
            object.put("poi_id", poiId);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Only the success flag of the reply is read; there is no login retry, so it depends on an
     * existing session cookie.
     */
    public boolean getPreferences() {

        String url = (HTTPS+mServer+URL_PREFS);

        try {
            String response = okHttpGet(url);

            JSONObject jsonResponse = new JSONObject(response);

            return jsonResponse.optBoolean("success");

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns false without any request when the locator or the photo is null. repetition and
     * form_id are sent only when non-null, form_id as decimal text.
     */
    public boolean submitPhoto(Long idForm, PictureResponseLocator pictureResponseLocator, String photo) {

        if (pictureResponseLocator == null || photo == null) return false;

        ContentValues values = new ContentValues(4);
        values.put("response_id", pictureResponseLocator.getPid());
        values.put("photo", photo);
        if (pictureResponseLocator.getRepetition() != null) {
            values.put("repetition", pictureResponseLocator.getRepetition());
        }
        if (idForm != null) values.put("form_id", idForm.toString());

        Log.d("SUBMIT","id:"+pictureResponseLocator.getPid());
        Log.d("SUBMIT","photo:"+photo);
        Log.d("SUBMIT","repetition:"+pictureResponseLocator.getRepetition());

        String url = (HTTPS + mServer + URL_SUBMIT_PHOTO);
        try {
            Log.d("PHOTO_URL", "url: " + url);
            String response = postWithLoginRetry(url, values);
            Log.d("PHOTO_URL", "Response: "+response);

            JSONObject jsonResponse = new JSONObject(response);

            return jsonResponse.optBoolean("success");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * The cast requires the application context to be a SurveyApp; credentials are read on each
     * call, so changed ones apply to the next retry.
     */
    public void login() {
        final SurveyApp app = (SurveyApp) mContext.getApplicationContext();
        sendLoginRequest(app.getClient(), app.getUser(), app.getPassword());
    }

    /**
     * A lastChanged_seconds of 0 or less lists all groups; 3600 appends &changed_since=3600 after
     * cmd=list. JSON errors, a false success flag or null data give an empty list, while
     * IOExceptions propagate.
     */
    public List<ApiPoiGroup> getPoiGroups(long lastChanged_seconds) throws IOException {
        String url = HTTPS + mServer + URL_POI_GROUPS_LIST;
        if (lastChanged_seconds > 0) url += "&changed_since="+lastChanged_seconds;

        try{
            String response = getWithLoginRetry(url);
            JSONObject jsonResponse = new JSONObject(response);
            if (jsonResponse.optBoolean("success")) {
                if (!jsonResponse.isNull("data")) {
                    JSONArray data = jsonResponse.getJSONArray("data");
                    return PoiUtils.Companion.poiGroupsFromJsonArray(data);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new LinkedList<>();
    }

    /**
     * Page URL example: pageSize 50 and page 2 give /api/pois?page_size=50&page_num=2. Network,
     * JSON and number errors are all caught here, so a failed request also returns an empty list.
     */
    public List<ApiPoi> downloadPois(int pageSize, int page, long lastChanged_seconds) {
        String url = HTTPS + mServer + "/api/pois?page_size=" + pageSize + "&page_num=" + page;
        if (lastChanged_seconds > 0) url += "&changed_since="+lastChanged_seconds;

        try{
            String response = getWithLoginRetry(url);
            JSONObject jsonResponse  = new  JSONObject(response);
            if (jsonResponse.optBoolean("success")) {

                if (!jsonResponse.isNull("data")) {
                    JSONArray data = jsonResponse.getJSONArray("data");
                    return PoiUtils.Companion.poisFromJsonArray(data);
                }

            }

        } catch (JSONException | NumberFormatException | IOException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public String buildUrl(String url) {
        return HTTPS + mServer + url;
    }

}
