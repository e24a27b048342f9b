/*
 * osmdroid path overlay drawn with a 5-pixel stroke. It exposes its paint and offers render as a
 * public route to the inherited draw.
 */
package com.belverex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;

public class PathOverlayEx extends PathOverlay{

    public PathOverlayEx(int color, Context ctx){
        super(color, ctx);
        mPaint.setStrokeWidth(5.0f);
    }

    @Override
    public Paint getPaint(){
        return mPaint;
    }

    public void render(Canvas c, MapView map, boolean shadow){
        super.draw(c, map, shadow);
    }
}
