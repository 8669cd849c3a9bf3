package ru.prinoto.stickman.share.gif;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF89a that loops forever (NETSCAPE2.0 extension). Each frame gets its own
 * 256-colour table (the most used colours of the frame), a graphic control extension with the
 * frame delay, and LZW-compressed pixels. Usage: setSize, setFrameRate, start, addFrame..., finish.
 */
public class AnimatedGifEncoder {

    private static final String TAG = "AnimatedGifEncoder";
    private static final int PALETTE_SIZE = 256;
    private static final int MIN_CODE_SIZE = 8;
    private static final int MAX_CODES = 4096;
    private static final int HASH_SIZE = 8191;

    private OutputStream mOut;
    private int mWidth;
    private int mHeight;
    private int mDelayCs = 10;
    private int mSampleStep = 1;
    private boolean mStarted;
    private boolean mSizeSet;
    private boolean mHeaderPending = true;

    // LZW output state
    private final int[] mHashKeys = new int[HASH_SIZE];
    private final int[] mHashCodes = new int[HASH_SIZE];
    private final byte[] mBlock = new byte[255];
    private int mBlockLen;
    private int mBitBuf;
    private int mBitCount;

    /**
     * 1..100, higher is better: lower qualities look at fewer pixels when picking the palette.
     */
    public void setQuality(int quality) {
        int q = Math.max(1, Math.min(100, quality));
        mSampleStep = Math.max(1, (101 - q) / 10);
    }

    public void setFrameRate(float fps) {
        if (fps > 0) {
            mDelayCs = Math.max(2, Math.round(100f / fps));
        }
    }

    public void setSize(int w, int h) {
        mWidth = Math.max(1, w);
        mHeight = Math.max(1, h);
        mSizeSet = true;
    }

    public boolean start(OutputStream os) {
        mOut = os;
        mStarted = true;
        try {
            writeString("GIF89a");
            return true;
        } catch (IOException e) {
            Log.e(TAG, "start", e);
            mStarted = false;
            return false;
        }
    }

    /**
     * Adds one frame; a bitmap of another size is scaled to the GIF size (the first frame sets the
     * size when setSize was not called).
     */
    public boolean addFrame(Bitmap bm) {
        if (!mStarted || bm == null) {
            return false;
        }
        try {
            if (!mSizeSet) {
                setSize(bm.getWidth(), bm.getHeight());
            }
            if (mHeaderPending) {
                writeScreenAndLoop();
            }
            Bitmap src = bm;
            if (bm.getWidth() != mWidth || bm.getHeight() != mHeight) {
                src = Bitmap.createScaledBitmap(bm, mWidth, mHeight, true);
            }
            int[] pixels = new int[mWidth * mHeight];
            src.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
            int[] palette = buildPalette(pixels);
            byte[] indexed = mapPixels(pixels, palette);
            writeFrame(palette, indexed);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "addFrame", e);
            return false;
        }
    }

    public boolean finish() {
        if (!mStarted) {
            return false;
        }
        mStarted = false;
        try {
            if (mHeaderPending) {
                writeScreenAndLoop();
            }
            mOut.write(0x3b);
            mOut.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "finish", e);
            return false;
        }
    }

    private void writeScreenAndLoop() throws IOException {
        mHeaderPending = false;
        writeShort(mWidth);
        writeShort(mHeight);
        mOut.write(0); // no global colour table, each frame has its own
        mOut.write(0); // background colour index
        mOut.write(0); // pixel aspect ratio
        // NETSCAPE2.0 application extension: loop count 0 = forever
        mOut.write(0x21);
        mOut.write(0xff);
        mOut.write(11);
        writeString("NETSCAPE2.0");
        mOut.write(3);
        mOut.write(1);
        writeShort(0);
        mOut.write(0);
    }

    private void writeFrame(int[] palette, byte[] indexed) throws IOException {
        // graphic control extension: disposal 1 (leave in place), no transparency
        mOut.write(0x21);
        mOut.write(0xf9);
        mOut.write(4);
        mOut.write(1 << 2);
        writeShort(mDelayCs);
        mOut.write(0);
        mOut.write(0);
        // image descriptor with a local colour table of 2^(7+1) entries
        mOut.write(0x2c);
        writeShort(0);
        writeShort(0);
        writeShort(mWidth);
        writeShort(mHeight);
        mOut.write(0x80 | 7);
        for (int i = 0; i < PALETTE_SIZE; i++) {
            int c = palette[i];
            mOut.write((c >> 16) & 0xff);
            mOut.write((c >> 8) & 0xff);
            mOut.write(c & 0xff);
        }
        mOut.write(MIN_CODE_SIZE);
        lzwEncode(indexed);
        mOut.write(0); // block terminator
    }

    /**
     * The 256 most frequent colours at 5 bits per channel (a histogram over every mSampleStep-th
     * pixel), each as the mean colour of its bin. Unused entries are black.
     */
    private int[] buildPalette(int[] pixels) {
        int[] count = new int[32768];
        long[] sums = new long[32768 * 3];
        for (int i = 0; i < pixels.length; i += mSampleStep) {
            int c = pixels[i];
            int bin = bin(c);
            count[bin]++;
            sums[bin * 3] += (c >> 16) & 0xff;
            sums[bin * 3 + 1] += (c >> 8) & 0xff;
            sums[bin * 3 + 2] += c & 0xff;
        }
        int used = 0;
        long[] ranked = new long[32768];
        for (int b = 0; b < count.length; b++) {
            if (count[b] > 0) {
                ranked[used++] = (long) count[b] << 15 | b;
            }
        }
        Arrays.sort(ranked, 0, used);
        int[] palette = new int[PALETTE_SIZE];
        for (int p = 0; p < PALETTE_SIZE && p < used; p++) {
            int best = (int) (ranked[used - 1 - p] & 0x7fff);
            int n = count[best];
            palette[p] = (int) (sums[best * 3] / n) << 16 | (int) (sums[best * 3 + 1] / n) << 8
                    | (int) (sums[best * 3 + 2] / n);
        }
        return palette;
    }

    private static int bin(int c) {
        return ((c >> 19) & 0x1f) << 10 | ((c >> 11) & 0x1f) << 5 | ((c >> 3) & 0x1f);
    }

    private byte[] mapPixels(int[] pixels, int[] palette) {
        int[] cache = new int[32768];
        Arrays.fill(cache, -1);
        byte[] out = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int b = bin(pixels[i]);
            if (cache[b] < 0) {
                cache[b] = nearest(pixels[i], palette);
            }
            out[i] = (byte) cache[b];
        }
        return out;
    }

    private static int nearest(int c, int[] palette) {
        int r = (c >> 16) & 0xff;
        int g = (c >> 8) & 0xff;
        int b = c & 0xff;
        int best = 0;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int dr = r - ((palette[i] >> 16) & 0xff);
            int dg = g - ((palette[i] >> 8) & 0xff);
            int db = b - (palette[i] & 0xff);
            int d = dr * dr + dg * dg + db * db;
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * Variable-length LZW as GIF wants it: clear code first, codes growing from 9 to 12 bits,
     * a clear code when the table is full, end code last; bits packed LSB first.
     */
    private void lzwEncode(byte[] data) throws IOException {
        int clear = 1 << MIN_CODE_SIZE;
        int end = clear + 1;
        int codeSize = MIN_CODE_SIZE + 1;
        int next = clear + 2;
        mBlockLen = 0;
        mBitBuf = 0;
        mBitCount = 0;
        Arrays.fill(mHashKeys, 0);
        writeCode(clear, codeSize);
        int prefix = data.length > 0 ? data[0] & 0xff : 0;
        for (int i = 1; i < data.length; i++) {
            int k = data[i] & 0xff;
            int key = (prefix << 8 | k) + 1;
            int slot = lookup(key);
            if (mHashKeys[slot] == key) {
                prefix = mHashCodes[slot];
                continue;
            }
            writeCode(prefix, codeSize);
            if (next < MAX_CODES) {
                mHashKeys[slot] = key;
                mHashCodes[slot] = next;
                if (next == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
                next++;
            } else {
                writeCode(clear, codeSize);
                Arrays.fill(mHashKeys, 0);
                codeSize = MIN_CODE_SIZE + 1;
                next = clear + 2;
            }
            prefix = k;
        }
        if (data.length > 0) {
            writeCode(prefix, codeSize);
            // the decoder adds one more entry on this code and may widen before the end code
            if (next == (1 << codeSize) && codeSize < 12) {
                codeSize++;
            }
        }
        writeCode(end, codeSize);
        if (mBitCount > 0) {
            addByte(mBitBuf & 0xff);
        }
        flushBlock();
    }

    private int lookup(int key) {
        int slot = (key * 31) % HASH_SIZE;
        if (slot < 0) {
            slot += HASH_SIZE;
        }
        while (mHashKeys[slot] != 0 && mHashKeys[slot] != key) {
            slot = slot + 1 == HASH_SIZE ? 0 : slot + 1;
        }
        return slot;
    }

    private void writeCode(int code, int size) throws IOException {
        mBitBuf |= code << mBitCount;
        mBitCount += size;
        while (mBitCount >= 8) {
            addByte(mBitBuf & 0xff);
            mBitBuf >>>= 8;
            mBitCount -= 8;
        }
    }

    private void addByte(int b) throws IOException {
        mBlock[mBlockLen++] = (byte) b;
        if (mBlockLen == 255) {
            flushBlock();
        }
    }

    private void flushBlock() throws IOException {
        if (mBlockLen > 0) {
            mOut.write(mBlockLen);
            mOut.write(mBlock, 0, mBlockLen);
            mBlockLen = 0;
        }
    }

    private void writeShort(int v) throws IOException {
        mOut.write(v & 0xff);
        mOut.write((v >> 8) & 0xff);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            mOut.write((byte) s.charAt(i));
        }
    }
}
