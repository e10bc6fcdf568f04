/*
 * Connects a follow-up editor to MainActivity.saveCrmFollowUp. The constructor stores the
 * follow-up record, the record list, the inputs and two option-array/spinner pairs, and each click
 * forwards them with the clicked view. The JSON objects are stored as references, so anything
 * saveCrmFollowUp writes into them is visible to every other holder of those objects.
 */
package com.jalroza.inventory;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CrmFollowUpEditorClickListener implements View.OnClickListener {
	public final MainActivity activity;
	public final JSONObject followUp;
	public final JSONArray records;
	public final EditText contentInput;
	/**
	 * Type and status each arrive as an options array next to its spinner. Both pairs are String[]
	 * and Spinner, so the compiler cannot catch them if they are swapped, and each pair must stay
	 * together.
	 */
	public final String[] typeOptions;
	public final Spinner typeSpinner;
	public final EditText timeInput;
	public final EditText nextTimeInput;
	public final EditText locationInput;
	public final String[] statusOptions;
	public final Spinner statusSpinner;
	public final EditText reasonInput;
	public final EditText resultInput;

	public CrmFollowUpEditorClickListener(MainActivity activity, JSONObject followUp, JSONArray records, EditText contentInput, String[] typeOptions, Spinner typeSpinner, EditText timeInput, EditText nextTimeInput, EditText locationInput, String[] statusOptions, Spinner statusSpinner, EditText reasonInput, EditText resultInput) {
		this.activity = activity;
		this.followUp = followUp;
		this.records = records;
		this.contentInput = contentInput;
		this.typeOptions = typeOptions;
		this.typeSpinner = typeSpinner;
		this.timeInput = timeInput;
		this.nextTimeInput = nextTimeInput;
		this.locationInput = locationInput;
		this.statusOptions = statusOptions;
		this.statusSpinner = statusSpinner;
		this.reasonInput = reasonInput;
		this.resultInput = resultInput;
	}

	@Override
	public void onClick(View view) {
		activity.saveCrmFollowUp(followUp, records, contentInput, typeOptions, typeSpinner, timeInput, nextTimeInput, locationInput, statusOptions, statusSpinner, reasonInput, resultInput, view);
	}
}
