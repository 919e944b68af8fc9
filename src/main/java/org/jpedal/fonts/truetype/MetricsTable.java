/*
 * The hhea table: the number of full entries in hmtx.
 */
package org.jpedal.fonts.truetype;

public class MetricsTable {

    private int metricsCount;

    public MetricsTable(final StreamReader in) {
        if (in.selectTable(StreamReader.HHEA) != 0) {
            in.skip(34);
            metricsCount = in.readUShort();
        }
    }

    public int getMetricsCount() {
        return metricsCount;
    }
}
