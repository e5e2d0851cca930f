/*
 * Lets the user frame part of a bitmap inside a crop frame of fixed aspect ratio, then writes that
 * part as a PNG, stretched to an output size taken from the screen. setImage stores the bitmap and
 * the output size and clears cropRect, so the next onDraw calls initLayout to centre a frame and
 * fit the image. From then on, setScale and clampDisplayRect keep the drawn image (displayRect)
 * covering the frame. A touch drags the image, drags the frame, or resizes the frame from a corner
 * handle, and a pinch rescales the image. On release, startAnimation and ZoomAnimationHandler
 * bring the frame back to its initial size step by step and rescale the image to match; saveImage
 * finishes any animation, maps the frame back to bitmap pixels and encodes that region.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.util.DimenUtils;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.FileUtils;
import com.ralnelia.gkbd.util.RectUtils;
import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.view.BitmapCanvas;
import com.ralnelia.gkbd.view.KeyboardLayoutMetrics;

import java.io.File;
import java.io.FileOutputStream;

public class TSImageEditView extends View
{
    /**
     * Ratio of on-screen pixels to bitmap pixels; displayRect is the bitmap's size multiplied by
     * this value.
     */
    double scale;
    /**
     * Lower bound that is applied only to the release animation's target scale; it is set in
     * initLayout.
     */
    double minScale;
    /**
     * Where the whole bitmap is drawn, in view coordinates; it may reach past the view's edges.
     */
    Rect displayRect;
    /**
     * Crop frame in view coordinates; null means the layout has not yet been built for the current
     * bitmap.
     */
    Rect cropRect;
    /**
     * Frame as first laid out; its size fixes the frame's aspect ratio and the size the release
     * animation returns to.
     */
    Rect initialRect;
    Bitmap bitmap = null;
    /**
     * Pixel size of the saved image, set by setImage from the screen's dimensions.
     */
    int imageWidth;
    int imageHeight;
    String savePath;

    /**
     * lastX/lastY are the reference point for drag deltas; downX/downY keep the ACTION_DOWN point,
     * which handle resizing measures from.
     */
    float lastX, lastY;
    float downX, downY;
    
    int touchMode; //0-none, 1-move crop, 2-scale, 3-resize, 4-move image
    /**
     * Copy of the frame taken when a handle is grabbed; every resize move starts again from it.
     */
    Rect startRect;
    /**
     * Four corner hit areas (top-left, top-right, bottom-left, bottom-right), rebuilt on every
     * draw and null until the first draw.
     */
    Rect[] handles;
    ScaleGestureDetector scaleDetector;
    /**
     * Whole-bitmap bounds, reused on each draw.
     */
    private Rect sourceRect;

    Drawable zoomVerticalIcon, zoomHorizontalIcon;
    
    //기본 확대 에니메이션
    ZoomAnimation animation;
    /**
     * Created lazily by startAnimation.
     */
    private ZoomAnimationHandler animHandler;

    public TSImageEditView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        animHandler = null;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        ResourceResolver resolver = ResourceResolver.getInstance(context);
        // Either icon may be null, in which case drawZoomButtons draws nothing.
        zoomVerticalIcon = resolver.getDrawableByName("btn_img_edit_zoom_vertical", (Drawable) null);
        zoomHorizontalIcon = resolver.getDrawableByName("btn_img_edit_zoom_horizontal", (Drawable) null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Without a bitmap the touch is not consumed; while the release animation runs, touches
        // are consumed but ignored.
        if(bitmap == null)
            return false;

        //애니메이션중일때는 아무것도 안한다.
        if(animation != null)
            return true;

        if(scaleDetector != null)
        {
            // The detector sees every event so that ScaleListener can switch to mode 2
            // mid-gesture; the switch below still runs for the same event.
            scaleDetector.onTouchEvent(event);
        }

        int action = event.getAction();
        float curX = event.getX();
        float curY = event.getY();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                // Mode before this touch, compared below to decide whether the drag reference
                // point restarts.
                int saved = touchMode;
                downX = curX;
                downY = curY;

                //핸들위치에서 내려쳤으면 핸들을 잡은것으로 간주한다.
                startRect = null;
                if(handles != null)
                {
                    int i, handleCount = handles.length;
                    for(i = 0; i != handleCount; ++i)
                    {
                        // A hit on any handle wins over a hit inside the frame, even though the
                        // handles overlap the frame's corners.
                        if(RectUtils.containsPoint(handles[i], (int)curX, (int)curY))
                        {
                            touchMode = 3;
                            break;
                        }
                    }
                }

                //핸들을 잡은것.
                if(touchMode == 3)
                {
                    if(startRect == null)
                        startRect = new Rect(cropRect);
                    else
                        startRect.set(cropRect);
                }
                else if(RectUtils.containsPoint(cropRect, (int)curX, (int)curY))
                {
                    //만일 자른위치를 내려쳤으면 그것을 드래그시킨다.
                    touchMode = 1;
                }
                else
                    touchMode = 4;
                // lastX/lastY restart at the down point only when the mode changes; ACTION_UP
                // leaves the mode at 0, so a gesture that follows a release always resets them.
                if(saved != touchMode)
                {
                    lastX = curX;
                    lastY = curY;
                }
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                touchMode = 0;
                // Release starts the animation that returns the frame to its initial width.
                startAnimation();
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                float dx, dy;
                dx = curX - lastX;
                dy = curY - lastY;
                // Moves of under 2 pixels from the reference point are ignored; in resize mode
                // lastX/lastY are never updated, so the threshold is measured from the down point.
                if(dx * dx + dy * dy < 4)
                    break;
                if(touchMode == 3)
                {
                    //임의의 위치를 핸들로 잡았다면 그보러 확대/축소시킨다.
                    Point center = RectUtils.centerPoint(startRect);
                    // The size ratio is the finger's current distance from the frame's starting
                    // centre over its distance at touch-down, applied to startRect, so resizing
                    // never accumulates; 100 px at down and 150 px now gives a frame 1.5 times the
                    // starting width.
                    double startDist = (downX - center.x) * (downX - center.x) + (downY - center.y) * (downY - center.y);
                    double curDist = (curX - center.x) * (curX - center.x) + (curY - center.y) * (curY - center.y);
                    if(curDist == 0)
                        break;
                    startDist = Math.sqrt(startDist);
                    curDist = Math.sqrt(curDist);
                    double ratio = curDist/startDist;
                    if(cropRect == null)
                        cropRect = new Rect(startRect);
                    else
                        cropRect.set(startRect);
                    zoomCrop(ratio);
                    invalidate();
                }
                else if(touchMode == 4)
                {
                    //사진이동 실행
                    Rect tmpDisplay = shiftDisplayRect(dx, dy);
                    // The frame moves with the image only when the clamp let the image move, so
                    // the two keep their relative position at the clamp limits.
                    if(tmpDisplay != null && (tmpDisplay.left != displayRect.left || tmpDisplay.top != displayRect.top))
                    {
                        displayRect = tmpDisplay;
                        //클리핑부분이동
                        cropRect = moveCropRect(dx, dy);
                    }
                    lastX = curX;
                    lastY = curY;
                    invalidate();
                }
                else if(touchMode == 1)
                {
                    cropRect = moveCropRect(dx, dy);
                    lastX = curX;
                    lastY = curY;
                    invalidate();
                }
                break;
        }

        return true;
    }

    protected void stopAnimation()
    {
        // Only the pending tick is dropped; the animation object stays in place.
        if(animHandler != null)
            animHandler.removeMessages(0);
    }

    protected void completeAnimation()
    {
        // Jumps to the animation's end state: the frame becomes the target rectangle and the image
        // is rescaled to the target scale.
        stopAnimation();
        if(animation != null)
        {
            if(cropRect == null)
                cropRect = new Rect(animation.targetRect);
            else
                cropRect.set(animation.targetRect);
            setScale(animation.targetScale);
            animation = null;
            invalidate();
        }
    }

    protected void startAnimation()
    {
        // Builds an animation that resizes the frame back to initialRect's width around its
        // current centre and rescales the image by the same ratio, so the same part of the picture
        // still fills the frame. It does nothing when the widths already match or either width is
        // zero.
        completeAnimation();

        //애니메이션을 위한 값들을 계산한다.
        if(cropRect == null || initialRect == null || cropRect.width() == 0 || initialRect.width() == 0)
            return;
        if(cropRect.width() == initialRect.width())
            return;

        animation = new ZoomAnimation();

        //목표축소화상계수를 결정한다.
        double targetScale = (double)initialRect.width() / cropRect.width() * scale;
        // The target scale is the current scale times initial width over frame width; a 400-pixel
        // frame, an 800-pixel initial width and scale 0.5 give 1.0.
        if(targetScale < minScale)
            targetScale = minScale;
        animation.targetScale = targetScale;

        int dx, dy;
        // The target keeps the frame's centre by offsetting it by half the size difference, and is
        // then shifted back inside the view.
        dx = initialRect.width() - cropRect.width();
        dy = initialRect.height() - cropRect.height();
        animation.targetRect = new Rect();
        animation.targetRect.left = cropRect.left - dx / 2;
        animation.targetRect.top = cropRect.top - dy / 2;
        animation.targetRect.right = animation.targetRect.left + initialRect.width();
        animation.targetRect.bottom = animation.targetRect.top + initialRect.height();
        //왼쪽령역 보정
        if(animation.targetRect.left < 0)
        {
            animation.targetRect.left = 0;
            animation.targetRect.right = animation.targetRect.left + initialRect.width();
        }
        //오른쪽령역 보정
        if(animation.targetRect.right > getWidth())
        {
            animation.targetRect.right = getWidth();
            animation.targetRect.left = animation.targetRect.right - initialRect.width();
        }
        //위, 아래쪽령역 보정
        if(animation.targetRect.top < 0)
        {
            animation.targetRect.top = 0;
            animation.targetRect.bottom = animation.targetRect.top + initialRect.height();
        }
        if(animation.targetRect.bottom > getHeight())
        {
            animation.targetRect.bottom = getHeight();
            animation.targetRect.top = animation.targetRect.bottom - initialRect.height();
        }

        //최대 10단계로 변화된다.
        animation.scaleStep = (animation.targetScale - scale) / 10;
        // Each tick moves both edges, so the per-side step is a tenth of half the width change;
        // 400 to 800 pixels gives 20 per side. Integer division gives 0 for changes under 20
        // pixels either way, and that is replaced by one pixel in the right direction.
        animation.stepX = (animation.targetRect.width() - cropRect.width()) / 10 / 2;
        animation.stepY = (animation.targetRect.height() - cropRect.height()) / 10 / 2;
        if(animation.stepX == 0)
        {
            if(animation.targetRect.width() < cropRect.width())
                animation.stepX = -1;
            else
                animation.stepX = 1;
        }
        if(animation.stepY == 0)
        {
            if(animation.targetRect.height() < cropRect.height())
                animation.stepY = -1;
            else
                animation.stepY = 1;
        }
        if(animHandler == null)
            animHandler = new ZoomAnimationHandler(this);
        // Message 0 runs the first tick at once; the handler posts the later ticks itself.
        animHandler.sendEmptyMessage(0);
    }


    protected Rect shiftDisplayRect(float dx, float dy)
    {
        // Returns a moved copy of displayRect, or null before layout. The left edge stays between
        // cropWidth - displayWidth and viewWidth - cropWidth, so at least a frame's width of the
        // image stays in view; a 400 frame, 1000 image and 1080 view allow left from -600 to 680.
        // The compound assignment drops the sum's fractional part.
        if(displayRect == null)
            return null;
        Rect tmp = new Rect(displayRect);
        tmp.left += dx;
        tmp.top += dy;
        //너무 왼쪽이나 오른쪽으로 이동하려 할때 제한
        int minLeft = cropRect.width() - displayRect.width();
        int maxLeft = getWidth() - cropRect.width();
        if(tmp.left < minLeft)
            tmp.left = minLeft;
        else if(tmp.left > maxLeft)
            tmp.left = maxLeft;
        //너무 위나 아래로 이동하려 할때 제한
        int minTop = cropRect.height() - displayRect.height();
        int maxTop = getHeight() - cropRect.height();
        if(tmp.top < minTop)
            tmp.top = minTop;
        else if(tmp.top > maxTop)
            tmp.top = maxTop;
        tmp.right = tmp.left + displayRect.width();
        tmp.bottom = tmp.top + displayRect.height();
        return tmp;
    }

    protected Rect moveCropRect(float dx, float dy)
    {
        // Returns a moved copy of the frame, the same size, kept inside both the view and
        // displayRect. Right and bottom are checked after left and top, so a frame larger than
        // that area ends flush with the right or bottom limit.
        Rect tmp = new Rect(cropRect);
        tmp.left += dx;
        tmp.top += dy;
        tmp.right = tmp.left + cropRect.width();
        tmp.bottom = tmp.top + cropRect.height();
        //이 크로프를 제한하기 위한 표준령역계산
        int minLeft = Math.max(0, displayRect.left);
        int maxRight = Math.min(getWidth(), displayRect.right);
        int minTop = Math.max(0, displayRect.top);
        int maxBottom = Math.min(getHeight(), displayRect.bottom);
        //너무 왼쪽이나 오른쪽으로 이동하려 할때 제한
        if(tmp.left < minLeft)
        {
            tmp.left = minLeft;
            tmp.right = tmp.left + cropRect.width();
        }
        if(tmp.right > maxRight)
        {
            tmp.right = maxRight;
            tmp.left = tmp.right - cropRect.width();
        }
        //너무 위나 아래로 이동하려 할때 제한
        if(tmp.top < minTop)
        {
            tmp.top = minTop;
            tmp.bottom = tmp.top + cropRect.height();
        }
        if(tmp.bottom > maxBottom)
        {
            tmp.bottom = maxBottom;
            tmp.top = tmp.bottom - cropRect.height();
        }
        return tmp;
    }

    public void setImage(Bitmap bmp, boolean landscape)
    {
        // The previous bitmap is recycled, and any failure doing so is ignored.
        Context context = getContext();
        if(bitmap != null)
        {
            try
            {
                bitmap.recycle();
            }
            catch (Exception e)
            {
            }
            bitmap = null;
        }
    
        int maxWidth = 0, maxHeight = 0;
        DisplayInfo info = DisplayInfo.getInstance(context);
        if(info != null)
        {
            Rect bounds = info.getScreenRect();
            if(bounds != null)
            {
                // Long and short screen sides; landscape output is as wide as the long side,
                // portrait output as wide as the short side, and KeyboardLayoutMetrics gives the
                // height.
                maxWidth = Math.max(bounds.width(), bounds.height());
                maxHeight = Math.min(bounds.width(), bounds.height());
            }
        }
        // Falls back to the default display when DisplayInfo gave no size.
        if(maxWidth == maxHeight && maxWidth == 0)
        {
            Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int w = display.getWidth();
            int h = display.getHeight();
            maxWidth = Math.max(w, h);
            maxHeight = Math.min(w, h);
        }
        
        if(landscape)
        {
            imageWidth = maxWidth;
            imageHeight = KeyboardLayoutMetrics.getTotalHeight(4, maxWidth, maxHeight);
        }
        else
        {
            imageWidth = maxHeight;
            imageHeight = KeyboardLayoutMetrics.getTotalHeight(4, maxHeight, maxWidth);
        }

        bitmap = bmp;
        savePath = SettingsStore.getSkinImagePath(context, landscape);
        // Nulling the frame makes the next draw rebuild the layout for the new bitmap and output
        // size.
        cropRect = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Layout is built here because the view's size is only known once it has been laid out.
        initLayout();
        if(displayRect == null)
            return;
        if(bitmap == null)
            return;
        if(cropRect == null)
            return;
        if(handles == null)
        {
            int i;
            handles = new Rect[4];
            for(i = 0; i != 4; ++i)
            {
                handles[i] = new Rect();
            }
        }
        if(sourceRect == null)
            sourceRect = new Rect();
        // Each handle's hit area reaches 20 dp outside its corner and a quarter of the frame
        // inside. The drawn mark reaches only a quarter of that offset outside, and its inner part
        // is painted over later, so the touch target is larger than the visible L-shaped corner.
        int offset = (int)DimenUtils.dpToPx(20);
        int handleLength = cropRect.width() / 4;
        int handleHeight = cropRect.height() / 4;
        int handleWidth = offset / 4;
        handles[0].left = cropRect.left - offset;
        handles[0].top = cropRect.top - offset;
        handles[0].right = cropRect.left + handleLength;
        handles[0].bottom = cropRect.top + handleHeight;
        handles[1].right = cropRect.right + offset;
        handles[1].left = cropRect.right - handleLength;
        handles[1].top = handles[0].top;
        handles[1].bottom = handles[0].bottom;
        handles[2].left = handles[0].left;
        handles[2].right = handles[0].right;
        handles[2].bottom = cropRect.bottom + offset;
        handles[2].top = cropRect.bottom - handleLength;
        handles[3].left = handles[1].left;
        handles[3].right = handles[1].right;
        handles[3].bottom = cropRect.bottom + offset;
        handles[3].top = cropRect.bottom - handleLength;
        sourceRect.left = sourceRect.top = 0;
        sourceRect.right = bitmap.getWidth();
        sourceRect.bottom = bitmap.getHeight();
        Paint paint = DrawUtils.obtainPaint((Typeface) null);
        canvas.drawBitmap(bitmap, sourceRect, displayRect, paint);
        // The whole view is dimmed first; the frame's interior is redrawn undimmed after the
        // handles.
        canvas.drawColor(0xAF000000);
        // Handles turn yellow while being dragged.
        if(touchMode == 3)
            paint.setColor(0xFFFFFF00);
        else
            paint.setColor(0xFFA0A0FF);
        int i, handleCount = handles.length;
        int left, top, right, bottom;
        for(i = 0; i != handleCount; ++i)
        {
            left = handles[i].left;
            top = handles[i].top;
            right = handles[i].right;
            bottom = handles[i].bottom;
            if(i == 0 || i == 2)
                left = cropRect.left - handleWidth;
            else
                right = cropRect.right + handleWidth;
            if(i == 0 || i == 1)
                top = cropRect.top - handleWidth;
            else
                bottom = cropRect.bottom + handleWidth;
            canvas.drawRect(left, top, right, bottom, paint);
        }
        // The clip is confined to save/restore so that the zoom buttons can draw anywhere.
        canvas.save();
        canvas.clipRect(cropRect);
        canvas.drawColor(0xFFFFFFFF);
        canvas.drawBitmap(bitmap, sourceRect, displayRect, paint);
        if(touchMode == 1)
            canvas.drawColor(0xAFFFFFFF);
        canvas.restore();
        if(touchMode == 2)
            drawZoomButtons(canvas, paint);
        // The paint came from DrawUtils and is handed back to it.
        DrawUtils.recyclePaint(paint);
    }

    protected void drawZoomButtons(Canvas canvas, Paint paint)
    {
        // Draws four icons, each a tenth of the view's shorter side, centred on the midpoints of
        // the view's edges and flush with them: vertical icons at the top and bottom, horizontal
        // icons at the left and right. A 1080×1920 view gives 108-pixel icons, the top one
        // spanning x 486 to 594 from y 0.
        if(zoomHorizontalIcon == null || zoomVerticalIcon == null)
            return;
        int width = getWidth();
        int height = getHeight();
        int size = Math.min(width, height)*10/100;
        int half = size/ 2;
        Rect region = new Rect(0, 0, width, height);
        if(region.left < half)
            region.left = half;
        if(region.right > width - half)
            region.right = width - half;
        if(region.top < half)
            region.top = half;
        if(region.bottom > height - half)
            region.bottom = height - half;
        Rect[] zooms = new Rect[4];
        zooms[0] = new Rect((region.left + region.right - size) / 2, region.top - half, 0, 0);
        zooms[1] = new Rect(zooms[0]);
        zooms[1].top = region.bottom - half;
        zooms[2] = new Rect(region.left - half, (region.top + region.bottom - size) / 2, 0, 0);
        zooms[3] = new Rect(zooms[2]);
        zooms[3].left = region.right - half;
        int i, len = zooms.length;
        for(i = 0; i != len; ++i)
        {
            zooms[i].right = zooms[i].left + size;
            zooms[i].bottom = zooms[i].top + size;
            DrawUtils.drawDrawable(canvas, i < 2 ? zoomVerticalIcon : zoomHorizontalIcon, zooms[i]);
        }
    }

    public boolean saveImage()
    {
        // Returns false when there is no bitmap, the output canvas cannot be allocated, or writing
        // fails. The frame's region of the bitmap is stretched to imageWidth × imageHeight, and
        // any old file at savePath is deleted and recreated. The result is written as PNG, a
        // lossless format for which the quality argument has no effect.
        if(bitmap == null)
            return false;

        //애니메이션처리가 진행중이면 완료시켜야 한다.
        if(animation != null)
            completeAnimation();

        Rect cropRectOnImage = mapToBitmapRect(cropRect);
        BitmapCanvas bcanvas;
        try
        {
            bcanvas = new BitmapCanvas(imageWidth, imageHeight);
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        bcanvas.getCanvas().drawBitmap(bitmap, cropRectOnImage, new Rect(0, 0, imageWidth, imageHeight), bcanvas.getPaint());
        FileOutputStream out;
        try
        {
            //기존 파일이 있으면 제거한다.
            FileUtils.deleteFile(getContext(), savePath);
            File f = new File(savePath);
            FileUtils.existsOrCreateFile(getContext(), savePath, true);
            out = new FileOutputStream(f);
            Bitmap fbmp = bcanvas.getBitmap();
            fbmp.compress(Bitmap.CompressFormat.PNG, 40, out);
            out.close();
            bcanvas.release();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public void initLayout()
    {
        // Runs only while a bitmap is set and cropRect is null. The frame is 80% of the view's
        // width with the output's aspect ratio, reduced to 80% of the view's height if taller, and
        // centred; a 1080-wide view and 1080×720 output give an 864×576 frame. The bitmap is then
        // fitted inside the view for the starting scale, which setScale raises if needed to cover
        // the frame.
        int width = getWidth();
        int height = getHeight();
        if(bitmap == null)
            return;
        if(cropRect != null)
            return;
        int cropWidth = width * 80 / 100;
        int cropHeight = cropWidth * imageHeight / imageWidth;
        int maxHeight = height * 80 / 100;
        if(cropHeight > maxHeight)
        {
            cropHeight = maxHeight;
            cropWidth = imageWidth * maxHeight / imageHeight;
        }
        int cx = width / 2, cy = height / 2;
        cropRect = new Rect();
        cropRect.left = cx - cropWidth / 2;
        cropRect.top = cy - cropHeight / 2;
        cropRect.right = cropRect.left + cropWidth;
        cropRect.bottom = cropRect.top + cropHeight;
        initialRect = new Rect(cropRect);
        scale = 1;

        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        //높이나 너비가 이미지의 그것을 초과했다면 축소한다.
        if(bmpWidth > width)
        {
            bmpWidth = width;
            bmpHeight = bitmap.getHeight() * width / bitmap.getWidth();
        }
        if(bmpHeight > height)
        {
            bmpHeight = height;
            bmpWidth = bitmap.getWidth() * height / bitmap.getHeight();
        }
        scale = (double)bmpWidth / bitmap.getWidth();
        setScale(scale);
        // The smaller of the two initialRect-to-bitmap ratios, which is the scale at which the
        // whole bitmap fits within the initial frame.
        minScale = Math.min((double)initialRect.width() / bitmap.getWidth(), (double)initialRect.height() / bitmap.getHeight());
    }

    protected Rect mapToBitmapRect(Rect r)
    {
        // Converts a view rectangle to bitmap pixels. The origin is taken relative to displayRect
        // and divided by scale, and the size is divided separately so that truncating the origin
        // does not change it; x 100, 400 wide, with displayRect.left -200 and scale 0.5 maps to x
        // 600, 800 wide.
        Rect result = new Rect(r);
        int w = result.width();
        int h = result.height();
        int tw = (int)(w / scale);
        int th = (int)(h / scale);
        result.left -= displayRect.left;
        result.top -= displayRect.top;
        result.left = (int)(result.left / scale);
        result.top = (int)(result.top / scale);
        result.right = result.left + tw;
        result.bottom = result.top + th;
        return result;
    }

    protected void zoomCrop(double ratio)
    {
        // Resizes the frame about its centre by ratio. Adding 0.99 before truncating rounds up any
        // fraction above 0.01, the width is at least 10, and the height follows initialRect's
        // aspect ratio. No bounds are applied here.
        int cx = (cropRect.left + cropRect.right) / 2;
        int cy = (cropRect.top + cropRect.bottom) / 2;
        int nw = (int)(cropRect.width() * ratio + 0.99);
        if(nw < 10)
            nw = 10;
        int nh = nw * initialRect.height() / initialRect.width();
        Rect r = new Rect();
        r.left = cx - nw / 2;
        r.right = r.left + nw;
        r.top = cy - nh / 2;
        r.bottom = r.top + nh;
        cropRect = r;
    }

    protected void setScale(double newScale)
    {
        // Sets scale and resizes displayRect about its centre, first raising scale so the drawn
        // bitmap is at least as wide and tall as the frame. A 2000×1000 bitmap at 0.3 with an
        // 800×600 frame goes to 0.4 for width, then 0.6 for height, giving 1200×600. cropRect must
        // already be set.
        if(bitmap == null)
            return;
        scale = newScale;
        int width = getWidth();
        int height = getHeight();
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        int rWidth = (int)(bmpWidth * scale);
        int rHeight = (int)(bmpHeight * scale);
        int cropWidth = cropRect.width();
        int cropHeight = cropRect.height();
        //클리핑크기보다 작아지지 않게 한다.
        if(rWidth < cropWidth)
        {
            scale = (double)cropWidth / bmpWidth;
            rWidth = cropWidth;
            rHeight = (int)(bmpHeight * scale);
        }
        if(rHeight < cropHeight)
        {
            scale = (double)cropHeight / bmpHeight;
            rHeight = cropHeight;
            rWidth = (int)(bmpWidth * scale);
        }
        if(displayRect == null)
        {
            // With no previous rectangle the image is centred in the view.
            displayRect = new Rect();
            displayRect.left = width / 2 - rWidth / 2;
            displayRect.top = height / 2 - rHeight / 2;
        }
        else
        {
            int dx = displayRect.width() - rWidth;
            int dy = displayRect.height() - rHeight;
            displayRect.left += dx / 2;
            displayRect.top += dy / 2;
        }
        displayRect.right = displayRect.left + rWidth;
        displayRect.bottom = displayRect.top + rHeight;
        // Shifts the resized image so that it still covers the frame.
        clampDisplayRect();
    }

    protected void clampDisplayRect()
    {
        //사진모서리가 잘리지 않게 표준령역에 들수 있도록 변경
        int dw = displayRect.width();
        int dh = displayRect.height();
        if(displayRect.right < cropRect.right)
        {
            displayRect.right = cropRect.right;
            displayRect.left = displayRect.right - dw;
        }
        if(displayRect.bottom < cropRect.bottom)
        {
            displayRect.bottom = cropRect.bottom;
            displayRect.top = displayRect.bottom - dh;
        }
        if(displayRect.left > cropRect.left)
        {
            displayRect.left = cropRect.left;
            displayRect.right = displayRect.left + dw;
        }
        if(displayRect.top > cropRect.top)
        {
            displayRect.top = cropRect.top;
            displayRect.bottom = displayRect.top + dh;
        }
    }

    class ZoomAnimation
    {
        /**
         * End state and per-tick increments of one release animation; each tick adds scaleStep to
         * scale and stepX/stepY to each side of the frame.
         */
        public double targetScale;
        public double scaleStep;
        public Rect targetRect;
        public int stepX, stepY;

        public ZoomAnimation()
        {
        }
    }

    static class ZoomAnimationHandler extends Handler
    {
        /**
         * The view is held directly, and ticks run on the looper of the thread that created the
         * handler, which is startAnimation's caller.
         */
        TSImageEditView view;

        public ZoomAnimationHandler(TSImageEditView view)
        {
            this.view = view;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Clears pending duplicates so that only one chain of ticks runs.
            removeMessages(0);
            if(view == null || view.animation == null || view.animation.targetRect == null || view.cropRect == null)
                return;
            if(view.cropRect.width() == view.animation.targetRect.width())
            {
                view.animation = null;
                return;
            }
            // The frame grows or shrinks by the steps on every side while scale moves by
            // scaleStep. When either passes its target, both snap to the target, and the frame
            // keeps its current left and top.
            Rect r = new Rect(view.cropRect);
            r.left -= view.animation.stepX;
            r.top -= view.animation.stepY;
            r.right += view.animation.stepX;
            r.bottom += view.animation.stepY;
            double newScale = view.scale + view.animation.scaleStep;
            int overDecision = 0; // 변화를 완료해야 하는가를 결정하기 위한 부호
            if(view.animation.stepX > 0) // 확대라면
            {
                if(r.width() > view.animation.targetRect.width())
                    overDecision = 1;
            }
            else // 축소라면
            {
                if(r.width() < view.animation.targetRect.width())
                    overDecision = 1;
            }
            if(view.animation.scaleStep > 0)
            {
                if(newScale > view.animation.targetScale)
                    overDecision = 1;
            }
            else if(view.animation.scaleStep < 0)
            {
                if(newScale < view.animation.targetScale)
                    overDecision = 1;
            }
            if(overDecision != 0)
            {
                newScale = view.animation.targetScale;
                r.right = r.left + view.animation.targetRect.width();
                r.bottom = r.top + view.animation.targetRect.height();
            }
            view.cropRect = r;
            view.setScale(newScale);
            view.invalidate();
            if(overDecision == 0)
            {
                // Ticks 50 ms apart; clearing animation at the end lets touches through again.
                sendEmptyMessageDelayed(0, 50); //변화속도를 결정하는 값
            }
            else
                view.animation = null;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // A pinch takes over from no mode, image dragging or frame dragging, but not from
            // handle resizing. It multiplies scale by the gesture's factor, and setScale keeps the
            // image covering the frame; minScale is not applied here.
            if(touchMode == 0 || touchMode == 4 || touchMode == 1)
                touchMode = 2;
            if(touchMode == 2)
            {
                setScale(scale * detector.getScaleFactor());
                invalidate();
            }
            return true;
        }
    }
}
