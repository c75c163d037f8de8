package com.evnotro.android.common.TextTemplate;

/** One of a group of classes to mark fields as belonging to a particular
 *  class in the Template data structure.
 *
 */
public class RWVar extends Var {
  /**
   * RWVar is not a ROVar, so C conditions cannot take it.
   */
  public RWVar(String... fields) {
    super(fields);
  }
}
