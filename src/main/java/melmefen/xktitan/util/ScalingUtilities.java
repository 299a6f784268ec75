/*
 * createScaledBitmap compares aspect ratios by cross-multiplication, then CROP narrows the source
 * rectangle while FIT shrinks the destination rectangle. It draws with bitmap filtering into a new
 * ARGB_8888 bitmap the size of the destination rectangle. decodeSampledBitmapFromFile only
 * delegates to BitmapHandler.
 */
package melmefen.xktitan.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Scales a bitmap into a new one of the given size. CROP fills it and cuts the overflow around the
 * centre; FIT keeps the whole source.
 */
public class ScalingUtilities {

    public enum ScalingLogic {
        CROP, FIT
    }

    public static Bitmap decodeSampledBitmapFromFile(String path, int dstWidth, int dstHeight) {
        return BitmapHandler.decodeSampledBitmapFromFile(path, dstWidth, dstHeight);
    }

    public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic logic) {
        int w = src.getWidth(), h = src.getHeight();
        Rect srcRect = new Rect(0, 0, w, h);
        Rect dstRect = new Rect(0, 0, dstWidth, dstHeight);
        // Integer cross-multiplication avoids floating-point division; for example a 400x200
        // source and a 100x100 target give 40000 > 20000, so the source is wider.
        boolean srcWider = w * dstHeight > h * dstWidth;
        if (logic == ScalingLogic.CROP) {
            if (srcWider) {
                // Source width that has the target's ratio: 200 * 100 / 100 = 200, so the crop
                // covers x 100 to 300 of the 400-pixel source.
                int cropW = h * dstWidth / dstHeight;
                srcRect = new Rect((w - cropW) / 2, 0, (w + cropW) / 2, h);
            } else {
                int cropH = w * dstHeight / dstWidth;
                srcRect = new Rect(0, (h - cropH) / 2, w, (h + cropH) / 2);
            }
        } else if (srcWider) {
            // With FIT the result is smaller than requested on one side: 400x200 into 100x100
            // gives a 100x50 bitmap.
            dstRect = new Rect(0, 0, dstWidth, h * dstWidth / w);
        } else {
            dstRect = new Rect(0, 0, w * dstHeight / h, dstHeight);
        }
        Bitmap scaled = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
        new Canvas(scaled).drawBitmap(src, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }
}
