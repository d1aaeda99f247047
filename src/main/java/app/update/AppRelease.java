/*
 * Immutable description of one available release, as produced by
 * ReleaseUtils.parseReleaseManifest, with value equality over all seven fields.
 */
package app.update;

import java.util.List;

public final class AppRelease {
    /**
     * Declared as Object although the constructor takes a List. equals and hashCode call it
     * directly, so it must not be null; the parser supplies an empty list when the manifest has
     * none.
     */
    public final Object changes;
    public final long versionCode;
    public final String versionName;
    public final int minSdk;
    public final String apkUrl;
    /**
     * Hex digest; the parser stores it lowercased, so two manifests that differ only in digest
     * case compare equal.
     */
    public final String sha256;
    public final long sizeBytes;

    public AppRelease(long versionCode, String versionName, int minSdk, String apkUrl, String sha256, long sizeBytes, List changes) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.minSdk = minSdk;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
        this.sizeBytes = sizeBytes;
        this.changes = changes;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AppRelease)) {
            return false;
        }
        AppRelease appRelease = (AppRelease) other;
        return versionCode == appRelease.versionCode && versionName.equals(appRelease.versionName) && minSdk == appRelease.minSdk && apkUrl.equals(appRelease.apkUrl) && sha256.equals(appRelease.sha256) && sizeBytes == appRelease.sizeBytes && changes.equals(appRelease.changes);
    }

    @Override
    public final int hashCode() {
        // Gives the same value as the usual running h*31 + field form, with changes as the last
        // term. It uses exactly the fields equals compares, so equal releases hash equal.
        return changes.hashCode() + (((((Long.hashCode(versionCode) * 31 + versionName.hashCode()) * 31 + Integer.hashCode(minSdk)) * 31 + apkUrl.hashCode()) * 31 + sha256.hashCode()) * 31 + Long.hashCode(sizeBytes)) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder out = new StringBuilder("AppRelease(versionCode=");
        out.append(versionCode);
        out.append(", versionName=");
        out.append(versionName);
        out.append(", minSdk=");
        out.append(minSdk);
        out.append(", apkUrl=");
        out.append(apkUrl);
        out.append(", sha256=");
        out.append(sha256);
        out.append(", sizeBytes=");
        out.append(sizeBytes);
        out.append(", changes=");
        out.append(changes);
        out.append(')');
        return out.toString();
    }

}
