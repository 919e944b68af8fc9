/*
 * Key/value settings handed to image and paint code; the inspector's InspectorStore keeps them per
 * page.
 */
package app.image.io.codec.options;

public interface ImageSettings {

    void setValue(String key, String value);

    boolean isEnabled();

    String getValue(String key);

    /// Value of the n-th input setting, or null
    String getInputValue(int n);
}
