/*
 * Builds boolean conditions over a Template.DataSource: factories wrap equality and presence tests
 * on read-only variables, and Not, Or and And compose them into a tree that eval walks against the
 * data source on each call.
 */
package com.evnotro.android.common.TextTemplate;

public class C {
  public static interface ICondition {
    boolean eval(Template.DataSource ds);
  }
  
  // this is only usable internally...
  private static class _Equal implements ICondition {
    final ROVar v;
    /**
     * Set by the constructor: 0 compares strings, 1 ints, 2 booleans; eval switches on it and
     * casts e to match.
     */
    final int t; // type
    final Object e;
    public _Equal(final ROVar var, final int eq) {
      v = var;
      t = 1;
      e = eq;
    }
    public _Equal(final ROVar var, final String eq) {
      v = var;
      t = 0;
      e = eq;
    }
    public _Equal(final ROVar var, final Boolean eq) {
      v = var;
      t = 2;
      e = eq;
    }
    @Override
    public boolean eval(final Template.DataSource ds) {
      boolean result = false;
      switch (t) {
        case 0 : {
          String tv = ds.getAsString(v);
          // A null string from the data source never matches, so Equal(v, "x") is then false
          // instead of throwing.
          result = (tv != null) && tv.equals(e);
          break;
        }
        case 1 :
          result = ds.getInt(v) == (Integer)e;
          break;
        case 2 :
          result = ds.getBool(v) == (Boolean)e;
          break;
        default :
          break;
      }
      return result;
    }    
  }

  public static ICondition Equal(final ROVar var, final int eq) {
    return new _Equal(var, eq);
  }
  public static ICondition Equal(final ROVar var, final String eq) {
    return new _Equal(var, eq);
  }
  public static ICondition Equal(final ROVar var, final Boolean eq) {
    return new _Equal(var, eq);
  }

  private static class _Present implements ICondition {
    final ROVar[] v;
    public _Present(final ROVar[] var) {
      v = var;
    }
    @Override
    public boolean eval(final Template.DataSource ds) {
      // True when at least one listed variable gives a non-null string; with no variables it is
      // false.
      boolean result = false;
      for (ROVar k : v) {
       if (ds.getAsString(k) != null) {
         result = true;
         break;
       }
      }
      return result;
    }
  }

  public static ICondition Present(ROVar... var) {
    return new _Present(var);
  }

  private static class _Not implements ICondition {
    final ICondition c;
    public _Not(final ICondition cond) {
      c = cond;
    }
    @Override
    public boolean eval(final Template.DataSource ds) {
      return !c.eval(ds);
    }
  }

  public static ICondition Not(final ICondition cond) {
    return new _Not(cond);
  }
  
  private static class _Or implements ICondition {
    final ICondition[] c;
    public _Or(final ICondition... cond) {
      c = cond;
    }
    @Override
    public boolean eval(final Template.DataSource ds) {
      // Stops at the first true condition, so later ones may never be evaluated; with none given
      // the result is false.
      boolean result = false;
      for (ICondition k : c) {
        if (k.eval(ds)) {
          result = true;
          break;
        }
      }
      return result;
    }
  }

  public static ICondition Or(final ICondition... cond) {
    return new _Or(cond);
  }
  
  private static class _And implements ICondition {
    final ICondition[] c;
    public _And(final ICondition... cond) {
      c = cond;
    }
    @Override
    public boolean eval(final Template.DataSource ds) {
      // Stops at the first false condition; with no conditions the result is true, so And() always
      // holds.
      boolean result = true;
      for (ICondition k : c) {
        if (!k.eval(ds)) {
          result = false;
          break;
        }
      }
      return result;
    }
  }

  /**
   * For example And(Present(a), Not(Equal(b, "x"))) holds when a gives a non-null string and b's
   * string is anything but "x".
   */
  public static ICondition And(final ICondition... cond) {
    return new _And(cond);
  }
  
}
