/*
 * Writes one BufferedImage as a single-page PDF. The file holds a page, resources, a content
 * stream, an image XObject and, for images with alpha, a soft-mask image, then the catalog, page
 * tree, cross-reference table and trailer. Object numbers come from objectCount, which
 * registerObject increments while recording each object's byte offset, so objects must be registered
 * in exactly the order they are written. Catalog and Pages are numbered 1 and 2 up front but
 * written last, with their offsets patched into the first two list slots. Pixels are converted per
 * BufferedImage type into RGB or gray bytes and passed through l.a before embedding.
 */
package app.pdf;

import app.image.ImageWriter;
import app.image.ImageUtils;
import app.image.io.codec.options.ImageSettings;
import app.pdf.config.PdfWriterConfig;
import app.pdf.stream.PdfSink;
import app.pdf.stream.PdfStream;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jpedal.k.b.l;

/**
 * 将 {@link BufferedImage} 写为单页 PDF 文件的图像写出器。
 */
public final class PdfImageWriter extends ImageUtils implements ImageWriter {

    /** 各对象在文件中的偏移量，供交叉引用表使用（索引 0/1 被保留以便补写）。 */
    private final List objectOffsets = new ArrayList();

    /** 各页面（PDF 页面对象）对象编号列表。 */
    private final List pageRefs = new ArrayList();

    /** 已登记的对象数，亦即最近登记对象的编号。 */
    private int objectCount;

    /** 当前图像序号（用于资源名 Im&lt;n&gt;）。 */
    private int imageCount;

    /**
     * 构造函数；传入的设置未被使用。
     */
    public PdfImageWriter(ImageSettings imageSettings) {
        new PdfWriterConfig();
    }

    /**
     * 构造函数。
     */
    public PdfImageWriter() {
        new PdfWriterConfig();
    }

    /**
     * 写出 4 字节 ABGR 图像：拆出 alpha 通道，并压缩 RGB 部分。
     *
     * @param bufferedImage 图像（提供类型与尺寸）
     * @param alphaBuffer   接收 alpha 通道的缓冲
     * @param stringBuilder 图像对象字典（已写入若干头属性）
     * @return 压缩后的 RGB 数据
     */
    private byte[] writeAlphaImage(BufferedImage bufferedImage, byte[] alphaBuffer, StringBuilder stringBuilder) {
        // TYPE_4BYTE_ABGR stores each pixel as A,B,G,R, so byte 0 goes to the alpha buffer and
        // bytes 3,2,1 become R,G,B; e.g. A=128,B=16,G=32,R=48 yields alpha 128 and RGB 48,32,16.
        int alphaIndex = 0;
        int sourceIndex = 0;
        int rgbIndex = 0;
        byte[] stream = new byte[bufferedImage.getWidth() * bufferedImage.getHeight() * 3];
        byte[] data = ((DataBufferByte) bufferedImage.getRaster().getDataBuffer()).getData();
        int pixelCount = bufferedImage.getWidth() * bufferedImage.getHeight();
        for (int i = 0; i < pixelCount; ++i) {
            alphaBuffer[alphaIndex++] = data[sourceIndex];
            stream[rgbIndex++] = data[sourceIndex + 3];
            stream[rgbIndex++] = data[sourceIndex + 2];
            stream[rgbIndex++] = data[sourceIndex + 1];
            sourceIndex += 4;
        }
        // The /Length written next is that of the array l.a returns, not of the raw
        // three-bytes-per-pixel array.
        stream = l.a(stream, 9);
        stringBuilder.append(" /Length ").append(stream.length);
        // A forward reference: the image is already registered as objectCount and the soft mask is
        // registered right after it, e.g. image 6 points at 7 0 R. Registering any object between
        // the two would break this link.
        stringBuilder.append(" /SMask ").append(this.objectCount + 1 + " 0 R");
        stringBuilder.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");
        return stream;
    }

    /**
     * 写出整型 ARGB 图像：拆出 alpha 通道，并压缩 RGB 部分。
     */
    private byte[] writeArgbImage(BufferedImage bufferedImage, byte[] alphaBuffer, StringBuilder stringBuilder) {
        // intToBytes splits each int high byte first, so for TYPE_INT_ARGB byte 0 is alpha and
        // bytes 1 to 3 are R,G,B.
        int rgbIndex = 0;
        int alphaIndex = 0;
        byte[] stream = new byte[bufferedImage.getWidth() * bufferedImage.getHeight() * 3];
        int[] data = ((DataBufferInt) bufferedImage.getRaster().getDataBuffer()).getData();
        int pixelCount = bufferedImage.getWidth() * bufferedImage.getHeight();
        for (int i = 0; i < pixelCount; ++i) {
            byte[] pixel = PdfImageWriter.intToBytes(data[i]);
            alphaBuffer[alphaIndex++] = pixel[0];
            stream[rgbIndex++] = pixel[1];
            stream[rgbIndex++] = pixel[2];
            stream[rgbIndex++] = pixel[3];
        }
        stream = l.a(stream, 9);
        stringBuilder.append(" /Length ").append(stream.length);
        stringBuilder.append(" /SMask ").append(this.objectCount + 1 + " 0 R");
        stringBuilder.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB /BitsPerComponent 8 >>\n");
        return stream;
    }

    /**
     * 注册一个新的 PDF 对象（递增对象计数并记录偏移量）。
     *
     * @param offset 对象在文件中的偏移量
     */
    private void registerObject(int offset) {
        // Number and offset stay in step: the object numbered n has its offset at list index n-1,
        // the order in which the xref lists them.
        ++this.objectCount;
        this.objectOffsets.add(offset);
    }

    /**
     * 按图像类型取出像素数据（RGB 三字节或灰度/二值原始数据）。
     *
     * @param bufferedImage 图像
     * @return 未压缩的像素数据
     */
    private static byte[] getPixelData(BufferedImage bufferedImage) {
        // Only the listed types get dedicated paths; any other type, e.g. TYPE_USHORT_GRAY or an
        // indexed image, is redrawn into INT_RGB by toRgbPixels.
        switch (bufferedImage.getType()) {
        case BufferedImage.TYPE_INT_RGB:
            return PdfImageWriter.intRgbToRgb(bufferedImage);
        case BufferedImage.TYPE_INT_BGR:
            return PdfImageWriter.intBgrToRgb(bufferedImage);
        case BufferedImage.TYPE_3BYTE_BGR:
            return PdfImageWriter.bgrToRgb(bufferedImage);
        case BufferedImage.TYPE_BYTE_GRAY:
        case BufferedImage.TYPE_BYTE_BINARY:
            // Returns the raster's own array without copying; for TYPE_BYTE_BINARY these are the
            // packed bit rows as stored.
            return ((DataBufferByte) bufferedImage.getRaster().getDataBuffer()).getData();
        default:
            return PdfImageWriter.toRgbPixels(bufferedImage);
        }
    }

    /** 统一为 TYPE_INT_RGB 后再输出。 */
    private static byte[] toRgbPixels(BufferedImage bufferedImage) {
        // Drawing onto a TYPE_INT_RGB image normalises any source type; that type has no alpha, so
        // byte 0 of each int is ignored below.
        byte[] stream = new byte[bufferedImage.getWidth() * bufferedImage.getHeight() * 3];
        BufferedImage rgbImage = new BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics2D = rgbImage.createGraphics();
        graphics2D.drawImage(bufferedImage, 0, 0, null);
        int[] data = ((DataBufferInt) rgbImage.getRaster().getDataBuffer()).getData();
        int rgbIndex = 0;
        int pixelCount = bufferedImage.getWidth() * bufferedImage.getHeight();
        for (int i = 0; i < pixelCount; ++i) {
            byte[] pixel = PdfImageWriter.intToBytes(data[i]);
            stream[rgbIndex++] = pixel[1];
            stream[rgbIndex++] = pixel[2];
            stream[rgbIndex++] = pixel[3];
        }
        return stream;
    }

    /** 3 字节 BGR 转 RGB。 */
    private static byte[] bgrToRgb(BufferedImage bufferedImage) {
        int height = bufferedImage.getHeight();
        int width = bufferedImage.getWidth();
        byte[] stream = new byte[height * width * 3];
        byte[] data = ((DataBufferByte) bufferedImage.getRaster().getDataBuffer()).getData();
        int sourceIndex = 0;
        int rgbIndex = 0;
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                // Source bytes are B,G,R per pixel and are reversed here into R,G,B.
                stream[rgbIndex++] = data[sourceIndex + 2];
                stream[rgbIndex++] = data[sourceIndex + 1];
                stream[rgbIndex++] = data[sourceIndex];
                sourceIndex += 3;
            }
        }
        return stream;
    }

    /** 整型 BGR 像素取 RGB 三分量。 */
    private static byte[] intBgrToRgb(BufferedImage bufferedImage) {
        // Called for TYPE_INT_BGR, whose ints hold blue in bits 16-23 and red in bits 0-7, so
        // bytes 3,2,1 give R,G,B.
        int height = bufferedImage.getHeight();
        int width = bufferedImage.getWidth();
        byte[] stream = new byte[height * width * 3];
        int rgbIndex = 0;
        int[] data = ((DataBufferInt) bufferedImage.getRaster().getDataBuffer()).getData();
        int sourceIndex = 0;
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                byte[] pixel = PdfImageWriter.intToBytes(data[sourceIndex]);
                stream[rgbIndex++] = pixel[3];
                stream[rgbIndex++] = pixel[2];
                stream[rgbIndex++] = pixel[1];
                ++sourceIndex;
            }
        }
        return stream;
    }

    /** 整型 RGB 拆成三分量。 */
    private static byte[] intRgbToRgb(BufferedImage bufferedImage) {
        int pixelCount = bufferedImage.getHeight() * bufferedImage.getWidth();
        int rgbIndex = 0;
        byte[] stream = new byte[pixelCount * 3];
        int[] data = ((DataBufferInt) bufferedImage.getRaster().getDataBuffer()).getData();
        int sourceIndex = 0;
        for (int i = 0; i < pixelCount; ++i) {
            byte[] pixel = PdfImageWriter.intToBytes(data[sourceIndex]);
            // Bytes 1 to 3 of a TYPE_INT_RGB int are R,G,B; byte 0 is skipped.
            stream[rgbIndex++] = pixel[1];
            stream[rgbIndex++] = pixel[2];
            stream[rgbIndex++] = pixel[3];
            ++sourceIndex;
        }
        return stream;
    }

    /** 单个整型转四字节（高到低）。 */
    private static byte[] intToBytes(int value) {
        // Big-endian split, e.g. 0x11223344 gives {0x11,0x22,0x33,0x44}; each cast keeps only the
        // low 8 bits of the shifted value.
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }

    /**
     * 完成写出：写 catalog / pages 对象并回填其偏移，再写 xref 与 trailer。
     */
    private void writeDocumentTail(PdfSink pdfSink) throws IOException {
        // 前两个对象为 catalog 与 pages，此时偏移已知，回填到偏移列表的预留位置
        this.objectOffsets.set(0, pdfSink.offset());
        StringBuilder stringBuilder = new StringBuilder();

        // Catalog
        stringBuilder.append(1).append(" 0 obj");
        // The catalog points at the Pages object, which is number 2 because write reserves the
        // first two numbers.
        stringBuilder.append("\n<</Type /Catalog /Pages 2 0 R>>\n");
        stringBuilder.append("endobj\n");
        pdfSink.write(stringBuilder.toString().getBytes());

        // Pages
        this.objectOffsets.set(1, pdfSink.offset());
        StringBuilder pagesBuilder = new StringBuilder();
        pagesBuilder.append(2).append(" 0 obj");
        pagesBuilder.append("\n<</Type /Pages /Kids [ ");
        // Lists every registered page; write registers exactly one, so Kids holds one reference
        // and Count is 1.
        Iterator iterator = this.pageRefs.iterator();
        while (iterator.hasNext()) {
            int pageRef = (Integer) iterator.next();
            pagesBuilder.append(pageRef).append(" 0 R").append(' ');
        }
        pagesBuilder.append("] /Count ").append(this.pageRefs.size());
        pagesBuilder.append(">>\n");
        pagesBuilder.append("endobj\n");
        pdfSink.write(pagesBuilder.toString().getBytes());

        // 交叉引用表
        int xrefOffset = pdfSink.offset();
        StringBuilder xrefBuilder = new StringBuilder();
        // The subsection starts at object 0 and counts one extra entry for the free object 0
        // written before the recorded offsets, e.g. six registered objects give "0 7".
        xrefBuilder.append("xref\n0 ").append(this.objectOffsets.size() + 1);
        xrefBuilder.append("\n0000000000 65535 f\t\n");
        // Offsets are emitted in list order, which must equal object-number order so that entry n
        // describes object n.
        for (Integer offset : (List<Integer>) this.objectOffsets) {
            String string = PdfImageWriter.formatOffset(offset);
            xrefBuilder.append(string).append(" 00000 n\t\n");
        }
        xrefBuilder.append("trailer <</Size ").append(this.objectOffsets.size() + 1).append("/Root 1 0 R>>");
        // startxref gives the byte offset of the xref keyword, captured before the table was
        // written.
        xrefBuilder.append("\nstartxref\n").append(xrefOffset).append("\n%%EOF");
        pdfSink.write(xrefBuilder.toString().getBytes());
    }

    /** 将偏移量格式化为 10 位前补零字符串（PDF xref 要求）。 */
    private static String formatOffset(int offset) {
        // Left-pads to ten digits, e.g. 1234 becomes 0000001234; a value with ten or more digits
        // is returned unchanged.
        String string = String.valueOf(offset);
        int length = string.length();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < 10 - length; ++i) {
            stringBuilder.append('0');
        }
        stringBuilder.append(string);
        return stringBuilder.toString();
    }

    @Override
    public final void write(BufferedImage bufferedImage, OutputStream outputStream) throws IOException {
        if (bufferedImage == null)
            throw new IllegalArgumentException("BufferedImage must not be null.");
        // 重置状态
        this.objectOffsets.clear();
        this.pageRefs.clear();
        this.objectCount = 0;
        this.imageCount = 0;
        // 前两个对象预留（catalog/pages 最后写）
        for (int i = 0; i < 2; ++i) {
            this.registerObject(0);
        }
        PdfStream pdfStream = new PdfStream(outputStream);

        pdfStream.write("%PDF-1.6\n".getBytes());

        // 页面（含 MediaBox、资源、内容引用）
        int pageWidth = bufferedImage.getWidth();
        int pageHeight = bufferedImage.getHeight();
        // The page is registered at the offset where its text starts. Resources and contents are
        // predicted as the next two numbers, which holds only because they are registered
        // immediately afterwards in that order.
        this.registerObject(pdfStream.offset());
        this.pageRefs.add(this.objectCount);
        int pageObject = this.objectCount;
        int resourcesObject = this.objectCount + 1;
        int contentsObject = this.objectCount + 2;
        pdfStream.write((pageObject + " 0 obj" + "\n<</Type /Page /Parent " + 2 + " 0 R" + " /MediaBox " + "[" + 0
                + " " + 0 + " " + pageWidth + " " + pageHeight + "]" + " /Rotate " + 0 + " /Resources "
                + resourcesObject + " 0 R" + " /Contents " + contentsObject + " 0 R" + ">>\nendobj\n").getBytes());

        // 资源对象（仅含本次唯一 XObject）
        this.registerObject(pdfStream.offset());
        // objectCount+2 skips the contents object to reach the image object, e.g. resources object
        // 4 names the image as 6 0 R.
        pdfStream.write((this.objectCount + " 0 obj" + "\n<</XObject <</Im" + this.imageCount + " "
                + (this.objectCount + 2) + " 0 R" + ">> >>" + "endobj\n").getBytes());

        // 内容流（绘制一次全幅图像）
        int drawWidth = bufferedImage.getWidth();
        int drawHeight = bufferedImage.getHeight();
        this.registerObject(pdfStream.offset());
        // The cm matrix scales the unit square that PDF images are drawn into up to the full page,
        // and the MediaBox uses the pixel size, so one pixel maps to one point.
        String string = "q\n" + drawWidth + " " + 0 + " " + 0 + " " + drawHeight + " " + 0 + " " + 0 + " " + "cm\n"
                + "/Im" + this.imageCount + " " + "Do\n" + "Q\n";
        byte[] contentBytes = string.getBytes();
        // Length is taken from the same byte array that is written below, so the declared and
        // actual sizes agree.
        pdfStream.write((this.objectCount + " 0 obj" + "\n<</Length " + contentBytes.length + ">>\n").getBytes());
        pdfStream.write("stream\n".getBytes());
        pdfStream.write(contentBytes);
        pdfStream.write("\nendstream\n".getBytes());
        pdfStream.write("endobj\n".getBytes());

        // 图像对象本体
        this.registerObject(pdfStream.offset());
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(this.objectCount).append(" 0 obj").append('\n');
        stringBuilder.append("<< /Type /XObject /Subtype /Image /Name /X");
        stringBuilder.append(" /Width ").append(bufferedImage.getWidth()).append(" /Height ")
                .append(bufferedImage.getHeight());
        byte[] alphaBuffer = null;
        byte[] imageData;
        // Alpha-bearing types allocate one alpha byte per pixel and let their helpers finish the
        // dictionary, including the /SMask link; the other cases append /Length and the colour
        // space here.
        switch (bufferedImage.getType()) {
        case BufferedImage.TYPE_INT_ARGB:
        case BufferedImage.TYPE_INT_ARGB_PRE:
            alphaBuffer = new byte[bufferedImage.getWidth() * bufferedImage.getHeight()];
            imageData = this.writeArgbImage(bufferedImage, alphaBuffer, stringBuilder);
            break;
        case BufferedImage.TYPE_4BYTE_ABGR:
        case BufferedImage.TYPE_4BYTE_ABGR_PRE:
            alphaBuffer = new byte[bufferedImage.getWidth() * bufferedImage.getHeight()];
            imageData = this.writeAlphaImage(bufferedImage, alphaBuffer, stringBuilder);
            break;
        case BufferedImage.TYPE_BYTE_GRAY: {
            byte[] pixels = PdfImageWriter.getPixelData(bufferedImage);
            imageData = l.a(pixels, 9);
            stringBuilder.append(" /Length ").append(imageData.length);
            stringBuilder.append(" /Filter /FlateDecode /ColorSpace /DeviceGray /BitsPerComponent 8 >>\n");
            break;
        }
        case BufferedImage.TYPE_BYTE_BINARY: {
            byte[] pixels = PdfImageWriter.getPixelData(bufferedImage);
            imageData = l.a(pixels, 9);
            stringBuilder.append(" /Length ").append(imageData.length);
            // Bit depth comes from the colour model, e.g. 1 for a two-colour binary image, since
            // the packed raster is embedded as stored.
            stringBuilder.append(" /BitsPerComponent ").append(bufferedImage.getColorModel().getPixelSize());
            stringBuilder.append(" /Filter /FlateDecode /ColorSpace /DeviceGray >>\n");
            break;
        }
        default: {
            byte[] pixels = PdfImageWriter.getPixelData(bufferedImage);
            imageData = l.a(pixels, 9);
            stringBuilder.append(" /Length ").append(imageData.length);
            stringBuilder.append(" /Filter /FlateDecode /ColorSpace /DeviceRGB" + " /BitsPerComponent 8" + " >>\n");
            break;
        }
        }
        // The dictionary is written only now because /Length needs the size of the processed data.
        pdfStream.write(stringBuilder.toString().getBytes());
        pdfStream.write("stream\n".getBytes());
        pdfStream.write(imageData);
        pdfStream.write("\nendstream\n".getBytes());
        pdfStream.write("endobj\n".getBytes());
        // SMask：alpha 通道作为灰度图像对象写出
        if (alphaBuffer != null) {
            byte[] alphaData = l.a(alphaBuffer, 9);
            // Registered only after the image object, so its number is the image number plus one,
            // which the /SMask entry already used.
            this.registerObject(pdfStream.offset());
            pdfStream.write((this.objectCount + " 0 obj" + "\n<< /Type /XObject /Subtype /Image /Name /X"
                    + " /Width " + bufferedImage.getWidth() + " /Height " + bufferedImage.getHeight() + " /Length "
                    + alphaData.length + (bufferedImage.isAlphaPremultiplied() ? " /Matte [0 0 0]" : "")
                    + " /Filter /FlateDecode /ColorSpace /DeviceGray /BitsPerComponent 8 >>\n")
                    .getBytes());
            pdfStream.write("stream\n".getBytes());
            pdfStream.write(alphaData);
            pdfStream.write("\nendstream\n".getBytes());
            pdfStream.write("endobj\n".getBytes());
        }
        // Incremented after the image is written; since it is reset to 0 on each call, the
        // resource name in every file is Im0.
        ++this.imageCount;
        // The tail must come last: it needs every object's offset, and its xref offset is wherever
        // the sink stands after the pages object.
        this.writeDocumentTail(pdfStream);
        pdfStream.close();
    }
}
