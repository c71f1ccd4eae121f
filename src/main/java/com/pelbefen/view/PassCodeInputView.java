/*
 * A scrolling passcode pad inflated from a layout. Ten digit buttons fill masked fields from left
 * to right, and a back button clears the last entry. The digits live in enteredCodes, one per
 * field, and filledCount is the index of the next field to fill. When filledCount reaches the code
 * length, the listener's OnPassCodeFilled runs. The length comes from the layout: 4 when the fifth
 * field's container is GONE, otherwise 6. Both arrays are sized from that length once, at
 * construction, after the layout is inflated.
 */
package com.pelbefen.view;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import com.pelbefen.tasks.coda.R;

public class PassCodeInputView extends ScrollView {
    private EditText[] codeFields;
    private Button[] keypadButtons;
    /**
     * Ranges from 0 to the code length. It counts entered digits and is also the index of the next
     * field.
     */
    private int filledCount;
    private PassCodeFilledListener passCodeListener;
    /**
     * One digit string per position, with "" for an empty position; getPassCode joins them.
     */
    private String[] enteredCodes;
    private final View rootView;

    public PassCodeInputView(Context context) {
        this(context, null);
    }

    public PassCodeInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PassCodeInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the root attaches the layout and returns this view itself,
        // so rootView is this ScrollView.
        this.rootView = layoutInflater.inflate(R.layout.view_passcode_input, this);

        initCodeFields();
        initKeypad();
        initCodes();
    }

    public void setOnPassCodeFilledListener(PassCodeFilledListener passCodeFilledListener) {
        this.passCodeListener = passCodeFilledListener;
    }

    public int getPassCodeLength() {
        // The length is read from the current visibility on every call, while the arrays keep the
        // length read at construction.
        boolean isFifthFieldGone = rootView.findViewById(R.id.linearLayoutPass5).getVisibility() == View.GONE;
        return (isFifthFieldGone)? 4 : 6;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    public String getPassCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < getPassCodeLength(); i++) {
            // Empty positions add "", so a partly entered code comes out shorter than the length.
            code.append(enteredCodes[i]);
        }
        return code.toString();
    }

    public void clear() {
        for (int i = 0; i < getPassCodeLength(); i++) {
            codeFields[i].setText("");
            enteredCodes[i] = "";
        }
        filledCount = 0;
    }

    public void animateFieldsFlash() {
        List<TransitionDrawable> transitions = new ArrayList<>();
        // Every field background must be a TransitionDrawable or the cast fails. Each one runs
        // forward for 250 ms and is then reversed by the delayed post.
        for (EditText codeField : codeFields) {
            TransitionDrawable transition = (TransitionDrawable) codeField.getBackground();
            transitions.add(transition);
            transition.startTransition(250);
        }
        // new Handler() posts to the looper of the calling thread, which is expected to be the UI
        // thread.
        new Handler().postDelayed(() -> reverseTransitions(transitions), 250);
    }

    private static void reverseTransitions(List<TransitionDrawable> transitions) {
        for (TransitionDrawable transition : transitions) {
            transition.reverseTransition(250);
        }
    }


    private void initCodes() {
        enteredCodes = new String[getPassCodeLength()];
        for (int i = 0; i < getPassCodeLength(); i++) enteredCodes[i] = "";
    }

    private void initKeypad() {
        // The array index matches the number in each id, but the digit entered comes from the
        // button's label text.
        keypadButtons = new Button[10];
        keypadButtons[0] = (Button) rootView.findViewById(R.id.passCodeButton0);
        keypadButtons[1] = (Button) rootView.findViewById(R.id.passCodeButton1);
        keypadButtons[2] = (Button) rootView.findViewById(R.id.passCodeButton2);
        keypadButtons[3] = (Button) rootView.findViewById(R.id.passCodeButton3);
        keypadButtons[4] = (Button) rootView.findViewById(R.id.passCodeButton4);
        keypadButtons[5] = (Button) rootView.findViewById(R.id.passCodeButton5);
        keypadButtons[6] = (Button) rootView.findViewById(R.id.passCodeButton6);
        keypadButtons[7] = (Button) rootView.findViewById(R.id.passCodeButton7);
        keypadButtons[8] = (Button) rootView.findViewById(R.id.passCodeButton8);
        keypadButtons[9] = (Button) rootView.findViewById(R.id.passCodeButton9);

        // Each button gets its own listener instance, and all of them call onDigitClicked.
        keypadButtons[0].setOnClickListener(getPassCodeButtonsListener());
        keypadButtons[1].setOnClickListener(getPassCodeButtonsListener());
        keypadButtons[2].setOnClickListener(getPassCodeButtonsListener());
        keypadButtons[3].setOnClickListener(getPassCodeButtonsListener());
        keypadButtons[4].setOnClickListener(getPassCodeButtonsListener());
        keypadButtons[5].setOnClickListener(getPassCodeButtonsListener());
        keypadButtons[6].setOnClickListener(getPassCodeButtonsListener());
        keypadButtons[7].setOnClickListener(getPassCodeButtonsListener());
        keypadButtons[8].setOnClickListener(getPassCodeButtonsListener());
        keypadButtons[9].setOnClickListener(getPassCodeButtonsListener());

        ImageButton backButton = (ImageButton) rootView.findViewById(R.id.passCodeButtonBack);
        backButton.setOnClickListener(getPassCodeButtonBackListener());
    }

    private void initCodeFields() {
        this.codeFields = new EditText[getPassCodeLength()];
        for (int i = 0; i < getPassCodeLength(); i++) {
            // Fields are found at run time by the id names passViewCharacter1, passViewCharacter2
            // and so on. Setting them not focusable means they take input only from this keypad.
            codeFields[i] = (EditText) this.rootView.findViewById(
                    this.getResources().getIdentifier("passViewCharacter" +
                            (i+1), "id", this.getContext().getPackageName()));
            codeFields[i].setFocusable(false);
        }
    }

    private OnClickListener getPassCodeButtonsListener() {
        return v -> onDigitClicked(v);
    }

    private void onDigitClicked(View v) {
        // The listener fires once the last digit is filled, and fires again on any later digit
        // press without adding a digit. passCodeListener must be set before the code fills.
        if (filledCount < getPassCodeLength()) addDigit(v);
        if (filledCount >= getPassCodeLength()) passCodeListener.OnPassCodeFilled();
    }

    private OnClickListener getPassCodeButtonBackListener() {
        return v -> onBackClicked(v);
    }

    private void onBackClicked(View v) {
        // The back button acts only while the code is not full.
        if (filledCount < getPassCodeLength()) removeDigit();
    }

    private void addDigit(View v) {
        String digit = ((Button) v).getText().toString();
        codeFields[filledCount].setText("*");
        enteredCodes[filledCount] = digit;
        moveForward();
    }

    /**
     * Clears the empty slot at filledCount, steps back, then clears the previous entry. Example:
     * with 3 filled, index 3 is cleared, filledCount becomes 2, and index 2 is cleared. At 0,
     * index 0 is cleared twice.
     */
    private void removeDigit() {
        codeFields[filledCount].setText("");
        enteredCodes[filledCount] = "";
        moveBack();
        codeFields[filledCount].setText("");
        enteredCodes[filledCount] = "";
    }

    private void moveBack() {
        filledCount--;
        if (filledCount < 0) filledCount = 0;
    }

    private void moveForward() {
        filledCount++;
        // Clamped, so filledCount never exceeds the code length.
        if (filledCount >= getPassCodeLength()) filledCount = getPassCodeLength();
    }


    /**
     * Implemented by the owner to react when every field is filled.
     */
    public interface PassCodeFilledListener {
        void OnPassCodeFilled();
    }
}
