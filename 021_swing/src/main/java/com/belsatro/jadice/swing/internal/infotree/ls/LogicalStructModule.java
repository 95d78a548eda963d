/*
 * Supplies the nodes, labels, icons, selection handling and context menu for the logical-structure
 * branch of a flexible tree. Below a Document node sits one StructRoot, kept current by a document
 * listener, and below that are the StructElement children, while content references are filtered
 * out of the tree. Selecting an element gathers its marked content references, finds the bounding
 * boxes of the first and last references on the document's pages, and passes the references to the
 * page view's highlighter tools. It then scrolls the page view to those boxes. A checkbox in the
 * context menu toggles the highlighting, and nothing is highlighted until setPageView has supplied
 * a view.
 */
package com.belsatro.jadice.swing.internal.infotree.ls;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentAdapter;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.jadice.document.internal.model.ls.LogicalStructs;
import com.belsatro.jadice.document.internal.model.ls.marked.MarkedContentId;
import com.belsatro.jadice.document.internal.model.ls.marked.StartMarker;
import com.belsatro.jadice.document.internal.model.ls.tree.MarkedContentReference;
import com.belsatro.jadice.document.internal.model.ls.tree.StructElement;
import com.belsatro.jadice.document.internal.model.ls.tree.StructElementRole;
import com.belsatro.jadice.document.internal.model.ls.tree.StructNode;
import com.belsatro.jadice.document.internal.model.ls.tree.StructRoot;
import com.belsatro.jadice.document.internal.model.ls.utils.MarkedContentProcessor;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.swing.infotree.PageViewModule;
import com.belsatro.jadice.swing.internal.tool.ls.MarkedContentFinderTool;
import com.belsatro.jadice.swing.internal.tool.ls.MarkedContentHighlighter;
import com.belsatro.jadice.swing.internal.tool.ls.MarkedContentHighlighterTool;
import com.belsatro.jadice.swing.pageview.PageView;
import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.flextree.FlexTreeUtils;
import com.belsatro.util.swing.flextree.FlexibleTree;
import com.belsatro.util.swing.flextree.TreeContentProvider;
import com.belsatro.util.swing.flextree.TreeContextMenuContributor;
import com.belsatro.util.swing.flextree.TreeContributionContext;
import com.belsatro.util.swing.flextree.TreeIconProvider;
import com.belsatro.util.swing.flextree.TreeLabelProvider;
import com.belsatro.util.swing.flextree.TreeSelectionHandler;
import com.belsatro.util.swing.menu.MenuBuilder;

import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;

public class LogicalStructModule implements TreeContentProvider, TreeLabelProvider, TreeIconProvider, TreeSelectionHandler, PageViewModule, TreeContextMenuContributor {

  /**
   * Classpath location from which fillDefaultIcons loads the LOGICAL_STRUCTURE and DEFAULT icons.
   */
  private static final String DEFAULT_ICON_SET = "/com/belsatro/jadice/swing/internal/infotree/ls/resources/logical-struct";

  /**
   * Read by pathSelected, which does nothing while this is false, and flipped by
   * ToggleHighlightNodesAction.
   */
  private boolean highlightSelectedNodes = true;

  private PageView pageView;

  /**
   * These are fields rather than locals because the anonymous MarkedContentProcessor in
   * pathSelected assigns them. firstRec and lastRec are reset to null on each selection.
   */
  private Rectangle2D firstRec;

  private Rectangle2D lastRec;

  /**
   * Page on which the matching bounding box was last recorded, used together with its rectangle
   * when scrolling.
   */
  private Page firstPage;

  private Page lastPage;

  /**
   * Checkbox menu action that reads and flips the outer highlightSelectedNodes field, so every
   * instance shares one state.
   */
  private final class ToggleHighlightNodesAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private final TreeContributionContext context;

    ToggleHighlightNodesAction(final String name, final TreeContributionContext context) {
      super(name);

      this.context = context;

      // Set initial state of menu items' selected states
      putValue(Action.SELECTED_KEY, highlightSelectedNodes);
      // Marks the action with MenuBuilder.ItemType.CHECKBOX under the "ItemType" key so the menu
      // can present it as a checkbox.
      putValue("ItemType", MenuBuilder.ItemType.CHECKBOX);
    }
    @Override
    public void actionPerformed(final ActionEvent e) {
      // Toggle "hightlight selected nodes" state
      highlightSelectedNodes = !highlightSelectedNodes;
      // Keeps the checkbox state in step with the field it has just flipped.
      putValue(Action.SELECTED_KEY, highlightSelectedNodes);

      if (highlightSelectedNodes) {
        // if we change from >not active< to >active< we have
        // to highlight the current selection
        for (final TreePath path : context.getSelectedPaths()) {
          if (path.getLastPathComponent() instanceof StructElement) {
            pathSelected(path, context.getTree(), true);
            break;
          }
        }
      }
      else {
        // if we change from >active< to >not active< we
        // should switch of the current highlightings
        final MarkedContentHighlighter tool = (MarkedContentHighlighter) getView().getToolManager().getTool(
                MarkedContentHighlighterTool.class);
        // The highlighter tool may be absent from the tool manager, so the clearing step is
        // skipped in that case.
        if (null != tool) {
          // the following action should remove all highlightings
          tool.setMarkedContentReferences(null);
        }
      }
    }
  }


  /**
   * Listens to one document and exposes an event list that holds at most its current StructRoot.
   * getChildren returns this list for the Document node, so the tree follows the structure as it
   * appears or disappears.
   */
  private final class StructureAvailabilityBridge extends DocumentAdapter {
    private final Document doc;
    /**
     * Created with capacity 1 because it never holds more than the single root.
     */
    private final EventList<StructRoot> nodeList = new BasicEventList<StructRoot>(1);
    public StructureAvailabilityBridge(final Document doc) {
      this.doc = doc;
      // Registers itself first and then fills the list with the document's current root.
      doc.addDocumentListener(this);
      update();
    }
    private void update() {
      final StructRoot structRoot = LogicalStructs.getStructRoot(doc);
      // The write lock is held across contains, clear and add, so readers and list listeners never
      // see the list between the removal and the insertion.
      getNodeList().getReadWriteLock().writeLock().lock();
      try {
        if (structRoot != null) {
          // When the same root is already present, nothing is changed, so repeated property events
          // fire no remove or insert.
          if (!getNodeList().contains(structRoot)) {
            getNodeList().clear();
            getNodeList().add(structRoot);
          }
        }
        else {
          getNodeList().clear();
        }
      }
      finally {
        getNodeList().getReadWriteLock().writeLock().unlock();
      }
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
      // Only this property name triggers a refresh; other document property changes are ignored.
      if (evt.getPropertyName().equals("property.LOGICAL_STRUCT_INTERNAL")) {
        update();
      }
    }
    public EventList<StructRoot> getNodeList() {
      return nodeList;
    }
  }

  private static final ResourceBundle I18N_BUNDLE = I18N.getBundle(LogicalStructModule.class);

  /**
   * Per-role label providers consulted by getLabelFor; a role without an entry falls back to
   * DefaultLabelProvider.
   */
  private final Map<StructElementRole, LabelProvider> labelProvidersByRole = new HashMap<StructElementRole, LabelProvider>();

  /**
   * Per-role icons consulted by getIcon; a role without an entry gets defaultIcon.
   */
  private final Map<StructElementRole, Icon> iconsByRole = new HashMap<StructElementRole, Icon>();

  private Icon rootIcon;

  private Icon defaultIcon;

  /**
   * Loads the default root and element icons, which the two setters can replace later.
   */
  public LogicalStructModule() {
    fillDefaultIcons();
  }

  public void setDefaultIcon(final Icon defaultIcon) {
    this.defaultIcon = defaultIcon;
  }

  public void setLogicalStructIcon(final Icon rootIcon) {
    this.rootIcon = rootIcon;
  }

  /**
   * Appends the label at the end of the given document. The root gets the localized
   * "logicalStruct" text, elements get their role label, and other node types append nothing.
   */
  public void updateLabel(final TreePath path, final StyledDocument document) throws BadLocationException {
    final Object o = path.getLastPathComponent();

    if (o instanceof StructRoot) {
      document.insertString(document.getLength(), I18N_BUNDLE.getString("logicalStruct"), null);
    }
    else if (o instanceof StructElement) {
      final String labelFor = getLabelFor((StructElement) o);

      document.insertString(document.getLength(), labelFor, null);
    }
  }

  /**
   * Example: for an element whose role has no registered provider, the result is that role's
   * name(), produced by DefaultLabelProvider.
   */
  private String getLabelFor(final StructElement structElement) {
    final String result;

    if (labelProvidersByRole.get(structElement.getRole()) != null) {
      result = labelProvidersByRole.get(structElement.getRole()).getText(structElement);
    }
    else {
      result = new DefaultLabelProvider().getText(structElement);
    }

    return result;
  }

  /**
   * Each call for a Document creates a new bridge, which registers itself as a listener on that
   * document. For the root and for elements, it returns a fresh snapshot list of their
   * StructElement children. It returns null for any other node.
   */
  public EventList<? extends Object> getChildren(final TreePath path) {
    final Object o = path.getLastPathComponent();

    if (o instanceof Document) {

      final StructureAvailabilityBridge structureAvailabilityBridge = new StructureAvailabilityBridge((Document) o);
      return structureAvailabilityBridge.getNodeList();

    }

    else if (o instanceof StructRoot) {
      final StructRoot structRoot = (StructRoot) o;
      return getStructElements(structRoot.getChildren());
    }
    else if (o instanceof StructElement) {
      final StructElement structElement = (StructElement) o;

      return getStructElements(structElement.getChildren());

    }
    return null;
  }

  /**
   * Keeps only StructElement nodes, so MarkedContentReference and other node kinds never appear in
   * the tree. The returned list is a copy and does not follow later changes to the children.
   */
  private EventList<? extends Object> getStructElements(final List<StructNode> children) {

    final EventList<StructElement> elements = new BasicEventList<StructElement>();
    for (final StructNode structNode : children) {
      if (structNode instanceof StructElement) {
        elements.add((StructElement) structNode);
      }
    }
    return elements;

  }

  /**
   * Document and StructRoot always report children, even when the structure is empty. An element
   * reports children only if it has at least one StructElement child, which matches the filtering
   * in getStructElements.
   */
  public boolean hasChildren(final TreePath path) {
    final Object o = path.getLastPathComponent();
    if (o instanceof Document) {
      return true;
    }
    else if (o instanceof StructRoot) {
      return true;
    }
    else if (o instanceof StructElement) {
      final StructElement structElement = (StructElement) o;

      // The double cast through the raw List lets the children be iterated as StructNode.
      for (final StructNode child : (List<StructNode>) (List) structElement.getChildren()) {
        if (child instanceof StructElement) {
          return true;
        }
      }

    }
    return false;
  }

  private void fillDefaultIcons() {
    final IconManager im = IconManager.getInstance(LogicalStructModule.class, DEFAULT_ICON_SET);

    rootIcon = im.getIcon("LOGICAL_STRUCTURE");

    defaultIcon = im.getIcon("DEFAULT");
  }

  /**
   * Returns null for node types other than the root and elements.
   */
  public Icon getIcon(final TreePath path) {
    if (path.getLastPathComponent() instanceof StructRoot) {
      return rootIcon;
    }
    else if (path.getLastPathComponent() instanceof StructElement) {
      final StructElementRole role = ((StructElement) path.getLastPathComponent()).getRole();
      Icon icon = iconsByRole.get(role);

      if (icon == null) {
        icon = defaultIcon;
      }
      return icon;
    }
    return null;
  }

  /**
   * Skipped when MarkedContentFinderTool.getCalledFromMCFT() is true, when highlighting is off,
   * when the node is not an element, when there are no references, when there is no page view, or
   * when there is no enclosing Document.
   */
  public void pathSelected(final TreePath path, final FlexibleTree tree, final boolean resynched) {
    // If we are called from marked content finder we do not
    // have to handle this call because the MarkedContentFinderTool
    // does this for us.
    if (!MarkedContentFinderTool.getCalledFromMCFT()) {

      if (highlightSelectedNodes) {
        final Object o = path.getLastPathComponent();

        if (o instanceof StructElement) {
          final StructElement structElement = (StructElement) o;
          // The references come back in depth-first document order; see
          // collectAllMarkedContentReferences.
          final ArrayList<MarkedContentReference> references = collectAllMarkedContentReferences(structElement, new ArrayList<MarkedContentReference>());

          if (references.isEmpty()) {
            return;
          }

          if (null == pageView) {
            return;
          }

          // The Document found by FlexTreeUtils.locateLast on the selected path; the page view is
          // switched to it before searching.
          final Document document = FlexTreeUtils.locateLast(path, Document.class);
          if (null == document) {
            return;
          }

          pageView.setDocument(document);
          // Example: with references [a, b, c], firstMCID is a and lastMCID is c. With a single
          // reference, both are the same id.
          final MarkedContentId firstMCID = references.get(0).getTarget();
          final MarkedContentId lastMCID = references.get(references.size() - 1).getTarget();

          firstRec = null;
          lastRec = null;
          // Pages are scanned in order, and each one is run through a MarkedContentProcessor
          // restricted to the collected references.
          for (final Iterator i = document.getPages().iterator(); i.hasNext();) {
            final Page page = (Page) i.next();

            new MarkedContentProcessor() {
              @Override
              protected void process(final PageSegment segment, final RenderElement element, final List<StartMarker> stack,
                      final AffineTransform accumulator) {

                // The innermost open marker is the last entry of the stack, so the comparison uses
                // the closest enclosing marked content id.
                final StartMarker startMarker = stack.get(stack.size() - 1);

                final MarkedContentId markedContentID = startMarker.getMarkedContentID();

                // There is no else here, so with a single reference one element sets both boxes.
                // Later matches on the same id overwrite earlier ones.
                if (firstMCID.equals(markedContentID)) {
                  firstRec = element.getBoundingBox();
                  firstPage = page;
                }
                if (lastMCID.equals(markedContentID)) {
                  lastRec = element.getBoundingBox();
                  lastPage = page;
                }
              }
              @Override
              protected boolean matchMarkedContent(final StartMarker startMarker) {
                // Limits processing to marked content whose id belongs to the selected element's
                // references.
                for (final MarkedContentReference reference : references) {
                  if (reference.getTarget().equals(startMarker.getMarkedContentID())) {
                    return true;
                  }
                }
                return false;
              }
              @Override
              protected void startMarkedContent(final List<StartMarker> stack, final AffineTransform accumulator) {
                // not needed here
              }
              @Override
              protected void endMarkedContent(final List<StartMarker> stack, final AffineTransform accumulator) {
                // not needed here
              }
            }.process(page);

            // Scanning stops on the first page after which both boxes are known. If the first and
            // last ids sit on different pages, scanning continues until the last one's page.
            if (firstRec != null && lastRec != null) break;
          }

          // Send (new) references to all compatible MarkedContentHighlighter's
          for (final MarkedContentHighlighter tool : (Collection<MarkedContentHighlighter>) (Collection) getView().getToolManager().getCompatibleTools(MarkedContentHighlighter.class)) {
            tool.setMarkedContentReferences(references);
          }

          // The view scrolls to the end first and then to the start, so the view finishes
          // positioned on the start of the element.
          if (lastPage != null && lastRec != null) {
            pageView.scrollRectToVisible(lastPage, lastRec);
          }
          if (firstPage != null && firstRec != null) {
            pageView.scrollRectToVisible(firstPage, firstRec);
          }
        }
      }
    }
  }

  /**
   * Deselection leaves the highlights in place until another selection or the toggle clears them.
   */
  public void pathDeselected(final TreePath path, final FlexibleTree tree, final boolean resynched) {
    // Do nothing
  }

  /**
   * Recursively appends into the same list and returns it. Example: children [ref1, F[ref2], ref3]
   * yield [ref1, ref2, ref3].
   */
  private ArrayList<MarkedContentReference> collectAllMarkedContentReferences(final StructElement structElement,
          ArrayList<MarkedContentReference> list) {
    for (final StructNode node : (List<StructNode>) (List) structElement.getChildren()) {
      if (node instanceof MarkedContentReference) {
        list.add((MarkedContentReference) node);
      }
      else if (node instanceof StructElement) {
        list = collectAllMarkedContentReferences((StructElement) node, list);
      }
    }

    return list;
  }

  /**
   * Package-private accessor used by ToggleHighlightNodesAction to reach the view's tool manager.
   */
  PageView getView() {
    return pageView;
  }

  /**
   * Until this is called, pathSelected returns before highlighting anything.
   */
  public void setPageView(final PageView pageView) {
    this.pageView = pageView;
  }

  /**
   * Builds a new toggle action for each menu, and its checkbox starts from the current
   * highlightSelectedNodes value.
   */
  public void contribute(final TreeContributionContext context, final MenuBuilder result) {
    final Object targetNode = context.getTargetPath().getLastPathComponent();
    // If it is a logical struct root or element
    if (targetNode instanceof StructRoot || targetNode instanceof StructElement) {
      result.installAction(new ToggleHighlightNodesAction(I18N_BUNDLE.getString("markedContent"), context));
    }
  }


  public boolean isHighlightSelectedNodes() {
    return highlightSelectedNodes;
  }


  /**
   * Unlike the toggle action, this only stores the flag and neither applies nor clears highlights.
   */
  public void setHighlightSelectedNodes(final boolean highlightSelectedNodes) {
    this.highlightSelectedNodes = highlightSelectedNodes;
  }
}
