package com.example.bim_inspector.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.viewer.BIModel;
import app.viewer.SceneElement;

import com.example.bim_inspector.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J98: the element list, started by an intent whose model_json is a model written by BIModel.toJson. */
@RunWith(RobolectricTestRunner.class)
public class ElementListActivityTest {

    private static SceneElement element(String id, String name, String type, String system) {
        return new SceneElement(id, "", type, name, "", new float[]{1f, 2f, 3f}, new float[]{0f, 0f, 0f, 1f},
                new float[]{0.5f, 0.5f, 4f}, "#FF0000", system, 1f, new LinkedHashMap<>());
    }

    private static ElementListActivity start(String modelJson) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ElementListActivity.class);
        if (modelJson != null) {
            intent.putExtra("model_json", modelJson);
        }
        ElementListActivity activity = Robolectric.buildActivity(ElementListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void j98_listShowsOneRowPerElementAndItsDetails() throws Exception {
        ArrayList<SceneElement> elements = new ArrayList<>();
        elements.add(element("1", "Колонна К1", "IfcColumn", "structure"));
        elements.add(element("2", "Труба Т1", "IfcPipeSegment", "piping"));
        elements.add(element("3", "Воздуховод В1", "IfcDuctSegment", "ventilation"));
        ElementListActivity activity = start(new BIModel("1.0", "Корпус 1", "", elements).toJson().toString());

        assertEquals("Корпус 1", ((TextView) activity.findViewById(R.id.tvProjectName)).getText().toString());
        assertEquals("Элементов: 3", ((TextView) activity.findViewById(R.id.tvElementCount)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(3, list.getChildCount());
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Труба Т1", ((TextView) second.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Тип: IfcPipeSegment", ((TextView) second.findViewById(R.id.tv_type)).getText().toString());
        assertEquals("PIPING", ((TextView) second.findViewById(R.id.tv_system)).getText().toString());

        Dialog details = DialogTexts.clickForDialog(second);
        String text = DialogTexts.of(details);
        assertTrue(text, text.contains("Труба Т1") && text.contains("Система: piping") && text.contains("Размер: (0.5, 0.5, 4.0)"));
    }

    @Test
    public void missingOrMalformedModelClosesTheScreen() {
        assertTrue(start(null).isFinishing());
        assertTrue(start("{not json").isFinishing());
    }
}
