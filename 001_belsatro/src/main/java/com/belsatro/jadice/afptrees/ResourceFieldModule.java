/*
 * Supplies the tree icon, the label and the detail panel for resource nodes of a structured-field
 * tree. For a TreeResourceElement, updateLabel appends the resource name with a not-found,
 * external or internal postfix. createDetailView builds a ResourceDetailView, and
 * tryUpdateDetailView refills an existing one, both through setValue. setValue looks at the
 * parameters of the resource's last loader-sequence entry to choose between an external location
 * display and an internal structured-field display. It then preselects a code page and fills the
 * preview, hex and text tabs from the resource's stream. Changing either code page selector
 * re-decodes the same content.
 */
package com.belsatro.jadice.afptrees;

import at.HexLib.library.HexLib;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.codec.modca.CpConvert;
import com.belsatro.jadice.document.internal.codec.modca.CpConvert.CpNode;
import com.belsatro.jadice.document.read.Reader;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.format.modca.MODCAReaderSettings;
import com.belsatro.jadice.format.modca.internal.ModcaNodeSpecifier;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.resource.ReferencedResource;
import com.belsatro.jadice.format.modca.internal.resource.ResourceLoaderSequence;
import com.belsatro.jadice.format.modca.internal.resource.ResourceRequest;
import com.belsatro.jadice.format.modca.internal.resource.parameter.Parameter;
import com.belsatro.jadice.format.modca.internal.resource.parameter.ParameterFileLocation;
import com.belsatro.jadice.format.modca.internal.resource.parameter.ParameterNodeSpecifier;
import com.belsatro.jadice.format.modca.internal.resource.parameter.ParameterResourceLocation;
import com.belsatro.jadice.format.modca.internal.resource.trackable.TrackableResourceGroupLoader;
import com.belsatro.jadice.format.modca.resource.ResourceLoader.Type;
import com.belsatro.jadice.swing.pageview.MouseWheelTool;
import com.belsatro.jadice.swing.pageview.MouseWheelZoomTool;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.flextree.DetailViewProvider;
import com.belsatro.util.swing.flextree.TreeIconProvider;
import com.belsatro.util.swing.flextree.TreeLabelProvider;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;

public class ResourceFieldModule implements TreeIconProvider, TreeLabelProvider, DetailViewProvider<JComponent> {
  /**
   * The panel has an info area at the top (an external-resource panel, a structured-field details
   * panel and an export button) and three tabs below it. The resource field holds the element last
   * passed to setValue. The export button, both code page selectors and updateTabs all read its
   * content through getResourceContent.
   */
  private static class ResourceDetailView extends JPanel {
    private static final long serialVersionUID = 1L;
    private StructuredFieldDetailsPanel detailsPanel;
    private JPanel externalResourcePanel;
    private static final Logger log = LoggerFactory.getLogger(ResourceDetailView.class);

    /**
     * Stays null until the first setValue. Until then the selector listeners do nothing, and
     * getResourceContent returns null.
     */
    private ReferencedResource resource;
    private JLabel name;
    private JLabel location;
    private HexLib hexView;
    private JTextArea textView;
    private PageView pageView;
    private JComboBox<CpConvert.CpNode> internalCodePageSelector;
    private JComboBox<CpConvert.CpNode> externalCodePageSelector;
    private final JTabbedPane tabs;
    private JButton export;
    private JFileChooser exportFileChooser = new JFileChooser();

    private static final String KEY_CONTENT_NOT_AVAILABLE = "afpTrees.messages.contentNotAvailable";
    private static final String KEY_UNKNOWN_CODEPAGE = "afpTrees.messages.unknownCodepage";

    /**
     * The create* calls fill the fields (export, detailsPanel, internalCodePageSelector,
     * externalCodePageSelector, pageView, hexView, textView) that setValue and updateTabs use, so
     * they must all run before setValue is called.
     */
    public ResourceDetailView() {
      super();
      setLayout(new BorderLayout());
      add(createInfoPanel(), BorderLayout.PAGE_START);
      tabs = new JTabbedPane();
      add(tabs);
      tabs.addTab(getLabel("afpTrees.Preview"), new JScrollPane(createPreview()));
      tabs.addTab(getLabel("afpTrees.HexDump"), new JScrollPane(createHexViewer()));
      tabs.addTab(getLabel("afpTrees.Text"), new JScrollPane(createTextViewer()));
      exportFileChooser = new JFileChooser();
      exportFileChooser.setApproveButtonText(getLabel("afpTrees.export"));
      exportFileChooser.setDialogTitle(getLabel("afpTrees.export"));

    }

    private JPanel createInfoPanel() {
      final JPanel infoPanel = new JPanel(new BorderLayout());
      final JPanel details = new JPanel();
      details.setLayout(new BoxLayout(details, BoxLayout.Y_AXIS));
      details.add(createExternalResourcePanel());
      export = new JButton(new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // The file is written only when the user approves the dialog and a file is selected. The
          // content is read from the resource when the button is clicked.
          if ( (JFileChooser.APPROVE_OPTION == exportFileChooser.showSaveDialog(ResourceDetailView.this)) && (exportFileChooser.getSelectedFile() != null)) {
            try (FileOutputStream fos = new FileOutputStream(exportFileChooser.getSelectedFile())) {
              fos.write(getResourceContent());
            } catch (IOException ex) {
              // An IOException from opening or writing the file is logged and is not shown to the
              // user.
              java.util.logging.Logger.getLogger(ResourceFieldModule.class.getName()).log(Level.SEVERE, null, ex);
            }
          }
        }
      });
      export.setText(getLabel("afpTrees.export"));
      // setValue preselects the code page in this selector and in the external panel's one; each
      // is a separate combo box with its own listener.
      details.add(detailsPanel = new StructuredFieldDetailsPanel(new LabelValuePair(getLabel("afpTrees.CodepageToBeUsed"), internalCodePageSelector = getCodePageSelector())));
      infoPanel.add(details, BorderLayout.CENTER);
      final JPanel exportButton = new JPanel(new FlowLayout(FlowLayout.LEADING));
      exportButton.add(export);
      infoPanel.add(exportButton, BorderLayout.PAGE_END);

      return infoPanel;
    }

    private JComponent createPreview() {
      this.pageView = new PageView();
      pageView.getToolManager().register(MouseWheelTool.class, true);
      pageView.getToolManager().register(MouseWheelZoomTool.class, true);
      return pageView;
    }

    private JPanel createHexViewer() {
      // Starts with no bytes. updateTabs and setValuesForUnknownResource replace the content
      // later.
      hexView = new HexLib(new byte[0]);
      return hexView;
    }

    private JComponent createTextViewer() {
      textView = new JTextArea("");
      textView.setEditable(false);
      textView.setLineWrap(true);
      textView.setColumns(0);
      textView.setRows(10);
      return textView;
    }

    private JPanel createExternalResourcePanel() {
      externalResourcePanel = new JPanel(new GridBagLayout());
      // Row counter for the grid. The name spans three columns on row 0, the location sits on row
      // 1 and the code page selector on row 2. Each post-increment moves on after a row's value
      // cell.
      int line = 0;

      externalResourcePanel.add(name = new JLabel("-"), StructuredFieldDetailsPanel.getDefaultGridBagConstraints(0, line++, 3, 1, true));
      externalResourcePanel.add(new JLabel(getLabel("afpTrees.ResourceLocation") + ":"), StructuredFieldDetailsPanel.getDefaultGridBagConstraints(0, line, true));
      externalResourcePanel.add(location = new JLabel("-"), StructuredFieldDetailsPanel.getDefaultGridBagConstraints(1, line++, false));
      externalResourcePanel.add(new JLabel(getLabel("afpTrees.CodepageToBeUsed") + ":"), StructuredFieldDetailsPanel.getDefaultGridBagConstraints(0, line, true));
      externalResourcePanel.add(externalCodePageSelector = getCodePageSelector(), StructuredFieldDetailsPanel.getDefaultGridBagConstraints(1, line++, false));
      return externalResourcePanel;
    }

    /**
     * An unfound resource goes to setValuesForUnknownResource and stops there. Otherwise the first
     * parameter of the last loader entry that is a resource location, a file location or a node
     * specifier decides the display. A node specifier loads the structure and may supply its own
     * code page. If there is no entry or no such parameter, the panels keep their previous
     * visibility and texts. The selectors are then preselected and the tabs refreshed.
     */
    void setValue(TreeResourceElement treeElement) {
      resource = treeElement.getResource();
      final String nameString = resource.getRequest().getResourceName();
      final Type resourceType = resource.getRequest().getType();
      if (!resource.isFound()) {
        setValuesForUnknownResource(resource.getRequest().getType(), nameString);
        return;
      }
      ResourceLoaderSequence.Entry entry = resource.getRequest().getResourceLoaderSequence().getLastEntry();
      // Fallback code page value, used unless an internal structure below gives its own.
      int codepage = 500;
      if (entry != null) {
        for (Parameter parameter : resource.getRequest().getResourceLoaderSequence().getLastEntry().getParameters()) {
          if (parameter instanceof ParameterResourceLocation) {
            name.setText(getLabel("afpTrees.ResourceNameDetailsFormat", getLabelForType(resourceType), nameString, getLabel("afpTrees.External")));
            final ParameterResourceLocation parameterFileLocation = (ParameterResourceLocation) parameter;
            location.setText(parameterFileLocation.getLocation().getLocationString());
            detailsPanel.setVisible(false);
            externalResourcePanel.setVisible(true);
            break;
          } else if (parameter instanceof ParameterFileLocation) {
            name.setText(getLabel("afpTrees.ResourceNameDetailsFormat", getLabelForType(resourceType), nameString, getLabel("afpTrees.External")));
            final ParameterFileLocation parameterFileLocation = (ParameterFileLocation) parameter;
            location.setText(parameterFileLocation.getLocation());
            detailsPanel.setVisible(false);
            externalResourcePanel.setVisible(true);
            break;
          } else if (parameter instanceof ParameterNodeSpecifier) {
            // Internal resource: its structured field is loaded and shown in the details panel.
            // The structure's code page replaces the fallback.
            ModcaNodeSpecifier node = ((ParameterNodeSpecifier) parameter).getNodeSpecifier();
            TrackableResourceGroupLoader loader = new TrackableResourceGroupLoader();
            loader.getParameters().add(parameter);
            ModcaStruct struct = node.loadStructure(false);

            detailsPanel.setValues(new StructuredFieldWrapper<>(struct, struct.getName()), getLabel("afpTrees.ResourceNameDetailsFormat", getLabelForType(resourceType), nameString, getLabel("afpTrees.Internal")));
            codepage = struct.getCodePage();
            detailsPanel.setVisible(true);
            externalResourcePanel.setVisible(false);
            break;
          }
        }
      }
      // Unfound resources returned earlier, so here this always shows the button.
      export.setVisible(resource.isFound());
      // Both selectors come from the same sorted code page list, so index i names the same code
      // page in each. If the value is at index k, both select k. If no entry matches, both keep
      // their previous selection.
      ComboBoxModel<CpConvert.CpNode> model = internalCodePageSelector.getModel();
      for (int i = 0; i < model.getSize(); i++) {
        if (model.getElementAt(i).cpValue == codepage) {
          model.setSelectedItem(model.getElementAt(i));
          externalCodePageSelector.setSelectedIndex(i);
        }
      }
      updateTabs(codepage, treeElement);
      repaint();
    }

    /**
     * Content is decoded with the given code page, in the text tab and in the hex view. Null
     * content hides the tabs. A read failure keeps the tabs visible and
     * shows the content-not-available message in the text tab.
     */
    private void updateTabs(int codepage, TreeResourceElement treeElement) {
      byte[] content = null;
      try {
        // Returns null when the resource has no stream. That case goes to the branch that hides
        // the tabs.
        content = getResourceContent();
        if (content != null) {
          try {
            textView.setText(CpConvert.getConv(codepage).toString(content));
          } catch (UnsupportedEncodingException e) {
            textView.setText(e.getMessage());
          }
          hexView.setByteContent(content);
          hexView.setCodePageConverter(CpConvert.getConv(codepage));

          // Only overlays and page segments get a preview. Their bytes are read as a document,
          // with the tree element's resource loader set in the MODCA reader settings. Every other
          // type clears and hides the page view.
          if ((resource.getRequest().getType() == Type.Overlay) ||
              (resource.getRequest().getType() == Type.PageSegment)) {
            final Reader reader = new Reader();
            reader.getSettings(MODCAReaderSettings.class).setResourceLoader(treeElement.getResourceLoader());
            try {
              reader.read(new ByteArrayInputStream(content));
              pageView.setDocument(reader.getDocument());
              pageView.setVisible(true);
            } catch (JadiceException | IOException e) {
              // On a read failure the page view is cleared and hidden.
              pageView.setDocument(null);
              pageView.setVisible(false);
              log.error("", e);
            }
          } else {
            pageView.setDocument(null);
            pageView.setVisible(false);
          }
          tabs.setVisible(true);
        } else {
          tabs.setVisible(false);
        }
      } catch (IOException ex) {
        // On a read failure, the hex view and the page view keep whatever they showed before.
        tabs.setVisible(true);
        textView.setText(I18N.getBundle(ResourceFieldModule.class).getString(KEY_CONTENT_NOT_AVAILABLE));
      }
    }

    /**
     * Shows the not-found label as both the name and the location, empties the hex view, and hides
     * the tabs and the export button.
     */
    private void setValuesForUnknownResource(final Type resourceType, final String nameString) {
      name.setText(getLabel("afpTrees.ResourceNameDetailsFormat", getLabelForType(resourceType), nameString, getLabel("afpTrees.NotFound")));
      location.setText(getLabel("afpTrees.NotFound"));
      detailsPanel.setVisible(false);
      externalResourcePanel.setVisible(true);
      textView.setText("Unknown");
      hexView.setByteContent(new byte[0]);
      tabs.setVisible(false);
      export.setVisible(false);
    }

    /**
     * Sizes the array from the stream's available() count and fills it with a single read call.
     * Returns null when no resource or no stream is set.
     */
    private byte[] getResourceContent() throws IOException {
      byte[] content = null;
      if (resource != null && resource.getResource() != null) {
        content = new byte[resource.getResource().available()];
        resource.getResource().read(content);
      }
      return content;
    }

    /**
     * Each call builds a separate combo box holding the supported code pages sorted in CpNode's
     * natural order. Its listener decodes the current content with the selected converter into the
     * text view and switches the hex view to that converter. Decoding and read failures put a
     * localized message into the text view.
     */
    private JComboBox<CpConvert.CpNode> getCodePageSelector() {
      final JComboBox<CpConvert.CpNode> codePageSelector = new JComboBox<>();
      final CpNode[] codePages = CpConvert.getSupportedCodePages();
      Arrays.sort(codePages);

      for (CpNode node : codePages) {
        codePageSelector.addItem(node);
      }
      codePageSelector.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          if (null != resource) {
            CpConvert converter = ( ( CpConvert.CpNode) codePageSelector.getSelectedItem()).cpClass;
            try {
              textView.setText(converter.toString(getResourceContent()));
            } catch (UnsupportedEncodingException e1) {
              textView.setText(I18N.getBundle(ResourceFieldModule.class).getString(KEY_UNKNOWN_CODEPAGE));
              log.error("Unknown Codepage selected", e1);
            } catch (IOException ex) {
              textView.setText(I18N.getBundle(ResourceFieldModule.class).getString(KEY_CONTENT_NOT_AVAILABLE));
            }
            hexView.setCodePageConverter(converter);
            hexView.repaint();
            textView.repaint();
          }
        }
      });

      return codePageSelector;
    }
  }

  /**
   * Uses the "INFO_PAGE" icon, looked up through PageMetaDataModule's class.
   */
  private static final Icon ICON = IconManager.getInstance(PageMetaDataModule.class, "/com/belsatro/jadice/swing/resources/jadice-viewer16").getIcon("INFO_PAGE");

  @Override
  public void updateLabel(final TreePath treePath, final StyledDocument doc) throws BadLocationException {
    // The postfix is not-found for an unfound resource. A found one is external unless the first
    // parameter of its last loader entry is a node specifier, in which case it is internal. A
    // missing last entry gives an empty parameter array, so the postfix stays external.
    if (treePath.getLastPathComponent() instanceof TreeResourceElement) {
      ResourceRequest resourceRequest = ( (TreeResourceElement) treePath.getLastPathComponent()).getResource().getRequest();
      String postfix = getLabel("afpTrees.NotFound");
      if ( ( (TreeResourceElement) treePath.getLastPathComponent()).getResource().isFound()) {
        postfix = getLabel("afpTrees.External");
        final ResourceLoaderSequence.Entry lastEntry = resourceRequest.getResourceLoaderSequence().getLastEntry();
        final Parameter[] parameters = lastEntry != null ? lastEntry.getParameters() : new Parameter[0];
        // only the first parameter decides whether the resource is internal
        for (Parameter parameter : parameters) {
          if (parameter instanceof ParameterNodeSpecifier) {
            postfix = getLabel("afpTrees.Internal");
          }
          break;
        }
      }
      getLabel("afpTrees.ResourceNameFormat", resourceRequest.getResourceName(), postfix);
      doc.insertString(doc.getLength(), getLabel("afpTrees.ResourceNameFormat", resourceRequest.getResourceName(), postfix), null);
    }
  }

  @Override
  public Icon getIcon(final TreePath treePath) {
    // Only nodes that are ReferencedResource instances get the icon. All other nodes get null.
    if (treePath.getLastPathComponent() instanceof ReferencedResource) {
      return ICON;
    } else {
      return null;
    }
  }

  @Override
  public JComponent createDetailView(final TreePath treePath) {
    // Returns null for nodes that are not resource elements, so no resource detail view is built
    // for them.
    if (treePath.getLastPathComponent() instanceof TreeResourceElement) {
      final ResourceDetailView view = new ResourceDetailView();
      view.setValue( (TreeResourceElement) treePath.getLastPathComponent());
      return view;
    } else {
      return null;
    }
  }

  @Override
  public boolean tryUpdateDetailView(final JComponent preexistingDetailView, final TreePath treePath) {
    // The existing view is refilled only when both the node and the view have the expected types.
    // Returning false leaves the caller to build a new view.
    if (treePath.getLastPathComponent() instanceof TreeResourceElement && (preexistingDetailView instanceof ResourceDetailView)) {
      ( (ResourceDetailView) preexistingDetailView).setValue( (TreeResourceElement) treePath.getLastPathComponent());
      return true;
    } else {
      return false;
    }
  }

  /**
   * Looks up the key in the ResourceFieldModule bundle and passes params to the bundle's getString
   * for formatting.
   */
  private static String getLabel(String key, Object... params) {
    return I18N.getBundle(ResourceFieldModule.class).getString(key, params);
  }

  /**
   * Builds the key from "afpTrees.resourceType." followed by the type's string form.
   */
  private static String getLabelForType(Type resourceType) {
    return getLabel("afpTrees.resourceType." + resourceType);
  }
}
