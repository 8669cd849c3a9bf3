package com.zalivka.commons.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.caverock.androidsvg.PreserveAspectRatio;
import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.util.Locale;

/**
 * SVG helpers over androidsvg.
 */
public class SVGUtils {

    /**
     * Renders the asset SVG stretched over a (w * scale) x (h * scale) bitmap; color is the SVG's
     * "currentColor".
     */
    public static Bitmap rasterSVG(int w, int h, String assetPath, int color, float scale)
            throws IOException, SVGParseException {
        SVG svg = SVG.getFromAsset(StaticContextHolder.mCtx.getAssets(), assetPath);
        // At least 1 px per side. For example, w = 100 at scale 1.5 gives 150.
        int bw = Math.max(1, Math.round(w * scale));
        int bh = Math.max(1, Math.round(h * scale));
        // the document's own size becomes its view box, the bitmap size its new size
        if (svg.getDocumentViewBox() == null) {
            svg.setDocumentViewBox(0, 0, svg.getDocumentWidth(), svg.getDocumentHeight());
        }
        svg.setDocumentWidth(bw);
        svg.setDocumentHeight(bh);
        // STRETCH maps the view box onto the bitmap even when the aspect ratios differ.
        svg.setDocumentPreserveAspectRatio(PreserveAspectRatio.STRETCH);
        Bitmap bm = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        RenderOptions options = RenderOptions.create()
                .css(String.format(Locale.US, "svg { color: #%06x }", color & 0xffffff));
        svg.renderToCanvas(new Canvas(bm), options);
        return bm;
    }
}
