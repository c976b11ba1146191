/*
 * Lists the available profiles in a RecyclerView, shows the label of the default profile, and
 * shows a warning when the MAX profile is involved. On creation it passes the current profile's
 * position to a layout-change listener on the list, which scrolls to it.
 */
package com.torverix.popplayer;

import core.BaseActivity;
import core.Profile;
import core.ProfileAdapter;
import core.ProfilesProvider;
import core.ScrollToPositionListener;
import core.Settings;

import kotlin.Lazy;
import kotlin.LazyKt;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public final class OptimizeActivity extends BaseActivity {
    public TextView tvActive;
    public TextView tvMaxWarning;

    public RecyclerView rvProfiles;

    public final Lazy profiles = LazyKt.lazy(new ProfilesProvider(this, 5));

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureReady()) return;
        setContentView(R.layout.activity_optimize);

        tvActive = findViewById(R.id.tvActiveProfile);
        tvMaxWarning = findViewById(R.id.tvMaxWarning);
        rvProfiles = findViewById(R.id.rvProfiles);
        rvProfiles.setLayoutManager(new LinearLayoutManager(this));

        ProfileAdapter adapter = new ProfileAdapter(this, 1);
        rvProfiles.setAdapter(adapter);

        updateDisplay(Settings.currentProfile(this));

        // Scroll to active profile
        Profile current = Settings.currentProfile(this);
        // indexOf returns -1 when the current profile is not in the list; position 0 is used
        // instead.
        int idx = ((List) profiles.getValue()).indexOf(current);
        if (idx < 0) idx = 0;
        rvProfiles.addOnLayoutChangeListener(new ScrollToPositionListener(idx, 2, this));
    }

    public final void updateDisplay(Profile activeProfile) {
        Profile current = Settings.currentProfile(this);
        Profile profile = Settings.defaultProfile(this);
        tvActive.setText(getString(R.string.optimize_active_profile, getString(profile.label)));
        // The warning shows when either the stored current profile or the passed-in profile is
        // MAX. For example, passing MAX while a different profile is stored still shows it.
        tvMaxWarning.setVisibility(current == Profile.MAX || activeProfile == Profile.MAX ? View.VISIBLE : View.GONE);
    }

}
