/*
 * Forwards a service feedback form to MainActivity.submitServiceFeedback on each click. The form
 * includes a ticket id array, nine rating checkboxes, text inputs, the submit button and a
 * feedback record. The listener only stores references, so the boxes' checked states and the
 * inputs' text are taken as they stand when the button is pressed.
 */
package com.jalroza.inventory;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;

public final class ServiceFeedbackCreateClickListener implements View.OnClickListener {
	public final MainActivity activity;
	public final long[] ticketIds;
	public final CheckBox speedBox;
	public final CheckBox qualityBox;
	public final CheckBox attitudeBox;
	public final CheckBox resultBox;
	public final CheckBox priceBox;
	public final CheckBox cleanlinessBox;
	public final CheckBox punctualityBox;
	public final CheckBox communicationBox;
	/**
	 * The nine checkboxes are passed in one run in this declared order. They all share a type, so
	 * a swap compiles but would attach a state to the wrong rating.
	 */
	public final CheckBox recommendBox;
	public final EditText commentInput;
	public final EditText contactInput;
	public final Button submitButton;
	/**
	 * A shared reference, not a copy, so changes made to it by the submit call are seen by its
	 * other holders.
	 */
	public final JSONObject feedback;
	public final EditText nameInput;
	public final EditText phoneInput;

	public ServiceFeedbackCreateClickListener(MainActivity activity, long[] ticketIds, CheckBox speedBox, CheckBox qualityBox, CheckBox attitudeBox, CheckBox resultBox, CheckBox priceBox, CheckBox cleanlinessBox, CheckBox punctualityBox, CheckBox communicationBox, CheckBox recommendBox, EditText commentInput, EditText contactInput, Button submitButton, JSONObject feedback, EditText nameInput, EditText phoneInput) {
		this.activity = activity;
		this.ticketIds = ticketIds;
		this.speedBox = speedBox;
		this.qualityBox = qualityBox;
		this.attitudeBox = attitudeBox;
		this.resultBox = resultBox;
		this.priceBox = priceBox;
		this.cleanlinessBox = cleanlinessBox;
		this.punctualityBox = punctualityBox;
		this.communicationBox = communicationBox;
		this.recommendBox = recommendBox;
		this.commentInput = commentInput;
		this.contactInput = contactInput;
		this.submitButton = submitButton;
		this.feedback = feedback;
		this.nameInput = nameInput;
		this.phoneInput = phoneInput;
	}

	@Override
	public void onClick(View view) {
		activity.submitServiceFeedback(ticketIds, speedBox, qualityBox, attitudeBox, resultBox, priceBox, cleanlinessBox, punctualityBox, communicationBox, recommendBox, commentInput, contactInput, submitButton, feedback, nameInput, phoneInput, view);
	}
}
