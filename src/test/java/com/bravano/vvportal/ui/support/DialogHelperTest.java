/*
 * Robolectric tests that drive DialogHelper's static show and dismiss methods against the
 * FragmentManager of a fully set-up MainActivity. Each test finds the resulting fragments by tag,
 * reads their views and clicks their buttons. Every listener writes a line into the shared heard
 * list. A test that checks callbacks ends by comparing that list's text with the whole expected
 * sequence, so both order and count matter. Fragment transactions and dialog work run later, which
 * is why settle() follows each show and click before anything is looked up.
 */
package com.bravano.vvportal.ui.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Tourism.aNKsMR4.R;
import com.bravano.vvportal.MainActivity;
import com.bravano.vvportal.fragment.dialog.AlertDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    private MainActivity activity;
    private FragmentManager fm;
    private Resources res;
    /**
     * Records callbacks in call order. JUnit builds a new test instance for each test method, so
     * this list starts empty in every test.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Joins tag, button and input with spaces. For example, the positive button on a plain alert
     * tagged A gives "A -1 null", since BUTTON_POSITIVE is -1 and BUTTON_NEGATIVE is -2.
     */
    private final AlertDialogFragment.AlertDialogListener alertListener = (tag, which, input) -> heard.add(tag + " " + which + " " + input);

    @Before
    public void setUp() {
        // setup() takes the activity through create, start, resume and visible, so its layout
        // (including the panel container) and its fragment manager exist.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fm = activity.getFragmentManager();
        res = activity.getResources();
    }

    private void settle() {
        // Commits fragment adds and removes that were only scheduled. Without this,
        // findFragmentByTag still returns null for a dialog that was just shown.
        fm.executePendingTransactions();
        // Runs tasks posted to the paused main looper, such as click handlers and dismissals.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog alert(String tag) {
        // Settles first so the fragment is attached and its dialog is built. A missing tag ends in
        // a NullPointerException. A fragment that is not a DialogFragment holding an
        // android.app.AlertDialog ends in a ClassCastException.
        settle();
        return (AlertDialog) ((DialogFragment) fm.findFragmentByTag(tag)).getDialog();
    }

    private ViewGroup panels() {
        // Panel dialogs are expected to be added as children of this view in the activity's
        // layout, so its child count is the number of open panels.
        return (ViewGroup) activity.findViewById(R.id.rl_login_dialog_root);
    }

    @Test
    public void alertsShowTheirTextsAndTellTheButton() {
        DialogHelper.showAlertDialogWithListener(res, fm, "A", alertListener);
        AlertDialog dialog = alert("A");
        assertEquals("Notice", shadowOf(dialog).getTitle());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        // The positive click must both call the listener and remove the fragment; the removal is
        // checked after settling.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(fm.findFragmentByTag("A"));

        DialogHelper.showAlertDialogWithInput(res, fm, "I", alertListener, "Ann", "+86", InputType.TYPE_CLASS_TEXT, "name");
        dialog = alert("I");
        // The test expects the dialog's custom view to be a row holding the prefix label at index
        // 0 and the edit field at index 1.
        LinearLayout row = (LinearLayout) shadowOf(dialog).getView();
        EditText input = (EditText) row.getChildAt(1);
        assertEquals("+86", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("Ann", input.getText().toString());
        input.setText("Bob");
        // No settle here: the next alert() call settles, and that also runs this click.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        DialogHelper.showConfirmDialog(res, fm, "C", true, alertListener);
        dialog = alert("C");
        // With true passed, the confirm dialog's positive button is expected to read OK.
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();

        // The input dialog reports the edited text Bob, not the prefilled Ann, and the plain
        // alerts report null. C gives -2 because its negative button was clicked.
        assertEquals("[A -1 null, I -1 Bob, C -2 null]", heard.toString());
    }

    @Test
    public void loginDialogTellsTheAccountAndCloses() {
        // The listener receives account and password. This tag must match the one
        // dismissLoginDialog works on, because that method takes no tag.
        DialogHelper.showLoginDialog(fm, "FRAG_LOGIN_DIALOG", false, true, (account, password) -> heard.add(account + "/" + password));
        settle();
        DialogFragment login = (DialogFragment) fm.findFragmentByTag("FRAG_LOGIN_DIALOG");
        ((EditText) login.getView().findViewById(R.id.et_login_account)).setText("ann");
        ((EditText) login.getView().findViewById(R.id.et_login_password)).setText("pw");
        login.getView().findViewById(R.id.btn_login).performClick();
        settle();
        assertEquals("[ann/pw]", heard.toString());
        // A login click also closes the dialog.
        assertNull(fm.findFragmentByTag("FRAG_LOGIN_DIALOG"));

        // A null listener must be accepted. The dialog is then removed only by dismissLoginDialog.
        DialogHelper.showLoginDialog(fm, "FRAG_LOGIN_DIALOG", false, true, null);
        settle();
        DialogHelper.dismissLoginDialog(fm);
        settle();
        assertNull(fm.findFragmentByTag("FRAG_LOGIN_DIALOG"));
    }

    @Test
    public void panelsOpenInTheContainerAndClose() {
        DialogHelper.showVerifyDialog(fm, "V", 7, (type, code) -> heard.add("verify " + type + " " + code), false);
        settle();
        // The second show with the same tag, here with a null listener, still leaves one panel.
        // The later "verify 7 1234" entry shows that the first panel and its listener are the ones
        // kept.
        DialogHelper.showVerifyDialog(fm, "V", 7, null, false);
        settle();
        assertEquals(1, panels().getChildCount());
        assertEquals("Enter the verification code", ((TextView) panels().findViewById(R.id.tv_panel_text)).getText().toString());
        ((EditText) panels().findViewById(R.id.et_panel_input)).setText("1234");
        // The OK click passes the type 7 given at show time and the typed code 1234, then closes
        // the panel.
        panels().findViewById(R.id.btn_panel_ok).performClick();
        settle();
        assertEquals(0, panels().getChildCount());

        // Passing true here is expected to put the panel on the back stack: popBackStackImmediate
        // returns true only when it popped an entry.
        DialogHelper.showPhoneDialog(fm, "P", 2, (type, phone) -> heard.add("phone"), true);
        settle();
        // Back: Activity.onBackPressed pops the back stack (Robolectric's shadow of it finishes instead).
        assertTrue(fm.popBackStackImmediate());
        // Closing by back calls no listener, which is why no "phone" entry appears in the final
        // list.
        assertEquals(0, panels().getChildCount());

        DialogHelper.showAgreementDialog(fm, "G", () -> heard.add("agree"));
        settle();
        // This click happens before the option panel is shown, with no settle in between. The
        // agreement callback takes no arguments.
        panels().findViewById(R.id.btn_panel_ok).performClick();
        DialogHelper.showOptionDialog("Delete", fm, "O", 42, value -> heard.add("option " + value), false);
        settle();
        assertEquals("Delete", ((TextView) panels().findViewById(R.id.tv_panel_text)).getText().toString());
        panels().findViewById(R.id.btn_panel_ok).performClick();
        settle();

        assertEquals("[verify 7 1234, agree, option 42]", heard.toString());
        assertEquals(0, panels().getChildCount());
    }

    @Test
    public void payDialogShowsTheBookAndHandsOnTheChoice() {
        for (int i = 0; i < 2; i++) {
            // Shown twice with the same arguments. The single fragment counted below shows that
            // the second call adds no second dialog.
            DialogHelper.showPayDialog(fm, 1, 2, 3, "Column", 990, "desc", "cover", "Book",
                    (category, group, module, price, forAll) -> heard.add(category + " " + group + " " + module + " " + price + " " + forAll),
                    true, null, null, "q", "r");
            settle();
        }
        settle();
        DialogFragment pay = (DialogFragment) fm.findFragmentByTag("FRAG_PAY");
        // One fragment in the manager means one pay dialog and nothing else attached.
        assertEquals(1, fm.getFragments().size());
        assertEquals("Book", ((TextView) pay.getView().findViewById(R.id.tv_pay_book)).getText().toString());
        assertEquals("Column", ((TextView) pay.getView().findViewById(R.id.tv_pay_column)).getText().toString());
        assertEquals("desc", ((TextView) pay.getView().findViewById(R.id.tv_pay_description)).getText().toString());
        assertEquals("990", ((TextView) pay.getView().findViewById(R.id.tv_pay_price)).getText().toString());
        pay.getView().findViewById(R.id.btn_pay).performClick();
        settle();
        // The pay click hands category 1, group 2, module 3, price 990 and true to the listener,
        // then closes the dialog.
        assertEquals("[1 2 3 990 true]", heard.toString());
        assertNull(fm.findFragmentByTag("FRAG_PAY"));
    }

    @Test
    public void shareDialogSharesALinkOrRefuses() {
        // An empty book name or a null link is refused with false and nothing is shown, as the
        // null lookup below confirms.
        assertFalse(DialogHelper.showShareDialog(fm, true, 1, 2, 3, "", 0, 0, "http://s/1", "d", null, 0, 0L));
        assertFalse(DialogHelper.showShareDialog(fm, true, 1, 2, 3, "Book", 0, 0, null, "d", null, 0, 0L));
        settle();
        assertNull(fm.findFragmentByTag("FRAG_VVP_SHARE"));

        assertTrue(DialogHelper.showShareDialog(fm, true, 1, 2, 3, "Book", 0, 0, "http://s/1", "Read it", null, 0, 0L));
        settle();
        DialogFragment share = (DialogFragment) fm.findFragmentByTag("FRAG_VVP_SHARE");
        assertEquals("Book", ((TextView) share.getView().findViewById(R.id.tv_share_name)).getText().toString());
        share.getView().findViewById(R.id.btn_share).performClick();
        settle();
        // The started activity carries the actual send intent in EXTRA_INTENT, as a chooser intent
        // does, so the send intent is taken out of it.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the description, a newline, then the link.
        assertEquals("Read it\nhttp://s/1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(fm.findFragmentByTag("FRAG_VVP_SHARE"));

        DialogHelper.showShareDialog(fm, true, 1, 2, 3, "Book", 0, 0, "http://s/1", "Read it", null, 0, 0L);
        settle();
        DialogHelper.dismissShareDialog(fm);
        settle();
        assertNull(fm.findFragmentByTag("FRAG_VVP_SHARE"));
    }

    @Test
    public void checkedAlertsOpenOnceWithTheirTexts() {
        for (int i = 0; i < 2; i++) {
            // Each tag is shown twice. Two fragments in all means a repeat show with a tag already
            // present adds nothing.
            DialogHelper.showAlertDialog(res, fm, "N");
            DialogHelper.showInfoDialog(res, fm, "F");
            settle();
        }
        assertEquals(2, fm.getFragments().size());
        assertEquals("The network is not available.", shadowOf(alert("N")).getMessage().toString());
        assertEquals("This is not available yet.", shadowOf(alert("F")).getMessage().toString());
    }
}
