/*
 * Form screen for running one action. It reads the action ids and ActionInfo from its arguments
 * and lets ActionInfoSection build the argument views and collect their values. Argument choices
 * made on another screen come back through setSelectedValues. Pressing the process button hands
 * the collected arguments to the ActionProcessedListener, hides the keyboard and leaves the screen.
 * setActionCallback must have been called before that button is pressed.
 */
package com.pelbefen.tasks.screen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.ActionArgumentValue;
import com.pelbefen.tasks.entity.ActionInfo;
import com.pelbefen.tasks.entity.ServerId;

import java.util.ArrayList;
import java.util.List;

import unnamed.ActionInfoSection;
import unnamed.ActionListHolder;
import unnamed.ActionProcessedListener;
import unnamed.BaseFragment;
import unnamed.FragmentCounter;
import unnamed.FragmentListener;

public class ActionProcessFragment extends BaseFragment {
    /**
     * Set in attachHost by casting the host context, which must implement FragmentCounter,
     * FragmentListener and ActionListHolder.
     */
    private FragmentCounter listener;
    private FragmentListener navigator;
    private ActionListHolder host;
    private ActionInfoSection adapter;
    /**
     * Kept as an ArrayList because it is read from and passed on as a parcelable list.
     */
    private ArrayList<ServerId> actionIds;
    private ActionInfo actionInfo;
    private ActionProcessedListener callback;

    @Override
    protected void onContextReady(Context context) {
        this.attachHost(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            this.actionIds = args.getParcelableArrayList("ActionId");
            this.actionInfo = args.getParcelable("ActionInfo");
            if (this.actionInfo != null) {
                // Uses listener, so attachHost must already have run from onContextReady.
                this.listener.setCount(this.actionInfo.label, this.listener.getCount(this));
                this.adapter = new ActionInfoSection(this.getActivity(), this.navigator, this.actionIds, this.actionInfo);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // With no ActionInfo there is no adapter and null is returned, so the screen has no
        // content.
        if (this.adapter != null) {
            view = this.adapter.getView(inflater, container);
            this.bindProcessButton(view);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.adapter != null) {
            // Refreshes the section each time so argument values set while another screen was on
            // top are shown.
            this.adapter.refresh();
        }

        // Clears the host's action result to null every time this runs.
        this.host.setActionInfos(null);
    }

    public void setActionCallback(ActionProcessedListener callback) {
        this.callback = callback;
    }

    public void setSelectedValues(int argumentPosition, List<ActionArgumentValue> selectedValueList) {
        if (this.adapter != null) {
            // argumentPosition is the position ActionArgumentChoiceFragment received and echoed
            // back. Without an adapter the values are dropped.
            this.adapter.onArgumentValuesChanged(argumentPosition, selectedValueList);
        }

    }

    private void bindProcessButton(View view) {
        Button processButton = (Button)view.findViewById(R.id.processActionButton);
        // The button carries the action's own label.
        processButton.setText(this.actionInfo.label);
        processButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ActionProcessFragment.this.onProcessClicked(v);
            }
        });
    }

    private void onProcessClicked(View v) {
        this.callback.onActionProcessed(this.adapter.buildProcessedAction());
        // The keyboard is hidden using the clicked button's window token before going back.
        InputMethodManager imm = (InputMethodManager)this.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        this.requireActivity().onBackPressed();
    }

    private void attachHost(Context context) {
        this.listener = (FragmentCounter)context;
        this.navigator = (FragmentListener)context;
        this.host = (ActionListHolder)context;
    }
}
