package unnamed;

import android.app.Activity;
import android.widget.SimpleAdapter;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.WorkflowLogEvent;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps a SimpleAdapter with one row per workflow log event: time, user, event text and comment.
 */
public class LogEventAdapter
{
	public SimpleAdapter adapter;

	private final List<Map<String, String>> rows;
	private final String[] fromKeys = new String[] {"TimeStamp", "UserId", "EventFriendlyText", "UserComment"};
	private final int[] toIds = new int[] {R.id.logEventTime, R.id.logEventUser, R.id.logEventText, R.id.logEventComment};

	public LogEventAdapter(Activity activity, List<WorkflowLogEvent> events) {
		rows = new ArrayList<>();
		// Times are shown in the device's short date and time style.
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		if (events != null) {
			for (WorkflowLogEvent event : events)
				rows.add(createRow(event, format));
		}
		adapter = new SimpleAdapter(activity, rows, R.layout.workflow_log_event, fromKeys, toIds);
	}

	private Map<String, String> createRow(WorkflowLogEvent event, DateFormat format) {
		Map<String, String> row = new HashMap<>();
		row.put("TimeStamp", event.timeStamp == null ? "" : format.format(event.timeStamp));
		row.put("UserId", event.userId == null ? "" : event.userId);
		// The event type stands in when the server gives no friendly text.
		row.put("EventFriendlyText", event.eventFriendlyText == null || event.eventFriendlyText.isEmpty()
				? (event.eventType == null ? "" : event.eventType) : event.eventFriendlyText);
		row.put("UserComment", event.userComment == null ? "" : event.userComment);
		return row;
	}
}
