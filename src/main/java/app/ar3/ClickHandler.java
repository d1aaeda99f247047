/*
 * Serves three kinds of button through one listener, selected by kind in the constructor that
 * builds it. Kind 0 reports a layer row's visibility toggle and kind 1 selects or expands a row,
 * both through the adapter. Kind 2 either starts a snapshot task or restarts alignment on the
 * controller. The state given at construction is fixed, so a new handler is needed whenever the
 * row or button state changes.
 */
package app.ar3;

import android.view.View;

import com.google.android.material.button.MaterialButton;

import java.util.List;

public final class ClickHandler implements View.OnClickListener {
  public final int kind;
  public final Object target;
  public final Object owner;
  public final boolean state;

  /**
   * The two row constructors differ only in argument order: this one gives kind 1, the next gives
   * kind 0.
   */
  public ClickHandler(ElementLayerRow row, LayerListAdapter adapter, boolean state) {
    this.kind = 1;
    this.target = row;
    this.owner = adapter;
    this.state = state;
  }

  public ClickHandler(LayerListAdapter adapter, ElementLayerRow row, boolean state) {
    this.kind = 0;
    this.owner = adapter;
    this.target = row;
    this.state = state;
  }

  public ClickHandler(boolean state, ElementAlignmentController controller, MaterialButton button) {
    this.kind = 2;
    this.state = state;
    this.owner = controller;
    this.target = button;
  }

  @Override
  public final void onClick(View view) {
    switch (this.kind) {
      case 0: {
        LayerListAdapter adapter = (LayerListAdapter) this.owner;
        ElementLayerRow row = (ElementLayerRow) this.target;
        // Passes the inverse of the captured visibility state.
        adapter.onVisibilityToggled.invoke(row, !this.state);
        return;
      }
      case 1: {
        ElementLayerRow row = (ElementLayerRow) this.target;
        LayerListAdapter adapter = (LayerListAdapter) this.owner;
        // A row with subtree elements is selected. A row whose subtree is present but gives no
        // elements is expanded or collapsed instead. A row with an empty subtree does nothing.
        if (row.hasSubtreeElements()) {
          LayerListAdapter.selectRow(adapter, row);
        } else if (!row.subtree.isEmpty()) {
          adapter.onExpandToggled.invoke(row, !this.state);
        }
        return;
      }
      default: {
        ElementAlignmentController controller = (ElementAlignmentController) this.owner;
        MaterialButton button = (MaterialButton) this.target;
        if (this.state) {
          // The current session number is captured, and the button stays disabled until other code
          // re-enables it.
          int generation = controller.sessionId.get();
          button.setEnabled(false);
          controller.hitSnapshot.invoke(new AlignmentTask(controller, generation, 1));
        } else {
          // The targets are copied before stopAlignment runs, so the restart uses the same points.
          List points = kotlin.collections.CollectionsKt.toList(controller.targets);
          controller.stopAlignment();
          controller.startAlignment(points);
        }
        return;
      }
    }
  }
}
