/*
 * Looks up the locations of twenty named uniforms in a linked GL program once, at construction, so
 * draw code can set them by stored int instead of querying names each frame. The constructor must
 * run on a thread where that program's GL context is current.
 */
package app.ar3;

import android.opengl.GLES20;

public final class ShaderUniforms {
    public final int mvpMatrixLocation;
    public final int modelMatrixLocation;
    public final int colorLocation;
    public final int lightDirLocation;
    public final int cameraPosLocation;
    public final int fillLightDirLocation;
    public final int hasNormalsLocation;
    public final int clipRadiusLocation;
    public final int sectionPlaneLocation;
    public final int sectionEnabledLocation;
    public final int visibilityLocation;
    public final int perSurfaceVisibilityLocation;
    public final int previewLocation;
    public final int residentialLocation;
    public final int textureLocation;
    public final int materialKindLocation;
    public final int materialNoiseLocation;
    public final int shadowLocation;
    public final int shadowMatrixLocation;
    public final int shadowsLocation;

    /**
     * glGetUniformLocation returns -1 for a name that is not an active uniform of the program, and
     * glUniform calls with -1 are ignored, so a shader lacking a uniform still draws but that
     * setting has no effect.
     */
    public ShaderUniforms(int program) {
        // Each location is valid only for this program; relinking it or using another program
        // needs a new ShaderUniforms.
        this.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        this.modelMatrixLocation = GLES20.glGetUniformLocation(program, "uModelMatrix");
        this.colorLocation = GLES20.glGetUniformLocation(program, "vColor");
        this.lightDirLocation = GLES20.glGetUniformLocation(program, "uLightDir");
        this.cameraPosLocation = GLES20.glGetUniformLocation(program, "uCameraPos");
        this.fillLightDirLocation = GLES20.glGetUniformLocation(program, "uFillLightDir");
        this.hasNormalsLocation = GLES20.glGetUniformLocation(program, "uHasNormals");
        this.clipRadiusLocation = GLES20.glGetUniformLocation(program, "uClipRadius");
        this.sectionPlaneLocation = GLES20.glGetUniformLocation(program, "uSectionPlane");
        this.sectionEnabledLocation = GLES20.glGetUniformLocation(program, "uSectionEnabled");
        this.visibilityLocation = GLES20.glGetUniformLocation(program, "uVisibility");
        this.perSurfaceVisibilityLocation = GLES20.glGetUniformLocation(program, "uPerSurfaceVisibility");
        this.previewLocation = GLES20.glGetUniformLocation(program, "uPreview");
        this.residentialLocation = GLES20.glGetUniformLocation(program, "uResidential");
        this.textureLocation = GLES20.glGetUniformLocation(program, "uTexture");
        this.materialKindLocation = GLES20.glGetUniformLocation(program, "uMaterialKind");
        this.materialNoiseLocation = GLES20.glGetUniformLocation(program, "uMaterialNoise");
        this.shadowLocation = GLES20.glGetUniformLocation(program, "uShadow");
        this.shadowMatrixLocation = GLES20.glGetUniformLocation(program, "uShadowMatrix");
        // Names must match the shader source exactly, including case; uShadow and uShadows are two
        // separate uniforms.
        this.shadowsLocation = GLES20.glGetUniformLocation(program, "uShadows");
    }
}
