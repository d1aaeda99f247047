package app.sorting;

import java.util.Comparator;

import scene.SceneSection;

/** Saved scene versions, newest save first; equal times are ordered by version id. */
public final class SavedSceneComparator implements Comparator<SceneSection> {
    public final int kind;

    public SavedSceneComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(SceneSection a, SceneSection b) {
        int byTime = Long.compare(b.map.savedAt, a.map.savedAt);
        return byTime != 0 ? byTime : a.referenceId.compareTo(b.referenceId);
    }
}
