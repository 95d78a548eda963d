package com.belsatro.jadice.netbeans.actions;

import com.belsatro.jadice.swing.commands.ShowProductInfoWindowCommand;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;

/**
 * The Help menu entry (registered in the layer) that opens the product information window.
 */
public final class ProductInfoAction implements ActionListener {
  @Override
  public void actionPerformed(ActionEvent e) {
    new ShowProductInfoWindowCommand().execute(Collections.emptyList());
  }
}
