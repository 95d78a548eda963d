package com.belsatro.jadice.appbase.applet;

import com.belsatro.util.concurrent.tasks.ThreadPoolTaskService;
import com.belsatro.util.concurrent.tasks.applet.AppletExecutorManager;
import com.belsatro.util.swing.TGASwingUtil;

import javax.swing.JApplet;

/**
 * Applet base class that sets up and tears down the task service and the
 * Swing thread group handling around the applet life cycle.
 */
public abstract class JadiceLifeCycleApplet extends JApplet {

  private static final long serialVersionUID = 1L;

  @Override
  public final void init() {
    super.init();
    // The executor manager and the Swing thread group must be set before doInit, so work started
    // there already uses them.
    ThreadPoolTaskService.setExecutorManager(new AppletExecutorManager());

    TGASwingUtil.init();
    TGASwingUtil.setActive(true);
    TGASwingUtil.setDefaultThreadGroup(Thread.currentThread().getThreadGroup());

    doInit();
  }

  public abstract void doInit();

  @Override
  public final void start() {
    super.start();
    doStart();
  }

  public abstract void doStart();

  @Override
  public final void stop() {
    super.stop();
    doStop();
  }

  public abstract void doStop();

  @Override
  public final void destroy() {

    // Subclass teardown runs first, while the task service and the Swing helper are still up; this
    // is the reverse of init.
    doDestroy();
    ThreadPoolTaskService.shutdownDefault();
    TGASwingUtil.destroy();
    super.destroy();
  }


  public abstract void doDestroy();
}
