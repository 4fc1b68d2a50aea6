/*
 * Builds the launcher from the app config: the theme and action bar colour come from
 * ConfigManager, and the content is a ForumAccountFragment for the configured ForumModuleId. The
 * sign-in and sign-up forms report back through onActivityResult, which swaps in a new fragment so
 * the account view loads again.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.booking.flights.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;
import com.wellaren.manager.ConfigManager;

/** The launcher: shows the configured forum module's account screen. */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ConfigManager.Config config = ((ApplicationContext) getApplication()).configManager.config;
        // The theme has to be set before super.onCreate creates the views. Any PrimaryBgColor
        // other than exactly "DARK" gives the light theme.
        setTheme(config.PrimaryBgColor.equals("DARK") ? R.style.AppTheme_Dark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // Color.parseColor throws IllegalArgumentException for a value it cannot parse.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(config.ActionBarBgColor)));
        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            refreshNavigation();
        }
    }

    /** Shows a fresh account screen, so it reloads the account as it now stands. */
    public void refreshNavigation() {
        Bundle arguments = new Bundle();
        arguments.putLong("ARG_MODULE_ID", ((ApplicationContext) getApplication()).configManager.config.ForumModuleId);
        ForumAccountFragment fragment = new ForumAccountFragment();
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3 is the sign-in form's request code and 7 the sign-up form's, as AccountCardTest
        // checks. A cancelled or refused form leaves the screen as it is.
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
            refreshNavigation();
        }
    }
}
