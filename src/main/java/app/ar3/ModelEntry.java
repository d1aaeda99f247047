/*
 * A value type whose equality and hash combine all four fields, so entries with equal strings and
 * the same thumbnail id are interchangeable as keys.
 */
package app.ar3;

import java.util.Objects;

/**
 * Запись модели: название, деталь, миниатюра и имя asset-файла (может быть null).
 */
public final class ModelEntry {
        public final String title;
        public final String detail;
        public final int thumbnail;
        public final String asset;

        public ModelEntry(String title, String detail, int thumbnail, String asset) {
            this.title = title;
            this.detail = detail;
            this.thumbnail = thumbnail;
            this.asset = asset;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ModelEntry)) return false;
            ModelEntry other = (ModelEntry) o;
            // title and detail must be non-null, since equals is called on them directly; only
            // asset is compared null-safely.
            return title.equals(other.title)
                && detail.equals(other.detail)
                && thumbnail == other.thumbnail
                && Objects.equals(asset, other.asset);
        }

        @Override
        public int hashCode() {
            // The hash follows the same null rules as equals, with a null asset contributing 0.
            int result = title.hashCode();
            result = 31 * result + detail.hashCode();
            result = 31 * result + thumbnail;
            result = 31 * result + (asset != null ? asset.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Model(title=" + title + ", detail=" + detail
                + ", thumbnail=" + thumbnail + ", asset=" + asset + ")";
        }
    }
