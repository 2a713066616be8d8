/*
 * Shows the name of what is shared. The share button builds a plain-text send intent, opens the
 * system chooser so the user picks the app, and then closes the dialog. canShare lets callers skip
 * the dialog when the name or the link is empty, since the shared text is built from that link.
 */
package com.bravano.vvportal.fragment.dialog;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Tourism.aNKsMR4.R;

/** Shares a book or content through Android's own share intent. */
public class ShareDialogFragment extends DialogFragment {

    /** False for what can't be shared: no name, or no link to share. */
    public static boolean canShare(boolean isBook, int bookId, int categoryId, int contentId, String contentName, int resType,
                                   int shareType, String wechatUrl, String picUrl) {
        // TextUtils.isEmpty treats null and an empty string alike, so a missing name or a missing
        // link returns false.
        return !TextUtils.isEmpty(contentName) && !TextUtils.isEmpty(wechatUrl);
    }

    public static ShareDialogFragment newInstance(boolean isBook, int bookId, int categoryId, int contentId, String contentName,
                                                  int resType, int shareType, String wechatUrl, String description, String picUrl,
                                                  int recommend, long questionId, int jumpType, String rate) {
        Bundle args = new Bundle();
        args.putBoolean("isBook", isBook);
        args.putInt("bookId", bookId);
        args.putInt("categoryId", categoryId);
        args.putInt("contentId", contentId);
        args.putString("contentName", contentName);
        args.putInt("resType", resType);
        args.putInt("shareType", shareType);
        args.putString("wechatUrl", wechatUrl);
        args.putString("description", description);
        args.putString("picUrl", picUrl);
        args.putInt("recommend", recommend);
        args.putLong("questionId", questionId);
        args.putInt("jumpType", jumpType);
        args.putString("rate", rate);
        ShareDialogFragment fragment = new ShareDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        View root = inflater.inflate(R.layout.dialog_share, container, false);
        ((TextView) root.findViewById(R.id.tv_share_name)).setText(args.getString("contentName"));
        root.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or null description is left out along with its line break, e.g.
                // description D and link L give D, a newline, then L, while no description gives
                // just L.
                String description = args.getString("description");
                Intent send = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, args.getString("contentName"))
                        .putExtra(Intent.EXTRA_TEXT, (TextUtils.isEmpty(description) ? "" : description + "\n") + args.getString("wechatUrl"));
                // createChooser asks every time instead of using a default app; the name also
                // serves as the chooser's title.
                startActivity(Intent.createChooser(send, args.getString("contentName")));
                // The dialog closes right after the chooser starts, without waiting for any share
                // result.
                dismiss();
            }
        });
        return root;
    }
}
