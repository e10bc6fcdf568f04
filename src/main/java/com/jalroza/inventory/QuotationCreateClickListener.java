/*
 * Ties a quotation form to MainActivity.submitQuotation. The constructor stores references to the
 * form's inputs, currency spinner, item list, tax-rate array, quotation record and lines, plus two
 * ids. Each click then forwards all nineteen values with the clicked view. Nothing is calculated
 * here, so any subtotal or total in the inputs is taken as it stands at click time.
 */
package com.jalroza.inventory;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QuotationCreateClickListener implements View.OnClickListener {
	public final MainActivity activity;
	public final ArrayList items;
	public final EditText customerInput;
	/**
	 * An int array held by reference, so any element changed after construction is what
	 * submitQuotation receives.
	 */
	public final int[] taxRates;
	public final Spinner currencySpinner;
	/**
	 * customerId and validId are primitives copied at construction, so they stay fixed for this
	 * listener even if the form changes later. Submitting with a different id needs a new
	 * listener.
	 */
	public final long customerId;
	public final JSONObject quotation;
	public final JSONArray lines;
	public final long validId;
	public final EditText dateInput;
	public final EditText expireInput;
	public final EditText quantityInput;
	public final EditText priceInput;
	public final EditText taxInput;
	public final EditText shippingInput;
	public final EditText subtotalInput;
	public final EditText grandTotalInput;
	public final EditText termsInput;
	public final EditText contactInput;
	public final Button submitButton;

	public QuotationCreateClickListener(MainActivity activity, ArrayList items, EditText customerInput, int[] taxRates, Spinner currencySpinner, long customerId, JSONObject quotation, JSONArray lines, long validId, EditText dateInput, EditText expireInput, EditText quantityInput, EditText priceInput, EditText taxInput, EditText shippingInput, EditText subtotalInput, EditText grandTotalInput, EditText termsInput, EditText contactInput, Button submitButton) {
		this.activity = activity;
		this.items = items;
		this.customerInput = customerInput;
		this.taxRates = taxRates;
		this.currencySpinner = currencySpinner;
		this.customerId = customerId;
		this.quotation = quotation;
		this.lines = lines;
		this.validId = validId;
		this.dateInput = dateInput;
		this.expireInput = expireInput;
		this.quantityInput = quantityInput;
		this.priceInput = priceInput;
		this.taxInput = taxInput;
		this.shippingInput = shippingInput;
		this.subtotalInput = subtotalInput;
		this.grandTotalInput = grandTotalInput;
		this.termsInput = termsInput;
		this.contactInput = contactInput;
		this.submitButton = submitButton;
	}

	@Override
	public void onClick(View view) {
		// The two long arguments sit fifth and eighth, and ten EditText arguments follow. Swapping
		// same-typed arguments compiles silently, so keep this order exactly matched to
		// submitQuotation.
		activity.submitQuotation(items, customerInput, taxRates, currencySpinner, customerId, quotation, lines, validId, dateInput, expireInput, quantityInput, priceInput, taxInput, shippingInput, subtotalInput, grandTotalInput, termsInput, contactInput, submitButton, view);
	}
}
