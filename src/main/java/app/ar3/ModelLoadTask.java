package app.ar3;

public final class ModelLoadTask implements d6.a_2 {
    public final ElementAlignmentController controller;
    public final String message;
    public final boolean success;

    public ModelLoadTask(ElementAlignmentController elementAlignmentController, String message, boolean success) {
        this.controller = elementAlignmentController;
        this.message = message;
        this.success = success;
    }

    @Override
    public final Object b() {
        String message = this.message;
        boolean success = this.success;
        this.controller.showResult(message, success);
        return p5.h_2.a;
    }
}
