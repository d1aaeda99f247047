/*
 * Holds a fixed list of demo model entries, each with a title, a subtitle, a thumbnail drawable
 * and an asset path, plus a helper that converts dp to pixels.
 */
package app.ar3;

import android.app.Activity;

import com.example.bim_inspector.R;

import java.util.List;

import kotlin.collections.ArraysKt;

public abstract class DemoCatalog {
    /**
     * Filled once in the static initializer. The first entry has a null path; the other four point
     * to .glb assets under demo/.
     */
    public static final List demos;

    static {
        demos = ArraysKt.asList(new ModelEntry[]{new ModelEntry("Тестовый куб", "Бетон и арматура · знакомство с AR", R.drawable.demo_cube_thumb, null), new ModelEntry("Вентиляция и кабельные лотки", "Воздуховоды, кабели и трубы · 8 м", R.drawable.demo_mep_thumb, "demo/mep-gallery.glb"), new ModelEntry("Канализация на два этажа", "Стояк и сантехника · высота 7 м", R.drawable.demo_drainage_thumb, "demo/drainage-two-floors.glb"), new ModelEntry("Двухэтажный каркас", "Фундаменты, перекрытия и лестница", R.drawable.demo_frame_thumb, "demo/concrete-frame.glb"), new ModelEntry("Одноэтажный дом с интерьером", "Газобетон · около 100 м² · мебель и техника", R.drawable.demo_house_thumb, "demo/residential-house.glb")});
    }

    /**
     * Multiplies dp by the display density and truncates toward zero. For example, density 2.75
     * and dp 10 give 27.5, which is returned as 27.
     */
    public static final int dpToPx(Activity activity, int dp) {
        return (int) (activity.getResources().getDisplayMetrics().density * dp);
    }
}
