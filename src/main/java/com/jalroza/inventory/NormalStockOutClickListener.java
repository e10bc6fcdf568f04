/*
 * Links a stock-out form to MainActivity.submitNormalStockOut. The constructor keeps references to
 * the form's inputs, item list, id array, confirmation box and submit button, and each click
 * forwards them all with the clicked view.
 */
package com.jalroza.inventory;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;

public final class NormalStockOutClickListener implements View.OnClickListener {
	public final MainActivity activity;
	public final ArrayList items;
	public final Button submitButton;
	public final EditText productInput;
	public final EditText warehouseInput;
	public final EditText quantityInput;
	public final EditText priceInput;
	public final long[] ids;
	public final EditText remarkInput;
	public final EditText operatorInput;
	public final EditText dateInput;
	/**
	 * Stored as a view reference, so its checked state is whatever the user left it at when the
	 * button is pressed.
	 */
	public final CheckBox confirmBox;

	public NormalStockOutClickListener(MainActivity activity, ArrayList items, Button submitButton, EditText productInput, EditText warehouseInput, EditText quantityInput, EditText priceInput, long[] ids, EditText remarkInput, EditText operatorInput, EditText dateInput, CheckBox confirmBox) {
		this.activity = activity;
		this.items = items;
		this.submitButton = submitButton;
		this.productInput = productInput;
		this.warehouseInput = warehouseInput;
		this.quantityInput = quantityInput;
		this.priceInput = priceInput;
		this.ids = ids;
		this.remarkInput = remarkInput;
		this.operatorInput = operatorInput;
		this.dateInput = dateInput;
		this.confirmBox = confirmBox;
	}

	@Override
	public void onClick(View view) {
		// Seven EditText arguments are interleaved with the list and the array, so a misordered
		// pair would still compile. Match submitNormalStockOut's parameters.
		activity.submitNormalStockOut(items, submitButton, productInput, warehouseInput, quantityInput, priceInput, ids, remarkInput, operatorInput, dateInput, confirmBox, view);
	}
}
