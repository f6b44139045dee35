/*
 * Serves common properties from a preferences cache that is filled again from the server once the
 * refresh interval has passed. Each typed getter runs on the application executor. It first calls
 * refreshCommonProps, then reads the stored string and parses it. refreshCommonProps uses a stored
 * timestamp to decide whether to fetch again. A cache that has never been filled makes the reader
 * wait until a fetch attempt ends, while a stale one is fetched again in the background.
 * getServerTime skips the cache entirely. The NoWait helpers limit a read to one second.
 */
package com.draledor.mocospace.android.api.service.impl;

import android.content.SharedPreferences;
import android.util.Log;

import com.draledor.mocospace.android.api.service.CommonPropsService;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.Properties;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CommonPropsServiceImpl implements CommonPropsService {
    protected static final String SERVER_TIME_URL = "/servlet/api/commonProps/getServerTime.do";

    public static final String SYSTEM_MSG_COMMON_PROP_KEY = "system.message";
    public static final String SYSTEM_MSG_PREF_KEY = "system.msg.text";
    public static final String APP_VERSION_PROP_KEY = "app.current.version";
    public static final String APP_PLUS_VERSION_PROP_KEY = "app.plus.current.version";
    public static final String API_MINIMUM_COMMON_PROP_KEY = "api.min.version";
    private static final String LOG_TAG = "Moco";
    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms. This fits in an int and is compared against a long time
     * difference.
     */
    private static final int COMMON_PROPS_REFRESH_MS = 12 * 60 * 60 * 1000;
    private static final CommonPropsServiceImpl instance = new CommonPropsServiceImpl();
    

    public static CommonPropsServiceImpl getInstance(){
        return instance;
    }

    private CommonPropsServiceImpl(){}
    
    @Override
    public Future<Long> getServerTime() {
        // Long.class makes the response come back as a Long. No session is needed, so this works
        // before login.
        RequestJob job = new RequestJob(SERVER_TIME_URL, Long.class);
        job.setRequiresSession(false);

        return ConnectionServiceImpl.makeServiceRequest(job);
    }

    @Override
    public Future<Boolean> getBoolean(final String propertyName, final boolean defaultValue) {
        return MocoApplication.execute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws InterruptedException {
                refreshCommonProps(false);

                // The default is turned into text so it goes through the same parse as a stored
                // value.
                String value = MocoApplication.getCommonPropsSharedPreferences().getString(propertyName, Boolean.toString(defaultValue));

                try {
                    // Any capitalisation of "true" reads as true. Every other text reads as false,
                    // e.g. "1" or "yes".
                    return Boolean.parseBoolean(value);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error parsing boolean: " + value, e);
                    return defaultValue;
                }
            }
        });
    }

    @Override
    public Future<Integer> getInt(final String propertyName, final int defaultValue) {
        return MocoApplication.execute(new Callable<Integer>() {
            @Override
            public Integer call() throws InterruptedException {
                refreshCommonProps(false);

                String value = MocoApplication.getCommonPropsSharedPreferences().getString(propertyName, Integer.toString(defaultValue));

                try {
                    // A stored "3.5" or an empty string throws NumberFormatException. With a
                    // default of 10, that read returns 10.
                    return Integer.parseInt(value);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error parsing integer: " + value, e);
                    return defaultValue;
                }
            }
        });
    }

    /**
     * Waits at most 1000 ms for getInt. A timeout, an interrupt or any other failure returns
     * defaultValue. So a first-ever read whose fetch takes over a second gets the default, while
     * the background task keeps running.
     */
    public int getIntNoWait(String propertyName, int defaultValue){
        int value;
        try {
            value = getInstance().getInt(propertyName, defaultValue).get(1000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Same one-second limit and fallback as getIntNoWait, applied to getBoolean.
     */
    public boolean getBoolNoWait(String propertyName, boolean defaultValue){
        boolean value;
        try {
            value = getInstance().getBoolean(propertyName, defaultValue).get(1000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            value = defaultValue;
        }

        return value;
    }

    @Override
    public Future<String> getString(final String propertyName, final String defaultValue) {
        return MocoApplication.execute(new Callable<String>() {
            @Override
            public String call() throws InterruptedException {
                refreshCommonProps(false);

                // The value is not parsed. The stored string is returned, or defaultValue when the
                // key is absent, which is null if the caller passed null.
                return MocoApplication.getCommonPropsSharedPreferences().getString(propertyName, defaultValue);
            }
        });
    }

    @Override
    public Future<Double> getDouble(final String propertyName, final double defaultValue) {
        return MocoApplication.execute(new Callable<Double>() {
            @Override
            public Double call() throws InterruptedException {
                refreshCommonProps(false);

                // Whole numbers parse too, e.g. a stored "12" returns 12.0.
                String value = MocoApplication.getCommonPropsSharedPreferences().getString(propertyName, Double.toString(defaultValue));

                try {
                    return Double.parseDouble(value);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error parsing double: " + value, e);
                    return defaultValue;
                }
            }
        });
    }

    /**
     * The getters all pass getLatest false. With false, a cache that was never filled blocks this
     * call until the fetch ends. With true, that first fetch runs in the background instead.
     * InterruptedException can only come from waiting on the blocking fetch.
     */
    public static void refreshCommonProps(boolean getLatest) throws InterruptedException {
        // 0 means no fetch has ever succeeded, because the timestamp is written only together with
        // the fetched values.
        final long lastRefresh = MocoApplication.getCommonPropsSharedPreferences().getLong("timeSinceCommonPropRefresh", 0);
        final long currentTime = System.currentTimeMillis();

        // Example: last refresh at 1,000,000 and now 44,200,000 gives a difference of exactly
        // 43,200,000, so a fetch starts.
        if (lastRefresh == 0 || currentTime - lastRefresh >= COMMON_PROPS_REFRESH_MS) {
            final Runnable refresh = new Runnable() {
                @Override
                public void run() {
                    // The job needs no session and no login, so properties can load before the
                    // user signs in.
                    RequestJob job = new RequestJob("/servlet/api/commonProps/getCommonProps.do", Properties.class);
                    job.setRequiresSession(false);
                    job.setRequiresLogin(false);
                    job.setFromNotification(true);

                    Properties properties;
                    try {
                        // Waits up to 45 units of the connection service's time unit. The result
                        // is cast to Properties.
                        properties = (Properties) ConnectionServiceImpl.makeServiceRequest(job).get(45L, ConnectionServiceImpl.timeUnit);
                        SharedPreferences.Editor editor = MocoApplication.getCommonPropsSharedPreferences().edit();

                        // Every key and value is cast to String and stored. Nothing is removed, so
                        // keys missing from the response keep their old values.
                        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                            editor.putString((String) entry.getKey(), (String) entry.getValue());
                        }

                        // The timestamp is written in the same commit as the values. A failed
                        // fetch leaves it unchanged, so the next read tries again.
                        editor.putLong("timeSinceCommonPropRefresh", System.currentTimeMillis());
                        // commit writes synchronously before the task ends, so a reader waiting on
                        // the first fetch then sees the new values.
                        editor.commit();
                    } catch (ExecutionException e) {
                        // ignored
                    } catch (TimeoutException e) {
                        // ignored
                    } catch (InterruptedException e) {
                        // ignored
                    } catch (Exception e){
                        // any Runtime error can happen here - e.g. out of memory during background task!!!
                        // It should not break the app
                    }
                }
            };

            // The first-ever read without getLatest blocks until the fetch ends, successful or
            // not.
            if (lastRefresh == 0 && !getLatest) {
                //We'll wait for a newest copy
                try {
                    // get() passes InterruptedException up to the caller. An ExecutionException is
                    // swallowed, and the reader falls back to the stored value or the default.
                    MocoApplication.execute(refresh).get();
                } catch (ExecutionException e) {
                    // ignored
                }
            } else if ((lastRefresh == 0 && getLatest) || currentTime - lastRefresh >= COMMON_PROPS_REFRESH_MS) {
                // The caller reads the current, possibly stale, values while this fetch runs.
                // Nothing records that a fetch is under way, so each reader that sees a stale
                // timestamp starts its own.
                MocoApplication.execute(refresh);
            }
        }
    }

}
