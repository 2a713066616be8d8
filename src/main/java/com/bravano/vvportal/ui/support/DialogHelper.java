/*
 * Static helpers that create dialog fragments on a caller-supplied FragmentManager, plus two that
 * dismiss the share and login dialogs found by fixed tags. Most show methods first look up the tag
 * and build a fragment only when none is attached, so a second call while one is present does
 * nothing; showAlertDialogWithInput, showConfirmDialog and the share methods skip that check.
 * Fragments are displayed in one of two ways: through the fragment's own show, or by a manual add
 * into the R.id.rl_login_dialog_root container with addToBackStack, which needs that view in the
 * host's layout. Listeners are always attached after newInstance and before display.
 */
package com.bravano.vvportal.ui.support;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;

import com.Tourism.aNKsMR4.R;
import com.bravano.vvportal.entity.ShareItem;
import com.bravano.vvportal.fragment.dialog.AgreementDialogFragment;
import com.bravano.vvportal.fragment.dialog.AlertDialogFragment;
import com.bravano.vvportal.fragment.dialog.LoginDialogFragment;
import com.bravano.vvportal.fragment.dialog.OptionDialogFragment;
import com.bravano.vvportal.fragment.dialog.PayDialogFragment;
import com.bravano.vvportal.fragment.dialog.PhoneDialogFragment;
import com.bravano.vvportal.fragment.dialog.ShareDialogFragment;
import com.bravano.vvportal.fragment.dialog.VerifyDialogFragment;

import java.util.ArrayList;

public class DialogHelper {

    /**
     * The tag "FRAG_VVP_SHARE" must match the one showShareDialogWithExtras shows under. When no
     * such fragment is attached this does nothing. dismissAllowingStateLoss lets the call run
     * after state is saved, though the dismissal may then be lost on restore.
     */
    public static void dismissShareDialog(FragmentManager fm) {
        ShareDialogFragment shareDialogFragment = (ShareDialogFragment) fm.findFragmentByTag("FRAG_VVP_SHARE");
        if (shareDialogFragment != null) {
            shareDialogFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * The tag is fixed to "FRAG_PAY", so only one pay dialog can be attached at a time, whatever
     * the caller. newInstance takes price, description and cover before columnName, so its
     * argument order differs from this method's parameter order.
     */
    public static void showPayDialog(FragmentManager fm, int categoryType, int groupId, int moduleId,
                                     String columnName, int price, String description, String cover, String bookName, PayDialogFragment.PayDialogListener listener, boolean forAll, ArrayList<ShareItem> shareItems, ShareItem shareBook, String contentQuery, String recordType) {
        // The transaction is begun before the check; when a pay dialog already exists it is never
        // committed and is simply dropped.
        FragmentTransaction ft = fm.beginTransaction();
        PayDialogFragment currPayDialogFrag = (PayDialogFragment) fm.findFragmentByTag("FRAG_PAY");
        if (currPayDialogFrag == null) {
            PayDialogFragment payDialogFragment = PayDialogFragment.newInstance(
                    categoryType,
                    groupId,
                    moduleId,
                    price,
                    description,
                    cover,
                    columnName,
                    bookName,
                    forAll,
                    shareItems,
                    shareBook,
                    contentQuery,
                    recordType);
            payDialogFragment.setListener(listener);
            // show(ft, tag) adds the fragment under the tag and commits the transaction itself.
            payDialogFragment.show(ft, "FRAG_PAY");
        }
    }

    /**
     * The caller picks the tag, so the duplicate check only covers fragments under that same tag.
     * The fragment is added into rl_login_dialog_root, not shown through show.
     */
    public static void showVerifyDialog(FragmentManager fm, String tag, int dialogType, VerifyDialogFragment.VerifyDialogListener listener, boolean needAnim) {
        FragmentTransaction ft = fm.beginTransaction();
        VerifyDialogFragment currDialogFrag = (VerifyDialogFragment) fm.findFragmentByTag(tag);
        if (currDialogFrag == null) {
            VerifyDialogFragment verifyDialogFragment = VerifyDialogFragment.newInstance(dialogType, needAnim);
            verifyDialogFragment.setListener(listener);
            // Putting the add on the back stack means a back press pops it and removes the
            // fragment.
            ft.addToBackStack(null);
            // A plain commit, not commitAllowingStateLoss, throws IllegalStateException if called
            // after the host has saved its state.
            ft.add(R.id.rl_login_dialog_root, verifyDialogFragment, tag).commit();
        }
    }

    /**
     * Same add-into-container flow as showVerifyDialog, with a phone fragment.
     */
    public static void showPhoneDialog(FragmentManager fm, String tag, int dialogType, PhoneDialogFragment.PhoneDialogListener listener, boolean needAnim) {
        FragmentTransaction ft = fm.beginTransaction();
        PhoneDialogFragment currDialogFrag = (PhoneDialogFragment) fm.findFragmentByTag(tag);
        if (currDialogFrag == null) {
            PhoneDialogFragment mobileDialogFragment = PhoneDialogFragment.newInstance(dialogType, needAnim);
            mobileDialogFragment.setListener(listener);
            ft.addToBackStack(null);
            ft.add(R.id.rl_login_dialog_root, mobileDialogFragment, tag).commit();
        }
    }

    /**
     * Same container flow as showVerifyDialog, but newInstance takes no type or animation option.
     */
    public static void
    showAgreementDialog(FragmentManager fm, String tag, AgreementDialogFragment.AgreementDialogListener listener) {
        FragmentTransaction ft = fm.beginTransaction();
        AgreementDialogFragment currDialogFrag = (AgreementDialogFragment) fm.findFragmentByTag(tag);
        if (currDialogFrag == null) {
            AgreementDialogFragment agreementDialogFragment = AgreementDialogFragment.newInstance();
            agreementDialogFragment.setListener(listener);
            ft.addToBackStack(null);
            ft.add(R.id.rl_login_dialog_root, agreementDialogFragment, tag).commit();
        }
    }

    /**
     * Unlike the other login-flow steps, this uses show rather than adding into
     * rl_login_dialog_root. dismissLoginDialog only finds it when tag is "FRAG_LOGIN_DIALOG".
     */
    public static void showLoginDialog(FragmentManager fm, String tag, boolean backStack, boolean immediately, LoginDialogFragment.LoginDialogListener listener) {
        FragmentTransaction ft = fm.beginTransaction();
        LoginDialogFragment currDialogFrag = (LoginDialogFragment) fm.findFragmentByTag(tag);
        if (currDialogFrag == null) {
            LoginDialogFragment loginDialogFragment = LoginDialogFragment.newInstance(backStack, immediately);
            loginDialogFragment.setListener(listener);
            loginDialogFragment.show(ft, tag);
        }
    }

    /**
     * Builds a dialog with no title, a message, one button text and a null fourth string; both
     * flags are false. show(fm, tag) builds and commits its own transaction.
     */
    public static void showAlertDialog(Resources res, FragmentManager fm, String tag) {
        if (fm.findFragmentByTag(tag) == null) {
            AlertDialogFragment alertDialogFrag = AlertDialogFragment.newInstance(
                    tag,
                    null,
                    res.getString(R.string.sts_14045),
                    res.getString(R.string.sts_14046),
                    null,
                    false,
                    false);
            alertDialogFrag.show(fm, tag);
        }
    }

    /**
     * Calls an eight-argument newInstance, with a title, a null second string and three button
     * strings, unlike the seven-argument calls elsewhere in this class.
     */
    public static void showAlertDialogWithListener(Resources res, FragmentManager fm, String tag, AlertDialogFragment.AlertDialogListener listener) {
        if (fm.findFragmentByTag(tag) == null) {
            AlertDialogFragment alertDialogFrag = AlertDialogFragment.newInstance(
                    tag,
                    res.getString(R.string.sts_14041),
                    null,
                    res.getString(R.string.sts_14043),
                    res.getString(R.string.sts_14044),
                    res.getString(R.string.sts_14042),
                    false,
                    false
            );
            alertDialogFrag.setListener(listener);
            alertDialogFrag.show(fm, tag);
        }
    }

    /**
     * There is no existing-tag check, so each call adds another dialog under the same tag. value,
     * prefix, inputType and hint are passed through setInput rather than newInstance.
     */
    public static void showAlertDialogWithInput(Resources res, FragmentManager fm, String tag, AlertDialogFragment.AlertDialogListener listener, String value, String prefix, int inputType, String hint) {
        AlertDialogFragment alertDialogFrag = AlertDialogFragment.newInstance(
                tag,
                null,
                res.getString(R.string.sts_12018),
                res.getString(R.string.sts_14008),
                res.getString(R.string.sts_14027),
                true,
                true);
        alertDialogFrag.setInput(value, prefix, inputType, hint);
        alertDialogFrag.setListener(listener);
        alertDialogFrag.show(fm, tag);
    }

    /**
     * No existing-tag check is done here either. With hasCancel true, okText is sts_14028 and
     * cancelText is null; with false, both sts_20007 and sts_20006 are set. hasCancel itself is
     * also passed on through setHasCancel.
     */
    public static void showConfirmDialog(Resources res, FragmentManager fm, String tag,
                                         boolean hasCancel, AlertDialogFragment.AlertDialogListener listener) {

        String title = res.getString(R.string.sts_20004);
        String detail = res.getString(R.string.sts_20005);
        String okText;
        String cancelText;

        if (hasCancel) {
            okText = res.getString(R.string.sts_14028);
            cancelText = null;
        } else {
            okText = res.getString(R.string.sts_20007);
            cancelText = res.getString(R.string.sts_20006);
        }

        AlertDialogFragment alertDialogFrag = AlertDialogFragment.newInstance(
                tag,
                title,
                detail,
                okText,
                cancelText,
                false,
                false);
        alertDialogFrag.setHasCancel(hasCancel);
        alertDialogFrag.setListener(listener);
        alertDialogFrag.show(fm, tag);

    }

    public static void showOptionDialog(String optionText, FragmentManager fm, String tag, int tagValue, OptionDialogFragment.OptionDialogListener listener, boolean needAnim) {
        FragmentTransaction ft = fm.beginTransaction();
        OptionDialogFragment currDialogFrag = (OptionDialogFragment) fm.findFragmentByTag(tag);
        if (currDialogFrag == null) {
            OptionDialogFragment dialogFragment = OptionDialogFragment.newInstance(optionText, tagValue, needAnim);
            dialogFragment.setListener(listener);
            ft.addToBackStack(null);
            ft.add(R.id.rl_login_dialog_root, dialogFragment, tag).commit();
        }
    }

    /**
     * Delegates with jumpType 1 and an empty rate.
     */
    public static boolean
    showShareDialog(FragmentManager fm, boolean isBook, int bookId, int categoryId, int contentId, String contentName, int resType, int shareType, String wechatUrl, String description, String picUrl, int recommend, long questionId) {
        return showShareDialogWithExtras(fm, isBook, bookId, categoryId, contentId, contentName, resType, shareType, wechatUrl, description, picUrl, recommend, questionId, 1, "");
    }

    /**
     * Returns false and shows nothing when canShare rejects the inputs. description, recommend,
     * questionId, jumpType and rate are not given to canShare, so they never affect the result.
     * There is no duplicate check, and dismissShareDialog removes only the fragment that
     * findFragmentByTag returns.
     */
    public static boolean showShareDialogWithExtras(FragmentManager fm, boolean isBook, int bookId, int categoryId, int contentId, String contentName, int resType, int shareType, String wechatUrl, String description, String picUrl, int recommend, long questionId, int jumpType, String rate) {
        boolean success = false;

        if (ShareDialogFragment.canShare(isBook, bookId, categoryId, contentId, contentName, resType, shareType, wechatUrl, picUrl)) {
            ShareDialogFragment shareDialogFragment = ShareDialogFragment.newInstance(isBook, bookId, categoryId, contentId, contentName, resType, shareType, wechatUrl, description, picUrl, recommend, questionId, jumpType, rate);
            shareDialogFragment.show(fm, "FRAG_VVP_SHARE");
            success = true;
        }

        return success;
    }

    /**
     * Does nothing when no fragment is attached under "FRAG_LOGIN_DIALOG", for example when
     * showLoginDialog used another tag.
     */
    public static void dismissLoginDialog(FragmentManager fm) {
        LoginDialogFragment loginDialogFragment = (LoginDialogFragment) fm.findFragmentByTag("FRAG_LOGIN_DIALOG");
        if (loginDialogFragment != null) {
            loginDialogFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Guarded by the tag check. It is a message-only dialog with the sts_14028 button and null
     * fourth string, and both flags are true.
     */
    public static void showInfoDialog(Resources res, FragmentManager fm, String tag) {
        if (fm.findFragmentByTag(tag) == null) {
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(
                    tag,
                    null,
                    res.getString(R.string.sts_12019),
                    res.getString(R.string.sts_14028),
                    null,
                    true,
                    true
            );
            alertDialogFragment.show(fm, tag);
        }
    }

}
