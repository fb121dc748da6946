/*
 * Robolectric tests that drive MainActivity through its setup screen, its storage folder and the
 * messages its page posts. Each test gets a fresh temporary folder, installed in installThePhone
 * as the phone's storage with a Documents folder under primary. Most tests first call open, which
 * launches the activity, taps the setup button and picks Documents, so the app folder exists and
 * the page is loaded. send then posts a JSON message as the page would and calls Phone.settle,
 * which waits for the app's I/O thread and idles the main looper, so that replies are already
 * collected when it returns.
 */
package com.seltavan.paipan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import phone.ExternalStorageProvider;
import phone.Phone;
import phone.SystemWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page the app is expected to load; navigation tests treat any URL starting with it as
     * staying on the page.
     */
    private static final String APP_URL = "https://www.paipan.example/paipan/";
    /**
     * Smallest chart payload the write and export checks accept; version 2 is its only "2", so
     * replace("2", "1") yields a version-1 payload that is refused.
     */
    private static final String CHARTS = "{\"kind\":\"seltavan-paipan-charts\",\"version\":2,\"charts\":[]}";
    @Rule public TemporaryFolder storage = new TemporaryFolder();
    /**
     * documents mirrors the provider's id scheme, where "primary:Documents" is
     * root/primary/Documents; fileA and fileB are the two files that writes alternate between.
     */
    private File documents, fileA, fileB;

    @Before public void installThePhone() {
        // The flag is static and one test turns it off, so it is set again before every test or
        // that test's value would leak into later ones.
        SystemWebView.supported = true;
        ExternalStorageProvider.install(storage.getRoot());
        documents = new File(storage.getRoot(), "primary/Documents");
        fileA = new File(documents, "青岚排盘/命例数据-A.json");
        fileB = new File(documents, "青岚排盘/命例数据-B.json");
    }

    private static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Taps the setup screen's button and picks the folder with the given document id. */
    private static void choose(Activity activity, String folder) {
        ((ViewGroup) Phone.screen(activity)).getChildAt(2).performClick();
        // Phone.pick answers the folder picker with a tree URI for this document id; an id with no
        // folder on disk gives the app a folder the provider lists nothing for.
        Phone.pick(activity, folder);
    }

    private static ActivityController<MainActivity> open() {
        ActivityController<MainActivity> app = launch();
        choose(app.get(), "primary:Documents");
        return app;
    }

    /**
     * Returns an empty list when the app sends no reply, which the tests for wrong origins rely
     * on.
     */
    private static List<String> send(Activity activity, String origin, boolean isMainFrame, String message) throws Exception {
        List<String> replies = new ArrayList<>();
        SystemWebView.post(Phone.screen(activity), origin, isMainFrame, message, replies);
        Phone.settle(activity);
        return replies;
    }

    /**
     * Posts from the app's own origin in the main frame and requires exactly one reply.
     */
    private static JSONObject send(Activity activity, String message) throws Exception {
        List<String> replies = send(activity, Phone.ORIGIN, true, message);
        assertEquals(1, replies.size());
        return new JSONObject(replies.get(0));
    }

    /**
     * JSONObject quotes contents as a string, so the chart payload travels as text inside the
     * message rather than as a nested object.
     */
    private static String request(String action, String contents) throws Exception {
        return new JSONObject().put("id", 1).put("action", action).put("contents", contents).toString();
    }

    private static String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }

    private static void write(File file, String text) throws Exception {
        Files.writeString(file.toPath(), text);
    }

    /**
     * createIntent returns the given intent so a test can check that the activity starts exactly
     * that intent; the other answers are fixed.
     */
    private static WebChromeClient.FileChooserParams chooser(Intent intent) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return intent; }
        };
    }

    @Test public void firstLaunchShowsTheSetupScreenWhoseButtonOpensTheFolderPicker() {
        MainActivity activity = launch().get();
        assertEquals(R.drawable.app_icon, activity.getApplicationInfo().icon);
        ViewGroup setup = Phone.screen(activity);
        assertEquals("紫微排盘", ((TextView) setup.getChildAt(0)).getText().toString());
        assertTrue(((TextView) setup.getChildAt(1)).getText().toString().startsWith("第一次使用，请选择手机里的「文档」文件夹。"));
        assertEquals("选择文档文件夹", ((TextView) setup.getChildAt(2)).getText().toString());
        setup.getChildAt(2).performClick();
        // getNextStartedActivityForResult also removes the picker intent from the queue of started
        // activities.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertEquals(DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Documents"),
                picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class));
    }

    @Test public void choosingDocumentsMakesTheAppFolderAndOpensThePage() {
        MainActivity activity = open().get();
        assertTrue(new File(documents, "青岚排盘").isDirectory());
        // The permission is persisted on the tree URI, which is what lets a later launch skip the
        // setup screen.
        assertEquals(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Documents"),
                activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        WebView web = Phone.screen(activity);
        assertEquals(APP_URL, web.getUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
    }

    @Test public void aWrongOrUnusableFolderGivesAToastAndTheAppFolderItselfIsUsedAsItIs() throws Exception {
        MainActivity activity = launch().get();
        // Download is a real folder, but not Documents or the app folder, so it is refused by
        // name.
        choose(activity, "primary:Download");
        assertEquals("请选「文档」或其中的「青岚排盘」", ShadowToast.getTextOfLatestToast());
        // No folder exists at root/1234-ABCD/Documents, so the provider returns no row for it and
        // the app finds it unusable.
        choose(activity, "1234-ABCD:Documents");
        assertEquals("文档文件夹无法读写，请重新选择", ShadowToast.getTextOfLatestToast());
        assertTrue(Phone.screen(activity) instanceof LinearLayout);
        new File(documents, "青岚排盘").mkdir();
        // Picking the app folder itself makes writes land directly in it, with no second app
        // folder nested inside.
        choose(activity, "primary:Documents/青岚排盘");
        assertTrue(send(activity, request("write", CHARTS)).getBoolean("ok"));
        assertTrue(fileA.isFile());
    }

    @Test public void aLaterLaunchOpensTheStoredFolderAtOnceOrFallsBackWhenItIsGone() throws Exception {
        // Destroying the first activity leaves the persisted folder choice behind for the next
        // launch.
        open().destroy();
        assertEquals(APP_URL, ((WebView) Phone.screen(launch().get())).getUrl());
        new File(documents, "青岚排盘").delete();
        // File.delete removes only empty folders, so the app folder goes first; with Documents
        // gone the stored choice fails and the setup screen returns.
        documents.delete();
        assertTrue(Phone.screen(launch().get()) instanceof LinearLayout);
    }

    @Test public void withoutWebMessageListenerTheToastAndTheSetupScreenShow() {
        // With no WebView features reported, picking a good folder still ends on the setup screen.
        SystemWebView.supported = false;
        MainActivity activity = open().get();
        assertEquals("请更新系统 WebView，再打开应用", ShadowToast.getTextOfLatestToast());
        assertTrue(Phone.screen(activity) instanceof LinearLayout);
    }

    @Test public void writesAlternateBetweenTheTwoFilesAndReadReturnsTheNewest() throws Exception {
        MainActivity activity = open().get();
        // With neither file present, read answers ok with no data field.
        assertEquals("{\"id\":1,\"ok\":true}", send(activity, "{\"id\":1,\"action\":\"read\"}").toString());
        send(activity, request("write", CHARTS));
        send(activity, request("write", CHARTS.replace("[]", "[{}]")));
        // The first write goes to A with revision 1 and the second to B with revision 2, so read
        // picks B as the higher revision.
        assertEquals(1, new JSONObject(read(fileA)).getInt("revision"));
        assertEquals(2, new JSONObject(read(fileB)).getInt("revision"));
        assertEquals(read(fileB), send(activity, "{\"id\":1,\"action\":\"read\"}").getString("data"));
    }

    @Test public void readSkipsADamagedFilePrefersAOnATieAndFailsWhenNoneIsValid() throws Exception {
        MainActivity activity = open().get();
        // A is valid with revision 1; B claims revision 2 but lacks kind, version and charts, so
        // it fails the check and A is returned.
        write(fileA, CHARTS.replace("}", ",\"revision\":1}"));
        write(fileB, "{\"revision\":2}");
        assertEquals(read(fileA), send(activity, "{\"id\":1,\"action\":\"read\"}").getString("data"));
        // Both files are now valid at revision 1, and the tie goes to A.
        write(fileB, CHARTS.replace("[]", "[1]").replace("}", ",\"revision\":1}"));
        assertEquals(read(fileA), send(activity, "{\"id\":1,\"action\":\"read\"}").getString("data"));
        write(fileA, "damaged");
        write(fileB, "{}");
        assertEquals("文档中的两份命例文件都无法读取，请检查备份", send(activity, "{\"id\":1,\"action\":\"read\"}").getString("error"));
    }

    @Test public void aPayloadThatFailsTheCheckGetsAnErrorAndWritesNothing() throws Exception {
        MainActivity activity = open().get();
        assertEquals("命例文件格式不正确", send(activity, request("write", CHARTS.replace("2", "1"))).getString("error"));
        // 7 million characters of three UTF-8 bytes each pass 20 MB only when counted in bytes.
        String large = CHARTS.replace("[]", "[\"" + "命".repeat(7_000_000) + "\"]");
        assertEquals("命例文件超过 20 MB", send(activity, request("write", large)).getString("error"));
        // The app folder stays empty, so neither refused payload left a file behind.
        assertArrayEquals(new String[0], new File(documents, "青岚排盘").list());
    }

    @Test public void locationAndAnUnknownActionAreAnswered() throws Exception {
        MainActivity activity = open().get();
        assertEquals("文档 / 青岚排盘", send(activity, "{\"id\":1,\"action\":\"location\"}").getString("data"));
        // An unknown action is answered with ok false under the request's own id.
        assertEquals("{\"id\":2,\"ok\":false,\"error\":\"不支持的操作\"}", send(activity, "{\"id\":2,\"action\":\"delete\"}").toString());
    }

    @Test public void messagesFromElsewhereOrOffThePageGetNoReply() throws Exception {
        MainActivity activity = open().get();
        String location = "{\"id\":1,\"action\":\"location\"}";
        assertEquals(List.of(), send(activity, "https://other.example", true, location));
        assertEquals(List.of(), send(activity, Phone.ORIGIN, false, location));
        ((WebView) Phone.screen(activity)).loadUrl("https://www.paipan.example/other/");
        assertEquals(List.of(), send(activity, Phone.ORIGIN, true, location));
    }

    @Test public void exportWritesTheChosenDocumentUnderTheDatedName() throws Exception {
        MainActivity activity = open().get();
        File backup = new File(documents, "backup.json");
        // The backup starts longer than the export, so reading exactly CHARTS afterwards shows the
        // file was truncated, not overwritten in place.
        write(backup, CHARTS + CHARTS);
        List<String> replies = send(activity, Phone.ORIGIN, true, new JSONObject(request("export", CHARTS)).put("filename", "青岚命例备份-2026-12-12.json").toString());
        // peek leaves the intent queued so that Phone.pick can answer it.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/json", picker.getType());
        assertEquals("青岚命例备份-2026-12-12.json", picker.getStringExtra(Intent.EXTRA_TITLE));
        Phone.pick(activity, "backup.json");
        Phone.settle(activity);
        assertEquals(CHARTS, read(backup));
        // The reply arrives only once the picker returns, through the reply proxy kept from the
        // send at the top of the test.
        assertEquals(List.of("{\"id\":1,\"ok\":true,\"data\":\"saved\"}"), replies);
    }

    @Test public void exportFallsBackToTheDefaultNameAnswersARefusedOneAndCanBeCancelled() throws Exception {
        MainActivity activity = open().get();
        List<String> replies = send(activity, Phone.ORIGIN, true, new JSONObject(request("export", CHARTS)).put("filename", "../x.json").toString());
        assertEquals("已有导出操作正在进行", send(activity, request("export", CHARTS)).getString("error"));
        // While the first export waits on its picker, an invalid payload still gets the format
        // error rather than the busy one.
        assertEquals("命例文件格式不正确", send(activity, request("export", "{}")).getString("error"));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("青岚命例备份.json", picker.getStringExtra(Intent.EXTRA_TITLE));
        // Only the first export started a picker; the refused ones started none.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        Phone.settle(activity);
        assertEquals(List.of("{\"id\":1,\"ok\":true,\"data\":\"cancelled\"}"), replies);
    }

    @Test public void importHandsThePickedFileToThePageAndANewChooserAnswersTheOldOneWithNull() {
        MainActivity activity = open().get();
        WebView web = Phone.screen(activity);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        assertTrue(chrome.onShowFileChooser(web, answers::add, chooser(intent)));
        // Opening a second chooser answers the first one's callback with null before starting the
        // new intent.
        assertTrue(chrome.onShowFileChooser(web, answers::add, chooser(intent)));
        assertNull(answers.get(0));
        assertEquals(intent, shadowOf(activity).getNextStartedActivityForResult().intent);
        Uri picked = Uri.parse("content://downloads/1");
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, answers.get(1));
        // Robolectric now refuses to start intents that no activity resolves, so the next chooser
        // cannot start ACTION_GET_CONTENT and returns false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(web, answers::add, chooser(intent)));
    }

    @Test public void navigationStaysOnThePageAndBackGoesBackInIt() {
        MainActivity activity = open().get();
        WebView web = Phone.screen(activity);
        for (String url : new String[] {"https://other.example/", APP_URL + "chart"}) {
            // Proxy answers getUrl with the URL and every other method with true, such as
            // isForMainFrame.
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                    (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : true);
            // Loading is overridden, that is kept off the page, only for URLs outside APP_URL.
            assertEquals(!url.startsWith(APP_URL), shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request));
        }
        shadowOf(web).pushEntryToHistory(APP_URL);
        shadowOf(web).pushEntryToHistory(APP_URL + "chart");
        // With two history entries, back steps within the page instead of finishing the activity.
        activity.onBackPressed();
        assertEquals(APP_URL, web.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Destroying the activity answers a pending file chooser with null and destroys the WebView.
     */
    @Test public void closingAnswersAPendingChooserWithNull() {
        ActivityController<MainActivity> app = open();
        WebView web = Phone.screen(app.get());
        List<Uri[]> answers = new ArrayList<>();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, chooser(new Intent(Intent.ACTION_GET_CONTENT)));
        app.destroy();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
