package org.jpedal.o.d;

import app.image.ImageUtils;
import app.shading.mesh.ShadingPaint;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;

import org.jpedal.paint.ImageParamsFactory;
import org.jpedal.a.Rgb;
import org.jpedal.a.k;
import org.jpedal.k.p;
import org.jpedal.n.a_2;
import org.jpedal.n.d.ad;
import org.jpedal.n.d.ag;
import org.jpedal.n.d.ai;
import org.jpedal.objects.PathObject;
import org.jpedal.rendering.l;
import org.jpedal.rendering.o;
import org.jpedal.paint2.f;

/**
 * draws a Shader Form
 */
public class FormDrawer {

    public int maskWidth, maskHeight, originX, originY;

    public byte[] rawData;

    public float[] sampleRange;

    public BufferedImage image;

    public FormDrawer() {
    }

    public static void drawForm(final l currentPdfFile, final String name,
            final o objectData, final a_2 gs,
            final p cache, final f device) {

        byte[] rawData = (byte[]) objectData.a(5, name);
        if(rawData==null){
            rawData = (byte[]) objectData.a(4, name);
        }

        ag pdfObject = org.jpedal.a.e.a(cache, rawData);

        //setup clip if present
        Shape clip = gs.f();

        if(clip==null){ // no clip, so use a very large area
            clip = new Rectangle(Short.MIN_VALUE, Short.MIN_VALUE, 65536, 65536);
        }

        String colorSpaceKey;
        k colorSpace;

        try{
        	ad dict=pdfObject.c(2087749783);
        	colorSpaceKey = readNullSeparated(dict);

        	colorSpace=null;
        	if(colorSpaceKey==null){

        	}else{ //lookup in stored colorspaces if previously used
        		colorSpace=objectData.a(colorSpaceKey);
        	}

        	//if still missing, create using default
        	if(colorSpace==null){
        		colorSpace = (k) ImageParamsFactory.create(cache, dict);
        		if(colorSpaceKey!=null)//save for other shapes
        		objectData.a(colorSpaceKey, colorSpace);
        	}


        	ShadingPaint ss = new ShadingPaint(pdfObject,  colorSpace, cache, gs.CTM,
        			new float[]{0,0}, gs, currentPdfFile, null);


        	gs.e(2);
        	org.jpedal.paint.ImageParams oldPaint=gs.fillColorSpace;
        	gs.fillColorSpace=new Rgb();
        	gs.fillColorSpace.setColor(ss);
        	objectData.a(1, colorSpace.e(),"x");

        	//setup clip to fill
        	final PathObject currentObject= new PathObject(clip);
        	device.a(currentObject, gs, 70);
        	gs.fillColorSpace=oldPaint;

        }catch(Exception e){

            org.jpedal.bytes.LogWriter.logMessage("Exception: " + e.getMessage());
        }
    }

    /** joins all entries of the value, each followed by a NUL character, or null if there are none
	 */
	private static String readNullSeparated(ad pdf_value) {
		if(pdf_value==null || pdf_value.a())
			return null;
		else{

			StringBuilder raw_value=new StringBuilder();

			while(pdf_value.b()){
				final byte[] next=pdf_value.d(true);
				if(next!=null)
					raw_value.append(new String(next, StandardCharsets.ISO_8859_1));
				raw_value.append('\u0000');
			}

			pdf_value.k();

			return raw_value.toString();
		}
	}
}
