package au.com.prirerex.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for loading images from assets, streams and drawable resources.
 */
public class ImageUtils {
    private static final String TAG = "ImageUtils";

    /**
     * Decodes an image file from the assets folder.
     *
     * @param assetManager
     * @param fileName path of the file inside assets
     * @return the bitmap, or null if the file cannot be read
     */
    public static Bitmap getBitmap(AssetManager assetManager, String fileName) {
        InputStream is = null;
        try {
            is = assetManager.open(fileName);
            return getBitmap(is);
        } catch (IOException e) {
            Log.e(TAG, "Could not read asset " + fileName, e);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Nothing more to do once the bitmap has been decoded.
                }
            }
        }
    }

    /**
     * Decodes an image from a stream. The stream is left open.
     *
     * @param is
     * @return the bitmap, or null if the data is not an image
     */
    public static Bitmap getBitmap(InputStream is) {
        return BitmapFactory.decodeStream(is);
    }

    /**
     * Gets the drawable resource with the given name, e.g. "sign" for R.drawable.sign.
     *
     * @param context
     * @param name the resource name, without extension
     * @return the drawable, or null if there is no drawable of that name
     */
    @SuppressWarnings("deprecation")
    public static Drawable getDrawableImage(Context context, String name) {
        int resourceId = context.getResources().getIdentifier(name, "drawable",
                context.getPackageName());
        if (resourceId == 0) {
            Log.e(TAG, "No drawable named " + name);
            return null;
        }
        return context.getResources().getDrawable(resourceId);
    }
}
