/*
 * Refreshes the online-friends home screen widget. onStart throttles starts, shows a loading view
 * on each widget id and runs an UpdateRequest either inline or on the app executor. The request
 * reuses the friends list and counts that a paging tap carries in its intent. Otherwise it fetches
 * the first 20 buddies and the online user count, waiting up to 45 in
 * ConnectionServiceImpl.timeUnit for each. buildUpdate then lays out up to four online friends per
 * page with back and forward buttons. The service stops itself after each request, even on
 * failure.
 */
package com.draledor.mocospace.android.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.api.service.impl.BuddyServiceImpl;
import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.api.service.impl.UserServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.User;
import com.draledor.mocospace.android.presentation.home.MainWebView;
import com.draledor.mocospace.android.presentation.widget.OnlineFriendsWidgetProvider;

import java.io.BufferedInputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

/**
 *  A service that is invoked when a user's online friends home screen widget needs to be updated.
 */
public class OnlineFriendsWidgetUpdateService extends MocoService {

    private static final String LOG_TAG = "Moco";
    /**
     * Number of friend slots per page; buildUpdate indexes friendLayouts from 0 to NUM_FRIENDS -
     * 1, so the array must have at least this many entries.
     */
    private static final int NUM_FRIENDS = 4;
    /**
     * Four minutes in milliseconds, compared against elapsedRealtime differences in onStart.
     */
    public static final int MINIMUM_POLL_TIME = 1000 * 60 * 4;
    /**
     * Slot i holds the image, name text and container view ids for the i-th friend on a page.
     */
    private static final FriendsLayoutInfo[] friendLayouts = {
            new FriendsLayoutInfo(R.id.online_friends_widget_image1, R.id.online_friends_widget_text1, R.id.online_friends_widget_friend1),
            new FriendsLayoutInfo(R.id.online_friends_widget_image2, R.id.online_friends_widget_text2, R.id.online_friends_widget_friend2),
            new FriendsLayoutInfo(R.id.online_friends_widget_image3, R.id.online_friends_widget_text3, R.id.online_friends_widget_friend3),
            new FriendsLayoutInfo(R.id.online_friends_widget_image4, R.id.online_friends_widget_text4, R.id.online_friends_widget_friend4)
    };

    /**
     * Extra key that makes onStart run the update before returning instead of on the executor.
     */
    static final String SYNCHRONOUS_REQUEST = "synchronousRequest";
    /**
     * Static, so the throttle applies across service instances in the process; it starts at 0, so
     * the first start passes once the device has been up more than four minutes.
     */
    private static long lastUpdate;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void resetLastUpdateTime() {
        // After this, the next onStart passes the time check as if no update had run.
        lastUpdate = 0;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // A null intent carries no widget ids or data, so nothing is done.
        if (intent == null) {
            return;
        }
        // elapsedRealtime keeps counting during sleep. The check below lets URIs with the
        // provider's scheme and the host widget through at once, which getPagingIntent relies on
        // so paging responds immediately; any other start runs only if more than MINIMUM_POLL_TIME
        // has passed since the last run.
        long now = SystemClock.elapsedRealtime();
        final Uri uri = intent.getData();
        // Setup the API call in the background.
        if ((uri != null && OnlineFriendsWidgetProvider.URI_SCHEME.equals(uri.getScheme()) && "widget".equals(uri.getHost())) ||
                (now - lastUpdate > MINIMUM_POLL_TIME)) {
            // Every accepted run, paging included, restarts the throttle window.
            lastUpdate = now;
            Log.d(LOG_TAG, "Handling Moco widget update . . .");
            // The for-each needs EXTRA_APPWIDGET_IDS; if the array is absent it throws here and no
            // update is started.
            for (int appWidgetId : intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                OnlineFriendsWidgetProvider.setLoadingView(appWidgetId, this);
            }
            UpdateRequest request = new UpdateRequest(intent);
            // With SYNCHRONOUS_REQUEST the request, including its network waits, finishes before
            // onStart returns.
            if (intent.getBooleanExtra(SYNCHRONOUS_REQUEST, false)) {
                request.run();
            } else {
                MocoApplication.execute(request);
            }
        }
    }

    /**
     * Builds the views that will be used to update the friends control.
     *
     * @param context context
     * @param friends if null, then alternate view is used.
     * @return the views
     */
    @SuppressWarnings("ConstantConditions")
    private static RemoteViews buildUpdate(Context context, int appWidgetId, ApiSearchResult<User> friends, int numberOfUsersOnline, int currentPage) {
        // Counts online entries across all fetched results, not just the current page; this count
        // decides both the no-friends layout and whether forward paging is enabled.
        int numberOfFriendsOnline = 0;
        if (friends != null) {
            for (User friend: friends.getSearchResults()) {
                if (friend != null && friend.isOnline()) {
                    numberOfFriendsOnline++;
                }
            }
        }
        RemoteViews views;
        // Also taken when friends is null, since the count stays 0; that is why the
        // friends.getSearchResults calls in the other branch never see null.
        if (numberOfFriendsOnline == 0) {   // User does not have any online friends
            views = new RemoteViews(context.getPackageName(), R.layout.online_friends_widget_no_friends);
            Intent findFriendsIntent = new Intent(context, MainWebView.class);
            findFriendsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            findFriendsIntent.putExtra("url", "/wk/profile-browse.jsp");
            views.setOnClickPendingIntent(R.id.online_friends_widget_find_friends_button, PendingIntent.getActivity(context, 0, findFriendsIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        else {  // User has online friends
            views = new RemoteViews(context.getPackageName(), R.layout.online_friends_widget);
            //set each online friend's image, name and text

            for (int i = 0; i < NUM_FRIENDS; i++) {
                // Position in the full result list for slot i; for example, page 2, slot 1 gives
                // (2 - 1) * 4 + 1 = 5.
                int friendAt = ((currentPage - 1) * NUM_FRIENDS) + i;
                FriendsLayoutInfo layout = friendLayouts[i];
                // Positions past the end give null and hide the slot. Entries are picked by their
                // position among all results, not among online friends only, so an offline entry
                // leaves its slot invisible instead of being skipped.
                User curFriend = friends.getSearchResults().size() <= friendAt ? null : friends.getSearchResults().get(friendAt);
                if (curFriend != null && curFriend.isOnline()) {
                    views.setViewVisibility(layout.linearLayoutId, View.VISIBLE);
                    // With no image URL, the placeholder and the name text are shown; with one,
                    // the name text is hidden and the downloaded bitmap is used, falling back to
                    // the placeholder if the download fails.
                    if (curFriend.getImage1() == null) {
                        views.setImageViewResource(layout.imageId, R.drawable.no_photo);
                        views.setViewVisibility(layout.textId, View.VISIBLE);
                    }
                    else {
                        views.setViewVisibility(layout.textId, View.GONE);
                        // getBitmap blocks on network I/O for each friend shown, so one page may
                        // wait on up to four downloads.
                        Bitmap image = getBitmap(context, curFriend);
                        if (image == null) {
                            views.setImageViewResource(layout.imageId, R.drawable.no_photo);
                        }
                        else {
                            views.setImageViewBitmap(layout.imageId, image);
                        }
                    }
                    views.setTextViewText(layout.textId, curFriend.getName());

                    // clicking a friend opens their profile
                    Intent intent = new Intent(context, MainWebView.class);
                    intent.setAction(Intent.ACTION_MAIN).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .setData(Uri.parse("http://www.friendsite.example/" + curFriend.getName()))
                            .putExtra("user", curFriend).putExtra("new", true);
                    // The data URI includes the friend's name, so each friend gets a distinct
                    // pending intent despite the shared request code 0; FLAG_UPDATE_CURRENT
                    // refreshes its extras.
                    views.setOnClickPendingIntent(layout.linearLayoutId, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
                else {
                    views.setViewVisibility(layout.linearLayoutId, View.INVISIBLE);
                }
            }


            // Sets up page navigation
            if (numberOfFriendsOnline > (currentPage * NUM_FRIENDS) && currentPage <= 4) {
                // Forward is enabled when online friends remain beyond this page and the page is
                // at most 4, so page 5 is the furthest reachable; for example, 9 online on page 2
                // gives 9 > 8, which enables page 3.
                views.setImageViewResource(R.id.online_friends_widget_forward_button, R.drawable.web_forward_button_image);
                views.setOnClickPendingIntent(R.id.online_friends_widget_forward_button,
                        getPagingIntent(context, appWidgetId, currentPage + 1, friends, numberOfFriendsOnline, numberOfUsersOnline) );
            }
            else {
                views.setImageViewResource(R.id.online_friends_widget_forward_button, R.drawable.rt_arrow_disabled);
                // Disabled buttons get a pending broadcast of an empty Intent, so a tap is wired
                // but does nothing visible.
                views.setOnClickPendingIntent(R.id.online_friends_widget_forward_button, PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
            }
            if (currentPage != 1) {
                views.setImageViewResource(R.id.online_friends_widget_back_button, R.drawable.web_back_button_image);
                views.setOnClickPendingIntent(R.id.online_friends_widget_back_button,
                        getPagingIntent(context, appWidgetId, currentPage - 1, friends, numberOfFriendsOnline, numberOfUsersOnline) );
            }
            else {
                views.setImageViewResource(R.id.online_friends_widget_back_button, R.drawable.lt_arrow_disabled);
                views.setOnClickPendingIntent(R.id.online_friends_widget_back_button, PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        //always set the click event for the moco button
        Intent mocoIntent = new Intent(context, MainWebView.class);
        mocoIntent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        views.setOnClickPendingIntent(R.id.launch_moco_button, PendingIntent.getActivity(context, 0, mocoIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Shows the online count across all fetched results, which can exceed what the pages
        // display.
        views.setTextViewText(R.id.online_friends_widget_friends_count, Integer.toString(numberOfFriendsOnline));
        DecimalFormat f = new DecimalFormat("#,###,##0");
        // The pattern groups digits in threes with the locale's separator; for example, 1234567
        // shows as 1,234,567.
        views.setTextViewText(R.id.online_friends_widget_users_count, f.format(numberOfUsersOnline));
        return views;
    }

    private static PendingIntent getPagingIntent(Context context, int appWidgetId, int pageToLoad, ApiSearchResult<User> friends, int numberOfFriendsOnline, int numberOfUsersOnline) {
        // Sends the whole friend list and the counts back to this service, so the next page
        // renders without a network fetch.
        Intent intent = new Intent(context, OnlineFriendsWidgetUpdateService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
        intent.putExtra("onlineFriends", friends);
        intent.putExtra("numberOfFriendsOnline", numberOfFriendsOnline);
        intent.putExtra("page", pageToLoad);
        intent.putExtra("usersOnline", numberOfUsersOnline);
        // Page and widget id both go into the data URI, so each page of each widget gets its own
        // pending intent despite request code 0, and the host widget is part of what onStart
        // checks to skip its throttle.
        intent.setData(Uri.withAppendedPath(Uri.parse("online_friends_widget://widget" +
                "/id/#page" + pageToLoad), String.valueOf(appWidgetId)));
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static Bitmap getBitmap(Context context, User user) {
        String url = user.getImage1();
        Bitmap bitmap;
        try {
            // A value not starting with http is resolved to a 180 by 180 image URL through
            // UserServiceImpl and &amp; is unescaped. If resolution fails, the original value is
            // passed to new URL; a null result fails there and the outer catch returns null.
            if (!url.startsWith("http")) {
                try {
                    url = UserServiceImpl.getInstance().getUserImageUrl(user.getUid(), null, 180, 180).get(45, ConnectionServiceImpl.timeUnit);
                    if (url != null) {
                        url = url.replace("&amp;", "&");
                    }
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            URL aURL = new URL(url);

            BufferedInputStream bis = new BufferedInputStream(aURL.openStream());
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            bitmap = BitmapFactory.decodeStream(bis, null, options);
            bis.close();
        }
        catch (Throwable t) {
            t.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Updates the control UI
     *
     * @param intent with preloaded data for quicker UI update (but no forced data consistency)
     * @param friends if null, then alternate view is used.
     * @param pageToLoad the page of online friends to show, starting at 1
     * @param usersOnline the number of users online
     */
    private void updateWidgetUI(Intent intent, ApiSearchResult<User> friends, int pageToLoad, int usersOnline) {
        // Every widget id in the intent gets the same friends and page; paging intents carry
        // exactly one id.
        int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        // Set up the updates for the UI
        // Push update for this widgetId
        if (appWidgetIds != null) {
            ComponentName provider = new ComponentName(this, OnlineFriendsWidgetProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(this);

            for (int appWidgetId : appWidgetIds) {
                RemoteViews updateViews = buildUpdate(this, appWidgetId, friends, usersOnline, pageToLoad);
                manager.updateAppWidget(appWidgetId, updateViews);
            }
        }
    }
    class UpdateRequest implements Runnable {
        final Intent intent;

        UpdateRequest(Intent intent) {
            this.intent = intent;
        }
        @Override
        public void run() {
            try {
                // Paging intents carry both the list and the count; if either is missing, both are
                // fetched fresh, while pageToLoad still comes from the intent, defaulting to 1.
                @SuppressWarnings("unchecked") ApiSearchResult<User> friends = (ApiSearchResult<User>) intent.getSerializableExtra("onlineFriends");
                int pageToLoad = intent.getIntExtra("page", 1);
                int usersOnline = intent.getIntExtra("usersOnline", -1);
                if (friends == null || usersOnline == -1) {
                    // Both requests start before either is awaited, so they run concurrently; 20
                    // results at four per page match the five-page cap in buildUpdate.
                    Future<ApiSearchResult<User>> future = BuddyServiceImpl.getInstance().getBuddiesWithoutSession(1, 20, true);
                    Future<Integer> usersOnlineFuture = UserServiceImpl.getInstance().getNumbersUsersOnline(true);
                    // A timeout or failure in either wait skips the widget update, leaving the
                    // loading view that onStart set.
                    friends = future.get(45, ConnectionServiceImpl.timeUnit);
                    usersOnline = usersOnlineFuture.get(45, ConnectionServiceImpl.timeUnit);
                }

                updateWidgetUI(intent, friends, pageToLoad, usersOnline);
            } catch (InterruptedException e) {
                //noop
            } catch (ExecutionException e) {
                //noop
            } catch (TimeoutException e) {
                //noop
            } catch (Exception e) {
                //noop
            } finally {
                try {
                    // Runs after every request, success or failure; stopSelf without an id stops
                    // the service even if other starts are still queued on the executor.
                    OnlineFriendsWidgetUpdateService.this.stopSelf();
                } catch (Exception e) {
                    //noop
                }
            }
        }
    }
}
