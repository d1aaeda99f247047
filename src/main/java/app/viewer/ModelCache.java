/*
 * Keeps a most-recent-first list of up to 20 opened GLB models, each stored in recent_models under
 * the SHA-256 of its content, with the list kept as JSON in SharedPreferences. addModel hashes and
 * copies a file in, skipping content identical to a bundled demo asset. It also evicts overflow
 * entries together with their images, layer prefs and scene files. removeModel and
 * removeDemoModels take entries out, and saveEntries also deletes cached scene files whose hash is
 * no longer listed. readEntries returns only entries whose model file still exists.
 */
package app.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ar3.ModelLayerPrefs;
import scene.SceneFileCache;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.collections.ArraysKt;
import kotlin.io.FilesKt;

/** Кэш недавно открытых моделей. */
public final class ModelCache {
    /**
     * Being static, it guards every ModelCache instance and the demo-hash cache. Intrinsic locks
     * are reentrant, so addModel and removeDemoModels can call listDemoHashes and removeModel
     * while holding it.
     */
    public static final Object lock = new Object();
    /**
     * Filled once per process by listDemoHashes and never cleared.
     */
    public static Set<String> demoHashes = null;
    public final File modelDir;
    public final Context context;
    public final SharedPreferences prefs;

    public ModelCache(@NonNull Context context) {
        this.context = context;
        // Model files and their images live here; the prefs file of the same name holds the entry
        // list.
        this.modelDir = new File(context.getFilesDir(), "recent_models");
        this.prefs = context.getSharedPreferences("recent_models", Context.MODE_PRIVATE);
    }

    public final @NonNull Set<String> listDemoHashes()
            throws IOException, NoSuchAlgorithmException {
        // Under the lock, the asset scan and hashing run at most once and later calls return the
        // cached set. If hashing throws, demoHashes stays null and the next call retries.
        synchronized (lock) {
            var hashes = demoHashes;
            if (hashes == null) {
                var files = new ArrayList<String>();
                var demoFiles = context.getAssets().list("demo");
                if (demoFiles == null)
                    demoFiles = new String[0];
                // The suffix match is case-sensitive, so a name ending in ".GLB" is not hashed.
                for (String file : demoFiles)
                    if (StringsKt.endsWith(file, ".glb", false))
                        files.add(file);
                var hashList = new ArrayList<String>(CollectionsKt.collectionSizeOrDefault(files, 10));
                for (String file : files) {
                    var digest = MessageDigest.getInstance("SHA-256");
                    var stream = context.getAssets().open("demo/" + file);
                    // The stream is wrapped only when the asset stream is not already buffered,
                    // and try-with-resources closes it after reading.
                    try (var input = stream instanceof BufferedInputStream
                            ? (BufferedInputStream) stream
                            : new BufferedInputStream(stream, 8192)) {
                        var buffer = new byte[65536];
                        var read = 0;
                        // Loops until read returns -1, feeding every byte to the digest in 64 KiB
                        // chunks.
                        while ((read = input.read(buffer)) >= 0)
                            digest.update(buffer, 0, read);
                    }
                    var bytes = digest.digest();
                    // The digest bytes are joined with no separator after each is mapped through
                    // MappingFunction. These strings are what addModel and removeDemoModels
                    // compare against entry hashes.
                    hashList.add(ArraysKt.joinToString(bytes, "", "", "", -1, "...", new MappingFunction(3)));
                }
                // Demo files with identical content collapse to one hash.
                hashes = CollectionsKt.toSet(hashList);
                demoHashes = hashes;
            }
            return hashes;
        }
    }

    /** Запись для текущей модели, если она не демо и есть в списке. */
    public final ModelEntry findCurrentModelEntry() {
        try {
            var currentFile = new File(this.context.getFilesDir(), "bim_models/current_model.glb");
            // Returns null when the file is absent or app_prefs flags the current model as a demo.
            if (currentFile.isFile() && !this.context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                    .getBoolean("is_demo_model", false)) {
                var digest = MessageDigest.getInstance("SHA-256");
                try (var input = new BufferedInputStream(new FileInputStream(currentFile), 8192)) {
                    var buffer = new byte[65536];
                    var read = 0;
                    while ((read = input.read(buffer)) >= 0)
                        digest.update(buffer, 0, read);
                }
                var hashBytes = digest.digest();
                // Matching goes through readEntries, so an entry whose stored copy is gone is not
                // found even when its hash equals.
                var hash = ArraysKt.joinToString(hashBytes, "", "", "", -1, "...", new MappingFunction(2));
                for (ModelEntry item : readEntries()) {
                    if (Intrinsics.areEqual(item.hash, hash))
                        return item;
                }
                return null;
            }
            return null;
        } catch (Throwable t) {
            // Checked exceptions from hashing escape unchanged without a throws clause.
            throw rethrow(t);
        }
    }

    public final @NonNull List<ModelEntry> readEntries() {
        List<ModelEntry> entries;
        try {
            // A missing key parses as an empty array.
            var jsonArray = new JSONArray(this.prefs.getString("entries", "[]"));
            var length = jsonArray.length();
            entries = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                var obj = jsonArray.getJSONObject(i);
                var hash = obj.getString("hash");
                // Entries whose hash is not exactly 64 lowercase hex characters are dropped, so
                // entryFile cannot throw for the entries kept.
                if (!Pattern.compile("[a-f0-9]{64}").matcher(hash).matches())
                    continue;
                var name = obj.getString("name");
                // optLong yields 0 when bytes or used is absent; the axes default to up 2 and
                // forward 3.
                var bytes = obj.optLong("bytes");
                var used = obj.optLong("used");
                var up = obj.optInt("axes_up", 2);
                var forward = obj.optInt("axes_forward", 3);
                ModelAxes axes;
                try {
                    axes = new ModelAxes(up, forward);
                } catch (Throwable e) {
                    axes = new ModelAxes();
                }
                entries.add(new ModelEntry(hash, name, bytes, used, axes));
            }
            var result = new ArrayList<ModelEntry>();
            for (ModelEntry element : entries) {
                // Only entries whose model file exists are returned. Stale entries vanish from the
                // result but stay in prefs until the next save.
                if (entryFile(element).isFile())
                    result.add(element);
            }
            entries = result;
        } catch (Exception e) {
            // Повреждённый список даёт пустой результат.
            entries = CollectionsKt.emptyList();
        }
        return entries;
    }

    public final @NonNull File entryFile(@NonNull ModelEntry entry) {
        var hash = entry.hash;
        // Restricting the name to 64 lowercase hex characters keeps the path a plain hash.glb
        // directly under modelDir.
        if (!Pattern.compile("[a-f0-9]{64}").matcher(hash).matches())
            throw new IllegalArgumentException("Failed requirement.");
        return new File(this.modelDir, hash + ".glb");
    }

    /** Удаляет current_model.raw и увеличивает axes_revision. */
    public final void invalidateCurrentModel() {
        var currentRaw = new File(this.context.getFilesDir(), "bim_models/current_model.raw");
        // A missing file is accepted, but a failed delete throws before the revision changes.
        if (currentRaw.exists() && !currentRaw.delete()) {
            throw new IllegalStateException("Не удалось обновить данные модели. Повторите попытку.");
        }
        // commit writes synchronously and reports failure. A missing counter counts from 0, so the
        // first call stores 1.
        if (!this.prefs.edit().putLong("axes_revision",
                this.prefs.getLong("axes_revision", 0L) + 1L).commit()) {
            throw new IllegalStateException("Check failed.");
        }
    }

    public final void addModel(@NonNull File originalModelFile, @NonNull String sourceName)
            throws IOException, NoSuchAlgorithmException {
        synchronized (lock) {
            var digest = MessageDigest.getInstance("SHA-256");
            try (var input = new BufferedInputStream(new FileInputStream(originalModelFile), 8192)) {
                var buffer = new byte[65536];
                var read = 0;
                while ((read = input.read(buffer)) >= 0)
                    digest.update(buffer, 0, read);
            }
            var hashBytes = digest.digest();
            var hash = ArraysKt.joinToString(hashBytes, "", "", "", -1, "...", new MappingFunction(4));
            // Content identical to a bundled demo asset is not recorded at all.
            if (listDemoHashes().contains(hash))
                return;
            this.modelDir.mkdirs();
            var existingEntries = readEntries();
            // The name is cut to 180 characters, and bytes and used are refreshed. Axes carry over
            // from an existing entry with the same hash, so re-adding a model keeps its axis
            // setting.
            var entry = new ModelEntry(hash, StringsKt.take(sourceName, 180),
                    originalModelFile.length(), System.currentTimeMillis(),
                    existingEntries.stream()
                            .filter(item -> Intrinsics.areEqual(item.hash, hash))
                            .findFirst()
                            .map(item -> item.axes).orElse(new ModelAxes()));
            var existingFile = entryFile(entry);
            // Content that is already stored is not copied again.
            if (!existingFile.isFile()) {
                var staging = new File(this.modelDir, hash + ".part");
                try {
                    // Copying to a .part file and then renaming keeps a partially written hash.glb
                    // out of modelDir. The finally block deletes the staging file, which no longer
                    // exists after a successful rename.
                    FilesKt.copyTo(originalModelFile, staging, false, 8192);
                    if (!staging.renameTo(existingFile)) {
                        throw new IllegalStateException("Check failed.");
                    }
                } finally {
                    staging.delete();
                }
            }
            var remainingEntries = new ArrayList<ModelEntry>();
            for (ModelEntry item : existingEntries) {
                if (!Intrinsics.areEqual(item.hash, hash))
                    remainingEntries.add(item);
            }
            // The new entry goes first, followed by the others in their prior order, and the list
            // is cut to 20.
            saveEntries(CollectionsKt.take(CollectionsKt.plus(CollectionsKt.listOf(entry), remainingEntries), 20));
            // Записи, не вошедшие в первые 20, удаляются вместе с файлами.
            var evicted = new ArrayList<ModelEntry>();
            // The new entry takes slot 0, so remaining entries from index 19 on drop out. With 25
            // remaining, indices 19 to 24, six entries, are evicted.
            for (int i = 19; i < remainingEntries.size(); i++)
                evicted.add(remainingEntries.get(i));
            for (ModelEntry item : evicted) {
                entryFile(item).delete();
                deleteEntryFiles(item);
                // Clears the layer prefs stored under the evicted hash.
                new ModelLayerPrefs(this.context).clear(item.hash);
            }
        }
    }

    public final void removeModel(@NonNull ModelEntry entry) {
        synchronized (lock) {
            var storedFile = entryFile(entry);
            // The new list is built before deleting, so a failed delete throws without touching
            // prefs and the entry stays listed.
            var remaining = new ArrayList<ModelEntry>();
            for (ModelEntry item : readEntries()) {
                if (!Intrinsics.areEqual(item.hash, entry.hash))
                    remaining.add(item);
            }
            if (storedFile.exists() && !storedFile.delete()) {
                throw new IllegalStateException("Не удалось удалить сохранённую копию модели");
            }
            deleteEntryFiles(entry);
            // Only a non-default axis setting triggers invalidation, which deletes
            // current_model.raw and bumps axes_revision.
            if (!Intrinsics.areEqual(entry.axes, new ModelAxes())) invalidateCurrentModel();
            // Saving also prunes scene files for the removed hash.
            saveEntries(remaining);
            new ModelLayerPrefs(this.context).clear(entry.hash);
        }
    }

    /** Удаляет demo-модели и любые локальные копии с тем же cache-id. */
    public final void removeDemoModels() throws IOException, NoSuchAlgorithmException {
        synchronized (lock) {
            var demoHashSet = listDemoHashes();
            var demoEntries = new ArrayList<ModelEntry>();
            // Matches are collected first because removeModel rewrites the stored list on every
            // call.
            for (ModelEntry item : readEntries()) {
                if (demoHashSet.contains(item.hash))
                    demoEntries.add(item);
            }
            for (ModelEntry item : demoEntries) {
                removeModel(item);
            }
        }
    }

    public final void deleteEntryFiles(@NonNull ModelEntry entry) {
        // AtomicFile.delete also removes its companion backup files, unlike the plain delete used
        // for the jpg.
        new AtomicFile(fullImageFile(entry)).delete();
        new AtomicFile(new File(this.modelDir, entry.hash + ".png")).delete();
        new File(this.modelDir, entry.hash + ".jpg").delete();
    }

    public final void saveEntries(List<ModelEntry> entries) {
        try {
            var jsonArray = new JSONArray();
            for (ModelEntry entry : entries) {
                jsonArray.put(new JSONObject().put("hash", entry.hash).put("name", entry.name)
                        .put("bytes", entry.bytes).put("used", entry.used)
                        .put("axes_up", entry.axes.up)
                        .put("axes_forward", entry.axes.forward));
            }
            // Throwing here skips scene pruning, so scene files are deleted only after the list is
            // saved.
            if (!this.prefs.edit().putString("entries", jsonArray.toString()).commit()) {
                throw new IllegalStateException("Не удалось обновить список моделей");
            }

            // Удаляет файлы сцен, хеш которых больше не встречается в списке.
            var sceneCache = new SceneFileCache(new File(this.context.getFilesDir(), "local_ar_scenes"));
            // Set of hashes still listed; any scene file outside it is deleted below.
            var keep = new ArrayList<String>(CollectionsKt.collectionSizeOrDefault(entries, 10));
            for (ModelEntry entry : entries)
                keep.add(entry.hash);
            var activeHashes = CollectionsKt.toSet(keep);
            var cachedSceneFiles = sceneCache.directory.listFiles();
            if (cachedSceneFiles != null) {
                var list = new ArrayList<File>();
                for (File f : cachedSceneFiles) {
                    if (f.isFile()) {
                        var name = f.getName();
                        // Only regular files matching the scene file pattern are candidates; other
                        // files in the directory are left alone.
                        if (SceneFileCache.FILE_NAME_PATTERN.matches(name))
                            list.add(f);
                    }
                }
                for (File f : list) {
                    var name = f.getName();
                    // The hash is the part before the first underscore, or the whole name if there
                    // is none; "H_2" gives H.
                    var hash = StringsKt.substringBefore(name, '_', name);
                    if (!activeHashes.contains(hash))
                        f.delete();
                }
            }
        } catch (Throwable t) {
            // Checked JSON exceptions escape unchanged as the original throwable.
            throw rethrow(t);
        }
    }

    public final @NonNull File fullImageFile(@NonNull ModelEntry entry) {
        var hash = entry.hash;
        // Uses the same validation as entryFile; the full image is stored as hash.full.png.
        if (!Pattern.compile("[a-f0-9]{64}").matcher(hash).matches())
            throw new IllegalArgumentException("Failed requirement.");
        return new File(this.modelDir, hash + ".full.png");
    }

    /** Пробрасывает проверяемое исключение без объявления в throws. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to a type parameter is erased, so the original throwable is thrown unchanged.
        // The RuntimeException return type lets callers write throw rethrow(t) so the compiler
        // sees the branch end.
        throw (T) thrown;
    }
}
