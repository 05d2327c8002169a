/*
 * Turns a page-supplied encoded image into bytes with Encryptor.decode. It then either launches a
 * CREATE_DOCUMENT picker while holding the bytes in activity.pendingImageBytes, or writes them to
 * a new cache file, puts a content URI for that file on the clipboard and reports copied. Any
 * exception in either branch clears pendingImageBytes and reports error to the page through
 * sendImageStatus.
 */
package app.actions;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.FileProvider;

import com.ixteren.mobile.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.UUID;

import crypto.Encryptor;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import util.UpdateResolver;

/**
 * Saves or copies an image sent by the page. Nothing happens, and no status is sent, unless the
 * activity is open, the WebView is ready, its URL passes isAppUrl and its path is exactly
 * "/vobix-ia.html".
 */
public final class ImageSaveTask implements Runnable {
    public final MainActivity activity;
    public final String imageData;
    public final String mimeType;
    public final boolean copyToClipboard;

    public ImageSaveTask(MainActivity activity, String imageData, String mimeType, boolean copyToClipboard) {
        this.activity = activity;
        this.imageData = imageData;
        this.mimeType = mimeType;
        this.copyToClipboard = copyToClipboard;
    }

    @Override
    public final void run() {
        if (!activity.isClosing() && activity.webViewReady) {
            WebView webView = activity.webView;
            if (webView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                throw null;
            }
            if (UpdateResolver.isAppUrl(webView.getUrl())) {
                WebView currentWebView = activity.webView;
                if (currentWebView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                if (Intrinsics.areEqual(Uri.parse(currentWebView.getUrl()).getPath(), "/vobix-ia.html")) {
                    // Only one save may wait for the picker at a time: a second request reports
                    // error and leaves the first request's bytes in place.
                    if (activity.pendingImageBytes != null) {
                        activity.sendImageStatus("error");
                        return;
                    }
                    try {
                        // Decoding uses the mime type; a bad payload throws and ends in the error
                        // status below.
                        byte[] bytes = Encryptor.decode(imageData, mimeType);
                        if (!copyToClipboard) {
                            // Keep the bytes until the user picks where to save them.
                            activity.pendingImageBytes = bytes;
                            ActivityResultLauncher launcher = activity.saveImageLauncher;
                            Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                            intent.addCategory("android.intent.category.OPENABLE");
                            intent.setType(mimeType);
                            // image/png gets a suggested .png name; every other type is named
                            // .jpg.
                            intent.putExtra("android.intent.extra.TITLE",
                                    mimeType.equals("image/png") ? "nexo-imagen.png" : "nexo-imagen.jpg");
                            launcher.launch(intent, null);
                            return;
                        }
                        File directory = new File(activity.getCacheDir(), "ia-images");
                        // The mkdirs result is ignored, so an existing directory is fine.
                        directory.mkdirs();
                        File[] files = directory.listFiles();
                        if (files != null) {
                            // Drop cached images older than one day.
                            ArrayList<File> staleFiles = new ArrayList<>();
                            for (File cached : files) {
                                // Cleanup runs before the new file exists, so the copy made now
                                // is never removed here.
                                if (System.currentTimeMillis() - cached.lastModified() > DateUtils.DAY_IN_MILLIS) {
                                    staleFiles.add(cached);
                                }
                            }
                            // Stale files are collected first and deleted afterwards; a failed
                            // delete is ignored.
                            for (File stale : staleFiles) {
                                stale.delete();
                            }
                        }
                        File file = new File(directory,
                                "nexo-" + UUID.randomUUID() + (mimeType.equals("image/png") ? ".png" : ".jpg"));
                        FileOutputStream stream = new FileOutputStream(file);
                        // On a write failure the stream is closed with the error attached before
                        // rethrowing, so the file handle is not left open.
                        try {
                            stream.write(bytes);
                        } catch (Throwable t) {
                            CloseableKt.closeFinally(stream, t);
                            throw t;
                        }
                        stream.close();
                        // The authority is the package name plus ".files", which must match a
                        // FileProvider declared for the app.
                        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
                        activity.getSystemService(ClipboardManager.class)
                                .setPrimaryClip(ClipData.newUri(activity.getContentResolver(), "Foto de Nexo IA", uri));
                        activity.sendImageStatus("copied");
                        return;
                    } catch (Exception e) {
                    }
                    // Reached only after an exception, since every success path returns. Clearing
                    // the bytes frees the slot even when the picker launch itself failed.
                    activity.pendingImageBytes = null;
                    activity.sendImageStatus("error");
                }
            }
        }
    }
}
