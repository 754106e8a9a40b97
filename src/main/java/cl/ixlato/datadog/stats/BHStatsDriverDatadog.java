package cl.ixlato.datadog.stats;

import cl.ixlato.stats.BHStatsDriverInterface;
import cl.ixlato.stats.BHStatsManager;
import cl.ixlato.stats.exception.BHStatsProcessException;
import cl.jm.utils.misc.HProperties;
import cl.jm.utils.number.BigDecimalUtils;

import com.datadog.notificator.DatadogNotificator;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the stats manager's counters and delta-time queues into Datadog metrics, one per key, all
 * with the configured host and tags.
 */
public class BHStatsDriverDatadog implements BHStatsDriverInterface {

  /** This property specifies the Datadog host, also reported as the metric host. */
  public static final String PROP_HOST = "cl.ixlato.stats.datadog.host";
  /** This property is Datadog API key . */
  public static final String PROP_KEY = "cl.ixlato.stats.datadog.key";
  /** Tags are optional. */
  public static final String PROP_TAGS = "cl.ixlato.stats.datadog.tags";

  private DatadogNotificator datadog;

  private static final Logger logger = LoggerFactory.getLogger(BHStatsDriverDatadog.class);
  private BHStatsManager manager;
  private MathContext mathContext =
      new MathContext(BHStatsManager.NUM_DECIMALS, RoundingMode.HALF_UP);

  private String host;
  private String key;
  private ArrayList<String> tags;

  /** Stores the stats manager this driver belongs to. */
  @Override
  public void setBHStatsManager(BHStatsManager statsManager) {
    this.manager = statsManager;
  }

  /**
   * Driver initializing method. Reads host, key and optional tags from the properties.
   *
   * @param props driver configuration
   */
  @Override
  public void init(HProperties props) {
    this.host = props.getProperty(PROP_HOST);
    if (this.host == null || this.host.length() < 1) {
      throw new IllegalArgumentException("Missing property: " + PROP_HOST);
    }
    logger.info("Host: " + this.host);
    this.key = props.getProperty(PROP_KEY);
    if (this.key == null || this.key.length() < 1) {
      throw new IllegalArgumentException("Missing property " + PROP_KEY);
    }
    // The notificator is built only after host and key pass their checks, so a missing value stops
    // init before any client exists.
    this.datadog = new DatadogNotificator(key, host);
    // Only the last characters of the key are logged
    logger.info("Key: ..." + this.key.substring(Math.max(0, this.key.length() - 4)));

    String[] tagsArray = props.getStringArray(PROP_TAGS);
    // When no tags are configured, tags stays null and every metric is sent with null tags.
    if (tagsArray != null && tagsArray.length > 0) {
      logger.info("Tags: " + props.getProperty(PROP_TAGS));
      this.tags = new ArrayList<>(Arrays.asList(tagsArray));
    } else {
      logger.info("No tags");
    }
  }

  /**
   * Sends the queued counters to Datadog as count metrics, resetting each counter to zero.
   *
   * @param queue queued counters
   * @param queueLastExecutionMilis time of the last queue execution, not used by this driver
   */
  @Override
  public void processCounters(
      ConcurrentHashMap<String, AtomicInteger> queue, long queueLastExecutionMilis)
      throws BHStatsProcessException {

    // An empty queue sends nothing rather than an empty batch.
    if (queue.size() <= 0) {
      return;
    }
    Set<String> keys = queue.keySet();

    ArrayList<DatadogNotificator.DatadogMetric> metrics = new ArrayList<>();
    String metricName = null;
    for (String k : keys) {
      AtomicInteger c = queue.get(k);
      if (c == null) {
        continue; // Ignore missing counters.
      }

      // getAndSet reads and zeroes each counter in one atomic step, so increments made after it
      // count toward the next call. A counter at 5 sends 5 and holds 0 afterwards.
      BigDecimal transactionCount = new BigDecimal(c.getAndSet(0));

      DatadogNotificator.DatadogMetric metric = new DatadogNotificator.DatadogMetric();

      metric.setHost(this.host);

      metric.setPoints(
          DatadogNotificator.createPoint(transactionCount.toPlainString(), null));
      // Names already ending in "count" are kept. Others get ".count", so "tx" becomes "tx.count"
      // and "txcount" stays as is.
      if (k.endsWith("count")) {
        metricName = k;
      } else {
        metricName = k + ".count";
      }
      metric.setMetric(metricName); // Name
      metric.setTags(this.tags); // Tags
      metric.setType(DatadogNotificator.MetricType.counter);
      metrics.add(metric);
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Sending " + metrics.size() + " to Datadog...");
    }
    // All metrics from this call go out in a single send.
    datadog.sendMetric(metrics);
  }

  /**
   * Sends the mean of the queued delta times of each key to Datadog, in milliseconds.
   *
   * @param queue delta times in nanoseconds
   */
  @Override
  public void processDeltaTimes(ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>> queue)
      throws BHStatsProcessException {

    if (queue.size() <= 0) {
      return;
    }
    Set<String> keys = queue.keySet();

    ArrayList<DatadogNotificator.DatadogMetric> metrics = new ArrayList<>();
    for (String k : keys) {
      // Make sure the metric name ends with 'txtime'.
      String metricName = k;
      // For example, "db" becomes "db.txtime", and "dbtxtime" stays as is.
      if (!metricName.endsWith("txtime")) {
        metricName = metricName + ".txtime";
      }

      ConcurrentLinkedQueue<Long> values = queue.get(k);
      if (values == null) {
        continue;
      }

      LinkedList<Long> buffer = new LinkedList<>();
      Long aux = null;
      // Polling drains the queue, so each value is averaged once. Values added after the loop ends
      // wait for the next call.
      while ((aux = values.poll()) != null) {
        buffer.add(aux);
      }

      Long[] valuesArray = buffer.toArray(new Long[buffer.size()]);
      Arrays.sort(valuesArray);
      BigDecimal bdAvg;
      // A key whose queue is empty still reports a point of 0.
      if (valuesArray.length == 0) {
        bdAvg = new BigDecimal(0);
      } else {
        bdAvg = BigDecimalUtils.mean(valuesArray, mathContext);
      }

      DatadogNotificator.DatadogMetric metric = new DatadogNotificator.DatadogMetric();
      metric.setHost(this.host); // host
      // convert from nanoseconds to milliseconds
      Long nanos = bdAvg.longValue();
      Long millis = TimeUnit.NANOSECONDS.toMillis(nanos);

      metric.setPoints(
          DatadogNotificator.createPoint(Long.toString(millis), null));
      metric.setMetric(metricName);
      metric.setTags(this.tags); // Tags
      metric.setType(DatadogNotificator.MetricType.counter);
      metrics.add(metric);
    }

    // Send all the points
    if (logger.isDebugEnabled()) {
      logger.debug("Sending " + metrics.size() + " to Datadog...");
    }
    datadog.sendMetric(metrics);
  }
}
