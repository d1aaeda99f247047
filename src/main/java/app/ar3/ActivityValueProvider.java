/*
 * Supplies values to one ARPlacementActivity, and runs actions on it, picking the branch by an
 * integer kind that is fixed when the provider is built. Each invoke call either reads an activity
 * field, builds a helper around the activity, or changes activity state. Kinds 4 and 5 build
 * controllers wired with more providers, button states and callbacks for the same activity, so one
 * provider gives rise to others. Kinds 18, 20 and 21 hand work to the GL render thread through
 * queueEvent instead of running it inline.
 */
package app.ar3;

import app.qr.DepthCapture;
import app.qr.TrackingLog;
import com.example.bim_inspector.ui.ARPlacementActivity;

/**
 * kind picks a branch. Value kinds return an object, and action kinds return Unit.INSTANCE. Any
 * unlisted kind, including 29 passed in case 4, falls to default and returns activity.renderer,
 * the same as kind 1.
 */
public final class ActivityValueProvider implements kotlin.jvm.functions.Function0 {
   /**
    * Branch selector read on every invoke; final, so one provider always takes the same branch.
    */
   public final int kind;
   public final ARPlacementActivity activity;

   public ActivityValueProvider(ARPlacementActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            return new PlaneRenderer2(this.activity.getAssets());
         case 1:
            return this.activity.modelRenderer;
         case 2:
            return new TrackingLog(this.activity);
         case 3:
            this.activity.showHeightAfterQrDialog();
            return kotlin.Unit.INSTANCE;
         case 4: {
            ARPlacementActivity host = this.activity;
            // The four ArButtonState instances get indexes 0 to 3 and the sixth constructor
            // argument is null; every helper shares the same host activity.
            return new ArCalloutController(host, new ActivityValueProvider(host, 29), new ArButtonState(host, 0), new ArPlacementCallback(host, 15), new ArButtonState(host, 1), null, new ArButtonState(host, 2), new ArButtonState(host, 3));
         }
         case 5: {
            ARPlacementActivity host = this.activity;
            // Traced through the cases below, provider 24 yields the AR session, 25 enables the
            // session manager and 26 yields the screen rotation; callbacks 10 to 13 complete the
            // wiring.
            return new ElementAlignmentController(host, new ActivityValueProvider(host, 24), new ActivityValueProvider(host, 25), new ArPlacementCallback(host, 10), new ArPlacementCallback(host, 11), new ArPlacementCallback(host, 12), new ActivityValueProvider(host, 26), new ArPlacementCallback(host, 13));
         }
         case 6: {
            ARPlacementActivity host = this.activity;
            // Kinds 6, 7 and 8 clear pendingCapture before acting, so restartSession and
            // updateRecordButton already see no capture pending; 6 and 7 differ only in the flag
            // passed to restartSession.
            host.pendingCapture = false;
            host.restartSession(true);
            return kotlin.Unit.INSTANCE;
         }
         case 7: {
            ARPlacementActivity host = this.activity;
            host.pendingCapture = false;
            host.restartSession(false);
            return kotlin.Unit.INSTANCE;
         }
         case 8: {
            ARPlacementActivity host = this.activity;
            host.pendingCapture = false;
            host.updateRecordButton();
            return kotlin.Unit.INSTANCE;
         }
         case 9:
            return new DepthCapture(this.activity);
         case 10:
            this.activity.showHeightAfterQrDialog();
            return kotlin.Unit.INSTANCE;
         case 11:
            // True only when a target is found, mode is PLACEMENT, plane mode is off and cloud is
            // not active; any one failing gives false, boxed to Boolean as the Object result.
            return this.activity.targetFound && this.activity.mode == PlacementMode.PLACEMENT && !this.activity.planeMode && !this.activity.isCloudActive();
         case 12:
            return this.activity.modelSettings;
         case 13:
            return this.activity.unusedFlag;
         case 14:
            return this.activity.latestPose;
         case 15:
            // Nothing creates kind 15 and the activity keeps no pending frame.
            return null;
         case 16:
            // True only when the activity is not adjusting and the element store is not active.
            return !(this.activity.isAdjusting || this.activity.getElementStore().active);
         case 17:
            this.activity.refreshProAccess();
            return kotlin.Unit.INSTANCE;
         case 18:
            // queueEvent runs the ARPlacementTask on the GLSurfaceView render thread, not the
            // caller's thread.
            this.activity.glSurfaceView.queueEvent(new ARPlacementTask(this.activity, 9));
            return kotlin.Unit.INSTANCE;
         case 19:
            this.activity.restartSession(false);
            return kotlin.Unit.INSTANCE;
         case 20:
            this.activity.glSurfaceView.queueEvent(new ARPlacementTask(this.activity, 5));
            return kotlin.Unit.INSTANCE;
         case 21:
            // The flag is set before updateRecordButton so the button already sees the save; task
            // 8 is queued last and runs later on the render thread.
            this.activity.isSavingScene = true;
            this.activity.updateRecordButton();
            this.activity.glSurfaceView.queueEvent(new ARPlacementTask(this.activity, 8));
            return kotlin.Unit.INSTANCE;
         case 22:
            return this.activity.modelAnchor;
         case 23:
            return this.activity.proAccess$delegate;
         case 24:
            return this.activity.arSessionManager.arSession;
         case 25:
            this.activity.arSessionManager.setEnabled(true);
            return kotlin.Unit.INSTANCE;
         case 26:
            return this.activity.screenRotation;
         case 30:
            // Read by the local scene memory before it starts or restarts a PRO search.
            return this.activity.proAccess;
         default:
            return this.activity.modelRenderer;
      }
   }
}
