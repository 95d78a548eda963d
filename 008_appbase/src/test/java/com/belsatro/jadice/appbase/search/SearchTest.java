/*
 * Drives the two search front ends, SearchPanel and RolloutSearch, against a two-page text
 * document shown in a PageView, and checks that a search moves the view to the page of its hit.
 * Each test builds its components on the Swing event thread inside invokeAndWait. It then starts a
 * search and waits through settle before asserting on the page index or the result list.
 */
package com.belsatro.jadice.appbase.search;

import static org.junit.Assert.assertEquals;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.read.Reader;
import com.belsatro.jadice.format.text.TextFormat;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.effect.EffectContainer;
import com.belsatro.util.swing.effect.EffectLayout;

import java.awt.EventQueue;
import java.io.ByteArrayInputStream;

import javax.swing.JPanel;

import org.junit.Test;

public class SearchTest {
  private PageView pageView;
  private SearchPanel panel;
  private RolloutSearch rollout;

  /**
   * Two pages, "hello page one" and "hello page two".
   */
  private static Document document() throws Exception {
    final Reader reader = new Reader();
    reader.setFormat(new TextFormat());
    // The form feed splits the text into two pages, so "two" occurs only on page index 1, while
    // "page" occurs on both.
    reader.read(new ByteArrayInputStream("hello page one\fhello page two\n".getBytes("ISO-8859-1")));
    reader.complete();
    return reader.getDocument();
  }

  /**
   * Shows the document in a page view, held by the context of the returned panel.
   */
  private JPanel viewer(final Document document) {
    pageView = new PageView();
    pageView.setDocument(document);
    final JPanel host = new JPanel();
    // The context is installed for all children and ancestors of the host, so search components
    // added below the host can reach this page view through it.
    Context.install(host, Context.Children.ALL, Context.Ancestors.ALL).add(pageView);
    return host;
  }

  /** Waits for the search to run and its deferred results to arrive. */
  private static void settle() throws Exception {
    Thread.sleep(1500);
    // An empty task run with invokeAndWait returns only after every event queued before it has
    // run, so results posted to the event thread are in place before the asserts.
    EventQueue.invokeAndWait(() -> { });
  }

  @Test
  public void rolloutSearchStartedRightAfterTypingFindsTheHit() throws Exception {
    final Document document = document();
    EventQueue.invokeAndWait(() -> {
      final JPanel host = viewer(document);
      final EffectContainer effects = new EffectContainer(pageView);
      host.add(effects);
      rollout = new RolloutSearch(EffectLayout.Edge.TOP);
      effects.add(rollout, EffectLayout.Constraints.relative(EffectLayout.Edge.TOP, 0.5f, false, true));
      rollout.searchField.setText("two");
      // typed just now: the autostart is pending when Enter starts the search
      rollout.autostartTimer.restart();
      rollout.startSearch();
    });
    settle();
    assertEquals(1, rollout.results.size());
    assertEquals(1, pageView.getCurrentPageIndex());
  }

  private void search(final String text) throws Exception {
    EventQueue.invokeAndWait(() -> {
      panel.getSearchField().getEditor().setItem(text);
      panel.startSearch();
    });
    settle();
  }

  @Test
  public void aNewSearchShowsItsFirstHit() throws Exception {
    final Document document = document();
    EventQueue.invokeAndWait(() -> {
      panel = new SearchPanel();
      viewer(document).add(panel);
    });
    search("two");
    assertEquals(1, pageView.getCurrentPageIndex());
    search("page");
    // The search for "page", a word on both pages, moves the view from page 1 back to page 0, so
    // each new search starts at its first hit.
    assertEquals(0, pageView.getCurrentPageIndex());
  }
}
