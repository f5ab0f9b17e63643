package com.ralvavan.dp.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.ralvavan.dp.connection.ConnectionGlobals.AFDPPortalType;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueImageType;
import com.ralvavan.dp.connection.ConnectionHelper.AFDPConnectionRequest;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.exception.CertificateNotFoundException;
import com.ralvavan.utils.web.HTTPRequest;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionHelperTest {

    /** A reply of the server, as HTTPRequest gives it. */
    private static HTTPRequest reply(String body) {
        // An anonymous subclass whose instance initialiser sets the protected success flag and
        // response text, so a canned body reaches parseResponse as if it had come back from that
        // URL.
        return new HTTPRequest("http://127.0.0.1/") {
            {
                _isSuccess = true;
                _responseString = body;
            }
        };
    }

    @Test
    public void initialisesFromTheCertificate() {
        ConnectionHelper connectionHelper = Connections.helper();
        // a hello request, built while no session is open
        connectionHelper.resetUserData();

        assertEquals(AFDPPortalType.AFDPPortalTypeAVE, connectionHelper.getPortalType());
        // The parameter map is left empty: only the base address and the certificate parameter
        // that the helper adds itself are checked.
        String url = connectionHelper.buildURLRequest(AFDPConnectionRequest.AFDPConnectionRequestConnect, new HashMap<String, Object>());
        assertTrue(url, url.startsWith("http://127.0.0.1:18231/applicationController.php?"));
        assertTrue(url, url.contains("appCertificate=com.codesrousseau.codesrousseau"));
    }

    @Test
    public void buildsTheImageUrlsOfAnIssueAndATitle() {
        ConnectionHelper connectionHelper = Connections.helper();

        // The mini-thumbnail type selects the thumbnail/low path, and the Point's 60 and 80 become
        // the width and height query parameters.
        assertEquals("http://127.0.0.1:18231/media/i101/thumbnail/low?format=png&width=60&height=80&upscale=true",
                connectionHelper.getImageUrlForIssue(IssueImageType.AFDPConnectionIssueImageMiniThumb, "i101", new Point(60, 80)));
        assertEquals("http://127.0.0.1:18231/media/title/t1?format=png", connectionHelper.getImageUrlForTitle("t1"));
        // Unlike the other two, this URL passes the id as a query parameter of the images
        // endpoint, with fixed formatting options around it.
        assertEquals("http://127.0.0.1:18231/images?service=KS-Default&error=404&keepaspect=1&format=jpg&uselength=1&upscale=0&id=i101&ratio_filter=0",
                connectionHelper.getImageUrl("i101"));
    }

    @Test
    public void aMissingCertificateThrowsCertificateNotFound() throws Exception {
        ConnectionHelper connectionHelper = Connections.helper();
        // initialize reports the failure on another thread as an uncaught exception, so a default
        // handler captures it and await polls until the reference is set.
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.set(e));
        try {
            connectionHelper.initialize("/no/such/certificat.aveapp", null);
            Throwable cause = Connections.await(thrown);
            // The exception may arrive wrapped, so the chain is walked to its root before its type
            // is checked.
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(String.valueOf(cause), cause instanceof CertificateNotFoundException);
        } finally {
            // Restored even when the assertion fails, since the default handler is global to the
            // JVM and would swallow later tests' errors.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void parsesServerResponsesIntoMaps() {
        ConnectionHelper connectionHelper = Connections.helper();
        // The crypt field carries a Base64 JSON array; with the seal's fields empty, the test
        // expects it decoded and stored under "issues".
        String issues = Base64.getEncoder().encodeToString("[{\"issue\":{\"id\":\"i1\",\"number\":2}}]".getBytes());

        ConnectionResponse list = connectionHelper.parseResponse(reply(
                "{\"result\":{\"status\":\"0\",\"message\":\"\"},\"data\":{\"crypt\":\"" + issues + "\",\"seal\":{\"crypted\":\"\",\"envKey\":\"\"}}}"));
        ConnectionResponse refused = connectionHelper.parseResponse(reply("{\"result\":{\"status\":\"602\",\"message\":\"No voucher\"}}"));
        ConnectionResponse plain = connectionHelper.parseResponse(reply("{\"result\":{\"status\":\"0\",\"message\":\"\"},\"data\":\"text\"}"));

        List<?> issueList = (List<?>) list.getDataMap().get("issues");
        // The JSON number 2 must come back as an Integer for this to equal the boxed 2.
        assertEquals(2, ((HashMap<?, ?>) ((HashMap<?, ?>) issueList.get(0)).get("issue")).get("number"));
        assertEquals(ConnectionErrorType.BadVoucherCodeError, refused.getConnectionError().getType());
        // The server's message is appended to the error type's own text after a newline.
        assertTrue(refused.getConnectionError().getMessage().endsWith("\nNo voucher"));
        assertNull(refused.getDataMap());
        // Status 0 alone isn't enough: a data field that is a plain string instead of an object is
        // expected to give a decoding error.
        assertEquals(ConnectionErrorType.DecodedResponseError, plain.getConnectionError().getType());
    }

    @Test
    public void givesTheTextOfEachErrorType() {
        ConnectionErrorFactory errorFactory = Connections.helper().getErrorFactory();
        ConnectionError noConnection = errorFactory.getError(ConnectionErrorType.NoConnectionError);

        // The texts come from string resources, so they are compared against getString instead of
        // literals, whatever the test locale.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dp_connection_error_no_connection), noConnection.getMessage());
        // A bad login joins two resource strings with one space.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dp_connection_error_account_not_valid) + " "
                + RuntimeEnvironment.getApplication().getString(R.string.dp_connection_error_check_login), errorFactory.getError(ConnectionErrorType.BadLoginError).getMessage());
        // NoError has an empty message, not null.
        assertEquals("", errorFactory.getError(ConnectionErrorType.NoError).getMessage());
    }
}
