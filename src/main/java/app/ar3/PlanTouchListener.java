/*
 * Turns touches on a GL surface into one-finger drags, two-finger pinch and pan, and taps. Every
 * event reaches the gesture detector first. Drag and pinch work is then queued onto the GL thread
 * with queueEvent. A tap goes to the tap listener with coordinates scaled to 0 to 1 of the surface
 * size. Up to two pointers are tracked by id. lastX and lastY hold the single finger's position or
 * the midpoint of two, and pinchSpan holds the distance between two fingers.
 */
package app.ar3;

import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import app.viewer.CallbackDispatcher;
import app.viewer.GlPointerHandler;

import kotlin.jvm.internal.Intrinsics;

public final class PlanTouchListener implements View.OnTouchListener {
	public final GLSurfaceView surface;
	public final OrbitCamera controller;
	public final CallbackDispatcher tapListener;
	public final GlPointerHandler dragListener;
	public final GestureDetector gestures;
	public float pinchSpan;
	public float downX;
	public float downY;
	public float lastX;
	public float lastY;
	public final int touchSlop;
	public boolean moved;
	/**
	 * Cleared at every ACTION_DOWN. While it is set, drags are not queued and ACTION_UP reports no
	 * tap.
	 */
	public boolean dragBlocked;
	/**
	 * Pointer ids, not indices, because indices shift as fingers leave; -1 means no pointer is
	 * tracked.
	 */
	public int secondaryPointer;
	public int primaryPointer;

	public PlanTouchListener(GLSurfaceView surface, OrbitCamera controller,
							 CallbackDispatcher tapListener,
							 GlPointerHandler dragListener) {
		Intrinsics.checkNotNullParameter(surface, "surface");
		this.surface = surface;
		this.controller = controller;
		this.tapListener = tapListener;
		this.dragListener = dragListener;
		this.gestures = new GestureDetector(surface.getContext(), new PlanGestureListener(this));
		this.primaryPointer = -1;
		this.secondaryPointer = -1;
		this.touchSlop = ViewConfiguration.get(surface.getContext()).getScaledTouchSlop();
	}

	/**
	 * Picks the first two pointer indices other than excluded, which is the finger being lifted on
	 * ACTION_POINTER_UP. It then resets lastX and lastY to the new single point or midpoint so the
	 * next move's delta starts there and does not jump. With fingers at (100,200) and (300,200),
	 * pinchSpan becomes 200 and the midpoint is (200,200).
	 */
	public final void updatePointers(MotionEvent event, int excluded) {
		int primary = -1;
		int secondary = -1;
		int count = event.getPointerCount();
		int i = 0;
		while (i < count) {
			if (i == excluded) {
				i++;
				continue;
			}
			if (primary < 0) primary = i;
			else if (secondary < 0) secondary = i;
			else break;
			i++;
		}
		this.primaryPointer = primary < 0 ? -1 : event.getPointerId(primary);
		this.secondaryPointer = secondary < 0 ? -1 : event.getPointerId(secondary);
		if (primary >= 0) {
			this.lastX = event.getX(primary);
			this.lastY = event.getY(primary);
			if (secondary >= 0) {
				float dx = event.getX(secondary) - this.lastX;
				float dy = event.getY(secondary) - this.lastY;
				this.pinchSpan = (float) Math.hypot(dx, dy);
				this.lastX += dx * 0.5f;
				this.lastY += dy * 0.5f;
			}
		}
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		Intrinsics.checkNotNullParameter(v, "view");
		Intrinsics.checkNotNullParameter(event, "event");
		int action = event.getActionMasked();
		// Reset before the detector sees the event, so each gesture starts unblocked.
		if (action == MotionEvent.ACTION_DOWN) this.dragBlocked = false;
		this.gestures.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				ViewParent parent = v.getParent();
				// Stops parent views from taking over the gesture until ACTION_UP or ACTION_CANCEL
				// releases them.
				if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
				this.downX = event.getX();
				this.downY = event.getY();
				this.moved = false;
				updatePointers(event, -1);
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger marks the gesture as moved, so lifting it can never count as a
				// tap.
				this.moved = true;
				updatePointers(event, -1);
				break;
			case MotionEvent.ACTION_MOVE: {
				int p = event.findPointerIndex(this.primaryPointer);
				int s = event.findPointerIndex(this.secondaryPointer);
				// A tracked pointer has vanished, so the pointers are re-picked and this event's
				// movement is dropped.
				if (p < 0 || (this.secondaryPointer >= 0 && s < 0)) {
					updatePointers(event, -1);
					break;
				}
				if (s >= 0) {
					float x = (event.getX(p) + event.getX(s)) * 0.5f;
					float y = (event.getY(p) + event.getY(s)) * 0.5f;
					float span = (float) Math.hypot(
							event.getX(s) - event.getX(p), event.getY(s) - event.getY(p));
					int slop = this.touchSlop;
					// The factor is computed only when both spans exceed the touch slop, which
					// avoids dividing by a tiny span. A span going from 200 to 250 gives a factor
					// of 1.25.
					if (this.pinchSpan > slop && span > slop) {
						float prevX = this.lastX;
						float prevY = this.lastY;
						float factor = span / this.pinchSpan;
						this.surface.queueEvent(new PhysicsStepTask(this, prevX, prevY, x, y, factor));
					}
					this.lastX = x;
					this.lastY = y;
					this.pinchSpan = span;
					break;
				}
				float x = event.getX(p);
				float y = event.getY(p);
				float dx = x - this.lastX;
				float dy = y - this.lastY;
				// Distance is measured from the down point, and once moved is true it stays true
				// until the next ACTION_DOWN.
				if ((float) Math.hypot(x - this.downX, y - this.downY) > this.touchSlop)
					this.moved = true;
				if (this.moved && !this.dragBlocked) {
					// dx and dy are the change since the previous event, not since the finger went
					// down.
					this.surface.queueEvent(new ARTaskRunnable(this, dx, dy, 3));
				}
				this.lastX = x;
				this.lastY = y;
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
				updatePointers(event, event.getActionIndex());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				this.primaryPointer = -1;
				this.secondaryPointer = -1;
				ViewParent parent = v.getParent();
				if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
				if (event.getActionMasked() == MotionEvent.ACTION_UP &&
						!this.moved && !this.dragBlocked) {
					v.performClick();
					int w = this.surface.getWidth();
					// The width is clamped to at least 1 so a zero-sized surface cannot divide by
					// zero. A tap at x 540 on a width of 1080 gives 0.5.
					float ux = event.getX() / (w < 1 ? 1 : w);
					int h = this.surface.getHeight();
					float uy = event.getY() / (h < 1 ? 1 : h);
					this.tapListener.invoke(Float.valueOf(ux), Float.valueOf(uy));
				}
				break;
			}
			default:
				break;
		}
		// Every event is consumed, including ones no branch handles.
		return true;
	}
}
