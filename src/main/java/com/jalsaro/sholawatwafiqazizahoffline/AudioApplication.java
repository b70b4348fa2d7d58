package com.jalsaro.sholawatwafiqazizahoffline;

import android.app.Application;

import java.io.File;

/**
 * The app's Application class: hands the app's context to NetworkUtils and
 * sets the audio cache folder under the app's external files.
 */
public class AudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.setContext(this);
        // Runs before any screen or service is created, so cachePath is set before the cache uses
        // it.
        AudioCacheMap.cachePath = new File(getExternalFilesDir(null), "audio_cache").getPath();
    }
}
