/*
 * Keeps a tappable list of JSON candidates in listContainer in step with three search fields and a
 * selection list. Text changes call render, which rebuilds every row from items. Each row gets a
 * PickerCandidateClickListener that calls back into toggleCandidate with the same shared arrays
 * and lists. toggleCandidate flips the tapped candidate in selected, records an id in ids[0],
 * clears the fields while flags[0] is raised, then renders once.
 */
package com.jalroza.inventory;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The picker's text watcher. searchInput, filterInput and keywordInput narrow the candidates in
 * items together, each against name, spec and code; a tap on a candidate toggles it in selected.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class PickerTextWatcher implements TextWatcher {
	public final MainActivity activity;
	public final boolean[] flags;
	// ids[0] ends up holding the id of the most recently added candidate still in selected, or 0
	// when nothing is selected.
	public final long[] ids;
	public final EditText searchInput;
	public final EditText filterInput;
	public final EditText keywordInput;
	public final LinearLayout listContainer;
	public final ArrayList items;
	public final ArrayList selected;
	public final TextView countView;
	public final LinearLayout emptyContainer;

	public PickerTextWatcher(MainActivity activity, boolean[] flags, long[] ids, EditText searchInput, EditText filterInput, EditText keywordInput, LinearLayout listContainer, ArrayList items, ArrayList selected, TextView countView, LinearLayout emptyContainer) {
		this.activity = activity;
		this.flags = flags;
		this.ids = ids;
		this.searchInput = searchInput;
		this.filterInput = filterInput;
		this.keywordInput = keywordInput;
		this.listContainer = listContainer;
		this.items = items;
		this.selected = selected;
		this.countView = countView;
		this.emptyContainer = emptyContainer;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// flags[0] is held while a tap clears the three fields, so they redraw once, not three times.
		if (!flags[0]) render();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/** Redraws the candidates that match all three fields, the count, and the nothing-picked note. */
	void render() {
		// Each call rebuilds every row from scratch, so checkmarks and filtering never lag behind
		// selected or the fields.
		listContainer.removeAllViews();
		for (Object item : items) {
			JSONObject object = (JSONObject) item;
			// The fields are joined with spaces and lowercased, so one term can span them: name
			// "A4 Paper", spec "70g" and code "P01" give "a4 paper 70g p01", which matches "paper
			// 70g" typed into any field.
			String text = (object.optString("name") + " " + object.optString("spec") + " " + object.optString("code")).toLowerCase();
			// A blank field gives an empty term, which every text contains, so blank fields filter
			// nothing; a row shows only when all three terms match.
			if (!text.contains(term(searchInput)) || !text.contains(term(filterInput)) || !text.contains(term(keywordInput))) continue;
			TextView row = new TextView(activity);
			row.setText((selected.contains(object) ? "☑ " : "☐ ") + object.optString("name") + "  " + object.optString("spec") + "  " + object.optString("code"));
			row.setTextSize(16);
			row.setPadding(8, 14, 8, 14);
			// Each row gets its own listener holding that row's object, so a tap toggles exactly
			// that candidate.
			row.setOnClickListener(new PickerCandidateClickListener(this, flags, ids, object, searchInput, filterInput, keywordInput, listContainer, items, selected, countView, emptyContainer));
			listContainer.addView(row);
		}
		countView.setText("已选 " + selected.size() + " 项");
		// The note follows the selection only, not how many rows the filters leave.
		emptyContainer.setVisibility(selected.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private static String term(EditText input) {
		return input.getText().toString().trim().toLowerCase();
	}

	public void toggleCandidate(boolean[] flags, long[] ids, JSONObject object, EditText searchInput, EditText filterInput, EditText keywordInput, LinearLayout listContainer, ArrayList items, ArrayList selected, TextView countView, LinearLayout emptyContainer, View view) {
		// remove returns false when object was absent, so this one line both deselects and
		// selects.
		if (!selected.remove(object)) selected.add(object);
		// The last element is the most recent add; optLong yields 0 when the object has no id.
		ids[0] = selected.isEmpty() ? 0 : ((JSONObject) selected.get(selected.size() - 1)).optLong("id");
		flags[0] = true;
		searchInput.setText("");
		filterInput.setText("");
		keywordInput.setText("");
		flags[0] = false;
		render();
	}
}
