/*
 * A Picasso request handler that turns an "app-icon:" address into that installed package's icon
 * as a bitmap. canHandleRequest claims the address by its scheme alone, and load reads the package
 * name from the rest of it, asks the package manager for the icon and returns either the icon's
 * own bitmap or a copy drawn onto a new one.
 */
package app.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/** Serves "app-icon:<package>" requests with the package's icon. */
public class AppIconHandler extends RequestHandler {
    private PackageManager packageManager;

    public AppIconHandler(Context context) {
        packageManager = context.getPackageManager();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return "app-icon".equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        Drawable icon;
        try {
            icon = packageManager.getApplicationIcon(request.uri.getSchemeSpecificPart());
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package becomes an IOException, the checked failure load may throw, so
            // Picasso treats it as a failed load.
            throw new IOException(e);
        }
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null)
            return new Result(((BitmapDrawable) icon).getBitmap(), Picasso.LoadedFrom.DISK);
        // A drawable without an intrinsic size, such as a ColorDrawable, reports -1, and
        // createBitmap rejects sizes below 1, so such an icon becomes a 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(icon.getIntrinsicWidth(), 1),
                Math.max(icon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Drawables paint only inside their bounds, so this makes the icon fill the whole bitmap.
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
