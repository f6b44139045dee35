/*
 * Describes one API call (endpoint path, the type the response is read as, named parameters and
 * flags) and turns it into an Apache HttpClient GET or POST. Service classes build a job, set its
 * flags through the protected setters and pass it on. Later, generateHttpUriRequest merges three
 * sets of pairs into a URL query or a multipart body: the pairs returned by MD5Hash.addMD5Hash,
 * the caller's pairs and a random "r" value. This class only stores the login, session,
 * notification and jobId fields for other code to read. equals and hashCode compare jobs by path,
 * flags, return type and parameters.
 */
package com.draledor.mocospace.android.api.service.impl;

import android.util.Log;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.Pair;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * A service request which can be turned into an HTTP GET or POST request
 * against the API server.
 */
public class RequestJob {

    /**
     * Failure reported by an automatic login performed for this request.
     */
    private Exception autoLoginException;

    /**
     * Identifier passed to ProgressBroadcastingFileInputStream so that upload progress for this
     * job's files is reported under it; it stays 0 unless setJobId is called.
     */
    private int jobId;

    private final String path;

    private final Class<?> returnType;

    private boolean forceString = false;

    private boolean forceLogin = false;

    /**
     * If the response should be a collection type (like a list
     * or array), this will be {@code true}.
     */
    private boolean resultIsCollection;

    /**
     * {@code true} for POST requests, {@code false} for GET requests.
     */
    private boolean isPost;

    /**
     * Caller parameters in the order given; null when the job was built with none.
     */
    private final List<Pair<String, Object>> params;

    /**
     * Denotes whether or not this request object is being
     * used after being started via a notification.
     */
    private boolean fromNotification;

    /**
     * {@code true} if this request requires a logged in session.
     */
    private boolean requiresLogin = true;

    /**
     * {@code true} if this request requires a session ID.
     */
    private boolean requiresSession = true;

    /**
     * One instance shared by all jobs; it supplies the "r" value (0 to 4999) that is always placed
     * last among the request's pairs.
     */
    private static final Random random = new Random();

    // Headers for request
    private static final String HEADER_NAME = "Moco-User-Agent";
    private static final String HEADER_VALUE = "moco ";


    public RequestJob() {
        path = null;
        returnType = null;
        params = null;
    }

    /**
     * Copies the varargs into a new list so that addParameter can grow it; null or empty varargs
     * leave params null.
     */
    protected RequestJob(String path, Class<?> returnType, Pair<String, Object>... params) {
        this.path = path;
        this.returnType = returnType;
        if (params != null && params.length > 0) {
            this.params = new ArrayList<Pair<String, Object>>(params.length);
            for (Pair<String, Object> param : params) {
                this.params.add(param);
            }
        } else {
            this.params = null;
        }
    }

    /**
     * Appends to the list made by the constructor; a job created without parameters ignores the
     * call, because params is final and stays null.
     */
    public void addParameter(Pair<String, Object> param) {
        if (params != null) {
            params.add(param);
        }
    }

    protected void setJobId(int id) {
        jobId = id;
    }

    protected int getJobId() {
        return jobId;
    }

    protected boolean requiresSession() {
        return requiresSession;
    }

    /**
     * If set to true, a current session must be active to continue.  Setting
     * this to false also sets this job's requiresLogin to false.
     */
    protected void setRequiresSession(boolean requiresSession) {
        this.requiresSession = requiresSession;

        // Setting this to false also clears requiresLogin, but setting it back to true does not
        // restore requiresLogin, so call setRequiresLogin(true) afterwards if both are wanted.
        if (!this.requiresSession) {
            this.requiresLogin = false;
        }
    }

    protected boolean requiresLogin() {
        return requiresLogin;
    }

    /**
     * If set to true, this service requires a logged in session.
     */
    protected void setRequiresLogin(boolean requiresLogin) {
        this.requiresLogin = requiresLogin;
    }

    protected boolean isResultIsCollection() {
        return resultIsCollection;
    }

    protected void setResultIsCollection(boolean resultIsCollection) {
        this.resultIsCollection = resultIsCollection;
    }

    protected void setIsPost(boolean isPost) {
        this.isPost = isPost;
    }

    protected boolean isFromNotification() {
        return fromNotification;
    }

    protected void setFromNotification(boolean fromNotification) {
        this.fromNotification = fromNotification;
    }

    protected Class<?> getReturnType() {
        return returnType;
    }

    protected String getPath() {
        return path;
    }

    protected void setAutoLoginException(Exception autoLoginException) {
        this.autoLoginException = autoLoginException;
    }

    protected Exception getAutoLoginException() {
        return autoLoginException;
    }

    /**
     * Returns null if any step throws, for example when an upload file cannot be opened; the error
     * is logged first, so callers must handle null. Pairs are processed in this order: the API
     * pairs, the caller's pairs, then r. Example: a GET with userId=5 gives server + path + "?" +
     * the API pairs + "&userId=5&r=1234". The same job sent as a POST sends userId as a text part;
     * only pairs named r or starting with api_ stay in the query.
     */
    protected HttpUriRequest generateHttpUriRequest() {
        HttpUriRequest request = null;
        try {
            StringBuilder url = new StringBuilder(ConnectionServiceImpl.getServerName()).append(path);

            // Add the random Pair to the request.  Random generates values between 0 (inclusive) and the value in nextInt() (exclusive)
            Pair<String, Object> rParam = new Pair<String, Object>("r", random.nextInt(5000));

            // Perform MD5 hashing.
            Pair<String, Object> apiParams[] = MD5Hash.addMD5Hash(
                    MocoApplication.getApplicationSharedPreferences().getLong(MocoApplication.SERVER_TIME_DELTA_KEY, 0),
                    MocoApplication.getLoggedInUserId(), ConnectionServiceImpl.getApplicationContext().getString(R.string.currentApiLevel));

            // Sized for the API pairs, the caller's pairs and one extra slot for r, which is
            // written last at the final position.
            Pair<String, Object> parameters[] = new Pair[(params == null ? 0 : params.size()) + apiParams.length + 1];

            int position = 0;
            for (Pair<String, Object> apiParam : apiParams) {
                parameters[position++] = apiParam;
            }

            if (params != null) {
                for (Pair<String, Object> param : params) {
                    parameters[position++] = param;
                }
            }

            parameters[position] = rParam;

            boolean first = true;
            MultipartEntity multipartEntity = null;
            for (Pair<String, Object> param : parameters) {
                // Pairs with a null name or a null value are skipped, so they appear neither in
                // the URL nor in the body.
                if (param != null && param.first != null && param.second != null) {
                    // On a POST, a File value becomes a streamed multipart part; on a GET a File
                    // falls through to the query branch and is sent as its toString().
                    if (isPost && File.class.isAssignableFrom(param.second.getClass())) {
                        final File file = (File) param.second;

                        // Every other file is read through ProgressBroadcastingFileInputStream
                        // under jobId, buffered in 20480-byte blocks.
                        BufferedInputStream bis;

                        // mp4 and wav files are uploaded without progress broadcasting.
                        if (file.getName().endsWith(".mp4") || file.getName().endsWith(".wav"))
                            bis = new BufferedInputStream(new FileInputStream(file));
                        else
                            bis = new BufferedInputStream(new ProgressBroadcastingFileInputStream(MocoApplication.getMocoApplicationContext(), jobId, file), 20480);

                        // The entity is created lazily, so a POST whose pairs all belong in the
                        // query gets no entity at all.
                        if (multipartEntity == null)
                            multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                        multipartEntity.addPart(param.first, new InputStreamBody(bis, file.getName()) {
                            // Reports the file size so the part has a known length instead of the
                            // unknown length InputStreamBody gives by default.
                            @Override
                            public long getContentLength() {
                                return file.length();
                            }
                        });
                    } else if (isPost && !param.first.toString().startsWith("api_") && !param.first.toString().equals("r")) {
                        // Other POST values become UTF-8 text/plain parts; names starting with
                        // api_ and the r pair are left out here so that they still go in the URL.
                        if (multipartEntity == null) {
                            multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                        }

                        multipartEntity.addPart(param.first.toString(), new StringBody(param.second.toString(), ContentType.create("text/plain", "UTF-8")));
                    } else {
                        // first decides between "?" and "&", so the query starts correctly
                        // whichever branches the earlier pairs took.
                        if (first) {
                            url.append("?");
                            first = false;
                        } else {
                            url.append("&");
                        }

                        // Only the value is URL-encoded as UTF-8; the name is appended as it is.
                        url.append(param.first).append("=").append(URLEncoder.encode(param.second.toString(), "UTF-8"));
                    }
                }
            }

            if (!isPost) {
                request = new HttpGet(url.toString());
            } else {
                request = new HttpPost(url.toString());
                // A POST whose pairs all went to the query is sent with no entity.
                if (multipartEntity != null) {
                    ((HttpPost) request).setEntity(multipartEntity);
                }
            }

            request.setHeader(HEADER_NAME, HEADER_VALUE);
            request.setHeader("User-Agent", MocoApplication.getUserAgent());
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Unexpected error!", e);
        }

        return request;
    }

    public void setForceLogin(boolean forceLogin) {
        this.forceLogin = forceLogin;
    }

    public boolean isForceLogin() {
        return forceLogin;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        // Any subclass instance can match. returnType is compared only when both jobs have one, so
        // a null return type matches any type. The parameter lists must both be null, or be equal
        // element by element in order.
        if (o != null && RequestJob.class.isAssignableFrom(o.getClass())) {
            RequestJob job = (RequestJob) o;

            if (fromNotification != job.fromNotification)
                return false;
            else if (isPost != job.isPost)
                return false;
            else if (resultIsCollection != job.resultIsCollection)
                return false;
            else if (returnType != null && job.returnType != null && !returnType.equals(job.returnType))
                return false;
            else if (!path.equals(job.path))
                return false;
            else if (params != null || job.params != null) {
                if (params == null || job.params == null)
                    return false;
                else
                    return params.equals(job.params);
            } else
                return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Joins the path and the two flags into one string, e.g. "/p" + true + false hashes
        // "/ptruefalse"; equals also checks every field used here, so equal jobs hash alike.
        return (path + fromNotification + isPost).hashCode();
    }

    @Override
    public String toString() {
        // Each parameter is written as name / value followed by ", ", which leaves a trailing
        // separator after the last one.
        StringBuilder sb = new StringBuilder("path: ").append(path).append(", post: ").append(isPost).append(", notification: ").append(fromNotification).append(", requiresLogin: ").append(requiresLogin).append(", requiresSession: ").append(requiresSession).append(", returnType: ").append(returnType).append(", resultIsCollection: " + resultIsCollection).append(", params: ");

        if (params == null)
            sb.append("NONE");
        else {
            for (final Pair<String, Object> p : params) {
                sb.append(p.first).append(" / ").append(p.second).append(", ");
            }
        }

        return sb.toString();
    }

    public boolean isForceString() {
        return forceString;
    }

    public void setForceString(boolean forceString) {
        this.forceString = forceString;
    }
}
