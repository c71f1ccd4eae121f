/*
 * Sets a task row's stamp from its action state: a failed processed response shows localized text
 * 178 and, when it carries errors, a click that opens a button-less dialog with them; a successful
 * response shows its performed-action label with a stamp type taken from its action type; a
 * processed action without a response shows localized text 179 plus the action label; otherwise
 * the text stays empty. applyStamp then writes text and type and sets visibility.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.pelbefen.tasks.entity.TaskInfo;
import com.pelbefen.tasks.view.StampView;

public class TaskStampBinder {

    public static void bindStamp(final Context context, TaskInfo taskInfo, StampView stampView) {
        // The failure branch keeps these defaults for the type, so a failed response always gets
        // type 0.
        int stampType = 0;
        String stampText = "";
        // stampView may be null, in which case text and type are still worked out but nothing is
        // shown; taskInfo must not be null.
        if (stampView != null) {
            // A reused stamp drops the error listener of the task it showed before.
            stampView.setOnClickListener(null);
            stampView.setClickable(false);
        }
        if (taskInfo.processedActionResponse != null) {
            if (!taskInfo.processedActionResponse.success) {
                stampText = RecentsStore.getLocalizedString(context, 178);
                // A click listener is attached only to failed responses with errors.
                if (stampView != null && taskInfo.processedActionResponse.errorList.size() > 0) {
                    stampView.setOnClickListener(createErrorClickListener(context, RecentsStore.getLocalizedString(context, 178), taskInfo.processedActionResponse.getErrorList()));
                }
            } else {
                stampText = taskInfo.processedActionResponse.actionPerformedLabel;
                // Maps action type 1 to stamp type 0, type 2 to stamp type 1, and any other value
                // to stamp type 2.
                switch (taskInfo.processedActionResponse.actionType) {
                    case 1:
                        stampType = 0;
                        break;
                    case 2:
                        stampType = 1;
                        break;
                    default:
                        stampType = 2;
                        break;
                }
            }
        } else if (taskInfo.processedAction != null) {
            stampType = 2;
            stampText = RecentsStore.getLocalizedString(context, 179) + taskInfo.processedAction.actionLabel;
        } else {
            stampType = 2;
        }
        applyStamp(stampView, stampText, stampType);
    }

    protected static void applyStamp(StampView stampView, String stampText, int stampType) {
        if (stampView != null) {
            stampView.setStamp(stampText, stampType);
            if (stampText.isEmpty()) {
                // INVISIBLE, so the stamp still takes up layout space.
                stampView.setVisibility(View.INVISIBLE);
            } else {
                stampView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The listener captures context, title and errors, so the dialog shows the values current when
     * the stamp was bound.
     */
    protected static View.OnClickListener createErrorClickListener(final Context context, final String stampTitle, final String errors) {
        return new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                TaskStampBinder.showErrorDialog(context, stampTitle, errors, view);
            }
        };
    }

    private static void showErrorDialog(Context context, String stampTitle, String errors, View v) {
        UiUtils.createDialogWithoutButtons(context, stampTitle, errors).show();
    }
}
