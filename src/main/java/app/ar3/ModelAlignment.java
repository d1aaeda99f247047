package app.ar3;

import android.opengl.Matrix;

import app.util.AppHelpers;

import com.example.bim_inspector.ui.BoundingBox;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds the user's placement adjustments (vertical offset, horizontal offsets, yaw, uniform scale)
 * and rebuilds the renderer's anchor matrix from them. Before a base matrix exists, the model
 * follows the anchor with its yaw removed. Afterwards it follows anchor × baseMatrix.
 */
public final class ModelAlignment {
	public final ActivityValueProvider frameSource;
	public final ActivityValueProvider activityHolder;
	public final ArButtonState enabledSupplier; // yields a Boolean
	public final ArButtonState matrixSupplier; // yields a float[] or null
	public Float cachedAngle;
	public float[] baseMatrix;
	public float offsetY;
	public float scaleZ;
	public float scale;
	public float yawBase;
	public float yawOffset;
	public float scaleX;
	public volatile boolean active;
	/** Cleared when a QR matrix takes over placement (ArPlacementCallback kind 12). */
	public volatile boolean pendingUpdate;
	/** Cleared when a marker calibration takes over placement (worker TaskRunnable). */
	public volatile boolean pendingRefresh;

	public ModelAlignment(ActivityValueProvider frameSource, ActivityValueProvider activityHolder,
	                      ArButtonState enabledSupplier, ArButtonState matrixSupplier) {
		this.frameSource = frameSource;
		this.activityHolder = activityHolder;
		this.enabledSupplier = enabledSupplier;
		this.matrixSupplier = matrixSupplier;
		this.active = true;
		this.scale = 1.0f;
	}

	public final void addOffset(float dY) {
		// The abs check also rejects NaN and infinities, because every comparison with NaN is
		// false and infinity exceeds MAX_VALUE.
		if (active && (Boolean) enabledSupplier.invoke() && Math.abs(dY) <= Float.MAX_VALUE) {
			this.offsetY += dY;
			update();
		}
	}

	public final float[] unrotate(float[] anchorTransform) {
		// With a base matrix set, the same array is returned, not a copy.
		if (baseMatrix != null) return anchorTransform;
		Float angle = this.cachedAngle;
		float degrees;
		if (angle != null) {
			degrees = angle;
		} else {
			// The yaw is read from the anchor's z axis (column-major elements 8 and 10) and cached
			// on first use, so later frames keep that first angle. For example, a z axis of (1, 0,
			// 0) gives 90 degrees.
			degrees = (float) Math.toDegrees(
					(float) Math.atan2(anchorTransform[8], anchorTransform[10]));
			this.cachedAngle = degrees;
		}
		// Copying keeps rotateM from changing the caller's anchor array.
		float[] result = Arrays.copyOf(anchorTransform, anchorTransform.length);
		Intrinsics.checkNotNullExpressionValue(result, "copyOf(...)");
		Matrix.rotateM(result, 0, -degrees, 0.0f, 1.0f, 0.0f);
		return result;
	}

	/**
	 * Returns false and changes nothing when no anchor matrix is available. On success the offsets
	 * and yaw go back to zero, but scale is kept.
	 */
	public final boolean setBaseMatrix(float[] placement) {
		Intrinsics.checkNotNullParameter(placement, "modelToAr");
		float[] anchor = (float[]) matrixSupplier.invoke();
		if (anchor == null) return false;
		float[] inverse = AppHelpers.invertTransform(anchor);
		this.baseMatrix = AppHelpers.multiplyMatrices(inverse, placement);
		this.offsetY = 0.0f;
		this.yawOffset = 0.0f;
		this.yawBase = 0.0f;
		this.scaleX = 0.0f;
		this.scaleZ = 0.0f;
		ModelRenderer renderer = this.activityHolder.activity.modelRenderer;
		if (renderer != null) renderer.setAnchorMatrix(placement);
		return true;
	}

	/** setBaseMatrix under the name the QR placement uses: false while no anchor matrix exists. */
	public final boolean accepts(float[] placement) {
		return setBaseMatrix(placement);
	}

	/** setBaseMatrix under the name the calibration uses: false while no anchor matrix exists. */
	public final boolean allowsBeforeCalibration(float[] placement) {
		return setBaseMatrix(placement);
	}

	/**
	 * Drops a preview matrix that was set on the renderer: the model is drawn again from the
	 * current settings (base matrix, offsets, yaw and scale), which are all kept.
	 */
	public final void reset() {
		update();
	}

	public final void update() {
		if (!(Boolean) enabledSupplier.invoke()) return;
		float[] anchor = (float[]) matrixSupplier.invoke();
		if (anchor == null) return;
		ModelRenderer renderer = this.activityHolder.activity.modelRenderer;
		if (renderer == null) return;
		BoundingBox bounds = renderer.bounds;
		if (bounds == null) return;
		float[] base = unrotate(anchor);
		float[] composed;
		if (this.baseMatrix != null) {
			composed = AppHelpers.multiplyMatrices(anchor, this.baseMatrix);
		} else {
			composed = Arrays.copyOf(base, base.length);
			Intrinsics.checkNotNullExpressionValue(composed, "copyOf(...)");
		}
		// The horizontal shifts run along the unrotated anchor's x axis (elements 0 and 2) and z
		// axis (elements 8 and 10), not along world axes.
		composed[12] = base[8] * this.scaleZ + base[0] * this.scaleX + composed[12];
		composed[13] = composed[13] + this.offsetY;
		composed[14] = base[10] * this.scaleZ + (base[2] * this.scaleX) + composed[14];
		// centre of the model's bounding box, used as the pivot for rotation and scaling
		float cx = (bounds.getMinX() + bounds.getMaxX()) / 2.0f;
		float cy = (bounds.getMinY() + bounds.getMaxY()) / 2.0f;
		float cz = (bounds.getMinZ() + bounds.getMaxZ()) / 2.0f;
		if (this.baseMatrix != null) Matrix.translateM(composed, 0, cx, cy, cz);
		Matrix.rotateM(composed, 0, this.yawBase + this.yawOffset, 0.0f, 1.0f, 0.0f);
		// Uniform scale is applied only before a base matrix exists. After that it is fixed at 1.
		float flatScale = 1.0f * (this.baseMatrix == null ? this.scale : 1.0f);
		Matrix.scaleM(composed, 0, flatScale, flatScale, flatScale);
		Matrix.translateM(composed, 0, -cx, -cy, -cz);
		renderer.setAnchorMatrix(composed);
	}
}
