/*
 * Sets up the process: it starts the store utilities, keeps this instance for static context
 * access, and builds one Picasso shared app-wide with an added AppIconHandler request handler.
 */
package kk.applocker;

import android.app.Application;
import android.content.Context;

import com.squareup.picasso.Picasso;

import kk.androidutils.StoreUtils;
import app.data.AppIconHandler;

public class UILApplication extends Application {

    public static Picasso picasso;
    private static UILApplication instance;
    /**
     * Valid only after onCreate has set instance.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        StoreUtils.initStoreName(0);

        instance = this;

        picasso = new Picasso.Builder(getApplicationContext())
                .addRequestHandler(new AppIconHandler(this))
                .build();
    }
}
