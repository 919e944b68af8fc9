/*
 * Decodes encoded image bytes, or a whole file read into memory, by passing them to a
 * StreamParser. It then converts the parsed result either to a BufferedImage or to raw pixel
 * bytes. Only decodeBytes updates the stored colour type and alpha, so getColorType and getAlpha
 * reflect the last decodeBytes call and are untouched by either decode overload.
 */
package app.codec;

import app.codec.raster.ColorConverter;
import app.codec.raster.StreamParser;
import app.image.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * 图像数据解码器，将字节数据或文件解码为 {@link BufferedImage} 或像素字节。
 */
public final class ImageDecoder extends ImageUtils implements app.image.ImageDecoder {

    /** 最近一次 {@link #decodeBytes(byte[])} 得到的色彩类型，尚未解码时为 -1。 */
    private int colorType = -1;

    /** 最近一次 {@link #decodeBytes(byte[])} 得到的透明度字节，无透明度时为 <code>null</code>。 */
    private byte[] alpha;

    /**
     * 将数据解码为像素字节，并记录其色彩类型。
     *
     * @param data 图像数据
     * @return 像素字节
     */
    public final byte[] decodeBytes(byte[] data) throws Exception {
        StreamParser streamParser = new StreamParser(new ByteArrayInputStream(data));
        ColorConverter colorConverter = streamParser.parse();
        // Stored before toBytes runs, so the type is already updated even if the byte conversion
        // throws.
        this.colorType = colorConverter.getColorType();
        this.alpha = colorConverter.toAlpha();
        return colorConverter.toBytes();
    }

    /**
     * 返回最近一次解码得到的色彩类型。
     *
     * @return 色彩类型，尚未解码时为 -1
     */
    public final int getColorType() {
        return this.colorType;
    }

    /**
     * 返回最近一次解码得到的透明度字节，每像素一个。
     *
     * @return 透明度字节，无透明度时为 <code>null</code>
     */
    public final byte[] getAlpha() {
        return this.alpha;
    }

    /** {@inheritDoc} */
    @Override
    public final BufferedImage decode(byte[] data) throws Exception {
        StreamParser streamParser = new StreamParser(new ByteArrayInputStream(data));
        return streamParser.parse().toImage();
    }

    /** {@inheritDoc} */
    @Override
    public final BufferedImage decode(File file) throws Exception {
        // The whole file is buffered, and its length is cast to int, so the file size must fit in
        // an int; readFully throws if fewer bytes arrive than the length reported.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file))) {
            dataInputStream.readFully(data);
        }
        StreamParser streamParser = new StreamParser(new ByteArrayInputStream(data));
        return streamParser.parse().toImage();
    }
}
