/*
 * Builds GLSL ES vertex shader text: a diffuse-lit shader for the model view, a position-only one
 * for the print space, and one for the cross-section views that also writes eye-space depth. Each
 * transforms positions by uMVPMatrix and passes values through varyings to its fragment shader in
 * ShaderSources.
 */
package com.belvanex.threedviewer.shader;

/**
 * Defines different vertex shaders for the application state
 */

public class VertexShaderSources {
    /**
     * Returns a vertex shader that computes a diffuse-lit color passed to the fragment shader
     */
    public static String getMaterialVertexShader(){
        // Works in eye space. The normal is transformed with w 0, so translation drops out.
        // uLightPos is compared with the eye-space vertex, so it is read as an eye-space point.
        // vColor is aColor scaled by the clamped cosine between normal and light direction, so
        // surfaces turned away from the light get 0.
        return
                "uniform   mat4  uMVPMatrix;    "
                        + "uniform   mat4  uMVMatrix;   "
                        + "\tuniform   vec3  uLightPos;\t    "
                        + "attribute vec4  aPosition;     "
                        + "uniform   vec4  aColor;        "
                        + "attribute vec3  aNormal;\t\t"
                        + "varying   vec4  vColor;        "
                        + "void main()                    "
                        + "{                              "
                        + "   vec3 modelViewVertex = vec3(uMVMatrix * aPosition); \t\t\t     "
                        + "vec3 modelViewNormal = vec3(uMVMatrix * vec4(aNormal, 0.0));         "
                        + "modelViewNormal = normalize(modelViewNormal);      \t\t\t\t     "
                        + "vec3 lightVector = normalize(uLightPos - modelViewVertex);           "
                        + "float diffuse = max(dot(modelViewNormal, lightVector), 0.0);         "
                        + "vColor = aColor * diffuse;            \t\t\t\t\t\t\t     "
                        + "gl_Position = uMVPMatrix   \t* aPosition; \t\t\t\t\t\t  "
                        + "}                              ";

    }

    /**
     * Returns a simple vertex shader
     */
    public static String getSimpleVertexShader(){
        // Uses only uMVPMatrix and aPosition, and pairs with the uniform-colour fragment shader.
        return "uniform mat4 uMVPMatrix;"
                + "attribute vec4 aPosition;"
                + "void main() {"
                + "  gl_Position = uMVPMatrix * aPosition;"
                + "}";
    }

    /**
     * Returns vertex shader with light info which are later used by the fragment shader
     */
    public static String getLightingVertexShader(){
        // Here aPosition is a vec3, extended with w 1 at each use. pointLight finds the eye-space
        // normal by transforming position plus normal and position alone and subtracting, so
        // translation cancels. Example: lightDiffuse 0.9 facing the light head on gives 0.9, which
        // main scales by 0.6 to 0.54. The fragment shader adds that to red and green of (0.30,
        // 0.36, 0.45) to reach (0.84, 0.90, 0.45). zval is the negated eye-space z, compared with
        // near and far.
        return
                  "uniform mat4 uMVPMatrix;      \n"
                + "uniform mat4 uMVMatrix;        \n"
                + "uniform vec3 uLightPos;       \n"
                + "uniform vec3 uCamera;\t     \n"
                + "attribute vec3 aPosition;     \n"
                + "attribute vec3 aNormal;       \n"
                + "varying vec4 ambient;         \n"
                + "varying vec4 diffuse;         \n"
                + "varying vec4 specular;        \n"
                + "varying float zval;           \n"
                + "void pointLight(\t\t\t\t \n"
                + "  in vec3 normal,\t\t\t \n"
                + "  inout vec4 ambient,\t\t \n"
                + "  inout vec4 diffuse,\t\t \n"
                + "  inout vec4 specular,\t\t \n"
                + "  in vec3 lightLocation,\t\t \n"
                + "  in vec4 lightAmbient,\t\t \n"
                + "  in vec4 lightDiffuse,\t\t \n"
                + "  in vec4 lightSpecular\t\t \n"
                + ") {\n"
                + "  ambient           = lightAmbient;\t\t     \n"
                                                + "  vec3 normalTarget = aPosition + normal;\t \n"
                                                + "  vec3 newNormal    = (uMVMatrix * vec4(normalTarget, 1)).xyz - (uMVMatrix * vec4(aPosition, 1)).xyz; \n"
                                                + "  newNormal         = normalize(newNormal);   \n"
                                                + "  vec3 eye = normalize(uCamera - (uMVMatrix * vec4(aPosition,1)).xyz);   \n"
                                                + "  vec3 vp  = normalize(lightLocation - (uMVMatrix * vec4(aPosition, 1)).xyz);  \n"
                                                + "  vec3 halfVector = normalize(vp + eye);\t                     \n"
                                                + "  float shininess = 50.0;\t\t\t\t                     \n"
                                                + "  float nDotViewPosition = max(0.0, dot(newNormal, vp));      \n"
                                                + "  diffuse = lightDiffuse * nDotViewPosition;\t\t\t         \n"
                + "}               \n"
                + "void main()     \n"
                +  "{               \n"
                +  "   gl_Position =  uMVPMatrix * vec4(aPosition, 1);     \n"
                +  "   zval        = -(uMVMatrix * vec4(aPosition, 1)).z;  \n"
                +  "   vec4 ambientTemp, diffuseTemp, specularTemp;        \n"
                +  "   pointLight(normalize(aNormal), ambientTemp, diffuseTemp, specularTemp, uLightPos, vec4(0.15,0.15,0.15,1.0), vec4(0.9,0.9,0.9,1.0), vec4(0.4,0.4,0.4,1.0));  \n"
                +  "   diffuse = diffuseTemp * 0.6; \n"
                + "} \n";
    }

}
