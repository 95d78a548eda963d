/*
 * Toggles a RolloutSearch in the page view's effect container. The first call creates and adds
 * one, and later calls activate or cancel it. isSelected reports whether one exists and is
 * enabled.
 */
package com.belsatro.jadice.appbase.search;

import com.belsatro.util.swing.effect.EffectContainer;
import com.belsatro.util.swing.effect.EffectLayout;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * Command for activation and deactivation of the rollout search UI.
 */
public class ActivateRolloutSearchCommand extends AbstractToggleSearchCommand {
  @Override
  protected boolean canExecute() {
    // findRolloutSearch dereferences the container, so requiring it here guards both execute and
    // isSelected.
    return super.canExecute() && null != EffectContainer.get( getPageView() );
  }

  @Override
  protected void execute() {
    final RolloutSearch search = findRolloutSearch();
    if ( null == search ) {
      final RolloutSearch rs = new RolloutSearch( EffectLayout.Edge.TOP );
      // It is added disabled and is activated later on the event queue, once it sits in the
      // container.
      rs.setEnabled( false );

      EffectContainer.get( getPageView() ).add( rs, EffectLayout.Constraints.relative( EffectLayout.Edge.TOP, 0.5f, false, true ) );
      SwingUtilities.invokeLater( new Runnable() {
        public void run() {
          rs.activate();
        }
      } );
    } else if ( search.isEnabled() ) {
      // An enabled search counts as open, so the toggle cancels it, and cancelling also disables
      // it.
      search.cancelSearch();
    } else {
      search.activate();
    }

    propagateContextChange();
  }

  @Override
  protected boolean isSelected() {
    if ( !canExecute() ) return false;
    final RolloutSearch search = findRolloutSearch();
    return search != null && search.isEnabled();
  }

  private RolloutSearch findRolloutSearch() {
    for ( final Component component : EffectContainer.get( getPageView() ).getComponents() ) {
      if ( component instanceof RolloutSearch ) {
        return (RolloutSearch) component;
      }
    }

    return null;
  }
}
