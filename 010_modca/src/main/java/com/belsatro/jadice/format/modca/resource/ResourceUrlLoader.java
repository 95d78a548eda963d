/*
 * Opens resources from a comma-separated list of URL prefixes. getResourceStream first rejects
 * null names and names with a parent-directory segment. It then tries each prefix in order, once
 * with the bare name and once with the type's default extension appended. The first stream that
 * opens is returned; failures are collected and written to the debug log only when nothing was
 * found.
 */
package com.belsatro.jadice.format.modca.resource;

import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ResourceUrlLoader implements ResourceLoader {

  private static final Logger log = LoggerFactory.getLogger(ResourceUrlLoader.class);

  String searchPath = null;

  @Override
  public InputStream getResourceStream(String resource, Type type) throws IOException {
    InputStream in = null;

    // Rejection happens before any URL is built, so a name like "a/../b" is never opened.
    if (resource == null || leavesLocation(resource)) {
      log.debug("Resource \"" + resource + "\"(." + type + ") not found.");
      return null;
    }

    // Prefixes are split on commas only, without trimming.
    final StringTokenizer st = new StringTokenizer(searchPath, ",");
    final List<String> errors = new ArrayList<String>();

    while (st.hasMoreTokens()) {
      final String location = st.nextToken();
      // The prefix is prepended as-is, so it must end in a separator; for example, "file:/res/"
      // and "OVL1" give "file:/res/OVL1".
      String url = location + resource;
      try {
        in = new URL(url).openStream();
        break;
      } catch (IOException ioe) {
        errors.add("URL \"" + url + " not found.");

        // no matching resource found without extension,
        // try with extension
        if (null != type) {
          // For an Overlay, "file:/res/OVL1" becomes "file:/res/OVL1.OLY"; with a null type the
          // same URL is simply tried a second time.
          url += "." + type.getDefaultExtension();
        }
        try {
          in = new URL(url).openStream();
          break;
        } catch (IOException e2) {
          errors.add("URL \"" + url + " not found.");
        }
      }
    }

    if (in == null) {
      log.debug("Resource \"" + resource + "\"(." + type + ") not found.");

      for (String err : errors) {
        log.debug("\t" + err);
      }
    } else {
      log.debug("Resource \"" + resource + "." + type + "\" found.");
    }

    return in;
  }

  public ResourceUrlLoader(String searchPath) {
    this.searchPath = searchPath;
  }

  /**
   * Whether the given resource name contains a parent directory segment and
   * would therefore resolve outside of the search location.
   */
  private static boolean leavesLocation(String resource) {
    // Percent-escapes for dot, slash and backslash in either case are decoded once, so
    // "a%2F..%2Fb" is checked as "a/../b".
    final String decoded = resource.replace("%2e", ".").replace("%2E", ".").replace("%2f", "/").replace("%2F", "/")
        .replace("%5c", "\\").replace("%5C", "\\");
    // Splits on both slash and backslash, and a segment counts only if it is exactly ".." after
    // trimming, so "..." does not match.
    for (String segment : decoded.split("[/\\\\]")) {
      if ("..".equals(segment.trim())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return "ResourceUrlLoader";
  }

}
