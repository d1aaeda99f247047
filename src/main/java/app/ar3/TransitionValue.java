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

   public TransitionValue(float initial) {
      this.initial = initial;
      this.state = GestureState.PENDING;
      this.scale = 1.0F;
   }
}
