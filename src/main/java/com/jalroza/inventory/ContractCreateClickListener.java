/*
 * On each click, forwards the contract form's stored inputs, item list, id array and submit
 * button, together with the clicked view, to MainActivity.submitContract. Nothing is read or
 * checked here.
 */
package com.jalroza.inventory;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

public final class ContractCreateClickListener implements View.OnClickListener {
	public final MainActivity activity;
	public final ArrayList items;
	public final EditText titleInput;
	public final Button submitButton;
	public final long[] ids;
	public final EditText startDateInput;
	public final EditText endDateInput;
	public final EditText amountInput;
	public final EditText remarkInput;
	public final EditText codeInput;

	public ContractCreateClickListener(MainActivity activity, ArrayList items, EditText titleInput, Button submitButton, long[] ids, EditText startDateInput, EditText endDateInput, EditText amountInput, EditText remarkInput, EditText codeInput) {
		this.activity = activity;
		this.items = items;
		this.titleInput = titleInput;
		this.submitButton = submitButton;
		this.ids = ids;
		this.startDateInput = startDateInput;
		this.endDateInput = endDateInput;
		this.amountInput = amountInput;
		this.remarkInput = remarkInput;
		this.codeInput = codeInput;
	}

	@Override
	public void onClick(View view) {
		// Several arguments are EditText, so a swapped order here would still compile but hand the
		// wrong field to submitContract. Keep this order matched to that method's parameter list.
		activity.submitContract(items, titleInput, submitButton, ids, startDateInput, endDateInput, amountInput, remarkInput, codeInput, view);
	}
}
