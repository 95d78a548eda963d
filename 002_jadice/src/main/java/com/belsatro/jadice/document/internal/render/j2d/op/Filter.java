package com.belsatro.jadice.document.internal.render.j2d.op;

import com.belsatro.jadice.document.render.FilterType;

/**
 * A resampling filter: a function centered at 0 that is zero outside [-support, support]. Blur
 * widens it (values above 1) or narrows it.
 */
public abstract class Filter {
  double support;
  double blur = 1;

  protected Filter(double support) {
    this.support = support;
  }

  /**
   * Returns the filter for the given type.
   */
  public static Filter byType(FilterType type) {
    switch (type) {
      case Box:
        return new Box();
      case Mitchell:
        return new Mitchell();
      default:
        return new Triangle();
    }
  }

  /**
   * The filter function.
   */
  protected abstract double f(double x);

  /**
   * The filter function, cut off at the support.
   */
  public double fWindowed(double x) {
    return Math.abs(x) < support ? f(x) : 0;
  }

  public String getName() {
    return getClass().getSimpleName();
  }

  public double getBlur() {
    return blur;
  }

  public void setBlur(double blur) {
    this.blur = blur;
  }

  public double getSupport() {
    return support;
  }

  public void setSupport(double support) {
    this.support = support;
  }

  public static class Box extends Filter {
    public Box() {
      super(0.5);
    }

    @Override
    protected double f(double x) {
      return 1;
    }
  }

  public static class Triangle extends Filter {
    public Triangle() {
      super(1);
    }

    @Override
    protected double f(double x) {
      return 1 - Math.abs(x);
    }
  }

  /**
   * Mitchell and Netravali's cubic with B = C = 1/3.
   */
  public static class Mitchell extends Filter {
    public Mitchell() {
      super(2);
    }

    @Override
    protected double f(double x) {
      final double b = 1 / 3d, c = 1 / 3d;
      x = Math.abs(x);
      final double x2 = x * x;
      if (x < 1) {
        return ((12 - 9 * b - 6 * c) * x * x2 + (-18 + 12 * b + 6 * c) * x2 + (6 - 2 * b)) / 6;
      }
      return ((-b - 6 * c) * x * x2 + (6 * b + 30 * c) * x2 + (-12 * b - 48 * c) * x + (8 * b + 24 * c)) / 6;
    }
  }
}
