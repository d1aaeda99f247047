/*
 * Forwards a click to the callout controller together with the option index fixed at construction.
 */
package app.ar3;

import android.view.View;

public final class IndexClickListener implements View.OnClickListener {
  public final ArCalloutController controller;
  public final int index;

  public IndexClickListener(ArCalloutController arCalloutController, int index) {
    this.controller = arCalloutController;
    this.index = index;
  }

  @Override
  public final void onClick(View view) {
    controller.selectOption(index);
  }
}
