// Stand-in for the cl.jm.utils number helper.
package cl.jm.utils.number;

import java.math.BigDecimal;
import java.math.MathContext;

public class BigDecimalUtils {

  /** The arithmetic mean of values, divided with the given context. */
  public static BigDecimal mean(Long[] values, MathContext mathContext) {
    BigDecimal sum = BigDecimal.ZERO;
    for (Long value : values) {
      sum = sum.add(BigDecimal.valueOf(value));
    }
    return sum.divide(BigDecimal.valueOf(values.length), mathContext);
  }
}
