/*
 * Tests PDF handling over the native channel. pdfOpen answers with an id and a page count, pdfPage
 * renders one page to JPEG bytes at a requested width, and pdfClose and the activity's destruction
 * release documents. The test PDFs are built with PDFBox in a temporary folder, so their page
 * size, content and encryption are known exactly, and decoded pixels are checked against them.
 */
package com.prirario.prirario_web_browser;

import static com.prirario.prirario_web_browser.Start.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import io.flutter.plugin.common.BinaryMessenger;

@RunWith(RobolectricTestRunner.class)
public class PdfTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private final ActivityController<MainActivity> controller;
    private final MainActivity launched;

    public PdfTest() throws Exception {
        controller = Start.launch(Start.intent(null));
        launched = controller.get();
    }

    /** A Letter-size PDF of two pages, each black in its lower left quarter. */
    private String pdf(String password) throws Exception {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 2; i++) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // 306 by 396 points is half of Letter's 612 by 792 in each direction, drawn
                    // from PDF's origin in the lower left.
                    content.addRect(0, 0, 306, 396);
                    content.fill();
                }
            }
            if (password != null) {
                // The same password is set as owner and user password, so the file cannot be
                // opened without it.
                document.protect(new StandardProtectionPolicy(password, password, new AccessPermission()));
            }
            File file = temp.newFile();
            document.save(file);
            return file.getPath();
        }
    }

    private BufferedImage page(int id, int index, int width) throws Exception {
        byte[] jpeg = (byte[]) call(launched, "pdfPage", "id", id, "index", index, "width", width).value;
        // Requires the JPEG start marker 0xFFD8 before ImageIO decodes the bytes.
        assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        return ImageIO.read(new ByteArrayInputStream(jpeg));
    }

    private static void assertColor(int rgb, int pixel) {
        for (int shift = 0; shift < 24; shift += 8) {
            // Compares blue, green and red one byte at a time, each within 16 levels, because JPEG
            // compression shifts colours slightly.
            assertEquals(rgb >> shift & 0xFF, pixel >> shift & 0xFF, 16);
        }
    }

    private String pageError(int id, int index) throws Exception {
        BinaryMessenger.Reply reply = call(launched, "pdfPage", "id", id, "index", index, "width", 300);
        assertEquals("PDF_FAILED", reply.errorCode);
        return reply.errorMessage;
    }

    @Test
    public void pdfPagesRenderAsJpeg() throws Exception {
        assertEquals(Map.of("id", 1, "pages", 2), call(launched, "pdfOpen", "source", pdf(null)).value);
        BufferedImage page = page(1, 1, 1000);
        assertEquals(1000, page.getWidth());
        // The height keeps the page's proportions: 1000 × 792 / 612 = 1294.1, which gives 1294.
        assertEquals(1294, page.getHeight());
        assertColor(0xFFFFFF, page.getRGB(900, 100));
        // Image rows run top down, so the black lower left quarter appears at (100, 1200), while
        // (900, 100) in the upper right stays white.
        assertColor(0x000000, page.getRGB(100, 1200));
        // Requested widths are held between 200 and 3000 pixels: 100 becomes 200 and 5000 becomes
        // 3000.
        assertEquals(200, page(1, 0, 100).getWidth());
        assertEquals(3000, page(1, 0, 5000).getWidth());
    }

    @Test
    public void pdfOpenReadsAContentUriAndCountsIdsUp() throws Exception {
        // saveToDownloads replies with a content uri string, which pdfOpen must read as well as a
        // file path.
        String saved = (String) call(launched, "saveToDownloads", "paths", List.of(pdf(null)), "name", "a.pdf").value;
        call(launched, "pdfOpen", "source", pdf(null));
        // Each open in the same activity takes the next id, so this second one gets 2.
        assertEquals(Map.of("id", 2, "pages", 2), call(launched, "pdfOpen", "source", saved).value);
        assertEquals(612, page(2, 0, 612).getWidth());
    }

    @Test
    public void closedDocumentsRenderNoMore() throws Exception {
        call(launched, "pdfOpen", "source", pdf(null));
        call(launched, "pdfOpen", "source", pdf(null));
        page(1, 0, 300);
        assertEquals(true, call(launched, "pdfClose", "id", 1).value);
        // A closed id no longer renders, while the other document stays usable.
        assertEquals("Cannot render page", pageError(1, 0));
        page(2, 0, 300);

        // pdfExec and pdfs are private fields read by reflection, so renaming them breaks this
        // test.
        ExecutorService pdfExec = ReflectionHelpers.getField(launched, "pdfExec");
        controller.pause().stop().destroy();
        // The worker closes every document still open, and then ends.
        assertTrue(pdfExec.awaitTermination(5, TimeUnit.SECONDS));
        assertTrue(ReflectionHelpers.<Map<?, ?>>getField(launched, "pdfs").isEmpty());
    }

    @Test
    public void pdfErrorsReachTheDartSide() throws Exception {
        BinaryMessenger.Reply locked = call(launched, "pdfOpen", "source", pdf("secret"));
        // An encrypted file gets its own PASSWORD code, which lets the Dart side tell it apart
        // from other failures.
        assertEquals("PASSWORD", locked.errorCode);
        assertEquals("This PDF is password protected", locked.errorMessage);

        File text = temp.newFile();
        Files.writeString(text.toPath(), "not a pdf");
        for (String source : new String[] {text.getPath(), temp.getRoot() + "/missing.pdf"}) {
            BinaryMessenger.Reply failed = call(launched, "pdfOpen", "source", source);
            assertEquals("PDF_FAILED", failed.errorCode);
            assertNotNull(failed.errorMessage);
        }

        call(launched, "pdfOpen", "source", pdf(null));
        // Page indices start at 0, so index 2 of a two-page file is out of range. An unknown id
        // gets the same message as a closed one.
        assertEquals("Invalid page index", pageError(1, 2));
        assertEquals("Cannot render page", pageError(9, 0));
    }
}
