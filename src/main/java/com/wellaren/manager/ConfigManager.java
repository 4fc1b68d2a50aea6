/*
 * Loads the config properties once, in the constructor, into a public Config whose fields stay
 * mutable so other code can change them later. All four keys must be present. A missing
 * ForumModuleId makes parseLong throw NumberFormatException, and a read failure is only logged,
 * which leaves the properties empty.
 */
package com.wellaren.manager;

import android.content.Context;

import com.booking.flights.R;
import com.wellaren.util.ErrorLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the app's settings from res/raw/config.properties: the theme colours and the forum module.
 */
public final class ConfigManager {
    public final Config config = new Config();

    public ConfigManager(Context context) {
        Properties properties = new Properties();
        try (InputStream in = context.getResources().openRawResource(R.raw.config)) {
            properties.load(in);
        } catch (IOException e) {
            ErrorLogger.log(e);
        }
        config.PrimaryBgColor = properties.getProperty("PrimaryBgColor");
        config.ActionBarBgColor = properties.getProperty("ActionBarBgColor");
        config.ForumModuleId = Long.parseLong(properties.getProperty("ForumModuleId"));
        config.ForumUrl = properties.getProperty("ForumUrl");
    }

    public static final class Config {
        public String PrimaryBgColor;
        public String ActionBarBgColor;
        public long ForumModuleId;
        public String ForumUrl;
    }
}
