/*
 * Applies an alignment result on the ElementAlignmentController, but only while the session for
 * layerIndex is still current. It stores the reference solution and asks the controller for a
 * transform. On failure it posts a ProbeAction to the UI thread; on success it passes the
 * transform to depthSource, updates the flags and status text, and posts an ApplyStateCallback.
 */
package app.ar3;

import java.util.Arrays;
import java.util.List;
import app.ar.ReferenceSolution;
import app.qr.AlignmentResult;

public final class PreviewTask implements kotlin.jvm.functions.Function0 {
    public final ElementAlignmentController layer;
    public final int layerIndex;
    public final ReferenceSolution sourceMarker;
    public final boolean previewMode;
    public final List points;
    public final AlignmentResult measure;

    public PreviewTask(ElementAlignmentController layer, int layerIndex, ReferenceSolution sourceMarker, boolean previewMode, List points, AlignmentResult measure) {
        this.layer = layer;
        this.layerIndex = layerIndex;
        this.sourceMarker = sourceMarker;
        this.previewMode = previewMode;
        this.points = points;
        this.measure = measure;
    }

    @Override
    public final Object invoke() {
        ElementAlignmentController layer = this.layer;
        int layerIndex = this.layerIndex;
        ReferenceSolution sourceMarker = this.sourceMarker;
        boolean previewMode = this.previewMode;
        List points = this.points;
        AlignmentResult measure = this.measure;
        // A result for a session that is no longer current is dropped without touching any state.
        if(layer.isSessionCurrent(layerIndex)) {
            layer.processing=false;
            // The reference solution is set before the transform is computed and is cleared again
            // when no transform comes back.
            layer.referenceSolution=sourceMarker;
            float[] solution = layer.computeAlignmentTransform();
            if(solution==null) {
                layer.referenceSolution=null;
                layer.runOnUiThread(layerIndex, new ProbeAction(layer, 4));
            } else{
                layer.depthSource.invoke(solution);
                layer.started=false;
                layer.pendingCapture=true;
                // previewMode picks the wording: true gives an approximate, points-only match
                // whose surfaces are not confirmed, and false gives a binding preview with a
                // surface mismatch. Both show the point count and measure.worst times 1000,
                // rounded to whole millimetres.
                layer.statusMessage=previewMode?String.format("Примерно по точкам · "+points.size()+" точки\nМаксимальное расхождение: %.0f мм. Поверхности не подтверждены — проверьте положение модели.", Arrays.copyOf(new Object[]{Double.valueOf(measure.worst*1000)}, 1)):String.format("Предпросмотр привязки · "+points.size()+" точки\nНевязка поверхностей: %.0f мм. Проверьте совпадение с объектом.", Arrays.copyOf(new Object[]{Double.valueOf(measure.worst*1000)}, 1));
                layer.runOnUiThread(layerIndex, new ApplyStateCallback(layer,previewMode,1));
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
