/*
 * Image file formats recognised from leading bytes by ImageUtils.getImageFormat.
 */
package app.image;

public enum ImageFormat {
    AVIF_IMAGE,
    BMP_IMAGE,
    DICOM_IMAGE,
    EMF_IMAGE,
    ANIMATED_GIF,
    GIF_IMAGE,
    HEIC_MULTI_FRAME_IMAGE,
    HEIC_IMAGE,
    JPEG_IMAGE,
    JPEGXL_IMAGE,
    JPEG2000_IMAGE,
    PNG_IMAGE,
    PSD_IMAGE,
    TIFF_IMAGE,
    WEBP_IMAGE,
    SGI_IMAGE,
    WMF_IMAGE,
    UNSUPPORTED_IMAGE
}
