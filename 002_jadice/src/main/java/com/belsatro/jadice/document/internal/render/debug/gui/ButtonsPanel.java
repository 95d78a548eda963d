/*
 * Shows the controls above the result list and turns them into two filters: one decides which
 * incoming results the store keeps, the other decides which stored results the list shows. The
 * constructor installs a RegExDebugResultFilter on the given store. The checkbox and the "Accept
 * only" field then change that filter's flag and pattern while results keep arriving. The "List
 * filter" field feeds a Glazed Lists matcher editor, which the caller fetches afterwards through
 * getListFilteringMatcherEditor and attaches to the list. The button empties the store, and its
 * label follows the list size.
 */
package com.belsatro.jadice.document.internal.render.debug.gui;

import com.belsatro.jadice.document.internal.render.debug.DebugOptions;
import com.belsatro.jadice.document.internal.render.debug.DebugResult;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;
import ca.odell.glazedlists.matchers.MatcherEditor;
import ca.odell.glazedlists.matchers.TextMatcherEditor;
import com.belsatro.util.swing.TGASwingUtil;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ButtonsPanel extends JPanel {
  private static final long                   serialVersionUID = 1L;

  /**
   * Regex matcher editor bound to the "List filter" text field; it only hides or shows entries
   * already in the store and never affects what the store accepts.
   */
  private final TextMatcherEditor<DebugResult> listFilteringMatcherEditor;

  public ButtonsPanel(final ResultStore resultStore) {
    setLayout(new GridBagLayout());
    
    // Starts with the same accept flag the store uses by default and the pattern ".*", which
    // matches any name. Installing it replaces the store's previous filter, so from now on only
    // this panel's checkbox and regex field decide what is kept.
    RegExDebugResultFilter regExDebugResultFilter = new RegExDebugResultFilter(DebugOptions.DEBUG_INITIALLY_ACCEPT_PARTIAL_RESULTS, ".*"); 
    resultStore.setDebugResultFilter(regExDebugResultFilter); 
    
    final JButton btnClearResults = new JButton("Clear results ");
    btnClearResults.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        resultStore.clearList();
      }
    });
    
    // The listener fires on every add and clear, so the button shows how many results the store
    // holds, unfiltered by the list filter.
    final EventList resultsList = resultStore.getResultsList();
    resultsList.addListEventListener(new ListEventListener<DebugResult>() {
      
      @Override
      public void listChanged(ListEvent<DebugResult> listChanges) {
        TGASwingUtil.invokeLater(new Runnable() {
          
          @Override
          public void run() {
            // The size is read when the Runnable runs, not when the event fired, so several quick
            // changes may all show the latest count.
            btnClearResults.setText("Clear results (" + resultsList.size() + ")");
          }
        });
      }
    });

    final GridBagConstraints gbc_btnClearResults = new GridBagConstraints();
    gbc_btnClearResults.insets = new Insets(8, 8, 0, 0);
    add(btnClearResults, gbc_btnClearResults);

    final JCheckBox chckbxAcceptNewResults = new JCheckBox("Accept new results");
    chckbxAcceptNewResults.setSelected(DebugOptions.DEBUG_INITIALLY_ACCEPT_PARTIAL_RESULTS);
    // Only the filter's accept flag is updated here; the label and the regex field are enabled or
    // disabled by the separate listeners added below.
    chckbxAcceptNewResults.addChangeListener(new ChangeListener() {
    
      @Override
      public void stateChanged(ChangeEvent arg0) {
        regExDebugResultFilter.setAcceptResults(chckbxAcceptNewResults.isSelected());
      }
    });
    final GridBagConstraints gbc_chckbxAcceptNewResults = new GridBagConstraints();
    gbc_chckbxAcceptNewResults.insets = new Insets(8, 0, 0, 8);
    gbc_chckbxAcceptNewResults.gridx = 1;
    gbc_chckbxAcceptNewResults.fill = GridBagConstraints.HORIZONTAL;
    gbc_chckbxAcceptNewResults.weightx = 1;
    add(chckbxAcceptNewResults, gbc_chckbxAcceptNewResults);

    final JLabel lblAcceptOnly = new JLabel("Accept only: ");
    lblAcceptOnly.setToolTipText("Results matching the Regular Expression will be accepted");
    chckbxAcceptNewResults.addChangeListener(new ComponenteEnablingChangeListener(lblAcceptOnly));
    final GridBagConstraints gbc_lblAcceptOnly = new GridBagConstraints();
    gbc_lblAcceptOnly.insets = new Insets(8, 8, 0, 0);
    gbc_lblAcceptOnly.gridy = 1;
    gbc_lblAcceptOnly.fill = GridBagConstraints.HORIZONTAL;
    add(lblAcceptOnly, gbc_lblAcceptOnly);

    final JTextField acc_regex = new JTextField(".*");
    chckbxAcceptNewResults.addChangeListener(new ComponenteEnablingChangeListener(acc_regex));
    final GridBagConstraints gbc_acc_regex = new GridBagConstraints();
    gbc_acc_regex.gridx = 1;
    gbc_acc_regex.insets = new Insets(8, 0, 0, 8);
    gbc_acc_regex.gridy = 1;
    gbc_acc_regex.fill = GridBagConstraints.HORIZONTAL;
    // The pattern is recompiled on each key release, so the store's filter follows the field as
    // the user types. If the text is not a valid regular expression, Pattern.compile throws and
    // the previous pattern stays in effect.
    acc_regex.addKeyListener(new KeyAdapter() {

      @Override
      public void keyReleased(KeyEvent e) {
        regExDebugResultFilter.setRegex(acc_regex.getText());
      }
    });
    add(acc_regex, gbc_acc_regex);

    final JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
    final GridBagConstraints gbc_separator = new GridBagConstraints();
    gbc_separator.insets = new Insets(8, 8, 0, 8);
    // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the separator spans both columns of the
    // grid.
    gbc_separator.gridwidth = 0;
    gbc_separator.gridy = 2;
    gbc_separator.fill = GridBagConstraints.HORIZONTAL;
    add(separator, gbc_separator);

    final JLabel lblListFilter = new JLabel("List filter: ");
    lblListFilter.setToolTipText("Results matching the Regular Expression will be displayed in the list, others will be hidden.");
    final GridBagConstraints gbc_lblListFilter = new GridBagConstraints();
    gbc_lblListFilter.insets = new Insets(8, 8, 8, 0);
    gbc_lblListFilter.gridy = 3;
    gbc_lblListFilter.fill = GridBagConstraints.HORIZONTAL;
    add(lblListFilter, gbc_lblListFilter);

    final JTextField list_filter = new JTextField(".*");
    final GridBagConstraints gbc_list_filter = new GridBagConstraints();
    gbc_list_filter.insets = new Insets(8, 0, 8, 8);
    gbc_list_filter.gridx = 1;
    gbc_list_filter.gridy = 3;
    gbc_list_filter.fill = GridBagConstraints.HORIZONTAL;
    
    listFilteringMatcherEditor = new TextComponentMatcherEditor(list_filter, null);
    // In regular expression mode the field's text is used as a pattern rather than as plain search
    // words.
    listFilteringMatcherEditor.setMode(TextMatcherEditor.REGULAR_EXPRESSION);
    
    add(list_filter, gbc_list_filter);

  }
  
  /**
   * Must be passed to the list that displays the store's results, otherwise the "List filter"
   * field has no effect.
   */
  public MatcherEditor<DebugResult> getListFilteringMatcherEditor() {
    return listFilteringMatcherEditor;
  }

  private static class ComponenteEnablingChangeListener implements ChangeListener {
    Component targetComponent;

    public ComponenteEnablingChangeListener(Component targetComponent) {
      this.targetComponent = targetComponent;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
      // Ignores events from any other source, so the target keeps its state unless a checkbox
      // caused the change.
      if (e.getSource() instanceof JCheckBox) {
        JCheckBox checkBox = (JCheckBox) e.getSource();
        targetComponent.setEnabled(checkBox.isSelected());
      }
    }

  }
  private static class RegExDebugResultFilter implements DebugResultFilter {
    /**
     * Volatile because the setters run from Swing listeners, while isAccepted runs on whichever
     * thread adds results to the store.
     */
    private volatile boolean      acceptResults;
    private volatile Pattern      regexPattern;
    
    public RegExDebugResultFilter(boolean acceptResults, String regex) {
      this.acceptResults = acceptResults;
      this.regexPattern = Pattern.compile(regex);
    }

    @Override
    public boolean isAccepted(DebugResult result) {
      // Results without a name are always rejected, because there is nothing to match the pattern
      // against.
      if(!acceptResults || result.getName() == null) {
        return false;
      } else {
        // matches() needs the whole name to fit the pattern. For example, "Tile" rejects
        // "TileRenderer", but "Tile.*" accepts it.
        return regexPattern.matcher(result.getName()).matches();
      }
    }
    
    void setAcceptResults(boolean acceptResults) {
      this.acceptResults = acceptResults;
    }
    
    void setRegex(String regex) {
      this.regexPattern = Pattern.compile(regex);
    }
    
  }
}
