/*
 * Starts the program under Robolectric, the Android host: the platform server stand-in, the
 * device's part (platform.Device), then the game's MainActivity, which initializes the SDK and
 * logs in. Prints the SDK's log and where it ended. Run by the README's start command; surefire
 * does not pick it up in the normal test run.
 */
package platform;

import android.webkit.WebView;

import com.fensaria.muse.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Device device = Device.usual();
        device.launchGame();
        LoginActivity login = device.open(LoginActivity.class);
        WebView page = Device.webView(login);
        System.out.println();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GreatQueen")) {
            System.out.println("GAME: " + item.msg);
        }
        System.out.println("GAME: showing " + login.getClass().getSimpleName() + " with page " + Device.shownUrl(page));
    }
}
