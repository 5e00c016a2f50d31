/*
 * Creates the app-wide FoodsModule when the application starts.
 */
package tv.fun.foods;

import android.app.Application;

public class FoodsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FoodsModule.instance = new FoodsModule(this);
    }
}
