/*
 * Wraps an EditText as a date field that is filled only through a DatePickerDialog opened on tap.
 * The chosen date lives in a Calendar, is written to the field as dd/MM/yyyy, and is then
 * validated and repainted. Text validity and whether the date lies on the allowed side of now are
 * tracked separately: IsValid returns the first, and IsDateInvalid reports the second from the
 * last IsValid call.
 */
package com.garnelin.kwikpay.inputs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.garnelin.kwikpay.validators.GeneralValidator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EditDatePicker extends BaseInput implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    public static final String TAG = "EditDatePicker";

    private Calendar myCalendar;
    private final SimpleDateFormat sdFormat;
    private boolean showYearFirst = false;
    private boolean optional = false;
    private boolean dateFuture = false;
    private boolean datePast = false;
    private boolean dateFailed = false;


    public EditDatePicker(Context context, EditText textBox) {
        super(context, textBox);
        // Only a click listener is registered, not the TextWatcher, so text changes don't trigger
        // validation; invokeText does that after each pick.
        editText.setOnClickListener(this);
        myCalendar = Calendar.getInstance();
        sdFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    }

    public EditDatePicker(Context context, EditText textBox, Calendar initialDate) {
        this(context, textBox);
        // The caller's Calendar object is kept by reference, so dates picked here change that same
        // object.
        myCalendar = initialDate;
    }

    public boolean isDateFuture() {
        return dateFuture;
    }

    /**
     * Past and future restrictions are kept mutually exclusive: either setter sets the other flag
     * to its opposite, so afterwards exactly one is true, while both start false.
     */
    public void setDateFuture(boolean dateFuture) {
        this.dateFuture = dateFuture;
        this.datePast = !dateFuture;
    }

    public boolean isDatePast() {
        return datePast;
    }

    public void setDatePast(boolean datePast) {
        this.datePast = datePast;
        this.dateFuture = !datePast;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public void setShowYearFirst(boolean value) { showYearFirst = value; }

    public void invokeText() {
        editText.setText(sdFormat.format(myCalendar.getTime()));
        IsValid();
        UpdateInput();
    }

    public Calendar GetCalendar() {
        return myCalendar;
    }

    /**
     * A required field must be non-empty and have 8 characters after RemoveNonNumber, as a
     * dd/MM/yyyy date does; optional fields skip this. The past/future check always runs and
     * compares the whole Calendar, time of day included, with the current instant.
     */
    @Override
    public boolean IsValid() {
        invalidated = false;
        if (!optional) {
            invalidated = TextUtils.isEmpty(getText());
            if (!invalidated) {
                invalidated = GetParameterVersion().length() != 8;
            }
        }
        dateFailed = false;
        if (isDatePast()) {
            dateFailed = myCalendar.after(Calendar.getInstance());
        }
        if (isDateFuture()) {
            dateFailed = myCalendar.before(Calendar.getInstance());
        }
        return !invalidated;
    }

    public boolean IsDateInvalid() {
        return dateFailed;
    }

    public String GetParameterVersion() {
        String text = getText();
        text = GeneralValidator.RemoveNonNumber(text);
        return text;
    }
    
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, month);
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        invokeText();
    }

    @Override
    public void onClick(View v) {
        DatePickerDialog dp = new DatePickerDialog(ctx, this,
                myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));
        // On cancel, an optional field is cleared and a required one keeps its previous text.
        dp.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (isOptional()) {
                    editText.setText("");
                }
            }
        });
        // The picker limits mirror the IsValid check and use the current time as the bound.
        if (isDatePast()) {
            dp.getDatePicker().setMaxDate(System.currentTimeMillis());
        }
        if (isDateFuture()) {
            dp.getDatePicker().setMinDate(System.currentTimeMillis());
        }

        if (showYearFirst) {
            // Clicks the first touchable view inside the picker before the dialog is shown.
            List<View> list = dp.getDatePicker().getTouchables();
            list.get(0).performClick();
        }
        dp.show();
    }

    @Override
    public void requestFocus() {
        // Opens the picker instead of focusing the field; passing null works because onClick
        // ignores its view.
        UpdateInput();
        onClick(null);
    }
}
