/*
 * Shows the arguments of one ActionInfo in a RecyclerView and enables the process button only when
 * every mandatory argument has a value. refresh binds the argument adapter and then sets the
 * button state. Value changes come back through onArgumentValuesChanged, which writes them into
 * the ActionInfo's own argument list and rechecks the button. buildProcessedAction then packs that
 * same list, with the section's server ids, into a ProcessedAction.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.ActionArgument;
import com.pelbefen.tasks.entity.ActionArgumentInfo;
import com.pelbefen.tasks.entity.ActionArgumentValue;
import com.pelbefen.tasks.entity.ActionInfo;
import com.pelbefen.tasks.entity.ProcessedAction;
import com.pelbefen.tasks.entity.ServerId;

import java.util.ArrayList;
import java.util.List;

public class ActionInfoSection
{
    private final Activity activity;
    private final FragmentListener listener;
    /**
     * Stored as given and passed both to the adapter and to every ProcessedAction built here.
     */
    private final ArrayList<ServerId> serverIds;
    private final ActionInfo actionInfo;
    /**
     * Created by the first refresh that finds a non-null argument list and reused afterwards; null
     * until then.
     */
    private ActionArgumentAdapter argumentAdapter;
    
    private final View view;
    private final RecyclerView recyclerView;
    
    public ActionInfoSection(Activity activity, FragmentListener listener, ArrayList<ServerId> serverIds, ActionInfo actionInfo)
    {
        this.activity = activity;
        this.listener = listener;
        this.serverIds = serverIds;
        this.actionInfo = actionInfo;
        // Inflated once with no parent, so every getView call hands out this same view.
        this.view = this.activity.getLayoutInflater().inflate(R.layout.action_argument_info, null);
        this.recyclerView = this.view.findViewById(R.id.actionArgumentInfoList);
    }

    /**
     * Both parameters are ignored because the view was already built in the constructor.
     */
    public View getView(LayoutInflater inflater, ViewGroup parent)
    {
        return this.view;
    }
    
    /**
     * Call after the argument list changes so that the list and the button state match it.
     */
    public void refresh()
    {
        setupAdapter();
        updateProcessButton();
    }
    
    /**
     * The id -1 is not read by ProcessedActionStore.save, which stores the action under the next
     * free id it computes itself.
     */
    public ProcessedAction buildProcessedAction()
    {
        return new ProcessedAction(-1, actionInfo.label, actionInfo.actionType, serverIds, actionInfo.getActionId(), buildArguments());
    }
    
    /**
     * Builds one ActionArgument per ActionArgumentInfo, in list order, from its id and current
     * values.
     */
    private List<ActionArgument> buildArguments()
    {
        List<ActionArgument> arguments = new ArrayList<ActionArgument>();
        for (ActionArgumentInfo argumentInfo : actionInfo.getActionArgumentList())
        {
            arguments.add(new ActionArgument(argumentInfo.getActionArgumentId(), argumentInfo.getValuesInAList()));
        }
        return arguments;
    }
    
    private void setupAdapter()
    {
        // With a null list the adapter stays as it was, which is null if it was never created, and
        // the RecyclerView is then given no adapter.
        if (this.actionInfo.getActionArgumentList() != null)
        {
            if (this.argumentAdapter == null)
            {
                this.argumentAdapter = new ActionArgumentAdapter(activity, this.actionInfo.getActionArgumentList(), this.listener, serverIds, this.actionInfo);
            }
            else
            {
                this.argumentAdapter.setActionArguments(this.actionInfo.getActionArgumentList());
            }
        }
        
        // A new layout manager and the adapter are set again on every refresh.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.activity);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(this.argumentAdapter);
        this.recyclerView.invalidate();
    }

    protected void updateProcessButton()
    {
        // The button is looked up on each call because no field keeps it.
        Button button = this.view.findViewById(R.id.processActionButton);
        button.setEnabled(allMandatoryFilled());
    }

    /**
     * A null argument list counts as complete, so the button is enabled.
     */
    private boolean allMandatoryFilled()
    {
        if (this.actionInfo.getActionArgumentList() != null)
        {
            for (ActionArgumentInfo argumentInfo : this.actionInfo.getActionArgumentList())
            {
                // Only mandatory arguments are checked, and the first one without a value is
                // enough to disable the button.
                if (argumentInfo.mandatory && !argumentInfo.hasValue())
                    return false;
            }
        }
        
        return true;
    }
    
    /**
     * index must be a valid position in the argument list. Single-value kinds take only the value
     * of the first element, so the list must not be empty for them. Kind 6 keeps the whole list.
     * Any other kind leaves the argument untouched, but the button is still rechecked.
     */
    public void onArgumentValuesChanged(int index, List<ActionArgumentValue> actionArgumentValues)
    {
        if (isSingleValueKind(index))
            actionInfo.getActionArgumentList().get(index).value = actionArgumentValues.get(0).value;
        else if (isListKind(index))
            actionInfo.getActionArgumentList().get(index).setSelectedValueList(actionArgumentValues);
        
        updateProcessButton();
    }
    
    /**
     * Kinds 0, 1, 2, 5 and 7 hold a single value; each comparison reads the argument list again.
     */
    protected boolean isSingleValueKind(int index)
    {
        return actionInfo.getActionArgumentList().get(index).argumentKind == 5
            || actionInfo.getActionArgumentList().get(index).argumentKind == 7
            || actionInfo.getActionArgumentList().get(index).argumentKind == 0
            || actionInfo.getActionArgumentList().get(index).argumentKind == 2
            || actionInfo.getActionArgumentList().get(index).argumentKind == 1;
        
    }
    
    protected boolean isListKind(int index)
    {
        return actionInfo.getActionArgumentList().get(index).argumentKind == 6;
    }
    
    
}
