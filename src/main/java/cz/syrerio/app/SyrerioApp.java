package cz.syrerio.app;

import android.app.Application;

/**
 * The application of an app built on the base framework: the app names its default activity,
 * version and id.
 */
public abstract class SyrerioApp extends Application {

    public abstract Class<?> getDefaultActivityClass();

    public abstract String getVersionName();

    public abstract String getApplicationId();
}
