/*
 * Compiles and evaluates XPath expressions against DOM nodes for one metadata object, which also
 * resolves namespace prefixes. Each call formats the expression pattern with its arguments, looks
 * the resulting string up in the shared CacheManager under this instance, compiles and stores it
 * on a miss, then evaluates it from the given root as the requested result type. XPath errors
 * surface as MetadataException.
 */
package com.belsatro.jadice.document.internal.metadata;

import com.belsatro.jadice.document.metadata.MetadataException;
import com.belsatro.util.base.Objects;
import com.belsatro.util.base.Strings;
import com.belsatro.util.mm.CacheManager;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Simple {@link XPath} compilation cache */
final class XPathCache {
  private static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();
  private final XPath xpath;

  XPathCache(final MetadataImpl metadata) {
    try {
      // XPathFactory instances are not thread-safe, so the single shared factory is locked while
      // each new XPath is created; the XPath itself belongs to this instance alone.
      synchronized (XPATH_FACTORY) {
        xpath = XPATH_FACTORY.newXPath();
      }
      xpath.setNamespaceContext(metadata);
    } catch (final Exception e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  String evalXpathString(final Node root, final String expr, final Object... args) {
    return eval((getExpr(expr, args)), root, XPathConstants.STRING);
  }

  Number evalXpathNumber(final Node root, final String expr, final Object... args) {
    return eval((getExpr(expr, args)), root, XPathConstants.NUMBER);
  }

  Boolean evalXpathBoolean(final Node root, final String expr, final Object... args) {
    return eval((getExpr(expr, args)), root, XPathConstants.BOOLEAN);
  }

  Node evalXpathNode(final Node root, final String expr, final Object... args) {
    return eval((getExpr(expr, args)), root, XPathConstants.NODE);
  }

  NodeList evalXpathNodeSet(final Node root, final String expr, final Object... args) {
    return eval((getExpr(expr, args)), root, XPathConstants.NODESET);
  }

  /**
   * Unlike the other lookups, any failure here, including a compile or evaluation error, yields an
   * empty array instead of an exception.
   */
  Node[] findNodes(final Node root, final String expr, final Object... args) {
    try {
      final NodeList nodeSet = evalXpathNodeSet(root, expr, args);
      final Node[] nodes = new Node[nodeSet.getLength()];
      for (int i = 0; i < nodeSet.getLength(); i++) {
        nodes[i] = nodeSet.item(i);
      }
      return nodes;
    } catch (final Exception e) {
      return new Node[0];
    }
  }

  /**
   * A missing result is an error here: a null node makes this throw, while evalXpathNode returns
   * the null.
   */
  Node findNode(final Node root, final String expr, final Object... args) {
    final Node node = eval(getExpr(expr, args), root, XPathConstants.NODE);
    if (node == null) {
      throw new MetadataException(
          String.format("Error executing xpath '%s' from node '%s': Inexisting target node.", expr, root.getNodeName()));
    }

    return node;
  }

  /**
   * The result is cast unchecked to the caller's type, so returnType must match it, e.g. NODESET
   * for NodeList.
   */
  private <T> T eval(final XPathExpression expr, final Node root, final QName returnType) {
    Objects.assertNotNull("Node", root);
    Objects.assertNotNull("Return type", returnType);
    try {
      return (T) expr.evaluate(root, returnType);
    } catch (final XPathExpressionException e) {
      throw new MetadataException(
          String.format("Error executing xpath from node '%s': %s", root.getNodeName(), e.getMessage()), e);
    }
  }

  private XPathExpression getExpr(String expr, final Object... args) {
    Strings.assertNotEmpty("XPath expression", expr);
    try {
      // Formatting happens before the lookup, so the cache key is the final expression: pattern
      // "//a[@id='%s']" with argument 7 is cached as "//a[@id='7']".
      expr = String.format(expr, args);
      // Entries are keyed by this instance plus the expression, so instances whose metadata binds
      // prefixes differently do not share compiled expressions.
      XPathExpression compiledExpr = (XPathExpression) CacheManager.get().get(this, expr);
      if (compiledExpr == null) {
        compiledExpr = xpath.compile(expr);
        CacheManager.get().put(this, expr, compiledExpr, 1000);
      }
      return compiledExpr;
    } catch (final Exception e) {
      throw new MetadataException(String.format("Error compiling xpath '%s'", expr), e);
    }
  }
}
