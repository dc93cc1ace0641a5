/*
 * Plays the device's part around the app under Robolectric (the Android host): the platform's
 * servers (PlatformServer), the Play Store's billing service bound to PlayBillingStandIn,
 * mounted external storage, the permissions the user granted, and the activities the app starts.
 * Web pages do not render here: a page's navigation is played by handing its URL to the web
 * view's client, as the WebView would.
 */
package platform;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayBillingStandIn;
import com.fensaria.greatqueen.android.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class Device {
    public final PlatformServer server;
    public final PlayBillingStandIn billing;
    public final Application app;
    public ActivityController<MainActivity> game;

    /** @param permissions what the user granted before the game starts */
    public Device(String... permissions) throws Exception {
        server = PlatformServer.start();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        billing = new PlayBillingStandIn(app);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(IInAppBillingService.PLAY_STORE_PACKAGE, "InAppBillingService"), billing);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();
        shadowOf(app).grantPermissions(permissions);
        // Frames (and so animations) come as the clock moves, not all at once.
        ShadowChoreographer.setPaused(true);
    }

    /** The user granted phone state and storage earlier. */
    public static Device usual() throws Exception {
        return new Device(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts the game's main activity and runs until it logs its login result. */
    public MainActivity launchGame() throws InterruptedException {
        startGame(new Intent());
        waitFor(() -> ShadowLog.getLogsForTag("GreatQueen").size() > 1);
        return game.get();
    }

    /** Starts the game's main activity from the launcher's intent. */
    public MainActivity startGame(Intent intent) {
        game = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup();
        return game.get();
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds (10 s at most). */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** Creates and resumes the activity the app started last, as the system would. */
    public <T extends Activity> T open(Class<T> type) throws InterruptedException {
        waitFor(() -> peekStarted(type) != null);
        Intent intent = peekStarted(type);
        // This also drops every other started intent, though the system would have started each of
        // those activities.
        shadowOf(app).clearNextStartedActivities();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Installs another app with a launcher activity. */
    public void installApp(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** Runs the service the app started last, as the system would; returns it. */
    public Service runStartedService() throws Exception {
        return run(shadowOf(app).getNextStartedService());
    }

    /** Hands a push message (its "notification" JSON) to the app's push service, as GCM would. */
    public Service push(String notification) throws Exception {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        ResolveInfo service = app.getPackageManager().queryIntentServices(message, 0).get(0);
        return run(message.setClassName(app, service.serviceInfo.name).putExtra("notification", notification));
    }

    private Service run(Intent intent) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // The start id here is always 1, whereas the system gives each start of a service its own
        // id.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    private Intent peekStarted(Class<?> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).peekNextStartedActivity();
        while (intent != null && (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()))) {
            shadowOf(app).getNextStartedActivity();
            intent = shadowOf(app).peekNextStartedActivity();
        }
        return intent;
    }

    /** The first web view in the activity's window. */
    public static WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Hands a link to the view's client, as the page would when the user taps it. */
    public static boolean tap(WebView view, String link) {
        boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /**
     * Plays the view's navigation to what it was last asked to load (a javascript: location change
     * is followed): the client may override it, then the page starts and finishes. Returns the URL
     * the view ends on.
     */
    public static String shownUrl(WebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        String location = url == null ? null : PostingWebView.locationOf(url);
        if (location != null) {
            url = location;
        }
        if (url == null || url.startsWith("javascript:")) {
            return url;
        }
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The client is also asked about loads the app requested itself, which a real WebView
        // never passes to it.
        while (client.shouldOverrideUrlLoading(view, url)) {
            String next = shadowOf(view).getLastLoadedUrl();
            if (next == null || next.equals(url) || next.startsWith("javascript:")) {
                return url;
            }
            url = next;
        }
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        shadowOf(Looper.getMainLooper()).idle();
        return url;
    }
}
