/*
 * Edits one Text, Integer or Decimal field value. The field name from the arguments is the title,
 * the previous value is shown above an input whose keyboard follows the field type, and OK hands
 * the typed text to the host's TextListener, hides the keyboard and leaves the screen.
 */
package com.pelbefen.tasks.screen;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelbefen.tasks.coda.R;

import unnamed.BaseFragment;
import unnamed.FragmentCounter;
import unnamed.LocalizedStrings;
import unnamed.TextListener;
import unnamed.UiUtils;

public class TaskFieldTypedValueFragment extends BaseFragment {
    /**
     * Set in attachHost by casting the host context, which must implement FragmentCounter and
     * TextListener.
     */
    private FragmentCounter listener;
    private TextListener textListener;
    private String fieldName;
    private String previousValue;
    private String type;
    private EditText valueEdit;

    @Override
    protected void onContextReady(Context context) {
        this.attachHost(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            this.fieldName = args.getString("FieldName");
            this.previousValue = args.getString("PreviousValue");
            this.type = args.getString("Type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.task_field_typed_value, container, false);
        ((TextView)view.findViewById(R.id.typedValuePrevious)).setText(this.previousValue);
        this.valueEdit = (EditText)view.findViewById(R.id.typedValueEdit);
        this.valueEdit.setInputType(this.inputTypeFor(this.type));
        this.valueEdit.setText(this.previousValue);
        this.valueEdit.setSelection(this.valueEdit.getText().length());
        Button okButton = (Button)view.findViewById(R.id.typedValueOkButton);
        okButton.setText(LocalizedStrings.getString(this.getActivity(), 81));
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TaskFieldTypedValueFragment.this.onOkClicked(v);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.listener.setCount(this.fieldName, this.listener.getCount(this));
    }

    private int inputTypeFor(String valueType) {
        // Integer and Decimal get a signed number keyboard, Decimal with a decimal point; any
        // other type is plain text.
        if ("Integer".equalsIgnoreCase(valueType)) {
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
        } else if ("Decimal".equalsIgnoreCase(valueType)) {
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        return InputType.TYPE_CLASS_TEXT;
    }

    private void onOkClicked(View v) {
        this.textListener.onTextEntered(this.valueEdit.getText().toString());
        UiUtils.hideKeyboard(this.requireActivity(), v.getWindowToken(), 0);
        this.requireActivity().onBackPressed();
    }

    private void attachHost(Context context) {
        this.listener = (FragmentCounter)context;
        this.textListener = (TextListener)context;
    }
}
