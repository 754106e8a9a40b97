// Stand-in for the BHStats stats manager's driver interface: the calls the manager makes.
package cl.ixlato.stats;

import cl.ixlato.stats.exception.BHStatsProcessException;
import cl.jm.utils.misc.HProperties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public interface BHStatsDriverInterface {

  void setBHStatsManager(BHStatsManager statsManager);

  void init(HProperties props);

  void processCounters(ConcurrentHashMap<String, AtomicInteger> queue, long queueLastExecutionMilis)
      throws BHStatsProcessException;

  void processDeltaTimes(ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>> queue)
      throws BHStatsProcessException;
}
