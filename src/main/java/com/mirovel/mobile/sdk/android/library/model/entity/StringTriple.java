/*
 * Holds three strings set once in the constructor; the final fields take arguments without checks,
 * so any of them may be null.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

public final class StringTriple {

  private final String first;
  private final String second;
  private final String third;

  public StringTriple(final String first, final String second, final String third) {
    this.first = first;
    this.second = second;
    this.third = third;
  }

  public final String getFirst() {
    return first;
  }

  public final String getSecond() {
    return second;
  }

  public final String getThird() {
    return third;
  }
}
