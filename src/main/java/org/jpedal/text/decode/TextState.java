/*
 * Decodes the bytes of text-showing strings into character codes and turns each decoded glyph into
 * drawable output, using one mutable TextState per text run. The static readers handle literal
 * strings with backslash escapes, hex strings and numeric adjustments between strings. Each reader
 * starts at a token index, uses the font's tables to map the code to a glyph, name or Unicode
 * text, stores the code, char, text and width on the TextState, and returns the index of the last
 * byte it consumed. drawGlyph then reads that state to build or reuse a cached outline and passes
 * it to the paint target. The instance fields are the state shared between these steps, so a
 * reader must run before the drawing or width logic that reads its results.
 */
package org.jpedal.text.decode;

import java.awt.Rectangle;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;

import org.jpedal.bytes.StreamUtils;
import org.jpedal.fonts.CharTables;
import org.jpedal.fonts.FontData;
import org.jpedal.fonts.FontInfo;
import org.jpedal.fonts.glyph.GlyphCache;
import org.jpedal.fonts.glyph.GlyphOperation;
import org.jpedal.fonts.glyph.PathShape;
import org.jpedal.objects.GraphicsState;
import org.jpedal.paint2.PaintTarget;
import org.jpedal.paint2.RenderState;
import org.jpedal.pdf.LiteralStrings;
import org.jpedal.pdf.parser.ByteScanner;
import org.jpedal.rendering.Defaults;
import org.jpedal.text.TextOptions;

/**
 * Not synchronized; one instance follows a single decoding sequence, and reset() returns most
 * fields to their start values between runs.
 */
public class TextState {

    /**
     * Stays true until the glyph-extraction branch of drawGlyph has called startFont once; reset()
     * sets it back so the next run starts the font again.
     */
    private boolean atStart = true;

    /**
     * code starts at -1 before any decode, but reset() sets it to 0; readMode is 2 or 4 and bounds
     * the digit scan in readHexString; parenDepth counts unescaped '(' minus ')' seen by
     * trackParen.
     */
    private int wordCount, code = -1, encodingFlag, readMode = 2, position, parenDepth = 0;

    /**
     * advance() adds to both textWidth and advanceWidth, subtractWidth() lowers only textWidth,
     * and addWordSpace() raises only advanceWidth, so the two totals can differ.
     */
    private float textWidth, advanceWidth, glyphWidth, horizontalScale;

    /**
     * currentChar holds the last decoded char; fallbackChar defaults to 'x' and reset() restores
     * it.
     */
    private char currentChar, previousChar, nextChar, fallbackChar = 'x';

    /**
     * balanced turns on paren tracking in readLiteralString; trackParen clears it on an unmatched
     * ')', as does readLiteralString on '>' followed by nextChar '<'.
     */
    private boolean ready = true, balanced, quoted;

    /**
     * Both start empty, and their public setters ignore null, so a failed lookup leaves the
     * previous glyph's text in place.
     */
    private String text = "", rawText = "";

    /**
     * Supplies the codeToCid and cidToGlyph tables and the isComplete test for readEncodedChar and
     * readHexChar, so it must be set before those run.
     */
    private FontData font;

    public TextState() {
    }

    /**
     * generate the text shape
     */
    static void drawGlyph(final GraphicsState gs, final PaintTarget target,
                          final int textDisplayMode, final TextOptions options,
                          final FontInfo currentFontData,
                          final TextState textState, final int flags,
                          float widthAsTextSpace, final boolean fill,
                          final GlyphCache glyphCache, final float[][] trm) {

        // Uses the width and code left by the last decode call. In extraction mode the glyph is
        // recorded for font building and drawn as a GlyphOperation at the translation trm[2];
        // otherwise an outline is taken from the cache or built, then either added to gs as a
        // shape or passed to target.drawOperation.
        final float glyphWidth = textState.getGlyphWidth();
        Object path;
        AffineTransform at = null;

        final int glyphIndex = textState.getCode();

        //hook to allow creation of database
        if (options.isExtractingGlyphs() && !options.isInvisible()) {
            // Runs once per run because clearAtStart follows; target must be a RenderState here
            // or the cast throws ClassCastException.
            if (textState.isAtStart()) {
                ((RenderState) target).startFont(
                        new PathShape(trm[0][0], trm[0][1], trm[1][0], trm[1][1], currentFontData.getFontName()), currentFontData.getFontName(),
                        currentFontData);

                textState.clearAtStart();
            }

            // extract single glyphs for font creation
            currentFontData.extractGlyph(glyphIndex, null, textState.getText(), null);
            // trm[2] holds the x and y translation of the glyph.
            path = new GlyphOperation(trm[2][0], trm[2][1], glyphIndex, widthAsTextSpace);
        } else {
            // When this is false and the cache has no embedded font, the outline is built from a
            // Java font instead of the font's own glyph data; textDisplayMode 1 or the global force
            // flag always takes the font route.
            final boolean displayText = glyphWidth > 0 || Defaults.forceTextDisplay || (textDisplayMode == 1) ||
                    CharTables.isKnownFont(currentFontData.getFontName(), true) || currentFontData.isFontEmbedded();

            //clear cache if matrix changes
            if ((glyphCache.matrix[0][0] != trm[0][0]) || (glyphCache.matrix[1][0] != trm[1][0]) ||
                    (glyphCache.matrix[0][1] != trm[0][1]) || (glyphCache.matrix[1][1] != trm[1][1])) {

                // Cached paths and transforms are keyed by glyph index only, so they hold for a
                // single 2x2 matrix; any change in those four entries empties the cache. The cache
                // keeps a reference to trm itself, not a copy.
                glyphCache.matrix = trm;
                glyphCache.clear();
            }

            // cached shape and transform, if any
            Path2D glyphPath = glyphCache.getPath(glyphIndex);
            at = glyphCache.getTransform(glyphIndex);

            if (glyphPath == null) {
                // These three values feed the transform below: scalingX multiplies trm's first row,
                // trm's second row is negated to flip the outline vertically, and the translation
                // holds only the two adjustments, never the glyph position trm[2].
                double scalingX = 1;
                double horizontalAdjust = 0;
                double verticalAdjust = 0;
                // Fallback route: the outline of the decoded text in a Java font, narrowed if
                // needed to fit the width the font expects.
                if (!displayText && !glyphCache.embedded) {

                    final String text = textState.getText();
                    GlyphVector vector = null;

                    if (!glyphCache.embedded || glyphCache.useJavaFont) {
                        vector = glyphCache.getJavaFont().createGlyphVector(GlyphCache.renderContext, text);
                    }

                    if (vector != null) {
                        glyphPath = new Path2D.Float(vector.getOutline());

                        // Left edge of the outline; a negative value means the glyph starts left
                        // of its origin.
                        double lsbDiff = vector.getOutline().getBounds2D().getX();

                        //allow for negative LSB where we will get clipped
                        if (lsbDiff < 0) {
                            // Example: left edge -2 with trm[0][0] 10 and trm[0][1] 0 gives lsbDiff
                            // 2 and horizontalAdjust 2*2*10 = 40, before it is scaled.
                            lsbDiff = -lsbDiff;
                            horizontalAdjust = lsbDiff * 2;
                            horizontalAdjust = horizontalAdjust * Math.max(trm[0][0], trm[0][1]);
                        }

                        // Example: target 0.5 against visual width 0.6 plus 2*0.1 gives scale
                        // 0.625, so scalingX becomes 0.625 and horizontalAdjust shrinks by the
                        // same factor; a scale of 1 or more is ignored, so glyphs are narrowed but
                        // never widened.
                        final float targetWidth = widthAsTextSpace;
                        final double actualWidth = vector.getVisualBounds().getWidth() + (lsbDiff * 2);

                        double scale = targetWidth / actualWidth;
                        if (scale < 1) {
                            scalingX *= scale;
                        }
                        if (horizontalAdjust > 0) {
                            horizontalAdjust *= scalingX;
                        }
                    }
                } else {

                    // Font route: the cache builds the outline from the decoded text at the
                    // requested width.
                    glyphPath = glyphCache.getGlyphPath(textState.getText(), widthAsTextSpace);

                    //adjust back for empty spaces above chars
                    if (glyphPath != null && glyphIndex == 146) {
                        // Only for glyph index 146 with adjustVertical on. Example: bounds y -3
                        // and height 10 give verticalAdjust -(10 - -3) = -13.
                        if (glyphCache.adjustVertical) {
                            final Rectangle bb = GlyphCache.toShape(glyphPath).getBounds();
                            verticalAdjust = -(bb.height - bb.y);
                        }
                    }
                }

                //set affine so it draws right
                at = new AffineTransform(scalingX * trm[0][0], scalingX * trm[0][1],
                        -1 * trm[1][0], -1 * trm[1][1],
                        horizontalAdjust, verticalAdjust);

                // Stored under the glyph index, so later glyphs with the same code and matrix skip
                // the whole build above.
                glyphCache.cache(glyphIndex, glyphPath, at);
            }

            //with flag 8 set, convert to a shape and add it to the display directly
            if (glyphPath != null && ((flags & 8) == 8) &&
                    GlyphCache.toShape(glyphPath).getBounds().width > 0) {

                // Clone first because Path2D.transform changes the path in place, and glyphPath is
                // the cached object.
                Path2D shapeToAdd = (Path2D) glyphPath.clone();
                if (at != null) {
                    shapeToAdd.transform(at);
                }

                if (options.isInvisible()) {
                    // Only invisible mode adds the glyph position here; otherwise the shape stays
                    // at the origin of the transform.
                    shapeToAdd.transform(AffineTransform.getTranslateInstance(trm[2][0], trm[2][1]));
                }

                //add to display
                gs.addShape(shapeToAdd);
                // Clearing the path means a glyph added as a shape is not drawn a second time
                // through drawOperation.
                glyphPath = null;
            }

            path = glyphPath;
        }

        // path is null when no outline could be built or when it was already added to gs as a
        // shape.
        if (path != null) {

            // the glyph transform (scale, flip, adjustments) goes with the outline in every mode
            final double[] params = new double[6];
            // params stays all zeros when there is no transform.
            if (at != null) {
                at.getMatrix(params);
            }
            // The value from setEncodingFlag goes to drawOperation as is, negated when fill is
            // set.
            int encodingFlag = textState.getEncodingFlag();

            if (options.isInvisible()) { //invisible
                target.drawOperation(trm, encodingFlag, null, path, 1, gs, params);

            } else if (fill) {
                target.drawOperation(trm, -encodingFlag, null, path, 1, gs, params);
            } else {
                target.drawOperation(trm, encodingFlag, null, path, 1, gs, params);
            }
        }
    }

    /**
     * read the actual character
     */
    static int readEncodedChar(int tokenNumber, final byte[] textCommandsByte,
                               final int length,
                               final TextState decodeText,
                               final FontInfo currentFontData) {

        // Builds a multi-byte code big-endian, one byte per pass, until fontData.isComplete
        // accepts the code at its current byte length, then maps code to cid to glyph. Example:
        // bytes 0x01 0x41, where length 1 is incomplete and length 2 complete, give code 0x0141 =
        // 321 and i = 2.
        int currentChar = 0;

        int i = 0;
        int nextByte;

        // get the font
        final FontData fontData = decodeText.getFont();

        int len = 1;
        while (tokenNumber + i < textCommandsByte.length) {

            nextByte = (textCommandsByte[tokenNumber + i]) & 255;
            i++;

            // Backslash escapes: up to three octal digits, limited by length, form one byte, so
            // \101 gives 65; any other escaped byte goes through unescapeChar, so \( gives '('.
            if (nextByte == '\\') {
                nextByte = (textCommandsByte[tokenNumber + i]) & 255;
                i++;
                if (isOctalDigit(nextByte)) {
                    StringBuilder digit = new StringBuilder();
                    digit.append((char) nextByte);

                    if (tokenNumber + i < length
                            && isOctalDigit(textCommandsByte[tokenNumber + i] & 255)) {
                        digit.append((char) (textCommandsByte[tokenNumber + i] & 255));
                        i++;

                        if (tokenNumber + i < length
                                && isOctalDigit(textCommandsByte[tokenNumber + i] & 255)) {
                            digit.append((char) (textCommandsByte[tokenNumber + i] & 255));
                            i++;
                        }
                    }

                    nextByte = Integer.parseInt(digit.toString(), 8);
                } else {
                    nextByte = unescapeChar(nextByte);
                }
            }

            // Earlier bytes move up by 8 bits each time, so later bytes are always the low byte.
            currentChar = (currentChar << 8) | nextByte;

            // Look up char
            final boolean finished = fontData.isComplete(currentChar, len);

            if (finished) {
                break;
            } else {
                len++;
            }
        }

        // Codes or cids outside the tables fall back to entry 0 instead of throwing.
        final int cid = (currentChar >= 0 && currentChar < fontData.codeToCid.length) ? fontData.codeToCid[currentChar] : 0;
        final int glyph = (cid >= 0 && cid < fontData.cidToGlyph.length) ? fontData.cidToGlyph[cid] : 0;

        // get char
        decodeText.setCode(currentChar);

        decodeText.setCurrentChar((char) currentChar);

        // The text is the glyph id held as a char, not a Unicode value.
        decodeText.setText(String.valueOf((char) glyph).intern());
        decodeText.setRawText(String.valueOf((char) glyph).intern());

        // Multi-byte codes always look up the cid width, falling back to the default width (key
        // -1); single-byte codes do so only for the two font types tested, falling back to half
        // the default. A result of 0 or less leaves the previous glyphWidth in place.
        float wordSpacing = -1;

        if (len > 1) {
            wordSpacing = currentFontData.getWidth(cid);
            if (wordSpacing == -1) {
                wordSpacing = currentFontData.getWidth(-1);
            }

        } else if (currentFontData.getFontType() == -1684566726 || currentFontData.getFontType() == -1684566724) {
            wordSpacing = currentFontData.getWidth(cid);
            if (wordSpacing == -1) {
                wordSpacing = (currentFontData.getWidth(-1) / 2f);
            }
        }
        if (wordSpacing > 0) {
            decodeText.setGlyphWidth(wordSpacing);
        }

        // i counts the bytes consumed, so the returned index is the last byte of this code.
        tokenNumber += i - 1;
        return tokenNumber;
    }

    /**
     * read the actual character
     */
    static int readSingleByteChar(int tokenNumber, final byte[] textCommandsByte,
                                  final int length,
                                  final TextState decodeText,
                                  final FontInfo currentFontData) {

        // Uses the same escape handling as readEncodedChar, but stops at the first code the font
        // maps to Unicode or after two bytes, and uses the code itself as the cid. Example: an
        // unmapped first byte 0x12 followed by 0x34 gives code 0x1234 whether or not that is
        // mapped.
        int currentChar = 0;

        int i = 0;
        int nextByte;

        int len = 1;
        while (tokenNumber + i < textCommandsByte.length) {

            nextByte = (textCommandsByte[tokenNumber + i]) & 255;
            i++;

            if (nextByte == '\\') {
                nextByte = (textCommandsByte[tokenNumber + i]) & 255;
                i++;
                if (isOctalDigit(nextByte)) {
                    StringBuilder digit = new StringBuilder();
                    digit.append((char) nextByte);

                    if (tokenNumber + i < length
                            && isOctalDigit(textCommandsByte[tokenNumber + i] & 255)) {
                        digit.append((char) (textCommandsByte[tokenNumber + i] & 255));
                        i++;

                        if (tokenNumber + i < length
                                && isOctalDigit(textCommandsByte[tokenNumber + i] & 255)) {
                            digit.append((char) (textCommandsByte[tokenNumber + i] & 255));
                            i++;
                        }
                    }

                    nextByte = Integer.parseInt(digit.toString(), 8);
                } else {
                    nextByte = unescapeChar(nextByte);
                }
            }

            currentChar = (currentChar << 8) | nextByte;

            // Look up char
            if (currentFontData.getUnicodeValue(currentChar) != null || len == 2) {
                break;
            } else {
                len++;
            }
        }

        // get char
        decodeText.setCode(currentChar);

        decodeText.setCurrentChar((char) currentChar);

        final int cid = currentChar;

        float wordSpacing = -1;

        // An unmapped code returns null here, which both setters ignore, so the previous text
        // remains.
        decodeText.setText(currentFontData.getUnicodeValue(cid));
        decodeText.setRawText(currentFontData.getUnicodeValue(cid));

        if (len > 1) {
            wordSpacing = currentFontData.getWidth(cid);
            if (wordSpacing == -1) {
                wordSpacing = currentFontData.getWidth(-1);
            }

        } else if (currentFontData.getFontType() == -1684566726 || currentFontData.getFontType() == -1684566724) {
            wordSpacing = currentFontData.getWidth(cid);
            if (wordSpacing == -1) {
                wordSpacing = (currentFontData.getWidth(-1) / 2f);
            }
        }
        if (wordSpacing > 0) {
            decodeText.setGlyphWidth(wordSpacing);
        }

        tokenNumber += i - 1;
        return tokenNumber;
    }

    /**
     * check if value is a digit usable in an octal escape
     */
    private static boolean isOctalDigit(final int val) {
        return val >= '0' && val <= '7';
    }

    static int decodeCharacter(int tokenNumber, final byte[] textCommandsByte,
                               final int length, final TextState decodeText,
                               final FontInfo currentFontData,
                               final TextOptions options) {

        // Starts from the code already on decodeText. A backslash code is decoded first; then the
        // method decides whether the next byte joins it as a two-byte code, using the font's
        // encoding, cmap name, char name table and byte mode. It stores width, text and, when
        // extracting, raw text, and returns the index of the last byte it used.
        float glyphWidth = 0;
        String glyphValue;

        //load charTable if needed
        if (CharTables.names == null) {
            // names is loaded lazily and indexed by char below.
            CharTables.load();
        }

        int nextByte;
        String cid = null;

        if (decodeText.getCode() == '\\') {

            tokenNumber++;

            nextByte = textCommandsByte[tokenNumber] & 255;

            // Octal is taken only when at least two more bytes follow, and countDigits measures
            // one to three digits.
            if (isOctalDigit(textCommandsByte[tokenNumber])) { //if octal

                final int charlen = countDigits(tokenNumber, textCommandsByte);

                nextByte = StreamUtils.parseInt(tokenNumber, charlen, 8, textCommandsByte);

                tokenNumber += charlen - 1;

                // A single wrap is enough, since three octal digits reach at most 511. Example:
                // \477 is 319, stored as 63.
                if (nextByte > 255) {
                    nextByte -= 256;
                }

            } else {
                if (nextByte == 'u') {
                    nextByte = StreamUtils.parseInt(tokenNumber + 1, 4, 16, textCommandsByte);
                    tokenNumber += 4;
                } else {
                    nextByte = unescapeChar(nextByte);
                }
            }

            decodeText.setCodeAndChar(nextByte);
        } else {
            nextByte = decodeText.getCurrentChar();
        }

        // The first byte is kept for the width comparison and the byte-mode lookup made after a
        // second byte is read.
        final int firstByte = nextByte;

        //get name if present
        final String indyname = CharTables.names[decodeText.getCurrentChar()];

        boolean ignoreFontEncoding = currentFontData.ignoreEncoding;

        // true if the code is listed in the table of this font
        boolean hintCIDEncoding = false;

        // The CID hint is set only for one font type that has a cmap and a glyph table entry for
        // the code as a decimal string.
        if (decodeText.getCode() > 0 && currentFontData.cmapName != null) {
            if (currentFontData.getFontType() == -1684566726) {
                if (currentFontData.getGlyphTable().hasEntry(String.valueOf(decodeText.getCode()))) {
                    hintCIDEncoding = true;
                }
            }
        }

        // With the one-byte identity cmap both branches are skipped, so width stays 0 and the text
        // is the char itself.
        if (!"OneByteIdentityH".equals(currentFontData.cmapName)) {
            // Single-byte route: a CID-listed code, or a single-byte font of encoding type 0 whose
            // char has a name and whose code is at most 128 or exactly 233.
            if (hintCIDEncoding ||
                    (!currentFontData.isDoubleByte && indyname != null && currentFontData.getEncodingType() == 0
                            && (decodeText.getCode() <= 128 || decodeText.getCode() == 233))) {

                glyphWidth = -1;
                if (!ignoreFontEncoding && (currentFontData.getFontType() == -1684566726 || currentFontData.getFontType() == -1684566724)) {
                    glyphWidth = currentFontData.getWidth(decodeText.getCode());
                    if (glyphWidth == -1) {
                        glyphWidth = (currentFontData.getWidth(-1) / 2f);
                    }
                }
            } else {

                // try reading a second byte
                int oldTokenNumber = tokenNumber;
                // Two-byte route: reads the following byte, decoding its escape the same way;
                // oldTokenNumber lets the method step back if the pair is rejected.
                tokenNumber++;
                nextByte = textCommandsByte[tokenNumber]&255;

                boolean containsEscape = false;
                if (textCommandsByte[tokenNumber] == '\\') {
                    tokenNumber++;
                    containsEscape = true;

                    // Skips CR bytes and backslashes that follow a CR, so a line continuation
                    // inside the string does not become part of the code.
                    while (textCommandsByte[tokenNumber] == 13 || ((textCommandsByte[tokenNumber] == '\\') && (textCommandsByte[tokenNumber - 1] == 13))) {
                        tokenNumber++;
                    }

                    nextByte = textCommandsByte[tokenNumber] & 255;

                    if (isOctalDigit(textCommandsByte[tokenNumber])) { //if octal

                        final int charlen = countDigits(tokenNumber, textCommandsByte);

                        nextByte = StreamUtils.parseInt(tokenNumber, charlen, 8, textCommandsByte);

                        tokenNumber += charlen - 1;

                        if (nextByte > 255) {
                            nextByte -= 256;
                        }

                    } else {
                        if (nextByte == 'u') {
                            nextByte = StreamUtils.parseInt(tokenNumber + 1, 4, 16, textCommandsByte);
                            tokenNumber += 4;
                        } else {
                            nextByte = unescapeChar(nextByte);
                        }
                    }
                }

                // Example: current char 0x30 and next byte 0x41 make 0x3041.
                final char currentChar = (char) ((decodeText.getCurrentChar() << 8) + nextByte);

                // Decoded string
                cid = CharTables.names[currentChar];
                int optionsFlag = -1;

                // prefer single bytes if only they have widths
                if (currentFontData.isCIDFont() && currentFontData.getGlyphTable().getSubTable(2) == null) {
                    // For a CID font with no subtable 2, a pair with no positive raw width is
                    // dropped in favour of single bytes whenever either byte alone has a width;
                    // this forces byte mode 0 and clears the name.
                    int w1 = currentFontData.getRawWidth(firstByte);
                    int w2 = currentFontData.getRawWidth(nextByte);
                    int w3 = currentFontData.getRawWidth(currentChar);
                    if (w3 <= 0 && (w1 > 0 || w2 > 0)) {
                        cid = null;
                        optionsFlag = 0;
                    }
                }

                if (optionsFlag == -1) {
                    optionsFlag = currentFontData.getByteMode(firstByte, nextByte, containsEscape);
                }

                // decide whether to keep both bytes or step back to a single byte
                if (ignoreFontEncoding && (optionsFlag == 1 || currentChar < 256 || cid != null)) {
                    // Decision order: when encoding is ignored, keep the pair if byte mode is 1,
                    // the pair is below 256 or it has a name. Otherwise mode 1 keeps it under
                    // similar tests on the next byte; mode 0 with a first byte above 128 keeps a
                    // named pair, or steps back to the named single byte; anything else steps back
                    // one byte.
                    decodeText.setCodeAndChar(currentChar);

                } else if (!ignoreFontEncoding && optionsFlag == 1 && (cid != null || currentChar < 256
                        || (!containsEscape && nextByte != ')') || (containsEscape && nextByte == '('))) {
                    decodeText.setCodeAndChar(currentChar);

                } else if (!ignoreFontEncoding && optionsFlag == 0 && firstByte > 128 && cid != null && indyname == null) {
                    decodeText.setCodeAndChar(currentChar);

                } else if (!ignoreFontEncoding && optionsFlag == 0 && firstByte > 128 && cid == null && indyname != null) {
                    tokenNumber = oldTokenNumber;
                    cid = indyname;
                } else {
                    tokenNumber = oldTokenNumber;
                }

                // Width comes from the final code, one byte or two, with the default width as
                // fallback; when encoding is ignored glyphWidth stays 0.
                if (!ignoreFontEncoding) {
                    glyphWidth = currentFontData.getWidth(decodeText.getCode());
                    if (glyphWidth == -1) {
                        glyphWidth = currentFontData.getWidth(-1);
                    }
                }
            }
        }

        // The char name wins when one was found; otherwise the char itself becomes the text.
        glyphValue = cid;
        if (glyphValue == null) {
            glyphValue = String.valueOf(decodeText.getCurrentChar()).intern();
        }

        // convert to string if necessary
        decodeText.setGlyphWidth(glyphWidth);
        decodeText.setText(glyphValue);

        if (options.isExtractingText()) {

            // Raw text is always mapped; text is replaced by the mapped value only when the font
            // keeps its encoding.
            decodeText.setRawText(currentFontData.getMappedText(decodeText.getText(), decodeText.getCurrentChar()));

            if (!currentFontData.ignoreEncoding) {
                decodeText.setText(String.valueOf(currentFontData.getMappedText(decodeText.getText(), decodeText.getCurrentChar())));
            }
        }

        // So currentChar is never left as a backslash when this method returns.
        if (decodeText.getCurrentChar() == '\\') {
            decodeText.setCurrentChar('x');
        }

        return tokenNumber;
    }

    /**
     * Counts one to three consecutive octal digits, reading no further than tokenNumber+2 and the
     * end of the data.
     */
    private static int countDigits(int tokenNumber, final byte[] textCommandsByte) {
        int charlen = 1;

        if (tokenNumber + 1 < textCommandsByte.length && isOctalDigit(textCommandsByte[tokenNumber + 1])) {
            //next digit weve already found
            charlen++;

            if (tokenNumber + 2 < textCommandsByte.length && isOctalDigit(textCommandsByte[tokenNumber + 2])) {
                charlen++;
            }
        }

        return charlen;
    }

    /**
     * Maps the escape letters n, r, t, b and f to their control codes; any other byte comes back
     * unchanged, so \\, \( and \) give the literal char.
     */
    private static int unescapeChar(final int symbol) {

        // decode chars
        switch (symbol) {
            case 'n':
                return 10;
            case 'r':
                return 13;
            case 't':
                return 9;
            case 'b':
                return 8;
            case 'f':
                return 12;
            default:
                return symbol;
        }
    }

    /**
     * read till end of string
     */
    public static int readLiteralString(int tokenNumber, final byte[] bytes,
                                        final TextState decodeText, boolean multiLineStrings) {

        int nextByte;

        // CR bytes are always skipped; LF is skipped unless multiLineStrings is set and nextChar
        // is not '<', in which case the LF is returned as the current char.
        int stringLevel;
        while (true) {
            // get char
            decodeText.updatePreviousChar();
            // previousChar is updated before currentChar is overwritten, so it holds the char from
            // the previous call.
            nextByte = bytes[tokenNumber];

            if (nextByte < 0) {
                nextByte += 256;
            }

            decodeText.setCurrentChar((char) nextByte);
            //allow for escaped chars inside string
            if ((decodeText.getCurrentChar() == '\\') && (ByteScanner.isEscapedChar(bytes[tokenNumber + 1]))) {
                // When the byte after a backslash passes isEscapedChar, both bytes are stepped
                // over and the byte after them becomes current.
                tokenNumber += 2;
                nextByte = bytes[tokenNumber];
                if (nextByte < 0) {
                    nextByte += 256;
                }
                decodeText.setCurrentChar((char) nextByte);
            }

            decodeText.setCode(nextByte);

            if (decodeText.getCurrentChar() == '\n') {
                if (multiLineStrings && decodeText.getNextChar() != '<') {
                    break;
                } else {
                    tokenNumber++;
                }
            } else if (decodeText.getCurrentChar() == '\r') {
                tokenNumber++;
            } else {
                break;
            }
        }

        // Only with balanced tracking on: an unescaped '(' or ')' moves parenDepth, and '>' with
        // nextChar '<' turns tracking off.
        if (decodeText.isBalanced()) {
            stringLevel = decodeText.getCurrentChar();

            if ((stringLevel == '(') || (stringLevel == ')')) {
                if (!LiteralStrings.isEscaped(bytes, tokenNumber)) {
                    decodeText.trackParen((char) stringLevel);
                }
            } else if ((stringLevel == '>') && (decodeText.getNextChar() == '<')) {
                decodeText.setBalanced(false);
            }
        }

        // The index points at the char just read, not past it.
        return tokenNumber;
    }

    public int getCode() {
        return this.code;
    }

    public void setCode(int c) {
        this.code = c;
    }

    /**
     * The cast keeps only the low 16 bits for currentChar, while code keeps the full int.
     */
    public void setCodeAndChar(int c) {
        this.code = c;
        this.currentChar = (char) c;
    }

    public float getTextWidth() {
        return this.textWidth;
    }

    public void resetTextWidth(float v) {
        this.textWidth = 0;
    }

    public float getAdvanceWidth() {
        return this.advanceWidth;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String t) {
        // Null is ignored, so text never becomes null through this setter.
        if (t != null) {
            this.text = t;
        }
    }

    public String getRawText() {
        return this.rawText;
    }

    public void setRawText(final String rawText) {
        if (rawText != null) {
            this.rawText = rawText;
        }
    }

    /**
     * Leaves balanced, quoted, ready, readMode, encodingFlag, horizontalScale, position and font
     * as they are; code goes to 0, not the -1 it had at construction.
     */
    public void reset() {
        this.atStart = true;
        this.wordCount = 0;

        this.currentChar = ' ';
        this.text = "";
        this.rawText = "";
        this.textWidth = 0;
        this.advanceWidth = 0;
        this.code = 0;
        this.glyphWidth = 0;
        this.previousChar = ' ';
        this.nextChar = ' ';
        parenDepth = 0;
        fallbackChar = 'x';
    }

    /**
     * Unlike the two setters, this assigns null as well.
     */
    void setBothText(final String value) {
        text = value;
        rawText = value;
    }

    boolean isBalanced() {
        return this.balanced;
    }

    public void setBalanced(boolean balanced) {
        this.balanced = balanced;
    }

    boolean isQuoted() {
        return this.quoted;
    }

    void setQuoted(boolean quoted) {
        this.quoted = quoted;
    }

    void setReady(boolean ready) {
        this.ready = ready;
    }

    boolean isReady() {
        return this.ready;
    }

    /**
     * Adds a displacement from skipToken to both widths and records the char that came before it.
     */
    void advance(float textSpace, char lastchar) {

        this.advanceWidth += textSpace;
        this.textWidth += textSpace;
        currentChar = lastchar;
    }

    void subtractWidth(float textSpace) {
        this.textWidth -= textSpace;
    }

    /**
     * Counts one word space and adds its width to advanceWidth only.
     */
    void addWordSpace(float textSpace) {
        this.wordCount++;
        this.advanceWidth += textSpace;
    }

    public char getCurrentChar() {
        return currentChar;
    }

    void setCurrentChar(char newChar) {
        this.currentChar = newChar;
    }

    public float getHorizontalScale() {
        return horizontalScale;
    }

    public void setHorizontalScale(float horizontalScale) {
        this.horizontalScale = horizontalScale;
    }

    void setGlyphWidth(float glyphWidth) {
        this.glyphWidth = glyphWidth;
    }

    float getGlyphWidth() {
        return glyphWidth;
    }

    /**
     * CID fonts that are not single-byte use mode 4, so readHexString scans three bytes after '<';
     * all others use mode 2 and scan one.
     */
    public void updateReadMode(final FontInfo currentFontData) {

        readMode = 2;

        if ((currentFontData.isCIDFont()) && (!currentFontData.isSingleByte())) {
            readMode = 4;
        }
    }

    public int getReadMode() {
        return readMode;
    }

    public void resetReadMode(int mode) {
        this.readMode = 2;
    }

    int getEncodingFlag() {
        return encodingFlag;
    }

    public void setEncodingFlag(final int encodingFlag) {
        this.encodingFlag = encodingFlag;
    }

    void setPreviousChar(char previousChar) {
        this.previousChar = previousChar;
    }

    char getPreviousChar() {
        return previousChar;
    }

    char getNextChar() {
        return this.nextChar;
    }

    public void setNextChar(char nextChar) {
        this.nextChar = nextChar;
    }

    /**
     * A ')' at depth 0 clears balanced instead of letting the depth go negative.
     */
    void trackParen(char ep) {
        if (ep == '(') {
            parenDepth++;
        } else if (ep == ')') {
            if (parenDepth <= 0) {
                balanced = false;
            } else {
                parenDepth--;
            }
        }
    }

    void updatePreviousChar() {

        // A backslash that follows a backslash is an escaped pair, so previousChar becomes 'x'
        // rather than a backslash that could escape the next char.
        if (previousChar == '\\' && currentChar == '\\') {
            previousChar = 'x';
        } else {
            previousChar = currentChar;
        }
    }

    int getWordCount() {
        return wordCount;
    }

    boolean isAtStart() {
        return atStart;
    }

    void clearAtStart() {
        atStart = false;
    }

    void setPosition(final int position) {
        this.position = position;
    }

    int getPosition() {
        return position;
    }

    public void setFallbackChar(char fallbackChar) {
        this.fallbackChar = fallbackChar;
    }

    public char getFallbackChar() {
        return fallbackChar;
    }

    public FontData getFont() {
        return this.font;
    }

    public void setFont(FontData font) {
        this.font = font;
    }

    static int readHexChar(final byte[] textCommandsByte, int tokenNumber,
                           final TextState decodeText,
                           final FontInfo currentFontData, final boolean hasIndyname) {

        // Reads pairs of hex digits, skipping whitespace between digits, and adds one byte per
        // pair until the font says the code is complete, a '>' appears or the scan passes eight
        // positions. i is the distance from tokenNumber to just past the second digit, so i/2 is
        // the byte count when no whitespace is present.
        final FontData fontData = decodeText.getFont();

        int i = 0;
        int currentChar = 0;

        byte val1;
        byte val2;

        int NS;

        int len = 1;

        while (i < 8) {

            int p = ByteScanner.skipSpaces(textCommandsByte, tokenNumber + i);
            val1 = textCommandsByte[p];
            // a short string ends here: nothing after its '>' is read
            if (val1 == '>') {
                break;
            }

            NS = ByteScanner.skipSpaces(textCommandsByte, (p + 1));

            val2 = textCommandsByte[NS];

            i = NS - tokenNumber + 1;
            if (val1 == '>' || val2 == '>') {
                break;
            }

            // hex digit to value
            val1 = (byte) ((val1 | 32) % 39 - 9);
            // (v | 32) lowercases letters before % 39 - 9. Example: '4' (52) gives 13 - 9 = 4, 'A'
            // (65 -> 97) gives 19 - 9 = 10, and 'f' (102) gives 24 - 9 = 15.
            val2 = (byte) ((val2 | 32) % 39 - 9);

            // Example: "0041" gives 0x00 on the first pass and 0x0041 on the second if the first
            // was incomplete.
            currentChar = (currentChar << 8) | ((val1 << 4) | val2);

            // Look up char
            boolean finished = fontData.isComplete(currentChar, i / 2);

            if (finished) {
                break;
            } else {
                len++;
            }
        }

        // Entry 0 is used for codes or cids outside the tables.
        final int decodeIndex = (currentChar >= 0 && currentChar < fontData.codeToCid.length) ? fontData.codeToCid[currentChar] : 0;
        final int glyph = (decodeIndex >= 0 && decodeIndex < fontData.cidToGlyph.length) ? fontData.cidToGlyph[decodeIndex] : 0;

        // get char
        decodeText.setCode((hasIndyname) ? glyph : currentChar);

        // With hasIndyname the code is the glyph id; currentChar is always the raw code.
        decodeText.setCurrentChar((char) currentChar);

        decodeText.setText(String.valueOf((char) glyph).intern());
        decodeText.setRawText(String.valueOf((char) glyph).intern());

        final int cid = decodeIndex;

        float wordSpacing = -1;

        // Same width rules as readEncodedChar, with the cid taken from codeToCid.
        if (len > 1) {
            wordSpacing = currentFontData.getWidth(cid);
            if (wordSpacing == -1) {
                wordSpacing = currentFontData.getWidth(-1);
            }

        } else if (currentFontData.getFontType() == -1684566726 || currentFontData.getFontType() == -1684566724) {
            wordSpacing = currentFontData.getWidth(cid);
            if (wordSpacing == -1) {
                wordSpacing = currentFontData.getWidth(-1) / 2.0f;
            }
        }
        if (wordSpacing > 0) {
            decodeText.setGlyphWidth(wordSpacing);
        }

        // Returns the index just before the position reached, which is the second digit of the
        // last pair when no whitespace follows it.
        tokenNumber += i - 1;
        return tokenNumber;
    }

    static int readHexString(final byte[] textCommandsByte, int tokenNumber,
                             final TextState decodeText,
                             final FontInfo currentFontData,
                             final TextOptions options) {
        // Counts the digit bytes among the readMode-1 positions after the opening bracket. CR and
        // LF move tokenNumber on and repeat the step, while '>' ends the scan and sets the mode to
        // 2.
        final int bracket = tokenNumber;
        int j = 0;

        int ii = decodeText.getReadMode();

        for (int i = 1; i < ii; i++) {

            if (tokenNumber + i >= textCommandsByte.length) {
                break;
            }

            final byte val2 = textCommandsByte[tokenNumber + i];

            switch (val2) {
                //special case with newline after <
                case '\r':
                case '\n':
                    tokenNumber++;
                    i--;
                    break;

                case '>': {
                    // fewer digits than readMode before '>': read just those (counting a digit at
                    // bracket; an odd last digit is read as followed by 0)
                    final int digits = j + (Character.digit(textCommandsByte[bracket], 16) >= 0 ? 1 : 0);
                    j = ((digits + 1) & ~1) - 1;
                    ii = 2;
                    i = 4;
                    decodeText.resetReadMode(2);
                    break;
                }

                default:
                    j++;
                    break;
            }
        }

        // Example: mode 4 with "<0041>" counts j = 3; readHexValue then skips '<', reads 0, 0, 4,
        // 1 into 0x0041 = 65 and stops on '>', so this index lands on '1'.
        int newTokenNumber = readHexValue(j, textCommandsByte, bracket, decodeText) - 1;

        // The decoded value becomes the code, and the index passes through unchanged.
        return applyCharMapping(decodeText, decodeText.getPosition(), newTokenNumber, currentFontData, options);
    }

    static int readTextToken(final byte[] textCommandsByte, int tokenNumber,
                             final TextState decodeText,
                             final FontInfo currentFontData,
                             final TextOptions options) {

        int first = 0;

        //read 2 bytes and convert to name
        int next = readHexValue(1, textCommandsByte, tokenNumber, decodeText);

        // The value of the first two hex digits becomes the first guess at the code.
        int charCode = decodeText.getPosition();

        //switch to code to char
        applyCharMapping(decodeText, charCode, tokenNumber, currentFontData, options);

        //lookup name in table
        if (CharTables.names == null) {
            CharTables.load();
        }

        // CID only for one font type with a cmap, a positive code and a glyph table entry for that
        // code.
        boolean isCID = decodeText.getCode() > 0 && currentFontData.cmapName != null && currentFontData.getFontType() == -1684566726;

        //check if in encoding list
        if (isCID) {
            isCID = currentFontData.getGlyphTable().hasEntry(String.valueOf(decodeText.getCode()));
        }

        boolean invertedTT = false;
        // The one-byte identity cmap, or a cmap that maps this code to Unicode, keeps the
        // two-digit reading.
        final boolean isIdentityFont = "OneByteIdentityH".equals(currentFontData.cmapName)
                || (currentFontData.cmapName != null && currentFontData.getUnicodeValue(decodeText.getCode()) != null);

        //check if 2 bytes or encoded char
        if ((next < textCommandsByte.length && textCommandsByte[next] != '>') && (!isCID) && (!isIdentityFont)) {
            //read ahead to check if next is complete code (ie <0041>)
            first = readHexValue(3, textCommandsByte, tokenNumber, decodeText);
            // Four digits read again from the same start. Example: "0041" gives 0x00 on the first
            // read and 0x0041 here.
            char char2 = (char) decodeText.getPosition();

            int charType = currentFontData.getByteMode(charCode, (char2 & 255), false);

            // A byte mode of 1, or an embedded glyph for the four-digit code, switches to the
            // four-digit reading.
            if (charType == 1 || currentFontData.glyphs.getEmbeddedGlyph(null, null, char2, "", -1.0F, null) != null) {

                invertedTT = true;

                charCode = char2;
            }

            if (invertedTT) {
                // first is the index after the four digits, so first - 1 is the last of them.
                return applyCharMapping(decodeText, charCode, first - 1, currentFontData, options);
            }
        }

        // Otherwise the index ends on the second digit of the two-digit code.
        next--;

        return next;
    }

    /**
     * Sets code, char and glyph text for value. A CID font with ToUnicode that has no mapping for
     * value has its code and char replaced by the first char of the glyph text. Returns bracket
     * unchanged so callers can return it directly.
     */
    private static int applyCharMapping(TextState textState, int value, int bracket, FontInfo currentFontData, TextOptions options) {

        textState.setCode(value);

        textState.setCurrentChar((char) value);

        // convert to string if necessary
        textState.setText(currentFontData.getGlyphValue(value));

        if (currentFontData.isCIDFont() && currentFontData.getToUnicode() != null) {
            // no mapping for the code, so use the first char of the text
            if (currentFontData.getUnicodeValue(value) == null) {
                textState.setCurrentChar(textState.getText().charAt(0));
                textState.setCode((int) textState.getCurrentChar());
            }
        }

        if (options.isExtractingText()) {
            textState.setRawText(currentFontData.getMappedText(textState.getText(), textState.getCode()));
        }

        return bracket;
    }

    /**
     * read up to i+1 hex digits into the position value and return the index after them
     */
    private static int readHexValue(int i, final byte[] textCommands, int position, final TextState decodeText) {

        // bitshift[i] is 4*i, so the first digit read lands highest; at most eleven digits fit
        // this table.
        final int[] bitshift = {0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40};

        int j = 0;

        // Reads i+1 hex digits and skips any non-hex byte, stopping at the string's '>'. Example:
        // i = 1 over "4F" gives (4<<4) + 15 = 79. Input that ends early leaves a value built only
        // from the higher digits.
        while ((i >= 0) && (position < textCommands.length) && (textCommands[position] != '>')) {
            int val = textCommands[position];

            if ((val >= 'A') && (val <= 'F')) {
                val -= 55;
            } else if ((val >= 'a') && (val <= 'f')) {
                val -= 87;
            } else if ((val >= '0') && (val <= '9')) {
                val -= '0';
            } else {
                val = -1;
            }

            if (val >= 0) {
                j += (val << bitshift[i]);
                i--;
            }

            position++;
        }

        // The value goes to position rather than being returned, so callers read it with
        // getPosition.
        decodeText.setPosition(j);

        // Index just past the last digit consumed.
        return position;
    }

    /**
     * Steps past a closing ')' or '>' and any whitespace. Before '(' or '<' it backs up one so the
     * next increment lands on the bracket; a quote or ']' is left as is. A number before the next
     * delimiter is read as a displacement in thousandths of text space. Example: "-250(" adds 0.25
     * to both widths.
     */
    static int skipToken(int tokenNumber, final byte[] textCommandsByte,
                         final TextState decodeText) {
        // slows other fonts down if put in main method and not broken out
        final int length = textCommandsByte.length;

        int TJpos;
        byte nextChar;
        byte currentChar;

        //advance marker if correct
        if ((textCommandsByte[tokenNumber] == ')') || (textCommandsByte[tokenNumber] == '>')) {
            tokenNumber++;
        }

        TJpos = ByteScanner.skipSpaces(textCommandsByte, tokenNumber);

        // Past the end of the data it returns the last valid index.
        if (TJpos >= length) {
            return length - 1;
        }

        float startWidth = 0;
        int charP = ' ';

        nextChar = textCommandsByte[TJpos];

        if ((nextChar == '(') || (nextChar == '<')) {

            TJpos--;

        } else if ((nextChar == '\'') || (nextChar == '\"') || (nextChar == ']')) {
            //skip character
        } else {
            int firstDigit = TJpos;
            // Digits, signs, dots and whitespace are accepted until a delimiter; any other byte
            // ends the number early.
            while ((TJpos < length) && (!isDelimiter(textCommandsByte[TJpos])) &&
                    ((ByteScanner.isDigit(currentChar = textCommandsByte[TJpos])) || (currentChar == '-') || (currentChar == '+')
                            || (currentChar == '.') || (ByteScanner.isWhitespace(currentChar)))) {
                TJpos++;
            }
            if ((TJpos < length) && (isDelimiter(textCommandsByte[TJpos]))) {
                // Example: 120 gives startWidth -0.12; TJpos then moves back to the byte before
                // the delimiter, which is recorded as charP.
                startWidth = -parseNumber(textCommandsByte, firstDigit, TJpos) / 1000f;
                TJpos--;
                charP = textCommandsByte[TJpos];
                if (ByteScanner.isWhitespace(textCommandsByte[TJpos])) {
                    charP = ' ';
                }

                // When the last value before ']' exactly cancels the advance width collected so
                // far, it is also removed from textWidth.
                if ((textCommandsByte[TJpos + 1] == ']') && (startWidth == -decodeText.getAdvanceWidth())) {
                    decodeText.subtractWidth(startWidth);
                }
            } else {
                // With no delimiter ahead, the index goes back to the first digit and the width
                // stays 0.
                charP = (char) textCommandsByte[Math.max(TJpos - 1, firstDigit)];
                TJpos = firstDigit;
            }
        }

        // Called even with zero width, so currentChar always takes charP.
        decodeText.advance(startWidth, (char) charP);

        tokenNumber = TJpos;
        return tokenNumber;
    }

    /**
     * check if delimeter
     */
    private static boolean isDelimiter(final byte val) {
        // The bytes that end a numeric displacement inside an array.
        return (val == '(') || (val == '<') || (val == ']');
    }

    /**
     * Sums the whitespace-separated numbers in [i, end), dropping a leading '+' and skipping
     * anything that fails to parse. Example: "-100 50" gives -50.
     */
    private static float parseNumber(final byte[] textCommands, int i, int end) {
        int nextItem;
        float returnNumber = 0;
        //convert string to number
        while (i < end) {

            //check in range and valid data
            nextItem = ByteScanner.skipSpaces(textCommands, i);

            i = nextItem;

            //keep going till next number found
            while ((i < end) && (!ByteScanner.isWhitespace(textCommands[i]))) {
                i++;
            }

            int start = nextItem;
            if (textCommands[nextItem] == '+') {
                start = nextItem + 1;
            }

            try {
                if (i > start) {
                    returnNumber += StreamUtils.parseFloat(start, i, textCommands);
                }
            } catch (NumberFormatException e) {
                // skip values which are not numbers
            }
        }

        return returnNumber;
    }
}
