package com.belsatro.jadice.swing;

import com.belsatro.jadice.document.config.Jadice;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.swing.BarSnapInScrollPane;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;
import com.belsatro.util.swing.edt.CallableOffEDT;
import com.belsatro.util.swing.effect.EffectContainer;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JViewport;

/**
 * This is the graphical base component for viewing and browsing documents. The viewer's <code>PageView</code> is
 * wrapped in an {@link EffectContainer} and enclosed in a scroll pane in order to provide viewing/browsing facilities.
 */
public class BasicViewer extends JComponent {
  private final static long serialVersionUID = -9207741393519452774L;

  @Deprecated
  public final static String CURRENT_PAGE_NUMBER_PROPERTY = "page number";

  @Deprecated
  protected final static String PAN_POINT_PROPERTY = "panPoint";

  private final PageView pageView;

  private final BarSnapInScrollPane scrollPane;

  private final EffectContainer effectContainer;

  /**
   * @deprecated this viewer is never focus traversable.
   */
  @Override
  @Deprecated
  public boolean isFocusTraversable() {
    // This always returns false, whatever focus settings are applied to the component.
    return false;
  }

  /**
   * Constructs a new <code>BasicViewer</code>.
   */
  @CallOnEDT
  public BasicViewer() {
    // Swing components must be built on the event dispatch thread, so construction from any other
    // thread is checked for here first.
    TGASwingUtil.ensureEventDispatchThread();

    setLayout(new BorderLayout());

    // The order is fixed because each part wraps the previous one: the page view goes into the
    // effect container, which goes into the scroll pane. These build methods are overridable and
    // run from the constructor, so a subclass override runs before that subclass's own fields are
    // initialized.
    pageView = buildPageView();
    effectContainer = buildEffectContainer(pageView);
    scrollPane = buildScrollPane(effectContainer);
    add(scrollPane, BorderLayout.CENTER);
  }

  /**
   * {@link #BasicViewer()} shall have installed BasicViewer's new PageView by 
   * using this method.
   * 
   * @return a fresh {@link PageView}
   */
  @CallOnEDT
  protected PageView buildPageView() {
    return Jadice.create(PageView.class);
  }

  /**
   * {@link #BasicViewer()} shall have installed BasicViewer's new {@link BarSnapInScrollPane}
   * instance by using this method.
   * 
   * @param pageView details for a {@link JViewport} of a new {@link BarSnapInScrollPane}
   * @return a fresh {@link BarSnapInScrollPane}
   */
  @CallOnEDT
  protected BarSnapInScrollPane buildScrollPane(JComponent pageView) {
    final BarSnapInScrollPane scrollPane = new BarSnapInScrollPane(pageView);

    // set a viewport of this scrollpane
    final JViewport viewport = new JViewport();
    viewport.setView(pageView);
    scrollPane.setViewport(viewport);

    // Scrolling by arrow button or wheel unit moves 10 pixels in both directions.
    scrollPane.getVerticalScrollBar().setUnitIncrement(10);
    scrollPane.getHorizontalScrollBar().setUnitIncrement(10);
    return scrollPane;
  }

  /**
   * {@link #BasicViewer()} shall have installed BasicViewer's new {@link EffectContainer}
   * by using this method.
   * 
   * @param pageView used as a platform for all sorts of effects that may be applied
   * @return a fresh {@link EffectContainer}
   */
  @CallOnEDT
  protected EffectContainer buildEffectContainer(final JComponent pageView) {
    return new EffectContainer(pageView);
  }

  /**
   * @return this viewer's single {@link PageView} instance.
   */
  @CallableOffEDT
  public PageView getPageView() {
    return pageView;
  }

  /**
   * @return this viewer's primary  container instance, an instance of {@link BarSnapInScrollPane}.
   */
  @CallableOffEDT
  public BarSnapInScrollPane getScrollPane() {
    return scrollPane;
  }
  
  /**
   * @return this viewer's container instance that manages graphical effects - {@link EffectContainer}.
   */
  @CallableOffEDT
  public EffectContainer getEffectContainer() {
    return effectContainer;
  }
}
