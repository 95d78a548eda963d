/*
 * Lays out the sides choice of the print dialog as a titled grid of three rows: simplex, duplex
 * and tumble. Each row pairs an icon label in column 0 with a button in column 1. The constructor
 * runs initializeComponents, which sets the layout and border and then adds the six components.
 * All six come from one PrintSides group, created lazily from the dialog model. The constraint
 * builders for a row differ from the other rows only in gridy, so the rows stack top to bottom in
 * the order they are added.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.panel;

import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractPrintDialogJPanel;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogTitledBorder;
import com.belsatro.jadice.swing.internal.printer.dialog.group.PrintSides;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.util.swing.edt.CallOnEDT;
import com.belsatro.util.swing.edt.CallableOffEDT;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class SidesPanel extends AbstractPrintDialogJPanel
{
  private static final long serialVersionUID = 1L;

  private static final String PANEL_TITLE_PROPERTY= "Sides";

  private PrintSides sidesGroup;

  /**
   * Padding of 4 on top, left and bottom and none on the right, so the icon sits close to its
   * button; the same Insets object is handed to all three icon constraint builders.
   */
  private Insets defaultInsets = new Insets( 4, 4, 4, 0);



  /**
   * Meant to run on the event dispatch thread; the whole panel is built during construction, so
   * the model passed in is already used here to create the sides group.
   */
  @CallOnEDT
  public SidesPanel(DialogModel printModel)
  {
    super( printModel);
    initializeComponents();
  }


  /**
   * The layout must be set before addComponents, because the add calls pass GridBagConstraints
   * that only a GridBagLayout understands; the title text is looked up in the dialog resource
   * bundle under the key "Sides".
   */
  protected void initializeComponents()
  {
    setLayout( new GridBagLayout());
    setBorder( new PrintDialogTitledBorder( PrintDialog.BUNDLE.getString( PANEL_TITLE_PROPERTY)));

    addComponents();
  }

  /**
   * Every call to getPrintSidesGroup returns the same cached group, so all labels and buttons
   * belong to one PrintSides instance and share its model.
   */
  private void addComponents()
  {
    add( getPrintSidesGroup().getSimplexIconLabel(), getSimplexIconConstraints());
    add( getPrintSidesGroup().getSimplexButton(), getSimplexButtonConstraints());

    add( getPrintSidesGroup().getDuplexIconLabel(), getDuplexIconConstraints());
    add( getPrintSidesGroup().getDuplexButton(), getDuplexButtonConstraints());

    add( getPrintSidesGroup().getTumbleIconLabel(), getTumbleIconConstraints());
    add( getPrintSidesGroup().getTumbleButton(), getTumbleButtonConstraints());
  }

  /**
   * The first call builds the group from the model and later calls return the cached one, so
   * overriding or calling this before construction finishes still yields a single group.
   */
  protected PrintSides getPrintSidesGroup()
  {
    if (sidesGroup == null)
      sidesGroup = new PrintSides(printModel);
    return sidesGroup;
  }

  /**
   * Icon cell of row 0: column 0, centered, padded by defaultInsets.
   */
  private GridBagConstraints getSimplexIconConstraints()
  {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.insets = defaultInsets;
    constraints.anchor = GridBagConstraints.CENTER;
    return constraints;
  }

  /**
   * Button cell of row 0: weightx 1.0 gives column 1 all the extra horizontal space, and the WEST
   * anchor keeps the button left-aligned inside it; no insets are set, so the GridBagConstraints
   * default applies.
   */
  private GridBagConstraints getSimplexButtonConstraints()
  {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = 0;
    constraints.weightx = 1.0;
    constraints.anchor = GridBagConstraints.WEST;
    return constraints;
  }

  /**
   * Icon cell of row 1, built like the simplex icon but one row lower.
   */
  private GridBagConstraints getDuplexIconConstraints()
  {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.insets = defaultInsets;
    constraints.anchor = GridBagConstraints.CENTER;
    return constraints;
  }

  /**
   * Button cell of row 1, built like the simplex button.
   */
  private GridBagConstraints getDuplexButtonConstraints()
  {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = 1;
    constraints.weightx = 1.0;
    constraints.anchor = GridBagConstraints.WEST;
    return constraints;
  }

  /**
   * Icon cell of row 2, the last row.
   */
  private GridBagConstraints getTumbleIconConstraints()
  {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 2;
    constraints.insets = defaultInsets;
    constraints.anchor = GridBagConstraints.CENTER;
    return constraints;
  }

  /**
   * Button cell of row 2, built like the other buttons.
   */
  private GridBagConstraints getTumbleButtonConstraints()
  {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = 2;
    constraints.weightx = 1.0;
    constraints.anchor = GridBagConstraints.WEST;
    return constraints;
  }


  /**
   * Returns the resource key, not the translated title; it only reads a constant, which is why it
   * is marked callable off the event dispatch thread.
   */
  @CallableOffEDT
  @Override
  public String getTitleProperty()
  {
    return PANEL_TITLE_PROPERTY;
  }

}
