// Stand-in for LitePal's LitePalApplication (library not served): an Application that keeps itself
// as the context that the DataSupport stand-in opens its database with.
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {
    private static Context context;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        context = this;
    }

    public static Context getContext() {
        if (context == null) throw new IllegalStateException("The Application is not a LitePalApplication");
        return context;
    }
}
