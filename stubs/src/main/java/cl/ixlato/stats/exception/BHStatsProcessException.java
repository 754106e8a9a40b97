// Stand-in for the BHStats stats manager's processing exception.
package cl.ixlato.stats.exception;

public class BHStatsProcessException extends Exception {
}
