/*
 * Base for the screens the canvas loop drives through the one held in ObrSW.instance.scene.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Screen implements ScreenLayout
{

    /**
     * enter() runs here, before any subclass field initialiser or constructor body.
     */
    public Screen() {
        if (ObrSW.instance.scene != null)
            clearImages();
        enter();
    }

    protected abstract void enter();

    protected abstract void update();

    protected abstract void onVisibilityChanged(boolean hiding);

    protected abstract void handleKey(int key);

    protected abstract void render(Graphics g);

    protected static void clearImages() {
        ObrSW.instance.manager.clearImageCache();
    }

    protected void drawOverlay(Graphics g) {
    }
}
