package pl.garnevio.literaxx.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets a typeface loaded from the app's assets on the spanned text. Each asset is loaded once and
 * kept, by name, for the life of the process.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    private final Typeface typeface;

    public TypefaceSpan(Context context, String assetName) {
        Typeface loaded = typefaces.get(assetName);
        if (loaded == null) {
            loaded = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetName);
            typefaces.put(assetName, loaded);
        }
        typeface = loaded;
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
