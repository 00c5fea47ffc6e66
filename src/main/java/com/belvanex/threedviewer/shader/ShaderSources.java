/*
 * Builds GLSL ES fragment shader text; each shader reads the varyings or uniforms written by its
 * partner in VertexShaderSources or set by Material, so names and types must match.
 */
package com.belvanex.threedviewer.shader;

import com.belvanex.threedviewer.ViewerSettings;

/**
 * GLSL fragment shader sources
 */

public class ShaderSources {
    /**
     * Returns a fragment shader that outputs the interpolated vertex color
     */
	public static String getSolidFragmentShader(){
		// These strings have no line breaks, so they must not contain any // comment.
		return 	 "precision mediump float;       "  
	
		+ "varying vec4 vColor;          " 
		+ "void main()                    " 
		+ "{                              "  
		+ "   gl_FragColor = vColor;     " 
		+ "}                              " ;
	}

    /**
     * Returns a fragment shader with a basic lighting model
     */
	public static String getLightingFragmentShader(ViewerSettings.ViewMode viewMode) {
		// Lines end in \n so the // comment in one body does not swallow the code after it.
		String header = " precision mediump float;\n"
				+"varying vec4 ambient;  \n" 
				+"varying vec4 diffuse;  \n" 
				+"varying vec4 specular; \n" 
				+"varying float zval;    \n" 
				+"uniform int   uFlag;   \n" 
				+"uniform float near;    \n" 
				+"uniform float far ;    \n" 
				+"void main()\n"
				+"{\n";
		String mid;
		switch (viewMode) {
		case CROSS_VERTICALLY:
			// Only red and green gain the diffuse term over a fixed blue-grey base. gl_FragCoord.x
			// sits at pixel centres, so 0.5 maps to 0 and 1.5 to 1. uFlag 1 keeps odd columns,
			// uFlag 2 keeps even ones, and any other flag discards every fragment.
			mid = "  vec4 finalColor = vec4(0.30, 0.36, 0.45, 1.0);          \n" 
					+"  float x = ceil(gl_FragCoord.x) - 1.0;                        \n" 
					+"  if((mod(x, 2.0) == 1.0 && uFlag == 1) || (mod(x, 2.0) == 0.0 && uFlag == 2)){\n" 
					+"      finalColor.x += diffuse.x;  \n" 
					+"      finalColor.y += diffuse.y;  \n" 
					+"      gl_FragColor = finalColor;  \n" 
					+"\t } else {   \n" 
					+"\t   discard; \n" 
					+"\t }          \n";
			break;
		case CROSS_HORIZONTALLY:
			// With uFlag above 2 the output is grey depth. For near 5 and far 8, zval 6.5 gives
			// 0.5, and anything beyond far clamps to 0.
			mid = "//vec4 finalColor = texture2D(sTexture, vTextureCoord); \n"
					+"  vec4 finalColor = vec4(0.30, 0.36, 0.45, 1.0); \n"
					+"       finalColor.x += diffuse.x;\n"
					+"       finalColor.y += diffuse.y;\n"
					+"       if (uFlag > 2) {          \n"
					+"           float depth = max(0.0, (far - zval) / (far - near)); \n"
					+"           gl_FragColor = vec4(vec3(depth), 1.0);  \n"
					+"       } else {                        \n"
					+"           gl_FragColor = finalColor;  \n"
					+"       }                               \n";
			break;
		default:
			// Any other mode yields a main with an empty body.
			mid ="";
			break;
		}
		String tail = "} \n";
				
		return header + mid + tail;
	}

    /**
     * Returns a fragment shader that takes a uniform color
     */
    public static String getColorFragmentShader(){
		return  "precision mediump float;" + "uniform vec4 aColor;" + "void main() {"
			+ "  gl_FragColor = aColor;"
			+ "}";
	}

}
