package org.jpedal.image2;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;

import org.jpedal.bytes.GroupData;
import org.jpedal.paint2.PaintTarget;
import org.jpedal.pdf.GraphicsState;
import org.jpedal.pdf.objects.PageInfo;
import org.jpedal.resources.ResourceCache;

public final class ImageUtils  {

	private static final float[] IDENTITY_MATRIX= new float[]{1, 0, 0, 1, 0, 0};

	public static PageInfo getClipDictionary(final GraphicsState currentGraphicsState, final ResourceCache resourceCache) {

		PageInfo changes = null;
		final boolean isOC = currentGraphicsState.optionalContent!=null && currentGraphicsState.optionalContent.getParameterConstant(489767774) == 507461173;

		if(isOC) {
			return null;
		}else if(currentGraphicsState.optionalContent!=null) {
				changes = currentGraphicsState.optionalContent.getObject(23);
				resourceCache.cacheObject(changes);
		}
		return changes;
	}

	public static boolean isIdentityMatrix(final float[] mat) {
		if(mat==null)
			return true;

		for(int ii = 0 ; ii < 6 ; ii++) {
			if(mat[ii]!=IDENTITY_MATRIX[ii])
				return false;
		}
		return true;
	}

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
			oldClip=(Area) gs.getClip().clone();
		}

		final Area newArea=new Area(r);
		gs.setClip(newArea);
		// push the new clip to the paint target
		v.updateClip(gs, null, false);

		return oldClip;
	}
}
