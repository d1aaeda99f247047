/*
 * Implements one Function1 whose invoke switches on _capture and casts target and the argument to
 * the types that branch needs. The branches render a collection element, test a weak reference,
 * show an element details dialog, detach an anchor and prune its cache entry, queue a geometry
 * redraw, post an action to a Handler or a surface, and fill a QR activity's fields from a marker.
 * Every branch except 0 and 1 returns Unit.INSTANCE; any _capture outside 0 to 6 falls through to
 * the marker branch.
 */
package app.collect;

import android.os.Handler;
import android.os.SystemClock;
import android.widget.TextView;

import com.example.bim_inspector.ui.ElementListActivity;
import com.example.bim_inspector.ui.QRCodeGeneratorActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.ar.core.Anchor;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

import app.viewer.ActivityRunnable;
import app.viewer.SceneElement;
import app.ar3.AnchorTracker;
import app.ar3.ArPanel;
import app.ar3.GeometryRedrawTask;
import app.ar3.MarkerData;
import app.ar3.ModelView;
import app.ar3.PlanGeometry;
import app.ar3.PreviewToolbar;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/** Shared one-argument lambda; {@code _capture} selects which body runs on {@code target}. */
public final class LambdaDispatcher implements Function1 {
    public final int     _capture;
    public final Object  target;

    public LambdaDispatcher(int kind, Object target) {
        this.target = target;
        this._capture = kind;
    }

    @Override
    public final Object invoke(Object it) {
        Object result;

        switch (_capture) {
            case 0: {
				// Compares by reference, so a collection that contains itself prints "(this
				// Collection)" rather than recursing into its own string form.
				result = it == (kotlin.collections.AbstractList) target ? "(this Collection)" : String.valueOf(it);
                break;
            }

            case 1: {
                ArPanel panel = (ArPanel) target;
                WeakReference wr = (WeakReference) it;
                Intrinsics.checkNotNullParameter(wr, "it");
				// Matches cleared references and the panel itself
				result = (wr.get() == null || wr.get() == panel) ? true : false;
                break;
            }

            case 2: {
				ElementListActivity activity = (ElementListActivity) target;
                SceneElement el = (SceneElement) it;
				Intrinsics.checkNotNullParameter(el, "element");
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
				builder.setTitle(el.name);
				// The message is written with leading indentation and blank edge lines, and
				// trimIndent strips the indentation they share along with the blank first and last
				// lines.
				StringBuilder message = new StringBuilder("\n                Система: ");
				message.append(el.system);
				message.append("\n                Позиция: (");
				message.append(el.position[0]);
				message.append(", ");
				message.append(el.position[1]);
				message.append(", ");
				message.append(el.position[2]);
				message.append(")\n                Размер: (");
				message.append(el.scale[0]);
				message.append(", ");
				message.append(el.scale[1]);
				message.append(", ");
				message.append(el.scale[2]);
				message.append(")\n            ");
				builder.setMessage(StringsKt.trimIndent(message.toString()));
				// A null listener means the OK button only dismisses the dialog.
				builder.setPositiveButton("OK", null);
				builder.show();
				result = Unit.INSTANCE;
				break;
            }

            case 3: {
				AnchorTracker tracker = (AnchorTracker)target;
                Anchor anchor = (Anchor) it;
				Intrinsics.checkNotNullParameter(anchor, "it");
				long startTime = SystemClock.elapsedRealtime();
				try {
				    anchor.detach();
				} finally {
				    tracker.poseCache.remove(anchor);
				    long oldPruneMillis = tracker.lastPruneMillis;
				    // Adds the time this detach took to the running total, so lastPruneMillis
				    // accumulates across calls instead of recording the latest one.
				    tracker.lastPruneMillis = SystemClock.elapsedRealtime() - startTime + oldPruneMillis;
				}
				result = Unit.INSTANCE;
				break;
            }

            case 4: {
				ModelView view = (ModelView) target;
                PlanGeometry plan = (PlanGeometry) it;
				Intrinsics.checkNotNullParameter(plan, "drawn");
				// The redraw is not run here; it is queued on the view's surface as a
				// GeometryRedrawTask that carries both the view and the plan.
				view.surface.queueEvent(new GeometryRedrawTask(view, plan, 1));
				result = Unit.INSTANCE;
				break;
            }
                
            case 5: {
				Handler handler = (Handler) target;
                Function0 act = (Function0) it;
				Intrinsics.checkNotNullParameter(act, "action");
				handler.post(new ActivityRunnable(7, act));
				result = Unit.INSTANCE;
				break;
            }

            case 6: {
				PreviewToolbar toolbar = (PreviewToolbar)target;
                Function0 act = (Function0) it;
				Intrinsics.checkNotNullParameter(act, "action");
				toolbar.surface.queueEvent(new ActivityRunnable(8, act));
				result = Unit.INSTANCE;
				break;
            }
                
            default: {
				QRCodeGeneratorActivity activity = ((QRCodeGeneratorActivity)target);
                MarkerData marker = (MarkerData) it;
				Intrinsics.checkNotNullParameter(marker, "marker");
				TextView markerIdView = activity.markerIdEditText;
				if (markerIdView == null) {
					// throwUninitializedPropertyAccessException always throws, so the throw null
					// after it never runs; the same pattern guards each of the four fields.
					Intrinsics.throwUninitializedPropertyAccessException("etMarkerId");
					throw null;
				}
				markerIdView.setText(marker.id);
				TextView xView = activity.xEditText;
				if (xView == null) {
					Intrinsics.throwUninitializedPropertyAccessException("etX");
					throw null;
				}
				// Going through BigDecimal keeps exponent notation out of the field: a coordinate
				// that prints as "1.0E-4" is shown as "0.00010".
				xView.setText(new BigDecimal(String.valueOf(marker.x)).toPlainString());
				TextView yView = activity.yEditText;
				if (yView == null) {
					Intrinsics.throwUninitializedPropertyAccessException("etY");
					throw null;
				}
				yView.setText(new BigDecimal(String.valueOf(marker.y)).toPlainString());
				TextView zView = activity.zEditText;
				if (zView == null) {
					Intrinsics.throwUninitializedPropertyAccessException("etZ");
					throw null;
				}
				zView.setText(new BigDecimal(String.valueOf(marker.z)).toPlainString());
				// The fields are always filled, but the marker is saved only when isLicensed()
				// returns true.
				if (activity.isLicensed()) {
					activity.saveMarker(marker);
				}
				result = Unit.INSTANCE;
				break;
            }
        }
        return result;
    }
}
