/*
 * Drives GameCanvas from its own thread: run calls tick forever, ignoring interrupts, and update
 * repaints; the tests call tick directly instead.
 */
package unnamed;

/**
 * The game loop: about ten ticks a second. Each tick advances the scene while the game screen is
 * up, then repaints the canvas.
 */
public class SceneRunner implements Runnable {
    private GameCanvas canvas;

    public SceneRunner(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        while (true) {
            tick();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    public void tick() {
        if (canvas.screen == 0) {
            canvas.gameScene.tick();
        }
        update();
    }

// 立即重绘画布，不推进场景。
    public void update() {
        canvas.repaint();
        // serviceRepaints returns once the pending paint is done, so each tick's paint finishes
        // before the sleep begins.
        canvas.serviceRepaints();
    }
}
