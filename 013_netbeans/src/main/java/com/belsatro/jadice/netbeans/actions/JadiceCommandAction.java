/*
 * Adapts a jadice page-view command, described by a string map of attributes, into a NetBeans
 * action whose enabled state follows the PageView in the global selection. The constructor sets
 * name, tooltip and icons, instantiates the command class by reflection and injects the same
 * attributes into it as parameters. The first isEnabled or actionPerformed call registers a lookup
 * listener. resultChanged then moves a property listener to each newly selected PageView, so that
 * every property change of that view re-evaluates canExecute in propertyChange.
 */
package com.belsatro.jadice.netbeans.actions;

import com.belsatro.jadice.netbeans.filetypes.BasicViewerContainer;
import com.belsatro.jadice.swing.commands.AbstractPageViewCommand;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.action.injection.InjectedCommand;
import com.belsatro.util.swing.action.injection.ParameterInjector;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.Utilities;

/**
 * Adapter to adapt the commands into Jadice to actions as accepted by NetBeans
 */
@SuppressWarnings("serial")
public class JadiceCommandAction extends AbstractAction implements LookupListener, PropertyChangeListener {

  private static final String DEFAULT_PACKAGE_ICONS = "/com/belsatro/jadice/netbeans/icons/";

  private final String packageIcons;
  private final Lookup context = Utilities.actionsGlobalContext();
  /**
   * Null until init runs on the first isEnabled or actionPerformed call; being non-null is also
   * what stops init from running twice.
   */
  private Lookup.Result<PageView> lkpInfo;
  /**
   * The PageView whose property changes this action listens to; it is replaced only when the
   * selection yields a different non-null PageView.
   */
  private PageView currentPageView;

  public static final String LARGE_ICON = "LargeIcon"; //$NON-NLS-1$
  public static final String JADICE_COMMAND = "jadiceCommand"; //$NON-NLS-1$
  public static final String DISPLAY_NAME = "displayName"; //$NON-NLS-1$

  private static final Logger logger = LoggerFactory.getLogger(BasicViewerContainer.class.getName());

  /**
   * Null when the jadiceCommand attribute is empty or creation failed; the action then stays
   * disabled and actionPerformed does nothing.
   */
  private final InjectedCommand jadiceCommand;

  private JadiceCommandAction(Map<String, String> attrs) {
    putValue(NAME, attrs.get(DISPLAY_NAME));
    // The tooltip falls back to the display name when no short description attribute is given.
    putValue(SHORT_DESCRIPTION, attrs.get(SHORT_DESCRIPTION) != null ? attrs.get(SHORT_DESCRIPTION) : attrs.get(DISPLAY_NAME));

    packageIcons = attrs.get("packageIcons") != null ? attrs.get("packageIcons") : DEFAULT_PACKAGE_ICONS; //$NON-NLS-1$ //$NON-NLS-2$

    if(attrs.get(SMALL_ICON) != null) {
      putValue(SMALL_ICON, getIcon(attrs.get(SMALL_ICON)));
    }
    if(attrs.get(LARGE_ICON) != null) {
      putValue(LARGE_ICON_KEY, getIcon(attrs.get(LARGE_ICON)));
    }

    jadiceCommand = createCommand(attrs.get(JADICE_COMMAND), attrs);
  }

  private Icon getIcon(String key) {
    // The key is split at its first dot into folder and icon name: with the default prefix,
    // "nav.next" loads icon "next" from "/com/belsatro/jadice/netbeans/icons/nav". A key without a
    // dot gives indexDot -1, and substring then throws, so every icon key needs a dot.
    int indexDot = key.indexOf(".");
    return IconManager.getInstance(JadiceCommandAction.class, packageIcons + key.substring(0, indexDot)).getIcon(key.substring(indexDot + 1), 1);
  }

  private InjectedCommand createCommand(String className, Map<String, String> attrs) {
    AbstractPageViewCommand result = null;

    // A missing attribute is rejected, while an empty class name below yields no command at all.
    if(className == null) { throw new IllegalArgumentException("Command key could not be NULL."); //$NON-NLS-1$ 
    }

    if(className.length() == 0) { return null; }

    try {
      // Resolved through the system class loader, which sees the commands of every module.
      final ClassLoader loader = Lookup.getDefault().lookup(ClassLoader.class);
      final Class<?> commandClass = Class.forName(className, true, loader != null ? loader : JadiceCommandAction.class.getClassLoader());

      // The named class needs an accessible no-argument constructor and must extend
      // AbstractPageViewCommand.
      result = (AbstractPageViewCommand) commandClass.newInstance();

      ParameterInjector injector = ParameterInjector.create(commandClass);
      // Setters marked @Parameter, such as width, height and shape in LensActivationCommand,
      // receive the attribute values stored under the same names.
      injector.inject(result, new ActionParameterProvider(attrs));

    }
    catch(ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      // Failures are only logged, so the action is still constructed and simply stays disabled.
      logger.fatal("Creation of command for " + className + " with attrs " + attrs + " failed.", e);
    }

    return result;
  }

  /** {@inheritDoc} */
  @Override
  public boolean isEnabled() {
    // Hooks into the global selection lazily, the first time the framework asks for the enabled
    // state.
    init();
    return super.isEnabled();
  }

  private void init() {
    assert SwingUtilities.isEventDispatchThread() : "this shall be called just from AWT thread";

    if(lkpInfo != null) { return; }

    //The thing we want to listen for the presence or absence of on the global selection
    lkpInfo = context.lookupResult(PageView.class);
    lkpInfo.addLookupListener(this);
    // Reads the current selection, so the action starts enabled when a PageView is already
    // selected.
    resultChanged(null);
    propertyChange(null);
  }

  /** {@inheritDoc} */
  public void actionPerformed(ActionEvent e) {
    init();

    // Runs the command on the first PageView currently in the global selection; with no selection
    // or no command the call does nothing.
    if(jadiceCommand != null && !lkpInfo.allInstances().isEmpty()) {
      jadiceCommand.execute(Arrays.asList(lkpInfo.allInstances().iterator().next()));
    }
  }

  /** {@inheritDoc} */
  public void resultChanged(LookupEvent ev) {
    // Only the first PageView in the lookup counts. An empty selection keeps the previous view and
    // leaves the enabled state as it was.
    PageView newPageView = !lkpInfo.allInstances().isEmpty() ? lkpInfo.allInstances().iterator().next() : null;
    if(newPageView != null && newPageView != currentPageView) {
      if(currentPageView != null) {
        // Detaches from the old view so that its changes no longer toggle this action.
        currentPageView.removePropertyChangeListener(this);
      }
      currentPageView = newPageView;
      currentPageView.addPropertyChangeListener(this);
      propertyChange(null);
    }
  }

  /** {@inheritDoc} */
  @Override
  public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
    super.addPropertyChangeListener(listener);
  }

  public static JadiceCommandAction createNewInstance(Map<String, String> map) {
    return new JadiceCommandAction(map);
  }

  /** {@inheritDoc} */
  public void propertyChange(PropertyChangeEvent evt) {
    // Enabled only when a PageView has been seen and the command accepts it, passed as a
    // single-element list.
    setEnabled(currentPageView != null && jadiceCommand != null ? jadiceCommand.canExecute(Arrays.asList(currentPageView)) : false);
  }

  /**
   * Gives ParameterInjector the attribute values by name; an unknown name, or a null map, yields
   * null.
   */
  private final class ActionParameterProvider implements ParameterInjector.ParameterProvider {

    private final Map<String, String> paramMap;

    public ActionParameterProvider(Map<String, String> paramMap) {
      this.paramMap = paramMap;
    }

    /**
     * {@inheritDoc}
     */
    public String get(String name) {
      return paramMap == null ? null : paramMap.get(name);
    }

  }
}
