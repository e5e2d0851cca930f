/*
 * Draws a singleton input-method toolbar that shows a horizontal strip of word candidates between
 * a square expand button on the left and a square close button on the right. setCandidates copies
 * the list into a shared list and runs a measuring pass of drawCandidates with a null canvas,
 * which fills the static widths table. Later drawing passes record each candidate's offset and how
 * many candidates fit, and indexAt uses these for touch hit-testing. Candidates that do not fit go
 * into a scrollable popup grid (CandidatePopup holding CandidateGridView), which lays out its
 * cells from the same static widths. Touches on the strip or the grid update selectedIndex and
 * commit through handleSelection.
 */
package com.ralnelia.gkbd.view.toolbar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.dic.CandidateList;
import com.ralnelia.gkbd.skin.Fill;
import com.ralnelia.gkbd.skin.Skin;
import com.ralnelia.gkbd.skin.Theme;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.cache.PooledRect;
import com.ralnelia.gkbd.util.cache.RectPool;
import com.ralnelia.gkbd.view.KeyboardLayoutMetrics;
import com.ralnelia.input.koreanlite.TSGlobalIME;

import java.util.Arrays;

public class CandidateToolbar extends BaseToolbar {

    /**
     * reset installs this shared empty list, so a cleared toolbar draws no candidates instead of
     * holding a null list.
     */
    private static final CandidateList EMPTY_LIST = new CandidateList();
    /**
     * getInstance builds this once and afterwards only rebinds it to a new view.
     */
    private static CandidateToolbar instance;

    /**
     * Pixel width of each candidate including 20px of padding, filled by the measuring pass;
     * static so CandidateGridView can read it; 256 entries match the 255 cap in getCandidateCount.
     */
    private static int[] widths = new int[256];
    /**
     * Left x of each candidate in the strip, written only during a drawing pass and read by
     * indexAt.
     */
    private static int[] offsets = new int[256];

    /**
     * Both insets equal the toolbar height (see updateBounds); visibleCount is the number of
     * leading candidates that fully fit, set while drawing.
     */
    private int leftInset, rightInset, visibleCount;
    private CandidateList candidates;
    private Fill background, highlight;
    private Drawable divider;
    private boolean initialized;
    /**
     * Candidate index, or -2 for the expand button, -3 for the close button, -1 for nothing.
     */
    private int selectedIndex;
    CandidatePopup popup;
    /**
     * Static, so every toolbar instance copies into the same list.
     */
    private static CandidateList cachedList;

    private boolean isPopupShowing() {
        if (popup == null) {
            return false;
        } else {
            return popup.isShowing();
        }
    }

    private void togglePopup() {
        if (isPopupShowing()) {
            hidePopup();
        } else {
            showPopup();
        }
    }

    private void hidePopup() {
        if (popup == null) {
            return;
        } else {
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }
    }

    /**
     * The popup is created on first use and reused; show() both lays out the grid and places the
     * window.
     */
    private void showPopup() {
        if (popup == null) {
            popup = new CandidatePopup(this);
        }

        popup.show();
    }

    /**
     * The first call constructs the toolbar, and later calls rebind the same object to the given
     * view.
     */
    public static CandidateToolbar getInstance(View view) {
        if (instance == null) {
            instance = new CandidateToolbar(view);
        } else {
            instance.setView(view);
            // The new view starts hidden, so it must not keep the old view's candidates.
            instance.reset(false);
        }
        return instance;
    }

    @Override
    public void updateBounds(int left, int top, int right, int bottom) {
        super.updateBounds(left, top, right, bottom);

        // The buttons are squares as wide as the toolbar is tall; with top 0 and bottom 48, each
        // end reserves 48px.
        leftInset = rightInset = bottom - top;
    }

    private CandidateToolbar(View v) {
        super(v);

        // The list is static, so a second construction clears the existing list rather than
        // replacing it.
        if (cachedList == null) {
            cachedList = new CandidateList();
        } else {
            cachedList.clear();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // A hidden toolbar must not leave its overflow grid floating on screen.
        if (this.visibility != View.VISIBLE) {
            hidePopup();
        }
    }

    @Override
    protected void onKeyboardChanged(Skin skin) {
        // If the skin has no toolbar theme, the previous background, highlight and divider stay in
        // place; exceptions are printed and otherwise ignored.
        try {
            Theme theme = skin.getToolbar();
            if (theme != null) {
                background = theme.dicToolbar.background;
                highlight = theme.dicToolbar.selectBackground;
                divider = theme.dicToolbar.divider;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The count is capped at 255 so indexes stay inside the 256-entry tables; a null list throws,
     * which is caught and reported as 0.
     */
    private int getCandidateCount() {
        try {
            int c = candidates.getCount();
            if (c < 256) {
                return c;
            }
            return 255;
        } catch (Exception ex) {
        }

        return 0;
    }

    /**
     * Adds extra width when more than half the characters fall in the U+0600–U+06FF block, padding
     * by 1.3 times the first character's width.
     */
    private static float measureWidth(Paint paint, CharSequence text) {
        final int count = text.length();
        float w = paint.measureText(text, 0, count);

        int c = 0;
        for (int i = 0; i < count; ++i) {
            // Keeps only the high byte, so any character from U+0600 to U+06FF compares equal to
            // 0x0600.
            char ch = (char)(text.charAt(i) & 0xFF00);
            if (ch == 0x0600) {
                ++c;
            }
        }
        // For example, with 5 characters of which 3 are in the block, 3 > 5/2 = 2, so the extra
        // width is added; with 2 such characters of 4 it is not.
        if (c > 0 && c > (count / 2)) {
            w += paint.measureText(text, 0, 1) * 1.3f;
        }
        return w;
    }

    private static float textSize = 0;

    /**
     * A null canvas makes this a measuring pass that refills widths; a real canvas draws the strip
     * and records offsets and visibleCount.
     */
    protected void drawCandidates(Canvas canvas) {
        if (canvas == null) {
            // Zeroed widths force the loop below to remeasure every candidate on this pass.
            Arrays.fill(widths, 0);
            Arrays.fill(offsets, 0);
        }
        // The usable width stops at the close button, and candidates are clipped to it.
        int width = getWidth2() - rightInset;
        Paint paint = DrawUtils.obtainPaint((Typeface) null);

        if ((canvas != null) && (background != null)) {
            background.drawInRect(canvas, paint, 0, 0, width + rightInset, getHeight2());
        }

        if (candidates == null) {
            DrawUtils.recyclePaint(paint);
            return;
        }

        if (!initialized) {
            initialized = true;
        }

        int count = getCandidateCount();
        int height = getHeight2();
        Rect margin = this.margins;

        // textSize is static and computed once from the layout metrics (70% of the top row
        // height); the grid view reuses it.
        if (textSize == 0) {
            KeyboardLayoutMetrics metrics = TSGlobalIME.getInstance().getLayoutMetrics();
            textSize = DrawUtils.fitTextHeight(paint, metrics.topSize.x, metrics.topSize.y * 0.7f);
        }
        paint.setTextSize(textSize);
        // Centres the text vertically; for example, height 100, size 40 and ascent -37 give a
        // baseline of 30 + 37 = 67.
        int textY = (int) ((height - paint.getTextSize()) / 2 - paint.ascent());
        Skin skin = TSGlobalIME.getInstance().loadCurrentSkin();
        // Without a skin there are no colours, so nothing further is drawn.
        if (skin == null) {
            return;
        }

        int candidateColor = 0, commonColor = 0, defaultColor = 0, boldColor = 0, selectedColor = 0;
        try {
            Theme theme = skin.getToolbar();
            defaultColor = theme.dicToolbar.normalColor;
            boldColor = theme.dicToolbar.recommendColor;
            commonColor = theme.dicToolbar.otherColor;
            selectedColor = theme.dicToolbar.selectColor;
        } catch (Exception ex) {
        }

        // Candidates start right after the expand button.
        int x = leftInset, i = 0;
        // 4% of the height, used as the inset for the selection highlight and the divider.
        float dividerTextY = height * 0.04f;

        if (canvas != null) {
            canvas.save();
            canvas.clipRect(0, 0, width, bounds.height());
        }

        if (divider != null) {
            // Dividers are drawn faint at alpha 60 in the strip and set back to 255 afterwards.
            divider.setAlpha(60);
        }

        for (; i < count; ++i) {
            CharSequence text = candidates.getCandidate(i);
            int length = text.length();
            int w = widths[i];

            // In the measuring pass every width is 0, so each candidate is measured; in a drawing
            // pass the widths already exist, so the start x is recorded instead.
            if (widths[i] == 0) {
                w = (int) measureWidth(paint, text) + 20;
                widths[i] = w;
            } else {
                offsets[i] = x;
                widths[i] = w;
            }
            if (canvas == null) {
            } else if (x >= 0 && (x < width || i == 0)) {
                int endX = x + w;
                // For example, with width 400 and three candidates of 150 starting at x=48: 48–198
                // and 198–348 fit (visibleCount 2), 348–498 is drawn as "...", and the rest start
                // past 400 and are skipped.
                if (endX < width) {
                    visibleCount = i + 1;
                } else if (i != 0) {
                    text = "...";
                    length = 3;
                }

                // Colour priority is selected, then bold (which also fakes bold text), then the
                // first candidate, then all others.
                if (i == selectedIndex) {
                    candidateColor = selectedColor;
                } else if (i == boldIndex) {
                    paint.setFakeBoldText(true);
                    candidateColor = boldColor;
                } else if (i == 0) {
                    candidateColor = defaultColor;
                } else {
                    candidateColor = commonColor;
                }

                if (i == selectedIndex) {
                    // The highlight starts slightly right of the candidate's left edge and runs to
                    // its end.
                    selectionRect.left = (int) (x + dividerTextY);
                    selectionRect.top = margin.top;
                    selectionRect.right = endX;
                    selectionRect.bottom = height;
                    if (highlight != null) {
                        highlight.draw(canvas, paint, selectionRect);
                    }
                }

                paint.setColor(candidateColor);
                // The text sits 10px in, which is half of the 20px padding added to each width.
                canvas.drawText(text, 0, length, x + 10, textY, paint);
                if (divider != null && i < (count - 1)) {
                    if (widths[i + 1] == 0) {
                        float dw = measureWidth(paint, text);
                        widths[i + 1] = (int) dw + 20;
                    }
                    // A divider follows a candidate only when that candidate fits completely.
                    if (endX < width) {
                        final float dx = endX + 0.5f;
                        canvas.translate(dx, 0);
                        DrawUtils.drawDrawableAt(canvas, divider, 0, (int) (margin.top + dividerTextY * 2.0f),
                                                 (int) dividerTextY, (int) (height - margin.bottom - dividerTextY * 2.0f));
                        canvas.translate(-dx, 0);
                    }
                }

                // Clears the fake bold so the next candidate starts regular.
                paint.setFakeBoldText(false);
            }
            x += w;
        }
        if (divider != null) {
            divider.setAlpha(255);
        }

        if (canvas != null) {
            canvas.restore();
        }

        // The buttons are drawn only when the skin has a divider; each button shows as selected
        // when selectedIndex equals its id.
        if (canvas != null && divider != null) {
            drawArrow(canvas, paint, skin, -2, 0, 0, leftInset, getHeight2(), selectedIndex == -2);
            drawArrow(canvas, paint, skin, -3, getWidth2() - rightInset, 0, getWidth2(), getHeight2(), selectedIndex == -3);
        }

        DrawUtils.recyclePaint(paint);
    }

    private float sqrt3 = 0;

    /**
     * Draws a round button: a highlight disc, then a triangle for id -2 or a cross for id -3, in
     * the select or recommend colour.
     */
    private void drawArrow(Canvas canvas, Paint paint, Skin skin, int id, int left, int top, int right, int bottom, boolean selected) {
        if (canvas == null) {
            return;
        }
        paint.setFakeBoldText(false);
        int color = 0;
        try {
            Theme theme = skin.getToolbar();
            if (selected) {
                color = theme.dicToolbar.selectColor;
            } else {
                color = theme.dicToolbar.recommendColor;
            }
        } catch (Exception ex) {
        }
        // For a 48×48 area the radius is 0.4 × 48 = 19.2.
        final float radius = Math.min(right - left, bottom - top) * 0.4f;

        Path circle = new Path();
        final float centerX = (left + right) / 2.0f, centerY = (top + bottom) / 2.0f;
        float size;
        circle.addCircle(centerX, centerY, radius, Path.Direction.CW);
        circle.close();

        canvas.save();
        // The disc is filled at 90% of the radius inside a circular clip.
        canvas.clipPath(circle);

        if (highlight != null) {
            paint.setColor(highlight.color);
            canvas.drawCircle(centerX, centerY, radius * 0.9f, paint);
        }

        canvas.restore();
        paint.setColor(color);

        canvas.save();
        canvas.translate(centerX, centerY);

        // The glyph spans 60% of the radius, and the triangle shrinks a further 80%.
        size = radius * 0.6f;
        if (id == -2) {
            size *= 0.8f;
            // The triangle is built pointing up, so it points up while the popup is open and is
            // rotated to point down while it is closed.
            if (!isPopupShowing()) {
                canvas.rotate(180.0f);
            }

            if (sqrt3 == 0) {
                sqrt3 = (float) Math.sqrt(3);
            }
            // These are the vertices of an equilateral triangle centred on the origin: with size
            // 10, they are (0,-10), (-8.66,5) and (8.66,5).
            final float[] pointVectors = new float[8];
            int index = 0;
            pointVectors[index++] = 0.0f;
            pointVectors[index++] = -size;
            pointVectors[index++] = -sqrt3 * size / 2.0f;
            pointVectors[index++] = size / 2.0f;
            pointVectors[index++] = sqrt3 * size / 2.0f;
            pointVectors[index++] = size / 2.0f;
            pointVectors[index++] = pointVectors[0];
            pointVectors[index++] = pointVectors[1];

            Path path = new Path();
            path.moveTo(pointVectors[0], pointVectors[1]);
            path.lineTo(pointVectors[2], pointVectors[3]);
            path.lineTo(pointVectors[4], pointVectors[5]);
            path.close();

            canvas.drawPath(path, paint);
        } else if (id == -3) {
            // Turning the plus sign 45 degrees draws it as an X, with a 4px stroke that is
            // restored afterwards.
            canvas.rotate(45.0f);
            float strokeWidth = paint.getStrokeWidth();
            paint.setStrokeWidth(4.0f);
            canvas.drawLine(0, -size, 0, size, paint);
            canvas.drawLine(-size, 0, size, 0, paint);
            paint.setStrokeWidth(strokeWidth);
        }

        canvas.restore();
    }

    @Override
    protected void onDraw2(Canvas canvas) {
        // Fills the whole bounds, including both button areas, before the candidates are drawn.
        if (canvas != null) {
            int width = getWidth2();
            int height = getHeight2();
            Paint p = DrawUtils.obtainPaint((Typeface) null);
            PooledRect r = RectPool.getInstance().obtain(0, 0, width, height);
            // background is set by onKeyboardChanged, and stays null if the skin has no toolbar theme.
            if (background != null) {
                background.draw(canvas, p, r.rect);
            }
            RectPool.getInstance().recycle(r);
            DrawUtils.recyclePaint(p);
        }

        // This is also reached with a null canvas, which turns it into a measuring pass.
        drawCandidates(canvas);
    }

    public CandidateList getCandidates() {
        return candidates;
    }

    private int boldIndex = -1;
    private Rect selectionRect = new Rect(), margins = new Rect(0, 0, 0, 0);

    /**
     * Hides the popup, replaces the candidates, measures them and redraws. boldIndex marks the
     * candidate drawn in bold.
     */
    public void setCandidates(CandidateList candidates, int boldIndex) {
        hidePopup();

        int newCount = (candidates != null) ? candidates.getCount() : 0;
        int oldCount = (this.candidates != null) ? this.candidates.getCount() : 0;

        // If the old and new lists are both empty, nothing changes and no redraw happens.
        if (newCount < 1 && oldCount < 1) {
            return;
        }

        reset(false);

        if (newCount > 0) {
            // Copy into the shared list instead of keeping the caller's list
            this.cachedList.copyFrom(candidates);
            this.candidates = this.cachedList;

            this.boldIndex = boldIndex;
            // An out-of-range bold index is clamped to the last candidate (5 with 3 candidates
            // becomes 2); negative values are kept as they are.
            if (this.boldIndex >= newCount) {
                this.boldIndex = newCount - 1;
            }
            // The widths must be measured before the next draw or popup layout reads them.
            drawCandidates(null);
        }

        // Also redraws when the new list is empty, so old candidates disappear from the strip.
        invalidateView();
    }

    /**
     * Clears the candidates and both indexes; flushVisuals also requests a redraw.
     */
    private void reset(boolean flushVisuals) {
        candidates = EMPTY_LIST;
        selectedIndex = -1;
        boldIndex = -1;

        if (flushVisuals) {
            invalidateView();
        }
    }

    // -2: expand button on the left, -3: close button on the right, -1: nothing
    private int indexAt(float x, float y) {
        // Touches on or left of the inset belong to the expand button.
        if (x <= leftInset) {
            return -2;
        }
        if (x >= bounds.width() - rightInset) {
            return -3;
        }

        int ix = (int) x;
        for (int i = 0; i < visibleCount; ++i) {
            if (ix >= offsets[i] && ix <= (offsets[i] + widths[i])) {
                return i;
            }
        }

        int count = getCandidateCount();
        // A touch past the fitting candidates, such as on the "..." cell, returns visibleCount,
        // which handleSelection turns into the expand action.
        if (visibleCount < count) {
            return visibleCount;
        }
        return -1;
    }

    @Override
    protected boolean onPress(float x, float y) {
        // Returning false for -1 leaves the touch unconsumed.
        selectedIndex = indexAt(x, y);
        if (selectedIndex == -1) {
            return false;
        } else {
            invalidateView();
            return true;
        }
    }

    @Override
    protected void onMove(float x, float y) {
        // Dragging above the toolbar's top edge commits the current selection at once.
        if (y <= 0) {
            handleSelection(true);
        } else {
            selectedIndex = indexAt(x, y);
            invalidateView();
        }
    }

    @Override
    protected void onRelease(float x, float y) {
        if (handleSelection(true)) {
        }
        invalidateView();
    }

    private boolean commitSelected() {
        return handleSelection(false);
    }

    /**
     * Acts on selectedIndex: commits a candidate, toggles the popup, or clears the candidates.
     * pressed is true for strip touches; any exception yields false.
     */
    private boolean handleSelection(boolean pressed) {
        try {
            if (pressed) {
                // On the strip, index visibleCount is the "..." cell and opens the popup; from the
                // grid (pressed false) that same index is a real candidate and gets committed.
                if (selectedIndex == visibleCount) {
                    selectedIndex = -2;
                }
            }
            if (selectedIndex >= 0) {
                // Passes the candidate's index and text to the IME, then clears the selection.
                TSGlobalIME.getInstance().handleCharInput(selectedIndex, candidates.getCandidate(selectedIndex), true);
                selectedIndex = -1;
                return true;
            } else if (selectedIndex == -2) {
                togglePopup();
                selectedIndex = -1;
                invalidateView();
                return true;
            } else if (selectedIndex == -3) {
                // Close clears the candidates through the IME and leaves selectedIndex as it is.
                TSGlobalIME.getInstance().clearCandidates();
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * The popup's content: the candidates the strip could not fit, flowed into rows each as tall
     * as the toolbar.
     */
    private static class CandidateGridView extends View {
        private int candidateCount, gridWidth, firstVisible;
        private int contentHeight;
        private CandidateToolbar owner;

        /**
         * Static and shared; one Rect per table slot, created once.
         */
        private static Rect [] cellRects = new Rect[256];

        public CandidateGridView(CandidateToolbar owner) {
            super(owner.getContext());
            this.owner = owner;
            for (int i = 0; i < cellRects.length; ++i) {
                if (cellRects[i] == null) {
                    cellRects[i] = new Rect();
                }
            }
        }

        /**
         * Must run before each show, since it reads the owner's current count, visibleCount and
         * widths.
         */
        public void layoutCells(int width, int height) {
            gridWidth = width;

            candidateCount = owner.getCandidateCount();
            firstVisible = owner.visibleCount;
            int candidateHeight = owner.getHeight2();

            // Cells already shown in the strip get -1 rectangles so they are never hit.
            for (int c = 0; c < firstVisible; ++c) {
                cellRects[c].set(-1, -1, -1, -1);
            }

            contentHeight = 0;
            if (firstVisible < candidateCount) {
                int x = 0, y = 0;
                for (int i = firstVisible; i < candidateCount; ++i) {
                    int cellWidth = widths[i];
                    // Wraps only when a row already has a cell, so one wide candidate can overflow
                    // a row. For example, with width 300 and widths 120, 100, 90, the third cell
                    // (220+90=310) starts a new row.
                    if (x != 0 && (x + cellWidth) > width) {
                        x = 0;
                        y += candidateHeight;
                    }
                    cellRects[i].set(x, y, x + cellWidth, y + candidateHeight);
                    x += cellWidth;
                }

                contentHeight = y + candidateHeight;
            }

            setHorizontalScrollBarEnabled(false);
            // The content is at least as tall as the popup, and the scrollbar appears only when
            // rows overflow.
            if (contentHeight < height) {
                contentHeight = height;
                setVerticalScrollBarEnabled(false);
            } else {
                setVerticalScrollBarEnabled(true);
            }

            // Makes onMeasure pick up the new gridWidth and contentHeight.
            requestLayout();
        }

        /**
         * Scans cells row by row, in order, and returns -1 when no cell matches.
         */
        private int cellIndexAt(final int x, final int y) {
            for (int i = firstVisible; i < candidateCount; ++i) {
                if (y >= cellRects[i].top && y < cellRects[i].bottom) {
                    if (x >= cellRects[i].left) {
                        if (x < cellRects[i].right) {
                            return i;
                        } else {
                            // A touch right of the last cell in a row still selects that cell.
                            if (i == candidateCount - 1 || cellRects[i + 1].top != cellRects[i].top) {
                                return i;
                            }
                        }
                    }
                } else if (y < cellRects[i].top) {
                    // Rows are ordered by y, so a cell below the touch means no later cell can
                    // match.
                    break;
                }
            }
            return -1;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            final int action = event.getAction();
            final float touchX = event.getX();
            final float touchY = event.getY();

            // A press on empty space is not consumed; a hit highlights the cell in both views.
            if (action == MotionEvent.ACTION_DOWN) {
                int c = cellIndexAt((int) touchX, (int) touchY);
                if (c < 0) {
                    return false;
                }
                owner.selectedIndex = c;
                owner.postInvalidateView();
                invalidate();
                return true;
            } else if (action == MotionEvent.ACTION_MOVE) {
                int c = cellIndexAt((int) touchX, (int) touchY);
                owner.selectedIndex = c;
                owner.postInvalidateView();
                invalidate();
                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                // Clears the highlight, then commits through the owner if the finger lifted on a
                // cell.
                int c = cellIndexAt((int) touchX, (int) touchY);
                owner.selectedIndex = -1;
                owner.postInvalidateView();
                invalidate();
                if (c >= 0) {
                    owner.selectedIndex = c;
                    owner.commitSelected();
                }
            } else if (action == MotionEvent.ACTION_CANCEL) {
                owner.selectedIndex = -1;
                owner.postInvalidateView();
                invalidate();
            }
            // Every handled action except ACTION_DOWN also passes through to View's default
            // handling.
            return super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Skin skin = TSGlobalIME.getInstance().loadCurrentSkin();
            if (skin == null) {
                return;
            }

            // Cells reuse the owner's skin colours, highlight and divider so the grid matches the
            // strip.
            final int w = getWidth(), h = getHeight();
            final Paint paint = DrawUtils.obtainPaint((Typeface) null);
            if (owner.background != null) {
                final PooledRect r = RectPool.getInstance().obtain(0, 0, w, h);
                owner.background.draw(canvas, paint, r.rect);
                RectPool.getInstance().recycle(r);
                owner.background.drawInRect(canvas, paint, 0, 0, w, h);
            }

            // Only the background is drawn when every candidate fits in the strip.
            if (firstVisible >= candidateCount) {
                return;
            }

            int commonColor = 0, defaultColor = 0, boldColor = 0, selectedColor = 0;
            try {
                Theme theme = skin.getToolbar();
                defaultColor = theme.dicToolbar.normalColor;
                boldColor = theme.dicToolbar.recommendColor;
                commonColor = theme.dicToolbar.otherColor;
                selectedColor = theme.dicToolbar.selectColor;
            } catch (Exception ex) {
            }

            Rect margins = owner.margins;
            // All cells share the toolbar height, so the first cell's height sets the baseline for
            // every row.
            int textHeight = cellRects[firstVisible].height();
            final float dividerTextY = owner.getHeight2() * 0.04f;

            paint.setTextSize(textSize);
            int textY = (int) ((textHeight - paint.getTextSize()) / 2 - paint.ascent());
            int lastbottom = 0;
            // The row separator uses the "other" colour at alpha 0x64.
            final int lineColor = 0x64000000 | (commonColor & 0x00FFFFFF);

            if (owner.divider != null) {
                owner.divider.setAlpha(60);
            }

            for (int i = firstVisible; i < candidateCount; ++i) {
                paint.setFakeBoldText(false);
                CharSequence text = owner.candidates.getCandidate(i);
                int length = text.length(), candidateColor;

                if (i == owner.selectedIndex) {
                    candidateColor = selectedColor;
                } else if (i == owner.boldIndex) {
                    paint.setFakeBoldText(true);
                    candidateColor = boldColor;
                } else if (i == 0) {
                    candidateColor = defaultColor;
                } else {
                    candidateColor = commonColor;
                }

                if (i == owner.selectedIndex && owner.highlight != null) {
                    owner.highlight.draw(canvas, paint, cellRects[i]);
                }

                // Draws one separator just below each row, when a cell with a new bottom starts
                // that row.
                if (lastbottom != cellRects[i].bottom) {
                    lastbottom = cellRects[i].bottom;
                    paint.setColor(lineColor);
                    canvas.drawLine(0, lastbottom + 1, w, lastbottom + 1, paint);
                }

                paint.setColor(candidateColor);
                canvas.drawText(text, 0, length, cellRects[i].left + 10, cellRects[i].top + textY, paint);

                if (owner.divider != null && i < (candidateCount - 1)) {
                    // A next cell with left 0 starts a new row, so no divider is drawn at the end
                    // of a row.
                    if (cellRects[i + 1].left != 0) {
                        final float dx = cellRects[i].right + 0.5f;
                        canvas.translate(dx, cellRects[i].top);
                        DrawUtils.drawDrawableAt(canvas, owner.divider, 0,
                                                 (int) (margins.top + dividerTextY * 2.0f),
                                                 (int) dividerTextY,
                                                 (int) (cellRects[i].height() - margins.bottom - dividerTextY * 2.0f));
                        canvas.translate(-dx, -cellRects[i].top);
                    }
                }
            }

            if (owner.divider != null) {
                owner.divider.setAlpha(100);
            }
            DrawUtils.recyclePaint(paint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Uses the laid-out grid width and content height, within the parent's constraints.
            int w = resolveSize(gridWidth, widthMeasureSpec);
            int h = resolveSize(contentHeight, heightMeasureSpec);
            setMeasuredDimension(w, h);
        }
    }

    /**
     * A popup window holding the grid inside a vertical ScrollView, created by the owner's
     * showPopup.
     */
    private static class CandidatePopup extends PopupWindow {
        private CandidateToolbar owner;
        private ScrollView scrollView;
        private CandidateGridView gridView;

        public CandidatePopup(CandidateToolbar owner) {
            super(owner.getContext());

            this.owner = owner;

            gridView = new CandidateGridView(owner);

            scrollView = new ScrollView(owner.getContext());
            scrollView.addView(gridView);
            setContentView(scrollView);
        }

        public void show() {
            int[] location = new int[2];
            owner.view.getLocationOnScreen(location);
            DisplayInfo displayInfo = DisplayInfo.getInstance(owner.view.getContext());
            // Places the popup just below the toolbar view. w first holds the view's right edge,
            // then becomes its width after subtracting x; h is the screen height left below it.
            int x = location[0], y = location[1] + owner.view.getHeight(), w = owner.view.getWidth() + x,
                h = displayInfo.getScreenRect().height() - y;

            w -= x;
            gridView.layoutCells(w, h);
            // Each opening starts scrolled to the top.
            scrollView.scrollTo(0, 0);

            // An open popup is moved and resized in place; otherwise it is sized and then shown.
            if (isShowing()) {
                update(x, y, w, h);
            } else {
                setWidth(w);
                setHeight(h);
                showAtLocation(owner.view, Gravity.LEFT | Gravity.TOP, x, y);
            }
        }
    }
}
