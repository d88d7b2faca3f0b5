/*
 * Reads all default shared preferences and copies them into a TreeMap, so keys come out in String
 * order (case-sensitive, capitals first). Each entry becomes one row of the list.
 */
package net.belrivel.android.calary;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * System screen listing every stored preference as "key = value", sorted by key
 */
public class ShowPrefsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showprefs);
		List<String> lines = new ArrayList<String>();
		Map<String, ?> prefs = new TreeMap<String, Object>(PreferenceManager.getDefaultSharedPreferences(this).getAll());
		for (Map.Entry<String, ?> pref : prefs.entrySet())
			lines.add(pref.getKey() + " = " + pref.getValue());
		ListView list = (ListView) findViewById(R.id.prefslist);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
	}
}
