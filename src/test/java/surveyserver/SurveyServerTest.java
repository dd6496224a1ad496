/*
 * Starts one HTTPS server for the whole class, on a port the system picks. Each test gets a fresh
 * OkHttp client, so no session cookie carries over from one test to the next. That client trusts
 * only the certificates in the server's own PKCS12 store and accepts every cookie. Tests log in
 * with a form post to login.php and then read JSON endpoints, parsing replies with the server's
 * Json helper.
 */
package surveyserver;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.FormBody;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server's own rules: who gets a session, and how POIs are paged and filtered. */
public class SurveyServerTest {

    private static String base;
    private OkHttpClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port; the number start returns becomes part of
        // every request URL.
        base = "https://localhost:" + SurveyServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        SurveyServer.stop();
    }

    @Before
    public void newClient() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(SurveyServer.trustStore().toFile())) {
            trust.load(in, SurveyServer.TRUST_STORE_PASSWORD.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        // With ACCEPT_ALL, the session cookie set by login.php is stored and sent on every later
        // call from this client. OkHttp needs the trust manager alongside the socket factory, and
        // here it is the first one built from the server's store.
        client = new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(new CookieManager(null, CookiePolicy.ACCEPT_ALL)))
                .sslSocketFactory(tls.getSocketFactory(), (X509TrustManager) tmf.getTrustManagers()[0])
                .build();
    }

    @Test
    public void onlyTheRightPasswordOpensASession() throws Exception {
        assertEquals(401, login("fieldpass2"));
        // A failed login leaves no session, so the protected endpoint refuses too.
        assertEquals(401, get("/ajax/prefs.php?mobile=1").code());
        assertEquals(200, login("fieldpass1"));
        try (Response prefs = get("/ajax/prefs.php?mobile=1")) {
            assertEquals("{\"success\":true}", prefs.body().string());
        }
    }

    @Test
    public void poisArePagedFromZeroAndChangedSinceKeepsDeactivatedOnes() throws Exception {
        login("fieldpass1");
        assertEquals(List.of(1L, 2L), poiIds("page_size=2&page_num=0"));
        // With two per page, page 2 starts at the fifth POI and only one remains. Page 3 is past
        // the end and gives an empty data list.
        assertEquals(List.of(7L), poiIds("page_size=2&page_num=2"));
        assertEquals(List.of(), poiIds("page_size=2&page_num=3"));
        // A page_size of 1000 fetches the whole changed_since set in one page.
        assertEquals(List.of(4L, 5L, 6L), poiIds("page_size=1000&page_num=0&changed_since=1705000000"));
    }

    private int login(String password) throws Exception {
        FormBody form = new FormBody.Builder().add("client", "demo").add("username", "field1")
                .add("password", password).add("rememberMe", "1").add("retcode", "1").build();
        try (Response r = client.newCall(new Request.Builder().url(base + "/login.php").post(form).build()).execute()) {
            return r.code();
        }
    }

    private Response get(String path) throws Exception {
        // Returns the open Response; callers close it, as the try blocks do.
        return client.newCall(new Request.Builder().url(base + path).build()).execute();
    }

    @SuppressWarnings("unchecked")
    private List<Long> poiIds(String query) throws Exception {
        List<Long> ids = new ArrayList<>();
        try (Response r = get("/api/pois?" + query)) {
            // The reply is a JSON object whose "data" array holds one object per POI. The Long
            // cast relies on the parser giving integers as Long.
            Map<String, Object> reply = (Map<String, Object>) SurveyServer.Json.parse(r.body().string());
            for (Object poi : (List<Object>) reply.get("data")) ids.add((Long) ((Map<String, Object>) poi).get("id"));
        }
        return ids;
    }
}
