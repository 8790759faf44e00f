/*
 * Drives MainActivity's NativeFileSaver plugin through Capacitor's bridge under Robolectric, the
 * way the page's JavaScript would. Each test posts JSON messages to the bridge's androidBridge
 * interface and waits for the JavaScript reply the bridge evaluates in the WebView. It then
 * inspects the staged files under the cache directory's received-files folder. A save runs
 * beginSave, then appendChunk calls, then finishSave or abortSave, and the token from beginSave
 * ties these calls together. The calls counter gives every message a fresh callback id, so each
 * reply can be matched to its call.
 */
package org.valvodor.opticaltransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Pre-incremented in post, so ids start at "1" and never repeat within a test; reply depends
     * on this because it matches scripts by id.
     */
    private int calls;

    @Before
    public void start() {
        // Capacitor's bridge refuses to start without a current WebView.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start and resume, so the bridge and its
        // plugins exist before any message is posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void startsWithTheBridgeHoldingTheFileSaver() {
        assertNotNull(activity.getBridge().getPlugin("NativeFileSaver"));
    }

    @Test
    public void beginSaveStagesAnEmptyFilePerSave() throws Exception {
        // Each begin must yield its own token and its own file, and the file stays empty because
        // the size is only the declared total.
        assertNotEquals(begin("a.txt", 3), begin("b.txt", 4));
        assertEquals(2, staged().length);
        for (File file : staged()) assertEquals(0, file.length());
    }

    @Test
    public void appendChunkAppendsEachChunk() throws Exception {
        String token = begin("a.txt", 5);
        assertTrue(append(token, "hel").getBoolean("success"));
        assertTrue(append(token, "lo").getBoolean("success"));
        // append base64-encodes "hel" and "lo", and the plugin decodes them and writes them in
        // order, giving the five declared bytes.
        assertEquals("hello", new String(Files.readAllBytes(staged()[0].toPath())));
    }

    @Test
    public void finishSaveCopiesTheStagedBytesWhereThePickerPoints() throws Exception {
        String token = begin("a.txt", 5);
        append(token, "hello");
        // post is used instead of call because finishSave replies only after the picker answers;
        // calling reply first would run out await's polling and fail.
        String id = post("finishSave", "token", token);
        File destination = new File(activity.getFilesDir(), "picked.txt");
        Intent picker = answerPicker(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(destination)));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("text/plain", picker.getType());
        assertEquals("a.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(reply(id).getJSONObject("data").getBoolean("saved"));
        assertEquals("hello", new String(Files.readAllBytes(destination.toPath())));
        assertEquals(0, staged().length);
    }

    @Test
    public void abortSaveDiscardsTheStagedFile() throws Exception {
        String token = begin("a.txt", 5);
        assertTrue(call("abortSave", "token", token).getBoolean("success"));
        assertEquals(0, staged().length);
        assertFalse(append(token, "hello").getBoolean("success"));
    }

    @Test
    public void destroyDeletesEveryStagedFile() throws Exception {
        begin("a.txt", 3);
        begin("b.txt", 4);
        // Taking the activity through pause, stop and destroy must remove the staged files of
        // saves that never finished.
        controller.pause().stop().destroy();
        assertEquals(0, staged().length);
    }

    @Test
    public void beginSaveChecksTheSizeAndCleansTheName() throws Exception {
        // A beginSave without a size fails.
        assertFalse(call("beginSave", "fileName", "a.txt").getBoolean("success"));
        // Both slash kinds are treated as separators, leaving "c.txt"; later a blank "  " falls
        // back to "received-file". The picker is cancelled because only its title is checked.
        post("finishSave", "token", begin("a/b\\c.txt", 0));
        assertEquals("c.txt", answerPicker(Activity.RESULT_CANCELED, null).getStringExtra(Intent.EXTRA_TITLE));
        post("finishSave", "token", begin("  ", 0));
        assertEquals("received-file", answerPicker(Activity.RESULT_CANCELED, null).getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void appendChunkRejectsBadCallsAndDiscardsOnBadData() throws Exception {
        assertFalse(append("unknown", "hello").getBoolean("success"));
        String missingData = begin("a.txt", 5);
        // A call missing data fails but leaves the save open, as the next append of "hello"
        // succeeds.
        assertFalse(call("appendChunk", "token", missingData).getBoolean("success"));
        assertTrue(append(missingData, "hello").getBoolean("success"));
        String tooLong = begin("b.txt", 4);
        // Five bytes into a save declared at four fail; so does the undecodable "x". Both failures
        // discard their files, leaving one file, and the later "hell" on tooLong fails because its
        // save is gone.
        assertFalse(append(tooLong, "hello").getBoolean("success"));
        String undecodable = begin("c.txt", 4);
        assertFalse(call("appendChunk", "token", undecodable, "data", "x").getBoolean("success"));
        assertEquals(1, staged().length);
        assertFalse(append(tooLong, "hell").getBoolean("success"));
    }

    @Test
    public void finishSaveRejectsAShortFileAndAnswersACancelledPicker() throws Exception {
        String shortFile = begin("a.txt", 5);
        append(shortFile, "hell");
        // "hell" is four of five declared bytes, so finishSave fails without a picker and still
        // deletes the staged file.
        assertFalse(call("finishSave", "token", shortFile).getBoolean("success"));
        assertEquals(0, staged().length);
        String id = post("finishSave", "token", begin("b.txt", 0));
        answerPicker(Activity.RESULT_CANCELED, null);
        // A cancelled picker gives saved false rather than an error, and the staged file is still
        // removed.
        assertFalse(reply(id).getJSONObject("data").getBoolean("saved"));
        assertEquals(0, staged().length);
    }

    private String begin(String fileName, long size) throws Exception {
        JSONObject reply = call("beginSave", "fileName", fileName, "mimeType", "text/plain", "size", size);
        return reply.getJSONObject("data").getString("token");
    }

    private JSONObject append(String token, String text) throws Exception {
        return call("appendChunk", "token", token, "data", Base64.getEncoder().encodeToString(text.getBytes()));
    }

    private File[] staged() {
        File[] files = new File(activity.getCacheDir(), "received-files").listFiles();
        return files == null ? new File[0] : files;
    }

    private JSONObject call(String method, Object... options) throws Exception {
        return reply(post(method, options));
    }

    /** Posts the page's message to the bridge, as Capacitor's JavaScript does, and gives its callback id. */
    private String post(String method, Object... options) throws Exception {
        JSONObject data = new JSONObject();
        // options alternate key and value, and values keep their Java types, so size is sent as a
        // number.
        for (int i = 0; i < options.length; i += 2) data.put((String) options[i], options[i + 1]);
        String id = String.valueOf(++calls);
        // Takes the object the bridge registered under androidBridge; postMessage gets the same
        // JSON string the page would send.
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject().put("callbackId", id).put("pluginId", "NativeFileSaver")
                .put("methodName", method).put("options", data).toString());
        return id;
    }

    /** The reply that the page gets for the callback id, as window.Capacitor.fromNative(reply). */
    private JSONObject reply(String id) throws Exception {
        // Only the most recently evaluated script is visible, so the reply is found once the last
        // script carries this quoted callbackId.
        String js = await(() -> {
            String last = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            return last != null && last.contains("\"callbackId\":\"" + id + "\"") ? last : null;
        });
        // Keeps the text between the first '(' and the last ')' as the payload, so
        // fromNative({...}) yields {...}.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Answers the document picker as the user would, and gives the picker's intent. */
    private Intent answerPicker(int resultCode, Intent result) throws Exception {
        // Waits until the plugin has started an activity for result, then feeds the given result
        // back as the picker would.
        IntentForResult picker = await(() -> shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity).receiveResult(picker.intent, resultCode, result);
        return picker.intent;
    }

    private <T> T await(Supplier<T> value) throws InterruptedException {
        // Polls up to 2000 times with 5 ms sleeps, about ten seconds, idling the main looper each
        // pass so posted work and plugin callbacks run; null means not ready yet.
        for (int i = 0; i < 2000; i++, Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.get();
            if (found != null) return found;
        }
        throw new AssertionError("The bridge did not answer.");
    }
}
