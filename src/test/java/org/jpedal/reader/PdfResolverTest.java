/*
 * Checks that PdfResolver opens small fixture PDFs and reads their objects, pages, info dictionary
 * and decoded streams. The fixtures cover classic xref tables, xref streams with object streams,
 * incremental updates, encryption and stream filters. Each test builds a resolver from a fixture,
 * asserts on what it reads and closes it. The key helper turns PDF names into the integer keys
 * that dictionary lookups take, and contentOf follows a page's /Contents reference to its decoded
 * bytes.
 */
package org.jpedal.reader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.dictionary.ObjectUtils;
import org.jpedal.objects.dictionary.PageInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The file reader on small PDFs made by other tools (see src/test/resources/pdf). */
public class PdfResolverTest {

    /**
     * The path is relative, so it resolves against the working directory and the tests must run
     * from the project root.
     */
    static File pdf(final String name) {
        return new File("src/test/resources/pdf/" + name);
    }

    /**
     * ISO-8859-1 gives one byte per character, so the whole array (offset 0 to length) is hashed
     * into the same kind of key the dictionaries use for names such as "Title" or "Contents".
     */
    public static int key(final String name) {
        final byte[] bytes = name.getBytes(StandardCharsets.ISO_8859_1);
        return ObjectUtils.getIntKey(0, bytes.length, bytes);
    }

    /**
     * The raw /Contents value is a reference such as "4 0 R". It is trimmed and wrapped in a
     * PageInfo so readStream can resolve and decode it, with the same flags as the filter test.
     */
    private static String contentOf(final PdfResolver resolver, final int page) {
        final PageInfo contents = new PageInfo(new String(resolver.getPage(page).getRawValue(key("Contents")),
                StandardCharsets.ISO_8859_1).trim());
        return new String(resolver.readStream(contents, false, true, false, false, null, null), StandardCharsets.ISO_8859_1);
    }

    @Test
    void classicXrefTableListsObjectsAtTheirOffsets() throws IOException {
        final PdfResolver resolver = new PdfResolver(pdf("classic.pdf"));
        // try/finally closes the resolver even when an assertion fails.
        try {
            assertTrue(resolver.getXRefStreams().isEmpty());
            assertEquals(2, resolver.getPageCount());
            // Starts at 1 because object 0 in a classic xref table is the head of the free list
            // and has no object at an offset. Each later offset must land on its own "N 0 obj"
            // header.
            for (int i = 1; i < resolver.getObjectCount(); i++) {
                final String head = new String(resolver.readBytes(resolver.getOffset(i), 16), StandardCharsets.ISO_8859_1);
                assertTrue(head.startsWith(i + " 0 obj"), head);
                assertTrue(resolver.getObjectLength(i) > 0);
            }
            assertEquals("Inspector test", resolver.getInfoObject().getTextString(key("Title")));
            // getConstant returns a name as its int key, so it is compared with key("Catalog")
            // rather than with a string.
            assertEquals(key("Catalog"), resolver.getRootObject().getConstant(key("Type")));
            // "re" is the PDF rectangle operator, which shows that page 1's content stream was
            // decoded.
            assertTrue(contentOf(resolver, 1).contains("re"));
        } finally {
            resolver.close();
        }
    }

    @Test
    void pageSizesUseTheCropBoxAndRotation() throws IOException {
        final PdfResolver resolver = new PdfResolver(pdf("classic.pdf"));
        final PdfPageData pages = resolver.getPdfPageData();
        assertEquals(200, pages.getPageWidth(1), 0.01f);
        assertEquals(300, pages.getPageHeight(1), 0.01f);
        // page 2 is 400 x 250 turned by /Rotate 90
        assertEquals(90, pages.getRotation(2));
        // Sizes are reported after rotation, so the 400 x 250 box comes back with width 250 and
        // height 400.
        assertEquals(250, pages.getPageWidth(2), 0.01f);
        assertEquals(400, pages.getPageHeight(2), 0.01f);
        resolver.close();
    }

    @Test
    void xrefStreamWithObjectStreams() throws IOException {
        final PdfResolver resolver = new PdfResolver(pdf("objstm.pdf"));
        assertFalse(resolver.getXRefStreams().isEmpty());
        final List<PageInfo> xrefs = resolver.getXRefObjects();
        assertEquals(1, xrefs.size());
        final PageInfo xref = xrefs.get(0);
        assertArrayEquals(new int[]{1, 2, 1}, xref.getIntArray(key("W")));
        // 11 entries of 4 bytes, predictor removed: entry 2 is type 2 in object stream 1, index 0
        final byte[] rows = xref.getBytes();
        // With /W [1 2 1], each row is 1 + 2 + 1 = 4 bytes, so 11 rows give 44.
        assertEquals(44, rows.length);
        // Entry 2 starts at 2 * 4 = 8. Its bytes read as type 2, stream number 0x0001 = 1, and
        // index 0.
        assertArrayEquals(new byte[]{2, 0, 1, 0}, java.util.Arrays.copyOfRange(rows, 8, 12));
        // The reverse lookup from stream 1, index 0 must give object 2, matching that row.
        assertEquals(2, resolver.getCompressedObjectNumber(1, 0));
        final String catalog = new String(resolver.readObjectData("2 0 R"), StandardCharsets.ISO_8859_1);
        assertTrue(catalog.contains("/Catalog"), catalog);
        assertEquals("Inspector test", resolver.getInfoObject().getTextString(key("Title")));
        assertEquals(2, resolver.getPageCount());
        assertTrue(contentOf(resolver, 1).contains("re"));
        resolver.close();
    }

    @Test
    void incrementalUpdateReplacesObjectsAndKeepsTheOlderOnes() throws IOException {
        final PdfResolver resolver = new PdfResolver(pdf("incremental.pdf"));
        // The title must come from the newest revision, not the original one.
        assertEquals("Updated title", resolver.getInfoObject().getTextString(key("Title")));
        assertEquals(2, resolver.getPageCount());
        final String info = new String(resolver.readBytes(resolver.getOffset(2), 40), StandardCharsets.ISO_8859_1);
        assertTrue(info.contains("Updated title"), info);
        // the catalog's length stops at its own endobj, not at the superseded object behind it
        final String catalog = new String(resolver.readBytes(resolver.getOffset(1), resolver.getObjectLength(1)),
                StandardCharsets.ISO_8859_1);
        assertTrue(catalog.endsWith("endobj") && !catalog.contains("2 0 obj"), catalog);
        resolver.close();
    }

    @ParameterizedTest
    @ValueSource(strings = {"rc4-40.pdf", "rc4-128.pdf", "aes128.pdf", "aes256.pdf"})
    void encryptedFilesOpenWithTheEmptyUserPassword(final String name) throws IOException {
        final PdfResolver resolver = new PdfResolver(pdf(name));
        assertNotNull(resolver.getDecryption());
        assertEquals("Inspector test", resolver.getInfoObject().getTextString(key("Title")));
        assertTrue(contentOf(resolver, 1).contains("re"));
        assertTrue(contentOf(resolver, 2).contains("re"));
        resolver.close();
    }

    @Test
    void aUserPasswordIsRefused() {
        // This fixture needs a non-empty user password, so the constructor must throw instead of
        // opening it.
        assertThrows(IOException.class, () -> new PdfResolver(pdf("userpw.pdf")));
    }

    @Test
    void streamFiltersAndPredictors() throws IOException {
        final PdfResolver resolver = new PdfResolver(pdf("filters.pdf"));
        // objects 3-7: LZW, ASCII85, ASCIIHex, RunLength, ASCIIHex then Flate
        for (int obj = 3; obj <= 7; obj++) {
            // Each object uses a different filter chain, and all of them must decode to the same
            // text.
            final byte[] data = resolver.readStream(new PageInfo(obj + " 0 R"), false, true, false, false, null, null);
            assertEquals("1 0 0 RG 0 0 m 10 10 l S\n", new String(data, StandardCharsets.ISO_8859_1), "object " + obj);
        }
        // object 8: Flate with the TIFF predictor
        assertArrayEquals(new byte[]{10, 20, 30, 40, 5, 5, 5, 5},
                resolver.readStream(new PageInfo("8 0 R"), false, true, false, false, null, null));
        resolver.close();
    }
}
