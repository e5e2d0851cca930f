/*
 * Static drawing helpers for text, drawables and rectangles on an Android Canvas, plus a small
 * pool of reusable Paint objects. The layout helpers compute a target rectangle, usually a
 * temporary one borrowed from RectPool and returned before exit, and pass it to drawDrawable.
 * drawDrawable translates the canvas so the drawable always draws at its own 0,0 bounds. The text
 * helpers share one alignFlags encoding: the low four bits choose the horizontal alignment and the
 * next four choose the vertical one. The location array and the outline points are static scratch
 * state reused on every call, so read their values before the next call.
 */
package com.ralnelia.gkbd.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralnelia.gkbd.util.cache.PooledRect;
import com.ralnelia.gkbd.util.cache.RectPool;

import java.util.ArrayList;

public class DrawUtils {
    /**
     * Both location methods fill and return this same array, so a caller's result changes on the
     * next call to either method.
     */
    private static int[] location = {0,0};
    private static Point[] points;
    /**
     * Holds paints given back through recyclePaint; obtainPaint hands them out again, last in
     * first out. The list is created on the first obtainPaint.
     */
    private static ArrayList<Paint> paintPool;

    /**
     * The height is the sum of the ascent and descent magnitudes; for example, an ascent of -30
     * and a descent of 8 give 38.
     */
    public static float getTextHeight(Paint paint){
        float ascent = paint.ascent();
        float descent = paint.descent();
        return Math.abs(ascent)+Math.abs(descent);
    }

    /**
     * Shifts the rectangle in place by the view's screen position, turning screen coordinates into
     * view-relative ones; toScreenRect does the reverse. If the view or the rect is null, the
     * input is returned unchanged.
     */
    public static Rect toViewRelative(View v, Rect me){
        if(v==null || me==null)return me;
        int[] loc = getLocationOnScreen(v);
        me.left -= loc[0];
        me.right -= loc[0];
        me.top -= loc[1];
        me.bottom -= loc[1];
        return me;
    }

    public static Rect toScreenRect(View v, Rect me){
        if(v==null || me==null)return me;
        int[] loc = getLocationOnScreen(v);
        me.left += loc[0];
        me.right += loc[0];
        me.top += loc[1];
        me.bottom += loc[1];
        return me;
    }

    public static int[] getLocationInWindow(View v){
        location[0] = 0;
        location[1] = 0;
        if(v!=null) v.getLocationInWindow(location);
        return location;
    }

    public static int[] getLocationOnScreen(View v){
        location[0] = 0;
        location[1] = 0;
        if(v!=null) v.getLocationOnScreen(location);
        return location;
    }

    /**
     * Reuses the most recently recycled paint if there is one, or else creates an anti-aliased,
     * fake-bold paint. In both cases the typeface is set, using Typeface.DEFAULT for null, and
     * alpha is forced to 255. Give each paint back through recyclePaint.
     */
    public static Paint obtainPaint(Typeface typeface){
        Paint p = null;
        if(paintPool==null){
            paintPool = new ArrayList<Paint>();
        }
        synchronized (paintPool){
            int n = paintPool.size();
            if(n==0) {
                p = new Paint();
                p.setAntiAlias(true);
                p.setFakeBoldText(true);
            }else{
                p = paintPool.get(n-1);
                paintPool.remove(n-1);
                p.setAntiAlias(true);
            }
            if(p!=null){
                if(typeface==null)typeface = Typeface.DEFAULT;
                if(typeface!=null) {
                    p.setTypeface(typeface);
                }
            }
        }
        if (p != null) {
            p.setAntiAlias(true);
            p.setAlpha(255);
        }

        return p;
    }

    /**
     * Resets the paint and restores the anti-alias and fake-bold defaults before pooling it, so
     * the next obtainPaint starts from a known state. A paint already in the pool is not added
     * again; only a stack trace is printed. Does nothing until obtainPaint has created the pool.
     */
    public static void recyclePaint(Paint p){
        if(p==null || paintPool==null)return;
        synchronized (paintPool){
            if(paintPool.contains(p)==false){
                p.reset();

                p.setAntiAlias(true);
                p.setFakeBoldText(true);
                paintPool.add(p);
            }else{
                try {
                    throw(new Exception("Paint Recycle duplicated.."));
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    public static void drawDrawable(Canvas canvas, Drawable drawable, Rect rect){
        if(rect == null)return;
        drawDrawableAt(canvas, drawable, rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * The bounds are normalized to 0,0,width,height and the position comes from translating the
     * canvas. setBounds is called only when the size or the origin differs, so a drawable whose
     * bounds already match is left untouched. A zero or negative width or height draws nothing.
     */
    public static void drawDrawableAt(Canvas canvas, Drawable drawable, int left, int top, int right, int bottom){
        if(null==canvas || null==drawable)return;
        int width = right - left;
        int height = bottom - top;
        if(width<1 || height<1)return;
        Rect oldRect = drawable.getBounds();
        if(width!=oldRect.width() || height!=oldRect.height()) {
            drawable.setBounds(0, 0, width, height);
        }else{
            if(oldRect.left!=0 || oldRect.top!=0){
                drawable.setBounds(0, 0, width, height);
            }
        }

        boolean originChanged;
        // The canvas is saved and translated only when the origin moves, and the restore below
        // must match that save.
        if(originChanged = (left!=0 || top!=0)){
            canvas.save();
            canvas.translate(left,top);
        }
        drawable.draw(canvas);
        if(originChanged){
            canvas.restore();
        }
    }

    /**
     * Measures at textSize and restores the paint's previous size before returning. First it finds
     * the longest prefix that fits actualWidth. If the whole string does not fit and an ellipsis
     * is given, it shrinks the prefix until the prefix plus the ellipsis fits. Example: width 100,
     * 15 characters each 10 wide, ellipsis 20 wide; the first pass stops at 10 characters, the
     * second at 8, and the result is 8 characters plus the ellipsis. If no character fits, the
     * result is empty.
     */
    public static String ellipsize(Paint p, String src, float textSize, float actualWidth, String ellipsis){
        float ellipOriginalWidth = 0;
        float prevOriginalTextSize = p.getTextSize();
        p.setTextSize(textSize);

        if(ellipsis!=null && ellipsis.length()>0){
            ellipOriginalWidth = p.measureText(ellipsis);
        }

        int srcLen = src.length();
        int len = srcLen;
        for(;len>0;len--){
            if(p.measureText(src,0,len)<=actualWidth){
                break;
            }
        }

        if(srcLen!=len && ellipOriginalWidth>0){
            float shrinkedWidth =  actualWidth - ellipOriginalWidth;
            for(;len>0;len--){
                if(p.measureText(src,0,len)<=shrinkedWidth){
                    break;
                }
            }
        }

        p.setTextSize(prevOriginalTextSize);

        if(len<=0){
            return "";
        }
        if(len<srcLen){
            String temp = src.substring(0,len);
            if(ellipOriginalWidth>0){
                temp += ellipsis;
            }
            return temp;
        }else{
            return src;
        }
    }

    /**
     * Draws the four edges as separate lines through the shared static points array, which is why
     * the method is synchronized.
     */
    public static synchronized void drawRectOutline(Canvas c, Paint p, Rect rect){
        if(points==null){
            points = new Point[4];
            for (int i=0;i<4;i++){
                points[i] = new Point();
            }
        }
        points[0].set(rect.left, rect.top);
        points[1].set(rect.right, rect.top);
        points[2].set(rect.right, rect.bottom);
        points[3].set(rect.left, rect.bottom);

        for(int i=0;i<4;i++){
            Point p1 = points[i];
            Point p2 = (i<3) ? points[i+1]:points[0];
            c.drawLine(p1.x,p1.y,p2.x,p2.y,p);
        }
    }

    /**
     * Sizes the drawable with fitDrawableBounds, then places it flush against the bar's right edge
     * and centers it vertically.
     */
    public static void drawDrawableRightAligned(Canvas c, Drawable d, Rect bar, int viewHeightPercentage, boolean keepAspectRatio){
        RectPool pool = RectPool.getInstance();
        PooledRect pr = pool.obtainEmpty();
        Rect R = pr.rect;
        DrawUtils.fitDrawableBounds(d, bar, viewHeightPercentage, keepAspectRatio, R);
        int _width = R.width();
        int _height = R.height();
        // Example: a bar with left 0 and width 200 and a drawable 40 wide gives left 160 and right
        // 200.
        R.left = bar.left + bar.width() - _width;
        R.top = (int)((float)bar.top + (bar.height() - _height)/2f);
        R.right = R.left + _width;
        R.bottom = R.top + _height;
        drawDrawable(c,d,R);
        pool.recycle(pr);
    }

    /**
     * Centers the sized drawable in the bar on both axes. When out is not null it receives the
     * final rectangle, because the pooled rectangle is returned before exit.
     */
    public static void drawDrawableCenteredInto(Canvas c, Drawable d, Rect bar, int viewHeightPercentage, boolean keepAspectRatio, Rect out){
        RectPool pool = RectPool.getInstance();
        PooledRect pr = pool.obtainEmpty();
        Rect R = pr.rect;
        DrawUtils.fitDrawableBounds(d, bar, viewHeightPercentage, keepAspectRatio, R);
        int _width = R.width();
        int _height = R.height();
        R.left = (int)((float)bar.left + (bar.width() - _width)/2f);
        R.top = (int)((float)bar.top + (bar.height() - _height)/2f);
        R.right = R.left + _width;
        R.bottom = R.top + _height;
        drawDrawable(c, d, R);
        if(out!=null){
            out.set(R);
        }
        pool.recycle(pr);
    }

    public static void drawDrawableCentered(Canvas c, Drawable d, Rect bar, int viewHeightPercentage, boolean keepAspectRatio){
        drawDrawableCenteredInto(c,d,bar,viewHeightPercentage,keepAspectRatio,null);
    }

    /**
     * The width is viewHeightPercentage percent of the parent's width. The height follows the
     * intrinsic aspect ratio, or equals the width when keepAspectRatio is false. If that height
     * exceeds the parent's, the height is capped and the width recomputed. Example: parent 200x50,
     * 50 percent, intrinsic 40x40 gives 100x100, which is too tall, so the result becomes 50x50.
     * An exception returns null and leaves out as it was.
     */
    private static Rect fitDrawableBounds(Drawable d, Rect parent, int viewHeightPercentage, boolean keepAspectRatio, Rect out){
        try {
            float parent_width = parent.width();
            float parent_height = parent.height();
            float drawable_width = d.getIntrinsicWidth();
            float drawable_height = d.getIntrinsicHeight();
            float newWidth = (float) parent_width * viewHeightPercentage / 100;
            float newHeight = keepAspectRatio ? drawable_height * newWidth / drawable_width : newWidth;
            if (newHeight > parent_height) {
                newWidth = keepAspectRatio ? drawable_width * parent_height / drawable_height : parent_height;
                newHeight = parent_height;
            }
            out.set(0, 0, (int) newWidth, (int) newHeight);
            return out;
        }catch(Exception e){
        }
        return null;
    }

    /**
     * Splits the text on newlines, gives each line an equal slot one text-height tall, places the
     * block according to the vertical bits, and draws each line through drawText.
     */
    private static void drawMultilineText(Canvas canvas,
                                          Paint paint,
                                          Rect rect,
                                          CharSequence text,
                                          int alignFlags
    ) {
        String lines[] = text.toString().split("\n");
        int n = lines.length;

        // vertical alignment bits: 32 = center, 64 = bottom, otherwise top
        int valign = alignFlags & 0xf0;
        int _height = (int) getTextHeight(paint);
        int gap =  0;
        _height = _height * n + gap*(n-1);

        RectPool pool = RectPool.getInstance();
        PooledRect pr = pool.obtainFrom(rect);
        Rect rr = pr.rect;

        switch(valign){
            case 32:
                rr.top = (rect.bottom+rect.top - _height)/2;
                break;
            case 64:
                rr.top = rect.bottom - _height;
                break;
            default:
                rr.top = rect.top;
        }

        // each line is drawn top-aligned inside its own slot
        int combined = 0xff0f &alignFlags;
        for(int i=0;i<n;i++){
            // Example: with three lines and a text height of 20, the block is 60 tall and each
            // slot is 20.
            rr.bottom = rr.top+_height/n;
            drawText(canvas,paint,rr,lines[i],combined);
            rr.top = rr.bottom+gap;
        }
        pool.recycle(pr);
    }

    /**
     * Does nothing for null or empty text, or when the canvas, paint or rect is missing. Text
     * containing a newline goes to drawMultilineText. Otherwise x and the matching Paint.Align
     * come from the horizontal bits, and y is the top of the text box. The baseline is y plus the
     * ascent's magnitude. The paint's previous alignment is restored afterwards.
     */
    public static void drawText(Canvas canvas,
                                  Paint paint,
                                  Rect rect,
                                  CharSequence text,
                                  int alignFlags
    ) {
        if(null==text || (text.length()<1) || canvas==null || paint==null || rect==null)
            return;
        if (StringUtils.indexOfChar(text,'\n', 0)>=0){
            drawMultilineText(canvas,paint,rect,text,alignFlags);
        }else{
            float x,y;
            // vertical bits: 32 = center, 64 = bottom; horizontal bits: 2 = center, 4 = right
            int valign = alignFlags & 0xf0;
            int halign = alignFlags & 0x0f;

            Paint.Align oldAlign = paint.getTextAlign();

            switch(halign){
                case 2:
                    paint.setTextAlign(Paint.Align.CENTER);
                    x = (rect.right+rect.left)/2;
                    break;
                case 4:
                    x = rect.right;
                    paint.setTextAlign(Paint.Align.RIGHT);
                    break;
                default:
                    paint.setTextAlign(Paint.Align.LEFT);
                    x = rect.left;
                    break;
            }

            float metricHeight = getTextHeight(paint);
            switch(valign){
                case 32:
                    // Example: for a rect from top 0 to bottom 100 with a text height of 40, the
                    // box top is 30 and the baseline is 30 plus the ascent.
                    y = ((float)((rect.top+rect.bottom) /2)) - metricHeight/2;
                    break;
                case 64:
                    y = rect.bottom - getTextHeight(paint);
                    break;
                default:
                    y = rect.top;
                    break;
            }

            canvas.drawText(text, 0, text.length(), x, y+Math.abs(paint.ascent()), paint);

            paint.setTextAlign(oldAlign);
        }
    }

    /*
    return the biggest possible text size.
     */
    public static float fitTextSize(Paint p, String text, Rect r){
        // Starts from the paint's current size and only ever lowers it, measuring with
        // getTextBounds. It restores the original size before returning. Null or empty text
        // returns the current size unchanged.
        int width = r.width();
        int height = r.height();
        float oldSize = p.getTextSize();
        float newSize = oldSize;
        if(text==null)return newSize;
        int length =  text.length();
        if(length<=0)return newSize;

        RectPool pool = RectPool.getInstance();
        PooledRect pr = pool.obtainEmpty();
        Rect mRect = pr.rect;
        // Shrinks by one unit until the text bounds fit; stops at the smallest positive size if it never fits.
        while(true){
            p.getTextBounds(text,0,length,mRect);
            if(mRect.width()<=width && mRect.height()<=height){
                break;
            }
            if(newSize<=1){
                break;
            }
            newSize -= 1;
            p.setTextSize(newSize);
        }
        p.setTextSize(oldSize);
        pool.recycle(pr);
        return newSize;
    }
    /**
     * Searches for the size at which a single "W" fits the given width and height.
     */
    public static float fitTextHeight(Paint p, float width, float height ){
        return searchTextSize(p,"W",width,height);
    }

    private static float fitMultilineTextSize(Paint p, String text, float width, float height){
        boolean instanted = false;
        if(p==null){
            p = obtainPaint(null);
            instanted = true;
        }
        String lines[] = text.split("\n");
        int n = lines.length;
        float eachHeight = height / n;
        // searchTextSize never returns more than 200, so the first line's result always replaces
        // 999.
        float size = 999f, cur=size;
        for(int i=0;i<n;i++){
            cur = searchTextSize(p,lines[i],width,eachHeight);
            if(cur<size) {
                size = cur;
            }
        }
        if(instanted)recyclePaint(p);
        return size;
    }

    /**
     * Binary search over text sizes from 5 to 200. The result is bottom, so it is at least 5 even
     * when nothing fits. The width is measured only when the height fits, because a height
     * overflow alone already rejects the size.
     */
    public static float searchTextSize(Paint p, String text, float boundWidth, float boundHeight){
        if(text.indexOf('\n')>=0){
            return fitMultilineTextSize(p,text,boundWidth,boundHeight);
        }else{
            float textHeight;
            float textWidth=0;
            boolean instanted = false;
            if(p==null){
                p = obtainPaint(null);
                instanted = true;
            }

            float top=200f, bottom = 5f, diff;
            float current = 0;
            // binary search; bottom always holds the largest size known to fit
            while(true){
                diff = top - bottom;
                current = (top+bottom)/2;

                p.setTextSize(current);
                textHeight = getTextHeight(p);

                if(textHeight<=boundHeight){
                    textWidth = p.measureText(text);
                }
                // A size that is too large lowers top. The loop stops once the remaining range is
                // below 1.1.
                if(textHeight>boundHeight || textWidth>boundWidth){
                    if(diff<1.1f){
                        break;
                    }
                    top = current;
                }else{
                    bottom = current;
                    // A fitting size raises bottom. The search continues while either dimension
                    // still has room and the range is wide. An exact fit in both dimensions ends
                    // it early.
                    if((textHeight<boundHeight || textWidth<boundWidth) && diff>=1.1f){
                        continue;
                    }
                    break;
                }
            }
            if(instanted)recyclePaint(p);
            return bottom;
        }
    }

}
