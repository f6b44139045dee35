/*
 * Drives each NativeToWebBridge command through PagePlayer and checks what it produces: the last
 * URL the web view loaded, the site's request records, toasts, dialogs, stored preferences and
 * activities started through Robolectric's shadows. PagePlayer.command returns whether the bridge
 * handled the URL. When the bridge starts an activity for a result, the test answers it with
 * receiveResult or onActivityResult. Work that finishes on other threads is polled with await. The
 * After method clears the static sign-in accounts some tests set.
 */
package com.draledor.mocospace.android.presentation.home;

import static com.draledor.mocospace.android.SiteLogin.await;
import static com.draledor.mocospace.android.presentation.home.PagePlayer.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.ValueCallback;

import com.android.vending.billing.FakeStore;
import com.draledor.mocospace.android.AppTestRunner;
import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.application.MocoApplication;
import com.facebook.AccessToken;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

/** Each mocospace:// command of NativeToWebBridge, from the app's start, up to its result. */
@RunWith(AppTestRunner.class)
public class BridgeCommandsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetTestAccounts() {
        // The current access token and the Google account are static, so clearing them keeps the
        // seamless-login accounts from reaching other tests.
        AccessToken.setCurrentAccessToken(null);
        GoogleSignIn.setAccount(null);
    }

    /** A small PNG written into the file. */
    private static Uri photo(File file) throws Exception {
        // The bytes are written and the stream closed before the Uri is returned, so the file is
        // complete when the bridge reads it.
        FileOutputStream out = new FileOutputStream(file);
        out.write(Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mM4YWMDRwzEcQAREhQBhrsuHAAAAABJRU5ErkJggg==", 0));
        out.close();
        return Uri.fromFile(file);
    }

    @Test
    public void uploadPhotoSendsThePickedPhotoAndCallsThePageAlsoWhenPickedBeforeLogin() throws Exception {
        PagePlayer page = new PagePlayer(PagePlayer.launcher());
        assertTrue(page.command("mocospace://uploadPhoto?callBack=photoDone&albumId=x&setProfilePic=false"));
        ShadowActivity.IntentForResult chooser = shadowOf(page.activity).getNextStartedActivityForResult();
        // Request code 0 is the photo chooser.
        assertEquals(0, chooser.requestCode);
        // Writing the file at cameraPhotoUri and then returning RESULT_OK with no data acts as a
        // camera capture.
        photo(new File(page.activity.cameraPhotoUri.getPath())); // the camera writes its photo there
        shadowOf(page.activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(page.server + "/", page.lastUrl()); // nobody logged in: kept, page not called
        // Logging in lets the kept photo upload, and the site records it as the first uploadPhoto.
        page.logIn(101, "alice", "alice-pw1");
        await(() -> page.site.records("uploadPhoto").size() == 1);
        Thread.sleep(100); // FileUploadRunner drops an upload started within 100 ms of the last one

        // This time the chooser returns the picked file in the result data. With a user logged in,
        // the page callback runs at once, and the upload carries the album id, album name and
        // profile flag from the command.
        page.command("mocospace://uploadPhoto?callBack=photoDone&albumId=7&albumName=Trips&setProfilePic=true");
        chooser = shadowOf(page.activity).getNextStartedActivityForResult();
        shadowOf(page.activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo(new File(app.getCacheDir(), "picked.png"))));
        assertEquals("javascript:photoDone()", page.lastUrl());
        await(() -> page.site.records("uploadPhoto").size() == 2);
        Map<String, String> upload = page.site.records("uploadPhoto").get(1);
        assertEquals("7", upload.get("albumId"));
        assertEquals("Trips", upload.get("albumName"));
        assertEquals("true", upload.get("setProfilePic"));
    }

    @Test
    public void pickFileAnswersTheCallBackOrThePagesFileInput() throws Exception {
        PagePlayer page = new PagePlayer(PagePlayer.launcher());
        assertTrue(page.command("mocospace://pickFile?callBack=fileChosen"));
        ShadowActivity.IntentForResult chooser = shadowOf(page.activity).getNextStartedActivityForResult();
        // Request code 3 is the file picker, and the chosen Uri goes to the named JavaScript
        // callback quoted as a JSON string.
        assertEquals(3, chooser.requestCode);
        Uri file = photo(new File(app.getCacheDir(), "picked.png"));
        shadowOf(page.activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals("javascript:fileChosen(" + JSONObject.quote(file.toString()) + ")", page.lastUrl());

        // The array starts out non-null, so the later null check shows the callback really ran on
        // cancel.
        final Uri[] answer = {file};
        ((NativeToWebBridge.WebChromeClientBridge) page.chrome).openFileChooser(new ValueCallback<Uri>() {
            public void onReceiveValue(Uri value) {
                answer[0] = value;
            }
        });
        chooser = shadowOf(page.activity).getNextStartedActivityForResult();
        shadowOf(page.activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);

        final Uri[][] files = {null};
        // onShowFileChooser returns true to take over the chooser, then answers with an array
        // holding the picked file.
        assertTrue(page.chrome.onShowFileChooser(page.webView, value -> files[0] = value, null));
        chooser = shadowOf(page.activity).getNextStartedActivityForResult();
        shadowOf(page.activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, files[0][0]);
    }

    @Test
    public void upgradeShowsTheDialogAndLoadsTheFragmentsPage() throws Exception {
        PagePlayer page = new PagePlayer(PagePlayer.launcher());
        // The part after # is loaded relative to the server at once, while the url before it
        // becomes the store link that the dialog's positive button opens.
        page.command("mocospace://upgrade?url=market://details?id=com.example.newer#wk/home.jsp");
        assertEquals(page.server + "/wk/home.jsp", page.lastUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.upgrade_dialog_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's work run before the started activity is read.
        PagePlayer.idle();
        assertEquals(Uri.parse("market://details?id=com.example.newer"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void buyWithTheUnpaidStoreFailsAndATestOfferedPurchaseIsCreditedAndToldToThePage() throws Exception {
        FakeStore store = new FakeStore(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), store);
        PagePlayer page = new PagePlayer(PagePlayer.launcher());
        page.logIn(101, "alice", "alice-pw1");

        // FakeStore has not been told to offer gold_100, so the buy fails. The site logs one
        // request and one failure with errorCode 3, and a toast shows the unavailable message.
        page.command("mocospace://buy?productId=gold_100");
        final PagePlayer unpaid = page;
        await(() -> unpaid.site.records("logPurchaseFailure").size() == 1 && unpaid.site.records("logPurchaseRequest").size() == 1);
        assertEquals("3", page.site.records("logPurchaseFailure").get(0).get("errorCode"));
        assertEquals("gold_100", page.site.records("logPurchaseRequest").get(0).get("productId"));
        assertEquals("Billing service unavailable, please try again (2)", ShadowToast.getTextOfLatestToast());

        store.offerPurchase("gold_550");
        page = new PagePlayer(PagePlayer.launcher()); // a screen's BillingService takes one request per 5 seconds
        page.command("mocospace://buy?productId=gold_550");
        // The buy flow uses request code 4 on its intent sender. The buy page it starts is paid
        // through FakeStore, and the result is handed back to onActivityResult.
        assertEquals(4, shadowOf(page.activity).getLastIntentSenderRequest().requestCode);
        Intent buyPage = shadowOf(app).getNextStartedActivity();
        assertEquals(FakeStore.ACTION_BUY, buyPage.getAction());
        page.activity.onActivityResult(4, Activity.RESULT_OK, store.pay(buyPage));
        final PagePlayer paid = page;
        // The credit and the page callback finish off the main thread, so the test waits for
        // onGamePurchaseComplete before reading its JSON.
        await(() -> paid.lastUrl().startsWith("javascript:onGamePurchaseComplete("));
        assertTrue(page.lastUrl(), page.lastUrl().contains("\"debitResult\":\"SUCCESS\""));
        Map<String, String> credit = page.site.records("creditGold").get(0);
        assertEquals("SUCCESS", credit.get("debitResult"));
        assertTrue(credit.get("purchaseData"), credit.get("purchaseData").contains("\"productId\":\"gold_550\""));
        assertEquals(app.getString(R.string.purchase_complete), ShadowToast.getTextOfLatestToast());
        assertEquals(8, store.consumePurchase(3, app.getPackageName(), "token.1.gold_550")); // consumed

        // A canceled buy result only shows the purchase_canceled toast.
        page.activity.onActivityResult(4, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.purchase_canceled), ShadowToast.getTextOfLatestToast());

        // an item owned from before is credited and consumed first, then the buy page opens
        store.own("gold_1200", "earlier");
        store.offerPurchase("gold_1200");
        page = new PagePlayer(PagePlayer.launcher());
        page.command("mocospace://buy?productId=gold_1200");
        // The earlier owned purchase is credited first, giving a second creditGold whose page
        // callback carries mocoNonce "earlier", the value passed to own.
        assertEquals(2, page.site.records("creditGold").size());
        assertTrue(page.lastUrl(), page.lastUrl().contains("\"mocoNonce\":\"earlier\""));
        assertEquals(FakeStore.ACTION_BUY, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void seamlessLoginsToastTheErrorAndLoadTheSiteLoginWithATestAccount() throws Exception {
        PagePlayer page = new PagePlayer(PagePlayer.launcher());
        // With no access token and no signed-in account, each seamless login only shows an error
        // toast; the Google command first calls its showLoader function.
        page.command("mocospace://seamlesslogin?permissions=email&redirect=/wk/home.jsp&userIdToLink=5");
        assertEquals("Facebook login not available", ShadowToast.getTextOfLatestToast());
        page.command("mocospace://seamlesslogingoogle?showLoader=hideLoader&redirect=/wk/home.jsp");
        assertEquals("javascript:hideLoader()", page.lastUrl());
        assertEquals("Google sign-in not available", ShadowToast.getTextOfLatestToast());

        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-1"));
        page.command("mocospace://seamlesslogin?showLoader=hideLoader&permissions=email&redirect=/wk/home.jsp&userIdToLink=5");
        // With an access token, the site's facebook-login page is loaded with the token,
        // userIdToLink and the URL-encoded redirect.
        assertEquals(page.server + "/wk/login/facebook-login.jsp?accessToken=fb-token&userIdToLink=5&redirect=%2Fwk%2Fhome.jsp", page.lastUrl());
        GoogleSignIn.setAccount(new GoogleSignInAccount("alice@mail.example", "google-token"));
        page.command("mocospace://seamlesslogingoogle?redirect=/wk/home.jsp");
        assertEquals(page.server + "/wk/login/google-login.jsp?idToken=google-token&redirect=%2Fwk%2Fhome.jsp", page.lastUrl());
    }

    @Test
    public void reviewDialogStoresTheChosenAnswer() throws Exception {
        PagePlayer page = new PagePlayer(PagePlayer.launcher());
        // Review answers live in the myfile preferences and are keyed by the app version.
        SharedPreferences answers = app.getSharedPreferences("myfile", 0);
        String version = MocoApplication.getAppVersion();

        assertTrue(page.command("mocospace://review"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // remind later
        assertEquals(version, answers.getString("ReviewRequestNotNowForVersion", null));
        page.command("mocospace://review");
        // After "remind later", the third option changes to rate_us_dialog_option_3b.
        assertEquals(app.getString(R.string.rate_us_dialog_option_3b), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[2]);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // no, thanks
        // This choice stores a flag rather than a version.
        assertTrue(answers.getBoolean("ReviewRequestDontAsk", false));

        page.command("mocospace://review");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // the forum
        // The forum choice loads the forum topic and records this version as reviewed.
        assertTrue(page.lastUrl(), page.lastUrl().endsWith("/link/forum/forum_topic-view.jsp?topicid=2423863"));
        assertEquals(version, answers.getString("ReviewRequestReviewedForVersion", null));
        // Clearing the answers lets the dialog show again for the rate-now choice, which opens a
        // market link.
        answers.edit().clear().commit();
        page.command("mocospace://review");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // rate now
        assertEquals(version, answers.getString("ReviewRequestReviewedForVersion", null));
        assertEquals("market", shadowOf(app).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void appSettingsKeepTheMasterSwitchInStepWithItsSubSwitches() throws Exception {
        PagePlayer page = new PagePlayer(PagePlayer.launcher());
        page.command("mocospace://appSettings");
        ShadowActivity.IntentForResult settings = shadowOf(page.activity).getNextStartedActivityForResult();
        // Request code 2 opens settings, and the test builds UserSettings itself from the intent
        // that was sent.
        assertEquals(2, settings.requestCode);
        UserSettings screen = Robolectric.buildActivity(UserSettings.class, settings.intent).setup().get();
        CheckBoxPreference all = (CheckBoxPreference) screen.findPreference(app.getString(R.string.allNotificationsPrefKey));
        CheckBoxPreference im = (CheckBoxPreference) screen.findPreference(app.getString(R.string.notificationsIMEnabledPrefKey));
        CheckBoxPreference msg = (CheckBoxPreference) screen.findPreference(app.getString(R.string.notificationsMsgEnabledPrefKey));

        // Turning the IM switch off while the message switch is still on leaves the master on.
        toggle(im);
        assertTrue(all.isChecked());
        toggle(msg); // the last sub-switch off turns the master off
        assertFalse(all.isChecked());
        toggle(all); // the master on with both off turns both on
        assertTrue(im.isChecked() && msg.isChecked());
        toggle(all); // the master off leaves them
        assertTrue(im.isChecked() && msg.isChecked());
        // The stored values show the changes were written: the master is false while IM stays
        // true.
        SharedPreferences stored = app.getSharedPreferences(app.getString(R.string.preferences_name), 0);
        assertFalse(stored.getBoolean(app.getString(R.string.allNotificationsPrefKey), true));
        assertTrue(stored.getBoolean(app.getString(R.string.notificationsIMEnabledPrefKey), false));
    }

    /** What a tap on a check box does: ask the listener, then store the new state. */
    private static void toggle(CheckBoxPreference preference) {
        // The listener may veto the change, so only an accepted value is applied.
        boolean checked = !preference.isChecked();
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, checked)) {
            preference.setChecked(checked);
        }
    }

    @Test
    public void intentCommandsAndLinksStartTheirActivities() throws Exception {
        PagePlayer page = new PagePlayer(PagePlayer.launcher());
        page.command("mocospace://setOrientation?orientation=landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.activity.getRequestedOrientation());
        page.command("mocospace://setOrientation?orientation=portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.getRequestedOrientation());

        page.command("mocospace://systemSettings?screen=android.settings.WIFI_SETTINGS");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // A screen that is not a settings action falls back to the general settings screen.
        page.command("mocospace://systemSettings?screen=http://elsewhere.example");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        assertTrue(page.command("mocospace://shareIntent?subject=Hi&text=Join%20me"));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Join me", share.getStringExtra(Intent.EXTRA_TEXT));
        // Without text, shareIntent is not handled, so command returns false.
        assertFalse(page.command("mocospace://shareIntent"));

        // Market, tel and mailto links are each handled by starting ACTION_VIEW on the same Uri.
        for (String link : new String[] {"market://details?id=com.example.app", "tel:5550100", "mailto:alice@mail.example"}) {
            assertTrue(page.command(link));
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(link), started.getData());
        }

        page.command("mocospace://googleDialog?action=apprequests&title=Come&message=Join%20me");
        ShadowActivity.IntentForResult invite = shadowOf(page.activity).getNextStartedActivityForResult();
        // Request code 6 is the app invite, and an OK result shows the notify_message_sent toast.
        assertEquals(6, invite.requestCode);
        assertEquals(AppInviteInvitation.ACTION_APP_INVITE, invite.intent.getAction());
        assertEquals("Join me", invite.intent.getCharSequenceExtra("message").toString());
        shadowOf(page.activity).receiveResult(invite.intent, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.notify_message_sent), ShadowToast.getTextOfLatestToast());

        // The test moves to another page first, so the home command visibly loads the server root.
        page.webView.loadUrl(page.server + "/wk/chat.jsp");
        page.command("mocospace://home");
        assertEquals(page.server + "/", page.lastUrl());
    }

    @Test
    public void sourceShowsThePagesSourceInADebugBuild() throws Exception {
        // The package is marked debuggable before the page is built, so the source command and the
        // mocoDebug interface run in debug mode.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        PagePlayer page = new PagePlayer(PagePlayer.launcher());
        NativeToWebBridge.Debugger debug = (NativeToWebBridge.Debugger) shadowOf(page.webView).getJavascriptInterface("mocoDebug");
        new Thread(() -> { // the page runs the bridge's script, which hands its source to mocoDebug
            // The thread spins until the bridge has loaded its mocoDebug call, then hands over the
            // source. That source is what the dialog shows once command returns.
            while (!String.valueOf(page.lastUrl()).startsWith("javascript:mocoDebug.getString(")) {
                Thread.yield();
            }
            debug.getString("<html><body>Hi</body></html>");
        }).start();
        page.command("mocospace://source");
        assertEquals("<html><body>Hi</body></html>", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void sdkCommandsReachTheirStandIns() throws Exception {
        PagePlayer page = new PagePlayer(PagePlayer.launcher());
        page.command("mocospace://fbDialog?action=feed&name=Moco&description=Chat&link=https%3A%2F%2Fwww.chatsite.example%2F&picture=https%3A%2F%2Fwww.chatsite.example%2Fp.png&ref=app");
        // Each third-party call is checked through the log lines written under its tag.
        assertTrue(logged("FacebookStandIn", "ShareDialog.show ShareLinkContent[title=Moco, description=Chat, url=https://www.chatsite.example/"));
        page.command("mocospace://fbDialog?action=apprequests&message=Join");
        assertTrue(logged("FacebookStandIn", "AppInviteDialog.show AppInviteContent[applinkUrl="));

        page.command("mocospace://appsflyerEvent?eventName=level&eventValue=3");
        assertTrue(logged("AppsFlyerStandIn", "trackEvent level {level=3}"));
        page.command("mocospace://showRewardedVideo?adUnitId=bonus");
        assertTrue(logged("MoPubStandIn", "rewarded video shown adUnitId=bonus"));

        page.command("mocospace://interstitial"); // nobody logged in: no ads
        assertFalse(logged("MoPubStandIn", "MoPubInterstitial shown"));
        page.logIn(101, "alice", "alice-pw1");
        // Ads become enabled only after the login completes, which happens asynchronously.
        await(() -> page.activity.isUserAdsEnabled());
        page.command("mocospace://interstitial");
        assertTrue(logged("MoPubStandIn", "MoPubInterstitial shown adUnitId="));
    }

    @Test
    public void sendVoiceMessageUploadsTheRecordingAndMp3LinksPlay() throws Exception {
        PagePlayer page = new PagePlayer(PagePlayer.launcher());
        page.logIn(101, "alice", "alice-pw1");
        page.command("mocospace://sendVoiceMessage?cid=c1001&oid=101");
        // The first recording is dismissed with the negative button. Only the second, confirmed
        // with the positive button, reaches the site, carrying the command's cid and oid.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        page.command("mocospace://sendVoiceMessage?cid=c1001&oid=101");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> app.getString(R.string.notify_message_sent).equals(ShadowToast.getTextOfLatestToast()));
        List<Map<String, String>> sent = page.site.records("sendVoiceMessage");
        assertEquals(1, sent.size());
        assertEquals("c1001", sent.get(0).get("conversationId"));
        assertEquals("101", sent.get(0).get("conversationOwnerId"));

        String song = page.server + "/media/song.mp3";
        // Registering media info for the URL lets the shadow player prepare it, and the create
        // listener captures the player the bridge builds so the test can check that it plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        assertTrue(page.command(song));
        assertEquals(app.getString(R.string.song_buffering_message), ShadowToast.getTextOfLatestToast());
        assertTrue(player[0].isPlaying());
    }
}
