package com.talnefen.daulet.s_camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ResourceUtil {

    /**
     * The bitmap drawable drawableId, e.g. the map's arrow marker.
     */
    public static Bitmap getBitmap(Context context, int drawableId) {
        return BitmapFactory.decodeResource(context.getResources(), drawableId);
    }
}
