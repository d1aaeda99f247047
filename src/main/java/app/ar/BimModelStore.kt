/*
 * BimModelStore plays one of several unrelated roles picked by its constructor: `kind` records
 * which constructor ran, and `root` and `tag` hold that role's state. File-backed instances keep a
 * BIModel as JSON, a RawGlbModel by Java serialization, and saved scene versions named by a model
 * hash plus a 32-hex version id. Those versions are written through writeAtomically and read back
 * by listSavedModels. Other roles read and insert WorkDatabase preferences, grow an IntArray
 * index, store a parsed ConstraintSet, or expand a PreferenceGroup on click. A method works only
 * on an instance whose `root` and `tag` hold the types it casts them to.
 */
package app.ar

import android.content.Context
import android.content.res.XmlResourceParser
import android.database.Cursor
import android.os.Handler
import android.text.Editable
import android.text.Selection
import android.text.TextPaint
import android.util.Log
import android.util.SparseArray
import android.util.Xml
import android.view.KeyEvent
import androidx.constraintlayout.solver.PriorityGoalRow
import androidx.constraintlayout.solver.SolverVariable
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.graphics.PaintCompat
import androidx.fragment.app.FragmentManager
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceGroupAdapter
import androidx.room.RoomSQLiteQuery
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.PreferenceDao_Impl
import com.google.zxing.ResultPoint
import com.google.zxing.common.BitMatrix
import app.viewer.BIModel
import app.viewer.ValidityCheck
import app.scene.AppHelpers
import scene.LocalSceneMap
import scene.SavedSceneRoute
import scene.SceneRoutePlacement
import scene.SceneSection
import app.sorting.SavedSceneComparator
import app.support.AppUtils
import com.example.bim_inspector.RawGlbModel
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.regex.Pattern
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParserException

class BimModelStore : Preference.OnPreferenceClickListener {

    /**
     * Role code fixed by the constructor: 0 for the database, 3 for the fragment manager, 4 for
     * the preference group, 6 for context storage, 7 for a directory, 8 for the bit matrix and 9
     * for the goal row, or the value passed to the Int constructor.
     */
    @JvmField
    val kind: Int

    /**
     * Primary state for the role: a storage directory, the WorkDatabase, the IntArray index, a
     * listener list, a BitMatrix or a PreferenceGroup; it stays null for the Int and goal-row
     * constructors until set.
     */
    @JvmField
    var root: Any? = null

    /**
     * Secondary state for the role: a log tag, the DAO, the replace callback used by
     * writeAtomically, result points, the goal row, the fragment manager or the adapter;
     * clearIndex resets it to null.
     */
    @JvmField
    var tag: Any? = null

    companion object {
        @JvmStatic
        fun checkModelKeys(modelKey: String, signatureKey: String): String {
            // The model key must be 64 lowercase hex characters followed by two groups, each an
            // underscore, an optional minus and 1, 2 or 3, for example 64 hex digits then "_-1_2".
            // A mismatch in either key throws IllegalArgumentException, so a returned name holds
            // no path separator.
            require(modelKey.matches(Regex("[a-f0-9]{64}_-?[123]_-?[123]")))
            require(signatureKey.matches(Regex("[a-f0-9]{32}")))
            // The joined "<hash>.<version>" is the base name of the .pose, .N.scene and .saved
            // files for one version.
            return "$modelKey.$signatureKey"
        }

        /**
         * A saved version is matched with no offset from its map: the model placement is already
         * folded into the map by SupportUtils.applySnapshot.
         */
        @JvmStatic
        fun identityMatrix(): FloatArray =
            floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)

        /**
         * Overwrites current_model.bim in the store's directory with the model's JSON. Failures
         * are logged under store.tag and not thrown, so the store must come from the Context
         * constructor, where root is a File and tag a String.
         */
        @JvmStatic
        fun saveCurrentModel(store: BimModelStore, model: BIModel) {
            try {
                val file = File(store.root as File, "current_model.bim")
                file.writeText(model.toJson().toString())
                model.elements.size
            } catch (e: Exception) {
                Log.e(store.tag as String, "Error saving current model", e)
            }
        }

        /**
         * Returns null when current_model.bim is absent, and also when reading or parsing it
         * throws, after logging the error.
         */
        @JvmStatic
        fun loadCurrentModel(store: BimModelStore): BIModel? {
            return try {
                val file = File(store.root as File, "current_model.bim")
                if (file.exists()) {
                    val json = JSONObject(file.readText())
                    AppUtils.modelFromJson(json)
                } else {
                    null
                }
            } catch (e: Exception) {
                Log.e(store.tag as String, "Error loading current model", e)
                null
            }
        }
    }

    /**
     * Leaves root and tag null; ensureCapacity allocates the index array on its first call.
     */
    constructor(kind: Int) {
        this.kind = kind
    }

    /**
     * Models live under filesDir/bim_models, and the directory is created here when it is missing.
     */
    constructor(context: Context) {
        this.kind = 6
        val file = File(context.filesDir, "bim_models")
        this.root = file
        this.tag = "BIMStorage"
        if (!file.exists()) {
            file.mkdirs()
            file.absolutePath
        }
    }

    /**
     * The DAO is built over the same database that getLongValue and insertInTransaction use.
     */
    constructor(workDatabase: WorkDatabase) {
        this.kind = 0
        this.root = workDatabase
        this.tag = PreferenceDao_Impl(workDatabase)
    }

    constructor(reader: BitMatrix, items: Array<ResultPoint>) {
        this.kind = 8
        this.root = reader
        this.tag = items
    }

    /**
     * The AppHelpers instance is what writeAtomically invokes as its (part file, target) callback.
     */
    constructor(directory: File) {
        this.kind = 7
        val replacer = AppHelpers(0)
        this.root = directory
        this.tag = replacer
    }

    constructor(row: PriorityGoalRow) {
        this.kind = 9
        this.tag = row
    }

    /**
     * The listener list starts empty and is a copy-on-write list, so it can be iterated while it
     * changes.
     */
    constructor(manager: FragmentManager) {
        this.kind = 3
        this.root = CopyOnWriteArrayList<Any>()
        this.tag = manager
    }

    /**
     * The adapter and group are the ones onPreferenceClick casts tag and root back to.
     */
    constructor(adapter: PreferenceGroupAdapter, group: PreferenceGroup) {
        this.kind = 4
        this.tag = adapter
        this.root = group
    }

    /**
     * The initial expanded children count is set to Int.MAX_VALUE before the adapter's sync is
     * queued.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        (root as PreferenceGroup).setInitialExpandedChildrenCount(Int.MAX_VALUE)

        val listener = tag as PreferenceGroupAdapter
        // The adapter removes its pending sync before posting it again, which keeps at most one
        // pending copy.
        listener.onPreferenceHierarchyChange(preference)
        // Returning true reports the click as handled.
        return true
    }

    /**
     * Builds a list in three parts: up to 128 sorted saved versions, then the sections of the
     * version named by "<hash>.current", or, when that yields nothing, the single legacy
     * "<hash>.scene". Every entry is then renumbered by its position.
     */
    fun listSavedModels(hash: String): ArrayList<SceneSection> {
        // Rejects a badly shaped hash with IllegalArgumentException before any file is touched.
        checkModelKeys(hash, "0".repeat(32))
        val listEntity: File = root as File
        // listFiles returns null when the directory cannot be read, which is treated as no files.
        val files = listEntity.listFiles() ?: arrayOf<File>()

        val savedFiles = ArrayList<File>()
        for (file in files) {
            if (file.isFile) {
                val fileName = file.name
                // Pattern.quote keeps the hash literal; only names shaped "<hash>.<32 hex>.saved"
                // are kept.
                if (Regex(Pattern.quote(hash) + "\\.[a-f0-9]{32}\\.saved").matches(fileName)) {
                    savedFiles.add(file)
                }
            }
        }

        val savedSections = ArrayList<SceneSection>()
        for (versionEntry in savedFiles) {
            val section: SceneSection? = try {
                val version = versionEntry.name.removePrefix("$hash.").removeSuffix(".saved")
                // The marker must be exactly 32 bytes and hold its own version id. saveScene
                // writes the marker last, so a version whose files were never finished is skipped
                // here.
                if (versionEntry.length() == 32L && versionEntry.readText(Charsets.UTF_8) == version) {
                    val storedModel = checkModelKeys(hash, version)
                    val poseFile = File(listEntity, "$storedModel.pose")
                    val firstSceneFile = File(listEntity, "$storedModel.0.scene")
                    // A pose over 100000 bytes or a first scene over 200000 bytes fails this
                    // require, and the entry is dropped.
                    require(!(poseFile.length() > 100000L || firstSceneFile.length() > 200000L))
                    val route = AppUtils.decodePose(poseFile.readBytes())
                    val scene = SupportUtils.readSceneMap(firstSceneFile.readBytes())
                    require(scene.isUsable())
                    SceneSection(0, SupportUtils.applySnapshot(scene, route), identityMatrix(), version)
                } else {
                    null
                }
            } catch (e: Exception) {
                // Any failure drops only this version; the other versions are still listed.
                null
            }
            if (section != null) {
                savedSections.add(section)
            }
        }
        // Sorted by SavedSceneComparator(8) and then cut to the first 128.
        val versionEntries = savedSections.sortedWith(SavedSceneComparator(8)).take(128)

        // Null when the .current file is missing or not 32 bytes, when its id or pose is invalid,
        // or when none of the 128 probed scene files is present, small enough and usable. A
        // missing or bad scene index is skipped, not fatal.
        val currentRoute: SavedSceneRoute? = try {
            checkModelKeys(hash, "0".repeat(32))
            val currentFile = File(listEntity, "$hash.current")
            if (currentFile.isFile && currentFile.length() == 32L) {
                val version = currentFile.readText(Charsets.UTF_8)
                val savedModel = checkModelKeys(hash, version)
                val poseFile = File(listEntity, "$savedModel.pose")
                require(poseFile.length() <= 100000L)
                val route = AppUtils.decodePose(poseFile.readBytes())
                val sections = ArrayList<SceneSection>()
                for (index in 0 until 128) {
                    val file = File(listEntity, "$savedModel.$index.scene")
                    val section: SceneSection? = if (file.isFile) {
                        try {
                            require(file.length() <= 200000L)
                            val scene = SupportUtils.readSceneMap(file.readBytes()).takeIf { it.isUsable() }
                            if (scene != null) SceneSection(index, scene, 0) else null
                        } catch (e: Exception) {
                            null
                        }
                    } else {
                        null
                    }
                    if (section != null) {
                        sections.add(section)
                    }
                }
                if (sections.isNotEmpty()) SavedSceneRoute(version, sections, route) else null
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }

        // Each current section is rebuilt twice with SceneSection.copy: first with its map passed
        // through SupportUtils.applySnapshot with the route placement, then with the route's
        // sceneId.
        val currentSections: List<SceneSection>? = currentRoute?.let { current ->
            current.sections.filterIsInstance<SceneSection>()
                .map { SceneSection.copy(it, 0, SupportUtils.applySnapshot(it.map, current.placement), null, null, 13) }
                .map { SceneSection.copy(it, 0, null, null, current.sceneId, 7) }
        }
        var legacySections: List<SceneSection> = emptyList()
        // Empty when there is no current route, which lets the legacy single-scene file be tried
        // below.
        val activeSections = currentSections ?: legacySections
        // Older models keep a single scene file without a saved id
        if (activeSections.isEmpty()) {
            try {
                val file = File(listEntity, "$hash.scene")
                // The legacy file has the same 200000-byte cap; an unusable map or any exception
                // leaves legacySections empty.
                if (file.isFile && file.length() <= 200000L) {
                    val scene = SupportUtils.readSceneMap(file.readBytes()).takeIf { it.isUsable() }
                    val single = if (scene != null) listOf(SceneSection(0, scene, 0)) else null
                    if (single != null) {
                        legacySections = single
                    }
                }
            } catch (e: Exception) {
            }
        }

        // At most one of activeSections and legacySections is non-empty; for example 3 saved
        // versions and 2 current sections give 5 entries.
        val combined = versionEntries + activeSections + legacySections
        // Indices are rewritten to match list positions, so the 5-entry example gets indices 0 to
        // 4.
        return combined.mapIndexedTo(ArrayList<SceneSection>(combined.size)) { index, section ->
            SceneSection.copy(section, index, null, null, null, 14)
        }
    }

    /**
     * Only the first "id" attribute is used, and the method returns after storing one set; a tag
     * with no id attribute stores nothing.
     */
    fun parseConstraintSet(context: Context, parser: XmlResourceParser) {
        val constraintSet = ConstraintSet()
        val attributeCount = parser.attributeCount
        for (index in 0 until attributeCount) {
            val attributeName = parser.getAttributeName(index)
            val attributeValue = parser.getAttributeValue(index)
            if (attributeName != null && attributeValue != null && "id" == attributeName) {
                // A value with a slash is looked up as a resource name. getIdentifier returns 0
                // when the name is not found, and that 0 is kept as the key.
                var identifier = if (attributeValue.contains("/")) {
                    val name = attributeValue.substring(attributeValue.indexOf('/') + 1)
                    context.resources.getIdentifier(name, "id", context.packageName)
                } else {
                    -1
                }
                // With no slash, the text after the first character is parsed as an integer, for
                // example "x42" gives 42. A non-numeric rest throws NumberFormatException, and a
                // one-character value logs an error and keeps -1.
                if (identifier == -1) {
                    if (attributeValue.length > 1) {
                        identifier = Integer.parseInt(attributeValue.substring(1))
                    } else {
                        Log.e("ConstraintLayoutStates", "error in parsing id")
                    }
                }
                // ConstraintSet.load reads the constraints from the parser's current element
                // before the set is stored under its id.
                constraintSet.load(context, parser)
                (tag as SparseArray<ConstraintSet>).put(identifier, constraintSet)
                return
            }
        }
    }

    /**
     * Overwrites current_model.raw by Java serialization; errors, including a non-serializable
     * model, are logged and not thrown.
     */
    fun saveRawModel(model: RawGlbModel) {
        try {
            val file = File(root as File, "current_model.raw")
            ObjectOutputStream(FileOutputStream(file)).use { out: ObjectOutputStream ->
                out.writeObject(model)
            }
            model.elements.size
        } catch (e: Exception) {
            Log.e(tag as String, "Error saving raw model", e)
        }
    }

    /**
     * Writes the map as scene index 0 with its pose, then the .saved marker that makes the version
     * visible to listSavedModels. It returns false, after deleting all three files, when check
     * returns false before either write step.
     */
    @Throws(IOException::class)
    fun saveScene(hash: String, scene: LocalSceneMap, route: SceneRoutePlacement, check: ValidityCheck): Boolean {
        val listEntity = root as File
        // Counts every entry listSavedModels returns, current and legacy sections included, so the
        // 128 limit can be hit with fewer saved versions.
        if (listSavedModels(hash).size >= 128) {
            throw IllegalStateException("\u0414\u043e\u0441\u0442\u0438\u0433\u043d\u0443\u0442 \u043f\u0440\u0435\u0434\u0435\u043b \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0445 \u043c\u0435\u0441\u0442 \u0434\u043b\u044f \u044d\u0442\u043e\u0439 \u043c\u043e\u0434\u0435\u043b\u0438. \u0421\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u044e\u0449\u0438\u0435 \u0437\u0430\u043f\u0438\u0441\u0438 \u043e\u0441\u0442\u0430\u044e\u0442\u0441\u044f \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b.")
        }
        // A UUID string has 36 characters; dropping its 4 dashes leaves 32 lowercase hex
        // characters, which matches the version pattern.
        val version = UUID.randomUUID().toString().replace("-", "")
        val storedModel = checkModelKeys(hash, version)
        val sceneFile = File(listEntity, "$storedModel.0.scene")
        val poseFile = File(listEntity, "$storedModel.pose")
        val savedFile = File(listEntity, "$storedModel.saved")
        try {
            // check is asked again before the marker, so a save cancelled during the two writes
            // leaves no marker. A non-Boolean result throws ClassCastException, which the handler
            // below turns into cleanup and a rethrow.
            if (check.invoke() as Boolean) {
                writeAtomically(sceneFile, SupportUtils.writeSceneMap(scene))
                writeAtomically(poseFile, AppUtils.encodePose(route))
                // The marker file is written last, only if the save is still wanted
                if (check.invoke() as Boolean) {
                    writeAtomically(savedFile, version.toByteArray(Charsets.UTF_8))
                    return true
                }
            }
        } catch (e: Throwable) {
            // Any failure deletes all three files, so no half-saved version remains, and the error
            // is rethrown.
            sceneFile.delete()
            poseFile.delete()
            savedFile.delete()
            throw e
        }
        sceneFile.delete()
        poseFile.delete()
        savedFile.delete()
        return false
    }

    @Throws(IOException::class)
    fun writeAtomically(file: File, bytes: ByteArray) {
        val listEntity = root as File
        // check throws IllegalStateException when the directory neither exists nor can be created.
        check(listEntity.isDirectory || listEntity.mkdirs())
        // Data goes to a .part file first and is then handed to the replace callback
        val partFile = File(listEntity, file.name + ".part")
        try {
            FileOutputStream(partFile).use { stream ->
                stream.write(bytes)
                // The descriptor is synced before the callback runs, so the bytes are on storage
                // before the target is replaced.
                stream.fd.sync()
            }
            (tag as (File, File) -> Any?)(partFile, file)
        } catch (e: Throwable) {
            partFile.delete()
            throw e
        }
        // Deleting the part file after the callback has no effect when the callback already moved
        // it.
        partFile.delete()
    }

    /**
     * Every slot is reset to -1, which marks it as empty, and the array length is kept.
     */
    fun clearIndex() {
        val array: IntArray? = root as IntArray?
        if (array != null) {
            Arrays.fill(array, -1)
        }
        tag = null
    }

    fun deleteRawModel() {
        val file = File(root as File, "current_model.raw")
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * The first call allocates max(minSize, 10) + 1 slots filled with -1; for example, minSize 3
     * gives 11.
     */
    fun ensureCapacity(minSize: Int) {
        val array: IntArray? = root as IntArray?
        if (array == null) {
            root = IntArray(maxOf(minSize, 10) + 1)
            Arrays.fill(root as IntArray, -1)
        } else if (minSize >= array.size) {
            // Later calls double the size until it exceeds minSize: with size 11 and minSize 30,
            // 22 is too small and 44 is used. Old values are copied, and the new slots are set to
            // -1.
            var next = array.size * 2
            while (next <= minSize) {
                next *= 2
            }
            val result = IntArray(next)
            System.arraycopy(array, 0, result, 0, array.size)
            root = result
            Arrays.fill(root as IntArray, array.size, result.size, -1)
        }
    }

    /**
     * Returns null when no row matches the key or its long_value is NULL. The cursor and the
     * pooled query are released in every case.
     */
    fun getLongValue(key: String): Long? {
        val db = root as WorkDatabase
        val query = RoomSQLiteQuery.acquire("SELECT long_value FROM Preference where `key`=?", 1)
        query.bindString(1, key)
        db.assertNotMainThread()
        val cursor: Cursor = db.query(query)
        try {
            return if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
        } finally {
            cursor.close()
            query.release()
        }
    }

    /**
     * The insert runs inside a transaction; it is marked successful only if the insert returns,
     * and the transaction ends in every case.
     */
    fun insertInTransaction(entry: androidx.work.impl.model.Preference) {
        // The DAO was built over this same database in the constructor, so its insert runs inside
        // this transaction; the call must not be made on the main thread.
        val db: WorkDatabase = root as WorkDatabase
        db.assertNotMainThread()
        db.beginTransaction()
        try {
            (tag as PreferenceDao_Impl).insertPreference(entry)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns null when the file is absent or when deserializing throws, including when the stored
     * object is not a RawGlbModel; the error is logged.
     */
    fun loadRawModel(): RawGlbModel? {
        return try {
            val file = File(root as File, "current_model.raw")
            if (file.exists()) {
                FileInputStream(file).use { fileIn ->
                    ObjectInputStream(fileIn).use { `in` ->
                        `in`.readObject() as RawGlbModel
                    }
                }
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(tag as String, "Error loading raw model", e)
            null
        }
    }
}
