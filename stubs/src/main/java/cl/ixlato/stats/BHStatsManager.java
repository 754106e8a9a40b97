// Stand-in for the BHStats stats manager, the host that loads the drivers.
package cl.ixlato.stats;

public class BHStatsManager {

  /** Precision of the MathContext that averages delta times in nanoseconds. */
  public static final int NUM_DECIMALS = 10;
}
