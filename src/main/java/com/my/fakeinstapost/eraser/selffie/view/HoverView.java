/*
 * Keeps a mutable copy of the cut-out and draws it through a view matrix that only moving mode
 * changes, while every editing touch is mapped through the inverse of that matrix into bitmap
 * pixels. Brush strokes paint straight onto the cut-out's canvas, but a magic run rewrites every
 * pixel from the photo's colours. Each finished edit pushes the bitmap from before it onto the
 * undo list, and undo and redo swap the current cut-out with a stored snapshot. Whenever the
 * bitmap is replaced, setCutOut must be used so the drawing canvas points at the new bitmap. After
 * a stroke or magic run, a hosting EraserActivity is told to refresh its undo and redo buttons.
 */
package com.my.fakeinstapost.eraser.selffie.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.my.fakeinstapost.eraser.EraserActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Eraser view: shows the editable cut-out over a transparent background, with a move/zoom
 * transform. Erase and unerase use a round brush; magic erase and restore match the photo's
 * colours. Edits are kept as bitmap snapshots for undo and redo.
 */
public class HoverView extends View {
    /**
     * The values switchMode takes; onTouchEvent treats any value other than the four editing modes
     * as moving.
     */
    public static final int ERASE_MODE = 0;
    public static final int UNERASE_MODE = 1;
    public static final int MAGIC_MODE = 2;
    public static final int MAGIC_MODE_RESTORE = 3;
    public static final int MOVING_MODE = 4;

    /**
     * Read for magic colours and used as the unerase brush shader; mirrorImage replaces it with a
     * flipped copy, so the shader is rebuilt there.
     */
    private Bitmap photo;
    /**
     * The bitmap being edited; cutOutCanvas draws onto it, so the two are only ever replaced
     * together through setCutOut.
     */
    private Bitmap cutOut;
    private Canvas cutOutCanvas;
    /**
     * runMagic reads this many pixels from both the photo and the cut-out, so both must be at
     * least this size.
     */
    private final int bmWidth;
    private final int bmHeight;
    /**
     * Maps bitmap pixels to view pixels; inverse is recomputed from it on every touch event.
     */
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unerasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mode = MOVING_MODE;
    private int magicThreshold = 0;
    /**
     * A value of -1 means nothing has been tapped yet, and runMagic returns without doing
     * anything.
     */
    private int magicX = -1;
    private int magicY = -1;
    // The state before the last magic run, while no other edit has followed it. A re-run starts
    // from it and replaces the previous magic result instead of adding an undo step.
    private Bitmap magicBase;
    /**
     * A copy taken at the start of a brush stroke; it becomes the undo step when the finger lifts.
     */
    private Bitmap strokeStart;
    private final ArrayList<Bitmap> undoList = new ArrayList<>();
    private final ArrayList<Bitmap> redoList = new ArrayList<>();
    /**
     * lastX and lastY are view coordinates for moving, while lastBitmapX and lastBitmapY are
     * bitmap coordinates of the stroke's previous point.
     */
    private float lastX;
    private float lastY;
    private float lastBitmapX;
    private float lastBitmapY;
    private float lastDistance;

    public HoverView(Context context, Bitmap photo, int bmWidth, int bmHeight, int viewWidth, int viewHeight, Bitmap cutOut) {
        super(context);
        this.photo = photo;
        this.bmWidth = bmWidth;
        this.bmHeight = bmHeight;
        setCutOut(cutOut.copy(Bitmap.Config.ARGB_8888, true));
        // Centres the bitmap; for example, a 1080-wide view and an 800-wide bitmap give an x
        // offset of 140.
        this.matrix.setTranslate((viewWidth - bmWidth) / 2f, (viewHeight - bmHeight) / 2f);
        // CLEAR makes brushed pixels fully transparent. SRC with the photo shader writes the
        // photo's own pixels back, alpha included.
        this.erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.unerasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        this.unerasePaint.setShader(new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Round caps make a single tap's drawPoint a disc, and round joins keep moving strokes
        // free of corners.
        for (Paint paint : new Paint[]{this.erasePaint, this.unerasePaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
        // The default brush radius is 45 bitmap pixels.
        setEraseOffset(40);
    }

    private void setCutOut(Bitmap bitmap) {
        this.cutOut = bitmap;
        this.cutOutCanvas = new Canvas(bitmap);
    }

    private Bitmap snapshot() {
        return this.cutOut.copy(Bitmap.Config.ARGB_8888, true);
    }

    // Adds an undo step holding the state before an edit; a new edit makes redo impossible.
    private void pushUndo(Bitmap before) {
        this.undoList.add(before);
        this.redoList.clear();
    }

    private void notifyActivity() {
        if (getContext() instanceof EraserActivity) {
            ((EraserActivity) getContext()).updateUndoButton();
            ((EraserActivity) getContext()).updateRedoButton();
        }
    }

    public void switchMode(int mode) {
        this.mode = mode;
        // After a mode change, the next magic run starts a new undo step instead of replacing the
        // last result.
        this.magicBase = null;
    }

    public int getMode() {
        return this.mode;
    }

    /** The brush radius in bitmap pixels is progress + 5. */
    public void setEraseOffset(int progress) {
        // The stroke width is the diameter; progress 40 gives width 90.
        this.erasePaint.setStrokeWidth(2 * (progress + 5));
        this.unerasePaint.setStrokeWidth(2 * (progress + 5));
    }

    public void setMagicThreshold(int threshold) {
        this.magicThreshold = threshold;
    }

    public void magicEraseBitmap() {
        runMagic(false);
    }

    public void magicRestoreBitmap() {
        runMagic(true);
    }

    /**
     * A pixel matches when each of its red, green and blue values in the photo differs from the
     * photo's colour at the tapped point by at most the threshold (0..255 units).
     */
    private void runMagic(boolean restore) {
        if (this.magicX < 0) {
            return;
        }
        // On the first run, the same snapshot is both the undo step and the base. Later runs copy
        // the base, so the stored undo entry is never drawn on.
        if (this.magicBase == null) {
            this.magicBase = snapshot();
            pushUndo(this.magicBase);
        } else {
            // A re-run, such as after a threshold change, starts again from the base, so results
            // do not pile up.
            setCutOut(this.magicBase.copy(Bitmap.Config.ARGB_8888, true));
        }
        int size = this.bmWidth * this.bmHeight;
        int[] photoPixels = new int[size];
        int[] cutPixels = new int[size];
        this.photo.getPixels(photoPixels, 0, this.bmWidth, 0, 0, this.bmWidth, this.bmHeight);
        this.cutOut.getPixels(cutPixels, 0, this.bmWidth, 0, 0, this.bmWidth, this.bmHeight);
        // Row-major index; a tap at (3, 2) in a 10-wide bitmap reads index 23.
        int target = photoPixels[this.magicY * this.bmWidth + this.magicX];
        for (int i = 0; i < size; i++) {
            int color = photoPixels[i];
            // With threshold 10 and target (100, 150, 200), a pixel of (108, 141, 200) matches,
            // but (111, 150, 200) does not; alpha is not compared.
            if (Math.abs(Color.red(color) - Color.red(target)) <= this.magicThreshold
                    && Math.abs(Color.green(color) - Color.green(target)) <= this.magicThreshold
                    && Math.abs(Color.blue(color) - Color.blue(target)) <= this.magicThreshold) {
                // Restore copies the photo pixel back whole; erase writes 0, fully transparent.
                cutPixels[i] = restore ? color : 0;
            }
        }
        this.cutOut.setPixels(cutPixels, 0, this.bmWidth, 0, 0, this.bmWidth, this.bmHeight);
        invalidate();
        notifyActivity();
    }

    public void undo() {
        if (checkUndoEnable()) {
            // The current state goes onto redo before the newest undo snapshot becomes current.
            // Clearing magicBase makes the next magic run a fresh undo step.
            this.redoList.add(snapshot());
            setCutOut(this.undoList.remove(this.undoList.size() - 1));
            this.magicBase = null;
            invalidate();
        }
    }

    public void redo() {
        if (checkRedoEnable()) {
            this.undoList.add(snapshot());
            setCutOut(this.redoList.remove(this.redoList.size() - 1));
            this.magicBase = null;
            invalidate();
        }
    }

    public boolean checkUndoEnable() {
        return !this.undoList.isEmpty();
    }

    public boolean checkRedoEnable() {
        return !this.redoList.isEmpty();
    }

    private Bitmap flip(Bitmap bitmap) {
        Bitmap flipped = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(flipped);
        // Scaling by -1 about the centre maps x to width minus x.
        canvas.scale(-1, 1, bitmap.getWidth() / 2f, 0);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return flipped;
    }

    /** Flips the cut-out, the photo and the stored snapshots, so all stay aligned. */
    public void mirrorImage() {
        this.photo = flip(this.photo);
        this.unerasePaint.setShader(new BitmapShader(this.photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        setCutOut(flip(this.cutOut));
        // The snapshots are flipped too, so an undo after a mirror restores the same side.
        for (int i = 0; i < this.undoList.size(); i++) {
            this.undoList.set(i, flip(this.undoList.get(i)));
        }
        for (int i = 0; i < this.redoList.size(); i++) {
            this.redoList.set(i, flip(this.redoList.get(i)));
        }
        if (this.magicX >= 0) {
            // For example, a tapped x of 10 in a 100-wide bitmap becomes 89.
            this.magicX = this.bmWidth - 1 - this.magicX;
        }
        // The base was not flipped, so it cannot be reused for a re-run.
        this.magicBase = null;
        invalidate();
    }

    public void invalidateView() {
        invalidate();
    }

    /** Writes the cut-out as a PNG in the cache dir and returns its path, or null on failure. */
    public String save() {
        // Each save gets a new file, named by the current time.
        File file = new File(getContext().getCacheDir(), "eraser_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            this.cutOut.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(this.matrix);
        // Only the cut-out is drawn, so its transparent parts show whatever lies behind the view.
        canvas.drawBitmap(this.cutOut, 0, 0, null);
        canvas.restore();
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The inverse is rebuilt on every event because moving may have changed the matrix; after
        // this, point holds bitmap pixels.
        this.matrix.invert(this.inverse);
        float[] point = {event.getX(), event.getY()};
        this.inverse.mapPoints(point);
        int action = event.getActionMasked();
        if (this.mode == ERASE_MODE || this.mode == UNERASE_MODE) {
            Paint paint = this.mode == ERASE_MODE ? this.erasePaint : this.unerasePaint;
            // A stroke is a dot on down, line segments from the previous bitmap point on each
            // move, and one undo step on up or cancel.
            if (action == MotionEvent.ACTION_DOWN) {
                this.strokeStart = snapshot();
                this.cutOutCanvas.drawPoint(point[0], point[1], paint);
            } else if (action == MotionEvent.ACTION_MOVE) {
                this.cutOutCanvas.drawLine(this.lastBitmapX, this.lastBitmapY, point[0], point[1], paint);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                pushUndo(this.strokeStart);
                this.magicBase = null;
                notifyActivity();
            }
            this.lastBitmapX = point[0];
            this.lastBitmapY = point[1];
        } else if (this.mode == MAGIC_MODE || this.mode == MAGIC_MODE_RESTORE) {
            // Taps outside the bitmap have no photo colour to match, so they are ignored.
            if (action == MotionEvent.ACTION_UP && point[0] >= 0 && point[1] >= 0 && point[0] < this.bmWidth && point[1] < this.bmHeight) {
                this.magicX = (int) point[0];
                this.magicY = (int) point[1];
                this.magicBase = null;
                runMagic(this.mode == MAGIC_MODE_RESTORE);
            }
        } else {
            moveOrZoom(event, action);
        }
        invalidate();
        // Returning true keeps the view receiving the rest of the gesture.
        return true;
    }

    // One finger translates; two fingers scale about their midpoint and follow its movement.
    private void moveOrZoom(MotionEvent event, int action) {
        if (action == MotionEvent.ACTION_DOWN) {
            this.lastX = event.getX();
            this.lastY = event.getY();
        } else if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
            this.lastX = (event.getX(0) + event.getX(1)) / 2;
            this.lastY = (event.getY(0) + event.getY(1)) / 2;
            this.lastDistance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // Continue with a finger that stays down, so the image does not jump.
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            this.lastX = event.getX(remaining);
            this.lastY = event.getY(remaining);
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (event.getPointerCount() >= 2) {
                float x = (event.getX(0) + event.getX(1)) / 2;
                float y = (event.getY(0) + event.getY(1)) / 2;
                float distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                // The image first follows the midpoint, then scales about it. Fingers spreading
                // from 200 to 300 pixels apart scale it by 1.5.
                this.matrix.postTranslate(x - this.lastX, y - this.lastY);
                // Skips scaling when a distance is zero, which would divide by zero or collapse
                // the matrix.
                if (this.lastDistance > 0 && distance > 0) {
                    this.matrix.postScale(distance / this.lastDistance, distance / this.lastDistance, x, y);
                }
                this.lastX = x;
                this.lastY = y;
                this.lastDistance = distance;
            } else {
                this.matrix.postTranslate(event.getX() - this.lastX, event.getY() - this.lastY);
                this.lastX = event.getX();
                this.lastY = event.getY();
            }
        }
    }
}
