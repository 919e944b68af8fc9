/*
 * Settings for writing PDF files. The image writer has none to set yet.
 */
package app.pdf.config;

public final class PdfWriterConfig {
}
