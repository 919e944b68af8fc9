/*
 * Static helpers for soft masks, clipping and matrices. They fetch the soft mask's group
 * dictionary, test a six-value matrix against identity, and narrow the clip to a rectangle
 * transformed by the CTM. They also convert images to ARGB before rotation. replaceClipArea
 * changes both the graphics state and the paint target and returns a copy of the previous clip, or
 * null when there was none.
 */
package org.jpedal.image2;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;

import org.jpedal.bytes.GroupData;
import org.jpedal.paint2.PaintTarget;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.reader.ResourceCache;

public final class ImageUtils  {

	private static final float[] IDENTITY_MATRIX= new float[]{1, 0, 0, 1, 0, 0};

	/**
	 * Returns null when there is no soft mask, or when its constant under the checked key equals
	 * the one value treated as none. Otherwise it fetches the mask's dictionary under key 23,
	 * hands it to the resource cache and returns it.
	 */
	public static PageInfo getClipDictionary(final GraphicsState currentGraphicsState, final ResourceCache resourceCache) {

		PageInfo group = null;
		final boolean isNoneMask = currentGraphicsState.softMask!=null && currentGraphicsState.softMask.getConstant(489767774) == 507461173;

		if(isNoneMask) {
			return null;
		}else if(currentGraphicsState.softMask!=null) {
				group = currentGraphicsState.softMask.getDict(23);
				resourceCache.cacheObject(group);
		}
		return group;
	}

	/**
	 * A null matrix counts as identity; otherwise all six values must match exactly, so 0.9999 in
	 * place of 1 fails.
	 */
	public static boolean isIdentityMatrix(final float[] mat) {
		if(mat==null)
			return true;

		for(int ii = 0 ; ii < 6 ; ii++) {
			if(mat[ii]!=IDENTITY_MATRIX[ii])
				return false;
		}
		return true;
	}

	/**
	 * Rounds the bounds outward to whole units whichever corner comes first, so x values 2.3 and
	 * 0.7 give 0 to 3. The four corners are mapped through the CTM into a closed path, which is
	 * intersected with the current clip.
	 */
	public static Area replaceClipArea(final Shape newClip, final float[] boundsToApply, final GraphicsState gs, final PaintTarget v) {
		float minX,minY,maxX,maxY;

		if(boundsToApply[0]<boundsToApply[2]) {
			minX=(float) Math.floor(boundsToApply[0]);
			maxX=(float) Math.ceil(boundsToApply[2]);
		}else {
			minX=(float) Math.floor(boundsToApply[2]);
			maxX=(float) Math.ceil(boundsToApply[0]);
		}

		if(boundsToApply[1]<boundsToApply[3]) {
			minY=(float) Math.floor(boundsToApply[1]);
			maxY=(float) Math.ceil(boundsToApply[3]);
		}else {
			minY=(float) Math.floor(boundsToApply[3]);
			maxY=(float) Math.ceil(boundsToApply[1]);
		}

		final float[] topLeft = GroupData.transformPoint(gs.CTM, minX, minY);
		final float[] topRight = GroupData.transformPoint(gs.CTM, maxX, minY);
		final float[] bottomRight = GroupData.transformPoint(gs.CTM, maxX, maxY);
		final float[] bottomLeft = GroupData.transformPoint(gs.CTM, minX, maxY);

		final GeneralPath r = new GeneralPath();

		r.moveTo(topLeft[0], topLeft[1]);
		r.lineTo(topRight[0], topRight[1]);
		r.lineTo(bottomRight[0], bottomRight[1]);
		r.lineTo(bottomLeft[0], bottomLeft[1]);
		r.closePath();

		final Area oldClip;
		if(gs.getClip()==null) {
			oldClip=null;
		}else {
			// A clone is kept, so the returned old clip is a separate Area from the one the
			// graphics state held.
			oldClip=(Area) gs.getClip().clone();
		}

		final Area newArea=new Area(r);
		if(oldClip!=null) {
			newArea.intersect(oldClip);
		}
		gs.setClip(newArea);
		// push the new clip to the paint target
		v.clipShape(gs, null, false);

		return oldClip;
	}

	/**
	 * The image as TYPE_INT_ARGB (the image itself when it already is), so that a rotating or
	 * skewing AffineTransformOp accepts any source type and leaves the corners transparent.
	 */
	public static java.awt.image.BufferedImage prepareForRotation(final java.awt.image.BufferedImage image) {
		if (image.getType() == java.awt.image.BufferedImage.TYPE_INT_ARGB) {
			return image;
		}
		final java.awt.image.BufferedImage argb = new java.awt.image.BufferedImage(image.getWidth(), image.getHeight(), java.awt.image.BufferedImage.TYPE_INT_ARGB);
		final java.awt.Graphics2D g2 = argb.createGraphics();
		// Drawing onto the fresh ARGB canvas converts any source type; pixels the source does not
		// cover stay transparent.
		g2.drawImage(image, 0, 0, null);
		g2.dispose();
		return argb;
	}
}
