/*
 * Paints a cached path whose graphics state holds a soft-mask entry (key 23 of d). When that entry
 * is present and the fill colour's type code matches one of the listed codes, the mask's sub-page
 * is rendered to an image. Each pixel's mask value (weighted luminosity over the backdrop, or its
 * alpha for /S /Alpha) becomes alpha, and the RGB comes from
 * the fill colour. The result is drawn as a standalone image if the cached path yields no shape.
 * Otherwise it becomes the paint of the path, clipped to the mask's bounding box. In every other
 * case the path is filled the ordinary way. Every route ends with cachedPathObject.d().
 */
package org.jpedal.o.d;

import app.shading.mesh.ShadingPaint;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import org.jpedal.bytes.GroupData;
import org.jpedal.paint.ColorSpec;
import org.jpedal.paint.RgbColor;
import org.jpedal.paint.v;
import org.jpedal.k.p;
import org.jpedal.n.a_2;
import org.jpedal.n.d.ag;
import org.jpedal.n.i;
import org.jpedal.image2.h;
import org.jpedal.rendering.l;
import org.jpedal.rendering.o;
import org.jpedal.paint2.f;

/**
 * Renders a soft mask onto the current path.
 */
public class SoftMaskRenderer{

    public static void drawSoftMask(final int fillOrClip, final boolean isCloseShape, final int aa, final i cachedPathObject, final a_2 currentGraphicsState, final p currentCache,
                                    final f fullPageRenderer, final l pdfData,
                                    final float scaling, final o currentPdfFile){

        // Chooses between the mask-image route and the plain fill route further down. It stays
        // false unless the mask entry exists.
        boolean transformToFill=false;
        boolean isLuminositySoftMask = false;

        if(currentGraphicsState.softMask==null || currentGraphicsState.softMask.getDict(23)==null){
        }else{

            // Every clause must hold. Because && stops at the first false operand, the
            // ShadingPaint cast is reached only for a shading paint over an RGB underlying space.
            // An open shape never qualifies.
            isLuminositySoftMask = currentGraphicsState.fillColorSpace.getColorSpaceId() == 1146450818 && ((org.jpedal.a.Pattern)currentGraphicsState.fillColorSpace).getUnderlying() != null && ((org.jpedal.a.Pattern)currentGraphicsState.fillColorSpace).getUnderlying().getColorSpaceId() == 1785221209
            && currentGraphicsState.fillColorSpace.getColor() instanceof ShadingPaint
            && ((ShadingPaint)currentGraphicsState.fillColorSpace.getColor()).hasBackground()
            && isCloseShape;

            // Any of the three colour type codes, or the luminosity case above, sends the path
            // through the mask-image route.
            if(currentGraphicsState.fillColorSpace.getColorSpaceId() == 1568372915
                || currentGraphicsState.fillColorSpace.getColorSpaceId() == 1785221209
                || currentGraphicsState.fillColorSpace.getColorSpaceId() == 1498837125 || isLuminositySoftMask){

                    transformToFill =true;


            }
        }

        if(transformToFill){

            //close if stroke
            if(isCloseShape){
                cachedPathObject.a();
            }else{
                cachedPathObject.b();
            }

            //make sure shape created
            cachedPathObject.c();

            // A null result means the path produced no shape. In that case the mask is painted on
            // its own as an image instead of being used as a path paint.
            Shape currentPath = cachedPathObject.a(currentGraphicsState.CTM, currentGraphicsState.d(), 70);

            /**
             * no shape, so paint the mask as an image
             */
            if(currentPath==null){

                final ag subPageInfo =(ag) currentGraphicsState.softMask.getDict(23);
                currentCache.a(subPageInfo);

                // This matrix places the mask in page space. It is used both to size the rendered
                // image and, further down, to position that image or its paint.
                float[][] mask1=org.jpedal.o.c.b.a_2.a(subPageInfo, currentGraphicsState);

                //use correct sub-page size
                float[] values = subPageInfo.l(303185736);


                /**
                 * paint the soft mask object first as image
                 */
                h image_data=h.a(values,mask1, fullPageRenderer);
                BufferedImage image = org.jpedal.o.c.f.a(subPageInfo, image_data, null, currentCache,
                    pdfData, currentPdfFile, aa, scaling, false, currentGraphicsState);

                if(image == null){
                    // When the image cannot be created, the problem is only logged and nothing is
                    // painted for this mask.
                    org.jpedal.bytes.LogWriter.logMessage("Unable to allocate " + image_data.e() + 'x' + image_data.f()
                        +" image for soft mask " + subPageInfo.K());
                }else{

                    /**
                     *  paint as transparent image
                     */
                    a_2 gsAlpha = currentGraphicsState.g();
                    // Maps the unit square onto the image's box and flips it vertically. Width c()
                    // and height -d() scale the square, and the origin moves to (a(), b()+d()), so
                    // the image's top row lands at the upper edge. The matrix is then combined
                    // with mask1.
                    float[][] base_bbox=new float[][]{{image_data.c(),0,0},{0,-image_data.d(),0},{image_data.a(),image_data.b()+image_data.d(),1}};
                    gsAlpha.CTM=GroupData.multiply(base_bbox, mask1);
                    // The translation row of the combined matrix places the image, so the draw
                    // origin stays at 0.
                    gsAlpha.x =0;
                    gsAlpha.y =0;

                    ColorSpec fillColor = currentGraphicsState.fillColorSpace.getColor();
                    int rgb = fillColor.getRGB();

                    // backdrop color (BC) if present, converted by the group's colorspace
                    int colBC = 0;

                    float[] values2 = currentGraphicsState.softMask.getFloatArray(4627);

                    // The backdrop values are read as RGB through the mask group's colour space,
                    // as in the path route below.
                    if(values2!=null){
                        colBC = org.jpedal.o.c.b.a_2.a(currentGraphicsState, currentCache, values2);
                    }
                    final int[] maskTable = org.jpedal.o.c.b.a_2.b(currentGraphicsState.softMask, currentCache);

                    /**
                     * now alter image
                     */
                    int newRGB;

                    int red,green,blue,a;
                    // Without a backdrop colBC is 0, so transparent mask pixels blend toward
                    // black.
                    int backRed =(colBC >>16)&255;
                    int backGreen =(colBC >>8)&255;
                    int backBlue =(colBC)&255;

                    //reformat image to ARGB
                    BufferedImage image_transparent = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_INT_ARGB);
                    // The cast requires the rendered mask image to be backed by an int buffer; any
                    // other raster type throws ClassCastException.
                    int[] buffer = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
                    int[] pixels = ((DataBufferInt)image_transparent.getRaster().getDataBuffer()).getData();

                    for(int p=0;p<buffer.length;p++){

                        newRGB=buffer[p];

                        //get raw rgb
                        a=newRGB>>>24;
                        red=newRGB>>16&255;
                        green=newRGB>>8&255;
                        blue=newRGB&255;

                        // A fully transparent pixel takes the backdrop colour whole. A partly
                        // transparent one is mixed with the backdrop by a and 255-a, then shifted
                        // right by 8. For example, red 200 at a=128 over backRed 0 gives 25600>>8
                        // = 100.
                        if(a==0){
                            red=backRed;
                            green=backGreen;
                            blue=backBlue;
                        }else if(a<255){
                            //make transparent areas match
                            red= (red*a+(backRed *(255-a))>>8);
                            green= (green*a+(backGreen *(255-a))>>8);
                            blue= (blue*a+(backBlue *(255-a))>>8);
                        }

                        //the mask value (luminosity of the blend, or alpha) becomes the new alpha, fill color gives the rgb
                        pixels[p]=org.jpedal.o.c.b.a_2.a(maskTable, a, red, green, blue)<<24 | rgb&16777215;
                    }


                    // The transparent image replaces the mask as the thing drawn here; no path
                    // fill follows on this route.
                    fullPageRenderer.a(pdfData.p(), image_transparent, gsAlpha, false, "F", -1);

                    // Releases the intermediate image once its pixels have been copied into
                    // image_transparent.
                    image.flush();
                }

            }else{

                final ag subPageInfo =(ag) currentGraphicsState.softMask.getDict(23);
                currentCache.a(subPageInfo);

                float[][] mask1=org.jpedal.o.c.b.a_2.a(subPageInfo, currentGraphicsState);

                //use correct sub-page size
                float[] values = subPageInfo.l(303185736);

                // Normalises the sub-page box, so reversed corners still work. For example,
                // {10,50,110,0} gives minX 10, minY 0, width 100 and height 50.
                float minX=Math.min(values[0], values[2]);
                float minY=Math.min(values[1], values[3]);
                float bboxW=Math.abs(values[2]-values[0]);
                float bboxH=Math.abs(values[3]-values[1]);

                // A zero width or height is replaced by 1, so a flat box still gives a non-empty
                // rectangle to transform and intersect.
                Rectangle2D.Float cb=new Rectangle2D.Float(minX, minY, bboxW>0 ? bboxW : 1, bboxH>0 ? bboxH : 1);

                // only the part of the path covered by the mask is painted
                Area paintArea=new Area(cachedPathObject.g());
                // The mask box is mapped into page space with mask1's transform. Only the overlap
                // with the path is kept, and an empty overlap skips all painting.
                paintArea.intersect(new Area(GroupData.toAffine(mask1).createTransformedShape(cb)));

                if(!paintArea.isEmpty()){

                    /**
                     * paint the soft mask object first as image
                     */
                    h image_data=h.a(cropMaskBounds(cb, paintArea, mask1),mask1, fullPageRenderer);
                    BufferedImage image =org.jpedal.o.c.f.a(subPageInfo, image_data, null, currentCache,
                            pdfData, currentPdfFile, aa, scaling, false, currentGraphicsState);

                    BufferedImage localfordisplay;

                    if(image == null){
                        org.jpedal.bytes.LogWriter.logMessage("Unable to allocate " + image_data.e() + 'x' + image_data.f()
                            +" image for soft mask " + subPageInfo.K());
                        localfordisplay = null;
                    }else{
                        // The order matters. The raw image is padded and then freed, and the
                        // padded copy is composited and then freed. Each step writes into a new
                        // image, so only the composited result is still needed.
                        BufferedImage padded = padImage(image);
                        image.flush();

                        BufferedImage previous = compositeMaskImage(currentGraphicsState, currentCache, padded);
                        padded.flush();

                        localfordisplay = previous;
                    }


                    /**
                     * paint object with paint image as paint color
                     */

                    if(localfordisplay!=null){

                        // The cached path is replaced by the overlap area, so the fill never
                        // reaches past the mask's bounds.
                        cachedPathObject.a(paintArea);

                        int ww=localfordisplay.getWidth();
                        int hh=localfordisplay.getHeight();

                        float f1=image_data.c()>0 ? image_data.c() : 1;
                        float f4=image_data.d()>0 ? image_data.d() : 1;

                        //one pixel of padding on each side
                        float extra_x=(f1/(ww-2));
                        float extra_y=(f4/(hh-2));

                        Rectangle2D.Float newMaskViewport=new Rectangle2D.Float(image_data.a()-extra_x,image_data.b()-extra_y,f1+(extra_x*2),f4+(extra_y*2));

                        // The composited image, stretched over the enlarged viewport and placed by
                        // mask1, becomes the paint of a copied graphics state used to fill the
                        // clipped path.
                        v ss=new v(localfordisplay, newMaskViewport, mask1);
                        a_2 gsShape =currentGraphicsState.g();
                        gsShape.fillColorSpace.setColor(ss);
                        gsShape.e(2);
                        gsShape.strokeColorSpace.setColor(currentGraphicsState.strokeColorSpace.getColor());
                        fullPageRenderer.a(cachedPathObject, gsShape, 70);
                    }
                }
            }
        }else{

            // Without the mask, the path is only prepared and drawn when pdfData.s() holds;
            // otherwise only the reset below runs.
            if(pdfData.s()){

                //close if stroke
                if(isCloseShape){
                    cachedPathObject.a();
                }else{
                    cachedPathObject.b();
                }

                //make sure shape created
                cachedPathObject.c();

                Shape currentPath = cachedPathObject.a(currentGraphicsState.CTM, currentGraphicsState.d(), 70);


                // The fill is skipped when the path produced no shape or pdfData.c() is false.
                if(currentPath!=null && pdfData.c()){
                    currentGraphicsState.e(2);
                    fullPageRenderer.a(cachedPathObject, currentGraphicsState, 70);
                }
            }

            cachedPathObject.a(false);
        }


        // Runs on every route, after painting or skipping.
        cachedPathObject.d();
    }

    /**
     * crop the mask bounds to the painted area plus a margin of one unit
     */
    private static float[] cropMaskBounds(Rectangle2D cb, Area paintArea, float[][] mask){

        try{
            // Maps paintArea back into mask space, grows its bounds by one unit on each side, and
            // clips the result to cb. The result is returned as {minX, minY, maxX, maxY}.
            AffineTransform transform = GroupData.toAffine(mask);

            Rectangle2D transBox = transform.createInverse().createTransformedShape(paintArea).getBounds2D();

            transBox.setRect(transBox.getX()-1.0, transBox.getY()-1.0, transBox.getWidth()+2, transBox.getHeight()+2);

            Rectangle2D intersection = transBox.createIntersection(cb);
            // When the grown bounds miss cb entirely, the full cb is used rather than an empty
            // area.
            if(intersection.isEmpty())
                return new float[] {(float)cb.getMinX(), (float)cb.getMinY(), (float)cb.getMaxX(), (float)cb.getMaxY()};

            return new float[] {(float)intersection.getMinX(), (float)intersection.getMinY(), (float)intersection.getMaxX(), (float)intersection.getMaxY()};

        }catch(NoninvertibleTransformException e){

            // A singular mask matrix cannot be inverted. The problem is logged, and the uncropped
            // cb is returned so rendering can carry on.
            org.jpedal.bytes.LogWriter.logMessage("Unable to crop soft mask to fill: " + e.getMessage());

            return new float[] {(float)cb.getMinX(), (float)cb.getMinY(), (float)cb.getMaxX(), (float)cb.getMaxY()};
        }
    }

    /**
     * add a one pixel border around the image, repeating the edge pixels
     */
    private static BufferedImage padImage(BufferedImage image_gs){

        int w1= image_gs.getWidth();
        int h1= image_gs.getHeight();

        // An ARGB image whose buffer holds exactly w1*h1 ints is read in place. Anything else goes
        // through getRGB, which copies its pixels as ARGB ints.
        int[] buffer=(image_gs.getType() ==BufferedImage.TYPE_INT_ARGB) && (image_gs.getRaster().getDataBuffer().getSize()==w1*h1)?((DataBufferInt)image_gs.getRaster().getDataBuffer()).getData():image_gs.getRGB(0,0,w1,h1,null,0,w1);

        int w=w1+2;
        int h= h1+2;

        BufferedImage mainImage = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
        int[] pixels = ((DataBufferInt)mainImage.getRaster().getDataBuffer()).getData();

        int y_pos, p_pos;
        int index;
        for(int iii=0;iii<h;iii++){

            // Clamps the source row so the first and last output rows repeat the image's top and
            // bottom rows. For example, a 3x2 image gives a 5x4 result in which output rows 0 and
            // 1 both copy source row 0.
            index=iii-1;
            if(index<0)
                index=0;
            else if(index>h1-1)
                index=h1-1;

            y_pos=index*w1;
            p_pos=iii*w;

            // Each output row copies one source row and repeats its first and last pixels on the
            // left and right. This assumes the image is at least 1x1.
            pixels[p_pos]=buffer[y_pos];
            System.arraycopy(buffer,y_pos, pixels,p_pos+1,w1);
            pixels[p_pos+ w -1]=buffer[y_pos+w1-1];
        }

        return mainImage;
    }

    private static BufferedImage compositeMaskImage(final a_2 currentGraphicsState, final p currentCache, final BufferedImage local_image_gs){

        ColorSpec fillColor=currentGraphicsState.fillColorSpace.getColor();
        int backgroundCompleteRGB=fillColor.getRGB();

        // backdrop color (BC) if present, converted by the current colorspace
        float[] values2 = currentGraphicsState.softMask.getFloatArray(4627);

        int colBC = 0;
        boolean hasBCColor = false;

        if(values2!=null){

            // The backdrop values are built into a colour space from the cache before they are
            // read as RGB. The fill colour is restored afterwards, just as in the standalone-image
            // route.
            int csBase = org.jpedal.o.c.b.a_2.a(currentGraphicsState, currentCache, values2);
            RgbColor thisCS =  new RgbColor(csBase);
            currentGraphicsState.fillColorSpace.setColor(thisCS);

            colBC = currentGraphicsState.fillColorSpace.getColor().getRGB();
            //restore color
            currentGraphicsState.fillColorSpace.setColor(fillColor);

            hasBCColor = true;
        }

        // Unlike the standalone route, the fill colour's own alpha scales every pixel here; the
        // mask pixel's alpha is used only to blend with the backdrop.
        int alpha=backgroundCompleteRGB>>>24;
        final int[] maskTable = org.jpedal.o.c.b.a_2.b(currentGraphicsState.softMask, currentCache);

        int newRGB;

        /**
         * now alter image
         */
        int red,green,blue,a;

        int backRed =(colBC >>16)&255;
        int backGreen =(colBC >>8)&255;
        int backBlue =(colBC)&255;

        //reformat image to ARGB
        int baseW = local_image_gs.getWidth();
        int baseH = local_image_gs.getHeight();
        BufferedImage image_transparent = new BufferedImage(baseW,baseH,BufferedImage.TYPE_INT_ARGB);
        // The cast holds on the shown path, because padImage always returns a TYPE_INT_ARGB image.
        int[] buffer = ((DataBufferInt) local_image_gs.getRaster().getDataBuffer()).getData();
        int[] pixels = ((DataBufferInt)image_transparent.getRaster().getDataBuffer()).getData();


        for(int p=0;p<buffer.length;p++){

            newRGB=buffer[p];

            //get raw rgb
            a=newRGB>>>24;
            red=newRGB>>16&255;
            green=newRGB>>8&255;
            blue=newRGB&255;

            // Transparent pixels are composited over the backdrop colour (black without BC).
            if(a<255){
                if(a==0){
                    red =backRed;
                    green =backGreen;
                    blue =backBlue;
                }else if(a<255){
                    //make transparent areas match
                    red = (red*a+(backRed*(255-a))>>8);
                    green = (green*a+(backGreen*(255-a))>>8);
                    blue = (blue*a+(backBlue*(255-a))>>8);
                }
            }

            //the mask value times the fill alpha becomes the new alpha, fill color gives the rgb
            pixels[p]=alpha*org.jpedal.o.c.b.a_2.a(maskTable, a, red, green, blue)/255<<24 | backgroundCompleteRGB&16777215;
        }

        return image_transparent;
    }

}
