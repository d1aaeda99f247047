/*
 * Click handler that leaves fullscreen on its FullscreenPreview owner when kind is 0 and enters
 * fullscreen for any other kind.
 */
package app.ar3;

import android.view.View;

public final class ButtonClickListener2 implements View.OnClickListener {
    public final int kind;
    public final FullscreenPreview owner;

    public ButtonClickListener2(FullscreenPreview owner, int i) {
        this.kind = i;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.owner.exitFullscreen();
                return;
            // Any nonzero kind lands here, not only 1.
            default:
                this.owner.enterFullscreen();
                return;
        }
    }
}
