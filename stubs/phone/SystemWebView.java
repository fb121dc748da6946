// Stand-in for the phone's system WebView, which Robolectric lacks: Robolectric shadows, named in
// robolectric.properties, of the WebView calls that MainActivity makes beyond Robolectric's own
// WebView, and post(), which delivers a message to the page's listener as the page's script would.
package phone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class SystemWebView {
    /** Whether this WebView has the features that WebViewFeature asks for; a test may turn it off. */
    public static boolean supported = true;
    private static final Map<WebView, WebViewCompat.WebMessageListener> listeners = new WeakHashMap<>();

    private SystemWebView() {}

    /** Posts a message from origin's main frame or a subframe; each reply is added to replies. */
    public static void post(WebView view, String origin, boolean isMainFrame, String message, List<String> replies) {
        listeners.get(view).onPostMessage(view, new WebMessageCompat(message), Uri.parse(origin), isMainFrame, new JavaScriptReplyProxy() {
            @Override public void postMessage(String reply) {
                replies.add(reply);
            }
        });
    }

    @Implements(WebViewFeature.class)
    public static class Feature {
        @Implementation protected static boolean isFeatureSupported(String feature) {
            return supported;
        }
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        /**
         * Origin rules are ignored here, so post() delivers from any origin; WebView passes on
         * only messages from allowed origins.
         */
        @Implementation protected static void addWebMessageListener(WebView view, String jsObjectName, Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
            listeners.put(view, listener);
        }
    }

    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserParams {
        @Implementation protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }
}
