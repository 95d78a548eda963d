/*
 * Shows a tree of information about the document in a page view, with a detail area below it,
 * inside a vertical split pane. The constructor builds the scrollable tree and the bottom detail
 * container, installs the context, selection, popup and detail-view features, and then lets a
 * subclass add its tree modules. setPageView connects a PageView: it detaches any earlier view,
 * passes the new view to every PageViewModule, and listens for the view's "document" property so
 * that each document change reaches the subclass's setInput. Tree selections are mirrored into the
 * panel's Context.
 */
package com.belsatro.jadice.afptrees;

import com.belsatro.jadice.document.UIDocument;
import com.belsatro.jadice.swing.infotree.PageViewModule;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.action.ContextUtils;
import com.belsatro.util.swing.flextree.DetailViewFeature;
import com.belsatro.util.swing.flextree.FlexibleTree;
import com.belsatro.util.swing.flextree.PopupMenuFeature;
import com.belsatro.util.swing.flextree.SelectionHandlerFeature;
import com.belsatro.util.swing.flextree.TreeModule;
import com.belsatro.util.swing.menu.MenuContributor;

import java.awt.Component;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * A split-pane with a tree on top and a detail view on bottom, which can be
 * made bigger or smaller by the user using the divider.
 *
 */
public abstract class InfoTreePanel extends JSplitPane {
    private static final long serialVersionUID = 1L;
    
    protected FlexibleTree infoTree;
    
    protected PageView view;
    
    /**
     * Reads the document from the current view instead of from the event, so the subclass always
     * receives the view's present document.
     */
    private final PropertyChangeListener pageViewListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {        
            if (evt.getPropertyName().equals("document")) {
                final UIDocument<Component> doc = InfoTreePanel.this.view.getDocument();
                setInput(doc);
            }
        }
    };

    private final PopupMenuFeature popupMenuFeature;

    private class ContextUpdater implements TreeSelectionListener {

        public void valueChanged(final TreeSelectionEvent e) {
            // The context may be absent, in which case selection changes are ignored; otherwise
            // the context is replaced by the selected node objects, or cleared when nothing is
            // selected.
            final Context context = Context.get(InfoTreePanel.this);
            if (context != null) {
                final TreePath[] selectionPaths = InfoTreePanel.this.infoTree.getSelectionPaths();
                if (null != selectionPaths) {
                    final List<Object> selectedElements = new ArrayList<Object>(selectionPaths.length);
                    
                    for (final TreePath p : selectionPaths) {
                        selectedElements.add(p.getLastPathComponent());
                    }
                    ContextUtils.replace(context, selectedElements);
                } else {
                    context.clear();
                }
            }
        }
    };
    
    private class SplitUpdater implements ContainerListener {
        private final JSplitPane splitPane;

        private SplitUpdater(JSplitPane splitPane) {
            this.splitPane = splitPane;
        }

        public void componentRemoved(ContainerEvent e) {
            // void
        }

        /**
         * Each time a detail component is added, the divider is recalculated from the preferred
         * sizes, so the split fits the new detail view.
         */
        public void componentAdded(ContainerEvent e) {
            splitPane.resetToPreferredSizes();
        }
    };
    
    public InfoTreePanel() {
        super(VERTICAL_SPLIT);
        
        // A weight of 1.0 gives all extra space from resizing to the tree at the top.
        setResizeWeight(1.0f);
        
        setTopComponent(new JScrollPane(infoTree = new FlexibleTree()));
        final JPanel detailViewContainer = new JPanel();
        setBottomComponent(detailViewContainer);

        
        detailViewContainer.addContainerListener(new SplitUpdater(this));
        
        // Register context-sensitive components to the panel
        Context.install(this, Context.Children.ACTIVE, Context.Ancestors.ALL);
        infoTree.addTreeSelectionListener(new ContextUpdater());
        
        SelectionHandlerFeature.install(infoTree);
        // The popup feature is kept so getFixedContributors can delegate to it.
        popupMenuFeature = PopupMenuFeature.install(infoTree);
        
        DetailViewFeature.install(infoTree, detailViewContainer);

        // let subclass populate tree modules...
        populateTreeModules(infoTree);
    }
    
    /**
     * Runs from the base constructor, before any subclass constructor body or field initializer,
     * so subclass fields are not yet set here.
     */
    protected abstract void populateTreeModules(FlexibleTree tree);
    
    /**
     * The view is attached only after this() has populated the modules, so the PageViewModule
     * instances exist and receive it.
     */
    public InfoTreePanel(PageView view) {
        this();
        setPageView(view);
    }
    
    /**
     * The order is detach, replace, notify, attach: the old listener and context entry go first
     * and the tree input is reset to an empty string. Passing null only detaches. With a non-null
     * view, its current document is pushed through setInput at once.
     */
    public void setPageView(PageView view) {
        if (null != this.view) {
            this.view.removePropertyChangeListener("document", pageViewListener);
            this.infoTree.setInput("");
            ContextUtils.removeByClass(infoTree, PageView.class);
        }
        this.view = view;
        
        // notify modules...
        for (final TreeModule m : infoTree.getTreeModules()){
            if (m instanceof PageViewModule){
                ((PageViewModule)m).setPageView(view);
            }
        }
        
        if (null != this.view) {
            this.view.addPropertyChangeListener("document", pageViewListener);                        
            this.setInput(this.view.getDocument());
            ContextUtils.add(infoTree, this.view);
        }        
    }

    protected abstract void setInput(UIDocument<?> document);
    
    /**
     * Hiding the panel detaches the page view and its listener. Showing it again does not restore
     * the view, so callers must call setPageView again.
     */
    public void setVisible(boolean aFlag) {
        if (!aFlag) {
            setPageView(null);
        }
        super.setVisible(aFlag);
    }

    public List<MenuContributor> getFixedContributors() {
        return popupMenuFeature.getFixedContributors();
    }
 }
