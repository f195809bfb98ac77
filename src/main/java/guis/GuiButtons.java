package guis;

/**
 * Hit-tests touches against four edge buttons, two on each side of the screen.
 */
public class GuiButtons {

    private int displayWidth;
    private int displayHeight;
    private boolean visibility;
    private float ratio;

    /**
     * ratio = width/height
     */
    public GuiButtons(int displayWidth, int displayHeight) {
        visibility = true;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.ratio = displayWidth/((float)displayHeight);
    }

    /**
     * Check if user tap button
     * @param x - x-coordinate from left to right
     * @param y - y-coordinate from top to bottom
     * @return id of button, 0 - if no touch on button
     */
    public int getGuiId(float x, float y) {
        if (!visibility)return 0;
        // Maps pixels to -1..1 with y flipped so it grows upward, as in the drawn layout.
        float x_norm = (x/displayWidth)*2f - 1f;
        float y_norm = ((displayHeight - y)/displayHeight)*2f - 1f;
        // Button heights grow with the aspect ratio. At 1920x1080 the ratio is 1.78 and param is
        // 0.124, so the bottom button's top is at -0.716 and the upper button's top is at -0.431.
        float param = ratio*0.16f - 0.16f;
        // left bottom corner
        if (x_norm < -0.84f && y_norm < -0.84f + param) return 1;
        // left, above the bottom button
        if (x_norm < -0.84f && y_norm > -0.84f + param && y_norm < param * 2f - 0.67999995f) return 2;
        // right bottom corner
        if (x_norm > 0.84f && y_norm < -0.84f + param) return 3;
        // right, above the bottom button
        if (x_norm > 0.84f && y_norm > -0.84f + param && y_norm < param * 2f - 0.67999995f) return 4;

        // Points exactly on a boundary also end here, because every test is strict.
        return 0;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    public boolean isVisible() {
        return visibility;
    }
}
