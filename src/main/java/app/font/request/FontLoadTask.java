package app.font.request;

import android.content.Context;
import android.graphics.Typeface;

import java.util.concurrent.Callable;

/**
 * This loads one font request and caches the typeface under familyName. A load with no typeface
 * leaves the cache untouched, but its result is still returned.
 */
public final class FontLoadTask implements Callable {
    public final Context context;
    public final TintHolder holder;
    public final int requestId;
    public final String familyName;

    public FontLoadTask(Context context, TintHolder holder, int requestId, String requestName) {
        this.context = context;
        this.holder = holder;
        this.requestId = requestId;
        this.familyName = requestName;
    }

    @Override
    public final Object call() {
        FontResult fontResult = FontProvider.fetchFontResult(context, holder, requestId);
        Typeface typeface = fontResult.typeface;
        if (typeface != null) {
            FontProvider.typefaceCache.put(familyName, typeface);
        }
        return  fontResult;
    }
}
