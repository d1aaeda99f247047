/*
 * Enumeration of three constants, CAD, SURVEY and MODEL, in this order.
 */
package app.qr;

public enum ModelType {
    CAD,
    SURVEY,
    MODEL
}
