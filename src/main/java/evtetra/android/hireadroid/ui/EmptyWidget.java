/*
 * Wraps a ViewSwitcher that shows an empty-state message made of two text lines and an image. The
 * texts start from string ids passed in args, with default labels when they are absent. setMessage
 * later replaces them, formatting in optional arguments.
 */
package evtetra.android.hireadroid.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import evtetra.android.hireadroid.R;
import evtetra.android.hireadroid.utils.Utils;

/**
 * Works on top of a ViewSwitcher
 */
public class EmptyWidget {

    public static final String TEXT1 = "TEXT1";
    public static final String TEXT2 = "TEXT2";
    public final ViewSwitcher switcher;
    private final TextView text1, text2;
    private final ImageView img;

    private final Context context;

    /**
     * The view must be the ViewSwitcher itself, holding text1, text2 and img1, and args must not
     * be null. TEXT1 and TEXT2 are read as string resource ids.
     */
    public EmptyWidget(final View view, final Bundle args, final Context context) {
        this.context = context;
        switcher = (ViewSwitcher) view;
        text1 = (TextView) view.findViewById(android.R.id.text1);
        text2 = (TextView) view.findViewById(android.R.id.text2);
        img = (ImageView) view.findViewById(R.id.img1);
        text1.setText(args.getInt(TEXT1, R.string.lbl_empty_recent_txt1));
        text2.setText(args.getInt(TEXT2, R.string.lbl_empty_recent_txt2));
        Utils.setDefaultTypeface(context, text1, text2);
    }

    public void switchTo(final int i) {
        switcher.setDisplayedChild(i);
    }

    public void setVisible(final boolean visible) {
        // Before any visibility change, the switcher goes back to its first child, so it shows
        // that child when made visible again.
        switchTo(0);
        switcher.setVisibility(visible? View.VISIBLE:View.GONE);
    }

    /**
     * The first argument is formatted into txt1 and the second into txt2. With a single argument,
     * txt2 is shown as its plain string. With no arguments, neither string is formatted.
     */
    public void setMessage(final int txt1, final int txt2, final int gfxId, final String... args) {
        if (args != null && args.length > 0) {
            text1.setText(context.getResources().getString(txt1, args[0]));
            if (args.length > 1) {
                text2.setText(context.getResources().getString(txt2, args[1]));
            } else {
                text2.setText(txt2);
            }
        } else {
            text1.setText(txt1);
            text2.setText(txt2);
        }
        img.setImageResource(gfxId);
    }

}
