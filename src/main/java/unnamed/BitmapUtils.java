package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class BitmapUtils {

    private static Holder[] bitmapCache = null;

    /**
     * Resizes the provided image so none of its dimensions exceed the specified length.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxLength) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        // Width over height; a zero height gives Infinity or NaN.
        float aspectRatio = (float) originalWidth / originalHeight;
        int finalWidth = maxLength, finalHeight = maxLength;

        // The longer side becomes maxLength and the other keeps the ratio, e.g. 400x200 with 100
        // gives 100x50.
        if (aspectRatio > 1) {
            // Upscales as well when the image is smaller than maxLength.
            finalHeight = Math.round(finalHeight / aspectRatio);
        } else {
            finalWidth = Math.round(finalWidth * aspectRatio);
        }

        return Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);
    }

    /**
     * Decodes a Bitmap from an encoded String.
     */
    public static Bitmap decodeBase64(String encoded) {
        try {
            return decodeBytes(Base64.decode(encoded, Base64.DEFAULT));
        } catch(Exception ex)  {
            DebugLog.logDebug("ImageFunctionality", "Failed to decode Base64 String to Bitmap: " + ex);
        }

        // Null when decoding fails; decodeBytes may also return null for bytes that are not an
        // image.
        return null;
    }

    /**
     * Decodes a Bitmap from a byte array.
     */
    public static Bitmap decodeBytes(byte[] bytes)  {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static class Holder {
    }
}
