/*
 * Bridges the Flutter UI to Android services over one method channel. It saves images and joined
 * files to public storage, opens files, download lists and settings screens, drives download
 * notifications, forwards VIEW links, and renders PDF pages to JPEG. handleMethodCall dispatches
 * each call by name. Saves run on a fresh thread and PDF work on the single pdfExec worker, and
 * both post their replies back with runOnUiThread. Open PDFs live in the pdfs map under ids from
 * pdfSeq, so pdfOpen must come before pdfPage or pdfClose for an id.
 */
package com.prirario.prirario_web_browser;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Native Android APIs exposed to the Dart side over the MethodChannel
// "prirario/native". Dart calls reach handleMethodCall; results travel back
// through MethodChannel.Result.
public final class MainActivity extends FlutterActivity {

    /**
     * Assigned in configureFlutterEngine and null before that, which is why onNewIntent checks it
     * before forwarding a link.
     */
    private MethodChannel channel;

    /**
     * Open renderers with their descriptors, keyed by the id given to Dart. Only tasks on pdfExec
     * read or change it (open, page, close, close-all), so this plain HashMap is never used from
     * two threads.
     */
    private final HashMap<Integer, Pair<PdfRenderer, ParcelFileDescriptor>> pdfs = new HashMap<>();

    /**
     * Pre-incremented before use, so the first id is 1 and ids are not reused while this activity
     * lives. Like pdfs, it is touched only on pdfExec.
     */
    private int pdfSeq = 0;

    // Single worker thread. PDF open/render run here so opening a
    // heavy PDF never blocks the UI thread; one dedicated thread also
    // serializes access to a given PdfRenderer (which may only host
    // one open page at a time).
    private final ExecutorService pdfExec = Executors.newSingleThreadExecutor();

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The channel name must match the one the Dart side uses, or calls in either direction go
        // unanswered.
        channel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "prirario/native");
        // Incoming calls arrive on the platform (main) thread, so the handler hands slow work to
        // other threads.
        channel.setMethodCallHandler(this::handleMethodCall);
    }

    /**
     * Called when the activity already runs and receives another intent.
     */
    @Override
    public void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);

        // Links arriving via ACTION_VIEW are forwarded to Dart.
        setIntent(intent);

        // Non-VIEW intents are still stored by setIntent but are not forwarded.
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }

        final String url = intent.getDataString();
        // If the engine is not configured yet, nothing is sent, but the stored intent still lets
        // getInitialUrl return the link.
        if (url != null && channel != null) {
            // A null callback means no reply from Dart is expected.
            channel.invokeMethod("onNewUrl", url, null);
        }
    }

    /**
     * Every case answers result once. Simple cases reply at once, and background cases reply later
     * on the UI thread. A missing required argument makes requireNonNull throw before any work
     * starts.
     */
    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        switch (call.method) {
            case "saveImage": {
                byte[] bytes = Objects.requireNonNull(call.argument("bytes"));
                String name = Objects.requireNonNull(call.argument("name"));

                // Never encode/write on the UI thread.
                new Thread(() -> saveImageInBackground(bytes, name, result)).start();
                break;
            }

            case "saveToDownloads": {
                List<String> paths = Objects.requireNonNull(call.argument("paths"));
                String name = Objects.requireNonNull(call.argument("name"));
                String requestedMime = call.argument("mime");
                // The fallback type goes into both the MediaStore entry and the media scan.
                String mime = requestedMime != null ? requestedMime : "application/octet-stream";

                // Each call gets its own thread, so two saves can run at the same time; only the
                // reply is sent back to the UI thread.
                new Thread(() -> {
                    try {
                        String location = saveToDownloads(paths, name, mime);
                        runOnUiThread(() -> onSaveDownloadsSucceeded(result, location));
                    } catch (Exception e) {
                        runOnUiThread(() -> onSaveDownloadsFailed(result, e));
                    }
                }).start();
                break;
            }

            case "openFile": {
                Uri uri = Uri.parse(Objects.requireNonNull(call.argument("uri")));
                String mime = call.argument("mime");
                if (mime == null) mime = "*/*";

                try {
                    Intent open = new Intent(Intent.ACTION_VIEW);
                    open.setDataAndType(uri, mime);
                    // The read grant lets the receiving app open a content uri owned by this app;
                    // NEW_TASK starts it in its own task.
                    open.addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(open);
                    // true only means an activity was started, not that it could show the file.
                    result.success(true);
                } catch (ActivityNotFoundException e) {
                    result.success(false);
                } catch (Exception e) {
                    result.success(false);
                }
                break;
            }

            case "openDownloadsFolder": {
                // Best-effort: open the system downloads UI. Never throws.
                try {
                    startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    result.success(true);
                } catch (Exception e) {
                    result.success(false);
                }
                break;
            }

            case "updateDownloads": {
                String title = call.argument("title");
                String text = call.argument("text");
                // Missing values fall back to "Downloading", an empty text and -1 for the percent.
                Integer percent = call.argument("percent");
                DownloadNotifications.INSTANCE.showProgress(
                        this,
                        title != null ? title : "Downloading",
                        text != null ? text : "",
                        percent != null ? percent : -1);
                result.success(true);
                break;
            }

            case "stopDownloads": {
                DownloadNotifications.INSTANCE.stop(this);
                result.success(true);
                break;
            }

            case "notifyDone": {
                Integer id = call.argument("id");
                String title = call.argument("title");
                String text = call.argument("text");
                String uri = call.argument("uri");
                String mime = call.argument("mime");
                Boolean ok = call.argument("ok");
                // uri is passed through as it is and may be null, unlike the other values, which
                // get defaults.
                DownloadNotifications.INSTANCE.done(
                        this,
                        id != null ? id : 0,
                        title != null ? title : "",
                        text != null ? text : "",
                        uri,
                        mime != null ? mime : "*/*",
                        ok != null ? ok : false);
                result.success(true);
                break;
            }

            case "sdkInt": {
                // The device's Android API level.
                result.success(Build.VERSION.SDK_INT);
                break;
            }

            case "pdfOpen": {
                String source = Objects.requireNonNull(call.argument("source"));
                // Queued behind any earlier PDF task, so opens and renders run one at a time in
                // call order.
                pdfExec.execute(() -> openPdfInBackground(source, this, result));
                break;
            }

            case "pdfPage": {
                // Read as Number and narrowed with intValue, because the codec may deliver an
                // Integer or a Long depending on size.
                final int pdfId = Objects.requireNonNull(call.<Number>argument("id")).intValue();
                final int pageIndex = Objects.requireNonNull(call.<Number>argument("index")).intValue();
                final int requestedWidth = Objects.requireNonNull(call.<Number>argument("width")).intValue();

                pdfExec.execute(() -> {
                    try {
                        Pair<PdfRenderer, ParcelFileDescriptor> pdf = pdfs.get(pdfId);
                        // An unknown or already closed id throws here; the exception has no
                        // message, so Dart gets PDF_FAILED with "Cannot render page".
                        if (pdf == null) throw new NullPointerException();
                        // An index out of range throws and ends in the same error reply.
                        PdfRenderer.Page page = pdf.getFirst().openPage(pageIndex);

                        // Clamp width to 200..3000 pixels.
                        int width = requestedWidth;
                        if (width < 200) width = 200;
                        if (width > 3000) width = 3000;

                        // The height keeps the page's aspect ratio, and the long product cannot
                        // overflow. Example: width 1000 on a 612 x 792 page gives 1000 * 792 / 612
                        // = 1294 after integer division.
                        int height = (int) (
                                (long) width * page.getHeight() / page.getWidth());
                        // A very wide page could round down to 0, which createBitmap rejects.
                        if (height < 1) height = 1;

                        Bitmap bitmap;
                        try {
                            bitmap = Bitmap.createBitmap(
                                    width, height, Bitmap.Config.ARGB_8888);

                            // Fill white first so transparent areas of the
                            // page come out white.
                            bitmap.eraseColor(Color.WHITE);

                            page.render(bitmap, null, null,
                                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        } finally {
                            // The page is closed, also when the bitmap or the render fails, before
                            // the next task can call openPage on the same renderer.
                            page.close();
                        }

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Encoded at quality 90; the encoded bytes are what Dart receives.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                        // Frees the pixel memory right after encoding instead of waiting for
                        // garbage collection.
                        bitmap.recycle();

                        byte[] encoded = baos.toByteArray();
                        runOnUiThread(() -> onPdfPageRendered(result, encoded));
                    } catch (Exception e) {
                        runOnUiThread(() -> onPdfPageFailed(result, e));
                    }
                });
                break;
            }

            case "pdfClose": {
                // The reply is sent at once, before the close runs. The close task is queued
                // behind any pending renders for this id, so they still find the renderer.
                final int pdfId = Objects.requireNonNull(call.<Number>argument("id")).intValue();
                pdfExec.execute(() -> {
                    closePdfInBackground(this, pdfId);
                });
                result.success(true);
                break;
            }

            case "openSettings": {
                // Best-effort: open the most relevant system settings screen
                // for the given kind; any kind other than "fingerprint" opens
                // the security settings.
                String kind = call.argument("kind");
                // A missing kind is treated as "security".
                if (kind == null) kind = "security";
                // Candidate screens in order of preference; the first one that starts wins.
                List<String> actions = kind.equals("fingerprint")
                        ? Arrays.asList(new String[] {
                                Settings.ACTION_FINGERPRINT_ENROLL,
                                Settings.ACTION_SECURITY_SETTINGS})
                        : Arrays.asList(new String[] {
                                Settings.ACTION_SECURITY_SETTINGS,
                                Settings.ACTION_SETTINGS});
                boolean opened = false;
                for (String action : actions) {
                    try {
                        startActivity(new Intent(action)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        opened = true;
                        break;
                    } catch (Exception e) {
                        // try the next candidate
                    }
                }
                // false only when every candidate failed to start.
                result.success(opened);
                break;
            }

            case "getInitialUrl": {
                // Returns the launch intent or the last one stored by onNewIntent.
                Intent start = getIntent();
                String url = null;

                if (start != null
                        && Intent.ACTION_VIEW.equals(start.getAction())) {
                    url = start.getDataString();
                }

                // Consume the link so it is not returned again.
                if (getIntent() != null) {
                    // Clearing the data makes a second call return null, since getDataString is
                    // then null even though the action is still VIEW.
                    getIntent().setData(null);
                }

                result.success(url);
                break;
            }

            case "openDefaultBrowserSettings": {
                // Best-effort: open the system "Default apps" screen.
                try {
                    // If no activity handles this action, startActivity throws and false is
                    // returned.
                    startActivity(new Intent(
                            Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    result.success(true);
                } catch (Exception e) {
                    result.success(false);
                }
                break;
            }

            // Unknown method names are reported as not implemented.
            default:
                result.notImplemented();
        }
    }

    // ---- save helpers ----

    private static void onSaveDownloadsSucceeded(MethodChannel.Result result, String location) {
        // Runs on the UI thread; location is the uri string returned by saveToDownloads.
        result.success(location);
    }

    private static void onSaveDownloadsFailed(MethodChannel.Result result, Exception e) {
        // Both save paths use the code SAVE_FAILED; the message may be null.
        result.error("SAVE_FAILED", e.getMessage(), null);
    }

    /**
     * Runs on the thread started for this call; saveImage does the blocking I/O here.
     */
    private void saveImageInBackground(byte[] bytes, String name, MethodChannel.Result result) {
        try {
            String locationOrUri = saveImage(bytes, name);
            runOnUiThread(() -> saveImageReply(result, locationOrUri));
        } catch (Exception e) {
            runOnUiThread(() -> saveImageError(result, e));
        }
    }

    private static void saveImageReply(MethodChannel.Result result, String locationOrUri) {
        result.success(locationOrUri);
    }

    private static void saveImageError(MethodChannel.Result result, Exception e) {
        result.error("SAVE_FAILED", e.getMessage(), null);
    }

    // ---- PDF helpers ----

    private static void openPdfInBackground(
            String source, MainActivity activity, MethodChannel.Result result) {
        // Static, with the activity passed in, so it reaches pdfs and pdfSeq through that
        // reference.
        try {
            ParcelFileDescriptor fd;
            // Content uris are opened through the content resolver; any other string is treated as
            // a file path.
            if (source.startsWith("content://")) {
                fd = activity.getContentResolver().openFileDescriptor(Uri.parse(source), "r");
                // openFileDescriptor can return null; throwing turns that into a PDF_FAILED reply.
                if (fd == null) throw new NullPointerException();
            } else {
                fd = ParcelFileDescriptor.open(
                        new File(source), ParcelFileDescriptor.MODE_READ_ONLY);
            }

            PdfRenderer renderer;
            try {
                renderer = new PdfRenderer(fd);
            } catch (Exception e) {
                // The renderer owns fd only once it is made, so a failed open closes it here.
                fd.close();
                throw e;
            }

            // The id is taken only after the renderer is built, so a failed open uses no id.
            int id = ++activity.pdfSeq;
            activity.pdfs.put(id, new Pair<>(renderer, fd));
            // Read on pdfExec: by the time the reply runs, onDestroy may have closed the renderer.
            int pages = renderer.getPageCount();

            activity.runOnUiThread(() -> onPdfOpened(result, id, pages));
        } catch (SecurityException e) {
            activity.runOnUiThread(() -> onPdfPasswordProtected(result));
        } catch (Exception e) {
            activity.runOnUiThread(() -> onPdfOpenFailed(result, e));
        }
    }

    private static void onPdfOpened(MethodChannel.Result result, int id, int pages) {
        // A LinkedHashMap keeps "id" before "pages"; Dart receives it as a map.
        Map<Object, Object> info = new LinkedHashMap<>();
        info.put("id", id);
        info.put("pages", pages);
        result.success(info);
    }

    private static void onPdfPasswordProtected(MethodChannel.Result result) {
        result.error("PASSWORD", "This PDF is password protected", null);
    }

    private static void onPdfOpenFailed(MethodChannel.Result result, Exception e) {
        // Falls back to a fixed message when the exception carries none.
        result.error("PDF_FAILED", e.getMessage() != null
                ? e.getMessage() : "Cannot open PDF", null);
    }

    private static void onPdfPageRendered(MethodChannel.Result result, byte[] encoded) {
        result.success(encoded);
    }

    private static void onPdfPageFailed(MethodChannel.Result result, Exception e) {
        result.error("PDF_FAILED", e.getMessage() != null
                ? e.getMessage() : "Cannot render page", null);
    }

    /**
     * An unknown id is a no-op, and close errors are swallowed, so a repeated pdfClose does no
     * harm. The renderer is closed before its descriptor.
     */
    private static void closePdfInBackground(MainActivity activity, int pdfId) {
        try {
            Pair<PdfRenderer, ParcelFileDescriptor> dead = activity.pdfs.remove(pdfId);
            if (dead != null) {
                dead.getFirst().close();
                dead.getSecond().close();
            }
        } catch (Exception ignored) {
        }
    }

    private static void closeAllPdfs(MainActivity activity) {
        // Every pair is closed while iterating, and the map is cleared only afterwards, so the
        // loop never changes the map it walks.
        for (Map.Entry<Integer, Pair<PdfRenderer, ParcelFileDescriptor>> e : activity.pdfs.entrySet()) {
            Pair<PdfRenderer, ParcelFileDescriptor> v = e.getValue();
            try {
                v.getFirst().close();
                v.getSecond().close();
            } catch (Exception ignored) {
            }
        }
        activity.pdfs.clear();
    }

    @Override
    public void onDestroy() {
        // Free any still-open PdfRenderers so a closed activity can't
        // leak file descriptors.
        pdfExec.execute(() -> closeAllPdfs(this));
        // The close task waits behind any pending open or render, so it also frees renderers those
        // tasks add. It runs after super.onDestroy returns, and then the worker thread ends.
        pdfExec.shutdown();
        // Called after both tasks are queued; the shutdown still lets them run.
        super.onDestroy();
    }

    /** Copy an in-memory image to the public gallery and return its uri. */
    private String saveImage(byte[] bytes, String fileName) throws IOException {
        // Before Android Q, the file is written straight into the public Pictures/Prirario folder
        // and a FileProvider uri is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File dir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), "Prirario");
            // Picks a name that does not overwrite an existing file (see uniqueFile).
            File out = uniqueFile(dir, fileName);
            FileOutputStream stream = new FileOutputStream(out);
            // The stream is closed even when the write throws.
            try { stream.write(bytes); } finally { stream.close(); }
            // Index it so the gallery shows it right away.
            MediaScannerConnection.scanFile(this,
                    new String[] { out.getAbsolutePath() },
                    new String[] { "image/png" }, null);
            return shareableUri(out);
        }

        // From Android Q, a MediaStore entry is created marked pending, so other apps cannot see
        // it until the bytes are written.
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        v.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/Prirario");
        v.put(MediaStore.Images.Media.IS_PENDING, 1);

        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        // insert returns null when the entry could not be made; this ends in a SAVE_FAILED reply.
        if (uri == null) throw new IllegalStateException("Could not create image entry");

        try {
            OutputStream stream = resolver.openOutputStream(uri);
            if (stream == null) throw new NullPointerException();
            try { stream.write(bytes); } finally { stream.close(); }
            // Cleared so the update changes only IS_PENDING, which publishes the image.
            v.clear();
            v.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, v, null, null);
        } catch (Exception e) {
            // Any failure after insert removes the entry, then the error is thrown on to the
            // caller.
            resolver.delete(uri, null, null);
            throw e;
        }
        // A MediaStore content uri string; the pre-Q branch returns a FileProvider uri instead,
        // and both can be passed to openFile.
        return uri.toString();
    }

    /**
     * Concatenate the given files into one file in the public
     * Downloads/Prirario directory and return its uri.
     */
    private String saveToDownloads(List<String> paths, String fileName, String mimeType)
            throws IOException {
        // Before Android Q, a direct file in Downloads/Prirario; MediaStore.Downloads is used only
        // from Q on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File dir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS), "Prirario");
            // Example: if "part.bin" exists, the output becomes "part (1).bin".
            File out = uniqueFile(dir, fileName);
            FileOutputStream stream = new FileOutputStream(out);
            try {
                // Inputs are appended in list order; an empty list produces an empty file.
                for (String path : paths) {
                    // Each file is streamed, never loaded whole.
                    FileInputStream source = new FileInputStream(new File(path));
                    // Copied in chunks of Kotlin's default buffer size, and each input is closed
                    // even when its copy fails.
                    try { ByteStreamsKt.copyTo(source, stream, ConstantsKt.DEFAULT_BUFFER_SIZE); } finally { source.close(); }
                }
            } finally {
                // The output is closed even when an input fails to open or copy.
                stream.close();
            }
            // Index it so the Downloads app shows it right away.
            MediaScannerConnection.scanFile(this,
                    new String[] { out.getAbsolutePath() },
                    new String[] { mimeType }, null);
            return shareableUri(out);
        }

        // Same pending-entry pattern as saveImage, but with the caller's file name and MIME type.
        ContentValues v = new ContentValues();
        v.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
        v.put(MediaStore.Downloads.MIME_TYPE, mimeType);
        v.put(MediaStore.Downloads.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS + "/Prirario");
        // Hidden from other apps until fully written.
        v.put(MediaStore.Downloads.IS_PENDING, 1);

        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        // insert can return null; the exception becomes a SAVE_FAILED reply.
        if (uri == null) throw new IllegalStateException("Could not create download entry");

        try {
            // openOutputStream may return null; throwing leads into the delete below.
            OutputStream stream = resolver.openOutputStream(uri);
            if (stream == null) throw new NullPointerException();
            try {
                for (String path : paths) {
                    FileInputStream source = new FileInputStream(new File(path));
                    try { ByteStreamsKt.copyTo(source, stream, ConstantsKt.DEFAULT_BUFFER_SIZE); } finally { source.close(); }
                }
            } finally {
                stream.close();
            }
            // Cleared so the update only flips IS_PENDING to 0, which makes the joined file
            // visible.
            v.clear();
            v.put(MediaStore.Downloads.IS_PENDING, 0);
            resolver.update(uri, v, null, null);
        } catch (Exception e) {
            // Drop the half-written entry rather than leave a pending stub.
            resolver.delete(uri, null, null);
            throw e;
        }
        return uri.toString();
    }

    /** A content uri another app can use to view this file. */
    private String shareableUri(File file) {
        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider"; getUriForFile throws if the file is outside its configured paths.
        return FileProvider.getUriForFile(
                this, getPackageName() + ".fileprovider", file).toString();
    }

    /** A File that does not clobber an existing one ("x (1).pdf", ...). */
    private File uniqueFile(File dir, String fileName) {
        // The result of mkdirs is ignored; if the folder cannot be made, opening the file later
        // throws.
        dir.mkdirs();
        File out = new File(dir, fileName);
        if (!out.exists()) return out;
        // Requiring dot > 0 keeps a name like ".pdf" whole. Example: "archive.tar.gz" splits into
        // "archive.tar" and ".gz".
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        int n = 1;
        // Tries " (1)", " (2)" and so on until a name is free. Example: with "report.pdf" and
        // "report (1).pdf" taken, it returns "report (2).pdf".
        while (out.exists()) {
            out = new File(dir, base + " (" + n + ")" + ext);
            n++;
        }
        return out;
    }
}
