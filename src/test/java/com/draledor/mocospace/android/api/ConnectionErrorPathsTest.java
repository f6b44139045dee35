/*
 * Exercises how ConnectionServiceImpl fails jobs and recovers, using the test server's request
 * records to count what was really sent. Server-side errors must surface as their own exception
 * types. A job sent with remember-me credentials but no session logs in once and is resent, while
 * a wrong password fails the job after one login. A login-only job fails without sending when no
 * credentials are held, and a non-200 answer becomes an IOException. Credentials kept in the
 * cookie preferences are moved onto the server's domain.
 */
package com.draledor.mocospace.android.api;

import static com.draledor.mocospace.android.api.ApiServicesTest.ALICE;
import static com.draledor.mocospace.android.SiteLogin.base64;
import static com.draledor.mocospace.android.api.ApiServicesTest.failure;
import static com.draledor.mocospace.android.api.ApiServicesTest.get;
import static com.draledor.mocospace.android.api.ApiServicesTest.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.draledor.mocospace.android.AppTestRunner;
import com.draledor.mocospace.android.SiteLogin;
import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.api.service.impl.InstantMessageServiceImpl;
import com.draledor.mocospace.android.api.service.impl.RequestJob;
import com.draledor.mocospace.android.api.service.impl.UserServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.exceptions.ApiServiceException;
import com.draledor.mocospace.android.exceptions.ConversationNotFoundException;
import com.draledor.mocospace.android.exceptions.LoginRequiredException;
import com.draledor.mocospace.android.exceptions.NotAuthorizedException;

import java.io.IOException;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * How ConnectionServiceImpl fails jobs and recovers from a lost session.
 */
@RunWith(AppTestRunner.class)
public class ConnectionErrorPathsTest {
    /**
     * Builds the cookie string that initializeWithCookies takes: the uid, the base64 user name and
     * the base64 password, joined by "; ". A wrong password here still gives credentials that look
     * valid locally but are refused by the server.
     */
    private static String rememberMe(String password) {
        return "rmUid=" + ALICE + "; rmUser=" + base64("alice") + "; rmPass=" + base64(password);
    }

    @Test
    public void serverExceptionsArriveAsTheirOwnType() throws Exception {
        // Looking up an unknown name fails with ApiServiceException, and the exception keeps the
        // server's own message text.
        Throwable cause = failure(UserServiceImpl.getInstance().getUserByName("nobody"));
        assertTrue(String.valueOf(cause), cause instanceof ApiServiceException);
        assertEquals("no user named nobody", cause.getMessage());

        ApiServicesTest.logInAlice();
        // The conversation is asked for after a login, so the session check passes; the server's
        // refusal then arrives as the more specific ConversationNotFoundException.
        cause = failure(InstantMessageServiceImpl.getInstance().getInstantMessages(104, false, 5, false, false));
        assertTrue(String.valueOf(cause), cause instanceof ConversationNotFoundException);
    }

    @Test
    public void lostSessionLogsInOnceAndResends() throws Exception {
        // credentials held, but the web view has no cookies: the server asks for a login
        assertNotNull(ConnectionServiceImpl.initializeWithCookies(rememberMe("alice-pw1")));
        // No cookie for the server name shows that only the remember-me credentials are held, with
        // no session.
        assertNull(CookieManager.getInstance().getCookie(ConnectionServiceImpl.getServerName()));

        // getUser is sent, refused for want of a session, answered by one loginEncrypted and then
        // resent. That gives one login record and two getUser records, and the second one carries
        // uid 101.
        assertEquals("alice", get(UserServiceImpl.getInstance().getUser(-1)).getName());
        assertEquals(1, server().records("loginEncrypted").size());
        assertEquals(2, server().records("getUser").size());
        assertEquals("101", server().records("getUser").get(1).get("uid"));
        String cookies = CookieManager.getInstance().getCookie(ConnectionServiceImpl.getServerName());
        // The automatic login leaves a sid cookie in the web view's cookie manager, which later
        // requests reuse.
        assertTrue(cookies, cookies.contains("sid="));

        // the session cookie now serves the next call without another login
        assertEquals(2, get(InstantMessageServiceImpl.getInstance().getInstantMessageConversations(false)).size());
        // There is still only one login record, so the conversation call went through on the
        // stored session.
        assertEquals(1, server().records("loginEncrypted").size());
    }

    @Test
    public void failedAutomaticLoginFailsTheJob() throws Exception {
        // A wrong password passes the local credential check, so the job tries exactly one
        // automatic login. That login fails, the job fails with NotAuthorizedException, and
        // getUser is not resent.
        ConnectionServiceImpl.initializeWithCookies(rememberMe("wrong"));
        Throwable cause = failure(UserServiceImpl.getInstance().getUser(-1));
        assertTrue(String.valueOf(cause), cause instanceof NotAuthorizedException);
        assertEquals(1, server().records("loginEncrypted").size());
        assertEquals(1, server().records("getUser").size());

        // the app's user refresh fails the same way; a later read of the user tries it again
        MocoApplication.updateUserSharedPreferences(ALICE, base64("alice"), base64("wrong"));
        SiteLogin.await(() -> MocoApplication.getLoggedInUser() == null && server().records("loginEncrypted").size() >= 3);
        ApiServicesTest.logInAlice();
        // After a real login, polling getLoggedInUser eventually yields the user again, so the
        // earlier failure does not stop later lookups.
        SiteLogin.await(() -> MocoApplication.getLoggedInUser() != null);
        assertEquals("alice", MocoApplication.getLoggedInUser().getName());
    }

    @Test
    public void loginOnlyJobWithoutCredentialsFailsBeforeSending() throws Exception {
        // Nobody has logged in yet, so no remember-me credentials are held.
        assertFalse(ConnectionServiceImpl.isValidRememberMeCookies());
        Throwable cause = failure(InstantMessageServiceImpl.getInstance().getInstantMessageConversations(false));
        // The conversation list needs a login, so the job fails locally with
        // LoginRequiredException. The empty record list shows that nothing reached the server.
        assertTrue(String.valueOf(cause), cause instanceof LoginRequiredException);
        assertTrue(server().records("getInstantMessageConversations").isEmpty());

        // after logout the credentials are gone again
        ApiServicesTest.logInAlice();
        assertTrue(ConnectionServiceImpl.isValidRememberMeCookies());
        // clearCookies also drops the remember-me credentials, so a later login-only job would
        // fail the same way.
        ConnectionServiceImpl.clearCookies();
        assertFalse(ConnectionServiceImpl.isValidRememberMeCookies());
    }

    @Test
    public void non200AnswerFailsWithIOException() throws Exception {
        // The anonymous subclass turns off the session requirement in an instance initializer, so
        // the job goes straight to a path the server does not serve.
        RequestJob job = new RequestJob("/servlet/api/nothing/here.do", String.class) {
            {
                setRequiresSession(false);
            }
        };
        Throwable cause = failure(ConnectionServiceImpl.makeServiceRequest(job));
        assertTrue(String.valueOf(cause), cause instanceof IOException);
    }

    @Test
    public void oldCookiesMoveToTheServersDomain() throws Exception {
        // Credentials written only to the cookie preferences do not count as valid remember-me
        // cookies.
        MocoApplication.getCookiePreferences().edit().putString("rmUid", "101").putString("rmUser", base64("alice"))
                .putString("rmPass", base64("alice-pw1")).commit();
        assertFalse(ConnectionServiceImpl.isValidRememberMeCookies());
        // Migration turns the three stored entries into three cookies on the server's domain,
        // which is the loopback address of the test server. After that the credentials count as
        // valid.
        List<Cookie> cookies = ConnectionServiceImpl.initializeWithOldCookies();
        assertEquals(3, cookies.size());
        assertEquals("127.0.0.1", cookies.get(0).getDomain());
        assertTrue(ConnectionServiceImpl.isValidRememberMeCookies());

        MocoApplication.getCookiePreferences().edit().clear().commit();
        // With the preferences empty, migration yields an empty list rather than null.
        assertTrue(ConnectionServiceImpl.initializeWithOldCookies().isEmpty());
    }
}
