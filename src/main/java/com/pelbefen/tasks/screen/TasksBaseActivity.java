/*
 * Base activity for the task screens, acting as the hub their fragments report to. It holds
 * current and original copies of tasks, a filtered action list for the menu, and a queue of
 * processed actions from ProcessedActionStore. onCreate starts a one-second poll on a
 * single-thread scheduler. When no action is running and the network is up, each tick takes the
 * first queued action and starts ProcessActionAsyncTask, whose result comes back through onResult
 * and clears the in-progress flag. Callbacks from dialogs and child fragments are routed by
 * fragment tag through findFragment. onResume enforces the pass lock and a valid session, and
 * onDestroy stops the scheduler.
 */
package com.pelbefen.tasks.screen;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.pelbefen.tasks.asynctask.ProcessActionAsyncTask;
import com.pelbefen.tasks.asynctask.TaskAboutAsyncTask;
import com.pelbefen.tasks.entity.ActionArgumentValue;
import com.pelbefen.tasks.entity.ActionInfo;
import com.pelbefen.tasks.entity.DisplayDataGroup;
import com.pelbefen.tasks.entity.ProcessedAction;
import com.pelbefen.tasks.entity.ProcessedActionResponse;
import com.pelbefen.tasks.entity.ServerId;
import com.pelbefen.tasks.entity.Task;
import com.pelbefen.tasks.preference.screen.TasksAccountSetupActivity;
import com.pelbefen.tasks.preference.screen.TasksPasslockInputActivity;
import com.pelbefen.tasks.webservice.TasksWebservice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import unnamed.AccountConfig;
import unnamed.AppPreferences;
import unnamed.ActionListHolder;
import unnamed.ArgumentValueListener;
import unnamed.ApiRequest;
import unnamed.BaseActivity;
import unnamed.DataGroupListener;
import unnamed.DebugLog;
import unnamed.Dismissable;
import unnamed.EnvironmentStore;
import unnamed.PermissionHelper;
import unnamed.ProcessedActionStore;
import unnamed.RecentsStore;
import unnamed.ResultCallback;
import unnamed.TaskRepository;
import unnamed.TasksFeatureFlags;
import unnamed.TasksSettingsScreen;
import unnamed.TextListener;
import unnamed.UiUtils;
import unnamed.ValueCallback;
import unnamed.ValueDescription;

public abstract class TasksBaseActivity extends BaseActivity implements Dismissable, ValueCallback, ResultCallback,
        ArgumentValueListener, ActionListHolder, TaskRepository, TextListener, DataGroupListener {
    /**
     * Only one thread, so poll ticks never overlap. Ticks run off the main thread, which is why
     * the in-progress flag is volatile and the task store methods are synchronized.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Set on the poll thread when an action starts and cleared in onResult or on failure. It stops
     * a second action from starting while one is in flight.
     */
    private volatile boolean actionInProgress;
    private ProcessedActionStore actionQueue;
    private List<ActionInfo> actionInfos;
    private List<Task> tasks;
    private List<Task> originalTasks;
    /**
     * Set by onDataReset when a TaskFragment is open on a tablet. The next onResume uses it up by
     * popping one fragment.
     */
    private boolean pendingRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(UiUtils.isTablet(this) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        AppPreferences.resetTimePaused(this);

        pendingRefresh = false;
        setTitle(RecentsStore.getLocalizedString(this, 167));
        // Holds the immediate result of the permission request. onRequestPermissionsResult later
        // sets it true if the user grants it.
        MainApplication.sessionActive = PermissionHelper.requestStoragePermission(this, 10);
        actionInProgress = false;
        actionQueue = new ProcessedActionStore(this);
        actionInfos = new ArrayList<>();
        // The first tick fires after one second. clearTasks below leaves both task lists empty,
        // and a tick that finds no matching task drops the queued action.
        startActionPolling();

        if (new TasksSettingsScreen(this).isSessionValid(TasksWebservice.USES_EXTRA_STEP)) {
            new TaskAboutAsyncTask(this, createRetryListener()).execute();
        }

        clearTasks();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The pass lock check wins. The session is checked only when no pass lock is due.
        if (TasksFeatureFlags.isPassLockDue(this)) {
            TasksFeatureFlags.startForResult(this, new Intent(this, getParentClass()));
        } else if (!new TasksSettingsScreen(this).isSessionValid(TasksWebservice.USES_EXTRA_STEP)) {
            openLogin();
        }

        // Zero resources turn off the transition animation.
        overridePendingTransition(0, 0);

        if (pendingRefresh) {
            popTopFragment(); // refresh taskgroups without go to taskgroup when running on tablet
            pendingRefresh = false;
        }
    }

    @Override
    public void onBackPressed() {
        onFragmentRemoved();

        // The menu is marked for rebuild so it matches whatever screen stays visible after the
        // pop.
        invalidateOptionsMenu();
        // onFragmentRemoved lowers fragmentLevel. Below zero there is nothing left to go back to, so
        // the screen closes. Otherwise the fragment back stack is popped.
        if (fragmentLevel < 0) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    public void popTopFragment() {
        invalidateOptionsMenu();
        getSupportFragmentManager().popBackStack();
    }

    @Override
    protected void onDestroy() {
        EnvironmentStore.uploadSavedFiles(this);
        // shutdownNow cancels future poll ticks so none run against a destroyed activity. An async
        // task that has already started is not touched here.
        scheduler.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionHelper.isStoragePermissionGranted(permissions, grantResults)) {
            MainApplication.sessionActive = true;
        }
    }

    @Override
    protected abstract int getToolbarMenuId();

    @Override
    protected void onTitlesUpdated() {
        // Fragments are found by tag and cast to their concrete types, so each tag must belong to
        // a fragment of that class.
        androidx.fragment.app.Fragment editFragment = findFragment("EditTaskFragment");
        if (editFragment != null) {
            ((TaskFieldsFragment) editFragment).showToolbarMenu();
        }
        // Handle potentially open value list fragment
        androidx.fragment.app.Fragment valueFragment = findFragment("TasksValueListFragment");
        if (valueFragment != null) {
            ((ValueListFragment) valueFragment).updateTitles();
        }
    }

    @Override
    protected AccountConfig getAppConfig() {
        return TasksWebservice.getAccountSelector();
    }

    @Override
    protected void onDataReset(Context context) {
        // clean up action queue
        (new ProcessedActionStore(context)).clear();
        // New lists replace the old ones instead of being cleared, so any references handed out
        // before keep the old contents.
        tasks = new ArrayList<>();
        originalTasks = new ArrayList<>();

        // Clean lists
        TaskGroupsFragment taskGroupsFragment = (TaskGroupsFragment) findFragment("TaskGroupsFragment");
        if (taskGroupsFragment != null) {
            taskGroupsFragment.updateTaskGroups(new ArrayList<>(), "");
            // The group list is emptied, marked for a first run and given a new load, so it fills
            // again from scratch.
            taskGroupsFragment.firstRunPending = true;
            taskGroupsFragment.scheduleStartupLoad();
        }
        pendingRefresh = (findFragment("TaskFragment") != null) && UiUtils.isTablet(context);
    }

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        super.handleBroadcast(context, intent);

        // Only UPDATE_SCREEN is handled here; every other action goes to the base class above.
        if (intent.getAction() != null && intent.getAction().equals("com.pelbefen.tasks.UPDATE_SCREEN")) {
            androidx.fragment.app.Fragment taskGroupsFragment = findFragment("TaskGroupsFragment");
            if (taskGroupsFragment != null) {
                ((TaskGroupsFragment) taskGroupsFragment).updateTaskGroups(new ArrayList<>(), "");
            }
        }
    }

    @Override
    protected void registerActions(IntentFilter intentFilter) {
        super.registerActions(intentFilter);

        intentFilter.addAction("com.pelbefen.tasks.UPDATE_SCREEN");
        intentFilter.addAction(buildActionName(getBaseContext(), "com.pelbefen.UPDATE_TITLES"));
    }

    @Override
    protected void renewAuthentication() {
        // Only the vendor flavor renews through the base class. Other builds send the user back to
        // login.
        if (TasksFeatureFlags.isVendorFlavor) {
            super.renewAuthentication();
        } else {
            openLogin();
        }
    }

    @Override
    public void startDataProcess() {
        androidx.fragment.app.Fragment taskGroupsFragment = findFragment("TaskGroupsFragment");
        if (taskGroupsFragment != null) {
            ((TaskGroupsFragment) taskGroupsFragment).scheduleStartupLoad();
        }
    }

    @Override
    protected void openLogin() {
        isBusy = true;
        new TasksSettingsScreen(this).clearAccount();
        Intent intent = new Intent(this, TasksAccountSetupActivity.class);
        intent.putExtra("isCommingAfterLogout", true);
        intent.putExtra("dummyExtra", true);
        // NO_HISTORY is added to the flags already set, so the account setup screen is not kept on
        // the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | intent.getFlags());
        startActivity(intent);
    }

    @Override
    protected String getAuthScope() {
        return "<OAUTH_CLIENT_ID>";
    }

    @Override
    protected UiUtils.NavigationType getNavigationType() {
        // At the top level (zero or below), the settings navigation type is used; deeper levels
        // use the base default.
        return fragmentLevel <= 0 ? UiUtils.NavigationType.SETTINGS : super.getNavigationType();
    }

    @Override
    public Class<?> getParentClass() {
        return TasksPasslockInputActivity.class;
    }

    @Override
    public void onClose() {
        invalidateOptionsMenu();
    }

    @Override
    public void setActionInfos(List<ActionInfo> actions) {

        // Example: actions [POSITIVE A, NEGATIVE B, POSITIVE C] give [B, C], because only the
        // first positive one is dropped. A null input gives an empty list.
        actionInfos = new ArrayList<>();
        if (actions != null) {
            // the first action of type 2 is left out
            boolean isFirstItem = true;
            for (ActionInfo info : actions) {
                if (info.actionType != ActionInfo.ACTION_TYPE_POSITIVE || !isFirstItem) {
                    actionInfos.add(info);
                } else {
                    isFirstItem = false;
                }
            }
        }

        invalidateOptionsMenu();
    }

    @Override
    public List<ActionInfo> getActionInfos() {
        // Returns the held list itself, so callers see later replacements only if they call again.
        return actionInfos;
    }

    @Override
    public void onResult(Object value) {
        // Cleared even for a null result, so the next poll tick can start the next queued action.
        actionInProgress = false;
        if (value != null) {
            // The same response goes to both the group list and the task screen when each is open.
            androidx.fragment.app.Fragment fragment = findFragment("TaskGroupsFragment");
            if (fragment != null) {
                ((TaskGroupsFragment) fragment).showActionResult((ProcessedActionResponse) value);
            }
            fragment = findFragment("TaskFragment");
            if (fragment != null) {
                ((TaskFragment) fragment).onProcessedActionResponse((ProcessedActionResponse) value);
            }
        }
    }

    @Override
    public void onValue(String tag, ValueDescription description) {
        // Field values are forwarded only while the edit screen is open; otherwise they are
        // dropped.
        TaskFieldsFragment taskFragment = (TaskFieldsFragment) findFragment("EditTaskFragment");
        if (taskFragment != null) {
            taskFragment.onFieldChanged(tag, description);
        }
    }

    @Override
    public void onTextEntered(String typedValue) {
        TaskFieldsFragment taskFragment = (TaskFieldsFragment) findFragment("EditTaskFragment");
        if (taskFragment != null) {
            taskFragment.setTypedValue(typedValue);
        }
    }

    protected void startActionPolling() {
        // Fixed-rate timing: the first run comes after 1 s, then one run each second. A run that
        // threw would stop all later runs, which is why processPendingAction catches every
        // Exception.
        scheduler.scheduleAtFixedRate(createPollTask(), 1, 1, TimeUnit.SECONDS);
    }

    private Runnable createPollTask() {
        return this::processPendingAction;
    }

    /***
     * Checks action queue and executes action if possible.
     */
    private void processPendingAction() {
        if (!actionInProgress && ApiRequest.isNetworkConnected(this)) {
            ProcessedAction processedAction = actionQueue.getFirst();
            if (processedAction != null) {
                try {
                    Task newTask = getTask(processedAction.taskId);
                    if (newTask != null) {
                        // Called on the current copy before it is compared with the original
                        // below.
                        newTask.setBooleanValue();
                    }
                    Task originalTask = getOriginalTask(processedAction.taskId);
                    if (newTask != null && originalTask != null) {
                        actionInProgress = true;
                        // The flag is set before execute so later ticks wait. If the current task
                        // equals the original under equals(original, false), null is sent instead
                        // of the task.
                        new ProcessActionAsyncTask(this, processedAction, newTask.equals(originalTask, false) ? null : newTask, this).execute();
                    } else {
                        // An action whose task is missing from either list can never run, so it is
                        // removed instead of blocking the head of the queue.
                        actionQueue.remove(processedAction.processedActionId);
                    }
                } catch (Exception ex) {
                    // Resetting the flag lets the next tick try again. An action still in the
                    // queue is picked up again.
                    actionInProgress = false;
                    DebugLog.logDebug(this.getClass().getName(), "Problem when processing action");
                }
            }
        }
    }

    @Override
    public synchronized void clearTasks() {
        tasks = new ArrayList<>();
        originalTasks = new ArrayList<>();
    }

    @Override
    public synchronized Task getTask(List<ServerId> taskId) {
        return findTaskById(tasks, taskId);
    }

    @Override
    public synchronized void putTask(Task task) {
        replaceTask(tasks, task);
    }

    @Override
    public synchronized Task getOriginalTask(List<ServerId> taskId) {
        return findTaskById(originalTasks, taskId);
    }

    @Override
    public synchronized void putOriginalTask(Task task) {
        replaceTask(originalTasks, task);
    }

    /**
     * A linear search that returns the first task with an equal id, or null when either argument
     * is null or nothing matches.
     */
    private Task findTaskById(List<Task> otherTasks, List<ServerId> taskId) {
        if (otherTasks != null && taskId != null) {
            for (Task otherTask : otherTasks) {
                if (otherTask.hasEqualId(taskId)) {
                    return otherTask;
                }
            }
        }

        return null;
    }

    /**
     * Removes at most one task with the same id, then appends the new one, so a replaced task
     * moves to the end. A null task is ignored. The break right after remove stops the loop from
     * continuing over the changed list.
     */
    private void replaceTask(List<Task> otherTasks, Task task) {
        if (otherTasks != null && task != null) {
            for (Task otherTask : otherTasks) {
                if (otherTask.hasEqualId(task.getTaskId())) {
                    otherTasks.remove(otherTask);
                    break;
                }
            }
            otherTasks.add(task);
        }
    }

    @Override
    public void onDataGroupChanged(DisplayDataGroup group, int position, List<ServerId> taskId, List<ServerId> detailId) {
        // Forwarded only to a SubTaskFragment of type 1, the only type that holds a detail info to
        // update.
        androidx.fragment.app.Fragment fragment = findFragment("SubTaskFragment");
        if (fragment != null && ((SubTaskFragment) fragment).managerType == 1) {
            ((SubTaskFragment) fragment).onDataGroupChanged(group, position, taskId, detailId);
        }

    }

    @Override
    public void onArgumentValuesSelected(int position, List<ActionArgumentValue> values) {
        // The selected values go to the fragment tagged "ActionInfoFragment", if it is open.
        ActionProcessFragment fragment = (ActionProcessFragment) findFragment("ActionInfoFragment");
        if (fragment != null) {
            fragment.setSelectedValues(position, values);
        }
    }
}
