/*
 * Bundles five deferred constructions into one zero-argument function: kind selects the branch,
 * and source is cast to whatever that branch needs, so a mismatched pair fails with
 * ClassCastException only when invoke runs. Kind 0 returns the store's t0_2 under a fixed key,
 * creating it on first use; 1 allocates an array; 2 forwards to l(); 3 inflates the splash layout;
 * any other kind builds a SQLiteOpenHelper.
 */
package androidx.lifecycle

import android.database.sqlite.SQLiteOpenHelper
import android.view.View
import android.view.ViewGroup
import com.example.bim_inspector.MainActivity
import com.example.bim_inspector.R
import java.io.File
import kotlin.jvm.internal.Lambda

class r0_2(
    @JvmField val kind: Int,
    @JvmField val source: Any,
) : Lambda<Any?>(0), Function0<Any?> {

    override fun invoke(): Any? = when (kind) {
        0 -> {
            val owner = source as h.k_2
            val store = owner.e()
            val extras = owner.c()
            val viewModels = store.a
            var viewModel = viewModels["androidx.lifecycle.internal.SavedStateHandlesVM"] as v0_2?
            if (!t0_2::class.java.isInstance(viewModel)) {
                val mutableExtras: k1.b_2 = k1.c_2(extras)
                mutableExtras.a[w0_2.b] = "androidx.lifecycle.internal.SavedStateHandlesVM"
                viewModel = try {
                    t0_2()
                } catch (e: AbstractMethodError) {
                    throw UnsupportedOperationException("Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.")
                }
                // прежняя модель под тем же ключом очищается
                (viewModels.put("androidx.lifecycle.internal.SavedStateHandlesVM", viewModel) as v0_2?)?.a()
            }
            viewModel as t0_2
        }
        1 -> arrayOfNulls<h2.c_2>((source as Array<*>).size)
        2 -> (source as p3.j).l()
        3 -> View.inflate(
            (source as l2.l_2).d as MainActivity,
            R.layout.splash_screen_view,
            null,
        ) as ViewGroup
        else -> {
            val frameworkHelper = source as v1.g_2
            var supportSQLiteOpenHelper: SQLiteOpenHelper
            val context = frameworkHelper.b
            val name = frameworkHelper.c

            // A null name, or e being false, passes c through unchanged; otherwise the database
            // goes under noBackupFilesDir, so a name app.db becomes the absolute path of
            // noBackupFilesDir/app.db.
            if (name == null || !frameworkHelper.e) {
                supportSQLiteOpenHelper = v1.f_2(
                    context,
                    frameworkHelper.c,
                    n3.l_2(11),
                    frameworkHelper.d,
                    frameworkHelper.f,
                )
            } else {
                supportSQLiteOpenHelper = v1.f_2(
                    context,
                    File(context.noBackupFilesDir, name).absolutePath,
                    n3.l_2(11),
                    frameworkHelper.d,
                    frameworkHelper.f,
                )
            }

            // Write-ahead logging follows h for both path choices.
            supportSQLiteOpenHelper.setWriteAheadLoggingEnabled(frameworkHelper.h)
            supportSQLiteOpenHelper
        }
    }
}
