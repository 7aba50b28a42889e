/*
 * Loads a photo and a mask from stored paths, scales both to fit the screen area between the top
 * and bottom bars, and hands them to a HoverView that does the erasing. The two loads are chained:
 * the photo callback starts the mask load, and only the mask callback builds the view and wires
 * the buttons, so mHoverView stays null until both images have arrived. Toolbar clicks switch the
 * view's mode, show or hide the eraser and magic-wand panels, tint the chosen tool, and refresh
 * the undo and redo buttons. Next saves through the view and returns the path as the result, while
 * close or back asks before finishing with no result.
 */
package com.my.fakeinstapost.eraser;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.belrovio.other.ImmersiveAppCompatActivity;
import com.belrovio.other.MyPreference;
import com.my.fakeinstapost.R;
import com.my.fakeinstapost.eraser.selffie.view.HoverView;

public class EraserActivity extends ImmersiveAppCompatActivity implements View.OnClickListener {
    /**
     * Pixel heights kept clear for the top and bottom bars, derived from density once the mask has
     * loaded.
     */
    int actionBarHeight;
    int bmHeight;
    /**
     * Height divided by width of the source photo, compared with viewRatio to choose which side
     * fills the view.
     */
    double bmRatio;
    int bmWidth;
    int bottombarHeight;
    /**
     * Background index from 0 to 2, advanced by the color button and applied by
     * setBackGroundColor.
     */
    int currentColor = 0;
    ImageView colorButton;
    LinearLayout eraserLayout;
    LinearLayout eraserMainButton;
    ImageView imgclose;
    ImageView imgerase;
    ImageView imgflip;
    ImageView imgmagic;
    ImageView imgposition;
    ImageView imgunerase;
    Activity mActivity;
    private Bitmap mBitmap;
    double mDensity;
    public HoverView mHoverView;
    RelativeLayout mLayout;
    RelativeLayout magicLayout;
    LinearLayout magicRestoreButton;
    SeekBar magicSeekbar;
    LinearLayout magicWandMainButton;
    LinearLayout mirrorButton;
    ImageView nextButton;
    LinearLayout positionButton;
    ImageView redoButton;
    SeekBar seekerasesize;
    TextView txterase;
    TextView txtflip;
    TextView txtmagic;
    TextView txtposition;
    TextView txtunerase;
    ImageView undoButton;
    LinearLayout uneraserLayout;
    /**
     * Height in pixels of the drawing area: the screen height minus both bar heights.
     */
    int viewHeight;
    double viewRatio;
    int viewWidth;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eraser);
        this.mActivity = this;
        // Storage permission is asked only on Android M and later, and the request is
        // asynchronous, so the image loads below start without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        // An unset preference yields an empty path. The photo target only starts the mask load and
        // keeps no state of its own.
        Glide.with(this).asBitmap().load(MyPreference.Companion.getAppPrefString("KEY_IMAGE_PATH", "")).into(new CustomTarget<Bitmap>() {

            // Receives the mask once the main image is loaded, then builds the eraser view
            class MaskTarget extends CustomTarget<Bitmap> {
                private final Bitmap mainImage;

                /**
                 * Holds the already loaded photo so the mask callback has both bitmaps at once.
                 */
                MaskTarget(Bitmap mainImage) {
                    this.mainImage = mainImage;
                }

                /**
                 * resource here is the mask bitmap; mainImage is the photo.
                 */
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    mBitmap = mainImage;
                    mLayout = findViewById(R.id.mainLayout);
                    mDensity = getResources().getDisplayMetrics().density;
                    // 110dp and 60dp converted to pixels. At density 3.0 these are 330 and 180.
                    actionBarHeight = (int) (110.0d * mDensity);
                    bottombarHeight = (int) (60.0d * mDensity);
                    viewWidth = getResources().getDisplayMetrics().widthPixels;
                    // For example, a 1080 x 1920 screen at density 3.0 gives 1920 - 330 - 180 =
                    // 1410 pixels.
                    viewHeight = (getResources().getDisplayMetrics().heightPixels - actionBarHeight) - bottombarHeight;
                    viewRatio = ((double) viewHeight) / viewWidth;
                    bmRatio = ((double) mBitmap.getHeight()) / mBitmap.getWidth();
                    // Aspect-fit. With a 1080 x 1410 view (ratio 1.305), a 1000 x 1000 photo
                    // (ratio 1.0) fills the width and becomes 1080 x 1080. A 1000 x 2000 photo
                    // (ratio 2.0) fills the height and becomes 705 x 1410.
                    if (bmRatio < viewRatio) {
                        bmWidth = viewWidth;
                        bmHeight = (int) (viewWidth * (((double) mBitmap.getHeight()) / mBitmap.getWidth()));
                    } else {
                        bmHeight = viewHeight;
                        bmWidth = (int) (viewHeight * (((double) mBitmap.getWidth()) / mBitmap.getHeight()));
                    }
                    // Both bitmaps are scaled to the same bmWidth x bmHeight so that mask pixels
                    // line up with photo pixels. Passing false turns off filtering.
                    mBitmap = Bitmap.createScaledBitmap(mBitmap, bmWidth, bmHeight, false);
                    final Bitmap finalBitmap = Bitmap.createScaledBitmap(resource, bmWidth, bmHeight, false);
                    // The view gets the full view size, while the bitmaps are at most that size in
                    // each dimension.
                    mHoverView = new HoverView(EraserActivity.this, mBitmap, bmWidth, bmHeight, viewWidth, viewHeight, finalBitmap);
                    mHoverView.setLayoutParams(new ViewGroup.LayoutParams(viewWidth, viewHeight));
                    mLayout.addView(mHoverView);
                    // initButton must run after mHoverView exists because it calls
                    // updateRedoButton. restartDefinitions must follow initButton because it uses
                    // the views that initButton finds.
                    initButton();
                    restartDefinitions();
                }

                /**
                 * Nothing from this load is kept outside the view, so there is nothing to release.
                 */
                public void onLoadCleared(Drawable placeholder) {
                }
            }

            // Fires once the photo is ready and passes it to MaskTarget, which runs only after the
            // mask has also loaded.
            public void onResourceReady(final Bitmap resource, Transition<? super Bitmap> transition) {
                Glide.with(EraserActivity.this).asBitmap().load(MyPreference.Companion.getAppPrefString("KEY_IMAGE_MASK_PATH", "")).into(new MaskTarget(resource));
            }

            public void onLoadCleared(Drawable placeholder) {
            }
        });
    }

    /**
     * Looks up the toolbar views, registers this activity as the click listener for most of them,
     * and sets the starting state. It dereferences mHoverView, so it is called only from the mask
     * callback.
     */
    public void initButton() {
        this.imgposition = findViewById(R.id.imgposition);
        this.imgmagic = findViewById(R.id.imgmagic);
        this.imgerase = findViewById(R.id.imgerase);
        this.imgflip = findViewById(R.id.imgflip);
        this.txtposition = findViewById(R.id.txtposition);
        this.txtmagic = findViewById(R.id.txtmagic);
        this.txterase = findViewById(R.id.txterase);
        this.txtflip = findViewById(R.id.txtflip);
        this.imgunerase = findViewById(R.id.imgunerase);
        this.txtunerase = findViewById(R.id.txtunerase);
        this.eraserMainButton = findViewById(R.id.eraseButton);
        this.eraserMainButton.setOnClickListener(this);
        this.magicWandMainButton = findViewById(R.id.magicButton);
        this.magicWandMainButton.setOnClickListener(this);
        this.mirrorButton = findViewById(R.id.mirrorButton);
        this.mirrorButton.setOnClickListener(this);
        this.positionButton = findViewById(R.id.positionButton);
        this.positionButton.setOnClickListener(this);
        this.uneraserLayout = findViewById(R.id.unerase_sub_button);
        this.uneraserLayout.setOnClickListener(this);
        this.magicSeekbar = findViewById(R.id.magic_seekbar);
        this.seekerasesize = findViewById(R.id.seekerasesize);
        // These starting values are set before the listeners are attached, so they are not pushed
        // into mHoverView here.
        this.magicSeekbar.setProgress(15);
        this.seekerasesize.setProgress(40);
        this.magicSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The threshold is applied only when the finger lifts, so the magic pass runs once
                // per drag rather than on every step. In any other mode the threshold is only
                // stored.
                EraserActivity.this.mHoverView.setMagicThreshold(seekBar.getProgress());
                if (EraserActivity.this.mHoverView.getMode() == HoverView.MAGIC_MODE) {
                    EraserActivity.this.mHoverView.magicEraseBitmap();
                } else if (EraserActivity.this.mHoverView.getMode() == HoverView.MAGIC_MODE_RESTORE) {
                    EraserActivity.this.mHoverView.magicRestoreBitmap();
                }
                EraserActivity.this.mHoverView.invalidateView();
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        });
        this.seekerasesize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The erase size follows every progress change, including changes made in code
                // after this listener is attached.
                EraserActivity.this.mHoverView.setEraseOffset(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.magicRestoreButton = findViewById(R.id.magic_restore_button);
        this.magicRestoreButton.setOnClickListener(this);
        this.imgclose = findViewById(R.id.imgclose);
        this.imgclose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Close goes through the same confirmation dialog as the back key.
                EraserActivity.this.onBackPressed();
            }
        });
        this.nextButton = findViewById(R.id.nextButton);
        this.nextButton.setOnClickListener(this);
        this.undoButton = findViewById(R.id.undoButton);
        this.undoButton.setOnClickListener(this);
        this.redoButton = findViewById(R.id.redoButton);
        this.redoButton.setOnClickListener(this);
        // Only the redo button is refreshed here, so the undo button keeps its layout state until
        // the first click.
        updateRedoButton();
        this.eraserLayout = findViewById(R.id.eraser_layout);
        this.magicLayout = findViewById(R.id.magicWand_layout);
        this.eraserMainButton.setSelected(true);
        this.colorButton = findViewById(R.id.colorButton);
        this.colorButton.setOnClickListener(this);
        // Posting defers the click until after the current message, so the screen starts in moving
        // mode with the position tool tinted. The click goes through onClick like a user tap.
        this.positionButton.post(() -> this.positionButton.performClick());
    }

    /**
     * Sets the bar and the view to 0 together so the slider and the view's threshold stay in step.
     */
    public void resetSeekBar() {
        this.magicSeekbar.setProgress(0);
        this.mHoverView.setMagicThreshold(0);
    }

    public void setBackGroundColor(int selectedColor) {
        // 0 is the pattern drawable, 1 is white, and 2 is black. Any other value changes no
        // background, but it is still stored as currentColor.
        if (selectedColor == 0) {
            this.mLayout.setBackgroundResource(R.drawable.bg);
            // The button shows the background that the next press will give: 0 leads to white, 1
            // to black, and 2 back to the pattern.
            this.colorButton.setBackgroundResource(R.drawable.white_drawable);
        } else if (selectedColor == 1) {
            this.mLayout.setBackgroundColor(Color.WHITE);
            this.colorButton.setBackgroundResource(R.drawable.black_drawable);
        } else if (selectedColor == 2) {
            this.mLayout.setBackgroundColor(Color.BLACK);
            this.colorButton.setBackgroundResource(R.drawable.transparent_drawable);
        }
        this.currentColor = selectedColor;
    }

    /**
     * Enabled at full opacity when the view reports undo is possible, otherwise disabled and
     * dimmed to 0.3.
     */
    public void updateUndoButton() {
        if (this.mHoverView.checkUndoEnable()) {
            this.undoButton.setEnabled(true);
            this.undoButton.setAlpha(1.0f);
            return;
        }
        this.undoButton.setEnabled(false);
        this.undoButton.setAlpha(0.3f);
    }

    public void updateRedoButton() {
        if (this.mHoverView.checkRedoEnable()) {
            this.redoButton.setEnabled(true);
            this.redoButton.setAlpha(1.0f);
            return;
        }
        this.redoButton.setEnabled(false);
        this.redoButton.setAlpha(0.3f);
    }

    /**
     * Undo and redo are refreshed before the action, so they reflect edits the view has made since
     * the last click. The undo, redo and next cases refresh or leave again afterwards.
     */
    public void onClick(View view) {
        updateUndoButton();
        updateRedoButton();
        Intent resultIntent;
        switch (view.getId()) {
            case R.id.unerase_sub_button:
                // Pressing the button again while already in unerase mode with the panel shown
                // hides the panel. In every other case the panel is shown. The mode is set to
                // unerase either way.
                if (this.eraserLayout.getVisibility() == View.VISIBLE && this.mHoverView.getMode() == HoverView.UNERASE_MODE) {
                    this.eraserLayout.setVisibility(View.GONE);
                } else {
                    this.eraserLayout.setVisibility(View.VISIBLE);
                }
                this.magicLayout.setVisibility(View.GONE);
                setSelectedItem(R.id.imgunerase, R.id.txtunerase);
                this.mHoverView.switchMode(HoverView.UNERASE_MODE);
                return;
            case R.id.colorButton:
                // Cycles 0, 1, 2 and back to 0.
                setBackGroundColor((this.currentColor + 1) % 3);
                return;
            case R.id.eraseButton:
                // Same toggle rule as unerase: a second press in erase mode with the panel shown
                // hides it, and any other press shows it.
                if (this.eraserLayout.getVisibility() == View.VISIBLE && this.mHoverView.getMode() == HoverView.ERASE_MODE) {
                    this.eraserLayout.setVisibility(View.GONE);
                } else {
                    this.eraserLayout.setVisibility(View.VISIBLE);
                }
                this.magicLayout.setVisibility(View.GONE);
                setSelectedItem(R.id.imgerase, R.id.txterase);
                this.mHoverView.switchMode(HoverView.ERASE_MODE);
                return;
            case R.id.magicButton:
                setSelectedItem(R.id.imgmagic, R.id.txtmagic);
                this.mHoverView.switchMode(HoverView.MAGIC_MODE);
                // Unlike erase, this toggles on visibility alone, whatever the current mode was.
                // Each press also resets the threshold to 0.
                if (this.magicLayout.getVisibility() == View.VISIBLE) {
                    this.magicLayout.setVisibility(View.GONE);
                } else {
                    this.magicLayout.setVisibility(View.VISIBLE);
                }
                this.eraserLayout.setVisibility(View.GONE);
                resetSeekBar();
                return;
            case R.id.magic_restore_button:
                // Changes mode without changing the tinted tool or the panel visibility, and
                // resets the threshold as the magic button does.
                this.mHoverView.switchMode(HoverView.MAGIC_MODE_RESTORE);
                resetSeekBar();
                return;
            case R.id.mirrorButton:
                setSelectedItem(R.id.imgflip, R.id.txtflip);
                // Hides both panels before mirroring, so neither stays open on the flipped image.
                findViewById(R.id.eraser_layout).setVisibility(View.GONE);
                findViewById(R.id.magicWand_layout).setVisibility(View.GONE);
                this.mHoverView.mirrorImage();
                return;
            case R.id.nextButton:
                // The path returned by save is passed back as "imagePath" with RESULT_OK.
                String dstPath = this.mHoverView.save();
                resultIntent = new Intent();
                resultIntent.putExtra("imagePath", dstPath);
                setResult(RESULT_OK, resultIntent);
                finish();
                return;
            // Moving mode hides both panels and shows no panel of its own.
            case R.id.positionButton:
                setSelectedItem(R.id.imgposition, R.id.txtposition);
                this.mHoverView.switchMode(HoverView.MOVING_MODE);
                findViewById(R.id.magicWand_layout).setVisibility(View.GONE);
                findViewById(R.id.eraser_layout).setVisibility(View.GONE);
                return;
            case R.id.redoButton:
                findViewById(R.id.eraser_layout).setVisibility(View.GONE);
                findViewById(R.id.magicWand_layout).setVisibility(View.GONE);
                // Both buttons are refreshed after redo, because redo can enable undo and can
                // exhaust the redo history.
                this.mHoverView.redo();
                updateUndoButton();
                updateRedoButton();
                return;
            case R.id.undoButton:
                findViewById(R.id.eraser_layout).setVisibility(View.GONE);
                findViewById(R.id.magicWand_layout).setVisibility(View.GONE);
                this.mHoverView.undo();
                // Uses the same rule as updateUndoButton, applied after the undo step.
                if (this.mHoverView.checkUndoEnable()) {
                    this.undoButton.setEnabled(true);
                    this.undoButton.setAlpha(1.0f);
                } else {
                    this.undoButton.setEnabled(false);
                    this.undoButton.setAlpha(0.3f);
                }
                updateRedoButton();
                return;
            default:
                return;
        }
    }

    /**
     * Back never finishes directly; leaving goes through the dialog.
     */
    public void onBackPressed() {
        backdialog();
    }

    /**
     * Builds a two-button dialog. One listener serves both buttons and tells them apart by the
     * which argument.
     */
    public void backdialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // The neutral "Cancel" button only closes the dialog. The positive "Ok" button
                    // discards the edits by finishing without setting a result.
                    case DialogInterface.BUTTON_NEUTRAL:
                        dialog.dismiss();
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        EraserActivity.this.finish();
                        return;
                    default:
                        return;
                }
            }
        };
        new AlertDialog.Builder(this).setMessage("Discard editing?").setPositiveButton("Ok", listener).setTitle("").setNeutralButton("Cancel", listener).show();
    }

    /**
     * Tints all five tool icons and labels grey, so that setSelectedItem can then mark exactly one
     * of them.
     */
    private void restartDefinitions() {
        this.imgposition.setColorFilter(ResourcesCompat.getColor(this.mActivity.getResources(), R.color.text_grey, null));
        this.imgmagic.setColorFilter(ResourcesCompat.getColor(this.mActivity.getResources(), R.color.text_grey, null));
        this.imgerase.setColorFilter(ResourcesCompat.getColor(this.mActivity.getResources(), R.color.text_grey, null));
        this.imgunerase.setColorFilter(ResourcesCompat.getColor(this.mActivity.getResources(), R.color.text_grey, null));
        this.imgflip.setColorFilter(ResourcesCompat.getColor(this.mActivity.getResources(), R.color.text_grey, null));
        this.txtposition.setTextColor(ContextCompat.getColor(this.mActivity, R.color.text_grey));
        this.txtmagic.setTextColor(ContextCompat.getColor(this.mActivity, R.color.text_grey));
        this.txterase.setTextColor(ContextCompat.getColor(this.mActivity, R.color.text_grey));
        this.txtunerase.setTextColor(ContextCompat.getColor(this.mActivity, R.color.text_grey));
        this.txtflip.setTextColor(ContextCompat.getColor(this.mActivity, R.color.text_grey));
    }

    /**
     * Resets every tool to grey, then tints the given icon and label sky. The first id must name
     * an ImageView and the second a TextView, or the casts fail.
     */
    public void setSelectedItem(int id, int textId) {
        restartDefinitions();
        ((ImageView) this.mActivity.findViewById(id)).setColorFilter(ResourcesCompat.getColor(this.mActivity.getResources(), R.color.sky, null));
        ((TextView) this.mActivity.findViewById(textId)).setTextColor(ResourcesCompat.getColor(this.mActivity.getResources(), R.color.sky, null));
    }
}
