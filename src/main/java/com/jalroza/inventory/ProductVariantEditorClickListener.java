/*
 * Binds one product variant record and its editor to MainActivity.saveProductVariant. The
 * constructor stores the record, the editor's text inputs, an enabled checkbox and the save
 * button, and each click forwards all of them with the clicked view.
 */
package com.jalroza.inventory;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;

public final class ProductVariantEditorClickListener implements View.OnClickListener {
	public final MainActivity activity;
	public final EditText nameInput;
	/**
	 * The same JSONObject instance is kept, not a copy, so any edits saveProductVariant makes to
	 * it are visible to all other code holding that object.
	 */
	public final JSONObject variant;
	public final EditText skuInput;
	public final EditText barcodeInput;
	public final EditText priceInput;
	public final EditText costInput;
	public final EditText stockInput;
	public final EditText weightInput;
	public final EditText colorInput;
	public final EditText sizeInput;
	public final CheckBox enabledBox;
	public final Button saveButton;

	public ProductVariantEditorClickListener(MainActivity activity, EditText nameInput, JSONObject variant, EditText skuInput, EditText barcodeInput, EditText priceInput, EditText costInput, EditText stockInput, EditText weightInput, EditText colorInput, EditText sizeInput, CheckBox enabledBox, Button saveButton) {
		this.activity = activity;
		this.nameInput = nameInput;
		this.variant = variant;
		this.skuInput = skuInput;
		this.barcodeInput = barcodeInput;
		this.priceInput = priceInput;
		this.costInput = costInput;
		this.stockInput = stockInput;
		this.weightInput = weightInput;
		this.colorInput = colorInput;
		this.sizeInput = sizeInput;
		this.enabledBox = enabledBox;
		this.saveButton = saveButton;
	}

	@Override
	public void onClick(View view) {
		// variant sits between nameInput and skuInput, and nine EditText arguments surround it.
		// Keep this order matched to saveProductVariant's signature so that no two fields trade
		// places.
		activity.saveProductVariant(nameInput, variant, skuInput, barcodeInput, priceInput, costInput, stockInput, weightInput, colorInput, sizeInput, enabledBox, saveButton, view);
	}
}
