/*
 * A dictionary read by reference to look at its name values (an XObject's /Subtype, for
 * example) and to decode its stream.
 */
package org.jpedal.objects.dictionary;

public class NamedPageInfo extends PageInfo {

    public NamedPageInfo(final String ref) {
        super(ref);
    }
}
