/*
 * Tests saving images and downloads through the native channel. The tests check the MediaStore
 * rows recorded by Robolectric's content resolver and the bytes read back from the returned uri.
 * At the default API level, a save inserts a pending row under Pictures/Prirario or
 * Download/Prirario, writes it, then clears IS_PENDING, and deletes the row if writing fails. The
 * two API 28 tests cover the older path, which writes into the public folders under a free name
 * and replies with a FileProvider uri.
 */
package com.prirario.prirario_web_browser;

import static com.prirario.prirario_web_browser.Start.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import io.flutter.plugin.common.BinaryMessenger;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private final MainActivity launched;
    private final ShadowContentResolver media;

    public SaveTest() throws Exception {
        launched = Start.launch(Start.intent(null)).get();
        media = shadowOf(launched.getContentResolver());
    }

    private String file(String name, String text) throws Exception {
        File f = temp.newFile(name);
        Files.write(f.toPath(), text.getBytes());
        return f.getPath();
    }

    /**
     * Reads the bytes back through the uri string the save replied with.
     */
    private byte[] read(Object uri) throws Exception {
        try (InputStream in = launched.getContentResolver().openInputStream(Uri.parse((String) uri))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void saveImageStoresTheBytesInPictures() throws Exception {
        // Four bytes suffice, since the save stores them as given.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        BinaryMessenger.Reply reply = call(launched, "saveImage", "bytes", png, "name", "shot.png");
        assertArrayEquals(png, read(reply.value));
        ContentValues entry = media.getInsertStatements().get(0).getContentValues();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media.getInsertStatements().get(0).getUri());
        assertEquals("shot.png", entry.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/png", entry.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/Prirario", entry.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // The row is inserted as pending, which hides it from other apps while the bytes are
        // written, and the first update clears the flag.
        assertEquals(1, (int) entry.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertEquals(0, (int) media.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
    }

    @Test
    public void saveToDownloadsJoinsTheFilesInOrder() throws Exception {
        BinaryMessenger.Reply reply = call(launched, "saveToDownloads",
                "paths", List.of(file("1", "ab"), file("2", "cd")), "name", "movie.ts");
        // The parts are written one after another in list order, so "ab" then "cd" gives "abcd".
        assertArrayEquals("abcd".getBytes(), read(reply.value));
        ContentValues entry = media.getInsertStatements().get(0).getContentValues();
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, media.getInsertStatements().get(0).getUri());
        assertEquals("movie.ts", entry.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        // Without a mime argument the row gets application/octet-stream.
        assertEquals("application/octet-stream", entry.getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("Download/Prirario", entry.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertEquals(0, (int) media.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Downloads.IS_PENDING));
    }

    @Test
    public void aFailedSaveLeavesNoPendingEntry() throws Exception {
        BinaryMessenger.Reply reply = call(launched, "saveToDownloads",
                "paths", List.of(file("1", "ab"), temp.getRoot() + "/missing"), "name", "a.bin", "mime", "text/plain");
        assertEquals("SAVE_FAILED", reply.errorCode);
        // The failure's message reaches Dart and names the missing path.
        assertTrue(reply.errorMessage.contains("missing"));
        List<Uri> deleted = media.getDeletedUris();
        assertEquals(1, deleted.size());
        // The pending row is deleted and never updated, so no half-written entry stays in
        // Downloads.
        assertTrue(deleted.get(0).toString().startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/"));
        assertTrue(media.getUpdateStatements().isEmpty());
    }

    @Test
    @Config(sdk = 28)
    public void beforeApi29FilesGoToThePublicFoldersUnderFreeNames() throws Exception {
        // As on a device, the public folders lie in external storage, where the provider's paths are.
        File storage = temp.newFolder("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        String provider = "content://com.prirario.prirario_web_browser.fileprovider/";

        assertEquals(provider + "pictures/a.png", call(launched, "saveImage", "bytes", new byte[] {1}, "name", "a.png").value);
        // A second a.png gets the free name a (1).png, with the counter placed before the
        // extension; in the uri the space is encoded as %20.
        assertEquals(provider + "pictures/a%20(1).png", call(launched, "saveImage", "bytes", new byte[] {2}, "name", "a.png").value);
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(new File(storage, "Pictures/Prirario/a (1).png").toPath()));
        // The written file is passed to the media scanner by its full path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(storage + "/Pictures/Prirario/a (1).png"));

        List<String> parts = List.of(file("1", "ab"), file("2", "cd"));
        // Runs two saves each of notes and .profile, then a fifth of notes. That fifth becomes
        // notes (2), and .profile is treated as a name without an extension, so it becomes
        // .profile (1) rather than (1).profile.
        for (String name : new String[] {"notes", "notes", ".profile", ".profile"}) {
            call(launched, "saveToDownloads", "paths", parts, "name", name);
        }
        assertEquals(provider + "downloads/notes%20(2)", call(launched, "saveToDownloads", "paths", parts, "name", "notes").value);
        String[] saved = new File(storage, "Download/Prirario").list();
        // Once sorted, the names starting with a dot come first.
        java.util.Arrays.sort(saved);
        assertArrayEquals(new String[] {".profile", ".profile (1)", "notes", "notes (1)", "notes (2)"}, saved);
        // The first notes file also holds the joined parts.
        assertArrayEquals("abcd".getBytes(), Files.readAllBytes(new File(storage, "Download/Prirario/notes").toPath()));
    }

    @Test
    @Config(sdk = 28)
    public void beforeApi29AFileOutsideTheProvidersPathsFailsTheSave() throws Exception {
        // Robolectric keeps the public folders apart from external storage, the provider's root.
        BinaryMessenger.Reply reply = call(launched, "saveImage", "bytes", new byte[] {1}, "name", "a.png");
        assertEquals("SAVE_FAILED", reply.errorCode);
        // The message from FileProvider's failure to map the file is passed on as the error
        // message.
        assertTrue(reply.errorMessage.startsWith("Failed to find configured root"));
    }
}
