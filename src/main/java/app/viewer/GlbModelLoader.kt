/*
 * Turns binary glTF (GLB) files into GlbModel meshes ready for GLES20 drawing, builds a procedural
 * concrete cube with rebar, and converts models to and from the array-based RawGlbModel.
 * loadGlbFile hashes the file, maps it, looks up axes in ModelCache by that hash, and hands the
 * mapping to parseGlb, which splits the chunks and calls parseGltfJson. That walks the scene graph
 * through addNodeMeshes and createPrimitiveMesh, baking each node's world matrix into the
 * vertices. The instance keeps one lazily drawn default texture and its GL id. uploadTexture must
 * run on the GL thread before applyCubeTexture can attach that id to the "cube_center" mesh.
 */
package app.viewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.opengl.GLES20
import android.opengl.Matrix
import android.util.Base64
import android.util.Log
import com.example.bim_inspector.ElementMetadata
import com.example.bim_inspector.GlbTexture
import com.example.bim_inspector.RawGlbModel
import com.example.bim_inspector.RawMesh
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.nio.MappedByteBuffer
import java.nio.ShortBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Random
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the texture fields are per instance; the parsing helpers in the companion object take every
 * table as an argument and keep no state between loads.
 */
class GlbModelLoader(private val context: Context) {

    @JvmField
    var textureId: Int = -1
    @Volatile
    private var textureUploaded: Boolean = false
    private val textureIds = ArrayList<Int>()  // Texture IDs created by this loader
    /**
     * Cache for getDefaultTexture, so the PNG is drawn and encoded once and the same GlbTexture
     * object is shared by every mesh that falls back to it.
     */
    private var defaultTexture: GlbTexture? = null

    /**
     * Returns the cached texture or draws a 512x512 gray noise pattern, encodes it as PNG and
     * caches the bytes. 512 is a power of two, which OpenGL ES 2.0 needs for the REPEAT wrapping
     * and mipmaps that uploadTexture sets.
     */
    fun getDefaultTexture(): GlbTexture {
        val existing = defaultTexture
        if (existing != null) return existing
        val texSize = 512
        val bmp = Bitmap.createBitmap(texSize, texSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.rgb(180, 180, 180)) // Light gray background
        val paint = Paint()
        // java.util.Random with a fixed seed is deterministic, so the dots and circles land in the
        // same places on every call and every run.
        val random = Random(42)

        // Шумовые точки
        for (i in 0 until 30000) {
            // x stays in 0..1 and is scaled at the draw call, while y is scaled here; both end up
            // in 0..512 pixels.
            val x = random.nextFloat()
            val y = random.nextFloat() * texSize
            val gray = 120 + random.nextInt(100) // Серые тона от 120 до 219
            paint.color = Color.rgb(gray, gray, gray) // Только градации серого
            canvas.drawPoint(x * texSize, y, paint)
        }

        // Полупрозрачные серые круги
        paint.color = Color.argb(80, 150, 150, 150)
        // Drawn after the dots, so these 50 translucent circles (alpha 80 of 255, radius 5 to 15
        // px) blend over them.
        for (i in 0 until 50) {
            val x = random.nextFloat()
            val y = random.nextFloat() * texSize
            val radius = 5f + random.nextFloat() * 10f
            canvas.drawCircle(x * texSize, y, radius, paint)
        }

        // Светло-серые круги поменьше
        paint.color = Color.argb(60, 200, 200, 200)
        // Thirty smaller, lighter circles (radius 3 to 10 px), drawn last over both earlier
        // passes.
        for (i in 0 until 30) {
            val x = random.nextFloat()
            val y = random.nextFloat() * texSize
            val radius = 3f + random.nextFloat() * 7f
            canvas.drawCircle(x * texSize, y, radius, paint)
        }
        val out = ByteArrayOutputStream()
        // compress writes the whole PNG into the stream; recycle sits in finally so the bitmap's
        // pixel memory is released even if encoding throws.
        try {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        } finally {
            bmp.recycle()
        }
        // Only the PNG bytes are passed; wrap settings come from GlbTexture's own defaults.
        val texture = GlbTexture(bytes = out.toByteArray())
        defaultTexture = texture
        return texture
    }

    fun uploadTexture() {
        // Uses GLES20, so it needs a current GL context on the calling thread. The early return
        // makes repeated calls cheap and means a failed upload is not retried.
        if (textureUploaded) return
        val defaultTex = getDefaultTexture()
        // The PNG is decoded back to a Bitmap to get raw pixels for glTexImage2D.
        val bitmap = BitmapFactory.decodeByteArray(defaultTex.bytes, 0, defaultTex.bytes.size)
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        val id = ids[0]
        // glGenTextures gives 0 when no name could be made. The flag is still set, so
        // applyCubeTexture sees -1 and leaves models without a texture.
        if (id == 0) {
            Log.e("GlbModelLoader", "Failed to generate texture ID")
            bitmap.recycle()
            textureId = -1
            textureUploaded = true
            return
        }
        // Trilinear minification needs the mipmap chain built by glGenerateMipmap below; REPEAT on
        // both axes lets UVs outside 0..1 tile the noise.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id)
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR_MIPMAP_LINEAR
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_REPEAT
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_REPEAT
        )
        // A direct buffer of 4 bytes per pixel matches ARGB_8888. rewind is needed because
        // copyPixelsToBuffer leaves the position at the end, and the GL binding reads from the
        // current position.
        val buffer = ByteBuffer.allocateDirect(bitmap.width * bitmap.height * 4)
        bitmap.copyPixelsToBuffer(buffer)
        buffer.rewind()
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
            bitmap.width, bitmap.height, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer
        )
        // Builds the smaller levels that GL_LINEAR_MIPMAP_LINEAR samples; without them the texture
        // would be incomplete for that filter.
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
        // A GL error is only logged: the id is still recorded and used as textureId.
        val err = GLES20.glGetError()
        if (err != GLES20.GL_NO_ERROR) Log.e("GlbModelLoader", "OpenGL error while loading texture: $err")
        textureIds.add(id)
        textureId = id
        bitmap.recycle()
        textureUploaded = true
    }

    /**
     * Creates a demo model: concrete cube with rebar.
     * Model contains array of GlbMesh objects, each representing elements
     * with transformations, buffers, colors and indices for rendering.
     */
    fun createReinforcedCube(): GlbModel {
        // Builds a unit cube centred on the origin. Element 0 is the textured concrete block and
        // every later element is one rebar cylinder.
        val elements = ArrayList<GlbMesh>()
        val center = floatArrayOf(0f, 0f, 0f)
        val size = floatArrayOf(1f, 1f, 1f)
        // Concrete cube
        val concreteColor = floatArrayOf(0.8f, 0.8f, 0.8f, 1f)
        // Half sizes of 0.5, so the vertex table spans -0.5..0.5 on each axis.
        val hx = size[0] / 2f
        val hy = size[1] / 2f
        val hz = size[2] / 2f

        // Cube vertices and indices (standard cube with texture coordinates)
        val cubeVertices = floatArrayOf(
            // front
            -hx, -hy,  hz,   0f, 0f,
             hx, -hy,  hz,   1f, 0f,
             hx,  hy,  hz,   1f, 1f,
            -hx,  hy,  hz,   0f, 1f,
            // back
            -hx, -hy, -hz,   1f, 0f,
             hx, -hy, -hz,   0f, 0f,
             hx,  hy, -hz,   0f, 1f,
            -hx,  hy, -hz,   1f, 1f,
            // left
            -hx, -hy, -hz,   0f, 0f,
            -hx, -hy,  hz,   1f, 0f,
            -hx,  hy,  hz,   1f, 1f,
            -hx,  hy, -hz,   0f, 1f,
            // right
             hx, -hy,  hz,   0f, 0f,
             hx, -hy, -hz,   1f, 0f,
             hx,  hy, -hz,   1f, 1f,
             hx,  hy,  hz,   0f, 1f,
            // top
            -hx,  hy,  hz,   0f, 0f,
             hx,  hy,  hz,   1f, 0f,
             hx,  hy, -hz,   1f, 1f,
            -hx,  hy, -hz,   0f, 1f,
            // bottom
            -hx, -hy, -hz,   0f, 0f,
             hx, -hy, -hz,   1f, 0f,
             hx, -hy,  hz,   1f, 1f,
            -hx, -hy,  hz,   0f, 1f
        )
        // 24 vertices, four per face, so each face gets its own UVs and no corner vertex is
        // shared. Two triangles per face give 36 indices, well inside the short range.
        val cubeIndices = shortArrayOf(
            0,1,2, 0,2,3,        // front
            4,5,6, 4,6,7,        // back
            8,9,10, 8,10,11,     // left
            12,13,14, 12,14,15,  // right
            16,17,18, 16,18,19,  // top
            20,21,22, 20,22,23   // bottom
        )
        // Create ByteBuffer for vertices with texture coordinates (5 floats per vertex)
        val cubeVertexBuffer = ByteBuffer.allocateDirect(cubeVertices.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        cubeVertexBuffer.put(cubeVertices)
        // put advances the position, so it is reset to 0; drawing code would otherwise start
        // reading at the end.
        cubeVertexBuffer.position(0)

        val cubeIndexBuffer = ByteBuffer.allocateDirect(cubeIndices.size * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
        cubeIndexBuffer.put(cubeIndices)
        cubeIndexBuffer.position(0)

        // textureId stays -1 here; applyCubeTexture or convertModel fills in the GL id later. The
        // copy attaches the default PNG as baseColorTexture, since glbMesh leaves it null.
        elements.add(
            glbMesh(
                meshId="cube_center",
                meshName="Бетонный куб",
                meshType="concrete",
                vertexBuffer=cubeVertexBuffer,
                indexBuffer = cubeIndexBuffer,
                indexCount = cubeIndices.size,
                position=center,
                scale=size,
                color=concreteColor,
                textureId = -1, // -1: no GL texture yet
                layerName = "",
                vertexStride = 5 // Cube with texture coordinates
            ).copy(baseColorTexture = getDefaultTexture())
        )

        // Reinforcement bars
        val rebarColor = floatArrayOf(0.30f, 0.30f, 0.35f, 1.0f)  // Dark gray, fully opaque
        // Incremented once per bundle, so every bar gets a distinct id suffix.
        var rebarIndex = 0
        // 0.05 of concrete cover on each side: 1 - 0.1 leaves an inner size of 0.9, so the bars
        // run along about ±0.45 on every axis.
        val coverMargin = 2 * 0.05f
        val innerSizeX = size[0] - coverMargin
        val innerSizeY = size[1] - coverMargin
        val innerSizeZ = size[2] - coverMargin
        val minX = -innerSizeX / 2f
        val maxX =  innerSizeX / 2f
        val minY = -innerSizeY / 2f
        val maxY =  innerSizeY / 2f
        val minZ = -innerSizeZ / 2f
        val maxZ =  innerSizeZ / 2f

        // Builds high, medium and low detail cylinders for one bar
        fun buildRebarBundle(
            sx: Float, sy: Float, sz: Float, ex: Float, ey: Float, ez: Float
        ): Triple<GlbMesh, GlbMesh, GlbMesh> {
            val dx = ex-sx; val dy = ey-sy; val dz = ez-sz
            // len is the bar length. Every call below passes end points that differ by 0.9 or
            // 0.94, so it is never zero.
            val len = sqrt(dz*dz + (dy*dy + dx*dx))
            // Unit direction, then a unit perpendicular from dir × X axis, or dir × Y axis when
            // |dirx| ≥ 0.9 so the cross product never gets near zero. Example: a bar along Z has
            // dir (0,0,1); the first branch gives l = 1 and perp (0, 1, 0).
            val dirx = dx/len; val diry = dy/len; val dirz = dz/len
            // perpendicular
            val (perpx, perpy, perpz) = if (abs(dirx) < 0.9f) {
                val l = sqrt(1f - dirx*dirx)
                Triple(0f, dirz/l, -diry/l)
            } else {
                val l = sqrt(1f - diry*diry)
                Triple(-dirz/l, 0f, dirx/l)
            }
            // b1 = dir × perp completes an orthonormal frame. For the Z bar above, (0,0,1) ×
            // (0,1,0) = (-1, 0, 0).
            val b1x = diry*perpz - dirz*perpy; val b1y = dirz*perpx - dirx*perpz; val b1z = dirx*perpy - diry*perpx

            // Three versions with 12, 8 and 4 segments share the frame and end points; every
            // caller below keeps only the first, the 12-segment mesh.
            val rebarHigh = buildCylinder(perpx, b1x,perpy, b1y, perpz, b1z,sx,sy,sz,ex,ey,ez, rebarColor, 12, "rebar_${rebarIndex}_high")
            val rebarMed = buildCylinder(perpx, b1x,perpy, b1y, perpz, b1z,sx,sy,sz,ex,ey,ez, rebarColor, 8, "rebar_${rebarIndex}_med")
            val rebarLow = buildCylinder(perpx, b1x,perpy, b1y, perpz, b1z,sx,sy,sz,ex,ey,ez, rebarColor, 4, "rebar_${rebarIndex}_low")
            rebarIndex++
            return Triple(rebarHigh, rebarMed, rebarLow)
        }

        val rebars = ArrayList<GlbMesh>()

        // Vertical bars at the corners
        for (x in listOf(minX, maxX)) {
            // Four bars along Z at the corners of the inner square, each running 0.02 past both
            // inner faces to about ±0.47.
            for (y in listOf(minY, maxY)) {
                rebars.add(buildRebarBundle(x, y, minZ - 0.02f, x, y, maxZ + 0.02f).first)
            }
        }

        // Vertical bars along the front/back faces
        val firstInnerX = minX + 0.2f
        // Starts 0.2 in from the edge and steps 0.2 while below maxX. With these sizes x takes
        // about -0.25, -0.05, 0.15 and 0.35, giving eight bars on the two faces at y = ±0.45.
        var x = firstInnerX
        while (x < maxX) {
            rebars.add(buildRebarBundle(x, minY, minZ - 0.02f, x, minY, maxZ + 0.02f).first)
            rebars.add(buildRebarBundle(x, maxY, minZ - 0.02f, x, maxY, maxZ + 0.02f).first)
            x += 0.2f
        }

        // Vertical bars along the side faces
        val firstInnerY = minY + 0.2f
        // Same spacing on the x = ±0.45 faces: eight more bars along Z.
        var y = firstInnerY
        while (y < maxY) {
            rebars.add(buildRebarBundle(minX, y, minZ - 0.02f, minX, y, maxZ + 0.02f).first)
            rebars.add(buildRebarBundle(maxX, y, minZ - 0.02f, maxX, y, maxZ + 0.02f).first)
            y += 0.2f
        }

        // Horizontal layers: perimeter bars plus an inner grid
        var z = minZ
        // Layers start at minZ and step 0.2; the value after about 0.35 is 0.55, so layers sit
        // near -0.45, -0.25, -0.05, 0.15 and 0.35 and none lands on maxZ. Each layer adds four
        // perimeter bars, four along Y and four along X: 12 per layer, 60 in all.
        while (z <= maxZ) {
            rebars.add(buildRebarBundle(minX, minY, z, maxX, minY, z).first)
            rebars.add(buildRebarBundle(minX, maxY, z, maxX, maxY, z).first)
            rebars.add(buildRebarBundle(minX, minY, z, minX, maxY, z).first)
            rebars.add(buildRebarBundle(maxX, minY, z, maxX, maxY, z).first)
            var gridX = firstInnerX
            while (gridX < maxX) {
                rebars.add(buildRebarBundle(gridX, minY, z, gridX, maxY, z).first)
                gridX += 0.2f
            }
            var gridY = firstInnerY
            while (gridY < maxY) {
                rebars.add(buildRebarBundle(minX, gridY, z, maxX, gridY, z).first)
                gridY += 0.2f
            }
            z += 0.2f
        }

        // Perimeter bars just outside the top and bottom layers
        for (edgeZ in listOf(minZ, maxZ)) {
            // Moves the ring 0.02 outward, below the bottom for minZ and above the top for maxZ,
            // matching the overhang of the vertical bars. These eight bring the total to 4 + 8 + 8
            // + 60 + 8 = 88 bars.
            val shiftedZ = edgeZ + (if (edgeZ < 0f) -0.02f else 0.02f)
            rebars.add(buildRebarBundle(minX, minY, shiftedZ, maxX, minY, shiftedZ).first)
            rebars.add(buildRebarBundle(minX, maxY, shiftedZ, maxX, maxY, shiftedZ).first)
            rebars.add(buildRebarBundle(minX, minY, shiftedZ, minX, maxY, shiftedZ).first)
            rebars.add(buildRebarBundle(maxX, minY, shiftedZ, maxX, maxY, shiftedZ).first)
        }

        // Rebar copies with vertex stride 3
        val wireframeElements = ArrayList<GlbMesh>()
        // Every rebar reaches elements only through this copy. Stride 3 matches buildCylinder's
        // layout of positions only.
        for (el in rebars) {
            wireframeElements.add(el.copy(vertexStride = 3))
        }
        elements.addAll(wireframeElements)

        var vertexCount = 0
        for (el in elements) vertexCount += el.vertexBuffer.capacity() / el.vertexStride
        // sourceId stays empty because the cube has no backing file to hash.
        return glbModel(version="2.0", generator="Железобетонный куб", sourceId = "", elements = elements)
    }

    /**
     * Returns null on any failure (size bounds, hashing, a rejected GLB, a JSON error), each
     * logged under the same tag. The bounds are 20 bytes and 536870912 bytes, which is 512 × 1024
     * × 1024.
     */
    fun loadGlbFile(file: File): GlbModel? = try {
        if (file.length() !in 20L..536870912L) {
            throw GlbFormatException("Размер GLB должен быть от 20 байт до 512 МБ.")
        }
        // Сначала считаем хеш – отдельно, ничем не занимая основной FileChannel
        val sourcePath = file.absolutePath
        // SHA-256 over the whole file, read in 64 KiB blocks through its own stream before the
        // mapping is made. The hex digest becomes the model's sourceId and the key into
        // ModelCache.
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { fis ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = fis.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Two lowercase hex digits per byte, so the string is always 64 characters for SHA-256.
        val modelHash = digest.digest().joinToString("") { b -> "%02x".format(b) }

        // Открываем GLB файл через RandomAccessFile
        RandomAccessFile(file, "r").use { rad ->
            val glbBuffer = rad.channel.map(FileChannel.MapMode.READ_ONLY, 0L, rad.length())

            // Грузим список demo-хэшей и ищем оси модели
            val modelCache = ModelCache(context)
            // Only an entry whose hash equals this file's digest supplies axes; with no match
            // ModelAxes() defaults are used.
            val demoList = modelCache.readEntries()
            val rec = demoList.firstOrNull { it.hash == modelHash }
            val axes = rec?.axes ?: ModelAxes()

            // A mapping stays valid after use closes the file, and every buffer the parsed meshes
            // hold is newly allocated, so the result does not depend on the mapping. copy replaces
            // only sourceId.
            parseGlb(glbBuffer, axes)?.copy(sourceId = modelHash)
        }
    } catch (e: Exception) {
        Log.e("GlbModelLoader", "Error loading GLB from file", e)
        null
    }

    /**
     * Converts RawGlbModel to GlbModel.
     */
    fun convertModel(model: RawGlbModel, cubeTextureId: Int): GlbModel {
        // Rebuilds direct GL buffers from the raw arrays, one mesh per RawMesh in the same order.
        // cubeTextureId -1 means no GL texture yet and becomes a null textureId.
        val elements = ArrayList<GlbMesh>()

        for (rawMesh in model.elements) {
            // A non-positive stride would break every per-vertex count derived from it, so it is
            // replaced by 3 (positions only) with a warning.
            val stride = if (rawMesh.vertexStride > 0) {
                rawMesh.vertexStride
            } else {
                Log.w("GlbModelLoader", "Invalid vertexStride=${rawMesh.vertexStride} for mesh ${rawMesh.id}, using 3")
                3
            }

            // Native byte order for GL client buffers; position(0) after put so drawing starts at
            // the first float.
            val vertexBuffer = ByteBuffer
                .allocateDirect(rawMesh.vertices.size * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .apply {
                    put(rawMesh.vertices)
                    position(0)
                }

            val indexBuffer: Buffer
            val indexType: Int
            // Index width comes from maxIndex alone: above 65535 the indices take 32 bits, 4 bytes
            // each (e.g. maxIndex 70000); otherwise they are narrowed to shorts. A mesh that left
            // toRawModel with UNSIGNED_BYTE indices comes back as UNSIGNED_SHORT. maxIndex must
            // not be below any actual index.
            if (rawMesh.maxIndex > 65535) {
                val b = ByteBuffer.allocateDirect(rawMesh.indices.size * 4).order(ByteOrder.nativeOrder()).asIntBuffer()
                rawMesh.indices.forEach { b.put(it) }
                b.position(0)
                indexBuffer = b
                indexType = GLES20.GL_UNSIGNED_INT
            } else {
                val b = ByteBuffer.allocateDirect(rawMesh.indices.size * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
                // toShort keeps the low 16 bits, so index 65535 is stored as -1 and read by GL as
                // 65535 under GL_UNSIGNED_SHORT.
                rawMesh.indices.forEach { b.put(it.toShort()) }
                b.position(0)
                indexBuffer = b
                indexType = GLES20.GL_UNSIGNED_SHORT
            }

            // Debug report text
            "\nmesh=${rawMesh.id}\nstride=$stride\nhasNormals=${rawMesh.hasNormals}\nvertexBufferCapacity=${vertexBuffer.capacity()}\nindexCount=${rawMesh.indices.size}\nindexType=$indexType\n".trimIndent()
            run {
                val first = rawMesh.indices.take(6).joinToString()
            }
            // position, scale and color are cloned so the new mesh shares no arrays with the raw
            // model.
            val element = glbMesh(
                meshId = rawMesh.id,
                meshName = rawMesh.name,
                meshType = rawMesh.type,
                vertexBuffer = vertexBuffer,
                indexBuffer = indexBuffer,
                indexCount = rawMesh.indices.size,
                indexType = indexType,
                position = rawMesh.position.clone(),
                scale = rawMesh.scale.clone(),
                color = rawMesh.color.clone(),
                textureId = null,
                hasTransparency = rawMesh.hasTransparency,
                layerName = rawMesh.layerName,
                hasNormals = rawMesh.hasNormals,
                vertexStride = stride, // Используем нормализованный stride
                baseColorTexture = rawMesh.baseColorTexture,  // Preserve material texture from .glb file
                metadata = rawMesh.metadata  // Preserve metadata
            )
            // Only the mesh with id cube_center gets the GL texture and, if it carries none, the
            // default PNG; all other meshes keep exactly what the raw model held.
            val el2 = if (rawMesh.id == "cube_center") {
                val texId = if (cubeTextureId != -1) cubeTextureId else null
                val tex = rawMesh.baseColorTexture ?: getDefaultTexture()
                element.copy(textureId = texId, baseColorTexture = tex)
            } else {
                element  // Preserve existing baseColorTexture for all non-cube_center elements
            }
            elements.add(el2)
        }
        return glbModel(version = model.version, generator = model.name, elements = elements)
    }

    /**
     * Applies cube texture ID after main model is loaded.
     */
    fun applyCubeTexture(model: GlbModel): GlbModel {
        // The flag is read first, so textureId is used only once uploadTexture has finished. A
        // failed upload leaves textureId at -1, so that case also returns the model unchanged.
        val texId = if (textureUploaded) textureId else -1
        if (texId == -1) {
            Log.w("GlbModelLoader", "Texture not initialized, model will be drawn without texture")
            return model
        }

        // Builds a new list; the input model's list is not modified, and meshes other than
        // cube_center are reused as the same objects.
        val updatedElements = model.elements.map { element ->
            if (element.meshId == "cube_center") {
                val tex = element.baseColorTexture ?: getDefaultTexture()
                element.copy(textureId = texId, baseColorTexture = tex)
            } else {
                // Preserve existing baseColorTexture for all non-cube_center elements
                element
            }
        }

        // copy keeps version, name and sourceId.
        return model.copy(elements = updatedElements)
    }

    /**
     * Parses GLB file (binary format).
     * Returns GlbModel with vertices, normals, indices and materials.
     */
    private fun parseGlb(
        buffer: MappedByteBuffer,
        modelAxes: ModelAxes
    ): GlbModel? {
        // Reads a 12-byte header (magic, version, total length) and then chunks, each an 8-byte
        // length and type header followed by its payload. Structural problems throw
        // GlbFormatException; a wrong magic or version returns null directly. Every thrown error
        // is logged here and also turns into null.
        try {
            // Проверка размера файла
            if (buffer.remaining().toLong() !in 20L..536870912L) {
                throw GlbFormatException("Размер GLB должен быть от 20 байт до 512 МБ.")
            }

            // Работаем с duplicate, чтобы оригинал не терять
            val glb = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)

            // GLB fields are little-endian while a fresh buffer starts big-endian, so the
            // duplicate's order is set before the first getInt.
            val magic = glb.int
            val version = glb.int
            val length = glb.int

            // Проверка длины из заголовка
            if (length != buffer.remaining()) {
                // The header length must equal the whole mapped size: a header claiming 1000 bytes
                // in a 1004-byte file fails here.
                throw GlbFormatException("Длина GLB не соответствует размеру файла.")
            }

            if (magic != 0x46546C67) { // "glTF"
                Log.e("GlbModelLoader", "Invalid GLB magic number")
                return null
            }

            if (version != 2) {
                Log.e("GlbModelLoader", "Unsupported GLB version: $version. Only version 2 is supported.")
                return null
            }

            val chunks = ArrayList<GltfBuffer>()
            var jsonContent: String? = null

            // Runs until the payload is used up exactly; a leftover tail of 1 to 7 bytes cannot
            // hold a chunk header and is rejected.
            while (glb.remaining() > 0) {
                if (glb.remaining() < 8) {
                    throw GlbFormatException("Повреждён заголовок блока GLB.")
                }

                val chunkLength = glb.int
                val chunkType = glb.int

                // Lengths must be non-negative, multiples of 4 and fit in what is left, so the
                // slice and the position skip below stay inside the file.
                if (!(chunkLength >= 0 && chunkLength % 4 == 0 && chunkLength <= glb.remaining())) {
                    throw GlbFormatException("Некорректный размер блока GLB.")
                }

                // slice begins at the payload's first byte, and limit trims it to this chunk.
                val chunkBuffer = glb.slice().order(ByteOrder.LITTLE_ENDIAN)
                    .apply { limit(chunkLength) }
                // Перемещаем позицию за блок
                glb.position(glb.position() + chunkLength)

                when (chunkType) {
                    // A later JSON chunk replaces an earlier one. The bytes are decoded with the
                    // platform default charset.
                    0x4E4F534A -> { // "JSON"
                        val jsonBytes = ByteArray(chunkLength)
                        chunkBuffer.get(jsonBytes)
                        jsonContent = String(jsonBytes)
                    }
                    0x004E4942 -> { // "BIN"
                        // BIN chunks are kept in file order, so buffer index n in bufferViews
                        // refers to the n-th BIN chunk.
                        chunks.add(GltfBuffer(chunkBuffer))
                    }
                    else -> Log.w("GlbModelLoader", "Unknown chunk type: $chunkType")
                }
            }

            // Without JSON there is no scene description, so the model is rejected even if BIN
            // data was found.
            if (jsonContent == null) {
                Log.e("GlbModelLoader", "JSON chunk not found")
                return null
            }

            return parseGltfJson(
                JSONObject(jsonContent),
                chunks,
                modelAxes
            )
        } catch (e: Exception) {
            Log.e("GlbModelLoader", "Error parsing GLB", e)
            return null
        }
    }


    /**
     * Builds the glTF tables in dependency order: materials with their textures, buffer views,
     * accessors, meshes and nodes, then walks the chosen scene from its roots. Missing top-level
     * arrays count as empty. A missing required key (byteLength, bufferView, componentType, count,
     * primitives) throws, and any throw, including a GlbFormatException from one primitive, makes
     * the whole call return null.
     */
    private fun parseGltfJson(
        gltf: JSONObject,
        buffers: ArrayList<GltfBuffer>,
        modelAxes: ModelAxes
    ): GlbModel? {
        // version is not read from the file, so every parsed model reports 2.0; generator is
        // replaced by asset.generator when present.
        var version = "2.0"
        var generator = "GLB Model"
        val elements = ArrayList<GlbMesh>()

        try {
            // Parse buffer views
            val bufferViewsJson = gltf.optJSONArray("bufferViews") ?: JSONArray()
            val accessorsJson = gltf.optJSONArray("accessors") ?: JSONArray()
            val meshesJson = gltf.optJSONArray("meshes") ?: JSONArray()
            val nodesJson = gltf.optJSONArray("nodes") ?: JSONArray()
            val scenesJson = gltf.optJSONArray("scenes")
            // Scene 0 is used when the scene key is absent.
            val sceneIndex = gltf.optInt("scene", 0)
            val materials = ArrayList<GltfMaterial>()
            val texturesJson = gltf.optJSONArray("textures")
            val imagesJson = gltf.optJSONArray("images")
            val samplersJson = gltf.optJSONArray("samplers")
            // Keyed by glTF texture index so materials that share a texture share one GlbTexture.
            // A cached null is not a hit, because ?: treats it like a missing entry, so a texture
            // that failed is tried again by the next material that uses it.
            val loadedTextures = LinkedHashMap<Int, GlbTexture?>()

            val materialsJson = gltf.optJSONArray("materials")
            if (materialsJson != null) {
                repeat(materialsJson.length()) { i ->
                    val matObj = materialsJson.getJSONObject(i)
                    // pbr may be absent; every lookup below then falls back to its default.
                    val pbr = matObj.optJSONObject("pbrMetallicRoughness")
                    // baseColorFactor needs four numbers; a shorter array throws and the whole
                    // parse returns null. Without it the color is opaque white.
                    val baseColor = if (pbr != null && pbr.has("baseColorFactor")) {
                        val arr = pbr.getJSONArray("baseColorFactor")
                        floatArrayOf(
                            arr.getDouble(0).toFloat(),
                            arr.getDouble(1).toFloat(),
                            arr.getDouble(2).toFloat(),
                            arr.getDouble(3).toFloat()
                        )
                    } else {
                        floatArrayOf(1f, 1f, 1f, 1f)
                    }

                    val baseColorTexture = pbr?.optJSONObject("baseColorTexture")
                    // -1 means no texture, whether baseColorTexture or its index is missing.
                    val textureIndex = baseColorTexture?.optInt("index", -1) ?: -1
                    val texture = if (textureIndex >= 0) {
                        loadedTextures[textureIndex] ?: run {
                            // Texture errors stay local: the material keeps its color and gets a
                            // null texture.
                            val loadedTexture = try {
                                loadBaseColorTexture(
                                    textureIndex = textureIndex,
                                    texturesJson = texturesJson,
                                    imagesJson = imagesJson,
                                    samplersJson = samplersJson,
                                    buffers = buffers,
                                    bufferViewsJson = bufferViewsJson
                                )
                            } catch (e: Exception) {
                                Log.w("GlbModelLoader", "Unable to read base color texture $textureIndex", e)
                                null
                            }
                            loadedTextures[textureIndex] = loadedTexture
                            loadedTexture
                        }
                    } else {
                        null
                    }
                    // A texCoord inside KHR_texture_transform overrides the one on
                    // baseColorTexture; with neither, set 0 is used. Example:
                    // baseColorTexture.texCoord 1 plus an extension texCoord 0 selects set 0.
                    val textureTransform = baseColorTexture
                        ?.optJSONObject("extensions")
                        ?.optJSONObject("KHR_texture_transform")
                    val texCoord = if (textureTransform != null) {
                        textureTransform.optInt("texCoord", baseColorTexture?.optInt("texCoord", 0) ?: 0)
                    } else {
                        baseColorTexture?.optInt("texCoord", 0) ?: 0
                    }
                    // offset and scale each need two entries when present; missing ones fall back
                    // to the identity transform of offset (0,0), scale (1,1) and rotation 0.
                    val uvOffset = textureTransform
                        ?.optJSONArray("offset")
                        ?.let { floatArrayOf(it.getDouble(0).toFloat(), it.getDouble(1).toFloat()) }
                        ?: floatArrayOf(0f, 0f)
                    val uvScale = textureTransform
                        ?.optJSONArray("scale")
                        ?.let { floatArrayOf(it.getDouble(0).toFloat(), it.getDouble(1).toFloat()) }
                        ?: floatArrayOf(1f, 1f)
                    val uvRotation = textureTransform?.optDouble("rotation", 0.0)?.toFloat() ?: 0f
                    val materialName = matObj.optString("name", "")

                    materials.add(
                        GltfMaterial(
                            baseColor,
                            texture,
                            texCoord,
                            uvOffset,
                            uvScale,
                            uvRotation,
                            materialName
                        )
                    )
                }
            }

            // buffer defaults to 0, the first BIN chunk, and byteOffset to 0; byteLength is
            // required.
            val bufferViews = ArrayList<GltfBufferView>()
            for (i in 0 until bufferViewsJson.length()) {
                val bv = bufferViewsJson.getJSONObject(i)
                bufferViews.add(
                    GltfBufferView(
                        bv.optInt("buffer", 0),
                        bv.optInt("byteOffset", 0),
                        bv.getInt("byteLength"),
                        if (bv.has("byteStride")) bv.getInt("byteStride") else null,
                        if (bv.has("target")) bv.getInt("target") else null
                    )
                )
            }

            // Parse accessors
            val accessors = ArrayList<GltfAccessor>()
            // bufferView is read with getInt, so an accessor without one throws and the load
            // fails.
            for (i in 0 until accessorsJson.length()) {
                val acc = accessorsJson.getJSONObject(i)
                accessors.add(
                    GltfAccessor(
                        acc.getInt("bufferView"),
                        acc.optInt("byteOffset", 0),
                        acc.getInt("componentType"),
                        acc.getInt("count"),
                        acc.getString("type"),
                        acc.optJSONArray("max")?.let { arr ->
                            ArrayList<Float>(arr.length()).also { list ->
                                repeat(arr.length()) { idx -> list.add(arr.getDouble(idx).toFloat()) }
                            }
                        },
                        acc.optJSONArray("min")?.let { arr ->
                            ArrayList<Float>(arr.length()).also { list ->
                                repeat(arr.length()) { idx -> list.add(arr.getDouble(idx).toFloat()) }
                            }
                        },
                        acc.optBoolean("normalized", false)
                    )
                )
            }
            // Computes every accessor's layout once before any mesh is built, so an exception for
            // a bad accessor fails the load even if no primitive uses it. The results are not
            // kept; getAccessorBuffer computes them again for each read.
            accessors.forEach { accessor ->
                GlbParser.buildAccessorLayout(accessor, bufferViews, buffers)
            }

            // Parse meshes
            val meshes = ArrayList<GltfMeshData>()
            for (i in 0 until meshesJson.length()) {
                val meshObj = meshesJson.getJSONObject(i)
                val primitivesJson = meshObj.getJSONArray("primitives")
                val meshPrimitives = ArrayList<GltfPrimitive>()
                // LinkedHashMap keeps the JSON order of attribute names, each mapped to an
                // accessor index.
                for (j in 0 until primitivesJson.length()) {
                    val primObj = primitivesJson.getJSONObject(j)
                    val attrsObj = primObj.getJSONObject("attributes")
                    val attributes = LinkedHashMap<String, Int>()
                    val keys = attrsObj.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        attributes[key] = attrsObj.getInt(key)
                    }
                    // indices stays null when absent, which makes createPrimitiveMesh generate
                    // 0..n-1. material defaults to -1 and mode to 4.
                    meshPrimitives.add(
                        GltfPrimitive(
                            attributes,
                            if (primObj.has("indices")) primObj.getInt("indices") else null,
                            primObj.optInt("material", -1),
                            primObj.optInt("mode", 4)
                        )
                    )
                }
                // Unnamed meshes become Mesh_<index>, so type detection and display always have a
                // name.
                meshes.add(GltfMeshData(
                    meshObj.optString("name", "Mesh_$i"),
                    meshPrimitives,
                    meshObj.optJSONObject("extras")
                ))
            }

            // Parse nodes
            val nodes = ArrayList<GltfNode>()
            // Each transform array is read at a fixed length (3, 4, 3, 16), so a shorter array
            // throws. Unnamed nodes become Node_<index>.
            for (i in 0 until nodesJson.length()) {
                val nodeObj = nodesJson.getJSONObject(i)
                nodes.add(GltfNode(
                    nodeObj.optString("name", "Node_$i"),
                    if (nodeObj.has("mesh")) nodeObj.getInt("mesh") else null,
                    nodeObj.optJSONArray("translation")?.let { arr ->
                        FloatArray(3) { arr.getDouble(it).toFloat() }
                    },
                    nodeObj.optJSONArray("rotation")?.let { arr ->
                        FloatArray(4) { arr.getDouble(it).toFloat() }
                    },
                    nodeObj.optJSONArray("scale")?.let { arr ->
                        FloatArray(3) { arr.getDouble(it).toFloat() }
                    },
                    nodeObj.optJSONArray("matrix")?.let { arr ->
                        FloatArray(16) { arr.getDouble(it).toFloat() }
                    },
                    nodeObj.optJSONArray("children")?.let { arr ->
                        ArrayList<Int>(arr.length()).also { ch ->
                            repeat(arr.length()) { idx -> ch.add(arr.getInt(idx)) }
                        }
                    },
                    nodeObj.optJSONObject("extras")
                ))
            }

            // Build meshes from scene
            val sceneRoots = if (scenesJson != null && sceneIndex < scenesJson.length()) {
                // Used only when scenes exists and the index is in range; otherwise null is passed
                // and GlbParser.findSceneRoots works from the children lists alone.
                val scene = scenesJson.getJSONObject(sceneIndex)
                val nodesArray = scene.getJSONArray("nodes")
                ArrayList<Int>(nodesArray.length()).also { roots ->
                    repeat(nodesArray.length()) { idx -> roots.add(nodesArray.getInt(idx)) }
                }
            } else null

            // Root nodes to start the traversal from
            val roots = GlbParser.findSceneRoots(ArrayList(nodes.map { it.children ?: emptyList<Int>() }), sceneRoots)

            // The root parent matrix is this file's axes rotation from ModelCache or the
            // ModelAxes() default, so it reaches every vertex through the product in
            // addNodeMeshes.
            val identityMatrix = modelAxes.rotationMatrix()

            // Meshes are appended depth-first, in the order the roots are listed and then each
            // node's children.
            roots.forEach { rootIndex ->
                addNodeMeshes(
                    nodeIndex = rootIndex as Int,
                    nodes = nodes,
                    meshes = meshes,
                    accessors = accessors,
                    bufferViews = bufferViews,
                    buffers = buffers,
                    materials = materials,
                    parentMatrix = identityMatrix,
                    out = elements
                )
            }

            // Extract metadata
            gltf.optJSONObject("asset")?.let { asset ->
                generator = asset.optString("generator", "GLB Model")
            }

            var elemIdx = 0
            // Formats up to the first 10 indices using absolute gets plus a position reset, so the
            // buffer is left at 0. A buffer whose class does not match indexType prints -1 for
            // each slot.
            fun describeIndices(el: GlbMesh): String {
                try {
                    val indexCount = el.indexCount
                    val indexType = el.indexType
                    val indexBuffer = el.indexBuffer
                    val limit = minOf(10, indexCount)
                    val sb = StringBuilder()

                    when (indexType) {
                        GLES20.GL_UNSIGNED_BYTE -> {
                            val b = indexBuffer as? ByteBuffer
                            b?.position(0)
                            for (i in 0 until limit) {
                                sb.append(b?.get(i)?.toInt()?.and(0xFF) ?: -1)
                                if (i < limit - 1) sb.append(", ")
                            }
                            b?.position(0) // Reset position
                        }
                        GLES20.GL_UNSIGNED_SHORT -> {
                            val b = indexBuffer as? ShortBuffer
                            b?.position(0)
                            for (i in 0 until limit) {
                                sb.append(b?.get(i)?.toInt()?.and(0xFFFF) ?: -1)
                                if (i < limit - 1) sb.append(", ")
                            }
                            b?.position(0) // Reset position
                        }
                        GLES20.GL_UNSIGNED_INT -> {
                            val b = indexBuffer as? IntBuffer
                            b?.position(0)
                            for (i in 0 until limit) {
                                sb.append(b?.get(i) ?: -1)
                                if (i < limit - 1) sb.append(", ")
                            }
                            b?.position(0) // Reset position
                        }
                        else -> sb.append("unknown index type: $indexType")
                    }
                    return sb.toString()
                } catch (e: Exception) {
                    return "Error reading indices: ${e.message}"
                }
            }

            // Описание первых вершин для отладки
            val describeVertices: (GlbMesh) -> String = { el: GlbMesh ->
                // число float на вершину
                var stride = el.vertexStride
                if (stride < 3) stride = 3
                val vertexCount = minOf(3, el.vertexBuffer.limit() / stride)
                IntRange(0, vertexCount - 1).joinToString(prefix = "") { vi ->
                    val trio = IntArray(0).let { _ ->
                        // read 3 floats from float buffer starting at vi * stride
                        val base = vi * stride
                        // Absolute gets do not move the position. stride is clamped to at least 3
                        // above, so x, y and z stay inside one vertex: for stride 8, vertex 1 is
                        // read from floats 8, 9 and 10.
                        val x = el.vertexBuffer.get(base)
                        val y = el.vertexBuffer.get(base + 1)
                        val z = el.vertexBuffer.get(base + 2)
                        floatArrayOf(x, y, z)
                    }
                    "    v[$vi] = (${trio[0]}, ${trio[1]}, ${trio[2]})\n"
                }
            }

            // The position reset after the text keeps each vertex buffer at 0 for whatever reads
            // it next.
            for (el in elements) {
                val vertexCount = el.vertexBuffer.capacity() / el.vertexStride
                // Debug report text; building it reads the buffer samples
                """
                ===== MESH [$elemIdx] DEBUG =====
                id: ${el.meshId}
                name: ${el.meshName}
                type: ${el.meshType}
                layerName: ${el.layerName}
                vertexBuffer.capacity: ${el.vertexBuffer.capacity()}
                vertexStride: ${el.vertexStride}
                hasNormals: ${el.hasNormals}
                vertexCount: $vertexCount
                indexCount: ${el.indexCount}
                indexType: ${el.indexType}
                color: ${el.color.joinToString()}
                position: ${el.position.joinToString()}
                scale: ${el.scale.joinToString()}
                
                // Первые 3 вершины (позиции):
                vertices sample: ${describeVertices(el)}
                
                // Первые 10 индексов (если есть):
                indices sample: ${describeIndices(el)}
                ================================
            """.trimIndent()

                // сброс позиции, чтобы буфер оставался корректным дальше по пайплайну
                el.vertexBuffer.position(0)
                elemIdx++
            }
            // Все трансформы тождественные: геометрия уже в мировых координатах
            if (elements.isNotEmpty()) {
                // Every element gets new arrays for position (0,0,0) and scale (1,1,1), so no two
                // meshes share them. Geometry is unchanged, because createPrimitiveMesh already
                // baked the world matrix into the vertices.
                val overridden = ArrayList<GlbMesh>(elements.size)
                for (el in elements) {
                    // position = 0,0,0 и scale = 1,1,1
                    val newPos = floatArrayOf(0f, 0f, 0f)
                    val newScale = floatArrayOf(1f, 1f, 1f)

                    overridden.add(
                        el.copy(
                            position = newPos,
                            scale = newScale
                            // другие поля не трогаем
                        )
                    )
                }
                // заменяем elements на переопределённые (остальные поля сохранены)
                for (idx in overridden.indices) {
                    // Written back at the same indices, so the order from the scene walk is kept.
                    elements[idx] = overridden[idx]
                }
            }

            // контрольный отчёт после замены трансформов
            var midx = 0
            for (el in elements) {
                el.vertexBuffer.position(0)
                """
                Mesh [$midx] after transform:
                vertices sample: ${describeVertices(el)}
            """.trimIndent()
                el.vertexBuffer.position(0)
                midx++
            }
            // sourceId is left empty here; loadGlbFile sets it to the file hash.
            return glbModel(version = version, generator = generator, elements = elements)

        } catch (e: Exception) {
            Log.e("GlbModelLoader", "Error parsing GLB JSON", e)
            return null
        }
    }

    /**
     * Resolves texture, then image, then bytes. Images in a bufferView are copied out of the BIN
     * chunk; data: URIs must declare ;base64 and are decoded. Any other URI or a missing image
     * gives null. The bytes are not decoded as an image here. Wrap modes come from the sampler and
     * default to GL_REPEAT.
     */
    private fun loadBaseColorTexture(
        textureIndex: Int,
        texturesJson: JSONArray?,
        imagesJson: JSONArray?,
        samplersJson: JSONArray?,
        buffers: ArrayList<GltfBuffer>,
        bufferViewsJson: JSONArray
    ): GlbTexture? {
        val textureJson = texturesJson?.optJSONObject(textureIndex) ?: return null
        val imageJson = imagesJson?.optJSONObject(textureJson.optInt("source", -1))
        val bytes = imageJson?.let { image ->
            when {
                image.has("bufferView") -> {
                    val bufferView = bufferViewsJson.getJSONObject(image.getInt("bufferView"))
                    // duplicate, so setting the position does not disturb the chunk buffer shared
                    // with accessor reads.
                    val source = buffers[bufferView.optInt("buffer", 0)].data.duplicate()
                    val offset = bufferView.optInt("byteOffset", 0)
                    val length = bufferView.getInt("byteLength")
                    // Bounds check before copying: in a 1000-byte chunk, offset 900 allows at most
                    // 100 bytes. require throws IllegalArgumentException, which the caller logs
                    // and turns into a null texture.
                    require(offset >= 0 && length > 0 && length <= source.limit() - offset)
                    source.position(offset)
                    // source::get fills the whole array starting at the position set just above.
                    ByteArray(length).also(source::get)
                }
                image.optString("uri").startsWith("data:") -> {
                    val uri = image.getString("uri")
                    // Only the text before the first comma is checked, such as
                    // data:image/png;base64; everything after it is the payload.
                    require(uri.substringBefore(',').endsWith(";base64"))
                    Base64.decode(uri.substringAfter(','), Base64.DEFAULT)
                }
                else -> null
            }
        } ?: return null
        // A missing sampler or an index of -1 gives null, and both wrap modes then default to
        // GL_REPEAT.
        val sampler = samplersJson?.optJSONObject(textureJson.optInt("sampler", -1))
        return GlbTexture(
            bytes = bytes,
            wrapS = sampler?.optInt("wrapS", GLES20.GL_REPEAT) ?: GLES20.GL_REPEAT,
            wrapT = sampler?.optInt("wrapT", GLES20.GL_REPEAT) ?: GLES20.GL_REPEAT
        )
    }

    /**
     * Stateless mesh-building helpers; each takes its tables as arguments, so results depend only
     * on the inputs.
     */
    companion object {
        /**
         * Guesses a category from the axis-aligned bounding box of the first vertexCount
         * positions; rules are tried in order and the first match wins. Examples (x×y×z):
         * 0.4×3×0.4 is columns since 3 > 1.2; 6×0.5×0.3 has max 6, mid 0.5, min 0.3, and 6 > 1.5
         * with |0.5 − 0.3| < 1.8, so beams; 5×0.2×4 fails both and is slabs. Fewer than 3 vertices
         * gives default.
         */
        private fun classifyShape(vertices: FloatArray, stride: Int, vertexCount: Int): String {
            if (vertexCount < 3) return "default"
            var minX = Float.MAX_VALUE
            var minY = Float.MAX_VALUE
            var minZ = Float.MAX_VALUE
            var maxX = -Float.MAX_VALUE
            var maxY = -Float.MAX_VALUE
            var maxZ = -Float.MAX_VALUE

            for (i in 0 until vertexCount) {
                val base = i * stride
                val x = vertices[base]
                val y = vertices[base + 1]
                val z = vertices[base + 2]
                minX = minOf(minX, x)
                minY = minOf(minY, y)
                minZ = minOf(minZ, z)
                maxX = maxOf(maxX, x)
                maxY = maxOf(maxY, y)
                maxZ = maxOf(maxZ, z)
            }

            val dx = maxX - minX
            val dy = maxY - minY
            val dz = maxZ - minZ
            val maxDim = maxOf(dx, dy, dz)
            val minDim = minOf(dx, dy, dz)
            // Middle extent as total minus largest and smallest: for 6, 0.5 and 0.3 it is 0.5.
            val midDim = dx + dy + dz - maxDim - minDim
            val centerY = (minY + maxY) / 2f

            return when {
                dy > dx * 3 && dy > dz * 3 -> "columns"
                maxDim > midDim * 3 && abs(dy - minDim) < maxDim * 0.3f -> "beams"
                dx > dy * 3 && dz > dy * 3 -> "slabs"
                dy > minDim * 4 && maxDim > minDim * 4 -> "walls"
                // These two rules use absolute heights, and the vertices they see have already
                // been moved by the world matrix.
                centerY < 0.5f && maxDim > dy * 2 -> "foundation"
                centerY > 3f -> "roof"
                maxDim > minDim * 5 && abs(dx - dz) < maxDim * 0.1f -> "pipes"
                else -> "default"
            }
        }

        /**
         * Converts a loaded model back to a raw model with plain vertex and index arrays.
         */
        @JvmStatic
        fun toRawModel(model: GlbModel): RawGlbModel {
            // Copies each mesh's floats and widens its indices to Int, so the result holds no GL
            // buffers. hasUV is inferred from the stride: 5 (position and UV) and 8 (position,
            // normal, UV) carry UVs, while 3 and 6 do not.
            val meshes = model.elements.map { element ->
                val vertexBuffer = element.vertexBuffer
                val indexBuffer = element.indexBuffer
                val indexCount = element.indexCount
                val capacity = vertexBuffer.capacity()
                val stride = element.vertexStride
                // Debug report text
                "\nmesh=${element.meshId}\ncapacity=$capacity\nvertexStride=$stride\nhasNormals=${element.hasNormals}\nvertexCount=${capacity / stride}\n".trimIndent()
                // The bulk get is relative and advances the position, so it is set to 0 before and
                // reset after. All capacity floats are copied, not just up to the limit.
                vertexBuffer.position(0)
                val vertices = FloatArray(capacity)
                vertexBuffer.get(vertices)
                vertexBuffer.position(0)
                val hasUV = stride == 5 || stride == 8
                // Masks keep the unsigned value: a stored byte -1 becomes 255 and a short -1
                // becomes 65535. An unknown index type yields 0..indexCount-1. Each cast throws if
                // the buffer class does not match indexType.
                val indices = when (element.indexType) {
                    GLES20.GL_UNSIGNED_BYTE -> {
                        val b = indexBuffer as ByteBuffer
                        b.position(0)
                        IntArray(indexCount) { b.get().toInt() and 0xFF }
                    }
                    GLES20.GL_UNSIGNED_SHORT -> {
                        val b = indexBuffer as ShortBuffer
                        b.position(0)
                        IntArray(indexCount) { b.get().toInt() and 0xFFFF }
                    }
                    GLES20.GL_UNSIGNED_INT -> {
                        val b = indexBuffer as IntBuffer
                        b.position(0)
                        IntArray(indexCount) { b.get() }
                    }
                    else -> IntArray(indexCount) { it }
                }
                // maxIndex is 0 for an empty mesh; convertModel uses it to choose the index width.
                val maxIndex = indices.maxOrNull() ?: 0
                RawMesh(
                    id = element.meshId,
                    name = element.meshName,
                    type = element.meshType,
                    vertices = vertices,
                    hasUV = hasUV,
                    hasNormals = element.hasNormals,
                    vertexStride = stride,
                    indices = indices,
                    maxIndex = maxIndex,
                    position = element.position.clone(),
                    scale = element.scale.clone(),
                    color = element.color.clone(),
                    hasTransparency = element.hasTransparency,
                    layerName = element.layerName,
                    baseColorTexture = element.baseColorTexture,
                    metadata = element.metadata
                )
            }
            return RawGlbModel(version = model.version, name = model.name, elements = meshes)
        }

        /**
         * Depth-first walk. Builds the node's local matrix, multiplies it under the parent's,
         * emits one GlbMesh per primitive of the node's mesh, then recurses into the children with
         * the combined matrix.
         */
        private fun addNodeMeshes(
            nodeIndex: Int,
            nodes: ArrayList<GltfNode>,
            meshes: ArrayList<GltfMeshData>,
            accessors: ArrayList<GltfAccessor>,
            bufferViews: ArrayList<GltfBufferView>,
            buffers: ArrayList<GltfBuffer>,
            materials: ArrayList<GltfMaterial>,
            parentMatrix: FloatArray,
            out: ArrayList<GlbMesh>
        ) {
            // An out-of-range node index is skipped, so bad child or root indices are ignored
            // rather than failing the load.
            if (nodeIndex < 0 || nodeIndex >= nodes.size) return
            val node = nodes[nodeIndex]
            val nodeMatrix = FloatArray(16)
            Matrix.setIdentityM(nodeMatrix, 0)
            val nodeMatrixValue = node.matrix
            val nodeExtras = node.extras

            // A matrix, when present, replaces translation, rotation and scale. glTF stores
            // matrices column-major, the same layout android.opengl.Matrix uses, so it is copied
            // as is.
            if (nodeMatrixValue != null) {
                System.arraycopy(nodeMatrixValue, 0, nodeMatrix, 0, 16)
            } else {
                // Otherwise local = T × R × S: translateM, then the rotation multiplied on the
                // right, then scaleM, which also multiplies on the right. A vertex is therefore
                // scaled first, then rotated, then moved.
                val translation = node.translation
                if (translation != null) {
                    Matrix.translateM(nodeMatrix, 0, translation[0], translation[1], translation[2])
                }
                val rotation = node.rotation
                if (rotation != null) {
                    // Quaternion (x, y, z, w) to a column-major rotation; the formula assumes unit
                    // length. Entries 3, 7, 11 and 12 to 15 keep identity values. Example: 90°
                    // about Y is (0, 0.7071, 0, 0.7071), giving [0] = 0, [2] = -1, [8] = 1, [10] =
                    // 0, which maps +X to -Z.
                    val x = rotation[0]
                    val y = rotation[1]
                    val z = rotation[2]
                    val w = rotation[3]
                    val xx = x * x
                    val yy = y * y
                    val zz = z * z
                    val xy = x * y
                    val xz = x * z
                    val yz = y * z
                    val wx = w * x
                    val wy = w * y
                    val wz = w * z
                    val quaternionMatrix = FloatArray(16)
                    Matrix.setIdentityM(quaternionMatrix, 0)
                    quaternionMatrix[0] = 1f - 2f * (yy + zz)
                    quaternionMatrix[1] = 2f * (xy + wz)
                    quaternionMatrix[2] = 2f * (xz - wy)
                    quaternionMatrix[4] = 2f * (xy - wz)
                    quaternionMatrix[5] = 1f - 2f * (xx + zz)
                    quaternionMatrix[6] = 2f * (yz + wx)
                    quaternionMatrix[8] = 2f * (xz + wy)
                    quaternionMatrix[9] = 2f * (yz - wx)
                    quaternionMatrix[10] = 1f - 2f * (xx + yy)
                    val rotated = FloatArray(16)
                    Matrix.multiplyMM(rotated, 0, nodeMatrix, 0, quaternionMatrix, 0)
                    System.arraycopy(rotated, 0, nodeMatrix, 0, 16)
                }
                val scale = node.scale
                if (scale != null) {
                    Matrix.scaleM(nodeMatrix, 0, scale[0], scale[1], scale[2])
                }
            }

            val finalMatrix = FloatArray(16)
            // finalMatrix = parent × local, so the parent transform applies after the node's own;
            // children receive it as their parent.
            Matrix.multiplyMM(finalMatrix, 0, parentMatrix, 0, nodeMatrix, 0)
            val meshIndex = node.mesh
            // A mesh index past the end is ignored instead of failing the load.
            if (meshIndex != null && meshIndex < meshes.size) {
                val meshData = meshes[meshIndex]
                meshData.primitives.forEachIndexed { primIndex, prim ->
                    val element = createPrimitiveMesh(
                        primitive = prim as GltfPrimitive,
                        accessors = accessors,
                        buffers = buffers,
                        bufferViews = bufferViews,
                        materials = materials,
                        meshName = meshData.name,
                        meshIndex = primIndex,
                        worldMatrix = finalMatrix,
                        nodeName = node.name,
                        extras = nodeExtras ?: meshData.extras
                    )
                    if (element != null) {
                        // Node extras take precedence over mesh extras, as in the
                        // createPrimitiveMesh call. With an ifcGuid, the id from
                        // createPrimitiveMesh (<guid>_prim_<i>) is kept. Without one it becomes
                        // node:<nodeIndex>:primitive:<i>, e.g. node:7:primitive:0, and
                        // metadata.elementId becomes node:7. Null metadata stays null.
                        val extras = nodeExtras ?: meshData.extras
                        val explicitGuid = extras?.optString("ifcGuid")?.takeIf { it.isNotBlank() }
                        val elementId = explicitGuid ?: "node:$nodeIndex"
                        val partId = if (explicitGuid != null) element.meshId else "$elementId:primitive:$primIndex"
                        val metadata = element.metadata?.copy(elementId = elementId)
                        out.add(element.copy(meshId = partId, metadata = metadata))
                    }
                }
            }

            node.children?.forEach { childIndex ->
                addNodeMeshes(
                    nodeIndex = childIndex as Int,
                    nodes = nodes,
                    meshes = meshes,
                    accessors = accessors,
                    bufferViews = bufferViews,
                    buffers = buffers,
                    materials = materials,
                    parentMatrix = finalMatrix,
                    out = out
                )
            }
        }

        /**
         * Turns one primitive into a GlbMesh whose world-space vertices are interleaved as
         * position, normal, UV. Steps: validate attributes, pick the UV set, interleave, transform
         * UVs, move positions, rotate and renormalize normals and write them back, read or
         * generate indices, then classify the part and build metadata. A GlbFormatException is
         * rethrown and aborts the load; other errors are logged and drop only this primitive
         * (null).
         */
        private fun createPrimitiveMesh(
            primitive: GltfPrimitive,
            accessors: ArrayList<GltfAccessor>,
            buffers: ArrayList<GltfBuffer>,
            bufferViews: ArrayList<GltfBufferView>,
            materials: ArrayList<GltfMaterial>,
            meshName: String,
            meshIndex: Int,
            worldMatrix: FloatArray,
            nodeName: String,
            extras: JSONObject?
        ): GlbMesh? {
            try {
                @Suppress("UNCHECKED_CAST")
                val attributes = primitive.attributes as LinkedHashMap<String, Int>
                // -1 when the primitive names no material.
                val materialIndex = primitive.material

                // Get position attribute
                val posAccessorIndex = attributes["POSITION"] ?: return null
                // No POSITION means nothing to draw, so the primitive is skipped without error. A
                // bad accessor index throws IndexOutOfBoundsException, which is not a
                // GlbFormatException, so only this primitive is dropped.
                val posAccessor = accessors[posAccessorIndex]
                val indicesAccessorIndex = primitive.indices
                // Same for a bad indices index: only this primitive is lost.
                val indicesAccessor = indicesAccessorIndex?.let { accessors[it] }

                if (posAccessor.type != "VEC3") {
                    throw GlbFormatException("Некорректные координаты вершин GLB.")
                }
                val vertexCount = posAccessor.count
                // Each NORMAL must be VEC3 and each TEXCOORD_n VEC2, with exactly one entry per
                // vertex; the loops below index those arrays by vertex and rely on it.
                attributes.forEach { (attribute, accessorIndex) ->
                    if (attribute == "NORMAL" || attribute.startsWith("TEXCOORD_")) {
                        val accessor = accessors.getOrNull(accessorIndex)
                        val expectedType = if (attribute == "NORMAL") "VEC3" else "VEC2"
                        if (accessor == null || accessor.count != vertexCount || accessor.type != expectedType) {
                            throw GlbFormatException("Количество или формат атрибутов вершин GLB не совпадает.")
                        }
                    }
                }
                // getOrNull turns the -1 default and any out-of-range index into null.
                val material = materials.getOrNull(materialIndex)
                // This works on a copy, so the primitive's own attribute map is unchanged. When
                // the material has a texture, TEXCOORD_0 is replaced by the set named in the
                // material's texCoord. If that set is absent, the vertices get no UVs at all.
                val vertexAttributes = LinkedHashMap(attributes).also { selected ->
                    if (material?.texture != null) {
                        selected.remove("TEXCOORD_0")
                        attributes["TEXCOORD_${material.texCoord}"]?.let { selected["TEXCOORD_0"] = it }
                    }
                }
                // The interleaved layout and the stride below both follow the same
                // vertexAttributes keys, so offsets agree: 8 = xyz + normal + uv, 6 = xyz +
                // normal, 5 = xyz + uv, 3 = xyz.
                val vertices = buildInterleavedVertices(posAccessor, vertexAttributes, accessors, buffers, bufferViews)
                val hasNormals = attributes["NORMAL"] != null
                // Normals are read again into their own array so they can be transformed
                // separately and written back over the untransformed copies interleaved above.
                val normals: FloatArray? = if (hasNormals) {
                    val normalAccessor = accessors[attributes["NORMAL"]!!]
                    val normalBuffer = getAccessorBuffer(normalAccessor, bufferViews, buffers)
                    readAccessorFloats(normalAccessor, normalBuffer)
                } else {
                    null
                }
                val hasTexCoord = vertexAttributes["TEXCOORD_0"] != null
                val stride = when {
                    hasNormals && hasTexCoord -> 8
                    hasNormals -> 6
                    hasTexCoord -> 5
                    else -> 3
                }
                // Applies the texture transform as scale, rotation, then offset: u' = cos·u·su −
                // sin·v·sv + ox and v' = sin·u·su + cos·v·sv + oy. Example: scale (2,2), rotation
                // 0, offset (0.5,0) turns (0.25, 0.5) into (1.0, 1.0). Skipped without a material
                // texture, since the mesh then gets no baseColorTexture.
                if (hasTexCoord && material?.texture != null) {
                    val uvOffset = if (hasNormals) 6 else 3
                    val rotation = cos(material.uvRotation)
                    val rotationSin = sin(material.uvRotation)
                    for (vertexStart in 0..vertices.lastIndex step stride) {
                        val u0 = vertices[vertexStart + uvOffset] * material.uvScale[0]
                        val v0 = vertices[vertexStart + uvOffset + 1] * material.uvScale[1]
                        vertices[vertexStart + uvOffset] = rotation * u0 + material.uvOffset[0] - rotationSin * v0
                        vertices[vertexStart + uvOffset + 1] = v0 * rotation + (u0 * rotationSin + material.uvOffset[1])
                    }
                }
                // Positions are transformed as points (w = 1), so translation applies; x, y and z
                // are replaced in place, and the normal and UV slots are left alone.
                for (vertexStart in 0..vertices.lastIndex step stride) {
                    val transformedPosition = FloatArray(4).also { output ->
                        Matrix.multiplyMV(
                            output,
                            0,
                            worldMatrix,
                            0,
                            floatArrayOf(
                                vertices[vertexStart],
                                vertices[vertexStart + 1],
                                vertices[vertexStart + 2],
                                1f
                            ),
                            0
                        )
                    }
                    vertices[vertexStart] = transformedPosition[0]
                    vertices[vertexStart + 1] = transformedPosition[1]
                    vertices[vertexStart + 2] = transformedPosition[2]
                }
                if (hasNormals && normals != null) {
                    // Translation is zeroed and normals use w = 0, so only the rotation and scale
                    // part of the world matrix acts on them.
                    val normalMatrix = FloatArray(16).also { output ->
                        System.arraycopy(worldMatrix, 0, output, 0, 16)
                        output[12] = 0f
                        output[13] = 0f
                        output[14] = 0f
                    }
                    normals.indices.step(3).forEach { start ->
                        val transformed = FloatArray(4).also { output ->
                            Matrix.multiplyMV(
                                output,
                                0,
                                normalMatrix,
                                0,
                                floatArrayOf(normals[start], normals[start + 1], normals[start + 2], 0f),
                                0
                            )
                        }
                        val length = sqrt(
                            transformed[2] * transformed[2] +
                                (transformed[1] * transformed[1] +
                                    transformed[0] * transformed[0])
                        )
                        // Renormalized because scale changes length; a result shorter than 0.0001
                        // keeps the untransformed normal rather than dividing by almost zero.
                        // Example: scale 2 turns (0,1,0) into (0,2,0), which becomes (0,1,0)
                        // again.
                        if (length > 0.0001f) {
                            normals[start] = transformed[0] / length
                            normals[start + 1] = transformed[1] / length
                            normals[start + 2] = transformed[2] / length
                        }
                    }
                }

                // Writes the transformed normals over slots 3..5 of each vertex, the offset used
                // whenever normals are present.
                if (hasNormals && normals != null) {
                    for (i in 0 until vertexCount) {
                        val ni = i * 3
                        val vi = i * stride
                        vertices[vi + 3] = normals[ni]
                        vertices[vi + 4] = normals[ni + 1]
                        vertices[vi + 5] = normals[ni + 2]
                    }
                }
                // Native order for GL, and position(0) after put so reading starts at the first
                // float.
                val vertexBuffer = ByteBuffer.allocateDirect(GlbParser.computeSize(vertices.size, 1, Float.SIZE_BYTES)).order(ByteOrder.nativeOrder()).asFloatBuffer()
                vertexBuffer.put(vertices)
                vertexBuffer.position(0)
                // Without an indices accessor the vertices are drawn in order as 0..vertexCount-1,
                // stored as shorts unless the largest index exceeds 65535.
                val (indexBuffer, indexType, effectiveIndexCount) = if (indicesAccessor != null) {
                    readIndices(indicesAccessor, bufferViews, buffers)
                } else {
                    // generate simple indices sequentially
                    val generatedIndices = IntArray(vertexCount) { it }
                    val maxIndexLocal = generatedIndices.maxOrNull() ?: 0
                    if (maxIndexLocal > 65535) {
                        val b = ByteBuffer.allocateDirect(GlbParser.computeSize(vertexCount, 1, Int.SIZE_BYTES)).order(ByteOrder.nativeOrder()).asIntBuffer()
                        generatedIndices.forEach { b.put(it) }
                        b.position(0)
                        Triple<Buffer, Int, Int>(b, GLES20.GL_UNSIGNED_INT, vertexCount)
                    } else {
                        val b = ByteBuffer.allocateDirect(GlbParser.computeSize(vertexCount, 1, Short.SIZE_BYTES)).order(ByteOrder.nativeOrder()).asShortBuffer()
                        generatedIndices.forEach { b.put(it.toShort()) }
                        b.position(0)
                        Triple<Buffer, Int, Int>(b, GLES20.GL_UNSIGNED_SHORT, vertexCount)
                    }
                }
                // Геометрия уже в мировых координатах, поэтому трансформ элемента единичный
                val position = FloatArray(3) { 0f }
                val scale = FloatArray(3) { 1f }
                // Определяем тип
                val lowerName = "$nodeName $meshName".lowercase()
                // Type detection: a non-blank extras.inspectorType wins and is pluralised.
                // Otherwise English and Russian keywords in the lowercased node and mesh names are
                // tested in order, and only if none matches does classifyShape look at the
                // bounding box. Order matters: a node named Concrete Wall becomes walls because
                // wall is tested before concrete.
                val inspectorType = extras?.optString("inspectorType")?.takeIf { it.isNotBlank() }
                val type = if (inspectorType != null) {
                    when (inspectorType) {
                        "wall" -> "walls"
                        "column" -> "columns"
                        "beam" -> "beams"
                        "slab" -> "slabs"
                        "floor" -> "floors"
                        "door" -> "doors"
                        "rebar" -> "rebar"
                        else -> inspectorType
                    }
                } else {
                    when {
                        lowerName.contains("rebar") || lowerName.contains("reinforcing")
                                || lowerName.contains("armatur") || lowerName.contains("арматур") -> "rebar"
                        lowerName.contains("wall") || lowerName.contains("стен") -> "walls"
                        lowerName.contains("column") || lowerName.contains("pillar")
                                || lowerName.contains("колон") -> "columns"
                        lowerName.contains("foundation") || lowerName.contains("footing")
                                || lowerName.contains("фундамент") -> "foundation"
                        lowerName.contains("roof") || lowerName.contains("крыш")
                                || lowerName.contains("кров") -> "roof"
                        lowerName.contains("floor") || lowerName.contains("пола")
                                || lowerName.contains("полы") -> "floors"
                        lowerName.contains("slab") || lowerName.contains("плит")
                                || lowerName.contains("перекрыт") -> "slabs"
                        lowerName.contains("beam") || lowerName.contains("балк") -> "beams"
                        lowerName.contains("door") || lowerName.contains("двер") -> "doors"
                        lowerName.contains("stair") || lowerName.contains("лестниц") -> "stairs"
                        lowerName.contains("pipe") || lowerName.contains("труб") -> "pipes"
                        lowerName.contains("insulation") || lowerName.contains("утеплит")
                                || lowerName.contains("изоляц") -> "insulation"
                        lowerName.contains("glass") || lowerName.contains("window")
                                || lowerName.contains("стекл") || lowerName.contains("окн") -> "glass"
                        lowerName.contains("steel") || lowerName.contains("metal")
                                || lowerName.contains("метал") -> "steel"
                        lowerName.contains("wood") || lowerName.contains("дерев")
                                || lowerName.contains("timber") -> "wood"
                        lowerName.contains("concrete") || lowerName.contains("beton")
                                || lowerName.contains("бетон") -> "concrete"
                        else -> classifyShape(vertices, stride, vertexCount)
                    }
                }
                // layerName falls back to the detected type, e.g. walls.
                val layerName = extras?.optString("layerName")?.takeUnless { it.isBlank() } ?: type
                // meshType is the singular form: inspectorType as given except floor becomes slab;
                // detected plural types map back, e.g. walls → wall and floors → slab.
                val semanticType = if (inspectorType != null) {
                    if (inspectorType == "floor") "slab" else inspectorType
                } else {
                    when (type) {
                        "walls" -> "wall"
                        "columns" -> "column"
                        "beams" -> "beam"
                        "slabs", "floors" -> "slab"
                        "doors" -> "door"
                        "windows" -> "glass"
                        else -> type
                    }
                }
                // Material color when the index is valid, cloned so meshes never share the array;
                // otherwise 0.7 gray, with alpha 0.5 on the glass layer. hasTransparency below
                // follows alpha < 1.
                val baseColor = if (materialIndex in materials.indices) {
                    materials[materialIndex].baseColor.clone()
                } else {
                    floatArrayOf(0.7f, 0.7f, 0.7f, if (layerName == "glass") 0.5f else 1.0f)
                }
                // elementId is ifcGuid or the node name, and partId appends _prim_<meshIndex>,
                // e.g. Wall_01_prim_0. addNodeMeshes may replace both.
                val elementId = extras?.optString("ifcGuid")?.takeIf { it.isNotBlank() } ?: nodeName
                val partId = "${elementId}_prim_${meshIndex}"
                // displayName from extras overrides only the shown name; meshType and metadata are
                // unaffected.
                val displayName = extras?.optString("displayName")?.takeIf { it.isNotBlank() } ?: meshName
                return glbMesh(
                    meshId = partId,
                    meshName = displayName,
                    meshType = semanticType,
                    vertexBuffer = vertexBuffer,
                    indexBuffer = indexBuffer,
                    indexCount = effectiveIndexCount,
                    indexType = indexType,
                    position = position,        // {0,0,0}
                    scale = scale,              // {1,1,1}
                    color = baseColor,
                    textureId = null,
                    hasTransparency = baseColor[3] < 1.0f,
                    layerName = layerName,
                    hasNormals = hasNormals,
                    vertexStride = stride,
                    baseColorTexture = if (hasTexCoord) material?.texture else null,
                    metadata = ElementMetadata(
                        elementId = extras?.optString("ifcGuid")?.takeIf { it.isNotBlank() } ?: nodeName,
                        ifcType = extras?.optString("ifcType") ?: "",
                        material = PropertyExtractor.resolveMaterialName(material?.name ?: "", extras),
                        properties = PropertyExtractor.collectProperties(extras)
                    )
                )
            } catch (e: Exception) {
                if (e is GlbFormatException) throw e
                Log.e("GlbModelLoader", "Error creating mesh from primitive: ${e.message}", e)
                return null
            }
        }

        /**
         * Packs positions, then NORMAL and TEXCOORD_0 if present, into one float array with stride
         * 3, 5, 6 or 8. Other attributes in the map are not copied. Example with stride 8, vertex
         * 2: position at floats 16–18, normal at 19–21, UV at 22–23.
         */
        private fun buildInterleavedVertices(
            posAccessor: GltfAccessor,
            attributes: LinkedHashMap<String, Int>,
            accessors: ArrayList<GltfAccessor>,
            buffers: ArrayList<GltfBuffer>,
            bufferViews: ArrayList<GltfBufferView>
        ): FloatArray {
            val posBuffer = getAccessorBuffer(posAccessor, bufferViews, buffers)
            val positions = readAccessorFloats(posAccessor, posBuffer)
            val vertexCount = posAccessor.count
            val hasNormals = attributes["NORMAL"] != null
            val hasTexCoord = attributes["TEXCOORD_0"] != null
            val baseStride = when { hasNormals && hasTexCoord -> 8; hasNormals -> 6; hasTexCoord -> 5; else -> 3 }
            val result = FloatArray(GlbParser.computeSize(vertexCount, baseStride, Float.SIZE_BYTES) / Float.SIZE_BYTES)
            for (i in 0 until vertexCount) {
                // Source arrays are packed per attribute: positions and normals step by 3 floats,
                // UVs by 2.
                val si = i * 3
                val di = i * baseStride
                result[di] = positions[si]; result[di + 1] = positions[si + 1]; result[di + 2] = positions[si + 2]
            }
            if (hasNormals) {
                val nAcc = accessors[attributes["NORMAL"]!!]
                val nArr = readAccessorFloats(nAcc, getAccessorBuffer(nAcc, bufferViews, buffers))
                for (i in 0 until vertexCount) {
                    val si = i * 3; val di = i * baseStride
                    result[di + 3] = nArr[si]; result[di + 4] = nArr[si + 1]; result[di + 5] = nArr[si + 2]
                }
            }
            if (hasTexCoord) {
                val uvAcc = accessors[attributes["TEXCOORD_0"]!!]
                val uvArr = readAccessorFloats(uvAcc, getAccessorBuffer(uvAcc, bufferViews, buffers))
                val uvOff = if (hasNormals) 6 else 3
                for (i in 0 until vertexCount) {
                    val si = i * 2; val di = i * baseStride + uvOff
                    result[di] = uvArr[si]; result[di + 1] = uvArr[si + 1]
                }
            }
            return result
        }

        /**
         * Returns accessor data as a little-endian buffer; strided data is packed into a new buffer.
         */
        private fun getAccessorBuffer(
            accessor: GltfAccessor,
            bufferViews: ArrayList<GltfBufferView>,
            buffers: ArrayList<GltfBuffer>
        ): ByteBuffer {
            // The layout fields are used as follows: start is the first byte in the chunk, stride
            // the distance between elements, columns and columnBytes the component count and size,
            // columnStride the distance between components, and packedBytes the gap-free length.
            val layout = GlbParser.buildAccessorLayout(accessor, bufferViews, buffers)
            val byteLength = layout.packedBytes
            val componentStep = layout.columnStride
            val byteOffset = layout.start
            // duplicate, so the position and limit set below leave the shared chunk buffer
            // untouched.
            val source = buffers[bufferViews[accessor.bufferViewIndex].bufferIndex].data.duplicate()
            val componentCount = layout.columns
            val componentSize = layout.columnBytes
            val byteStride = layout.stride
            // Contiguous data is returned as a zero-copy slice. Example: VEC3 floats with stride
            // 12 are sliced; the same data interleaved with stride 32 is copied below.
            if (byteStride == componentCount * componentSize && componentStep == componentSize) {
                // Tightly packed: return a slice without copying
                source.limit(byteLength + byteOffset)
                source.position(byteOffset)
                return source.slice().order(ByteOrder.LITTLE_ENDIAN)
            }
            // Otherwise each component is copied on its own. The arithmetic is done in Long and
            // converted back to Int for the buffer calls.
            val packed = ByteBuffer.allocateDirect(byteLength).order(ByteOrder.LITTLE_ENDIAN)
            for (element in 0 until accessor.count) {
                for (component in 0 until componentCount) {
                    // For element i and component c the bytes start at i·stride + start +
                    // c·columnStride; with stride 32, start 0 and 4-byte floats, element 2 reads
                    // at 64, 68 and 72. The limit is set before the position so the position never
                    // passes it.
                    val start = element.toLong() * byteStride + byteOffset + component * componentStep
                    source.limit((componentSize + start).toInt())
                    source.position(start.toInt())
                    // put(source) copies exactly the componentSize bytes between position and
                    // limit.
                    packed.put(source)
                }
            }
            // flip sets the limit to the bytes written and the position to 0, ready for readers.
            packed.flip()
            return packed
        }

        /**
         * Reads an index accessor into a direct buffer; returns (buffer, GL index type, count).
         */
        private fun readIndices(
            accessor: GltfAccessor,
            bufferViews: ArrayList<GltfBufferView>,
            buffers: ArrayList<GltfBuffer>
        ): Triple<Buffer, Int, Int> {
            // Indices must be SCALAR. The little-endian source is read relatively, and the output
            // goes to native-order direct buffers written by absolute index, then set to position
            // 0. Signed GL_SHORT data is reported as UNSIGNED_SHORT with the same bits, so -1 is
            // drawn as 65535. Other component types throw GlbFormatException, which fails the
            // load.
            GlbParser.require("Некорректный формат индексов GLB.", accessor.type == "SCALAR")
            val source = getAccessorBuffer(accessor, bufferViews, buffers)
            val count = accessor.count
            return when (accessor.componentType) {
                GLES20.GL_UNSIGNED_BYTE -> {
                    val bytes = ByteArray(count)
                    source.get(bytes)
                    // Byte indices keep 1 byte each; toRawModel and describeIndices mask them back
                    // to 0..255.
                    val b = ByteBuffer.allocateDirect(count).order(ByteOrder.nativeOrder())
                    b.put(bytes)
                    b.position(0)
                    Triple<Buffer, Int, Int>(b, GLES20.GL_UNSIGNED_BYTE, count)
                }
                GLES20.GL_SHORT -> {
                    val b = ByteBuffer.allocateDirect(GlbParser.computeSize(count, 1, 2)).order(ByteOrder.nativeOrder()).asShortBuffer()
                    for (i in 0 until count) {
                        b.put(i, source.short)
                    }
                    b.position(0)
                    Triple<Buffer, Int, Int>(b, GLES20.GL_UNSIGNED_SHORT, count)
                }
                GLES20.GL_UNSIGNED_SHORT -> {
                    val b = ByteBuffer.allocateDirect(GlbParser.computeSize(count, 1, 2)).order(ByteOrder.nativeOrder()).asShortBuffer()
                    for (i in 0 until count) {
                        // Masking then narrowing keeps the same 16 bits, so values above 32767
                        // still read as unsigned in GL.
                        b.put(i, (source.short.toInt() and 0xFFFF).toShort())
                    }
                    b.position(0)
                    Triple<Buffer, Int, Int>(b, GLES20.GL_UNSIGNED_SHORT, count)
                }
                GLES20.GL_UNSIGNED_INT -> {
                    val b = ByteBuffer.allocateDirect(GlbParser.computeSize(count, 1, 4)).order(ByteOrder.nativeOrder()).asIntBuffer()
                    for (i in 0 until count) {
                        b.put(i, source.int)
                    }
                    b.position(0)
                    Triple<Buffer, Int, Int>(b, GLES20.GL_UNSIGNED_INT, count)
                }
                else -> throw GlbFormatException("Неподдерживаемый тип индексов GLB.")
            }
        }

        /**
         * Converts accessor components to floats in element order (x0, y0, z0, x1, …). The size
         * check compares the stored byte size with what remains in buffer, so a short buffer
         * throws before any read.
         */
        private fun readAccessorFloats(accessor: GltfAccessor, buffer: ByteBuffer): FloatArray {
            val count = accessor.count
            val components = GlbParser.componentCount(accessor.type)
            val componentSize = when (accessor.componentType) {
                5120, 5121 -> 1  // BYTE, UNSIGNED_BYTE
                5122, 5123 -> 2  // SHORT, UNSIGNED_SHORT
                5124, 5125, 5126 -> 4  // INT, UNSIGNED_INT, FLOAT
                else -> throw GlbFormatException("Неизвестный тип данных GLB.")
            }
            GlbParser.require(
                "Недостаточно данных в буфере GLB.",
                GlbParser.computeSize(count, components, componentSize) <= buffer.remaining()
            )
            val result = FloatArray(GlbParser.computeSize(count, components, Float.SIZE_BYTES) / Float.SIZE_BYTES)

            // Sets little-endian on the buffer itself; asFloatBuffer takes the order at the moment
            // it is created, so this must come first.
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            when (accessor.componentType) {
                5126 -> buffer.asFloatBuffer().get(result)  // FLOAT
                5120 -> for (i in 0 until count * components) result[i] = buffer.get().toFloat()  // BYTE
                5121 -> for (i in 0 until count * components) result[i] = (buffer.get().toInt() and 0xFF).toFloat()  // UNSIGNED_BYTE
                5122 -> for (i in 0 until count * components) result[i] = buffer.short.toFloat()  // SHORT
                5123 -> for (i in 0 until count * components) result[i] = (buffer.short.toInt() and 0xFFFF).toFloat()  // UNSIGNED_SHORT
                else -> Log.w("GlbModelLoader", "Unsupported component type: ${accessor.componentType}")
            }
            // Normalized integers map to 0..1 for unsigned types and -1..1 for signed ones.
            // Example: unsigned byte 128 becomes 0.502; signed byte -128 becomes -1.0079, clamped
            // to -1.
            if (accessor.normalized) {
                for (i in result.indices) {
                    result[i] = when (accessor.componentType) {
                        5120 -> (result[i] / 127f).coerceAtLeast(-1f)
                        5121 -> result[i] / 255f
                        5122 -> (result[i] / 32767f).coerceAtLeast(-1f)
                        5123 -> result[i] / 65535f
                        else -> result[i]
                    }
                }
            }

            return result
        }

        /**
         * Builds a closed tube of radius 0.006 around the segment from start to end, with S sides,
         * in world coordinates (stride 3, identity transform). Rings 0..S give S+1 start/end
         * vertex pairs, the last repeating the first angle, and two centre vertices close the
         * ends. For S = 12: 26 ring vertices, 2 centres, 72 side indices and 72 cap indices.
         */
        private fun buildCylinder(
            perpx: Float, b1x: Float,
            perpy: Float, b1y: Float,
            perpz: Float, b1z: Float,
            sx: Float, sy: Float, sz: Float,
            ex: Float, ey: Float, ez: Float,
            color: FloatArray, S: Int, id: String
        ): GlbMesh {
            val verts = ArrayList<Float>()
            val indices = ArrayList<Short>()
            for (ring in 0..S) {
                val ang = 2f * Math.PI.toFloat() * ring / S.toFloat()
                val c = cos(ang); val s = sin(ang)
                // Offset = (sin·b1 + cos·perp) × 0.006, a point on a circle in the plane across
                // the bar; perp and b1 must be unit length and orthogonal for the radius to hold.
                val ox = (s*b1x + c*perpx) * 0.006f
                val oy = (s*b1y + c*perpy) * 0.006f
                val oz = (s*b1z + c*perpz) * 0.006f
                verts.add(sx + ox); verts.add(sy + oy); verts.add(sz + oz)
                verts.add(ex + ox); verts.add(ey + oy); verts.add(ez + oz)
            }
            for (i in 0 until S) {
                // Vertex 2i lies on the start ring and 2i+1 on the end ring at angle i; each
                // segment joins angles i and i+1 with two triangles.
                val tl = (i*2).toShort(); val bl = ((i+1)*2).toShort()
                val tr = (tl + 1).toShort(); val br = (bl + 1).toShort()
                indices.add(tl); indices.add(bl); indices.add(tr)
                indices.add(bl); indices.add(br); indices.add(tr)
            }
            // Centre indices follow the ring vertices: for S = 12, sc = 26 and ec = 27. With S at
            // most 12 the counts stay far below the short range.
            val sc = (verts.size / 3).toShort(); val ec = (sc + 1).toShort()
            verts.add(sx); verts.add(sy); verts.add(sz)
            verts.add(ex); verts.add(ey); verts.add(ez)
            for (i in 0 until S) {
                // (i+1) % S wraps the last cap triangle back to ring 0 instead of the duplicate
                // ring S. The end cap uses the same ring indices + 1 in reverse order, so it faces
                // the other way.
                val b0 = (i*2).toShort(); val b1 = ((i+1)%S*2).toShort()
                indices.add(sc); indices.add(b0); indices.add(b1)
                indices.add(ec); indices.add((b1+1).toShort()); indices.add((b0+1).toShort())
            }
            val vb = ByteBuffer.allocateDirect(verts.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            vb.put(verts.toFloatArray()); vb.position(0)
            val ib = ByteBuffer.allocateDirect(indices.size * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
            val sarr = ShortArray(indices.size); var ii=0; for (v in indices) sarr[ii++] = v
            ib.put(sarr); ib.position(0)
            return glbMesh(
                meshId = id,
                meshName = "Арматура",
                meshType = "rebar",
                vertexBuffer = vb,
                indexBuffer = ib,
                indexCount = indices.size,
                position = floatArrayOf(0f,0f,0f),
                scale = floatArrayOf(1f,1f,1f),
                color = color,
                textureId = null,
                layerName = "rebar",
                vertexStride = 3
            )
        }
    }
}

// GlbMesh and GlbModel are Java classes, so these helpers give the loader named arguments and
// copies with defaults.
private fun glbMesh(
    meshId: String,
    meshName: String,
    meshType: String,
    vertexBuffer: FloatBuffer,
    indexBuffer: Any,
    indexCount: Int,
    indexType: Int = GLES20.GL_UNSIGNED_SHORT,
    position: FloatArray,
    scale: FloatArray,
    color: FloatArray,
    textureId: Int? = null,
    hasTransparency: Boolean = false,
    layerName: String,
    hasNormals: Boolean = false,
    vertexStride: Int,
    baseColorTexture: GlbTexture? = null,
    metadata: ElementMetadata? = null
): GlbMesh = GlbMesh(
    meshId, meshName, meshType, vertexBuffer, indexBuffer, indexCount, indexType, position, scale,
    color, textureId, hasTransparency, layerName, hasNormals, vertexStride, baseColorTexture, metadata
)

/**
 * Copy with overrides for the fields the loader changes; meshName, meshType, color and
 * hasTransparency always come from the receiver. Arrays and buffers passed through are shared, not
 * cloned.
 */
private fun GlbMesh.copy(
    meshId: String = this.meshId,
    vertexBuffer: FloatBuffer = this.vertexBuffer,
    indexBuffer: Any = this.indexBuffer,
    indexCount: Int = this.indexCount,
    indexType: Int = this.indexType,
    position: FloatArray = this.position,
    scale: FloatArray = this.scale,
    textureId: Int? = this.textureId,
    layerName: String = this.layerName,
    hasNormals: Boolean = this.hasNormals,
    vertexStride: Int = this.vertexStride,
    baseColorTexture: GlbTexture? = this.baseColorTexture,
    metadata: ElementMetadata? = this.metadata
): GlbMesh = GlbMesh(
    meshId, meshName, meshType, vertexBuffer, indexBuffer, indexCount, indexType, position, scale,
    color, textureId, hasTransparency, layerName, hasNormals, vertexStride, baseColorTexture, metadata
)

/**
 * generator fills the model's second field, which GlbModel.copy and toRawModel read back as name.
 */
private fun glbModel(version: String, generator: String, sourceId: String = "", elements: List<GlbMesh>): GlbModel =
    GlbModel(version, generator, sourceId, elements)

/**
 * Keeps version and name; only sourceId and the element list can change.
 */
private fun GlbModel.copy(sourceId: String = this.sourceId, elements: List<GlbMesh> = this.elements): GlbModel =
    GlbModel(version, name, sourceId, elements)
