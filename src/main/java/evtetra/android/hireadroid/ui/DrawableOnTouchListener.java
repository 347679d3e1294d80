/*
 * Detects a touch on a TextView's right-hand compound drawable and hands it to a subclass. onTouch
 * filters for a TextView with a drawable in that slot and for ACTION_DOWN. processOnTouchEvent
 * then tests the touch point against a box around the drawable, widened by fuzz pixels, and calls
 * onDrawableTouch only on a hit.
 */
package evtetra.android.hireadroid.ui;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public abstract class DrawableOnTouchListener implements View.OnTouchListener {

  protected int position;
  /**
   * The number of extra pixels of slack around the drawable's hit box. It defaults to 10 and is
   * replaced by the first optional constructor argument.
   */
  protected int fuzz = 10;

  public DrawableOnTouchListener(final int drawPosition, final int... fuzzOptional){
    // only the right compound drawable (index 2) is supported
    if (drawPosition != 2) {
      throw new IllegalArgumentException("Not yet implemented");
    }
    this.position = drawPosition;
    // Any values after the first in the optional argument are ignored.
    if (fuzzOptional != null && fuzzOptional.length > 0) {
      this.fuzz = fuzzOptional[0];
    }
  }

  @Override
  public boolean onTouch(final View v, final MotionEvent event){
    if(TextView.class.isInstance(v)) {
      final TextView view = ((TextView)v);
      final Drawable[] drawables = view.getCompoundDrawables();
      // getCompoundDrawables returns left, top, right and bottom, so index 2 is the right
      // drawable.
      if(drawables != null && drawables.length == 4){
        final Drawable drawable = drawables[position];
        final int action = event.getAction();
        // Every event other than the initial ACTION_DOWN returns false, leaving it to the view's
        // normal handling.
        if(action == MotionEvent.ACTION_DOWN && drawable != null){
          return processOnTouchEvent(v, event, drawable);
        }
      }
    }
    return false;
  }

  protected boolean processOnTouchEvent(final View view, final MotionEvent event, final Drawable drawable) {
    final int touchX = (int) event.getX();
    final int touchY = (int) event.getY();
    final Rect bounds = drawable.getBounds();

    // Example: width 300, right padding 8, fuzz 10 and drawable bounds 40x40 give right 302 and
    // left 252. With top padding 5, top is -5 and bottom is 45.
    final int right = view.getWidth() - view.getPaddingRight() + fuzz;
    final int left = right - bounds.width() - fuzz;
    final int top = view.getPaddingTop() - fuzz;
    final int bottom = top + bounds.height() + fuzz;

    if(touchX <= right && touchX >= left && touchY >= top && touchY <= bottom) {
      return onDrawableTouch(event);
    }
    return false;
  }

  public abstract boolean onDrawableTouch(final MotionEvent event);
}
