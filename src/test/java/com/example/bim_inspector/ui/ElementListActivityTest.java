package com.example.bim_inspector.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.viewer.GlbModelLoader;

import com.example.bim_inspector.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J98: the element list, started by an intent whose model_json is a real model as the app stores it (BIModel.toJson). */
@RunWith(RobolectricTestRunner.class)
public class ElementListActivityTest {

    /** The JSON the app keeps for an opened model (current_model.bim): here a bundled demo GLB as the app loads it. */
    private static String realModelJson(String asset) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "model.glb");
        try (InputStream in = context.getAssets().open(asset)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return new GlbModelLoader(context).loadGlbFile(file).toSceneModel().toJson().toString();
    }

    private static ElementListActivity start(String modelJson) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ElementListActivity.class);
        if (modelJson != null) {
            intent.putExtra("model_json", modelJson);
        }
        // The manifest declares the screen, so the intent resolves as it would for the system.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        ElementListActivity activity = Robolectric.buildActivity(ElementListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void j98_listShowsOneRowPerElementAndItsDetails() throws Exception {
        ElementListActivity activity = start(realModelJson("demo/mep-gallery.glb"));

        assertEquals("bim-inspector demo", ((TextView) activity.findViewById(R.id.tvProjectName)).getText().toString());
        assertEquals("Элементов: 5", ((TextView) activity.findViewById(R.id.tvElementCount)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(5, list.getChildCount());
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Воздуховод вытяжной", ((TextView) second.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Тип: IfcDuctSegment", ((TextView) second.findViewById(R.id.tv_type)).getText().toString());
        assertEquals("IFCDUCTSEGMENT", ((TextView) second.findViewById(R.id.tv_system)).getText().toString());

        Dialog details = DialogTexts.clickForDialog(second);
        String text = DialogTexts.of(details);
        assertTrue(text, text.contains("Воздуховод вытяжной") && text.contains("Система: IfcDuctSegment"));
    }

    @Test
    public void missingOrMalformedModelClosesTheScreen() {
        assertTrue(start(null).isFinishing());
        assertTrue(start("{not json").isFinishing());
    }
}
