/*
 * Loads every stored group once in onCreate and keeps only those whose isGroup value equals the
 * intent's isGroup extra. The kept groups are shown in a RecyclerView whose adapter reads
 * countryList. An EditText set as the action bar's custom view calls filter on every edit, and
 * filter("") fills the list at start. filter rebuilds countryList from the kept groups and
 * notifies the adapter, and the home button finishes the activity.
 */
package org.telegram.zchat;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.telegram.messenger.R;
import org.telegram.zchat.adapter.Country;
import org.telegram.zchat.adapter.CountryAdapter;
import org.telegram.zchat.db.MySQLiteHelper;
import org.telegram.zchat.db.dataGrupos;

/**
 * Searches the groups that the push service stored on this device (MySQLiteHelper), of the kind in
 * the isGroup extra, newest first: a row matches when each typed word is in its title or text.
 */
public class SearchToolbarLight extends AppCompatActivity {

    private List<dataGrupos> grupos;
    /**
     * Shared with CountryAdapter as its backing list: filter clears and refills this same instance
     * rather than replacing it, so the adapter always reads the current rows.
     */
    private final List<Country> countryList = new ArrayList<>();
    private CountryAdapter ca;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String isGroup = getIntent().getStringExtra("isGroup");
        grupos = new ArrayList<>();
        for (dataGrupos grupo : new MySQLiteHelper(this).getAllBooks()) {
            // A null extra or a null stored value never matches, since the null check runs before
            // equals and equals(null) is false.
            if (grupo.getIsGroup() != null && grupo.getIsGroup().equals(isGroup)) {
                grupos.add(grupo);
            }
        }

        RecyclerView rv = new RecyclerView(this);
        rv.setLayoutManager(new LinearLayoutManager(this));
        ca = new CountryAdapter(this, countryList);
        rv.setAdapter(ca);
        setContentView(rv);

        EditText search = new EditText(this);
        search.setSingleLine(true);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(search);

        filter("");
    }

    private void filter(String text) {
        // Lower-casing and trimming come before splitting on runs of whitespace, so " Rock
        // Brasil" gives ["rock", "brasil"]; blank input gives [""], which every title contains, so
        // every kept group is shown.
        String[] words = text.toLowerCase(Locale.ROOT).trim().split("\\s+");
        countryList.clear();
        for (dataGrupos grupo : grupos) {
            String titulo = String.valueOf(grupo.getTitulo()).toLowerCase(Locale.ROOT);
            String info = String.valueOf(grupo.getInformacoes()).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                // A row needs each word in its title or in its text, but different words may come
                // from different fields; &= keeps looping after a miss without changing the
                // result.
                all &= titulo.contains(word) || info.contains(word);
            }
            if (all) {
                countryList.add(new Country(grupo.getTitulo(), grupo.getInformacoes(), grupo.getUsername()));
            }
        }
        ca.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
