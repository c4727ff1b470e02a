/*
 * Binds the two text views of a call-log row to the holder's fields, and clears them again on
 * reset.
 */
package co.prisalor.app.ui.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.prisalor.R;

public class CallLogListAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final CallLogListAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.time, "field 'time'");
    target.time = (TextView) view;
    view = finder.findRequiredView(source, R.id.cost_and_duration, "field 'costAndDuration'");
    target.costAndDuration = (TextView) view;
  }

  /**
   * Clears both references so the holder no longer keeps the row's views.
   */
  public static void reset(CallLogListAdapter.ViewHolder target) {
    target.time = null;
    target.costAndDuration = null;
  }
}
