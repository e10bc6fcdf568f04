/*
 * Ties a commission entry form to MainActivity.saveCommissionEntry. The constructor only stores
 * references to the form's inputs, spinners, row array and save button, and each click passes all
 * of them plus the clicked view to that method. The listener reads nothing itself, so the text and
 * spinner selections that reach the save are whatever the views hold when the button is pressed.
 */
package com.jalroza.inventory;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;

public final class CommissionEntryClickListener implements View.OnClickListener {
	public final MainActivity activity;
	public final EditText salesInput;
	public final EditText amountInput;
	/**
	 * Held by reference, so if an element of this array is replaced after construction, the save
	 * call receives the new value.
	 */
	public final JSONArray[] rows;
	public final Spinner periodSpinner;
	public final Spinner employeeSpinner;
	public final EditText rateInput;
	public final EditText baseInput;
	public final EditText bonusInput;
	public final EditText deductionInput;
	public final Button saveButton;

	public CommissionEntryClickListener(MainActivity activity, EditText salesInput, EditText amountInput, JSONArray[] rows, Spinner periodSpinner, Spinner employeeSpinner, EditText rateInput, EditText baseInput, EditText bonusInput, EditText deductionInput, Button saveButton) {
		this.activity = activity;
		this.salesInput = salesInput;
		this.amountInput = amountInput;
		this.rows = rows;
		this.periodSpinner = periodSpinner;
		this.employeeSpinner = employeeSpinner;
		this.rateInput = rateInput;
		this.baseInput = baseInput;
		this.bonusInput = bonusInput;
		this.deductionInput = deductionInput;
		this.saveButton = saveButton;
	}

	@Override
	public void onClick(View view) {
		activity.saveCommissionEntry(salesInput, amountInput, rows, periodSpinner, employeeSpinner, rateInput, baseInput, bonusInput, deductionInput, saveButton, view);
	}
}
