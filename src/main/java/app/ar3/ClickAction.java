package app.ar3;

import android.view.View;

public final class ClickAction implements View.OnClickListener {

    public final int setter;

    public final d6.a_2 action;

    public ClickAction(int setter, d6.a_2 action) {
        this.setter = setter;
        this.action = action;
    }

    @Override
    public void onClick(View it) {
        // Every setter value, including those outside 0..5, ends in the same action.b() call.
        switch (setter) {
            case 0 -> {
                action.b();
            }
            case 1 -> action.b();
            case 2 -> action.b();
            case 3 -> action.b();
            case 4 -> action.b();
            case 5 -> action.b();
            default -> action.b();
        }
    }
}
