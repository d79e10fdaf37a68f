/*
 * Shows one image file, whose path arrives in the EXTRA_PHOTO argument, with drag and pinch zoom.
 * onResume decodes the file within the display size, scales it with getScaleForMatchContainer into
 * newImage and attaches the touch listener. A one-shot pre-draw listener from onActivityCreated
 * then centres newImage by translating mMatrix. onTouch runs a small state machine. One finger
 * drags from a snapshot of the matrix taken at touch-down. Two fingers zoom around their midpoint
 * by the ratio of finger distances. limitScale keeps the zoom between mMinScale and mMaxScale.
 */
package com.velnedor.hiLearningMobile.gallery;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.velnedor.graphic.BitmapRecycleUtils;
import com.velnedor.hiLearningMobile.R;
import com.velnedor.hiLearningMobile.util.BitmapResizeProvider;

import java.io.File;

public class PictureViewFragment extends Fragment implements View.OnTouchListener {
    public static final String EXTRA_PHOTO = "PHOTO_PATH";
    private ImageView imgContent;
    /**
     * mMatrix is the live image matrix. mChangeMatrix stores its value at the start of a gesture,
     * so each move is applied to that snapshot and not added to earlier moves.
     */
    private Matrix mMatrix = new Matrix();
    private Matrix mChangeMatrix = new Matrix();
    /**
     * Bounds on the matrix scale relative to newImage, which is already fitted to the display.
     * They are checked only while zooming.
     */
    private float mMinScale = 1f;
    private float mMaxScale = 5f;

    private static final int STATE_NONE = 0;
    private static final int STATE_DRAG = 1;
    private static final int STATE_ZOOM = 2;
    private int mState = STATE_NONE;

    /**
     * mFirstPointF is the drag start, mMidPointF the pinch centre, and mDistance the finger
     * spacing at pinch start.
     */
    private PointF mFirstPointF = new PointF();
    private PointF mMidPointF = new PointF();
    private float mDistance = 1f;

    private DisplayMetrics mDisplayMetrics;
    /**
     * The translation that centres newImage in the view. limitScale reuses it to recentre after a
     * reset.
     */
    private int mCenterX, mCenterY;

    private Bitmap newImage;
    private String filePath;

    private BitmapResizeProvider bitmapResizeProvider = BitmapResizeProvider.getInstance();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.picture_viewer, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        imgContent = getView().findViewById(R.id.img_content);

        if (getView() == null || getActivity() == null) {
            return;
        }

        // onResume needs filePath set, so the fragment must be created with EXTRA_PHOTO, as
        // PageBrowserFragment.onCallback does.
        if (getArguments() != null) {
            filePath = getArguments().getString(EXTRA_PHOTO);
        }

        final ViewTreeObserver observer = getView().getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (observer.isAlive()) { // ViewTreeObserver can only be used when alive
                    // Removed on the first call so centring runs once. Otherwise postTranslate
                    // would add the offset again on every draw.
                    observer.removeOnPreDrawListener(this);
                }

                if (newImage != null) {
                    // Example: a view 1080 wide and an image 800 wide give mCenterX = 540 - 400 =
                    // 140.
                    mCenterX = imgContent.getWidth() / 2 - newImage.getWidth() / 2;
                    mCenterY = imgContent.getHeight() / 2 - newImage.getHeight() / 2;

                    imgContent.setImageBitmap(newImage);
                    mMatrix.postTranslate(mCenterX, mCenterY);
                    imgContent.setImageMatrix(mMatrix);
                }
                return true;
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        BitmapRecycleUtils.recycleBitmapInsideImageView(imgContent);

        DisplayMetrics dimension = getResources().getDisplayMetrics();
        // The display size bounds both the decode and the fit-to-container scale.
        int maxWidth = dimension.widthPixels;
        int maxHeight = dimension.heightPixels;

        if (!filePath.isEmpty()) {
            File file = new File(filePath);
            if (file.exists()) {
                Bitmap tempImage = bitmapResizeProvider.decodeBitmap(file, maxWidth, maxHeight);

                if (tempImage != null) {
                    int w = tempImage.getWidth();
                    int h = tempImage.getHeight();

                    float scale = bitmapResizeProvider.getScaleForMatchContainer(tempImage, maxWidth, maxHeight);
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    // Filtering is on while the scale is applied. The width and height of newImage
                    // are what the pre-draw centring reads.
                    newImage = Bitmap.createBitmap(tempImage, 0, 0, w, h, matrix, true);
                    // On a later resume the pre-draw listener is gone, so the image is set here.
                    imgContent.setImageBitmap(newImage);
                    imgContent.setOnTouchListener(this);
                }
                // The second super.onResume below runs only when the path is empty or the file
                // does not exist.
                return;
            }
        }
        super.onResume();
    }

    public boolean onTouch(View v, MotionEvent event) {

        // ACTION_MASK removes the pointer-index bits, so multi-touch actions compare correctly.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {//手指按下
            mChangeMatrix.set(mMatrix);
            mFirstPointF.set(event.getX(), event.getY());
            mState = STATE_DRAG;
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {//双指按下
            // A spacing of 10 px or less leaves the state unchanged, though mDistance is still
            // updated.
            mDistance = spacing(event);
            if (spacing(event) > 10f) {
                mChangeMatrix.set(mMatrix);
                midPoint(mMidPointF, event);
                mState = STATE_ZOOM;
            }
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {//手指抬起

        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {//雙指抬起
            // Lifting one of two fingers ends the gesture. Moves are then ignored until the next
            // touch-down sets STATE_DRAG.
            mState = STATE_NONE;
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            if (mState == STATE_DRAG) {
                float[] values = new float[9];
                mMatrix.getValues(values);
                float scale_x = values[Matrix.MSCALE_X];
                float scale_y = values[Matrix.MSCALE_Y];
                // Dragging is blocked while the matrix scale is exactly 1, so it works only after
                // zooming.
                if (scale_x == 1.0f && scale_y == 1.0f) {
                    return true;
                }

                mMatrix.set(mChangeMatrix);
                // The offset is measured from the touch-down point and applied to the snapshot, so
                // the image follows the finger.
                float x = event.getX() - mFirstPointF.x;
                float y = event.getY() - mFirstPointF.y;
                mMatrix.postTranslate(x, y);

            } else if (mState == STATE_ZOOM) {
                float newDistance = spacing(event);
                if (newDistance > 10f) {
                    mMatrix.set(mChangeMatrix);

                    // Example: fingers 200 px apart at pinch start and 300 px now give a scale of
                    // 1.5, applied to the snapshot.
                    float scale = newDistance / mDistance;
                    mMatrix.postScale(scale, scale, mMidPointF.x, mMidPointF.y);
                }
            }

        }
        imgContent.setImageMatrix(mMatrix);
        limitScale();

        return true;
    }

    private void limitScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        if (mState == STATE_ZOOM) {
            // Below the minimum, the matrix is rebuilt as scale 1 plus the centring translation,
            // which puts the image back where it started.
            if (values[Matrix.MSCALE_X] < mMinScale) {
                mMatrix.setScale(mMinScale, mMinScale);
                mMatrix.postTranslate(mCenterX, mCenterY);
            }
            // This uses the values read before any reset above. Example: a 4x snapshot pinched by
            // 1.5 gives 6x, which is over 5, so the 4x snapshot is restored.
            if (values[Matrix.MSCALE_X] > mMaxScale) {
                mMatrix.set(mChangeMatrix);
            }
        }
    }

    /**
     * The distance between the first two pointers, so at least two pointers must be down.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * The midpoint of the first two pointers, written into the given PointF.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }


}
