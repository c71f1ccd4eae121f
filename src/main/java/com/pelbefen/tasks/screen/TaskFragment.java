/*
 * Shows one task as a row of swipeable sections in a ViewPager: info, documents, related items,
 * details and workflow log. The task comes from the fragment arguments and may be reloaded from
 * the server; onResult parses the reply, caches it in the host's task store and passes it to
 * setTask. setTask rebuilds the sections, pager and positive button, then starts loading attached
 * documents one at a time, with refresh moving to the next one. Actions open
 * ActionProcessFragment, and a finished action is saved on a background thread, shown as a stamp
 * and disables further actions. The host context must implement every listener interface cast in
 * bindHosts.
 */
package com.pelbefen.tasks.screen;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.pelbefen.tasks.asynctask.GetActionArgumentValueAsyncTask;
import com.pelbefen.tasks.asynctask.GetDocumentAsyncTask;
import com.pelbefen.tasks.asynctask.GetTaskAsyncTask;
import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.ActionArgumentInfo;
import com.pelbefen.tasks.entity.ActionArgumentValue;
import com.pelbefen.tasks.entity.ActionInfo;
import com.pelbefen.tasks.entity.DocumentInfo;
import com.pelbefen.tasks.entity.ProcessedAction;
import com.pelbefen.tasks.entity.ProcessedActionResponse;
import com.pelbefen.tasks.entity.Task;
import com.pelbefen.tasks.entity.TaskInfo;
import com.pelbefen.tasks.view.StampView;
import com.pelbefen.tasks.webservice.TasksWebservice;
import com.pelbefen.view.UnderlinePagerIndicatorView;

import java.util.ArrayList;
import java.util.List;

import unnamed.ActionListHolder;
import unnamed.ActionProcessedListener;
import unnamed.DataGroupListSection;
import unnamed.DocumentListener;
import unnamed.DocumentSection;
import unnamed.ErrorListener;
import unnamed.FragmentCounter;
import unnamed.FragmentListener;
import unnamed.ListSectionView;
import unnamed.LocalizedStrings;
import unnamed.LogSectionView;
import unnamed.ProcessedActionStore;
import unnamed.ResultCallback;
import unnamed.ServerIdCardSection;
import unnamed.SoapObject;
import unnamed.TaskRepository;
import unnamed.TaskResponseParser;
import unnamed.TasksProviderAuthority;
import unnamed.TasksSettingsScreen;
import unnamed.TaskStampBinder;
import unnamed.DebugLog;
import unnamed.RecentsStore;
import unnamed.ViewListPagerAdapter;
import unnamed.BaseFragment;

/**
 * Represents some of the portions of the body of a task
 * 
 */
public class TaskFragment extends BaseFragment implements
        ResultCallback, DocumentListener {

    /**
     * task is the task on screen; storedTask is the original copy the task store keeps under the
     * same id, used to decide whether to reload and passed to the details section.
     */
    private Task task, storedTask;
    private DataGroupListSection relatedSection;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener pageListener;
    private ViewListPagerAdapter pagerAdapter;
    private LogSectionView workflowSection;
    private UnderlinePagerIndicatorView pagerIndicatorView;
    private ListSectionView infoSection;
    private ServerIdCardSection detailSection;
    private DocumentSection documentsSection;
    /**
     * These five host references are set only in bindHosts, all from the same context.
     */
    private FragmentCounter taskCaller;
    private FragmentListener fragmentHost;
    private ActionListHolder actionsView;
    private TaskRepository taskStore;
    /**
     * Set true in onCreate and onResume, cleared in onPause; canOpenDocument returns it.
     */
    public boolean resumed;
    private String taskType;
    /**
     * Cleared once an action is processed and set again when a server error is shown; it controls
     * menu item visibility and the positive button's visibility.
     */
    private boolean actionsEnabled;
    private ErrorListener dialogHost;
    private ActionProcessedListener actionListener;
    private StampView stampView;
    private Button positiveButton;
    /**
     * At most one task load runs at a time, because loadTask cancels the previous loader before
     * starting a new one.
     */
    private GetTaskAsyncTask taskLoader;

    @Override
    protected void onContextReady(Context context) {
        bindHosts(context);
    }

    /**
     * Like taskLoader, one document load at a time; loadDocument cancels the previous one first.
     */
    private GetDocumentAsyncTask documentLoader;
    /**
     * Position in the attached documents list of the document being loaded; setTask resets it to
     * 0, refresh advances it, and the full-document pass restarts it at 0.
     */
    public int documentIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        // Empty default used when the argument has no TaskType key.
        taskType = "";
        if (bundle != null && bundle.containsKey("TaskType"))
            taskType = bundle.getString("TaskType");

        if (bundle != null) {
            // A full Task parcel is preferred; otherwise a TaskInfo is wrapped in a new Task, and
            // a NullPointerException there is only logged, leaving task null.
            if (bundle.containsKey("Task")) {
                task = bundle.getParcelable("Task");
            } else if (bundle.containsKey("TaskInfo")) {
                try {
                    task = new Task(
                            (TaskInfo) bundle.getParcelable("TaskInfo"));
                } catch (NullPointerException e) {
                    DebugLog.logDebug(getClass().getName(), "Problem when reading TaskInfo from Bundle");
                }

            }
        }

        // taskStore is non-null only after bindHosts has run; the stored original is looked up by
        // the task id.
        if (taskStore != null && task != null) {
            storedTask = taskStore.getOriginalTask(task.getTaskId());
        }

        resumed = true;
        actionsEnabled = true;
        // Sections are built here without the offline indicator; they reach the screen only when
        // buildPager runs in setTask or onResume.
        loadSections(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.task, container, false);

        pager = view.findViewById(R.id.pager);
        pagerIndicatorView = view.findViewById(R.id.pagerIndicator);
        stampView = view.findViewById(R.id.taskStamp);
        positiveButton = view.findViewById(R.id.positiveActionButton);
        // Hidden until updatePositiveButton decides its visibility.
        positiveButton.setVisibility(View.INVISIBLE);

        // The server reload is skipped only when both the task and its stored original exist and
        // equals reports them different; for example a task with no stored copy is always
        // reloaded. With a null task, loadTask starts nothing.
        if (task == null || storedTask == null || task.equals(storedTask, false))
            loadTask();

        // Must follow the findViewById calls, because setTask builds the pager and updates the
        // button through those views.
        if (task != null)
            setTask(task);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        // update the count for this task type
        taskCaller.setCount(taskType, taskCaller.getCount(this));
        // Sections, pager and button are rebuilt on every resume so they reflect the current task
        // and actionsEnabled.
        loadSections(false);
        buildPager();
        updatePositiveButton();

        // passes the task actions to the host
        if (actionsView != null && task != null)
            actionsView.setActionInfos(task.getActions());

    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on pause so canOpenDocument reports whether document updates may touch the screen.
        resumed = false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Cleared first so that repeated preparation does not add duplicate items; one item is
        // added per action held by the host.
        menu.clear();
        for (final ActionInfo action : actionsView.getActionInfos()) {
            MenuItem item = menu.add(action.label);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            // Items stay in the menu but are hidden once an action has been processed.
            item.setVisible(actionsEnabled);
            item.setOnMenuItemClickListener(menuItem -> runActionFromMenu(action, menuItem));
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returning true marks the menu click as handled.
     */
    private boolean runActionFromMenu(ActionInfo action, MenuItem menuItem) {
        showActionDialog(action);
        return true;
    }

    /**
     * Populates the subsections of this Task
     */
    private void loadSections(boolean applyOfflineIndicator) {
        // Without a task no section is built, and a section is only replaced when its data is
        // non-empty, so a section built earlier stays when the new data is empty.
        if (task == null)
            return;

        // Builds Info/Header Information section
        if (!task.getTaskInfoDataList().isEmpty()
                || !task.getTaskHeaderDataList().isEmpty())
            infoSection = new ListSectionView(getActivity(), task.label,
                    task.getTaskInfoDataList(), task.getTaskHeaderDataList());

        // Builds Log/Workflow section
        if (!task.getWorkflowLogEvent().isEmpty())
            workflowSection = new LogSectionView(getActivity(),
                    RecentsStore.getLocalizedString(getActivity(),
                            169), task.getWorkflowLogEvent());

        // Builds Documents section
        if (task.attachedDocumentsInfo != null && !task.attachedDocumentsInfo.getDocuments().isEmpty())
            documentsSection = new DocumentSection(getActivity(), this, dialogHost,
                    RecentsStore.getLocalizedString(getActivity(),
                            171),
                    task.attachedDocumentsInfo.getDocuments(), applyOfflineIndicator);

        // Builds Related section
        if (!task.getRelatedInfo().isEmpty())
            relatedSection = new DataGroupListSection(getActivity(),
                    RecentsStore.getLocalizedString(getActivity(),
                            168), task.getRelatedInfo(),
                    fragmentHost);

        // Builds Details section
        if (!task.getDetailList().isEmpty()) {

            // Only apply if task is already in storage
            detailSection = new ServerIdCardSection(getActivity(),
                    RecentsStore.getLocalizedString(getActivity(),
                            170), task.getTaskId(),
                    task.getDetailList(), storedTask != null ? storedTask.getDetailList() : null,
                    fragmentHost, applyOfflineIndicator);
        }
    }

    /**
     * Builds a new pager and indicator view
     */
    private void buildPager() {
        // build list of view to be drawn on all task sections
        List<View> viewList = new ArrayList<>();

        // Pages appear in the fixed order info, documents, related, details, workflow, skipping
        // sections that were never built.
        if (infoSection != null)
            viewList.add(infoSection.getView());

        if(documentsSection != null)
            viewList.add(documentsSection.getView());

        if (relatedSection != null)
            viewList.add(relatedSection.getView());

        if (detailSection != null)
            viewList.add(detailSection.getView());

        if (workflowSection != null)
            viewList.add(workflowSection.getView());

        // build or update the pager
        if (pagerAdapter == null) {
            // The adapter is created once; later builds only swap its view list.
            pagerAdapter = new ViewListPagerAdapter(viewList);
        } else {
            pagerAdapter.setViews(viewList);
        }

        // The adapter is attached to the pager only the first time.
        if (pager.getAdapter() == null)
            pager.setAdapter(pagerAdapter);

        // bind the pager indicator to the pager
        pagerIndicatorView.setViewPager(pager);
        // The indicator is rebound and redrawn each build because the number of pages may have
        // changed.
        pagerIndicatorView.invalidateIndicator();

        bindPagerListener();
    }

    /**
     * Replaces the task on screen and rebuilds everything from it; with a null argument the
     * current task is simply redisplayed. The new task inherits the old label when its own is
     * empty, and the pending processed action and response, so a server reload does not lose a
     * stamp that has not been shown yet.
     */
    public void setTask(Task task) {

        if (task != null) {
            if (this.task != null) {
                // set previous label if new one is empty
                if(task.label.isEmpty())
                    task.label = this.task.label;

                task.processedAction = this.task.processedAction;
                task.processedActionResponse = this.task.processedActionResponse;
            }

            this.task = task;

            // retrieve the task on cache if exists
            if (taskStore != null)
                storedTask = taskStore.getOriginalTask(this.task.getTaskId());
        }

        // A pending action or response makes the sections show the offline indicator and the stamp
        // be drawn below.
        boolean hasAlreadyProcessed = this.task.processedAction != null || this.task.processedActionResponse != null;

        loadSections(hasAlreadyProcessed);
        buildPager();
        updatePositiveButton();
        documentIndex = 0;
        // Document loading restarts from the first attachment, loading thumbnails.
        loadDocument(true);

        // The stamp is bound before the processed fields are cleared; clearing them afterwards
        // lets a new action be taken and keeps later setTask calls from binding the stamp again.
        if (hasAlreadyProcessed) {
            TaskStampBinder.bindStamp(getActivity(), this.task, stampView);
            // clean up to allow new action
            this.task.processedAction = null;
            this.task.processedActionResponse = null;
        }
    }

    /**
     * index and indexArg are the action and argument positions that loadActionArgumentValues
     * passes to GetActionArgumentValueAsyncTask; any exception, such as an out-of-range index, is
     * only logged.
     */
    public void setActionArgumentValues(int index, int indexArg, List<ActionArgumentValue> list) {
        try {
            task.getActions().get(index).getActionArgumentList().get(indexArg)
                    .setValueList(list);
        } catch (Exception e) {
            DebugLog.logDebug(getClass().getName(), e.toString());
        }
    }

    /**
     * Loads the task detail from network
     */
    public void loadTask() {

        // Cancel previous task load
        if (taskLoader != null) {
            // Cancelling keeps an older, slower response from arriving after a newer one.
            taskLoader.cancel(true);
        }
        // Cleared even when no new load starts, so no reference to a cancelled loader is kept.
        taskLoader = null;

        if (task != null) {
            taskLoader = new GetTaskAsyncTask(getActivity(), task.getTaskId(), this);
            // The result comes back through onResult, since this fragment is passed as the
            // callback.
            taskLoader.execute();
        }
    }

    /**
     * Loads the attached document
     */

    public void loadDocument(boolean thumbnail) {
        // Cancel previous task load
        if (documentLoader != null)
            documentLoader.cancel(true);

        // Cached documents are skipped by recursion. Example: three attachments with the first two
        // already holding thumbnail content; starting at index 0 the calls advance to 2 and start
        // one load. If all are cached, nothing loads and documentIndex ends equal to the list
        // size.
        if (task.attachedDocumentsInfo != null &&
                documentIndex < task.attachedDocumentsInfo.getDocuments().size()) {

            DocumentInfo document = task.attachedDocumentsInfo.getDocuments().get(documentIndex);
            boolean isDocumentCached = isDocumentCached(thumbnail, document);

            if (!isDocumentCached) {
                documentLoader = new GetDocumentAsyncTask(getActivity(), this,
                        dialogHost, document.documentId, thumbnail, false);
                documentLoader.execute();
            } else {
                documentIndex++;
                loadDocument(thumbnail);
            }
        }
    }

    /**
     * Only arguments whose value list is still empty are fetched, with one async task for each.
     */
    private void loadActionArgumentValues() {
        for (int index = 0; index < task.getActions().size(); index++) {
            ActionInfo action = task.getActions().get(index);
            for (int indexArg = 0; indexArg < action.getActionArgumentList().size(); indexArg++) {
                ActionArgumentInfo actionArgument = action.getActionArgumentList().get(indexArg);
               if(actionArgument.getValueList().isEmpty()) {
                    GetActionArgumentValueAsyncTask getActionArgumentValueAsyncTask =
                            new GetActionArgumentValueAsyncTask(getActivity(),
                                    task.getTaskId(), action.getActionId(),
                                    actionArgument.getActionArgumentId(), this, index, indexArg);
                    getActionArgumentValueAsyncTask.asyncTaskCaller = null;
                    getActionArgumentValueAsyncTask.execute();
                }
            }
        }
    }

    /**
     * Handles the response of a processed action:
     * shows the stamp with an animation and, on the phone activity,
     * goes back after a short delay
     * @param response the processed action response
     */
    public void onProcessedActionResponse(ProcessedActionResponse response){
        // ignore responses for other tasks
        if(!task.hasEqualId(response.taskId)) return;

        // Storing the response before setTask makes setTask draw the stamp and then clear both
        // processed fields.
        task.processedActionResponse = response;
        setTask(task);

        try {
            // A missing activity or stamp view makes this throw NullPointerException, which is
            // only logged.
            stampView.startAnimation(AnimationUtils
                    .loadAnimation(getActivity(), R.anim.scaledown_for_stamp));
        } catch (NullPointerException e) {
            DebugLog.logDebug(getClass().getName(), "Error starting animation");
        }

        // Only on the phone activity does the screen go back, 1500 ms after the stamp animation
        // starts; the delayed run checks getActivity() because the fragment may be detached by then.
        if (getActivity() instanceof PhoneMainActivity) {
            // The Handler is bound to the looper of the calling thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (getActivity() != null)
                            getActivity().onBackPressed();
                    } catch (Exception e) {
                        DebugLog.logDebug(getClass().getName(), "Fragment was already removed from Activity: " + e);
                    }
                }
            }, 1500);
        }
    }

    private void updatePositiveButton() {
        // The button is managed only when BACK_END_SELECTED is 0; otherwise it keeps its current
        // state, which starts invisible.
        if(task == null || TasksWebservice.BACK_END_SELECTED != 0)
            return;

        if (positiveButton != null) {
            // Enabled only while no action is pending and the task has a positive action.
            positiveButton.setEnabled(task.processedAction == null && task.hasPositiveAction());

            if (task.getFirstPositiveAction() != null) {
                String label = task.getFirstPositiveAction().label;
                positiveButton.setText(label);
                // Shown only while actionsEnabled is true, so after an action the next update
                // hides it.
                positiveButton.setVisibility(actionsEnabled? View.VISIBLE: View.INVISIBLE);
                positiveButton
                        .setOnClickListener(actionClickListener(task.getFirstPositiveAction()));
            } else {
                positiveButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Opens the action dialog when the positive action button is clicked
     */

    private void onActionClicked(ActionInfo actionInfo, View v) {
        showActionDialog(actionInfo);
     }

    private View.OnClickListener actionClickListener(final ActionInfo action) {
        // The action is captured in the lambda, so each update binds the current first positive
        // action.
        return  view -> onActionClicked(action, view);
    }

    private void bindPagerListener() {
        // The listener added by an earlier build is removed first, so only one stays on the pager.
        if (pageListener != null)
            pager.removeOnPageChangeListener(pageListener);
        // Selecting a page sets the pager's current item to that page.
        pageListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pager.setCurrentItem(position);
            }
        };
        pager.addOnPageChangeListener(pageListener);
    }

    public void setActionListener(ActionProcessedListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Display the dialog to open and complete the action
     */

    public void showActionDialog(ActionInfo actionInfo) {
        if (actionInfo != null) {
            // Show the ActionInfo fragment over this one
            ActionProcessFragment actionProcess = new ActionProcessFragment();
            Bundle args = new Bundle();
            args.putParcelableArrayList("ActionId",
                    task.getTaskId());
            args.putParcelable("ActionInfo", actionInfo);
            actionProcess.setArguments(args);

            // The dialog reports a completed action back through onActionProcessed.
            actionProcess.setActionCallback(this::onActionProcessed);

            // Without a fragment host the dialog is built but never shown.
            if (fragmentHost != null)
                fragmentHost.onFragmentAdded(actionProcess, "ActionInfoFragment");
        }
    }

    /**
     * Handles an action completed in the action dialog
     * */
    private void onActionProcessed(ProcessedAction action) {
        // actionListener must have been set through setActionListener before an action completes.
        // The steps then run in order: notify the listener, save in the background, mark the task
        // as processed, let setTask draw the stamp, then disable actions.
        actionListener.onActionProcessed(action);

        processActionAsync(action);
        task.processedAction = action;
        setTask(task);
        // Cleared after setTask, so the button update inside setTask still sees actions enabled;
        // the menu and button hide them from the next preparation or resume.
        actionsEnabled = false;
    }

    private void processActionAsync(ProcessedAction processedAction) {
        // A new thread per action keeps the store write off the UI thread; nothing waits for it or
        // reports its result.
        new Thread(() -> {
            // Save the action off the UI thread
            saveProcessedAction(processedAction);
        }).start();
    }

    private void saveProcessedAction(ProcessedAction processedAction) {
        // The store is created from getActivity() on the background thread, so it depends on the
        // fragment still being attached when the thread runs.
        ProcessedActionStore processedActionStore = new ProcessedActionStore(getActivity());
        processedActionStore.save(processedAction);
    }

    /**
     * Example: in the thumbnail pass a document with non-empty fileContent is cached. In the full
     * pass it is cached only if a session is active and the file named from its id and mime type
     * exists, so with no session every document is fetched again.
     */
    private boolean isDocumentCached(boolean thumbnail, DocumentInfo document) {
        // In the thumbnail pass a document counts as cached when its content is already loaded;
        // otherwise only when a session is active and the cached file exists on disk.
        boolean isDocumentCached =
                thumbnail
                        && !document.fileContent.isEmpty()
                ||
                !thumbnail
                        && MainApplication.sessionActive
                        &&  TasksProviderAuthority.getInstance()
                                .fileExists(getContext(),
                            TasksProviderAuthority.getInstance()
                                .buildFileName(document.documentId, document.mimeType));
        return isDocumentCached;
    }

    private void bindHosts(Context context) {

        // Each cast throws ClassCastException if the context does not implement that interface.
        taskCaller = (FragmentCounter) context;
        fragmentHost = (FragmentListener) context;
        actionsView = (ActionListHolder) context;
        taskStore = (TaskRepository) context;
        dialogHost = (ErrorListener) context;
    }

    /**
     * Called when the server responds with a task
     * */
    @Override
    public void onResult(Object response) {
        // Stays null when the response cannot be parsed, which leads to the error branch.
        Task currentTask = null;

        if (TaskResponseParser.isPossibleToParseResponse(response)) {
            currentTask = TaskResponseParser.parseTaskResult((SoapObject)response);
        }

        if (currentTask != null) {
            // The label already on screen replaces a non-null server label.
            if (task != null &&  currentTask.label != null) {
                // keep the label of the original task
                currentTask.label = task.label;
            }

            // Every parsed task is cached, even one whose id no longer matches the task on screen.
            cacheTask(currentTask);

            // Applied to the screen only when the ids match and the fragment is still added, so a
            // late response for another task does not replace the displayed one.
            if (currentTask.hasEqualId(task.getTaskId()) && isAdded()) {
                setTask(currentTask);
                loadActionArgumentValues();

                // passes the task actions to the host
                if (actionsView != null)
                    actionsView.setActionInfos(task.getActions());
            }

        } else {

            try {
                // Show error dialog
                if (dialogHost != null) {
                    // A string response is shown as the error text; any other response uses the
                    // localized fallback message.
                    String responseError = response instanceof String ?
                            (String) response :
                            LocalizedStrings.getString(getActivity(), 37);

                    dialogHost.onError(responseError);
                    // Actions are re-enabled so the user can try again after the error.
                    actionsEnabled = true;
                }
            } catch (NullPointerException e) {
                DebugLog.logDebug(getClass().getName(), "Error showing dialog");
            }
        }
    }

    /**
     * Stores the task and a separate copy as the original, so later changes to the working task do
     * not change the copy used for comparison in onCreateView and the details section.
     */
    private void cacheTask(Task currentTask) {
        if (taskStore != null) {
            taskStore.putTask(currentTask);
            Task backupTask = Task.copyTask(currentTask);
            taskStore.putOriginalTask(backupTask);
        }
    }

    /**
     * This method updates the document section with the stored document content
     *
     * @param document   contains information about the document
     */
    @Override
    public void onDocumentReceived(String documentId, DocumentInfo document, boolean thumbnail) {
        // Ignored when the task has no attachments or the documents section was never built.
        if(task.attachedDocumentsInfo == null || documentsSection == null)
            return;

        task.attachedDocumentsInfo.updateFileContentFromDocumentInfo(documentId, document, thumbnail);

        boolean hasAlreadyProcessed = task.processedAction != null || task.processedActionResponse != null;
        // The section is redrawn with the offline indicator while an action is still pending.
        documentsSection.setDocuments(task.attachedDocumentsInfo.getDocuments(), hasAlreadyProcessed);
    }

    /**
     * Loads the next attached document, or starts over for the full documents
     * once the last thumbnail is done and automatic download is enabled
     */
    @Override
    public void refresh(boolean thumbnail) {
        // Called after each document finishes; with no attachments it does nothing.
        if(task.attachedDocumentsInfo == null)
            return;

        // Each finished document triggers the next one; after the last thumbnail, with automatic
        // download enabled and an active session, a second pass from index 0 loads the full
        // documents.
        if (documentIndex < task.attachedDocumentsInfo.getDocuments().size() - 1) {
            // Example with three attachments in the thumbnail pass: refresh at 0 moves to 1 and at
            // 1 moves to 2; at 2, with automatic download on and a session active, loading
            // restarts at 0 with full documents.
            documentIndex++;
            loadDocument(thumbnail);
        } else {
            if(getActivity() != null) {

                TasksSettingsScreen tasksSettingsScreen = new TasksSettingsScreen(getActivity());
                // The full pass starts only after the last thumbnail; when the last full document
                // finishes, thumbnail is false and loading stops.
                if (tasksSettingsScreen.isAutomaticDownloadEnabled())
                    if (documentIndex == task.attachedDocumentsInfo.getDocuments().size() - 1 &&
                            thumbnail &&
                            MainApplication.sessionActive) {

                        documentIndex = 0;
                        loadDocument(false);
                    }
            }
        }
    }

    @Override
    public boolean needsRefresh() {
        // Reports true only while the fragment is attached to an activity.
        return isAdded();
    }

    @Override
    public boolean canOpenDocument() {
        // True between resume and pause, so document updates only open while the fragment is in
        // the foreground.
        return resumed;
    }
}
