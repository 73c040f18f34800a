/*
 * Captures a hand-drawn signature and saves it as a PNG for the calling screen. onCreate builds
 * the cache paths, creates the directory, puts a SignatureView into the canvas layout, and wires
 * up the buttons and the stroke seek bar. Each touch adds to one Path, and onDraw strokes that
 * Path with a single Paint, so a pen change from the seek bar restyles every stroke already drawn.
 * The sign button renders the whole layout into a bitmap and writes it to the file. It then
 * returns the file path as the "imagePath" extra with RESULT_OK and finishes.
 */
package com.belrofen.pdfexporter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;

public class CreateDigitalSignature extends androidx.appcompat.app.AppCompatActivity {
    View canvasView;
    CreateDigitalSignature.SignatureView signatureView;
    Button clearButton, getSignButton, cancelButton;
    String signatureDirPath;
    String signatureFilePath;
    /**
     * Static, so the width chosen on the seek bar outlives this activity and is shared by any
     * later instance in the same process. The pen reads it only in updatePen.
     */
    private static float strokeWidth=25f;
    LinearLayout linearLayout;
    private boolean hasStrokes;
    private SeekBar strokeSeekBar;

    /**
     * Inner, non-static view, so it reaches the activity's fields (strokeWidth, linearLayout,
     * signatureBitmap, hasStrokes) and calls setResult and finish directly.
     */
    public class SignatureView extends View {
        private static final float STROKE_WIDTH = 4f;
        private Paint paint = new Paint();
        private Path path = new Path();
        private Bitmap bitmap;
        private float lastX, lastY;

        public SignatureView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // This width holds only until updatePen is first called; after that the static
            // strokeWidth is used.
            paint.setStrokeWidth(STROKE_WIDTH);
        }
        private void touchMove(float x, float y) {
            float dx = Math.abs(x - lastX);
            float dy = Math.abs(y - lastY);
            // Moves shorter than 5 px on both axes are dropped and lastX/lastY stay put, so small
            // moves add up until one axis reaches 5. Example: from (100,100), a move to (103,104)
            // is ignored, but a move to (106,100) adds a curve.
            if (dx >= 5 || dy >= 5) {
                // The last point is the control point and the curve ends halfway to the new point,
                // which smooths corners. For (100,100) to (106,100) the curve ends at (103,100).
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
            }
        }
        private void touchDown(float x, float y) {
            path.moveTo(x, y);
            lastX = x;
            lastY = y;
        }
        private void touchUp() {
            // Each smoothed segment stops at a midpoint, so this line carries the stroke on to the
            // last accepted point. A tap with no moves adds a zero-length segment.
            path.lineTo(lastX, lastY);
        }
        /**
         * Only the path is reset; the pen keeps its last color and width.
         */
        public void clear() {
            path.reset();
            invalidate();
            hasStrokes = false;
        }
        /**
         * Color and the current static width go onto the one shared Paint, so the whole signature
         * takes them at the next redraw.
         */
        public void updatePen(int color) {
            paint.setColor(color);
            paint.setStrokeWidth(strokeWidth);
        }
        public void saveSignature(View currentView, String filePath) {
            // The bitmap is sized to the layout at the first save and reused afterwards, so later
            // saves draw over it at that first size.
            if (signatureBitmap == null) {
                signatureBitmap = Bitmap.createBitmap(linearLayout.getWidth(), linearLayout.getHeight(), Bitmap.Config.RGB_565);
            }
            Canvas canvas = new Canvas(signatureBitmap);
            // The fill comes first, so any area the layout does not paint keeps this color in the
            // PNG.
            canvas.drawColor(ContextCompat.getColor(getContext(), R.color.red));
            try {
                // Opening the stream fails if the digitalSignature directory is missing; that
                // failure, like any exception here, is caught below.
                FileOutputStream mFileOutStream = new FileOutputStream(filePath);
                // The view passed in is the canvas layout, so its background and its children,
                // this SignatureView among them, land in the bitmap.
                currentView.draw(canvas);
                // PNG is lossless, so the quality value 90 does not change the output.
                signatureBitmap.compress(Bitmap.CompressFormat.PNG, 90, mFileOutStream);
                mFileOutStream.flush();
                mFileOutStream.close();
                // Reached only after the file is written and closed; the caller reads the path
                // from the "imagePath" extra.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("imagePath", filePath);
                setResult(RESULT_OK, resultIntent);
                finish();
            } catch (Exception e) {
                // Any exception, including one from opening the file, ends here with the same
                // toast text.
                Log.v("log_tag", e.toString());
                Toast.makeText(getApplicationContext(), "Please enter signature first", Toast.LENGTH_SHORT).show();

            }
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            float x = ev.getX();
            float y = ev.getY();
            // Returning true, also for DOWN, keeps the rest of the gesture's events coming to this
            // view.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDown(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchMove(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    touchUp();
                    break;
                // Other actions, such as CANCEL, are consumed without changing the path or
                // redrawing.
                default:
                    return true;
            }

            invalidate();
            return true;
        }
    }

    /**
     * One listener serves all three buttons and tells them apart by identity.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == clearButton) {
                signatureView.clear();
                hasStrokes = false;
            } else if (v == getSignButton) {
                // A saved signature finishes the screen; a failed save keeps the drawing for a retry.
                canvasView.setDrawingCacheEnabled(true);
                signatureView.saveSignature(canvasView, signatureFilePath);
            } else if (v == cancelButton) {
                finish();
            }
        }
    };

    /**
     * Created lazily by saveSignature.
     */
    Bitmap signatureBitmap;
    File signatureDirectory = null;

    private void initStrokeSeekBar() {
        strokeSeekBar = findViewById(R.id.simpleSeekBar);
        strokeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int lastProgress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastProgress = progress;
                // The progress value becomes the width in pixels directly, so position 0 gives a
                // hairline.
                strokeWidth = progress;
                 // Every move of the bar also sets the pen to red, which recolors the existing
                 // signature.
                 signatureView.updatePen(Color.RED);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Toast.makeText(CreateDigitalSignature.this, "Seek bar progress is :" + lastProgress,
                        Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_digital_signature);
        signatureDirPath = getApplicationContext().getCacheDir() + "/digitalSignature";//dir used to store the signature inside the app cache folder
        // The file name is fixed, so each save overwrites the previous signature.
        signatureFilePath = signatureDirPath + "/eSignature.png";
        signatureDirectory = new File(signatureDirPath);
        linearLayout = findViewById(R.id.canvasLayout);
        // Created in code rather than in the layout file, and sized to fill the canvas layout.
        signatureView = new CreateDigitalSignature.SignatureView(getApplicationContext(), null);
        signatureView.setBackgroundColor(Color.WHITE);
        linearLayout.addView(signatureView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        clearButton = findViewById(R.id.clear);
        getSignButton = findViewById(R.id.getsign);
        cancelButton = findViewById(R.id.cancel);
        // Saving captures this whole layout, not just the drawing view.
        canvasView = linearLayout;
        getSignButton.setOnClickListener(buttonClickListener);
        clearButton.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(buttonClickListener);
        // mkdir creates only the last folder, which is enough because the app cache directory
        // already exists.
        if (!signatureDirectory.exists())
            signatureDirectory.mkdir();
        initStrokeSeekBar();
    }
}
