package com.evnotro.android.common.TextTemplate;

/** One of a group of classes to mark fields as belonging to a particular
 *  class in the Template data structure.
 *
 */
public class Calc extends ROVar {
  /**
   * Calc is a ROVar, so C conditions such as Equal and Present accept it.
   */
  public Calc(String... fields) {
    super(fields);
  }
}
