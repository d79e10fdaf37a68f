/*
 * Image sizing helpers behind a lazily created singleton: a fit-inside scale, a file decode
 * downsampled toward an expected size, and a matrix that scales and centers an image in a view.
 * decodeBitmap reads the file twice, first for bounds only and then for pixels, using the sample
 * size that getFitInSampleSize derives from those bounds.
 */
package com.velnedor.hiLearningMobile.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BitmapResizeProvider {
    private static BitmapResizeProvider instance = null;

    private BitmapResizeProvider() {
    }

    public static BitmapResizeProvider getInstance() {
        if (instance == null)
            instance = new BitmapResizeProvider();

        return instance;
    }

    /**
     * Fits by width, then falls back to height if the result is too tall. For a 400x300 image and
     * a 200x100 target, 0.5 gives a height of 150, which is over 100, so the scale becomes 100/300
     * ≈ 0.33. A null image gives 1.0.
     */
    public float getScaleForMatchContainer(Bitmap image, final int targetWidth, final int targetHeight) {
        float resultScale = 1.0f;
        if (image != null) {
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            resultScale = (float) targetWidth / (float) imageWidth;
            if (imageHeight * resultScale > targetHeight)
                resultScale = (float) targetHeight / (float) imageHeight;
        }
        return resultScale;
    }

    public Bitmap decodeBitmap(File file, int expectWidth, int expectHeight) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen first.
            options.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.decodeStream(fis, null, options);
            fis.close();
            options.inSampleSize = getFitInSampleSize(expectWidth, expectHeight, options);
            options.inJustDecodeBounds = false;
            // A new stream is opened because the first one was read by the bounds pass and closed.
            fis = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(fis, null, options);
            fis.close();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private int getFitInSampleSize(int expectWidth, int expectHeight, BitmapFactory.Options options) {
        int inSampleSize = 1;
        //如果图片的宽或者高大于期望大小
        if (options.outWidth > expectWidth || options.outHeight > expectHeight) {
            int widthRatio = Math.round((float) options.outWidth / expectWidth);
            int heightRatio = Math.round((float) options.outHeight / expectHeight);
            // Taking the smaller ratio shrinks less. For a 4000x3000 image and a 1000x1000
            // expectation, ratios 4 and 3 give 3, which decodes to about 1333x1000. An image
            // within both bounds keeps 1.
            inSampleSize = Math.min(widthRatio, heightRatio);//取较小的值
        }
        return inSampleSize;
    }

    /**
     * Note the argument order: height comes before width. Scale and translation are post-applied
     * to the given matrix, so any transform already in it is kept and applied first. The enlarge
     * and shrink conditions never both hold, and an image that matches the view in one dimension
     * and is smaller in the other leaves the matrix unchanged.
     */
    public Matrix reSizeimage(Matrix matrix, int imageHeight, int imageWidth, int viewWidth, int viewHeight) {
        // 就是说：能满足窗口尺寸比图片尺寸大了，才放大。也就是说图片小才放大，大则缩小。
        if (viewWidth > imageWidth && viewHeight > imageHeight) {

            if (imageWidth > imageHeight) {
                // 图片宽大于高：按宽放大，垂直居中
                float s2 = (float) viewWidth / (float) imageWidth;
                matrix.postScale(s2, s2);
                // Example: a 200x100 image in an 800x600 view scales by 4 to 800x400, leaving dy =
                // (600 - 400) / 2 = 100.
                float dy = (viewHeight - imageHeight * s2) / 2f;
                matrix.postTranslate(0, dy);
            } else if (imageWidth < imageHeight) {
                // 图片宽小于高：按高放大，水平居中
                float s2 = (float) viewHeight / (float) imageHeight;
                matrix.postScale(s2, s2);
                float dx = (viewWidth - imageWidth * s2) / 2f;
                matrix.postTranslate(dx, 0);
            } else if (imageWidth == imageHeight) {// 图片宽高相等：按高放大，水平居中
                float s2 = (float) viewHeight / (float) imageHeight;
                matrix.postScale(s2, s2);
                float dx = (viewWidth - imageWidth * s2) / 2f;
                matrix.postTranslate(dx, 0);
            }
        }

        // ②缩小的情况条件：如果图片的宽或高大于窗口的宽或高，则缩小
        if ((imageWidth > viewWidth || imageHeight > viewHeight)) {
            // a.宽和高均大于画布
            if (imageWidth > viewWidth && imageHeight > viewHeight) {
                if (imageWidth > imageHeight) {
                    // 图片宽大于高：按宽缩放
                    float s2 = (float) viewWidth / (float) imageWidth;
                    //先缩放，再位移
                    matrix.postScale(s2, s2);
                    // Example: a 2000x1000 image in a 1000x800 view scales by 0.5 to 1000x500, and
                    // dy = (800 - 500) / 2 = 150.
                    float dy = (viewHeight - imageHeight * s2) / 2f;
                    matrix.postTranslate(0, dy);
                }
                // 图片高大于宽：按高缩放
                else if (imageHeight > imageWidth) {
                    float s2 = (float) viewHeight / (float) imageHeight;
                    //先缩放，再位移
                    matrix.postScale(s2, s2);
                    float dx = (viewWidth - imageWidth * s2) / 2f;
                    matrix.postTranslate(dx, 0);
                }
                // 图片宽高相等：按高缩放
                else if (imageWidth == imageHeight) {
                    float s2 = (float) viewHeight / (float) imageHeight;
                    //先缩放，再位移
                    matrix.postScale(s2, s2);
                    float dx = (viewWidth - imageWidth * s2) / 2f;
                    matrix.postTranslate(dx, 0);
                }
            }
            // b.只考虑宽大于画布
            else if (imageWidth > viewWidth) {
                float s2 = (float) viewWidth / (float) imageWidth;
                //先缩放，再位移
                matrix.postScale(s2, s2);
                float dy = (viewHeight - imageHeight * s2) / 2f;
                matrix.postTranslate(0, dy);
            }
            // c.只考虑高大于画布
            else if (imageHeight > viewHeight) {
                float s2 = (float) viewHeight / (float) imageHeight;
                //先缩放，再位移
                matrix.postScale(s2, s2);
                float dx = (viewWidth - imageWidth * s2) / 2f;
                matrix.postTranslate(dx, 0);
            }
        }
        // The same matrix object that was passed in is returned.
        return matrix;
    }

}
