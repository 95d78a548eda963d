/*
 * Batches repaint requests for a component. Areas passed to damage are merged into one rectangle,
 * and a one-shot Swing timer repaints that union after the delay, clipped to the component's size.
 * A delay of zero or less repaints each area at once. The damage, start and timer fields are
 * shared under the object's lock, and reset drops pending damage and stops the timer.
 */
package com.belsatro.jadice.swing.pageview;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.Timer;

class RepaintAggregator extends AbstractAction {
  private static final long serialVersionUID = 1L;

  private final JComponent target;
  private Rectangle2D damage;
  private long start = -1;
  private int repaintDelay;
  /**
   * Anchored at the origin with maximal extent, standing for the whole component; actionPerformed
   * clips it to the component size.
   */
  private final Rectangle2D WORLD = new Rectangle(Integer.MAX_VALUE, Integer.MAX_VALUE);
  private Timer repaintTimer;

  public RepaintAggregator(JComponent target, int repaintDelay) {
    this.target = target;
    this.repaintDelay = repaintDelay;
  }

  /*
   * (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public synchronized void actionPerformed(ActionEvent e) {
    if (damage != null) {
      target.repaint(damage.getBounds().intersection(new Rectangle(target.getSize())));
    }
    damage = null;
    start = -1;
  }

  public void damage() {
    damage(WORLD);
  }

  public synchronized void damage(Rectangle2D damageArea) {
    // check if the world was adressed
    if (null == damageArea) {
      damageArea = WORLD;
    }

    // repaint immediately when there is no delay
    if (repaintDelay <= 0) {
      target.repaint(damageArea.getBounds());
      return;
    }

    // no timer active
    if (null == damage || start < 0 || System.currentTimeMillis() - start > repaintDelay) {
      /*
       * Collect the new damage and setup the timer
       */
      Rectangle2D area = (Rectangle2D) damageArea.clone();
      if (null != damage) {
        Rectangle2D.union(damage, area, area);
      }
      this.damage = area;
      repaintTimer = new Timer(repaintDelay, this);
      repaintTimer.setRepeats(false);
      repaintTimer.start();
      start = System.currentTimeMillis();
    } else {
      // already a timer active
      Rectangle2D.union(damage, damageArea, damage);
    }
  }

  public synchronized void reset() {
    this.damage = null;
    this.start = -1;
    if (null != repaintTimer) {
      repaintTimer.stop();
    }
  }

  public int getRepaintDelay() {
    return repaintDelay;
  }

  public void setRepaintDelay(int repaintDelay) {
    this.repaintDelay = repaintDelay;
  }
}
