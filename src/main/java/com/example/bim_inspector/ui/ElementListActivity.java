/*
 * Lists a model's elements. onCreate reads a JSON string from the "model_json" intent extra,
 * builds the model with AppUtils.modelFromJson, fills the project name and element count labels,
 * and then passes the element list to showElements. showElements creates a MarkerAdapter and
 * attaches it with a vertical linear layout manager. A missing extra, or any exception while
 * parsing or binding, closes the activity.
 */
package com.example.bim_inspector.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.bim_inspector.R;

import app.viewer.BIModel;

import app.support.AppUtils;

import app.ar3.MarkerAdapter;

import java.util.ArrayList;

public final class ElementListActivity extends AppCompatActivity {

    public RecyclerView recyclerView;
    public TextView tvProjectName, tvElementCount;
    public MarkerAdapter adapter;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_element_list);

        try {
            // Получаем данные из Intent
            String modelJson = getIntent().getStringExtra("model_json");
            // Without the extra there is nothing to show, so the activity closes before any view
            // is filled.
            if (modelJson == null) {
                finish();
                return;
            }

            // Парсим JSON
            org.json.JSONObject modelJSON = new org.json.JSONObject(modelJson);
            BIModel model = AppUtils.modelFromJson(modelJSON);

            // Получаем список элементов
            ArrayList elements = model.elements;

            // Инициализируем UI компоненты
            recyclerView = findViewById(R.id.recyclerView);
            tvProjectName = findViewById(R.id.tvProjectName);
            tvElementCount = findViewById(R.id.tvElementCount);

            // Устанавливаем данные
            tvProjectName.setText(model.project);
            // The count is the raw size of the element list, including any entries the adapter may
            // render differently.
            tvElementCount.setText("Элементов: " + elements.size());

            // Настраиваем RecyclerView
            showElements(elements);}
        catch (Exception e) { e.printStackTrace();
            // Any failure, such as malformed JSON or a missing view, is printed and the screen is
            // closed rather than left half-populated.
            finish(); }
    }

    public void showElements(ArrayList elements) {
        // Tapping a row shows the element details dialog.
        adapter = new app.ar3.MarkerAdapter(elements, new app.collect.LambdaDispatcher(2, this), (byte) 0);

        // The layout manager and adapter are set on each call, so calling showElements again
        // replaces the previous list.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }
}
