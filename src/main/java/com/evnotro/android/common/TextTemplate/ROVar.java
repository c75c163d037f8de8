package com.evnotro.android.common.TextTemplate;

/** One of a group of classes to mark fields as belonging to a particular
 *  class in the Template data structure.
 *
 */
public class ROVar extends Var {
  /**
   * C conditions take ROVar, so only this branch of Var can be tested.
   */
  public ROVar(String... fields) {
    super(fields);
  }
}
