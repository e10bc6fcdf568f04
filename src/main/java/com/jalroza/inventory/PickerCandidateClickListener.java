/*
 * Click handler tied to one JSONObject. The constructor stores that object alongside the picker's
 * shared arrays, inputs, containers, lists and count view, and each click hands them, with the
 * clicked view, to the owning watcher's toggleCandidate. Nothing is changed here, so every effect
 * of a click comes from that call.
 */
package com.jalroza.inventory;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Forwards to the PickerTextWatcher that built it, not directly to MainActivity.
 */
public final class PickerCandidateClickListener implements View.OnClickListener {
	public final PickerTextWatcher watcher;
	/**
	 * Shared by reference with whoever created this listener, so element changes made there or
	 * inside toggleCandidate are seen on later clicks.
	 */
	public final boolean[] flags;
	public final long[] ids;
	public final JSONObject object;
	public final EditText searchInput;
	public final EditText filterInput;
	public final EditText keywordInput;
	public final LinearLayout listContainer;
	public final ArrayList items;
	public final ArrayList selected;
	public final TextView countView;
	public final LinearLayout emptyContainer;

	public PickerCandidateClickListener(PickerTextWatcher watcher, boolean[] flags, long[] ids, JSONObject object, EditText searchInput, EditText filterInput, EditText keywordInput, LinearLayout listContainer, ArrayList items, ArrayList selected, TextView countView, LinearLayout emptyContainer) {
		this.watcher = watcher;
		this.flags = flags;
		this.ids = ids;
		this.object = object;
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
	public void onClick(View view) {
		watcher.toggleCandidate(flags, ids, object, searchInput, filterInput, keywordInput, listContainer, items, selected, countView, emptyContainer, view);
	}
}
