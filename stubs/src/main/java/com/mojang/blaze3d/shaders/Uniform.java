// Stand-in for Blaze3D's com.mojang.blaze3d.shaders.Uniform: a named uniform; uploading is a no-op.
package com.mojang.blaze3d.shaders;

public class Uniform extends AbstractUniform implements AutoCloseable {
    private final String name;

    public Uniform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void upload() {
    }

    @Override
    public void close() {
    }
}
