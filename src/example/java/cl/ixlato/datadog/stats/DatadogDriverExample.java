// Does the stats manager's part: loads the driver's properties and hands it counters and delta times.
package cl.ixlato.datadog.stats;

import cl.ixlato.stats.BHStatsManager;
import cl.jm.utils.misc.HProperties;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class DatadogDriverExample {

  /** args[0]: properties file; then NAME=N (add N to counter NAME) or NAME:NANOS (a delta time). */
  public static void main(String[] args) throws Exception {
    HProperties props = new HProperties();
    try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
      props.load(reader);
    }
    ConcurrentHashMap<String, AtomicInteger> counters = new ConcurrentHashMap<>();
    ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>> deltaTimes = new ConcurrentHashMap<>();
    for (int i = 1; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      if (eq > 0) {
        counters.computeIfAbsent(args[i].substring(0, eq), k -> new AtomicInteger())
            .addAndGet(Integer.parseInt(args[i].substring(eq + 1)));
      } else {
        int colon = args[i].indexOf(':');
        deltaTimes.computeIfAbsent(args[i].substring(0, colon), k -> new ConcurrentLinkedQueue<>())
            .add(Long.parseLong(args[i].substring(colon + 1)));
      }
    }
    BHStatsDriverDatadog driver = new BHStatsDriverDatadog();
    driver.setBHStatsManager(new BHStatsManager());
    driver.init(props);
    driver.processCounters(counters, System.currentTimeMillis());
    driver.processDeltaTimes(deltaTimes);
  }
}
