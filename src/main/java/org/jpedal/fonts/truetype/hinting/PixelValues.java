package org.jpedal.fonts.truetype.hinting;

import org.jpedal.bytes.LogWriter;
import org.jpedal.fonts.truetype.StreamReader;
import org.jpedal.fonts.truetype.ValueBase;

/**
 * Control value table, held as raw values and as values scaled to pixels. */

final class PixelValues extends ValueBase{

    private final short[] rawValues;
    private final int[] pixelValues;
    private double scale;
    private static boolean errorReported=false;

    PixelValues(final StreamReader font) {

        final int tableOffset =font.selectTable(StreamReader.CVT);
        if (tableOffset != 0) {
            final int valueCount = font.getTableSize(StreamReader.CVT) / 2;
            rawValues = new short[valueCount];
            pixelValues = new int[valueCount];

            for(int i = 0; i<valueCount; i++)
                rawValues[i] = font.readShort();
        }
        else{
            rawValues = new short[0];
            pixelValues = new int[0];
        }
    }

    public void applyScale(final double scale) {
        this.scale=scale;

        for(int i=0;i<rawValues.length;i++){
            pixelValues[i]= (int)Math.floor(scale* rawValues[i] +0.5);
        }
    }

    /**
     * copy of the pixel values
     */
    final int[] getPixels(){
        return pixelValues.clone();
    }

    final void setPixels(final int[] pixels){
        System.arraycopy(pixels, 0, pixelValues, 0, pixelValues.length);
    }

    /** stores a pixel value in the cvt.
     @param key the identification to the cvt
     @param pixel the value that is stored in the cvt indicated by key
     */
    public void setPixel(final int key, final int pixel){
        if(key >= 0 && key<pixelValues.length){
            pixelValues[key] = pixel;
        } else if (LogWriter.debugInIDE)
            System.err.println("Cvt.putInPixels(): Key out of range. ("+key+")");
    }

    /** puts a value into the Cvt in FUnit scale.
     @param key the identification to the cvt
     @param value the value in funit scaling, converted to Pixel and stored in the cvt indicated by key
     */
    public void setUnits(final int key, final int value){
        final int pixel = (int) Math.floor(((double)value)*scale + 0.5);
        if(key >= 0 && key<pixelValues.length){
            pixelValues[key] = pixel;
        } else if (LogWriter.debugInIDE)
            System.err.println("Cvt.putInFUnits(): Key out of range. ("+key+')');
    }

    /** returns the value as defined by the control value table.
     @param key the identification to the cvt
     @return returns the value as defined by the control value table.
     */
    public int getPixel(final int key)throws ValueException {
        if(key >= 0 && key<pixelValues.length)
            return pixelValues[key];
        else if(!errorReported && LogWriter.debugInIDE){
            System.err.println("Cvt.get(): Key out of range. ("+key+')');
            errorReported= true;
        }

        //cancel action
        throw new ValueException(this);
    }
}
