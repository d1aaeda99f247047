package app.ar3;

/**
 * Starts in PENDING with scale 1. The value field starts at 0, not at initial.
 */
public final class TransitionValue {
   public final float initial;

   public float value;

   public GestureState state;

   public float velocity;

   public float scale;

   /** Two-finger gesture (SceneTouchListener): focus point and finger span at the second pointer down. */
   public float focusX;

   public float focusY;

   public float span;

   /** Horizontal focus shift that makes the gesture an orbit; the initial distance. */
   public final float slop;

   public TransitionValue(float initial) {
      this.initial = initial;
      this.state = GestureState.PENDING;
      this.scale = 1.0F;
      this.span = 1.0F;
      this.slop = initial;
   }
}
