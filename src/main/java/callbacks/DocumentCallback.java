package callbacks;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import app.ifc.ConversionController;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Result of the "save GLB as" document picker (CreateDocument, model/gltf-binary): copies the
 * converted file held in {@link ConversionController#pendingFile} to the chosen document.
 */
public final class DocumentCallback implements ActivityResultCallback<Uri> {

    private final ConversionController controller;

    public DocumentCallback(ConversionController controller) {
        this.controller = controller;
    }

    @Override
    public void onActivityResult(Uri uri) {
        // A null Uri means the picker was closed without choosing a place.
        File file = controller.pendingFile;
        if (uri == null || file == null) return;
        Activity activity = controller.activity;
        // The GLB may be hundreds of megabytes, so it is copied off the main thread.
        new Thread(() -> {
            String error = null;
            try (InputStream input = new FileInputStream(file);
                 OutputStream output = activity.getContentResolver().openOutputStream(uri, "wt")) {
                if (output == null) throw new java.io.IOException("Не удалось открыть выбранный файл");
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
            } catch (Exception e) {
                error = e.getMessage() != null ? e.getMessage() : "Не удалось сохранить GLB";
            }
            String message = error;
            activity.runOnUiThread(() -> {
                if (message == null) {
                    Toast.makeText(activity, "GLB сохранён", Toast.LENGTH_SHORT).show();
                } else {
                    controller.showError("Не удалось сохранить GLB: " + message);
                }
            });
        }, "GlbSave").start();
    }
}
