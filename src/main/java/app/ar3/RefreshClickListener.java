package app.ar3;

import android.view.View;

public final class RefreshClickListener implements View.OnClickListener {
    public final d6.l_2 callback;
    public final int axisIndex;
    public final e6.s_2 axisLabel;
    public final e6.s_2 refresh;

    public RefreshClickListener(d6.l_2 function1, int i, e6.s_2 axisLabel, e6.s_2 refresh) {
        this.callback = function1;
        this.axisIndex = i;
        this.axisLabel = axisLabel;
        this.refresh = refresh;
    }

    @Override
    public final void onClick(View view) {
        Integer valueOf = Integer.valueOf(this.axisIndex);
        this.callback.j(valueOf);
        this.axisLabel.c = "Ручной выбор осей исходного файла";
        Object refreshAction = this.refresh.c;
        if (refreshAction != null) {
            ((d6.a_2) refreshAction).b();
            return;
        }
        e6.j.h("refresh");
    }
}
