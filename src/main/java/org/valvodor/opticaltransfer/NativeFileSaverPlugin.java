/*
 * Stages a received file in the app cache from Base64 chunks, then copies it to a place the user
 * picks. beginSave returns a token for a new empty temp file, and appendChunk appends decoded
 * bytes and counts them. finishSave opens the system create-document picker once the count matches
 * the declared size, and saveResult copies the staged file to the chosen URI. abortSave, a failure
 * or plugin destruction drops the token and deletes the temp file. Pending saves are kept in a
 * concurrent map keyed by token.
 */
package org.valvodor.opticaltransfer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@CapacitorPlugin(name = "NativeFileSaver")
public class NativeFileSaverPlugin extends Plugin {
    /**
     * 64 MiB cap: beginSave rejects a larger declared size, and appendChunk refuses bytes past the
     * declared size, so staged files stay within it.
     */
    private static final long MAX_FILE_BYTES = 64L * 1024L * 1024L;
    /**
     * An entry lives from beginSave until cleanup removes it; a missing entry is what later calls
     * report as "no longer available".
     */
    private final Map<String, PendingSave> pending = new ConcurrentHashMap<>();

    @PluginMethod
    public void beginSave(PluginCall call) {
        // The suggested name keeps only its last path segment, e.g. "a\\b/c.txt" becomes
        // "a/b/c.txt" and then "c.txt".
        String fileName = safeFileName(call.getString("fileName", "received-file"));
        String mimeType = call.getString("mimeType", "application/octet-stream");
        // A missing size reads as -1 and is rejected; zero is allowed and yields an empty file
        // that finishSave accepts without any chunks.
        long size = call.getData().optLong("size", -1);
        if (size < 0 || size > MAX_FILE_BYTES) {
            call.reject("Invalid received file size.");
            return;
        }
        try {
            File directory = new File(getContext().getCacheDir(), "received-files");
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IllegalStateException("Could not create the temporary file directory.");
            }
            // The token is also the temp file's base name, so concurrent saves never share a file.
            String token = UUID.randomUUID().toString();
            File file = new File(directory, token + ".part");
            if (!file.createNewFile()) {
                throw new IllegalStateException("Temporary file already exists.");
            }
            pending.put(token, new PendingSave(file, fileName, mimeType, size));
            JSObject result = new JSObject();
            result.put("token", token);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Could not prepare the received file.", error);
        }
    }

    @PluginMethod
    public void appendChunk(PluginCall call) {
        String token = call.getString("token");
        String encoded = call.getString("data");
        PendingSave save = token == null ? null : pending.get(token);
        if (save == null || encoded == null) {
            call.reject("The pending file is no longer available.");
            return;
        }
        try {
            // Malformed Base64 throws here and falls into the catch, which discards the whole
            // save.
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            // Locking on the save serializes appends for one token, so the size check, write and
            // counter update happen together.
            synchronized (save) {
                // Example: expectedSize 100 and written 80, then a 30-byte chunk gives 110 > 100
                // and is rejected before anything is written.
                if (save.written + bytes.length > save.expectedSize) {
                    throw new IllegalArgumentException("Received more bytes than expected.");
                }
                // Append mode writes each chunk at the file's end, so chunks must arrive in order.
                try (FileOutputStream output = new FileOutputStream(save.file, true)) {
                    output.write(bytes);
                }
                save.written += bytes.length;
            }
            call.resolve();
        } catch (Exception error) {
            // After any failure the caller must start over with beginSave.
            cleanup(token);
            call.reject("Could not stage the received file.", error);
        }
    }

    @PluginMethod
    public void finishSave(PluginCall call) {
        String token = call.getString("token");
        PendingSave save = token == null ? null : pending.get(token);
        if (save == null) {
            call.reject("The pending file is no longer available.");
            return;
        }
        // An incomplete file is discarded rather than offered to the picker.
        if (save.written != save.expectedSize) {
            cleanup(token);
            call.reject("The staged file is incomplete.");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(save.mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, save.fileName);
        // saveResult later reads the token back from this same call.
        startActivityForResult(call, intent, "saveResult");
    }

    @ActivityCallback
    private void saveResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        String token = call.getString("token");
        PendingSave save = token == null ? null : pending.get(token);
        if (save == null) {
            call.reject("The pending file is no longer available.");
            return;
        }
        Intent data = result.getData();
        Uri destination = data == null ? null : data.getData();
        // A cancelled picker is not an error: the staged file is deleted and the call resolves
        // with saved false.
        if (result.getResultCode() != Activity.RESULT_OK || destination == null) {
            cleanup(token);
            JSObject saved = new JSObject();
            saved.put("saved", false);
            call.resolve(saved);
            return;
        }
        try (FileInputStream input = new FileInputStream(save.file);
             OutputStream output = getContext().getContentResolver().openOutputStream(destination, "wt")) {
            if (output == null) throw new IllegalStateException("The selected destination cannot be opened.");
            // Copying in 64 KiB blocks keeps memory use flat even for a file at the size cap.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
            // The temp file goes only after the copy and flush succeed; on failure the catch
            // deletes it too, so the save cannot be retried.
            cleanup(token);
            JSObject saved = new JSObject();
            saved.put("saved", true);
            call.resolve(saved);
        } catch (Exception error) {
            cleanup(token);
            call.reject("Could not save the received file.", error);
        }
    }

    @PluginMethod
    public void abortSave(PluginCall call) {
        // A null or unknown token is ignored, so abort always resolves.
        cleanup(call.getString("token"));
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Removing entries while iterating is allowed by ConcurrentHashMap's weakly consistent
        // iterator.
        for (String token : pending.keySet()) {
            cleanup(token);
        }
        super.handleOnDestroy();
    }

    private void cleanup(String token) {
        if (token == null) return;
        PendingSave save = pending.remove(token);
        // The map entry is removed either way; if deletion fails, the file is scheduled for
        // deletion at JVM exit.
        if (save != null && save.file.exists() && !save.file.delete()) {
            save.file.deleteOnExit();
        }
    }

    private static String safeFileName(String value) {
        String normalized = value.replace('\\', '/');
        // Input such as "/" or "  " ends up empty and falls back to "received-file".
        String name = new File(normalized).getName().replace('\0', '_').trim();
        return name.isEmpty() ? "received-file" : name;
    }

    /**
     * written counts bytes appended so far, and finishSave compares it with expectedSize.
     */
    private static final class PendingSave {
        final File file;
        final String fileName;
        final String mimeType;
        final long expectedSize;
        long written;

        PendingSave(File file, String fileName, String mimeType, long expectedSize) {
            this.file = file;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.expectedSize = expectedSize;
        }
    }
}
