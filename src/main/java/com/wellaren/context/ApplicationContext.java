/*
 * Creates the shared services once per process in onCreate, in this order: Fresco, then
 * ConfigManager, AccountSession and CredentialStore. Screens reach these services by casting their
 * application. The fields stay null until onCreate runs, and the tests change values on
 * configManager.config at runtime.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.wellaren.manager.AccountSession;
import com.wellaren.manager.ConfigManager;
import com.wellaren.manager.CredentialStore;

/**
 * The application: sets up Fresco, then the app's config, the forum session and the stored
 * credentials that every screen reaches through its application context.
 */
public class ApplicationContext extends Application {
    public ConfigManager configManager;
    public AccountSession accountSession;
    public CredentialStore credentialStore;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco is set to buffer memory chunks with its native code disabled, which keeps the
        // image pipeline off its native libraries.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true).build());
        configManager = new ConfigManager(this);
        accountSession = new AccountSession(this);
        credentialStore = new CredentialStore(this);
    }
}
