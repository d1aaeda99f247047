/*
 * One-argument callback with two behaviours, fixed by the constructor used. Target and source are
 * stored as Object and cast per kind. The argument is a SurfaceHit for kind 0 and an Integer for
 * kind 1.
 */
package app.ar3;

import app.viewer.PreviewUpdater;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// 0 (ArCalloutController): posts the received surface hit to the UI thread.
// 1: adds the vertex found at the face offset plus the received value to the list.
public final class SelectionCallback implements Function1 {
    public final int kind;
    public final Object target;
    public final Object source;
    public final int index;

    public SelectionCallback(ArCalloutController target, int index, ModelRenderer source) {
        this.kind = 0;
        this.target = target;
        this.index = index;
        this.source = source;
    }

    public SelectionCallback(ArrayList target, MeshIndex source, int index) {
        this.kind = 1;
        this.target = target;
        this.source = source;
        this.index = index;
    }

    @Override
    public final Object invoke(Object v) {
        switch (this.kind) {
            case 0 -> {
                ArCalloutController controller = (ArCalloutController) this.target;
                ModelRenderer renderer = (ModelRenderer) this.source;
                SurfaceHit hit = (SurfaceHit) v;
                // The hit, the index, the controller and the renderer are handed to a
                // PreviewUpdater run on the activity's UI thread.
                controller.activity.runOnUiThread(new PreviewUpdater(
                        this.index, controller, renderer, hit));
                break;
            } default -> {
                ArrayList picked = (ArrayList) this.target;
                MeshIndex result = (MeshIndex) this.source;
                int j = ((Integer) v).intValue();
                // The vertex index is the face's start offset plus the argument. With
                // faceOffsets[index] equal to 9 and an argument of 2, vertex 11 is added.
                picked.add(result.vertices.get(result.faceOffsets[this.index] + j));
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
