/*
 * Application class that gives the framework base class its launch activity and this build's
 * version name and application id.
 */
package cz.syrerio.fishapp;

import cz.syrerio.app.SyrerioApp;

public class App extends SyrerioApp {

    @Override
    public Class<?> getDefaultActivityClass() {
        return MainActivity.class;
    }

    @Override
    public String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public String getApplicationId() {
        return BuildConfig.APPLICATION_ID;
    }

}
