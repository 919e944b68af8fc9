/*
 * Holds a decoded image as planar float samples and turns them into 8-bit pixels, either into a
 * BufferedImage's own buffer in BGR order or into a fresh RGB or gray byte array. Both outputs go
 * through fillPixels. It takes the ICC branch when iccProfile is set. Otherwise each pixel passes
 * through an input curve chosen by colorType, a transform built from the header's primaries and
 * white point, and a fixed output curve. The component count decides gray versus three-byte layout
 * everywhere, so toImage, toBytes and getColorType stay consistent. toAlpha gives the alpha
 * channel, if any, as one byte per pixel.
 */
package app.codec.raster;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferFloat;
import java.io.IOException;
import java.util.function.DoubleUnaryOperator;

/**
 * 色彩转换器，按图像头中的色彩信息将浮点光栅转换为字节数据。
 */
public final class ColorConverter {

    /** 内存中的浮点光栅数据（按分量分开存放）。 */
    private final DataBufferFloat raster;

    /** 图像头，提供色彩/ICC/分量元数据。 */
    private final ImageHeader header;

    /** 色彩类型。 */
    private int colorType;

    /** 白点色度。 */
    private final Chromaticity whitePoint;

    /** 三原色色度。 */
    private final Primaries primaries;

    /** ICC Profile 字节；为 <code>null</code> 时走非 ICC 分支。 */
    private final byte[] iccProfile;

    /** 延迟初始化的 ICC 色彩空间。 */
    private ColorSpace colorSpace;

    /** 图像宽度。 */
    private int width;

    /** 图像高度。 */
    private int height;

    /** 由按分量、行、列排列的浮点像素与图像头构造。 */
    ColorConverter(float[][][] pixels, ImageHeader header) throws IOException {
        // Alpha, when present, adds one more bank after the colour channels; the fill methods read
        // at most banks 0 to 2, e.g. three channels plus alpha gives four banks and only toAlpha
        // reads bank 3.
        int channels = header.getChannels() + (header.hasAlpha() ? 1 : 0);
        // Dimensions come from the first channel, so every channel must have the same rows and row
        // length; a row shorter than width makes arraycopy throw.
        this.width = pixels[0][0].length;
        this.height = pixels[0].length;

        // Rows are flattened row-major into one bank per channel: with width 4, row 1 starts at
        // index 4, so the sample at row r, column c sits at r*width+c.
        float[][] bankData = new float[channels][this.width * this.height];
        for (int channel = 0; channel < channels; channel++) {
            for (int row = 0; row < this.height; row++) {
                System.arraycopy(pixels[channel][row], 0, bankData[channel], row * this.width, this.width);
            }
        }
        this.raster = new DataBufferFloat(bankData, this.width * this.height);

        ColorInfo colorInfo = header.getColorInfo();
        this.header = header;
        this.whitePoint = colorInfo.white;
        this.primaries = colorInfo.primaries;
        // fillPixels chooses the ICC path only from iccProfile being non-null, not from colorType;
        // colorType only selects the input curve on the non-ICC path.
        if (this.header.isXyb()) {
            this.colorType = ColorMath.TF_LINEAR;
            this.iccProfile = null;
        } else {
            this.colorType = colorInfo.type;
            this.iccProfile = header.getIccProfile();
        }
    }

    /** 将转换结果绘制为 {@link BufferedImage}。 */
    public final BufferedImage toImage() {
        // Gray gets one byte per pixel and everything else three, matching the count fillPixels
        // writes; with bgr true the blue byte comes first, the layout TYPE_3BYTE_BGR uses.
        int imageType = this.getComponentCount() == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR;
        BufferedImage bufferedImage = new BufferedImage(this.width, this.height, imageType);
        byte[] data = ((DataBufferByte) bufferedImage.getRaster().getDataBuffer()).getData();
        this.fillPixels(data, true);
        return bufferedImage;
    }

    /** 将转换结果渲染为字节序列。 */
    public final byte[] toBytes() {
        // Sized by the same component count fillPixels uses, e.g. a 10x10 colour image gives 300
        // bytes in R,G,B order.
        byte[] bytes = new byte[this.width * this.height * this.getComponentCount()];
        this.fillPixels(bytes, false);
        return bytes;
    }

    /** 将透明度通道渲染为每像素一个字节；无透明度时返回 <code>null</code>。 */
    public final byte[] toAlpha() {
        if (!this.header.hasAlpha())
            return null;
        float[] bank = this.raster.getBankData()[this.header.getChannels()];
        byte[] alpha = new byte[bank.length];
        for (int i = 0; i < bank.length; ++i) {
            alpha[i] = (byte) (ColorTransform.clamp(bank[i], 0.0f, 1.0f) * 255.0f + 0.5f);
        }
        return alpha;
    }

    /** 返回色彩类型：单分量为 16，否则为 17。 */
    public final int getColorType() {
        // Derived from the component count on each call rather than from the colorType field, so
        // it does not depend on any pixels having been rendered.
        return this.getComponentCount() == 1 ? 16 : 17;
    }

    /** 返回每像素分量数：ICC 走 profile，否则走头通道数。 */
    private int getComponentCount() {
        if (this.iccProfile != null)
            return this.getColorSpace().getNumComponents() == 1 ? 1 : 3;
        return this.header.getChannels();
    }

    /** 延迟创建并返回基于 ICC profile 的色彩空间。 */
    private ColorSpace getColorSpace() {
        // Built once from the profile bytes and cached; ICC_Profile.getInstance throws
        // IllegalArgumentException if the bytes are not a valid profile.
        if (this.colorSpace == null) {
            this.colorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(this.iccProfile));
        }
        return this.colorSpace;
    }

    /** 按色彩类型填充像素字节；<code>bgr</code> 为真时三分量按 BGR 顺序写出。 */
    private void fillPixels(byte[] out, boolean bgr) {
        if (this.iccProfile != null) {
            this.fillPixelsIcc(out, bgr);
            return;
        }
        // The transform and both curves are rebuilt on every call, once per toImage or toBytes
        // call rather than per pixel.
        float[][] transform = ColorMath.buildTransform(ColorMath.SRGB_PRIMARIES, ColorMath.D65_WHITE, this.primaries,
                this.whitePoint);
        DoubleUnaryOperator inputCurve = ColorMath.curveForType(this.colorType);
        int channels = this.header.getChannels();
        DoubleUnaryOperator outputCurve = ColorMath.gammaCurve(ColorMath.TF_SRGB);
        float[] color = new float[3];
        float[] transformed = new float[3];
        int offset = 0;
        if (channels == 1) {
            float[][] bankData = this.raster.getBankData();
            for (int row = 0; row < this.height; ++row) {
                int rowStart = row * this.width;
                for (int col = 0; col < this.width; ++col) {
                    color[0] = bankData[0][rowStart + col];
                    // With count 1, applyCurve curves only the gray sample and copies it into
                    // slots 1 and 2, so the transform sees a neutral triple; only transformed[0]
                    // is kept.
                    ColorConverter.applyCurve(color, 1, inputCurve);
                    ColorTransform.transform(transform, color, transformed);
                    color[0] = ColorTransform.clamp((float) outputCurve.applyAsDouble(transformed[0]), 0.0f, 1.0f);
                    // Clamped to 0..1, then scaled and rounded: 0.5 becomes 128 and 1.0 becomes
                    // 255.
                    out[offset++] = (byte) (color[0] * 255.0f + 0.5f);
                }
            }
            return;
        }
        // With bgr true, the first transformed component lands at offset+2 and the third at
        // offset, so bytes come out B,G,R; the middle byte is the same either way.
        int firstIndex = bgr ? 2 : 0;
        int lastIndex = bgr ? 0 : 2;
        float[][] bankData = this.raster.getBankData();
        float[] bank0 = bankData[0];
        float[] bank1 = bankData[1];
        float[] bank2 = bankData[2];
        for (int row = 0; row < this.height; ++row) {
            int rowStart = row * this.width;
            for (int col = 0; col < this.width; ++col) {
                color[0] = bank0[rowStart + col];
                color[1] = bank1[rowStart + col];
                color[2] = bank2[rowStart + col];
                ColorConverter.applyCurve(color, channels, inputCurve);
                ColorTransform.transform(transform, color, transformed);
                color[0] = ColorTransform.clamp((float) outputCurve.applyAsDouble(transformed[0]), 0.0f, 1.0f);
                color[1] = ColorTransform.clamp((float) outputCurve.applyAsDouble(transformed[1]), 0.0f, 1.0f);
                color[2] = ColorTransform.clamp((float) outputCurve.applyAsDouble(transformed[2]), 0.0f, 1.0f);
                out[offset + firstIndex] = (byte) (color[0] * 255.0f + 0.5f);
                out[offset + 1] = (byte) (color[1] * 255.0f + 0.5f);
                out[offset + lastIndex] = (byte) (color[2] * 255.0f + 0.5f);
                offset += 3;
            }
        }
    }

    /** 使用 ICC profile 色彩空间直接填充 RGB/灰度字节。 */
    private void fillPixelsIcc(byte[] out, boolean bgr) {
        ColorSpace colorSpace = this.getColorSpace();
        float[][] bankData = this.raster.getBankData();
        int offset = 0;
        // For a one-component space, only the first value returned by toRGB is stored, one byte
        // per pixel, matching the gray layout.
        if (colorSpace.getNumComponents() == 1) {
            float[] color = new float[3];
            for (int row = 0; row < this.height; ++row) {
                int rowStart = row * this.width;
                for (int col = 0; col < this.width; ++col) {
                    color[0] = bankData[0][rowStart + col];
                    float[] rgb = colorSpace.toRGB(color);
                    out[offset++] = (byte) (rgb[0] * 255.0f + 0.5f);
                }
            }
            return;
        }
        int firstIndex = bgr ? 2 : 0;
        int lastIndex = bgr ? 0 : 2;
        float[] color = new float[3];
        float[] bank0 = bankData[0];
        float[] bank1 = bankData[1];
        float[] bank2 = bankData[2];
        for (int row = 0; row < this.height; ++row) {
            int rowStart = row * this.width;
            for (int col = 0; col < this.width; ++col) {
                color[0] = bank0[rowStart + col];
                color[1] = bank1[rowStart + col];
                color[2] = bank2[rowStart + col];
                float[] rgb = colorSpace.toRGB(color);
                // Unlike the non-ICC path, there is no clamping: toRGB results are scaled by 255
                // and rounded as returned.
                out[offset + firstIndex] = (byte) (rgb[0] * 255.0f + 0.5f);
                out[offset + 1] = (byte) (rgb[1] * 255.0f + 0.5f);
                out[offset + lastIndex] = (byte) (rgb[2] * 255.0f + 0.5f);
                offset += 3;
            }
        }
    }

    /** 按通道应用曲线，并在不足三通道时将首分量复制到其余分量。 */
    private static void applyCurve(float[] color, int count, DoubleUnaryOperator curve) {
        for (int i = 0; i < count; ++i) {
            color[i] = (float) curve.applyAsDouble(color[i]);
        }
        // For one channel the curved value is duplicated so the three-slot transform gets equal
        // inputs; with three channels nothing is copied.
        if (count < 3) {
            color[1] = color[2] = color[0];
        }
    }
}
