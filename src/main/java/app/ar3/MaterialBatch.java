package app.ar3;

import java.util.List;

/**
 * Draw calls that share one material. Batches are drawn in key order, so draws with the same
 * texture and colour state follow each other.
 */
public final class MaterialBatch {
    public final long key;
    public final List<BatchMesh> draws;

    public MaterialBatch(long key, List<BatchMesh> draws) {
        this.key = key;
        this.draws = draws;
    }
}
