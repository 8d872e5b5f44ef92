/*
 * A Glide transformation that crops one thumbnail out of a sprite-sheet bitmap laid out as a 10x10
 * grid. The constructor turns a playback position into a grid cell, and transform cuts that cell
 * out. The disk cache key is built from the cell coordinates, so different cells of one sheet
 * cache separately.
 */
package com.sytenex.androidtv.Player.Components;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class VodGlideThumbnailTransformation extends BitmapTransformation {

    private static final int MAX_COLUMNS = 10;
    private static final int MAX_LINES = 10;
    private static final int THUMBNAILS_EACH = 10000;
    private static final int SQUARE_RESET = 100;
    /**
     * x is the column and y the row, each from 0 to 9, and both stay 0 if the constructor's
     * arithmetic throws.
     */
    private int x, y;

    /**
     * Each sheet is a 10x10 grid, one thumbnail per 10 s; e.g. position 1234000 gives idx 123,
     * minus 100 is 23, so y 2 and x 3; position 10123000 gives idx 1012, minus 1000 is 12.
     */
    public VodGlideThumbnailTransformation(long position) {
        super();
        int idx = (int) position;
        try {
            idx /= THUMBNAILS_EACH;
            if (idx >= SQUARE_RESET) {
                int chunks = idx / SQUARE_RESET;
                idx -= chunks * SQUARE_RESET;
            }
            this.y = idx / MAX_COLUMNS;
            this.x = idx % MAX_COLUMNS;
        } catch (Exception ignore) {}
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Integer division drops leftover pixels; for example, a 1000x560 sheet gives 100x56
        // cells.
        int w = toTransform.getWidth() / MAX_COLUMNS;
        int h = toTransform.getHeight() / MAX_LINES;
        return Bitmap.createBitmap(toTransform, x * w, y * h, w, h);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The two 4-byte ints fill the 8 allocated bytes exactly, so the key depends only on the
        // cell.
        messageDigest.update(ByteBuffer.allocate(8).putInt(x).putInt(y).array());
    }
}
