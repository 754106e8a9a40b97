package cl.ixlato.datadog.stats;

import cl.ixlato.stats.BHStatsDriverInterface;
import cl.ixlato.stats.BHStatsManager;
import cl.ixlato.stats.exception.BHStatsProcessException;
import cl.jm.utils.misc.HProperties;

import com.datadog.notificator.DatadogNotificator;

import java.math.MathContext;
import java.math.RoundingMode;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Datadog driver whose processing methods are not implemented.
 */
public class BHStatsDriverDatadogStatsD implements BHStatsDriverInterface {

  /**
   * This property specifies the Datadog host.
   */
  public static final String PROP_HOST = "cl.ixlato.stats.datadog.host";
    /**
   * This property is Datadog API key .
   */
  public static final String PROP_KEY = "cl.ixlato.stats.datadog.key";

  private DatadogNotificator datadog;

    private static final Logger logger = LoggerFactory.getLogger(BHStatsDriverDatadog.class);
    private BHStatsManager manager;
    private MathContext mathContext = new MathContext(BHStatsManager.NUM_DECIMALS, RoundingMode.HALF_UP);

  private String host;
  private String key;

    /**
     * Stores the stats manager this driver belongs to.
     */
    @Override
    public void setBHStatsManager(BHStatsManager statsManager) {
        this.manager = statsManager;
    }

     /**
     * Driver initializing method. Reads host and key from the properties.
     * 
     * @param props driver configuration
     */
    @Override
    public void init(HProperties props) {
      // A null or empty host or key stops init with IllegalArgumentException, using the same
      // checks as BHStatsDriverDatadog.
      this.host = props.getProperty(PROP_HOST);
      if (this.host == null || this.host.length() < 1) {
        throw new IllegalArgumentException("Missing property: " + PROP_HOST);
      }
      logger.info("Host: "+this.host);
      this.key = props.getProperty(PROP_KEY);
      if (this.key == null || this.key.length() < 1) {
        throw new IllegalArgumentException("Missing property " + PROP_KEY);
      }
      // The client is created only after both values have passed their checks.
      this.datadog = new DatadogNotificator(key, host);
      // Only the last characters of the key are logged
      logger.info("Key: ..."+this.key.substring(Math.max(0, this.key.length() - 4)));
    }

     /**
     * Not supported by this driver.
     *
     * @param queue queued counters
     * @param queueLastExecutionMilis time of the last queue execution
     */
    @Override
    public void processCounters(ConcurrentHashMap<String, AtomicInteger> queue, long queueLastExecutionMilis) throws BHStatsProcessException {
        // Every call throws UnsupportedOperationException. The counters passed in are neither read
        // nor reset.
        throw new UnsupportedOperationException("Not supported yet.");
    }

     /**
     * Not supported by this driver.
     *
     * @param queue queued delta times
     */
    @Override
    public void processDeltaTimes(ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>> queue) throws BHStatsProcessException {
        // Every call throws UnsupportedOperationException. The queued delta times are not polled
        // and stay in their queues.
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
  }
