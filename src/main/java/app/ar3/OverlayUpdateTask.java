/*
 * Runnable with three jobs on a ModelView, chosen by mode. Mode 0 is a worker loop that drains the
 * view's pendingResult slot of PickRequests, rebuilds the MeshIndex when the geometry changed,
 * runs a snapping or surface hit test and posts each result back to the view. Mode 1 only calls
 * scheduleLoad on the view. Any other mode is a redraw pass: it requests or reuses a plan section
 * mesh from the pick loader, refreshes point identification, builds a PlanFrameState and pushes it
 * to the renderer, overlay and surface.
 */
package app.ar3;

import app.dispatch.SwitchTask;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class OverlayUpdateTask implements Runnable {
    public final int mode;
    public final ModelView owner;

    public OverlayUpdateTask(ModelView owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ModelView view = this.owner;
                try {
                    // getAndSet takes and clears the slot in one step, so the loop ends as soon as
                    // the slot is empty or the thread is interrupted.
                    while (!Thread.currentThread().isInterrupted()) {
                        PickRequest request = (PickRequest) view.pendingResult.getAndSet(null);
                        if (request == null) {
                            return;
                        }
                        PlanGeometry pending = view.pendingGeometry;
                        PlanGeometry geometry = request.view.geometry;
                        // Geometry is compared by reference, so the MeshIndex is rebuilt only when
                        // a request carries a different geometry object from the one last indexed.
                        if (pending != geometry) {
                            view.renderState = new MeshIndex(geometry);
                            view.pendingGeometry = request.view.geometry;
                        }
                        HitResult2 result;
                        // allowSnap chooses MeshIndex.hitTest, which also receives blockedSegment,
                        // over pickSurface, which does not.
                        if (request.allowSnap) {
                            MeshIndex meshIndex = view.renderState;
                            Intrinsics.checkNotNull(meshIndex);
                            result = MeshIndex.hitTest(meshIndex, request.view, request.x, request.y, request.mode, request.blockedSegment);
                        } else {
                            MeshIndex meshIndex = view.renderState;
                            Intrinsics.checkNotNull(meshIndex);
                            result = meshIndex.pickSurface(request.view, request.x, request.y, request.mode);
                        }
                        // Results go back through view.post, so they are consumed on the view's
                        // thread and not on this worker.
                        view.post(new SwitchTask(request, view, result, 7));
                    }
                    return;
                } finally {
                    // Clearing renderScheduled and then rechecking pendingResult catches a request
                    // stored after the loop's last getAndSet. In that case mode 1 is posted so
                    // scheduleLoad runs again.
                    view.renderScheduled.set(false);
                    if (view.pendingResult.get() != null) {
                        view.post(new OverlayUpdateTask(view, 1));
                    }
                }
            }
            case 1:
                this.owner.scheduleLoad();
                return;
            default: {
                ModelView view = this.owner;
                // redrawQueued is cleared first so a new redraw can be queued while this one runs.
                // Hidden or paused views skip the rest of the pass.
                view.redrawQueued = false;
                if (view.isShown() && !view.paused) {
                    MeasureState viewState = view.createViewState();
                    if (viewState != null) {
                        ModelLoader loader = view.pickLoader;
                        DisplayMode dm = view.getDisplayMode();
                        Intrinsics.checkNotNullParameter(dm, "mode");
                        float[] segmentCopy = null;
                        PlanSectionMesh planSectionMesh;
                        // NaN or infinite ceilings drop any loaded section
                        if (Math.abs(viewState.sectionHeight) <= Float.MAX_VALUE) {
                            // A new PlacementRequest is stored and a load scheduled only when the
                            // geometry (by reference), ceiling, display mode or depth axis differs
                            // from the pending one. Repeated redraws of an unchanged view
                            // therefore schedule nothing.
                            PlacementRequest previous = (PlacementRequest) loader.pendingRequest.get();
                            if (previous == null || previous.geometry != viewState.geometry || previous.ceiling != viewState.sectionHeight || previous.mode != dm || previous.axis != viewState.depthAxis()) {
                                AtomicReference currentRequest = loader.pendingRequest;
                                PlanGeometry geometry = viewState.geometry;
                                float ceiling = viewState.sectionHeight;
                                int axis = viewState.depthAxis();
                                currentRequest.set(new PlacementRequest(geometry, ceiling, dm, axis));
                                loader.scheduleLoad();
                            }
                            // A loaded mesh is used when its geometry, mode and axis match the
                            // current view. Its ceiling is not checked, so a mesh for an earlier
                            // height stays on screen until the new load replaces loader.result.
                            MeshResult modelResult = loader.result;
                            if (modelResult != null) {
                                PlacementRequest loaded = modelResult.request;
                                if (loaded.geometry == viewState.geometry && loaded.mode == dm && loaded.axis == viewState.depthAxis()) {
                                    planSectionMesh = modelResult.mesh;
                                } else {
                                    planSectionMesh = null;
                                }
                            } else {
                                planSectionMesh = null;
                            }
                        } else {
                            loader.pendingRequest.set(null);
                            loader.result = null;
                            planSectionMesh = null;
                        }
                        // When a mesh is shown, the state is copied with the mesh's ceiling passed
                        // to MeasureState.copy, so the frame is drawn for the section actually
                        // loaded.
                        MeasureState state = planSectionMesh != null ? MeasureState.copy(viewState, 0.0f, 0.0f, 0.0f, Float.valueOf(planSectionMesh.ceiling), 767) : viewState;
                        PlanFrameState old = view.renderer.frameState;
                        // With point identification on, a change in view state or display mode
                        // since the last frame clears the selection and requests a fresh lookup.
                        // On the first frame old is null, so areEqual fails and the branch runs
                        // without reading old.mode.
                        if (view.pointIdentification && (!Intrinsics.areEqual(old != null ? old.view : null, state) || old.mode != view.getDisplayMode())) {
                            view.clearSelection();
                            view.lastIdentification = true;
                        }
                        // lastIdentification is a one-shot flag: it is consumed here, and the
                        // lookup happens only when the tool has an offset.
                        if (view.lastIdentification && view.pointIdentification) {
                            view.lastIdentification = false;
                            Pair offset = view.pointTool.offset;
                            if (offset != null) {
                                float offX = ((Number) offset.getFirst()).floatValue();
                                float offY = ((Number) offset.getSecond()).floatValue();
                                // trackSnap gets two FloatArrayMapper views of the state plus the
                                // touch point, and its result is shown at once, before any
                                // background pick.
                                HitResult2 result = view.cursor.trackSnap(offX, offY, view.density, new FloatArrayMapper(state, 3), new FloatArrayMapper(state, 0), view.touchX, view.touchY);
                                view.showCoordinate(result);
                                // a hit without a segment needs no background lookup
                                if (result == null || result.segment != null) {
                                    AtomicReference pendingResult = view.pendingResult;
                                    long generation = view.generation;
                                    DisplayMode requestMode = view.getDisplayMode();
                                    HitResult2 lastSnap = view.cursor.pendingSnap;
                                    float[] lastSegment;
                                    float[] blockedSegment;
                                    // The pending snap's segment is copied, so the worker's
                                    // blockedSegment array cannot change under it.
                                    if (lastSnap != null && (lastSegment = lastSnap.segment) != null) {
                                        blockedSegment = Arrays.copyOf(lastSegment, lastSegment.length);
                                    } else {
                                        blockedSegment = null;
                                    }
                                    // Setting the slot replaces any request not yet taken, so only
                                    // the latest pick is processed. allowSnap is true, so the
                                    // worker uses hitTest.
                                    pendingResult.set(new PickRequest(generation, state, offX, offY, requestMode, blockedSegment, true));
                                    // The progress message appears only when the worker must build
                                    // a MeshIndex for geometry it has not indexed yet.
                                    if (view.pendingGeometry != state.geometry) {
                                        view.getOnCoordinate().invoke("Определяем координаты…");
                                    }
                                    view.scheduleLoad();
                                }
                            }
                        }
                        HitResult2 coordinate = view.coordinate;
                        float[] point = coordinate != null ? coordinate.point : null;
                        Pair handle;
                        // The handle is placed on the identified point, projected by taking its
                        // horizontal and vertical projection axes as indexes into the model point.
                        // Without such a point it falls back to the tool's raw offset.
                        if (point != null) {
                            Float screenX = state.toScreenX(point[state.projection.horizontalAxis]);
                            Float screenY = state.toScreenY(point[state.projection.verticalAxis]);
                            handle = new Pair(screenX, screenY);
                        } else {
                            handle = view.pointTool.offset;
                        }
                        DisplayMode dm2 = view.getDisplayMode();
                        List markers = view.getMarkers();
                        // Position and direction are passed only while tracking, otherwise null.
                        float[] position = view.getTracking() ? view.getPosition() : null;
                        float[] direction = view.getTracking() ? view.getDirection() : null;
                        HandleLayout hl = view.pointTool;
                        Pair toolOffset = hl.offset;
                        boolean dragging = hl.dragging;
                        boolean anchored = view.cursor.activeSnap != null;
                        SnapKind snapKind = view.getCoordinateSnapKind();
                        Pair handlePosition = view.pointTool.computeHandlePosition();
                        HitResult2 current = view.coordinate;
                        // The segment is copied so the frame state owns its array.
                        if (current != null) {
                            float[] currentSegment = current.segment;
                            if (currentSegment != null) {
                                segmentCopy = Arrays.copyOf(currentSegment, currentSegment.length);
                            }
                        }
                        PlanFrameState st = new PlanFrameState(state, dm2, markers, position, direction, point, toolOffset, dragging, anchored, handle, planSectionMesh, snapKind, handlePosition, segmentCopy);
                        MeasureTool tool = view.measurements;
                        // While the measure tool is moved and has a snap result, that snap
                        // replaces the point, offset and handle, forces dragging to true, uses the
                        // snap's snapped flag as anchored and drops the handle position.
                        if (tool.moved) {
                            HitResult2 snapResult = tool.snapResult;
                            if (snapResult != null) {
                                Float snapX = state.toScreenX(snapResult.point[state.projection.horizontalAxis]);
                                Float snapY = state.toScreenY(snapResult.point[state.projection.verticalAxis]);
                                Pair snapOffset = new Pair(snapX, snapY);
                                st = new PlanFrameState(state, dm2, markers, position, direction, snapResult.point, snapOffset, true, snapResult.snapped, snapOffset, planSectionMesh, snapResult.snapKind, null, snapResult.segment);
                            }
                        }
                        // The same frame state goes to both the renderer and the overlay. Both are
                        // then redrawn, and onViewportChanged receives the state actually drawn.
                        view.renderer.frameState = st;
                        MeasureOverlayView overlay = view.overlay;
                        overlay.state = st;
                        overlay.invalidate();
                        view.surface.requestRender();
                        view.onViewportChanged.invoke(state);
                    }
                }
                return;
            }
        }
    }
}
