/*
 * Robolectric tests of the comments tab (index 2) of ModelInfoActivity, run against the stub web
 * API. options() opens a row's option sheet, and send() fills and sends the comment box dialog.
 * Both read ShadowDialog.getLatestDialog, so each must run right after the action that opens its
 * dialog. The first test reads the comments already stored on a model opened from a home card. The
 * second posts a comment, rates the model, replies, deletes the comment, then reopens the page to
 * read back what the server kept.
 */
package com.belvanex.xyzapp.app.modelDetail;

import static com.belvanex.xyzapp.app.AppHarness.visibleText;
import static com.belvanex.xyzapp.app.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.belvanex.xyzapp.app.R;
import com.belvanex.xyzapp.app.gallery.GalleryHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
// A tall screen, as the gallery tests use: on the default 320x470 dp the pages below the model header get no height
@Config(qualifiers = "w360dp-h1280dp")
public class ModelCommentFragmentTest {

    /** Opens the row's option sheet and returns it. */
    private static Dialog options(RecyclerView list, int row) {
        list.getChildAt(row).findViewById(R.id.commentOption).performClick();
        // Running the main looper lets the sheet open before the latest dialog is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Types the message into the bottom comment box that is open and sends it. */
    private static void send(String message) {
        Dialog box = ShadowDialog.getLatestDialog();
        View send = box.findViewById(R.id.btnSendComment);
        ((EditText) box.findViewById(R.id.edtCommentBox)).setText("   ");
        assertFalse(send.isEnabled());
        ((EditText) box.findViewById(R.id.edtCommentBox)).setText(message);
        send.performClick();
    }

    @Test
    public void commentsTabListsCommentsWithTheirReplies() throws Exception {
        ModelInfoActivity page = DetailHarness.openFromHome("ada@example.com", "printer123", "Calibration Cube").get();
        View tab = DetailHarness.tab(page, 2);
        RecyclerView list = tab.findViewById(R.id.commentView);
        // Two rows are expected, yet three comment texts are checked below, so at least one text
        // is drawn inside another's row.
        waitFor(() -> list.getChildCount() == 2);
        String text = visibleText(tab);
        // Newest first; the reply stands under the comment it answers
        assertTrue(text, text.indexOf("Does it need a raft?") < text.indexOf("Came out at 10.05 mm, good enough."));
        assertTrue(text, text.contains("Ben Layer\n") && text.contains("Came out at 10.05 mm, good enough.\nAda Maker\n"));
        assertTrue(text, text.contains("Thanks for the measurement!"));
        // Row 1 must carry a rating of exactly 4; the delta of 0 allows no tolerance.
        assertEquals(4, ((RatingBar) list.getChildAt(1).findViewById(R.id.commentRating)).getRating(), 0);

        // Another member's comment can be answered but not deleted
        Dialog sheet = options(list, 1);
        // The sheet offers reply on another member's comment, and delete is gone rather than just
        // disabled.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.comment_reply).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.comment_delete).getVisibility());
    }

    @Test
    public void postRateReplyAndDeleteOnesOwnComment() throws Exception {
        // openMain only logs the member in. The page is then opened straight from the model id,
        // not through a card.
        GalleryHarness.openMain("ada@example.com", "printer123");
        ActivityController<ModelInfoActivity> controller = DetailHarness.openModel("md0005");
        View tab = DetailHarness.tab(controller.get(), 2);
        RecyclerView list = tab.findViewById(R.id.commentView);

        tab.findViewById(R.id.txtleavecomment).performClick();
        send("Wheels snap in nicely.");
        // The model starts with no comments, as the count of 0 after one delete shows. The whole
        // list text is therefore this one comment, from its author's name to its message.
        waitFor(() -> visibleText(list).startsWith("Ada Maker\n") && visibleText(list).endsWith("Wheels snap in nicely.\n"));
        RatingBar bar = tab.findViewById(R.id.ratingBar);
        bar.setRating(3);
        // setRating alone does not report a user change, so the listener is called with fromUser
        // set to true, the case a touch produces.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 3, true);

        options(list, 0).findViewById(R.id.comment_reply).performClick();
        send("Print them in PETG.");
        // The reply must follow the comment's author line and close the list text.
        waitFor(() -> visibleText(list).contains("Wheels snap in nicely.\nAda Maker\n") && visibleText(list).endsWith("Print them in PETG.\n"));

        Dialog sheet = options(list, 0);
        // Unlike another member's comment, the member's own comment offers delete.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.comment_delete).getVisibility());
        sheet.findViewById(R.id.comment_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete is confirmed with the positive button, and an item count of 0 shows that the
        // reply went with the comment.
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        // The first page is fully destroyed before the second one opens.
        controller.pause().stop().destroy();

        // Opened again: the comment stays deleted and the rating is read back from the server
        View reopened = DetailHarness.tab(DetailHarness.openModel("md0005").get(), 2);
        RatingBar rating = reopened.findViewById(R.id.ratingBar);
        RecyclerView again = reopened.findViewById(R.id.commentView);
        // The rating must come back as 3 from the server. The comment progress view is also
        // awaited so the empty list is checked only after loading finishes.
        waitFor(() -> rating.getRating() == 3 && reopened.findViewById(R.id.commentProgress).getVisibility() == View.GONE);
        assertEquals(0, again.getAdapter().getItemCount());
    }
}
