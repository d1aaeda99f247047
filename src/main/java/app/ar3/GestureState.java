/*
 * Three gesture states used elsewhere: PENDING, ORBIT and PINCH.
 */
package app.ar3;

public enum  GestureState {
    PENDING,
    ORBIT,
    PINCH
}
