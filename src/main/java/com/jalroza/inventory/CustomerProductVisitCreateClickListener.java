/*
 * On each click, passes a visit form's inputs, the selected product list, a product id array and
 * the submit button, with the clicked view, to MainActivity.submitCustomerProductVisit. The
 * listener only holds references and does no work itself.
 */
package com.jalroza.inventory;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

public final class CustomerProductVisitCreateClickListener implements View.OnClickListener {
	public final MainActivity activity;
	public final EditText visitDateInput;
	/**
	 * A raw ArrayList, so element types are not checked here. The list is shared by reference, and
	 * its contents at click time are what get submitted.
	 */
	public final ArrayList selectedProducts;
	public final Button submitButton;
	public final long[] productIds;
	public final EditText noteInput;
	public final EditText followUpInput;
	public final EditText resultInput;
	public final EditText contactInput;

	public CustomerProductVisitCreateClickListener(MainActivity activity, EditText visitDateInput, ArrayList selectedProducts, Button submitButton, long[] productIds, EditText noteInput, EditText followUpInput, EditText resultInput, EditText contactInput) {
		this.activity = activity;
		this.visitDateInput = visitDateInput;
		this.selectedProducts = selectedProducts;
		this.submitButton = submitButton;
		this.productIds = productIds;
		this.noteInput = noteInput;
		this.followUpInput = followUpInput;
		this.resultInput = resultInput;
		this.contactInput = contactInput;
	}

	@Override
	public void onClick(View view) {
		activity.submitCustomerProductVisit(visitDateInput, selectedProducts, submitButton, productIds, noteInput, followUpInput, resultInput, contactInput, view);
	}
}
