/*
 * Holds one j value, fixed at construction, in generationalId.
 */
package app.dispatch;

import app.ar.j;

public final class GenerationalIdHolder {
    public final j generationalId;

    public GenerationalIdHolder(j generationalId) {
        this.generationalId = generationalId;
    }
}
