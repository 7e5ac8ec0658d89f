// Stand-in for Blaze3D's com.mojang.blaze3d.shaders.AbstractUniform: a shader uniform that keeps the last value set.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The real base class ignores every set call; here each stores its value, copying arrays and joml
 * objects, so later changes to the argument don't show.
 */
public class AbstractUniform {
    /** The last value set: a Float, Integer, float[]/int[] or joml object, or null before any set. */
    protected Object value;

    public Object value() { return value; }

    public void set(float x) { value = x; }

    public void set(float x, float y) { value = new float[] {x, y}; }

    public void set(float x, float y, float z) { value = new float[] {x, y, z}; }

    public void set(float x, float y, float z, float w) { value = new float[] {x, y, z, w}; }

    public void setSafe(float x, float y, float z, float w) { set(x, y, z, w); }

    public void setSafe(int x, int y, int z, int w) { value = new int[] {x, y, z, w}; }

    public void set(int x) { value = x; }

    public void set(int x, int y) { value = new int[] {x, y}; }

    public void set(int x, int y, int z) { value = new int[] {x, y, z}; }

    public void set(int x, int y, int z, int w) { value = new int[] {x, y, z, w}; }

    public void set(float[] values) { value = values.clone(); }

    public void set(Vector3f v) { value = new Vector3f(v); }

    public void set(Vector4f v) { value = new Vector4f(v); }

    public void setMat2x2(float a, float b, float c, float d) { value = new float[] {a, b, c, d}; }

    public void set(Matrix4f m) { value = new Matrix4f(m); }

    public void set(Matrix3f m) { value = new Matrix3f(m); }
}
