// The start: plays the phone around the real MainActivity under Robolectric. The folder named by
// -Dphone.storage (default target/phone) is the phone's storage. It launches the app, taps the setup
// screen's button, and reads standard input: while a system picker is open a line is what the user
// picks there (a folder's document id, or a file name made in Documents; empty cancels), else a line
// is one message that the page posts to SeltavanNative. It prints what the screen shows, each toast
// and each reply, and closes the app at the end of input.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.seltavan.paipan.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    public static final String ORIGIN = "https://www.paipan.example";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Phone.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Robolectric's threads outlive the run, so the JVM is ended here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        ExternalStorageProvider.install(new File(System.getProperty("phone.storage", "target/phone")));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = app.get();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        List<String> replies = new ArrayList<>();
        View shown = null;
        int toasts = 0, printed = 0;
        for (String line = ""; line != null; line = input.readLine()) {
            if (!line.isEmpty() || shadowOf(activity).peekNextStartedActivityForResult() != null) {
                if (!pick(activity, line)) SystemWebView.post(screen(activity), ORIGIN, true, line, replies);
                settle(activity);
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("[Toast] " + ShadowToast.getTextOfLatestToast());
            }
            while (printed < replies.size()) System.out.println("[reply] " + replies.get(printed++));
            if (screen(activity) != shown) print(shown = screen(activity));
            if (!(shown instanceof WebView) && shadowOf(activity).peekNextStartedActivityForResult() == null) {
                Button choose = (Button) ((ViewGroup) shown).getChildAt(2);
                System.out.println("> tap " + choose.getText());
                choose.performClick();
            }
            ShadowActivity.IntentForResult picker = shadowOf(activity).peekNextStartedActivityForResult();
            if (picker != null) System.out.println("[Picker] " + picker.intent.getAction() + " " + Objects.toString(picker.intent.getStringExtra(Intent.EXTRA_TITLE), ""));
        }
        app.pause().stop().destroy();
    }

    /** The view that the activity shows. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T screen(Activity activity) {
        return (T) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void print(View view) {
        if (view instanceof WebView) System.out.println("[WebView] " + shadowOf((WebView) view).getLastLoadedUrl());
        else if (view instanceof TextView) System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        else for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    /**
     * Answers the system picker that the app has open, if any, as the user would: in the folder
     * picker the document id of a folder, in the create-document picker a file name in Documents;
     * an empty answer cancels.
     */
    public static boolean pick(Activity activity, String answer) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        if (picker == null) return false;
        // Unlike the system create-document picker, which makes the document before it returns,
        // this only builds the document's uri.
        Intent data = answer.isEmpty() ? null : new Intent().setData(Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.intent.getAction())
                ? DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, answer)
                : DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Documents/" + answer));
        shadowOf(activity).receiveResult(picker.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        return true;
    }

    /** Waits until the app's I/O thread has done its work, then delivers what it posted to the UI thread. */
    public static void settle(Activity activity) throws Exception {
        Field io = MainActivity.class.getDeclaredField("io");
        io.setAccessible(true);
        ((ExecutorService) io.get(activity)).submit(() -> {}).get();
        ShadowLooper.idleMainLooper();
    }
}
