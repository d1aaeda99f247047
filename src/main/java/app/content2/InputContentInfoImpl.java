/*
 * Adapts a platform InputContentInfo to the InputContentInfoSource interface, passing every
 * accessor and the permission request through to the held object.
 */
package app.content2;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public final class InputContentInfoImpl implements InputContentInfoSource {
    public final InputContentInfo info;

    /**
     * Throws ClassCastException unless obj is an InputContentInfo.
     */
    public InputContentInfoImpl(Object obj) { info = (InputContentInfo) obj; }

    @Override public final ClipDescription getDescription() { return info.getDescription(); }
    @Override public final Object getInfo() { return info; }
    @Override public final Uri getContentUri() { return info.getContentUri(); }
    @Override public final void requestPermission() { info.requestPermission(); }
    @Override public final Uri getLinkUri() { return info.getLinkUri(); }

    /**
     * Builds a new platform object from a content URI, its MIME description and an optional link
     * URI.
     */
    public InputContentInfoImpl(Uri contentUri, ClipDescription description, Uri linkUri) {
        info = new InputContentInfo(contentUri, description, linkUri);
    }

}
