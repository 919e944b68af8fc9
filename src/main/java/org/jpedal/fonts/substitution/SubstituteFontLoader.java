package org.jpedal.fonts.substitution;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;

import org.jpedal.bytes.GrowableByteBuffer;
import org.jpedal.bytes.LogWriter;
import org.jpedal.io.FileAccess;

public final class SubstituteFontLoader {

    private SubstituteFontLoader(){}

    public static byte[] loadSubstituteFont(final String fontSub) {

        byte[] data = null;
        final String secondPath;

        if(!fontSub.startsWith("jar:") && !fontSub.startsWith("http:")) {
            secondPath="file:///"+fontSub;

            try(final InputStream isFontMap = SubstituteFontLoader.class.getResourceAsStream(secondPath)) {

                final byte[] buffer = new byte[65535];
                int read;
                if(isFontMap==null){ //look on file system if fail

                    final File file=new File(fontSub);
                    final long length=file.length();
                    // A file longer than Integer.MAX_VALUE bytes cannot fit in a Java array, so
                    // only a message is logged and null is returned.
                    if(length>Integer.MAX_VALUE){
                        String message="Substituted font file exceeded the maximum supported file size (" + Integer.MAX_VALUE + " bytes). Could not load.";
                        LogWriter.logMessage(message);
                    }else
                        data = FileAccess.readFile(fontSub, null);
                }else{
                    try(final BufferedInputStream urlStream = new BufferedInputStream(isFontMap)) {
                        // available() only sets the starting capacity. The loop reads 65535-byte
                        // chunks until the end of the stream, so the buffer grows as needed.
                        final GrowableByteBuffer chunks = new GrowableByteBuffer(urlStream.available());

                        while ((read = urlStream.read(buffer)) != -1) {
                            chunks.append(buffer, 0, read);
                        }
                        data = chunks.toByteArray();
                    }
                }

            } catch (final Exception | Error e) {
                LogWriter.logMessage("Unable to load substitute font " + e);
            }
        }else {
            throw new RuntimeException("Substitute fonts using the jar or http protocol have been deprecated");
        }

        return data;
    }
}
