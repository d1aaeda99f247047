/*
 * Fits a model to measured surface points using a rotation about the y axis plus a 3D translation.
 * calibrate checks the observations, takes the starting translation from the measured centroid and
 * the starting angle from a closed-form 2D fit of the reference points, then runs 25 Gauss-Newton
 * passes. In each pass matchContourPoints pairs measured points with nearby model geometry, and
 * buildNormalEquations turns those pairs into a 4x4 weighted least-squares system. Translation and
 * angle sit in Ref holders shared by all three methods, so every pass and lambda reads the current
 * estimate. A final match is then checked for coverage, conditioning, residual size and float
 * accuracy before the column-major 4x4 matrix is returned.
 */
package app.qr;

import app.ar2.ArTools;
import app.spatial.SpatialIndex;
import kotlin.Pair;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public final class Calibrator {

    // Rotates the vector about the y axis by the given angle.
    public static Vector3 rotateAboutX(double angle, Vector3 vector) {
        return new Vector3(
                cos(angle) * vector.x + sin(angle) * vector.z,
                vector.y,
                -sin(angle) * vector.x + cos(angle) * vector.z
        );
    }

    /**
     * Throws IllegalArgumentException or IllegalStateException with a user-facing message when any
     * check fails, and InterruptedException if the thread is interrupted during refinement.
     */
    public static AlignmentResult calibrate(ArrayList<SurfaceObservation> observations) throws InterruptedException {
        if (observations.size() < 2) {
            throw new IllegalArgumentException("Нужны минимум два разных элемента");
        }
        for (SurfaceObservation observation : observations) {
            boolean values = observation.modelPoint.getFinite() && observation.measuredPoint.getFinite();
            // Each observation needs at least 60 finite measured points and finite reference
            // points, since later matching and the per-observation RMS rely on enough valid
            // samples.
            if (observation.points.size() < 60 || !values || !observation.points.stream().allMatch(
                    Vector3::getFinite
            )) {
                throw new IllegalArgumentException("Недостаточно измеренных поверхностей. Покажите грани и угол элемента");
            }
        }

        // The model centroid is the pivot of the rotation; model points are rotated relative to it
        // and then moved by the translation.
        Vector3 modelCenter = observations.stream()
                .map(observation -> observation.modelPoint)
                .reduce(Vector3::plus)
                .orElseThrow()
                .scale(1.0 / observations.size());
        // The translation starts as the measured centroid, so the centred model maps onto the
        // centred measurements before any refinement. The Ref holder lets the lambdas below read
        // updates made in the loop.
        Ref.ObjectRef translation = new Ref.ObjectRef();
        translation.element = observations.stream()
                .map(observation -> observation.measuredPoint)
                .reduce(Vector3::plus)
                .orElseThrow()
                .scale(1.0 / observations.size());
        // Largest horizontal (x,z) distance between any two model reference points, checking every
        // ordered pair; for points (0,0) and (3,4) the span is 5.
        double modelSpan = observations.stream().mapToDouble(first -> observations.stream()
                        .mapToDouble(second -> Math.hypot(
                                first.modelPoint.x - second.modelPoint.x,
                                first.modelPoint.z - second.modelPoint.z
                        ))
                        .max()
                        .orElseThrow())
                .max()
                .orElseThrow();
        // Shorter baselines leave the yaw angle poorly constrained, so the reference points must
        // span at least 1.5 in x-z.
        if (modelSpan < 1.5) {
            throw new IllegalArgumentException("Выберите элементы на расстоянии от 1,5 м друг от друга");
        }
        for (int index = 0; index < observations.size(); index++) {
            for (int secondIndex = 0; secondIndex < index; secondIndex++) {
                SurfaceObservation first = observations.get(index);
                SurfaceObservation second = observations.get(secondIndex);
                double modelDistance = first.modelPoint.minus(second.modelPoint).length();
                double measuredDistance = first.measuredPoint.minus(second.measuredPoint).length();
                // The tolerance is the larger of 0.30 and 4% of the model distance: for a model
                // distance of 2 the limit is 0.30, for 10 it is 0.40. The negated form also
                // rejects a NaN distance.
                if (!(abs(measuredDistance - modelDistance) <= Math.max(0.30, modelDistance * 0.04))) {
                    throw new IllegalArgumentException("Расстояния между опорами не совпадают. Проверьте выбранные точки");
                }
            }
        }

        // Closed-form yaw: rotating the centred model by angle a gives Σ measured·rotated =
        // cos(a)·dot + sin(a)·cross, which is largest at atan2(cross, dot).
        double dot = 0.0;
        double cross = 0.0;
        for (SurfaceObservation observation : observations) {
            Vector3 model = observation.modelPoint.minus(modelCenter);
            Vector3 measured = observation.measuredPoint.minus((Vector3) translation.element);
            dot += model.x * measured.x + model.z * measured.z;
            cross += model.z * measured.x - model.x * measured.z;
        }
        Ref.DoubleRef angle = new Ref.DoubleRef();
        angle.element = atan2(cross, dot);
        // The angle column of the system is divided by this value so its size is comparable to the
        // translation columns; a span of 4 gives 2, and spans below 2 give 1.
        double angleScale = Math.max(1.0, modelSpan * 0.5);
        for (int iteration = 0; iteration < 25; iteration++) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            // The first 8 passes search within 0.35 to capture a coarse start. Later passes use
            // 0.125, because max(0.12, 0.125) always yields 0.125.
            double trim = iteration < 8 ? 0.35 : Math.max(0.12, 0.125);
            ArrayList<SurfaceMatch> surfaceMatches = new ArrayList<>();
            for (SurfaceObservation observation : observations) {
                surfaceMatches.addAll(matchContourPoints(
                        translation,
                        angle,
                        modelCenter,
                        observation,
                        trim
                ));
            }
            // Unknowns are ordered dx, dy, dz and the scaled angle increment, matching the four
            // columns of each row built in buildNormalEquations.
            Pair equations = buildNormalEquations(translation, angleScale, surfaceMatches);
            double[][] normal = (double[][]) equations.getFirst();
            double[] rhs = (double[]) equations.getSecond();
            double[][] augmented = new double[4][5];
            for (int row = 0; row < 4; row++) {
                for (int column = 0; column < 5; column++) {
                    augmented[row][column] = column == 4 ? rhs[row] : normal[row][column];
                }
            }
            // The singularity threshold is relative to the largest diagonal entry, but never below
            // 1, so small systems still have an absolute floor of 1e-6.
            double scale = 1.0;
            for (int index = 0; index < 4; index++) {
                scale = Math.max(scale, Math.abs(normal[index][index]));
            }
            boolean solved = true;
            // Gauss-Jordan elimination with partial pivoting on the 4x5 augmented system
            for (int pivot = 0; pivot < 4 && solved; pivot++) {
                int selected = pivot;
                for (int row = pivot + 1; row < 4; row++) {
                    if (Double.compare(abs(augmented[selected][pivot]), abs(augmented[row][pivot])) < 0) selected = row;
                }
                // A pivot below the threshold means the matched surfaces do not constrain one of
                // the four unknowns, for example when only parallel faces were seen.
                if (abs(augmented[selected][pivot]) < 1e-6 * scale) {
                    solved = false;
                    break;
                }
                double[] tmp = augmented[pivot];
                augmented[pivot] = augmented[selected];
                augmented[selected] = tmp;
                double pivotValue = augmented[pivot][pivot];
                // After the row is normalised and eliminated from every other row, the left block
                // becomes the identity, so column 4 holds the solution.
                for (int column = pivot; column < 5; column++) augmented[pivot][column] /= pivotValue;
                for (int row = 0; row < 4; row++) {
                    if (row == pivot) continue;
                    double factor = augmented[row][pivot];
                    for (int column = pivot; column < 5; column++) {
                        augmented[row][column] -= factor * augmented[pivot][column];
                    }
                }
            }
            if (!solved) {
                throw new IllegalStateException("Не хватает разных граней. Покажите угол, основание или верх элемента");
            }
            double[] delta = new double[4];
            for (int row = 0; row < 4; row++) delta[row] = augmented[row][4];

            for (double value : delta) {
                // The negated comparison catches both infinities and NaN.
                if (!(Math.abs(value) <= Double.MAX_VALUE)) {
                    solved = false;
                    break;
                }
            }
            if (!(solved)) {
                throw new IllegalStateException("Не хватает разных граней. Покажите угол, основание или верх элемента");
            }
            Vector3 step = new Vector3(delta[0], delta[1], delta[2]);
            // The fourth unknown was solved in scaled units, so dividing by angleScale turns it
            // back into radians.
            double angleStep = delta[3] / angleScale;
            // One pass may move at most 0.5 in translation and 0.25 rad in angle. Larger jumps
            // mean the matching switched to another part of the model, so the fit is rejected.
            if (!(step.length() < 0.5) || !(Math.abs(angleStep) < 0.25)) {
                throw new IllegalArgumentException("Совпадение неоднозначно. Уточните опорные точки");
            }
            translation.element = ((Vector3) translation.element).plus(step);
            angle.element += angleStep;
        }

        // Final matching uses a tighter radius of 0.1, so points that only fitted loosely during
        // refinement are left out.
        List<ArrayList<SurfaceMatch>> contourResult = observations.stream()
                .map(observation -> matchContourPoints(
                        translation,
                        angle,
                        modelCenter,
                        observation,
                        0.05 * 2
                ))
                .collect(Collectors.toList());
        for (int index = 0; index < contourResult.size(); index++) {
            // Each observation must keep at least 60 matches and at least 70% of its points; 200
            // measured points need 140 matches.
            if (contourResult.get(index).size() < 60
                    || contourResult.get(index).size() < observations.get(index).points.size() * 0.7) {
                throw new IllegalArgumentException("Поверхности не совпали. Возьмите меньший участок вокруг той же точки");
            }
        }

        // Only the normal matrix of the final matches is used here; its eigenvalues show how well
        // each direction of motion is pinned down.
        double[][] normal = (double[][]) buildNormalEquations(
                translation,
                angleScale,
                contourResult.stream().flatMap(List::stream).collect(Collectors.toCollection(ArrayList::new))
        ).getFirst();
        double[][] matrix = new double[4][];
        for (int row = 0; row < 4; row++) {
            matrix[row] = Arrays.copyOf(normal[row], 4);
        }
        // Jacobi rotations bring the symmetric normal matrix to diagonal form (its eigenvalues)
        for (int sweep = 0; sweep < 40; sweep++) {
            // The off-diagonal entry with the largest magnitude is chosen as the next rotation
            // target, starting from position (0,1).
            int row = 0;
            int column = 1;
            for (int i = 0; i < 4; i++) {
                for (int j = i + 1; j < 4; j++) {
                    if (abs(matrix[i][j]) > abs(matrix[row][column])) {
                        row = i;
                        column = j;
                    }
                }
            }
            // Stops when the matrix is effectively diagonal; otherwise it stops after at most 40
            // rotations.
            if (!(abs(matrix[row][column]) > 1e-10)) break;
            // This angle is chosen so the rotated (row, column) entry becomes zero. The loop below
            // updates the other entries in those two rows and columns symmetrically.
            double theta = 0.5 * atan2(2 * matrix[row][column], matrix[column][column] - matrix[row][row]);
            double cosine = cos(theta);
            double sine = sin(theta);
            double diagonalOne = matrix[row][row];
            double diagonalTwo = matrix[column][column];
            double sideValue = matrix[row][column];
            for (int index = 0; index < 4; index++) {
                if (index == row || index == column) continue;
                double one = matrix[index][row];
                double two = matrix[index][column];
                matrix[index][row] = matrix[row][index] = cosine * one - sine * two;
                matrix[index][column] = matrix[column][index] = sine * one + cosine * two;
            }
            // New diagonal values come from the saved old entries, because matrix[row][row] and
            // matrix[column][column] are overwritten here.
            matrix[row][row] = cosine * cosine * diagonalOne - 2 * sine * cosine * sideValue + sine * sine * diagonalTwo;
            matrix[column][column] = sine * sine * diagonalOne + 2 * sine * cosine * sideValue + cosine * cosine * diagonalTwo;
            matrix[row][column] = matrix[column][row] = 0.0;
        }
        List<Double> diagonal = IntStream.range(0, 4)
                .mapToObj(index -> matrix[index][index])
                .collect(Collectors.toList());
        double minimum = diagonal.stream().mapToDouble(Double::doubleValue).min().orElseThrow();
        // The smallest eigenvalue must exceed 0.0005 of the largest, which limits the condition
        // ratio to 2000; a NaN eigenvalue also fails this check.
        if (!(minimum > diagonal.stream().mapToDouble(Double::doubleValue).max().orElseThrow() * 0.0005)) {
            throw new IllegalArgumentException("Положение неоднозначно: нужна ещё одна грань или другой элемент");
        }

        ArrayList<SurfaceMatch> flatMatches = contourResult.stream()
                .flatMap(List::stream)
                .collect(Collectors.toCollection(ArrayList::new));
        double squaredSum = 0.0;
        for (SurfaceMatch match : flatMatches) {
            squaredSum += match.distance * match.distance;
        }
        // Overall RMS of the match distances across all observations; the sum is nonzero because
        // each observation kept at least 60 matches.
        double rms = sqrt(squaredSum / contourResult.stream()
                .mapToInt(List::size)
                .sum());
        // The worst per-observation RMS is used, so one poorly fitting surface cannot hide behind
        // well-fitting ones.
        double maximum = contourResult.stream()
                .mapToDouble(matches -> {
                    double matchSum = 0.0;
                    for (SurfaceMatch match : matches) {
                        matchSum += match.distance * match.distance;
                    }
                    return sqrt(matchSum / matches.size());
                })
                .max()
                .orElseThrow();
        // The limit of 0.05 is printed as 50 in the millimetre message, which shows that
        // coordinates are in metres.
        if (!(maximum <= 0.05)) {
            throw new IllegalArgumentException(String.format(
                    "Невязка больше %.0f мм. Повторите измерение",
                    0.05 * 1000
            ));
        }
        for (SurfaceObservation observation : observations) {
            // Each model reference point, moved by the final pose, must land within 0.25 of its
            // measured point. This rejects fits that locked onto similar geometry elsewhere.
            Vector3 point = rotateAboutX(angle.element, observation.modelPoint.minus(modelCenter))
                    .plus((Vector3) translation.element);
            if (!(point.minus(observation.measuredPoint).length() <= 0.25)) {
                throw new IllegalArgumentException("Совпала другая часть элемента. Уточните характерную точку");
            }
        }

        // R(m − c) + t equals R·m + (t − R·c), so the origin folds the centroid into a plain
        // translation that acts on raw model coordinates.
        Vector3 origin = ((Vector3) translation.element).minus(rotateAboutX(angle.element, modelCenter));
        float cosine = (float) cos(angle.element);
        float sine = (float) sin(angle.element);
        // Column-major layout with the translation in entries 12–14. It applies the same x' =
        // cos·x + sin·z and z' = −sin·x + cos·z as rotateAboutX.
        float[] matrix3d = {
                cosine, 0f, -sine, 0f,
                0f, 1f, 0f, 0f,
                sine, 0f, cosine, 0f,
                (float) origin.x, (float) origin.y, (float) origin.z, 1f
        };
        for (SurfaceObservation observation : observations) {
            Vector3 model = observation.modelPoint;
            float[] eyePoint = {(float) model.x, (float) model.y, (float) model.z};
            // The model point is sent through the float matrix by hand, as a renderer would do, so
            // float rounding shows up in the result.
            double viewX = matrix3d[0] * eyePoint[0] + matrix3d[8] * eyePoint[2] + matrix3d[12];
            double viewY = eyePoint[1] + matrix3d[13];
            double viewZ = matrix3d[2] * eyePoint[0] + matrix3d[10] * eyePoint[2] + matrix3d[14];
            Vector3 expected = rotateAboutX(angle.element, model.minus(modelCenter)).plus((Vector3) translation.element);
            Vector3 difference = new Vector3(
                    viewX - expected.x,
                    viewY - expected.y,
                    viewZ - expected.z
            );
            // Float precision falls as coordinates grow, since near 131072 one float step is about
            // 0.016. A large origin can therefore move rendered points by more than 0.02 from the
            // double-precision pose.
            if (!(difference.length() < 0.02)) {
                throw new IllegalArgumentException(
                        "Начало координат модели слишком далеко: точности отрисовки недостаточно для этой привязки"
                );
            }
        }
        int coveredPoints = contourResult.stream().mapToInt(List::size).sum();
        int measuredPoints = observations.stream().mapToInt(observation -> observation.points.size()).sum();
        return new AlignmentResult(
                matrix3d,
                rms,
                maximum,
                coveredPoints / (double) measuredPoints,
                contourResult.stream().mapToInt(List::size).sum()
        );
    }

    /**
     * Returns the 4x4 normal matrix and right-hand vector of a weighted Gauss-Newton step. Each
     * match adds weight·rowᵀ·row to the matrix and weight·row·residual to the vector.
     */
    public static final Pair buildNormalEquations(
            Ref.ObjectRef translation,
            double angleScale,
            ArrayList<SurfaceMatch> surfaceMatches
    ) {
        double[][] normalMatrix = new double[4][4];
        double[] normalVector = new double[4];
        for (SurfaceMatch match : surfaceMatches) {
            // The residual is the signed distance of the offset point along the match normal.
            double residual = match.normal.dot(match.world.minus((Vector3) translation.element).minus(match.query));
            // Residuals up to 0.05 get full weight; beyond that the weight falls as 0.05/|r|, so r
            // = 0.2 gives 0.25. The 1e-9 floor avoids division by zero.
            double weight = Math.min(1.0, 0.05 / Math.max(abs(residual), 1e-9));
            double[] row = {
                    match.normal.x,
                    match.normal.y,
                    match.normal.z,
                    (match.query.z * match.normal.x - match.query.x * match.normal.z) / angleScale
            };
            for (int i = 0; i < 4; i++) {
                normalVector[i] += row[i] * weight * residual;
                for (int j = 0; j < 4; j++) {
                    normalMatrix[i][j] += weight * row[i] * row[j];
                }
            }
        }
        return new Pair(normalMatrix, normalVector);
    }

    /**
     * Maps each measured point into the model frame, finds nearby model geometry within the trim
     * radius, and maps it back. Points that find nothing are dropped, so the result can be shorter
     * than observation.points.
     */
    public static final ArrayList<SurfaceMatch> matchContourPoints(
            Ref.ObjectRef translation,
            Ref.DoubleRef angle,
            Vector3 modelCenter,
            SurfaceObservation observation,
            double trim
    ) {
        return observation.points.stream()
                .map(point -> {
                    // This is the inverse pose: remove the translation, rotate by −angle, then add
                    // back the model centroid.
                    Vector3 sourcePoint = rotateAboutX(-angle.element, point.minus((Vector3) translation.element)).plus(modelCenter);
                    ArTools surface = observation.surface;
                    Ref.ObjectRef state = new Ref.ObjectRef();
                    Ref.DoubleRef searchDistance = new Ref.DoubleRef();
                    // The search radius starts at trim. searchNearestSegment receives it through a
                    // DoubleRef and returns its hit through state.
                    searchDistance.element = trim;
                    ArTools.searchNearestSegment(searchDistance, sourcePoint, state, (SpatialIndex) surface.index);
                    NearestPoint nearest = (NearestPoint) state.element;
                    // Returning null here and filtering below leaves out measured points with no
                    // hit.
                    if (nearest == null) return null;
                    // The hit point is rotated relative to the centroid and not translated, while
                    // the measured point is passed unchanged, matching how buildNormalEquations
                    // subtracts the translation.
                    Vector3 model = rotateAboutX(angle.element, nearest.point.minus(modelCenter));
                    Vector3 normal = rotateAboutX(angle.element, nearest.normal);
                    return new SurfaceMatch(model, normal, point, nearest.distance);
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(ArrayList::new));
    }
}
