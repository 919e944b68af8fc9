/*
 * Builds an appearance form for an annotation that has none, from its default appearance (/DA:
 * font, size and colour) and, when set, a line of text placed by the quadding. The form's BBox
 * is the annotation rectangle moved to the origin; it is marked as built (PageInfo type 129).
 */
package org.jpedal.graphics.annotations.appearance;

import java.nio.charset.StandardCharsets;

import org.jpedal.graphics.objects.AnnotationDict;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.reader.ResourceCache;

public class StreamBuilder {

    /** PageInfo.getType of a form built here. */
    private static final int BUILT_FORM = 129;

    private static final int DA = 5137, Q = 33, RESOURCES = 2004251818, BBOX = 303185736, SUBTYPE = 1147962727,
        LENGTH = 1043816557, ACRO_FORM = 661816444, DR = 5154;

    private final AnnotationDict annotation;
    private final int quadding;
    private final PageInfo resources;
    private String contents;

    /**
     * quadding: 0 left, 1 centred, 2 right, used when the annotation has no /Q. resources: the
     * resources naming the DA font; null for the document's AcroForm /DR.
     */
    public StreamBuilder(final AnnotationDict annotation, final int quadding, final ResourceCache cache, final PageInfo resources) {
        this.annotation = annotation;
        final int q = annotation.getInt(Q);
        this.quadding = q >= 0 ? q : quadding;
        PageInfo res = resources;
        if (res == null && cache != null && cache.getResolver().getRootObject() != null) {
            final PageInfo acroForm = cache.getResolver().getRootObject().getDict(ACRO_FORM);
            res = acroForm == null ? null : acroForm.getDict(DR);
        }
        this.resources = res;
    }

    /** The text shown in the built form. */
    public void setContents(final String contents) {
        this.contents = contents;
    }

    public PageInfo build() {
        final java.awt.Rectangle rect = annotation.getRect();
        final float w = rect == null ? 1 : rect.width, h = rect == null ? 1 : rect.height;
        final String da = annotation.getStringValue(DA) == null ? "" : annotation.getStringValue(DA);
        final StringBuilder content = new StringBuilder("/Tx BMC\nq 1 1 ").append(w - 2).append(' ').append(h - 2)
            .append(" re W n\n");
        if (contents != null && !contents.isEmpty()) {
            float size = fontSize(da);
            if (size <= 0) {
                size = Math.max(4, Math.min(12, h - 4));
            }
            final float textWidth = 0.5f * size * contents.length();
            final float x = quadding == 1 ? (w - textWidth) / 2 : quadding == 2 ? w - 2 - textWidth : 2;
            final float y = Math.max(2, (h - size) / 2 + 0.22f * size);
            content.append("BT ").append(da).append(' ').append(x).append(' ').append(y).append(" Td (")
                .append(escape(contents)).append(") Tj ET\n");
        } else {
            content.append(da).append('\n');
        }
        content.append("Q\nEMC\n");
        final PageInfo form = new PageInfo((String) null);
        form.setType(BUILT_FORM);
        form.setRawValue(SUBTYPE, "Subtype", "/Form".getBytes(StandardCharsets.ISO_8859_1));
        form.setRawValue(BBOX, "BBox", ("[0 0 " + w + " " + h + "]").getBytes(StandardCharsets.ISO_8859_1));
        if (resources != null) {
            form.setDict(RESOURCES, resources);
        }
        final byte[] bytes = content.toString().getBytes(StandardCharsets.ISO_8859_1);
        form.setBytes(bytes);
        form.setConstant(LENGTH, bytes.length);
        return form;
    }

    /** The size operand of Tf in a default appearance string, or 0. */
    private static float fontSize(final String da) {
        final String[] parts = da.trim().split("\\s+");
        for (int i = 1; i < parts.length; i++) {
            if ("Tf".equals(parts[i])) {
                try {
                    return Float.parseFloat(parts[i - 1]);
                } catch (final NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /** Text as a PDF literal string body (one byte per char, \ ( ) escaped). */
    private static String escape(final String text) {
        return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }
}
