package com.pelbefen.tasks.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.DetailInfo;
import com.pelbefen.tasks.entity.DisplayData;
import com.pelbefen.tasks.entity.DisplayDataGroup;
import com.pelbefen.tasks.entity.SubDetailInfo;
import com.pelbefen.tasks.entity.AttachedDocumentsInfo;
import com.pelbefen.tasks.entity.DocumentInfo;
import com.pelbefen.tasks.entity.ServerId;
import com.pelbefen.tasks.entity.Task;
import com.pelbefen.tasks.entity.TaskInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import testsupport.StandIn;
import unnamed.DetailSectionAdapter;
import unnamed.TasksSettingsScreen;

/**
 * Opening a task from the main screen (a tall phone, so lists show all their rows): its pages, the
 * detail drill-down and the documents.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp-normal")
public class TaskDetailTest {
    private Application app;
    private ActivityController<PhoneMainActivity> controller;
    private PhoneMainActivity activity;

    @Before
    public void signIn() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the roots it has read in a static cache, while each test has its
        // own files folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        TaskScreens.signIn(StandIn.PASSWORD, StandIn.CLIENT);
    }

    /**
     * Opens the main screen (the storage permission granted first, as the device user would) and
     * taps the first invoice; returns once GetTask has answered (its actions reach the menu).
     */
    private TaskFragment openInvoice(boolean grantStorage) {
        if (grantStorage) {
            // The grant must come before setup. documentErrorsShowTheirMessage leaves it out, and
            // there the main screen requests the permission and a download reports storage as
            // unavailable.
            Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        controller = Robolectric.buildActivity(PhoneMainActivity.class).setup();
        activity = controller.get();
        TaskScreens.openTask(activity, 0, 0);
        // The fragment is on top before GetTask answers. A non-empty action list shows the answer
        // has arrived.
        StandIn.waitFor(() -> TaskScreens.top(activity) instanceof TaskFragment && !activity.getActionInfos().isEmpty());
        return (TaskFragment) TaskScreens.top(activity);
    }

    /** The page showing now. */
    private static View page(ViewPager pager) {
        for (int c = 0; c < pager.getChildCount(); c++) {
            // The pager scrolls a whole page at a time, so the current page is the child whose
            // left edge equals the scroll offset. Kept neighbour pages sit at other offsets. If no
            // child lines up, the result is null.
            if (pager.getChildAt(c).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(c);
            }
        }
        return null;
    }

    private static View swipeTo(TaskFragment task, int position) {
        ViewPager pager = task.getView().findViewById(R.id.pager);
        // A jump without smooth scrolling lands at once, so page() finds a child exactly at the
        // scroll offset.
        pager.setCurrentItem(position, false);
        StandIn.waitFor(() -> true);
        return page(pager);
    }

    /** The visible text under a view, each piece followed by '|'. */
    private static String text(View view) {
        StringBuilder text = new StringBuilder();
        // Buttons are TextViews, so their labels are collected too. A visible TextView inside a
        // hidden group is still reached by the recursion below, because only TextViews are checked
        // for visibility.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    private static void assertShows(String shown, String... texts) {
        for (String t : texts) {
            // The message includes the whole collected text, to show what was on screen instead.
            assertTrue(t + " not in " + shown, shown.contains(t));
        }
    }

    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        // The down and up events share one timestamp and fall at height 1, near the view's top
        // edge, at the given x.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        StandIn.waitFor(() -> true);
    }

    @Test
    public void openingATaskShowsItsPagesInOrder() {
        TaskFragment task = openInvoice(false);
        ViewPager pager = task.getView().findViewById(R.id.pager);
        // There are five pages, in order: info, documents, related, details and workflow log.
        assertEquals(5, pager.getAdapter().getCount());
        // info and header (description before value, numbers with the environment's separators),
        // documents, related, details, workflow log
        assertShows(text(swipeTo(task, 0)), "Invoice 1001 - Nordic Paper AB|", "Supplier|Nordic Paper AB|",
                "Amount|1,250.50 EUR|", "Invoice number|1001|", "Price differs from the order by 2 %|", "62%|");
        assertShows(text(swipeTo(task, 1)), "Invoice 1001.pdf|01/02|");
        assertShows(text(swipeTo(task, 2)), "Supplier number|40,012|", "Payment terms|30 days net|");
        assertShows(text(swipeTo(task, 3)), "Line 1 - Copy paper", "Line 2 - Toner");
        assertShows(text(swipeTo(task, 4)), "system", "Invoice registered", "Assigned to Anna Berg");

        // the indicator follows the page: a tap on its left side goes back from the last page
        View indicator = task.getView().findViewById(R.id.pagerIndicator);
        // One tenth of the width lies on the indicator's left side. From page 4 the tap moves back
        // to page 3.
        tap(indicator, indicator.getWidth() / 10f);
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void detailCardsDrillDownToASubDetailAndBack() {
        TaskFragment task = openInvoice(false);
        RecyclerView cards = swipeTo(task, 3).findViewById(R.id.task_section_card_list);
        // The first card on the details page opens the first line's detail.
        assertTrue(TaskScreens.clickFirstClickable(cards.getChildAt(0)));
        StandIn.waitFor(() -> TaskScreens.top(activity) instanceof SubTaskFragment);
        SubTaskFragment detail = (SubTaskFragment) TaskScreens.top(activity);
        // the detail's groups, then the first group of each sub-detail as a card
        assertShows(text(detail.getView()), "Line 1 - Copy paper", "Cost centre 7", "A4 copy paper, 80 g", "Standard 25 %");

        RecyclerView rows = detail.getView().findViewById(R.id.task_section_card_list);
        // Row 1, the card after the detail's own group, leads to the Tax sub-detail.
        assertTrue(TaskScreens.clickFirstClickable(rows.getChildAt(1)));
        // The old screen is also a SubTaskFragment, so the wait also requires a different fragment
        // on top.
        StandIn.waitFor(() -> TaskScreens.top(activity) != detail && TaskScreens.top(activity) instanceof SubTaskFragment);
        String subDetail = text(TaskScreens.top(activity).getView());
        assertShows(subDetail, "VAT code", "Standard 25 %", "250.10");
        // A sub-detail shows only its own data, not the parent line's cost centre.
        assertFalse(subDetail, subDetail.contains("Cost centre 7"));
        assertShows(activity.getTitle().toString(), "Tax");

        activity.onBackPressed();
        // After going back, the detail's view is created again, so the wait also needs a non-null
        // view before reading it.
        StandIn.waitFor(() -> TaskScreens.top(activity) instanceof SubTaskFragment && TaskScreens.top(activity).getView() != null);
        assertShows(text(TaskScreens.top(activity).getView()), "Cost centre 7");
        activity.onBackPressed();
        StandIn.waitFor(() -> TaskScreens.top(activity) instanceof TaskFragment && TaskScreens.top(activity).getView() != null);
    }

    @Test
    public void detailWithAHiddenItemAndASubDetailWithoutDataShowsAllRows() {
        DisplayDataGroup coding = new DisplayDataGroup("Coding");
        coding.setItems(Arrays.asList(new DisplayData("Key", "Key", "", "k-1", "", false, false, false, ""),
                new DisplayData("Supplier", "Supplier", "String", "Nordic Paper AB", "", false, false, false, "")));
        // The single sub-detail has empty lists, standing for a sub-detail without data.
        DetailInfo detail = new DetailInfo("Line 3", new ArrayList<>(),
                Collections.singletonList(new SubDetailInfo("Tax", new ArrayList<>(), new ArrayList<>())),
                Collections.singletonList(coding), new ArrayList<>(), null, false);
        // The adapter is driven without any activity: each row is created for its view type, bound
        // and flattened in turn.
        DetailSectionAdapter adapter = new DetailSectionAdapter(app, detail, detail, null);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The FrameLayout only supplies a parent for inflating the row. The row is not
            // attached to it.
            RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(app), adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            shown.append(text(row.itemView));
        }
        // The visible item appears, and the sub-detail without data still gets its "Tax" row.
        assertShows(shown.toString(), "Supplier|Nordic Paper AB|", "Tax|");
    }

    /** A task opened from its list row (no documents yet) and a task's documents, as a saved screen parcels them. */
    @Test
    public void taskAndItsDocumentsComeBackFromAParcel() {
        Task task = new Task(new TaskInfo("Invoice 1001", Collections.singletonList(new ServerId("IIN", "INV-1001"))));
        AttachedDocumentsInfo documents = new AttachedDocumentsInfo("D1",
                Collections.singletonList(new DocumentInfo("D1", "application/pdf", 3, "Invoice.pdf", false, "")));
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(task, 0);
        parcel.writeParcelable(documents, 0);
        // Rewinding to the start is needed before reading. Values must be read in the order they
        // were written.
        parcel.setDataPosition(0);
        assertEquals(task, parcel.readParcelable(Task.class.getClassLoader()));
        assertEquals(documents, parcel.readParcelable(AttachedDocumentsInfo.class.getClassLoader()));
        // recycle() returns the parcel to the pool obtain() took it from.
        parcel.recycle();
    }

    /** The documents page scrolled to one document (each fills the page). */
    private static View document(TaskFragment task, int position) {
        ListView list = swipeTo(task, 1).findViewById(R.id.task_section_listview);
        list.setSelection(position);
        StandIn.waitFor(() -> true);
        // Child indexes count from the first visible row. For example, position 1 with row 1 first
        // on screen is child 0.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static boolean showsImage(View document) {
        Drawable shown = ((ImageView) document.findViewById(R.id.document_preview)).getDrawable();
        // Resource images are BitmapDrawables too, so the placeholder resource is ruled out as
        // well.
        return shown instanceof BitmapDrawable && Shadows.shadowOf(shown).getCreatedFromResId() != R.drawable.ic_document;
    }

    /** Automatic download switched off in the settings, so documents download when tapped. */
    private void downloadOnTap() {
        // commit() writes at once, so the setting is in place before the task screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(TasksSettingsScreen.automaticDownloadKey, false).commit();
    }

    private File downloads() {
        return new File(app.getFilesDir(), "Download");
    }

    private void assertMessage(int text) {
        String message = app.getString(text);
        // The message may appear in the window's views or as a toast, so either one satisfies the
        // wait.
        StandIn.waitFor(() -> text(activity.getWindow().getDecorView()).contains(message)
                || message.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void thumbnailShowsAndATappedDocumentIsSavedAndOpened() throws IOException {
        // data that is no image does not decode, as on a device; the device has space
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The three counts are total, free and available blocks. Equal counts report all space as
        // free.
        ShadowStatFs.registerStats(downloads(), 1000, 1000, 1000);
        downloadOnTap();
        TaskFragment task = openInvoice(true);
        // GetDocument with RequestingThumbnail, one document after the other: the image has one
        StandIn.waitFor(() -> showsImage(document(task, 1)));
        assertFalse(showsImage(document(task, 0)));
        File saved = new File(downloads(), "DOC-PDF-1.pdf");
        // With download on tap, no file exists before the tap.
        assertFalse(saved.exists());

        // the user was in another app and comes back, then taps the PDF
        controller.pause().resume();
        assertTrue(document(task, 0).performClick());
        Intent view = StandIn.nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.pelbefen.tasks.coda.provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/DOC-PDF-1.pdf"));
        // The viewing app can read the file only through this grant.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // ISO-8859-1 maps each byte to one character, so any binary content decodes and the PDF
        // header can be checked.
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    @Test
    public void documentErrorsShowTheirMessage() {
        downloadOnTap();
        TaskFragment task = openInvoice(false);
        document(task, 0).performClick();
        assertMessage(R.string.external_storage_not_available);
        // the user allows the storage access the main screen asked for
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        // The recorded request's code and permissions are passed back, so the activity can match
        // the result to its own request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        // Zero free and zero available blocks make the next download report too little space.
        ShadowStatFs.registerStats(downloads(), 1000, 0, 0);
        document(task, 0).performClick();
        assertMessage(R.string.external_storage_not_enough_space);

        ShadowStatFs.registerStats(downloads(), 1000, 1000, 1000);
        // With this set, Robolectric throws ActivityNotFoundException when no activity resolves an
        // intent. Opening the PDF therefore fails.
        Shadows.shadowOf(app).checkActivities(true);
        document(task, 0).performClick();
        assertMessage(R.string.error_when_starting_external_program);

        // the server is no longer at the account's address: GetDocument fails
        StandIn.restart();
        document(task, 1).performClick();
        assertMessage(R.string.no_document_data_received_from_server);
        // After the failure, the document's preview switches to the error image.
        StandIn.waitFor(() -> Shadows.shadowOf(((ImageView) document(task, 1).findViewById(R.id.document_preview)).getDrawable())
                .getCreatedFromResId() == R.drawable.ic_documenterror);
    }
}
