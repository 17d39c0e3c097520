package com.fennevo.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Gives each text a colour from a fixed palette (always the same one for the same text) and a
 * letter tile in that colour.
 */
public class ColorProvider {

    private static final int[] PALETTE = {
            0xFFE53935, 0xFFD81B60, 0xFF8E24AA, 0xFF3949AB,
            0xFF1E88E5, 0xFF00897B, 0xFF43A047, 0xFFF4511E
    };

    public ColorProvider(Context context) {
    }

    public int pickColor(String str) {
        if (str == null) {
            return PALETTE[0];
        }
        return PALETTE[(str.hashCode() & 0x7fffffff) % PALETTE.length];
    }

    /**
     * A square bitmap of size pixels in pickColor's colour, with the text's first letter in the
     * middle.
     */
    public Bitmap getLetterTile(String str, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(pickColor(str));

        String letter = (str == null || str.trim().isEmpty()) ? "?" : str.trim().substring(0, 1).toUpperCase();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        float y = size / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(letter, size / 2f, y, paint);
        return bitmap;
    }
}
