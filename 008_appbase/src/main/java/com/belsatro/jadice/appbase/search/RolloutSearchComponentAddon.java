/*
 * Registers the UIManager defaults that RolloutSearch reads under its RolloutSearch.* keys. These
 * are borders, a translucent progress fill color and an Enter binding to a search action.
 */
package com.belsatro.jadice.appbase.search;

import com.belsatro.jadice.swing.JadiceComponentAddon;
import com.belsatro.util.swing.plaf.LookAndFeelAddons;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class RolloutSearchComponentAddon extends JadiceComponentAddon {
  public RolloutSearchComponentAddon() {
      super( "RolloutSearch" );
  }

  @Override
  protected void initBasicDefaults( LookAndFeelAddons addon ) {
    add( "statusLabelBorder", new EmptyBorder( 0, 2, 0, 2 ) );
    add( "innerBorder", new EmptyBorder( 5, 5, 5, 5 ) );
    add( "searchAndStatusBorder", new EmptyBorder( 1, 1, 1, 1 ) );
    // Green at an alpha of 100 out of 255, so the fill is translucent over the search text.
    add( "progressBarColor", new Color( 0, 255, 0, 100 ) );
    add( "rolloutBorder", UIManager.getBorder( "Jadice.hover.border" ) );
    addInputMap( JComponent.WHEN_FOCUSED, null, new String[] { "ENTER", "search" } );
  }
}
