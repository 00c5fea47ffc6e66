/*
 * Picks matching vertex and fragment sources for one view mode. PRINTSPACE gets the flat-colour
 * pair, both cross-section modes share the lighting pair, and MODEL or any other mode gets the
 * per-vertex diffuse pair. Built without a mode, it uses MODEL.
 */
package com.belvanex.threedviewer.shader;

import com.belvanex.threedviewer.ViewerSettings;

/**
 * Returns the correct shader based on the ViewMode
 */
public class ShaderProvider {

    private ViewerSettings.ViewMode mode = ViewerSettings.ViewMode.MODEL;

    public ShaderProvider() {

    }

    public ShaderProvider(ViewerSettings.ViewMode viewMode) {
        mode = viewMode;
    }

    public String getVertexShader() {
        String vertexShader = "";
        switch (mode) {
            case PRINTSPACE:
                vertexShader = VertexShaderSources.getSimpleVertexShader();
                break;

            case CROSS_VERTICALLY:
            case CROSS_HORIZONTALLY:
                vertexShader = VertexShaderSources.getLightingVertexShader();
                break;

            case MODEL:
            default:
                vertexShader = VertexShaderSources.getMaterialVertexShader();
        }
        return vertexShader;
    }

    public String getFragmentShader() {
        String fragmentShader = "";
        switch (mode) {
            case PRINTSPACE:
                fragmentShader = ShaderSources.getColorFragmentShader();
                break;

            case CROSS_VERTICALLY:
            case CROSS_HORIZONTALLY:
                // The mode is passed on because each cross-section mode gets a different fragment
                // body.
                fragmentShader = ShaderSources.getLightingFragmentShader(mode);
                break;

            case MODEL:
            default:
                fragmentShader = ShaderSources.getSolidFragmentShader();
        }
        return fragmentShader;
    }


}
