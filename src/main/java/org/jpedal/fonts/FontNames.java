/*
 * PDF font names in the form the substitution tables use: no subset tag ("ABCDEF+"), no spaces,
 * and no "MT"/"PS" maker suffixes ("Arial-BoldMT" is "Arial-Bold").
 */
package org.jpedal.fonts;

public final class FontNames {

    private FontNames() {
    }

    public static String normalise(final String name) {
        String n = name.replace(" ", "");
        if (n.length() > 7 && n.charAt(6) == '+') {
            n = n.substring(7);
        }
        final String[] parts = n.split("-", -1);
        for (int i = 0; i < parts.length; i++) {
            for (final String suffix : new String[]{"PSMT", "MT", "PS"}) {
                if (parts[i].length() > suffix.length() && parts[i].endsWith(suffix)) {
                    parts[i] = parts[i].substring(0, parts[i].length() - suffix.length());
                    break;
                }
            }
        }
        return String.join("-", parts);
    }
}
