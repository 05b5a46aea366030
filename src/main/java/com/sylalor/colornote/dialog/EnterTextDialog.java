/*
 * Shows an OK/Cancel alert whose body is an inflated text field. OK trims the field's contents and
 * hands them to the OnTextEnteredListener given to the constructor, and Cancel only closes the
 * dialog. The field is looked up in onCreate, then filled with the stored initial text and focused
 * in onStart. The soft keyboard is shown on start and hidden on stop through tasks posted to the
 * field.
 */
package com.sylalor.colornote.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.util.DialogFactory;

public class EnterTextDialog extends AlertDialog {
    
    public interface OnTextEnteredListener {
        public void onTextEntered(String text);
    }
    
    OnTextEnteredListener listener;
    String text = "";
    EditText input;

    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Leading and trailing whitespace is removed, so input made only of spaces is reported
            // as an empty string.
            String text = input.getText().toString().trim();
            listener.onTextEntered(text);
        }
    };
    
    DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Nothing
        }
    };

    public EnterTextDialog(Context context, int title,
            OnTextEnteredListener listener) {
        super(context);
        setTitle(title);
        
        setView(LayoutInflater.from(getContext()).inflate(
                R.layout.dialog_enter_text, null));
        
        this.listener = listener;
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok),
                positiveListener);
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel),
                negativeListener);
        
    }
    
    /**
     * Only stores the value, which reaches the field on the next onStart, so calling this before
     * show() sets the starting text.
     */
    public void setInitialText(String text) {
        this.text = text;
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        input = (EditText)findViewById(R.id.edit);
    }


    @Override
    protected void onStart() {
        super.onStart();
        
        // This runs on every start, so reshowing the dialog resets the field to the stored text
        // and drops earlier edits.
        input.setText(text);
        input.requestFocus();
        
        // The visible soft-input mode is set on the window before the posted request, so the
        // keyboard is asked for in both ways.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        
        // show the soft keyboard from a posted task
        input.post(new Runnable() {

            @Override
            public void run() {
                DialogFactory.showSoftInput(getContext(), input);
            }
            
        });

        
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // hide the soft keyboard from a posted task
        input.post(new Runnable() {
            
            @Override
            public void run() {
                DialogFactory.hideSoftInput(getContext(), input, true);
            }
            
        });
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }
    
}
