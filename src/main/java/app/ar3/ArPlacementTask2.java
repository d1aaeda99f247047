/*
 * Runs one of six actions against a placement screen or the main screen, chosen by mode and given
 * one boolean argument. The target is stored as a plain AppCompatActivity, and each branch casts
 * it. Modes 0 to 4 need an ARPlacementActivity and any other mode needs a MainActivity, so a
 * mismatch fails with a ClassCastException. Mode 0 ends by posting a mode-3 task with the same
 * flag to the UI thread. The teardown therefore always finishes before the restore prompt and
 * control refresh run.
 */
package app.ar3;

import android.opengl.Matrix;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import app.license.LicenseManager;
import app.viewer.ActionClickListener;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.ui.ARPlacementActivity;
import com.google.ar.core.Anchor;

import scene.LocalArSession;

// switch 0 (ARPlacementActivity): tear down the current placement — clears the model
// manager, restarts or resets the cloud session, detaches the anchor, zero-scales the
// renderer, then runs switch 3 on the UI thread.
// switch 1 (ARPlacementActivity): request the initial plane when no target has been
// found and the model is loaded.
// switch 2 (ARPlacementActivity): toggle the model renderer's pick-ready flag.
// switch 3 (ARPlacementActivity): on restore, show the restore prompt; then refresh
// the control states.
// switch 4 (ARPlacementActivity): ask whether to reset the placement; otherwise clears
// pendingCapture.
// switch 5 (MainActivity): toggle hover enabled on the main renderer.
public final class ArPlacementTask2 implements Runnable {
	/**
	 * Any value other than 0 to 4 falls into the default branch, which treats the target as a
	 * MainActivity.
	 */
	public final int mode;
	public final boolean flag;
	public final androidx.appcompat.app.AppCompatActivity target;

	public ArPlacementTask2(androidx.appcompat.app.AppCompatActivity target, boolean flag, int mode) {
		this.mode = mode;
		this.target = target;
		this.flag = flag;
	}

	/**
	 * Same fields as the other constructor. The parameter order differs and the target must be an
	 * ARPlacementActivity, which modes 0 to 4 need.
	 */
	public ArPlacementTask2(boolean flag, ARPlacementActivity target, int mode) {
		this.mode = mode;
		this.flag = flag;
		this.target = target;
	}

	@Override
	public final void run() {
		switch (this.mode) {
			case 0: {
				ARPlacementActivity act = (ARPlacementActivity) this.target;
				boolean restore = this.flag;
				act.modelManager = null;
				LocalArSession cloudSession = act.cloudSession;
				// With restore set, the session restarts as a whole. Otherwise each scan field is
				// cleared by hand and tracking is reset, so the session object stays but starts
				// over.
				if (restore) {
					if (cloudSession != null) {
						cloudSession.restartSession();
					}
				} else if (cloudSession != null) {
					cloudSession.proActive = false;
					cloudSession.scanning = false;
					cloudSession.pendingResult.set(null);
					cloudSession.holdStartTime = 0L;
					cloudSession.matchedGeneration = -1;
					cloudSession.saved = false;
					cloudSession.resetTracking();
				}
				// The anchor is detached from ARCore and then the field is nulled, so later code
				// sees no anchor instead of a detached one.
				Anchor detach = act.modelAnchor;
				if (detach != null) {
					detach.detach();
				}
				act.modelAnchor = null;
				// Scaling the identity by zero gives a matrix whose first three columns are zero
				// and whose last column is (0,0,0,1). Every model vertex then maps to the origin,
				// so the model collapses to a point.
				float[] zeroScale = new float[16];
				Matrix.setIdentityM(zeroScale, 0);
				Matrix.scaleM(zeroScale, 0, 0.0f, 0.0f, 0.0f);
				ModelRenderer renderer = act.modelRenderer;
				if (renderer != null) {
					renderer.setAnchorMatrix(zeroScale);
				}
				// The follow-up goes to the UI thread and carries the same restore flag, so mode 3
				// shows the restore prompt only after a restoring teardown.
				act.runOnUiThread(new ArPlacementTask2(restore, act, 3));
				return;
			}
			case 1: {
				boolean hasTarget = this.flag;
				ARPlacementActivity self = (ARPlacementActivity) this.target;
				if (!hasTarget) {
					// The initial plane is requested only while no target has been found and the
					// model has finished loading.
					if (!self.targetFound && self.modelLoaded) {
						self.requestInitialPlane();
					}
				} else {
					int view = ARPlacementActivity.DEFAULT_INDEX;
				}
				return;
			}
			case 2: {
				ARPlacementActivity self = (ARPlacementActivity) this.target;
				boolean pickReady = this.flag;
				ModelRenderer renderer = self.modelRenderer;
				if (renderer != null) {
					renderer.pickReady = pickReady;
				}
				return;
			}
			case 3: {
				boolean restore = this.flag;
				ARPlacementActivity act = (ARPlacementActivity) this.target;
				if (restore) {
					PlacementSavePanel scanController = act.scanController;
					if (scanController != null) {
						scanController.showRestorePrompt();
					}
				} else {
					int view = ARPlacementActivity.DEFAULT_INDEX;
				}
				// Control states are refreshed in both branches, after any restore prompt has been
				// shown.
				act.updateControlStates();
				return;
			}
			case 4: {
				ARPlacementActivity self = (ARPlacementActivity) this.target;
				boolean isInitialDepth = this.flag;
				int view = ARPlacementActivity.DEFAULT_INDEX;
				// The dialog is shown only while the activity is alive, a target has been found
				// and the cloud session is not active. Otherwise a pending capture is dropped and
				// the record button is redrawn to match.
				boolean hasSurface = !self.isFinishing() &&
						!self.isDestroyed() &&
						self.targetFound &&
						!self.isCloudActive();
				if (!hasSurface) {
					self.pendingCapture = false;
					self.updateRecordButton();
				} else {
					PlacementSavePanel scanController = self.scanController;
					if (scanController != null) {
						PlacementSavePanel panel = scanController;
						// Three callbacks on the activity, kinds 6, 7 and 8. The main button uses
						// the first two, the new-session button uses the second and Cancel uses
						// the third.
						ActivityValueProvider onSave = new ActivityValueProvider(self, 6);
						ActivityValueProvider onSaveImmediately = new ActivityValueProvider(self, 7);
						ActivityValueProvider onClose = new ActivityValueProvider(self, 8);
						View newSessionButton = panel.newSessionButton;
						ARPlacementActivity act = panel.activity;
						TextView textCloseBtn = panel.continueWithoutSaveView;
						androidx.appcompat.widget.AppCompatButton btnSave = panel.placeButton;
						panel.showMessage("Сбросить размещение?",
								isInitialDepth
										? "Сохранённые места останутся. Выберите способ размещения."
										: "Текущая привязка будет сброшена.");
						btnSave.setVisibility(View.VISIBLE);
						CharSequence buttonLabel = "Восстановить место";
						btnSave.setText(isInitialDepth ? "Восстановить место" : "Сбросить размещение");
						if (isInitialDepth && !new LicenseManager(act).getLicenseStatus().getHasProAccess()) {
							if (!new LicenseManager(act).getLicenseStatus().getHasProAccess()) {
								// The span covers the last three characters, which is exactly the
								// appended badge text, and leaves the two spaces before it
								// unstyled. A base label of 18 characters becomes 23, so the span
								// runs from 20 to 23.
								SpannableString sp = new SpannableString("Восстановить место".concat("  PRO"));
								sp.setSpan(
										new TypeBadgeSpan(act, "PRO", 10.0f),
										sp.length() - 3,
										sp.length(),
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								buttonLabel = sp;
							}
							btnSave.setText(buttonLabel);
						}
						btnSave.setOnClickListener(
								new RestoreChoiceListener(isInitialDepth, panel, onSave, onSaveImmediately));
						// The new-session choice appears only in the initial-depth case, alongside
						// the restore button.
						newSessionButton.setVisibility(isInitialDepth ? View.VISIBLE : View.GONE);
						newSessionButton.setOnClickListener(
								v -> onSaveImmediately.invoke());
						textCloseBtn.setVisibility(View.VISIBLE);
						textCloseBtn.setText("Отмена");
						textCloseBtn.setOnClickListener(
								new ActionClickListener(panel, 12, onClose));
						// Called last, after all visibilities, texts and listeners are set, so the
						// panel is laid out with its final content.
						panel.layoutPanel();
					}
				}
				return;
			}
			default: {
				boolean armed = this.flag;
				MainActivity self = (MainActivity) this.target;
				ModelRenderer renderer = self.modelRenderer;
				if (renderer != null) {
					renderer.hoverEnabled = armed;
				}
				return;
			}
		}
	}
}
