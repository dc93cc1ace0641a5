/*
 * The device's WebView under Robolectric, which renders nothing: besides what Robolectric's own
 * shadow records of loads, it keeps the last POST (URL and body) a web view was asked for, and
 * answers getUrl with the page shown, as a device does: a javascript: load leaves it, unless it
 * sets location.href.
 * Registered in src/test/resources/robolectric.properties.
 */
package platform;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {
    private String postedUrl;
    private byte[] postedData;

    private String pageUrl;

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        String location = locationOf(url);
        if (location != null) {
            pageUrl = location;
        } else if (!url.startsWith("javascript:")) {
            pageUrl = url;
        }
    }

    /** The page a javascript:location.href='...' load goes to, or null for another script. */
    static String locationOf(String url) {
        String prefix = "javascript:location.href='";
        return url.startsWith(prefix)
                ? url.substring(prefix.length(), url.length() - 1).replace("\\'", "'").replace("\\\\", "\\") : null;
    }

    @Implementation
    protected String getUrl() {
        return pageUrl;
    }

    /**
     * Any URL is taken as a POST here; Android's WebView loads a non-network URL by loadUrl,
     * ignoring the body.
     */
    @Implementation
    protected void postUrl(String url, byte[] postData) {
        pageUrl = url;
        postedUrl = url;
        postedData = postData;
    }

    /** "URL body" of the last POST the view was asked for, or null. */
    public static String lastPost(WebView view) {
        PostingWebView shadow = Shadow.extract(view);
        return shadow.postedUrl == null ? null
                : shadow.postedUrl + " " + new String(shadow.postedData, StandardCharsets.UTF_8);
    }
}
