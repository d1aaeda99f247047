/*
 * Carries one outcome of a frame back to the session, tagged with the generation it belongs to. In
 * SceneProcessor, a success holds map, pose and time without a message, and a failure holds only a
 * message.
 */
package scene;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class SceneResult {
    public final int generation;
    public final LocalSceneMap map;
    public final float[] pose;
    public final long timestamp;
    public final String message;

    /**
     * The mask blanks fields: bit 2 the map, 4 the pose, 8 the timestamp (set to 0) and 16 the
     * message. Bit 1 and the generation are never affected. So mask 14 keeps only generation and
     * message, and mask 16 keeps everything but the message.
     */
    public SceneResult(int generation, LocalSceneMap map, float[] pose, long timestamp, String message, int mask) {
        LocalSceneMap mapKind = (mask & 2) != 0 ? null : map;
        float[] poseValue = (mask & 4) != 0 ? null : pose;
        long timestampMs = (mask & 8) != 0 ? 0L : timestamp;
        String messageText = (mask & 16) != 0 ? null : message;
        this.generation = generation;
        this.map = mapKind;
        this.pose = poseValue;
        this.timestamp = timestampMs;
        this.message = messageText;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SceneResult)) {
            return false;
        }
        SceneResult result = (SceneResult) other;
        if (generation != result.generation) {
            return false;
        }
        if (!Intrinsics.areEqual(map, result.map)) {
            return false;
        }
        // pose compares by reference through Intrinsics.areEqual, though hashCode hashes its
        // contents.
        if (!Intrinsics.areEqual(pose, result.pose)) {
            return false;
        }
        if (timestamp != result.timestamp) {
            return false;
        }
        return Intrinsics.areEqual(message, result.message);
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(generation) * 31;
        result = (result + (map == null ? 0 : map.hashCode())) * 31;
        result = (result + (pose == null ? 0 : Arrays.hashCode(pose))) * 31;
        result = (result + Long.hashCode(timestamp)) * 31;
        return result + (message != null ? message.hashCode() : 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Result(generation=");
        builder.append(generation);
        builder.append(", map=");
        builder.append(map);
        builder.append(", pose=");
        builder.append(Arrays.toString(pose)).append(", time=");
        return builder.append(timestamp).append(", message=").append(message).append(')').toString();
    }
}
