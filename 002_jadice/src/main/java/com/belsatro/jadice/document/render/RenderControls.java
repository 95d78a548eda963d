package com.belsatro.jadice.document.render;

import com.belsatro.jadice.document.ProcessingControls;

import java.util.Collection;

/**
 * The interface RenderControls reflects the high level design of the jadice document toolkit. Every controller trying to
 * control some aspect of how to render (preprocess) some document, page or a portion of a page (aka a selection)
 * implements this interface in order to allow for centralized management of all symmetric method calls such as
 * \("createSnapshot"\). This missing symmetry of obviously necessary methods is caused by the invariance of an object
 * that inherits from this interface with respect to its type parameter.
 * 
 * <p>
 * Beside this one might want to express the fact, that some object is indeed capable of controlling some means of
 * processing, that seems completely uniform across a set of classes.
 */
public interface RenderControls
    extends ProcessingControls<RenderSettings> {

  /**
   * These are typed shortcuts. The default synchronizer looks settings up by class instead,
   * through the getSettings(Class) method inherited from ProcessingControls.
   */
  public abstract BaseRenderSettings getBaseRenderSettings();

  public abstract ImageRenderSettings getImageRenderSettings();

  public abstract TextRenderSettings getTextRenderSettings();

  /**
   * Create a snapshot of the <code>RenderControls</code> for historical purposes. Use this method to fix a particular
   * configuration of this controller by creating a mirror image of this parameter set that does not change in value
   * when the controls is modified at a later time.
   */
  public RenderControls createSnapshot();

  /**
   * Returns all {@link RenderSettings} managed by this control.
   */
  public Collection<RenderSettings> getSettings();
}
