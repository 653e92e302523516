/*
 * Derives the expected expansion file from SorceryApplication. The name follows
 * "main.<version>.<package>.obb", so version 3 of com.gartavio.sorcery gives
 * "main.3.com.gartavio.sorcery.obb". isEmbedded reports whether the asset "sorcery.ogg" can be
 * opened.
 */
package com.gartavio.sorcery;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

class Obb {
    static int version(Activity activity) {
        return SorceryApplication.get(activity).obbVersion();
    }

    static long size(Activity activity) {
        return SorceryApplication.get(activity).obbSize();
    }

    static String filename(Activity activity) {
        SorceryApplication app = SorceryApplication.get(activity);
        return "main." + app.obbVersion() + "." + app.getPackageName() + ".obb";
    }

    static boolean isEmbedded(Context context) {
        boolean result = false;
        try {
            InputStream stream = context.getAssets().open("sorcery.ogg");
            result = stream != null;
            stream.close();
        }
        catch (IOException ex) {
        }
        return result;
    }
}
