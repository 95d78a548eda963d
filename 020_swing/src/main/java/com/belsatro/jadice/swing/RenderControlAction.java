package com.belsatro.jadice.swing;

import com.belsatro.jadice.document.render.RenderControls;

/**
 * The <code>RenderControlAction</code> defines an action on <code>RenderControls</code> -
 * which is a single method.
 *
 */
interface RenderControlAction {

  /**
   * Performs this action.
   * @param renderControls the <code>RenderControls</code>
   */
  void perform(RenderControls renderControls);
}
