package com.belsatro.jadice.swing.tool;

import com.belsatro.jadice.document.render.DecorationRenderer;

import java.awt.Graphics2D;

/**
 * This tool simply applies a {@link DecorationRenderer}. It
 * is intended to be installed by the controller to provide the
 * decorations. This tool cannot handle any events and is therefore
 * pretty useless on its own.
 * 
 */
public class DecorationTool extends Tool {

	private DecorationRenderer renderer;

    /**
     * @see Tool#render(com.belsatro.jadice.swing.tool.RenderParameters, boolean)
     */
    @Override
	protected void render(final RenderParameters parameters, final boolean rubberBand) {
        // The field is read once, so a setRenderer call between the null check and decorate cannot
        // cause a NullPointerException.
        final DecorationRenderer renderer = this.renderer;
        if (renderer == null) {
            return;
        }
        // create a copy of the graphics so that changes to the graphics
        // context are isolated between renderers
        final Graphics2D g2 = (Graphics2D) parameters.getGraphics().create();
        try {
            // render special stuff for the selected tool (if there is one)
            renderer.decorate(replaceGraphics(parameters, g2));
        } finally {
            // Disposing in finally releases the copy even if decorate throws; the caller's
            // graphics is never disposed.
            g2.dispose();
        }
    }

    /**
     * Same values as the given parameters, except that the renderer draws on the copied graphics.
     */
    private static RenderParameters replaceGraphics(final RenderParameters parameters, final Graphics2D g2) {
            return new RenderParameters(
                    parameters.getViewComponent(),
                    parameters.getPage(),
                    parameters.getPageIndex(),
                    parameters.getRenderedPageBounds(),
                    g2,
                    parameters.getRenderControls()
            );
    }

    public DecorationRenderer getRenderer() {
        return this.renderer;
    }

    public void setRenderer(final DecorationRenderer renderer) {
        this.renderer = renderer;
    }
}
