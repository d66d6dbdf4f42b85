package obnobex.mactechinteractiv.obnobex.Radio_utils;

import android.graphics.Bitmap;

/**
 * A box blur: each channel of each pixel becomes the mean of the pixels within radius of it, first
 * along the rows, then along the columns.
 */
public class MIFastBlur {
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap = canReuseInBitmap ? sentBitmap : sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        blurLines(pixels, w, h, 1, w, radius);
        blurLines(pixels, h, w, w, 1, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs lines of length pixels, step apart within a line; the lines start stride apart.
     */
    private static void blurLines(int[] pixels, int length, int lines, int step, int stride, int radius) {
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) line[i] = pixels[l * stride + i * step];
            // The sums of each channel over the window [i - radius, i + radius] within the line
            int[] sums = new int[4];
            for (int i = 0; i < Math.min(radius, length); i++) add(sums, line[i], 1);
            for (int i = 0; i < length; i++) {
                if (i + radius < length) add(sums, line[i + radius], 1);
                if (i - radius > 0) add(sums, line[i - radius - 1], -1);
                int count = Math.min(length - 1, i + radius) - Math.max(0, i - radius) + 1;
                int pixel = 0;
                for (int c = 0; c < 4; c++) pixel |= sums[c] / count << (8 * c);
                pixels[l * stride + i * step] = pixel;
            }
        }
    }

    private static void add(int[] sums, int pixel, int sign) {
        for (int c = 0; c < 4; c++) sums[c] += sign * (pixel >>> (8 * c) & 0xff);
    }
}
