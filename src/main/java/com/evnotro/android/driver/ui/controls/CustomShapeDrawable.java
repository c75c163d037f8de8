/*
 * Draws a shape with separate fill and outline paints. The fill covers the full clip bounds. The
 * canvas is then mapped inward by half the stroke width before the outline is drawn, so the
 * stroke, which is centred on the path, stays inside the bounds.
 */
package com.evnotro.android.driver.ui.controls;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

public class CustomShapeDrawable extends ShapeDrawable {
	private final Paint fillpaint;
	private final Paint strokepaint;
	

	public CustomShapeDrawable(Shape s, int fill, int stroke, int strokeWidth) {
	   super(s);
	   // Starts from a copy of the drawable's paint so that setting the fill colour does not
	   // change the base paint.
	   fillpaint = new Paint(this.getPaint());
	   fillpaint.setColor(fill);

	   // The stroke paint inherits the fill paint's settings, then switches to an anti-aliased
	   // outline.
	   strokepaint = new Paint(fillpaint);
	   strokepaint.setAntiAlias(true);
	   strokepaint.setStyle(Paint.Style.STROKE);
	   strokepaint.setStrokeWidth(strokeWidth);
	   strokepaint.setColor(stroke);
	}

	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
		// The shape is resized to the clip's right and bottom edges, which matches the drawable's
		// size only when the clip starts at 0,0.
		shape.resize(canvas.getClipBounds().right, canvas.getClipBounds().bottom);
		shape.draw(canvas, fillpaint);
		
		float off = strokepaint.getStrokeWidth();
		Matrix matrix = new Matrix();
		// For a 100x50 clip and a 4 px stroke, the target is 2..98 by 2..48. The outline is scaled
		// about 0.96 wide and 0.92 high and stays within the clip.
		matrix.setRectToRect(new RectF(0, 0, canvas.getClipBounds().right, canvas.getClipBounds().bottom), new RectF(off/2, off/2, canvas.getClipBounds().right-off/2, canvas.getClipBounds().bottom-off/2), Matrix.ScaleToFit.FILL);
		// The matrix is applied only after the fill is drawn, so the fill keeps its full size.
		canvas.concat(matrix);
		
		shape.draw(canvas, strokepaint);
	}
}
