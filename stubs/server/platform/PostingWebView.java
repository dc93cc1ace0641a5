/*
 * The device's WebView under Robolectric, which renders nothing: besides what Robolectric's own
 * shadow records of loads, it keeps the last POST (URL and body) a web view was asked for.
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

    @Implementation
    protected void postUrl(String url, byte[] postData) {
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
