// Stand-in for AzureLib's older mod.azure.azurelib.render.AzRendererPipelineContext: only what this project calls (float colour channels).
package mod.azure.azurelib.render;

public class AzRendererPipelineContext<K, T> {
    private float red = 1f, green = 1f, blue = 1f, alpha = 1f;

    public float red() { return red; }
    public float green() { return green; }
    public float blue() { return blue; }
    public float alpha() { return alpha; }

    public void setRed(float red) { this.red = red; }
    public void setGreen(float green) { this.green = green; }
    public void setBlue(float blue) { this.blue = blue; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
}
