/*
 * Hosts a remote web page in a WebView and gives it a message channel for reading, writing and
 * exporting chart data, which is kept as JSON in a folder the user picks in shared storage. On
 * first launch, or when the saved folder grant can't be used, a setup screen launches the
 * document-tree picker; the granted tree URI is saved in activity preferences and resolved again
 * through folder() on each use. Page messages arrive in receive(), which runs read, write and
 * location on one background thread and sends export to the system create-document picker. Every
 * answer goes back by request id through respond() on the UI thread. Saves alternate between two
 * data files that carry a rising revision, and a read returns the highest-revision file that
 * passes checkPayload.
 */
package com.seltavan.paipan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String APP_URL = "https://www.paipan.example/paipan/";
    private static final String APP_ORIGIN = "https://www.paipan.example";
    private static final String FOLDER_NAME = "青岚排盘";
    private static final String[] DATA_FILES = {"命例数据-A.json", "命例数据-B.json"};
    /**
     * MAX_BYTES caps both the UTF-8 size checked in checkPayload and the bytes readFile will
     * accept; the other three are request codes matched in onActivityResult.
     */
    private static final int MAX_BYTES = 20_000_000, SELECT_FOLDER = 41, SELECT_IMPORT = 42, EXPORT_BACKUP = 43;
    /**
     * A single thread runs the data-file reads and writes one after another, so writeData's
     * look-up of the latest record and its write to the other file never interleave with another
     * request.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Holds the page's open file chooser until SELECT_IMPORT returns; it is answered with null if
     * a new chooser replaces it or the activity is destroyed, so the page is not left waiting.
     */
    private ValueCallback<Uri[]> fileCallback;
    private WebView webView;
    /**
     * Non-null only between receive accepting an export and onActivityResult handling
     * EXPORT_BACKUP, so at most one export waits on the picker.
     */
    private ExportRequest exportRequest;

    /**
     * With no saved tree the setup screen shows; otherwise folder() checks the grant and the
     * folder, and any failure, such as a revoked permission or an unwritable tree, also falls back
     * to setup.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        if (getPreferences(MODE_PRIVATE).getString("documentsTree", null) == null) {
            showFolderSetup();
            return;
        }
        try {
            folder();
            showWeb();
        } catch (Exception ignored) {
            showFolderSetup();
        }
    }

    /**
     * Setup screen built in code; its one button starts chooseFolder, whose result returns as
     * SELECT_FOLDER.
     */
    private void showFolderSetup() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(42, 40, 42, 40);
        TextView title = new TextView(this);
        title.setText("紫微排盘");
        title.setTextSize(28);
        box.addView(title);
        TextView desc = new TextView(this);
        desc.setText("第一次使用，请选择手机里的「文档」文件夹。应用会在其中建立「青岚排盘」，命例保存在这里。卸载重装后，再选同一个文件夹即可读回。\n\n应用需要联网打开排盘网页。");
        desc.setTextSize(17);
        desc.setPadding(0, 24, 0, 28);
        box.addView(desc);
        Button choose = new Button(this);
        choose.setText("选择文档文件夹");
        choose.setOnClickListener(v -> chooseFolder());
        box.addView(choose);
        setContentView(box);
    }

    private void chooseFolder() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag is what lets onActivityResult keep the grant across restarts.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // The initial URI only hints where the picker opens; if building it fails, the picker
        // still starts without it.
        try {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                    DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Documents"));
        } catch (Exception ignored) {}
        startActivityForResult(intent, SELECT_FOLDER);
    }

    /**
     * Accepts only trees from the external storage provider whose document id ends in ":Documents"
     * or ":Documents/" plus FOLDER_NAME; for example "primary:Documents" passes and
     * "primary:Download" fails, as does any id that can't be read.
     */
    private boolean isDocumentsLocation(Uri tree) {
        if (!"com.android.externalstorage.documents".equals(tree.getAuthority())) return false;
        try {
            String id = DocumentsContract.getTreeDocumentId(tree);
            return id.endsWith(":Documents") || id.endsWith(":Documents/" + FOLDER_NAME);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the tree itself when the user picked the app folder directly, otherwise finds or
     * creates a child named FOLDER_NAME. Each failure throws IllegalStateException with a
     * user-facing message, which callers show as a toast or send to the page as the error.
     */
    private DocumentFile folder() {
        String tree = getPreferences(MODE_PRIVATE).getString("documentsTree", null);
        if (tree == null) throw new IllegalStateException("请先选择文档文件夹");
        Uri selected = Uri.parse(tree);
        if (!isDocumentsLocation(selected)) throw new IllegalStateException("请选择手机本地存储的文档文件夹");
        DocumentFile documents = DocumentFile.fromTreeUri(this, selected);
        if (documents == null || !documents.canRead() || !documents.canWrite()) throw new IllegalStateException("文档文件夹无法读写，请重新选择");
        if (FOLDER_NAME.equals(documents.getName())) return documents;
        DocumentFile directory = documents.findFile(FOLDER_NAME);
        // Looking the folder up before creating it lets repeated calls reuse one folder instead of
        // making duplicates.
        if (directory == null) directory = documents.createDirectory(FOLDER_NAME);
        if (directory == null || !directory.isDirectory()) throw new IllegalStateException("无法建立青岚排盘文件夹");
        return directory;
    }

    private void showWeb() {
        // The message listener is the page's only route to storage, so without it the app returns
        // to the setup screen after a toast.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Toast.makeText(this, "请更新系统 WebView，再打开应用", Toast.LENGTH_LONG).show();
            showFolderSetup();
            return;
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true blocks main-frame navigation to any URL outside APP_URL; subframe
                // loads and URLs under APP_URL load in the WebView.
                return request.isForMainFrame() && !request.getUrl().toString().startsWith(APP_URL);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser that is still open gets null so the page's earlier request settles
                // before the new callback replaces it.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                try {
                    startActivityForResult(params.createIntent(), SELECT_IMPORT);
                    return true;
                } catch (Exception e) {
                    // If no activity can take the chooser intent, the callback is dropped and
                    // false tells the WebView no chooser was shown.
                    fileCallback = null;
                    return false;
                }
            }
        });
        // Injects the object SeltavanNative only into frames whose origin matches APP_ORIGIN;
        // every message is handed to receive.
        WebViewCompat.addWebMessageListener(
                webView,
                "SeltavanNative",
                Collections.singleton(APP_ORIGIN),
                (view, message, sourceOrigin, isMainFrame, replyProxy) -> receive(message, sourceOrigin, isMainFrame, replyProxy));
        setContentView(webView);
        webView.loadUrl(APP_URL);
    }

    /**
     * Expects a JSON object with an integer id, an action string and, for write and export, a
     * contents string; export may also carry a filename.
     */
    private void receive(WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        // Further gate on top of the listener's origin rule: messages from subframes, from other
        // origins, or sent while the page has left APP_URL are dropped with no reply.
        if (!isMainFrame || !APP_ORIGIN.equals(sourceOrigin.toString()) || webView == null || webView.getUrl() == null || !webView.getUrl().startsWith(APP_URL)) return;
        try {
            JSONObject request = new JSONObject(message.getData());
            int id = request.getInt("id");
            String action = request.getString("action");
            if ("export".equals(action)) {
                // A refused export is answered with its error, as read, write and location are.
                try {
                    String contents = request.getString("contents");
                    checkPayload(contents);
                    // Checked after validation, so a second export while the picker is open is
                    // answered with an error instead of replacing the pending one.
                    if (exportRequest != null) throw new IllegalStateException("已有导出操作正在进行");
                    exportRequest = new ExportRequest(id, contents, replyProxy);
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/json");
                    String defaultName = "青岚命例备份.json";
                    String requested = request.optString("filename", defaultName);
                    // Only a name of the form 青岚命例备份- with four, two and two digits joined by
                    // hyphens, then .json, is passed as the suggested title; anything else, or no
                    // filename, uses the default name.
                    intent.putExtra(Intent.EXTRA_TITLE, requested.matches("青岚命例备份-\\d{4}-\\d{2}-\\d{2}\\.json") ? requested : defaultName);
                    startActivityForResult(intent, EXPORT_BACKUP);
                } catch (Exception e) {
                    respond(replyProxy, id, null, e.getMessage());
                }
                return;
            }
            // The lambda captures the parsed request and the proxy, so the reply reaches the frame
            // that asked even though the work runs off the UI thread.
            io.execute(() -> {
                try {
                    String data = null;
                    if ("read".equals(action)) {
                        Record record = latestRecord();
                        // With no data file yet, read succeeds and the reply simply has no data
                        // field.
                        data = record == null ? null : record.contents;
                    } else if ("write".equals(action)) {
                        writeData(request.getString("contents"));
                    } else if ("location".equals(action)) {
                        data = "文档 / " + FOLDER_NAME;
                    } else {
                        throw new IllegalArgumentException("不支持的操作");
                    }
                    respond(replyProxy, id, data, null);
                } catch (Exception e) {
                    respond(replyProxy, id, null, e.getMessage());
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Builds {id, ok, data?, error?} with ok true exactly when error is null, and posts on the UI
     * thread because callers include the io thread.
     */
    private void respond(JavaScriptReplyProxy replyProxy, int id, String data, String error) {
        runOnUiThread(() -> {
            try {
                JSONObject response = new JSONObject();
                response.put("id", id);
                response.put("ok", error == null);
                if (data != null) response.put("data", data);
                if (error != null) response.put("error", error);
                replyProxy.postMessage(response.toString());
            } catch (Exception ignored) {}
        });
    }

    /**
     * Rejects null or more than MAX_BYTES UTF-8 bytes, then requires kind
     * "seltavan-paipan-charts", version 2 and a charts array of at most 10000 entries; a file with
     * version 1 fails as a format error. Returns the parsed object so callers can reuse it.
     */
    private JSONObject checkPayload(String contents) throws Exception {
        if (contents == null || contents.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new IllegalArgumentException("命例文件超过 20 MB");
        }
        JSONObject data = new JSONObject(contents);
        JSONArray charts = data.optJSONArray("charts");
        if (!"seltavan-paipan-charts".equals(data.optString("kind")) || data.optInt("version") != 2 || charts == null || charts.length() > 10000) {
            throw new IllegalArgumentException("命例文件格式不正确");
        }
        return data;
    }

    /**
     * Reads in 8 KB chunks and fails as soon as the total would pass MAX_BYTES, so an oversized
     * file is never loaded whole; the bytes are decoded as UTF-8.
     */
    private String readFile(DocumentFile file) throws Exception {
        try (InputStream input = getContentResolver().openInputStream(file.getUri());
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw new IllegalStateException("命例文件无法打开");
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (output.size() + read > MAX_BYTES) throw new IllegalStateException("命例文件超过 20 MB");
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Unreadable or invalid files are skipped and the highest revision wins; for example A at
     * revision 5 and B at 6 returns B, and a corrupt B returns A. Returns null when neither file
     * exists, and throws only when some file exists but none is valid.
     */
    private Record latestRecord() throws Exception {
        DocumentFile directory = folder();
        Record latest = null;
        int found = 0;
        for (int index = 0; index < DATA_FILES.length; index += 1) {
            DocumentFile file = directory.findFile(DATA_FILES[index]);
            if (file == null) continue;
            found += 1;
            try {
                String contents = readFile(file);
                JSONObject data = checkPayload(contents);
                Record record = new Record(index, data.optInt("revision", 0), contents);
                // Strict comparison keeps the earlier entry in DATA_FILES when revisions tie, as
                // does a missing revision, which counts as 0.
                if (latest == null || record.revision > latest.revision) latest = record;
            } catch (Exception ignored) {}
        }
        if (found > 0 && latest == null) throw new IllegalStateException("文档中的两份命例文件都无法读取，请检查备份");
        return latest;
    }

    /**
     * Validates first, then writes the slot opposite the latest record with its revision plus one:
     * latest A at revision 5 gives B at 6, and the next save gives A at 7. With no valid file it
     * writes A at revision 1. Reading the file back and validating it turns a bad write into an
     * error.
     */
    private void writeData(String contents) throws Exception {
        JSONObject data = checkPayload(contents);
        Record latest = latestRecord();
        // Write into the other data file so the newest readable copy stays untouched.
        int slot = latest == null ? 0 : 1 - latest.index;
        // Any revision the page sent is replaced, so the counter is kept only here.
        data.put("revision", latest == null ? 1 : latest.revision + 1);
        DocumentFile directory = folder();
        DocumentFile file = directory.findFile(DATA_FILES[slot]);
        if (file == null) file = directory.createFile("application/json", DATA_FILES[slot]);
        if (file == null) throw new IllegalStateException("无法建立命例文件");
        // Mode "wt" truncates, so shorter contents leave no trailing bytes from the older copy.
        try (OutputStream output = getContentResolver().openOutputStream(file.getUri(), "wt")) {
            if (output == null) throw new IllegalStateException("命例文件无法写入");
            output.write(data.toString().getBytes(StandardCharsets.UTF_8));
            output.flush();
        }
        checkPayload(readFile(file));
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == SELECT_FOLDER) {
            if (result == RESULT_OK && data != null && data.getData() != null) {
                Uri tree = data.getData();
                // A wrong location keeps the setup screen and stores nothing, so the user can pick
                // again.
                if (!isDocumentsLocation(tree)) {
                    Toast.makeText(this, "请选「文档」或其中的「青岚排盘」", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // The grant is taken before the URI is saved, so if taking it fails nothing is
                    // stored.
                    getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getPreferences(MODE_PRIVATE).edit().putString("documentsTree", tree.toString()).apply();
                    folder();
                    showWeb();
                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        } else if (request == SELECT_IMPORT) {
            if (fileCallback != null) {
                // parseResult yields null on cancel, so the page's chooser resolves empty rather
                // than hanging.
                fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
                fileCallback = null;
            }
        } else if (request == EXPORT_BACKUP) {
            // Cleared first, so a new export can be accepted while this one is still being
            // written.
            ExportRequest pending = exportRequest;
            exportRequest = null;
            if (pending == null) return;
            if (result != RESULT_OK || data == null || data.getData() == null) {
                // A cancelled picker is answered as success with data "cancelled", which the page
                // can tell apart from an error.
                respond(pending.proxy, pending.id, "cancelled", null);
                return;
            }
            Uri output = data.getData();
            io.execute(() -> {
                // Export writes the page's contents as sent, without the revision stamping
                // writeData does.
                try (OutputStream stream = getContentResolver().openOutputStream(output, "wt")) {
                    if (stream == null) throw new IllegalStateException("备份文件无法写入");
                    stream.write(pending.contents.getBytes(StandardCharsets.UTF_8));
                    stream.flush();
                    respond(pending.proxy, pending.id, "saved", null);
                } catch (Exception e) {
                    respond(pending.proxy, pending.id, null, e.getMessage());
                }
            });
        }
    }

    /**
     * Back steps through WebView history before leaving the activity.
     */
    @Override public void onBackPressed() {
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    /**
     * shutdown lets already queued storage tasks finish but accepts no new ones.
     */
    @Override protected void onDestroy() {
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        if (webView != null) webView.destroy();
        io.shutdown();
        super.onDestroy();
    }

    /**
     * One valid data file: its index into DATA_FILES, its revision (0 when absent) and its raw
     * text.
     */
    private static final class Record {
        final int index, revision;
        final String contents;
        Record(int index, int revision, String contents) {
            this.index = index;
            this.revision = revision;
            this.contents = contents;
        }
    }

    /**
     * Holds an export request while the picker is open; the proxy is kept so the answer reaches
     * the frame that asked.
     */
    private static final class ExportRequest {
        final int id;
        final String contents;
        final JavaScriptReplyProxy proxy;
        ExportRequest(int id, String contents, JavaScriptReplyProxy proxy) {
            this.id = id;
            this.contents = contents;
            this.proxy = proxy;
        }
    }
}
