/*
 * A dictionary read by reference for its text and structure; the inspector re-reads page
 * objects as this class.
 */
package org.jpedal.objects.dictionary;

public class StringPageInfo extends PageInfo {

    public StringPageInfo(final String ref) {
        super(ref);
    }
}
