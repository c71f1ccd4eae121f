/*
 * Shows task groups in an expandable list, refreshes them from the server with a
 * RefreshTaskGroupsAsyncTask, and opens a TaskFragment when a task is picked. The host context is
 * cast to four callback interfaces in bindHosts. The shared taskGroups list is read by the
 * adapter, hasUnloadedTasks, findTaskInfo and openTaskDetail, and it is replaced in
 * updateTaskGroups. The onResume() override rebuilds the adapter, restores the saved scroll position and
 * expanded group, and schedules a one-time startup load. The onPause() override saves the scroll
 * position, and onDestroy() cancels the three background tasks. The childClicked flag stops the first task
 * from opening automatically in tablet mode once the user has picked a row, until the next
 * refresh.
 */
package com.pelbefen.tasks.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelbefen.tasks.asynctask.GetEnvironmentAsyncTask;
import com.pelbefen.tasks.asynctask.RefreshTaskGroupsAsyncTask;
import com.pelbefen.tasks.asynctask.TaskGetTitlesAsyncTask;
import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.Environment;
import com.pelbefen.tasks.entity.ProcessedAction;
import com.pelbefen.tasks.entity.ProcessedActionResponse;
import com.pelbefen.tasks.entity.ServerId;
import com.pelbefen.tasks.entity.Task;
import com.pelbefen.tasks.entity.TaskGroupInfo;
import com.pelbefen.tasks.entity.TaskInfo;
import com.pelbefen.tasks.webservice.TasksWebservice;

import java.util.ArrayList;
import java.util.List;

import unnamed.ErrorListener;
import unnamed.FragmentCounter;
import unnamed.FragmentListener;
import unnamed.AppPreferences;
import unnamed.BaseNavigationActivity;
import unnamed.SwipeExpandableListFragment;
import unnamed.TaskGroupListModel;
import unnamed.TaskRepository;
import unnamed.EnvironmentListener;
import unnamed.RecentsStore;
import unnamed.EnvironmentStore;
import unnamed.TasksSettingsScreen;
import unnamed.ErrorMessages;
import unnamed.DebugLog;
import unnamed.AppUtils;
import unnamed.UiUtils;

/**
 * Implements EnvironmentListener, which lets loadEnvironment pass this fragment to
 * GetEnvironmentAsyncTask; the result arrives in onEnvironmentReceived.
 */
public class TaskGroupsFragment extends SwipeExpandableListFragment implements
        EnvironmentListener {

    /**
     * All four host references are the same context object, cast to different interfaces in
     * bindHosts.
     */
    private FragmentCounter navigationCallbacks;
    private FragmentListener fragmentHost;
    private TaskRepository taskRepository;
    private ErrorListener errorListener;

    /**
     * Created once, in refreshAdapter, and then reused; its inner adapter keeps selectedGroup and
     * selectedChild, which survive data swaps.
     */
    private TaskGroupListModel taskGroupAdapter;
    private TextView groupsMessageView;

    /**
     * Written in onPause() and read back in onResume() through setSelectionFromTop.
     */
    private int savedFirstPosition;
    private int savedTop;

    private GetEnvironmentAsyncTask environmentTask;
    /**
     * These flags make the startup runnable load the environment and titles at most once per
     * fragment instance; both start false in onCreate(Bundle).
     */
    private boolean environmentLoaded;

    private TaskGetTitlesAsyncTask titlesTask;
    private boolean titlesLoaded;

    private List<TaskGroupInfo> taskGroups;
    /**
     * Incremented before every refresh and handed to the new task, so the first refresh carries 1,
     * the second 2, and so on.
     */
    public int requestId;

    private RefreshTaskGroupsAsyncTask refreshTask;
    /**
     * Stays true until the startup load is actually scheduled, so a visit while offline or
     * unconfigured leaves it set and the next onResume() tries again. A data reset sets it again.
     */
    boolean firstRunPending;
    /**
     * Set by a user row click and cleared after each refresh starts, so tablet mode opens the
     * first task only when the user has not picked one.
     */
    private boolean childClicked;


    @Override
    protected void onContextReady(Context context) {
        // Throws ClassCastException if the host does not implement all four interfaces.
        bindHosts(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        requestId = 0;

        // An empty list, not null, so refreshAdapter and hasUnloadedTasks work before the first
        // refresh returns.
        taskGroups = new ArrayList<>();

        titlesLoaded = false;
        environmentLoaded = false;

        firstRunPending = true;
        childClicked = false;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            groupsMessageView = view
                    .findViewById(R.id.taskGroupsMessage);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Detaches the old adapter before refreshAdapter sets it again; any failure is logged
            // and ignored.
            setListAdapter(null);
        } catch (Exception e) {
            DebugLog.logDebug(getClass().getName(), e.toString());
        }

        String title = getResources().getString(
                R.string.app_name);
        navigationCallbacks.setCount(title,
                navigationCallbacks.getCount(this));

        // Reuses the existing adapter when there is one, so the previous selection is kept.
        refreshAdapter();

        // If there are still tasks that can be loaded expand all the groups
        if (hasUnloadedTasks()) {
            try {
                UiUtils.expandAllGroups(taskGroupAdapter.adapter,
                        getExpandableListView());
            } catch (IllegalStateException exception) {
                DebugLog.logDebug(getClass().getName(), exception.toString());
            }
        }

        // Runs after the data is bound, so the remembered group index can be checked against the
        // current group count.
        restoreExpandedGroup();

        try {
            // On the first display both values are still 0, so the list starts at the top.
            getExpandableListView().setSelectionFromTop(
                    savedFirstPosition, savedTop);
        } catch (Exception e) {
            DebugLog.logDebug(getClass().getName(), e.toString());
        }

        // Fires only when no startup load has yet been scheduled for this instance.
        scheduleStartupLoad();
    }

    @Override
    public void onPause() {
        try {
            // Captures the first visible position and the pixel offset of its row; for example,
            // item 5 with its top at -20 is restored later as setSelectionFromTop(5, -20). With no
            // child on screen, the offset falls back to 0.
            savedFirstPosition = getExpandableListView().getFirstVisiblePosition();
            View firstView = getExpandableListView().getChildAt(0);
            savedTop = firstView == null ? 0 : firstView.getTop();
        } catch (Exception e) {
            DebugLog.logDebug(getClass().getName(), e.toString());
        }

        super.onPause();

        AppPreferences.setTimeForNextRefresh(requireActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(true) interrupts the running tasks, and by AsyncTask rules a cancelled task calls
        // onCancelled instead of onPostExecute.
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }

        if (titlesTask != null) {
            titlesTask.cancel(true);
        }

        if (environmentTask != null) {
            environmentTask.cancel(true);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clears the menu first so only the refresh item from refresh_white is shown.
        menu.clear();

        requireActivity()
                .getMenuInflater()
                .inflate(R.menu.refresh_white, menu);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The super result is kept for other items, but the refresh item always reports true.
        boolean result = super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.refreshWhiteMenuItem:
                if (!getSwipeHelper().isRefreshing()) {
                    TasksSettingsScreen preferences = new TasksSettingsScreen(getActivity());

                    // With a configured setup the groups are refreshed; otherwise a broadcast is
                    // sent instead of a server call.
                    if (preferences.isSessionValid(TasksWebservice.USES_EXTRA_STEP)) {
                        onRefresh();
                    } else {
                        // Prompt the user to login if there is no environment
                        Intent intent = new Intent(BaseNavigationActivity.buildActionName(requireContext(), "com.pelbefen.OPEN_LOGIN"));
                        requireContext().sendBroadcast(intent);
                    }
                }
                result = true;
                break;
        }

        return result;
    }

    // Initialize the list of Task Groups
    private void refreshAdapter() {
        // The first call builds the adapter and resets the selection to -1; later calls only swap
        // the data, so the selected group and child survive.
        if (taskGroupAdapter == null) {
            taskGroupAdapter = new TaskGroupListModel(getActivity(), taskGroups);
            resetScrollPositions();
        } else {
            taskGroupAdapter.setTaskGroups(taskGroups);
        }
        // Always sets the adapter again, because onResume() detaches it beforehand.
        setListAdapter(taskGroupAdapter.adapter);
    }

    // Load the localized strings for task group labels
    public void loadTitles() {
        // Cancels any earlier titles task so only the newest one delivers strings.
        if (titlesTask != null) {
            titlesTask.cancel(true);
        }

        titlesTask = new TaskGetTitlesAsyncTask(getActivity(),
                RecentsStore.stringIds, (context, strings) -> applyTitles(context, strings));
        titlesTask.execute();
    }

    private static void applyTitles(Context context, List strings) {
        // Static and uses only the passed context, so it touches no fragment state even if it runs
        // late.
        RecentsStore.localizeItems(context, strings);
    }

    // Load the environment
    public void loadEnvironment() {
        if (environmentTask != null) {
            environmentTask.cancel(true);
        }

        environmentTask = new GetEnvironmentAsyncTask(getActivity(), this);
        environmentTask.execute();
    }

    public void updateTaskGroups(List<TaskGroupInfo> groups, String detail) {

        // Keeps the caller's list object itself, so later changes to it are seen by findTaskInfo
        // and openTaskDetail.
        taskGroups = groups;

        taskGroupAdapter.setTaskGroups(taskGroups);

        // An empty result shows the detail text; otherwise the message is blanked and set
        // INVISIBLE, which keeps its layout space.
        if (taskGroups.size() == 0) {
            groupsMessageView.setText(detail);
            groupsMessageView.setVisibility(TextView.VISIBLE);
        } else {
            groupsMessageView.setText("");
            groupsMessageView.setVisibility(TextView.INVISIBLE);
        }

        // Expands every group while fewer tasks are loaded than the configured maximum; see
        // hasUnloadedTasks.
        if (hasUnloadedTasks()) {
            try {
                UiUtils.expandAllGroups(taskGroupAdapter.adapter, getExpandableListView());
            } catch (IllegalStateException exception) {
                DebugLog.logDebug(getClass().getName(), exception.toString());
            }
        }

        // In tablet mode, always open the first task (except when a task was opened
        // after the list was loaded but before this call to update)
        if (!childClicked && UiUtils.isTablet(getActivity())) {
            // Opens only the first task of the first group, and only when that task has neither a
            // processedAction nor a processedActionResponse; if it already has a result, nothing
            // opens.
            if (taskGroups.size() > 0) {
                List<TaskInfo> taskInfoList = taskGroups.get(0).getTaskInfoList();

                if (taskInfoList.size() > 0) {
                    TaskInfo taskInfo = taskInfoList.get(0);

                    if (taskInfo.processedAction == null
                            && taskInfo.processedActionResponse == null) {
                        openTaskDetail(getExpandableListView().getChildAt(0), 0, 0);
                    }
                }
            }

            // Runs only in the tablet branch; on phones the expanded group is restored by onResume().
            restoreExpandedGroup();
        }
    }

    // Display the result for an automatic action
    public void showActionResult(ProcessedActionResponse result) {
        // Finds the row by server id; when it is found, the response is attached and the list is
        // redrawn with an empty detail text.
        TaskInfo taskInfo = findTaskInfo(result.taskId);

        if (taskInfo != null) {
            taskInfo.processedActionResponse = result;
            updateTaskGroups(taskGroups, "");
        }

        // The dialog appears only for a failed response with at least one error. The sanitized
        // error text is joined by a line separator to a second localized string, and a
        // NullPointerException while showing it is only logged.
        if (!result.success && result.errorList.size() > 0) {
            try {
                String errorMessage = result.getErrorList();

                errorMessage = ErrorMessages.sanitizeErrorMessage(errorMessage);

                UiUtils.createHtmlDialog(getActivity(),
                        RecentsStore.getLocalizedString(getActivity(), 31),
                        errorMessage + System.lineSeparator()
                                + RecentsStore.getLocalizedString(getActivity(), 192)).show();
            } catch (NullPointerException e) {
                DebugLog.logDebug(getClass().getName(), "Error showing dialog");
            }
        }
    }

    public void resetScrollPositions() {
        // -1 marks no selection, which restoreExpandedGroup treats as nothing to expand.
        if (taskGroupAdapter != null && taskGroupAdapter.adapter != null) {
            taskGroupAdapter.adapter.selectedChild = -1;
            taskGroupAdapter.adapter.selectedGroup = -1;
        }
    }

    public void scheduleStartupLoad() {
        // If the application has just been opened, fire a synchronization
        // request
        if (firstRunPending
                && AppUtils.isOnline(getActivity())
                && new TasksSettingsScreen(
                getActivity()).isSessionValid(TasksWebservice.USES_EXTRA_STEP)) {
            try {
                // Cleared before posting, so a second onResume() before the runnable runs does not
                // schedule another load.
                firstRunPending = false;

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Always refreshes first; titles and environment are loaded only the
                            // first time, guarded by their flags.
                            onRefresh();

                            if (!titlesLoaded) {
                                titlesLoaded = true;
                                loadTitles();
                            }

                            if (!environmentLoaded) {
                                environmentLoaded = true;

                                loadEnvironment();
                            }
                        } catch (Exception e) {
                            DebugLog.logDebug(getClass().getName(), e.toString());
                        }
                    }
                };

                // A Handler with no argument posts to the calling thread's Looper; the runnable
                // runs 100 ms later.
                Handler handler = new Handler();
                handler.postDelayed(runnable, 100);
            } catch (Exception e) {
                DebugLog.logDebug(getClass().getName(), e.toString());
            }
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
                                int childPosition, long id) {
        // The super result is returned unchanged; the detail opening happens in addition to it.
        boolean result = super.onChildClick(parent, view, groupPosition, childPosition, id);

        // A task was picked by the user, so the first task is not opened automatically
        childClicked = true;

        openTaskDetail(view, groupPosition, childPosition);
        return result;
    }

    // Handle a click on a task in one of the groups by opening the TaskFragment for displaying
    // the task details
    protected void openTaskDetail(View view, int groupPosition, int childPosition) {
        Bundle args = new Bundle();
        // groupPosition and childPosition must be valid indexes into taskGroups and its task list,
        // and only null entries are skipped.
        TaskGroupInfo groupInfo = taskGroups.get(groupPosition);

        if (groupInfo != null) {
            args.putString("TaskType", groupInfo.label);

            TaskInfo taskInfo = groupInfo.getTaskInfoList().get(childPosition);

            // Rows that already carry a processed action or response are not opened again.
            if (taskInfo != null
                    && taskInfo.processedAction == null
                    && taskInfo.processedActionResponse == null) {

                // Records the selection so restoreExpandedGroup can re-expand this group later.
                taskGroupAdapter.setSelectedChild(groupPosition, childPosition);

                // A full Task from the repository is preferred and TaskInfo is the fallback;
                // without a repository the arguments carry only TaskType.
                if (taskRepository != null) {
                    Task task = taskRepository.getTask(taskInfo.getTaskId());

                    if (task != null) {
                        args.putParcelable("Task", task);
                    } else {
                        args.putParcelable("TaskInfo", taskInfo);
                    }
                }

                TaskFragment fragment = new TaskFragment();
                // When the detail screen reports an action, it is stored on this same TaskInfo and
                // the row is redrawn.
                fragment.setActionListener(action -> applyProcessedAction(taskInfo, action));
                fragment.setArguments(args);

                try {
                    fragmentHost.onFragmentAdded(fragment, "TaskFragment");
                } catch (IllegalStateException e) {
                    DebugLog.logDebug(getClass().getName(), e.toString());
                }
            }
        }
    }

    // Update the row in the list for showing the result of the click action
    private void applyProcessedAction(TaskInfo info, ProcessedAction action) {
        info.processedAction = action;
        updateTaskGroups(taskGroups, "");
    }

    // Show the loading indicator and initiate the synchronization process
    @Override
    public void onRefresh() {
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }

        refreshTask = null;

        // Each refresh gets a new id; the third refresh, for example, creates its task with
        // requestId 3.
        requestId++;
        refreshTask = new RefreshTaskGroupsAsyncTask(getActivity(),
                getSwipeHelper(), this, requestId);

        if (taskRepository != null) {
            // The repository is notified before the task starts, so its state is updated before
            // any result can arrive.
            taskRepository.clearTasks();
        }

        // Runs on the thread pool, so it can run beside the titles and environment tasks started
        // with execute(), which share the serial executor.
        refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Reset after starting, so the result of this refresh may again auto-open the first task
        // on tablets.
        childClicked = false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.task_groups;
    }

    @Override
    protected boolean isRefreshEnabled() {
        return TasksWebservice.USES_EXTRA_STEP;
    }

    @Override
    protected AppPreferences createSettings() {
        return new TasksSettingsScreen(getActivity());
    }

    // Verify if there are more tasks on the server that could be loaded
    protected boolean hasUnloadedTasks() {
        // Stays false when the max-count setting is not a valid integer. For example, a setting of
        // "50" with groups holding 20 and 10 tasks gives 30 < 50, so the result is true.
        boolean hasUnloadedTasks = false;

        TasksSettingsScreen settings = new TasksSettingsScreen(getActivity());
        try {
            int maxCount = Integer.parseInt(settings.getNumberOfTasksLessThan());

            int loadedCount = 0;
            for (TaskGroupInfo groupInfo : taskGroups) {
                loadedCount += groupInfo.getTaskInfoList().size();
            }

            hasUnloadedTasks = loadedCount < maxCount;
        } catch (NumberFormatException e) {
            // Do nothing
        }

        return hasUnloadedTasks;
    }

    // Expand the group that was last touched in the list
    protected void restoreExpandedGroup() {
        try {
            // Expands only an index inside the current group count, so a stale selection after the
            // groups shrink is ignored; an IllegalStateException is logged.
            int selectedGroup = taskGroupAdapter.adapter.selectedGroup;

            if (selectedGroup > -1
                    && selectedGroup < taskGroupAdapter.adapter
                    .getGroupCount()) {
                getExpandableListView().expandGroup(selectedGroup);
            }
        } catch (IllegalStateException exception) {
            DebugLog.logDebug(getClass().getName(), "The fragment is no longer in foreground: "
                + exception);
        }
    }

    public void showError(String message) {
        if (errorListener != null) {
            // The message is dropped when no host has been bound yet.
            errorListener.onError(message);
        }
    }

    // Return the task info with the same id as the supplied one
    protected TaskInfo findTaskInfo(List<ServerId> taskId) {
        // A probe TaskInfo with an empty label, used only for id comparison; groups are searched
        // in order and the first match wins.
        TaskInfo id = new TaskInfo("", taskId);

        if (taskGroups == null) {
            return null;
        } else {
            for (TaskGroupInfo group : taskGroups) {
                TaskInfo result = group.findTaskWithEqualId(id);
                if (result != null) {
                    return result;
                }
            }
            return null;
        }
    }

    // Tie the activity member variables to the execution context
    private void bindHosts(Context context) {
        // Each cast throws ClassCastException if the context lacks that interface.
        navigationCallbacks = (FragmentCounter) context;
        fragmentHost = (FragmentListener) context;
        taskRepository = (TaskRepository) context;
        errorListener = (ErrorListener) context;
    }

    // Callback implementation to save the received environment
    @Override
    public void onEnvironmentReceived(Environment environment) {
        // Stores the environment received from GetEnvironmentAsyncTask.
        EnvironmentStore.saveEnvironment(requireActivity(), environment);
    }
}
