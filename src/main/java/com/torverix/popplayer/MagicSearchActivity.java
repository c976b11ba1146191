/*
 * Lets a signed-in user pick a search mode from a single-choice list and type an optional query,
 * then opens ChannelListActivity in smart mode for that mode. The chosen index, query and list
 * scroll position are kept in fields, written to the instance-state bundle and read back in
 * onCreate. selectMode also flags them to be reapplied in onResume when the user comes back from
 * the channel list. The activity finishes at once when no account is found in DataHolder or in
 * Settings.
 */
package com.torverix.popplayer;

import core.BaseActivity;
import core.EditorActionListener;
import core.ModeClickListener;
import core.SearchClickListener;
import core.SearchMode;
import core.Settings;

import kotlin.enums.EnumEntries;


import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.List;

public final class MagicSearchActivity extends BaseActivity {

  public final EnumEntries modes = SearchMode.getEntries();
  /**
   * Stores the list's current scroll position before leaving, so onResume can put the list back
   * where it was. The query is sent only when it is non-empty; a blank field gives a null
   * catalog_search_query extra.
   */
  public final void selectMode(int index) {
    modeIndex = RangesKt.coerceIn(index, 0, modes.size() - 1);
    pendingRestore = true; // restored in onResume
    scrollIndex = modesList.getFirstVisiblePosition();
    View first = modesList.getChildAt(0);
    scrollTop = first != null ? first.getTop() : 0;
    SearchMode mode = (SearchMode) modes.get(modeIndex);
    String title = getString(mode.label);
    String query = queryField.getText().toString().trim();
    startActivity(new Intent(this, ChannelListActivity.class).putExtra("mode", "smart")
        .putExtra("magicSearch", mode.name()).putExtra("title", title)
        .putExtra(EXTRA_CATALOG_SEARCH_QUERY, query.length() > 0 ? query : null));
  }
  public EditText queryField;

  public Button searchButton;

  public ListView modesList;

  public int modeIndex;

  public int scrollIndex;

  public int scrollTop;

  public boolean pendingRestore;

  public int lastClickedPosition = -1;

  private static final String STATE_QUERY = "magic_search.query";

  private static final String STATE_MODE_INDEX = "magic_search.modeIndex";

  private static final String STATE_SCROLL_INDEX = "magic_search.scrollIndex";

  private static final String STATE_SCROLL_TOP = "magic_search.scrollTop";

  private static final String EXTRA_CATALOG_SEARCH_QUERY = "catalog_search_query";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When ensureReady fails, onCreate returns before any view is bound and queryField stays null;
    // onSaveInstanceState checks for that.
    if (!ensureReady()) return;
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    // Falls back to the stored account and token when the session has none. The token is loaded
    // only together with a stored account.
    if (DataHolder.playlist == null) {
      PlaylistConfig creds = Settings.loadAccount(this);
      if (creds != null) {
        DataHolder.playlist = creds;
        DataHolder.deviceName = Settings.loadDeviceName(this);
      }
    }
    // If there is still no account after the fallback, the activity finishes before
    // setContentView, so no views or listeners are created.
    if (DataHolder.playlist == null) {
        finish();
        return;
    }
    setContentView(R.layout.activity_magic_search);
    queryField = findViewById(R.id.titleFilter);
    searchButton = findViewById(android.R.id.button1);
    modesList = findViewById(R.id.modesList);

    modeIndex = savedInstanceState != null ? RangesKt.coerceIn(savedInstanceState.getInt(STATE_MODE_INDEX, 0), 0, modes.size() - 1) : 0;

    // query
    String initialQuery = savedInstanceState != null ? savedInstanceState.getString(STATE_QUERY) : null;
    // The query comes first from saved state, then from the launching intent, then defaults to
    // empty. A rotation therefore keeps what the user typed rather than the intent extra.
    if (initialQuery == null) initialQuery = getIntent().getStringExtra(EXTRA_CATALOG_SEARCH_QUERY);
    if (initialQuery == null) initialQuery = "";
    if (initialQuery.length() > 0) {
      queryField.setText(initialQuery);
      // Puts the cursor after the restored text.
      queryField.setSelection(initialQuery.length());
    }

    List<String> labels = new ArrayList<>(modes.size());
    for (Object m : modes) labels.add(getString(((SearchMode) m).label));
    modesList.setAdapter(new ArrayAdapter<>(
      this,
      android.R.layout.simple_list_item_single_choice,
      labels
    ));
    // Marks the restored mode as checked in the single-choice list.
    modesList.setItemChecked(modeIndex, true);

    // Restore the scroll position
    scrollIndex = savedInstanceState != null ? savedInstanceState.getInt(STATE_SCROLL_INDEX, modeIndex) : modeIndex;
    scrollTop = savedInstanceState != null ? savedInstanceState.getInt(STATE_SCROLL_TOP, 0) : 0;
    // Without saved state, the checked mode becomes the first visible row at offset 0.
    modesList.setSelectionFromTop(scrollIndex, scrollTop);

    modesList.setOnItemClickListener(new ModeClickListener(this, 0));
    searchButton.setOnClickListener(new SearchClickListener(this, 3));
    queryField.setOnEditorActionListener(new EditorActionListener(this, 2));

    // On TV focus the list, elsewhere the query field
    if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
      modesList.requestFocus();
    } else {
      queryField.requestFocus();
    }
  }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on every resume, whether or not a restore is pending.
        lastClickedPosition = -1;
        // Restore the list state saved by selectMode
        if (pendingRestore) {
            // Cleared first, so a later resume without a new selectMode call leaves the list where
            // the user left it.
            pendingRestore = false;
            modesList.setSelectionFromTop(scrollIndex, scrollTop);
            modesList.setItemChecked(modeIndex, true);
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
                modesList.requestFocus();
            } else {
                searchButton.requestFocus();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (queryField != null) {
            // The scroll position is read from the live list here, not from scrollIndex, which is
            // updated only in selectMode.
            outState.putString(STATE_QUERY, queryField.getText().toString());
            outState.putInt(STATE_MODE_INDEX, modeIndex);
            outState.putInt(STATE_SCROLL_INDEX, modesList.getFirstVisiblePosition());
            View first = modesList.getChildAt(0);
            outState.putInt(STATE_SCROLL_TOP, first != null ? first.getTop() : 0);
        }
    }

}
