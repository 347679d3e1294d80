/*
 * Footer view with three states: an action button with a message, a message with an optional
 * progress bar, or all hidden. The children are looked up by id. Each state method repeats the
 * lookup while the progress field is still null, because the constructor may run before any
 * children exist.
 */
package evtetra.android.hireadroid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import evtetra.android.hireadroid.R;

public class EndlessFooterView extends RelativeLayout {

    public ProgressBar progress;
    public ImageButton action;
    public TextView message;

    public EndlessFooterView(final Context context) {
        super(context);
        initControls();
    }

    public EndlessFooterView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initControls();
    }

    public EndlessFooterView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initControls();
    }

    /**
     * When the view is inflated from XML, its constructor runs before its children are added, so
     * these lookups can return null there. They succeed once the children exist.
     */
    protected void initControls() {
        progress = (ProgressBar) findViewById(R.id.progress);
        action = (ImageButton) findViewById(R.id.action);
        message = (TextView) findViewById(R.id.text);
    }

    /**
     * Hides progress and shows the button with the given image and listener next to the given
     * message.
     */
    public void setAction(final int textStrId, final int _actionGfx, final View.OnClickListener listener) {
        if (progress == null) {
            initControls();
        }
        progress.setVisibility(View.INVISIBLE);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(listener);
        action.setImageResource(_actionGfx);
        message.setVisibility(View.VISIBLE);
        message.setText(textStrId);
    }

    /**
     * INVISIBLE keeps each child's space, so the footer keeps its height. The listener is dropped
     * so a hidden button holds no handler.
     */
    public void hide() {
        if (progress == null) {
            initControls();
        }
        progress.setVisibility(View.INVISIBLE);
        action.setVisibility(View.INVISIBLE);
        action.setOnClickListener(null);
        message.setVisibility(View.INVISIBLE);
        message.setText(null);
    }

    /**
     * Shows the text, with the progress bar only when wantProgress is true. The action button is
     * hidden and its listener cleared.
     */
    public void show(final String text, final boolean wantProgress) {
        if (progress == null) {
            initControls();
        }
        progress.setVisibility(wantProgress ? View.VISIBLE : View.INVISIBLE);
        action.setVisibility(View.INVISIBLE);
        action.setOnClickListener(null);
        message.setVisibility(View.VISIBLE);
        message.setText(text);
    }

}
