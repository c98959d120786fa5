/*
 * Tests for the contact-us section: loading earlier messages, refusing an empty message, posting a
 * typed one, and ignoring answers that come back after the screen has been left. The helpers read
 * the message container, where each message is a LinearLayout whose first two children are the
 * date and body TextViews. The last test points ApiRequests endpoint fields at held servers tied
 * to latches, which fixes the order of leaving the screen and answering.
 */
package com.mivafen.ats.fragments;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.mivafen.ats.AppTestSupport;
import com.mivafen.ats.R;
import com.mivafen.ats.activities.MainActivity;
import com.mivafen.ats.api.ApiRequests;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactUsFragmentTest extends AppTestSupport {
    /**
     * Set by open and read by every helper, so open must run first in each test.
     */
    private MainActivity main;

    private LinearLayout messages() {
        return main.findViewById(R.id.fragmentContactUsLayoutItemsContainer);
    }

    /** Line 0 is the date, line 1 the body of the message at the position. */
    private String line(int position, int line) {
        // A position past the last child makes getChildAt return null, which ends in a
        // NullPointerException.
        return ((TextView) ((LinearLayout) messages().getChildAt(position)).getChildAt(line)).getText().toString();
    }

    private void open() {
        main = signIn("demo", "ayse", "filo123").get();
        main.findViewById(R.id.navViewLayoutContactUs).performClick();
        // The container is null until the fragment's view exists, so it is null-checked before its
        // child count is polled.
        waitFor(() -> messages() != null && messages().getChildCount() == 1);
    }

    @Test
    public void openingListsTheEarlierMessagesWithTheirDates() {
        open();
        assertTrue(logged("user=ayse -> 200 messages=1"));
        // The message date is shown as a two-digit day, the full month name, the year and the
        // 24-hour time.
        assertEquals("02 March 2026 10:15", line(0, 0));
        assertEquals("34 ABC 12 d\u00fcn ak\u015fam konum g\u00f6ndermedi.", line(0, 1));
        // The progress bar is hidden once the list has loaded.
        assertEquals(View.GONE, main.findViewById(R.id.fragmentContactUsProgressBar).getVisibility());
    }

    @Test
    public void emptyMessageOnlyToastsATypedOneIsPostedAndListedLast() {
        open();
        // An empty field only raises the toast; the single post found in the log below shows that
        // nothing was sent.
        main.findViewById(R.id.fragmentContactUsButtonSend).performClick();
        assertEquals("Please enter message", ShadowToast.getTextOfLatestToast());

        EditText field = main.findViewById(R.id.fragmentContactUsEditTextMessage);
        field.setText("Rapor ekran\u0131 a\u00e7\u0131lm\u0131yor.");
        main.findViewById(R.id.fragmentContactUsButtonSend).performClick();
        waitFor(() -> messages().getChildCount() == 2);
        // A successful post clears the field and appends the new message after the loaded one, at
        // position 1.
        assertEquals("", field.getText().toString());
        assertEquals("Rapor ekran\u0131 a\u00e7\u0131lm\u0131yor.", line(1, 1));
        // The log is locked while it is streamed so that an append from another thread cannot
        // interleave.
        synchronized (backend.log) {
            assertEquals(List.of("POST /feedback/post user=ayse -> 200 id=2"),
                    backend.log.stream().filter(l -> l.contains("/feedback/post")).collect(Collectors.toList()));
        }
    }

    /** Whether a post of this screen or a Volley request is still on its way. */
    private static boolean underWay() {
        // Counts a thread if it has a frame in a nested class of ContactUsFragment. It also counts
        // a Volley NetworkDispatcher thread, but only while that thread is RUNNABLE, because an
        // idle dispatcher is parked on its queue in a waiting state.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> Arrays.stream(e.getValue()).anyMatch(f ->
                f.getClassName().startsWith(ContactUsFragment.class.getName() + "$")
                        || f.getClassName().equals(NetworkDispatcher.class.getName()) && e.getKey().getState() == Thread.State.RUNNABLE));
    }

    @Test
    public void answersThatArriveAfterLeavingAreDropped() throws Exception {
        open();
        CountDownLatch posted = new CountDownLatch(1), listed = new CountDownLatch(1);
        // The post URL now leads to a server that holds its "{}" answer until the posted latch is
        // counted down.
        ApiRequests.POST_REQUEST_FEEDBACK = heldServer("{}", posted) + "/feedback/post";
        ((EditText) main.findViewById(R.id.fragmentContactUsEditTextMessage)).setText("Merhaba");
        main.findViewById(R.id.fragmentContactUsButtonSend).performClick();
        // The section is left before the post can be answered.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        posted.countDown();
        // Once no post or dispatcher is running, the late answer has reached the fragment that was
        // already left.
        waitFor(() -> !underWay());

        // The list request gets the same treatment: the screen is opened and left, and only then
        // are the stored messages released.
        ApiRequests.GET_REQUEST_FEEDBACK = heldServer("[{\"FEEDBACK_ID\":\"1\",\"FEEDBACK_DATE\":\"2026-03-02T10:15:00\","
                + "\"FEEDBACK_SUBJECT\":\"\",\"FEEDBACK_BODY\":\"Merhaba\"}]", listed) + "/feedback/get/";
        main.findViewById(R.id.navViewLayoutContactUs).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        listed.countDown();
        waitFor(() -> !underWay());
        shadowOf(Looper.getMainLooper()).idle();
        // After both late answers, the vehicles section is still the one shown.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContent) instanceof VehiclesFragment);
    }
}
